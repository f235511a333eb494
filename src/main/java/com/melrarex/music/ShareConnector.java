package com.melrarex.music;

import com.facebook.android.Facebook;

/**
 * The app's one Facebook connection, shared by FacebookActivity (login) and the player (posts).
 */
public class ShareConnector {
    private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    public static Facebook facebook = new Facebook(FACEBOOK_APP_ID);
}
