package com.fenvinor.android.sdk.util;

import android.util.Log;

import com.fenvinor.android.sdk.AppDavis;

/**
 * Debug log of the SDK. Nothing is written while AppDavis.setMuteLogOutput(true) is in force.
 */
public class CustomLogger {
	private static final String TAG = "AppDavis";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (!AppDavis.muteLogOutput()) {
			Log.d(tag, msg);
		}
	}
}
