/*
 * Drives the sign-in, booking, favourite and alarm-setting plugins through Bridge the way the page
 * does. It checks what reaches the database, the alarm manager and the notification manager. Each
 * test starts a fresh EPG with the default time zone set to Asia/Shanghai, so the local times
 * parsed for reminders map to the fixed instants computed by at. tearDown restores the zone.
 * Trigger times are compared sorted, so the order in which alarms were set does not matter.
 */
package com.ralsadex.epg.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.ralsadex.Bridge;
import com.ralsadex.Bridge.Call;
import com.ralsadex.tvAssist.EPG;
import com.ralsadex.tvAssist.R;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class BookingTest {
	private static final String ZONE = "Asia/Shanghai";
	private TimeZone saved;
	private EPG epg;

	@Before
	public void setUp() {
		saved = TimeZone.getDefault();
		// Reminder times are parsed in the default zone, so fixing it makes the results of at
		// agree with them on any machine.
		TimeZone.setDefault(TimeZone.getTimeZone(ZONE));
		epg = Bridge.start();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(saved);
	}

	@Test
	public void signInQueryAndSignOut() throws Exception {
		// Before any user is inserted, both plugins report no sign-in and query_user gives JSON
		// null.
		assertEquals("no logon", state());
		assertCollLogon(false);
		assertEquals(JSONObject.NULL, call("UserInfoPlugin", "query_user").nextValue());
		assertTrue(call("UserInfoPlugin", "insert_user", "ann", "pw1", "ann@x", "h1", "tok1").nextOk());
		// The second insert replaces the first, so only bob's row remains.
		assertTrue(call("UserInfoPlugin", "insert_user", "bob", "pw2", "bob@x", "h2", "tok2").nextOk());
		// After the static huanid is cleared, query_user is expected to set it again from the
		// stored row.
		EPG.huanid = null;
		JSONObject user = (JSONObject) call("UserInfoPlugin", "query_user").nextValue();
		assertEquals("{\"name\":\"bob\",\"pwd\":\"pw2\",\"mail\":\"bob@x\",\"huanid\":\"h2\",\"token\":\"tok2\"}",
				user.toString());
		assertEquals("h2", EPG.huanid);
		assertEquals("logon", state());
		assertCollLogon(true);

		// Sign-out keeps the row but empties the token, after which iflogon reports no logon.
		assertTrue(call("UserInfoPlugin", "update_user").nextOk());
		user = (JSONObject) call("UserInfoPlugin", "query_user").nextValue();
		assertEquals("", user.getString("token"));
		assertEquals("bob", user.getString("name"));
		assertEquals("no logon", state());
		assertCollLogon(false);
	}

	@Test
	public void bookQueryListRemindAndCancel() throws Exception {
		signIn("h1");
		// 00:10 with the default 30 minutes ahead: the reminder goes off the evening before
		assertTrue(call("BookProgramPlugin", "bookProgram", "w1", "2025-3-1 00:10", "CCTV-1", "News", "http://i/1.png",
				"cctv1").nextOk());
		// at takes a 1-based month, so (2025, 2, 28, 23, 40) is 28 February.
		assertEquals(Collections.singletonList(at(2025, 2, 28, 23, 40)), triggers());
		assertBookState("hasbook", "w1", "2025-3-1 00:10");
		// The same id at another time is a different bookinfo key, so it counts as not booked.
		assertBookState("no book", "w1", "2025-3-1 00:20");
		JSONArray rows = books();
		assertEquals(1, rows.length());
		// The stored id comes back as wiki_ID, and huanid is not among the returned columns.
		assertEquals("{\"wiki_ID\":\"w1\",\"time\":\"2025-3-1 00:10\",\"title\":\"CCTV-1\",\"name\":\"News\","
				+ "\"imageurl\":\"http:\\/\\/i\\/1.png\",\"channelcode\":\"cctv1\"}", rows.get(0).toString());

		// the reminder fires: its notification shows
		alarms().get(0).operation.send();
		// The reminder's broadcast is delivered on the main looper, which must be idled before the
		// notification exists.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotified("CCTV-1 News", "2025-3-1 00:10");

		// another user sees none of it
		signIn("h2");
		// Bookings are filtered by the signed-in huanid.
		assertEquals(0, books().length());
		assertBookState("no book", "w1", "2025-3-1 00:10");
		signIn("h1");

		assertTrue(call("BookProgramPlugin", "cancelBook", "w1", "2025-3-1 00:10").nextOk());
		assertEquals(0, alarms().size());
		assertEquals(0, books().length());
		// Cancelling a booking that is already gone gives ERROR status.
		assertEquals(PluginResult.Status.ERROR.ordinal(),
				call("BookProgramPlugin", "cancelBook", "w1", "2025-3-1 00:10").next().getStatus());

		Object[] show = { "w2", "2025-3-2 20:00", "CCTV-5", "Match", "http://i/2.png" };
		assertTrue(call("BookProgramPlugin", "setReminder", show).nextOk());
		// setReminder and cancelReminder take the same arguments; 20:00 minus 30 minutes gives
		// 19:30.
		assertEquals(Collections.singletonList(at(2025, 3, 2, 19, 30)), triggers());
		assertTrue(call("BookProgramPlugin", "cancelReminder", show).nextOk());
		assertEquals(0, alarms().size());

		// alarm switch off: booked, no reminder
		call("SetupAlarmPlugin", "setSetupAlarmInfo", false, 30);
		assertTrue(call("BookProgramPlugin", "bookProgram", "w3", "2025-3-3 08:00", "CCTV-2", "Talk", "", "cctv2")
				.nextOk());
		assertEquals(1, books().length());
		assertEquals(0, alarms().size());
	}

	@Test
	public void collectQueryListAndCancel() throws Exception {
		signIn("h1");
		assertTrue(call("CollProgramPlugin", "collProgram", "c1", "2025-3-1 20:00", "Drama", "http://i/c.png", "12")
				.nextOk());
		assertEquals("hasbook", collState("c1", "2025-3-1 20:00"));
		JSONArray rows = (JSONArray) call("CollProgramPlugin", "getDataSetByhuanid").nextValue();
		assertEquals("[{\"id\":\"c1\",\"time\":\"2025-3-1 20:00\",\"name\":\"Drama\","
				+ "\"imageurl\":\"http:\\/\\/i\\/c.png\",\"episode\":\"12\"}]", rows.toString());
		signIn("h2");
		assertEquals("no coll", collState("c1", "2025-3-1 20:00"));
		assertEquals(0, ((JSONArray) call("CollProgramPlugin", "getDataSetByhuanid").nextValue()).length());
		signIn("h1");
		assertTrue(call("CollProgramPlugin", "cancelColl", "c1", "2025-3-1 20:00").nextOk());
		assertEquals("no coll", collState("c1", "2025-3-1 20:00"));
	}

	@Test
	public void alarmSettingsCloseOpenAndUpdateReminders() throws Exception {
		// The settings start with reminders on and 30 minutes ahead.
		assertEquals("{\"onoff\":true,\"aheadTime\":30}", call("SetupAlarmPlugin", "getSetupAlarmInfo").nextValue()
				.toString());
		call("SetupAlarmPlugin", "setSetupAlarmInfo", true, 15);
		assertEquals("{\"onoff\":true,\"aheadTime\":15}", call("SetupAlarmPlugin", "getSetupAlarmInfo").nextValue()
				.toString());

		signIn("h1");
		call("BookProgramPlugin", "bookProgram", "w1", "2025-3-1 00:10", "CCTV-1", "News", "", "cctv1").next();
		call("BookProgramPlugin", "bookProgram", "w2", "2025-1-31 20:00", "CCTV-5", "Match", "", "cctv5").next();
		List<Long> booked = triggers();
		// With aheadTime 15, 20:00 gives 19:45 and 00:10 gives 23:55 the day before.
		assertEquals(sorted(at(2025, 1, 31, 19, 45), at(2025, 2, 28, 23, 55)), booked);
		JSONArray rows = books();

		// close and open take the rows that getDataSetByhuanid returned, and opening restores the
		// same trigger times.
		call("SetupAlarmPlugin", "closeBookReminder", rows);
		assertEquals(0, alarms().size());
		call("SetupAlarmPlugin", "openBookReminder", rows);
		assertEquals(booked, triggers());
		// Changing to 10 minutes moves both alarms, to 19:50 and to 00:00 on 1 March.
		call("SetupAlarmPlugin", "updateBookReminder", rows, 10);
		assertEquals(sorted(at(2025, 1, 31, 19, 50), at(2025, 3, 1, 0, 0)), triggers());

		// what an updated reminder shows is what the booking's showed
		for (ScheduledAlarm alarm : alarms()) {
			// Only the 00:10 booking's alarm fires, so exactly one notification is expected.
			if (alarm.getTriggerAtMs() == at(2025, 3, 1, 0, 0)) {
				alarm.operation.send();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNotified("CCTV-1 News", "2025-3-1 00:10");
	}

	private Call call(String service, String action, Object... args) {
		return Bridge.call(epg, service, action, args);
	}

	private void signIn(String huanid) throws Exception {
		// Inserting a user signs that user in; every user here gets the same password, mail and
		// token, and only the huanid varies.
		call("UserInfoPlugin", "insert_user", "u" + huanid, "pw", "m@x", huanid, "tok").next();
		assertEquals("logon", state());
	}

	private String state() throws Exception {
		// iflogon answers with an object whose logonstate is "logon" or "no logon".
		return ((JSONObject) call("BookProgramPlugin", "iflogon").nextValue()).getString("logonstate");
	}

	private void assertCollLogon(boolean logon) {
		Call c = call("CollProgramPlugin", "iflogon");
		PluginResult r = c.next();
		// CollProgramPlugin signals sign-in by status: OK when signed in, otherwise a non-OK
		// result whose message is the string "no logon".
		assertEquals(logon, r.getStatus() == PluginResult.Status.OK.ordinal());
		if (!logon) {
			assertEquals("no logon", c.value(r));
		}
	}

	private void assertBookState(String state, String id, String time) throws Exception {
		// The third argument is echoed back as bookindex.
		JSONObject msg = (JSONObject) call("BookProgramPlugin", "queryBookState", id, time, "7").nextValue();
		assertEquals(state, msg.getString("bookState"));
		assertEquals("7", msg.getString("bookindex"));
	}

	private String collState(String id, String time) throws Exception {
		return ((JSONObject) call("CollProgramPlugin", "queryCollState", id, time).nextValue()).getString("collState");
	}

	private JSONArray books() {
		Call c = call("BookProgramPlugin", "getDataSetByhuanid");
		return (JSONArray) c.nextValue();
	}

	private void assertNotified(String programme, String playTime) {
		Context ctx = epg.getApplicationContext();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// Exactly one notification is expected, so firing a second reminder in the same test would
		// fail this check.
		assertEquals(1, all.size());
		Notification n = all.get(0);
		assertEquals(R.drawable.notify, n.getSmallIcon().getResId());
		assertEquals(ctx.getString(R.string.notifytitle), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The text must match ReminderReceiver's format: title, space, name, space, the label,
		// then the time.
		assertEquals(programme + " " + ctx.getString(R.string.playtime) + playTime,
				n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) epg.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private List<Long> triggers() {
		List<Long> t = new ArrayList<Long>();
		for (ScheduledAlarm a : alarms()) {
			t.add(a.getTriggerAtMs());
		}
		Collections.sort(t);
		return t;
	}

	private static List<Long> sorted(Long... t) {
		List<Long> l = new ArrayList<Long>(java.util.Arrays.asList(t));
		Collections.sort(l);
		return l;
	}

	private static long at(int y, int mo, int d, int h, int mi) {
		// Converts local time in Asia/Shanghai to epoch milliseconds, the same instant the app
		// computes from the default zone set in setUp.
		return LocalDateTime.of(y, mo, d, h, mi).atZone(ZoneId.of(ZONE)).toInstant().toEpochMilli();
	}
}
