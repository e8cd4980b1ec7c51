package com.brisadex.ltv;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app's native helpers. getinfo64 gives the stream token's source: the Base64 of the MD5 of
 * its argument. The native library behind the test methods is not in the sources: they give "".
 */
public final class NativeApp
{
	public static String getinfo64(String text)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Base64.DEFAULT pads and ends with a newline: the 16 MD5 bytes give 24 characters
			// ending in "==", then "\n". Callers get it as is.
			return Base64.encodeToString(md.digest(text.getBytes()), Base64.DEFAULT);
		} catch (NoSuchAlgorithmException e)
		{
			return "";
		}
	}

	public static String test1()
	{
		return "";
	}

	public static String test2()
	{
		return "";
	}

	public static String test3()
	{
		return "";
	}

	public static String test4()
	{
		return "";
	}

	public static String test5()
	{
		return "";
	}

	public static String test6()
	{
		return "";
	}

	public static String xtest()
	{
		return "";
	}

	public static String itest()
	{
		return "";
	}

	public static String atest()
	{
		return "";
	}

	public static String rtest()
	{
		return "";
	}

	public static String ptest()
	{
		return "";
	}

	public static String ntest()
	{
		return "";
	}

	public static String mtest()
	{
		return "";
	}

	public static String vtest()
	{
		return "";
	}

	public static String htest()
	{
		return "";
	}
}
