// Stand-in for Apache Cordova 2.x's org.apache.cordova.DroidGap (not served by any registry):
// the Activity that shows the app's page in a WebView and bridges the page's cordova.exec to
// the plug-ins registered in res/xml/config.xml.
package org.apache.cordova;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

public class DroidGap extends Activity {
	public WebView appView;
	private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		appView.addJavascriptInterface(this, "_cordovaNative");
		setContentView(appView);
	}

	public void loadUrl(String url) {
		appView.loadUrl(url);
	}

	/** What the page's cordova.exec calls, on the WebView's bridge thread. */
	@JavascriptInterface
	public void exec(String service, String action, String callbackId, String args) throws JSONException {
		exec(service, action, new JSONArray(args), new CallbackContext(callbackId, appView));
	}

	/** Hands the call to the plug-in registered as service, made on its first call. */
	public void exec(String service, String action, JSONArray args, CallbackContext callbackContext) {
		CordovaPlugin plugin;
		try {
			plugin = plugin(service);
		} catch (Exception e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION, service));
			return;
		}
		try {
			if (!plugin.execute(action, args, callbackContext)) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
			}
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}
	}

	private synchronized CordovaPlugin plugin(String service) throws Exception {
		CordovaPlugin plugin = plugins.get(service);
		if (plugin == null) {
			// The plug-in is built with its no-argument constructor and never given initialize
			// here. Cordova, by contrast, initializes each plug-in with its Cordova interface and
			// WebView when creating it.
			plugin = (CordovaPlugin) Class.forName(pluginClass(service)).newInstance();
			plugins.put(service, plugin);
		}
		return plugin;
	}

	private String pluginClass(String service) throws Exception {
		XmlResourceParser xml = getResources().getXml(
				getResources().getIdentifier("config", "xml", getPackageName()));
		for (int type = xml.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xml.next()) {
			if (type == XmlPullParser.START_TAG && "plugin".equals(xml.getName())
					&& service.equals(xml.getAttributeValue(null, "name"))) {
				return xml.getAttributeValue(null, "value");
			}
		}
		throw new ClassNotFoundException(service);
	}
}
