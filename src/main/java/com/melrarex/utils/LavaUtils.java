package com.melrarex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
        for (byte b : url.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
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
    public static boolean isWifiEnabled(android.content.Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /** ContentValues from key, value, key, value, ... (an odd last key is ignored). */
    public static android.content.ContentValues createContentValues(String... keyValuePairs) {
        android.content.ContentValues values = new android.content.ContentValues();
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2)
            values.put(keyValuePairs[i], keyValuePairs[i + 1]);
        return values;
    }

    /** Whether the phone is connected through mobile data. */
    public static boolean isMobileDataEnabled(Context context) {
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** The items joined with sep; "" for a null or empty list. */
    public static String getArrayListAsString(java.util.ArrayList<String> list, String sep) {
        if (list == null || list.isEmpty())
            return "";
        return android.text.TextUtils.join(sep, list);
    }
}
