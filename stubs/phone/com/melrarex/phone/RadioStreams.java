/*
 * Stand-in for the SHOUTcast stations' own stream servers (see README): streams.example/stream/<id>
 * answers the station's stream as a SHOUTcast server does. Audio is silent MP3 frames; a client
 * that sends "Icy-MetaData: 1" gets icy-metaint and, after every icy-metaint bytes of audio, a
 * metadata block StreamTitle='<the station's current song from the catalogue>';. The stream ends
 * after a few blocks rather than running for ever.
 */
package com.melrarex.phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class RadioStreams {

    public static final String HOST = "streams.example";
    private static final int METAINT = 8192;
    private static final int BLOCKS = 4;
    private RadioStreams() {
    }

    /** The stream URL of station id. */
    public static String url(String id) {
        return "http://" + HOST + "/stream/" + id;
    }

    static void register() {
        Server.handle(HOST, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                stream(exchange);
            }
        });
    }

    private static void stream(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] s = path.startsWith("/stream/") ? Shoutcast.station(path.substring("/stream/".length())) : null;
        if (s == null) {
            Server.reply(exchange, 404, "text/plain", "no such stream");
            return;
        }
        boolean meta = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("icy-name", s[Shoutcast.NAME]);
        exchange.getResponseHeaders().set("icy-genre", s[Shoutcast.GENRE]);
        exchange.getResponseHeaders().set("icy-br", s[Shoutcast.BITRATE]);
        if (meta)
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        long position = 0;
        for (int block = 0; block < BLOCKS; block++) {
            for (int i = 0; i < METAINT; i++, position++)
                body.write(DeviceContent.SILENT_FRAME[(int) (position % DeviceContent.SILENT_FRAME.length)]);
            if (meta)
                body.write(block == 0 ? metadata(s[Shoutcast.NOW_PLAYING]) : new byte[1]);
        }
        Server.reply(exchange, 200, "audio/mpeg", body.toByteArray());
    }

    /** A metadata block: its length in 16-byte units, then StreamTitle='...'; padded with zeros. */
    static byte[] metadata(String nowPlaying) {
        byte[] text = ("StreamTitle='" + nowPlaying + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
