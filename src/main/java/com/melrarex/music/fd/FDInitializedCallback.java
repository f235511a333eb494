package com.melrarex.music.fd;

/**
 * Called once FreeDownloads is ready to take queries.
 */
public interface FDInitializedCallback {
    public void fdInitialized();
}
