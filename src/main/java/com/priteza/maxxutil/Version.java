/*
 * Returns a fixed change-list identifier string.
 */
package com.priteza.maxxutil;

public class Version
{
	public static String GetChangeListVersion()
	{
		return "747741"; 
	}
}
