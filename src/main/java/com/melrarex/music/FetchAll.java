package com.melrarex.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.melrarex.music.fd.Album;
import com.melrarex.music.simplelastfmapi.SimpleLastFmAPI;
import com.melrarex.utils.ImageManager;
import com.melrarex.utils.LavaUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fetches the artwork of the library online, on a thread of its own. Every album and artist row
 * of the extras database whose album_updated/artist_updated lacks bit 2 (value 4) is looked up on
 * Last.fm by its MediaStore names: the album cover through one of its tracks (else an album search),
 * the artist picture by name. A picture found is stored in ImageManager ("AlbumCovers" and
 * "AlbumCoversLarge", or "ArtistPictures") under its URL, the URL is written to
 * album_image_url/artist_image_url and the bit is set. The callbacks hear started(), then finished()
 * or cancelled(), on the main thread.
 */
public class FetchAll {
    private static final String TAG = "FetchAll";

    private static final Uri ALBUMS_URI = Uri.parse("content://com.melrarex.music.ExtrasProvider/albums");
    private static final Uri ARTISTS_URI = Uri.parse("content://com.melrarex.music.ExtrasProvider/artists");
    private static final long IMAGE_BIT = 4;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private FetchAllCallbacks mCallbacks;
    private Thread mThread;
    private volatile boolean mCancelled = false;

    public FetchAll(Context context) {
        mContext = context;
    }

    public void registerCallbacks(FetchAllCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /** Starts the fetch and returns at once; does nothing while one runs. */
    public synchronized void start() {
        if (isRunning())
            return;
        mCancelled = false;
        mThread = new Thread(new Runnable() {
            public void run() {
                report(0);
                SimpleLastFmAPI api = new SimpleLastFmAPI(mContext);
                try {
                    fetchAlbums(api);
                    fetchArtists(api);
                } finally {
                    api.finish();
                }
                report(mCancelled ? 2 : 1);
            }
        });
        mThread.setDaemon(true);
        mThread.setPriority(Thread.MIN_PRIORITY);
        mThread.start();
    }

    /** Stops the fetch after the picture in hand; the callbacks then hear cancelled(). */
    public synchronized void cancel() {
        mCancelled = true;
        if (mThread != null)
            mThread.interrupt();
    }

    public synchronized boolean isRunning() {
        return mThread != null && mThread.isAlive();
    }

    /** Posts started (0), finished (1) or cancelled (2) to the callbacks. */
    private void report(final int what) {
        final FetchAllCallbacks callbacks = mCallbacks;
        if (callbacks == null)
            return;
        mHandler.post(new Runnable() {
            public void run() {
                if (what == 0)
                    callbacks.started();
                else if (what == 1)
                    callbacks.finished();
                else
                    callbacks.cancelled();
            }
        });
    }

    /** The ids of the table's rows whose updated column lacks the image bit, with that column. */
    private Map<Long, Long> rowsWithoutImage(Uri uri, String updatedColumn) {
        Map<Long, Long> rows = new LinkedHashMap<Long, Long>();
        Cursor c = MusicUtils.query(mContext, uri, new String[] {
                BaseColumns._ID, updatedColumn
        }, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                long updated = c.getLong(1);
                if ((updated & IMAGE_BIT) == 0)
                    rows.put(c.getLong(0), updated);
            }
            c.close();
        }
        return rows;
    }

    /** The first row's string columns of a MediaStore query, or null. */
    private String[] first(Uri uri, String[] columns, String selection, long id) {
        String[] values = null;
        Cursor c = MusicUtils.query(mContext, uri, columns, selection, new String[] {
                Long.toString(id)
        }, null);
        if (c != null) {
            if (c.moveToFirst()) {
                values = new String[columns.length];
                for (int i = 0; i < columns.length; i++)
                    values[i] = c.getString(i);
            }
            c.close();
        }
        return values;
    }

    private static boolean known(String name) {
        return name != null && !name.isEmpty() && !MediaStore.UNKNOWN_STRING.equals(name);
    }

    private void fetchAlbums(SimpleLastFmAPI api) {
        for (Map.Entry<Long, Long> row : rowsWithoutImage(ALBUMS_URI, "album_updated").entrySet()) {
            if (mCancelled)
                return;
            long albumId = row.getKey();
            String[] album = first(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {
                    MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST
            }, BaseColumns._ID + "=?", albumId);
            if (album == null || !known(album[0]))
                continue;
            String[] track = first(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                    MediaStore.Audio.Media.TITLE
            }, MediaStore.Audio.Media.ALBUM_ID + "=?", albumId);
            try {
                String url = null;
                if (track != null && known(album[1]))
                    url = api.getAlbumCoverFromTrack(album[1], track[0], "extralarge");
                if (url == null) {
                    ArrayList<Album> found = api.searchForAlbum(album[0], "5");
                    for (Album a : found)
                        if (a.name().equalsIgnoreCase(album[0]) && a.album_art() != null) {
                            url = a.album_art();
                            break;
                        }
                }
                if (url == null || mCancelled)
                    continue;
                if (store(url, "AlbumCovers", MusicUtils.DEFAULT_BIG_IMAGE_WIDTH, MusicUtils.DEFAULT_BIG_IMAGE_HEIGHT)) {
                    store(url, "AlbumCoversLarge", MusicUtils.DEFAULT_MEGA_IMAGE_WIDTH, MusicUtils.DEFAULT_MEGA_IMAGE_HEIGHT);
                    setImage(ALBUMS_URI, "album_updated", "album_image_url", albumId, row.getValue(), url);
                }
            } catch (IOException e) {
                if (LavaUtils.WARN) Log.w(TAG, "no cover for album " + albumId + ": " + e);
            }
        }
    }

    private void fetchArtists(SimpleLastFmAPI api) {
        for (Map.Entry<Long, Long> row : rowsWithoutImage(ARTISTS_URI, "artist_updated").entrySet()) {
            if (mCancelled)
                return;
            long artistId = row.getKey();
            String[] artist = first(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[] {
                    MediaStore.Audio.Artists.ARTIST
            }, BaseColumns._ID + "=?", artistId);
            if (artist == null || !known(artist[0]))
                continue;
            try {
                String url = api.getArtistPicture(artist[0], "extralarge");
                if (url == null || mCancelled)
                    continue;
                if (store(url, "ArtistPictures", MusicUtils.DEFAULT_MEGA_IMAGE_WIDTH, MusicUtils.DEFAULT_MEGA_IMAGE_HEIGHT))
                    setImage(ARTISTS_URI, "artist_updated", "artist_image_url", artistId, row.getValue(), url);
            } catch (IOException e) {
                if (LavaUtils.WARN) Log.w(TAG, "no picture for artist " + artistId + ": " + e);
            }
        }
    }

    /** Downloads the picture at about w x h into the namespace's cache under its URL. */
    private boolean store(String url, String namespace, int w, int h) throws IOException {
        ImageManager manager = MusicUtils.getImageManager(mContext, namespace);
        Bitmap bitmap = manager.fetchImageCustom(url, w, h);
        if (bitmap == null)
            return false;
        manager.put(url, bitmap);
        return true;
    }

    /** Writes the picture's key to the row and sets the image bit. */
    private void setImage(Uri uri, String updatedColumn, String urlColumn, long id, long updated, String url) {
        ContentValues values = new ContentValues();
        values.put(urlColumn, url);
        values.put(updatedColumn, updated | IMAGE_BIT);
        mContext.getContentResolver().update(uri, values, BaseColumns._ID + "=?", new String[] {
                Long.toString(id)
        });
    }
}
