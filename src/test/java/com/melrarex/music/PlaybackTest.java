/*
 * Drives the music browser, the player screen and the playback service together under Robolectric,
 * checking the Songs tab rows, what starting a song shows, and how player buttons, now-playing bar
 * buttons and a togglepause service command change the service. Before every test, setUp resets
 * PhoneContextImpl, installs DeviceContent, calls StandIns.pastFirstRun and builds the browser, so
 * each test starts from the same seven sample songs. Songs are started through tapSong, which
 * clicks a list row and builds the player from the intent that click started. The service is read
 * back through service(). Each user action is followed by idle(), so posted main-looper work runs
 * before the assertions.
 */
package com.melrarex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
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

import java.time.Duration;

/** The songs tab, the service, the player and the now-playing bar as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContextImpl.class)
public class PlaybackTest {

    // the sample songs by title, the order of the Songs tab
    static final String[] TITLES = { "Copper Sky", "Glass Harbour", "Lantern Light", "Low Tide Waltz", "Mile Markers",
            "Signal Fires", "Tidewater" };

    /**
     * Set afresh by setUp before every test and shared by tapSong and the tests.
     */
    MusicBrowserActivity browser;
    ListView list;

    /**
     * Runs every main-looper task that is due now, without moving the clock forward; refreshes
     * posted by clicks or by the service only take effect after this call.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts the view to TextView, so an id that names some other kind of view throws
     * ClassCastException.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() {
        PhoneContextImpl.reset(); // the services of an earlier test are gone
        DeviceContent.install();
        // Content and first-run state are set before setupActivity, which takes the browser
        // through create, start and resume in one call; the browser is built with whatever state
        // exists at that moment.
        StandIns.pastFirstRun();
        browser = Robolectric.setupActivity(MusicBrowserActivity.class);
        // Lets work posted during the browser's start-up run before the list is fetched and
        // counted.
        idle();
        list = (ListView) browser.findViewById(android.R.id.list);
    }

    /** Taps song i of the Songs tab and opens the player the tap starts. */
    MediaPlaybackActivity tapSong(int i) {
        // performItemClick takes a row view, its position and its id, all read from the adapter,
        // which is what a real tap passes to the item click listener.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        idle();
        // Robolectric records the started intent rather than launching it, so the player is built
        // by hand from that recorded intent, with setup taking it through create, start and
        // resume.
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(MediaPlaybackActivity.class.getName(), started.getComponent().getClassName());
        MediaPlaybackActivity player = Robolectric.buildActivity(MediaPlaybackActivity.class, started).setup().get();
        idle();
        return player;
    }

    /**
     * Asks PhoneContextImpl for the MediaPlaybackService on each call instead of caching it, so
     * the lookup runs fresh in every test.
     */
    static MediaPlaybackService service() {
        return PhoneContextImpl.service(MediaPlaybackService.class);
    }

    @Test
    public void songsTabListsTheSampleSongs() {
        assertEquals(TITLES.length, list.getCount());
        // Row 2 holds the third title, Lantern Light; line2 and line3 show its artist and album.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Lantern Light", ((TextView) row.findViewById(R.id.line1)).getText().toString());
        assertEquals("The Quiet Hours", ((TextView) row.findViewById(R.id.line2)).getText().toString());
        assertEquals("Night Roads", ((TextView) row.findViewById(R.id.line3)).getText().toString());
    }

    @Test
    public void tappingASongPlaysItAndPlayerAndBarShowIt() {
        View bar = browser.findViewById(R.id.nowplaying);
        // The bar stays GONE until something plays, then becomes VISIBLE with the playing title.
        assertEquals(View.GONE, bar.getVisibility());
        MediaPlaybackActivity player = tapSong(2);
        assertTrue(service().isPlaying());
        assertEquals("Lantern Light", text(player, R.id.trackname));
        assertEquals("The Quiet Hours", text(player, R.id.artistname));
        assertEquals("Night Roads", text(player, R.id.albumname));
        // The sample song's length is shown as minutes and seconds.
        assertEquals("0:10", text(player, R.id.totaltime));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Lantern Light", text(browser, R.id.nowplaying_title));
    }

    @Test
    public void playerButtonsDriveTheService() {
        MediaPlaybackActivity player = tapSong(0);
        // Next from position 0 moves to TITLES[1], and both the player and the bar follow it.
        player.findViewById(R.id.next).performClick();
        idle();
        assertEquals("Glass Harbour", text(player, R.id.trackname));
        assertEquals("Glass Harbour", text(browser, R.id.nowplaying_title));
        player.findViewById(R.id.pause).performClick();
        idle();
        assertFalse(service().isPlaying());
        // The second pause click resumes playback. Prev then comes well inside two seconds of
        // Glass Harbour starting, so it steps back to Copper Sky instead of restarting the song.
        player.findViewById(R.id.pause).performClick();
        player.findViewById(R.id.prev).performClick();
        idle();
        assertTrue(service().isPlaying());
        assertEquals("Copper Sky", text(player, R.id.trackname));
    }

    @Test
    public void queueKeepsListOrderAndWrapsAtBothEnds() {
        // With seven titles, last is 6. Next from 6 wraps to 0, prev from 0 wraps back to 6, and a
        // second prev moves to 5.
        final int last = TITLES.length - 1;
        MediaPlaybackActivity player = tapSong(last);
        player.findViewById(R.id.next).performClick();
        idle();
        assertEquals(TITLES[0], text(player, R.id.trackname));
        player.findViewById(R.id.prev).performClick();
        idle();
        assertEquals(TITLES[last], text(player, R.id.trackname));
        player.findViewById(R.id.prev).performClick();
        idle();
        assertEquals(TITLES[last - 1], text(player, R.id.trackname));
    }

    @Test
    public void prevWithinTwoSecondsGoesBackLaterRestarts() {
        MediaPlaybackActivity player = tapSong(1);
        // idleFor moves the looper clock 3 s forward, so the song has played at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(service().position() >= 2000);
        // Past the two-second mark, prev restarts the same song: the title stays TITLES[1] and the
        // position falls below 2000 ms. The next prev comes at once, so it moves to TITLES[0].
        player.findViewById(R.id.prev).performClick();
        idle();
        assertEquals(TITLES[1], text(player, R.id.trackname));
        assertTrue(service().position() < 2000);
        player.findViewById(R.id.prev).performClick();
        idle();
        assertEquals(TITLES[0], text(player, R.id.trackname));
    }

    @Test
    public void barIsClearedWhenNothingPlays() throws Exception {
        tapSong(0);
        View bar = browser.findViewById(R.id.nowplaying);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Stopping the service directly rather than through a button shows the bar follows the
        // service's state: it is hidden and its title is emptied.
        service().stop();
        idle();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("", text(browser, R.id.nowplaying_title));
    }

    @Test
    public void barButtonsDriveTheService() {
        tapSong(0);
        browser.findViewById(R.id.nowplaying_next).performClick();
        idle();
        assertEquals(TITLES[1], text(browser, R.id.nowplaying_title));
        browser.findViewById(R.id.nowplaying_pause).performClick();
        idle();
        assertFalse(service().isPlaying());
        // Prev follows next within two seconds while paused, so it moves back to TITLES[0] rather
        // than restarting TITLES[1].
        browser.findViewById(R.id.nowplaying_prev).performClick();
        idle();
        assertEquals(TITLES[0], text(browser, R.id.nowplaying_title));
    }

    @Test
    public void togglePauseCommandPausesAndResumes() {
        tapSong(0);
        // The command is an intent to the service with the musicservicecommand action and a
        // command extra. Sending the same intent twice pauses and then resumes.
        Intent cmd = new Intent(RuntimeEnvironment.getApplication(), MediaPlaybackService.class)
                .setAction("com.melrarex.music.musicservicecommand").putExtra("command", "togglepause");
        RuntimeEnvironment.getApplication().startService(cmd);
        idle();
        assertFalse(service().isPlaying());
        RuntimeEnvironment.getApplication().startService(cmd);
        idle();
        assertTrue(service().isPlaying());
        assertNotNull(service());
    }
}
