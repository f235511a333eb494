package com.melrarex.music;

import android.graphics.Bitmap;
import android.os.Bundle;

interface IMediaPlaybackService
{
    void open(in long [] list, int position);
    long [] getQueue();
    int getQueuePosition();
    void setQueuePosition(int index);
    boolean isPlaying();
    boolean isInitialized();
    void stop();
    void pause();
    void play();
    void prev();
    void next();
    long duration();
    long position();
    long seek(long pos);
    String getTrackName();
    String getAlbumName();
    long getAlbumId();
    String getArtistName();
    long getArtistId();
    long getAudioId();
    String getPath();
    boolean isCurrentTypeStream();
    boolean isStreamResumable();
    String getStreamArtistName();
    String getStreamAlbumName();
    String getStreamTrackName();
    Bitmap getStreamAlbumCover();
    // plays the LavaAudioInterface source held in the bundle under "playback"
    void openSource(in Bundle source);
    boolean canPause();
    boolean canSeek();
    boolean canPrevNext();
}
