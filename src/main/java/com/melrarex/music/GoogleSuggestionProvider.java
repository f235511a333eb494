/*
 * Answers a search-suggestion query by taking the query URI's last path segment as the text,
 * fetching suggestions for it over HTTP and returning them as rows of a two-column MatrixCursor.
 * Insert, delete, update and getType do nothing.
 */
package com.melrarex.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.melrarex.utils.LavaUtils;

import org.json.JSONArray;
import org.json.JSONException;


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
        // Every early exit returns this same cursor, so a caller always gets a cursor, at worst an
        // empty one; "_id" is filled with each suggestion's index 0, 1, 2 and so on.
        final MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "suggest_text_1" });
        final String text = uri.getLastPathSegment();
        // When the URI ends at search_suggest_query with no text after it, the last segment is
        // that path word itself, so it counts as no query rather than being searched for.
        if (text == null || text.trim().length() == 0 || "search_suggest_query".equals(text))
            return cursor;
        // Uri.encode escapes spaces, & and the like so the text can't break the query string; a
        // null body means the download failed.
        final String body = LavaUtils.downloadFileFromInternet(SUGGEST_URL + Uri.encode(text));
        if (body == null)
            return cursor;
        try {
            // The reply is [query, [suggestion, ...]].
            final JSONArray suggestions = new JSONArray(body).getJSONArray(1);
            for (int i = 0; i < suggestions.length(); i++)
                cursor.addRow(new Object[] { i, suggestions.getString(i) });
        } catch (JSONException e) {
            // A reply that stops parsing partway keeps the suggestions already added as rows.
            if (LavaUtils.WARN) Log.w(TAG, "bad suggestions for " + text + ": " + e);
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
