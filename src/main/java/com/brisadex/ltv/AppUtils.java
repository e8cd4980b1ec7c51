/*
 * Static helpers shared across the app: timestamp formatting, manual line wrapping for a TextView,
 * main-thread toasts and dialogs, network checks, string tests, MD5 hex digests, email validation
 * and runtime permission requests. registerDeviceToken ties several of these together: it reads
 * the Firebase token, stores it through AccountPrefs and, only when a network is up, sends it to
 * the server on a new thread through ServerApi. The public static fields hold app-wide state, and
 * CrashHandler reads appContext to decide whether it can send a crash report.
 */
package com.brisadex.ltv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.brisadex.ltv.prefs.AccountPrefs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppUtils
{
	/**
	 * While this stays null, CrashHandler skips sending a report and goes straight to the wrapped
	 * handler.
	 */
	public static Context appContext = null;
	private static boolean initDone = false;
	public static boolean reportingEnabled = true;
	public static boolean sending = false;
	public static String loginEmail = null;
	public static boolean pendingFlag = false;
	public static String versionName;

	private static String cachedVersion = "";
	/**
	 * Checked and requested as one set: the first permission found missing triggers a request for
	 * the whole array.
	 */
	private static String[] requiredPermissions = {
			android.Manifest.permission.ACCESS_WIFI_STATE, android.Manifest.permission.INTERNET,
			android.Manifest.permission.ACCESS_NETWORK_STATE,
			android.Manifest.permission.READ_EXTERNAL_STORAGE,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			android.Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, android.Manifest.permission.VIBRATE,
			android.Manifest.permission.GET_ACCOUNTS, android.Manifest.permission.USE_CREDENTIALS,
	};

	/**
	 * Calendar.MONTH counts from 0, so the +1 makes March print as 03. Hours come from the 24-hour
	 * field, and every part is zero-padded, so the result has a fixed width.
	 */
	public static String getTimestamp()
	{
		Calendar cal = Calendar.getInstance();
		return String.format(Locale.getDefault(), "%04d/%02d/%02d %02d:%02d:%02d", cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	}

	/**
	 * 根据TextView的字数和大小，自动在需要的位置插入换行符
	 *
	 * @param textView TextView
	 * @return 结果字符串
	 */
	public static String wrapText(TextView textView)
	{
		String text = textView.getText().toString();

		Paint pg = textView.getPaint();
		// Usable width excludes padding. Before layout the width is 0, and each character then
		// ends up on a line of its own.
		float width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
		// Carriage returns are dropped so CRLF text splits like LF text. split discards trailing
		// empty strings, so a run of blank lines at the very end is not kept one by one.
		String[] lines = text.replaceAll("\r", "").split("\n");
		StringBuilder resultBuilder = new StringBuilder();
		for (String line : lines)
		{
			float textLineWidth = pg.measureText(line);
			if (textLineWidth <= width)
			{
				resultBuilder.append(line);
			} else
			{
				float temp = 0;
				// Greedy fill: characters are measured one at a time and added while the running
				// width still fits. With a width of 100 and 40-wide characters, widths 40 and 80
				// fit, and the third reaches 120, which breaks the line.
				for (int j = 0; j != line.length(); j++)
				{
					char charAt = line.charAt(j);
					float charWidth = pg.measureText(String.valueOf(charAt));
					temp += charWidth;
					// a character wider than the line still takes a line of its own
					if (temp <= width || temp == charWidth)
					{
						resultBuilder.append(charAt);
					} else
					{
						resultBuilder.append("\n");
						// Stepping j back makes the loop retry the same character as the first one
						// on the new line, after temp is reset to 0.
						j--;
						temp = 0;
					}
				}
			}
			resultBuilder.append("\n");
		}

		// 原文本以非换行符结尾，去掉多加的换行符
		if (!text.endsWith("\n"))
		{
			resultBuilder.deleteCharAt(resultBuilder.length() - 1);
		}
		return resultBuilder.toString();
	}

	/**
	 * Returns early if interrupted and swallows the exception. Thread.sleep clears the thread's
	 * interrupt flag when it throws.
	 */
	public static void sleepQuietly(long millis)
	{
		try
		{
			Thread.sleep(millis);
		} catch (InterruptedException e)
		{
		}
	}

	/**
	 * Runs only from API 23 on, where permissions are granted at runtime. The loop stops at the
	 * first permission not granted, and then the whole list is requested with request code 200,
	 * which reaches the activity's permission-result callback.
	 */
	public static void requestRequiredPermissions(Activity activity)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			boolean isAllPermittedFlag = true;
			for (String permission : requiredPermissions)
			{
				isAllPermittedFlag = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
				if (!isAllPermittedFlag)
					break;
			}
			if (!isAllPermittedFlag)
			{
				// request permission
				activity.requestPermissions(requiredPermissions, 200);
			}
		}
	}

	/**
	 * Can be called from any thread. The toast is posted to the main looper, so this returns
	 * before it shows.
	 */
	public static void showToastOnMain(final Context context, final int resId)
	{
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The dialog is built and shown on the main looper and has a single dismiss button titled from
	 * R.string.i_see.
	 */
	public static void showDialogOnMain(final Context context, final String message)
	{
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.app_name);
				builder.setMessage(message);
				builder.setNegativeButton(R.string.i_see, null);
				builder.show();
			}
		});
	}

	public static void runOnMain(Runnable runnable)
	{
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(runnable);
	}

	/**
	 * Only the active network is consulted. Having no active network counts as not connected.
	 */
	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/**
	 * Null and "" count as empty, but a string of spaces does not.
	 */
	public static boolean isEmpty(String str)
	{
		return str == null || str.length() < 1;
	}

	/**
	 * Null becomes "". Otherwise surrounding whitespace is removed.
	 */
	public static String trimToEmpty(String str)
	{
		return isEmpty(str) ? "" : str.trim();
	}

	/**
	 * Returns without saving anything while Firebase has no token. The token is saved first, and
	 * the thread reads it back from AccountPrefs. With no network the token is only stored, and
	 * NetworkChangeReceiver calls this again once a connection is up.
	 */
	public static void registerDeviceToken(final Context applicationContext)
	{
		FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
		final String token = instanceId.getToken();
		if (AppUtils.isEmpty(token))
		{
			return;
		}

		AccountPrefs.saveDeviceToken(applicationContext, token);
		if (AppUtils.isNetworkConnected(applicationContext))
		{
			Thread postTokenThread = new Thread()
			{
				@Override
				public void run()
				{
					ServerApi.renewDeviceToken(applicationContext,
							AccountPrefs.getDeviceToken(applicationContext));
				}
			};
			postTokenThread.start();
		}
	}

	/**
	 * Returns "" when the package lookup fails.
	 */
	public static String getAppVersion(Context applicationContext)
	{
		String versionName = "";
		try
		{
			PackageInfo info = applicationContext.getPackageManager().getPackageInfo(
					applicationContext.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return versionName;
	}

	/**
	 * Digests the string's bytes in the platform default charset. Each of the 16 digest bytes
	 * becomes two lowercase hex digits, giving 32 characters, or "" if MD5 is unavailable.
	 */
	public static String md5Hex(String input)
	{
		String result = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(input.getBytes());

			StringBuilder hexString = new StringBuilder();
			for (byte md5Byte : md.digest())
			{
				// convert each byte to a two-digit
				// hex representation of the byte
				// using %02x

				hexString.append(String.format("%02x", md5Byte));
			}

			result = hexString.toString();
		} catch (NoSuchAlgorithmException ignore)
		{
		}

		return result;
	}

	/**
	 * Null and "" are rejected before matching. matches() needs the whole string to fit: word
	 * characters optionally joined by -, + or ., then @, then a domain with at least one dot. A
	 * local part followed by @ and a host with no dot fails.
	 */
	public static boolean isValidEmail(String email)
	{
		if (email == null || "".equals(email))
		{
			return false;
		}
		String pattern1 = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		Pattern pattern = Pattern.compile(pattern1);
		Matcher mat = pattern.matcher(email);
		return mat.matches();
	}
}
