package com.ralsadex.epg.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Schedules and cancels programme reminders. A reminder is an alarm whose request code is its id;
 * when it fires, ReminderReceiver shows what the intent carries.
 */
public class ReminderSetting {
	private Context context;

	public ReminderSetting(Context context) {
		this.context = context;
	}

	/** Sets the reminder id at the local time date ("yyyy-MM-dd") time ("HH:mm"). */
	public void setReminder(String date, String time, int id, String title, String name,
			String playTime, String extra) {
		long at;
		try {
			at = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date + " " + time).getTime();
		} catch (ParseException e) {
			Log.i("EpgPlugin", "bad reminder time " + date + " " + time);
			return;
		}
		Intent intent = new Intent(context, ReminderReceiver.class);
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.putExtra("name", name);
		intent.putExtra("playTime", playTime);
		intent.putExtra("extra", extra);
		PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager().set(AlarmManager.RTC_WAKEUP, at, pi);
	}

	public void cancelReminder(int id) {
		PendingIntent pi = PendingIntent.getBroadcast(context, id, new Intent(context, ReminderReceiver.class),
				PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			alarmManager().cancel(pi);
			pi.cancel();
		}
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
