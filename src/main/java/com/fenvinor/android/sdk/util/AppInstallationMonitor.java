/*
 * Keeps an in-memory set of clicks awaiting an app install. addMonitorAppClickInfo opens the ad
 * target and, for conv_type "0", stores the click and sends a click request in the background;
 * monitorAppClickInfo finds a stored click by installed package name, and
 * removeAndSendMonitorAppClickInfo prunes the set and sends the conversion request.
 */
package com.fenvinor.android.sdk.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.http.HttpRequestException;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;

import java.util.HashSet;
import java.util.Set;

/**
 * Class for all click information of ad wall.
 * 
 */
public class AppInstallationMonitor {
	private static final AppInstallationMonitor instance = new AppInstallationMonitor();
	private Set<ADVSClickURLInfoModel> monitorAppClickInfos = new HashSet<ADVSClickURLInfoModel>();

	private AppInstallationMonitor() {
	}

	public static AppInstallationMonitor getInstance() {
		return instance;
	}

	public boolean addMonitorAppClickInfo(Context context, ADVSClickURLInfoModel info) {
		if (info == null)
			return false;

		String url;

		// Whether click url request is delayed or not
		if (info.conv_type().equals("0")) {
			// Stamped before the set insertion so the 30-day age check in
			// removeAndSendMonitorAppClickInfo measures from this click.
			info.setClickTime(System.currentTimeMillis());
			CustomLogger.d("Save clicked app package name =" + info.url_scheme());

			// Save click informations of delayed conversion click url
			monitorAppClickInfos.remove(info);
			// HashSet.add keeps an existing equal element, so removing first lets a repeat click
			// for the same advertiser_id and url_scheme replace the older object and its click
			// time.
			monitorAppClickInfos.add(info);

			url = info.redirect_url();

			// Execute click URL request
			new ClickTask(context).execute(info);

		} else {
			// Other conversion types are not stored; the view intent targets the click URL built
			// from the model rather than the redirect URL.
			url = UrlBuilder.clickUrl(context, info);
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			anfe.printStackTrace();
		}

		return true;
	}

	public void removeAndSendMonitorAppClickInfo(Context context, ADVSClickURLInfoModel info) {
		if (info == null)
			return;

		Set<ADVSClickURLInfoModel> infos = new HashSet<ADVSClickURLInfoModel>();

		for (ADVSClickURLInfoModel saveInfo : monitorAppClickInfos) {
			// Entries sharing the reported click's redirect_url are dropped, including the
			// reported click itself.
			if (saveInfo.redirect_url().equals(info.redirect_url()))
				continue;

			// The limit below, 2,592,000,000 ms, exceeds int range, which is why it is computed
			// from a long literal.
			long diff = System.currentTimeMillis() - saveInfo.click_time();

			// Drop saved clicks older than 30 days
			if (diff > 30L * 24 * 60 * 60 * 1000)
				continue;

			infos.add(saveInfo);
		}

		monitorAppClickInfos = infos;

		new ConvTask(context).execute(info);
	}

	public ADVSClickURLInfoModel monitorAppClickInfo(String packageName) {
		for (ADVSClickURLInfoModel saveInfo : monitorAppClickInfos) {
			CustomLogger.d("Check whether conversion exists or not:installed app package name=" + packageName
					+ ":saved app package name=" + saveInfo.url_scheme());
			// First match by package name wins; HashSet iteration order is unspecified, so if
			// several stored clicks share one url_scheme the one returned is not fixed.
			if (!saveInfo.url_scheme().equals(packageName)) {
				continue;
			}
			return saveInfo;
		}

		return null;
	}

	private class ClickTask extends BaseAsyncTask<ADVSClickURLInfoModel, Void, Void> {
		private Context context = null;

		public ClickTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(ADVSClickURLInfoModel... params) {
			try {
				new HttpRequest().clickRequest(context, params[0]);
			} catch (HttpRequestException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private class ConvTask extends BaseAsyncTask<ADVSClickURLInfoModel, Void, Void> {
		private Context context = null;

		public ConvTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(ADVSClickURLInfoModel... params) {
			try {
				new HttpRequest().convRequest(context, params[0]);
			} catch (HttpRequestException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
