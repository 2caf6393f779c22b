/*
 * Stand-in for the maker's copy of loopj's asynchronous HTTP client: hands each call on to
 * com.loopj.android:android-async-http 1.4.9.
 */
package com.loopj_gs.android.http;

public class AsyncHttpClient {
	private final com.loopj.android.http.AsyncHttpClient mClient = new com.loopj.android.http.AsyncHttpClient();

	public void setTimeout(int timeout) {
		mClient.setTimeout(timeout);
	}

	public void get(String url, AsyncHttpResponseHandler responseHandler) {
		mClient.get(url, responseHandler);
	}
}
