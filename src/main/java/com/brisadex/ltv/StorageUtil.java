/*
 * Saves login lines in user.dat under a fixed folder on external storage, and keeps string
 * settings in one private SharedPreferences file. writeUserLines stores the username and password
 * as two lines, and readUserLines reads them back, choosing the charset from any byte-order mark
 * at the start of the file. ensureDirectory prepares a folder on external storage, or shows a
 * toast when no storage is mounted.
 */
package com.brisadex.ltv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class StorageUtil
{
	/**
	 * Built once when the class loads, and ends with '/' so file names can be joined directly.
	 */
	final static String dataDir = Environment.getExternalStorageDirectory().getPath()
			+ "/l2tv_ltv/userData/";
	static String userFileName = "user.dat";
	static int timeoutSeconds = 30;
	static int retryCount = 0;

	/**
	 * Shares the preferences file with putPrefString, so both see the same keys. A missing key
	 * gives null.
	 */
	public static final String getPrefString(String key, Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		return settings.getString(key, null);
	}

	public static ArrayList<String> readUserLines()
	{
		File file = new File(dataDir, userFileName);
		ArrayList<String> lines = new ArrayList<>();
		try
		{
			FileInputStream fis = new FileInputStream(file);
			BufferedInputStream in = new BufferedInputStream(fis);
			// mark and reset rewind after peeking at the first bytes, so the chosen reader starts
			// at the beginning of the file.
			in.mark(4);
			byte[] first3bytes = new byte[3];
			in.read(first3bytes);//找到文档的前三个字节并自动判断文档类型。
			in.reset();

			BufferedReader br;
			if (first3bytes[0] == (byte) 0xEF && first3bytes[1] == (byte) 0xBB && first3bytes[2] == (byte) 0xBF)
			{//utf-8
				br = new BufferedReader(new InputStreamReader(in, "utf-8"));
			} else if (first3bytes[0] == (byte) 0xFF && first3bytes[1] == (byte) 0xFE)
			{
				br = new BufferedReader(new InputStreamReader(in, "unicode"));
			} else if (first3bytes[0] == (byte) 0xFE && first3bytes[1] == (byte) 0xFF)
			{
				br = new BufferedReader(new InputStreamReader(in, "utf-16be"));
			} else if (first3bytes[0] == (byte) 0xFF && first3bytes[1] == (byte) 0xFF)
			{
				br = new BufferedReader(new InputStreamReader(in, "utf-16le"));
			} else
			{
				// Files with no recognized mark are decoded as GBK.
				br = new BufferedReader(new InputStreamReader(in, "GBK"));
			}
			String str = br.readLine();
			// Reading stops at end of file or at the first empty line, and any lines after a blank
			// line are ignored.
			while (str != null && !str.equals(""))
			{
				lines.add(str);
				str = br.readLine();
			}
			br.close();

		} catch (FileNotFoundException ex)
		{//If file does not exists, of can not read, return an empty list.
		} catch (IOException e)
		{
		}
		// A missing or unreadable file gives an empty list, and a read error gives the lines
		// collected so far.
		return lines;
	}

	public static void writeUserLines(String username, String password)
	{
		File file = new File(dataDir, userFileName);
		try
		{
			if (!file.exists())
				file.createNewFile();
			// Opened in overwrite mode, so earlier contents are replaced. No newline follows the
			// password, and readUserLines returns exactly these two lines.
			FileWriter fileWriter = new FileWriter(file, false);
			BufferedWriter bw = new BufferedWriter(fileWriter);
			bw.write(username);
			bw.newLine();
			bw.write(password);
			bw.close();
			fileWriter.close();
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}
	}

	public static final void putPrefString(String key, String value, Context context)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("MyPrefsFile",
				Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes synchronously and blocks until the value is stored.
		editor.commit();
	}

	/**
	 * dirPath should end in a separator, because .nomedia is appended to it directly.
	 */
	public static void ensureDirectory(String dirPath, Context applicationContext)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(applicationContext, "※未發現安裝SD記憶卡※", Toast.LENGTH_SHORT).show();
		} else
		{
			File f = new File(dirPath);
			if (!f.exists())
				f.mkdirs();

			// No media
			File nomedia = new File(dirPath + ".nomedia");
			if (!nomedia.exists())
				nomedia.mkdirs();
		}
	}

	public static boolean isExternalStorageMounted()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
