package com.melrarex.music;

import static com.melrarex.music.PlaybackTest.idle;
import static com.melrarex.music.PlaybackTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrarex.phone.DeviceContent;
import com.melrarex.phone.PhoneContextImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The cover flow of the player and the lock-screen player started at screen off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContextImpl.class)
public class PlayerScreensTest {

    Application app;


    @Before
    public void setUp() {
        PhoneContextImpl.reset();
        DeviceContent.install();
        app = RuntimeEnvironment.getApplication();
    }

    /** Plays the sample songs from the first, as the Songs tab does, and opens the player. */
    ActivityController<MediaPlaybackActivity> play() {
        StandIns.pastFirstRun();
        MusicBrowserActivity browser = Robolectric.setupActivity(MusicBrowserActivity.class);
        idle();
        MusicUtils.playAll(browser, new long[] { 1, 2, 3, 4, 5 }, 0);
        idle();
        ActivityController<MediaPlaybackActivity> player = Robolectric.buildActivity(MediaPlaybackActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup();
        idle();
        return player;
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void middleCoverFlipsToDetailsAndOtherTapsReachThePlayer() {
        ActivityController<MediaPlaybackActivity> controller = play();
        MediaPlaybackActivity player = controller.get();
        View flow = player.findViewById(R.id.coverflow);
        assertTrue(flow.getWidth() > 0);
        ViewGroup details = (ViewGroup) player.findViewById(R.id.coverflow_customview);
        assertEquals(View.INVISIBLE, details.getVisibility());

        tap(flow, flow.getWidth() / 2f, flow.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the flip animation
        assertEquals(View.VISIBLE, details.getVisibility());
        assertTrue(((TextView) details.getChildAt(0)).getText().toString().startsWith("Lantern Light\nThe Quiet Hours"));

        tap(flow, 2, flow.getHeight() / 2f);
        Intent tapevent = shadowOf(player).getNextStartedActivity();
        assertEquals("tapdone", tapevent.getStringExtra("tapevent"));
        View controls = player.findViewById(R.id.controls);
        assertEquals(View.VISIBLE, controls.getVisibility());
        controller.newIntent(tapevent);
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void screenOffWhilePlayingStartsTheLockScreenPlayer() {
        play();
        MediaPlaybackService service = PhoneContextImpl.service(MediaPlaybackService.class);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetHostActivity.class.getName(), started.getComponent().getClassName());

        WidgetHostActivity lock = Robolectric.buildActivity(WidgetHostActivity.class, started).setup().get();
        idle();
        assertEquals("Lantern Light", text(lock, R.id.trackname));
        assertEquals("The Quiet Hours", text(lock, R.id.artistname));
        lock.findViewById(R.id.next).performClick();
        idle();
        assertEquals("Mile Markers", text(lock, R.id.trackname));
        lock.findViewById(R.id.pause).performClick();
        idle();
        assertFalse(service.isPlaying());

        // paused: no lock-screen player at the next screen off
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void lockScreenShowsACopyOfTheCachedAlbumCover() {
        Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        MusicUtils.getImageManager(app, "AlbumCoversLarge").put("http://images.example/night-roads", cover);
        ContentValues row = new ContentValues();
        row.put("_id", 1); // Night Roads, the album of the first sample song
        row.put("album_image_url", "http://images.example/night-roads");
        app.getContentResolver().insert(Uri.parse("content://com.melrarex.music.ExtrasProvider/albums"), row);
        play();

        ActivityController<WidgetHostActivity> lock = Robolectric.buildActivity(WidgetHostActivity.class).setup();
        idle();
        ImageView album = (ImageView) lock.get().findViewById(R.id.album);
        Bitmap shown = ((BitmapDrawable) album.getDrawable()).getBitmap();
        int pixel = shown.getPixel(0, 0); // red, after the cache file's compression
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
        assertNotSame(cover, shown);
        lock.pause().stop().destroy();
        assertTrue(shown.isRecycled());
        assertFalse(cover.isRecycled());
    }
}
