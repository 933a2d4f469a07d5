/*
 * Stores the advertising id and a uuid in private SharedPreferences and derives the audience
 * parameters from them. The advertising id is overwritten by any non-empty value, while the uuid
 * is written only once. audienceId and audienceType apply the same precedence, advertising id
 * before uuid, so the id and its type match; both return null when neither is stored.
 */
package com.fenvinor.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

public class UserSetting {
	private static final int AUDIENCE_TYPE_ADID = 0;
	private static final int AUDIENCE_TYPE_UUID = 1;
	private static final String PREFS_NAME = "com.fenvinor.android.sdk_preferences.xml";
	private static final String ADVERTISING_ID = "advertising_id";
	private static final String UUID = "uuid";

	public static String advertisingId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(ADVERTISING_ID, null);
	}

	public static void setAdvertisingId(Context context, String adId) {
		if (TextUtils.isEmpty(adId)) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously before returning, so a following read sees the value.
		prefs.edit().putString(ADVERTISING_ID, adId).commit();
	}

	public static String uuId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(UUID, null);
	}

	public static void setUUId(Context context, String uuid) {
		String value = uuId(context);
		if (!TextUtils.isEmpty(value)) {
			return;
		}

		if (TextUtils.isEmpty(uuid)) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		prefs.edit().putString(UUID, uuid).commit();
	}

	public static String audienceId(Context context) {
		String adId = advertisingId(context);
		if (!TextUtils.isEmpty(adId)) {
			// Only the Base64 text of the raw id is returned; audienceType reports which source
			// was used.
			return Base64.encodeToString(adId.getBytes(), Base64.DEFAULT);
		}
		
		String uuid = uuId(context);
		if (!TextUtils.isEmpty(uuid)) {
			return Base64.encodeToString(uuid.getBytes(), Base64.DEFAULT);
		}
		
		return null;
	}

	public static String audienceType(Context context) {
		String adId = advertisingId(context);
		if (!TextUtils.isEmpty(adId)) {
			return String.valueOf(AUDIENCE_TYPE_ADID);
		}

		String uuid = uuId(context);
		if (!TextUtils.isEmpty(uuid)) {
			return String.valueOf(AUDIENCE_TYPE_UUID);
		}
		
		return null;
	}

}
