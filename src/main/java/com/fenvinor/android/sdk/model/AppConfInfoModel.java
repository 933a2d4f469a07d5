/*
 * Holds the ad server's app configuration as immutable values: parseJson builds one from the JSON
 * reply, and the static DEFAULT is built from fixed numbers. The top level carries the HTTP
 * timeout and the app-conf retry interval; the nested IconAdConf carries icon-ad limits, refresh
 * bounds and view sizes. Every key is read with a strict getter, so a reply missing any one of
 * them fails the whole parse with JSONException rather than mixing in defaults.
 */
package com.fenvinor.android.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app conf the ad server sends for the host app (GET /appconf). Times are in seconds, sizes
 * in mdpi pixels.
 */
public class AppConfInfoModel {
	/**
	 * Used until the server's app conf is parsed.
	 */
	public static final AppConfInfoModel DEFAULT = new AppConfInfoModel(10, 5,
			new IconAdConf(4, 30, 10, 120, 80, 100, 57, 57, 0, 0, 2, 10));

	private final double httpTimeout;
	private final double appconfRetryInterval;
	private final IconAdConf iconAdConf;

	/**
	 * For DEFAULT this gives httpTimeout 10, retry interval 5, and an IconAdConf of 4 icons
	 * refreshing every 30 s within 10 to 120.
	 */
	public AppConfInfoModel(double httpTimeout, double appconfRetryInterval, IconAdConf iconAdConf) {
		this.httpTimeout = httpTimeout;
		this.appconfRetryInterval = appconfRetryInterval;
		this.iconAdConf = iconAdConf;
	}

	/**
	 * Keys are case-sensitive and mixed in style ("IconAdConf", "maxNum", "Default",
	 * "http_timeout"), so a rename on either side breaks parsing.
	 */
	public static AppConfInfoModel parseJson(JSONObject json) throws JSONException {
		JSONObject icon = json.getJSONObject("IconAdConf");
		JSONObject refresh = icon.getJSONObject("refresh");
		// Argument order must match the constructor; refresh Default, Minimum and Maximum feed
		// refreshDefault, refreshMin and refreshMax, and swapping two int arguments would still
		// compile.
		return new AppConfInfoModel(json.getDouble("http_timeout"), json.getDouble("appconf_retry_interval"),
				new IconAdConf(icon.getInt("maxNum"), (float) refresh.getDouble("Default"), refresh.getInt("Minimum"),
						refresh.getInt("Maximum"), icon.getInt("width"), icon.getInt("height"), icon.getInt("imgWidth"),
						icon.getInt("imgHeight"), icon.getInt("textWidth"), icon.getInt("textHeight"),
						icon.getInt("textPadding"), icon.getInt("textFontSize")));
	}

	public double getHttpTimeout() {
		return httpTimeout;
	}

	public double getAppconfRetryInterval() {
		return appconfRetryInterval;
	}

	public IconAdConf getIconAdConf() {
		return iconAdConf;
	}

	/**
	 * Icon ads: how many are drawn, how often they refresh, and the sizes an IconAdView falls back to.
	 */
	public static class IconAdConf {
		private final int maxNum;
		/**
		 * A float because parseJson reads it with getDouble; Minimum and Maximum use getInt, so a
		 * bound of 12.5 becomes 12.
		 */
		private final float refreshDefault;
		private final int refreshMin;
		private final int refreshMax;
		/**
		 * Outer view size, 80 x 100 in DEFAULT; imgWidth and imgHeight (57 x 57) size the image
		 * inside it.
		 */
		private final int width;
		private final int height;
		private final int imgWidth;
		private final int imgHeight;
		/**
		 * Text area size, 0 x 0 in DEFAULT, where padding is 2 and the font size 10.
		 */
		private final int textWidth;
		private final int textHeight;
		private final int textPadding;
		private final int textFontSize;

		/**
		 * Values are stored as given; no ordering between refreshMin, refreshDefault and
		 * refreshMax is enforced here, though DEFAULT keeps 10 <= 30 <= 120.
		 */
		public IconAdConf(int maxNum, float refreshDefault, int refreshMin, int refreshMax, int width, int height,
				int imgWidth, int imgHeight, int textWidth, int textHeight, int textPadding, int textFontSize) {
			this.maxNum = maxNum;
			this.refreshDefault = refreshDefault;
			this.refreshMin = refreshMin;
			this.refreshMax = refreshMax;
			this.width = width;
			this.height = height;
			this.imgWidth = imgWidth;
			this.imgHeight = imgHeight;
			this.textWidth = textWidth;
			this.textHeight = textHeight;
			this.textPadding = textPadding;
			this.textFontSize = textFontSize;
		}

		public int getMaxNum() {
			return maxNum;
		}

		public float getRefreshDefault() {
			return refreshDefault;
		}

		public int getRefreshMin() {
			return refreshMin;
		}

		public int getRefreshMax() {
			return refreshMax;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public int getImgWidth() {
			return imgWidth;
		}

		public int getImgHeight() {
			return imgHeight;
		}

		public int getTextWidth() {
			return textWidth;
		}

		public int getTextHeight() {
			return textHeight;
		}

		public int getTextPadding() {
			return textPadding;
		}

		public int getTextFontSize() {
			return textFontSize;
		}
	}
}
