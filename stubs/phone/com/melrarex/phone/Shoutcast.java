/*
 * Stand-in for the SHOUTcast radio directory (see README): the legacy XML API at
 * api.shoutcast.com (/legacy/genrelist, /legacy/Top500, /legacy/genresearch?genre=,
 * /legacy/stationsearch?search=; the legacy API answers XML whatever f= asks) and the tune-in
 * playlist at yp.shoutcast.com/sbin/tunein-station.pls?id=N, whose File1 is the station's stream
 * (RadioStreams). It answers from the catalogue's stations: lists sort by listeners, searches
 * filter.
 */
package com.melrarex.phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * register binds one handler per host: directory first demands a k= key, then gathers stations by
 * path, sorts them by listeners (most first), trims them with limit and renders them as XML, while
 * tuneIn looks a station up by id and answers a one-entry PLS pointing at RadioStreams.
 */
public final class Shoutcast {

    public static final String DIRECTORY_HOST = "api.shoutcast.com";
    public static final String TUNEIN_HOST = "yp.shoutcast.com";

    // catalogue station fields
    static final int ID = 0, NAME = 1, GENRE = 2, BITRATE = 3, LISTENERS = 4, NOW_PLAYING = 5;

    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";

    private Shoutcast() {
    }

    static void register() {
        Server.handle(DIRECTORY_HOST, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                directory(exchange);
            }
        });
        Server.handle(TUNEIN_HOST, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                tuneIn(exchange);
            }
        });
    }

    /** The catalogue's station with this id, or null. */
    static String[] station(String id) {
        for (String[] s : Catalogue.all("station"))
            if (s[ID].equals(id))
                return s;
        return null;
    }

    private static void directory(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = Server.query(exchange);
        if (q.getOrDefault("k", "").isEmpty()) {
            Server.reply(exchange, 401, "text/plain", "a developer key k= is required");
            return;
        }
        List<String[]> stations = new ArrayList<>();
        switch (path) {
            case "/legacy/genrelist": {
                TreeSet<String> genres = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                for (String[] s : Catalogue.all("station"))
                    genres.add(s[GENRE]);
                StringBuilder b = new StringBuilder(XML_HEAD).append("<genrelist>");
                for (String g : genres)
                    b.append("<genre name=\"").append(xml(g)).append("\"></genre>");
                Server.reply(exchange, 200, "text/xml", b.append("</genrelist>").toString());
                return;
            }
            case "/legacy/Top500":
                stations.addAll(Catalogue.all("station"));
                break;
            case "/legacy/genresearch": {
                String genre = q.getOrDefault("genre", "");
                for (String[] s : Catalogue.all("station"))
                    if (s[GENRE].equalsIgnoreCase(genre))
                        stations.add(s);
                break;
            }
            case "/legacy/stationsearch": {
                String search = q.getOrDefault("search", "").trim().toLowerCase();
                for (String[] s : Catalogue.all("station"))
                    if (!search.isEmpty() && (s[NAME].toLowerCase().contains(search)
                            || s[GENRE].toLowerCase().contains(search)
                            || s[NOW_PLAYING].toLowerCase().contains(search)))
                        stations.add(s);
                break;
            }
            default:
                Server.reply(exchange, 404, "text/plain", "no such directory call: " + path);
                return;
        }
        stations.sort(Comparator.comparingLong((String[] s) -> Long.parseLong(s[LISTENERS])).reversed());
        stations = limit(stations, q.get("limit"));

        StringBuilder b = new StringBuilder(XML_HEAD).append("<stationlist>")
                .append("<tunein base=\"/sbin/tunein-station.pls\" base-m3u=\"/sbin/tunein-station.m3u\"")
                .append(" base-xspf=\"/sbin/tunein-station.xspf\"></tunein>");
        for (String[] s : stations)
            b.append("<station name=\"").append(xml(s[NAME])).append("\" mt=\"audio/mpeg\" id=\"").append(xml(s[ID]))
                    .append("\" br=\"").append(xml(s[BITRATE])).append("\" genre=\"").append(xml(s[GENRE]))
                    .append("\" ct=\"").append(xml(s[NOW_PLAYING])).append("\" lc=\"").append(xml(s[LISTENERS]))
                    .append("\"></station>");
        Server.reply(exchange, 200, "text/xml", b.append("</stationlist>").toString());
    }

    /** limit=N keeps the first N; limit=X,Y skips X and keeps Y. */
    private static List<String[]> limit(List<String[]> stations, String limit) {
        if (limit == null || limit.isEmpty())
            return stations;
        try {
            String[] parts = limit.split(",");
            int from = parts.length > 1 ? Integer.parseInt(parts[0].trim()) : 0;
            int count = Integer.parseInt(parts[parts.length - 1].trim());
            from = Math.min(Math.max(0, from), stations.size());
            return stations.subList(from, Math.min(stations.size(), from + Math.max(0, count)));
        } catch (NumberFormatException e) {
            return stations;
        }
    }

    private static void tuneIn(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/sbin/tunein-station.pls")) {
            Server.reply(exchange, 404, "text/plain", "not found");
            return;
        }
        String[] s = station(Server.query(exchange).getOrDefault("id", ""));
        if (s == null) {
            Server.reply(exchange, 404, "text/plain", "no such station");
            return;
        }
        String pls = "[playlist]\r\nnumberofentries=1\r\n"
                + "File1=" + RadioStreams.url(s[ID]) + "\r\n"
                + "Title1=" + s[NAME] + "\r\n"
                + "Length1=-1\r\n"
                + "Version=2\r\n";
        Server.reply(exchange, 200, "audio/x-scpls", pls);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
