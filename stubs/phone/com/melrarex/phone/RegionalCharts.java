/*
 * Stand-in for the regional charts service that RegionalContent reads (see README):
 * charts.example/?q=charts&lang=<code> answers {"songlist": [{title, album_name, artist_name,
 * album_art_small, album_art_big, artist_picture_small, artist_picture_big}, ...]}, most played
 * first. "en" charts the catalogue's tracks; another language charts the catalogue's regional
 * records of that language; a language with none gives an empty list. Pictures are URLs of the
 * image stand-in (Images).
 */
package com.melrarex.phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class RegionalCharts {

    public static final String HOST = "charts.example";

    private RegionalCharts() {
    }

    static void register() {
        Server.handle(HOST, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> q = Server.query(exchange);
                if (!"charts".equals(q.get("q")) || q.getOrDefault("lang", "").isEmpty()) {
                    Server.reply(exchange, 400, "text/plain", "q=charts and lang are needed");
                    return;
                }
                Server.reply(exchange, 200, "application/json", songList(chart(q.get("lang"))));
            }
        });
    }

    /** The chart's songs as {artist, album, title, playcount}, most played first. */
    static List<String[]> chart(String lang) {
        List<String[]> songs = new ArrayList<>();
        if (lang.equalsIgnoreCase("en")) {
            for (String[] t : Catalogue.all("track"))
                songs.add(new String[] {t[0], t[1], t[2], t[4]});
        } else {
            for (String[] r : Catalogue.all("regional"))
                if (r[0].equalsIgnoreCase(lang))
                    songs.add(new String[] {r[1], r[2], r[3], r[4]});
        }
        songs.sort(Comparator.comparingLong((String[] s) -> Long.parseLong(s[3])).reversed());
        return songs;
    }

    private static String songList(List<String[]> songs) {
        StringBuilder b = new StringBuilder();
        for (String[] s : songs) {
            String album = s[0] + " - " + s[1];
            b.append(b.length() == 0 ? "" : ",").append("{\"title\":").append(Json.str(s[2]))
                    .append(",\"album_name\":").append(Json.str(s[1]))
                    .append(",\"artist_name\":").append(Json.str(s[0]))
                    .append(",\"album_art_small\":").append(Json.str(Images.url("album", album, "medium")))
                    .append(",\"album_art_big\":").append(Json.str(Images.url("album", album, "extralarge")))
                    .append(",\"artist_picture_small\":").append(Json.str(Images.url("artist", s[0], "medium")))
                    .append(",\"artist_picture_big\":").append(Json.str(Images.url("artist", s[0], "extralarge")))
                    .append('}');
        }
        return "{\"songlist\":[" + b + "]}";
    }
}
