/*
 * Holds one album's id, title, year, artist, album artist and artwork bitmap as a mutable value;
 * reset sets id to 0 and every other field to null, and set copies another instance field by
 * field.
 */
package com.melrarex.music;

import android.graphics.Bitmap;

public class AlbumInfo {

	private String album;
	private Long id;
	private String year;
	private String albumartist;
	private String artist;
	private Bitmap artwork;

	public AlbumInfo() {
		reset();
	}

	/**
	 * A null argument skips both reset and set, so every field keeps its Java default and id is
	 * null rather than 0.
	 */
	public AlbumInfo(AlbumInfo info) {
		if (info != null) {
			reset();
			set(info);
		}
	}

	/**
	 * The source's album, year and artist must be non-null because each is trimmed; album artist
	 * and artwork are copied as they are.
	 */
	public void set(AlbumInfo info) {
		id = info.getId();
		album = info.getAlbum().trim();
		year = info.getYear().trim();
		artist = info.getArtist().trim();
		artwork = info.getArtwork();
		albumartist = info.getAlbumArtist();
	}

	public void reset() {
		id = Long.valueOf(0L);
		album = null;
		year = null;
		artist = null;
		artwork = null;
		albumartist=null;
	}

	public void setAlbumArtist(String name) {
		albumartist = name;

	}

	public String getAlbumArtist(){
		return albumartist;
	}

	public void setArtist(String name) {
		artist = name;

	}

	public String getArtist() {
		return artist;
	}

	public void setYear(String year) {
		this.year = year;

	}

	public String getYear() {
		return year;
	}

	public void setAlbum(String album) {
		this.album = album;

	}

	public String getAlbum() {
		return album;
	}

	public void setId(Long id) {
		this.id = id;

	}

	public Long getId() {
		return id;
	}

	public void setArtwork(Bitmap bmp) {
		artwork = bmp;

	}

	public Bitmap getArtwork() {
		return artwork;
	}

}
