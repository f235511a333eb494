package com.melrarex.music.youtube;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.melrarex.music.R;
import com.melrarex.utils.LavaUtils;

/**
 * Plays the YouTube video named by the data URI "ytv://<video id>": asks YouTube's video info
 * for the video's streams, then plays the first MPEG-4 or 3GPP one in a VideoView. With
 * "pref_shake_for_video" on ("general" preferences), a shake ends the video.
 */
public class OpenYouTubePlayerActivity extends Activity {

    static final String VIDEO_INFO_URL = "http://www.youtube.com/get_video_info?video_id=";

    private VideoView mVideoView;
    private TextView mStatus;
    private Thread mFinder;
    private float mShakeThreshold;

    private final SensorEventListener mShakeListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0], y = event.values[1], z = event.values[2];
            double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
            if (g >= mShakeThreshold)
                finish();
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        FrameLayout root = new FrameLayout(this);
        mVideoView = new VideoView(this);
        root.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mStatus = new TextView(this);
        mStatus.setText(R.string.youtube_finding_video);
        root.addView(mStatus, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        Uri data = getIntent().getData();
        final String vid = data == null ? null : data.getHost();
        if (vid == null || vid.isEmpty()) {
            fail();
            return;
        }
        mFinder = new Thread(new Runnable() {
            public void run() {
                final String url = findStreamUrl(vid);
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isFinishing())
                            return;
                        if (url == null)
                            fail();
                        else
                            play(url);
                    }
                });
            }
        });
        mFinder.setDaemon(true);
        mFinder.start();
    }

    private void play(String url) {
        mStatus.setText(R.string.youtube_playing_video);
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        mVideoView.setVideoURI(Uri.parse(url));
        mVideoView.requestFocus();
        mVideoView.start();
    }

    private void fail() {
        Toast.makeText(this, R.string.youtube_no_video, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * The URL of the video's first MPEG-4 or 3GPP stream, from the url_encoded_fmt_stream_map of
     * its video info (comma-separated streams, each form-encoded with url and type); null if none.
     */
    static String findStreamUrl(String vid) {
        String info = LavaUtils.downloadFileFromInternet(VIDEO_INFO_URL + Uri.encode(vid));
        if (info == null)
            return null;
        Uri form = Uri.parse("?" + info);
        if (!"ok".equals(form.getQueryParameter("status")))
            return null;
        String map = form.getQueryParameter("url_encoded_fmt_stream_map");
        if (map == null)
            return null;
        for (String stream : map.split(",")) {
            Uri s = Uri.parse("?" + stream);
            String type = s.getQueryParameter("type");
            String url = s.getQueryParameter("url");
            if (url != null && type != null && (type.startsWith("video/mp4") || type.startsWith("video/3gpp")))
                return url;
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences general = getSharedPreferences("general", Context.MODE_MULTI_PROCESS);
        if (general.getBoolean("pref_shake_for_video", false)) {
            mShakeThreshold = Float.parseFloat(general.getString("pref_music_shake_sensitivity", "2.0"));
            SensorManager sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null)
                sensors.registerListener(mShakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(mShakeListener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mVideoView.stopPlayback();
        super.onDestroy();
    }
}
