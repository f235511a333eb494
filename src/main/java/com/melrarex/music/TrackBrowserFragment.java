package com.melrarex.music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The songs of the device (MediaStore): title, artist and album per row. A tap plays the list from
 * that song. The now-playing bar under the list shows the current song.
 */
public class TrackBrowserFragment extends Fragment {

	private static final String[] COLUMNS = {
		MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM
	};

	private ListView mList;
	private View mNowPlayingView;
	private Cursor mCursor;
	private MusicUtils.ServiceToken mToken;

	public TrackBrowserFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.track_list, container, false);
		mList = (ListView) v.findViewById(android.R.id.list);
		mList.setEmptyView(v.findViewById(android.R.id.empty));
		mNowPlayingView = v.findViewById(R.id.nowplaying);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				playFrom(position);
			}
		});
		mCursor = MusicUtils.query(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLUMNS,
				MediaStore.Audio.Media.IS_MUSIC + "=1", null, MediaStore.Audio.Media.TITLE);
		mList.setAdapter(new SimpleCursorAdapter(getActivity(), R.layout.track_list_item, mCursor,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM },
				new int[] { R.id.line1, R.id.line2, R.id.line3 }, 0));
		return v;
	}

	private void playFrom(int position) {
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
