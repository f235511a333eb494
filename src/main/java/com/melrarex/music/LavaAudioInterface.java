package com.melrarex.music;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A source the player can play: a SHOUTcast station, an online stream or the online playlist.
 * Implementers are also Parcelable, so they travel in the "playback" extra.
 */
public interface LavaAudioInterface {

    /** What kind of source this is; its name() is the "type" extra. */
    enum AudioType {
        SHOUTCAST,
        OTHER_STREAMING
    }

    AudioType getType();

    /** Steps to the next item; false when nothing changed. */
    boolean next(Context context, boolean toUser);

    /** Steps to the previous item; false when nothing changed. */
    boolean prev(Context context, boolean toUser);

    boolean canPause();

    boolean canSeek();

    boolean canPrevNext();

    /** True for a stream without track boundaries, whose metadata is polled. */
    boolean isContinous();

    boolean canScan();

    boolean canShuffle();

    boolean canSetRingtone();

    boolean canDelete();

    boolean canQueue();

    boolean canRepeat();

    boolean canRate();

    boolean canTrim();

    void add();

    /** The URL to play now. */
    String getPresentUrl(Context context);

    /** What is playing now; may do network I/O, so call it off the UI thread. */
    SongInfo getMetadata(Context context);

    /** The cover of what is playing now; may do network I/O, so call it off the UI thread. */
    Bitmap getAlbumCover(Context context);
}
