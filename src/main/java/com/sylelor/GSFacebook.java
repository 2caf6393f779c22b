/*
 * Wraps the Facebook SDK login, app invites and event logging behind static methods for a single
 * activity. initWithContext must run first. It stores the activity, initialises the SDK and the
 * app-event logger, and registers one login callback. A successful login either resumes a pending
 * invite or notifies the activity and the native facebookDidLogin. The activity must implement
 * FBLoginManagerListener, and its activity results must be forwarded to onActivityResult so the
 * callback manager sees login results. isInviteFriend and GAME_VERSION carry an invite across a
 * login round trip.
 */
package com.sylelor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;

public class GSFacebook { 

	private static final boolean DEBUG = false;

	private static Activity mActivity = null;
	private static final String [] FB_PERMISSIONS = { "user_friends" };

	private static  CallbackManager mCallbackManager = null;
	/**
	 * Set when an invite needed a login first, so the next successful login reopens the invite
	 * instead of reporting a login. Cancel or error clears it.
	 */
	private static Boolean isInviteFriend = false;
	/**
	 * The game number last passed to inviteFriend, reused when the invite resumes after login.
	 */
	private static int GAME_VERSION = 0;

	private static FBLoginManagerListener loginManagerListener = null;

	public interface FBLoginManagerListener
	{
		public void onFBSuccess();
		public void onFBError();
		public void onFBCancel();
		public void onFBLogout();
	}

	private static  AppEventsLogger fbLogger = null;

	public static void initWithContext(Activity activity)
	{
		mActivity = activity;
		FacebookSdk.sdkInitialize(activity.getApplicationContext());

		// This cast throws ClassCastException unless the activity implements
		// FBLoginManagerListener, which stops setup before the logger and callback are created.
		loginManagerListener = (FBLoginManagerListener)activity;
		
		// Initiate LogEvent
		fbLogger = AppEventsLogger.newLogger(activity);
		AppEventsLogger.activateApp(activity.getApplication());
		
		Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(activity, activity.getIntent());
		Log(android.util.Log.DEBUG, "App Link Target URL targetUrl: " + targetUrl);
		if (targetUrl != null) {
			Log(android.util.Log.DEBUG, "App Link Target URL: " + targetUrl.toString());
		}

		// Init Callback Manager
		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager,
				new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Log(android.util.Log.DEBUG, "onSuccess loginResult:" + loginResult);
				Log(android.util.Log.DEBUG, "AccessToken:" + AccessToken.getCurrentAccessToken());
				Log(android.util.Log.DEBUG, "AccessToken ACCESS_TOKEN_KEY:" + AccessToken.getCurrentAccessToken().getToken());
				Log(android.util.Log.DEBUG, "AccessToken EXPIRES_IN_KEY:" + AccessToken.getCurrentAccessToken().getExpires().getTime());

				// A login started by inviteFriend goes straight back to it; in that case neither
				// the listener nor the native callback is told.
				if (isInviteFriend == true) {
					inviteFriend(GAME_VERSION);
				} else {
					if (loginManagerListener != null)
						loginManagerListener.onFBSuccess();

					facebookDidLogin();
				}
			}

			@Override
			public void onCancel() {
				Log(android.util.Log.DEBUG, "onCancel");
				isInviteFriend = false;

				if (loginManagerListener != null)
					loginManagerListener.onFBCancel();
			}

			@Override
			public void onError(FacebookException exception) {
				Log(android.util.Log.DEBUG, "FacebookException exception:" + exception);
				isInviteFriend = false;

				if (loginManagerListener != null)
					loginManagerListener.onFBError();

			}
		});
	}

	public static void loginToFacebook() {
		Log(android.util.Log.DEBUG, "loginToFacebook");
		LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList(FB_PERMISSIONS));
	}

	public static void logoutFacebook() {
		Log(android.util.Log.DEBUG, "logoutFacebook");
		LoginManager.getInstance().logOut();

		if (loginManagerListener != null)
			loginManagerListener.onFBLogout();
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log(android.util.Log.DEBUG, "onActivityResult requestCode:" + requestCode + " ,resultCode:" + resultCode + " ,data:" + data);
		// Throws NullPointerException if initWithContext has not run, since the callback manager
		// is created there.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	// -------- Social Request --------
	public static void inviteFriend(int gameVersion) {

		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		if ( GAME_VERSION !=  gameVersion) {
			GAME_VERSION = gameVersion;
		}

		Log(android.util.Log.DEBUG, "inviteFriend() session:" + accessToken);
		// With no token, or with an expired one, the invite is deferred. The flag is set and login
		// starts, and the login callback then calls back in with GAME_VERSION.
		if (accessToken == null) {
			isInviteFriend = true;
			loginToFacebook();
			Log(android.util.Log.DEBUG, "inviteFriend() loginToFacebook A");
		} else {

			isInviteFriend = false;
			if ( AccessToken.getCurrentAccessToken().isExpired() == false)
			{
				Log(android.util.Log.DEBUG, "inviteFriend() start inviteFriend");
				// The game number becomes the game query value; for example, gameVersion 3 ends
				// the URL with game=3.
				String appLinkUrl = "https://www.studio.example/facebook.php?game=" + String.valueOf(GAME_VERSION);
				Log(android.util.Log.DEBUG, "inviteFriend()" + appLinkUrl);
				// When the dialog cannot be shown, nothing happens and no listener is told.
				if (AppInviteDialog.canShow()) 
				{
					AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(appLinkUrl).build();
					AppInviteDialog.show(mActivity, content);
				}
			}else{

				Log(android.util.Log.DEBUG, "inviteFriend() loginToFacebook B");
				isInviteFriend = true;
				loginToFacebook();
			}
		}
	}

	private static void updateFacebook_() {
		AccessToken.refreshCurrentAccessTokenAsync();
	}
	
	public static String getFacebookToken_() {
		String token = "";
		
		// Returns an empty string when no token exists or the token has expired.
		if ( AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().isExpired() == false)
		{
			token = AccessToken.getCurrentAccessToken().getToken();
		}
		
		return token;
	}

	private static void Log(int priority, String msg) {
	}

	/**
	 * Implemented in native code, and called from here only after a plain login, not one made for
	 * an invite, succeeds.
	 */
	public static native void facebookDidLogin();

	public static void logEvent(String event, Bundle parameters)
	{
		// The logging methods use the logger made in initWithContext and throw
		// NullPointerException if called before it.
		fbLogger.logEvent(event, parameters);
	}
	
	public static void logEvent(String event)
	{
		fbLogger.logEvent(event);
	}
	
	public static void logPurchase(BigDecimal purchaseAmount, Currency currency)
	{
		fbLogger.logPurchase(purchaseAmount, currency);
	}
}
