package com.melrarex.music.fd;

/**
 * An artist as the online views and resolvers know it: a name and a picture URL. Artists order
 * by name, ignoring case.
 */
public class Artist implements Comparable<Artist> {

    private final String m_name;
    private String m_image_url;

    private Artist(String name, String imageUrl) {
        m_name = name;
        m_image_url = imageUrl;
    }

    /**
     * A new artist; name may be "". fromCache tells whether the data came from the local cache
     * and is not kept.
     */
    public static Artist get(String name, String imageUrl, boolean fromCache) {
        return new Artist(name, imageUrl);
    }

    public String name() {
        return m_name;
    }

    /** The name as compared with a query: the name itself. */
    public String sortname() {
        return m_name;
    }

    public String imageurl() {
        return m_image_url;
    }

    public void setImageUrl(String url) {
        m_image_url = url;
    }

    @Override
    public int compareTo(Artist another) {
        if (another == null || another.name() == null)
            return 1;
        if (name() == null)
            return -1;
        return name().compareToIgnoreCase(another.name());
    }
}
