package com.zentefen.purchaseV3;

/**
 * The outcome of an in-app billing operation: the response code (Google Play's codes, or the
 * helper's own negative codes) and a message.
 */
public class ZenteFenIabResult {
	private final int mResponse;
	private final String mMessage;

	public ZenteFenIabResult(int response, String message) {
		mResponse = response;
		// The message always ends with the code, so ("Refund failed", 7) reads "Refund failed
		// (response: 7)".
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == ZenteFenIabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
