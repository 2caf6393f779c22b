/*
 * Stand-in for the Facebook SDK's login: a login starts the login screen for an activity result;
 * that result, handed to the CallbackManager, sets the current token ("access_token", "expires_in"
 * in seconds) and reports success, or reports a cancel or an "error".
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

public class LoginManager {

	public static final int LOGIN_REQUEST_CODE = 0xface;

	private static LoginManager sInstance;

	public static synchronized LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	/**
	 * The real SDK gets the token through Facebook's login flow. This stub takes it from the
	 * result intent's extras, and a missing expires_in sets the expiry to the moment of login, so
	 * the token reads as expired from then on.
	 */
	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		((CallbackManager.Registry) callbackManager).register(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				String error = data == null ? null : data.getStringExtra("error");
				String token = data == null ? null : data.getStringExtra("access_token");
				if (error != null) {
					callback.onError(new FacebookException(error));
				} else if (resultCode == Activity.RESULT_CANCELED) {
					callback.onCancel();
				} else if (token == null) {
					callback.onError(new FacebookException("no access token"));
				} else {
					long now = System.currentTimeMillis();
					AccessToken accessToken = new AccessToken(token, new Date(now + data.getLongExtra("expires_in", 0) * 1000L), new Date(now));
					AccessToken.setCurrentAccessToken(accessToken);
					ArrayList<String> permissions = data.getStringArrayListExtra("permissions");
					callback.onSuccess(new LoginResult(accessToken, new HashSet<String>(permissions == null ? new ArrayList<String>() : permissions)));
				}
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent().setClassName(activity, "com.facebook.FacebookActivity");
		intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
