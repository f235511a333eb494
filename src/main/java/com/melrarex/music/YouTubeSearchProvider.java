package com.melrarex.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.melrarex.music.simpleyoutube.Item;
import com.melrarex.music.simpleyoutube.Video;
import com.melrarex.music.simpleyoutube.VideoFeed;
import com.melrarex.music.simpleyoutube.YouTubeClient;
import com.melrarex.music.simpleyoutube.YouTubeUrl;

import java.io.IOException;
import java.util.Iterator;

public class YouTubeSearchProvider extends ContentProvider {

    private static final String TAG = "YouTubeSearchProvider";

    public static final String URL = "url";
    public static final String DESCRIPTION = "description";
    public static final String VID = "vid";
    public static final String TITLE = "title";
    public static final String STHUMB = "sthumb";
    public static final String HTHUMB = "hthumb";
    public static final String SEARCH_QUERY = "search_query";
    public static final String CATEGORY = "category";
    public static final String FORMAT = "format";

    /**
     * Column order here must match the order of the values passed to addRow in query, and _ID
     * holds a 1-based counter, not the YouTube id.
     */
    public static final String[] COLUMNS = new String[]{
            BaseColumns._ID,
            TITLE,
            DESCRIPTION,
            VID,
            URL,
            STHUMB,
            HTHUMB
    };

    private UriMatcher mUriMatcher;

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("delete not supported");
    }

    @Override
    public String getType(final Uri uri) {
        if (mUriMatcher.match(uri) == 1) {
            return "vnd.android.cursor.dir/vnd.com.lava.youtubesearchresult";
        }
        throw new UnsupportedOperationException("unsupported uri");
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues contentvalues) {
        throw new UnsupportedOperationException("insert not supported");
    }

    @Override
    public boolean onCreate() {
        mUriMatcher = buildUriMatcher(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        int match = mUriMatcher.match(uri);
        if (match != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String query = getQuery(uri);

        String category = null;
        String format = null;
        // When selection args are given, the array must hold at least two entries, and either may
        // be null to leave that filter off.
        if (selectionArgs != null) {
            category = selectionArgs[0];
            format = selectionArgs[1];
        }

        MatrixCursor result = new MatrixCursor(COLUMNS);
        YouTubeClient client = new YouTubeClient();
        YouTubeUrl url = YouTubeUrl.forVideosFeed();
        url.set("q", query);

        if (format != null) {
            url.format = format;
        }

        if (category != null) {
            url.set("category", category);
        }

        try {

            VideoFeed videoFeed = client.executeGetVideoFeed(url);

            if (videoFeed != null && videoFeed.items != null) {

                // Row ids start at 1 and advance only when a row is added, so skipped non-Video
                // items leave no gaps.
                int i = 1;

                for (Iterator<Video> iterator = videoFeed.items.iterator(); iterator.hasNext(); ) {
                    Item item = iterator.next();

                    String title = item.title;
                    String vid = item.id;

                    String playerUrl = null;
                    String sthumb = null;
                    String hthumb = null;
                    String description = null;

                    // Only Video instances produce rows, and a missing player or thumbnail leaves
                    // its columns null.
                    if (item instanceof Video) {
                        Video video = (Video) item;
                        description = video.description;

                        if (video.player != null) {
                            playerUrl = video.player.defaultUrl;
                        }

                        if (video.thumbnail != null) {
                            sthumb = video.thumbnail.sqDefault;
                            hthumb = video.thumbnail.hqDefault;
                        }


                        result.addRow(new Object[]{
                                i++,
                                title,
                                description,
                                vid,
                                playerUrl,
                                sthumb,
                                hthumb,
                        });


                    }
                }
            }

        } catch (final IOException e) {
            // Only executeGetVideoFeed can throw here, before any row is added, so a failed fetch
            // is logged and the caller gets an empty cursor rather than an error.
            e.printStackTrace();
        }
        return result;
    }

    private UriMatcher buildUriMatcher(Context context) {
        final String authority = "com.melrarex.music.YouTubeSearchProvider";
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Code 1 is the only match, and the star stands for exactly one path segment holding the
        // query, as in search_query/jazz.
        matcher.addURI(authority, "search_query/*", 1);
        return matcher;

    }

    @Override
    public int update(final Uri uri, final ContentValues contentvalues,
                      final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("update not supported");
    }

    private String getQuery(final Uri uri) {
        // For search_query/jazz there are two segments and the result is jazz; the matcher already
        // requires two segments, so query never reaches the empty-string branch.
        return uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : "";
    }

}
