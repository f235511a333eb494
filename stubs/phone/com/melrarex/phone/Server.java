/*
 * Stand-in for the internet (see README): one HTTP server on 127.0.0.1:80. stubs/hosts maps every
 * host name the app uses to 127.0.0.1 (the JVM runs with -Djdk.net.hosts.file=stubs/hosts), and the
 * server tells the services apart by the Host header. Each service registers a handler for its host
 * and answers from the catalogue in stubs/data.
 */
package com.melrarex.phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class Server {

    // Kept in the JVM's properties: each Robolectric sandbox loads this class anew, while port 80
    // and the services registered last are the JVM's.
    @SuppressWarnings("unchecked")
    private static final Map<String, HttpHandler> services = (Map<String, HttpHandler>) System.getProperties()
            .computeIfAbsent("com.melrarex.phone.services", k -> new ConcurrentHashMap<String, HttpHandler>());

    private Server() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static void start() throws IOException {
        synchronized (services) {
            if (System.getProperties().containsKey("com.melrarex.phone.server"))
                return;
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
                    HttpHandler service = services.get(host);
                    try {
                        if (service == null)
                            reply(exchange, 404, "text/plain", "no service at " + host);
                        else
                            service.handle(exchange);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        reply(exchange, 500, "text/plain", String.valueOf(e));
                    } finally {
                        exchange.close();
                    }
                }
            });
            server.start();
            System.getProperties().put("com.melrarex.phone.server", server);
        }
    }

    /** Registers the service that answers requests for a host name (listed in stubs/hosts). */
    public static void handle(String host, HttpHandler service) {
        services.put(host.toLowerCase(), service);
    }

    public static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** The query parameters of a request, decoded, in order. */
    public static Map<String, String> query(HttpExchange exchange) {
        return parse(exchange.getRequestURI().getRawQuery());
    }

    /** The form parameters of a POST body (application/x-www-form-urlencoded), decoded. */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        return parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null)
            return params;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), decode(eq < 0 ? "" : pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
