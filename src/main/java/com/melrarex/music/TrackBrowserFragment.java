package com.melrarex.music;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.melrarex.music.fd.Track;
import com.melrarex.utils.LavaUtils;

import java.util.ArrayList;

/**
 * The songs of the device (MediaStore): title, artist and album per row. A tap plays the list from
 * that song. The now-playing bar under the list shows the current song. A long press offers to edit
 * the tags of the song, its album or its artist; the list is read again whenever it comes back into
 * view, so edited tags show. On the Songs tab its options menu opens the settings.
 * Started for an online artist (extras online, parent "artist", artistname, artistpictureurl) it lists
 * the artist's top tracks instead (SimilarTracks with no track: Last.fm, else Echo Nest); a tap
 * searches the track online.
 * Hosted by TrackBrowserActivity with parent "playlist" and playlist "bookmarks", it lists the
 * bookmarked online songs (ExtrasProvider's online_playlist_table) instead; a tap plays them as
 * an online playlist from that song.
 */
public class TrackBrowserFragment extends SherlockFragment {

	private static final String[] COLUMNS = {
		MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID
	};

	private static final int EDIT_SONG = 1;
	private static final int EDIT_ALBUM = 2;
	private static final int EDIT_ARTIST = 3;

	private ListView mList;
	private View mNowPlayingView;
	private Cursor mCursor;
	private MusicUtils.ServiceToken mToken;
	private boolean mOnline;
	private ArrayList<Track> mTracks;
	private SimilarTracks mSimilarTracks;
	private BitmapManager mBitmapManager;
	private boolean mBookmarks = false;

	/** The playlist name that TrackBrowserActivity gets for the bookmarks. */
	public static final String BOOKMARKS = "bookmarks";
	private static final Uri BOOKMARKS_URI = Uri.parse("content://com.melrarex.music.ExtrasProvider/online_playlist_table");

	public TrackBrowserFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Intent intent = getActivity().getIntent();
		setHasOptionsMenu(getActivity() instanceof MusicBrowserActivity); // the Songs tab's Settings
		mOnline = intent.getBooleanExtra("online", false) && "artist".equals(intent.getStringExtra("parent"));
		if (mOnline)
			return createOnlineArtistView(inflater, container, intent);
		View v = inflater.inflate(R.layout.track_list, container, false);
		mList = (ListView) v.findViewById(android.R.id.list);
		mList.setEmptyView(v.findViewById(android.R.id.empty));
		mNowPlayingView = v.findViewById(R.id.nowplaying);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				playFrom(position);
			}
		});
		mBookmarks = "playlist".equals(intent.getStringExtra("parent")) && BOOKMARKS.equals(intent.getStringExtra("playlist"));
		if (mBookmarks) {
			((TextView) v.findViewById(android.R.id.empty)).setText(R.string.no_bookmarks);
			mNowPlayingView.setVisibility(View.GONE); // TrackBrowserActivity shows the now-playing bar
			mNowPlayingView = null;
			mList.setAdapter(new SimpleCursorAdapter(getActivity(), R.layout.track_list_item, null,
					new String[] { "title", "artist", "online_playlist_song_source" },
					new int[] { R.id.line1, R.id.line2, R.id.line3 }, 0));
			return v;
		}
		registerForContextMenu(mList);
		mList.setAdapter(new SimpleCursorAdapter(getActivity(), R.layout.track_list_item, null,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM },
				new int[] { R.id.line1, R.id.line2, R.id.line3 }, 0));
		return v;
	}

	/**
	 * The artist's picture and name over the list of the artist's top tracks. ShowProgress shows
	 * the progress while they load, then the list, or the offline or no-result message.
	 */
	private View createOnlineArtistView(LayoutInflater inflater, ViewGroup container, Intent intent) {
		final View v = inflater.inflate(R.layout.online_track_list, container, false);
		String artist = intent.getStringExtra("artistname");
		String pictureUrl = intent.getStringExtra("artistpictureurl");
		((TextView) v.findViewById(R.id.online_artist_name)).setText(artist);
		if (pictureUrl != null && !pictureUrl.isEmpty()) {
			mBitmapManager = new BitmapManager();
			mBitmapManager.loadOnlinePictures(pictureUrl, (ImageView) v.findViewById(R.id.online_artist_picture));
		}
		mTracks = new ArrayList<Track>();
		mList = (ListView) v.findViewById(android.R.id.list);
		mList.setAdapter(new ArrayAdapter<Track>(getActivity(), R.layout.track_list_item, R.id.line1, mTracks) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				Track t = getItem(position);
				((TextView) row.findViewById(R.id.line1)).setText(t.name());
				((TextView) row.findViewById(R.id.line2)).setText(LavaUtils.getArrayListAsString(t.artists(), ","));
				((TextView) row.findViewById(R.id.line3)).setText(t.album());
				return row;
			}
		});
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				searchOnline(mTracks.get(position));
			}
		});
		final ShowProgress progress = new ShowProgress(R.id.online_tracks, R.id.online_tracks_progress,
				R.id.online_tracks_message, android.R.id.list);
		if (!MusicUtils.shouldUseOnlineServices(getActivity())) {
			progress.display(getActivity(), v, MusicUtils.getOnlineErrorMessage(getActivity()), false);
			return v;
		}
		progress.display(getActivity(), v, null, true);
		mSimilarTracks = new SimilarTracks(getActivity(), "", artist);
		mSimilarTracks.registerCallbacks(new SimilarTracksCallbacks() {
			public void searchStarting() {
			}

			public void searchCancelled() {
			}

			public void searchComplete(ArrayList<Track> result, ArrayList<String> urls) {
				if (getActivity() == null)
					return;
				if (result == null) {
					progress.display(getActivity(), v, getString(R.string.no_online_tracks), false);
					return;
				}
				mTracks.addAll(result);
				((ArrayAdapter<?>) mList.getAdapter()).notifyDataSetChanged();
				progress.display(getActivity(), v, null, false);
			}
		});
		mSimilarTracks.execute();
		return v;
	}

	/** Opens the online search for the track, as a top song of the charts does. */
	private void searchOnline(Track track) {
		if (!MusicUtils.shouldUseOnlineServices(getActivity())) {
			Toast.makeText(getActivity(), MusicUtils.getOnlineErrorMessage(getActivity()), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(getActivity(), OnlineSearchableActivity.class);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, track.name());
		intent.putExtra("album", track.album());
		intent.putExtra("artists", track.artists());
		intent.putExtra("url", track.url());
		intent.putExtra("largeurl", track.largeUrl());
		startActivity(intent);
	}

	/** Reads the songs again; the adapter closes the old cursor. */
	private void refresh() {
		if (mBookmarks) {
			mCursor = MusicUtils.query(getActivity(), BOOKMARKS_URI,
					new String[] { "_id", "title", "artist", "online_playlist_song_source" }, null, null, "_id");
			((SimpleCursorAdapter) mList.getAdapter()).changeCursor(mCursor);
			return;
		}
		mCursor = MusicUtils.query(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLUMNS,
				MediaStore.Audio.Media.IS_MUSIC + "=1", null, MediaStore.Audio.Media.TITLE);
		((SimpleCursorAdapter) mList.getAdapter()).changeCursor(mCursor);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
		super.onCreateOptionsMenu(menu, menuinflater);
		// Id 14 is the settings request code, as on the other tabs.
		menu.add(0, 14, 0, R.string.setting);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		if (item.getItemId() != 14)
			return super.onOptionsItemSelected(item);
		startActivityForResult(new Intent(getActivity(), MusicSettings.class), 14);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, EDIT_SONG, 0, R.string.edit_song_info);
		menu.add(0, EDIT_ALBUM, 0, R.string.edit_album_info);
		menu.add(0, EDIT_ARTIST, 0, R.string.edit_artist_info);
	}

	/** Opens the tag editor with the extras it reads: a long track id, decimal String album and artist ids. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info == null || mCursor == null || !mCursor.moveToPosition(info.position))
			return super.onContextItemSelected(item);
		Intent intent = new Intent(getActivity(), ShowMetadataActivity.class);
		switch (item.getItemId()) {
			case EDIT_SONG:
				intent.putExtra("parent", "track").putExtra("trackid", mCursor.getLong(0));
				break;
			case EDIT_ALBUM:
				intent.putExtra("parent", "album").putExtra("albumid", Long.toString(mCursor.getLong(4)));
				break;
			case EDIT_ARTIST:
				intent.putExtra("parent", "artist").putExtra("artistid", Long.toString(mCursor.getLong(5)));
				break;
			default:
				return super.onContextItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	private void playFrom(int position) {
		if (mBookmarks) {
			if (mCursor == null || !mCursor.moveToPosition(position))
				return;
			OnlinePlaylistPlayback playback = new OnlinePlaylistPlayback();
			playback.setId(getActivity(), mCursor.getLong(0));
			Intent intent = new Intent(getActivity(), MediaPlaybackActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("stream", true);
			intent.putExtra("type", LavaAudioInterface.AudioType.OTHER_STREAMING.name());
			intent.putExtra("playback", playback);
			startActivity(intent);
			return;
		}
		if (mCursor == null || !mCursor.moveToFirst())
			return;
		long[] list = new long[mCursor.getCount()];
		int i = 0;
		do {
			list[i++] = mCursor.getLong(0);
		} while (mCursor.moveToNext());
		MusicUtils.playAll(getActivity(), list, position);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!mOnline)
			refresh();
		mToken = MusicUtils.bindToService(getActivity(), mConnection);
		IntentFilter f = new IntentFilter();
		f.addAction(MediaPlaybackService.META_CHANGED);
		f.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
		getActivity().registerReceiver(mStatusListener, f);
	}

	@Override
	public void onStop() {
		getActivity().unregisterReceiver(mStatusListener);
		MusicUtils.unbindFromService(mToken);
		mToken = null;
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		if (mSimilarTracks != null)
			mSimilarTracks.cancel(true);
		if (mBitmapManager != null)
			mBitmapManager.finish();
		MusicUtils.clearNowPlayng(getActivity(), mNowPlayingView);
		if (mCursor != null)
			mCursor.close();
		mCursor = null;
		super.onDestroyView();
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (getActivity() != null)
				MusicUtils.updateNowPlaying(getActivity(), mNowPlayingView);
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private final BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() != null)
				MusicUtils.updateNowPlaying(getActivity(), mNowPlayingView);
		}
	};
}
