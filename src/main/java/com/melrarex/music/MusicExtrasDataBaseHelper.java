/*
 * Creates the four extras tables from the interface's SQL the first time the version-1 database is
 * opened. onUpgrade makes no changes, so the tables keep their first schema.
 */
package com.melrarex.music;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the extras database that ExtrasProvider exposes: the music, albums, artists and
 * online_playlist_table tables.
 */
public class MusicExtrasDataBaseHelper extends SQLiteOpenHelper implements MusicExtrasDataBaseHelperInterface {

	public MusicExtrasDataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(MUSIC_TABLE_CREATE);
		db.execSQL(ALBUMS_TABLE_CREATE);
		db.execSQL(ARTISTS_TABLE_CREATE);
		db.execSQL(ONLINE_PLAYLIST_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
