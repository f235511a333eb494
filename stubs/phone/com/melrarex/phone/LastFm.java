/*
 * Stand-in for the Last.fm web service API 2.0 (ws.audioscrobbler.com/2.0/?method=...&format=json;
 * see README), for the calls SimpleLastFmAPI makes: chart.getTopTracks, artist.getTopTracks,
 * track.getSimilar, album.search, artist.getInfo and track.getInfo, and the signed (POST) calls of
 * the service: auth.getMobileSession, checked against the catalogue's users, and track.scrobble,
 * whose scrobbles are kept and listed by user.getRecentTracks. It answers from the
 * catalogue's tracks: charts sort by playcount, similar tracks are the other tracks of the same
 * genre, searches filter by name. Pictures are URLs of the image stand-in (Images). Errors come as
 * Last.fm sends them: {"error": code, "message": text}.
 */
package com.melrarex.phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LastFm {

    public static final String HOST = "ws.audioscrobbler.com";

    // catalogue track fields
    private static final int ARTIST = 0, ALBUM = 1, TITLE = 2, GENRE = 3, PLAYCOUNT = 4;

    private static final Map<String, String> sessions = new java.util.concurrent.ConcurrentHashMap<>();
    private static final List<String[]> scrobbles = new java.util.concurrent.CopyOnWriteArrayList<>();

    private LastFm() {
    }

    /** The scrobbles received so far: user, artist, track, album, timestamp. */
    public static List<String[]> scrobbles() {
        return scrobbles;
    }

    private static String md5(String s) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new java.math.BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void register() {
        Server.handle(HOST, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    private static void answer(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().startsWith("/2.0")) {
            Server.reply(exchange, 404, "text/plain", "not found");
            return;
        }
        Map<String, String> q = Server.query(exchange);
        if ("POST".equals(exchange.getRequestMethod()))
            q.putAll(Server.form(exchange));
        if (q.getOrDefault("api_key", "").isEmpty()) {
            error(exchange, 403, 10, "Invalid API key - You must be granted a valid key by last.fm");
            return;
        }
        String method = q.getOrDefault("method", "").toLowerCase();
        String body;
        switch (method) {
            case "chart.gettoptracks":
                body = "{\"tracks\":" + trackList(byPlaycount(Catalogue.all("track")), q) + "}";
                break;
            case "artist.gettoptracks": {
                List<String[]> tracks = tracksWhere(ARTIST, q.get("artist"), null, null);
                if (tracks.isEmpty()) {
                    error(exchange, 400, 6, "The artist you supplied could not be found");
                    return;
                }
                body = "{\"toptracks\":" + trackList(byPlaycount(tracks), q) + "}";
                break;
            }
            case "track.getsimilar": {
                List<String[]> found = tracksWhere(ARTIST, q.get("artist"), TITLE, q.get("track"));
                if (found.isEmpty()) {
                    error(exchange, 400, 6, "Track not found");
                    return;
                }
                String[] track = found.get(0);
                List<String[]> similar = new ArrayList<>();
                for (String[] t : tracksWhere(GENRE, track[GENRE], null, null))
                    if (!(t[ARTIST].equals(track[ARTIST]) && t[TITLE].equals(track[TITLE])))
                        similar.add(t);
                body = "{\"similartracks\":" + trackList(byPlaycount(similar), q) + "}";
                break;
            }
            case "album.search":
                body = albumSearch(q);
                break;
            case "artist.getinfo": {
                List<String[]> tracks = tracksWhere(ARTIST, q.get("artist"), null, null);
                if (tracks.isEmpty()) {
                    error(exchange, 400, 6, "The artist you supplied could not be found");
                    return;
                }
                String artist = tracks.get(0)[ARTIST];
                body = "{\"artist\":{\"name\":" + Json.str(artist) + ",\"url\":" + Json.str(pageUrl(artist))
                        + ",\"image\":" + Json.images("artist", artist) + "}}";
                break;
            }
            case "track.getinfo": {
                List<String[]> found = tracksWhere(ARTIST, q.get("artist"), TITLE, q.get("track"));
                if (found.isEmpty()) {
                    error(exchange, 400, 6, "Track not found");
                    return;
                }
                String[] t = found.get(0);
                body = "{\"track\":{\"name\":" + Json.str(t[TITLE]) + ",\"playcount\":" + Json.str(t[PLAYCOUNT])
                        + ",\"artist\":{\"name\":" + Json.str(t[ARTIST]) + ",\"url\":" + Json.str(pageUrl(t[ARTIST]))
                        + "},\"album\":{\"artist\":" + Json.str(t[ARTIST]) + ",\"title\":" + Json.str(t[ALBUM])
                        + ",\"url\":" + Json.str(pageUrl(t[ARTIST] + "/" + t[ALBUM]))
                        + ",\"image\":" + Json.images("album", albumKey(t)) + "}}}";
                break;
            }
            case "auth.getmobilesession": {
                if (!q.containsKey("api_sig")) {
                    error(exchange, 403, 13, "Invalid method signature supplied");
                    return;
                }
                String user = null;
                for (String[] u : Catalogue.all("user"))
                    if (u[0].equalsIgnoreCase(q.getOrDefault("username", ""))
                            && md5(u[0] + md5(u[1])).equals(q.get("authToken")))
                        user = u[0];
                if (user == null) {
                    error(exchange, 403, 4, "Authentication Failed - You do not have permissions to access the service");
                    return;
                }
                String key = md5(user + System.nanoTime());
                sessions.put(key, user);
                body = "{\"session\":{\"name\":" + Json.str(user) + ",\"key\":" + Json.str(key) + ",\"subscriber\":0}}";
                break;
            }
            case "track.scrobble": {
                String user = sessions.get(q.getOrDefault("sk", ""));
                if (user == null || !q.containsKey("api_sig")) {
                    error(exchange, 403, 9, "Invalid session key - Please re-authenticate");
                    return;
                }
                String[] scrobble = { user, q.getOrDefault("artist", ""), q.getOrDefault("track", ""),
                        q.getOrDefault("album", ""), q.getOrDefault("timestamp", "") };
                scrobbles.add(scrobble);
                body = "{\"scrobbles\":{\"scrobble\":{\"artist\":{\"#text\":" + Json.str(scrobble[1])
                        + "},\"track\":{\"#text\":" + Json.str(scrobble[2]) + "},\"timestamp\":" + Json.str(scrobble[4])
                        + "},\"@attr\":{\"accepted\":1,\"ignored\":0}}}";
                break;
            }
            case "user.getrecenttracks": {
                StringBuilder list = new StringBuilder();
                for (String[] sc : scrobbles())
                    if (sc[0].equalsIgnoreCase(q.getOrDefault("user", "")))
                        list.insert(0, (list.length() == 0 ? "" : ",")).insert(0, "{\"artist\":{\"#text\":" + Json.str(sc[1])
                                + "},\"name\":" + Json.str(sc[2]) + ",\"album\":{\"#text\":" + Json.str(sc[3])
                                + "},\"date\":{\"uts\":" + Json.str(sc[4]) + "}}");
                body = "{\"recenttracks\":{\"track\":[" + list + "]}}";
                break;
            }
            default:
                error(exchange, 400, 3, "Invalid Method - No method with that name in this package");
                return;
        }
        Server.reply(exchange, 200, "application/json", body);
    }

    /** album.search: distinct albums whose name holds the query, ignoring case, up to limit. */
    private static String albumSearch(Map<String, String> q) {
        String album = q.getOrDefault("album", "").toLowerCase();
        Map<String, String[]> albums = new LinkedHashMap<>();
        for (String[] t : Catalogue.all("track"))
            if (!album.isEmpty() && t[ALBUM].toLowerCase().contains(album))
                albums.putIfAbsent(albumKey(t), t);
        int limit = number(q.get("limit"), 30);
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (String[] t : albums.values()) {
            if (n++ >= limit)
                break;
            if (b.length() > 0)
                b.append(',');
            b.append("{\"name\":").append(Json.str(t[ALBUM])).append(",\"artist\":").append(Json.str(t[ARTIST]))
                    .append(",\"url\":").append(Json.str(pageUrl(t[ARTIST] + "/" + t[ALBUM])))
                    .append(",\"image\":").append(Json.images("album", albumKey(t))).append('}');
        }
        return "{\"results\":{\"opensearch:totalResults\":\"" + albums.size() + "\",\"albummatches\":{\"album\":["
                + b + "]},\"@attr\":{\"for\":" + Json.str(q.getOrDefault("album", "")) + "}}}";
    }

    /** {"track": [...], "@attr": {...}} for one page of tracks (page and limit as Last.fm takes them). */
    private static String trackList(List<String[]> tracks, Map<String, String> q) {
        int limit = Math.max(1, number(q.get("limit"), 50));
        int page = Math.max(1, number(q.get("page"), 1));
        StringBuilder b = new StringBuilder();
        for (int i = (page - 1) * limit; i < tracks.size() && i < page * limit; i++) {
            String[] t = tracks.get(i);
            if (b.length() > 0)
                b.append(',');
            b.append("{\"name\":").append(Json.str(t[TITLE])).append(",\"playcount\":").append(Json.str(t[PLAYCOUNT]))
                    .append(",\"url\":").append(Json.str(pageUrl(t[ARTIST] + "/_/" + t[TITLE])))
                    .append(",\"artist\":{\"name\":").append(Json.str(t[ARTIST]))
                    .append(",\"url\":").append(Json.str(pageUrl(t[ARTIST]))).append('}')
                    .append(",\"image\":").append(Json.images("album", albumKey(t))).append('}');
        }
        int pages = (tracks.size() + limit - 1) / limit;
        return "{\"track\":[" + b + "],\"@attr\":{\"page\":\"" + page + "\",\"perPage\":\"" + limit
                + "\",\"totalPages\":\"" + pages + "\",\"total\":\"" + tracks.size() + "\"}}";
    }

    /** Tracks whose field a equals va (and field b equals vb, when given), ignoring case. */
    private static List<String[]> tracksWhere(int a, String va, Integer b, String vb) {
        List<String[]> found = new ArrayList<>();
        if (va == null || (b != null && vb == null))
            return found;
        for (String[] t : Catalogue.all("track"))
            if (t[a].equalsIgnoreCase(va.trim()) && (b == null || t[b].equalsIgnoreCase(vb.trim())))
                found.add(t);
        return found;
    }

    private static List<String[]> byPlaycount(List<String[]> tracks) {
        List<String[]> sorted = new ArrayList<>(tracks);
        sorted.sort(Comparator.comparingLong((String[] t) -> Long.parseLong(t[PLAYCOUNT])).reversed());
        return sorted;
    }

    private static String albumKey(String[] t) {
        return t[ARTIST] + " - " + t[ALBUM];
    }

    private static String pageUrl(String path) {
        return "https://www.last.fm/music/" + path.replace(' ', '+');
    }

    private static int number(String s, int otherwise) {
        try {
            return s == null ? otherwise : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        Server.reply(exchange, status, "application/json",
                "{\"error\":" + code + ",\"message\":" + Json.str(message) + ",\"links\":[]}");
    }
}
