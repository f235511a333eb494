/*
 * Stand-in for YouTube (see README):
 *   gdata.youtube.com/feeds/api/videos?q=&category=&format=&alt=jsonc&v=2   the Data API v2 search
 *       feed that simpleyoutube reads (JSON-C: data.items with id, title, description,
 *       player.default, thumbnail.sqDefault/hqDefault): one music video per catalogue track whose
 *       artist, album or title holds a word of q, most words first
 *   www.youtube.com/get_video_info?video_id=ID   what OpenYouTubePlayerActivity asks: status=ok and
 *       url_encoded_fmt_stream_map listing the video's MPEG-4 stream, or status=fail
 *   www.youtube.com/videoplayback?id=ID          the stream's bytes
 * A video's id is "v" and the catalogue index of its track.
 */
package com.melrarex.phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * On the feed host, anything but the JSON-C videos feed gets status 400, unlike the real Data API,
 * which defaults to Atom when alt is omitted; category, format and paging parameters are ignored,
 * so every matching track is listed at once while startIndex stays 1 and itemsPerPage 25. Each
 * video lasts Tunes.SECONDS, get_video_info offers only the itag 18 stream, videoplayback returns
 * just a 24-byte MP4 header, and the player.default watch pages it advertises get 404 here.
 */
public final class YouTube {

    public static final String FEED_HOST = "gdata.youtube.com";
    public static final String HOST = "www.youtube.com";

    private YouTube() {
    }

    /** The stream URL of a video. */
    public static String streamUrl(String vid) {
        return "http://" + HOST + "/videoplayback?id=" + vid;
    }

    static void register() {
        Server.handle(FEED_HOST, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                feed(exchange);
            }
        });
        Server.handle(HOST, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                video(exchange);
            }
        });
    }

    private static void feed(HttpExchange exchange) throws IOException {
        Map<String, String> q = Server.query(exchange);
        if (!exchange.getRequestURI().getPath().equals("/feeds/api/videos") || !"jsonc".equals(q.get("alt"))) {
            Server.reply(exchange, 400, "text/plain", "only the videos feed, alt=jsonc");
            return;
        }
        String[] words = q.getOrDefault("q", "").toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim().split(" ");
        List<String[]> tracks = Catalogue.all("track");
        List<int[]> hits = new ArrayList<>(); // score, index
        for (int i = 0; i < tracks.size(); i++) {
            String[] t = tracks.get(i);
            String text = " " + (t[0] + " " + t[1] + " " + t[2]).toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
            int score = 0;
            for (String w : words)
                if (!w.isEmpty() && text.contains(" " + w + " "))
                    score++;
            if (score > 0)
                hits.add(new int[] {score, i});
        }
        hits.sort((a, b) -> b[0] - a[0]);
        StringBuilder items = new StringBuilder();
        for (int[] h : hits) {
            String[] t = tracks.get(h[1]);
            String vid = "v" + h[1];
            if (items.length() > 0)
                items.append(',');
            items.append("{\"id\":").append(Json.str(vid))
                    .append(",\"title\":").append(Json.str(t[0] + " - " + t[2] + " (music video)"))
                    .append(",\"description\":").append(Json.str("From the album " + t[1]))
                    .append(",\"category\":\"Music\",\"duration\":").append(Tunes.SECONDS)
                    .append(",\"player\":{\"default\":").append(Json.str("http://" + HOST + "/watch?v=" + vid)).append('}')
                    .append(",\"thumbnail\":{\"sqDefault\":").append(Json.str(Images.url("album", t[0] + " - " + t[1], "small")))
                    .append(",\"hqDefault\":").append(Json.str(Images.url("album", t[0] + " - " + t[1], "large"))).append("}}");
        }
        Server.reply(exchange, 200, "application/json", "{\"apiVersion\":\"2.1\",\"data\":{\"totalItems\":" + hits.size()
                + ",\"startIndex\":1,\"itemsPerPage\":25,\"items\":[" + items + "]}}");
    }

    private static int index(String vid) {
        try {
            int i = vid != null && vid.startsWith("v") ? Integer.parseInt(vid.substring(1)) : -1;
            return i < Catalogue.all("track").size() ? i : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void video(HttpExchange exchange) throws IOException {
        Map<String, String> q = Server.query(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/get_video_info")) {
            String vid = q.get("video_id");
            int i = index(vid);
            if (i < 0) {
                Server.reply(exchange, 200, "application/x-www-form-urlencoded",
                        "status=fail&errorcode=100&reason=" + enc("This video does not exist."));
                return;
            }
            String[] t = Catalogue.all("track").get(i);
            String stream = "itag=18&url=" + enc(streamUrl(vid)) + "&type=" + enc("video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"")
                    + "&quality=medium";
            Server.reply(exchange, 200, "application/x-www-form-urlencoded", "status=ok&video_id=" + vid
                    + "&title=" + enc(t[0] + " - " + t[2]) + "&length_seconds=" + Tunes.SECONDS
                    + "&url_encoded_fmt_stream_map=" + enc(stream));
        } else if (path.equals("/videoplayback") && index(q.get("id")) >= 0) {
            // an MP4 file type box: the player stand-in needs no real frames
            byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'};
            Server.reply(exchange, 200, "video/mp4", ftyp);
        } else {
            Server.reply(exchange, 404, "text/plain", "not found");
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
