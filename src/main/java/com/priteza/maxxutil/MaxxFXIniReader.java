/*
 * Parses INI-style text into one Properties object per section name. The text is read line by
 * line, from a stream or a file, while the object is being constructed. parseLine keeps the most
 * recently opened section in the properties field, so each key line lands in the section whose
 * header came before it. Key lines that appear before any header are dropped.
 */
package com.priteza.maxxutil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class MaxxFXIniReader
{
	private Properties properties;
	private Map<String, Properties> mSections;

	public MaxxFXIniReader(InputStream is) throws IOException
	{
		mSections = new HashMap<String, Properties>();
		// Bytes are decoded as UTF-8 here, while the filename constructor's FileReader uses the
		// platform default charset.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8")))
		{
			read(reader);
		}
	}

	public MaxxFXIniReader(String filename) throws IOException
	{
		mSections = new Hashtable<String, Properties>();
		try (BufferedReader reader = new BufferedReader(new FileReader(filename)))
		{
			read(reader);
		}
	}

	private void read(BufferedReader reader) throws IOException
	{
		String line;

		while ((line = reader.readLine()) != null)
		{
			parseLine(line);
		}

	}

	private void parseLine(String line)
	{
		line = line.trim();
		if (line.startsWith(";") || line.startsWith("#"))
		{
			// a comment
		}
		else if (line.matches("\\[.*\\]"))
		{
			// a section
			String section = line.replaceFirst("\\[(.*)\\]", "$1").trim();
			properties = new Properties();
			// A repeated header replaces the earlier section with this fresh, empty Properties.
			mSections.put(section, properties);
		}
		else if (line.matches(".*=.*"))
		{
			// a key value pair
			if (properties != null)
			{
				// The line is split at the first '=', so "k = a=b" stores key "k" with value
				// "a=b".
				int i = line.indexOf('=');
				String name = line.substring(0, i).trim();
				String value = line.substring(i + 1).trim();
				properties.setProperty(name, value);
			}
		}
	}

	public String getValue(String section, String key, String defaultValue)
	{
		Properties props = mSections.get(section);
		if (props != null)
		{
			return props.getProperty(key, defaultValue);
		}
		else
		{
			return defaultValue;
		}
	}

	public Properties getProperties(String section)
	{
		Properties props = mSections.get(section);
		if (props == null)
		{
			// This empty Properties is not stored, so values set on it are never seen by later
			// lookups.
			return new Properties();
		}
		else
		{
			return props;
		}
	}

	public Map<String, Properties> getSections()
	{
		return mSections;
	}
}
