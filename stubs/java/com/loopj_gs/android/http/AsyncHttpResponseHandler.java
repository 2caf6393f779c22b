/*
 * Stand-in for the maker's copy of loopj's response handler: loopj's own handler
 * (android-async-http 1.4.9) with nothing left abstract, so that a caller may ignore the answer.
 */
package com.loopj_gs.android.http;

import cz.msebera.android.httpclient.Header;

public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	}
}
