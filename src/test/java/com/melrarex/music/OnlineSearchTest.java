/*
 * Drives online search end to end. A query from the search box or an intent opens
 * OnlineSearchableActivity, resolvers and YouTube return results, and a chosen result plays after
 * a license disclaimer. Further tests cover the fallback from exact to full-text search, resolver
 * threads and query aborts, result scoring, the YouTube player and its shake to stop, a tagged
 * download and its notification, and the bookmark playlist. setUp also initializes the
 * FreeDownloads singleton, which the callback tests use directly. A search counts as complete once
 * the action bar subtitle says so.
 */
package com.melrarex.music;

import static com.melrarex.music.RadioTest.click;
import static com.melrarex.music.RadioTest.idle;
import static com.melrarex.music.RadioTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.VideoView;

import com.melrarex.music.fd.FreeDownloads;
import com.melrarex.music.fd.FreeDownloadsCallbacks;
import com.melrarex.music.fd.Query;
import com.melrarex.music.fd.Result;
import com.melrarex.music.fd.Tunnel;
import com.melrarex.music.youtube.OpenYouTubePlayerActivity;
import com.melrarex.phone.Device;
import com.melrarex.phone.DeviceContent;
import com.melrarex.phone.PhoneContextImpl;
import com.melrarex.phone.Tunes;
import com.melrarex.phone.YouTube;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Online search (resolvers, YouTube), streaming a result, video, download and bookmarks, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContextImpl.class)
public class OnlineSearchTest {

    /**
     * The extras provider's bookmark table, which the bookmark tests write to directly.
     */
    static final Uri BOOKMARKS = Uri.parse("content://com.melrarex.music.ExtrasProvider/online_playlist_table");

    Context app;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        PhoneContextImpl.reset();
        DeviceContent.install();
        app = RuntimeEnvironment.getApplication();
        // Initialized with this test's application before any search uses it.
        FreeDownloads.singleton.init(app, null);
    }

    /** The search box's query, as SearchActivity sends it, opens the online results. */
    OnlineSearchableActivity search(String text) {
        // Typing in the query field and pressing the search button must start an intent that
        // resolves to OnlineSearchableActivity. The results screen is then built from that same
        // intent.
        SearchActivity box = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((AutoCompleteTextView) box.findViewById(R.id.search_query)).setText(text);
        box.findViewById(R.id.search_button).performClick();
        Intent sent = shadowOf(box).getNextStartedActivity();
        // The target is resolved through the package manager, since the sent intent may name it by
        // action rather than by component.
        assertEquals(OnlineSearchableActivity.class.getName(),
                sent.resolveActivityInfo(app.getPackageManager(), 0).name);
        return Robolectric.buildActivity(OnlineSearchableActivity.class, sent).setup().get();
    }

    /** Opens the results for a search intent, as OnlineFragment sends one, once its search has completed. */
    static OnlineSearchableActivity searched(Intent i) throws InterruptedException {
        OnlineSearchableActivity a = Robolectric.buildActivity(OnlineSearchableActivity.class, i).setup().get();
        // Blocks until the subtitle shows completion; results read earlier may be partial.
        waitFor(() -> completed(a));
        return a;
    }

    static boolean completed(OnlineSearchableActivity a) {
        // Only the prefix is compared, so any text after the completion string is allowed.
        return a.getSupportActionBar().getSubtitle().toString().startsWith(a.getString(R.string.online_search_complete));
    }

    static Result find(OnlineSearchableActivity a, String domain) {
        // Iterates over a copy, since results can still arrive from other threads. The first
        // result from the domain wins, or null if there is none.
        for (Result r : new ArrayList<>(a.results))
            if (domain.equals(r.domain()))
                return r;
        return null;
    }

    @Test
    public void searchFindsYouTubeAndScriptResultsAndPlaysOneAfterTheDisclaimer() throws Exception {
        OnlineSearchableActivity a = search("harbour");
        waitFor(() -> completed(a));
        Result tune = find(a, "tunes.example"), video = find(a, "youtube.com");
        assertEquals("Glass Harbour", tune.track());
        assertEquals("Amira Solen", tune.artist().name());
        assertEquals(10, tune.duration());
        assertEquals("Amira Solen - Glass Harbour (music video)", video.track());
        assertEquals(1, video.getType());

        int pos = a.results.indexOf(tune);
        // Clicking the tune shows the disclaimer. Only after the positive button and an idle does
        // MediaPlaybackActivity start, with a playback source whose present URL is song 3 of
        // Tunes.
        click(a.getListView(), pos);
        AlertDialog disclaimer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaPlaybackActivity.class.getName(), play.getComponent().getClassName());
        LavaAudioInterface source = play.getParcelableExtra("playback");
        assertEquals(Tunes.url(3), source.getPresentUrl(app));
        assertEquals("Glass Harbour", source.getMetadata(app).title);
    }

    @Test
    public void declinedDisclaimerDoesNothingAndAcceptanceIsRemembered() throws Exception {
        OnlineSearchableActivity a = search("copper");
        waitFor(() -> completed(a));
        // Declining twice starts nothing and leaves the license unaccepted, so each click asks
        // again.
        for (int i = 0; i < 2; i++) {
            click(a.getListView(), 0);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertNull(shadowOf(a).getNextStartedActivity());
            assertFalse(MusicUtils.isLicenseAccepted(app));
        }
        // After acceptance, a further click starts playback with no new dialog: the latest dialog
        // is still the same object.
        click(a.getListView(), 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(shadowOf(a).getNextStartedActivity());
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        click(a.getListView(), 0);
        assertTrue(shown == ShadowAlertDialog.getLatestDialog());
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void exactSearchFindingNothingFallsBackToFullText() throws Exception {
        Intent i = new Intent(Intent.ACTION_SEARCH).putExtra("query", "Tide")
                .putStringArrayListExtra("artists", new ArrayList<>(List.of("Zzz")));
        // the exact resolve finds only "Low Tide Waltz", which scores under 0.3 for ("Zzz", "Tide")
        OnlineSearchableActivity a = searched(i);
        // After the fallback, the result's full title is what playback reports as the metadata
        // title.
        Result tune = find(a, "tunes.example");
        assertEquals("Low Tide Waltz", tune.track());
        assertNotNull(find(a, "youtube.com")); // YouTube answers full-text queries only
        click(a.getListView(), a.results.indexOf(tune));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        LavaAudioInterface source = shadowOf(a).getNextStartedActivity().getParcelableExtra("playback");
        assertEquals("Low Tide Waltz", source.getMetadata(app).title); // the result's title, not the asked "Tide"
    }

    @Test
    public void exactSearchWithAMatchDoesNotFallBack() throws Exception {
        Intent i = new Intent(Intent.ACTION_SEARCH).putExtra("query", "Tidewater")
                .putStringArrayListExtra("artists", new ArrayList<>(List.of("Amira Solen")));
        OnlineSearchableActivity a = searched(i);
        // A match from the exact search stops there, so no full-text query runs and no YouTube
        // result appears.
        assertEquals("Tidewater", find(a, "tunes.example").track());
        assertNull(find(a, "youtube.com"));
    }

    @Test
    public void anAlbumWithoutAnArtistSearchesTheFullText() throws Exception {
        // An album without an artists list goes straight to full text, which the YouTube result
        // shows.
        Intent i = new Intent(Intent.ACTION_SEARCH).putExtra("query", "Copper").putExtra("album", "Field Notes");
        OnlineSearchableActivity a = searched(i);
        assertNotNull(find(a, "youtube.com"));
    }

    /** Idle threads of scheduled executors: what a resolver step's executor leaves if never shut down. */
    static long idleSchedulerThreads() {
        // Counts threads parked in take on a DelayedWorkQueue, the queue that scheduled executor
        // workers wait on. Stacks are sampled at one moment, so the count can change as threads
        // start or end.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                f -> f.getClassName().endsWith("DelayedWorkQueue") && f.getMethodName().equals("take"))).count();
    }

    @Test
    public void aFinishedSearchLeavesNoResolverThreadsBehind() throws Exception {
        long before = idleSchedulerThreads();
        OnlineSearchableActivity a = search("copper");
        waitFor(() -> completed(a));
        // The count must fall back to at most its value from before the search, and waitFor allows
        // time for that.
        waitFor(() -> idleSchedulerThreads() <= before);
    }

    @Test
    public void aQueryIsPlayableOnlyWithAResultThatHasAUrl() {
        Query q = new Query("Amira Solen", "Tidewater", "", "", false);
        // Result.get(null) gives a result without a URL. The query becomes playable only once some
        // result has one.
        q.addResults(new ArrayList<>(List.of(Result.get(null))));
        assertFalse(q.playable());
        q.addResults(new ArrayList<>(List.of(Result.get("http://tunes.example/playable"))));
        assertTrue(q.playable());
    }

    @Test
    public void exactResultsAreScoredByArtistAlbumAndTrackAndFullTextByTheBestField() {
        Result r = Result.get("http://scoring.example/1");
        r.setArtist(com.melrarex.music.fd.Artist.get("abc", null, false));
        r.setAlbum(com.melrarex.music.fd.Album.get(r.artist(), "xyz", null));
        r.setTrack("abcd");
        // artist 1.0, album 0.75, track 0.75: (4 + 0.75 + 3.75) / 10; an unknown album counts as 1.0
        assertEquals(0.85f, new Query("abc", "abce", "xyz1", "", false).howSimilar(r), 0.001f);
        // With weights 4, 1 and 5 for artist, album and track, dropping the album gives (4 × 1.0 +
        // 1 × 1.0 + 5 × 0.75) / 10 = 0.875. The two-argument query scores by its best field, and
        // the track matches exactly, giving 1.0.
        assertEquals(0.875f, new Query("abc", "abce", "", "", false).howSimilar(r), 0.001f);
        assertEquals(1.0f, new Query("abcd", "q").howSimilar(r), 0.001f);
    }

    /** A query that a silent resolver holds until the screen is left. */
    @Test
    public void leavingTheResultsAbortsTheirQueries() throws Exception {
        // The script's search function does nothing, so the query it receives stays open until the
        // screen ends it.
        File script = new File(app.getFilesDir(), "silent.js");
        try (FileWriter w = new FileWriter(script)) {
            w.write("var resolver = { name: 'Silent', weight: 100, timeout: 0, version: 1, type: 'music',"
                    + " search: function (qid, text) { } };");
        }
        Tunnel tunnel = Tunnel.instance();
        // The resolver is removed in finally, so later tests never see it even when an assertion
        // fails.
        assertEquals("Silent", tunnel.addScriptResolver(script.getPath(), true).name());
        try {
            Set<String> resolving = ConcurrentHashMap.newKeySet(), done = ConcurrentHashMap.newKeySet();
            FreeDownloadsCallbacks cb = new FreeDownloadsCallbacks();
            cb.registerTunnelResovingCallback(resolving::add);
            cb.registerSearchCompletedCallback(done::add);
            FreeDownloads.singleton.registerCallback(cb);
            ActivityController<OnlineSearchableActivity> c = Robolectric.buildActivity(OnlineSearchableActivity.class,
                    new Intent(Intent.ACTION_SEARCH).putExtra("query", "signal")).setup();
            // The first resolving report gives the query id. After 500 ms the query must still be
            // open, showing the resolver holds it.
            waitFor(() -> !resolving.isEmpty());
            String qid = resolving.iterator().next();
            Thread.sleep(500);
            assertFalse(done.contains(qid));
            // Pausing, stopping and destroying the activity must complete that query and drop it
            // from the tunnel.
            c.pause().stop().destroy();
            waitFor(() -> done.contains(qid));
            assertNull(tunnel.query(qid));
            FreeDownloads.singleton.unregisterCallback(cb);
        } finally {
            tunnel.removeScriptResolver(script.getPath());
        }
    }

    @Test
    public void aQueryWithASlashCompletes() throws Exception {
        List<Result> found = new CopyOnWriteArrayList<>();
        Set<String> done = ConcurrentHashMap.newKeySet();
        FreeDownloadsCallbacks cb = new FreeDownloadsCallbacks();
        cb.registerResultsAddedCallback((qid, results) -> found.addAll(results));
        cb.registerSearchCompletedCallback(done::add);
        // The search starts only once FreeDownloads reports it is initialized, under the query id
        // slash, and completion is awaited under that id.
        cb.registerFDInitializedCallback(() -> FreeDownloads.singleton.search("Copper/Sky", "slash"));
        FreeDownloads.singleton.registerCallback(cb);
        waitFor(() -> done.contains("slash"));
        FreeDownloads.singleton.unregisterCallback(cb);
        // A query containing a slash still completes and yields the video result.
        assertTrue(found.stream().anyMatch(r -> r.track().equals("Brass Orchard - Copper Sky (music video)")));
    }

    @Test
    public void youTubeVideoPlaysItsStreamAndAShakeEndsIt() throws Exception {
        // Turns on shake to stop in the general preferences and gives the sensor manager an
        // accelerometer for the player to listen to.
        app.getSharedPreferences("general", Context.MODE_MULTI_PROCESS).edit().putBoolean("pref_shake_for_video", true).commit();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        OpenYouTubePlayerActivity a = Robolectric.buildActivity(OpenYouTubePlayerActivity.class,
                new Intent(null, Uri.parse("ytv://v4"), app, OpenYouTubePlayerActivity.class)).setup().get();
        // The VideoView is the first child of the first child of the content view.
        VideoView video = (VideoView) ((android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(
                android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Playback has started once the VideoView's URI equals the stream URL for v4; a shake
        // event must then finish the activity.
        waitFor(() -> YouTube.streamUrl("v4").equals(shadowOf(video).getVideoURIString()));
        assertFalse(a.isFinishing());
        Device.sensor("shake");
        assertTrue(a.isFinishing());

        // An unknown video id finishes the player and shows the no-video toast.
        OpenYouTubePlayerActivity missing = Robolectric.buildActivity(OpenYouTubePlayerActivity.class,
                new Intent(null, Uri.parse("ytv://nosuchvideo"), app, OpenYouTubePlayerActivity.class)).setup().get();
        waitFor(missing::isFinishing);
        assertEquals(app.getString(R.string.youtube_no_video), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadLandsInTheDefaultFolderTaggedAndItsNotificationPlaysIt() throws Exception {
        // A download command to the playback service, carrying the name, album, artist, file URL
        // and cover URL, with the default directory as the target.
        Intent cmd = new Intent(app, MediaPlaybackService.class).setAction("com.melrarex.music.musicservicecommand")
                .putExtra("command", "download").putExtra("filename", "Mile Markers").putExtra("albumname", "Night Roads")
                .putExtra("artistname", "The Quiet Hours").putExtra("fileurl", Tunes.url(1))
                .putExtra("imageurl", "http://pictures.example/album/x/large.png")
                .putExtra("savedir", MusicUtils.getDefaultDirectory());
        app.startService(cmd);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until some notification carries a content intent, then reads the saved file's tags
        // with jaudiotagger.
        waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> n.contentIntent != null));
        // The file is named after filename plus .mp3 in the default directory, and its tags must
        // hold the title, artist, album and artwork.
        File file = new File(MusicUtils.getDefaultDirectory(), "Mile Markers.mp3");
        Tag tag = AudioFileIO.read(file).getTag();
        assertEquals("Mile Markers", tag.getFirst(FieldKey.TITLE));
        assertEquals("The Quiet Hours", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Night Roads", tag.getFirst(FieldKey.ALBUM));
        assertNotNull(tag.getFirstArtwork());

        Notification n = shadowOf(nm).getAllNotifications().stream().filter(x -> x.contentIntent != null).findFirst().get();
        // The notification's intent carries the saved path. Opening PlayFileActivity with it must
        // make the playback service play that file.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(file.getPath(), open.getStringExtra("savePath"));
        Robolectric.buildActivity(PlayFileActivity.class, open).setup();
        idle();
        IMediaPlaybackService service = IMediaPlaybackService.Stub.asInterface(RadioTest.service().onBind(null));
        assertEquals(file.getPath(), service.getPath());
        assertTrue(service.isPlaying());
    }

    /** A bookmark row titled "Song i" that plays the resolver stand-in's song i. */
    private static ContentValues bookmark(int i) {
        // Sets only title and _data; callers add the cover URL or other columns where needed.
        ContentValues v = new ContentValues();
        v.put("title", "Song " + i);
        v.put("_data", Tunes.url(i));
        return v;
    }

    @Test
    public void aBookmarksCoverIsNotReportedForTheNextBookmark() throws Exception {
        for (int i = 0; i < 2; i++) {
            ContentValues v = bookmark(i);
            if (i == 0)
                v.put("online_playlist_albumart_url", "http://pictures.example/album/song-0/large.png");
            app.getContentResolver().insert(BOOKMARKS, v);
        }
        // The first bookmark has a cover URL and the second has none. After next, the metadata
        // must report null rather than the first cover.
        OnlinePlaylistPlayback bookmarks = new OnlinePlaylistPlayback();
        assertEquals(Tunes.url(0), bookmarks.getPresentUrl(app));
        assertNotNull(bookmarks.getAlbumCover(app));
        assertEquals("http://pictures.example/album/song-0/large.png", bookmarks.getMetadata(app).albumartUrl);
        assertTrue(bookmarks.next(app, false));
        assertEquals("Song 1", bookmarks.getMetadata(app).title);
        assertNull(bookmarks.getMetadata(app).albumartUrl);
    }

    /** Bookmarks from the menu play as a playlist: Next and Prev show each song in turn, the last wrapping to the first. */
    @Test
    public void bookmarksPlayAsAPlaylistThatWraps() throws Exception {
        // Three bookmarks with the same artist and source; playback starts from Song 1 on the
        // Bookmarks screen.
        for (int i = 0; i < 3; i++) {
            ContentValues v = bookmark(i);
            v.put("artist", "Artist");
            v.put("online_playlist_song_source", "Tunes");
            app.getContentResolver().insert(BOOKMARKS, v);
        }
        StandIns.pastFirstRun();
        Device.boot(new PrintStream(OutputStream.nullOutputStream()));
        Device.step("tap Bookmarks");
        Device.step("tap Song 1");
        IMediaPlaybackService service = IMediaPlaybackService.Stub.asInterface(RadioTest.service().onBind(null));
        // From Song 1, Next gives 2, Next again wraps to 0, and Prev wraps back to 2. The empty
        // step only checks the starting song.
        for (String[] step : new String[][] { { "", "Song 1" }, { "tap Next", "Song 2" }, { "tap Next", "Song 0" },
                { "tap Prev", "Song 2" } }) {
            Device.step(step[0]);
            // Waits up to 20 half-second steps for the title to appear before asserting.
            for (int i = 0; i < 20 && !Device.texts().contains(step[1]); i++)
                Device.step("wait 0.5");
            assertTrue(step[0] + " " + Device.texts(), Device.texts().contains(step[1]));
            // The number after "Song " (5 characters) picks the URL the service must be playing,
            // so "Song 2" gives Tunes.url(2).
            assertEquals(Tunes.url(Integer.parseInt(step[1].substring(5))), service.getPath());
        }
        Device.shutdown();
    }
}
