package com.melrarex.music;

/**
 * Names of the extras database (ExtrasProvider): per-song counters, album and artist image URLs,
 * and the bookmarked online playlist.
 */
public interface MusicExtrasDataBaseHelperInterface {
	public static final String DATABASE_NAME = "musicextras.sqlite";
	public static final int DATABASE_VERSION = 1;

	public static final String MUSIC_TABLE_NAME = "music";
	public static final String ALBUMS_TABLE_NAME = "albums";
	public static final String ARTISTS_TABLE_NAME = "artists";
	public static final String ONLINE_PLAYLIST_TABLE_NAME = "online_playlist_table";

	public static final String MUSIC_TABLE_CREATE = "CREATE TABLE " + MUSIC_TABLE_NAME
			+ " (_id INTEGER PRIMARY KEY, song_updated, song_user_rating, song_play_count,"
			+ " song_last_played, song_repeat_count);";
	/** Bit 2 (value 4) of album_updated and artist_updated means an image is stored. */
	public static final String ALBUMS_TABLE_CREATE = "CREATE TABLE " + ALBUMS_TABLE_NAME
			+ " (_id INTEGER PRIMARY KEY, album_updated INTEGER DEFAULT 0, album_image_url TEXT);";
	public static final String ARTISTS_TABLE_CREATE = "CREATE TABLE " + ARTISTS_TABLE_NAME
			+ " (_id INTEGER PRIMARY KEY, artist_updated INTEGER DEFAULT 0, artist_image_url TEXT);";
	public static final String ONLINE_PLAYLIST_TABLE_CREATE = "CREATE TABLE " + ONLINE_PLAYLIST_TABLE_NAME
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist_id INTEGER, album TEXT, title TEXT,"
			+ " artist TEXT, duration INTEGER, _data TEXT, online_playlist_song_source TEXT,"
			+ " online_playlist_albumart_url TEXT);";
}
