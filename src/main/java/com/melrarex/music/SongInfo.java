package com.melrarex.music;

/**
 * A song's tags. The stream players fill the public fields; the metadata editor uses the
 * accessors, whose id is the song's MediaStore id.
 */
public class SongInfo {

	public String artistName;
	public String title;
	public String albumName;
	public String albumartUrl;
	/** A stream's URL, or the MediaStore id as text (setId). */
	public String id;
	public String year;

	private float rating;
	private long albumId = -1;

	public SongInfo() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setAlbum(String album) {
		albumName = album;
	}

	public String getAlbum() {
		return albumName;
	}

	public void setArtist(String artist) {
		artistName = artist;
	}

	public String getArtist() {
		return artistName;
	}

	/** Stars, 0 to 5. */
	public void setRating(float stars) {
		rating = stars;
	}

	public float getRating() {
		return rating;
	}

	public void setId(long songId) {
		id = Long.toString(songId);
	}

	/** The MediaStore id of the song's album, -1 if unknown. */
	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public long getAlbumId() {
		return albumId;
	}
}
