/*
 * Keeps one MediaPlayer and plays through it either a queue of MediaStore ids or a
 * LavaAudioInterface source; whether mSource is set decides which path play, pause, step and the
 * completion listener take. Playback requests come in through onStartCommand intents, the
 * ServiceStub binder and sensor callbacks, and go to open, openSource, play, pause, stop and step,
 * which reset and prepare the player and then report through notifyChange. The flag mInitialized
 * gates the player calls that need a prepared player, so each open path clears it before reset and
 * sets it only after prepare or onPrepared. Last.fm logins, scrobbles and download tagging run one
 * after another on a single worker thread. Each source gets its own metadata thread, which posts
 * its broadcasts back to the main thread.
 */
package com.melrarex.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.melrarex.music.shaker.ProximityNotifier;
import com.melrarex.music.simplelastfmapi.SimpleLastFmAPI;

import com.melrarex.utils.FileDownload;
import com.melrarex.utils.FileDownloadCallbacks;
import com.melrarex.utils.LavaUtils;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays a queue of MediaStore audio ids, or one LavaAudioInterface source (a radio station, an
 * online song) whose URL it streams; for a source it polls the current song and cover off the UI
 * thread and sends "com.melrarex.music.streamstatechanged". Clients bind through MusicUtils.bindToService and drive it
 * with IMediaPlaybackService; "com.melrarex.music.musicservicecommand" intents carry a "command".
 * State changes go out as the metachanged, playstatechanged and queuechanged broadcasts. When the
 * screen turns off while music plays, the lock-screen player (WidgetHostActivity) is started.
 * It scrobbles played songs to Last.fm ("accounts" preferences) and acts on shakes and waves
 * ("general" preferences), as MusicSettings sets them.
 * Its creation starts FusionService, the library scan.
 */
public class MediaPlaybackService extends Service implements ProximityNotifier.Callback {

    private static final String TAG = "MediaPlaybackService";

    /**
     * The action onStartCommand acts on; intents with any other action are ignored. Its CMDNAME
     * extra picks one of the command strings below.
     */
    public static final String SERVICECMD = "com.melrarex.music.musicservicecommand";
    public static final String CMDNAME = "command";
    public static final String CMDTOGGLEPAUSE = "togglepause";
    public static final String CMDPAUSE = "pause";
    public static final String CMDPLAY = "play";
    public static final String CMDNEXT = "next";
    public static final String CMDPREVIOUS = "previous";
    /**
     * Carries a boolean "enabled" extra, taken as false when it is absent.
     */
    public static final String CMDSCROBBLINGENABLED = "scrobblingenabled";
    /**
     * Starts a Last.fm login on the worker, answered by a MusicSettings.SETTINGSCMD broadcast
     * whose command tells success or failure.
     */
    public static final String CMDLASTFMAUTHENTICATE = "lastfmauthenticate";
    /**
     * Rereads the gesture preferences, as the MusicSettings shake and gesture broadcasts also do.
     */
    public static final String CMDPREFCHANGED = "prefchanged";
    /**
     * Reads the extras filename, albumname, artistname, fileurl, imageurl and savedir and passes
     * them to download.
     */
    public static final String CMDDOWNLOAD = "download";

    /** How long a hand must cover the proximity sensor: a wave plays or pauses, a quicker flick skips. */
    private static final long WAVE_PLAYPAUSE_MS = 300, WAVE_NEXT_MS = 100;
    /** One skip per shake: jolts closer together than this belong to the same shake. */
    private static final long SHAKE_GAP_MS = 1500;

    /**
     * Each of these broadcasts carries the id, artist, album, track and playing extras built by
     * notifyChange from the queue-track fields, not the stream fields.
     */
    public static final String META_CHANGED = "com.melrarex.music.metachanged";
    public static final String PLAYSTATE_CHANGED = "com.melrarex.music.playstatechanged";
    public static final String QUEUE_CHANGED = "com.melrarex.music.queuechanged";
    /**
     * Sent when a source's player becomes ready, when a live source stops on pause, and when the
     * polled metadata is cleared or read; receivers fetch the stream getters through the binder.
     */
    public static final String STREAM_CHANGED = "com.melrarex.music.streamstatechanged";
    /** How often a continuous stream's current song is asked for. */
    static final long STREAM_POLL_MS = 20000;

    /**
     * openCurrent reads this projection by index: 1 title, 2 artist, 3 album, 4 album id, 5 artist
     * id, 6 file path, so reordering it breaks those reads.
     */
    private static final String[] COLUMNS = {
        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID,
        MediaStore.Audio.Media.DATA
    };

    /**
     * The one player reused for every track and source; each open path resets it first. It is null
     * after onDestroy.
     */
    private MediaPlayer mPlayer;
    /**
     * True only after a successful prepare, or after onPrepared for a source; start, stop,
     * getDuration, getCurrentPosition and seekTo are called only while it is set.
     */
    private boolean mInitialized = false;
    /**
     * Kept here rather than asked of the player; the shake gesture, the screen-off receiver and
     * every notifyChange read it.
     */
    private boolean mIsPlaying = false;
    /**
     * Never null; open stores a copy, so a caller changing its array afterwards does not change
     * playback.
     */
    private long[] mQueue = new long[0];
    /**
     * -1 until the first open; step wraps it modulo the queue length.
     */
    private int mQueuePos = -1;

    // the current track's row
    private long mAudioId = -1;
    /**
     * Null when the id has no MediaStore row; while a source plays, mPath holds the source's URL
     * instead of a file path.
     */
    private String mTitle, mArtist, mAlbum, mPath;
    private long mAlbumId = -1, mArtistId = -1;

    // the LavaAudioInterface source, when one plays instead of the queue
    private LavaAudioInterface mSource = null;
    /**
     * Written by the metadata worker and read by binder calls, hence volatile; null until a poll
     * returns metadata.
     */
    private volatile String mStreamArtist, mStreamAlbum, mStreamTrack;
    private volatile Bitmap mStreamCover;
    /**
     * The current metadata worker. Each worker compares this field with itself, so assigning a new
     * thread or null here retires the old one even if it misses the interrupt.
     */
    private volatile Thread mStreamPoller = null;
    /**
     * Created with the service on its main thread, so runnables posted by the metadata worker run
     * notifyChange there.
     */
    private final Handler mHandler = new Handler();

    /**
     * ServiceStub holds the service only through a weak reference.
     */
    private final IBinder mBinder = new ServiceStub(this);

    // Last.fm: the session of the signed-in user, and when the current track started (seconds)
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * Initialised from the "accounts" preference in onCreate and changed by the
     * CMDSCROBBLINGENABLED command.
     */
    private boolean mScrobblingEnabled = false;
    private volatile String mLastFmSession = null;
    /**
     * Unix seconds at which openCurrent loaded the track, sent as the scrobble's timestamp.
     */
    private long mTrackStarted = 0;
    /**
     * Set by the completion listener just before next(), so scrobbleIfPlayed counts the full
     * duration as played instead of reading the position.
     */
    private boolean mCompleted = false;

    // shake and wave
    private float mShakeThreshold;
    private long mLastShake = 0;
    private ProximityNotifier mProximityNotifier = null;

    private final SensorEventListener mShakeListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0], y = event.values[1], z = event.values[2];
            // Magnitude of the acceleration in g; a phone at rest reads about 1. For example (0,
            // 9.8, 17) gives sqrt(385.04) ≈ 19.62, divided by 9.81 ≈ 2.0, which just meets the
            // default threshold.
            double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
            // uptimeMillis is monotonic, so wall-clock changes cannot upset the gap check.
            long now = SystemClock.uptimeMillis();
            // For example jolts at 0 ms and 900 ms make one skip; a further jolt at 1600 ms makes
            // a second one.
            if (g < mShakeThreshold || now - mLastShake < SHAKE_GAP_MS)
                return;
            mLastShake = now;
            // Skips only while the queue holds ids; next() itself then takes the source path if a
            // source is open.
            if (mQueue.length > 0)
                next();
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Registered in onCreate for MusicSettings.SHAKE_ACTION and GESTURE_ACTION.
     */
    private final BroadcastReceiver mGestureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadGestureSettings();
        }
    };

    /**
     * ACTION_SCREEN_OFF reaches only receivers registered at run time, which is why onCreate
     * registers this one in code.
     */
    private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mIsPlaying) {
                Intent i = new Intent(context, WidgetHostActivity.class);
                // Needed because the service has no activity task to start the activity into.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // For a queue, completion goes through next(), which wraps, so the queue starts again from
        // the first track after the last.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if (mSource != null) {
                    // the stream ended: the source may move on, else it stops
                    if (mSource.canPrevNext() && mSource.next(MediaPlaybackService.this, false) && openSourceUrl())
                        readSourceMetadata();
                    else
                        stop();
                    // Returning here keeps sources out of mCompleted and scrobbling, which apply
                    // only to queue tracks.
                    return;
                }
                // Marks the track as finished so the scrobble done in step counts its whole
                // length.
                mCompleted = true;
                next();
            }
        });
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // a source's URL is prepared asynchronously: play once it is ready
                if (mSource == null)
                    return;
                // Set here instead of in openSourceUrl, because prepareAsync has only begun
                // preparing when that method returns.
                mInitialized = true;
                play();
                notifyChange(STREAM_CHANGED);
            }
        });
        // Returning true marks the error as handled, so the player does not also call the
        // completion listener. reset returns the player to idle, and play() then does nothing
        // until a track or source is opened again, except that it reopens a live source itself.
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (LavaUtils.WARN) Log.w(TAG, "player error " + what + "," + extra);
                mInitialized = false;
                mIsPlaying = false;
                mPlayer.reset();
                notifyChange(PLAYSTATE_CHANGED);
                return true;
            }
        });
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        // the library scan into the extras database
        startService(new Intent(this, FusionService.class));
        // MODE_MULTI_PROCESS makes the preferences be reread, so values written by another process
        // are picked up.
        mScrobblingEnabled = getSharedPreferences("accounts", Context.MODE_MULTI_PROCESS)
                .getBoolean("ScrobblingEnabled", false);
        IntentFilter gestures = new IntentFilter(MusicSettings.SHAKE_ACTION);
        gestures.addAction(MusicSettings.GESTURE_ACTION);
        registerReceiver(mGestureReceiver, gestures);
        // Reads the initial gesture state; later changes arrive through mGestureReceiver or the
        // CMDPREFCHANGED command.
        loadGestureSettings();
    }

    /** (Re)reads the shake and wave settings from "general" and starts or stops their sensors. */
    private void loadGestureSettings() {
        SharedPreferences general = getSharedPreferences("general", Context.MODE_MULTI_PROCESS);
        // A stored value that is not a number makes parseFloat throw NumberFormatException.
        mShakeThreshold = Float.parseFloat(general.getString("pref_music_shake_sensitivity", "2.0"));
        SensorManager sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Unregistering first lets this method run any number of times without ever registering
        // the listener twice.
        sensors.unregisterListener(mShakeListener);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (general.getBoolean("pref_music_shake", false) && accelerometer != null)
            sensors.registerListener(mShakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        // The old notifier is stopped before a new one may be made, so at most one is listening at
        // a time.
        if (mProximityNotifier != null)
            mProximityNotifier.stopProximityNotifier();
        mProximityNotifier = general.getBoolean("pref_music_gesture", false)
                ? new ProximityNotifier(this, this, WAVE_PLAYPAUSE_MS, WAVE_NEXT_MS) : null;
    }

    /**
     * ProximityNotifier.Callback for a quick flick; it does nothing while the queue is empty.
     */
    public void gestureNext() {
        if (mQueue.length > 0)
            next();
    }

    /**
     * ProximityNotifier.Callback for a longer wave: toggles between playing and paused.
     */
    public void gesturePlayPause() {
        if (isPlaying())
            pause();
        else
            play();
    }

    /** Logs in to Last.fm with the stored user and token (on the worker): the session, or null. */
    private String lastFmLogin() {
        SharedPreferences accounts = getSharedPreferences("accounts", Context.MODE_MULTI_PROCESS);
        String user = accounts.getString("LastFmUsername", "");
        String token = accounts.getString("LastFmAuthToken", "");
        // Cleared before trying, so a failed or skipped login leaves no earlier session behind.
        mLastFmSession = null;
        if (user.length() == 0 || token.length() == 0)
            return null;
        SimpleLastFmAPI api = new SimpleLastFmAPI(this);
        try {
            // A blocking network call, which is why both callers run this method on mWorker.
            mLastFmSession = api.getMobileSession(user, token);
        } catch (IOException e) {
            if (LavaUtils.WARN) Log.w(TAG, "Last.fm login: " + e);
        } finally {
            // finish runs whether or not the call threw.
            api.finish();
        }
        return mLastFmSession;
    }

    /** Scrobbles the current track if it played for half its length or four minutes. */
    private void scrobbleIfPlayed() {
        // After completion the position counts as the full duration. Both values are -1 while the
        // player is not prepared, and the duration check below then returns without scrobbling.
        long duration = duration(), position = mCompleted ? duration : position();
        // For example a 6-minute track (360000 ms) scrobbles from 180000 ms, while a 10-minute one
        // scrobbles from 240000 ms, where the four-minute limit comes before half its length.
        if (!mScrobblingEnabled || mAudioId < 0 || duration <= 0
                || (position < duration / 2 && position < 4 * 60 * 1000))
            return;
        // A signed-out user has an empty user name.
        if (getSharedPreferences("accounts", Context.MODE_MULTI_PROCESS).getString("LastFmUsername", "").length() == 0)
            return; // signed out

        // Copied now, on the calling thread, because step calls openCurrent right after this and
        // that overwrites the fields.
        final String artist = mArtist, track = mTitle, album = mAlbum;
        final long started = mTrackStarted;
        mWorker.execute(new Runnable() {
            public void run() {
                // Logs in on the first scrobble that needs a session; if the login fails, this
                // scrobble is dropped.
                if (mLastFmSession == null && lastFmLogin() == null)
                    return;
                SimpleLastFmAPI api = new SimpleLastFmAPI(MediaPlaybackService.this);
                try {
                    api.scrobble(mLastFmSession, artist, track, album, started);
                } catch (IOException e) {
                    if (LavaUtils.WARN) Log.w(TAG, "scrobble: " + e);
                } finally {
                    api.finish();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Interrupts and forgets the metadata worker before the player is released.
        closeSource();
        unregisterReceiver(mScreenOffReceiver);
        unregisterReceiver(mGestureReceiver);
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(mShakeListener);
        if (mProximityNotifier != null)
            mProximityNotifier.stopProximityNotifier();
        // shutdown lets scrobbles and downloads already queued finish, but accepts no new tasks.
        mWorker.shutdown();
        mPlayer.release();
        mPlayer = null;
        mIsPlaying = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the sticky service; it then only
        // recreates the service.
        if (intent != null && SERVICECMD.equals(intent.getAction())) {
            String cmd = intent.getStringExtra(CMDNAME);
            if (CMDTOGGLEPAUSE.equals(cmd)) {
                if (isPlaying())
                    pause();
                else
                    play();
            } else if (CMDPAUSE.equals(cmd)) {
                pause();
            } else if (CMDPLAY.equals(cmd)) {
                play();
            } else if (CMDNEXT.equals(cmd)) {
                next();
            } else if (CMDPREVIOUS.equals(cmd)) {
                prev();
            } else if (CMDSCROBBLINGENABLED.equals(cmd)) {
                mScrobblingEnabled = intent.getBooleanExtra("enabled", false);
            } else if (CMDLASTFMAUTHENTICATE.equals(cmd)) {
                mWorker.execute(new Runnable() {
                    public void run() {
                        Intent reply = new Intent(MusicSettings.SETTINGSCMD);
                        reply.putExtra("command", lastFmLogin() != null
                                ? MusicSettings.CMDAUTHSUCCESS : MusicSettings.CMDAUTHFAILED);
                        sendBroadcast(reply);
                    }
                });
            } else if (CMDPREFCHANGED.equals(cmd)) {
                loadGestureSettings();
            } else if (CMDDOWNLOAD.equals(cmd)) {
                // Any of these extras may be null; download falls back to defaults for a missing
                // name or directory.
                download(intent.getStringExtra("filename"), intent.getStringExtra("albumname"),
                        intent.getStringExtra("artistname"), intent.getStringExtra("fileurl"),
                        intent.getStringExtra("imageurl"), intent.getStringExtra("savedir"));
            }
        }
        // Asks the system to recreate the service after it is killed, redelivering no intent.
        return START_STICKY;
    }

    /**
     * Counts the downloads started by this service instance; it gives each download its own
     * notification id.
     */
    private int mDownloads = 0;

    /**
     * Fetches fileurl with FileDownload into savedir as "<name>.mp3", tags it with its names and the
     * picture at imageurl (if any), has it scanned, and tells the outcome in a notification; the
     * "complete" one opens PlayFileActivity, which plays the file.
     */
    private void download(final String name, final String album, final String artist, String fileurl,
            final String imageurl, String savedir) {
        // For example the first download gets id 1001 and the second 1002; the id also serves as
        // the PendingIntent request code.
        final int id = 1000 + (++mDownloads);
        final String title = name == null || name.isEmpty() ? "download" : name;
        File dir = new File(savedir == null ? MusicUtils.getDefaultDirectory() : savedir);
        dir.mkdirs();
        // Characters not allowed in file names become underscores, so "AC/DC: Live" is saved as
        // "AC_DC_ Live.mp3".
        String fileName = title.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (!fileName.toLowerCase().endsWith(".mp3"))
            fileName += ".mp3";
        final File file = new File(dir, fileName);
        // The same id is used for all three notifications, so the complete or failed one replaces
        // this running one in place.
        notifyDownload(id, getString(R.string.download_running), title, null);
        final FileDownload fd = new FileDownload(this);
        fd.registerCallbacks(new FileDownloadCallbacks() {
            // Once an error has been reported, a later fileDownloaded call does nothing.
            private boolean failed = false;

            public void downloadStarted() {
            }

            public void fileDownloadStarted(String url, String filePath) {
            }

            public void fileDownloadProgress(String url, String filePath, int total, int completed) {
            }

            public void fileDownloaded(String url, final String filePath) {
                if (failed)
                    return;
                // fetchBytes reads the cover from the network, so the tagging and the scan request
                // go on the worker.
                mWorker.execute(new Runnable() {
                    public void run() {
                        MusicUtils.writeDownloadedFileInfo(filePath, title, album, artist, fetchBytes(imageurl));
                        // Asks the media scanner to add the file to MediaStore.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, android.net.Uri.fromFile(file)));
                        Intent play = new Intent(MediaPlaybackService.this, PlayFileActivity.class);
                        play.putExtra("savePath", filePath);
                        play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        notifyDownload(id, getString(R.string.download_complete), title, play);
                    }
                });
            }

            public void fileDownloadError(String url, String filePath, String error) {
                failed = true;
                // Deletes the partly written file.
                file.delete();
                notifyDownload(id, getString(R.string.download_failed), title + ": " + error, null);
            }

            public void downloadFinish() {
                // Detaches this callback object from the FileDownload.
                fd.unregisterCallback();
            }
        });
        ArrayList<String> urls = new ArrayList<String>(), paths = new ArrayList<String>();
        urls.add(fileurl);
        paths.add(file.getAbsolutePath());
        fd.download(urls, paths);
    }

    /**
     * Posts or replaces the notification with the given id; getNotification is the deprecated
     * builder call, hence the suppression. When open is given, tapping starts that activity, and
     * FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same request
     * code.
     */
    @SuppressWarnings("deprecation")
    private void notifyDownload(int id, String title, String text, Intent open) {
        Notification.Builder b = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(title + " " + text)
                .setAutoCancel(true);
        if (open != null)
            b.setContentIntent(PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, b.getNotification());
    }

    /** The bytes at url, or null (no url, or it cannot be fetched). */
    private static byte[] fetchBytes(String url) {
        if (url == null || url.isEmpty())
            return null;
        try {
            // A malformed URL throws MalformedURLException, a subclass of IOException, so it also
            // yields null.
            return LavaUtils.readBytes(new java.net.URL(url).openStream());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * While a source plays, the stop in openSource has cleared these fields, so id is -1 and the
     * names are null; receivers read a source's names through the stream getters.
     */
    private void notifyChange(String what) {
        Intent i = new Intent(what);
        i.putExtra("id", mAudioId);
        i.putExtra("artist", mArtist);
        i.putExtra("album", mAlbum);
        i.putExtra("track", mTitle);
        i.putExtra("playing", mIsPlaying);
        sendBroadcast(i);
    }

    public void open(long[] list, int position) {
        // Leaves any source first, so step and the completion listener take the queue path.
        closeSource();
        // A null list acts as an empty one, which stops playback.
        mQueue = list == null ? new long[0] : list.clone();
        notifyChange(QUEUE_CHANGED);
        if (mQueue.length == 0) {
            stop();
            return;
        }
        // Clamps the position: with 5 ids, 7 plays index 4 and -3 plays index 0.
        mQueuePos = Math.max(0, Math.min(position, mQueue.length - 1));
        openCurrent();
        play();
    }

    /** Loads the row of the queue's current id and readies the player with its file. */
    private void openCurrent() {
        // The player takes a new data source only from the idle state, which reset returns it to.
        mPlayer.reset();
        mInitialized = false;
        // Expects mQueuePos within the queue; every caller sets it before calling.
        mAudioId = mQueue[mQueuePos];
        mTitle = mArtist = mAlbum = mPath = null;
        mAlbumId = mArtistId = -1;
        // Looks the row up by id; with no row, every field stays null and mPath stays null, so the
        // player is left unprepared and play() does nothing.
        Cursor c = MusicUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLUMNS,
                MediaStore.Audio.Media._ID + "=?", new String[] { String.valueOf(mAudioId) }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    mTitle = c.getString(1);
                    mArtist = c.getString(2);
                    mAlbum = c.getString(3);
                    mAlbumId = c.getLong(4);
                    mArtistId = c.getLong(5);
                    mPath = c.getString(6);
                }
            } finally {
                c.close();
            }
        }
        if (mPath != null) {
            try {
                mPlayer.setDataSource(mPath);
                // prepare is synchronous, so the play() that callers make right after can start at
                // once.
                mPlayer.prepare();
                mInitialized = true;
            } catch (IOException e) {
                if (LavaUtils.WARN) Log.w(TAG, "cannot open " + mPath, e);
            } catch (RuntimeException e) {
                if (LavaUtils.WARN) Log.w(TAG, "cannot open " + mPath, e);
            }
        }
        // Set whether or not the file opened, along with clearing mCompleted for the new track.
        mTrackStarted = System.currentTimeMillis() / 1000;
        mCompleted = false;
        notifyChange(META_CHANGED);
    }

    /**
     * Plays source instead of the queue: its present URL is prepared asynchronously and played when
     * ready; the stream getters answer from its metadata, fetched by a worker (repeatedly while the
     * source is continuous). An empty or null URL leaves the player stopped.
     */
    public void openSource(LavaAudioInterface source) {
        // stop resets the player and clears the queue-track fields; the queue and its position are
        // kept.
        stop();
        closeSource();
        if (source == null)
            return;
        mSource = source;
        // A false return is only logged; the source stays current and its metadata is still read.
        openSourceUrl();
        readSourceMetadata();
    }

    /**
     * Forgets the shown song and starts a worker that reads the source's metadata and cover: at its
     * start and each time it steps to another song. A worker whose source is gone or that a newer
     * one replaced stops without showing what it read.
     */
    private void readSourceMetadata() {
        // interrupt wakes the old worker from its sleep; if it is inside a network call instead,
        // the identity check below stops it afterwards.
        if (mStreamPoller != null)
            mStreamPoller.interrupt();
        mStreamArtist = mStreamAlbum = mStreamTrack = null;
        mStreamCover = null;
        // Both broadcasts go out so listeners clear what they showed for the previous song.
        notifyChange(META_CHANGED);
        notifyChange(STREAM_CHANGED);
        // Captured so that a later source change cannot alter what this worker polls.
        final LavaAudioInterface polled = mSource;
        final Context context = getApplicationContext();
        mStreamPoller = new Thread(new Runnable() {
            public void run() {
                do {
                    SongInfo info = polled.getMetadata(context);
                    // The cover is fetched only when metadata came back.
                    Bitmap cover = info == null ? null : polled.getAlbumCover(context);
                    // Checked after the slow calls and before writing, so a replaced worker never
                    // overwrites the fields of the newer one.
                    if (mStreamPoller != Thread.currentThread())
                        return;
                    if (info != null) {
                        mStreamArtist = info.artistName;
                        mStreamAlbum = info.albumName;
                        mStreamTrack = info.title;
                        mStreamCover = cover;
                    }
                    final Thread worker = Thread.currentThread();
                    // The broadcast is sent on the main thread, and only if this worker is still
                    // current when the runnable runs.
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (mStreamPoller == worker)
                                notifyChange(STREAM_CHANGED);
                        }
                    });
                    // A source that is not continuous is read only once.
                    if (!polled.isContinous())
                        return;
                    try {
                        // For a continuous source such as a radio stream, the song is read again
                        // every 20 seconds until the worker is interrupted or replaced.
                        Thread.sleep(STREAM_POLL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                } while (mStreamPoller == Thread.currentThread());
            }
        }, "stream metadata");
        mStreamPoller.start();
    }

    /** Prepares the source's present URL; false if it has none or it cannot be opened. */
    private boolean openSourceUrl() {
        mPlayer.reset();
        mInitialized = false;
        // The URL is kept in mPath, which getPath reports to clients.
        mPath = mSource.getPresentUrl(this);
        if (mPath == null || mPath.isEmpty()) {
            if (LavaUtils.WARN) Log.w(TAG, "the source has no URL to play");
            return false;
        }
        try {
            mPlayer.setDataSource(mPath);
            // prepareAsync returns at once; onPrepared then sets mInitialized and starts playback.
            mPlayer.prepareAsync();
            return true;
        } catch (IOException e) {
            if (LavaUtils.WARN) Log.w(TAG, "cannot open " + mPath, e);
        } catch (RuntimeException e) {
            if (LavaUtils.WARN) Log.w(TAG, "cannot open " + mPath, e);
        }
        return false;
    }

    /** Forgets the source and stops its metadata worker. */
    private void closeSource() {
        mSource = null;
        if (mStreamPoller != null)
            mStreamPoller.interrupt();
        // Nulling the field makes a worker that misses the interrupt stop at its next identity
        // check.
        mStreamPoller = null;
        mStreamArtist = mStreamAlbum = mStreamTrack = null;
        mStreamCover = null;
    }

    /**
     * For a queue each of these three answers true; a source answers for itself.
     */
    boolean canPause() {
        return mSource == null || mSource.canPause();
    }

    boolean canSeek() {
        return mSource == null || mSource.canSeek();
    }

    boolean canPrevNext() {
        return mSource == null || mSource.canPrevNext();
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public void play() {
        if (!mInitialized) {
            // a stopped live stream is opened again; it plays once prepared
            if (mSource != null && !mSource.canPause())
                openSourceUrl();
            return;
        }
        // start is called even when already playing; the broadcast goes out only on a change.
        mPlayer.start();
        if (!mIsPlaying) {
            mIsPlaying = true;
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    public void pause() {
        if (mIsPlaying && !canPause()) {
            // a live stream cannot pause: it stops, and play() opens it again
            mPlayer.stop();
            mPlayer.reset();
            mInitialized = false;
            mIsPlaying = false;
            notifyChange(PLAYSTATE_CHANGED);
            notifyChange(STREAM_CHANGED);
        } else if (mIsPlaying) {
            mPlayer.pause();
            mIsPlaying = false;
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    public void stop() {
        // Remembered because PLAYSTATE_CHANGED is sent only if playback really stopped, while
        // META_CHANGED always goes out.
        boolean wasPlaying = mIsPlaying;
        // stop is called only on a prepared player; for an unprepared one, reset alone returns it
        // to idle.
        if (mInitialized)
            mPlayer.stop();
        mPlayer.reset();
        mInitialized = false;
        mIsPlaying = false;
        // The queue and its position survive, so next, prev or setQueuePosition can carry on from
        // there.
        mAudioId = -1;
        mTitle = mArtist = mAlbum = mPath = null;
        mAlbumId = mArtistId = -1;
        if (wasPlaying)
            notifyChange(PLAYSTATE_CHANGED);
        notifyChange(META_CHANGED);
    }

    /** Moves through the queue by delta, wrapping at both ends, and plays; a source steps itself. */
    private void step(int delta) {
        if (mSource != null) {
            // Asks the source to move with true; the completion listener asks with false.
            if (mSource.canPrevNext() && (delta > 0 ? mSource.next(this, true) : mSource.prev(this, true))) {
                // The result of openSourceUrl is not checked here, so the metadata worker restarts
                // either way.
                openSourceUrl();
                readSourceMetadata();
            }
            return;
        }
        if (mQueue.length == 0)
            return;
        // Scrobbles the track being left before openCurrent overwrites its fields.
        scrobbleIfPlayed();
        // The double modulo keeps the index non-negative: in a 5-id queue, 0 with delta -1 gives
        // (-1 % 5 + 5) % 5 = 4, 4 with +1 gives 0, and the start value -1 with +1 gives 0.
        mQueuePos = ((mQueuePos + delta) % mQueue.length + mQueue.length) % mQueue.length;
        boolean wasPlaying = mIsPlaying;
        // Cleared so that play() broadcasts a new play state for the new track. If that track
        // fails to open, play() returns early, and the broadcast below reports that playback
        // stopped.
        mIsPlaying = false;
        openCurrent();
        play();
        if (wasPlaying && !mIsPlaying)
            notifyChange(PLAYSTATE_CHANGED);
    }

    public void next() {
        step(1);
    }

    public void prev() {
        step(-1);
    }

    public long duration() {
        // In milliseconds; -1 when nothing is prepared or the source cannot seek.
        return mInitialized && canSeek() ? mPlayer.getDuration() : -1;
    }

    public long position() {
        // In milliseconds; -1 when nothing is prepared.
        return mInitialized ? mPlayer.getCurrentPosition() : -1;
    }

    public long seek(long pos) {
        if (!mInitialized || !canSeek())
            return -1;
        // Clamps into the track and returns the clamped value: on a 200000 ms track, 500000 seeks
        // to 200000 and -5 to 0.
        pos = Math.max(0, Math.min(pos, duration()));
        // The narrowing cast cannot overflow, because pos is now at most the duration, which came
        // from an int.
        mPlayer.seekTo((int) pos);
        return pos;
    }

    public long[] getQueue() {
        // A copy, so callers cannot change the queue through it.
        return mQueue.clone();
    }

    public int getQueuePosition() {
        return mQueuePos;
    }

    public void setQueuePosition(int index) {
        // Out-of-range indices are ignored; unlike step, no scrobble is made for the track left.
        if (index < 0 || index >= mQueue.length)
            return;
        mQueuePos = index;
        openCurrent();
        play();
    }

    /**
     * Forwards each AIDL call to the service, held through a weak reference so that a client's
     * reference to the binder does not keep the service object alive.
     */
    static class ServiceStub extends IMediaPlaybackService.Stub {
        private final WeakReference<MediaPlaybackService> mService;

        ServiceStub(MediaPlaybackService service) {
            mService = new WeakReference<MediaPlaybackService>(service);
        }

        public void open(long[] list, int position) { mService.get().open(list, position); }
        public long[] getQueue() { return mService.get().getQueue(); }
        public int getQueuePosition() { return mService.get().getQueuePosition(); }
        public void setQueuePosition(int index) { mService.get().setQueuePosition(index); }
        public boolean isPlaying() { return mService.get().isPlaying(); }
        public boolean isInitialized() { return mService.get().mInitialized; }
        public void stop() { mService.get().stop(); }
        public void pause() { mService.get().pause(); }
        public void play() { mService.get().play(); }
        public void prev() { mService.get().prev(); }
        public void next() { mService.get().next(); }
        public long duration() { return mService.get().duration(); }
        public long position() { return mService.get().position(); }
        public long seek(long pos) { return mService.get().seek(pos); }
        /**
         * These return the queue-track fields, which are cleared while a source plays; the stream
         * getters below carry a source's names.
         */
        public String getTrackName() { return mService.get().mTitle; }
        public String getAlbumName() { return mService.get().mAlbum; }
        public long getAlbumId() { return mService.get().mAlbumId; }
        public String getArtistName() { return mService.get().mArtist; }
        public long getArtistId() { return mService.get().mArtistId; }
        public long getAudioId() { return mService.get().mAudioId; }
        public String getPath() { return mService.get().mPath; }
        /**
         * A source is current exactly while mSource is set.
         */
        public boolean isCurrentTypeStream() { return mService.get().mSource != null; }
        /**
         * True only for a source that can pause, which keeps its place instead of being opened
         * again by play().
         */
        public boolean isStreamResumable() { return mService.get().mSource != null && mService.get().canPause(); }
        public String getStreamArtistName() { return mService.get().mStreamArtist; }
        public String getStreamAlbumName() { return mService.get().mStreamAlbum; }
        public String getStreamTrackName() { return mService.get().mStreamTrack; }
        public Bitmap getStreamAlbumCover() { return mService.get().mStreamCover; }
        public void openSource(Bundle source) {
            // The class loader is set so that the Parcelable under "playback" can be rebuilt. A
            // Bundle without that key gives null, and openSource then only stops playback.
            source.setClassLoader(LavaAudioInterface.class.getClassLoader());
            mService.get().openSource((LavaAudioInterface) source.getParcelable("playback"));
        }
        public boolean canPause() { return mService.get().canPause(); }
        public boolean canSeek() { return mService.get().canSeek(); }
        public boolean canPrevNext() { return mService.get().canPrevNext(); }
    }
}
