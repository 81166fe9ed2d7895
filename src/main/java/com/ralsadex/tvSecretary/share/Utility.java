/*
 * Converts between URL strings and parameter pairs for the Weibo calls, decoding and encoding as
 * UTF-8.
 */
package com.ralsadex.tvSecretary.share;

import android.os.Bundle;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Utility {

	// the pairs of the query and of the # fragment
	public static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		int start = url.indexOf('?');
		int hash = url.indexOf('#');
		// Whichever of ? and # comes first starts the pairs. For "a?x=1#y=2" both x and y are
		// read, because # then becomes &.
		if (start < 0 || (hash >= 0 && hash < start)) {
			start = hash;
		}
		if (start < 0) {
			return values;
		}
		for (String pair : url.substring(start + 1).replace('#', '&').split("&")) {
			int eq = pair.indexOf('=');
			// Pairs with no = or with an empty key are dropped, and a repeated key keeps its last
			// value.
			if (eq > 0) {
				values.putString(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	public static String encodeUrl(WeiboParameters parameters) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parameters.keys.size(); i++) {
			if (i > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(parameters.keys.get(i), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(parameters.values.get(i), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}
}
