/*
 * Wraps the SharedPreferences file named by one algorithm type, with typed getters that fall back
 * to defaults and setters that commit synchronously. Besides the effect-wide enabled flag, it
 * stores one enabled flag per algorithm name under a suffixed key and records those names in a
 * string set so they can be listed. Custom output modes are kept as a string set of
 * "outputMode:customMode:deviceName" entries and parsed back into a map keyed by output mode.
 */
package com.priteza.maxxservicebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.priteza.maxxutil.MaxxDefines;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The stored settings of one algorithm type, kept in the context's SharedPreferences file of that
 * name. A null or empty algorithm name stands for the effect as a whole.
 */
public class MaxxSharedPreferences
{
	/**
	 * GetSoundMode returns this when no sound mode was stored, so callers can tell "absent" from a
	 * stored value.
	 */
	public static final int SOUND_MODE_NOT_STORED = -2;
	public static final boolean DEFAULT_IS_ENABLED = true;
	public static final boolean DEFAULT_KEEP_CUSTOM_OUTPUT_MODE_WHEN_REBOOT = true;

	private SharedPreferences m_Preferences;

	public MaxxSharedPreferences(Context context, String strAlgType)
	{
		// The file is named by strAlgType, so each algorithm type has its own separate settings.
		m_Preferences = context.getSharedPreferences(strAlgType, Context.MODE_PRIVATE);
	}

	public String getString(String strKey, String strDefault)
	{
		return m_Preferences.getString(strKey, strDefault);
	}

	public int getInt(String strKey, int nDefault)
	{
		return m_Preferences.getInt(strKey, nDefault);
	}

	public boolean getBoolean(String strKey, boolean bDefault)
	{
		return m_Preferences.getBoolean(strKey, bDefault);
	}

	public SharedPreferences.Editor edit()
	{
		return m_Preferences.edit();
	}

	public int GetSoundMode()
	{
		return getInt(MaxxDefines.KEY_PREFERENCE_SOUNDMODE, SOUND_MODE_NOT_STORED);
	}

	public void SetSoundMode(int nSoundMode)
	{
		// commit() writes synchronously and returns success, which is ignored here.
		edit().putInt(MaxxDefines.KEY_PREFERENCE_SOUNDMODE, nSoundMode).commit();
	}

	public boolean GetIsEnabled()
	{
		return getBoolean(MaxxDefines.KEY_PREFERENCE_IS_ENABLED, DEFAULT_IS_ENABLED);
	}

	public void SetIsEnabled(boolean bEnabled)
	{
		edit().putBoolean(MaxxDefines.KEY_PREFERENCE_IS_ENABLED, bEnabled).commit();
	}

	public boolean getAlgEnabled(String strAlgName)
	{
		if (null == strAlgName || strAlgName.isEmpty())
		{
			return GetIsEnabled();
		}
		// For example, the name "EQ" reads the key KEY_PREFERENCE_IS_ENABLED + "_EQ".
		return getBoolean(MaxxDefines.KEY_PREFERENCE_IS_ENABLED + "_" + strAlgName, DEFAULT_IS_ENABLED);
	}

	public void setAlgEnabled(String strAlgName, boolean bEnabled)
	{
		if (null == strAlgName || strAlgName.isEmpty())
		{
			SetIsEnabled(bEnabled);
			return;
		}
		// The name is added to the used-name set in the same edit as its flag, so the two are
		// committed together.
		Set<String> names = getUsedAlgNames();
		names.add(strAlgName);
		edit().putBoolean(MaxxDefines.KEY_PREFERENCE_IS_ENABLED + "_" + strAlgName, bEnabled)
				.putStringSet(MaxxDefines.KEY_PREFERENCE_USED_ALG_NAMES, names).commit();
	}

	public Set<String> getUsedAlgNames()
	{
		// A copy: the set SharedPreferences returns must not be changed.
		return new HashSet<String>(m_Preferences.getStringSet(MaxxDefines.KEY_PREFERENCE_USED_ALG_NAMES, new HashSet<String>()));
	}

	public boolean GetIsShowNotification()
	{
		return getBoolean(MaxxDefines.KEY_PREFERENCE_IS_SHOW_NOTIFICATION, MaxxService.DEFAULT_NOTIFICATION_BAR_ENABLED);
	}

	/**
	 * Each mapping is stored as "outputMode:customMode:deviceName"; a new mapping of an output mode
	 * replaces the old one.
	 */
	public void SetCustomOutputMode(int nOutputMode, int nCustomOutputMode, String strDeviceName)
	{
		Set<String> mappings = new HashSet<String>();
		// The stored set is only read. A new set is built, because the set SharedPreferences
		// returns must not be changed.
		for (String strMapping : m_Preferences.getStringSet(MaxxDefines.KEY_PREFERENCE_CUSTOM_OUTPUT_MODE, new HashSet<String>()))
		{
			// The trailing colon keeps output mode 1 from matching entries of 12. With nOutputMode
			// 1, "1:2:Dock" is dropped and "12:3:" is kept.
			if (!strMapping.startsWith(nOutputMode + ":"))
			{
				mappings.add(strMapping);
			}
		}
		// A null device name is stored as empty, so every entry keeps a third field for the split
		// below.
		mappings.add(nOutputMode + ":" + nCustomOutputMode + ":" + (null == strDeviceName ? "" : strDeviceName));
		edit().putStringSet(MaxxDefines.KEY_PREFERENCE_CUSTOM_OUTPUT_MODE, mappings).commit();
	}

	public HashMap<Integer, Pair<Integer, String>> GetAllCustomOutputModeAndDeviceName()
	{
		HashMap<Integer, Pair<Integer, String>> result = new HashMap<Integer, Pair<Integer, String>>();
		for (String strMapping : m_Preferences.getStringSet(MaxxDefines.KEY_PREFERENCE_CUSTOM_OUTPUT_MODE, new HashSet<String>()))
		{
			// A limit of 3 keeps colons inside the device name: "2:5:A:B" becomes 2 mapped to (5,
			// "A:B").
			String[] astrParts = strMapping.split(":", 3);
			// A malformed entry throws NumberFormatException out of this method.
			result.put(Integer.valueOf(astrParts[0]), Pair.create(Integer.valueOf(astrParts[1]), astrParts[2]));
		}
		return result;
	}

	public void ClearAllCustomOutputModeMapping()
	{
		// This removes the whole key, so later reads get the empty default set.
		edit().remove(MaxxDefines.KEY_PREFERENCE_CUSTOM_OUTPUT_MODE).commit();
	}

	public boolean DefaultKeepCustomOutputModeWhenReboot()
	{
		// A constant default, not read from the preferences.
		return DEFAULT_KEEP_CUSTOM_OUTPUT_MODE_WHEN_REBOOT;
	}
}
