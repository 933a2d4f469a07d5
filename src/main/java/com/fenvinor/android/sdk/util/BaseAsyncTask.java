/*
 * Wraps an AsyncTask by composition: each wrapper owns one InnerTask whose callbacks forward to
 * the wrapper's overridable methods, so subclasses implement doInBackground here. execute picks
 * the shared fixed thread pool on API 11 and above and the platform's default execution below it.
 */
package com.fenvinor.android.sdk.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.fenvinor.android.sdk.AppDavis;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class BaseAsyncTask<Params, Progress, Result> {
	private InnerTask<Params, Progress, Result> mTask;
	
	public BaseAsyncTask() {
		// The inner task is created once per wrapper; since an AsyncTask runs only once, each
		// wrapper instance can be executed only once.
		mTask = new InnerTask<Params, Progress, Result>(this);
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		return mTask.cancel(mayInterruptIfRunning);
	}
	
	@TargetApi(11)
	public BaseAsyncTask<Params, Progress, Result> execute(Params... params) {
		if (Build.VERSION.SDK_INT >= 11) {
			// executeOnExecutor exists only from API 11, hence the version check; older devices
			// fall back to execute.
			mTask.executeOnExecutor(AppDavis.ADVSFixedThreadPool, params);
		} else {
			mTask.execute(params);
		}
		return this;
	}
	
	@TargetApi(11)
	public BaseAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
		// Unlike execute, this variant skips the version check, so it needs API 11 or above.
		mTask.executeOnExecutor(exec, params);
		return this;
	}

	public Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return mTask.get(timeout, unit);
	}

	public Result get() throws InterruptedException, ExecutionException {
		return mTask.get();
	}
	
	public AsyncTask.Status getStatus() {
		return mTask.getStatus();
	}


	public boolean isCancelled() {
		return mTask.isCancelled();
	}

	protected final void publishProgress(Progress... values) {
		// AsyncTask.publishProgress is protected final, so the inner task exposes it through
		// callPublishProgress.
		mTask.callPublishProgress(values);
	}
	
	protected abstract Result doInBackground(Params... params);
	
	protected void onPreExecute() {}
	
	protected void onPostExecute(Result result) {}
	
	protected void onProgressUpdate(Progress... values) {}

	// As in AsyncTask: the platform calls only this variant, which calls the no-argument one.
	protected void onCancelled(Result result) {
		onCancelled();
	}
	
	protected void onCancelled() {}

	/**
	 * Static so it keeps no hidden outer reference; the wrapper is held explicitly in mWrapper.
	 */
	private static class InnerTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
		
		private BaseAsyncTask<Params, Progress, Result> mWrapper = null;
		
		InnerTask(BaseAsyncTask<Params, Progress, Result> w) {
			mWrapper = w;
		}

		@Override
		protected Result doInBackground(Params... params) {
			return mWrapper.doInBackground(params);
		}
		
		@Override
		protected void onPreExecute() {
			mWrapper.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Result result) {
			mWrapper.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Progress... values) {
			mWrapper.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled(Result result) {
			mWrapper.onCancelled(result);
		}

		@Override
		protected void onCancelled() {
			mWrapper.onCancelled();
		}

		void callPublishProgress(Progress... values) {
			publishProgress(values);
		}
	}

}
