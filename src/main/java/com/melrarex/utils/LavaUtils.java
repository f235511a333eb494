package com.melrarex.utils;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the app's network, cache and text code.
 */
public final class LavaUtils {

    /** Log switches. */
    public static final boolean VERBOSE = false;
    public static final boolean WARN = true;
    public static final boolean ERROR = true;

    private LavaUtils() {
    }

    /**
     * Percent-encodes the spaces and non-ASCII characters of a URL (UTF-8), keeping its delimiters
     * (":/?&=#" and the rest of ASCII). Null for a null URL.
     */
    public static String urlEncode(String url) {
        if (url == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(Charset.forName("UTF-8"))) {
            int c = b & 0xff;
            if (c <= ' ' || c >= 0x7f)
                sb.append('%').append(String.format("%02X", c));
            else
                sb.append((char) c);
        }
        return sb.toString();
    }

    /** The file name of a path (what follows the last '/'); "" for a null path. */
    public static String getFileNameFromPath(String path) {
        if (path == null)
            return "";
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The kind of data connection, an analytics label: "wifi", "mobile" or "none". */
    public static String getDataState(Context context) {
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return "none";
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /** Whether the phone is connected through Wi-Fi. */
    @SuppressWarnings("deprecation")
    public static boolean isWifiEnabled(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /** ContentValues from key, value, key, value, ... (an odd last key is ignored). */
    public static ContentValues createContentValues(String... keyValuePairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2)
            values.put(keyValuePairs[i], keyValuePairs[i + 1]);
        return values;
    }

    /**
     * The body of an HTTP GET of the URL, read as UTF-8; null on any failure or a status other than
     * 200. Blocking: call it off the UI thread.
     */
    public static String downloadFileFromInternet(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            return readStream(con.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    /** The whole stream read as UTF-8 text; the stream is closed. */
    public static String readStream(InputStream in) throws IOException {
        return new String(readBytes(in), "UTF-8");
    }

    /** The whole stream's bytes; the stream is closed. */
    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1;)
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Whether a network is connected: what a CONNECTIVITY_ACTION without EXTRA_NO_CONNECTIVITY reports. */
    public static boolean isDataEnabled(Context context) {
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether the phone is connected through mobile data. */
    @SuppressWarnings("deprecation")
    public static boolean isMobileDataEnabled(Context context) {
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    /** The strings joined with sep; "" for a null or empty list. */
    public static String getArrayListAsString(ArrayList<String> list, String sep) {
        StringBuilder sb = new StringBuilder();
        if (list != null)
            for (String s : list) {
                if (sb.length() > 0)
                    sb.append(sep);
                sb.append(s);
            }
        return sb.toString();
    }

    /** The parts of s between the separators; an empty list for a null or empty s. */
    public static ArrayList<String> getStringAsArrayList(String s, String sep) {
        ArrayList<String> list = new ArrayList<String>();
        if (s != null && !s.isEmpty())
            list.addAll(Arrays.asList(s.split(Pattern.quote(sep))));
        return list;
    }
}
