/*
 * Tests the remote controller singleton against a RemoteServer on loopback that logs each action
 * it gets as a name-to-value map in tv.actions. Tests find the TV by SSDP or connect by IP, then
 * send keys, touch moves, text, commands and binary data and check the log. The log is cleared
 * before each test, and waitFor polls it for an exact count because combined keys arrive later.
 * The controller stays shared until destroyController, after which getInstance builds a new one.
 */
package com.ralsadex.multiscreen.controller;

import static org.junit.Assert.*;

import com.ralsadex.multiscreen.mediacontrol.MediaDevice;
import com.ralsadex.multiscreen.util.Constant.TREVENTACTION;
import com.ralsadex.multiscreen.util.Constant.TRKEYCODE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cybergarage.net.HostInterface;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.tv.RemoteServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteControllerTest {
	private static RemoteServer tv;

	@BeforeClass
	public static void startTv() throws Exception {
		HostInterface.setInterface("127.0.0.1");
		tv = new RemoteServer();
		tv.start();
	}

	@AfterClass
	public static void stopTv() {
		// A new instance may be made here if the last test destroyed the shared one; destroying it
		// closes its link before the server stops.
		RemoteController.getInstance().destroyController();
		tv.stop();
	}

	@Before
	public void clear() {
		tv.actions.clear();
	}

	/**
	 * Up to about 5 s; the count must match exactly, so any extra action fails the test.
	 */
	private static void waitFor(int count) throws InterruptedException {
		for (int i = 0; i < 50 && tv.actions.size() < count; i++) {
			Thread.sleep(100);
		}
		assertEquals(tv.actions.toString(), count, tv.actions.size());
	}

	/**
	 * Throws if nothing was logged yet.
	 */
	private static Map<String, String> last() {
		return tv.actions.get(tv.actions.size() - 1);
	}

	// The TV's device, found through SSDP.
	private static MediaDevice found(RemoteController rc) throws InterruptedException {
		// After a refresh, polls the device list every 100 ms for up to 10 s. The list may be null
		// before anything is found.
		rc.refreshDevices();
		for (int i = 0; i < 100; i++) {
			ArrayList<MediaDevice> list = rc.getRemoteDeviceList();
			for (int j = 0; null != list && j < list.size(); j++) {
				if (tv.getUdn().equals(list.get(j).getUdn())) {
					return list.get(j);
				}
			}
			Thread.sleep(100);
		}
		fail("the TV's remote server was not found");
		return null;
	}

	@Test
	public void findsAndEntersTheTv() throws Exception {
		RemoteController rc = RemoteController.getInstance();
		assertSame(rc, RemoteController.getInstance());
		// Starts disconnected whatever state an earlier test left.
		rc.disconnectRemoteServer();
		assertFalse(rc.enterRemoteServer(null));
		assertFalse(rc.enterRemoteServer("uuid:unknown"));
		assertFalse(rc.enterRemoteServerByIP(null));
		assertFalse(rc.isDeviceConnected());

		MediaDevice device = found(rc);
		assertEquals("127.0.0.1", device.getIp());
		assertTrue(rc.enterRemoteServer(device.getUdn()));
		assertTrue(rc.isDeviceConnected());
		assertTrue(rc.sendCommand("ping", "1", ""));
		assertEquals("ping", last().get("commandName"));

		// A failed connect by IP also leaves the old link closed.
		assertFalse(rc.enterRemoteServerByIP("127.0.0.2"));
		assertFalse(rc.isDeviceConnected());
		assertTrue(rc.enterRemoteServerByIP("127.0.0.1"));
		assertTrue(rc.isDeviceConnected());
	}

	@Test
	public void sendsKeysAtOnceOrCombined() throws Exception {
		RemoteController rc = RemoteController.getInstance();
		assertTrue(rc.enterRemoteServerByIP("127.0.0.1"));
		rc.enableKeyCombined(false);
		assertTrue(rc.sendKeyAction(TREVENTACTION.TR_DOWN, TRKEYCODE.TR_KEY_OK));
		// With combining off, the key is sent at once and is the first action logged.
		assertEquals("{name=setKey, eventAction=TR_DOWN, keyCode=TR_KEY_OK}", tv.actions.get(0).toString());

		rc.enableKeyCombined(true);
		// The first key after enabling is still sent soon, so two actions are awaited.
		assertTrue(rc.sendKeyAction(TREVENTACTION.TR_DOWN, TRKEYCODE.TR_KEY_MUTE));
		waitFor(2);
		// just after a flush: these three are queued together
		rc.sendKeyAction(TREVENTACTION.TR_DOWN, TRKEYCODE.TR_KEY_OK);
		rc.sendKeyAction(TREVENTACTION.TR_DOWN, TRKEYCODE.TR_KEY_VOL_UP);
		rc.sendKeyAction(TREVENTACTION.TR_UP, TRKEYCODE.TR_KEY_OK);
		// The three keys are held back, so nothing new has arrived yet.
		assertEquals(2, tv.actions.size());
		// They arrive as two actions: DOWN then UP of OK merge into one TR_PRESS, and the VOL_UP
		// DOWN follows.
		waitFor(4);
		assertEquals("TR_PRESS", tv.actions.get(2).get("eventAction"));
		assertEquals("TR_KEY_OK", tv.actions.get(2).get("keyCode"));
		assertEquals("TR_DOWN", tv.actions.get(3).get("eventAction"));
		assertEquals("TR_KEY_VOL_UP", tv.actions.get(3).get("keyCode"));
		rc.enableKeyCombined(false);
	}

	@Test
	public void theTvReceivesWhatWasSent() throws Exception {
		RemoteController rc = RemoteController.getInstance();
		assertTrue(rc.enterRemoteServerByIP("127.0.0.1"));
		// Markup characters, quotes, newlines and a tab must all reach the TV unchanged.
		String text = "a<b & \"c\" 'd'\nline2\r\n\tend";
		assertTrue(rc.sendTextInput(text));
		assertEquals(text, last().get("text"));

		// Zero and negative times leave the sampling time at 500 ms.
		rc.setTouchActionSamplingTime(0);
		rc.setTouchActionSamplingTime(-1);
		assertEquals(500, rc.getTouchActionSamplingTime());
		// The first action logged is the text above, hence subList(1, 4). DOWN is sent; the MOVE
		// to 3,4 comes within 500 ms and is dropped; after 600 ms the MOVE to 5,6 is sent, and so
		// is UP.
		assertTrue(rc.sendTouchAction(TREVENTACTION.TR_DOWN, 1, 2));
		assertTrue(rc.sendTouchAction(TREVENTACTION.TR_MOVE, 3, 4));
		Thread.sleep(600);
		assertTrue(rc.sendTouchAction(TREVENTACTION.TR_MOVE, 5, 6));
		assertTrue(rc.sendTouchAction(TREVENTACTION.TR_UP, 7, 8));
		assertEquals("[{name=setEventMoveAction, eventAction=TR_DOWN, x=1, y=2}, "
				+ "{name=setEventMoveAction, eventAction=TR_MOVE, x=5, y=6}, "
				+ "{name=setEventMoveAction, eventAction=TR_UP, x=7, y=8}]", tv.actions.subList(1, 4).toString());

		assertTrue(rc.sendCommand("volume", "30", "{\"a\":1}"));
		assertEquals("{name=sendCommand, commandName=volume, commandValue=30, extra={\"a\":1}}", last().toString());
		assertTrue(rc.sendApplicationRequest("com.example.app", 2, "{}"));
		assertEquals("{name=sendApplication, applicationName=com.example.app, flag=2, extra={}}", last().toString());
		// 100 bytes of i * 7, wrapping past 127 when cast; they come back Base64-encoded in the
		// data field.
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		assertTrue(rc.sendBinaryData(data, "f.bin", "{}"));
		assertEquals("f.bin", last().get("fileName"));
		assertArrayEquals(data, java.util.Base64.getDecoder().decode(last().get("data")));
	}

	@Test
	public void linkDroppedOrClosed() throws Exception {
		RemoteController rc = RemoteController.getInstance();
		final List<String> heard = new CopyOnWriteArrayList<String>();
		// Only disconnections are recorded, by UDN.
		rc.setControlListener(new ControlListener() {
			public void onDeviceDisconnected(String udn) {
				heard.add(udn);
			}
		});
		assertTrue(rc.enterRemoteServer(found(rc).getUdn()));
		assertTrue(rc.sendTextInput("x"));
		// The server closes its links, so the next send fails and reports the TV once; later sends
		// fail without a second report.
		tv.dropLinks();
		assertFalse(rc.sendCommand("a", "b", "c"));
		assertEquals(Arrays.asList(tv.getUdn()), heard);
		assertFalse(rc.isDeviceConnected());
		assertFalse(rc.sendTextInput("x"));
		assertEquals(1, heard.size());

		assertTrue(rc.enterRemoteServerByIP("127.0.0.1"));
		// A disconnect asked for by the app fails later sends but does not call the listener.
		rc.disconnectRemoteServer();
		assertFalse(rc.isDeviceConnected());
		assertFalse(rc.sendTextInput("x"));

		assertTrue(rc.enterRemoteServerByIP("127.0.0.1"));
		// The server's link count must fall to 0, and only the first text "x" was logged in the
		// whole test.
		rc.destroyController();
		assertFalse(rc.isDeviceConnected());
		for (int i = 0; i < 50 && 0 < tv.getLinkCount(); i++) {
			Thread.sleep(100);
		}
		assertEquals(0, tv.getLinkCount());
		assertEquals(1, tv.actions.size());
		assertEquals(1, heard.size());

		// a new controller after destroyController works again
		RemoteController again = RemoteController.getInstance();
		// destroyController dropped the old instance, so getInstance builds a new one that can
		// connect and send.
		assertNotSame(rc, again);
		assertTrue(again.enterRemoteServerByIP("127.0.0.1"));
		again.enableKeyCombined(true);
		assertTrue(again.sendKeyAction(TREVENTACTION.TR_DOWN, TRKEYCODE.TR_KEY_BACK));
		waitFor(2);
		assertEquals("TR_KEY_BACK", last().get("keyCode"));
		again.enableKeyCombined(false);
	}
}
