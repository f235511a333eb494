package com.melrarex.music;

/**
 * What a FetchAll reports, on the main thread: started(), then finished() or cancelled().
 */
public interface FetchAllCallbacks {
    void started();

    void finished();

    void cancelled();
}
