// Stand-in for Apache Cordova 2.x's org.apache.cordova.api.CallbackContext (not served by any registry).
package org.apache.cordova.api;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carries a plug-in's results back to the page call that asked for them: each result is handed
 * to the page's cordova.callbackFromNative with this call's id.
 */
public class CallbackContext {
	private final String callbackId;
	private final WebView webView;

	public CallbackContext(String callbackId, WebView webView) {
		this.callbackId = callbackId;
		this.webView = webView;
	}

	public String getCallbackId() {
		return callbackId;
	}

	public void sendPluginResult(final PluginResult result) {
		final String js = "javascript:cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ","
				+ result.getStatus() + "," + result.getMessage() + ")";
		webView.post(new Runnable() {
			public void run() {
				webView.loadUrl(js);
			}
		});
	}

	public void success() {
		sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	public void success(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void success(JSONObject message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void success(JSONArray message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void error(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}

	public void error(JSONObject message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}
}
