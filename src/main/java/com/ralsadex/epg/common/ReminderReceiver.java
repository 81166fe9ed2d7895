/*
 * Builds and posts one notification for each broadcast from the extras ReminderSetting put on the
 * alarm's intent. The title, name and playTime extras make up the text. The int id extra is the
 * notification id, so a reminder that fires again with the same id replaces its earlier
 * notification.
 */
package com.ralsadex.epg.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralsadex.tvAssist.R;

/**
 * Shows a reminder set by ReminderSetting: the channel and programme, and when it plays.
 */
public class ReminderReceiver extends BroadcastReceiver {
	private static final String CHANNEL = "reminder";

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// API 26 and later require a channel for every notification, so the channel is created
		// before the builder is made with it.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.notify),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		String text = intent.getStringExtra("title") + " " + intent.getStringExtra("name") + " "
				+ context.getString(R.string.playtime) + intent.getStringExtra("playTime");
		builder.setSmallIcon(R.drawable.notify).setContentTitle(context.getString(R.string.notifytitle))
				.setContentText(text).setAutoCancel(true);
		// A missing id extra gives notification id 0.
		nm.notify(intent.getIntExtra("id", 0), builder.build());
	}
}
