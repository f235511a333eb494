/*
 * Holds the listeners that one user of FreeDownloads hands to registerCallback, with one optional
 * slot per kind of event; FreeDownloads reads these slots and skips any slot left null.
 */
package com.melrarex.music.fd;

/**
 * The callbacks one user of FreeDownloads wants; a null field means not interested.
 */
public class FreeDownloadsCallbacks {

    /**
     * These fields are package-private, so FreeDownloads and the other classes of this package
     * read them directly. Each register method below replaces the listener in its slot instead of
     * adding a second one.
     */
    ResultsAddedCallback resultsAddedCallback = null;
    SearchCompletedCallback searchCompletedCallback = null;
    TracksAddedCallback tracksAddedCallback = null;
    AlbumsAddedCallback albumsAddedCallback = null;
    TunnelIdleCallback tunnelIdleCallback = null;
    TunnelResolvingCallback tunnelResolvingCallback = null;
    UsingNewResolverCallback usingNewResolverCallback = null;
    ResolverAddErrorCallback resolverAddErrorCallback = null;
    FDInitializedCallback fdInitializedCallback = null;

    public FreeDownloadsCallbacks() {
    }

    public void registerResultsAddedCallback(ResultsAddedCallback callback) {
        resultsAddedCallback = callback;
    }

    public void registerSearchCompletedCallback(SearchCompletedCallback callback) {
        searchCompletedCallback = callback;
    }

    public void registerTracksAddedCallback(TracksAddedCallback callback) {
        tracksAddedCallback = callback;
    }

    public void registerAlbumsAddedCallback(AlbumsAddedCallback callback) {
        albumsAddedCallback = callback;
    }

    public void registerTunnelIdleCallback(TunnelIdleCallback callback) {
        tunnelIdleCallback = callback;
    }

    public void registerTunnelResovingCallback(TunnelResolvingCallback callback) {
        tunnelResolvingCallback = callback;
    }

    public void registerUsingNewResolverCallback(UsingNewResolverCallback callback) {
        usingNewResolverCallback = callback;
    }

    public void registerResolverAddErrorCallback(ResolverAddErrorCallback callback) {
        resolverAddErrorCallback = callback;
    }

    /**
     * Set this before passing the object to FreeDownloads.registerCallback. If the tunnel is
     * already up, registration tells the object at once and records it as told, so a listener set
     * afterwards is never called.
     */
    public void registerFDInitializedCallback(FDInitializedCallback callback) {
        fdInitializedCallback = callback;
    }
}
