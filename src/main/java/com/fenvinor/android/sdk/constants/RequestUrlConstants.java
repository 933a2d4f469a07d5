/*
 * Builds the base URL for each of six ad-service endpoints (ad fetch, app start, impression,
 * click, conversion and app configuration) as a new Uri.Builder. Each method picks plain http on
 * the development host or https on that endpoint's own production host, then sets a fixed path. A
 * fresh builder comes back on every call, so callers can append query parameters without changing
 * what later calls return. DEV and DEVHOST are read from system properties when the class is
 * initialized.
 */
package com.fenvinor.android.sdk.constants;

import android.net.Uri;

public class RequestUrlConstants {

	/**
	 * When DEV is true, every endpoint uses plain http on DEVHOST, one port per endpoint from 5000
	 * to 5005. The paths do not change. The system property appdavis.devhost turns DEV on and names
	 * the host.
	 */
	private static boolean DEV = System.getProperty("appdavis.devhost") != null;
	private static String DEVHOST = System.getProperty("appdavis.devhost", "172.20.20.10");

	/**
	 * 広告取得APIリクエストURL
	 */
	public static Uri.Builder ADVSRequestUrlGettingAd() {
		Uri.Builder builder = new Uri.Builder();
		if (DEV) {
			builder.scheme("http");
			// encodedAuthority stores the host and port string as already encoded, so it goes into
			// the URL verbatim.
			builder.encodedAuthority(DEVHOST + ":5000");
		} else {
			builder.scheme("https");
			builder.encodedAuthority("ad.adsdk-vendor.example");

		}
		// path() replaces any path set earlier on the builder, so the endpoint path is the same
		// whichever branch above ran.
		builder.path("/ad");
		return builder;

	}

	/**
	 * アプリ起動APIリクエストURL
	 */
	public static Uri.Builder ADVSRequestUrlAppImp() {
		Uri.Builder builder = new Uri.Builder();
		if (DEV) {
			builder.scheme("http");
			builder.encodedAuthority(DEVHOST + ":5001");
		} else {
			builder.scheme("https");
			builder.encodedAuthority("appimp.adsdk-vendor.example");
		}
		builder.path("/appimp");
		return builder;
	}

	/**
	 * 広告imp
	 */
	public static Uri.Builder ADVSRequestUrlMeasureImp() {
		Uri.Builder builder = new Uri.Builder();
		if (DEV) {
			builder.scheme("http");
			builder.encodedAuthority(DEVHOST + ":5002");
		} else {
			builder.scheme("https");
			builder.encodedAuthority("imp.adsdk-vendor.example");
		}
		builder.path("/imp");
		return builder;
	}

	/**
	 * クリック
	 */
	public static Uri.Builder ADVSRequestUrlClickEvent() {
		Uri.Builder builder = new Uri.Builder();
		if (DEV) {
			builder.scheme("http");
			builder.encodedAuthority(DEVHOST + ":5003");
		} else {
			builder.scheme("https");
			builder.encodedAuthority("click.adsdk-vendor.example");
		}
		builder.path("/click");
		return builder;
	}

	/**
	 * コンバージョン取得
	 */
	public static Uri.Builder ADVSRequestUrlConversion() {
		Uri.Builder builder = new Uri.Builder();
		if (DEV) {
			builder.scheme("http");
			builder.encodedAuthority(DEVHOST + ":5004");
		} else {
			builder.scheme("https");
			builder.encodedAuthority("conv.adsdk-vendor.example");
		}
		builder.path("/conv");
		return builder;
	}

	/**
	 * アプリコンフリクエストURL
	 */
	public static Uri.Builder ADVSRequestURLAppConfInfo() {
		Uri.Builder builder = new Uri.Builder();
		if (DEV) {
			builder.scheme("http");
			builder.encodedAuthority(DEVHOST + ":5005");
		} else {
			builder.scheme("https");
			builder.encodedAuthority("appconf.adsdk-vendor.example");

		}
		builder.path("/appconf");
		return builder;
	}
}
