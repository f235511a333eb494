/*
 * Names the database file, version, table and columns that DataBaseHelper uses to store album
 * names with URLs.
 */
package com.melrarex.music;

public interface DataBaseHelperInterface {
	public static final String DATABASE_NAME = "songs.pk.sqlite5";
	public static final int DATABASE_VERSION = 1;
	public static final String ALBUMS_TABLE_NAME = "albums";
	public static final String ID = "_id";
	public static final String ALBUM_NAME = "album_name";
	public static final String ALBUM_URL = "album_url";
	/**
	 * Name and URL compare case-insensitively; inserting a pair that already exists deletes the
	 * old row, so an insert without _id gets a new _id.
	 */
	public static final String TABLE_CREATE = "create table "
			+ ALBUMS_TABLE_NAME + "(" + ID
			+ " integer primary key autoincrement," + ALBUM_NAME
			+ " text not null collate nocase," + ALBUM_URL
			+ " text not null collate nocase,UNIQUE(" + ALBUM_NAME + ","
			+ ALBUM_URL + ") ON CONFLICT REPLACE)" + ";";
}
