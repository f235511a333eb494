/*
 * Fetches one YouTube feed and turns it into a VideoFeed. executeGetVideoFeed opens the built URL
 * with ten-second connect and read timeouts, rejects any status other than 200 and passes the body
 * to parse. parse copies each entry of data.items into a Video, in reply order. Network and JSON
 * failures both reach the caller as IOException.
 */
package com.melrarex.music.simpleyoutube;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.melrarex.utils.LavaUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A blocking client of the YouTube Data API v2 in its JSON-C form (alt=jsonc): the reply's
 * data.items become Videos.
 */
public class YouTubeClient {

    private static final int TIMEOUT_MS = 10000;

    public YouTubeClient() {
    }

    public VideoFeed executeGetVideoFeed(YouTubeUrl url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url.build()).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        try {
            // Any status other than 200, including other 2xx codes, throws before the body is
            // read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("YouTube feed: HTTP " + conn.getResponseCode());
            return parse(LavaUtils.readStream(conn.getInputStream()));
        } finally {
            conn.disconnect();
        }
    }

    static VideoFeed parse(String json) throws IOException {
        VideoFeed feed = new VideoFeed();
        try {
            // A reply without a data object throws here and becomes an IOException; data without
            // items gives an empty feed.
            JSONObject data = new JSONObject(json).getJSONObject("data");
            JSONArray items = data.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                // An entry that is not an object throws and fails the whole feed instead of being
                // skipped.
                JSONObject o = items.getJSONObject(i);
                Video v = new Video();
                // The null defaults leave missing fields null, not empty.
                v.id = o.optString("id", null);
                v.title = o.optString("title", null);
                v.description = o.optString("description", null);
                JSONObject player = o.optJSONObject("player");
                if (player != null) {
                    v.player = new Player();
                    v.player.defaultUrl = player.optString("default", null);
                }
                JSONObject thumb = o.optJSONObject("thumbnail");
                if (thumb != null) {
                    v.thumbnail = new Thumbnail();
                    v.thumbnail.sqDefault = thumb.optString("sqDefault", null);
                    v.thumbnail.hqDefault = thumb.optString("hqDefault", null);
                }
                feed.items.add(v);
            }
        } catch (JSONException e) {
            throw new IOException("YouTube feed: " + e.getMessage(), e);
        }
        return feed;
    }
}
