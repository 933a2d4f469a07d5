/*
 * Turns an InstreamInfoModelImpl into a view in two steps: createView inflates the layout chosen
 * by the ad's visual format, and bindAdData then fills that view, so the view passed to bindAdData
 * must come from createView with the same format for the IDs it looks up to exist. Two image
 * loaders, one for main images and one for advertiser icons, report to one placer listener. The
 * success callback each loader calls tells the listener which kind of image loaded. The listener
 * is read when a callback fires, so it can be set or replaced at any time.
 */
package com.fenvinor.android.sdk.instream;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvinor.android.sdk.R;
import com.fenvinor.android.sdk.model.InstreamInfoModelImpl;

/**
 * Inflates the layout of an ad's visual format and fills it: advertiser icon and name, text and
 * main image, or for the "web" format the ad's HTML.
 */
public class InstreamAdViewBinderImpl implements ADVSInstreamAdViewBinder {

	private final Context context;
	/**
	 * Two loaders so each success can be routed to its own callback; both send failures to the
	 * same onAdImageLoadedFail.
	 */
	private final ImageLoader mainImageLoader = new ImageLoader();
	private final ImageLoader iconImageLoader = new ImageLoader();
	private ADVSInstreamAdPlacerListener listener;

	public InstreamAdViewBinderImpl(Context context) {
		this.context = context;
		mainImageLoader.setListener(new ADVSInstreamAdImageLoaderListener() {
			@Override
			public void onAdImageLoaded(String url) {
				// With no listener set the event is dropped, so images that finish before
				// setAdListener are never reported.
				if (null != listener) {
					listener.onAdMainImageLoaded(url);
				}
			}

			@Override
			public void onAdImageLoadedFail(String url, String error) {
				if (null != listener) {
					listener.onAdImageLoadedFail(url, error);
				}
			}
		});
		iconImageLoader.setListener(new ADVSInstreamAdImageLoaderListener() {
			@Override
			public void onAdImageLoaded(String url) {
				if (null != listener) {
					listener.onAdIconImageLoaded(url);
				}
			}

			@Override
			public void onAdImageLoadedFail(String url, String error) {
				if (null != listener) {
					listener.onAdImageLoadedFail(url, error);
				}
			}
		});
	}

	public void setAdListener(ADVSInstreamAdPlacerListener listener) {
		this.listener = listener;
	}

	/**
	 * The view's tag is its format, so a recycled view of another format is not reused.
	 */
	public View createView(ViewGroup parent, String visualFormat) {
		View view = LayoutInflater.from(context).inflate(layout(visualFormat), parent, false);
		view.setTag(visualFormat);
		return view;
	}

	public void bindAdData(View view, InstreamInfoModelImpl model) {
		if ("web".equals(model.visualFormat())) {
			AdWebView webView = (AdWebView) view.findViewById(R.id.appdavis_instream_ad_webview);
			// Width and height come from the reply and are 0 when it had none, since parseJson
			// reads them with optInt.
			webView.setSize(model.width, model.height);
			webView.loadData(model.html, "text/html", "UTF-8",
					(ProgressBar) view.findViewById(R.id.appdavis_instream_ad_indicator));
			return;
		}
		((TextView) view.findViewById(R.id.appdavis_instream_advertiser_name)).setText(model.advertiser_name);
		((TextView) view.findViewById(R.id.appdavis_instream_ad_text)).setText(model.text);
		// Every non-web layout must contain the name, text and icon views, because these three
		// lookups are used without a null check.
		iconImageLoader.load((ImageView) view.findViewById(R.id.appdavis_instream_advertiser_icon), model.icon_url);
		// text_only has no main image
		ImageView image = (ImageView) view.findViewById(R.id.appdavis_instream_ad_image);
		// A null check rather than a format test, so any layout without the image view is handled,
		// not only text_only.
		if (null != image) {
			mainImageLoader.load(image, model.image_url);
		}
	}

	private static int layout(String visualFormat) {
		// String.valueOf turns a null format into the text "null", which falls to default instead
		// of throwing inside the switch.
		switch (String.valueOf(visualFormat)) {
		case "landscape_photo":
			return R.layout.appdavis_instream_internal_ad_view_landscape_photo;
		case "photo_bottom":
			return R.layout.appdavis_instream_internal_ad_view_photo_bottom;
		case "photo_middle":
			return R.layout.appdavis_instream_internal_ad_view_photo_middle;
		case "thumbnail_middle":
			return R.layout.appdavis_instream_internal_ad_view_thumbnail_middle;
		case "thumbnail_small":
			return R.layout.appdavis_instream_internal_ad_view_thumbnail_small;
		case "web":
			return R.layout.appdavis_instream_internal_ad_view_web;
		// Unknown formats, such as "banner", get the text-only layout; bindAdData then finds no
		// image view and skips the main image.
		default:
			return R.layout.appdavis_instream_internal_ad_view_text_only;
		}
	}
}
