/*
 * Acts out the tag editor from the Songs list on the scripted phone, then reads the results back
 * from the audio files' tags with jaudiotagger, from the media and album providers and from the
 * image cache. setUp boots the device with a captured log, and steps checks it after every batch,
 * so any logged exception fails the test where it happened. albumWithRedCover prepares an album
 * row with a cached red cover and flag value 7, which the picture tests then edit or leave alone.
 * The search box test builds SearchActivity on its own and reads the intent it sends.
 */
package com.melrarex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import com.melrarex.phone.Device;
import com.melrarex.phone.DeviceContent;
import com.melrarex.phone.PhoneContextImpl;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;

/** The tag editor as the Songs list opens it, acted out on the phone stand-in; the search box. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContextImpl.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowMetadataTest {

    /**
     * The albums table of ExtrasProvider, read and written through its album_updated flag and
     * album_image_url columns.
     */
    static final Uri ALBUMS = Uri.parse("content://com.melrarex.music.ExtrasProvider/albums");

    /**
     * Collects the device's log so steps and the album test can search it.
     */
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIns.pastFirstRun();
        Device.boot(new PrintStream(log, true));
    }

    @After
    public void shutDown() throws Exception {
        Device.shutdown();
    }

    void steps(String... lines) {
        for (String line : lines)
            Device.step(line);
        // The whole log is the failure message, so a failing test shows what the device printed.
        assertFalse(log.toString(), log.toString().contains("exception:"));
    }

    static Tag tag(String title) throws Exception {
        // Files are matched by a name ending in " title.mp3", so a song is still found by its
        // first title after its tag changes, and the tag is read fresh from disk on each call.
        for (File f : DeviceContent.musicDir().listFiles())
            if (f.getName().endsWith(" " + title + ".mp3"))
                return AudioFileIO.read(f).getTag();
        throw new AssertionError("no file " + title);
    }

    long albumIdOf(String title) {
        // Takes the album of the first song with that title; the cursor is expected to hold a row.
        try (Cursor c = MusicUtils.query(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media.ALBUM_ID }, "title=?", new String[] { title }, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    String[] albumRow(long albumId) {
        try (Cursor c = app.getContentResolver().query(ALBUMS, new String[] { "album_updated", "album_image_url" },
                "_id=?", new String[] { String.valueOf(albumId) }, null)) {
            // Returns null while the album has no row yet, which albumWithRedCover polls for.
            return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1) } : null;
        }
    }

    /** Colours as stored pictures keep them (the image cache compresses): each channel within 8. */
    static void assertColour(int expected, int actual) {
        // Shifts 0, 8, 16 and 24 check blue, green, red and alpha; for 0xFF2E7D32, an actual
        // 0xFF307A32 passes because no byte differs by more than 3.
        for (int shift = 0; shift < 32; shift += 8)
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) <= 8);
    }

    static int shownColour() {
        ImageView artwork = (ImageView) Device.foreground().findViewById(R.id.artwork);
        // The top-left pixel of the artwork shown by the foreground editor.
        return ((BitmapDrawable) artwork.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void savedTitleAndRatingAreInTheTagAndTheList() throws Exception {
        // Typing 4 into RatingBar01 sets four stars; Save writes the title and the rating to the
        // file.
        steps("longtap Lantern Light", "tap Edit song info", "wait 1", "type track_name Lantern Lights",
                "type RatingBar01 4", "tap Save", "wait 2");
        assertEquals("Lantern Lights", tag("Lantern Light").getFirst(FieldKey.TITLE));
        assertEquals("204", tag("Lantern Light").getFirst(FieldKey.RATING));
        // The song list shows the new title and no longer the old one.
        List<String> texts = Device.texts();
        assertTrue(texts.contains("Lantern Lights"));
        assertFalse(texts.contains("Lantern Light"));
        steps("longtap Lantern Lights", "tap Edit song info", "wait 1");
        // Reopening the editor reads the saved rating back as 4.
        assertEquals(4f, ((android.widget.RatingBar) Device.foreground().findViewById(R.id.RatingBar01)).getRating(), 0f);
    }

    @Test
    public void albumEditReachesEverySongOfTheAlbum() throws Exception {
        // Editing album info from one song writes the album and album artist to both songs of
        // Night Roads.
        steps("longtap Mile Markers", "tap Edit album info", "wait 1", "type album_name Night Roads Live",
                "type artist_name Quiet Hours Band", "tap Save", "wait 2");
        for (String title : new String[] { "Lantern Light", "Mile Markers" }) {
            assertEquals("Night Roads Live", tag(title).getFirst(FieldKey.ALBUM));
            assertEquals("Quiet Hours Band", tag(title).getFirst(FieldKey.ALBUM_ARTIST));
            // The track artist is left unchanged, and a song of another album, Tidewater, keeps
            // its own album.
            assertEquals("The Quiet Hours", tag(title).getFirst(FieldKey.ARTIST));
        }
        assertEquals("Salt and Silver", tag("Tidewater").getFirst(FieldKey.ALBUM));
        // The editor logs how many of the album's files it wrote; here both succeeded.
        assertTrue(log.toString().contains("2/2 files written successfully"));
    }

    @Test
    public void pickedPictureBecomesTheAlbumCover() {
        long albumId = albumIdOf("Lantern Light");
        steps("longtap Lantern Light", "tap Edit album info", "wait 1", "tap Change picture", "pick 2", "tap Save", "wait 2");
        Bitmap cover = MusicUtils.getArtworkFromExtrasCache(app, albumId, false, false);
        // The small cover is stored at DEFAULT_SMALL_IMAGE_WIDTH; with true as the third argument,
        // the large cover must exist too.
        assertEquals(MusicUtils.DEFAULT_SMALL_IMAGE_WIDTH, cover.getWidth());
        assertColour(0xFF2E7D32, cover.getPixel(0, 0)); // the second picture, green
        assertNotNull(MusicUtils.getArtworkFromExtrasCache(app, albumId, true, false));
        // Another song of the same album opens the editor on the new cover.
        steps("longtap Mile Markers", "tap Edit album info", "wait 1");
        assertColour(0xFF2E7D32, shownColour());
    }

    @Test
    public void editorFieldsSuggestCompletions() {
        steps("longtap Lantern Light", "tap Edit song info", "wait 1", "type artist_name Tide", "wait 2");
        AutoCompleteTextView artist = (AutoCompleteTextView) Device.foreground().findViewById(R.id.artist_name);
        // Typing Tide into artist_name opens suggestions, and the song title Tidewater is among
        // them.
        assertTrue(artist.isPopupShowing());
        assertTrue(Device.texts().contains("Tidewater"));
    }

    @Test
    public void searchBoxSendsTheQuery() {
        Activity search = Robolectric.setupActivity(SearchActivity.class);
        AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.search_query);
        box.setText("Copper Sky");
        // IME_ACTION_SEARCH sends the query as an ACTION_SEARCH intent addressed to the app's own
        // package.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent sent = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, sent.getAction());
        assertEquals(app.getPackageName(), sent.getPackage());
        assertEquals("Copper Sky", sent.getStringExtra(SearchManager.QUERY));
    }

    /** An album with a stored red cover and flags 7 (bit 2, value 4: "image present"). */
    long albumWithRedCover() {
        long albumId = albumIdOf("Lantern Light");
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The bitmap goes into the AlbumCovers image cache under the same key that album_image_url
        // is set to below.
        MusicUtils.getImageManager(app, "AlbumCovers").put("http://images.example/red", red);
        // the library scan enters the album with its local cover first
        for (int i = 0; i < 30 && albumRow(albumId) == null; i++)
            Device.step("wait 1");
        // Once the row exists, it is overwritten with flag 7 and the red cover's key.
        ContentValues row = new ContentValues();
        row.put("album_updated", 7);
        row.put("album_image_url", "http://images.example/red");
        app.getContentResolver().update(ALBUMS, row, "_id=?", new String[] { String.valueOf(albumId) });
        return albumId;
    }

    @Test
    public void unchangedPictureClearsOnlyTheImageBit() {
        long albumId = albumWithRedCover();
        steps("longtap Lantern Light", "tap Edit album info", "wait 1");
        // The editor opens on the cached red cover.
        assertColour(Color.RED, shownColour());
        steps("tap Save", "wait 2");
        String[] row = albumRow(albumId);
        // Saving without a new picture clears only the 4 bit, so 7 becomes 3, and the image URL is
        // kept.
        assertEquals("3", row[0]);
        assertEquals("http://images.example/red", row[1]);
    }

    @Test
    public void failedResizeKeepsTheCurrentArtwork() throws Exception {
        long albumId = albumWithRedCover();
        // A file with a PNG name but plain-text content, so it cannot be decoded when picked.
        try (FileOutputStream out = new FileOutputStream(new File(DeviceContent.picturesDir(), "zz-broken.png"))) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        steps("longtap Lantern Light", "tap Edit album info", "wait 1", "tap Change picture", "pick 4");
        // The picture that failed leaves the red cover shown.
        assertColour(Color.RED, shownColour());
        steps("tap Save", "wait 2");
        // kept as the unchanged picture: the flag bit is cleared, the cover stays
        assertEquals("3", albumRow(albumId)[0]);
        assertEquals("http://images.example/red", albumRow(albumId)[1]);
    }

    @Test
    public void cancelWritesNothing() throws Exception {
        // The modification time of song 1's file must stay the same when the editor is cancelled.
        File file = new File(MusicUtils.getFilePathFromSongId(app, 1));
        long modified = file.lastModified();
        steps("longtap Lantern Light", "tap Edit song info", "wait 1", "type track_name Something Else",
                "type RatingBar01 2", "tap Cancel", "wait 1");
        // Cancel returns to the browser.
        assertSame(MusicBrowserActivity.class, Device.foreground().getClass());
        assertEquals(modified, file.lastModified());
        assertEquals("Lantern Light", tag("Lantern Light").getFirst(FieldKey.TITLE));
        // Saving logs "files written", so its absence shows no write was attempted.
        assertFalse(log.toString().contains("files written"));
    }

    @Test
    public void editorWithoutParentFinishes() {
        // Started straight from an intent with only a trackid, the editor finishes on its own,
        // leaving the browser in front.
        Device.launch(new Intent(app, ShowMetadataActivity.class).putExtra("trackid", 1L));
        steps("wait 1");
        assertSame(MusicBrowserActivity.class, Device.foreground().getClass());
    }
}
