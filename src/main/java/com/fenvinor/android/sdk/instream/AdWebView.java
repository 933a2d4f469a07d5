package com.fenvinor.android.sdk.instream;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fenvinor.android.sdk.R;

/**
 * WebView for the ad's HTML. It stays hidden from each loadData until onPageFinished has applied
 * the zoom, so the page is not shown at its unzoomed size.
 */
class AdWebView extends WebView {

	private ProgressBar progress;

	/**
	 * webview event listener
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// zooming media objects based on AppDavis instream ad image.
			view.loadUrl("javascript:document.body.style.zoom = "
					+ String.valueOf(getResources().getDimension(
							R.dimen.appdavis_instream_web_js_document_body_style_zoom)) + ";");

			// progress is only set by the four-argument loadData; it stays null when the
			// three-argument form is used.
			if (progress != null) {
				progress.setVisibility(View.GONE);
			}
			setVisibility(View.VISIBLE);
		}
	};

	@SuppressLint({ "SetJavaScriptEnabled" })
	public AdWebView(Context context, AttributeSet attr) {
		super(context, attr);
		/**
		 * Javascript is always ON for AppDavis instream ad.
		 */
		getSettings().setJavaScriptEnabled(true);

		setWebViewClient(webViewClient);

		/**
		 * Touch event for AppDavis instream ad is always unavailable.
		 */
		setClickable(false);
		setLongClickable(false);
		setFocusable(false);
	}

	@Override
	public void loadData(String data, String mimeType, String encoding) {
		/**
		 * Invisible this view because the page zoom may change after the page was loaded.
		 * {@link #webViewClient}
		 */
		setVisibility(View.INVISIBLE);
		super.loadData(data, mimeType, encoding);
	}

	public void loadData(String data, String mimeType, String encoding, final ProgressBar progress) {
		this.progress = progress;
		// The progress bar must not be null here; it is dereferenced directly.
		this.progress.setVisibility(View.VISIBLE);

		loadData(data, mimeType, encoding);
	}

	/**
	 * set size of AppDavis instream ad image.
	 * 
	 * @param width
	 * @param height
	 */
	public void setSize(int width, int height) {
		// Layout params must already be set (view inflated or added to a parent), since they are
		// modified in place.
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		// A width of zero or less keeps the current layout width. Height is always replaced.
		if (0 < width) {
			layoutParams.width = convertMdpiToDeviceDpi(width);
		}
		layoutParams.height = convertMdpiToDeviceDpi(height);
		setLayoutParams(layoutParams);
	}

	/**
	 * convert mdpi base dp to devices dp.
	 * 
	 * @param valueInMdpi
	 * @return
	 */
	private int convertMdpiToDeviceDpi(int valueInMdpi) {
		// Rounded after the zoom factor is applied. For example, 100 at density 1.5 with the zoom
		// dimension read as 2.0 gives 300.
		return (int) (valueInMdpi * getResources().getDisplayMetrics().density * getResources()
				.getDimension(R.dimen.appdavis_instream_web_js_document_body_style_zoom) + 0.5f);
	}
}
