package com.melrarex.music;

/**
 * What is known about one song. Streams fill the public fields; the tag editor uses the
 * accessors, which read and write the same fields.
 */
public class SongInfo {

    public String artistName = null;
    public String title = null;
    public String albumName = null;
    public String albumartUrl = null;
    /** A source-specific id, e.g. a station's tune-in URL. */
    public String id = null;
    public String year = null;

    /** The MediaStore audio id, set by the tag editor. */
    private long mId = -1;
    /** The MediaStore album id. */
    private long mAlbumId = -1;
    private float mRating = 0;

    public SongInfo() {
    }

    public void setAlbum(String album) {
        albumName = album;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        artistName = artist;
    }

    public void setRating(float rating) {
        mRating = rating;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return albumName;
    }

    public String getArtist() {
        return artistName;
    }

    public float getRating() {
        return mRating;
    }

    public long getAlbumId() {
        return mAlbumId;
    }
}
