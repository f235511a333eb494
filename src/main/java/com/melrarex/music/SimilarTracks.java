/*
 * Finds tracks related to a given track and artist on a background thread and reports the result
 * to registered callbacks. doInBackground normalises the track name and reduces the artist to its
 * first artist. It then tries the SimpleLastFmAPI similar-tracks lookup, then that client's top
 * tracks for the artist, then SimpleEchonestApi top tracks, stopping at the first non-empty list.
 * onPostExecute logs a success or failure analytics event and posts the tracks, with their urls,
 * through the Handler made in the constructor. registerCallbacks has to come before execute, or no
 * start notice is sent.
 */
package com.melrarex.music;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.melrarex.music.fd.Track;
import com.melrarex.music.simpleechonestapi.SimpleEchonestApi;
import com.melrarex.music.simplelastfmapi.SimpleLastFmAPI;
import com.melrarex.stringoptimize.StringOptimize;
import com.melrarex.utils.LavaUtils;

import java.io.IOException;
import java.util.ArrayList;

public class SimilarTracks extends AsyncTask<Void, Void, ArrayList<Track>>
{
	private static final String TAG = "SimilarTracks";
	private String artist = null;
	private String track = null;
	private Context mContext = null;
	private SimilarTracksCallbacks mCallbacks = null;

	private Handler mHandler = null;
	
	public SimilarTracks(Context context, String track, String artist)
	{
		this. artist=artist;
		this.track=track;
		// A null context falls back to MusicUtils.getApplicationContext(). Only the application
		// context is kept, so the task holds no reference to a caller activity.
		context = (context == null) ? MusicUtils. getApplicationContext() : context;
		mContext = context .getApplicationContext();
		// The no-argument Handler binds to the looper of the constructing thread, so that thread
		// must have one; every callback post runs there.
		mHandler = new Handler();
	}

	@Override
	protected ArrayList<Track> doInBackground(Void... params)
	{
		ArrayList<Track> rc = null;
		// First check with LastFm for suggestions
		SimpleLastFmAPI fm = new SimpleLastFmAPI(mContext );
		try
		{
			StringOptimize str = new StringOptimize();
			// The fields themselves are overwritten, so the fallback checks below test the
			// normalised artist, not the raw one.
			track = str.optimizeStringSimple(track);
			artist = MusicUtils .getFirstArtist (mContext , artist);
			// A null or empty track or artist skips the similar-tracks request and leaves rc null.
			if (track == null || artist == null || track .isEmpty () || artist .isEmpty ())
				rc = null;
			else
			rc = fm .getSimilarTracks ( track, artist);
			// Top tracks are the fallback when the similar list is null or empty, and only for a
			// usable artist.
			if ((rc == null || rc.size() <= 0) && artist != null && !artist.isEmpty ())
			{
				rc = fm .getTopTracks ( artist);
			}
		} catch (IOException e)
		{
			// An IOException from either call leaves rc null or empty, so control still reaches
			// the second source below.
			e.printStackTrace();
		} 
		finally 
		{
			// The client is finished whether the requests succeeded or threw.
			fm .finish ();
		}
		// The second client is tried only when the first gave nothing.
		if ((rc == null || rc.size() <= 0) && artist != null && !artist.isEmpty ())
		{
			SimpleEchonestApi en = new SimpleEchonestApi( mContext);
			try 
			{
				rc = en.getTopTracks( artist );
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure here ends the search with null.
				rc = null;
			} 
			finally 
			{
				en.finish();
			}
		}
		return rc;
	}

	@Override
	protected void onPreExecute() {
		if (mCallbacks != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallbacks.searchStarting();
				}
			});
		}
	}

	@Override
	protected void onCancelled(ArrayList<Track> result) {
		if (mCallbacks != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallbacks.searchCancelled();
				}
			});
		}
	}

	@Override
	protected void onPostExecute(final ArrayList<Track> result) {
		// val is 1 when mobile data is on and 0 otherwise; it is sent as the event value in both
		// branches.
		int val= LavaUtils.isMobileDataEnabled(mContext)?1:0;
		if (result != null && result.size() > 0)
		{
			MusicUtils.postGAEvent(mContext, "OnlineSuggestions", "OnlineSuggestionsSucess",LavaUtils.getDataState(MusicUtils.getApplicationContext()), val);

			// urls runs parallel to result: urls.get(i) is the url of result.get(i).
			final ArrayList<String> urls = new ArrayList<String> (result.size());
			for (Track t : result)
			{
				urls .add (t .url() );
			}

			/* Send the results to be rendered to the UI */
			if (mCallbacks != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallbacks.searchComplete(result, urls);
					}
				});
			}
		} else {
			MusicUtils.postGAEvent(mContext, "OnlineSuggestions", "OnlineSuggestionsFailed",LavaUtils.getDataState(MusicUtils.getApplicationContext()), val);
			/* Send the results to be rendered to the UI */
			if (mCallbacks != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Failure or an empty result is reported as two nulls, never as an empty
						// list.
						mCallbacks.searchComplete(null, null);
					}
				});
			}
		}
	}
	
	/* Set the callbacks notified about the search progress */
	public void registerCallbacks(SimilarTracksCallbacks callbacks)
	{
		mCallbacks = callbacks;
	}
}
