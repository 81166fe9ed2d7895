// Stand-in for Apache Cordova 2.x's org.apache.cordova.api.CordovaPlugin (not served by any registry).
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A plug-in that the page reaches through cordova.exec. execute returns false for an action it
 * does not know.
 */
public abstract class CordovaPlugin {
	public abstract boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException;
}
