package com.fenvinor.android.sdk.icon;

import android.content.Context;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.http.HttpRequestException;
import com.fenvinor.android.sdk.http.ImpTask;
import com.fenvinor.android.sdk.http.ImpTaskInfoCache;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.model.IconInfoModelImpl;
import com.fenvinor.android.sdk.util.BaseAsyncTask;
import com.fenvinor.android.sdk.util.CustomLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * The Timer fires once. A new one is scheduled only after a load succeeds, so a failed load stops
 * auto refresh until startAutoRefreshing is called again.
 */
public class IconAdLoaderImpl implements ADVSIconAdLoader {

	//Constant
	final private int maxSequence = 1000;
	/**
	 * Views are matched to ads by index: ad i is drawn into view i.
	 */
	private final List<IconAdView> iconList = new ArrayList<IconAdView>();
	
	//Context
	private Context mContext = null;
	
	//Common
	private ADVSIconAdLoadListener listener;

	//Timing
	private float refreshInterval;
	private Float tempRefreshInterval;
	/**
	 * Sent with each icon request. It cycles through 0 to 999 because it is taken modulo
	 * maxSequence.
	 */
	private int sequence;
	private Timer timer = null;
	private IconAdTask iconAdTask = null;

	/**
	 * Constructor
	 * 
	 * @param context Used for the ad requests
	 */
	public IconAdLoaderImpl(Context context) {
		
		mContext = context;
		// App conf must already be loaded, because its result is used without a null check.
		refreshInterval = AppDavis.getAppConfInfo().getIconAdConf().getRefreshDefault();
		sequence = 0;
		// Construction only schedules the first load, after refreshInterval seconds. Nothing loads
		// immediately.
		startAutoRefreshing();
	}

	/**
	 * Adding the ADVSIconAdView object to draw an ad image
	 * Please make sure that the number of objects is equivalent to the value of 'IconAdConf.maxNum' in app conf
	 * 
	 * @param iconAdView is an object to draw ad image
	 */
	@Override
	public void addIconView(IconAdView iconAdView) {
		
		if (iconAdView == null) {
			return;
		}
		iconList.add(iconAdView);
	}

	/**
	 * Executing IconAdTask to get JSON of the ad data and download the ad image, after that draw. 
	 * This method calls ADVSIconAdLoadListener#iconAdLoaderDisStartLoadingAd method when start loading, 
	 * and also calls ADVSIconAdLoadListener#iconAdLoaderDidFinishLoadingAd method when finish loading
	 * Before executing, this method cancels IconAdTask if the instance exists
	 */
	@Override
	public void loadAd() {
		
		if (iconList.size() == 0) {
			if (listener != null) {
				listener.iconAdLoaderDidFailToLoadAdError("Need to set the ADVSIconAdView in advance");
			}
			return;
		}
		
		// cancel(false) does not interrupt the running task. Its retry loop stops on the next
		// isCancelled() check.
		if (iconAdTask != null) {
			iconAdTask.cancel(false);
			iconAdTask = null;
		}
		if (listener != null) {
			listener.iconAdLoaderDisStartLoadingAd();
		}
		iconAdTask = new IconAdTask();
		iconAdTask.execute();
	}
	

	/**
	 * Starting a Timer instance which can fire at regular intervals to load ad images and draw them
	 */
	@Override
	public void startAutoRefreshing() {
		
		// Any pending interval is applied first, so a new timer uses it.
		updateRefreshIntervalFromTemporaryValue();
		// Only one timer is pending at a time. A second call only applies the pending interval.
		if (timer != null) {
			return;
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				CustomLogger.d("timer", "timer running");
				// This runs on the Timer's thread, so loadAd and iconAdLoaderDisStartLoadingAd are
				// called from that thread.
				loadAd();
				// Clearing the field marks the timer as fired, so the next startAutoRefreshing can
				// schedule a new one.
				timer = null;
			}
		}, (long) (refreshInterval * 1000f));
	}

	/**
	 * Canceling the Timer instance which can fire at regular intervals to load ad images and draw them
	 */
	@Override
	public void stopAutoRefreshing() {
		
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (iconAdTask != null) {
			iconAdTask.cancel(false);
			iconAdTask = null;
		}
	}
	
	/**
	 * Temporally storing the refresh interval to make it active later.
	 * Please set the value more than or equal to 'Minimum' and less than or equal to 'Maximum' of 'IconAdConf#refresh' in app conf
	 * Though set the value, the refresh interval does not change until auto refreshing is started again
	 * 
	 * @param seconds to be set the refresh interval
	 */
	@Override
	public void setRefreshInterval(float seconds) {
		
		// Compares against the pending value if there is one, otherwise the active value. Setting
		// the same value does nothing.
		final float currentInterval = tempRefreshInterval == null ? refreshInterval : tempRefreshInterval;
		if (currentInterval == seconds) {
			return;
		}
		tempRefreshInterval = seconds;
	}
	
	
	/**
	 * Updating the refresh interval if temporal value exists.
	 * If the value is less than 'Minimum' of 'IconAdConf#refresh' in app conf , set 'Minimum' as the value.
	 * If the value is more than 'Maximum' of 'IconAdConf#refresh' in app conf , set 'Maximum' as the value.
	 * If the interval changes while the timer is running, the timer is restarted with the new interval.
	 */
	private void updateRefreshIntervalFromTemporaryValue(){

		if (tempRefreshInterval == null) {
			return;
		}
		float interval = tempRefreshInterval;
		// Cleared before the restart below, because startAutoRefreshing calls this method again
		// and would otherwise recurse.
		tempRefreshInterval = null;
		
		int minInterval = AppDavis.getAppConfInfo().getIconAdConf().getRefreshMin();
		int maxInterval = AppDavis.getAppConfInfo().getIconAdConf().getRefreshMax();
		// Clamp example with min 10 and max 120: 5 becomes 10, 300 becomes 120, 30 stays 30.
		if (interval < minInterval) {
			interval = minInterval;
		} else if (interval > maxInterval) {
			interval = maxInterval;
		}
		
		if (interval == refreshInterval) {
			return;
		}
		refreshInterval = interval;
		tempRefreshInterval = null;
		
		// With no pending timer, the new interval applies the next time one is scheduled.
		if (timer == null) {
			return;
		}
		// Restarting reschedules the timer with the new delay. It also cancels any running task.
		stopAutoRefreshing();
		startAutoRefreshing();
	}

	/**
	 * Setting the instance to hook ad lifecycle events, such as load ad.
	 * 
	 * @param listener to be set as the instance to be hook ad lifecycle events
	 */
	@Override
	public void setOnIconAdLoadListener(ADVSIconAdLoadListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Loading the JSON of an Ad Task and Draw the Ad images 
	 * Timer schedules an instance of this class after the refresh interval elapses
	 * 
	 */
	@SuppressWarnings("unused")
	private class IconAdTask extends BaseAsyncTask<Void, Void, List<ADVSClickURLInfoModel>> {
		private static final long MAX_CONNECT_INTERVAL = 60000;
		private Exception mException = null;

		/**
		 * During the background computation of a result for this task,
		 * Getting JSON of the Ads, and instantiate ADVSClickURLInfoModel class objects
		 */
		@Override
		protected List<ADVSClickURLInfoModel> doInBackground(Void... args) {
			
			// Polls every 100 ms until SDK init is done. An init exception ends the task with that
			// error.
			while (AppDavis.ADVSInitStatus != AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone) {
				if (AppDavis.ADVSInitException != null) {
					mException = AppDavis.ADVSInitException;
					return null;
				}
				CustomLogger.d("IconAdTask waits until ADVSInitStatusTypeDone");
				sleep(100);
			}
			
			// The limit starts at the current time, so the first attempt is made immediately.
			long connectLimit = System.currentTimeMillis();
			// Backoff example with a 5 s conf value: attempts are spaced 5, 10, 20, 40, 60, 60 s,
			// capped at MAX_CONNECT_INTERVAL.
			long connectInterval = (long)(AppDavis.getAppConfInfo().getAppconfRetryInterval() * 1000.0);
			List<ADVSClickURLInfoModel> iconInfoList = null;
			
			while (iconInfoList == null && !isCancelled()) {
				
				if (connectLimit > System.currentTimeMillis()) {
					CustomLogger.d("IconAdTask waits until getting iconInfoList");
					sleep(100);
					continue;
				}

				try {
					HttpRequest httpRequest = new HttpRequest();
					String jsonStr = httpRequest.adIconRequest(mContext, iconList.size(), sequence);
					iconInfoList = IconInfoModelImpl.parseJson(jsonStr);
					mException = null;
				} catch (HttpRequestException e) {
					mException = e;
				} catch (JSONException e) {
					mException = e;
				}

				connectLimit = System.currentTimeMillis() + connectInterval;
				connectInterval = Math.min(connectInterval * 2, MAX_CONNECT_INTERVAL);
			}
			return iconInfoList;
		}

		/**
		 * After completing the task execution and calling doInBackground() in the foreground, 
		 * if certain errors occurr, call ADVSIconAdLoadListener#iconAdLoaderDidFailToLoadAdError
		 * Otherwise, draw the loaded Ad images
		 */
		@Override
		protected void onPostExecute(List<ADVSClickURLInfoModel> iconInfoList) {
		
			// A null or empty list with no exception is reported as "No ads".
			if (mException == null && (iconInfoList == null || iconInfoList.size() == 0)) {
				mException = new Exception("No ads");
			}
			
			if (mException != null) {
				if (listener != null) {
					String msg = mException.getMessage() != null
							? mException.getMessage()
							: "Failed to load ads, due to an internal error";
					listener.iconAdLoaderDidFailToLoadAdError(msg);
				}
				// On failure, iconAdTask is left set and no new timer is scheduled.
				return;
			}
			
			drawAds(iconInfoList);
			
			// Only ad and session pairs not yet in the cache get an imp request.
			List<ADVSClickURLInfoModel> impInfoList = ImpTaskInfoCache.getListNotContained(iconInfoList);
			if (impInfoList.size() > 0) {
				ImpTask impTask = new ImpTask(mContext);
				impTask.execute(impInfoList.toArray(new ADVSClickURLInfoModel[0]));
			}
			if (listener != null) {
				listener.iconAdLoaderDidFinishLoadingAd();
			}
			iconAdTask = null;
			startAutoRefreshing();
			// Incremented after a successful load, so the next request sends the new value. 999
			// wraps to 0.
			sequence = (sequence + 1) % maxSequence;
		}
		
		/**
		 * Setting the loaded ad images to each IconAdView instance
		 * 
		 * @param iconInfoList is a List of ADVSClickURLInfoModel which has the information to draw an ad image.
		 */
		private void drawAds(List<ADVSClickURLInfoModel> iconInfoList){
			// At most min(view count, maxNum) views are drawn. Extra ads are ignored, and views
			// with no matching ad keep their current item.
			int min = Math.min(iconList.size(), AppDavis.getAppConfInfo().getIconAdConf().getMaxNum());
			for (int i = 0; i < min; i++) {
				if (iconList.get(i) == null || i >= iconInfoList.size()) {
					continue;
				}
				// The cast relies on parseJson returning IconInfoModelImpl items.
				IconInfoModelImpl iconInfoModel = (IconInfoModelImpl)iconInfoList.get(i);
				iconList.get(i).setItem(iconInfoModel);
			}
		}
		
		/**
		 * Calling Thread.sleep() method with prescribed milliseconds
		 * 
		 * @param millis
		 */
		private void sleep(long millis) {
			try {
				// Interrupts are swallowed, so the wait loops end only when their own conditions
				// are met.
				Thread.sleep(millis);
			} catch (InterruptedException e) {
			}
		}
	}
}
