/*
 * Downloads a chart for a language code and turns its "songlist" JSON array into Track objects,
 * one per song, each with a single artist, album, small cover URL and large cover URL. Returns
 * null when there is no context, when the download gives null or empty text, or when any expected
 * key is missing or malformed; an empty songlist gives an empty list.
 */
package com.melrarex.music;

import android.content.Context;

import com.melrarex.music.fd.Track;
import com.melrarex.utils.LavaUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to lookup region-specific music charts
 */

public class RegionalContent {

    private static final String TAG = "RegionalContent";
    /**
     * The language code is appended as-is to form the request URL.
     */
    private static final String baseUrl = "http://charts.example/?q=charts&lang=";
    private Context mContext = null;

    public RegionalContent(Context context) {
        mContext = context;
    }

    public ArrayList<Track> getRegionalCharts(String langCode) {

        // Stays null on every early exit, so callers must handle null as well as an empty list.
        ArrayList<Track> tracks = null;

        if (mContext == null) {
            return tracks;
        }

        String urlString = baseUrl + langCode;
        String response = LavaUtils.downloadFileFromInternet(urlString);
        if (response == null || response.isEmpty()) {
            return tracks;
        }

        try {

            JSONObject json = new JSONObject(response);
            JSONArray chartList = json.getJSONArray("songlist");
            // Created only after "songlist" parses, so a response without it yields null rather
            // than an empty list.
            tracks = new ArrayList<Track>();

            for (int i = 0; i < chartList.length(); i++) {

                JSONObject song = chartList.getJSONObject(i);
                String title = song.getString("title");
                String album = song.getString("album_name");

                String artist = song.getString("artist_name");
                String artistCoverUrl = song.getString("album_art_small");
                String artistCoverBigUrl = song.getString("album_art_big");

                // read but unused; a missing key still fails the whole chart
                String artistPicUrl = song.getString("artist_picture_small");
                String artistPicBigUrl = song.getString("artist_picture_big");

                ArrayList<String> artists = new ArrayList<String>(1);
                artists.add(artist);
                // Track takes a list of artists, and each chart entry supplies exactly one.
                Track track = new Track(title, artists, album, artistCoverUrl);
                track.setLargeUrl(artistCoverBigUrl);
                tracks.add(track);
            }
            return tracks;
        } catch (JSONException e) {

            e.printStackTrace();
            // Any parse error discards the tracks already built and returns null.
            return null;
        }

    }
}
