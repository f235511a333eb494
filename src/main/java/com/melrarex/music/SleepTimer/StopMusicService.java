/*
 * On each start command it reads the music volume, then lowers it one level every 200 ms on a
 * Handler until it reaches zero. Only then does it ask MediaPlaybackService to pause, broadcast
 * the starting volume to SetVolumeBackReceiver and stop itself.
 */
package com.melrarex.music.SleepTimer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;

import com.melrarex.music.MediaPlaybackService;

/**
 * Ends the sleep timer: fades the music out, pauses it, and hands the volume it found to
 * SetVolumeBackReceiver, which restores it.
 */
public class StopMusicService extends Service {

	private static final int FADE_STEP_MS = 200;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Captured before fading so the level restored is the original one. From volume 10 the
		// fade takes about 2 s.
		final int oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				// Read again on every step, so a change made during the fade is followed from
				// there.
				int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (volume > 0) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume - 1, 0);
					handler.postDelayed(this, FADE_STEP_MS);
					return;
				}
				Intent pause = new Intent(StopMusicService.this, MediaPlaybackService.class);
				pause.setAction(MediaPlaybackService.SERVICECMD);
				pause.putExtra(MediaPlaybackService.CMDNAME, MediaPlaybackService.CMDPAUSE);
				// Pause is sent only once the volume is zero, so playback stops silently.
				startService(pause);
				Intent restore = new Intent(StopMusicService.this, SetVolumeBackReceiver.class);
				restore.putExtra(SetVolumeBackReceiver.INTENT_EXTRA_MUSIC_VOLUME, oldVolume);
				sendBroadcast(restore);
				stopSelf();
			}
		});
		// START_NOT_STICKY: if the process is killed mid-fade, the system does not restart the
		// service.
		return START_NOT_STICKY;
	}
}
