package com.melrarex.music.fd;

import java.util.ArrayList;

/**
 * Called with a query id and the albums added for it.
 */
public interface AlbumsAddedCallback {
    public void albumsAdded(String qid, ArrayList<Album> albums);
}
