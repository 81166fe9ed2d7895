/*
 * Walks UserInfoPlugin.getDeviceInfo through its cases in order. With no device chosen it fails
 * with disconnect_text. With a chosen device whose TV has nobody signed in it fails with
 * forbid_logon_tv. With a signed-in TV it returns huanid, dnum and didtoken as JSON. After the TV
 * stops and the socket closes it fails with connect_error.
 */
package com.ralsadex.tvSecretary.user;

import static org.junit.Assert.*;

import com.ralsadex.Bridge;
import com.ralsadex.Bridge.Call;
import com.ralsadex.searchDevice.SearchDeviceService;
import com.ralsadex.tvAssist.EPG;
import com.ralsadex.tvAssist.R;

import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.tv.CommandServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	@Test
	public void getDeviceInfo() throws Exception {
		EPG epg = Bridge.start();
		CommandServer tv = new CommandServer();
		tv.start();
		try {
			SearchDeviceService.InitDevice();
			assertEquals(epg.getString(R.string.disconnect_text), error(call(epg)));
			SearchDeviceService.SetDeviceUuidID("uuid:tv");
			SearchDeviceService.SetDeviceIpAddr("127.0.0.1");
			assertEquals(epg.getString(R.string.forbid_logon_tv), error(call(epg)));
			// The token contains a quote, to check it reaches the JSON unchanged.
			tv.signIn("100001", "D1", "tok\"1");
			Call c = call(epg);
			assertTrue(c.next().getStatus() == PluginResult.Status.OK.ordinal());
			JSONObject info = (JSONObject) c.value(c.results.get(0));
			assertEquals("100001", info.getString("huanid"));
			assertEquals("D1", info.getString("dnum"));
			assertEquals("tok\"1", info.getString("didtoken"));
			tv.stop();
			EPG.myCmdSocket.disConnectToServce();
			assertEquals(epg.getString(R.string.connect_error), error(call(epg)));
		} finally {
			EPG.myCmdSocket.disConnectToServce();
			tv.stop();
		}
	}

	private static Call call(EPG epg) {
		return Bridge.call(epg, "UserInfoPlugin", "getDeviceInfo");
	}

	/**
	 * Takes the call's next result, asserts it is ERROR and returns its message for comparison.
	 */
	private static Object error(Call c) {
		PluginResult r = c.next();
		assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
		return c.value(r);
	}
}
