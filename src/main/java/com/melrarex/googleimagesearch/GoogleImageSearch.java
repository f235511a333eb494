package com.melrarex.googleimagesearch;

import android.content.Context;
import android.net.Uri;

import com.melrarex.utils.LavaUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A blocking image search through the Google Custom Search JSON API (searchType=image). Set the
 * size and safe-search options, run googleImageSearch, then read the result URLs with getURL.
 */
public class GoogleImageSearch {

    private static final String BASE_URL = "http://www.googleapis.com/customsearch/v1";
    private static final String API_KEY = "YOUR_GOOGLE_API_KEY";
    private static final String SEARCH_ENGINE_ID = "YOUR_SEARCH_ENGINE_ID";
    private static final int TIMEOUT_MS = 15000;

    private Context mContext;
    private String mImageSize = null;
    private String mSafeSearch = null;
    private final ArrayList<String> mUrls = new ArrayList<String>();
    private volatile HttpURLConnection mConnection = null;

    public GoogleImageSearch(Context context) {
        mContext = context;
    }

    /** imgSize: icon, small, medium, large, xlarge, xxlarge or huge. */
    public void setImageSize(String size) {
        mImageSize = size;
    }

    /** safe: active or off. */
    public void setSafeSearch(String safe) {
        mSafeSearch = safe;
    }

    /**
     * Runs the search and keeps the image URLs it finds, in result order. On failure the result
     * list is empty.
     */
    public void googleImageSearch(String query) {
        mUrls.clear();
        StringBuilder url = new StringBuilder(BASE_URL);
        url.append("?key=").append(API_KEY).append("&cx=").append(SEARCH_ENGINE_ID)
                .append("&searchType=image&q=").append(Uri.encode(query));
        if (mImageSize != null)
            url.append("&imgSize=").append(Uri.encode(mImageSize));
        if (mSafeSearch != null)
            url.append("&safe=").append(Uri.encode(mSafeSearch));
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url.toString()).openConnection();
            mConnection = con;
            String body;
            try {
                con.setConnectTimeout(TIMEOUT_MS);
                con.setReadTimeout(TIMEOUT_MS);
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return;
                body = LavaUtils.readStream(con.getInputStream());
            } finally {
                con.disconnect();
                mConnection = null;
            }
            // A search without results has no "items" at all.
            JSONArray items = new JSONObject(body).optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null && !item.optString("link", "").isEmpty())
                    mUrls.add(item.optString("link"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The image URL of result i (from 0) of the last search, or null when there is none. */
    public String getURL(int i) {
        if (i < 0 || i >= mUrls.size())
            return null;
        return mUrls.get(i);
    }

    /** Ends the search: a request in progress is cut off and the results are dropped. */
    public void finish() {
        HttpURLConnection con = mConnection;
        if (con != null)
            con.disconnect();
        mUrls.clear();
        mContext = null;
    }
}
