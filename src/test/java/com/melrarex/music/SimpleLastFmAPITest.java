/*
 * Calls SimpleLastFmAPI against the device's Last.fm host: one test installs its own JSON reply
 * for an album search, and the other relies on the default replies for track lookups. setUp
 * creates the API on the application context, and tearDown finishes it and registers the default
 * handlers again, so a reply set by one test does not leak into the next.
 */
package com.melrarex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import com.melrarex.music.fd.Album;
import com.melrarex.music.simplelastfmapi.SimpleLastFmAPI;
import com.melrarex.phone.LastFm;
import com.melrarex.phone.Server;
import com.melrarex.phone.Services;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test gets a new SimpleLastFmAPI in setUp, released by finish in tearDown.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleLastFmAPITest {

    private Context context;
    private SimpleLastFmAPI api;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        context = RuntimeEnvironment.getApplication();
        api = new SimpleLastFmAPI(context);
    }

    @After
    public void tearDown() {
        api.finish();
        // Puts back the default handlers after a test replaced the Last.fm one through
        // Server.handle.
        Services.registerAll(); // Last.fm back after a test's own replies
    }

    /** Last.fm gives a lone match as an object, not a list; a cover without the extralarge size takes the largest one. */
    @Test
    public void aLoneAlbumMatchAndItsLargestCover() throws Exception {
        // The reply holds a single album as an object, with small and large images and an
        // extralarge entry whose URL is empty.
        Server.handle(LastFm.HOST, exchange -> Server.reply(exchange, 200, "application/json",
                "{\"results\":{\"albummatches\":{\"album\":{\"name\":\"Night Roads\",\"artist\":\"The Quiet Hours\","
                        + "\"image\":[{\"#text\":\"http://a.example/s.png\",\"size\":\"small\"},"
                        + "{\"#text\":\"http://a.example/l.png\",\"size\":\"large\"},{\"#text\":\"\",\"size\":\"extralarge\"}]}}}}"));
        ArrayList<Album> found = api.searchForAlbum("Night Roads", "5");
        assertEquals(1, found.size());
        assertEquals("Night Roads", found.get(0).name());
        // The empty extralarge entry is passed over, and the large URL, the biggest one filled in,
        // is taken.
        assertEquals("http://a.example/l.png", found.get(0).album_art());
    }

    @Test
    public void albumNameAndCoverOfATrack() {
        assertEquals("Paper Lanterns", api.getAlbumNameFromTrack("The Quiet Hours", "Signal Fires"));
        // A track not known for that artist gives null instead of an album name.
        assertNull(api.getAlbumNameFromTrack("The Quiet Hours", "Tidewater"));
        String mega = api.getAlbumCoverFromTrack("The Quiet Hours", "Signal Fires", "mega");
        // A cover URL for size mega ends in /mega.png and differs between tracks by the same
        // artist.
        assertTrue(mega, mega.endsWith("/mega.png"));
        assertFalse(mega.equals(api.getAlbumCoverFromTrack("The Quiet Hours", "Lantern Light", "mega")));
    }
}
