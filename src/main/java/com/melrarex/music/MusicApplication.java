package com.melrarex.music;

import android.app.Application;
import android.content.Context;

/**
 * Hands the application context to MusicUtils before any activity, service or provider of the app
 * runs: providers are created before Application.onCreate, so this happens in attachBaseContext.
 */
public class MusicApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MusicUtils.setApplicationContext(this);
    }
}
