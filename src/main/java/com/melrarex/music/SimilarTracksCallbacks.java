/*
 * Receives the similar-track search's start, cancellation and completion, with tracks and urls or
 * nulls.
 */
package com.melrarex.music;

import com.melrarex.music.fd.Track;

import java.util.ArrayList;

public interface SimilarTracksCallbacks {
	public void searchStarting();
	public void searchCancelled();
	public void searchComplete(ArrayList<Track> result, ArrayList<String> urls);
}
