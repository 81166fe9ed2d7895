/*
 * Tests the device search plugin and DeviceConnect under Robolectric. A Tv on loopback is found by
 * searchDevice and listed as JSON rows; onListItemClick chooses one, saves its name and opens
 * EPG.myCmdSocket to the Tv's command server. Wi-Fi is faked through shadows, and connectivity
 * broadcasts show that another SSID or losing Wi-Fi clears the chosen device. Each test resets
 * SearchDeviceService, starts a new EPG on Wi-Fi "Home" and a new Tv, and tearDown closes the
 * command socket.
 */
package com.ralsadex.searchDevice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ralsadex.Bridge;
import com.ralsadex.Bridge.Call;
import com.ralsadex.tvAssist.EPG;
import com.ralsadex.tvAssist.R;

import java.util.Map;

import org.cybergarage.net.HostInterface;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.tv.Renderer;
import standin.tv.Tv;

@RunWith(RobolectricTestRunner.class)
public class SearchDeviceTest {
	private EPG epg;
	private Tv tv;

	@Before
	public void setUp() throws Exception {
		HostInterface.setInterface("127.0.0.1");
		SearchDeviceService.InitDevice();
		SearchDeviceService.SetWifiName(null);
		epg = Bridge.start();
		wifi("\"Home\"");
		tv = new Tv("Living-TV-Set-0001");
		tv.start();
	}

	@After
	public void tearDown() throws Exception {
		EPG.myCmdSocket.disConnectToServce();
		tv.stop();
	}

	/** Wi-Fi connected to ssid, or lost (null). */
	private static void wifi(String ssid) {
		// Both contexts are set so that either lookup of the services sees the same Wi-Fi state.
		for (Context c : new Context[] { EPG.context, RuntimeEnvironment.getApplication() }) {
			shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
					ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(ssid == null ? DetailedState.DISCONNECTED
							: DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
							ssid == null ? State.DISCONNECTED : State.CONNECTED));
			WifiInfo info = ShadowWifiInfo.newInstance();
			// SSIDs are given quoted, the way Android reports them; when Wi-Fi is lost, the SSID
			// is empty.
			shadowOf(info).setSSID(ssid == null ? "" : ssid);
			shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		}
	}

	private Call call(String action, Object... args) {
		return Bridge.call(epg, "searchDevicePlugin", action, args);
	}

	private static void row(JSONObject d, String title, String state) throws Exception {
		assertEquals(title, d.getString("title"));
		assertEquals("IP:127.0.0.1", d.getString("ip"));
		assertEquals(state, d.getString("state"));
	}

	/**
	 * Up to 250 rounds of 20 ms, about 5 s.
	 */
	private static void waitFor(java.util.concurrent.Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 250 && !cond.call(); i++) {
			Thread.sleep(20);
		}
		assertTrue(cond.call());
	}

	@Test
	public void searchChooseAndLoseWifi() throws Exception {
		// Before any search, the status is the disconnect_tv text.
		assertEquals(epg.getString(R.string.disconnect_tv), call("GetDeviceStatus").nextValue());
		Call c = call("searchDevice");
		JSONArray list = (JSONArray) c.nextValue();
		assertEquals(1, list.length());
		// The single TV found becomes the chosen one, as the status call below shows.
		row(list.getJSONObject(0), "Living-TV-0001", "connect");
		assertEquals("Living-TV-0001", call("GetDeviceStatus").nextValue());
		// The saved list is restored the same on each call while the SSID is unchanged.
		for (int i = 0; i < 2; i++) {
			list = (JSONArray) call("initDeviceList").nextValue();
			assertEquals(1, list.length());
			row(list.getJSONObject(0), "Living-TV-0001", "connect");
		}
		assertTrue(call("onListItemClick", "0").nextOk());
		assertEquals("Living-TV-0001", new ConnectInfo(epg).GetConnectInfoFromFile());
		assertTrue(EPG.myCmdSocket.isConnectToServced());
		// The Tv's command server must see exactly one client.
		waitFor(() -> tv.command.clientCount() == 1);
		// another SSID: the list is not restored
		wifi("\"Office\"");
		// On another SSID, one result comes back and the choice is cleared.
		assertEquals(1, call("initDeviceList").results.size());
		assertNull(SearchDeviceService.GetDeviceUuidID());
		wifi(null);
		for (String action : new String[] { "initDeviceList", "onClickFresh" }) {
			// Without Wi-Fi, both actions answer with wifiState "nowifi", and the status call
			// fails.
			assertEquals("nowifi", ((JSONObject) call(action).nextValue()).getString("wifiState"));
		}
		assertFalse(call("GetDeviceStatus").nextOk());
	}

	@Test
	public void twoTvsKeepTheChosenOne() throws Exception {
		// The first search chooses the Living TV before the second device exists.
		call("searchDevice").next();
		Renderer second = new Renderer("Den TV");
		second.start();
		try {
			JSONArray list = (JSONArray) call("onClickFresh").nextValue();
			assertEquals(2, list.length());
			// Row order is not fixed, so the Living TV's index is found by title.
			int first = list.getJSONObject(0).getString("title").startsWith("Living") ? 0 : 1;
			row(list.getJSONObject(first), "Living-TV-0001", "connect");
			row(list.getJSONObject(1 - first), "Den TV", "disconnect");
			assertEquals("Living-TV-0001", new ConnectInfo(epg).GetConnectInfoFromFile());
			// the command link fails: the page gets an error
			tv.command.stop();
			// The failed connect still makes Den TV the chosen device, while the link stays
			// closed.
			Call c = call("onListItemClick", String.valueOf(1 - first));
			assertFalse(c.nextOk());
			assertEquals("Den TV", call("GetDeviceStatus").nextValue());
			assertFalse(EPG.myCmdSocket.isConnectToServced());
		} finally {
			second.stop();
		}
	}

	@Test
	public void deviceConnectBuildsTheList() throws Exception {
		call("searchDevice").next();
		// init builds rows from the earlier search, with the state as a resource name, and starts
		// a search thread; it is joined so the list is settled.
		DeviceConnect dc = new DeviceConnect();
		dc.init();
		assertEquals(1, dc.list.size());
		Map<String, Object> row = dc.list.get(0);
		assertEquals("Living-TV-0001", row.get("title"));
		assertEquals("connect_text", row.get("state"));
		dc.searchDevice.join();
		// onClick starts a new search; after it ends, the one row also carries the IP info.
		dc.onClick(null);
		dc.searchDevice.join();
		assertEquals(1, dc.list.size());
		assertEquals("IP:127.0.0.1", dc.list.get(0).get("info"));
		assertEquals("connect_text", dc.list.get(0).get("state"));
	}

	@Test
	public void wifiChangeClearsTheChosenTv() {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Running the main looper delivers the broadcast to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		SearchDeviceService.SetDeviceUuidID("uuid:tv");
		// A broadcast on the same SSID keeps the chosen device.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("uuid:tv", SearchDeviceService.GetDeviceUuidID());
		wifi("\"Office\"");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(SearchDeviceService.GetDeviceUuidID());
		SearchDeviceService.SetDeviceUuidID("uuid:tv");
		// Losing Wi-Fi clears the choice too.
		wifi(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(SearchDeviceService.GetDeviceUuidID());
	}
}
