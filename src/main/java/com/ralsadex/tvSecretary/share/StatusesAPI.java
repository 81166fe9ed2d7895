/*
 * Each public call builds its form parameters, and request appends the optional lat and long and
 * then the access token. The form-encoded body is posted from a new thread to the path under
 * MyConstant.mWeiboURL. The listener runs on that background thread: onComplete gets the body on
 * status 200, onError gets a WeiboException carrying the body for any other status, and
 * onIOException gets connection failures.
 */
package com.ralsadex.tvSecretary.share;

import android.text.TextUtils;

import com.ralsadex.epg.MyConstant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts statuses to the Weibo API (MyConstant.mWeiboURL) on a thread of its own.
 */
public class StatusesAPI {
	private Oauth2AccessToken accessToken;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void update(String content, String lat, String lon, RequestListener listener) {
		WeiboParameters params = new WeiboParameters();
		params.add("status", content);
		request("statuses/update.json", params, lat, lon, listener);
	}

	public void uploadUrlText(String content, String url, String lat, String lon, RequestListener listener) {
		WeiboParameters params = new WeiboParameters();
		params.add("status", content);
		params.add("url", url);
		request("statuses/upload_url_text.json", params, lat, lon, listener);
	}

	private void request(final String path, final WeiboParameters params, String lat, String lon,
			final RequestListener listener) {
		if (!TextUtils.isEmpty(lat)) {
			params.add("lat", lat);
		}
		if (!TextUtils.isEmpty(lon)) {
			params.add("long", lon);
		}
		// The token is read when request is called, not when the thread runs, and an empty token
		// is still sent.
		params.add("access_token", accessToken.getToken());
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(MyConstant.mWeiboURL + path).openConnection();
					// Ten-second limits apply to both connecting and reading.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream os = conn.getOutputStream();
					os.write(Utility.encodeUrl(params).getBytes(StandardCharsets.UTF_8));
					os.close();
					int status = conn.getResponseCode();
					// A non-200 answer carries its body on the error stream, which can be null;
					// the body then stays empty.
					InputStream is = status == 200 ? conn.getInputStream() : conn.getErrorStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					if (is != null) {
						is.transferTo(body);
						is.close();
					}
					String response = body.toString(StandardCharsets.UTF_8);
					if (status == 200) {
						listener.onComplete(response);
					} else {
						listener.onError(new WeiboException(response));
					}
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}
}
