/*
 * Boots a scripted phone and plays a person's steps through Settings, then checks how each setting
 * changes the playback service: Last.fm sign-in and scrobbling, shake to skip, wave control, the
 * sleep timer and Facebook sharing. Each test boots the device before it and shuts it down after.
 * Where a test needs a known state, it reads or writes preferences directly. Sensor readings go
 * through sense, which sends one event to the registered listeners and settles the device before
 * the next assertion.
 */
package com.melrarex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;

import com.melrarex.music.simplelastfmapi.SimpleLastFmAPI;
import com.melrarex.phone.Device;
import com.melrarex.phone.LastFm;
import com.melrarex.phone.PhoneContextImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.io.PrintStream;

/** Settings and the service features they switch, used from the phone as a person would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContextImpl.class)
public class SettingsFeaturesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        StandIns.pastFirstRun();
        // The device's step log goes to a stream that discards it.
        Device.boot(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void shutDown() throws Exception {
        Device.shutdown();
    }

    /**
     * Each string is one step of the device's script, run in the order given.
     */
    private static void steps(String... steps) {
        for (String step : steps)
            Device.step(step);
    }

    private static MediaPlaybackService service() {
        return PhoneContextImpl.service(MediaPlaybackService.class);
    }

    private static String playing() {
        // Reads the track name from the foreground activity, so it works only while the player is
        // in front.
        return ((android.widget.TextView) Device.foreground().findViewById(R.id.trackname)).getText().toString();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    @Test
    public void lastFmLoginFailsWithAWrongPasswordAndSucceedsWithTheRightOne() {
        // The first attempt uses a wrong password and must end in the auth_failure toast; the
        // second reopens the dialog with the right password.
        steps("key menu", "tap Settings", "tap Last.fm account", "type username listener", "type password wrong",
                "tap OK", "wait 2");
        assertEquals(app.getString(R.string.auth_failure), ShadowToast.getTextOfLatestToast());
        steps("tap Last.fm account", "type username listener", "type password secret", "tap OK", "wait 2");
        assertEquals(app.getString(R.string.auth_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlayedSongIsScrobbledOnlyWhileScrobblingIsOnAndSignedIn() {
        // The token is md5 of the username followed by md5 of the password, built with
        // SimpleLastFmAPI.getMd5, so the app sees a signed-in user without a login step.
        prefs("accounts").edit().putString("LastFmUsername", "listener")
                .putString("LastFmAuthToken", SimpleLastFmAPI.getMd5("listener" + SimpleLastFmAPI.getMd5("secret"))).commit();
        int before = LastFm.scrobbles().size();
        // Eleven seconds of play while scrobbling is still off must add no scrobble.
        steps("tap Copper Sky", "wait 11");
        assertEquals("scrobbling is off", before, LastFm.scrobbles().size());
        // Once Scrobble played songs is on, playing a second song must add exactly one scrobble.
        steps("key back", "key menu", "tap Settings", "tap Scrobble played songs", "key back", "tap Glass Harbour", "wait 11", "wait 1");
        assertEquals(before + 1, LastFm.scrobbles().size());
        // Each scrobble is recorded as username, artist and title, in that order.
        String[] scrobble = LastFm.scrobbles().get(before);
        assertEquals("listener", scrobble[0]);
        assertEquals("Amira Solen", scrobble[1]);
        assertEquals("Glass Harbour", scrobble[2]);

        // An empty username counts as signed out even though the token stays stored.
        prefs("accounts").edit().putString("LastFmUsername", "").commit();
        // Opening the account dialog and cancelling leaves the empty username, so the third song
        // adds nothing.
        steps("key menu", "tap Settings", "tap Last.fm account", "tap Cancel", "key back", "tap Tidewater", "wait 11", "wait 1");
        assertEquals("signed out", before + 1, LastFm.scrobbles().size());
    }

    @Test
    public void aShakeSkipsOnceAtTheChosenSensitivity() {
        steps("key menu", "tap Settings", "tap Shake sensitivity", "tap Low");
        assertEquals("the value just picked reaches the service", "2.5",
                prefs("general").getString("pref_music_shake_sensitivity", null));
        // The scripted shake skips from Copper Sky to the next song, Glass Harbour.
        steps("tap Shake to skip", "tap OK", "key back", "tap Copper Sky", "sensor shake");
        assertEquals("Glass Harbour", playing());
        Device.step("wait 2");
        // 2.2 times gravity on z is below the 2.5 stored for Low, so the song stays; 2.7 times
        // gravity is above it and skips once more.
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 2.2f * SensorManager.GRAVITY_EARTH); // weaker than "Low" asks
        assertEquals("Glass Harbour", playing());
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 2.7f * SensorManager.GRAVITY_EARTH);
        assertEquals("Lantern Light", playing());
    }

    private static void sense(int type, float x, float y, float z) {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // SensorEvent has no public constructor, so it is built by reflection with 3 as its value
        // count, giving the three slots filled below.
        SensorEvent event = ReflectionHelpers.callConstructor(SensorEvent.class, ReflectionHelpers.ClassParameter.from(int.class, 3));
        event.sensor = sm.getDefaultSensor(type);
        event.values[0] = x;
        event.values[1] = y;
        event.values[2] = z;
        // The event goes to every listener registered for that sensor, and settle lets the device
        // react before the caller asserts.
        shadowOf(sm).sendSensorEventToListeners(event, event.sensor);
        Device.settle();
    }

    @Test
    public void aWavePlaysAndPausesButNotWhileThePhoneIsTilted() {
        steps("key menu", "tap Settings", "tap Wave control", "tap OK", "key back", "tap Copper Sky", "sensor wave");
        // The first wave pauses the song and the second resumes it.
        assertFalse(service().isPlaying());
        Device.step("sensor wave");
        assertTrue(service().isPlaying());
        // tilted: the wave is not taken
        sense(Sensor.TYPE_ACCELEROMETER, 6f, 0f, 7f);
        sense(Sensor.TYPE_PROXIMITY, 0f, 0f, 0f);
        Device.step("wait 1");
        sense(Sensor.TYPE_PROXIMITY, 5f, 0f, 0f);
        assertTrue(service().isPlaying());
    }

    @Test
    public void theSleepTimerCountsDownAndPausesTheMusic() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume is set to 7 so the test can check that this value is restored after the timer
        // ends.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        steps("tap Copper Sky", "key back", "key menu", "tap Settings", "tap Sleep timer", "type minutes 2", "tap Start timer",
                "wait 61");
        // 61 s into a 2-minute timer, the notice reads "1 minutes left" and music still plays; 62
        // s later, 123 s in total, the music is paused.
        assertEquals("1 minutes left", sleepTimerNotice());
        assertTrue(service().isPlaying());
        Device.step("wait 62");
        assertFalse(service().isPlaying());
        assertEquals("the volume is restored", 7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The notice is removed once the timer has fired.
        assertEquals(null, sleepTimerNotice());
    }

    /** The text of the sleep timer's notification, or null when it shows none. */
    private String sleepTimerNotice() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are matched by title, the notify_goingtosleep string under
        // "android.title", and their text is read from "android.text".
        for (android.app.Notification n : shadowOf(nm).getAllNotifications())
            if (app.getString(R.string.notify_goingtosleep).equals(n.extras.getString("android.title")))
                return n.extras.getString("android.text");
        return null;
    }

    @Test
    public void theSleepTimerCanBeCancelled() {
        steps("key menu", "tap Settings", "tap Sleep timer", "type minutes 5", "tap Start timer", "tap Sleep timer",
                "tap Cancel timer");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancelling leaves no scheduled alarm and no notice.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(null, sleepTimerNotice());
    }

    @Test
    public void sharingLogsInToFacebookAndPostsTheSong() {
        // A fresh Facebook object is put in the static ShareConnector.facebook, and its last post
        // is what the test checks.
        ShareConnector.facebook = new com.facebook.android.Facebook("test");
        steps("tap Copper Sky", "tap Share on Facebook", "wait 1");
        assertTrue(ShareConnector.facebook.isSessionValid());
        assertEquals("POST me/feed: Listening to Copper Sky by Brass Orchard",
                ShareConnector.facebook.posts().get(ShareConnector.facebook.posts().size() - 1));
        // After posting, the player is still the foreground activity.
        assertEquals(MediaPlaybackActivity.class, Device.foreground().getClass());
    }
}
