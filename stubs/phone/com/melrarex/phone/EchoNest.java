/*
 * Stand-in for the Echo Nest API v4 (developer.echonest.com/api/v4/<method>, JSON; see README), for
 * what jEN asks on SimpleEchonestApi's calls: artist/search (name, results, bucket images or
 * biographies), artist/similar (id: the artists sharing a genre), song/search (artist_id, sorted by
 * song_hotttnesss-desc, bucket tracks) and song/similar (artist, title: the other songs of its
 * genre). It answers from the catalogue's tracks and regional songs (a regional song's genre is its
 * chart's language). Every answer is {"response": {"status": {"version", "code", "message"}, ...}};
 * code 0 is success, and errors come with HTTP 400 as the service sent them.
 */
package com.melrarex.phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves Echo Nest API v4 requests for the catalogue: answer reads the query into a map that keeps
 * every value of a repeated key, requires an api_key, picks the method from the path and wraps the
 * result list in a status envelope, while error replies with HTTP 400 and a status code instead.
 * Each call rebuilds the song list from the catalogue, and the artist and song IDs are hashes of
 * the lowercased names, so an ID changes whenever its name does.
 */
public final class EchoNest {

    public static final String HOST = "developer.echonest.com";
    private static final String PREFIX = "/api/v4/";
    // song fields
    private static final int ARTIST = 0, ALBUM = 1, TITLE = 2, GENRE = 3, PLAYS = 4;

    private EchoNest() {
    }

    static void register() {
        Server.handle(HOST, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> q = params(exchange.getRequestURI().getRawQuery());
        if (one(q, "api_key").isEmpty()) {
            error(exchange, 1, "Invalid key: api_key is missing");
            return;
        }
        // Any results value is used as given, with no limit on its range, and there is no start
        // offset, though the real service pages its results with start.
        int results = number(one(q, "results"), 15);
        Set<String> buckets = new LinkedHashSet<>(q.getOrDefault("bucket", new ArrayList<>()));
        String body;
        // The format parameter is ignored here, so every answer is JSON, whereas the real service
        // could also answer in XML.
        switch (path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "") {
            case "artist/search": {
                String name = one(q, "name").toLowerCase();
                List<String> found = new ArrayList<>();
                for (String a : artists())
                    if (a.equalsIgnoreCase(name))
                        found.add(0, a);
                    else if (!name.isEmpty() && a.toLowerCase().contains(name))
                        found.add(a);
                body = "\"artists\":" + artistList(found, results, buckets);
                break;
            }
            case "artist/similar": {
                String artist = artistById(one(q, "id"));
                if (artist == null) {
                    error(exchange, 5, "The Identifier specified does not exist: " + one(q, "id"));
                    return;
                }
                Set<String> genres = new LinkedHashSet<>();
                for (String[] s : songsWhere(ARTIST, artist))
                    genres.add(s[GENRE]);
                Set<String> similar = new LinkedHashSet<>();
                for (String[] s : byPlays(songs()))
                    if (genres.contains(s[GENRE]) && !s[ARTIST].equals(artist))
                        similar.add(s[ARTIST]);
                body = "\"artists\":" + artistList(new ArrayList<>(similar), results, buckets);
                break;
            }
            case "song/search": {
                String artist = artistById(one(q, "artist_id"));
                // The sort parameter is ignored in this stub: songs always come most played first,
                // whatever order the client asks for, unlike the real service, which honours sort.
                List<String[]> found = artist == null ? new ArrayList<>() : byPlays(songsWhere(ARTIST, artist));
                body = "\"songs\":" + songList(found, results, buckets);
                break;
            }
            case "song/similar": {
                String[] song = null;
                for (String[] s : songsWhere(ARTIST, one(q, "artist")))
                    if (s[TITLE].equalsIgnoreCase(one(q, "title")))
                        song = s;
                List<String[]> similar = new ArrayList<>();
                if (song != null)
                    for (String[] s : byPlays(songsWhere(GENRE, song[GENRE])))
                        if (!(s[ARTIST].equals(song[ARTIST]) && s[TITLE].equals(song[TITLE])))
                            similar.add(s);
                body = "\"songs\":" + songList(similar, results, buckets);
                break;
            }
            default:
                error(exchange, 5, "Invalid method: " + path);
                return;
        }
        Server.reply(exchange, 200, "application/json", "{\"response\":{" + status(0, "Success") + "," + body + "}}");
    }

    /** Every song: a catalogue track, or a regional song whose genre is its language. */
    private static List<String[]> songs() {
        List<String[]> songs = new ArrayList<>();
        for (String[] t : Catalogue.all("track"))
            songs.add(new String[] {t[0], t[1], t[2], t[3], t[4]});
        for (String[] r : Catalogue.all("regional"))
            songs.add(new String[] {r[1], r[2], r[3], "regional " + r[0], r[4]});
        return songs;
    }

    private static List<String[]> songsWhere(int field, String value) {
        List<String[]> found = new ArrayList<>();
        for (String[] s : songs())
            if (s[field].equalsIgnoreCase(value.trim()))
                found.add(s);
        return found;
    }

    private static List<String[]> byPlays(List<String[]> songs) {
        List<String[]> sorted = new ArrayList<>(songs);
        sorted.sort(Comparator.comparingLong((String[] s) -> Long.parseLong(s[PLAYS])).reversed());
        return sorted;
    }

    private static Set<String> artists() {
        Set<String> names = new LinkedHashSet<>();
        for (String[] s : songs())
            names.add(s[ARTIST]);
        return names;
    }

    private static String id(String prefix, String name) {
        return prefix + String.format("%016X", (long) name.toLowerCase().hashCode() & 0xffffffffL);
    }

    private static String artistById(String id) {
        for (String a : artists())
            if (id("AR", a).equals(id))
                return a;
        return null;
    }

    private static String artistList(List<String> names, int results, Set<String> buckets) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < names.size() && i < results; i++) {
            String a = names.get(i);
            b.append(i == 0 ? "" : ",").append("{\"id\":").append(Json.str(id("AR", a)))
                    .append(",\"name\":").append(Json.str(a));
            if (buckets.contains("images"))
                b.append(",\"images\":[{\"url\":").append(Json.str(Images.url("artist", a, "extralarge")))
                        .append(",\"license\":{\"type\":\"cc-by-sa\",\"attribution\":\"pictures.example\"}}]");
            if (buckets.contains("biographies"))
                b.append(",\"biographies\":[{\"text\":").append(Json.str(biography(a)))
                        .append(",\"site\":\"pictures.example\",\"url\":")
                        .append(Json.str("http://pictures.example/bio/" + a.replace(' ', '+')))
                        .append(",\"license\":{\"type\":\"cc-by-sa\"}}]");
            b.append('}');
        }
        return b.append(']').toString();
    }

    /** A biography made from the catalogue: the artist's genres, albums and most played song. */
    private static String biography(String artist) {
        List<String[]> songs = byPlays(songsWhere(ARTIST, artist));
        Set<String> genres = new LinkedHashSet<>(), albums = new LinkedHashSet<>();
        for (String[] s : songs) {
            genres.add(s[GENRE]);
            albums.add(s[ALBUM]);
        }
        return artist + " plays " + String.join(", ", genres) + ". Albums: " + String.join(", ", albums)
                + ". Best known for \"" + songs.get(0)[TITLE] + "\".";
    }

    private static String songList(List<String[]> songs, int results, Set<String> buckets) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < songs.size() && i < results; i++) {
            String[] s = songs.get(i);
            String cover = Images.url("album", s[ARTIST] + " - " + s[ALBUM], "medium");
            b.append(i == 0 ? "" : ",").append("{\"id\":").append(Json.str(id("SO", s[ARTIST] + "/" + s[TITLE])))
                    .append(",\"title\":").append(Json.str(s[TITLE]))
                    .append(",\"artist_name\":").append(Json.str(s[ARTIST]))
                    .append(",\"artist_id\":").append(Json.str(id("AR", s[ARTIST])))
                    .append(",\"release_image\":").append(Json.str(cover));
            if (buckets.contains("tracks"))
                b.append(",\"tracks\":[{\"catalog\":\"7digital-US\",\"foreign_id\":")
                        .append(Json.str("7digital-US:track:" + (i + 1))).append(",\"release_image\":")
                        .append(Json.str(cover)).append('}').append(']');
            b.append('}');
        }
        return b.append(']').toString();
    }

    private static String status(int code, String message) {
        return "\"status\":{\"version\":\"4.2\",\"code\":" + code + ",\"message\":" + Json.str(message) + "}";
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        Server.reply(exchange, 400, "application/json", "{\"response\":{" + status(code, message) + "}}");
    }

    /** The query parameters, each with every value it was given (bucket may repeat). */
    private static Map<String, List<String>> params(String raw) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty())
                    continue;
                params.computeIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), k -> new ArrayList<>())
                        .add(decode(eq < 0 ? "" : pair.substring(eq + 1)));
            }
        return params;
    }

    private static String one(Map<String, List<String>> q, String key) {
        List<String> values = q.get(key);
        return values == null ? "" : values.get(values.size() - 1);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int number(String s, int otherwise) {
        try {
            return s.isEmpty() ? otherwise : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
