/*
 * Stand-in for the Facebook Android SDK's Facebook class (a sign-in service, not rebuilt; see
 * README): only the members the app calls. Login completes at once with a token; a post to the
 * Graph API is printed and kept.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String mAppId;
    private String mAccessToken = null;
    private final List<String> mPosts = new ArrayList<String>();

    public Facebook(String appId) {
        mAppId = appId;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        mAccessToken = mAppId + "." + System.currentTimeMillis();
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        values.putString("expires_in", "3600");
        listener.onComplete(values);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public boolean isSessionValid() {
        return mAccessToken != null;
    }

    /** Posts to a Graph API path: the reply's JSON. */
    public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
        if (!isSessionValid())
            return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used\"}}";
        String post = httpMethod + " " + graphPath + ": " + parameters.getString("message");
        synchronized (mPosts) {
            mPosts.add(post);
        }
        System.out.println("Facebook " + post);
        return "{\"id\":\"" + mPosts.size() + "\"}";
    }

    /** What was posted so far. */
    public List<String> posts() {
        synchronized (mPosts) {
            return new ArrayList<String>(mPosts);
        }
    }
}
