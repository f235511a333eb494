package com.melrarex.music;

import android.preference.PreferenceManager;

import com.melrarex.phone.Server;
import com.melrarex.phone.Services;

/**
 * Test setup: the server stand-in with every service and Android's namespace-aware SAX parser;
 * an app past its first-run demo.
 */
final class StandIns {

    private StandIns() {
    }

    static void start() throws Exception {
        Server.start();
        Services.registerAll(); // also sets javax.xml.parsers.SAXParserFactory
    }

    /** The launcher opens the tabs, not the first-run demo. */
    static void pastFirstRun() {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_music_first_launch", false).commit();
    }
}
