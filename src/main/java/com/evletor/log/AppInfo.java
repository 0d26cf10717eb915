package com.evletor.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

/**
 * Information of application.
 */
public final class AppInfo {

	/**
	 * Defaults used until init runs: tag "JS", logcat and verbose off, empty strings and version
	 * code 0.
	 */
	private static String tag = "JS";
	private static boolean logcatEnabled;
	private static boolean verbose;
	private static PackageInfo packageInfo;
	private static String appLabel = "";
	private static String packageName = "";
	private static String versionName = "";
	private static int versionCode;

	/**
	 * Provider uri.
	 */
	private static Uri providerUri = Uri
			.parse("content://com.evletor.logger.provider");

	/**
	 * Initialize application information.
	 * 
	 * @param context Application Context.
	 * @param tag Log tag.
	 * @param logcatEnabled Specify whether logcat is enabled
	 * @param verbose Value returned by {@link #isVerbose()}.
	 */
	public static void init(Context context, String tag, boolean logcatEnabled,
			boolean verbose) {
		// Tag and flags are stored before the package lookup, so they still apply if the lookup
		// fails.
		AppInfo.tag = tag;
		AppInfo.logcatEnabled = logcatEnabled;
		AppInfo.verbose = verbose;
		packageName = context.getPackageName();
		try {
			PackageManager packageManager = context.getPackageManager();
			AppInfo.packageInfo = packageManager.getPackageInfo(packageName, 0);
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
			// Concatenation turns the CharSequence label into a String.
			appLabel = "" + packageInfo.applicationInfo.loadLabel(packageManager);
			if (verbose) {
				// Logs through the getters so the output matches what callers will read.
				Log.v(AppInfo.tag, "init: " + getPackageName()
						+ " " + getVersionName() + " " + getVersionCode() + " "
						+ getAppLabel());
			}
		} catch (PackageManager.NameNotFoundException e) {
			// On failure only a warning is logged; version fields, label and package info keep
			// their earlier values, while the package name is already updated.
			Log.w(AppInfo.tag, e);
		}
	}

	/**
	 * Get log tag.
	 * 
	 * @see #init(Context, String, boolean, boolean)
	 * @return Log tag.
	 */
	public static String getTag() {
		return AppInfo.tag;
	}

	/**
	 * Return logcatEnabled flag.
	 * 
	 * @return true if logcat is enabled, false otherwise.
	 */
	static boolean isLogcatEnabled() {
		return logcatEnabled;
	}

	/**
	 * Return whether application is verbose.
	 * 
	 * @return true if app is verbose, false otherwise.
	 */
	public static boolean isVerbose() {
		return verbose;
	}

	/**
	 * Get package information.
	 * 
	 * @return Package information
	 */
	public static PackageInfo getPackageInfo() {
		return packageInfo;
	}

	/**
	 * Get application label.
	 * 
	 * @return The application label.
	 */
	private static String getAppLabel() {
		return appLabel;
	}

	/**
	 * Get package name.
	 * 
	 * @return Package name.
	 */
	public static String getPackageName() {
		return packageName;
	}

	/**
	 * Get version name.
	 * 
	 * @return Version name.
	 */
	public static String getVersionName() {
		return versionName;
	}

	/**
	 * Get version code.
	 * 
	 * @return Version code.
	 */
	public static int getVersionCode() {
		return versionCode;
	}

	/**
	 * Get provider uri. Defined in {@link #providerUri}
	 * 
	 * @see #providerUri
	 * @return Provider uri
	 */
	static Uri getProviderUri() {
		return providerUri;
	}

}
