/*
 * Callback taking a query id and the list of tracks added for it.
 */
package com.melrarex.music.fd;

import java.util.ArrayList;

public interface TracksAddedCallback {
    public void tracksAdded(String qid, ArrayList<Track> tracks);
}
