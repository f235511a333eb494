/*
 * Supplies search suggestions from a content provider to a list: each row shows the suggest_text_1
 * column, and convertToString returns that same text when a row is chosen. Filtering queries the
 * provider off the UI thread with the typed text in the URI, and returns no cursor when online
 * services are off or the screen is in landscape.
 */
package com.melrarex.music;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GoogleSuggestionsAdapter extends CursorAdapter {

    private ContentResolver mContentResolver = null;

    private Context mContext = null;

    private final String TAG = "GoogleSuggestionsAdapter";

    public GoogleSuggestionsAdapter(final Context ctx, final Cursor c) {
        super(ctx, c);
        mContentResolver = ctx.getContentResolver();
        mContext = ctx;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final LayoutInflater li = LayoutInflater.from(context);
        final LinearLayout ret = (LinearLayout)li.inflate(R.layout.online_search_box_suggestions_item,
                null);
        return ret;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // The column is looked up by name on each bind; a cursor without suggest_text_1 makes
        // getColumnIndexOrThrow throw IllegalArgumentException.
        final int nameIdx = cursor.getColumnIndexOrThrow("suggest_text_1");
        final String name = cursor.getString(nameIdx);
        final LinearLayout container = (LinearLayout)view;
        final TextView label = (TextView)container
                .findViewById(R.id.online_search_box_suggestions_item);
        label.setText(name);
    }

    @Override
    public String convertToString(final Cursor cursor) {
        final int nameIdx = cursor.getColumnIndexOrThrow("suggest_text_1");
        return cursor.getString(nameIdx);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
        Cursor c = null;
        // Both early exits return null and are checked again on every query, so a rotation or a
        // settings change takes effect on the next keystroke.
        if (!MusicUtils.shouldUseOnlineServices(mContext))
            return c;
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return c;
        }
        // The typed constraint, encoded, becomes the last path segment of the suggestion provider URI.
        final Uri uri = Uri.parse("content://com.melrarex.music.GoogleSuggestionProvider/search_suggest_query/"
                + Uri.encode(String.valueOf(constraint)));
        // For example, the text "led zep" is sent as the segment "led%20zep"; only suggest_text_1
        // is requested, the one column that bindView and convertToString read.
        c = mContentResolver.query(uri, new String[] {
            "suggest_text_1"
        }, null, null, null);
        return c;
    }

}
