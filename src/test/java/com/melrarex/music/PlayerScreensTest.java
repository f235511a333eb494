/*
 * Checks the player's cover flow and the lock-screen player. play(position) builds the browser,
 * queues seven song ids through MusicUtils.playAll from the given position, and builds the player
 * from the intent that call started. Tests then touch the cover flow with synthetic MotionEvents
 * and assert on visibility, started intents and the service's queue position. cover(...) puts a
 * solid bitmap in the "AlbumCoversLarge" image cache and a matching row in the albums table of the
 * extras provider, so a test can check which cover the player or lock screen draws. setUp resets
 * PhoneContextImpl and reinstalls DeviceContent before each test.
 */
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
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The cover flow of the player and the lock-screen player started at screen off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContextImpl.class)
public class PlayerScreensTest {

    /**
     * The Robolectric application; tests send broadcasts through it, read the activities it
     * started, and use its content resolver.
     */
    Application app;


    @Before
    public void setUp() {
        PhoneContextImpl.reset();
        DeviceContent.install();
        app = RuntimeEnvironment.getApplication();
    }

    /** Plays the sample songs from the one at position, as the Songs tab does, and opens the player. */
    ActivityController<MediaPlaybackActivity> play(int position) {
        // Called here rather than in setUp, so a test that never calls play builds its player
        // without this first-run state.
        StandIns.pastFirstRun();
        MusicBrowserActivity browser = Robolectric.setupActivity(MusicBrowserActivity.class);
        idle();
        // Position indexes this id array: play(0) starts id 1, which the tests show as Lantern
        // Light, and play(3) starts at the fourth id.
        MusicUtils.playAll(browser, new long[] { 1, 2, 3, 4, 5, 6, 7 }, position);
        idle();
        // playAll started the player from the browser; that recorded intent is taken and the
        // player is built from it.
        ActivityController<MediaPlaybackActivity> player = Robolectric.buildActivity(MediaPlaybackActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup();
        idle();
        return player;
    }

    /**
     * A tap is a DOWN and an UP at the same point, both sharing down time t, with the UP 50 ms
     * later. idle then runs whatever the view posted in response.
     */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void middleCoverFlipsToDetailsAndOtherTapsReachThePlayer() {
        ActivityController<MediaPlaybackActivity> controller = play(0);
        MediaPlaybackActivity player = controller.get();
        View flow = player.findViewById(R.id.coverflow);
        assertTrue(flow.getWidth() > 0);
        ViewGroup details = (ViewGroup) player.findViewById(R.id.coverflow_customview);
        assertEquals(View.INVISIBLE, details.getVisibility());

        // A tap at the centre flips the middle cover to its details view. The 2 s idle lets the
        // flip finish before visibility is checked.
        tap(flow, flow.getWidth() / 2f, flow.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the flip animation
        assertEquals(View.VISIBLE, details.getVisibility());
        // The details view's first child holds the title, a newline, then the artist, possibly
        // followed by more text.
        assertTrue(((TextView) details.getChildAt(0)).getText().toString().startsWith("Lantern Light\nThe Quiet Hours"));

        // At x = 2 the tap is off the middle cover, so the flow passes it on as an activity intent
        // carrying tapevent = tapdone.
        tap(flow, 2, flow.getHeight() / 2f);
        Intent tapevent = shadowOf(player).getNextStartedActivity();
        assertEquals("tapdone", tapevent.getStringExtra("tapevent"));
        View controls = player.findViewById(R.id.controls);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Robolectric only records that intent, so newIntent hands it to the player, which
        // switches its controls from VISIBLE to GONE.
        controller.newIntent(tapevent);
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void aSlowDragSettlesTheCoverNearestTheMiddleThere() {
        // Playback starts at queue position 3, whose cover begins in the middle.
        MediaPlaybackActivity player = play(3).get();
        View flow = player.findViewById(R.id.coverflow);
        float x = flow.getWidth() / 2f, y = flow.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 20; step++) // 70 px left in 2 s, then held: too slow for a fling
            flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * step, MotionEvent.ACTION_MOVE, x - 10 - 3 * step, y, 0));
        // The finger holds at x - 70 from 2000 ms to 4000 ms and lifts at 8000 ms, so the velocity
        // at lift is near zero and no fling starts.
        flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_MOVE, x - 70, y, 0));
        flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 8000, MotionEvent.ACTION_UP, x - 70, y, 0));
        // Three seconds lets the settle animation finish before the queue position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the cover of position 5 stops 3 px right of the middle; the snap moves it onto the middle
        assertEquals(5, PhoneContextImpl.service(MediaPlaybackService.class).getQueuePosition());
    }

    @Test
    public void tappingTheMiddleWithNoCoversFlipsNothing() {
        // Built with no intent and no play call, so the flow holds no covers; a centre tap must
        // then leave the details view INVISIBLE without throwing.
        MediaPlaybackActivity player = Robolectric.buildActivity(MediaPlaybackActivity.class).setup().get();
        idle();
        View flow = player.findViewById(R.id.coverflow);
        tap(flow, flow.getWidth() / 2f, flow.getHeight() / 2f);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.coverflow_customview).getVisibility());
    }

    /** Caches a solid cover for an album, as the scan or the artwork fetch does. */
    Bitmap cover(long albumId, int colour) {
        // An 8 by 8 bitmap filled with one colour, so any single pixel shows which album's cover
        // was drawn.
        Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        cover.eraseColor(colour);
        String url = "http://images.example/album-" + albumId;
        // The url keys the bitmap in the cache, and the albums row links the album id to that url,
        // so a lookup by album id reaches this bitmap.
        MusicUtils.getImageManager(app, "AlbumCoversLarge").put(url, cover);
        ContentValues row = new ContentValues();
        row.put("_id", albumId);
        row.put("album_image_url", url);
        app.getContentResolver().insert(Uri.parse("content://com.melrarex.music.ExtrasProvider/albums"), row);
        return cover;
    }

    /**
     * NATIVE graphics gives bitmaps real pixels, so getPixel below reads the colour that was
     * actually drawn.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theNextSongsCoverMovesIntoTheMiddle() {
        cover(1, Color.RED); // Night Roads: the first two songs
        cover(2, Color.BLUE); // Salt and Silver: the third
        MediaPlaybackActivity player = play(0).get();
        // Two next clicks move from Lantern Light to Mile Markers to Tidewater, with a 1 s idle
        // after each so the covers finish sliding.
        for (int i = 0; i < 2; i++) {
            player.findViewById(R.id.next).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("Tidewater", text(player, R.id.trackname));
        View flow = player.findViewById(R.id.coverflow);
        // The centre tap shows the middle cover in coverflow_picture, which is then sampled.
        tap(flow, flow.getWidth() / 2f, flow.getHeight() / 2f);
        Bitmap middle = ((BitmapDrawable) ((ImageView) player.findViewById(R.id.coverflow_picture)).getDrawable()).getBitmap();
        // A pixel at half width and a quarter of the height must be strongly blue and barely red,
        // meaning album 2's cover sits in the middle rather than album 1's. Its hex value is the
        // failure message.
        int pixel = middle.getPixel(middle.getWidth() / 2, middle.getHeight() / 4);
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }

    @Test
    public void screenOffWhilePlayingStartsTheLockScreenPlayer() {
        play(0);
        MediaPlaybackService service = PhoneContextImpl.service(MediaPlaybackService.class);
        // A screen-off broadcast while a song plays makes the app start WidgetHostActivity.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetHostActivity.class.getName(), started.getComponent().getClassName());

        // Built from the recorded intent, the lock-screen player shows the current song, and its
        // next and pause buttons act on the same service.
        WidgetHostActivity lock = Robolectric.buildActivity(WidgetHostActivity.class, started).setup().get();
        idle();
        assertEquals("Lantern Light", text(lock, R.id.trackname));
        assertEquals("The Quiet Hours", text(lock, R.id.artistname));
        lock.findViewById(R.id.next).performClick();
        idle();
        // Next from Lantern Light gives Mile Markers, as in the player's queue.
        assertEquals("Mile Markers", text(lock, R.id.trackname));
        lock.findViewById(R.id.pause).performClick();
        idle();
        assertFalse(service.isPlaying());

        // paused: no lock-screen player at the next screen off
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // After the pause, screen off starts no activity, so nothing is recorded.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void lockScreenShowsACopyOfTheCachedAlbumCover() {
        Bitmap cover = cover(1, Color.RED); // Night Roads, the album of the first sample song
        play(0);

        // Built without an intent, the lock screen still shows the album cover of the song
        // currently playing.
        ActivityController<WidgetHostActivity> lock = Robolectric.buildActivity(WidgetHostActivity.class).setup();
        idle();
        ImageView album = (ImageView) lock.get().findViewById(R.id.album);
        Bitmap shown = ((BitmapDrawable) album.getDrawable()).getBitmap();
        int pixel = shown.getPixel(0, 0); // red, after the cache file's compression
        // The thresholds leave room for small colour shifts while still requiring near-pure red.
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
        // The lock screen shows its own decoded bitmap, not the instance held in the cache.
        assertNotSame(cover, shown);
        // Destroying the lock screen recycles its copy while the cached bitmap stays usable, so
        // other screens can still draw it.
        lock.pause().stop().destroy();
        assertTrue(shown.isRecycled());
        assertFalse(cover.isRecycled());
    }
}
