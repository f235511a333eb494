package com.melrarex.music;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Fetches the artwork of the library online, on a thread of its own (not yet: it only reports).
 */
public class FetchAll {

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
                report(mCancelled ? 2 : 1);
            }
        });
        mThread.setDaemon(true);
        mThread.start();
    }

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
}
