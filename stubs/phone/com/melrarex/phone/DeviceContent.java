/*
 * Stand-in for the device's content (see README): the music files a phone would hold, the system's
 * MediaStore provider, and the media decoder behind MediaPlayer.
 * install() writes a few short silent MP3 files with ID3 tags (the catalogue's track rows) into the
 * emulated external storage's Music folder, registers a provider for authority "media" serving
 * the Audio media, albums and artists tables read from those files' tags (read again on every
 * query, so a tag written later shows on the next query), and gives ShadowMediaPlayer each file's
 * length so playback runs its states; an http URL (a radio stream) gets the media info of a live
 * stream, which never completes, except the resolver service's song files, which last as long as
 * the sample files. It also paints a few solid-colour PNG pictures into the
 * Pictures folder, which the provider serves as the Images media table (what the gallery's image
 * pick offers), and answers the media scanner's "scan_file" call with the file's content URI.
 * The first sample album also has album art, as the system's media scanner would have found it: a
 * solid-colour PNG (colour from the album name) that the albums table's album_art column names.
 * The Audio table lists the MP3 files of every top folder of the storage (a download folder too),
 * as the media scanner would. install() also copies the resolver scripts of stubs/resolvers into
 * the app's resolver folder, as a user installing a resolver would.
 */
package com.melrarex.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public final class DeviceContent {

    /** Length of each sample file. */
    public static final int SECONDS = 10;
    /** One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, mono, of 1152 samples: a header, then silence. */
    static final byte[] SILENT_FRAME = new byte[417];

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0xC4;
    }

    private static final Map<DataSource, ShadowMediaPlayer.MediaInfo> mediaInfo = new HashMap<>();

    /** The pictures painted into the Pictures folder, by file name: their colours (RGB). */
    private static final String[] PICTURES = { "red.png", "green.png", "blue.png" };
    private static final int[] PICTURE_COLOURS = { 0xC62828, 0x2E7D32, 0x1565C0 };
    /** Side of each picture, in pixels: larger than the app's thumbnails, so they get scaled. */
    public static final int PICTURE_SIZE = 300;

    private DeviceContent() {
    }

    /** The Pictures folder of the emulated external storage. */
    public static File picturesDir() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
    }

    /** The Music folder of the emulated external storage. */
    public static File musicDir() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
    }

    public static void install() {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
        // the external storage holding the music is mounted
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = musicDir();
        dir.mkdirs();
        List<String[]> tracks = Catalogue.all("track");
        for (int i = 0; i < tracks.size(); i++) {
            String[] t = tracks.get(i); // artist album title genre playcount
            File f = new File(dir, String.format("%02d %s.mp3", i + 1, t[2]));
            if (!f.exists())
                writeMp3(f, t[0], t[1], t[2], t[3], i + 1);
            mediaInfo.put(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(SECONDS * 1000, 0));
        }
        File pictures = picturesDir();
        pictures.mkdirs();
        for (int i = 0; i < PICTURES.length; i++) {
            File f = new File(pictures, PICTURES[i]);
            if (!f.exists())
                writePng(f, PICTURE_COLOURS[i]);
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String path = ReflectionHelpers.getField(source, "dataSource");
                if (path != null && path.startsWith(Tunes.url(0).replaceFirst("0\\.mp3$", "")))
                    return new ShadowMediaPlayer.MediaInfo(Tunes.SECONDS * 1000, 0); // a song file on the web
                if (path != null && (path.startsWith("http://") || path.startsWith("https://")))
                    return new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
                ShadowMediaPlayer.MediaInfo info = mediaInfo.get(source);
                return info != null ? info : new ShadowMediaPlayer.MediaInfo(SECONDS * 1000, 0);
            }
        });
        writeAlbumArt(tracks.get(0)[1]);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        installResolvers();
    }

    /** The app's resolver folder (FreeDownloads.RESOLVER_FOLDER under its files). */
    public static File resolversDir() {
        return new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "resolvers");
    }

    /** Copies the resolver scripts of stubs/resolvers into the app's resolver folder. */
    private static void installResolvers() {
        File dir = resolversDir();
        dir.mkdirs();
        File[] scripts = Catalogue.dataDir().resolveSibling("resolvers").toFile().listFiles();
        for (File script : scripts == null ? new File[0] : scripts) {
            try {
                java.nio.file.Files.copy(script.toPath(), new File(dir, script.getName()).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new IllegalStateException("cannot copy " + script, e);
            }
        }
    }

    /** The MP3 files the media scanner finds: those of the Music folder and of the storage's other folders. */
    private static List<File> audioFiles() {
        List<File> found = new java.util.ArrayList<>();
        File[] dirs = Environment.getExternalStorageDirectory().listFiles();
        if (dirs == null)
            return found;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            File[] files = dir.isDirectory() && !dir.getName().equals("Android") ? dir.listFiles() : null;
            if (files == null)
                continue;
            Arrays.sort(files);
            for (File f : files)
                if (f.isFile() && f.getName().toLowerCase().endsWith(".mp3"))
                    found.add(f);
        }
        return found;
    }

    /** Album name -> the PNG file of its album art. */
    private static final Map<String, File> albumArt = new HashMap<>();

    /** The folder of the album art, as the media scanner keeps it. */
    public static File albumArtDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.android.providers.media/albumthumbs");
    }

    private static void writeAlbumArt(String album) {
        File f = new File(albumArtDir(), album.replaceAll("\\W+", "_") + ".png");
        f.getParentFile().mkdirs();
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(300, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (album.hashCode() & 0xBFBFBF);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                image.setRGB(x, y, rgb);
        try {
            javax.imageio.ImageIO.write(image, "png", f);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + f, e);
        }
        albumArt.put(album, f);
    }

    private static void writeMp3(File f, String artist, String album, String title, String genre, int track) {
        try {
            int frames = SECONDS * 44100 / 1152 + 1;
            try (FileOutputStream out = new FileOutputStream(f)) {
                for (int i = 0; i < frames; i++)
                    out.write(SILENT_FRAME);
            }
            AudioFile af = AudioFileIO.read(f);
            Tag tag = af.getTagOrCreateAndSetDefault();
            tag.setField(FieldKey.ARTIST, artist);
            tag.setField(FieldKey.ALBUM_ARTIST, artist);
            tag.setField(FieldKey.ALBUM, album);
            tag.setField(FieldKey.TITLE, title);
            tag.setField(FieldKey.GENRE, genre);
            tag.setField(FieldKey.TRACK, String.valueOf(track));
            af.commit();
        } catch (Exception e) {
            throw new IllegalStateException("cannot write " + f, e);
        }
    }

    private static void writePng(File f, int rgb) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(PICTURE_SIZE, PICTURE_SIZE,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < PICTURE_SIZE; y++)
            for (int x = 0; x < PICTURE_SIZE; x++)
                image.setRGB(x, y, rgb);
        try {
            ImageIO.write(image, "png", f);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + f, e);
        }
    }

    /** The MediaStore stand-in: the tables are rebuilt from the files' tags for each query. */
    public static class MediaStoreProvider extends ContentProvider {
        // ids stay the same for the same file, album and artist across queries
        private final Map<String, Long> ids = new LinkedHashMap<>();
        private final Map<String, Long> albumIds = new LinkedHashMap<>();
        private final Map<String, Long> artistIds = new LinkedHashMap<>();
        private final Map<String, Long> imageIds = new LinkedHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        private static long idOf(Map<String, Long> map, String key) {
            Long id = map.get(key);
            if (id == null) {
                id = (long) map.size() + 1;
                map.put(key, id);
            }
            return id;
        }

        private static String tableOf(Uri uri) {
            List<String> seg = uri.getPathSegments();
            if (seg.size() >= 3 && "images".equals(seg.get(1)) && "media".equals(seg.get(2)))
                return "images";
            if (seg.size() < 3 || !"audio".equals(seg.get(1)))
                return null;
            switch (seg.get(2)) {
                case "media": return "audio";
                case "albums": return "albums";
                case "artists": return "artists";
                default: return null;
            }
        }

        private static String field(Tag tag, FieldKey key) {
            String v = tag == null ? null : tag.getFirst(key);
            return v == null || v.isEmpty() ? "<unknown>" : v;
        }

        private synchronized SQLiteDatabase scan() {
            SQLiteDatabase db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER,"
                    + " mime_type TEXT, title TEXT, artist TEXT, album TEXT, album_artist TEXT, album_id INTEGER,"
                    + " artist_id INTEGER, duration INTEGER, track INTEGER, is_music INTEGER, date_added INTEGER)");
            db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, numsongs INTEGER,"
                    + " album_art TEXT)");
            db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT, number_of_albums INTEGER,"
                    + " number_of_tracks INTEGER)");
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER,"
                    + " mime_type TEXT)");
            File[] images = picturesDir().listFiles();
            if (images != null) {
                Arrays.sort(images);
                for (File f : images) {
                    if (!f.getName().toLowerCase().endsWith(".png"))
                        continue;
                    ContentValues v = new ContentValues();
                    v.put("_id", idOf(imageIds, f.getAbsolutePath()));
                    v.put("_data", f.getAbsolutePath());
                    v.put("_display_name", f.getName());
                    v.put("_size", f.length());
                    v.put("mime_type", "image/png");
                    db.insert("images", null, v);
                }
            }
            for (File f : audioFiles()) {
                Tag tag = null;
                long duration = 0;
                try {
                    AudioFile af = AudioFileIO.read(f);
                    tag = af.getTag();
                    duration = af.getAudioHeader().getTrackLength() * 1000L;
                } catch (Exception e) {
                    // an unreadable file is listed with unknown tags
                }
                String artist = field(tag, FieldKey.ARTIST);
                String album = field(tag, FieldKey.ALBUM);
                String title = tag == null || tag.getFirst(FieldKey.TITLE).isEmpty()
                        ? f.getName().replaceFirst("\\.mp3$", "") : tag.getFirst(FieldKey.TITLE);
                long albumId = idOf(albumIds, album);
                long artistId = idOf(artistIds, artist);
                int track = 0;
                try {
                    track = Integer.parseInt(field(tag, FieldKey.TRACK));
                } catch (NumberFormatException e) {
                }
                ContentValues v = new ContentValues();
                v.put("_id", idOf(ids, f.getAbsolutePath()));
                v.put("_data", f.getAbsolutePath());
                v.put("_display_name", f.getName());
                v.put("_size", f.length());
                v.put("mime_type", "audio/mpeg");
                v.put("title", title);
                v.put("artist", artist);
                v.put("album", album);
                v.put("album_artist", field(tag, FieldKey.ALBUM_ARTIST));
                v.put("album_id", albumId);
                v.put("artist_id", artistId);
                v.put("duration", duration);
                v.put("track", track);
                v.put("is_music", 1);
                v.put("date_added", f.lastModified() / 1000);
                db.insert("audio", null, v);
            }
            // an album's artist is its album artist tag, else its first artist
            db.execSQL("INSERT INTO albums SELECT album_id, album, COALESCE(MIN(NULLIF(album_artist, '<unknown>')),"
                    + " MIN(artist)), COUNT(*), NULL FROM audio GROUP BY album_id");
            for (Map.Entry<String, File> art : albumArt.entrySet()) {
                ContentValues v = new ContentValues();
                v.put("album_art", art.getValue().getAbsolutePath());
                db.update("albums", v, "album=?", new String[] { art.getKey() });
            }
            db.execSQL("INSERT INTO artists SELECT artist_id, artist, COUNT(DISTINCT album_id), COUNT(*) FROM audio GROUP BY artist_id");
            return db;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String table = tableOf(uri);
            if (table == null)
                return null;
            List<String> seg = uri.getPathSegments();
            if (seg.size() == 4) {
                String idSel = "_id=" + Long.parseLong(seg.get(3));
                selection = selection == null ? idSel : "(" + selection + ") AND " + idSel;
            }
            final SQLiteDatabase db = scan();
            // the in-memory database lives as long as its cursor
            return new CursorWrapper(db.query(table, projection, selection, selectionArgs, null, null, sortOrder)) {
                @Override
                public void close() {
                    super.close();
                    db.close();
                }
            };
        }

        /**
         * The media scanner's call (MediaScannerConnection.scanFile): the tables are read from the
         * files at each query, so a rescan only names the file's row.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!"scan_file".equals(method) || arg == null)
                return null;
            Uri found = null;
            SQLiteDatabase db = scan();
            try {
                for (String table : new String[] { "audio", "images" }) {
                    try (Cursor c = db.query(table, new String[] { "_id" }, "_data=?", new String[] { arg }, null, null, null)) {
                        if (c.moveToFirst())
                            found = Uri.parse("content://media/external/" + table + "/media/" + c.getLong(0));
                    }
                }
            } finally {
                db.close();
            }
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, found);
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
