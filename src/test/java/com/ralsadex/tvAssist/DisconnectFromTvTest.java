/*
 * Checks that EPG.disconnectFromTv keeps the command socket open while no device UUID is chosen.
 * Once a UUID is set, it must close the socket, so the TV's CommandServer drops its client.
 */
package com.ralsadex.tvAssist;

import static org.junit.Assert.*;

import com.ralsadex.Bridge;
import com.ralsadex.searchDevice.SearchDeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.tv.CommandServer;

@RunWith(RobolectricTestRunner.class)
public class DisconnectFromTvTest {
	@Test
	public void closesTheLinkWhenATvIsChosen() throws Exception {
		EPG epg = Bridge.start();
		CommandServer tv = new CommandServer();
		tv.start();
		try {
			SearchDeviceService.InitDevice();
			EPG.myCmdSocket.connectToServce("127.0.0.1", CommandServer.PORT);
			epg.disconnectFromTv();
			assertTrue(EPG.myCmdSocket.isConnectToServced());
			SearchDeviceService.SetDeviceUuidID("uuid:tv");
			epg.disconnectFromTv();
			assertFalse(EPG.myCmdSocket.isConnectToServced());
			// The server notices the closed socket on its own side, so poll for up to 250 × 20 ms
			// = 5 s before asserting zero clients.
			for (int i = 0; i < 250 && tv.clientCount() > 0; i++) {
				Thread.sleep(20);
			}
			assertEquals(0, tv.clientCount());
		} finally {
			EPG.myCmdSocket.disConnectToServce();
			tv.stop();
		}
	}
}
