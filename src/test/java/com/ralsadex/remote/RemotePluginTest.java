/*
 * Drives the RemotePlugin actions through Bridge.call, as the web page would, against a
 * CommandServer on loopback that keeps the last key, channel and video received. Each test resets
 * SearchDeviceService, starts a new EPG and server, and tearDown closes the shared command socket
 * so the next test connects again.
 */
package com.ralsadex.remote;

import static org.junit.Assert.*;

import com.ralsadex.Bridge;
import com.ralsadex.Bridge.Call;
import com.ralsadex.multiscreen.util.Constant.TRKEYCODE;
import com.ralsadex.searchDevice.SearchDeviceService;
import com.ralsadex.tvAssist.EPG;
import com.ralsadex.tvAssist.R;

import org.apache.cordova.api.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.tv.CommandServer;

@RunWith(RobolectricTestRunner.class)
public class RemotePluginTest {
	private EPG epg;
	private CommandServer tv;

	@Before
	public void setUp() throws Exception {
		SearchDeviceService.InitDevice();
		epg = Bridge.start();
		tv = new CommandServer();
		tv.start();
	}

	@After
	public void tearDown() throws Exception {
		EPG.myCmdSocket.disConnectToServce();
		tv.stop();
	}

	private Call call(String action, String arg) {
		return Bridge.call(epg, "RemotePlugin", action, arg);
	}

	private void chooseTv() {
		// The TV is chosen directly, without a search.
		SearchDeviceService.SetDeviceUuidID("uuid:tv");
		SearchDeviceService.SetDeviceIpAddr("127.0.0.1");
	}

	/** The call's first result is an error with that text. */
	private void error(int text, Call c) {
		// Status is compared by ordinal, and the value by the resource text.
		PluginResult r = c.next();
		assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
		assertEquals(epg.getString(text), c.value(r));
	}

	@Test
	public void keysChannelVideo() {
		chooseTv();
		for (TRKEYCODE key : TRKEYCODE.values()) {
			assertTrue(call("setKeyActionDown", key.name()).nextOk());
			assertEquals(key.name(), tv.lastKey);
		}
		assertTrue(call("one_key_send", "CCTV-5").nextOk());
		assertEquals("CCTV-5", tv.lastChannel);
		assertTrue(call("PlayVideo", "http://127.0.0.1/a b.mp4").nextOk());
		assertEquals("http://127.0.0.1/a b.mp4", tv.lastVideo);
		// All these calls share one connection.
		assertEquals(1, tv.clientCount());
	}

	@Test
	public void errors() {
		// With no TV chosen, every action reports disconnect_text.
		error(R.string.disconnect_text, call("setKeyActionDown", "TR_KEY_OK"));
		error(R.string.disconnect_text, call("one_key_send", "CCTV-5"));
		error(R.string.disconnect_text, call("PlayVideo", "http://127.0.0.1/v"));
		chooseTv();
		assertTrue(call("setKeyActionDown", "TR_KEY_OK").nextOk());
		// the TV goes away while linked: the send fails and the link is closed
		tv.stop();
		// A send on a link whose server is gone fails with connect_fail and closes the link.
		error(R.string.connect_fail, call("setKeyActionDown", "TR_KEY_UP"));
		assertFalse(EPG.myCmdSocket.isConnectToServced());
		// the TV cannot be reached: one error, and nothing is sent
		Call c = call("setKeyActionDown", "TR_KEY_UP");
		// Now the connect itself fails: one connect_error, and no send is tried.
		error(R.string.connect_error, c);
		assertEquals(1, c.results.size());
		error(R.string.connect_fail, call("one_key_send", "CCTV-5"));
		error(R.string.connect_fail, call("PlayVideo", "http://127.0.0.1/v"));
		assertFalse(EPG.myCmdSocket.isConnectToServced());
		assertNull(tv.lastChannel);
	}
}
