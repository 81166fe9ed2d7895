/*
 * Cordova plugin that lets the web page check the Wi-Fi state or open the system Wi-Fi settings,
 * using the activity context held by EPG.
 */
package com.ralsadex.tvAssist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.provider.Settings;
import android.util.Log;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class checknetworkPlugin extends CordovaPlugin {

	@SuppressLint("NewApi")
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		boolean bOk = true;
		Log.i("liyulin", "execute");
		if (action.equals("checkNetworkInfo")) {

			this.checkNetworkInfo(callbackContext);

		} else if (action.equals("setwifi")) {

			// setwifi sends no callback result, so the page receives neither success nor error for
			// this action.
			this.setwifi();

		} else {
			// Unknown actions return false, which Cordova reports to the caller as an invalid
			// action.
			bOk = false;
		}
		return bOk;
	}

	public void setwifi() {

		Intent wireIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		EPG.context.startActivity(wireIntent);

	}

	public void checkNetworkInfo(CallbackContext callbackContext) {

		ConnectivityManager connManager = (ConnectivityManager) EPG.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		State state = wifi.getState();
		// Only Wi-Fi is checked, and CONNECTING counts as connected; any other state, such as
		// DISCONNECTED, reports the localized netdisconnect text as the error.
		if (state == State.CONNECTED || state == State.CONNECTING) {
			callbackContext.success();

		} else {

			callbackContext.error(EPG.context.getString(R.string.netdisconnect));

		}
	}

}
