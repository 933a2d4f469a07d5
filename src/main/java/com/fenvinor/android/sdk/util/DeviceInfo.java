/*
 * Reads device and locale values from platform statics for request parameters; osName returns a
 * fixed string rather than querying the system.
 */
package com.fenvinor.android.sdk.util;

import android.os.Build;

import java.util.Locale;

/**
 * Class for getting user's device information.
 * 
 */
public class DeviceInfo {
	public static String deviceName() {
		return Build.MODEL;
	}

	public static String osVersion() {
		return String.valueOf(Build.VERSION.RELEASE);
	}

	public static String language() {
		return Locale.getDefault().getLanguage();
	}

	public static String country() {
		return Locale.getDefault().getCountry();
	}

	public static String osName() {
		return "Android";
	}
}
