/*
 * Exercises the Online tab's charts, the online artist page and album search against the local
 * HTTP handlers. Before each test, setUp sets a Wi-Fi network and marks first run as passed.
 * openOnline builds the browser and selects tab index 1, whose fragment is found by the tag tab1;
 * songs and chartsLoaded read its two lists. Chart freshness lives in two preference timestamps,
 * which the cache test rewinds to see when Last.fm is asked again. lastFmDown swaps the Last.fm
 * handler for one that answers 503, and tearDown re-registers every handler.
 */
package com.melrarex.music;

import static com.melrarex.music.RadioTest.idle;
import static com.melrarex.music.RadioTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrarex.music.fd.Album;
import com.melrarex.music.fd.Artist;
import com.melrarex.music.fd.Track;
import com.melrarex.phone.Device;
import com.melrarex.phone.DeviceContent;
import com.melrarex.phone.LastFm;
import com.melrarex.phone.PhoneContextImpl;
import com.melrarex.phone.Server;
import com.melrarex.phone.Services;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The Online tab's charts, the online artist page and album search, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContextImpl.class)
public class OnlineChartsTest {

    /**
     * One hour in milliseconds, used for the age of the cached charts.
     */
    static final long HOUR = 60 * 60 * 1000L;
    SharedPreferences prefs;
    MusicBrowserActivity browser;
    /**
     * Counts top-track chart requests that reach the failing handler. JUnit builds a new instance
     * for each test, so the count starts at zero each time.
     */
    final AtomicInteger lastFmCalls = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // The handlers start first; then the context is reset, and device content and the network
        // go in. Last, first run is marked done, so the browser opens its tabs rather than the
        // demo.
        StandIns.start();
        PhoneContextImpl.reset();
        DeviceContent.install();
        Device.network("wifi");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        StandIns.pastFirstRun();
    }

    @After
    public void shutDown() throws Exception {
        Device.shutdown();
    }

    @After
    public void tearDown() {
        Services.registerAll(); // Last.fm back after lastFmDown()
    }

    /** Last.fm answers every call with a server error, and counts the chart requests. */
    void lastFmDown() {
        Server.handle(LastFm.HOST, exchange -> {
            // The query is lower-cased before matching, so either case of the method name counts.
            // Only chart.gettoptracks calls are counted, while every request gets the 503.
            if (exchange.getRequestURI().getQuery().toLowerCase().contains("method=chart.gettoptracks"))
                lastFmCalls.incrementAndGet();
            Server.reply(exchange, 503, "text/plain", "down");
        });
    }

    OnlineFragment openOnline() {
        browser = Robolectric.setupActivity(MusicBrowserActivity.class);
        // Selecting navigation item 1 shows the Online tab; idle runs the pending work so online()
        // can find the fragment.
        browser.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        return online();
    }

    OnlineFragment online() {
        // Looks the fragment up on every call instead of caching it, since the tab can be replaced
        // by a new instance when the network returns.
        return (OnlineFragment) browser.getSupportFragmentManager().findFragmentByTag("tab1");
    }

    ListView list(int id) {
        return (ListView) online().getView().findViewById(id);
    }

    List<String> songs() {
        List<String> names = new ArrayList<>();
        // first_half_list holds the track chart; second_half_list holds the artists.
        ListView l = list(R.id.first_half_list);
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            names.add(((Track) l.getAdapter().getItem(i)).name());
        return names;
    }

    /** Waits until the charts are shown with every artist's picture, and cached. */
    void chartsLoaded() throws InterruptedException {
        // Done only when the artist list is non-empty, no artist lacks an image URL, and both
        // update timestamps are stored. A timestamp of zero means the charts were never cached.
        waitFor(() -> {
            ListView artists = list(R.id.second_half_list);
            for (int i = 0; i < artists.getAdapter().getCount(); i++)
                if (((Artist) artists.getAdapter().getItem(i)).imageurl() == null)
                    return false;
            return artists.getAdapter().getCount() > 0 && prefs.getLong("pref_online_top_artists_update", 0) > 0
                    && prefs.getLong("pref_online_top_songs_update", 0) > 0;
        });
    }

    static void click(ListView l, int position) {
        // The adapter's view for the position is passed as the clicked view, and the position
        // doubles as the id.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
        idle();
    }

    @Test
    public void chartsFromLastFmWithPicturesCachedAndATopSongSearchesOnline() throws Exception {
        openOnline();
        chartsLoaded();
        // Last.fm's chart only: the "en" regional chart is not added (7 catalogue tracks, by name)
        assertEquals(Arrays.asList("Copper Sky", "Glass Harbour", "Lantern Light", "Low Tide Waltz", "Mile Markers",
                "Signal Fires", "Tidewater"), songs());
        // Three top artists; the first carries the large-size picture URL.
        ListView artists = list(R.id.second_half_list);
        assertEquals(3, artists.getAdapter().getCount());
        Artist first = (Artist) artists.getAdapter().getItem(0);
        assertEquals("Amira Solen", first.name());
        assertTrue(first.imageurl().endsWith("/artist/Amira%20Solen/large.png")); // the size the tab asks for

        // Row 1 is the second chart track. Clicking it starts a search with the track as the query
        // and its artists, album and picture URLs as extras.
        click(list(R.id.first_half_list), 1);
        Intent search = shadowOf(browser).getNextStartedActivity();
        assertEquals(OnlineSearchableActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("Glass Harbour", search.getStringExtra(SearchManager.QUERY));
        assertEquals(Arrays.asList("Amira Solen"), search.getSerializableExtra("artists"));
        assertTrue(search.hasExtra("album"));
        // a row's small picture, and the large one for the cover
        assertTrue(search.getStringExtra("url").endsWith("Amira%20Solen%20-%20Salt%20and%20Silver/medium.png"));
        assertTrue(search.getStringExtra("largeurl").endsWith("Salt%20and%20Silver/extralarge.png"));
    }

    @Test
    public void aRowGivenNoPictureAfterAUrlKeepsThePlaceholder() throws Exception {
        // A reused row is first asked for a cached picture, then for none. The placeholder must
        // win even though the cached read finishes afterwards.
        BitmapManager pictures = new BitmapManager();
        Bitmap placeholder = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        pictures.setPlaceholder(placeholder);
        ImageView row = new ImageView(RuntimeEnvironment.getApplication());
        String url = "http://pictures.example/artist/earlier-row/large.png";
        MusicUtils.getImageManager(RuntimeEnvironment.getApplication(), "OnlineArtistsAlbums").put(url,
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)); // downloaded for the charts
        pictures.loadOnlinePictures(url, row); // the row is reused for an entry without a picture
        pictures.loadOnlinePictures(null, row);
        // The loop ends at the first queued task, or after 500 rounds of 10 ms.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(10); // the cache read's result reaches the main looper
        idle();
        assertSame(placeholder, ((BitmapDrawable) row.getDrawable()).getBitmap());
        pictures.finish();
    }

    @Test
    public void cacheServesChartsUntil72Hours() throws Exception {
        openOnline();
        chartsLoaded();
        lastFmDown();
        // At 71 h plus a minute, the charts still come from the cache and no chart call reaches
        // Last.fm. At 72 h plus a minute, they are stale and a chart call must arrive. Last.fm
        // answers 503 either way, so the seven cached songs show in both cases.
        for (long age : new long[] {71, 72}) {
            // For age 71 this is now minus 71 × 3,600,000 ms minus 60,000 ms, so the charts are 71
            // h 1 min old.
            long then = System.currentTimeMillis() - age * HOUR - 60000;
            prefs.edit().putLong("pref_online_top_songs_update", then).putLong("pref_online_top_artists_update", then)
                    .commit();
            openOnline();
            waitFor(() -> songs().size() == 7); // from the cache
            if (age == 71) {
                // The pause gives a wrongly triggered refresh time to reach the handler before the
                // count is checked.
                Thread.sleep(500);
                assertEquals(0, lastFmCalls.get());
            } else {
                waitFor(() -> lastFmCalls.get() > 0); // stale: fetched again
            }
        }
    }

    @Test
    public void regionalChartsWhenLastFmHasNothingAndHindiWhenThePreferenceIsOn() throws Exception {
        // With Last.fm failing from the start there is no cache, so the regional chart fills the
        // tab. Turning the regional preference on then gives ten songs.
        lastFmDown();
        openOnline();
        waitFor(() -> songs().size() == 7); // the "en" chart of the catalogue
        assertTrue(songs().contains("Tidewater"));
        prefs.edit().putBoolean("pref_music_fetch_regional_top_songs_artists", true).commit(); // clears the cache
        openOnline();
        waitFor(() -> songs().size() == 10);
        assertTrue(songs().containsAll(Arrays.asList("Roshni", "Baarish Ki Dhun", "Tidewater")));
    }

    @Test
    public void dataDisabledViewOpensSettingsAndTheTabReloadsWhenConnected() throws Exception {
        // Offline, the tab shows a data-disabled text, and clicking it opens MusicSettings.
        Device.network("off");
        OnlineFragment offline = openOnline();
        TextView message = (TextView) offline.getView().findViewById(R.id.data_disabled);
        assertNotNull(message);
        message.performClick();
        assertEquals(MusicSettings.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

        Device.network("wifi");
        // Going back to Wi-Fi must replace the fragment with a new instance that has a view; the
        // identity check is what proves the reload. Switching to mobile while already connected
        // must keep the same instance.
        waitFor(() -> online() != offline && online().getView() != null);
        OnlineFragment reloaded = online();
        assertNotNull(reloaded.getView().findViewWithTag("dataenabled"));
        waitFor(() -> songs().size() == 7);
        Device.network("mobile"); // connected already: no reload
        idle();
        assertSame(reloaded, online());
    }

    TrackBrowserActivity artistPage(String artist) {
        // Sets the extras the artist page is opened with: parent and type of artist, online true,
        // and the artist name. No picture URL is passed here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackBrowserActivity.class)
                .putExtra("parent", "artist").putExtra("online", true).putExtra("type", "artist")
                .putExtra("artistname", artist);
        return Robolectric.buildActivity(TrackBrowserActivity.class, intent).setup().get();
    }

    static ListView tracks(TrackBrowserActivity page) {
        return (ListView) page.findViewById(android.R.id.list);
    }

    @Test
    public void topArtistOpensItsPageOfTopTracksWhichSearchOnline() throws Exception {
        openOnline();
        ListView artists = list(R.id.second_half_list);
        waitFor(() -> artists.getAdapter().getCount() == 3);
        click(artists, 0);
        Intent open = shadowOf(browser).getNextStartedActivity();
        assertEquals(TrackBrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("artist", open.getStringExtra("parent"));
        assertTrue(open.getBooleanExtra("online", false));
        assertEquals("Amira Solen", open.getStringExtra("artistname"));
        assertTrue(open.hasExtra("artistpictureurl"));

        TrackBrowserActivity page = Robolectric.buildActivity(TrackBrowserActivity.class, open).setup().get();
        // The page shows two top tracks with the progress indicator hidden. Clicking row 0, the
        // most played, starts an online search for that title.
        waitFor(() -> tracks(page).getAdapter().getCount() == 2); // Last.fm's top tracks, most played first
        assertEquals(View.GONE, page.findViewById(R.id.online_tracks_progress).getVisibility());
        assertEquals("Tidewater", ((Track) tracks(page).getAdapter().getItem(0)).name());
        click(tracks(page), 0);
        Intent search = shadowOf(page).getNextStartedActivity();
        assertEquals(OnlineSearchableActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Tidewater", search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void echoNestGivesTheTopTracksLastFmDoesNotKnow() throws Exception {
        // An artist unknown to Last.fm still gets one track, whose URL names its album.
        TrackBrowserActivity page = artistPage("Arjun Mehra"); // a regional artist: not on Last.fm
        waitFor(() -> tracks(page).getAdapter().getCount() == 1);
        Track t = (Track) tracks(page).getAdapter().getItem(0);
        assertEquals("Roshni", t.name());
        assertTrue(t.url().contains("City%20of%20Lamps"));
    }

    @Test
    public void noResultOrOfflineShowsAMessageThatOpensSettings() throws Exception {
        // An unknown artist ends with the message visible, the list gone, and a click that opens
        // settings. Offline, a different error text shows at once, checked without waiting.
        TrackBrowserActivity page = artistPage("Nobody Known");
        TextView message = (TextView) page.findViewById(R.id.online_tracks_message);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(page.getString(R.string.no_online_tracks), message.getText().toString());
        assertEquals(View.GONE, tracks(page).getVisibility());
        message.performClick();
        assertEquals(MusicSettings.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        Device.network("off");
        TrackBrowserActivity offline = artistPage("Amira Solen");
        assertEquals(page.getString(R.string.online_error),
                ((TextView) offline.findViewById(R.id.online_tracks_message)).getText().toString());
    }

    @Test
    public void albumSearchFindsAlbumsAndCovers() throws Exception {
        List<Object> found = new ArrayList<>();
        // Only searchComplete records anything: first the albums, then the cover URLs. Two entries
        // therefore mean the search completed once.
        AlbumSearch search = new AlbumSearch(RuntimeEnvironment.getApplication(), "Salt", null);
        search.registerCallbacks(new AlbumSearchCallbacks() {
            public void searchStarting() {
            }

            public void searchCancelled() {
            }

            public void searchComplete(ArrayList<Album> albums, ArrayList<String> urls) {
                found.add(albums);
                found.add(urls);
            }
        });
        search.execute();
        waitFor(() -> found.size() == 2);
        Album album = ((List<Album>) found.get(0)).get(0);
        assertEquals("Salt and Silver", album.name());
        assertTrue(album.album_art().endsWith("Salt%20and%20Silver/extralarge.png"));
        // The first cover URL equals the first album's art, in the extralarge size.
        assertEquals(album.album_art(), ((List<String>) found.get(1)).get(0));
    }
}
