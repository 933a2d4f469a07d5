/*
 * Fetches instream ads in the background, hands them to the shared position adjuster and builds
 * the views for ad rows. loadAd cancels any running task and starts a new one. That task waits for
 * SDK init, makes the request, parses the JSON, inserts the ads and notifies the listener. placeAd
 * reuses or creates a view, binds an ad to it once, attaches click handling and measures the
 * impression. A weak map from view to ad resolves clicks without keeping views alive.
 */
package com.fenvinor.android.sdk.instream;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.R;
import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.http.HttpRequestException;
import com.fenvinor.android.sdk.http.ImpTask;
import com.fenvinor.android.sdk.http.ImpTaskInfoCache;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;
import com.fenvinor.android.sdk.model.InstreamInfoModelImpl;
import com.fenvinor.android.sdk.util.AppInstallationMonitor;
import com.fenvinor.android.sdk.util.BaseAsyncTask;

import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONException;

public class InstreamAdPlacerImpl implements ADVSInstreamAdPlacer {

	private final Context context;
	private final InstreamAdPositionAdjusterImpl adjuster;
	private InstreamAdViewBinderImpl adViewBinder;
	// task for instream ad
	private InstreamAdTask instreamAdTask;

	// weak map for ad View and InstreamInfoModel
	private final WeakHashMap<View, ADVSInstreamInfoModel> adDataWeakMap = new WeakHashMap<View, ADVSInstreamInfoModel>();
	// internal event listener for InstreamAdAdapterImpl.
	private ADVSInstreamAdPlacerListener internalAdListener;
	// numbering items of instream ad api
	private int sequence;
	/**
	 * The sequence sent with each request wraps within 0 to 999.
	 */
	private final int maxSequence = 1000;
	// request parameter(ad spot id)
	private String adSpotId;
	// request parameter(ad display counts)
	private int adCount;
	// request parameter(ad display positions)
	private List<Integer> positions;

	/**
	 * click event listener for view of instream ad.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// The model last bound to this view by placeAd; a view never bound gives null, and
			// sendClickEvent then returns early.
			InstreamInfoModelImpl model = (InstreamInfoModelImpl) adDataWeakMap.get(view);
			sendClickEvent(model);
		}
	};

	/**
	 * touch event listener for view of instream ad(for WebView).
	 */
	private View.OnTouchListener touchListner = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Only ACTION_UP on the WebView is turned into a click of its parent frame, which runs
			// clickListener. Other events return false and reach the WebView as usual.
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP: {
				if (view.getId() == R.id.appdavis_instream_ad_webview) {
					// parent view of webview is same view for instream ad.
					return ((View) view.getParent()).performClick();
				}
			}
				break;

			default:
				break;
			}

			return false;
		}
	};

	/**
	 * Constructor of InstreamAdPlacerImpl
	 * 
	 * @param context
	 * @param adPositionAdjuster
	 * @param adSpotId
	 * @param adCount
	 * @param positions
	 */
	public InstreamAdPlacerImpl(Context context, InstreamAdPositionAdjusterImpl adPositionAdjuster, String adSpotId,
			int adCount, List<Integer> positions) {
		this.context = context;
		this.adSpotId = adSpotId;
		this.adCount = adCount;
		this.positions = positions;
		// With a null adjuster the placer uses its own, and no adapter sees the ads it inserts.
		this.adjuster = (null == adPositionAdjuster) ? new InstreamAdPositionAdjusterImpl() : adPositionAdjuster;

		// view binder for instream ad.
		this.adViewBinder = new InstreamAdViewBinderImpl(context);
		sequence = 0;
	}

	@Override
	public void registerAdViewBinder(ADVSInstreamAdViewBinder adViewBinder) {
		// The binder must be an InstreamAdViewBinderImpl. The current listener is reapplied so
		// image events still come from the new binder.
		this.adViewBinder = (InstreamAdViewBinderImpl) adViewBinder;
		this.adViewBinder.setAdListener(internalAdListener);
	}

	@Override
	public void setAdListener(ADVSInstreamAdPlacerListener listener) {
		this.internalAdListener = listener;
		adViewBinder.setAdListener(this.internalAdListener);
	}

	@Override
	public void measureImp(ADVSInstreamInfoModel adData) {
		if (null == adData) {
			return;
		}

		ADVSClickURLInfoModel clickUrlInfoModel = (ADVSClickURLInfoModel) adData;
		// An impression is skipped when ImpTaskInfoCache already holds this model.
		if (ImpTaskInfoCache.contains(clickUrlInfoModel)) {
			return;
		}
		ImpTask impTask = new ImpTask(context);
		impTask.execute(clickUrlInfoModel);
	}

	@Override
	public void sendClickEvent(ADVSInstreamInfoModel adData) {
		if (null == adData) {
			return;
		}

		ADVSClickURLInfoModel clickUrlInfoModel = (ADVSClickURLInfoModel) adData;
		if (null != internalAdListener) {
			// The listener is told before the click info goes to AppInstallationMonitor.
			internalAdListener.onAdClicked(clickUrlInfoModel.redirect_url());
		}
		AppInstallationMonitor.getInstance().addMonitorAppClickInfo(context, clickUrlInfoModel);
	}

	@Override
	public void loadAd() {
		if (null != this.instreamAdTask) {
			// cancel(false) does not interrupt the thread; the polling loop below checks
			// isCancelled between sleeps.
			this.instreamAdTask.cancel(false);
			this.instreamAdTask = null;
		}
		this.instreamAdTask = new InstreamAdTask();
		this.instreamAdTask.execute();
	}

	@Override
	public View placeAd(ADVSInstreamInfoModel adData, View view, ViewGroup parent) {
		InstreamInfoModelImpl model = (InstreamInfoModelImpl) adData;
		// Without a convertView, or when its tag differs from the ad's visual format, the binder
		// builds a fresh view.
		if (null == view || !model.visualFormat().equals(view.getTag())) {
			view = adViewBinder.createView(parent, model.visualFormat());
		}

		// The same view already shows the same ad, so binding and impression are skipped.
		// Scrolling back to a row does not count another impression.
		if (adDataWeakMap.get(view) == adData) {
			return view;
		}

		adDataWeakMap.put(view, adData);
		adViewBinder.bindAdData(view, model);

		view.setOnClickListener(clickListener);
		// For the WebView layout, touches on the inner WebView are routed to the frame's click.
		if (view.getId() == R.id.appdavis_instream_ad_webview_frame) {
			view.findViewById(R.id.appdavis_instream_ad_webview).setOnTouchListener(touchListner);
		}

		// measuring impression
		measureImp(adData);
		return view;
	}

	private class InstreamAdTask extends BaseAsyncTask<Void, Void, String> {
		private Exception mException = null;

		@Override
		protected String doInBackground(Void... params) {
			// Polls every 100 ms until SDK init reports done or the task is cancelled; a cancelled
			// task returns an empty string.
			while (!isCancelled()) {
				// get instream ad all after AppDavis sdk finish initialize.
				if (AppDavis.ADVSInitStatus != AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone) {
					this.sleep(100);
					continue;
				}

				try {
					HttpRequest request = new HttpRequest();
					return request.adInstreamRequest(context, adSpotId, adCount, positions, sequence);
				} catch (HttpRequestException exception) {
					mException = exception;
					// The empty string plus mException make onPostExecute report this exception's
					// message.
					return "";
				}
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty response with no exception is reported as "No ads".
			if (null == mException && TextUtils.isEmpty(result)) {
				mException = new Exception("No ads");
			}

			if (null != mException) {
				if (null != internalAdListener) {
					internalAdListener.onAdsLoadedFail(mException.getMessage());
				}
				return;
			}

			// Ads go into the adjuster before onAdsLoaded, so the adapter's refresh sees the new
			// count. A JSON error gives no callback, but the sequence still advances.
			try {
				List<InstreamInfoModelImpl> ads = InstreamInfoModelImpl.parseJson(result);
				adjuster.insertAds(ads);
				if (null != internalAdListener) {
					internalAdListener.onAdsLoaded(ads);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// updating sequence
			sequence = (sequence + 1) % maxSequence;
		}

		/**
		 * An interrupt is swallowed and the polling loop continues.
		 */
		private void sleep(long sleep) {
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
