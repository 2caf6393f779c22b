/* Stand-in for Google Play Games: the games API, its scope, sign-out and the current player. */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {

	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	private Games() {}

	/**
	 * Returns nothing in this stub, unlike Play Games, whose signOut returns a PendingResult.
	 */
	public static void signOut(GoogleApiClient client) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		client.disconnect();
	}

	public static final class Players {
		private Players() {}

		public static String getCurrentPlayerId(GoogleApiClient client) {
			return client.getPlayerId();
		}
	}
}
