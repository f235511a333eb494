/*
 * Stand-in for the online search-suggestion service (suggestqueries.google.com, "client=firefox"
 * JSON: [query, [suggestion, ...]]): suggests the catalogue's titles, artists and albums that hold
 * the typed text, those starting with it first, ten at most.
 */
package com.melrarex.phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Always answers in the firefox-client JSON form, whatever client is sent, unlike the real
 * service, whose format follows client; q is matched case-insensitively after trimming.
 */
public class SuggestService implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String q = Server.query(exchange).getOrDefault("q", "");
        String needle = q.trim().toLowerCase();
        Set<String> starting = new LinkedHashSet<>(), holding = new LinkedHashSet<>();
        if (!needle.isEmpty())
            for (String[] t : Catalogue.all("track"))
                for (String name : new String[] { t[2], t[0], t[1] }) {
                    String lower = name.toLowerCase();
                    if (lower.startsWith(needle))
                        starting.add(name);
                    else if (lower.contains(needle))
                        holding.add(name);
                }
        List<String> suggestions = new ArrayList<>(starting);
        suggestions.addAll(holding);
        StringBuilder json = new StringBuilder("[").append(quote(q)).append(",[");
        for (int i = 0; i < Math.min(10, suggestions.size()); i++)
            json.append(i == 0 ? "" : ",").append(quote(suggestions.get(i)));
        Server.reply(exchange, 200, "application/json; charset=UTF-8", json.append("]]").toString());
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
