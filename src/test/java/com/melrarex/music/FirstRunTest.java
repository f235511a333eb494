/*
 * Drives the first launch under Robolectric with the PhoneContextImpl shadow. The launcher hands
 * off to the demo screen, the demo pages swipe, and the extras scan run by FusionService is
 * followed on the main looper until it reports done. Before every test, setUp resets the shadowed
 * context and installs the device content, so each test starts from the same media library.
 * awaitScan and drain step the looper one task at a time, so the demo's status text can be sampled
 * between tasks. rows and count read the extras provider and the MediaStore, so table sizes can be
 * compared after a scan.
 */
package com.melrarex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melrarex.phone.DeviceContent;
import com.melrarex.phone.PhoneContextImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The first launch: the demo screen, and the library scan (FusionService) it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContextImpl.class)
public class FirstRunTest {

    /**
     * The Robolectric application. Both the MediaStore queries and the extras provider queries go
     * through its content resolver.
     */
    Application app;

    @Before
    public void setUp() {
        // Called in this order before every test, so each test begins from reset context state
        // with the device content already in place.
        PhoneContextImpl.reset();
        DeviceContent.install();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the tasks queued on the main looper, such as posted dialog and activity work, which
     * otherwise wait until the test runs them.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper one task at a time until FusionService's pass ends; calls each after every task. */
    static void awaitScan(Runnable each) throws InterruptedException {
        // A 20-second wall-clock cap. If the scan never ends, the loop stops and the assertions
        // below fail instead of the test hanging.
        long end = System.currentTimeMillis() + 20000;
        FusionService fusion;
        // Each round drains the looper, sleeps 10 ms so background threads can post more work,
        // then looks the service up again. The service may not exist in the first rounds, which is
        // why a null keeps the loop going.
        do {
            drain(each);
            Thread.sleep(10);
            fusion = PhoneContextImpl.service(FusionService.class);
        } while ((fusion == null || fusion.isExtrasUpdateRunning()) && System.currentTimeMillis() < end);
        // One more drain after the scan reports done, so status updates posted at the end reach
        // the views and the callback sees them.
        drain(each);
        assertNotNull("FusionService runs", fusion);
        assertFalse("the scan ended", fusion.isExtrasUpdateRunning());
    }

    private static void drain(Runnable each) {
        // isIdle is checked before each task, so tasks posted by a task run in the same drain. The
        // callback runs after every single task, not once per drain, which lets a caller catch
        // short-lived texts.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            each.run();
        }
    }

    /** The extras table's ids with the given column's value. */
    Map<Long, String> rows(String table, String column) {
        // Maps each _id to one column's value, so a duplicated id would collapse into one entry. A
        // null value still adds its id, which is why get can return null while the size counts the
        // row.
        Map<Long, String> rows = new HashMap<>();
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.melrarex.music.ExtrasProvider/" + table),
                new String[] { "_id", column }, null, null, null)) {
            while (c.moveToNext())
                rows.put(c.getLong(0), c.getString(1));
        }
        return rows;
    }

    /**
     * Counts every row, with no projection or selection.
     */
    int count(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * On first run the launcher must finish itself and start the demo. The demo is then built from
     * that very intent, so it receives whatever extras the launcher put in it.
     */
    DemoScreenActivity openDemo() {
        MusicBrowserActivity browser = Robolectric.setupActivity(MusicBrowserActivity.class);
        assertTrue(browser.isFinishing());
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(DemoScreenActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(DemoScreenActivity.class, started).setup().get();
    }

    static void swipeLeft(View v) {
        long t = SystemClock.uptimeMillis();
        // The gesture runs from 85% to 15% of the width at mid-height. For a width of 480 that is
        // x 408 to 72, a 336 px move left over 100 ms, with one MOVE halfway.
        float y = v.getHeight() / 2f, from = v.getWidth() * 0.85f, to = v.getWidth() * 0.15f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
    }

    @Test
    public void demoShowsTheScanThenItsButtonOpensTheTabs() throws Exception {
        final DemoScreenActivity demo = openDemo();
        View dots = demo.findViewById(R.id.page_indicatorwidget);
        assertEquals("Page 1 of 7", dots.getContentDescription());
        swipeLeft(demo.findViewById(R.id.demo_pages));
        assertEquals("Page 2 of 7", dots.getContentDescription());

        // A LinkedHashSet keeps each distinct status-and-percentage pair once, in the order first
        // seen, so the failure message lists the phases in sequence.
        final Set<String> shown = new LinkedHashSet<>();
        awaitScan(new Runnable() {
            public void run() {
                shown.add(((TextView) demo.findViewById(R.id.status)).getText() + " "
                        + ((TextView) demo.findViewById(R.id.percentage)).getText());
            }
        });
        // Both phases must show 100 % at some sampled moment. Sampling after every looper task is
        // what makes these passing texts observable.
        assertTrue(shown.toString(), shown.contains("Scanning tracks 100 % complete"));
        assertTrue(shown.toString(), shown.contains("Scanning albums 100 % complete"));
        assertEquals("Scanning complete", ((TextView) demo.findViewById(R.id.status)).getText().toString());
        assertEquals(View.GONE, demo.findViewById(android.R.id.progress).getVisibility());
        View launch = demo.findViewById(R.id.launchapp);
        assertEquals(View.VISIBLE, launch.getVisibility());

        // The launch button finishes the demo and starts the browser. A browser built afterwards
        // must stay open with three tabs instead of redirecting again.
        launch.performClick();
        assertTrue(demo.isFinishing());
        assertEquals(MusicBrowserActivity.class.getName(),
                shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
        MusicBrowserActivity second = Robolectric.setupActivity(MusicBrowserActivity.class);
        assertFalse(second.isFinishing());
        assertEquals(3, second.getSupportActionBar().getTabCount());
    }

    @Test
    public void scanFillsTheTablesAndCachesTheLocalAlbumArt() throws Exception {
        // Starting the playback service is enough to get FusionService running; awaitScan fails if
        // it never appears.
        app.startService(new Intent(app, MediaPlaybackService.class));
        awaitScan(new Runnable() {
            public void run() {
            }
        });
        // Each MediaStore song, artist and album gets one extras row, checked by matching counts.
        assertEquals(count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), rows("music", "song_play_count").size());
        assertEquals(count(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI), rows("artists", "artist_image_url").size());
        Map<Long, String> albums = rows("albums", "album_image_url");
        assertEquals(count(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI), albums.size());
        // album 1 (Night Roads) has album art in the MediaStore; the others have none
        String key = albums.get(1L);
        assertNotNull(key);
        assertNull(albums.get(2L));
        assertEquals("4", rows("albums", "album_updated").get(1L));
        // The cached small cover is scaled to the default big image width. A large copy is written
        // under the file path that the AlbumCoversLarge manager gives for the same key.
        assertEquals(MusicUtils.DEFAULT_BIG_IMAGE_WIDTH,
                MusicUtils.getImageManager(app, "AlbumCovers").get(key).getWidth());
        assertTrue(new File(MusicUtils.getImageManager(app, "AlbumCoversLarge").getAbsolutePath(key)).exists());
    }

    @Test
    public void aRemovedSongsRowsGoAtTheNextScan() throws Exception {
        app.startService(new Intent(app, MediaPlaybackService.class));
        Runnable nothing = new Runnable() {
            public void run() {
            }
        };
        awaitScan(nothing);
        // Brass Orchard's songs go: their rows, album and artist rows go with them
        Set<Long> songs = new HashSet<>(), albums = new HashSet<>(), artists = new HashSet<>();
        // The ids are collected before each file is deleted from disk, so the rows can be checked
        // after the next scan sees the files gone.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id", "album_id", "artist_id", "_data" }, "artist=?", new String[] { "Brass Orchard" }, null)) {
            while (c.moveToNext()) {
                songs.add(c.getLong(0));
                albums.add(c.getLong(1));
                artists.add(c.getLong(2));
                assertTrue(new File(c.getString(3)).delete());
            }
        }
        // Without any matching songs, every containsKey check below would hold trivially.
        assertFalse(songs.isEmpty());
        int before = rows("music", "song_play_count").size();
        // The second pass is requested through the service's binder interface, as a client would
        // request it.
        IFusionService.Stub.asInterface(PhoneContextImpl.service(FusionService.class).onBind(new Intent()))
                .updateExtrasDatabase();
        awaitScan(nothing);
        Map<Long, String> music = rows("music", "song_play_count");
        // Only the deleted songs' rows go, so the count drops by exactly their number.
        assertEquals(before - songs.size(), music.size());
        for (long id : songs)
            assertFalse(music.containsKey(id));
        for (long id : albums)
            assertFalse(rows("albums", "album_image_url").containsKey(id));
        for (long id : artists)
            assertFalse(rows("artists", "artist_image_url").containsKey(id));
    }

    @Test
    public void abortWithNoPassRunningDoesNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED); // no pass at creation
        // Abort is called through the binder with no pass running; the call must return and leave
        // the running flag false.
        FusionService fusion = Robolectric.setupService(FusionService.class);
        IFusionService.Stub.asInterface(fusion.onBind(new Intent())).abortUpdateExtrasDatabase();
        assertFalse(fusion.isExtrasUpdateRunning());
    }

    @Test
    public void backAsksWhetherToSkipTheDemo() {
        DemoScreenActivity demo = openDemo();
        // The first back press shows the skip question. The negative button must dismiss it and
        // keep the demo open. idle runs anything the click posted before the checks.
        demo.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to skip Demo Screen?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(demo.isFinishing());

        // The second back press confirms. The demo finishes, starts the browser and stores
        // pref_music_first_launch as false.
        demo.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(demo.isFinishing());
        assertEquals(MusicBrowserActivity.class.getName(),
                shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_music_first_launch", true));
    }
}
