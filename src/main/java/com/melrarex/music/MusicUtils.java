package com.melrarex.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrarex.utils.ImageManager;
import com.melrarex.utils.LavaUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Static helpers shared by the app's screens and services.
 */
public final class MusicUtils {

    private static final String TAG = "MusicUtils";

    private static Context sContext = null;

    /** Thumbnail, "AlbumCovers" and "…Large" image sizes in pixels. */
    public static final int DEFAULT_SMALL_IMAGE_WIDTH = 100;
    public static final int DEFAULT_SMALL_IMAGE_HEIGHT = 100;
    public static final int DEFAULT_BIG_IMAGE_WIDTH = 200;
    public static final int DEFAULT_BIG_IMAGE_HEIGHT = 200;
    public static final int DEFAULT_MEGA_IMAGE_WIDTH = 400;
    public static final int DEFAULT_MEGA_IMAGE_HEIGHT = 400;

    private static final Uri EXTRAS_URI = Uri.parse("content://com.melrarex.music.ExtrasProvider");

    /** The bound playback service, while any screen is bound to it. */
    public static IMediaPlaybackService sService = null;
    private static final HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();
    private static final HashMap<String, ImageManager> sImageManagers = new HashMap<String, ImageManager>();

    private MusicUtils() {
    }

    /** Members shared by the screens; none is used yet. */
    public interface Defs {
    }

    /** Called once the user accepts the disclaimer. */
    public interface DisclaimerAcceptedCallback {
        void OnDisclaimerAccepted();
    }

    private static final String PREF_LICENSE_ACCEPTED = "pref_music_license_accepted";

    /** Whether the user has accepted the disclaimer (see showDisclaimer). */
    public static boolean isLicenseAccepted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_LICENSE_ACCEPTED, false);
    }

    /**
     * Shows the disclaimer with Accept and Decline. Accept stores the acceptance, so it is asked
     * only once, then calls back; Decline only closes it.
     */
    public static void showDisclaimer(final Activity activity, final DisclaimerAcceptedCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.pref_disclaimer)
                .setView(activity.getLayoutInflater().inflate(R.layout.disclaimer, null))
                .setCancelable(true)
                .setPositiveButton(R.string.disclaimer_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                .putBoolean(PREF_LICENSE_ACCEPTED, true).commit();
                        if (callback != null)
                            callback.OnDisclaimerAccepted();
                    }
                })
                .setNegativeButton(R.string.disclaimer_decline, null)
                .show();
    }

    /**
     * Keeps the navigation state of the browser: only MusicBrowserActivity has tabs, which keep
     * their own selection, so other screens leave theirs as they set it.
     */
    public static void setSpinnerState(Activity activity) {
    }

    /** What bindToService hands back; unbindFromService takes it. */
    public static final class ServiceToken {
        ContextWrapper mWrappedContext;

        ServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    private static class ServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            sService = IMediaPlaybackService.Stub.asInterface(service);
            if (mCallback != null)
                mCallback.onServiceConnected(className, service);
        }

        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null)
                mCallback.onServiceDisconnected(className);
            sService = null;
        }
    }

    static void setApplicationContext(Context context) {
        sContext = context;
    }

    /** The application context, set when the process starts (MusicApplication). */
    public static Context getApplicationContext() {
        return sContext;
    }

    /**
     * Sets the theme chosen by "pref_music_themes" ("1" dark, "2" light with a dark action bar, the
     * default). Called before super.onCreate; both themes keep an action bar.
     */
    public static void onActivityCreateSetTheme(Activity activity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        if ("1".equals(pref.getString("pref_music_themes", "2")))
            activity.setTheme(R.style.Theme_Sherlock);
        else
            activity.setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
    }

    /** Starts and binds MediaPlaybackService; the callbacks reach callback. Null if binding fails. */
    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        Activity realActivity = context instanceof Activity ? ((Activity) context).getParent() : null;
        if (realActivity == null)
            realActivity = context instanceof Activity ? (Activity) context : null;
        ContextWrapper cw = new ContextWrapper(realActivity != null ? realActivity : context);
        cw.startService(new Intent(cw, MediaPlaybackService.class));
        ServiceBinder sb = new ServiceBinder(callback);
        if (cw.bindService(new Intent().setClass(cw, MediaPlaybackService.class), sb, 0)) {
            sConnectionMap.put(cw, sb);
            return new ServiceToken(cw);
        }
        if (LavaUtils.ERROR) Log.e(TAG, "Failed to bind to service");
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token == null)
            return;
        ContextWrapper cw = token.mWrappedContext;
        ServiceBinder sb = sConnectionMap.remove(cw);
        if (sb == null)
            return;
        cw.unbindService(sb);
        if (sConnectionMap.isEmpty())
            sService = null;
    }

    /** A query of the content resolver; null instead of an exception. */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null)
                return null;
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
            return null;
        } catch (RuntimeException ex) {
            if (LavaUtils.WARN) Log.w(TAG, "query " + uri, ex);
            return null;
        }
    }

    /** Plays list from startPos and opens the player. */
    public static void playAll(final Context context, final long[] list, final int startPos) {
        if (list == null || list.length == 0)
            return;
        if (sService != null) {
            try {
                sService.open(list, startPos);
            } catch (RemoteException ex) {
            }
        } else {
            // not bound yet: bind for this one call
            final ServiceToken[] token = new ServiceToken[1];
            token[0] = bindToService(context.getApplicationContext(), new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder service) {
                    try {
                        IMediaPlaybackService.Stub.asInterface(service).open(list, startPos);
                    } catch (RemoteException ex) {
                    }
                    unbindFromService(token[0]);
                }

                public void onServiceDisconnected(ComponentName name) {
                }
            });
        }
        Intent intent = new Intent(context, MediaPlaybackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The album id of the current track of the bound service, -1 if none. */
    public static long getCurrentAlbumId() {
        if (sService != null) {
            try {
                return sService.getAlbumId();
            } catch (RemoteException ex) {
            }
        }
        return -1;
    }

    /**
     * Fills the now-playing bar with the current song (a stream's current song and artist) and lets
     * a tap open the player; hides it when nothing is loaded. Accepts a null view.
     */
    public static void updateNowPlaying(final Activity a, View nowPlayingView) {
        if (nowPlayingView == null)
            return;
        try {
            boolean stream = sService != null && sService.isCurrentTypeStream();
            if (sService != null && (stream || sService.getAudioId() >= 0)) {
                TextView title = (TextView) nowPlayingView.findViewById(R.id.nowplaying_title);
                TextView artist = (TextView) nowPlayingView.findViewById(R.id.nowplaying_artist);
                title.setText(stream ? sService.getStreamTrackName() : sService.getTrackName());
                String artistName = stream ? sService.getStreamArtistName() : sService.getArtistName();
                if (artistName == null || MediaStore.UNKNOWN_STRING.equals(artistName))
                    artistName = a.getString(R.string.unknown_artist_name);
                artist.setText(artistName);
                nowPlayingView.setVisibility(View.VISIBLE);
                nowPlayingView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        a.startActivity(new Intent(a, MediaPlaybackActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    }
                });
                ImageButton pause = (ImageButton) nowPlayingView.findViewById(R.id.nowplaying_pause);
                if (pause != null)
                    pause.setImageResource(sService.isPlaying() ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
                setBarButton(a, nowPlayingView, R.id.nowplaying_prev);
                setBarButton(a, nowPlayingView, pause == null ? 0 : R.id.nowplaying_pause);
                setBarButton(a, nowPlayingView, R.id.nowplaying_next);
                return;
            }
        } catch (RemoteException ex) {
        }
        clearNowPlayng(a, nowPlayingView);
    }

    /** Lets a prev, play/pause or next button of the now-playing bar drive the service, then refreshes the bar. */
    private static void setBarButton(final Activity a, final View bar, final int id) {
        View button = id == 0 ? null : bar.findViewById(id);
        if (button == null)
            return;
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (sService == null)
                    return;
                try {
                    if (id == R.id.nowplaying_prev)
                        sService.prev();
                    else if (id == R.id.nowplaying_next)
                        sService.next();
                    else if (sService.isPlaying())
                        sService.pause();
                    else
                        sService.play();
                } catch (RemoteException ex) {
                }
                updateNowPlaying(a, bar);
            }
        });
    }

    /** Empties and hides the now-playing bar. Accepts a null view. */
    public static void clearNowPlayng(Activity a, View nowPlayingView) {
        if (nowPlayingView == null)
            return;
        TextView title = (TextView) nowPlayingView.findViewById(R.id.nowplaying_title);
        TextView artist = (TextView) nowPlayingView.findViewById(R.id.nowplaying_artist);
        if (title != null)
            title.setText("");
        if (artist != null)
            artist.setText("");
        nowPlayingView.setOnClickListener(null);
        nowPlayingView.setClickable(false);
        nowPlayingView.setVisibility(View.GONE);
    }

    /** One ImageManager per namespace, shared by all threads. */
    public static ImageManager getImageManager(Context context, String namespace) {
        synchronized (sImageManagers) {
            ImageManager mgr = sImageManagers.get(namespace);
            if (mgr == null) {
                mgr = new ImageManager(context.getApplicationContext(), namespace);
                sImageManagers.put(namespace, mgr);
            } else {
                mgr.setContext(context.getApplicationContext());
            }
            return mgr;
        }
    }

    /** The caller-owned bitmaps handed out here; only these are recycled by recycleBitmap. */
    private static final Map<Bitmap, Boolean> sHandedOut = Collections.synchronizedMap(new WeakHashMap<Bitmap, Boolean>());

    private static Bitmap handOut(Bitmap b) {
        sHandedOut.put(b, Boolean.TRUE);
        return b;
    }

    private static Bitmap copyOf(Bitmap b) {
        if (b == null || b.isRecycled())
            return null;
        return handOut(b.copy(b.getConfig() != null ? b.getConfig() : Bitmap.Config.ARGB_8888, false));
    }

    /** A caller-owned copy of the image stored under the URL column of an ExtrasProvider row. */
    private static Bitmap getExtrasImage(Context context, String table, String column, long id, String namespace) {
        if (context == null || id < 0)
            return null;
        String url = null;
        Cursor c = query(context, Uri.withAppendedPath(EXTRAS_URI, table), new String[] { column },
                "_id=?", new String[] { String.valueOf(id) }, null);
        if (c != null) {
            try {
                if (c.moveToFirst())
                    url = c.getString(0);
            } finally {
                c.close();
            }
        }
        if (url == null || url.isEmpty())
            return null;
        return copyOf(getImageManager(context, namespace).get(url));
    }

    /** The album's cover from the "AlbumCovers" cache ("AlbumCoversLarge" if large), or null. */
    public static Bitmap getArtworkFromExtrasCache(Context context, long albumId, boolean large, boolean flag2) {
        return getExtrasImage(context, "albums", "album_image_url", albumId,
                large ? "AlbumCoversLarge" : "AlbumCovers");
    }

    /** The artist's picture from the "ArtistPictures" cache, or null. */
    public static Bitmap getArtistPicture(Context context, long artistId, boolean flag1, boolean flag2) {
        return getExtrasImage(context, "artists", "artist_image_url", artistId, "ArtistPictures");
    }

    private static Bitmap drawableBitmap(Context context, int resId, int w, int h) {
        Drawable d = context.getResources().getDrawable(resId);
        if (d instanceof BitmapDrawable)
            return copyOf(((BitmapDrawable) d).getBitmap());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(b));
        return handOut(b);
    }

    /** A new picture of the default album art. */
    public static Bitmap getDefaultArtwork(Context context) {
        return drawableBitmap(context, R.drawable.albumart_mp_unknown, DEFAULT_BIG_IMAGE_WIDTH, DEFAULT_BIG_IMAGE_HEIGHT);
    }

    /** A new, small picture of the default album art. */
    public static Bitmap getDefaultArtworkSmall(Context context) {
        return drawableBitmap(context, R.drawable.albumart_mp_unknown, DEFAULT_SMALL_IMAGE_WIDTH, DEFAULT_SMALL_IMAGE_HEIGHT);
    }

    /** A new picture shown while an image loads. */
    public static Bitmap getLoadingIcon(Context context) {
        return drawableBitmap(context, R.drawable.loading_icon, DEFAULT_SMALL_IMAGE_WIDTH, DEFAULT_SMALL_IMAGE_HEIGHT);
    }

    /**
     * Takes the bitmap out of the view and recycles it unless it is one to keep; cache bitmaps
     * (ImageManager's) are only taken out, never recycled. Accepts a null view or keep.
     */
    public static void recycleBitmap(ImageView view, Bitmap keep) {
        recycleBitmap(view, keep, null);
    }

    public static void recycleBitmap(ImageView view, Bitmap keep1, Bitmap keep2) {
        if (view == null)
            return;
        Drawable d = view.getDrawable();
        view.setImageDrawable(null);
        if (!(d instanceof BitmapDrawable))
            return;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        if (b == null || b == keep1 || b == keep2 || b.isRecycled() || sHandedOut.remove(b) == null)
            return;
        b.recycle();
    }

    /** Whether the online services can be reached: a network is connected. */
    public static boolean shouldUseOnlineServices(Context context) {
        return LavaUtils.isDataEnabled(context == null ? sContext : context);
    }

    /** The message shown when shouldUseOnlineServices says no. */
    public static String getOnlineErrorMessage(Context context) {
        return context.getString(R.string.online_error);
    }

    /** The analytics stand-in: the event goes to the verbose log. */
    public static void postGAEvent(Context context, String category, String action, String label, int value) {
        if (LavaUtils.VERBOSE) Log.i(TAG, "analytics event " + category + "/" + action + "/" + label + "/" + value);
    }

    /** The analytics stand-in: the page view goes to the verbose log. */
    public static void postGAPageView(Context context, String page) {
        if (LavaUtils.VERBOSE) Log.i(TAG, "analytics page view " + page);
    }

    /** The file of the song (MediaStore DATA column), or null. */
    public static String getFilePathFromSongId(Context context, long songId) {
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media.DATA }, MediaStore.Audio.Media._ID + "=?",
                new String[] { String.valueOf(songId) }, null);
        if (c == null)
            return null;
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static long[] getSongList(Context context, String column, long id) {
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID },
                column + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1",
                new String[] { String.valueOf(id) }, MediaStore.Audio.Media.TRACK);
        if (c == null)
            return new long[0];
        try {
            long[] list = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++)
                list[i] = c.getLong(0);
            return list;
        } finally {
            c.close();
        }
    }

    /** The songs of the album; never null. */
    public static long[] getSongListForAlbum(Context context, long albumId) {
        return getSongList(context, MediaStore.Audio.Media.ALBUM_ID, albumId);
    }

    /** The songs of the artist; never null. */
    public static long[] getSongListForArtist(Context context, long artistId) {
        return getSongList(context, MediaStore.Audio.Media.ARTIST_ID, artistId);
    }

    /** A RatingBar's stars (0-5) as an ID3 popularimeter rating (0-255), and back. */
    private static final int POPM_PER_STAR = 51;

    /**
     * Writes the given tags into the song's file: a null value leaves the tag, an empty one
     * removes it. False if the song has no file or the file cannot be written.
     */
    private static boolean writeTags(Context context, long songId, EnumMap<FieldKey, String> tags) {
        String path = getFilePathFromSongId(context, songId);
        if (path == null)
            return false;
        return writeFileTags(path, tags, null);
    }

    /**
     * Writes the given tags (as writeTags does) and, when artwork holds an image's bytes, the
     * front cover into the file at path. False if the file cannot be written.
     */
    static boolean writeFileTags(String path, EnumMap<FieldKey, String> tags, byte[] artwork) {
        try {
            AudioFile file = AudioFileIO.read(new File(path));
            Tag tag = file.getTagOrCreateAndSetDefault();
            for (Map.Entry<FieldKey, String> e : tags.entrySet()) {
                if (e.getValue() == null)
                    continue;
                if (e.getValue().isEmpty())
                    tag.deleteField(e.getKey());
                else
                    tag.setField(e.getKey(), e.getValue());
            }
            if (artwork != null) {
                org.jaudiotagger.tag.images.Artwork art = org.jaudiotagger.tag.images.ArtworkFactory.getNew();
                art.setBinaryData(artwork);
                art.setMimeType(org.jaudiotagger.tag.id3.valuepair.ImageFormats.getMimeTypeForBinarySignature(artwork));
                art.setPictureType(org.jaudiotagger.tag.reference.PictureTypes.DEFAULT_ID);
                tag.deleteArtworkField();
                tag.setField(art);
            }
            file.commit();
            return true;
        } catch (Exception e) {
            if (LavaUtils.WARN) Log.w(TAG, "cannot write the tags of " + path, e);
            return false;
        }
    }

    /**
     * Tags a downloaded file with its title, album and artist (null leaves a tag) and its cover
     * (the image's bytes, or null).
     */
    public static boolean writeDownloadedFileInfo(String path, String title, String album, String artist, byte[] artwork) {
        EnumMap<FieldKey, String> tags = new EnumMap<FieldKey, String>(FieldKey.class);
        tags.put(FieldKey.TITLE, title);
        tags.put(FieldKey.ALBUM, album);
        tags.put(FieldKey.ARTIST, artist);
        return writeFileTags(path, tags, artwork);
    }

    /** Writes the album name and album artist into the song's file. */
    public static boolean writeSongInfo(Context context, long songId, AlbumInfo info) {
        EnumMap<FieldKey, String> tags = new EnumMap<FieldKey, String>(FieldKey.class);
        tags.put(FieldKey.ALBUM, info.getAlbum());
        tags.put(FieldKey.ALBUM_ARTIST, info.getAlbumArtist());
        return writeTags(context, songId, tags);
    }

    /** Writes the title, album, artist and rating into the song's file. */
    public static boolean writeSongInfo(Context context, long songId, SongInfo info) {
        EnumMap<FieldKey, String> tags = new EnumMap<FieldKey, String>(FieldKey.class);
        tags.put(FieldKey.TITLE, info.getTitle());
        tags.put(FieldKey.ALBUM, info.getAlbum());
        tags.put(FieldKey.ARTIST, info.getArtist());
        tags.put(FieldKey.RATING, String.valueOf(Math.round(info.getRating() * POPM_PER_STAR)));
        return writeTags(context, songId, tags);
    }

    /** Writes the artist name into the song's file. */
    public static boolean writeSongInfo(Context context, long songId, ArtistInfo info) {
        EnumMap<FieldKey, String> tags = new EnumMap<FieldKey, String>(FieldKey.class);
        tags.put(FieldKey.ARTIST, info.getArtist());
        return writeTags(context, songId, tags);
    }

    /** The song's rating in stars from its file's tag, to half stars; 0 if it has none. */
    private static float readRating(String path) {
        if (path == null)
            return 0;
        try {
            Tag tag = AudioFileIO.read(new File(path)).getTag();
            String popm = tag == null ? "" : tag.getFirst(FieldKey.RATING);
            return popm.isEmpty() ? 0 : Math.round(Integer.parseInt(popm) * 2f / POPM_PER_STAR) / 2f;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Title, album, artist, rating and album id of the song, or null if MediaStore has no such song. */
    public static SongInfo loadSongInfo(Context context, String songId) {
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA
        }, MediaStore.Audio.Media._ID + "=?", new String[] { songId }, null);
        if (c == null)
            return null;
        try {
            if (!c.moveToFirst())
                return null;
            SongInfo info = new SongInfo();
            info.setId(Long.parseLong(songId));
            info.setTitle(c.getString(0));
            info.setAlbum(c.getString(1));
            info.setArtist(c.getString(2));
            info.setAlbumId(c.getLong(3));
            info.setRating(readRating(c.getString(4)));
            return info;
        } finally {
            c.close();
        }
    }

    /**
     * Makes sure the ExtrasProvider table has a row for the album or artist, so the editor's update
     * of its picture has a row to change (FusionService keeps these rows when it runs; a second
     * insert of the same _id is only logged).
     */
    private static void addExtrasRow(Context context, String table, String id) {
        Cursor c = query(context, Uri.withAppendedPath(EXTRAS_URI, table), new String[] { "_id" }, "_id=?",
                new String[] { id }, null);
        if (c == null)
            return;
        boolean present = c.getCount() > 0;
        c.close();
        if (!present) {
            ContentValues values = new ContentValues();
            values.put("_id", Long.parseLong(id));
            context.getContentResolver().insert(Uri.withAppendedPath(EXTRAS_URI, table), values);
        }
    }

    /** Name, album artist and cover of the album, or null if MediaStore has no such album. */
    public static AlbumInfo loadAlbumInfo(Context context, String albumId) {
        Cursor c = query(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {
                MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST
        }, MediaStore.Audio.Albums._ID + "=?", new String[] { albumId }, null);
        if (c == null)
            return null;
        try {
            if (!c.moveToFirst())
                return null;
            addExtrasRow(context, "albums", albumId);
            AlbumInfo info = new AlbumInfo();
            info.setId(Long.valueOf(albumId));
            info.setAlbum(c.getString(0));
            info.setAlbumArtist(c.getString(1));
            info.setArtist(c.getString(1));
            info.setArtwork(getArtworkFromExtrasCache(context, Long.parseLong(albumId), false, false));
            return info;
        } finally {
            c.close();
        }
    }

    /** Name, song count and picture of the artist, or null if MediaStore has no such artist. */
    public static ArtistInfo loadArtistInfo(Context context, String artistId) {
        Cursor c = query(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[] {
                MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        }, MediaStore.Audio.Artists._ID + "=?", new String[] { artistId }, null);
        if (c == null)
            return null;
        try {
            if (!c.moveToFirst())
                return null;
            addExtrasRow(context, "artists", artistId);
            ArtistInfo info = new ArtistInfo();
            info.setId(Long.parseLong(artistId));
            info.setArtist(c.getString(0));
            info.setNumberOfSongs(c.getInt(1));
            info.setArtwork(getArtistPicture(context, Long.parseLong(artistId), false, false));
            return info;
        } finally {
            c.close();
        }
    }

    /** Writes a debug message to the log. */
    public static void debugLog(String message) {
        if (LavaUtils.VERBOSE) Log.d(TAG, message);
    }

    /** Whether the media scanner is scanning the external volume now. */
    @SuppressWarnings("deprecation")
    public static boolean isMediaScannerScanning(Context context) {
        boolean result = false;
        Cursor cursor = query(context, MediaStore.getMediaScannerUri(),
                new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                result = "external".equals(cursor.getString(0));
            }
            cursor.close();
        }
        return result;
    }

    /** The folder downloads are saved to, on the external storage. */
    public static String getDefaultDirectory() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    /**
     * The country of the phone's network, else of its SIM, else of its locale, in upper case;
     * never null.
     */
    public static String getCountryCode(Context context) {
        String country = null;
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getNetworkCountryIso();
            if (country == null || country.isEmpty())
                country = tm.getSimCountryIso();
        }
        if (country == null || country.isEmpty())
            country = Locale.getDefault().getCountry();
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    /** The device's ANDROID_ID; "" if there is none. */
    public static String getUniqueDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Whether the regional charts are fetched too: "pref_music_fetch_regional_top_songs_artists".
     * Accepts a null context (the application context is used).
     */
    public static boolean shouldFetchRegionlTopSongsArtists(Context context) {
        Context c = context == null ? sContext : context;
        return c != null && PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("pref_music_fetch_regional_top_songs_artists", false);
    }

    /** The first of the comma-separated artists, trimmed; null if there is none. */
    public static String getFirstArtist(Context context, String artists) {
        if (artists == null)
            return null;
        for (String a : artists.split(","))
            if (!a.trim().isEmpty())
                return a.trim();
        return null;
    }
}
