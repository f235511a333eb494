/*
 * Collects station fields as parallel lists. Each setter appends rather than replaces, so index i
 * stays aligned across the lists only if every station gets exactly one call per field, in the
 * same order. The getters return the live lists themselves, so any change a caller makes shows up
 * here too.
 */
package com.melrarex.music;

import java.util.ArrayList;

/**
 * SHOUTcast directory entries as parallel lists: entry i of every list describes station i. A
 * genre list fills the names only.
 */
public class SitesList {

    private ArrayList<String> name = new ArrayList<String>();
    private ArrayList<String> id = new ArrayList<String>();
    /**
     * Filled through setGenre; this class has no getter for it.
     */
    private ArrayList<String> genre = new ArrayList<String>();
    private ArrayList<String> type = new ArrayList<String>();
    private ArrayList<String> bitrate = new ArrayList<String>();
    private ArrayList<String> listeners = new ArrayList<String>();
    private ArrayList<String> recentlyPlayed = new ArrayList<String>();

    public ArrayList<String> getName() {
        return name;
    }

    public void setName(String name) {
        // Appends. Skipping a field for one station shifts every later entry of that list against
        // the others.
        this.name.add(name);
    }

    public ArrayList<String> getId() {
        return id;
    }

    public void setId(String id) {
        this.id.add(id);
    }

    public void setGenre(String genre) {
        this.genre.add(genre);
    }

    public ArrayList<String> getType() {
        return type;
    }

    public void setType(String type) {
        this.type.add(type);
    }

    public ArrayList<String> getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate.add(bitrate);
    }

    public ArrayList<String> getListeners() {
        return listeners;
    }

    public void setListeners(String listeners) {
        this.listeners.add(listeners);
    }

    public ArrayList<String> getRecentlyPlayed() {
        return recentlyPlayed;
    }

    public void setRecentlyPlayed(String recentlyPlayed) {
        this.recentlyPlayed.add(recentlyPlayed);
    }
}
