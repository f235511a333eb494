/*
 * Counts a sleep timer down by one minute per broadcast. Each time it is received, it decrements
 * the minutes extra. While time remains, it updates the notification and schedules itself again
 * about sixty seconds later. At zero, it posts the going-to-sleep notification and starts
 * StopMusicService.
 */
package com.melrarex.music.SleepTimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrarex.music.R;

import java.util.Calendar;

public class StopMusicReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int stopMinutes = intent.getExtras().getInt("stopMinutes");

		stopMinutes--;

		// A value of 1 becomes 0 and stops the music now, and a missing extra reads as 0, becomes
		// -1 and also stops.
		if (stopMinutes > 0) {
			postPoneStopMusic(context, stopMinutes);
		} else {
			SetTimeDialog.setNotification(
					context,
					context.getResources().getString(R.string.notify_goingtosleep),
					context.getResources().getString(R.string.notify_goingtosleep2));
			Intent i = new Intent(context, StopMusicService.class);
			context.startService(i);
		}
	}

	private void playSound(Context context) {
	}

	private void postPoneStopMusic(Context context, int stopMinutes) {
		SetTimeDialog.setNotificationMinutes(context, Integer.toString(stopMinutes));

		//StopMusicReceiver intent
		Intent stopIntent = new Intent(context, StopMusicReceiver.class);
		stopIntent.putExtra("stopMinutes", stopMinutes);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so the new minutes
		// replace the old extra and the alarm set below replaces any pending one.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		// Add next interval of one minute
		calendar.add(Calendar.SECOND, (5 * 12));

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}
}
