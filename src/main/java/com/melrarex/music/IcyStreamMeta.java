package com.melrarex.music;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the current song of a SHOUTcast/Icecast stream from its in-band ICY metadata:
 * StreamTitle='Artist - Title'; sent after every icy-metaint bytes of audio.
 */
public class IcyStreamMeta {

    private static final int TIMEOUT_MS = 15000;

    private final String streamUrl;
    private String artist = "";
    private String title = "";

    public IcyStreamMeta(String url) {
        streamUrl = url;
    }

    /** The artist of the last refresh; "" when unknown. */
    public String getArtist() {
        return artist;
    }

    /** The title of the last refresh; "" when unknown. */
    public String getTitle() {
        return title;
    }

    /**
     * Connects to the stream, skips one block of audio and reads the metadata after it. A stream
     * that sends no metadata leaves artist and title "".
     */
    public void refreshMeta() throws IOException {
        artist = "";
        title = "";
        HttpURLConnection con = (HttpURLConnection) new URL(streamUrl).openConnection();
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        con.setRequestProperty("Icy-MetaData", "1");
        try {
            String metaint = con.getHeaderField("icy-metaint");
            if (metaint == null)
                return;
            int interval;
            try {
                interval = Integer.parseInt(metaint.trim());
            } catch (NumberFormatException e) {
                throw new IOException("bad icy-metaint: " + metaint);
            }
            DataInputStream in = new DataInputStream(con.getInputStream());
            skipFully(in, interval);
            int length = in.readUnsignedByte() * 16;
            byte[] meta = new byte[length];
            in.readFully(meta);
            parseMetadata(new String(meta, "UTF-8"));
        } finally {
            con.disconnect();
        }
    }

    /**
     * Takes the value of StreamTitle='...'; and splits it at the first " - " into artist and
     * title; without " - " the whole value is the title.
     */
    void parseMetadata(String metadata) {
        artist = "";
        title = "";
        String key = "StreamTitle='";
        int start = metadata.indexOf(key);
        if (start < 0)
            return;
        start += key.length();
        // A title may itself hold an apostrophe, so the value ends at "';" (or the last quote).
        int end = metadata.indexOf("';", start);
        if (end < 0)
            end = metadata.lastIndexOf('\'');
        if (end < start)
            return;
        String streamTitle = metadata.substring(start, end).trim();
        int dash = streamTitle.indexOf(" - ");
        if (dash < 0) {
            title = streamTitle;
        } else {
            artist = streamTitle.substring(0, dash).trim();
            title = streamTitle.substring(dash + 3).trim();
        }
    }

    private static void skipFully(InputStream in, int count) throws IOException {
        byte[] buffer = new byte[4096];
        while (count > 0) {
            int n = in.read(buffer, 0, Math.min(buffer.length, count));
            if (n < 0)
                throw new IOException("stream ended before its metadata");
            count -= n;
        }
    }
}
