/*
 * Stand-in for the Facebook SDK: the current access token and its expiry. A login sets it, a
 * logout clears it; with no server here, a refresh only renews a valid token's refresh time.
 */
package com.facebook;

import java.util.Date;

public final class AccessToken {

	private static AccessToken sCurrent;

	private final String token;
	private final Date expires;
	private Date lastRefresh;

	public AccessToken(String token, Date expires, Date lastRefresh) {
		this.token = token;
		this.expires = expires;
		this.lastRefresh = lastRefresh;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		sCurrent = accessToken;
	}

	public static synchronized void refreshCurrentAccessTokenAsync() {
		if (sCurrent != null && !sCurrent.isExpired()) {
			sCurrent.lastRefresh = new Date();
		}
	}

	public String getToken() {
		return token;
	}

	public Date getExpires() {
		return expires;
	}

	public Date getLastRefresh() {
		return lastRefresh;
	}

	public boolean isExpired() {
		return !new Date().before(expires);
	}

	@Override
	public String toString() {
		return "{AccessToken token:" + token + " expires:" + expires + "}";
	}
}
