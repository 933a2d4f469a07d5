/*
 * Holds the fields of one ad click as plain strings plus a click timestamp, filled either through
 * the setters or by parseUrl from a URI's query string. Identity is narrowed to advertiser_id and
 * url_scheme: equals and hashCode look at nothing else, so two clicks for the same pair collapse
 * into one entry in a hash set. mode is derived from conv_type rather than stored.
 */
package com.fenvinor.android.sdk.model;

import android.net.Uri;

/**
 * Implement the interface ADVSClickURLInfoModel.
 * 
 */
public class WallInfoModelImpl implements ADVSClickURLInfoModel {
	public String ad_id = null;

	public String advertiser_id = null;

	public String dat = null;

	public String url_scheme = null;

	public String redirect_url = null;

	public String session_id = null;

	public String conv_type = null;

	/**
	 * Epoch milliseconds; parseUrl never sets it, so it stays 0 until a caller records the click
	 * moment with setClickTime.
	 */
	public long click_time = 0;

	/**
	 * @see com.fenvinor.android.sdk.model.ADVSClickURLInfoModel#ad_id()
	 */
	@Override
	public String ad_id() {
		return ad_id;
	}

	@Override
	public void setAdId(String ad_id) {
		this.ad_id = ad_id;
	}

	/**
	 * @see com.fenvinor.android.sdk.model.ADVSClickURLInfoModel#advertiser_
	 *      id()
	 */
	@Override
	public String advertiser_id() {
		return advertiser_id;
	}

	@Override
	public void setAdvertiserId(String advertiser_id) {
		this.advertiser_id = advertiser_id;
	}

	/**
	 * @see com.fenvinor.android.sdk.model.ADVSClickURLInfoModel#dat()
	 */
	@Override
	public String dat() {
		return dat;
	}

	@Override
	public void setDat(String dat) {
		this.dat = dat;
	}

	/**
	 * @see com.fenvinor.android.sdk.model.ADVSClickURLInfoModel#url_scheme
	 *      ()
	 */
	@Override
	public String url_scheme() {
		return url_scheme;
	}

	@Override
	public void setUrlScheme(String url_scheme) {
		this.url_scheme = url_scheme;
	}

	/**
	 * @see com.fenvinor.android.sdk.model.ADVSClickURLInfoModel#redirect_url
	 *      ()
	 */
	@Override
	public String redirect_url() {
		return redirect_url;
	}

	@Override
	public void setRedirectUrl(String redirect_url) {
		this.redirect_url = redirect_url;
	}

	/**
	 * @see com.fenvinor.android.sdk.model.ADVSClickURLInfoModel#session_id
	 *      ()
	 */
	@Override
	public String session_id() {
		return session_id;
	}

	@Override
	public void setSessionId(String session_id) {
		this.session_id = session_id;
	}

	/**
	 * @see com.fenvinor.android.sdk.model.ADVSClickURLInfoModel#conv_type()
	 */
	@Override
	public String conv_type() {
		return conv_type;
	}

	@Override
	public void setConvType(String conv_type) {
		this.conv_type = conv_type;
	}

	@Override
	public long click_time() {
		return click_time;
	}

	@Override
	public void setClickTime(long click_time) {
		this.click_time = click_time;
	}

	/**
	 * @see com.fenvinor.android.sdk.model.ADVSClickURLInfoModel#mode()
	 */
	@Override
	public String mode() {
		// Only the exact string "0" yields "beacon"; any other conv_type, such as "1", yields the
		// empty string.
		if (this.conv_type().equals("0")) {
			return "beacon";
		} else {
			return "";
		}
	}

	/**
	 * Each of the seven query parameters must be present, else null is returned; a parameter
	 * present with an empty value, as in ad_id=, still passes. The model is built before the
	 * checks, so a partly filled object is dropped on failure. Values come back decoded by
	 * Uri.getQueryParameter, and click_time is left at 0.
	 */
	public static ADVSClickURLInfoModel parseUrl(Uri url) {
		ADVSClickURLInfoModel model = new WallInfoModelImpl();
		if (url.getQueryParameter("ad_id") == null)
			return null;
		model.setAdId(url.getQueryParameter("ad_id"));

		if (url.getQueryParameter("advertiser_id") == null)
			return null;
		model.setAdvertiserId(url.getQueryParameter("advertiser_id"));

		if (url.getQueryParameter("dat") == null)
			return null;
		model.setDat(url.getQueryParameter("dat"));

		if (url.getQueryParameter("url_scheme") == null)
			return null;
		model.setUrlScheme(url.getQueryParameter("url_scheme"));

		if (url.getQueryParameter("conv_type") == null)
			return null;
		model.setConvType(url.getQueryParameter("conv_type"));

		if (url.getQueryParameter("redirect_url") == null)
			return null;
		model.setRedirectUrl(url.getQueryParameter("redirect_url"));

		if (url.getQueryParameter("session_id") == null)
			return null;
		model.setSessionId(url.getQueryParameter("session_id"));

		return model;
	}

	@Override
	public int hashCode() {
		// Hashes the class simple name followed by advertiser_id and url_scheme, the same fields
		// equals compares; a null field is appended as the text "null", so advertiser_id "5" with
		// url_scheme "x" hashes the string "WallInfoModelImpl5x".
		StringBuilder builder = new StringBuilder(this.getClass()
				.getSimpleName());
		builder.append(this.advertiser_id());
		builder.append(this.url_scheme());

		return builder.toString().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Object identity check
		if (this == o)
			return true;

		// Instanceof check
		if (!(o instanceof WallInfoModelImpl))
			return false;

		// Only advertiser_id and url_scheme decide equality; two nulls in the same field count as
		// equal.
		WallInfoModelImpl wallInfo = (WallInfoModelImpl) o;

		// 'advertiser_id' attribute check
		if (this.advertiser_id() == null) {
			if (wallInfo.advertiser_id() != null)
				return false;
		} else if (!this.advertiser_id().equals(wallInfo.advertiser_id()))
			return false;

		// 'url_scheme' attribute check
		if (this.url_scheme() == null) {
			if (wallInfo.url_scheme() != null)
				return false;
		} else if (!this.url_scheme().equals(wallInfo.url_scheme()))
			return false;

		return true;
	}
}
