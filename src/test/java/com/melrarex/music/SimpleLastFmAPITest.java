package com.melrarex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import org.robolectric.RuntimeEnvironment;

import com.melrarex.music.fd.Album;
import com.melrarex.music.fd.Track;
import com.melrarex.music.simplelastfmapi.SimpleLastFmAPI;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    }

    private static ArrayList<String> names(ArrayList<Track> tracks) {
        ArrayList<String> names = new ArrayList<String>();
        for (Track t : tracks)
            names.add(t.name());
        return names;
    }

    private static Bitmap fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void chartIsSortedByPlaycountWithArtistAndCovers() throws Exception {
        ArrayList<Track> chart = api.getChartsTopTracks();
        assertEquals(7, chart.size());
        assertEquals("Tidewater", chart.get(0).name());
        assertEquals("Lantern Light", chart.get(1).name());
        assertEquals("Copper Sky", chart.get(6).name());
        assertEquals("Amira Solen", chart.get(0).artists().get(0));
        assertEquals(1, chart.get(0).artists().size());
        assertTrue(chart.get(0).url().endsWith("/medium.png"));
        assertTrue(chart.get(0).largeUrl().endsWith("/extralarge.png"));
    }

    @Test
    public void similarTracksShareTheGenreButNotTheTrack() throws Exception {
        ArrayList<Track> similar = api.getSimilarTracks("lantern light", "the quiet hours");
        assertEquals("[Signal Fires, Mile Markers]", names(similar).toString());
        assertTrue(api.getSimilarTracks("No Such Song", "The Quiet Hours").isEmpty());
    }

    @Test
    public void topTracksAreTheArtistsOwnByPlaycount() throws Exception {
        assertEquals("[Low Tide Waltz, Copper Sky]", names(api.getTopTracks("Brass Orchard")).toString());
        assertTrue(api.getTopTracks("Nobody Known").isEmpty());
    }

    @Test
    public void albumSearchFiltersAndLimits() throws Exception {
        ArrayList<Album> found = api.searchForAlbum("SALT", "5");
        assertEquals(1, found.size());
        assertEquals("Salt and Silver", found.get(0).name());
        assertNotNull(fetch(found.get(0).album_art()));

        // Night Roads, Salt and Silver, Paper Lanterns; not Field Notes
        assertEquals(3, api.searchForAlbum("r", "30").size());
        assertEquals(2, api.searchForAlbum("r", "2").size());
        assertTrue(api.searchForAlbum("zzz", "5").isEmpty());
    }

    @Test
    public void artistPictureIsAFetchableUrlOfTheAskedSize() throws Exception {
        String large = api.getArtistPicture("Amira Solen", "large");
        assertTrue(large, large.endsWith("/large.png"));
        assertNotNull(fetch(large));
        assertNull(api.getArtistPicture("Nobody Known", "large"));
    }

    @Test
    public void albumNameAndCoverOfATrack() {
        assertEquals("Paper Lanterns", api.getAlbumNameFromTrack("The Quiet Hours", "Signal Fires"));
        assertNull(api.getAlbumNameFromTrack("The Quiet Hours", "Tidewater"));
        String mega = api.getAlbumCoverFromTrack("The Quiet Hours", "Signal Fires", "mega");
        assertTrue(mega, mega.endsWith("/mega.png"));
        assertFalse(mega.equals(api.getAlbumCoverFromTrack("The Quiet Hours", "Lantern Light", "mega")));
    }
}
