/*
 * Runs an album lookup off the main thread: doInBackground simplifies the album text with
 * StringOptimize, asks SimpleLastFmAPI for up to mLimit matches and then releases the API object,
 * and the outcome goes to AlbumSearchCallbacks. Every callback is posted through a Handler made in
 * the constructor, so it runs on the thread that built the task. Callbacks must be registered
 * before execute, since onPreExecute is the first to read them.
 */
package com.melrarex.music;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.melrarex.music.fd.Album;
import com.melrarex.music.simplelastfmapi.SimpleLastFmAPI;
import com.melrarex.stringoptimize.StringOptimize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class AlbumSearch extends AsyncTask<Void, Void, ArrayList<Album>> {

	private final static String TAG = "AlbumSearch";

	private String artist = null;
	private String album = null;
	private Context context = null;
	private AlbumSearchCallbacks mCallbacks = null;
	private Handler mHandler = null;
	private String mLimit = "5";

	/**
	 * A null context falls back to MusicUtils' application context; in both cases only the
	 * application context is kept.
	 */
	public AlbumSearch(Context ctx, String album, String artist) {
		if (ctx == null) {
			ctx = MusicUtils.getApplicationContext();
		}
		ctx = ctx.getApplicationContext();
		this.artist = artist;
		this.album = album;
		this.context = ctx;
		mHandler = new Handler();
	}

	public void setLimit(int to) {
		try {
			mLimit = Integer.toString(to);
		} catch (NumberFormatException e) {
			mLimit = "5";
		}

	}

	@Override
	protected void onPreExecute() {
		if (mCallbacks != null) {
			mHandler.post(new Runnable() {
				public void run() {
					mCallbacks.searchStarting();
				}

			});
		}
	}

	@Override
	protected ArrayList<Album> doInBackground(Void... params) {
		SimpleLastFmAPI lSearch = null;
		ArrayList<Album> al = null;
		if (isCancelled()) {
			return null;
		}
		lSearch = new SimpleLastFmAPI(context);
		try {

			StringOptimize strop = new StringOptimize();
			al = lSearch.searchForAlbum(strop.optimizeStringSimple(album),
					mLimit);

		} catch (IOException e) {
			// An IOException leaves al null, which onPostExecute reports as searchComplete(null,
			// null).
			e.printStackTrace();
		} finally {
			lSearch.finish();
		}
		// A cancelled task returns null, and AsyncTask then calls onCancelled instead of
		// onPostExecute.
		if (isCancelled()) {
			return null;
		}
		return al;
	}

	@Override
	protected void onCancelled(ArrayList<Album> result) {
		if (mCallbacks != null) {
			mHandler.post(new Runnable() {
				public void run() {
					mCallbacks.searchCancelled();
				}

			});
		}
	}

	@Override
	protected void onPostExecute(final ArrayList<Album> result) {
		// Art URLs are collected in result order, so urls.get(i) belongs to result.get(i); a null
		// or empty result reports null for both lists.
		if (result != null && result.size() != 0) {
			Iterator<Album> itr = result.iterator();
			final ArrayList<String> urls = new ArrayList<String>();
			while (itr.hasNext()) {
				Album alb = itr.next();
				urls.add(alb.album_art());
			}
			if (mCallbacks != null) {
				mHandler.post(new Runnable() {
					public void run() {
						mCallbacks.searchComplete(result, urls);
					}

				});

			}
		} else {
			if (mCallbacks != null) {
				mHandler.post(new Runnable() {
					public void run() {
						mCallbacks.searchComplete(null, null);
					}

				});
			}
		}

	}

	public void registerCallbacks(AlbumSearchCallbacks cb) {
		mCallbacks = cb;
	}
}
