package com.melrarex.music.simplelastfmapi;

import android.content.Context;
import android.net.Uri;

import com.melrarex.music.fd.Album;
import com.melrarex.music.fd.Artist;
import com.melrarex.music.fd.Track;
import com.melrarex.utils.LavaUtils;

import fm.last.api.MD5;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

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
    private static final String API_KEY = "YOUR_LASTFM_API_KEY";
    private static final String API_SECRET = "YOUR_LASTFM_API_SECRET";
    /** Last.fm error code for a refused login. */
    private static final int ERROR_AUTHENTICATION = 4;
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
     * Logs in with the user's name and auth token (md5(name + md5(password))): the session key,
     * or null when Last.fm refuses the login.
     */
    public String getMobileSession(String username, String authToken) throws IOException {
        try {
            JSONObject json = call(true, "auth.getMobileSession", "username", username, "authToken", authToken);
            return json == null ? null : json.getJSONObject("session").getString("key");
        } catch (LastFmError e) {
            if (e.code == ERROR_AUTHENTICATION)
                return null;
            throw e;
        } catch (JSONException e) {
            throw new IOException("auth.getMobileSession: " + e.getMessage());
        }
    }

    /** Scrobbles one played track (timestamp: when it started, in seconds); true if Last.fm accepted it. */
    public boolean scrobble(String sessionKey, String artist, String track, String album, long timestamp)
            throws IOException {
        JSONObject json = call(true, "track.scrobble", "artist", artist, "track", track, "album", album,
                "timestamp", Long.toString(timestamp), "sk", sessionKey);
        JSONObject scrobbles = json == null ? null : json.optJSONObject("scrobbles");
        JSONObject attr = scrobbles == null ? null : scrobbles.optJSONObject("@attr");
        return attr != null && attr.optInt("accepted") > 0;
    }

    /** An error answer of Last.fm. */
    private static class LastFmError extends IOException {
        final int code;

        LastFmError(String method, int code, String message) {
            super(method + ": Last.fm error " + code + ": " + message);
            this.code = code;
        }
    }

    private JSONObject call(String method, String... params) throws IOException {
        return call(false, method, params);
    }

    /**
     * Calls one method with the given name/value parameter pairs; a signed call (write methods)
     * goes by POST with api_sig. Returns null when Last.fm
     * answers "not found"; throws IOException on any other error, network or service.
     */
    private JSONObject call(boolean signed, String method, String... params) throws IOException {
        if (mFinished)
            throw new IOException(TAG + " is finished");
        Map<String, String> sorted = new TreeMap<String, String>();
        sorted.put("method", method);
        sorted.put("api_key", API_KEY);
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null)
                sorted.put(params[i], params[i + 1]);
        }
        StringBuilder query = new StringBuilder();
        StringBuilder signature = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(Uri.encode(e.getValue()));
            signature.append(e.getKey()).append(e.getValue());
        }
        if (signed)
            query.append("&api_sig=").append(getMd5(signature + API_SECRET));
        query.append("&format=json");

        HttpURLConnection con = (HttpURLConnection) new URL(signed ? BASE_URL : BASE_URL + "?" + query)
                .openConnection();
        mConnection = con;
        String body;
        try {
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            if (signed) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.getOutputStream().write(query.toString().getBytes("UTF-8"));
            }
            int status = con.getResponseCode();
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            if (in == null)
                throw new IOException(method + ": HTTP " + status);
            body = LavaUtils.readStream(in);
        } finally {
            con.disconnect();
            mConnection = null;
        }

        try {
            JSONObject json = new JSONObject(body);
            if (json.has("error")) {
                if (json.optInt("error") == ERROR_NOT_FOUND)
                    return null;
                throw new LastFmError(method, json.optInt("error"), json.optString("message"));
            }
            return json;
        } catch (JSONException e) {
            throw new IOException(method + ": not JSON: " + e.getMessage());
        }
    }
}
