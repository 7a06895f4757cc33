/*
 * Static helpers for the player plugin. downloadUpdate and executeShell both write into a file
 * located by getDownloadFile and getDownloadFileStream, which use external storage and fall back
 * to app-private storage. Device identifiers (Android ID, serial, MAC list, telephony ID) are read
 * and combined through MD5 or Blowfish into hashes and IDs. Display metrics, package version and
 * JSON conversion through one shared Gson instance fill out the rest. Helpers needing a Context
 * get it from MainApplication.getAppContext(), so the application must exist before they run.
 */
package com.brimeza.plugin.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;
import com.brimeza.plugin.MainApplication;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Utils {
	private static final String TAG = "TBPlayer/Utils";
	/**
	 * Gson is thread-safe, so this single instance serves both fromJSON and toJSON.
	 */
	private static final Gson GSON = new Gson();

	/**
	 * Arrays.copyOf makes a longer array of the same runtime type, then second is copied after the
	 * old items, e.g. [a,b] plus (c) gives [a,b,c]; the passed arrays are left unchanged.
	 */
	public static <T> T[] append(T[] first, T... second) {
		int length1 = first.length;
		int length2 = second.length;
		first = Arrays.copyOf(first, length1 + length2);
		System.arraycopy(second, 0, first, length1, length2);
		return first;
	}

	/**
	 * Null or empty gives ""; only the first character changes, e.g. "acme" becomes "Acme".
	 */
	private static String capitalize(String str) {
		if (str == null || str.length() == 0) {
			return "";
		}
		char first = str.charAt(0);
		if (Character.isUpperCase(first)) {
			return str;
		} else {
			return Character.toUpperCase(first) + str.substring(1);
		}
	}

	/**
	 * Streams the GET body into the named download file in 1 KB chunks and returns that file; the
	 * streams and connection are closed in finally even when a read throws.
	 */
	public static File downloadUpdate(String url, String name, OnProgressListener listener) throws IOException {
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setRequestMethod("GET");
		conn.setDoOutput(false);
		conn.connect();
		File file = getDownloadFile(name);
		FileOutputStream fos = getDownloadFileStream(name);
		InputStream is = conn.getInputStream();
		byte[] buffer = new byte[1024];
		int downloaded = 0;
		int bytesRead;
		int total = conn.getContentLength();
		int previous = 0;
		try {
			while ((bytesRead = is.read(buffer)) != -1) {
				fos.write(buffer, 0, bytesRead);
				downloaded = downloaded + bytesRead;
				// Multiplying by 100L keeps the product in long so large files don't overflow int,
				// e.g. 512 of 2048 bytes gives 25; the listener fires only when the whole
				// percentage rises.
				int p = (int) ((downloaded * 100L) / total);
				if (p > previous) {
					listener.onProgress(p);
					previous = p;
				}
			}
		} finally {
			fos.close();
			is.close();
			conn.disconnect();
		}
		return file;
	}

	/**
	 * Runs every command in one sh process and saves its stdout to the named file; returns null
	 * after logging on I/O failure or interruption.
	 */
	public static final File executeShell(final String file, final String... command) {
		final String SHELL = "sh";
		Process process;
		InputStream is;
		OutputStream os;
		DataOutputStream dos;
		try {
			process = Runtime.getRuntime().exec(SHELL);
			is = process.getInputStream();
			os = process.getOutputStream();
			dos = new DataOutputStream(os);
			for (String cmd : command) {
				dos.writeBytes(cmd + "\n");
			}
			// Without exit, sh would wait for more input and the read loop below would never see
			// end of stream.
			dos.writeBytes("exit\n");
			dos.flush();

			File output = getDownloadFile(file);
			FileOutputStream fos = getDownloadFileStream(file);
			byte[] buffer = new byte[1024];
			int bytesRead;
			// Only stdout is captured; stderr is never read.
			while ((bytesRead = is.read(buffer)) != -1) {
				fos.write(buffer, 0, bytesRead);
			}
			fos.close();
			process.waitFor();
			return output;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage());
		}
		return null;
	}

	public static <T> T fromJSON(String json, Class<T> clazz) {
		return GSON.fromJson(json, clazz);
	}

	public static String getAndroidID() {
		ContentResolver cr = MainApplication.getAppContext().getContentResolver();
		return Settings.System.getString(cr, "android_id").toUpperCase();
	}

	/**
	 * Formats density with at most one decimal and a '.' separator whatever the locale, e.g. 1.5
	 * gives "1.5" and 2.0 gives "2".
	 */
	public static String getDensity(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    DecimalFormatSymbols unusualSymbols = new DecimalFormatSymbols();
        unusualSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.#");
        df.setDecimalFormatSymbols(unusualSymbols);
        return df.format(metrics.density);
	}

	public static float getDensityFloat(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
	}

	public static String getDeviceID() {
		TelephonyManager tm = (TelephonyManager) MainApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Builds uppercase hex MACs of non-virtual, non-loopback, non-point-to-point interfaces and
	 * returns them as a JSON array such as ["0011AABBCCDD"]; any exception or no match gives "".
	 */
	public static String getDeviceMAC() {
		try {
			ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			List<String> macs = new ArrayList<String>(interfaces.size());
			for (NetworkInterface intf : interfaces) {
				byte[] mac = intf.getHardwareAddress();
				if (intf.isVirtual() || intf.isLoopback() || intf.isPointToPoint() || mac == null) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac)
					sb.append(String.format("%02X", b));
				macs.add(sb.toString());
			}
			if (!macs.isEmpty()) {
				return toJSON(macs.toArray());
			}
		} catch (Exception ex) { }
		return "";
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker when the model already starts with it, e.g. maker "acme",
		// model "acme X1" gives "Acme X1".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * From API 17, real metrics include system bar areas; each pixel axis is divided by its own
	 * dpi and combined by Pythagoras, e.g. 1920x1080 at 160 dpi gives 12 by 6.75 inches, about
	 * 13.77.
	 */
	public static double getDiagonalInches(Activity activity) {
		int width, height;
		DisplayMetrics metrics = new DisplayMetrics();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		} else {
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
		width = metrics.widthPixels;
		height = metrics.heightPixels;

		float widthDpi = metrics.xdpi;
		float heightDpi = metrics.ydpi;
		float widthInches = width / widthDpi;
		float heightInches = height / heightDpi;

		return Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
	}

	/**
	 * Returns the external storage root, creating it if absent; null when creation fails tells
	 * callers to use app storage.
	 */
	public static File getDownloadDirectory() {
		File directory = Environment.getExternalStorageDirectory();
		if (!directory.exists()) {
			if (!directory.mkdirs()) {
				return null;
			}
		}
		return directory;
	}

	/**
	 * Resolves the same location as getDownloadFileStream, so the returned File names what that
	 * stream writes.
	 */
	public static File getDownloadFile(String name) throws FileNotFoundException {
		File directory = getDownloadDirectory();
		if (directory == null) {
			return MainApplication.getAppContext().getFileStreamPath(name);
		} else {
			return new File(directory, name);
		}
	}

	public static FileOutputStream getDownloadFileStream(String name) throws FileNotFoundException {
		File directory = getDownloadDirectory();
		if (directory == null) {
			// Writes under the app files directory, the same place getFileStreamPath points to.
			return MainApplication.getAppContext().openFileOutput(name, Context.MODE_WORLD_READABLE);
		} else {
			File file = new File(directory, name);
			return new FileOutputStream(file);
		}
	}

	/**
	 * MD5 of "<now>*<md5(hwid)>", e.g. now 1000 hashes "1000*" followed by 32 hex digits.
	 */
	public static String getHash(long now, String hwid) {
		return getMD5Sum(String.format("%d*%s", now, getMD5Sum(hwid)));
	}

	public static String getHWID() {
		return android.os.Build.SERIAL.toUpperCase();
	}

	public static String getMD5Sum(String src) {
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(src.getBytes());
			// Signum 1 reads the digest as positive and %032x zero-pads, so the result is always
			// 32 lowercase hex digits.
			return String.format("%032x", new BigInteger(1, digest.digest()));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Encrypts the ddMMyy date followed by the serial, so the value changes each day; returns ""
	 * if encryption throws.
	 */
	public static String getTVID() {
		String value = "";
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
		try {
			value = Blowfish.encryptToHex("YOUR_BLOWFISH_KEY", sdf.format(new Date()) + getHWID());
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static long getUTCTime() {
		// Whole seconds since the epoch; the time zone does not change this value.
		return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
	}

	public static String getUserAgent() {
		return System.getProperty("http.agent");
	}

	/**
	 * Stays 0 when the package lookup fails.
	 */
	public static int getVersionCode() {
		int code = 0;
		try{
			PackageInfo pinfo = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0);
			code = pinfo.versionCode;
		}catch(PackageManager.NameNotFoundException ex){ }
		return code;
	}

	public static String getVersionName() {
		String name = "0.0";
		try{
			PackageInfo packageInfo = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0);
			name = packageInfo.versionName;
			// Drops the last dot segment, e.g. "2.3.1" becomes "2.3"; stays "0.0" when the lookup
			// fails.
			name = name.substring(0, name.lastIndexOf('.'));
		}
		catch(PackageManager.NameNotFoundException ex){ }
		return name;
	}

	public static boolean isJellyBeanOrLater() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static <T> T[] prepend(T[] second, T... first) {
		int length1 = first.length;
		int length2 = second.length;
		// grow the original array, shift its contents right, then put the new items in front
		second = Arrays.copyOf(second, length2 + length1);
		// System.arraycopy treats overlapping source and destination as if copied through a
		// temporary array, so the shift keeps every element, e.g. [c,d] with (a,b) ends as
		// [a,b,c,d].
		System.arraycopy(second, 0, second, length1, length2);
		System.arraycopy(first, 0, second, 0, length1);
		return second;
	}

	public static String toJSON(Object obj) {
		return GSON.toJson(obj);
	}

	/**
	 * Used by downloadUpdate, which reports strictly increasing percentages starting above 0.
	 */
	public static interface OnProgressListener {
		public void onProgress(int percentage);
	}
}
