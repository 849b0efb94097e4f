/*
 * Builds a bitmask of orientation tags for each (output mode, sound mode) pair, taken from config
 * sections whose names contain "OUTPUT_OM_SM_". It then answers mask lookups, falling back to
 * wildcard entries. The constructor runs parseConf once; after that, getOrientationTagMask only
 * reads the map.
 */
package com.priteza.maxxutil;

import android.util.Pair;

import java.util.HashMap;
import java.util.Properties;

public class MaxxOrientationTagConf
{
	private HashMap<Pair<Integer, Integer>, Integer> mMapOmSmPairToTagMask;

	// Constructor
	public MaxxOrientationTagConf(MaxxConf configFile)
	{
		mMapOmSmPairToTagMask = new HashMap<Pair<Integer, Integer>, Integer>();

		if (!parseConf(configFile))
		{
			MaxxLogger.Debug("MaxxOrientationTagConf parse conf file failed.");
		}
	}

	private boolean parseConf(MaxxConf configFile)
	{
		boolean result = false;

		if (null != configFile)
		{
			for (String section : configFile.getSections().keySet())
			{
				if (section.contains("OUTPUT_OM_SM_"))
				{
					// The mode pair sits between the prefix length and the last '-'. For example,
					// "OUTPUT_OM_SM_2:X-1" yields "2:X", which gives output mode 2 and sound mode
					// MODE_ALL.
					String elementStr = section.substring(
							"OUTPUT_OM_SM_".length(), section.lastIndexOf('-'));

					String[] elementArray = elementStr.split(":");

					// "X" stands for any mode and is stored as MODE_ALL
					int outputMode;
					if (elementArray[0].equals("X"))
					{
						outputMode = MaxxDefines.MODE_ALL;
					}
					else
					{
						outputMode = Integer.valueOf(elementArray[0]);
					}

					int soundMode;
					if (elementArray[1].equals("X"))
					{
						soundMode = MaxxDefines.MODE_ALL;
					}
					else
					{
						soundMode = Integer.valueOf(elementArray[1]);
					}

					Properties props = configFile.getProperties(section);
					if (props.containsKey("TAG"))
					{
						int tag = Integer.valueOf(props.getProperty("TAG", "-1"));

						MaxxLogger.Debug("Orientation tag found: " + tag);

						int value = 0;
						Pair<Integer, Integer> keyPair = Pair.create(outputMode, soundMode);
						if (mMapOmSmPairToTagMask.containsKey(keyPair))
						{
							value = mMapOmSmPairToTagMask.get(keyPair);
						}
						// Each TAG sets one bit, ORed with any bits from earlier sections with the
						// same pair. TAG 3 adds 1<<3 = 8, so tags 0 and 3 together give mask 9.
						value |= (0x1 << tag);

						mMapOmSmPairToTagMask.put(Pair.create(outputMode, soundMode), value);
					}
				}
			}
			// Returns true whenever a config was given, even if no section matched.
			result = true;
		}

		return result;
	}

	public int getOrientationTagMask(int outputMode, int soundMode)
	{
		int mask = 0;

		if (mMapOmSmPairToTagMask.isEmpty())
		{
			return mask;
		}

		// exact match first, then any output mode, then any sound mode
		if (mMapOmSmPairToTagMask.containsKey(Pair.create(outputMode, soundMode)))
		{
			mask = mMapOmSmPairToTagMask.get(Pair.create(outputMode, soundMode));
		}
		else if (mMapOmSmPairToTagMask.containsKey(Pair.create(
				MaxxDefines.MODE_ALL, soundMode)))
		{
			mask = mMapOmSmPairToTagMask.get(Pair.create(MaxxDefines.MODE_ALL,
					soundMode));
		}
		else if (mMapOmSmPairToTagMask.containsKey(Pair.create(outputMode,
				MaxxDefines.MODE_ALL)))
		{
			mask = mMapOmSmPairToTagMask.get(Pair.create(outputMode,
					MaxxDefines.MODE_ALL));
		}

		// There is no (MODE_ALL, MODE_ALL) lookup; when none of the three keys exists, the mask
		// stays 0.
		return mask;
	}

	public boolean isEmpty()
	{
		return mMapOmSmPairToTagMask.isEmpty();
	}
}
