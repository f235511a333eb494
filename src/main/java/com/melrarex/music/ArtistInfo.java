/*
 * Holds one artist's id, name, artwork bitmap and song count; reset zeroes the numbers and nulls
 * the references, and set copies another instance.
 */
package com.melrarex.music;

import android.graphics.Bitmap;

public class ArtistInfo {

	private long id;
	private String artist;
	private Bitmap artwork;
	private int numberofsongs;

	public ArtistInfo() {
		reset();
	}

	/**
	 * A null argument sets nothing, leaving the Java defaults of 0 and null.
	 */
	public ArtistInfo(ArtistInfo info) {
		if (info != null) {
			reset();
			set(info);
		}
	}

	/**
	 * The source's artist must be non-null because it is trimmed.
	 */
	public void set(ArtistInfo info) {
		id = info.getId();
		artist = info.getArtist().trim();
		artwork = info.getArtwork();
		numberofsongs =  info.getNumberOfSongs();
	}

	public void reset() {
		id = 0L;
		artist = null;
		artwork = null;
		numberofsongs = 0;
	}

	public void setArtist(String name) {
		artist = name;

	}

	public String getArtist() {
		return artist;
	}

	public void setId(long id) {
		this.id = id;

	}

	public long getId() {
		return id;
	}

	public void setArtwork(Bitmap bmp) {
		artwork = bmp;

	}

	public Bitmap getArtwork() {
		return artwork;
	}
	
	public void setNumberOfSongs(int count) {
		numberofsongs = count;

	}

	public int getNumberOfSongs() {
		return numberofsongs;
	}

}
