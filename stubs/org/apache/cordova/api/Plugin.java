// Stand-in for Apache Cordova 2.x's legacy org.apache.cordova.api.Plugin (not served by any registry).
package org.apache.cordova.api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The older plug-in form: execute answers with a PluginResult, and later answers go out through
 * success and error with the call's callbackId.
 */
public abstract class Plugin extends CordovaPlugin {
	private final Map<String, CallbackContext> calls = new HashMap<String, CallbackContext>();

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		synchronized (calls) {
			calls.put(callbackContext.getCallbackId(), callbackContext);
		}
		PluginResult result = execute(action, args, callbackContext.getCallbackId());
		if (result.getStatus() == PluginResult.Status.INVALID_ACTION.ordinal()) {
			return false;
		}
		callbackContext.sendPluginResult(result);
		return true;
	}

	public void success(PluginResult result, String callbackId) {
		CallbackContext call;
		synchronized (calls) {
			call = calls.get(callbackId);
		}
		call.sendPluginResult(result);
	}

	public void success(JSONObject message, String callbackId) {
		success(new PluginResult(PluginResult.Status.OK, message), callbackId);
	}

	public void success(String message, String callbackId) {
		success(new PluginResult(PluginResult.Status.OK, message), callbackId);
	}

	public void error(String message, String callbackId) {
		success(new PluginResult(PluginResult.Status.ERROR, message), callbackId);
	}
}
