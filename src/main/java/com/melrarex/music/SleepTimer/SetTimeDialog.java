/*
 * Shows the minutes field, prefilled from the saved value. Start ignores non-numbers and values
 * below 1; otherwise it saves the value, arms the alarm that carries the minutes to
 * StopMusicReceiver, posts the countdown notification and closes. Cancel cancels the alarm through
 * a matching PendingIntent, removes the notification and closes. The static notification helpers
 * share NOTIFICATION_ID, so every update replaces the one notification and stopNotification
 * removes it.
 */
package com.melrarex.music.SleepTimer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melrarex.music.MusicSettings;
import com.melrarex.music.R;

/**
 * Sleep timer: the user picks the minutes after which the music stops. The first alarm fires a
 * minute ahead; StopMusicReceiver then counts down one minute per alarm. The screen can also
 * cancel a running timer.
 */
public class SetTimeDialog extends Activity {

	/**
	 * One id for every sleep-timer notification, so each notify replaces the last one instead of
	 * adding another.
	 */
	private static final int NOTIFICATION_ID = 7;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.set_time_dialog);
		setTitle(R.string.pref_sleeptimer);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final EditText minutes = (EditText) findViewById(R.id.minutes);
		// Falls back to 30 minutes when nothing has been saved yet.
		minutes.setText(Integer.toString(prefs.getInt(MusicSettings.PREFS_MINUTES, 30)));
		findViewById(R.id.start_timer).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int stopMinutes;
				try {
					stopMinutes = Integer.parseInt(minutes.getText().toString().trim());
				} catch (NumberFormatException e) {
					// Non-numeric input makes the button do nothing and keeps the screen open.
					return;
				}
				if (stopMinutes < 1)
					return;
				// commit writes the value synchronously, and it becomes the prefilled default next
				// time.
				prefs.edit().putInt(MusicSettings.PREFS_MINUTES, stopMinutes).commit();
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				// RTC_WAKEUP is set on wall-clock time and wakes the device if it is asleep. 60 *
				// 1000 ms is one minute ahead.
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000,
						stopIntent(SetTimeDialog.this, stopMinutes));
				setNotificationMinutes(SetTimeDialog.this, Integer.toString(stopMinutes));
				finish();
			}
		});
		findViewById(R.id.cancel_timer).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				// PendingIntent matching ignores extras, so this intent with 0 minutes still
				// matches and cancels the armed one.
				am.cancel(stopIntent(SetTimeDialog.this, 0));
				stopNotification(SetTimeDialog.this);
				Toast.makeText(SetTimeDialog.this, R.string.sleep_cancelled, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	/** The alarm's intent; request code 0, as StopMusicReceiver re-arms it, so one cancel ends the timer. */
	private static PendingIntent stopIntent(Context context, int stopMinutes) {
		Intent intent = new Intent(context, StopMusicReceiver.class);
		intent.putExtra("stopMinutes", stopMinutes);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so each
		// re-armed alarm carries the current minute count.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@SuppressWarnings("deprecation")
	public static void setNotification(Context context, String title, String text) {
		// getNotification is the deprecated form of build, hence the suppression. Tapping the
		// notification reopens this screen, where the timer can be cancelled.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, SetTimeDialog.class), 0))
				.getNotification();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}

	public static void setNotificationMinutes(Context context, String minutes) {
		// Fills the minutes text into the sleep_minutes_left string.
		setNotification(context, context.getString(R.string.notify_goingtosleep),
				context.getString(R.string.sleep_minutes_left, minutes));
	}

	public static void stopNotification(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}
}
