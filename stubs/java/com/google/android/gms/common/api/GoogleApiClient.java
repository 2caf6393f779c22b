/*
 * Stand-in for Google Play services' client (a sign-in service that can't be had here). A connect
 * runs on the main looper: without a network it fails with no resolution; with no Google account on
 * the device it fails with the account chooser as its resolution; else it connects the device's
 * first Google account, whose name is the player id.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			this.context = context;
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		/**
		 * Apis and scopes are ignored here; the library connects only the APIs and scopes it is
		 * given.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Builder builder;
	private String playerId;

	private GoogleApiClient(Builder builder) {
		this.builder = builder;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				attempt();
			}
		});
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public void disconnect() {
		playerId = null;
	}

	public boolean isConnected() {
		return playerId != null;
	}

	/** The connected player's id, for Games.Players. */
	public String getPlayerId() {
		if (!isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return playerId;
	}

	private void attempt() {
		Context context = builder.context;
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			builder.failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR, null));
			return;
		}
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		if (accounts.length == 0) {
			Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null);
			PendingIntent resolution = PendingIntent.getActivity(context, 0, chooser, PendingIntent.FLAG_IMMUTABLE);
			builder.failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
			return;
		}
		playerId = accounts[0].name;
		builder.callbacks.onConnected(null);
	}
}
