/*
 * Drives the EPG activity under Robolectric and calls its Cordova plug-ins through Bridge, reading
 * the PluginResults each call sends back. The launch test checks three things: the page URL
 * carries ?0 on the first launch and ?1 once the isfirstload preference holds "false";
 * UpgradeService is started on launch; and UpgradeService is stopped on pause. The other tests
 * cover the checknetworkPlugin and MyPlugin actions.
 */
package com.ralsadex.tvAssist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.provider.Settings;

import com.ralsadex.Bridge;
import com.ralsadex.Bridge.Call;
import com.ralsadex.update.UpgradeService;

import org.apache.cordova.api.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class EPGTest {

	@Test
	public void launchLoadsThePageAndRunsTheUpgradeService() {
		ActivityController<EPG> first = Robolectric.buildActivity(EPG.class).setup();
		assertEquals("file:///android_asset/www/index.html?0",
				shadowOf(first.get().appView).getLastLoadedUrl());
		assertEquals("false", first.get().getSharedPreferences("firstload", Context.MODE_PRIVATE)
				.getString("isfirstload", null));
		Intent started = shadowOf(first.get()).getNextStartedService();
		assertEquals(UpgradeService.class.getName(), started.getComponent().getClassName());

		// Pausing stops the update service, which is matched by its action string rather than by
		// its component.
		first.pause();
		assertEquals("com.ralsadex.familycloud.update.UpgradeService",
				shadowOf(first.get()).getNextStoppedService().getAction());

		// A second EPG sees the firstload preference the first one saved, so its page loads with
		// ?1.
		EPG later = Bridge.start();
		assertEquals("file:///android_asset/www/index.html?1", shadowOf(later.appView).getLastLoadedUrl());
	}

	@Test
	public void checkNetworkInfoAnswersByWifiState() {
		EPG epg = Bridge.start();
		ConnectivityManager cm = (ConnectivityManager) epg.getSystemService(Context.CONNECTIVITY_SERVICE);
		State[] states = { State.CONNECTED, State.CONNECTING, State.DISCONNECTED };
		DetailedState[] detailed = { DetailedState.CONNECTED, DetailedState.CONNECTING, DetailedState.DISCONNECTED };
		// Each pass swaps in a new Wi-Fi NetworkInfo. CONNECTED and CONNECTING both expect an OK
		// result. Only DISCONNECTED expects ERROR carrying the netdisconnect string.
		for (int i = 0; i < states.length; i++) {
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
					detailed[i], ConnectivityManager.TYPE_WIFI, 0, true, states[i]));
			Call call = Bridge.call(epg, "checknetworkPlugin", "checkNetworkInfo");
			if (states[i] == State.DISCONNECTED) {
				PluginResult result = call.next();
				assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
				assertEquals(epg.getString(R.string.netdisconnect), call.value(result));
			} else {
				assertTrue(call.nextOk());
			}
		}
	}

	@Test
	public void setwifiOpensTheSettingsAndUnknownActionsAreRefused() {
		EPG epg = Bridge.start();
		Bridge.call(epg, "checknetworkPlugin", "setwifi");
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(epg).getNextStartedActivity().getAction());
		// An action the plug-in does not know is answered with INVALID_ACTION.
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
				Bridge.call(epg, "checknetworkPlugin", "nothing").next().getStatus());
	}

	@Test
	public void myPluginAnswersSdkAndPackageVersions() throws Exception {
		EPG epg = Bridge.start();
		assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT),
				Bridge.call(epg, "MyPlugin", "getSDKVersion").nextValue());
		// The static version is cleared so the wait below only sees what the new UpgradeService
		// writes. That write may land after create() returns, so poll up to 100 × 50 ms.
		EPG.version = "";
		Robolectric.buildService(UpgradeService.class).create();
		for (int i = 0; i < 100 && !"1.0".equals(EPG.version); i++) {
			Thread.sleep(50);
		}
		assertEquals("1.0", Bridge.call(epg, "MyPlugin", "getPkgVersion").nextValue());
	}
}
