package com.melrarex.music;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Static helpers shared by the app's screens and services.
 */
public final class MusicUtils {

    private static Context sContext = null;

    private MusicUtils() {
    }

    /** Members shared by the screens; none is used yet. */
    public interface Defs {
    }

    static void setApplicationContext(Context context) {
        sContext = context;
    }

    /** The application context, set when the process starts (MusicApplication). */
    public static Context getApplicationContext() {
        return sContext;
    }

    /**
     * Sets the theme chosen by "pref_music_themes" ("1" dark, "2" light with a dark action bar, the
     * default). Called before super.onCreate; both themes keep an action bar.
     */
    public static void onActivityCreateSetTheme(Activity activity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        if ("1".equals(pref.getString("pref_music_themes", "2")))
            activity.setTheme(R.style.Theme_Sherlock);
        else
            activity.setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
    }

    /** Whether the online services can be reached: a network is connected. */
    public static boolean shouldUseOnlineServices(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) (context == null ? sContext : context)
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The message shown when shouldUseOnlineServices says no. */
    public static String getOnlineErrorMessage(Context context) {
        return context.getString(R.string.online_error);
    }
}
