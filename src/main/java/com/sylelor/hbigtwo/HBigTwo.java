/*
 * Main activity. It shows the engine's GL surface, lays the purchase layout over it and starts the
 * Java helpers in onCreate. It then forwards lifecycle calls, activity results and context menus
 * to them. GameInstance gets the purchase layout as its message callback before the first IAB
 * setup message is sent. Facebook login outcomes become notification strings posted to the engine
 * on the GL thread.
 */
package com.sylelor.hbigtwo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sylelor.GSDeviceInfo;
import com.sylelor.GSFacebook;
import com.sylelor.GSGameInstance;
import com.sylelor.GSGooglePlayGame;
import com.sylelor.GSNativeMethod;
import com.sylelor.GSPickers;
import com.sylelor.sdk.GSDataClient;
import com.walkgame.measy.client.MeasyClient;
import com.zentefen.ToolBox.Base64Coder;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.ZenteFenGCM;

import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game's start: the engine's GL view with the shop over it, and the Java helpers set going.
 */
public class HBigTwo extends Activity implements GSFacebook.FBLoginManagerListener {
	private PurchaseLayout mPurchaseLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxGLSurfaceView glView = new Cocos2dxGLSurfaceView(this);
		setContentView(glView);
		// Registering the GL view makes a long press open a context menu, which GSPickers fills.
		registerForContextMenu(glView);
		GSGameInstance.getSharedInstance().init(glView, this, this);
		// Set only for a launch that carries a notification id in its intent.
		if (getIntent().hasExtra("GCM_NOTIFY_ID")) {
			GSDeviceInfo.setNotifyID(getIntent().getStringExtra("GCM_NOTIFY_ID"));
		}

		SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// A UUID is created only when the preferences lack the key. Later launches keep the first
		// value.
		if (!sp.contains(GSDeviceInfo.SP_KEY_UUID)) {
			// The coder's map type is switched on only for this one encode and set back to false
			// right after.
			Base64Coder.setMapType(true);
			sp.edit().putString(GSDeviceInfo.SP_KEY_UUID, Base64Coder.encodeString(UUID.randomUUID().toString())).commit();
			Base64Coder.setMapType(false);
		}

		mPurchaseLayout = new PurchaseLayout(this);
		// Added over the GL view at full size, so the shop covers the game.
		addContentView(mPurchaseLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// init comes before the send, because GameInstance's handler passes messages on only once
		// a callback is set.
		GameInstance.getSharedInstance().init(this, mPurchaseLayout::handleMessage);
		// The ordinal travels as the message's what and is turned back into the constant by
		// ZenteFenMessages.valueOf.
		GameInstance.getSharedInstance().getHandler()
				.sendEmptyMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_SETUP.ordinal());

		GSDataClient.onCreate(this, GSDeviceInfo.getUUID(), GSDeviceInfo.getAnotherUUID());
		GSFacebook.initWithContext(this);
		ZenteFenGCM.start(this);
		CodeUtility.setVibrator((Vibrator) getSystemService(VIBRATOR_SERVICE));
	}

	@Override
	protected void onResume() {
		super.onResume();
		GSDataClient.onResume();
		mPurchaseLayout.onResume();
	}

	@Override
	protected void onPause() {
		// Pausing runs in the reverse of resume order, the purchase layout first, and both finish
		// before super.onPause.
		mPurchaseLayout.onPause();
		GSDataClient.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mPurchaseLayout.onDestroy();
		GSDataClient.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		GSFacebook.onActivityResult(requestCode, resultCode, data);
		GSPickers.onActivityResult(requestCode, resultCode, data);
		GSGooglePlayGame.onActivityResult(requestCode, resultCode, data);
		// getIabHelper can return null, and then billing results are not passed on.
		if (mPurchaseLayout.getIabHelper() != null) {
			mPurchaseLayout.getIabHelper().handleActivityResult(requestCode, resultCode, data);
		}
		// The Measy result goes to the purchase layout: arg1 is 1 for RESULT_OK and 0 otherwise,
		// and obj is the client's message or null when no data came back.
		if (requestCode == MeasyClient.REQUEST_CODE) {
			GameInstance.getSharedInstance().getHandler().obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_MEASY_RESULT.ordinal(),
					resultCode == RESULT_OK ? 1 : 0, 0, data == null ? null : data.getStringExtra(MeasyClient.EXTRA_MESSAGE))
					.sendToTarget();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		GSPickers.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The pickers handle a menu item first; the default handling runs only if they return
		// false.
		return GSPickers.onContextItemSelected(item) || super.onContextItemSelected(item);
	}

	/**
	 * Posts the notification on the engine's GL thread instead of the thread that called.
	 */
	private static void tellEngine(final String message) {
		GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				GSNativeMethod.postNotificationMessage(message);
			}
		});
	}

	public void onFBSuccess() {
		tellEngine("NotifyFBLoginSuccess");
	}

	public void onFBError() {
		tellEngine("NotifyFBLoginError");
	}

	public void onFBCancel() {
		tellEngine("NotifyFBLoginCancel");
	}

	public void onFBLogout() {
		tellEngine("NotifyFBLogout");
	}
}
