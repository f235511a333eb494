/*
 * Binds to the playback service in onStart and unbinds in onStop, so every handler checks mService
 * for null first. The service's broadcasts drive updateQueue, which rebuilds the per-song album
 * ids behind the cover adapter, and updateTrackInfo, which fills the texts and enables the
 * controls from the source's flags. A source from an intent waits in mPendingSource until the
 * service is connected. While playing, a handler message updates time and progress once per
 * second.
 */
package com.melrarex.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The player: the queue's covers in a cover flow (swipe to move through the queue, tap the middle
 * cover to flip it to the song's details), title, artist, album, progress, prev/pause/next. A tap
 * elsewhere on the cover flow comes back as a "tapevent" intent and shows or hides the controls.
 * Started with stream=true, type and a "playback" LavaAudioInterface, it hands that source to the
 * service and shows the stream's current song and cover; its can* flags enable the controls.
 */
public class MediaPlaybackActivity extends Activity {

	/**
	 * REFRESH is a handler message code and SHARE a menu item id, so sharing the value 1 causes no
	 * clash.
	 */
	private static final int REFRESH = 1;
	private static final int SHARE = 1;

	private IMediaPlaybackService mService = null;
	private MusicUtils.ServiceToken mToken;
	private CoverFlowView mCoverFlow;
	private TextView mTrackName, mArtistName, mAlbumName, mCurrentTime, mTotalTime, mDetails;
	private SeekBar mProgress;
	private ImageButton mPauseButton;
	private View mControls;
	/**
	 * mQueue and mAlbumIds stay the same length, since the adapter reads both by position; a
	 * stream holds the single entry -1.
	 */
	private long[] mQueue = new long[0];
	private long[] mAlbumIds = new long[0];
	/**
	 * Keeps refreshNow from rescheduling itself after onStop.
	 */
	private boolean mStopped = true;
	/** The "playback" source of the last intent, until the service takes it. */
	private Bundle mPendingSource = null;
	private boolean mStream = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.audio_player);
		mCoverFlow = (CoverFlowView) findViewById(R.id.coverflow);
		mTrackName = (TextView) findViewById(R.id.trackname);
		mArtistName = (TextView) findViewById(R.id.artistname);
		mAlbumName = (TextView) findViewById(R.id.albumname);
		mCurrentTime = (TextView) findViewById(R.id.currenttime);
		mTotalTime = (TextView) findViewById(R.id.totaltime);
		mProgress = (SeekBar) findViewById(android.R.id.progress);
		// Progress runs in thousandths of the duration, so 30000 ms of a 120000 ms song shows 250.
		mProgress.setMax(1000);
		mProgress.setOnSeekBarChangeListener(mSeekListener);
		mControls = findViewById(R.id.controls);
		mPauseButton = (ImageButton) findViewById(R.id.pause);
		mPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doPauseResume();
			}
		});
		findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doPrev();
			}
		});
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mService == null)
					return;
				try {
					mService.next();
				} catch (RemoteException ex) {
				}
			}
		});

		mDetails = new TextView(this);
		mDetails.setBackgroundColor(0xff37474f);
		mDetails.setTextColor(0xffffffff);
		mDetails.setPadding(12, 12, 12, 12);
		// The details view goes to the cover flow as its transition view; showDetails keeps its
		// text current.
		mCoverFlow.setTransitionView(mDetails);
		mCoverFlow.setMidPageClickListener(new CoverFlowView.MidPageClickListener() {
			public void onClick() {
				showDetails();
			}
		});
		mCoverFlow.setMidPageChangeNotify(new CoverFlowView.MidPageChangeObserver() {
			public void doUpdate(int pos) {
				// a swipe to another cover plays that song of the queue
				if (mService == null)
					return;
				try {
					// Asks the service to move only when the cover differs from the position it
					// already plays.
					if (pos >= 0 && pos < mQueue.length && pos != mService.getQueuePosition())
						mService.setQueuePosition(pos);
				} catch (RemoteException ex) {
				}
			}
		});
		handleTapEvent(getIntent());
		// A saved state means the activity is being recreated, and the intent's source was handed
		// over already, so it is not opened twice.
		if (icicle == null)
			handleSource(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return this latest intent from now on.
		setIntent(intent);
		handleTapEvent(intent);
		handleSource(intent);
		if (intent.getBooleanExtra("facebook_auth_complete", false))
			postNowPlaying();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, SHARE, 0, R.string.share);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != SHARE)
			return super.onOptionsItemSelected(item);
		// Without a Facebook session, FacebookActivity logs in first and comes back with
		// "facebook_auth_complete".
		if (ShareConnector.facebook != null && ShareConnector.facebook.isSessionValid()) {
			postNowPlaying();
		} else {
			Intent login = new Intent(this, FacebookActivity.class);
			try {
				login.putExtra("stream", mService != null && mService.isCurrentTypeStream());
			} catch (RemoteException ex) {
			}
			startActivity(login);
		}
		return true;
	}

	/** Posts the song that plays to Facebook, off the UI thread. */
	private void postNowPlaying() {
		if (ShareConnector.facebook == null || !ShareConnector.facebook.isSessionValid())
			return;
		final Bundle params = new Bundle();
		// The message is built here, on the UI thread, from the views' texts before the worker
		// thread starts.
		params.putString("message", getString(R.string.share_message, mTrackName.getText(), mArtistName.getText()));
		new Thread() {
			public void run() {
				int result = R.string.share_done;
				try {
					ShareConnector.facebook.request("me/feed", params, "POST");
				} catch (java.io.IOException e) {
					result = R.string.share_failed;
				}
				final int message = result;
				// The toast is shown back on the UI thread, since the request runs on the worker
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(MediaPlaybackActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}

	/** Takes the intent's "playback" source (stream=true) for the service; opens it if bound. */
	private void handleSource(Intent intent) {
		if (intent == null || !intent.getBooleanExtra("stream", false))
			return;
		Parcelable playback = intent.getParcelableExtra("playback");
		if (!(playback instanceof LavaAudioInterface))
			return;
		// A new source replaces any pending one that has not been opened yet.
		mPendingSource = new Bundle();
		mPendingSource.putString("type", intent.getStringExtra("type"));
		mPendingSource.putParcelable("playback", playback);
		openPendingSource();
	}

	private void openPendingSource() {
		if (mService == null || mPendingSource == null)
			return;
		try {
			mService.openSource(mPendingSource);
			// Cleared only after openSource succeeds; after a RemoteException the source stays
			// pending and is tried again on the next connection.
			mPendingSource = null;
		} catch (RemoteException ex) {
		}
	}

	/** A tap beside the middle cover shows or hides the controls. */
	private void handleTapEvent(Intent intent) {
		if (intent != null && intent.getStringExtra("tapevent") != null)
			mControls.setVisibility(mControls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onStart() {
		super.onStart();
		mStopped = false;
		// Binding is asynchronous: mService stays null until onServiceConnected runs.
		mToken = MusicUtils.bindToService(this, mConnection);
		IntentFilter f = new IntentFilter();
		f.addAction(MediaPlaybackService.META_CHANGED);
		f.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
		f.addAction(MediaPlaybackService.QUEUE_CHANGED);
		f.addAction(MediaPlaybackService.STREAM_CHANGED);
		registerReceiver(mStatusListener, f);
	}

	@Override
	public void onStop() {
		mStopped = true;
		// Drops a refresh already queued so the loop does not run while stopped.
		mHandler.removeMessages(REFRESH);
		unregisterReceiver(mStatusListener);
		MusicUtils.unbindFromService(mToken);
		mService = null;
		super.onStop();
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IMediaPlaybackService.Stub.asInterface(service);
			// The pending source is opened before reading queue and track info, so those reads see
			// the new source.
			openPendingSource();
			updateQueue();
			updateTrackInfo();
		}

		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	private final BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MediaPlaybackService.QUEUE_CHANGED.equals(intent.getAction()))
				updateQueue();
			else if (MediaPlaybackService.STREAM_CHANGED.equals(intent.getAction())) {
				// the stream's cover may have changed: the cover flow reloads it
				updateQueue();
				updateTrackInfo();
			}
			else
				updateTrackInfo();
		}
	};

	private void doPauseResume() {
		if (mService == null)
			return;
		try {
			if (mService.isPlaying())
				mService.pause();
			else
				mService.play();
			// The button changes at once rather than waiting for the play-state broadcast.
			setPauseButtonImage();
		} catch (RemoteException ex) {
		}
	}

	/** Back to the previous song within the first 2 s of a song, else to the song's start. */
	private void doPrev() {
		if (mService == null)
			return;
		try {
			// At 1500 ms this goes to the previous song; at 5000 ms it restarts the current one.
			if (mService.position() < 2000) {
				mService.prev();
			} else {
				mService.seek(0);
				mService.play();
			}
		} catch (RemoteException ex) {
		}
	}

	private void setPauseButtonImage() {
		try {
			boolean playing = mService != null && mService.isPlaying();
			mPauseButton.setImageResource(playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
		} catch (RemoteException ex) {
		}
	}

	/** Reads the queue and its album ids and gives the cover flow one cover per song. */
	private void updateQueue() {
		if (mService == null)
			return;
		try {
			mStream = mService.isCurrentTypeStream();
			mQueue = mStream ? new long[] { -1 } : mService.getQueue();
		} catch (RemoteException ex) {
			return;
		}
		// One MediaStore query per queue entry; an id stays -1 when the query gives null or no
		// row.
		mAlbumIds = new long[mQueue.length];
		for (int i = 0; i < mQueue.length; i++) {
			mAlbumIds[i] = -1;
			Cursor c = MusicUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media.ALBUM_ID }, MediaStore.Audio.Media._ID + "=?",
					new String[] { String.valueOf(mQueue[i]) }, null);
			if (c != null) {
				if (c.moveToFirst())
					mAlbumIds[i] = c.getLong(0);
				c.close();
			}
		}
		// Setting the adapter again makes the cover flow reload every cover.
		mCoverFlow.setAdapter(mCoverAdapter);
		try {
			int pos = mService.getQueuePosition();
			if (pos >= 0)
				mCoverFlow.setSelection(pos);
		} catch (RemoteException ex) {
		}
	}

	private final BaseAdapter mCoverAdapter = new BaseAdapter() {
		public int getCount() {
			return mAlbumIds.length;
		}

		/** A new bitmap each time: the cover flow recycles it. */
		public Object getItem(int position) {
			// For a stream every position shows the service's current stream cover.
			if (mStream) {
				Bitmap cover = null;
				try {
					cover = mService == null ? null : mService.getStreamAlbumCover();
				} catch (RemoteException ex) {
				}
				if (cover != null && !cover.isRecycled())
					return cover.copy(cover.getConfig() != null ? cover.getConfig() : Bitmap.Config.ARGB_8888, false);
				return MusicUtils.getDefaultArtwork(MediaPlaybackActivity.this);
			}
			// A song without a cached cover in the extras cache gets the default artwork.
			Bitmap b = MusicUtils.getArtworkFromExtrasCache(MediaPlaybackActivity.this, mAlbumIds[position], true, false);
			return b != null ? b : MusicUtils.getDefaultArtwork(MediaPlaybackActivity.this);
		}

		public long getItemId(int position) {
			return mQueue[position];
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}
	};

	private void showDetails() {
		mDetails.setText(mTrackName.getText() + "\n" + mArtistName.getText() + "\n" + mAlbumName.getText()
				+ "\n" + mTotalTime.getText());
	}

	private void updateTrackInfo() {
		if (mService == null)
			return;
		try {
			boolean stream = mService.isCurrentTypeStream();
			String artist = stream ? mService.getStreamArtistName() : mService.getArtistName();
			String album = stream ? mService.getStreamAlbumName() : mService.getAlbumName();
			mTrackName.setText(stream ? mService.getStreamTrackName() : mService.getTrackName());
			// A null or MediaStore unknown name shows the localized unknown label instead.
			mArtistName.setText(artist == null || MediaStore.UNKNOWN_STRING.equals(artist)
					? getString(R.string.unknown_artist_name) : artist);
			mAlbumName.setText(album == null || MediaStore.UNKNOWN_STRING.equals(album)
					? getString(R.string.unknown_album_name) : album);
			long duration = mService.duration();
			// A negative duration, which the seek bar also treats as no length, leaves the total
			// time blank.
			mTotalTime.setText(duration < 0 ? "" : makeTimeString(duration));
			// A stream has only one cover, at position 0.
			int pos = stream ? 0 : mService.getQueuePosition();
			// Before the first updateQueue there is no adapter to select in; selecting the cover
			// already shown is skipped.
			if (mCoverFlow.getAdapter() != null && pos >= 0 && pos != mCoverFlow.getSelection())
				mCoverFlow.setSelection(pos);
			// a source's flags enable the controls: a live stream has no seeking or prev/next
			boolean prevNext = mService.canPrevNext();
			ImageButton prev = (ImageButton) findViewById(R.id.prev), next = (ImageButton) findViewById(R.id.next);
			prev.setEnabled(prevNext);
			next.setEnabled(prevNext);
			prev.setImageResource(prevNext ? R.drawable.rewind_btn : R.drawable.rewind_btn_off);
			next.setImageResource(prevNext ? R.drawable.forward_btn : R.drawable.forward_btn_off);
			mProgress.setEnabled(mService.canSeek());
		} catch (RemoteException ex) {
		}
		// Runs even after a RemoteException, so the details show the texts as they now stand.
		showDetails();
		setPauseButtonImage();
		refreshNow();
	}

	static String makeTimeString(long ms) {
		// 125000 ms gives 125 s and "2:05"; minutes are not wrapped into hours, so 3725000 ms
		// gives "62:05".
		long secs = ms / 1000;
		return String.format("%d:%02d", secs / 60, secs % 60);
	}

	private void refreshNow() {
		mHandler.removeMessages(REFRESH);
		if (mService == null || mStopped)
			return;
		try {
			long pos = mService.position();
			long duration = mService.duration();
			if (pos >= 0 && duration > 0) {
				mCurrentTime.setText(makeTimeString(pos));
				// Computed in long before the cast: 45000 ms of 180000 ms gives 250.
				mProgress.setProgress((int) (1000 * pos / duration));
			} else {
				mCurrentTime.setText("");
				mProgress.setProgress(0);
			}
			if (mService.isPlaying())
				mHandler.sendEmptyMessageDelayed(REFRESH, 1000 - (Math.max(pos, 0) % 1000));
		} catch (RemoteException ex) {
		}
	}

	/**
	 * Created with the activity on the UI thread, so refreshNow runs there.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == REFRESH)
				refreshNow();
		}
	};

	private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			// refreshNow's own setProgress calls also arrive here with fromuser false; without
			// this check they would seek the song to its current spot.
			if (!fromuser || mService == null)
				return;
			try {
				// Turns thousandths back into milliseconds: 500 on a 200000 ms song seeks to
				// 100000 ms.
				mService.seek(mService.duration() * progress / 1000);
			} catch (RemoteException ex) {
			}
		}

		public void onStartTrackingTouch(SeekBar bar) {
		}

		public void onStopTrackingTouch(SeekBar bar) {
		}
	};
}
