/*
 * Content provider for four SQLite tables from MusicExtrasDataBaseHelper: music, albums, artists
 * and online_playlist_table. Each URI path under its authority maps to the table of the same name.
 * All operations share one writable database opened in onCreate. Queries can take an optional
 * limit query parameter.
 */
package com.melrarex.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

public class ExtrasProvider extends ContentProvider {
	private MusicExtrasDataBaseHelper dbh = null;
    private SQLiteDatabase db = null;
	private UriMatcher mUriMatcher;

	/**
	 * Match codes 1 to 4 are the ones that getTableName and getType translate.
	 */
	private UriMatcher buildUriMatcher(Context oContext) {
		String sAuthority = "com.melrarex.music.ExtrasProvider";
		UriMatcher oMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		oMatcher.addURI(sAuthority, "music", 1);
		oMatcher.addURI(sAuthority, "albums", 2);
		oMatcher.addURI(sAuthority, "artists", 3);
		oMatcher.addURI(sAuthority, "online_playlist_table", 4);
		return oMatcher;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereargs) {
        String tablename = getTableName(uri);
		return db.delete(tablename, where, whereargs);
	}

	@Override
	public String getType(Uri uri) {
		int match = mUriMatcher.match(uri);
        // All four tables report the same directory MIME type. Any other URI throws.
        if(match == 1 || match == 2 || match == 3 || match == 4) {
			return "vnd.android.cursor.dir/vnd.com.lava.extrasprovider";
		}
		throw new UnsupportedOperationException("unsupported uri");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tablename = getTableName(uri);

		// The row id from insert is discarded, and the caller always gets null.
		db.insert(tablename, null, values);
		return null;
	}

	@Override
	public boolean onCreate() {
		dbh = new MusicExtrasDataBaseHelper(getContext());
		try {
			// The one database handle is shared by every operation. If opening fails, db stays
			// null.
			db = dbh.getWritableDatabase();
		} catch (SQLiteException se) {
			se.printStackTrace();
			db = null;
		}
		mUriMatcher = buildUriMatcher(getContext());
		return false;
	}

    /**
     * Returns null for any URI outside the four registered paths.
     */
    private String getTableName(Uri uri) {
        int match = mUriMatcher.match(uri);
        String tablename = null;
        if(match == 1) {
            tablename = "music";
        } else if(match == 2){
            tablename = "albums";
        } else if(match == 3) {
            tablename = "artists";
        } else if(match == 4) {
            tablename = "online_playlist_table";
        }
        return tablename;
    }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
						String sortOrder) {
		Cursor queryCursor = null;
        String tablename = getTableName(uri);
		if(tablename != null) {
			// For example, ".../music?limit=10" passes "10" as the SQL LIMIT. A missing or empty
			// value, or the text "null", means no limit.
			final String query_limit = uri.getQueryParameter("limit");
			if(query_limit == null || query_limit.isEmpty() || query_limit.equalsIgnoreCase("null")) {
				queryCursor = db.query(tablename, projection, selection, selectionArgs, null, null, sortOrder);
			} else {
				queryCursor = db.query(tablename, projection, selection, selectionArgs, null, null, sortOrder, query_limit);
			}
		}
		// Null is returned when the URI matches no table.
		return queryCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tablename = getTableName(uri);
		return db.update(tablename, values, selection, selectionArgs);
	}
}
