package com.melrarex.music.simpleyoutube;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A URL of the YouTube Data API v2 (JSON-C): the feed and its query parameters.
 */
public class YouTubeUrl {

    public static final String ROOT_URL = "http://gdata.youtube.com/feeds/api";

    /** Media formats of the videos wanted ("1,6": mobile RTSP/H.263 and MPEG-4). */
    public String format;

    private final String feed;
    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    private YouTubeUrl(String feed) {
        this.feed = feed;
        params.put("alt", "jsonc");
        params.put("v", "2");
    }

    public static YouTubeUrl forVideosFeed() {
        return new YouTubeUrl(ROOT_URL + "/videos");
    }

    public void set(String name, Object value) {
        params.put(name, value);
    }

    public String build() {
        Uri.Builder b = Uri.parse(feed).buildUpon();
        for (Map.Entry<String, Object> e : params.entrySet())
            if (e.getValue() != null)
                b.appendQueryParameter(e.getKey(), e.getValue().toString());
        if (format != null)
            b.appendQueryParameter("format", format);
        return b.build().toString();
    }
}
