/*
 * Holds one track's name, artists, album, URL and large URL, plus a provider id, and sorts by
 * name. The URLs can be replaced after construction and the provider id is set separately.
 */
package com.melrarex.music.fd;

import java.util.ArrayList;

public class Track implements Comparable<Track> {

    /**
     * Stays 0 until setProviderId is called.
     */
    private long provider_id;

    /**
     * The artists list is stored as passed and returned as-is by artists().
     */
    public Track(String name, ArrayList<String> artists, String album, String url) {
        m_name = name;
        m_artists = artists;
        m_album = album;
        m_url = url;
    }

    public String name() {
        return m_name;
    }

    public ArrayList<String> artists() {
        return m_artists;
    }

    public String album() {
        return m_album;
    }

    public String url() {
        return m_url;
    }

    public String largeUrl() {
        return m_large_url;
    }

    public void setLargeUrl(String url) {
        m_large_url = url;
    }

    public void setUrl(String url) {
        m_url = url;
    }

    public void setProviderId(long id)
    {
        provider_id = id;
    }

    public long getProviderId()
    {
        return provider_id;
    }

    @Override
    public int compareTo(Track another) {
        if(another==null||another.name()==null||another.name().isEmpty())
            return 1;
        if(name()==null||name().isEmpty())
            return -1;
        return name().compareToIgnoreCase(another.name());
    }

    private String m_name;
    private ArrayList<String> m_artists;
    private String m_album;
    private String m_url;
    private String m_large_url;
}
