package com.melrarex.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Search suggestions from the online suggestion service: query
 * content://com.melrarex.music.GoogleSuggestionProvider/search_suggest_query/<text> gives a cursor
 * with column suggest_text_1, empty when the service cannot be reached. Blocks: call it off the UI
 * thread.
 */
public class GoogleSuggestionProvider extends ContentProvider {

    private static final String TAG = "GoogleSuggestionProvider";
    private static final String SUGGEST_URL = "http://suggestqueries.google.com/complete/search?client=firefox&q=";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "suggest_text_1" });
        final String text = uri.getLastPathSegment();
        if (text == null || text.trim().length() == 0 || "search_suggest_query".equals(text))
            return cursor;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(SUGGEST_URL + URLEncoder.encode(text, "UTF-8")).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;)
                body.write(buffer, 0, n);
            in.close();
            // The reply is [query, [suggestion, ...]].
            final JSONArray suggestions = new JSONArray(body.toString("UTF-8")).getJSONArray(1);
            for (int i = 0; i < suggestions.length(); i++)
                cursor.addRow(new Object[] { i, suggestions.getString(i) });
        } catch (IOException e) {
            Log.w(TAG, "no suggestions for " + text + ": " + e);
        } catch (JSONException e) {
            Log.w(TAG, "bad suggestions for " + text + ": " + e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
