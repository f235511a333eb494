/*
 * Shows the current track on a title-less screen that can appear over the lock screen, with
 * play/pause, previous, next and exit controls. onStart binds to the playback service and
 * registers for play-state, metadata and stream-state broadcasts; onStop undoes both and nulls
 * mService, so each service call first checks for null. On connection, startPlayback asks whether
 * the item is a stream: streams get a command-intent pause handler, no skip handlers and stream
 * getters, while tracks use the binder directly plus a per-second refresh loop on mHandler. The
 * screen closes when the service is empty, on remote errors, on leaving, or on exit.
 */
package com.melrarex.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * WidgetHostActivity shows the song currently being played and lets the user
 * pause, skip to the next or previous track, or leave the screen.
 */
public class WidgetHostActivity extends Activity  implements
MusicUtils.Defs
{

	private boolean mSeeking = false;
	private long mStartSeekPos = 0;

	private static final String TAG = "WidgetHostActivity";
	public static final String TAP_EVENT = "com.melrarex.music.tapevent";

	/**
	 * Set in onStop and cleared in onStart; while true, queueNextRefresh posts nothing, which ends
	 * the refresh loop.
	 */
	private boolean paused;

	private ImageButton mPauseButton;
	private RepeatingImageButton mPrevButton;
	private RepeatingImageButton mNextButton;

	/**
	 * Message codes for mHandler: REFRESH reschedules itself, QUIT shows an error dialog that
	 * finishes the screen.
	 */
	private static final int REFRESH = 1;
	private static final int QUIT = 2;
	private static final int USE_AS_RINGTONE = 30;

	/**
	 * Remote playback interface; null before connection and after onStop or a disconnect.
	 */
	private IMediaPlaybackService mService = null;
	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = null;

	private ImageView mAlbum;
	private TextView mArtistName;
	private TextView mAlbumName;
	private TextView mTrackName;
	private Button mExitButton;
	private TextView mCurrentTime;
	private TextView mTotalTime;
	private Toast mToast;

	private long mLastSeekEventTime;

	private ImageView mAlbumIcon,mArtistIcon,mTrackIcon;

	private boolean mDeviceHasDpad;
	private long mDuration;


	private int mTouchSlop;
	private MusicUtils.ServiceToken mToken;
	/**
	 * Fallback artwork when a track or stream has no cover; recycled in onDestroy.
	 */
	private Bitmap defaultImage = null;


	/**
	 * Whether the service's current item is a stream; set in startPlayback and used to choose
	 * between stream and track handling elsewhere.
	 */
	private boolean streamPlayed = false;

	public WidgetHostActivity()
	{
	}


	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);


		// requestWindowFeature must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Lets this screen show on top of the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.widget_host);

		mAlbum = (ImageView) findViewById(R.id.album);
		mArtistName = (TextView)findViewById(R.id.artistname);
		mAlbumName =(TextView) findViewById(R.id.albumname);
		mTrackName = (TextView) findViewById(R.id.trackname);

		mArtistIcon = (ImageView) findViewById(R.id.artisticon);
		mAlbumIcon = (ImageView) findViewById(R.id.albumicon);
		mTrackIcon = (ImageView) findViewById(R.id.trackicon);

		mPrevButton = (RepeatingImageButton) findViewById(R.id.prev);

		mPauseButton = (ImageButton) findViewById(R.id.pause);
		mPauseButton.requestFocus();

		mNextButton = (RepeatingImageButton) findViewById(R.id.next);

		mExitButton = (Button) findViewById(R.id.exittolock);
		// Only the exit listener is set here; the transport listeners wait for startPlayback,
		// which knows whether the item is a stream.
		mExitButton.setOnClickListener(mExitListener);

		defaultImage = MusicUtils.getDefaultArtworkSmall(this);
		seekmethod = 1;
	}

	protected void onUserLeaveHint()
	{
		// activity finish on HOME key press.
		super.onUserLeaveHint();
		finish();
	}

	@Override
	public void onStop()
	{
		// Set first so a REFRESH already queued runs once more but does not reschedule.
		paused = true;

		unregisterReceiver(mStatusListener);

		MusicUtils.unbindFromService(mToken);
		mService = null;
		super.onStop();
	}

	public void onStart()
	{
		super.onStart();
		paused = false;
		// Binding happens on each start; UI updates that need the service wait for
		// osc.onServiceConnected.
		mToken = MusicUtils.bindToService(this, osc);
		IntentFilter f = new IntentFilter();
		f.addAction("com.melrarex.music.playstatechanged");
		f.addAction("com.melrarex.music.metachanged");
		f.addAction("com.melrarex.music.streamstatechanged");
		// registerReceiver gets a copy of the filter built above.
		registerReceiver(mStatusListener, new IntentFilter(f));

	}


	@Override
	public void onResume()
	{


		super.onResume();

		// Both update methods return early while mService is null, so on a first start the real
		// update comes from the connection callback.
		if ( streamPlayed )
		{
			updateTrackInfoStream();
		}
		else
		{
			updateTrackInfo();
		}

		setPauseButtonImage();

	}

	@Override
	public void onDestroy()
	{

		// Passes the album view and defaultImage to MusicUtils.recycleBitmap, then recycles
		// defaultImage itself unless that is already done.
		MusicUtils.recycleBitmap(mAlbum,defaultImage);
		if(defaultImage != null && !defaultImage.isRecycled())
			defaultImage.recycle();

		super.onDestroy();


	}

	/**
	 * Toggles playback from the service's current state, then refreshes timing and the icon at
	 * once instead of waiting for the playstatechanged broadcast; a remote error leaves both
	 * unchanged.
	 */
	private void doPauseResume()
	{
		try
		{
			if (mService != null)
			{
				if (mService.isPlaying())
				{
					mService.pause();
				}
				else
				{
					mService.play();
				}
				refreshNow();
				setPauseButtonImage();
			}
		}
		catch (RemoteException ex)
		{
		}
	}

	private final Activity mActivity = this;

	// Service attachment
	private ServiceConnection osc = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder service)
		{

			mService = IMediaPlaybackService.Stub.asInterface(service);
			// startPlayback() will call updateTrackInfo()
			try
			{
				startPlayback();

				// Nothing is loaded in the service: close this screen.
				if (mService.getAudioId() < 0 && !mService.isPlaying() && mService.getPath() == null) {
					finish();
				} else {
					setPauseButtonImage();
				}
			}
			catch (RemoteException ex)
			{
				// A remote failure during setup also closes the screen.
				finish();
			}
		}

		public void onServiceDisconnected(ComponentName classname)
		{
			// Only the reference is dropped; the screen stays open and later clicks hit the null
			// checks.
			mService = null;
		}
	};

	/**
	 * Returns the delay in ms to the next whole second of position, so refreshes land on second
	 * boundaries: at pos 12345 it returns 1000 - 345 = 655. A non-negative mPosOverride replaces
	 * the service position; with no service or a remote error the delay is 500.
	 */
	private long refreshNow()
	{
		if (mService == null)
			return 500;
		try
		{
			long pos = mPosOverride < 0 ? mService.position() : mPosOverride;
			long remaining = 1000 - (pos % 1000);
			if ((pos >= 0) && (mDuration > 0))
			{


			}

			return remaining;
		}
		catch (RemoteException ex) {
		}

		return 500;
	}

	/**
	 * -1 means no override, so refreshNow asks the service.
	 */
	private long mPosOverride = -1;
	private int seekmethod;
	private boolean mFromTouch = false;




	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			long next;
			switch (msg.what)
			{

			// Each REFRESH computes the next delay and queues another, forming a loop that
			// queueNextRefresh stops while paused.
			case REFRESH:
				next = refreshNow();
				queueNextRefresh(next);
				break;

			case QUIT:
				// The dialog cannot be cancelled, so its one button, which finishes the screen, is
				// the only way out.
				new AlertDialog.Builder(WidgetHostActivity.this)
				.setTitle(R.string.service_start_error_title)
				.setMessage(R.string.service_start_error_msg)
				.setPositiveButton(R.string.service_start_error_button,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton)
					{
						finish();
					}
				})
				.setCancelable(false)
				.show();
				break;

			default:
				break;
			}
		}
	};

	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Which actions matter depends on streamPlayed: metadata changes re-render in both
			// modes, and for tracks also update the icon and restart the refresh loop after 1 ms;
			// play-state changes count only for tracks, stream-state changes only for streams.
			String action = intent.getAction();

			if (action.equals("com.melrarex.music.metachanged"))
			{
				if ( streamPlayed ) {
					updateTrackInfoStream();
				} else {
					updateTrackInfo();
					setPauseButtonImage();
					queueNextRefresh(1);
				}


			}
			else if ( !streamPlayed && action.equals("com.melrarex.music.playstatechanged"))
			{
				setPauseButtonImage();
			}

			else if ( streamPlayed && action.equals("com.melrarex.music.streamstatechanged"))
			{
				updateTrackInfoStream();
				setPauseButtonImage();
			}
		}
	};

	private double mStartPos = 0.0;
	private double mEndPos = 0.0;
	private boolean bAlertInProgress = false;
	private String mShareKey = null;
	private EditText input = null;
	private AlertDialog alertDialog = null;
	private ArrayList<AsyncTask> asyncTasks = null;
	private ArrayList<DownloadImages> imageDownloadThreads = null;

	private void startPlayback()
	{

		if (mService == null)
			return;

		try
		{

			// Any exception leaves streamPlayed at its previous value.
			streamPlayed = mService.isCurrentTypeStream();

		}
		catch(Exception ex)
		{

		}

		// streams cannot skip tracks, so only the pause button stays active
		if(!streamPlayed)
		{
			mPrevButton.setOnClickListener(mPrevListener);
			mNextButton.setOnClickListener(mNextListener);
			mPauseButton.setOnClickListener(mPauseListener);
		}

		else
		{
			mPrevButton.setOnClickListener(null);
			mNextButton.setOnClickListener(null);
			mPauseButton.setOnClickListener(mPauseStreamListener);
		}

		if ( streamPlayed )
		{
			updateTrackInfoStream();
		}
		else
		{
			updateTrackInfo();
			// Starts the refresh loop with a delay aligned to the next second of position.
			queueNextRefresh(refreshNow());
		}
	}

	private View mNowPlayingView = null;

	private int buttonpos = 0;

	private void setPauseButtonImage()
	{
		try
		{
			// Shows the play icon whenever no service is bound; a remote error leaves the icon as
			// it was.
			if (mService != null && mService.isPlaying())
			{
				mPauseButton.setImageResource(R.drawable.ic_media_pause);
			}
			else
			{
				mPauseButton.setImageResource(R.drawable.ic_media_play);
			}
		}
		catch (RemoteException ex)
		{
		}
	}

	private void queueNextRefresh(long delay)
	{
		if (!paused)
		{
			Message msg = mHandler.obtainMessage(REFRESH);
			// Clearing pending REFRESH messages before sending keeps one queued at most, so calls
			// from several places do not multiply the loop.
			mHandler.removeMessages(REFRESH);
			mHandler.sendMessageDelayed(msg, delay);
		}
	}

	private void updateTrackInfoStream()
	{
		if (mService == null)
			return;
		try
		{

			//disable the next and previous buttons.

			mNextButton.setImageResource(R.drawable.forward_btn_off);
			mPrevButton.setImageResource(R.drawable.rewind_btn_off);

			((View) mArtistName.getParent()).setVisibility(View.VISIBLE);
			((View) mAlbumName.getParent()).setVisibility(View.VISIBLE);
			// MediaStore's unknown marker is swapped for localized text for artist and album; a
			// null track name keeps the old text.
			String artistName = mService.getStreamArtistName();
			if (MediaStore.UNKNOWN_STRING.equals(artistName))
				artistName = getString(R.string.unknown_artist_name);
			mArtistName.setText(artistName);
			String albumName = mService.getStreamAlbumName();
			if (MediaStore.UNKNOWN_STRING.equals(albumName))
				albumName = getString(R.string.unknown_album_name);
			mAlbumName.setText(albumName);

			String trackName = mService.getStreamTrackName();

			if ( trackName != null )
				mTrackName.setText(trackName);

			Bitmap b = mService.getStreamAlbumCover();

			// A stream without a cover falls back to defaultImage.
			if ( b == null ) {
				b = defaultImage;
			}

			MusicUtils.recycleBitmap(mAlbum,defaultImage);

			mAlbum.setImageBitmap(b);

		}
		catch(Exception ex)
		{

		}

	}

	private void updateTrackInfo()
	{
		if (mService == null)
		{
			return;
		}
		try
		{
			String path = mService.getPath();
			// A null path means nothing is loaded, so the screen closes.
			if (path == null)
			{
				finish();
				return;
			}

			if (mService.getAudioId() < 0 && path.toLowerCase().startsWith("http://"))
			{
				// Remote URL without track metadata: show only the path.
				((View) mArtistName.getParent()).setVisibility(View.INVISIBLE);
				((View) mAlbumName.getParent()).setVisibility(View.INVISIBLE);
				// Artwork is hidden only in portrait; in landscape it keeps its previous image.
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					mAlbum.setVisibility(View.GONE);
				}
				mTrackName.setText(path);
		
			}
			else
			{


				//enable the next buttons

				mNextButton.setImageResource(R.drawable.forward_btn);
				mPrevButton.setImageResource(R.drawable.rewind_btn);

				((View) mArtistName.getParent()).setVisibility(View.VISIBLE);
				((View) mAlbumName.getParent()).setVisibility(View.VISIBLE);
				// Restores views the URL branch may have hidden.
				mAlbum.setVisibility(View.VISIBLE);
				String artistName = mService.getArtistName();
				if (MediaStore.UNKNOWN_STRING.equals(artistName))
					artistName = getString(R.string.unknown_artist_name);
				mArtistName.setText(artistName);
				String albumName = mService.getAlbumName();
				mService.getAlbumId();
				if (MediaStore.UNKNOWN_STRING.equals(albumName))
					albumName = getString(R.string.unknown_album_name);
				mAlbumName.setText(albumName);

				mTrackName.setText(mService.getTrackName());

				// Artwork comes from MusicUtils' cache by the current album id, falling back to
				// defaultImage.
				Bitmap b = MusicUtils.getArtworkFromExtrasCache(getApplicationContext(),MusicUtils.getCurrentAlbumId(),true,false);
				if ( b == null ) {
					b = defaultImage;
				}

				MusicUtils.recycleBitmap(mAlbum,defaultImage);

				mAlbum.setImageBitmap(b);

			}

			// Read in both branches; refreshNow only acts when it is positive.
			mDuration = mService.duration();

		}
		catch (RemoteException ex)
		{
			// A remote failure closes the screen.
			finish();
		}
	}

	private View.OnClickListener mPauseListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			doPauseResume();
		}
	};

	/**
	 * Toggles a stream by sending a togglepause command intent to MediaPlaybackService instead of
	 * calling the binder; it is sent only if the service reports the stream initialized, resumable
	 * or playing, otherwise the click does nothing. The icon is not changed here; the receiver
	 * updates it on streamstatechanged.
	 */
	private View.OnClickListener mPauseStreamListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			if (mService != null) {
				try {
					boolean live = mService.isInitialized();
					boolean resumable = mService.isStreamResumable();
					boolean isPlaying = mService.isPlaying();

					if (live || resumable || isPlaying) {
						Intent serviceintent = new Intent(getApplicationContext(), MediaPlaybackService.class);
						serviceintent.setAction("com.melrarex.music.musicservicecommand");

						serviceintent.putExtra("command", "togglepause");
						getApplicationContext().startService(serviceintent);

					}
				}

				catch(Exception ex)
				{

				}

			}
		}
	};

	private View.OnClickListener mExitListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			WidgetHostActivity.this.finish();
		}
	};
	/**
	 * Within the first 2000 ms the click goes to the previous track: at 1500 ms prev() runs, at
	 * 2500 ms the track seeks to 0 and plays.
	 */
	private View.OnClickListener mPrevListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			if (mService == null)
				return;
			try
			{
				// restart the current track unless it has only just begun
				if (mService.position() < 2000)
				{
					mService.prev();
				}
				else
				{
					mService.seek(0);
					mService.play();
				}
			}
			catch (RemoteException ex)
			{
			}
		}
	};

	/**
	 * Advances through the service; the screen updates when the metachanged broadcast arrives.
	 */
	private View.OnClickListener mNextListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			if (mService == null)
				return;
			try
			{
				mService.next();
			}
			catch (RemoteException ex)
			{
			}
		}
	};

}
