/*
 * Shows two chart lists, top songs and the artists drawn from those songs, and loads them first
 * from a local text store and then refreshes them in the background. onCreate starts both
 * cache-loading tasks. When the artist cache task finishes, it decides whether a network refresh
 * is due. The refresh thread gathers tracks and hands them to addCharts, which publishes them on
 * the UI thread and starts DownloadArtistsImageUrls to fill in artist pictures and save the
 * artists back to the store. Running AsyncTasks, threads and DownloadImages jobs are kept in lists
 * guarded by the fragment's own monitor, so clicks, goHome and onDestroy can cancel them. A
 * preference change or regained connectivity asks the host activity, through
 * OnReloadFragmentListener, to rebuild the fragment.
 */
package com.melrarex.music;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.melrarex.music.fd.Artist;
import com.melrarex.music.fd.Track;
import com.melrarex.music.simplelastfmapi.SimpleLastFmAPI;
import com.melrarex.utils.LavaUtils;
import com.melrarex.utils.TextManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public class OnlineFragment extends SherlockFragment implements MusicUtils.Defs {

	/**
	 * Token returned by bindToService in onActivityCreated; its only use is unbinding in
	 * onDestroyView.
	 */
	private MusicUtils.ServiceToken mToken = null;
	private HashSet<String> keepers = null;
	/**
	 * Backing list of onlineSongsAdapter; it is replaced on the UI thread and followed by
	 * notifyDataSetChanged so the list view stays consistent.
	 */
	private ArrayList<Track> onlineSongs = null;
	/**
	 * Backing list of onlineArtistsAdapter. DownloadArtistsImageUrls reads a copy of it from a
	 * worker thread and edits the shared Artist objects inside it.
	 */
	private ArrayList<Artist> onlineArtists = null;
	private TopSongsAdapter onlineSongsAdapter = null;
	private TopArtistsAdapter onlineArtistsAdapter = null;
	/**
	 * mArtist, mParent and mAlbum come from the arguments, else the saved state, else the activity
	 * intent. A null mParent is charts mode: only then are the cache loads started and the artists
	 * list attached.
	 */
	private String mArtist = null;
	private String mParent = null;
	private String mAlbum = null;
	/**
	 * The three task lists are touched only inside synchronized(this), through the add/remove
	 * helpers, clearAllTasks and onDestroy.
	 */
	private ArrayList<AsyncTask> asyncTasks = null;
	private ArrayList<Thread> mThreads = null;
	private ArrayList<DownloadImages> imageDownloadThreads = null;
	/**
	 * Set in onAttach only when the activity implements the interface; while it is null, reload
	 * requests are skipped.
	 */
	private OnReloadFragmentListener mReloadFragmentListener = null;
	/**
	 * Decided once in onCreate from the data setting. It picks the data_disabled layout in
	 * onCreateView and the settings link in onViewCreated.
	 */
	private boolean shouldFetchTopTracksArtists = true;
	private com.melrarex.music.BitmapManager mBitmapManager = null;
	private ProgressBar mFirstHalfSmallProgressBar = null;
	private ProgressBar mSecondHalfSmallProgressBar = null;
	private ProgressBar mFirstHalfLargeProgressBar = null;
	private ProgressBar mSecondHalfLargeProgressBar = null;
	/**
	 * Kept in a field because SharedPreferences holds its change listeners weakly; a listener with
	 * no other reference could be collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = null;
	/**
	 * Set by the preference listener and consumed by the next onStart, which then requests a
	 * reload instead of registering the connectivity receiver.
	 */
	private boolean shouldReload = false;
	/**
	 * Lets the anonymous Runnables pass this fragment itself to onReload.
	 */
	private final Fragment mFragment = this;
	/** This are default images */
	private Bitmap defaultImage = null;
	/**
	 * Placeholder set on every row image until BitmapManager delivers the real picture; recycled
	 * in onDestroy.
	 */
	private Bitmap mLoadingIcon = null;
	/**
	 * The flipper and its three bars exist only in the portrait layout, so they stay null in
	 * landscape and are used only inside the portrait branch.
	 */
	private ViewFlipper viewFlipper = null;
	private LinearLayout topArtistsBottom;
	private LinearLayout topArtistsTop;
	private LinearLayout topSongs;
	private TextView artistsTitle = null;
	/**
	 * Flipper page to restore: 0 is the first page with the artists bar at the bottom, 1 the page
	 * reached by tapping that bar. The retained instance keeps it across view recreation.
	 */
	private int mCurrentChildPos = 0;
	/**
	 * Set true when onCreate starts the cache loads; cleared once cache or network results arrive,
	 * or when a load task is cancelled.
	 */
	private boolean mFirstHalfLoading = false;
	private boolean mSecondHalfLoading = false;
	/**
	 * Name of the TextManager store shared by the save, load and delete helpers; every key inside
	 * it is prefixed with TAG.
	 */
	private static final String TOPSONGSARTISTS = "onlineframgenttops";
	
	public static final String TAG = "OnlineFragment";
	
	 /**
	  * Registered in onStart and removed in onStop. When the broadcast reports connectivity (a
	  * missing extra reads as false, meaning connected), it asks the host to rebuild the fragment,
	  * but only while the data-disabled layout is showing.
	  */
	 private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
	            	if (getView() != null && getActivity() != null) {
	            		// The data-enabled layout is already live, so there is nothing to rebuild.
	            		View v = getView().findViewWithTag("dataenabled");
	            		if (v != null)
	            			return;
	            		shouldReload = false;
	            		if (mReloadFragmentListener != null) {
	        				final Bundle bundle = new Bundle();
	        				bundle.putString("parent", mParent);
	        				bundle.putString("artistname", mArtist);
	        				bundle.putString("albumName", mAlbum);
	        				// The request is posted from a tracked thread, so clearAllTasks can
	        				// interrupt it before it reaches the UI thread.
	        				Thread t = new Thread(new Runnable() {
								
								@Override
								public void run() {
									Activity act = getActivity();
									// Bails out if the fragment was detached or clearAllTasks
									// interrupted this thread.
									if (act == null || Thread.interrupted())
										return;
									act.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											mReloadFragmentListener.onReload(bundle, mFragment);
										}
									});
								}
							});
	        				t.start();
	        				addToThreadList(t);
	        			}
	            	}
	            }
	        }
	    };
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host without the interface throws ClassCastException here, which is swallowed and
		// leaves the listener null.
		try {
			mReloadFragmentListener = (OnReloadFragmentListener) activity;
		} catch (ClassCastException e) {
		}
	}

	public interface OnReloadFragmentListener {
		public boolean onReload(Bundle arguments, Fragment fragment);
	}

	/**
	 * The add/remove helpers share the fragment's monitor with clearAllTasks and onDestroy, so a
	 * callback's add or remove never interleaves with their loops over the same list.
	 */
	private void addToImageTaskList(DownloadImages task) {
		synchronized (this) {
			imageDownloadThreads.add(task);
		}
	}

	private void removeFromImageTaskList(DownloadImages task) {
		synchronized (this) {
			imageDownloadThreads.remove(task);
		}
	}

	private void addToTaskList(AsyncTask task) {
		synchronized (this) {
			asyncTasks.add(task);
		}
	}

	private void removeFromTaskList(AsyncTask task) {
		synchronized (this) {
			asyncTasks.remove(task);
		}
	}

	private void addToThreadList(Thread thread) {
		synchronized (this) {
			mThreads.add(thread);
		}
	}

	private void removeFromThreadList(Thread thread) {
		synchronized (this) {
			mThreads.remove(thread);
		}
	}
	
	/**
	 * Cancels every tracked AsyncTask with interruption, interrupts every tracked thread, then
	 * empties the lists. Each cancelled task's onCancelled later calls removeFromTaskList on the
	 * already-empty list, which does nothing. DownloadImages jobs are left running here and are
	 * cancelled only in onDestroy.
	 */
	private void clearAllTasks() {
		synchronized (this) {
			keepers.clear();
			if (asyncTasks.size() > 0) {
				for (AsyncTask task : asyncTasks) {
					task.cancel(true);
				}
			}
			asyncTasks.clear();
			if (mThreads.size() > 0) {
				for (Thread thread : mThreads) {
					thread.interrupt();
				}
			}
			mThreads.clear();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Either requests the pending reload or, when none is pending, starts listening for
	 * connectivity. Only one of the two happens per start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (shouldReload) {
			shouldReload = false;
			if (mReloadFragmentListener != null) {
				final Bundle bundle = new Bundle();
				bundle.putString("parent", mParent);
				bundle.putString("artistname", mArtist);
				bundle.putString("albumName", mAlbum);
				// Unlike the receiver's thread, this thread is not added to mThreads, so
				// clearAllTasks cannot interrupt it.
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						// A fragment detached meanwhile has no activity left to reload it.
						Activity activity = getActivity();
						if (activity != null) activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								mReloadFragmentListener.onReload(bundle, mFragment);
							}
						});
					}
				});
				t.start();
			}
		} else {
			// Registered on the application context, so it must be unregistered from that same
			// context, which onStop does.
			getActivity().getApplicationContext().registerReceiver(mConnReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	/**
	 * Cancels tasks and threads first, then recycles the shared placeholders, cancels the image
	 * downloads and drops the preference listener.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		clearAllTasks();
		if (defaultImage != null)
			defaultImage.recycle();
		if (mLoadingIcon != null)
			mLoadingIcon.recycle();
		synchronized (this) {
			if (this.imageDownloadThreads.size() > 0) {
				for (DownloadImages task : this.imageDownloadThreads) {
					task.cancel();
				}
			}
			imageDownloadThreads.clear();
		}
		if (prefChangeListener != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MusicUtils
					.getApplicationContext());
			if (pref != null) {
				pref.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// Throws IllegalArgumentException when onStart took the reload branch and never
			// registered the receiver; that case is ignored.
			getActivity().getApplicationContext().unregisterReceiver(mConnReceiver);
		} catch (IllegalArgumentException ex) {
			
		}
	}
	
	/**
	 * Saves the same keys onCreate reads. It also snapshots the flipper page into the field, which
	 * the retained instance carries to the next onViewCreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("artistname", mArtist);
		outState.putString("albumName", mAlbum);
		outState.putString("parent", mParent);
		if (viewFlipper != null)
			mCurrentChildPos = viewFlipper.getDisplayedChild();
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mToken != null) {
			MusicUtils.unbindFromService(mToken);
		}
		// Only the data-enabled layout has the two lists. Row images are recycled and the adapters
		// detached so the lists let go of the views and bitmaps.
		View v = getView().findViewWithTag("dataenabled");
		if (v != null) {
			ListView secondHalfView = (ListView) getView().findViewById(R.id.second_half_list);
			if (secondHalfView != null) {
				for (int i = 0; i < secondHalfView.getChildCount(); i++) {
					View temp = secondHalfView.getChildAt(i);
					if (temp != null) {
						ImageView cover = null;
						// Album mode uses the album-cover view ID for rows; every other mode uses
						// the artist-picture ID.
						if (mParent == null || !mParent.equalsIgnoreCase("album")) {
							cover = (ImageView) temp.findViewById(R.id.online_artists_row_artist_picture);
						} else {
							cover = (ImageView) temp.findViewById(R.id.online_albums_row_album_cover);
						}
						MusicUtils.recycleBitmap(cover, defaultImage, mLoadingIcon);
					}
				}
				secondHalfView.setAdapter(null);
			}
			ListView firstHalfView = (ListView) getView().findViewById(R.id.first_half_list);
			if (firstHalfView != null) {
				for (int i = 0; i < firstHalfView.getChildCount(); i++) {
					View temp = firstHalfView.getChildAt(i);
					if (temp != null) {
						ImageView cover = (ImageView) temp.findViewById(R.id.online_songs_row_album_cover);
						MusicUtils.recycleBitmap(cover, defaultImage, mLoadingIcon);
					}
				}
				firstHalfView.setAdapter(null);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = null;
		// Because the instance is retained, a later change in data state only takes effect when
		// the host rebuilds the fragment through onReload.
		if (!shouldFetchTopTracksArtists) {
			view = inflater.inflate(R.layout.data_disabled, null);
			view.setTag("datadisabled");
		} else {
			view = inflater.inflate(R.layout.onlinesearch, null);
			view.setTag("dataenabled");
		}
		return view;
	}

	/**
	 * The show/hide helpers do nothing once the view is gone. The bars are looked up in
	 * onViewCreated and may be null if the layout lacks them.
	 */
	private void hideFirstHalfSmallProgress() {
		if (getView() == null)
			return;
		if (this.mFirstHalfSmallProgressBar != null) {
			mFirstHalfSmallProgressBar.setVisibility(View.GONE);
		}
	}

	private void hideSecondHalfSmallProgress() {
		if (getView() == null)
			return;
		if (this.mSecondHalfSmallProgressBar != null) {
			mSecondHalfSmallProgressBar.setVisibility(View.GONE);
		}
	}

	private void hideFirstHalfLargeProgress() {
	}

	private void hideSecondHalfLargeProgress() {
	}

	private void showFirstHalfSmallProgress() {
		if (getView() == null)
			return;
		if (this.mFirstHalfSmallProgressBar != null) {
			mFirstHalfSmallProgressBar.setVisibility(View.VISIBLE);
		}
	}

	private void showSecondHalfSmallProgress() {
		if (getView() == null)
			return;
		if (this.mSecondHalfSmallProgressBar != null) {
			mSecondHalfSmallProgressBar.setVisibility(View.VISIBLE);
		}
	}

	private void showFirstHalfLargeProgress() {
	}

	private void showSecondHalfLargeProgress() {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (!shouldFetchTopTracksArtists) {
			// With data disabled, tapping the message opens settings with request code 14, the
			// same code the menu item uses.
			final TextView message = (TextView) getView().findViewById(R.id.data_disabled);
			message.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), MusicSettings.class);
					startActivityForResult(intent, 14);
				}
			});
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				viewFlipper = (ViewFlipper) getView().findViewById(R.id.viewFlipper);
				topSongs = (LinearLayout)getView().findViewById(R.id.topSongs);
				topArtistsBottom = (LinearLayout) getView().findViewById(R.id.topArtistsBottom);
				topArtistsTop = (LinearLayout)getView().findViewById(R.id.topArtistsTop);
				artistsTitle = (TextView) getView().findViewById(R.id.s_title);
				// Restores page 1 by hiding the bottom artists bar and showing the songs bar,
				// mirroring what the bar click listeners do.
				if (mCurrentChildPos != 0) {
					topArtistsBottom.setVisibility(View.GONE);
					topSongs.setVisibility(View.VISIBLE);
				}
				if (mArtist != null)
					artistsTitle.setText("Artists similar to "+mArtist);
				viewFlipper.setDisplayedChild(mCurrentChildPos);
				topArtistsBottom.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Skips the animation and state change if page 1 is already showing.
						if (viewFlipper.getDisplayedChild() != 1) {
							viewFlipper.setInAnimation(getActivity(), R.anim.slide_in_up_flipper);
							viewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_up_flipper);
							viewFlipper.setDisplayedChild(1);
							mCurrentChildPos = viewFlipper.getDisplayedChild();
							topArtistsBottom.setVisibility(View.GONE);
							topSongs.setVisibility(View.VISIBLE);
						}
					}
				});
				topArtistsTop.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
					}
				});
				topSongs.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Returning to page 0 brings back the bottom artists bar; the songs bar is
						// left visible.
						if (viewFlipper.getDisplayedChild() != 0) {
							viewFlipper.setInAnimation(getActivity(), R.anim.slide_in_down_flipper);
							viewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_down_flipper);
							viewFlipper.setDisplayedChild(0);
							mCurrentChildPos = viewFlipper.getDisplayedChild();
							topArtistsBottom.setVisibility(View.VISIBLE);
						}
					}
				});
			}
			// These lookups run in both orientations. findViewById returns null for a bar the
			// layout lacks, and the helpers check for that.
			mFirstHalfSmallProgressBar = (ProgressBar) getView().findViewById(R.id.f_small_progressbar);
			mSecondHalfSmallProgressBar = (ProgressBar) getView().findViewById(R.id.s_small_progressbar);
			mFirstHalfLargeProgressBar = (ProgressBar) getView().findViewById(R.id.f_large_progressbar);
			mSecondHalfLargeProgressBar = (ProgressBar) getView().findViewById(R.id.s_large_progressbar);
			showFirstHalfLargeProgress();
			showSecondHalfLargeProgress();
			ListView firstHalfView = (ListView) getView().findViewById(R.id.first_half_list);
			// The adapters were built in onCreate and are retained, so a recreated view rebinds
			// the same data without reloading it.
			firstHalfView.setAdapter(this.onlineSongsAdapter);
			firstHalfView.setOnItemClickListener(onlineSongsSelectedListener);
			ListView secondHalfView = (ListView) getView().findViewById(R.id.second_half_list);
			// Only charts mode attaches the artists adapter and click listener to the second list.
			if (mParent == null) {
				secondHalfView.setAdapter(this.onlineArtistsAdapter);
				secondHalfView.setOnItemClickListener(onlineArtistsSelectedListener);
				onlineArtistsAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// The connection callbacks are empty. The returned token matters only so onDestroyView can
		// unbind.
		mToken = MusicUtils.bindToService(getActivity(), new ServiceConnection() {
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
			}
			
			@Override
			public void onServiceDisconnected(ComponentName classname) {
			}
		});
	}
	

	/**
	 * Writes one key group per track, indexed from 0, then the count, then a timestamp. For two
	 * tracks the keys are OnlineFragmenttoptrack0, OnlineFragmenttoptrack1 and so on, with
	 * OnlineFragmenttotaltopsongs set to "2". Artist names are joined with commas. It is called
	 * from a daemon thread started by addCharts.
	 */
	private void saveTopTracksInCache(ArrayList<Track> localTracks) {
		TextManager tmgr = new TextManager(MusicUtils.getApplicationContext(), TOPSONGSARTISTS);
		int i = 0;
		for (Track tr: localTracks) {
			tmgr.put(TAG+"toptrack"+i, tr.name());
			tmgr.put(TAG+"album"+i, tr.album());
			tmgr.put(TAG+"artists"+i, LavaUtils.getArrayListAsString(tr.artists(), ","));
			tmgr.put(TAG+"url"+i, tr.url());
			tmgr.put(TAG+"largeurl"+i, tr.largeUrl());
			i++;
		}
		tmgr.put(TAG+"totaltopsongs", Integer.toString(i));
		tmgr.finish();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MusicUtils.getApplicationContext());
		SharedPreferences.Editor ed = pref.edit();
		// This timestamp in milliseconds feeds the 72-hour refresh check in
		// LoadTopArtistsFromCache.
		ed.putLong("pref_online_top_songs_update", new Date().getTime());
		ed.commit();
	}

	/**
	 * Same layout as the track cache, with name and picture URL per index. It runs on a daemon
	 * thread started by DownloadArtistsImageUrls.onPostExecute once the picture URLs are filled
	 * in.
	 */
	private void saveTopArtistsInCache(ArrayList<Artist> artists) {
		TextManager tmgr = new TextManager(MusicUtils.getApplicationContext(), TOPSONGSARTISTS);
		int i = 0;
		for (Artist artist: artists) {
			tmgr.put(TAG+"topartist"+i, artist.name());
			tmgr.put(TAG+"topartisturl"+i, artist.imageurl());
			i++;
		}
		tmgr.put(TAG+"totalartists", Integer.toString(i));
		tmgr.finish();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MusicUtils.getApplicationContext());
		SharedPreferences.Editor ed = pref.edit();
		ed.putLong("pref_online_top_artists_update", new Date().getTime());
		ed.commit();
	}

	private ArrayList<Artist> loadTopArtistsFromCache() {
		TextManager tmgr = new TextManager(MusicUtils.getApplicationContext(), TOPSONGSARTISTS);
		int total = 0;
		try {
			// Integer.parseInt throws NumberFormatException for a null or non-numeric value, so a
			// missing count leaves total at 0 and the method returns null.
			total = Integer.parseInt(tmgr.get(TAG+"totalartists"));
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
		if (total == 0) {
			tmgr.finish();
			return null;
		}
		ArrayList<Artist> artists = new ArrayList<Artist>(total);
		for (int i = 0; i < total; i++) {
			String name = tmgr.get(TAG+"topartist"+i);
			String url = tmgr.get(TAG+"topartisturl"+i);
			Artist artist = Artist.get(name, url, true);
			artists.add(artist);
		}
		tmgr.finish();
		return artists;
	}

	
	/**
	 * Clears the whole store, both songs and artists. Both timestamps live in SharedPreferences
	 * and are untouched here.
	 */
	private void deleteCachedItems() {
		TextManager tmgr = new TextManager(MusicUtils.getApplicationContext(), TOPSONGSARTISTS);
		tmgr.clear();
		tmgr.finish();
	}
	
	private ArrayList<Track> loadTopTracksFromCache() {
		TextManager tmgr = new TextManager(MusicUtils.getApplicationContext(), TOPSONGSARTISTS);
		int total = 0;
		try {
			// As in the artist loader, an absent or malformed count gives 0 and a null result.
			total = Integer.parseInt(tmgr.get(TAG+"totaltopsongs"));
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
		if (total == 0) {
			tmgr.finish();
			return null;
		}
		ArrayList<Track> tracks = new ArrayList<Track>(total);
		for (int i = 0; i < total; i++) {
			String title = tmgr.get(TAG+"toptrack"+i);
			String album = tmgr.get(TAG+"album"+i);
			String artists = tmgr.get(TAG+"artists"+i);
			String url = tmgr.get(TAG+"url"+i);
			String largeurl = tmgr.get(TAG+"largeurl"+i);
			// Each entry gets its own try, so one bad entry is skipped instead of losing the rest.
			// The list can end up shorter than total, or empty.
			try {
				Track tr = new Track(title, LavaUtils.getStringAsArrayList(artists, ","), album, url);
				tr.setLargeUrl(largeurl);
				tracks.add(tr);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		tmgr.finish();
		return tracks;
	}
	
	
	/**
	 * Works only in charts mode. It cancels pending work, resets the titles, empties both lists
	 * and reloads them from the store. The artist load may then start a network refresh as usual.
	 */
	public void goHome() {
		if (mParent != null)
			return;
		clearAllTasks();
		TextView songsTitle = (TextView) getView().findViewById(R.id.first_half_title);
		songsTitle.setText("Top Songs");
		TextView artistsTitle = (TextView) getView().findViewById(R.id.second_half_title);
		artistsTitle.setText("Top Artists");
		if (this.artistsTitle != null) {
			this.artistsTitle.setText("Top Artists");
		}
		onlineSongs.clear();
		onlineArtists.clear();
		onlineSongsAdapter.notifyDataSetChanged();
		onlineArtistsAdapter.notifyDataSetChanged();
		LoadTopSongsFromCache ls = new LoadTopSongsFromCache();
		addToTaskList(ls);
		ls.execute();
		LoadTopArtistsFromCache ts = new LoadTopArtistsFromCache();
		addToTaskList(ts);
		ts.execute();
	}
	
	/**
	 * Runs on the refresh thread. It derives the artist list from the union of all track artists,
	 * with no picture URLs yet, and sorts it. Note that the stored cache is cleared before the
	 * activity check, so it is gone even when the method returns early.
	 */
	private void  addCharts(final ArrayList<Track> tracks) {
		deleteCachedItems();
		final HashSet<String> uniqueArtists = new HashSet<String>();
		for (Track tr : tracks) {
			uniqueArtists.addAll(tr.artists());
		}
		final ArrayList<Artist> artists = new ArrayList<Artist>(uniqueArtists.size());
		for (String ar : uniqueArtists) {
			Artist artist = Artist.get(ar, null, false);
			artists.add(artist);
		}
		if (artists != null && artists.size() > 0) {
			Collections.sort(artists);
		}
		Activity act = getActivity();
		if (act == null)
			return;
		act.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				onlineSongs.clear();
				onlineSongs.addAll(tracks);
				onlineSongsAdapter.notifyDataSetChanged();
				// The adapter wraps onlineArtists itself, so clearing the adapter empties that
				// list and notifies, and the addAll refills the same list.
				onlineArtistsAdapter.clear();
				onlineArtists.addAll(artists);
				onlineArtistsAdapter.notifyDataSetChanged();
				// Saving runs on an untracked daemon thread, keeping disk writes off the UI
				// thread.
				Thread th = new Thread(new Runnable() {
					
					@Override
					public void run() {
						saveTopTracksInCache(tracks);
					}
				});
				th.setDaemon(true);
				th.start();
				// Prefetches each track's cover URL into the shared image namespace; the job
				// removes itself from the tracked list when it finishes or is cancelled.
				ArrayList<String> urls = new ArrayList<String>(tracks.size());
				for(Track t : tracks) {
					urls.add(t.url());
				}
				final DownloadImages di = new DownloadImages(getActivity(), urls);
				di.forceImageDownload(true);
				di.setNamespace("OnlineArtistsAlbums");
				di.setWidthHeight(MusicUtils.DEFAULT_SMALL_IMAGE_WIDTH, MusicUtils.DEFAULT_SMALL_IMAGE_HEIGHT);
				di.registerCallbacks(new DownloadImagesCallbacks() {
					
					@Override
					public void fileDownloaded(String url) {
					}
					
					@Override
					public void downloadFinished() {
						removeFromImageTaskList(di);
					}
					
					@Override
					public void downloadCancelled() {
						removeFromImageTaskList(di);
					}
				});
				addToImageTaskList(di);
				di.start();
				// Receives the same name set the artist list was built from and fills each
				// Artist's picture URL in place.
				DownloadArtistsImageUrls da = new DownloadArtistsImageUrls();
				addToTaskList(da);
				da.execute(uniqueArtists);
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With a retained instance, onCreate runs once per fragment object, not on every rotation,
		// so the lists, adapters and tasks created below persist.
		setRetainInstance(true);
		defaultImage = MusicUtils.getDefaultArtwork(getActivity());
		mLoadingIcon = MusicUtils.getLoadingIcon(getActivity());
		mBitmapManager = new BitmapManager();
		mBitmapManager.setPlaceholder(defaultImage);
		Intent intent = getActivity().getIntent();
		if (getArguments() != null) {
			Bundle bundle = getArguments();
			mArtist = bundle.getString("artistname");
			mParent = bundle.getString("parent");
			mAlbum = bundle.getString("albumName");
			bundle.getString("albumart");
		} else if (savedInstanceState != null) {
			mArtist = savedInstanceState.getString("artistname");
			mParent = savedInstanceState.getString("parent");
			mAlbum = savedInstanceState.getString("albumName");
			savedInstanceState.getString("albumart");
		} else if (intent != null) {
			mArtist = intent.getStringExtra("artistname");
			mParent = intent.getStringExtra("parent");
			mAlbum = intent.getStringExtra("albumName");
			intent.getStringExtra("albumart");
		}
		asyncTasks = new ArrayList<AsyncTask>();
		mThreads = new ArrayList<Thread>();
		imageDownloadThreads = new ArrayList<DownloadImages>();
		keepers = new HashSet<String>();
		onlineSongs = new ArrayList<Track>();
		onlineArtists = new ArrayList<Artist>();
		onlineSongsAdapter = new TopSongsAdapter(getActivity(), R.layout.online_songs_list_row, onlineSongs);
		onlineSongsAdapter.setNotifyOnChange(true);
		onlineArtistsAdapter = new TopArtistsAdapter(getActivity(), R.layout.online_artists_list_row, onlineArtists);
		onlineArtistsAdapter.setNotifyOnChange(true);
		// A change to the regional-charts key zeroes both timestamps and clears the store, forcing
		// the next artist cache load to refetch. The nested commit re-enters this listener with
		// the timestamp keys, which do not match, so the reset runs once.
		prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if (key.equalsIgnoreCase("pref_music_fetch_regional_top_songs_artists")) {
					SharedPreferences.Editor ed = sharedPreferences.edit();
					ed.putLong("pref_online_top_songs_update", 0);
					ed.putLong("pref_online_top_artists_update", 0);
					ed.commit();
					deleteCachedItems();
				}
				// On the data-enabled layout only the regional key marks a reload. On the
				// data-disabled layout any key does, including the timestamps this class writes.
				// With no view, only a detached fragment with the regional key marks one.
				if (getView() != null) {
					View v = getView().findViewWithTag("dataenabled");
					if (v != null) {
						if (key.equalsIgnoreCase("pref_music_fetch_regional_top_songs_artists")) {
							shouldReload = true;
						}
					} else {
						shouldReload = true;
					}
				} else {
					if (isDetached()) {
						if (key.equalsIgnoreCase("pref_music_fetch_regional_top_songs_artists")) {
							shouldReload = true;
						}
					}
				}
			}
		};
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MusicUtils
				.getApplicationContext());
		if (pref != null) {
			pref.registerOnSharedPreferenceChangeListener(prefChangeListener);
		}
		// Cache loads start only in charts mode with data enabled. Otherwise
		// shouldFetchTopTracksArtists goes false and the disabled layout is shown.
		if (mParent == null) {
			if (!LavaUtils.isDataEnabled(getActivity())) {
				shouldFetchTopTracksArtists = false;
			} else {
				mFirstHalfLoading = true;
				mSecondHalfLoading = true;
				LoadTopSongsFromCache ls = new LoadTopSongsFromCache();
				addToTaskList(ls);
				ls.execute();
				LoadTopArtistsFromCache ts = new LoadTopArtistsFromCache();
				addToTaskList(ts);
				ts.execute();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
		super.onCreateOptionsMenu(menu, menuinflater);
		// Item ID 14 is the same code handled in onOptionsItemSelected and used as the settings
		// request code.
		menu.add(0, 14, 0, R.string.setting);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(14);
		if (item != null)
			item.setTitle(R.string.setting);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Returning true marks the settings item as consumed; other items go to the superclass.
		case 14: {
			Intent intent = new Intent();
			intent.setClass(getActivity(), MusicSettings.class);
			startActivityForResult(intent, 14);
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}
	private android.widget.AdapterView.OnItemClickListener onlineArtistsSelectedListener = new android.widget.AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position,
				long id) {
			// Pending loads and downloads are cancelled before leaving for the artist's track
			// list, even if the online check then fails.
			clearAllTasks();
			MusicUtils.postGAEvent(MusicUtils.getApplicationContext(), "Online", "ChartsArtistClicked",
					LavaUtils.getDataState(MusicUtils.getApplicationContext()), 0);
			if (!MusicUtils.shouldUseOnlineServices(getActivity())) {
				Toast.makeText(getActivity(),
						MusicUtils.getOnlineErrorMessage(getActivity()), Toast.LENGTH_SHORT).show();
				return;
			}
			Artist artist = onlineArtists.get(position);
			Intent intent = new Intent(getActivity(), TrackBrowserActivity.class);
			intent.putExtra("parent", "artist");
			intent.putExtra("online", true);
			intent.putExtra("type", "artist");
			intent.putExtra("artistname", artist.name());
			intent.putExtra("artistpictureurl", artist.imageurl());
			startActivity(intent);
		}
	};

	private android.widget.AdapterView.OnItemClickListener onlineSongsSelectedListener = new android.widget.AdapterView.OnItemClickListener() {

		// Opens a search for the track name. An empty or null album falls back to the fragment's
		// mAlbum, and the artist list and both image URLs travel as extras.
		@Override
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position,
				long id) {
			clearAllTasks();
			MusicUtils.postGAEvent(MusicUtils.getApplicationContext(), "Online", "ChartsSongClicked",
					LavaUtils.getDataState(MusicUtils.getApplicationContext()), 0);
			if (!MusicUtils.shouldUseOnlineServices(getActivity())) {
				Toast.makeText(getActivity(),
						MusicUtils.getOnlineErrorMessage(getActivity()), Toast.LENGTH_SHORT).show();
				return;
			}
			Track track = onlineSongs.get(position);
			Intent intent = new Intent(getActivity(), OnlineSearchableActivity.class);
			intent.setAction("android.intent.action.SEARCH");
			intent.putExtra(SearchManager.QUERY, track.name());
			String albumname = track.album();
			if (albumname == null || albumname.isEmpty())
				albumname = mAlbum;
			intent.putExtra("album", albumname);
			intent.putExtra("artists", track.artists());
			if (track.artists() != null && track.artists().size() > 0) {
			}
			intent.putExtra("url", track.url());
			intent.putExtra("largeurl", track.largeUrl());
			getActivity().startActivity(intent);
		}
	};
	/**
	 * Builds artist rows, reusing the convertView when one is given.
	 */
	public class TopArtistsAdapter extends ArrayAdapter<Artist> {
		
		private Context mContext = null;

		public TopArtistsAdapter(Context context, int resource, ArrayList<Artist> list) {
			super(context,resource, list);
			mContext = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.online_artists_list_row, parent, false);
			}
			TextView artistName = (TextView) row.findViewById(R.id.online_artists_row_artist_name);
			artistName.setText(getItem(position).name());
			ImageView artistPicture = (ImageView) row.findViewById(R.id.online_artists_row_artist_picture);
			// A reused row can still hold the previous artist's bitmap; it is recycled before the
			// loading icon goes in and BitmapManager loads the picture for this row's URL.
			MusicUtils.recycleBitmap(artistPicture, defaultImage, mLoadingIcon);
			artistPicture.setImageBitmap(mLoadingIcon);
			String url = getItem(position).imageurl();
			mBitmapManager.loadOnlinePictures(url, artistPicture);
			return row;
		}
	}
	
	public class TopSongsAdapter extends ArrayAdapter<Track> {
		
		public TopSongsAdapter(Context context, int resource, ArrayList<Track> list) {
			super(context,resource, list);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.online_songs_list_row, parent, false);
			}
			TextView songName = (TextView) row.findViewById(R.id.online_songs_row_song_name);
			songName.setText(getItem(position).name());
			TextView artistsName = (TextView) row.findViewById(R.id.online_songs_row_artists_name);
			// The artist names are joined with commas and trimmed of surrounding whitespace.
			artistsName.setText(LavaUtils.getArrayListAsString(getItem(position).artists(), ",").trim());
			ImageView albumCover = (ImageView) row.findViewById(R.id.online_songs_row_album_cover);
			MusicUtils.recycleBitmap(albumCover, defaultImage, mLoadingIcon);
			albumCover.setImageBitmap(mLoadingIcon);
			String url = getItem(position).url();
			mBitmapManager.loadOnlinePictures(url, albumCover);
			return row;
		}
	}
	

	/**
	 * Task to load top tracks from cache
	 * 
	 **/
	private class LoadTopSongsFromCache extends AsyncTask<Void, Void, ArrayList<Track>> {

		@Override
		protected ArrayList<Track> doInBackground(Void... ignored) {
			return loadTopTracksFromCache();
		}
		
		@Override
		protected void onCancelled(ArrayList<Track> ignored) {
			removeFromTaskList(this);
			mFirstHalfLoading = false;
			hideFirstHalfLargeProgress();
		}

		@Override
		protected void onPostExecute(ArrayList<Track> topTracks) {
			if (topTracks != null && topTracks.size() > 0) {
				mFirstHalfLoading = false;
				hideFirstHalfLargeProgress();
				Iterator<Track> it = topTracks.iterator();
				ArrayList<String> urls = new ArrayList<String>(topTracks.size());
				while (it.hasNext()) {
					Track t = it.next();
					urls.add(t.url());
				}
				final DownloadImages di = new DownloadImages(getActivity(), urls);
				di.forceImageDownload(true);
				di.setNamespace("OnlineArtistsAlbums");
				di.setWidthHeight(MusicUtils.DEFAULT_SMALL_IMAGE_WIDTH, MusicUtils.DEFAULT_SMALL_IMAGE_HEIGHT);
				di.registerCallbacks(new DownloadImagesCallbacks() {
					
					@Override
					public void fileDownloaded(String url) {
					}
					
					@Override
					public void downloadFinished() {
						removeFromImageTaskList(di);
					}
					
					@Override
					public void downloadCancelled() {
						removeFromImageTaskList(di);
					}
				});
				addToImageTaskList(di);
				di.start();
				onlineSongs.clear();
				onlineSongs.addAll(topTracks);
				onlineSongsAdapter.notifyDataSetChanged();
			}
			removeFromTaskList(this);
		}
	}
	
	/**
	 * Task to load top artists from cache
	 * 
	 **/
	private class LoadTopArtistsFromCache extends AsyncTask<Void, Void, ArrayList<Artist>> {

		@Override
		protected ArrayList<Artist> doInBackground(Void... ignored) {
			return loadTopArtistsFromCache();
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onCancelled(ArrayList<Artist> ignored) {
			removeFromTaskList(this);
			mFirstHalfLoading = false;
			hideFirstHalfLargeProgress();
			mSecondHalfLoading = false;
			hideSecondHalfLargeProgress();
		}

		@Override
		protected void onPostExecute(ArrayList<Artist> topCachedArtists) {
			if (topCachedArtists != null && topCachedArtists.size() > 0) {
				mFirstHalfLoading = false;
				hideFirstHalfLargeProgress();
				mSecondHalfLoading = false;
				hideSecondHalfLargeProgress();
				Iterator<Artist> it = topCachedArtists.iterator();
				ArrayList<String> urls = new ArrayList<String>(topCachedArtists.size());
				while (it.hasNext()) {
					Artist artist = it.next();
					urls.add(artist.imageurl());
				}
				final DownloadImages di = new DownloadImages(getActivity(), urls);
				di.forceImageDownload(true);
				di.setNamespace("OnlineArtistsAlbums");
				di.setWidthHeight(MusicUtils.DEFAULT_SMALL_IMAGE_WIDTH, MusicUtils.DEFAULT_SMALL_IMAGE_HEIGHT);
				di.registerCallbacks(new DownloadImagesCallbacks() {
					
					@Override
					public void fileDownloaded(String url) {
					}
					
					@Override
					public void downloadFinished() {
						removeFromImageTaskList(di);
					}
					
					@Override
					public void downloadCancelled() {
						removeFromImageTaskList(di);
					}
				});
				addToImageTaskList(di);
				di.start();
				onlineArtists.clear();
				onlineArtists.addAll(topCachedArtists);
				onlineArtistsAdapter.notifyDataSetChanged();
			}
			removeFromTaskList(this);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MusicUtils
					.getApplicationContext());
			long onlineSongsLastUpdateTime = 0;
			long onlineArtistsLastUpdateTime = 0;
			if (pref != null) {
				onlineSongsLastUpdateTime = pref.getLong("pref_online_top_songs_update",
						0);
				onlineArtistsLastUpdateTime = pref.getLong(
						"pref_online_top_artists_update", 0);
			}
			// Hours are computed with integer division by 3,600,000 ms. For example, 71 h 59 min
			// gives 71 and no refresh, while 72 h gives 72 and a refresh. A zeroed or never-set
			// timestamp always gives a huge value, as does either list being empty.
			long now = new Date().getTime();
			// Download every 72 hours
			if (((now - onlineSongsLastUpdateTime) / (1000 * 60 * 60)) >= 72
					|| ((now - onlineArtistsLastUpdateTime) / (1000 * 60 * 60)) >= 72
					|| onlineArtists.size() == 0 || onlineSongs.size() == 0) {
				
				if (onlineArtists.size() == 0) {	
				}
				// The refresh thread is a daemon and is not added to mThreads, so clearAllTasks
				// does not stop it.
				Thread t = new Thread(new Runnable() {
					public void run() {
						ArrayList<Track> localTracks = new ArrayList<Track>();
						SimpleLastFmAPI fm = new SimpleLastFmAPI(MusicUtils.getApplicationContext());
						// The primary chart source comes first. An IOException leaves it null,
						// which is treated the same as an empty result.
						try {
							ArrayList<Track> lastfmtop = null;
							try {
								lastfmtop = fm.getChartsTopTracks();
							} catch (IOException e) {
								e.printStackTrace();
							}
							if (lastfmtop != null && lastfmtop.size() > 0) {
								localTracks.addAll(lastfmtop);
							}
						} finally {
							fm.finish();
						}
						// The "en" regional chart is used only when the primary source gave
						// nothing. The "hi" chart below is appended whenever the preference
						// allows, whatever the primary result.
						if (localTracks.size() <= 0) {
							ArrayList<Track> entop = new RegionalContent(MusicUtils.getApplicationContext())
									.getRegionalCharts("en");
							if (entop != null && entop.size() > 0) {
								localTracks.addAll(entop);
							}
						}
						if (MusicUtils.shouldFetchRegionlTopSongsArtists(getActivity())) {
							ArrayList<Track> rctop = new RegionalContent(MusicUtils.getApplicationContext())
									.getRegionalCharts("hi");
							if (rctop != null && rctop.size() > 0) {
								localTracks.addAll(rctop);
							}
						}
						mFirstHalfLoading = false;
						mSecondHalfLoading = false;
						hideFirstHalfLargeProgress();
						hideSecondHalfLargeProgress();
						// Results are sorted and handed to addCharts. If nothing came back, the
						// lists keep whatever the cache provided.
						if (localTracks != null && localTracks.size() > 0) {
							Collections.sort(localTracks);
							addCharts(localTracks);
						}
					}
				});
				t.setDaemon(true);
				t.start();
			}
		}
	}
	
	/**
	 * Looks up a large picture URL for each artist name and stores it into the matching Artist
	 * object. It checks for cancellation before each lookup.
	 */
	private class DownloadArtistsImageUrls extends AsyncTask<HashSet<String>, Void, ArrayList<Artist>> {

		@Override
		protected ArrayList<Artist> doInBackground(HashSet<String>... params) {
			HashSet<String> artistsNames = params[0];
			SimpleLastFmAPI fm = new SimpleLastFmAPI(MusicUtils.getApplicationContext());
			Iterator<String> it = artistsNames.iterator();
			while (it.hasNext()) {
				if (isCancelled()) {
					fm.finish();
					return null;
				}
				String artist = it.next();
				String url = null;
				try {
					url = fm.getArtistPicture(artist, "large");
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (url != null) {
					// The loop walks a shallow copy, so it never iterates onlineArtists while the
					// UI thread changes it. The Artist objects are shared, so setImageUrl changes
					// what the adapter shows. Names match case-insensitively, first match only.
					Iterator<Artist> itr = new ArrayList<Artist>(onlineArtists).iterator();
					while (itr.hasNext()) {
						Artist art = itr.next();
						if (artist.equalsIgnoreCase(art.name())) {
							art.setImageUrl(url);
							break;
						}
					}
					// Progress is published after each found URL, but onProgressUpdate does
					// nothing, so rows pick up the new URLs only at onPostExecute.
					publishProgress();
				}
			}
			fm.finish();
			// Returns a snapshot. If goHome emptied the list meanwhile, the snapshot is empty and
			// onPostExecute skips saving and downloading.
			return  new ArrayList<Artist>(onlineArtists);
		}
		@Override
		protected void onCancelled() {
			removeFromTaskList(this);
		}
		
		@Override
		protected void onProgressUpdate(Void... ignored) {
		}
		
		@Override
		protected void onPostExecute(final ArrayList<Artist> artists) {
			if (artists == null || artists.size() == 0) {
				removeFromTaskList(this);
				return;
			}
			onlineArtistsAdapter.notifyDataSetChanged();
			Thread th = new Thread(new Runnable() {
				
				@Override
				public void run() {
					saveTopArtistsInCache(artists);
				}
			});
			th.setDaemon(true);
			th.start();
			ArrayList<String> urls = new ArrayList<String>(artists.size());
			Iterator<Artist> it = artists.iterator();
			while (it.hasNext()) {
				urls.add(it.next().imageurl());
			}
			final DownloadImages di = new DownloadImages(getActivity(), urls);
			di.forceImageDownload(true);
			di.setNamespace("OnlineArtistsAlbums");
			di.setWidthHeight(MusicUtils.DEFAULT_SMALL_IMAGE_WIDTH, MusicUtils.DEFAULT_SMALL_IMAGE_HEIGHT);
			di.registerCallbacks(new DownloadImagesCallbacks() {
				
				@Override
				public void fileDownloaded(String url) {
				}
				
				@Override
				public void downloadFinished() {
					removeFromImageTaskList(di);
				}
				
				@Override
				public void downloadCancelled() {
					removeFromImageTaskList(di);
				}
			});
			addToImageTaskList(di);
			di.start();
			removeFromTaskList(this);
		}
	}
}
