/*
 * Stand-in for the image hosts behind Last.fm and image search (see README): pictures.example
 * answers every picture URL /<kind>/<name>/<size>.png with a solid-colour PNG, the colour taken
 * from <kind>/<name>, so every size of one picture has the same colour.
 */
package com.melrarex.phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class Images {

    public static final String HOST = "pictures.example";
    /** The sizes Last.fm names, smallest first. */
    public static final String[] SIZES = {"small", "medium", "large", "extralarge", "mega"};
    private static final int SIDE = 300;

    private Images() {
    }

    static void register() {
        Server.handle(HOST, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (!path.endsWith(".png") || path.lastIndexOf('/') <= 0) {
                    Server.reply(exchange, 404, "text/plain", "no picture at " + path);
                    return;
                }
                String name = path.substring(1, path.lastIndexOf('/'));
                Server.reply(exchange, 200, "image/png", png(colour(name), SIDE, SIDE));
            }
        });
    }

    /** The URL of one size of the picture kind/name, e.g. ("album", "Artist - Album", "large"). */
    public static String url(String kind, String name, String size) {
        try {
            return "http://" + HOST + "/" + kind + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")
                    + "/" + size + ".png";
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An RGB colour from a name, never too dark to see. */
    static int colour(String name) {
        int h = name.hashCode() * 0x9E3779B1;
        int r = 64 + ((h >>> 16) & 0xff) * 191 / 255;
        int g = 64 + ((h >>> 8) & 0xff) * 191 / 255;
        int b = 64 + (h & 0xff) * 191 / 255;
        return (r << 16) | (g << 8) | b;
    }

    /** A width x height PNG (8-bit RGB) of one colour. */
    static byte[] png(int rgb, int width, int height) throws IOException {
        byte[] row = new byte[1 + 3 * width]; // filter byte 0, then the pixels
        for (int x = 0; x < width; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(pixels, new Deflater(Deflater.BEST_COMPRESSION));
        for (int y = 0; y < height; y++)
            z.write(row);
        z.close();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height)
                .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
