package com.melrarex.music;

import com.melrarex.music.fd.Album;

import java.util.ArrayList;

public interface AlbumSearchCallbacks {
	public void searchStarting();
	public void searchCancelled();
	/**
	 * arr and urls are index-aligned, or both null when nothing was found.
	 */
	public void searchComplete(ArrayList<Album> arr,ArrayList<String> urls);
}
