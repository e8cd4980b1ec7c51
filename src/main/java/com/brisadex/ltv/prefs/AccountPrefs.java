/*
 * Keeps one private preferences file holding the login flag, e-mail, password, nickname, session
 * key, VIP flag, login type, and the push device id and token. Each getter has a default, so a
 * missing string reads as empty and a missing login flag as false.
 */
package com.brisadex.ltv.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account and the device's push registration, kept in SharedPreferences.
 */
public final class AccountPrefs
{
	private static final String PREFS_NAME = "AccountPrefs";

	/**
	 * Looked up on each call; the platform gives back the same SharedPreferences object for the
	 * same name within a process, so repeated lookups are cheap.
	 */
	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static String get(Context context, String key)
	{
		// An absent key gives "" and never null, so callers cannot tell a stored empty value from
		// no value.
		return prefs(context).getString(key, "");
	}

	private static void put(Context context, String key, String value)
	{
		// commit writes before returning, so a value is stored by the time put returns; its
		// boolean result is not checked.
		prefs(context).edit().putString(key, value).commit();
	}

	public static boolean isLoggedIn(Context context)
	{
		return prefs(context).getBoolean("LOGGED_IN", false);
	}

	public static void setLoggedIn(Context context, boolean loggedIn)
	{
		// The flag is stored apart from the e-mail and the other fields, so setting it false
		// leaves them in place.
		prefs(context).edit().putBoolean("LOGGED_IN", loggedIn).commit();
	}

	public static String getEmail(Context context)
	{
		return get(context, "EMAIL");
	}

	public static void setEmail(Context context, String email)
	{
		put(context, "EMAIL", email);
	}

	public static void setPassword(Context context, String password)
	{
		put(context, "PASSWORD", password);
	}

	public static String getNickname(Context context)
	{
		return get(context, "NICKNAME");
	}

	public static void setNickname(Context context, String nickname)
	{
		put(context, "NICKNAME", nickname);
	}

	public static String getSessionKey(Context context)
	{
		return get(context, "SESSION_KEY");
	}

	public static void setSessionKey(Context context, String sessionKey)
	{
		put(context, "SESSION_KEY", sessionKey);
	}

	public static String getVipFlag(Context context)
	{
		return get(context, "VIP_FLAG");
	}

	public static void setVipFlag(Context context, String vipFlag)
	{
		put(context, "VIP_FLAG", vipFlag);
	}

	public static String getLoginType(Context context)
	{
		return get(context, "LOGIN_TYPE");
	}

	public static void setLoginType(Context context, String loginType)
	{
		put(context, "LOGIN_TYPE", loginType);
	}

	public static String getDeviceId(Context context)
	{
		return get(context, "DEVICE_ID");
	}

	public static void saveDeviceId(Context context, String deviceId)
	{
		put(context, "DEVICE_ID", deviceId);
	}

	public static String getDeviceToken(Context context)
	{
		return get(context, "DEVICE_TOKEN");
	}

	public static void saveDeviceToken(Context context, String deviceToken)
	{
		put(context, "DEVICE_TOKEN", deviceToken);
	}
}
