package com.melrarex.music.simplelastfmapi;

import android.content.Context;

import com.melrarex.music.fd.Album;
import com.melrarex.music.fd.Artist;
import com.melrarex.music.fd.Track;

import fm.last.api.MD5;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A blocking client of the Last.fm web service API 2.0 (JSON). Every call does network I/O, so
 * call it off the UI thread, and call finish() when done.
 */
public class SimpleLastFmAPI {

    private static final String TAG = "SimpleLastFmAPI";
    private static final String BASE_URL = "http://ws.audioscrobbler.com/2.0/";
    private static final String API_KEY = "8d9c4b7e1f2a3b5c6d7e8f9a0b1c2d3e";
    private static final int TIMEOUT_MS = 15000;
    /** Last.fm error code for an unknown artist, album or track. */
    private static final int ERROR_NOT_FOUND = 6;

    /** Track list images: the small one for rows, the large one for covers. */
    private static final String SMALL_IMAGE = "medium";
    private static final String LARGE_IMAGE = "extralarge";

    private Context mContext;
    private volatile HttpURLConnection mConnection = null;
    private volatile boolean mFinished = false;

    public SimpleLastFmAPI(Context context) {
        mContext = context;
    }

    /** Ends the client: a request in progress is cut off and later requests fail. */
    public void finish() {
        mFinished = true;
        HttpURLConnection con = mConnection;
        if (con != null)
            con.disconnect();
        mContext = null;
    }

    /** The lower-case hex MD5 of s, as Last.fm authentication uses it. */
    public static String getMd5(String s) {
        return MD5.getInstance().hash(s);
    }

    /** album.search: albums whose name matches, at most limit of them; empty when none. */
    public ArrayList<Album> searchForAlbum(String album, String limit) throws IOException {
        ArrayList<Album> albums = new ArrayList<Album>();
        JSONObject json = call("album.search", "album", album, "limit", limit);
        JSONObject results = json == null ? null : json.optJSONObject("results");
        JSONObject matches = results == null ? null : results.optJSONObject("albummatches");
        JSONArray list = list(matches, "album");
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.optJSONObject(i);
            if (a == null)
                continue;
            String art = image(a.optJSONArray("image"), LARGE_IMAGE);
            if (art == null)
                art = largestImage(a.optJSONArray("image"));
            albums.add(Album.get(Artist.get(artistName(a), null, false), a.optString("name", ""), art));
        }
        return albums;
    }

    /** track.getSimilar: tracks like the given one; empty when Last.fm knows none. */
    public ArrayList<Track> getSimilarTracks(String track, String artist) throws IOException {
        JSONObject json = call("track.getSimilar", "track", track, "artist", artist);
        return tracks(json == null ? null : json.optJSONObject("similartracks"));
    }

    /** artist.getTopTracks: the artist's most played tracks; empty when unknown. */
    public ArrayList<Track> getTopTracks(String artist) throws IOException {
        JSONObject json = call("artist.getTopTracks", "artist", artist);
        return tracks(json == null ? null : json.optJSONObject("toptracks"));
    }

    /** chart.getTopTracks: the most played tracks on Last.fm, in chart order. */
    public ArrayList<Track> getChartsTopTracks() throws IOException {
        JSONObject json = call("chart.getTopTracks");
        return tracks(json == null ? null : json.optJSONObject("tracks"));
    }

    /**
     * artist.getInfo: the URL of the artist's picture in the given size (small, medium, large,
     * extralarge, mega), or null when there is none.
     */
    public String getArtistPicture(String artist, String size) throws IOException {
        JSONObject json = call("artist.getInfo", "artist", artist);
        JSONObject a = json == null ? null : json.optJSONObject("artist");
        return a == null ? null : image(a.optJSONArray("image"), size);
    }

    /** track.getInfo: the title of the track's album, or null when unknown or on any failure. */
    public String getAlbumNameFromTrack(String artist, String track) {
        JSONObject album = trackAlbum(artist, track);
        if (album == null)
            return null;
        String title = album.optString("title", "");
        return title.isEmpty() ? null : title;
    }

    /**
     * track.getInfo: the URL of the cover of the track's album in the given size, or null when
     * unknown or on any failure.
     */
    public String getAlbumCoverFromTrack(String artist, String track, String size) {
        JSONObject album = trackAlbum(artist, track);
        return album == null ? null : image(album.optJSONArray("image"), size);
    }

    private JSONObject trackAlbum(String artist, String track) {
        try {
            JSONObject json = call("track.getInfo", "artist", artist, "track", track);
            JSONObject t = json == null ? null : json.optJSONObject("track");
            return t == null ? null : t.optJSONObject("album");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Tracks of a list answer ({"track": [...]}), shaped as the charts use them. */
    private static ArrayList<Track> tracks(JSONObject parent) {
        ArrayList<Track> tracks = new ArrayList<Track>();
        JSONArray list = list(parent, "track");
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.optJSONObject(i);
            if (t == null)
                continue;
            ArrayList<String> artists = new ArrayList<String>(1);
            artists.add(artistName(t));
            JSONArray images = t.optJSONArray("image");
            JSONObject album = t.optJSONObject("album");
            Track track = new Track(t.optString("name", ""), artists,
                    album == null ? "" : album.optString("title", ""), image(images, SMALL_IMAGE));
            track.setLargeUrl(image(images, LARGE_IMAGE));
            tracks.add(track);
        }
        return tracks;
    }

    /** The artist of an item: an object with a name in track lists, a plain string in searches. */
    private static String artistName(JSONObject item) {
        JSONObject artist = item.optJSONObject("artist");
        if (artist != null)
            return artist.optString("name", "");
        return item.optString("artist", "");
    }

    /** Last.fm gives a single item as an object and several as an array; this always gives an array. */
    private static JSONArray list(JSONObject parent, String key) {
        if (parent == null)
            return new JSONArray();
        JSONArray array = parent.optJSONArray(key);
        if (array != null)
            return array;
        JSONArray one = new JSONArray();
        JSONObject item = parent.optJSONObject(key);
        if (item != null)
            one.put(item);
        return one;
    }

    /** The URL of the image of the given size, or null when absent or empty. */
    private static String image(JSONArray images, String size) {
        if (images == null)
            return null;
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            if (image != null && size.equals(image.optString("size"))) {
                String url = image.optString("#text", "");
                return url.isEmpty() ? null : url;
            }
        }
        return null;
    }

    /** The URL of the last (largest) non-empty image, or null. */
    private static String largestImage(JSONArray images) {
        String url = null;
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            if (image != null && !image.optString("#text", "").isEmpty())
                url = image.optString("#text");
        }
        return url;
    }

    /**
     * Calls one method with the given name/value parameter pairs. Returns null when Last.fm
     * answers "not found"; throws IOException on any other error, network or service.
     */
    private JSONObject call(String method, String... params) throws IOException {
        if (mFinished)
            throw new IOException(TAG + " is finished");
        StringBuilder url = new StringBuilder(BASE_URL);
        url.append("?method=").append(method);
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null)
                url.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
        }
        url.append("&api_key=").append(API_KEY).append("&format=json");

        HttpURLConnection con = (HttpURLConnection) new URL(url.toString()).openConnection();
        mConnection = con;
        String body;
        try {
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            int status = con.getResponseCode();
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            if (in == null)
                throw new IOException(method + ": HTTP " + status);
            body = read(in);
        } finally {
            con.disconnect();
            mConnection = null;
        }

        try {
            JSONObject json = new JSONObject(body);
            if (json.has("error")) {
                if (json.optInt("error") == ERROR_NOT_FOUND)
                    return null;
                throw new IOException(method + ": Last.fm error " + json.optInt("error") + ": "
                        + json.optString("message"));
            }
            return json;
        } catch (JSONException e) {
            throw new IOException(method + ": not JSON: " + e.getMessage());
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
