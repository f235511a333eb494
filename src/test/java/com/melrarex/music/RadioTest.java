/*
 * Drives the Radio tab of the browser activity under Robolectric and checks the station lists, the
 * station player, the favourite and recent lists, and the XML station handler. setUp prepares
 * device content and selects the third navigation tab, so radioMenu holds that tab's list before
 * each test. The static helpers move work forward by idling the main looper: click and next pass
 * control from one activity to the one it starts, while rows and waitFor poll until background
 * loading fills a list or a condition holds. service and cover reach the playback service that the
 * player uses. recentRows queries the database the app writes, so tests wait for inserts made off
 * the main thread.
 */
package com.melrarex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.SAXParserFactory;

/** The Radio tab's screens, the station player and the favourite and recent lists, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContextImpl.class)
public class RadioTest {

    /**
     * The browser activity built in setUp; next reads the intents it starts from Radio menu
     * clicks.
     */
    MusicBrowserActivity browser;
    /**
     * The Radio tab's menu list; in the tests, position 0 opens favourites, 1 top stations, 2
     * genres and 4 the search dialog.
     */
    ListView radioMenu;

    @Before
    public void setUp() throws Exception {
        // All of this state is prepared before setupActivity, so the activity sees it as it is
        // created.
        StandIns.start();
        PhoneContextImpl.reset();
        DeviceContent.install();
        StandIns.pastFirstRun();
        browser = Robolectric.setupActivity(MusicBrowserActivity.class);
        // Index 2 selects the third navigation item; the idle lets the tab's list attach before
        // findViewById looks it up.
        browser.getSupportActionBar().setSelectedNavigationItem(2);
        idle();
        radioMenu = (ListView) browser.findViewById(android.R.id.list);
    }

    /**
     * Runs every task queued on the main looper, so posted UI work and callbacks finish before a
     * test asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads and the main looper run until c holds (at most 10 s). */
    static void waitFor(BooleanSupplier c) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s bound; each round idles so callbacks posted from
        // background threads are delivered.
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        // A final idle and check, so a condition that never held fails here with an AssertionError
        // instead of the test going on.
        idle();
        assertTrue(c.getAsBoolean());
    }

    static void click(ListView list, int position) {
        // The row view is made fresh from the adapter, and the position doubles as the row id, so
        // the click does not depend on which rows are laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Starts the activity that from started last, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent from the queue, so the next call sees a later
        // start; null means nothing was started.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        // setup takes the activity through create, start and resume with the started intent and
        // its extras.
        T a = Robolectric.buildActivity(expected, started).setup().get();
        idle();
        return a;
    }

    /** The texts of one TextView id in each row of the activity's list, once rows are there. */
    static List<String> rows(Activity a, int textId) throws InterruptedException {
        final ListView list = (ListView) a.findViewById(android.R.id.list);
        // The adapter may be filled by a background load, so rows are read only once it has at
        // least one.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            // A textId of 0 means the row view is itself the TextView, as in the genre list.
            texts.add(((TextView) (textId == 0 ? row : row.findViewById(textId))).getText().toString());
        }
        return texts;
    }

    static MediaPlaybackService service() {
        return PhoneContextImpl.service(MediaPlaybackService.class);
    }

    /** The stream cover the service reports to its clients. */
    static Bitmap cover() {
        try {
            // onBind(null) returns the service's binder and asInterface wraps it, so the cover is
            // read through the service's client interface; a RemoteException becomes an
            // AssertionError so callers need not declare it.
            return IMediaPlaybackService.Stub.asInterface(service().onBind(null)).getStreamAlbumCover();
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /** Radio → Top Stations: the station rows. */
    TopRadioStations topStations() {
        click(radioMenu, 1);
        return next(browser, TopRadioStations.class);
    }

    @Test
    public void genresListOpensAGenresStations() throws Exception {
        // Position 2 opens the genre list; index 2 of [Jazz, Pop, Rock] is Rock.
        click(radioMenu, 2);
        AllGenres genres = next(browser, AllGenres.class);
        assertEquals("[Jazz, Pop, Rock]", rows(genres, 0).toString());
        click((ListView) genres.findViewById(android.R.id.list), 2);
        TopRadioStations rock = next(genres, TopRadioStations.class);
        assertEquals("[Rock Relay, Night Drive Radio]", rows(rock, R.id.listlabel).toString());
        // The currentsong text joins artist and title with " - ", and the listener count is
        // prefixed with "Listeners: ".
        assertEquals("The Quiet Hours - Signal Fires", rows(rock, R.id.currentsong).get(0));
        assertEquals("Listeners: 760", rows(rock, R.id.listeners).get(0));
    }

    @Test
    public void searchFindsStationsByName() throws Exception {
        click(radioMenu, 4);
        // Position 4 opens a dialog rather than an activity, so it is taken from
        // ShadowAlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("r&b"); // the whole text, not "r"
        // Pressing OK makes the browser start the results screen, which next then checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TopRadioStations found = next(browser, TopRadioStations.class);
        assertEquals("[R&B Lounge]", rows(found, R.id.listlabel).toString());
    }

    @Test
    public void aStationWithoutAMediaTypeIsSkippedAndOneWithoutASongShowsUnknown() throws Exception {
        // The handler is driven directly by a SAX parser with no screen involved; results land in
        // the static MyXMLHandler.sitesList, read after parse returns.
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(new MyXMLHandler(1));
        reader.parse(new InputSource(new StringReader("<stationlist>"
                + "<station name=\"No Type\" id=\"1\" br=\"128\" genre=\"Pop\" ct=\"A - B\" lc=\"9\"></station>"
                + "<station name=\"No Song\" mt=\"audio/mpeg\" id=\"2\" br=\"64\" genre=\"Pop\" lc=\"3\"></station>"
                + "</stationlist>")));
        // Only the station with an mt attribute is kept; the first one is dropped even though it
        // has a song.
        assertEquals("[No Song]", MyXMLHandler.sitesList.getName().toString());
        // The kept station has no ct attribute, so its recently played entry is "<unknown>".
        assertEquals("[<unknown>]", MyXMLHandler.sitesList.getRecentlyPlayed().toString());
    }

    @Test
    public void aStationsNextSongByTheSameArtistGetsItsOwnAlbum() {
        // Each setStationId is followed by generaterealUrl before getMetadata; the second round
        // checks that a new song by the same artist gets its own album, not the earlier one.
        ShoutcastPlayback station = new ShoutcastPlayback(browser);
        station.setStationId("1001"); // The Quiet Hours - Lantern Light
        station.generaterealUrl(browser);
        assertEquals("Night Roads", station.getMetadata(browser).albumName);
        station.setStationId("1005"); // now the same artist's Signal Fires
        station.generaterealUrl(browser);
        assertEquals("Paper Lanterns", station.getMetadata(browser).albumName);
    }

    @Test
    public void playingAStationShowsItsIcyTitleAndCoverAndIsRecent() throws Exception {
        TopRadioStations top = topStations();
        assertEquals("Harbour FM", rows(top, R.id.listlabel).get(0));
        click((ListView) top.findViewById(android.R.id.list), 0);
        // peekNextStartedActivity leaves the intent queued, so next can still take it below.
        waitFor(() -> shadowOf(top).peekNextStartedActivity() != null);
        Intent started = shadowOf(top).peekNextStartedActivity();
        // The type extra marks the item for the player as a SHOUTCAST stream.
        assertEquals("SHOUTCAST", started.getStringExtra("type"));
        final MediaPlaybackActivity player = next(top, MediaPlaybackActivity.class);

        // Playback and the stream cover arrive asynchronously, so the checks below wait for both.
        waitFor(() -> cover() != null && service().isPlaying());
        assertEquals("Tidewater", PlaybackTest.text(player, R.id.trackname));
        assertEquals("Amira Solen", PlaybackTest.text(player, R.id.artistname));
        assertEquals("Salt and Silver", PlaybackTest.text(player, R.id.albumname));
        Bitmap shown = (Bitmap) ((CoverFlowView) player.findViewById(R.id.coverflow)).getAdapter().getItem(0);
        // Only the top-left pixel is compared to show the coverflow holds the service's cover.
        assertEquals(cover().getPixel(0, 0), shown.getPixel(0, 0));
        // a live stream: no seeking, no prev/next
        assertFalse(player.findViewById(R.id.next).isEnabled());
        assertFalse(player.findViewById(android.R.id.progress).isEnabled());

        // The recent list is opened with the "recentList" playlist extra, using the same activity
        // that shows favourites from the menu.
        final Intent recent = new Intent(browser, RecentStationsPlaylist.class).putExtra("playlist", "recentList");
        // The recent entry is written off the main thread, so the database is polled before the
        // screen is built.
        waitFor(() -> recentRows() == 1);
        RecentStationsPlaylist list = Robolectric.buildActivity(RecentStationsPlaylist.class, recent).setup().get();
        assertEquals("[Harbour FM]", rows(list, R.id.recentlistlabel).toString());
    }

    @Test
    public void aLiveStreamCannotPauseSoItStopsAndPlayOpensItAgain() throws Exception {
        TopRadioStations top = topStations();
        // rows waits for the station list to load before row 1 is clicked.
        rows(top, R.id.listlabel);
        click((ListView) top.findViewById(android.R.id.list), 1);
        waitFor(() -> shadowOf(top).peekNextStartedActivity() != null);
        next(top, MediaPlaybackActivity.class);
        waitFor(() -> service().isPlaying());
        // A live stream cannot pause, so pause leaves it stopped, and duration reports -1 for a
        // stream with no length.
        service().pause();
        assertFalse(service().isPlaying());
        assertEquals(-1, service().duration());
        // play opens the stream again, which takes time, hence the wait.
        service().play();
        waitFor(() -> service().isPlaying());
    }

    static long recentRows() {
        // A new helper and database on each call, closed in finally, so each poll reads the rows
        // the app has written so far.
        SQLiteDatabase db = new RadioFavList_DataBaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try {
            return android.database.DatabaseUtils.queryNumEntries(db, "recentlist");
        } finally {
            db.close();
        }
    }

    @Test
    public void addToFavouritesThenRemove() throws Exception {
        TopRadioStations top = topStations();
        ListView stations = (ListView) top.findViewById(android.R.id.list);
        rows(top, R.id.listlabel);
        // Long-pressing row 1, Rock Relay, opens its context menu; the choice is then delivered
        // directly as a RoboMenuItem with the ADD_FAVOURITE id.
        stations.showContextMenuForChild(stations.getChildAt(1)); // Rock Relay
        top.onContextItemSelected(new RoboMenuItem(TopRadioStations.ADD_FAVOURITE));

        click(radioMenu, 0);
        RecentStationsPlaylist favourites = next(browser, RecentStationsPlaylist.class);
        assertEquals("[Rock Relay]", rows(favourites, R.id.recentlistlabel).toString());
        ListView list = (ListView) favourites.findViewById(android.R.id.list);
        // performClick returns true only if the menu icon already has a click listener before any
        // row is tapped.
        assertTrue(list.getChildAt(0).findViewById(R.id.context_menu).performClick()); // its menu icon, before any row tap
        list.showContextMenuForChild(list.getChildAt(0));
        // Removing the only favourite empties the adapter, and the empty-list text is shown in its
        // place.
        favourites.onContextItemSelected(new RoboMenuItem(RecentStationsPlaylist.REMOVE));
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(favourites.findViewById(R.id.favorite_text).isShown());
    }

    @Test
    public void aStationPlayedTwiceIsRecentOnce() throws Exception {
        TopRadioStations top = topStations();
        rows(top, R.id.listlabel);
        ListView stations = (ListView) top.findViewById(android.R.id.list);
        for (int i = 0; i < 2; i++) {
            click(stations, 2);
            waitFor(() -> shadowOf(top).peekNextStartedActivity() != null);
            // The player intent is drained without building the player, so the second wait sees a
            // new start and only the list's own work, including the recent insert, runs.
            shadowOf(top).getNextStartedActivity();
        }
        // After the first insert appears, the sleep gives the second tap's write time, so a count
        // of 1 shows the repeat was not stored twice.
        waitFor(() -> recentRows() > 0);
        Thread.sleep(300); // the second tap's insert has run too
        assertEquals(1, recentRows());
    }

    @Test
    public void offlineTheRadioMenuToastsInsteadOfOpening() {
        ConnectivityManager cm = (ConnectivityManager) browser.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(radioMenu, 1);
        // Nothing is started; the online_error toast is shown instead.
        assertNull(shadowOf(browser).getNextStartedActivity());
        assertEquals(browser.getString(R.string.online_error), ShadowToast.getTextOfLatestToast());
    }
}
