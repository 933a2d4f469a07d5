/*
 * Shows the ad wall in three steps: loadAd starts a background task, the task waits for AppDavis
 * init to finish and fetches the wall HTML, and on the UI thread show puts it in a WebView inside
 * a full-screen dialog. Link taps are parsed as ad click URLs; a match is recorded and the
 * navigation consumed, anything else loads in the WebView.
 */
package com.fenvinor.android.sdk.wall;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.http.HttpRequestException;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.model.WallInfoModelImpl;
import com.fenvinor.android.sdk.util.AppInstallationMonitor;
import com.fenvinor.android.sdk.util.BaseAsyncTask;
import com.fenvinor.android.sdk.util.CustomLogger;

/**
 * Fetches the wall page (GET /ad?ad_type=0, HTML) once init is done and shows it in a dialog. A
 * tapped link that carries an ad's click fields is handed to AppInstallationMonitor.
 */
public class WallAdLoaderImpl implements ADVSWallAdLoader {

	private final Activity activity;

	public WallAdLoaderImpl(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void loadAd() {
		// Each call starts its own task, so two calls can open two dialogs.
		new WallAdTask().execute();
	}

	private void show(String html) {
		WebView webView = new WebView(activity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				ADVSClickURLInfoModel info = WallInfoModelImpl.parseUrl(Uri.parse(url));
				if (null == info) {
					// False lets the WebView follow ordinary links itself.
					return false;
				}
				AppInstallationMonitor.getInstance().addMonitorAppClickInfo(activity, info);
				return true;
			}
		});
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar);
		dialog.setContentView(webView);
		dialog.show();
	}

	private class WallAdTask extends BaseAsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Polls every 100 ms; an interrupt is ignored, and cancelling the task also ends the
			// wait.
			while (AppDavis.ADVSInitStatus != AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone && !isCancelled()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			try {
				return new HttpRequest().adWallRequest(activity);
			} catch (HttpRequestException e) {
				CustomLogger.d("Failed to load the ad wall: " + e.getMessage());
				// A failed request becomes null, which onPostExecute treats as nothing to show.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String html) {
			// Skips a failed fetch and a finishing Activity, because the Dialog needs the
			// Activity's live window.
			if (null != html && !activity.isFinishing()) {
				show(html);
			}
		}
	}
}
