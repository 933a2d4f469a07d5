/*
 * Getters and setters for an ad's click and conversion fields; IconInfoModelImpl.readClickInfo
 * fills seven of them from JSON, while click_time and mode are not set there.
 */
package com.fenvinor.android.sdk.model;

/**
 * What an ad carries to report its impression, click and conversion.
 */
public interface ADVSClickURLInfoModel {
	String ad_id();

	void setAdId(String ad_id);

	String advertiser_id();

	void setAdvertiserId(String advertiser_id);

	String dat();

	void setDat(String dat);

	String url_scheme();

	void setUrlScheme(String url_scheme);

	String redirect_url();

	void setRedirectUrl(String redirect_url);

	String session_id();

	void setSessionId(String session_id);

	String conv_type();

	void setConvType(String conv_type);

	long click_time();

	void setClickTime(long click_time);

	String mode();
}
