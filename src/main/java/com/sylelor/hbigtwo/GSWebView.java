package com.sylelor.hbigtwo;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.sylelor.hbigtwo.Data.LobbyInfo;

/**
 * The shop's web view; while setSwallowKey(true) it keeps the back key and tells the engine of it.
 */
public class GSWebView extends WebView {
	/**
	 * The back key is swallowed from the start until setSwallowKey(false).
	 */
	private boolean mSwallowKey = true;

	public GSWebView(Context context) {
		super(context);
	}

	public void setSwallowKey(boolean swallowKey) {
		mSwallowKey = swallowKey;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true keeps the key from the web view and the activity; the engine learns of it
		// on the GL thread.
		if (mSwallowKey && keyCode == KeyEvent.KEYCODE_BACK) {
			GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					LobbyInfo.notifyPurchaseCheckBackButton(true);
				}
			});
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
