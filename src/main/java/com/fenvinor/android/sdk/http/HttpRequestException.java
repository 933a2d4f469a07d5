package com.fenvinor.android.sdk.http;

/**
 * A request that got no response, or a response whose status is not 200.
 */
public class HttpRequestException extends Exception {

	public HttpRequestException(String message) {
		super(message);
	}
}
