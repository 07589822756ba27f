/*
 * Keeps one username and password pair in a file on external storage, one file for each
 * combination of region and server mode. The save, load and remove methods all build the same path
 * from the stored preferences. The file holds username + "###" + password, Base64-encoded.
 * loadWeakAccount decodes it and returns the joined string, and the caller splits it on
 * ACCOUNT_SPLIT. When external storage is not mounted, each method does nothing, and exceptions
 * are printed rather than thrown.
 */
package com.ixnovio.platform.helper;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * class useful for storing data to sdcard
 *
 */
public class SdcardHelper {

	public static final String TAG = "SdcardHelper";
	public static final String PATH = "com.ixnovio.platform";
	public static final String ACCOUNT_PATH = "weakaccount_";
	/**
	 * Neither part is escaped, so a username that contains "###" cannot be told apart when the
	 * string is split.
	 */
	public static final String ACCOUNT_SPLIT = "###";


	public static void saveWeakAccount(Context context,
			String username,
			String password) {
		try {
			String path = Environment.getExternalStorageDirectory() + File.separator + PATH + File.separator;
			String server = PreferenceUtils.loadString(context, PreferenceUtils.PREFS_SERVER_MODE, "");
			String region = PreferenceUtils.loadString(context, PreferenceUtils.PREFS_REGION, "");
			// For example, with region "eu" and server mode "production" the file is <external
			// storage>/com.ixnovio.platform/eu_weakaccount_production. If either preference is
			// missing, its part of the name is empty, which gives "_weakaccount_".
			String filePath = path + region  + "_" + ACCOUNT_PATH + server;
			KLog.i(TAG, filePath);
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File folder = new File(path);
				File file = new File(filePath);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				if (!file.exists()) {
					file.createNewFile();
				}

				// FileOutputStream truncates the file, so it only ever holds the latest pair. If
				// writing fails, the writer is not closed.
				OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file));
				String accountStr = username + ACCOUNT_SPLIT + password;
				// getBytes and new String both use the platform's default charset, so save and
				// load must run with the same charset for the round trip to work.
				byte[] asciiBytes = accountStr.getBytes();

				// Flag 0 is Base64.DEFAULT, which breaks the output into lines. loadWeakAccount
				// joins the lines back together without the line breaks before it decodes.
				asciiBytes = Base64.encode(asciiBytes, 0);
				accountStr = new String(asciiBytes);

				writer.write(accountStr);
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String loadWeakAccount(Context context) {
		String info = null;
		StringBuffer sb = new StringBuffer();
		try {
			String path = Environment.getExternalStorageDirectory() + File.separator + PATH + File.separator;
			String server = PreferenceUtils.loadString(context, PreferenceUtils.PREFS_SERVER_MODE, "");
			String region = PreferenceUtils.loadString(context, PreferenceUtils.PREFS_REGION, "");
			String filePath = path + region  + "_" + ACCOUNT_PATH + server;
			KLog.d(TAG, filePath);
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File file = new File(filePath);
				if (file.exists()) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
					String line = "";
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					reader.close();
					// An empty file gives no decode, so info stays null, just as it does for a
					// missing file.
					if (!TextUtils.isEmpty(sb.toString())) {
						byte[] ascBytes = Base64.decode(sb.toString(), 0);
						info = new String(ascBytes);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result is null when the file is absent or empty, when storage is unmounted, or when
		// any exception occurs. Otherwise it is the joined username and password.
		return info;
	}

	public static void removeWeakAccount(Context context) {
		try {
			String path = Environment.getExternalStorageDirectory() + File.separator + PATH + File.separator;
			String server = PreferenceUtils.loadString(context, PreferenceUtils.PREFS_SERVER_MODE, "");
			String region = PreferenceUtils.loadString(context, PreferenceUtils.PREFS_REGION, "");
			String filePath = path + region  + "_" + ACCOUNT_PATH + server;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File file = new File(filePath);
				if (file.exists()) {
					// Only the file for the current region and server mode is deleted. The files
					// for other combinations and the folder itself stay.
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
