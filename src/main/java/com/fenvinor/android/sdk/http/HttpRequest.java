package com.fenvinor.android.sdk.http;

import android.content.Context;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.util.CustomLogger;
import com.fenvinor.android.sdk.util.UrlBuilder;

import java.util.List;

import org.apache.http.HttpStatus;

/**
 * Each public method builds its URL with UrlBuilder and sends a single GET. A missing response or
 * a status other than 200 becomes an HttpRequestException.
 */
public class HttpRequest extends BaseHttpRequest {
	
	/**
	 * Constructor
	 */
	public HttpRequest() {
		super();
		// The app conf timeout is in seconds. For example, 2.5 becomes 2500 ms, and any fraction
		// of a millisecond is truncated. Without app conf, the 10 s default stays.
		if (AppDavis.getAppConfInfo() != null) {
			setTimeout((int)(AppDavis.getAppConfInfo().getHttpTimeout() * 1000.0));
		}
	}
	
	/**
	 * Getting JSON of Ads for AdWall
	 * 
	 * @param context
	 * @return String of JSON
	 * @throws HttpRequestException
	 */
	public String adWallRequest(Context context) throws HttpRequestException {
		
		final String requestUrl = UrlBuilder.adWallUrl(context);
		return requestHttpGet(context, requestUrl);
	}
	
	/**
	 * Getting JSON of Ads for AdIcon
	 * 
	 * @param context
	 * @param iconCount
	 * @param sequence
	 * @return String of JSON
	 * @throws HttpRequestException
	 */
	public String adIconRequest(Context context, int iconCount, int sequence) throws HttpRequestException {
		
		final String requestUrl = UrlBuilder.adIconUrl(context, iconCount, sequence);
		return requestHttpGet(context, requestUrl);
	}
	
	/**
	 * Getting JSON of Ads for AdInstream
	 * 
	 * @param context
	 * @param adSpotId
	 * @param adCount
	 * @param positions
	 * @param sequence
	 * @return String of JSON
	 * @throws HttpRequestException
	 */
	public String adInstreamRequest(Context context, String adSpotId, int adCount, List<Integer> positions, int sequence) throws HttpRequestException {
		
		final String requestUrl = UrlBuilder.adInstreamUrl(context, adSpotId, adCount, positions, sequence);
		return requestHttpGet(context, requestUrl);
	}
	
	/**
	 * Sending App Imp
	 * 
	 * @param context
	 * @return String of response data
	 * @throws HttpRequestException
	 */
	public String appImpRequest(Context context) throws HttpRequestException {
		
		final String requestUrl = UrlBuilder.appImpUrl(context);
		return requestHttpGet(context, requestUrl);
	}
	
	/**
	 * Sending Imp
	 * 
	 * @param context
	 * @param clickURLInfoModel
	 * @throws HttpRequestException
	 */
	public void impRequest(Context context, ADVSClickURLInfoModel clickURLInfoModel) throws HttpRequestException {
		
		final String requestUrl = UrlBuilder.impUrl(context, clickURLInfoModel);
		// The response body is ignored. The only result is whether an exception was thrown.
		requestHttpGet(context, requestUrl);
	}
	
	/**
	 * Sending Click
	 * 
	 * @param context
	 * @param clickURLInfoModel
	 * @throws HttpRequestException
	 */
	public void clickRequest(Context context, ADVSClickURLInfoModel clickURLInfoModel) throws HttpRequestException {
		
		final String requestUrl = UrlBuilder.clickUrl(context, clickURLInfoModel);
		// As with imp, only success or exception matters here.
		requestHttpGet(context, requestUrl);
	}
	
	/**
	 * Sending Conversion
	 * 
	 * @param context
	 * @param clickURLInfoModel
	 * @throws HttpRequestException
	 */
	public void convRequest(Context context, ADVSClickURLInfoModel clickURLInfoModel) throws HttpRequestException {
		
		final String requestUrl = UrlBuilder.convUrl(context, clickURLInfoModel);
		// The conversion result is signalled the same way, by the absence of an exception.
		requestHttpGet(context, requestUrl);
	}
	
	/**
	 * Getting JSON of Application configuration
	 * 
	 * @param context
	 * @return String of JSON
	 * @throws HttpRequestException
	 */
	public String appconfRequest(Context context) throws HttpRequestException {
		
		final String requestUrl = UrlBuilder.appconfUrl(context);
		return requestHttpGet(context, requestUrl);
	}
	
	/**
	 * Sending a GET request to the specified url
	 * 
	 * @param context
	 * @param requestUrl specified url
	 * @return String of response data
	 * @throws HttpRequestException
	 */
	private String requestHttpGet(Context context, String requestUrl) throws HttpRequestException {
		
		// The full URL, including its query string, is written to the debug log.
		CustomLogger.d("requestUrl=" + requestUrl);
		// A null cookie means no Cookie header is sent. Everything is carried in the URL itself.
		HttpResponseItem response = super.execute(new HttpRequestItem(context, requestUrl, null, null));
		if (response == null) {
			throw new HttpRequestException("Null Response");
		}
		// The status is checked here so that a non-200 response raises an exception. Otherwise
		// toString would return "" for it without any error.
		final int statusCode = response.httpResponse.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			throw new HttpRequestException("HTTP Status Code is "+statusCode);
		}
		// A 200 response whose body cannot be read still returns "" instead of throwing.
		return response.toString();
	}
}
