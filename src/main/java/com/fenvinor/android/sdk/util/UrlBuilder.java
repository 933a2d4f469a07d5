/*
 * Builds request URLs as strings: each method takes a base builder from RequestUrlConstants,
 * appends its own query parameters, then the shared device and audience parameters from
 * appendCommonParameters, and returns the built URI's text. Click, impression and conversion URLs
 * read their values from an ADVSClickURLInfoModel, so they carry whatever that model holds.
 */
package com.fenvinor.android.sdk.util;

import android.content.Context;
import android.net.Uri;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.constants.RequestUrlConstants;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;

import java.util.Iterator;
import java.util.List;

/**
 * Class for building url strings.
 * 
 */
public class UrlBuilder {
	public static String adWallUrl(Context context) {
		Uri.Builder builder = RequestUrlConstants.ADVSRequestUrlGettingAd();
		// ad_type differs per method: "0" here, "2" in adIconUrl and "5" in adInstreamUrl; the
		// values are passed through as given.
		builder.appendQueryParameter("ad_type", "0");
		builder = appendCommonParameters(context, builder);
		return builder.build().toString();
	}

	public static String adIconUrl(Context context, int number, int sequence) {
		Uri.Builder builder = RequestUrlConstants.ADVSRequestUrlGettingAd();
		builder.appendQueryParameter("ad_type", "2");
		builder.appendQueryParameter("sequence", String.valueOf(sequence));
		builder.appendQueryParameter("number", String.valueOf(number));
		builder = appendCommonParameters(context, builder);
		return builder.build().toString();
	}

	/**
	 * number is sent only when totalGetCount is positive and positions only when the list is
	 * non-null; an empty list still sends positions with an empty value, and [3, 7, 12] becomes
	 * "3,7,12" before encoding.
	 */
	public static String adInstreamUrl(Context context, String adspotId, int totalGetCount, List<Integer> positions, int sequence) {
		Uri.Builder builder = RequestUrlConstants.ADVSRequestUrlGettingAd();
		builder.appendQueryParameter("ad_type", "5");
		builder.appendQueryParameter("adspot_id", adspotId);
		builder.appendQueryParameter("sequence", String.valueOf(sequence));
		if (totalGetCount > 0) {
			builder.appendQueryParameter("number", String.valueOf(totalGetCount));
		}
		if (positions != null) {
			builder.appendQueryParameter("positions", join(positions, ","));
		}
		builder = appendCommonParameters(context, builder);
		return builder.build().toString();
	}

	public static String appImpUrl(Context context) {
		Uri.Builder builder = RequestUrlConstants.ADVSRequestUrlAppImp();
		builder = appendCommonParameters(context, builder);
		return builder.build().toString();
	}

	public static String impUrl(Context context, ADVSClickURLInfoModel clickInfoModel) {
		Uri.Builder builder = RequestUrlConstants.ADVSRequestUrlMeasureImp();
		builder.appendQueryParameter("ad_id", clickInfoModel.ad_id());
		builder.appendQueryParameter("dat", clickInfoModel.dat());
		builder.appendQueryParameter("session_id", clickInfoModel.session_id());
		builder = appendCommonParameters(context, builder);
		return builder.build().toString();
	}

	public static String clickUrl(Context context, ADVSClickURLInfoModel clickInfoModel) {
		Uri.Builder builder = RequestUrlConstants.ADVSRequestUrlClickEvent();
		builder.appendQueryParameter("ad_id", clickInfoModel.ad_id());
		builder.appendQueryParameter("dat", clickInfoModel.dat());
		builder.appendQueryParameter("redirect_url", clickInfoModel.redirect_url());
		builder.appendQueryParameter("session_id", clickInfoModel.session_id());
		// For WallInfoModelImpl, mode gives "beacon" when conv_type is "0" and an empty value
		// otherwise.
		builder.appendQueryParameter("mode", clickInfoModel.mode());
		builder = appendCommonParameters(context, builder);
		return builder.build().toString();
	}

	public static String convUrl(Context context, ADVSClickURLInfoModel clickInfoModel) {
		Uri.Builder builder = RequestUrlConstants.ADVSRequestUrlConversion();
		// The conversion request carries only advertiser_id and session_id from the model, plus
		// the common parameters.
		builder.appendQueryParameter("advertiser_id", clickInfoModel.advertiser_id());
		builder.appendQueryParameter("session_id", clickInfoModel.session_id());
		builder = appendCommonParameters(context, builder);
		return builder.build().toString();
	}

	public static String appconfUrl(Context context) {
		Uri.Builder builder = RequestUrlConstants.ADVSRequestURLAppConfInfo();
		// identifier is the host app's own package name.
		builder.appendQueryParameter("identifier", context.getPackageName());
		builder = appendCommonParameters(context, builder);
		return builder.build().toString();
	}

	/**
	 * Mutates and returns the same builder, so callers' reassignment keeps the same object.
	 * audience_id and audience_id_type come from UserSetting and follow the same precedence,
	 * advertising id first, then uuid.
	 */
	private static Uri.Builder appendCommonParameters(Context context, Uri.Builder builder) {
		builder.appendQueryParameter("audience_id", UserSetting.audienceId(context));
		builder.appendQueryParameter("audience_id_type", UserSetting.audienceType(context));
		builder.appendQueryParameter("media_id", AppDavis.getMediaId());
		builder.appendQueryParameter("os", DeviceInfo.osName());
		builder.appendQueryParameter("os_version", DeviceInfo.osVersion());
		builder.appendQueryParameter("device", DeviceInfo.deviceName());
		builder.appendQueryParameter("language", DeviceInfo.language());
		builder.appendQueryParameter("country", DeviceInfo.country());
		builder.appendQueryParameter("sdk_version", "1.2.1");
		return builder;
	}

	/**
	 * Seeds the builder with the first element so the separator falls only between items: [5]
	 * gives "5" and [1, 2] with "," gives "1,2"; null or empty gives "".
	 */
	private static String join(List<Integer> array, String separator) {
		if (array == null || array.isEmpty()) {
			return "";
		}

		Iterator<Integer> iter = array.iterator();
		StringBuilder sb = new StringBuilder(String.valueOf(iter.next()));

		while (iter.hasNext()) {
			sb.append(separator).append(String.valueOf(iter.next()));
		}

		return sb.toString();
	}
}
