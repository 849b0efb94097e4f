package com.priteza.maxxutil;

import android.util.Log;

/**
 * Logs through android.util.Log. Each message is prefixed with the calling class and method, so
 * messages such as "Entry point" tell where they come from.
 */
public class MaxxLogger
{
	private static final String TAG = "Maxx";

	public static void Debug(String strMessage)
	{
		Log.d(TAG, GetCaller() + strMessage);
	}

	public static void Info(String strMessage)
	{
		Log.i(TAG, GetCaller() + strMessage);
	}

	public static void Warning(String strMessage)
	{
		Log.w(TAG, GetCaller() + strMessage);
	}

	public static void Error(String strMessage)
	{
		Log.e(TAG, GetCaller() + strMessage);
	}

	public static void Error(Throwable e)
	{
		Log.e(TAG, GetCaller() + e, e);
	}

	/**
	 * Frame 0 is this method and frame 1 the logging method, so frame 2 is its caller.
	 */
	private static String GetCaller()
	{
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (stack.length < 3)
		{
			return "";
		}
		String strClass = stack[2].getClassName();
		return strClass.substring(strClass.lastIndexOf('.') + 1) + "." + stack[2].getMethodName() + ": ";
	}
}
