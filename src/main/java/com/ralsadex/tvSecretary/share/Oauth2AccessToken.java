/*
 * Holds a token, its refresh token and an absolute expiry in epoch milliseconds. A session counts
 * as valid only while the token is non-empty and the clock is before that expiry.
 */
package com.ralsadex.tvSecretary.share;

import android.text.TextUtils;

public class Oauth2AccessToken {
	private String token = "";
	private String refreshToken = "";
	private long expiresTime = 0;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	// seconds from now; a missing or unreadable value leaves the token expired
	public void setExpiresIn(String expiresIn) {
		try {
			// For example, "3600" puts the expiry one hour after the call.
			expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} catch (NumberFormatException e) {
			expiresTime = 0;
		}
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
	}
}
