/*
 * Keeps a separate extras content provider in step with the device's music library, then starts a
 * bulk fetch. On creation, a low-priority daemon thread reads song, album and artist ids from
 * MediaStore and from the extras provider. It inserts rows for ids only MediaStore has, deletes
 * rows and cached images for ids only the extras side has, and broadcasts progress on the
 * "update-extras-db" action. When that pass returns and Wi-Fi is on, it posts FETCHALL to a
 * Handler, which runs updateAll to start a FetchAll job. Both jobs hold foreground state while
 * working, and clients drive them through ServiceStub.
 */
package com.melrarex.music;

import android.app.Notification;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.AudioColumns;

import com.melrarex.utils.ImageUtil;
import com.melrarex.utils.LavaUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.UUID;

public class FusionService extends Service implements
        MusicExtrasDataBaseHelperInterface {
    private static final String TAG = "FusionService";
    /**
     * Binder returned to every client from onBind; it holds the service only through a weak
     * reference, so it does not by itself keep the service object reachable.
     */
    private final IBinder mBinder = new ServiceStub(this);

    /**
     * Thread of the latest extras pass; it stays set after the thread ends, so
     * isExtrasUpdateRunning has to check the thread's state and not only null.
     */
    private Thread updateExtrasThread = null;

    /**
     * Current FetchAll job, or null when none was started or after a cancel; it is not cleared
     * when a job finishes on its own.
     */
    private FetchAll fetchAllHandler = null;

    /**
     * Message code that asks the Handler to start a fresh FetchAll.
     */
    private static final int FETCHALL = 1;

    /**
     * Created on the thread that constructs the service, which for a service is the main thread,
     * so a FETCHALL sent from the background pass runs updateAll there and not on the worker
     * thread.
     */
    private Handler mMediaplayerHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            MusicUtils.debugLog("mMediaplayerHandler.handleMessage " + msg.what);
            switch (msg.what) {

                case FETCHALL:
                    // A running job is cancelled before updateAll starts the next one; updateAll
                    // repeats the same check, so it does no harm twice.
                    if (isFetchAllRunning())
                        cancelUpdate();
                    updateAll();
                    break;
                default:
                    break;
            }

        }

    };

    /**
     * Cancels the current FetchAll and drops the reference, so isFetchAllRunning returns false at
     * once; does nothing when no job exists.
     */
    public void cancelUpdate() {
        if (fetchAllHandler != null) {
            fetchAllHandler.cancel();
            fetchAllHandler = null;
        }
    }

    /**
     * Starts a new FetchAll under foreground state after cancelling any running one; the callbacks
     * registered below release foreground when the job finishes or is cancelled, and do nothing
     * when it starts.
     */
    public void updateAll() {
        if (isFetchAllRunning())
            cancelUpdate();
        // Notification id is random in 0..999; a later startForeground call, including one from
        // the extras pass, replaces it, and either job's stopForeground(true) ends foreground for
        // the service as a whole.
        startForeground(new Random().nextInt(1000), new Notification());
        fetchAllHandler = new FetchAll(getApplicationContext());
        fetchAllHandler.registerCallbacks(new FetchAllCallbacks() {

            @Override
            public void started() {
            }

            @Override
            public void finished() {
                stopForeground(true);

            }

            @Override
            public void cancelled() {
                stopForeground(true);

            }
        });
        fetchAllHandler.start();
    }

    /**
     * True only while a job exists and reports itself running; a null field gives false.
     */
    public boolean isFetchAllRunning() {
        return (fetchAllHandler != null) ? fetchAllHandler.isRunning() : false;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The sync pass starts as soon as the service is created, whether it was started or only
        // bound.
        updateExtrasDatabase();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts the extras thread so it stops at its next per-item check; onDestroy does not
        // wait for it to end.
        if (isExtrasUpdateRunning()) {
            abortUpdateExtrasDatabase();
        }
        if (isFetchAllRunning())
            cancelFetchAll();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // ignored, so work starts only from onCreate or through the binder.
        return START_STICKY;
    }

    /**
     * A thread that has been created but not yet started also counts as running, since only the
     * TERMINATED state is excluded.
     */
    public boolean isExtrasUpdateRunning() {
        return updateExtrasThread != null && updateExtrasThread.getState() != null
                && !updateExtrasThread.getState().equals(Thread.State.TERMINATED);
    }

    /**
     * Makes the default directory only when external storage is mounted; mkdir creates just the
     * last level, so its parent must already exist.
     */
    private void createDefaultDir() {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File default_dir = null;
            default_dir = new File(MusicUtils.getDefaultDirectory());
            if (!default_dir.exists())
                default_dir.mkdir();
        }
    }

    /**
     * Any running pass is interrupted first, and waited for: it stops at its next per-item check,
     * and ends its foreground state before the new pass takes it.
     */
    private void updateExtrasDatabase() {
        if (isExtrasUpdateRunning()) {
            abortUpdateExtrasDatabase();
            try {
                updateExtrasThread.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag; setup then goes on without waiting any
                // longer for the old pass.
                Thread.currentThread().interrupt();
            }
        }
        final String state = Environment.getExternalStorageState();
        // With storage not mounted or a media scan in progress, no pass starts; listeners still
        // get a starting then aborted pair, but no completed, unlike a pass that aborts midway.
        if (!Environment.MEDIA_MOUNTED.equals(state)
                || MusicUtils.isMediaScannerScanning(this)) {
            final Intent intent = new Intent("update-extras-db");
            intent.putExtra("status", "starting");
            sendBroadcast(intent);
            final Intent abortIntent = new Intent("update-extras-db");
            abortIntent.putExtra("status", "aborted");
            sendBroadcast(abortIntent);
            return;
        }
        createDefaultDir();
        // The new thread replaces the reference to the old one only after that one has been
        // interrupted and joined above.
        updateExtrasThread = new Thread(new Runnable() {
            @Override
            public void run() {
                updateExtrasDatabaseInBackground();
                // FETCHALL follows every return of the pass, whether it completed, aborted or
                // caught an exception, but only when Wi-Fi is on at that moment.
                if (LavaUtils.isWifiEnabled(MusicUtils.getApplicationContext())) {
                    mMediaplayerHandler.sendEmptyMessage(FETCHALL);
                }
            }
        });
        // As a daemon the thread does not keep the JVM alive, and minimum priority lowers its
        // scheduling weight against other threads.
        updateExtrasThread.setDaemon(true);
        updateExtrasThread.setPriority(Thread.MIN_PRIORITY);
        updateExtrasThread.start();
    }

    /**
     * Runs one sync pass on the worker thread. It loads MediaStore ids for music rows (IS_MUSIC=1)
     * and the ids already stored in the extras music, artists and albums tables, then works
     * through set differences in the order albums, songs, artists, each with additions before
     * removals. Every aborted broadcast, and every caught SQLiteException or
     * IllegalStateException, is followed by completed from the finally block.
     */
    private void updateExtrasDatabaseInBackground() {
        final long start = System.nanoTime();
        final Intent startIntent = new Intent("update-extras-db");
        startIntent.putExtra("status", "starting");
        sendBroadcast(startIntent);
        try {
            startForeground(new Random().nextInt(1000), new Notification());
            // Sets collapse duplicates: many songs share one album or artist, so each id appears
            // once.
            final HashSet<Long> songs = new HashSet<Long>();
            final HashSet<Long> artists = new HashSet<Long>();
            final HashSet<Long> albums = new HashSet<Long>();

            Cursor c = MusicUtils.query(getApplicationContext(),
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                            BaseColumns._ID, AudioColumns.ALBUM_ID,
                            AudioColumns.ARTIST_ID
                    },
                    AudioColumns.IS_MUSIC + "=1", null, null);
            // A null or empty cursor leaves the set empty, which later makes every extras row
            // count as removed.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    songs.add(c.getLong(c.getColumnIndex(BaseColumns._ID)));
                    artists.add(c.getLong(c.getColumnIndex(AudioColumns.ARTIST_ID)));
                    albums.add(c.getLong(c.getColumnIndex(AudioColumns.ALBUM_ID)));
                    c.moveToNext();
                }
            }
            if (c != null)
                c.close();
            final HashSet<Long> extrasSongs = new HashSet<Long>();
            final HashSet<Long> extrasArtists = new HashSet<Long>();
            final HashSet<Long> extrasAlbums = new HashSet<Long>();
            Uri uri = Uri.parse("content://com.melrarex.music.ExtrasProvider/music");
            c = getContentResolver().query(uri, new String[] {
                    BaseColumns._ID
            }, null, null, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    extrasSongs.add(c.getLong(c.getColumnIndex(BaseColumns._ID)));
                    c.moveToNext();
                }
            }
            if (c != null)
                c.close();
            // Image URL per artist id is kept so that removed artists can have their cached
            // pictures cleaned after their rows are deleted.
            final HashMap<Long, String> remoteArtistMapping = new HashMap<Long, String>();
            uri = Uri.parse("content://com.melrarex.music.ExtrasProvider/artists");
            c = getContentResolver().query(uri, new String[] {
                    BaseColumns._ID, "artist_image_url"
            }, null, null, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    extrasArtists.add(c.getLong(c.getColumnIndex(BaseColumns._ID)));
                    remoteArtistMapping.put(c.getLong(c.getColumnIndex(BaseColumns._ID)),
                            c.getString(c.getColumnIndex("artist_image_url")));
                    c.moveToNext();
                }
            }
            if (c != null)
                c.close();
            // Same for albums; the URL is the cache key that both the normal and the large cover
            // caches use.
            final HashMap<Long, String> remoteAlbumMapping = new HashMap<Long, String>();
            uri = Uri.parse("content://com.melrarex.music.ExtrasProvider/albums");
            c = getContentResolver().query(uri, new String[] {
                    BaseColumns._ID, "album_image_url"
            }, null, null, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    extrasAlbums.add(c.getLong(c.getColumnIndex(BaseColumns._ID)));
                    remoteAlbumMapping.put(c.getLong(c.getColumnIndex(BaseColumns._ID)),
                            c.getString(c.getColumnIndex("album_image_url")));
                    c.moveToNext();
                }
            }
            if (c != null)
                c.close();

            // Worked example: MediaStore songs {1,2,3} and extras {2,3,4} give newSongs {1} and
            // removedSongs {4}; ids present in both are left alone.
            final HashSet<Long> newSongs = new HashSet<Long>(songs);
            newSongs.removeAll(extrasSongs);

            final HashSet<Long> removedSongs = new HashSet<Long>(extrasSongs);
            removedSongs.removeAll(songs);

            final HashSet<Long> newArtists = new HashSet<Long>(artists);
            newArtists.removeAll(extrasArtists);

            final HashSet<Long> removedArtists = new HashSet<Long>(extrasArtists);
            removedArtists.removeAll(artists);

            final HashSet<Long> newAlbums = new HashSet<Long>(albums);
            newAlbums.removeAll(extrasAlbums);

            final HashSet<Long> removedAlbums = new HashSet<Long>(extrasAlbums);
            removedAlbums.removeAll(albums);
            ContentValues values = null;
            Uri extrasuri = null;
            int count = 0;
            // Opening progress broadcast with count 0 and the total to process; count then rises
            // by one for each album taken from the iterator.
            final Intent newAlbumsIntent = new Intent("update-extras-db");
            newAlbumsIntent.putExtra("status", "running");
            newAlbumsIntent.putExtra("type", "album");
            newAlbumsIntent.putExtra("count", count);
            newAlbumsIntent.putExtra("total", newAlbums.size());
            sendBroadcast(newAlbumsIntent);
            for (Iterator<Long> iter = newAlbums.iterator(); iter.hasNext();) {
                String state = Environment.getExternalStorageState();
                // Thread.interrupted clears the flag as it reads it, so an interrupt is seen once;
                // every loop repeats this full check before each id.
                if (!Environment.MEDIA_MOUNTED.equals(state) || Thread.interrupted()
                        || MusicUtils.isMediaScannerScanning(this)) {
                    final Intent abortIntent = new Intent("update-extras-db");
                    abortIntent.putExtra("status", "aborted");
                    sendBroadcast(abortIntent);
                    return;
                }
                long albumId = iter.next();
                // count rises even when no MediaStore row is found, while the progress broadcast
                // below goes out only when one is, so listeners may see the count skip values.
                count = count + 1;
                String imageurl = null;
                BigInteger album_updated = BigInteger.valueOf(0);
                Cursor albumData = MusicUtils.query(
                        this,
                        Albums.EXTERNAL_CONTENT_URI,
                        new String[] {
                                Albums.ALBUM_ART
                        }, BaseColumns._ID + "=?", new String[] {
                                Long.toString(albumId)
                        }, null);
                if (albumData != null && albumData.getCount() > 0) {
                    albumData.moveToFirst();
                    final Intent progressIntent = new Intent("update-extras-db");
                    progressIntent.putExtra("status", "running");
                    progressIntent.putExtra("type", "album");
                    progressIntent.putExtra("count", count);
                    progressIntent.putExtra("total", newAlbums.size());
                    sendBroadcast(progressIntent);
                    String albumArt = albumData.getString(albumData
                            .getColumnIndex(Albums.ALBUM_ART));
                    // Only a non-empty album art path is decoded; otherwise imageurl stays null
                    // and the album row is inserted with its id alone.
                    if (albumArt != null && !albumArt.isEmpty()) {
                        // The cover is resized to the big size first, and only when that succeeds
                        // is a key made and the mega size tried, so a large cover never exists
                        // without the normal one.
                        Bitmap bitmap = ImageUtil.resize(albumArt,
                                MusicUtils.DEFAULT_BIG_IMAGE_WIDTH,
                                MusicUtils.DEFAULT_BIG_IMAGE_HEIGHT);
                        if (bitmap != null) {
                            // Local album art is cached under a generated URL key
                            imageurl = "http://images.example/"
                                    + UUID.randomUUID().toString();
                            MusicUtils.getImageManager(this, "AlbumCovers").put(imageurl, bitmap);
                            // Setting bit 2 on zero gives 4, the value later stored as
                            // album_updated.
                            album_updated = album_updated.setBit(2);

                            bitmap = ImageUtil.resize(albumArt,
                                    MusicUtils.DEFAULT_MEGA_IMAGE_WIDTH,
                                    MusicUtils.DEFAULT_MEGA_IMAGE_HEIGHT);
                            if (bitmap != null) {
                                // The large cover is stored under the same key as the normal one,
                                // so one URL finds both.
                                MusicUtils.getImageManager(this, "AlbumCoversLarge").put(imageurl,
                                        bitmap);

                            }

                        }
                    }
                }
                if (albumData != null)
                    albumData.close();
                values = new ContentValues();
                values.put(BaseColumns._ID, albumId);
                // album_updated is written only when the country code is not "IN" in any letter
                // case, while the image URL is written whenever a cover was cached.
                if (imageurl != null) {
                    if (!MusicUtils.getCountryCode(getApplicationContext())
                            .equalsIgnoreCase("IN"))
                        values.put("album_updated", album_updated.longValue());
                    values.put("album_image_url", imageurl);
                }
                extrasuri = Uri.parse("content://com.melrarex.music.ExtrasProvider/albums");
                getContentResolver().insert(extrasuri, values);
            }

            // Rows for albums gone from MediaStore are deleted, then their covers are cleaned from
            // both caches with the URL captured before the loops; an album with no stored URL
            // passes null.
            for (Iterator<Long> iter = removedAlbums.iterator(); iter.hasNext();) {
                String state = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(state) || Thread.interrupted()
                        || MusicUtils.isMediaScannerScanning(this)) {
                    final Intent abortIntent = new Intent("update-extras-db");
                    abortIntent.putExtra("status", "aborted");
                    sendBroadcast(abortIntent);
                    return;
                }
                long albumId = iter.next();
                extrasuri = Uri.parse("content://com.melrarex.music.ExtrasProvider/albums");
                getContentResolver().delete(extrasuri, BaseColumns._ID + "=?",
                        new String[] {
                                Long.toString(albumId)
                        });
                MusicUtils.getImageManager(getApplicationContext(), "AlbumCovers").clean(
                        remoteAlbumMapping.get(albumId));
                MusicUtils.getImageManager(getApplicationContext(), "AlbumCoversLarge").clean(
                        remoteAlbumMapping.get(albumId));

            }
            // The counter resets for each kind, so each progress sequence runs from 0 up to its
            // own total.
            count = 0;
            final Intent newSongsIntent = new Intent("update-extras-db");
            newSongsIntent.putExtra("status", "running");
            newSongsIntent.putExtra("type", "track");
            newSongsIntent.putExtra("count", count);
            newSongsIntent.putExtra("total", newSongs.size());
            sendBroadcast(newSongsIntent);
            for (Iterator<Long> iter = newSongs.iterator(); iter.hasNext();) {
                String state = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(state) || Thread.interrupted()
                        || MusicUtils.isMediaScannerScanning(this)) {
                    final Intent abortIntent = new Intent("update-extras-db");
                    abortIntent.putExtra("status", "aborted");
                    sendBroadcast(abortIntent);
                    return;
                }
                long songId = iter.next();
                count = count + 1;
                final Intent progressIntent = new Intent("update-extras-db");
                progressIntent.putExtra("status", "running");
                progressIntent.putExtra("type", "track");
                progressIntent.putExtra("count", count);
                progressIntent.putExtra("total", newSongs.size());
                sendBroadcast(progressIntent);
                // A new song starts with updated, rating, play count, last played and repeat count
                // all "0", passed as alternating column names and string values.
                values = LavaUtils.createContentValues(BaseColumns._ID, Long.toString(songId),
                        "song_updated", "0",
                        "song_user_rating", "0",
                        "song_play_count", "0",
                        "song_last_played", "0",
                        "song_repeat_count", "0");
                extrasuri = Uri.parse("content://com.melrarex.music.ExtrasProvider/music");
                getContentResolver().insert(extrasuri, values);
            }

            // Song removal deletes only the extras row; no cache entries here are keyed by song.
            for (Iterator<Long> iter = removedSongs.iterator(); iter.hasNext();) {
                String state = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(state) || Thread.interrupted()
                        || MusicUtils.isMediaScannerScanning(this)) {
                    final Intent abortIntent = new Intent("update-extras-db");
                    abortIntent.putExtra("status", "aborted");
                    sendBroadcast(abortIntent);
                    return;
                }
                long songId = iter.next();
                extrasuri = Uri.parse("content://com.melrarex.music.ExtrasProvider/music");
                getContentResolver().delete(extrasuri, BaseColumns._ID + "=?",
                        new String[] {
                                Long.toString(songId)
                        });

            }

            count = 0;
            final Intent newArtistsIntent = new Intent("update-extras-db");
            newArtistsIntent.putExtra("status", "running");
            newArtistsIntent.putExtra("type", "artist");
            newArtistsIntent.putExtra("count", count);
            newArtistsIntent.putExtra("total", newArtists.size());
            sendBroadcast(newArtistsIntent);

            for (Iterator<Long> iter = newArtists.iterator(); iter.hasNext();) {
                String state = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(state) || Thread.interrupted()
                        || MusicUtils.isMediaScannerScanning(this)) {
                    final Intent abortIntent = new Intent("update-extras-db");
                    abortIntent.putExtra("status", "aborted");
                    sendBroadcast(abortIntent);
                    return;
                }
                long artistId = iter.next();
                count = count + 1;
                final Intent progressIntent = new Intent("update-extras-db");
                progressIntent.putExtra("status", "running");
                progressIntent.putExtra("type", "artist");
                progressIntent.putExtra("count", count);
                progressIntent.putExtra("total", newArtists.size());
                sendBroadcast(progressIntent);
                // An artist row gets only its id; pictures are not fetched in this pass.
                values = new ContentValues();
                values.put(BaseColumns._ID, artistId);
                extrasuri = Uri.parse("content://com.melrarex.music.ExtrasProvider/artists");
                getContentResolver().insert(extrasuri, values);
            }

            for (Iterator<Long> iter = removedArtists.iterator(); iter.hasNext();) {
                String state = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(state) || Thread.interrupted()
                        || MusicUtils.isMediaScannerScanning(this)) {
                    final Intent abortIntent = new Intent("update-extras-db");
                    abortIntent.putExtra("status", "aborted");
                    sendBroadcast(abortIntent);
                    return;
                }
                long artistId = iter.next();
                extrasuri = Uri.parse("content://com.melrarex.music.ExtrasProvider/artists");
                getContentResolver().delete(extrasuri, BaseColumns._ID + "=?",
                        new String[] {
                                Long.toString(artistId)
                        });
                // The cached artist picture is cleaned with the URL read before the loops, which
                // is null when none was stored.
                MusicUtils.getImageManager(getApplicationContext(), "ArtistPictures").clean(
                        remoteArtistMapping.get(artistId));
            }

        } catch (final SQLiteException ex) {
            ex.printStackTrace();
        } catch (final IllegalStateException ex) {
            ex.printStackTrace();
        } finally {
            // Runs on every exit from the try block, including each aborted return, so listeners
            // get completed and foreground is released.
            final Intent completeIntent = new Intent("update-extras-db");
            completeIntent.putExtra("status", "completed");
            sendBroadcast(completeIntent);
            stopForeground(true);
            final long end = System.nanoTime();
        }

    }

    public void abortUpdateExtrasDatabase() {
        // No pass has run when storage was unmounted or the scanner busy at creation.
        if (updateExtrasThread != null)
            updateExtrasThread.interrupt();
    }

    /**
     * Same steps as cancelUpdate; this is the method that onDestroy and ServiceStub call.
     */
    public void cancelFetchAll() {
        if (fetchAllHandler != null) {
            fetchAllHandler.cancel();
            fetchAllHandler = null;
        }
    }

    /**
     * Binder stub that forwards each call to the service through the weak reference;
     * updateExtrasDatabase called here can block the calling thread while an earlier pass is
     * joined.
     */
    static class ServiceStub extends IFusionService.Stub {
        WeakReference<FusionService> mService;

        ServiceStub(final FusionService service) {
            mService = new WeakReference<FusionService>(service);
        }

        @Override
        public boolean isFetchAllRunning() {
            return mService.get().isFetchAllRunning();
        }

        @Override
        public boolean isExtrasUpdateRunning() {
            return mService.get().isExtrasUpdateRunning();
        }

        @Override
        public void updateExtrasDatabase() {
            mService.get().updateExtrasDatabase();
        }

        @Override
        public void abortUpdateExtrasDatabase() {
            mService.get().abortUpdateExtrasDatabase();
        }

        @Override
        public void cancelFetchAll() {
            mService.get().cancelFetchAll();
        }

    }
}
