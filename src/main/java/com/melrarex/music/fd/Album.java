package com.melrarex.music.fd;

/**
 * An album: its artist, name (may be "") and cover URL (may be null).
 */
public class Album {

    private final Artist m_artist;
    private final String m_name;
    private final String m_album_art;

    private Album(Artist artist, String name, String imageUrl) {
        m_artist = artist;
        m_name = name;
        m_album_art = imageUrl;
    }

    public static Album get(Artist artist, String name, String imageUrl) {
        return new Album(artist, name, imageUrl);
    }

    public String name() {
        return m_name;
    }

    /** The cover URL, or null when none is known. */
    public String album_art() {
        return m_album_art;
    }
}
