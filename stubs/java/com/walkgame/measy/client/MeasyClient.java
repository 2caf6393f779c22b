/*
 * Stand-in for the Measy carrier-billing client (the carrier's service is not reached). executeTrx
 * answers the activity it was handed through its onActivityResult, on the main thread, with
 * REQUEST_CODE: RESULT_CANCELED ("unpaid") unless a test's own call to carrierPaysNext() made the
 * next transaction paid (RESULT_OK). The answer's extras: EXTRA_TRX_NO, and EXTRA_MESSAGE when unpaid.
 */
package com.walkgame.measy.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public class MeasyClient {
	public static final int REQUEST_CODE = 0x4d45;
	public static final String EXTRA_TRX_NO = "trxNo";
	public static final String EXTRA_MESSAGE = "message";

	private static boolean sPaysNext = false;

	private Activity mActivity;

	public MeasyClient(String account, String appKey, String serviceCode, Activity activity) {
		mActivity = activity;
	}

	/** For a test: the carrier pays the next transaction. */
	public static synchronized void carrierPaysNext() {
		sPaysNext = true;
	}

	private static synchronized boolean takePaid() {
		boolean paid = sPaysNext;
		sPaysNext = false;
		return paid;
	}

	public void isRequireUI(boolean requireUI) {
	}

	public void executeTrx(String trxNo, double price, String productName, boolean isProduction) {
		final boolean paid = takePaid();
		final Intent data = new Intent().putExtra(EXTRA_TRX_NO, trxNo);
		if (!paid) {
			data.putExtra(EXTRA_MESSAGE, "unpaid");
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Activity activity = mActivity;
				if (activity == null) {
					return;
				}
				try {
					Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					m.setAccessible(true);
					m.invoke(activity, REQUEST_CODE, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	public void release() {
		mActivity = null;
	}
}
