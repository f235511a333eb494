/*
 * Stand-in for the Google Custom Search JSON API's image search (see README):
 * www.googleapis.com/customsearch/v1?key=&cx=&q=&searchType=image, which GoogleImageSearch calls.
 * It searches the catalogue: each album (its artist, name and track titles) and each artist
 * scores one point per query word it holds; results with a point, best first, are pictures of the
 * image stand-in (Images) at the large size. No result means no "items", as the API answers.
 */
package com.melrarex.phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ImageSearch {

    public static final String HOST = "www.googleapis.com";

    private ImageSearch() {
    }

    static void register() {
        Server.handle(HOST, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                search(exchange);
            }
        });
    }

    private static void search(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/customsearch/v1")) {
            Server.reply(exchange, 404, "text/plain", "not found");
            return;
        }
        Map<String, String> q = Server.query(exchange);
        String query = q.getOrDefault("q", "").trim();
        if (q.getOrDefault("key", "").isEmpty() || q.getOrDefault("cx", "").isEmpty() || query.isEmpty()) {
            Server.reply(exchange, 400, "application/json",
                    "{\"error\":{\"code\":400,\"message\":\"key, cx and q are required\"}}");
            return;
        }
        String[] words = query.toLowerCase().split("\\s+");

        // the text each picture is found by: an album's artist, name and titles; an artist's name
        Map<String, String> albums = new LinkedHashMap<>();
        Map<String, String> artists = new LinkedHashMap<>();
        for (String[] t : Catalogue.all("track")) {
            String album = t[0] + " - " + t[1];
            albums.put(album, albums.getOrDefault(album, t[0] + " " + t[1]) + " " + t[2]);
            artists.put(t[0], t[0]);
        }
        List<String[]> hits = new ArrayList<>(); // score, kind, name
        score(hits, "album", albums, words);
        score(hits, "artist", artists, words);
        hits.sort((a, b) -> Integer.parseInt(b[0]) - Integer.parseInt(a[0]));

        StringBuilder items = new StringBuilder();
        for (String[] h : hits) {
            if (items.length() > 0)
                items.append(',');
            String link = Images.url(h[1], h[2], "large");
            items.append("{\"kind\":\"customsearch#result\",\"title\":").append(Json.str(h[2]))
                    .append(",\"link\":").append(Json.str(link))
                    .append(",\"mime\":\"image/png\",\"image\":{\"height\":300,\"width\":300,\"thumbnailLink\":")
                    .append(Json.str(Images.url(h[1], h[2], "small"))).append("}}");
        }
        String body = "{\"kind\":\"customsearch#search\",\"searchInformation\":{\"totalResults\":\"" + hits.size()
                + "\"}" + (hits.isEmpty() ? "" : ",\"items\":[" + items + "]") + "}";
        Server.reply(exchange, 200, "application/json", body);
    }

    private static void score(List<String[]> hits, String kind, Map<String, String> texts, String[] words) {
        for (Map.Entry<String, String> e : texts.entrySet()) {
            String text = " " + e.getValue().toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
            int score = 0;
            for (String w : words)
                if (!w.isEmpty() && text.contains(" " + w + " "))
                    score++;
            if (score > 0)
                hits.add(new String[] {String.valueOf(score), kind, e.getKey()});
        }
    }
}
