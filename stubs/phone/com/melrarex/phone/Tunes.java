/*
 * Stand-in for a music resolver web service and its audio host (see README): tunes.example, the
 * service the resolver script stubs/resolvers/tunes.js queries.
 *   /search?q=TEXT                       tracks of the catalogue whose artist, album or title holds
 *                                        a word of TEXT, most words first
 *   /resolve?artist=A&album=B&track=T    tracks whose title shares a word with T, same order
 *   /audio/N.mp3                         the Nth catalogue track's audio: silent MP3 frames
 * Both searches answer {"results":[{artist, album, track, url, duration, bitrate, mimetype}]}.
 */
package com.melrarex.phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Tunes {

    public static final String HOST = "tunes.example";
    /** Seconds of audio per track. */
    static final int SECONDS = 10;
    private Tunes() {
    }

    /** The audio URL of the catalogue's index-th track. */
    public static String url(int index) {
        return "http://" + HOST + "/audio/" + index + ".mp3";
    }

    static void register() {
        Server.handle(HOST, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = Server.query(exchange);
        List<String[]> tracks = Catalogue.all("track");
        if (path.startsWith("/audio/") && path.endsWith(".mp3")) {
            int i;
            try {
                i = Integer.parseInt(path.substring(7, path.length() - 4));
            } catch (NumberFormatException e) {
                i = -1;
            }
            if (i < 0 || i >= tracks.size()) {
                Server.reply(exchange, 404, "text/plain", "no such track");
                return;
            }
            ByteArrayOutputStream audio = new ByteArrayOutputStream();
            for (int f = 0; f < SECONDS * 44100 / 1152 + 1; f++)
                audio.write(DeviceContent.SILENT_FRAME);
            Server.reply(exchange, 200, "audio/mpeg", audio.toByteArray());
            return;
        }
        String[] words;
        boolean wholeTrack;
        if (path.equals("/search")) {
            words = words(q.getOrDefault("q", ""));
            wholeTrack = true;
        } else if (path.equals("/resolve")) {
            words = words(q.getOrDefault("track", ""));
            wholeTrack = false;
        } else {
            Server.reply(exchange, 404, "text/plain", "not found");
            return;
        }
        List<int[]> hits = new ArrayList<>(); // score, index
        for (int i = 0; i < tracks.size(); i++) {
            String[] t = tracks.get(i); // artist album title genre playcount
            String text = " " + (wholeTrack ? t[0] + " " + t[1] + " " + t[2] : t[2]).toLowerCase()
                    .replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
            int score = 0;
            for (String w : words)
                if (text.contains(" " + w + " "))
                    score++;
            if (score > 0)
                hits.add(new int[] {score, i});
        }
        hits.sort((a, b) -> b[0] - a[0]);
        StringBuilder body = new StringBuilder("{\"results\":[");
        for (int[] h : hits) {
            String[] t = tracks.get(h[1]);
            if (body.charAt(body.length() - 1) != '[')
                body.append(',');
            body.append("{\"artist\":").append(Json.str(t[0])).append(",\"album\":").append(Json.str(t[1]))
                    .append(",\"track\":").append(Json.str(t[2])).append(",\"url\":").append(Json.str(url(h[1])))
                    .append(",\"duration\":").append(SECONDS).append(",\"bitrate\":128,\"mimetype\":\"audio/mpeg\"}");
        }
        Server.reply(exchange, 200, "application/json", body.append("]}").toString());
    }

    private static String[] words(String text) {
        String[] w = text.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim().split(" ");
        return w.length == 1 && w[0].isEmpty() ? new String[0] : w;
    }
}
