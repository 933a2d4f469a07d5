/*
 * Background task that sends an impression request for each ad model passed to execute. An ad is
 * recorded in ImpTaskInfoCache only after its request succeeds, so later loads skip it. Failed
 * sends are printed and left out of the cache, so they can be sent again later.
 */
package com.fenvinor.android.sdk.http;

import android.content.Context;

import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.util.BaseAsyncTask;

public class ImpTask extends BaseAsyncTask<ADVSClickURLInfoModel, Void, Void> {
	
	private Context context = null;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public ImpTask(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * Executing Imp request
	 * 
	 * @param clickURLInfoModelList
	 * @return null
	 */
	@Override
	protected Void doInBackground(ADVSClickURLInfoModel... clickURLInfoModelList) {
		
		// A null first element ends the whole task before any request is sent.
		if (clickURLInfoModelList == null || clickURLInfoModelList[0] == null) {
			return null;
		}
		final HttpRequest httpRequest = new HttpRequest();
		for (ADVSClickURLInfoModel clickURLInfoModel : clickURLInfoModelList) {
			try {
				httpRequest.impRequest(context, clickURLInfoModel);
				ImpTaskInfoCache.setInfo(clickURLInfoModel);
			} catch (HttpRequestException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
