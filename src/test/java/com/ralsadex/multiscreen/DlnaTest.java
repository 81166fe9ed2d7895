/*
 * Runs the DLNA control point and the app's media server against each other over loopback. A
 * Renderer started once for the class answers SSDP searches, and MediaControl finds it and drives
 * its transport, volume and mute actions. MediaServer shares temporary folders, which the control
 * point browses and plays on that renderer. The control point, the renderer and the event log are
 * static and shared by all tests, and discovery clears the device list, so each test calls find
 * first to wait until the device it needs is known again. Evented variables arrive on the
 * listener's thread as name=value strings, and await polls the log for them.
 */
package com.ralsadex.multiscreen;

import static com.ralsadex.multiscreen.mediacontrol.MediaControl.*;
import static org.junit.Assert.*;

import com.ralsadex.multiscreen.mediacontrol.ControlListener;
import com.ralsadex.multiscreen.mediacontrol.MediaControl;
import com.ralsadex.multiscreen.mediacontrol.MediaDevice;
import com.ralsadex.multiscreen.mediacontrol.MediaServerItem;
import com.ralsadex.multiscreen.mediarenderer.DidlItemInfo;
import com.ralsadex.multiscreen.mediaserver.MediaServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Device;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.tv.Renderer;

// The multiscreen SDK needs no Android class: plain JUnit, on the TV stand-in's renderer and the
// app's own MediaServer, bound to 127.0.0.1 in the tests' network namespace.
public class DlnaTest {
	/**
	 * Lives for the whole class, so each test gives its folders names no other test uses; JUnit's
	 * newFolder throws on a name that already exists.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final TimeZone zone = TimeZone.getDefault(); // playback() sets the JVM's zone
	/**
	 * Copy-on-write because the listener appends from the event thread while the test thread reads
	 * contains and size.
	 */
	private static final List<String> states = new CopyOnWriteArrayList<String>();
	private static Renderer tv;
	private static MediaControl mc;

	@BeforeClass
	public static void start() {
		// Set before any renderer or control point exists, so all of them announce and listen on
		// loopback only; the tests' IP assertions expect 127.0.0.1.
		HostInterface.setInterface("127.0.0.1");
		tv = new Renderer("Living Room TV");
		tv.start();
		// Additions and removals are ignored, since find polls getDeviceIpAddr instead; each event
		// is logged in the exact form await matches, such as "TransportState=PAUSED_PLAYBACK".
		mc = new MediaControl(new ControlListener() {
			public void onDeviceAdded(Device dev) {
			}

			public void onDeviceRemoved(Device dev) {
			}

			public void onEventNotifyReceived(String uuid, long seq, String varName, String value) {
				states.add(varName + "=" + value);
			}
		});
		// A false result fails the class setup before any test runs.
		assertTrue(mc.startController());
	}

	@AfterClass
	public static void stop() {
		mc.stopController();
		tv.stop();
		// browseAndPlayFromServer leaves the server singleton running, so it is stopped here.
		MediaServer.getInstance().stop();
		TimeZone.setDefault(zone);
	}

	/** Waits until the control point knows udn, searching again now and then. */
	private static void find(String udn) throws InterruptedException {
		// Polls every 100 ms for up to 150 rounds (about 15 s), and searches again when i is 0,
		// 30, 60, 90 and 120, about every 3 s. It ends as soon as the device has an address.
		for (int i = 0; i < 150 && mc.getDeviceIpAddr(udn) == null; i++) {
			if (i % 30 == 0)
				mc.search();
			Thread.sleep(100);
		}
		assertNotNull(mc.getDeviceIpAddr(udn));
	}

	/**
	 * Up to 50 rounds of 100 ms, about 5 s. The whole log is checked, so a state logged earlier
	 * also counts; playback clears the log for that reason.
	 */
	private static void await(String state) throws InterruptedException {
		for (int i = 0; i < 50 && !states.contains(state); i++)
			Thread.sleep(100);
		assertTrue(states + " lacks " + state, states.contains(state));
	}

	/**
	 * Reads the whole body, so the tests can compare the renderer's URI target byte for byte with
	 * the file written.
	 */
	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Returns the first item whose name matches exactly; fail throws, so the final return is never
	 * reached.
	 */
	private static MediaServerItem named(List<MediaServerItem> list, String name) {
		for (MediaServerItem item : list)
			if (name.equals(item.getName()))
				return item;
		fail(list + " lacks " + name);
		return null;
	}

	@Test
	public void discovery() throws Exception {
		Renderer second = new Renderer("Bedroom TV");
		second.start();
		find(tv.udn);
		find(second.udn);
		// Each get mode must give the same answer for the first renderer. dev ends as the last
		// entry with that udn, or null, in which case the next line throws and fails the test.
		for (DEVICE_GET_MODE mode : DEVICE_GET_MODE.values()) {
			ArrayList<MediaDevice> list = mc.getAllDeviceByDeviceType(DEVICETYPE_MEDIARENDER, mode);
			MediaDevice dev = null;
			for (MediaDevice d : list)
				dev = tv.udn.equals(d.getUdn()) ? d : dev;
			assertEquals("Living Room TV", dev.getName());
			assertEquals(DEVICETYPE_MEDIARENDER, dev.getType());
			assertEquals("127.0.0.1", dev.getIp());
		}
		assertEquals("TV stand-in", mc.getDeviceDescriptionInfo(tv.udn, "manufacturer"));
		// An unknown udn yields an empty string, not null, while getDeviceIpAddr gives null.
		assertEquals("", mc.getDeviceDescriptionInfo("uuid:none", "manufacturer"));
		assertEquals("127.0.0.1", mc.getDeviceIpAddr(second.udn));
		assertNull(mc.getDeviceIpAddr("uuid:none"));
		assertTrue(mc.isDeviceOnline(tv.udn));
		assertFalse(mc.isDeviceOnline("uuid:none"));

		Thread.sleep(3500); // the answers to the searches above are in (MX 3 s)
		mc.removeDevice(second.udn); // forgotten, then found again by the search that follows
		assertNull(mc.getDeviceIpAddr(second.udn));
		assertNotNull(mc.getDeviceIpAddr(tv.udn));
		// clearDeviceList drops every device, and LIST mode then returns null rather than an empty
		// list.
		mc.clearDeviceList();
		assertNull(mc.getDeviceIpAddr(tv.udn));
		assertNull(mc.getAllDeviceByDeviceType(DEVICETYPE_MEDIARENDER, DEVICE_GET_MODE.LIST));
		find(second.udn);
		// The assertion expects the second renderer to count as offline as soon as stop returns.
		second.stop();
		assertFalse(mc.isDeviceOnline(second.udn));
		// The first renderer was dropped by clearDeviceList, so it has to be found again.
		find(tv.udn);
	}

	@Test
	public void playback() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai")); // times are durations, not zoned
		find(tv.udn);
		String udn = tv.udn;
		URL clip = new URL("http://127.0.0.1:1/clip.mp4");
		assertEquals(OPERATION_OK, mc.play(udn, clip, VIDEO_TYPE));
		assertEquals(clip.toString(), tv.uri);
		// play builds DIDL-Lite metadata from the type: a videoItem class and a res element whose
		// protocolInfo names video/mp4 with DLNA.ORG_OP=01.
		assertTrue(tv.metaData, tv.metaData.contains("object.item.videoItem")
				&& tv.metaData.contains("protocolInfo=\"http-get:*:video/mp4:DLNA.ORG_OP=01\">" + clip + "</res>"));
		assertEquals(OPERATION_STATE_PLAYING, mc.getPlayState(udn));

		ArrayList<DidlItemInfo> list = new ArrayList<DidlItemInfo>(Arrays.asList(
				new DidlItemInfo("http://127.0.0.1:1/a.mp3", AUDIO_TYPE, "http-get:*:audio/mpeg:*"),
				new DidlItemInfo("http://127.0.0.1:1/b.mp3", AUDIO_TYPE, "http-get:*:audio/mpeg:*")));
		// The renderer gets the URI of the first item, but the metadata it gets names the second
		// item too.
		assertEquals(OPERATION_OK, mc.play(udn, list));
		assertEquals("http://127.0.0.1:1/a.mp3", tv.uri); // the first resource plays
		assertTrue(tv.metaData, tv.metaData.contains("b.mp3") && tv.metaData.contains(AUDIO_TYPE));
		assertEquals("PLAYING", tv.transportState);

		// Subscribing before the pause ensures the change to PAUSED_PLAYBACK comes back as an
		// event.
		assertTrue(mc.subscribeRenderer(udn));
		assertEquals(OPERATION_OK, mc.pause(udn));
		await("TransportState=PAUSED_PLAYBACK");
		states.clear(); // the state at subscribing came first
		assertEquals(OPERATION_STATE_PAUSED_PLAYBACK, mc.getPlayState(udn));
		assertEquals("Play,Stop,Seek", mc.getCurrentTransportActions(udn));
		// Pausing while already paused is refused with the pause error code.
		assertEquals(OPERATION_ACTION_PAUSE_ERROR, mc.pause(udn));
		// 3723500 ms is 1 h 2 min 3.5 s. The renderer keeps whole seconds, "01:02:03", so the
		// position read back is 3723000 ms and the half second is gone.
		assertEquals(OPERATION_OK, mc.seek(udn, 3723500));
		assertEquals("01:02:03", tv.getRelTime());
		assertEquals(3723000, mc.getCurPlayPosition(udn));
		// With no duration known for this item, the result is 0 rather than an error code.
		assertEquals(0, mc.getMediaDuration(udn));
		// The offset set at the start was in force for the time checks above, so they passed under
		// a zone that is not UTC.
		assertEquals("Asia/Shanghai", TimeZone.getDefault().getID());
		assertEquals(OPERATION_OK, mc.play(udn));
		await("TransportState=PLAYING");
		mc.unSubscribeRenderer(udn);
		// After unsubscribing, the stop below must add no event; the count taken here is compared
		// again after waiting 1 s.
		int events = states.size();
		assertEquals(OPERATION_OK, mc.stop(udn));
		assertEquals(OPERATION_STATE_STOPPED, mc.getPlayState(udn));
		assertEquals(0, mc.getCurPlayPosition(udn));
		Thread.sleep(1000);
		assertEquals(events, states.size());
		assertEquals(OPERATION_STATUS_OK, mc.getPlayStatus(udn));
		HashMap<String, String> info = mc.getMediaInfo(udn);
		assertEquals("http://127.0.0.1:1/a.mp3", info.get("CurrentURI"));
		// The list play above leaves one track and the first item's URI as the current media.
		assertEquals("1", info.get("NrTracks"));
		assertTrue(Arrays.asList(mc.getSupportMediaType(udn)).containsAll(Arrays.asList("video/mp4", "audio/mpeg")));

		assertEquals(OPERATION_OK, mc.setVolume(udn, 35));
		assertEquals(35, mc.getVolume(udn));
		// A negative volume is clamped to 0 and accepted, while 101 is rejected.
		assertEquals(OPERATION_OK, mc.setVolume(udn, -5));
		assertEquals(0, mc.getVolume(udn));
		assertEquals(OPERATION_ACTION_SETVOLUME_ERROR, mc.setVolume(udn, 101));
		assertEquals(OPERATION_OK, mc.setMute(udn, true));
		// Mute reads back as 1 or 0, not as a boolean.
		assertEquals(1, mc.getMute(udn));
		assertEquals(OPERATION_OK, mc.setMute(udn, false));
		assertEquals(0, mc.getMute(udn));

		String none = "uuid:none";
		// Calls on an unknown udn each return their own error code, none of them throwing:
		// NO_DEVICE for play with a URL or a list and for stop, PLAY_ERROR for plain play, and
		// NO_SERVICE for the six calls below.
		assertEquals(OPERATION_UPNP_NO_DEVICE, mc.play(none, clip, VIDEO_TYPE));
		assertEquals(OPERATION_UPNP_NO_DEVICE, mc.play(none, list));
		assertEquals(OPERATION_UPNP_NO_DEVICE, mc.stop(none));
		assertEquals(OPERATION_ACTION_PLAY_ERROR, mc.play(none));
		// A null media type on a known device is an argument error.
		assertEquals(OPERATION_INPUT_ARG_ERROR, mc.play(udn, clip, null));
		// The array is filled before the loop, so all six calls run before the first assertion.
		for (int code : new int[] { mc.pause(none), mc.seek(none, 0), mc.setVolume(none, 1), mc.getVolume(none),
				mc.setMute(none, true), mc.getMute(none) })
			assertEquals(OPERATION_UPNP_NO_SERVICE, code);
		assertEquals(OPERATION_ACTION_GETPOSITIONINFO_ERROR, mc.getCurPlayPosition(none));
		assertEquals(OPERATION_ACTION_GETTRANSPORTINFO_ERROR, mc.getPlayState(none));
		assertNull(mc.getMediaInfo(none));
		assertNull(mc.getSupportMediaType(none));
	}

	@Test
	public void mediaServer() throws Exception {
		// getInstance returns the same object each time; start gives false while the server is
		// already running.
		MediaServer server = MediaServer.getInstance();
		assertSame(server, MediaServer.getInstance());
		assertTrue(server.getUdn().startsWith("uuid:"));
		server.start();
		assertTrue(server.isRunning());
		assertFalse(server.start());
		assertTrue(server.setServerName("Phone"));
		assertFalse(server.setServerName(null));
		server.setEquipmentID("EQ-7");
		assertEquals("EQ-7", server.getEquipmentID());
		assertEquals("Phone", server.getDevice().getFriendlyName());
		find(server.getUdn());

		File music = tmp.newFolder("music"), photos = tmp.newFolder("photos"), films = tmp.newFolder("films");
		Files.write(new File(music, "song.mp3").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(music, "tune.mp3").toPath(), new byte[] { 4 });
		Files.write(new File(photos, "cat.jpg").toPath(), new byte[] { 5 });
		Files.write(new File(films, "clip.mp4").toPath(), new byte[] { 6 });
		// A second add of the same folder, or a file path, returns false.
		assertTrue(server.addPathToRoot(music.getPath()));
		assertFalse(server.addPathToRoot(music.getPath()));
		assertFalse(server.addPathToRoot(new File(music, "song.mp3").getPath()));
		assertNotNull(server.addDirPath(photos.getPath()));
		assertNull(server.addDirPath(photos.getPath()));
		// One file gives a map with one entry, keyed by the file's name.
		HashMap<String, String> films_ = server.addFilePath(films.getPath());
		assertEquals(1, films_.size());
		assertNotNull(films_.get("clip.mp4"));
		assertTrue(server.getRootPathList().containsAll(Arrays.asList(music.getPath(), photos.getPath(), films.getPath())));

		// A folder path lists its two files; a file path lists just that file; a missing path
		// gives null.
		assertEquals(2, server.getLocalItemList(music.getPath()).size());
		List<MediaServerItem> one = server.getLocalItemList(new File(music, "tune.mp3").getPath());
		assertEquals("tune.mp3", one.get(0).getName());
		assertEquals(1, one.size());
		assertNull(server.getLocalItemList(new File(music, "none.mp3").getPath()));

		// "0" is taken as the root container's id. The returned ids serve as parents below, and a
		// null or unknown parent gives null.
		String album = server.addDirectoryContent("0", "Album");
		String note = server.addFileContent(album, "note");
		assertNull(server.addDirectoryContent(null, "x"));
		assertNull(server.addFileContent("999", "x"));
		// Paths that do not exist are skipped, and only the items created are returned, each
		// tagged with the server's UDN.
		ArrayList<MediaServerItem> added = server.addFileContents(album,
				new ArrayList<String>(Arrays.asList(new File(photos, "cat.jpg").getPath(), "/no/such.jpg")));
		assertEquals(1, added.size());
		assertEquals("cat.jpg", added.get(0).getName());
		assertEquals(server.getUdn(), added.get(0).getServerUDN());
		assertNotNull(server.addFileContents(null, new ArrayList<String>(Arrays.asList(new File(films, "clip.mp4").getPath()))));
		// When no path can be added, the result is null rather than an empty list.
		assertNull(server.addFileContents(album, new ArrayList<String>(Arrays.asList("/no/such.jpg"))));
		assertEquals(MediaServerItem.FILE_TYPE.DIRECTORY, typeOf(album));
		// The album holds note and cat.jpg, so 2; once note is removed, 1.
		assertEquals(2, mc.getItemList(server.getUdn(), album).size());
		server.removeContent(note);
		assertEquals(1, mc.getItemList(server.getUdn(), album).size());

		server.removePathFromRoot(music.getPath());
		assertFalse(server.getRootPathList().contains(music.getPath()));
		// Two folders share the name "clips" under different parents, so removal must go by full
		// path.
		File north = tmp.newFolder("north", "clips"), south = tmp.newFolder("south", "clips");
		assertTrue(server.addPathToRoot(north.getPath()));
		assertTrue(server.addPathToRoot(south.getPath()));
		assertTrue(server.removePathFromRoot(south.getPath())); // only that folder of the name goes
		assertFalse(server.getRootPathList().contains(south.getPath()));
		assertTrue(server.getRootPathList().contains(north.getPath()));
		assertNotNull(named(mc.browse(server.getUdn()), "clips"));
		// Everything shared is removed, so the album no longer appears in the root.
		server.removeAllContent();
		assertNull(typeOf(album));
		// stop returns true once, then false while already stopped.
		assertTrue(server.stop());
		assertFalse(server.stop());
		assertFalse(server.isRunning());
		assertFalse(server.addPathToRoot(music.getPath())); // only while running
		// Waits up to about 5 s for the control point to drop the server after it leaves the
		// network.
		for (int i = 0; i < 50 && mc.getDeviceIpAddr(server.getUdn()) != null; i++)
			Thread.sleep(100);
		assertNull(mc.getDeviceIpAddr(server.getUdn())); // it said goodbye
	}

	/** How the server lists id in its root, or null. */
	private static MediaServerItem.FILE_TYPE typeOf(String id) {
		// Browses only the server's top level, so id must be a direct child of the root.
		for (MediaServerItem item : mc.browse(MediaServer.getInstance().getUdn()))
			if (id.equals(item.getId()))
				return item.getType();
		return null;
	}

	@Test
	public void browseAndPlayFromServer() throws Exception {
		MediaServer server = MediaServer.getInstance();
		// The return value is ignored because the server may already be running.
		server.start();
		File dir = tmp.newFolder("shared");
		byte[] clip = "not really a film".getBytes(), song = "not really a song".getBytes();
		Files.write(new File(dir, "clip.mp4").toPath(), clip);
		Files.write(new File(dir, "song.mp3").toPath(), song);
		assertTrue(server.addPathToRoot(dir.getPath()));
		String s = server.getUdn(), r = tv.udn;
		find(s);
		find(r);

		MediaServerItem shared = named(mc.browse(s), "shared");
		assertEquals(MediaServerItem.FILE_TYPE.DIRECTORY, shared.getType());
		// The shared folder lists its two files; a file's own id lists just that file.
		ArrayList<MediaServerItem> items = mc.getItemList(s, shared.getId());
		assertEquals(2, items.size());
		String clipId = named(items, "clip.mp4").getId();
		assertEquals(1, mc.getItemList(s, clipId).size());

		assertEquals(OPERATION_OK, mc.play(s, r, clipId));
		// The renderer was handed the server's URL for the file, and fetching it yields the exact
		// bytes written.
		assertArrayEquals(clip, fetch(tv.uri));
		assertEquals("PLAYING", tv.transportState);
		assertEquals(OPERATION_OK, mc.play(s, r, shared.getId())); // a folder plays its first item
		assertTrue(tv.uri.length() > 0);

		// An item built by hand from the server UDN and the id alone is enough for playLocalList.
		ArrayList<MediaServerItem> byId = new ArrayList<MediaServerItem>(Arrays.asList(new MediaServerItem(s, clipId,
				"clip.mp4", MediaServerItem.FILE_TYPE.FILE)));
		assertEquals(OPERATION_OK, mc.playLocalList(s, r, byId));
		assertArrayEquals(clip, fetch(tv.uri));

		assertEquals(OPERATION_MEDIA_ITEM_ERROR, mc.play(s, r, "no-such-id"));
		assertEquals(OPERATION_UPNP_NO_SERVICE, mc.play(s, s, clipId)); // a server plays nothing
		assertEquals(OPERATION_UPNP_NO_SERVICE, mc.pause(s));
		// An empty list is a media item error, not a success.
		assertEquals(OPERATION_MEDIA_ITEM_ERROR, mc.playLocalList(s, r, new ArrayList<MediaServerItem>()));
		// the folder shared again, by the app: its items carry their nodes
		MediaServerItem local = server.getLocalItemList(new File(dir, "song.mp3").getPath()).get(0);
		// These items come from the app's local list rather than from browsing; the renderer still
		// receives a URL that serves the song's bytes.
		assertEquals(OPERATION_OK, mc.playLocalMedia(s, r, local));
		assertArrayEquals(song, fetch(tv.uri));
		HashMap<String, String> extra = new HashMap<String, String>();
		extra.put("upnp:artist", "Nobody");
		// The extra map entries are written into the metadata as elements with the same names.
		assertEquals(OPERATION_OK, mc.playWithExtraInfo(s, r, local, extra));
		assertTrue(tv.metaData, tv.metaData.contains("<upnp:artist>Nobody</upnp:artist>"));
		assertArrayEquals(song, fetch(tv.uri));
		server.removePathFromRoot(dir.getPath());
	}
}
