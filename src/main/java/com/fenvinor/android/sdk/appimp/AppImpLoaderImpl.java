/*
 * Sends an app impression request in the background and reports the outcome to an optional
 * listener. Each notifyAppImp call starts a new task. The task waits for the shared AppDavis init
 * status to reach Done, calls HttpRequest.appImpRequest with the stored context, and keeps any
 * exception it catches so onPostExecute can choose between the failure and finish callbacks.
 */
package com.fenvinor.android.sdk.appimp;

import android.content.Context;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.http.HttpRequestException;
import com.fenvinor.android.sdk.util.BaseAsyncTask;

public class AppImpLoaderImpl implements ADVSAppImpLoader 
{
	private Context mContext = null;
	private ADVSAppImpLoadListener mListener = null;

	public AppImpLoaderImpl(Context context) {
		super();
		mContext = context;
	}

	@Override
	public void notifyAppImp() {
		new ADVSNotifyAppImpTask().execute();
	}

	@Override
	public void setOnAppImpLoadListener(ADVSAppImpLoadListener listener) {
		mListener = listener;
	}

	private class ADVSNotifyAppImpTask extends BaseAsyncTask<Void, Void, String> 
	{
		/**
		 * Set in doInBackground and read in onPostExecute; a non-null value selects the failure
		 * callback.
		 */
		private Exception mException = null;

		@Override
		protected String doInBackground(Void... params) 
		{
			// check initialization status.
			while (AppDavis.ADVSInitStatus != AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone) {
				// If init has recorded an exception before reaching Done, that exception is
				// reported and no request is sent.
				if (AppDavis.ADVSInitException != null) {
					mException = AppDavis.ADVSInitException;
					return null;
				}
			}
			try {
				new HttpRequest().appImpRequest(mContext);
			} catch (HttpRequestException e) {
				mException = e;
			} catch (Exception e) {
				mException = e;
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			if (mException != null) {
				// The listener is read here rather than at start, so one set after notifyAppImp
				// still gets the result.
				if (mListener != null) {
					String msg = "Failed to send appimp, due to an internal error";
					if (mException.getMessage() != null) {
						msg = mException.getMessage();
					}
					mListener.appImpLoaderDidFailToNotifyingAppError(msg);
				}
			} else {
				if (mListener != null) {
					mListener.appImpLoaderDidFinishNotifyingApp();
				}
			}
		}
	}
}
