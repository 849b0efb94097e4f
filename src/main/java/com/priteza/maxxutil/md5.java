/*
 * Computes MD5 digests as 32-character lowercase hex strings from a stream, an app asset or a file
 * path. The asset and file helpers open the stream, pass it to Md5CalcStream and close it. Each
 * digest method logs errors and returns "" instead of throwing.
 */
package com.priteza.maxxutil;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class md5
{
	private static char[] hexDigits = "0123456789abcdef".toCharArray();
	public md5()
	{

	}

	public static String Md5CalcStream(InputStream in)
	{
		MaxxLogger.Debug("Md5CalcStream");
		String strResult = "";
		try
		{
			byte[] data = new byte[4096];
			MessageDigest md = MessageDigest.getInstance("MD5");
		    int len = 0;
		    // Reads in 4096-byte chunks until read returns -1, so the whole stream is consumed;
		    // closing it is left to the caller.
		    while ((len = in.read(data)) != -1)
		    {
		        md.update(data, 0, len);
		    }	

            byte[] hash = md.digest();
            StringBuilder builder = new StringBuilder(32);

            for (byte b : hash)
            {
              // Masking after the shift drops sign extension. Byte 0xAB is -85, b >> 4 is -6, and
              // & 0xf gives 10, so 'a' is appended, then 0xB gives 'b'.
              builder.append(hexDigits[(b >> 4) & 0xf]);
              builder.append(hexDigits[b & 0xf]);
            }
            strResult = builder.toString();
		}
		
		catch (Exception e)
		{
			MaxxLogger.Error(e);
		}

		return strResult;
	}	
	
	public static String Md5CalcFromAsset(Context cntContext, String strFileName)
	{

		MaxxLogger.Debug("Md5CalcFromAsset: "+ strFileName);
		
		String strResult = "";
		try (InputStream in_s = cntContext.getAssets().open(strFileName))
		{
			strResult = Md5CalcStream(in_s);
		}
		
		catch (IOException e)
		{
			MaxxLogger.Error(e);
		}
		
		return strResult;			
	}
	
	public static String Md5Calc(String strFilePath)
	{
		MaxxLogger.Debug("Md5Calc: "+ strFilePath);
		String strResult = "";
		try (InputStream in_s = new FileInputStream(strFilePath))
		{
			strResult = Md5CalcStream(in_s);
		}
		
		catch (IOException e)
		{
			MaxxLogger.Error(e);
		}
		
		return strResult;			
		}
	}
