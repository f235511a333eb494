package com.melrarex.music.fd;

import android.content.Context;

import com.melrarex.music.fd.resolvers.YouTubeResolver;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The entry point of online search: one Tunnel holding the YouTube resolver and every script
 * resolver of the app's resolver folder, and the callbacks of the screens that use it.
 */
public class FreeDownloads {

    public static final FreeDownloads singleton = new FreeDownloads();

    /** The folder, under the app's files, whose .js files are loaded as resolvers. */
    public static final String RESOLVER_FOLDER = "resolvers";

    private final CopyOnWriteArrayList<FreeDownloadsCallbacks> callbacks = new CopyOnWriteArrayList<FreeDownloadsCallbacks>();
    private final Set<FreeDownloadsCallbacks> told = Collections.newSetFromMap(new WeakHashMap<FreeDownloadsCallbacks, Boolean>());
    private boolean initialized = false;
    private int totalDelay = 0;

    private FreeDownloads() {
    }

    public Iterable<FreeDownloadsCallbacks> getCallbacks() {
        return callbacks;
    }

    /** The first call builds and starts the tunnel; later calls do nothing. */
    public void init(Context context, Object unused) {
        FreeDownloadsCallbacks[] waiting;
        synchronized (this) {
            if (initialized)
                return;
            Context appCtx = context.getApplicationContext();
            Tunnel tunnel = new Tunnel();
            tunnel.setContext(appCtx);
            tunnel.addResolver(new YouTubeResolver(appCtx));
            File[] scripts = new File(appCtx.getFilesDir(), RESOLVER_FOLDER).listFiles();
            if (scripts != null) {
                Arrays.sort(scripts);
                for (File script : scripts)
                    if (script.getName().endsWith(".js"))
                        tunnel.addScriptResolver(script.getAbsolutePath(), true);
            }
            totalDelay = tunnel.start();
            initialized = true;
            waiting = callbacks.toArray(new FreeDownloadsCallbacks[0]);
        }
        for (FreeDownloadsCallbacks cb : waiting)
            initialized(cb);
    }

    public void registerCallback(FreeDownloadsCallbacks cb) {
        boolean ready;
        synchronized (this) {
            if (!callbacks.addIfAbsent(cb))
                return;
            ready = initialized;
        }
        if (ready)
            initialized(cb);
    }

    public void unregisterCallback(FreeDownloadsCallbacks cb) {
        callbacks.remove(cb);
    }

    /** Tells cb that the tunnel is ready, once per callbacks object. */
    private void initialized(FreeDownloadsCallbacks cb) {
        synchronized (this) {
            if (!told.add(cb))
                return;
        }
        if (cb.fdInitializedCallback != null)
            cb.fdInitializedCallback.fdInitialized();
    }

    /** The seconds every resolver may take, added up. */
    public int getTotalDelay() {
        return totalDelay;
    }

    public void search(String text, String qid) {
        Query.get(text, qid);
    }

    public void resolve(String artist, String track, String album, String qid, boolean solve) {
        Query.get(artist, track, album, qid, solve);
    }

    public void abortQuery(String qid) {
        Tunnel.instance().abortQuery(qid);
    }
}
