/*
 * Runs one HTTP GET with the Apache client. execute takes an HttpRequestItem holding the URL, an
 * optional cookie and an optional user agent. It applies the instance timeout to both connecting
 * and reading, and wraps the raw response in an HttpResponseItem. Network failures are printed and
 * turned into a null return instead of being thrown. The body is read only when
 * HttpResponseItem.toString is called. A new DefaultHttpClient is built on every call, so requests
 * share no connection state.
 */
package com.fenvinor.android.sdk.http;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class BaseHttpRequest {
	
	/**
	 * Default of 10000 ms, which is 10 seconds, used as both the connect and the socket read
	 * timeout; setTimeout affects only calls to execute made after it.
	 */
	private int timeout = 10000;

	/**
	 * Set the connection and socket timeout
	 *
	 * @param timeout_millis timeout in milliseconds
	 */
	public void setTimeout(int timeout_millis) {
		timeout = timeout_millis;
	}
	
	/**
	 * Generate HttpRequest 
	 *
	 * @param item defined in HttpRequestItem
	 * @return the response, or null if the request failed
	 */
	public HttpResponseItem execute(HttpRequestItem item){
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParameters = new BasicHttpParams();
		HttpResponse httpResponse;
        
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		// userAgent and cookie must not be null here; their empty-string defaults mean the header
		// is not set.
		if (item.userAgent.length() > 0) {
			httpParameters.setParameter(CoreProtocolPNames.USER_AGENT, item.userAgent);
		}
        
        try {
        			HttpGet httpGet = new HttpGet(item.requestUrl);
	            	if (item.cookie.length() > 0) {
	            		httpGet.addHeader("Cookie", item.cookie);
	            	}
	                // The timeout and user-agent settings travel on the request itself, because
	                // the client was created with default parameters.
	                httpGet.setParams(httpParameters);
	                httpResponse = httpClient.execute(httpGet);
	                // The entity is still unread at this point, and the caller reads it through
	                // HttpResponseItem.toString.
	                return new HttpResponseItem(item.context, item.requestUrl, httpResponse);
	        } catch (ConnectTimeoutException e) {
	            e.printStackTrace();
	        } catch(SocketTimeoutException e){
	        	e.printStackTrace();
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		// Reached only when one of the IOException cases above was caught; callers treat null as a
		// failed request.
		return null;
	}

	/**
	 * HttpRequestItem
	 */	
	 class HttpRequestItem {
		public Context context = null;
		public String requestUrl = "";
		public List<NameValuePair> nameValues = null;
		public String cookie = "";
		public String userAgent = "";
		
		public HttpRequestItem(Context context,String requestUrl,List<NameValuePair> nameValues, String cookie){
			this.context = context;
			this.requestUrl = requestUrl;
			this.nameValues = nameValues;
			// A null or empty cookie leaves the field as "", so execute adds no Cookie header.
			if (cookie != null && cookie.length() > 0) {
				this.cookie = cookie;
			}
		}
	}
	 
	/**
	 * httpResponseItem
	 */ 
	 class HttpResponseItem {
		public Context context = null;
		public String requestUrl = "";
		public HttpResponse httpResponse = null;

		public HttpResponseItem(Context context,String requestUrl, HttpResponse httpResponse){
			this.context = context;
			this.requestUrl = requestUrl;
			this.httpResponse = httpResponse;
		}

		@Override
		public String toString(){
			if (httpResponse == null) {
				return "";
			}
			
			final int statusCode = httpResponse.getStatusLine().getStatusCode();
			// An error status gives "", the same result as an empty 200 body, so callers that need
			// the status must check it themselves.
			if (statusCode != HttpStatus.SC_OK) {
				return "";
			}
			BufferedReader br;
			try {
				// InputStreamReader without a charset decodes with the platform default, and reads
				// go through an 8192-character buffer.
				br = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()), 8192);
				StringBuilder content = new StringBuilder();
				// readLine drops line terminators, so a body of "a\nb" comes back as "ab".
				for (String input = ""; (input = br.readLine()) != null;) {
					content.append(input);
				}
				return content.toString();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		}
	}
}
