/*
 * Restores the music stream volume from the int carried under INTENT_EXTRA_MUSIC_VOLUME, then
 * clears the sleep-timer notification through SetTimeDialog.
 */
package com.melrarex.music.SleepTimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class SetVolumeBackReceiver extends BroadcastReceiver{
	public static final String INTENT_EXTRA_MUSIC_VOLUME = "musicVolume";
	@Override
	public void onReceive(Context context, Intent intent) {
		// Get volume from intent extra
		int oldVolume = intent.getExtras().getInt(INTENT_EXTRA_MUSIC_VOLUME);
		// Set stream volume
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Flags of 0 apply the level silently, with no volume panel or sound, and a missing extra
		// reads as 0, which mutes the stream.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
		// Stop notification
		SetTimeDialog.stopNotification(context);
	}

}
