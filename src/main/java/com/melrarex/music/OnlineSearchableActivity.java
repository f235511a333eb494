/*
 * Runs an online music search for the query in a search intent and lists the scored results, which
 * the user can then stream, download or bookmark. onCreate reads the intent, chooses exact or
 * full-text mode and registers callbacks with the FreeDownloads singleton. Once it reports itself
 * initialized, a background thread starts the query and records its id in queries. resultsAdded
 * accepts only results whose id is still in queries, and searchCompleted either retries as a
 * full-text search or shows the elapsed time. The timer fields drive a countdown of the remaining
 * delay in the subtitle, and onDestroy aborts any query ids still pending.
 */
package com.melrarex.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.melrarex.music.fd.Album;
import com.melrarex.music.fd.AlbumsAddedCallback;
import com.melrarex.music.fd.FDInitializedCallback;
import com.melrarex.music.fd.FreeDownloads;
import com.melrarex.music.fd.FreeDownloadsCallbacks;
import com.melrarex.music.fd.Result;
import com.melrarex.music.fd.ResultsAddedCallback;
import com.melrarex.music.fd.SearchCompletedCallback;
import com.melrarex.music.fd.Track;
import com.melrarex.music.fd.TracksAddedCallback;
import com.melrarex.music.fd.TunnelIdleCallback;
import com.melrarex.music.fd.TunnelResolvingCallback;
import com.melrarex.music.fd.UsingNewResolverCallback;
import com.melrarex.music.youtube.OpenYouTubePlayerActivity;
import com.melrarex.utils.LavaUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.UUID;

/**
 * Shows online search results for the query in the launching search intent. When an artists extra
 * names an artist it first runs an exact resolve, and falls back to a full-text search if that
 * returns nothing.
 */
public class OnlineSearchableActivity extends SherlockListActivity implements MusicExtrasDataBaseHelperInterface,MusicUtils.Defs {

	/**
	 * Created once by onCreateDialog and reset to zero by onPrepareDialog each time the download
	 * dialog is shown.
	 */
	private ProgressDialog progressDialog = null;
	public static final String TAG = "OnlineSearchableActivity";
	static final int DOWNLOAD_PROGRESS_DIALOG = 1;
	private static final int MENU_DOWNLOAD_FILE = 0;
	private static final int MENU_BOOKMARK = 1;
	private static final int MENU_SHOW_URL = 2;
	private ActionBar bar=null;
	/**
	 * True for a plain text search and false for an exact artist/title/album resolve. It also
	 * decides which metadata playback, download and bookmarks use, and searchCompleted may switch
	 * it to true.
	 */
	private boolean fullTextQuery = true;
	private FreeDownloadsCallbacks fdcallbacks = null;
	/**
	 * Ids of queries still in flight. Background threads add to it and callbacks remove from it,
	 * so every change is made while synchronized on the activity.
	 */
	private ArrayList<String> queries = null;
	public ArrayList<Result> results = null;
	public ResultsAdapter resultAdapter= null;
	private long startTime = 0;
	private int subtitleId=0;
	private final Activity mActivity = this;
	/**
	 * totalTimer counts down totalDelayCount, the overall expected delay in seconds, and
	 * resolverTimer counts down resolverDelayCount for the current resolver. Both counts drop by
	 * one on each one-second tick.
	 */
	private CountDownTimer totalTimer = null;
	private CountDownTimer resolverTimer = null;
	private int totalDelayCount = 0;
	private int resolverDelayCount = 0;
	/** Results of pending queries handed to resultsAdded, counted before their rows are posted. */
	private volatile int deliveredResults = 0;
	private View mNowPlayingView = null;
	private TextView title1=null;
	private TextView title2=null;
	private MusicUtils.ServiceToken mToken;
	
	/**
	 * Playback starts only after the license is accepted, either at once or from the disclaimer
	 * callback, so a first-time user must accept before anything streams.
	 */
	private OnItemClickListener resultsListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				final int position, long id) {
			if (!MusicUtils.isLicenseAccepted(getApplicationContext()))
				MusicUtils.showDisclaimer(mActivity,new MusicUtils.DisclaimerAcceptedCallback() {
					@Override
					public void OnDisclaimerAccepted() {
						launchPlayback(position);
					}
				});
			else
				launchPlayback(position);

		}
	};
	
	DialogInterface.OnCancelListener dialogCancelListener = null;
	DialogInterface.OnCancelListener searchCancelListener = null;
	private String query = null;
	private String album = null;
	private String imageurl = null;
	private String largeimageurl = null;
	private ArrayList<String> artists = null;
	private FreeDownloads fd = null;

	/**
	 * Only DOWNLOAD_PROGRESS_DIALOG is built here, as a cancelable horizontal progress dialog. Any
	 * other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DOWNLOAD_PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("Downloading song..");
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(dialogCancelListener);
			return progressDialog;
		default:
			return null;
		}

	}

	/**
	 * Dialogs built by onCreateDialog are reused, so the progress is reset to zero here or a
	 * second download would start from the old value.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DOWNLOAD_PROGRESS_DIALOG:
			progressDialog.setProgress(0);
			break;
		}

	}


	
	/**
	 * Audio results get download and bookmark entries, and every result type, video included, gets
	 * the show-URL entry.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);	
        AdapterContextMenuInfo mi = (AdapterContextMenuInfo) menuInfo;
        results.get(mi.position).url();
        // Clears anything the superclass added, so the menu holds only the entries below.
        menu.clear();
   	    int type = results.get(mi.position).getType();
   	    if (type == Result.AUDIO)
   	    {
            menu.add(0, MENU_DOWNLOAD_FILE, 0, R.string.online_download_song);
            menu.add(0, MENU_BOOKMARK, 0, R.string.online_add_bookmark);
   	    }
        menu.add(0, MENU_SHOW_URL, 0, R.string.online_show_url);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 14 opens the settings screen in onOptionsItemSelected.
		menu.add(0, 14, 0, R.string.setting);
		MenuInflater menuinflater = getSupportMenuInflater(); 
		// In landscape the now-playing view lives in the action bar; portrait uses the custom bar
		// in the layout instead.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			menuinflater.inflate(R.menu.now_playing_menu, menu);
			mNowPlayingView = menu.findItem(R.id.now_playing_layout).getActionView();
			MusicUtils.updateNowPlaying(this,mNowPlayingView);
		}
		return true;	
	}
	
	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	
	
	/**
	 * Downloading requires online services to be allowed and external storage to be mounted;
	 * otherwise it shows a toast and returns. The work itself is handed to MediaPlaybackService as
	 * a "download" command intent.
	 */
	private void launchDownloadFile(String name, String url, String imageurl)
	{
		if (!MusicUtils.shouldUseOnlineServices(getBaseContext())) 
		{
			Toast.makeText(getBaseContext(), MusicUtils.getOnlineErrorMessage(getBaseContext()),Toast.LENGTH_SHORT).show();
			return;
		}
		
		String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
        	Toast.makeText(getBaseContext(), "Can't download "+name+",External media not available", Toast.LENGTH_SHORT).show();
        	return;
        }
        // In full-text mode the file is named after the result and carries no album or artist. In
        // exact mode it is named after the searched title, with the album and the joined artists
        // list from the intent.
        if (fullTextQuery)	
        {
        	Intent i = new Intent(mActivity,MediaPlaybackService.class);
        	i.setAction("com.melrarex.music.musicservicecommand");
        	i.putExtra("command", "download");
        	i.putExtra("filename",name);
        	i.putExtra("albumname", (String)null);
        	i.putExtra("artistname",(String)null);
        	i.putExtra("fileurl", url);
        	i.putExtra("imageurl",imageurl);
        	i.putExtra("savedir", MusicUtils.getDefaultDirectory());
    	    mActivity.startService(i);
        }
        else
        {
         	Intent i = new Intent(mActivity,MediaPlaybackService.class);
        	i.setAction("com.melrarex.music.musicservicecommand");
        	i.putExtra("command", "download");
        	i.putExtra("filename",query);
        	i.putExtra("albumname", album);
        	i.putExtra("artistname", artists != null ? LavaUtils.getArrayListAsString(artists, ",") : null);
        	i.putExtra("fileurl", url);
        	i.putExtra("imageurl",imageurl);
        	i.putExtra("savedir", MusicUtils.getDefaultDirectory());
    	    mActivity.startService(i);     	
        }	
	}
	
	/**
	 * The content-provider insert runs on a new thread to stay off the UI thread, and the
	 * confirmation toast is posted back to the UI thread after the insert returns.
	 */
	private void launchBookmarkFile(final String name,final  String url,final  String artist,final  int duration, final String source)
	{
	    Thread t = new Thread(new Runnable() {	
			public void run() {
				ContentValues values = new ContentValues();
				values.put("artist_id", 0);
				values.put("album", "unknown");
				values.put("title",name);
				values.put("artist", artist);
				values.put("duration",duration);
				values.put("_data",url);
				values.put("online_playlist_song_source", source);
				// Album art is stored only in exact mode, preferring the large image URL and
				// falling back to the small one when the large one is null or empty.
				if (!fullTextQuery)
				{
				   if (largeimageurl != null && !largeimageurl.isEmpty())
					   values.put("online_playlist_albumart_url",largeimageurl);
				   else
					   values.put("online_playlist_albumart_url",imageurl);
				}
				Uri uri = Uri.parse("content://com.melrarex.music.ExtrasProvider/online_playlist_table");
				getContentResolver().insert(uri, values); 
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getBaseContext(), name+" bookmarked", Toast.LENGTH_SHORT).show();					}
				});
			}
		});
	    t.setDaemon(false);
	    t.start();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        // Download and bookmark receive the URL-encoded form of the result URL, while show-URL
        // below displays the raw URL.
        final String url = LavaUtils.urlEncode(results.get(info.position).url());
        final String name = results.get(info.position).track();
        boolean result = true;
        
        
        switch(item.getItemId()) {
        case MENU_DOWNLOAD_FILE:
            // As with playback, download and bookmark run only after the license is accepted,
            // directly or from the disclaimer callback.
            if (!MusicUtils.isLicenseAccepted(mActivity))
    				MusicUtils.showDisclaimer(mActivity,new MusicUtils.DisclaimerAcceptedCallback() {
						
						@Override
						public void OnDisclaimerAccepted() {
							 launchDownloadFile(name, url, imageurl);	
						}
					});
            else
            	launchDownloadFile(name, url, imageurl);    	
            break;
        case MENU_BOOKMARK:
        	// Artist, duration and source are read before the disclaimer may be shown, so the
        	// callback uses the values of the row that was long-pressed.
        	final String artist = results.get(info.position).artist().name();  
        	final  int duration = results.get(info.position).duration(); 
        	final String source = results.get(info.position).friendlySource();  
            if (!MusicUtils.isLicenseAccepted(mActivity))
    				MusicUtils.showDisclaimer(mActivity,new MusicUtils.DisclaimerAcceptedCallback() {
						
						@Override
						public void OnDisclaimerAccepted() {
							 launchBookmarkFile(name, url, artist, duration,source);	
						}
					});
            else
            	launchBookmarkFile(name, url, artist, duration,source);   	        
            break;
        case MENU_SHOW_URL:
        {
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    View alertDialogView = LayoutInflater.from(this).inflate(R.layout.show_url_dialog,null);
		    TextView urlview = (TextView)alertDialogView.findViewById(R.id.content);
		    String fileurl = results.get(info.position).url();
		    urlview.setText(fileurl);
		    // Linkify turns the web URL in the dialog text into a tappable link.
		    Linkify.addLinks(urlview,Linkify.WEB_URLS);
		    builder.setView(alertDialogView);
		    builder.setTitle(R.string.file_url_title); 
		    builder.setCancelable(true);
		    builder.setNeutralButton(R.string.dialogOkCaption,new DialogInterface.OnClickListener() {
		  	          public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		                }
		            });
		       builder.show();
        	break;
        }
        default:
            result = super.onContextItemSelected(item);
            break;
        }
        return result;
	}

	/**
	 * Rebuilds the layout for the new orientation. Portrait hides the action bar and shows the
	 * custom title bar, and landscape does the reverse.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
        boolean pbarVisibility = false;
        invalidateOptionsMenu();
        // The progress bar's visibility has to be read before setContentView replaces the view
        // tree; otherwise a running search would lose its spinner after rotation.
        ProgressBar pbar = (ProgressBar)findViewById(R.id.progressbar);
        if (pbar != null && pbar.getVisibility() == View.VISIBLE)
        	pbarVisibility = true;
		setContentView(R.layout.online_searchable_activity);
		if (pbarVisibility)
			showProgressBar();
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			bar.hide();
			LinearLayout customBar = (LinearLayout)findViewById(R.id.customBar);
			customBar.setVisibility(View.VISIBLE);         
			View viewDivider = findViewById(R.id.viewDivider);
			viewDivider.setVisibility(View.VISIBLE);
			
			title1 = (TextView)findViewById(R.id.title1);
			title2 = (TextView)findViewById(R.id.title2);
			// Titles are copied from the action bar, which keeps the current title and subtitle
			// across the layout change.
			title1.setText(bar.getTitle());
			title2.setText(bar.getSubtitle());	
			mNowPlayingView = findViewById(R.id.nowplaying);
			MusicUtils.updateNowPlaying(this, mNowPlayingView);
		}
		else
		{
			LinearLayout customBar = (LinearLayout)findViewById(R.id.customBar);
			customBar.setVisibility(View.GONE);           
			View viewDivider = findViewById(R.id.viewDivider);
			viewDivider.setVisibility(View.GONE);
			bar.show();
		}	
		// The new layout brings a new ListView, so the adapter, click listener and context-menu
		// registration are attached again.
		ListView lv = getListView();
		lv.setDivider(null);
		lv.setTag("search-results");
		lv.setAdapter(resultAdapter);
		lv.setOnItemClickListener(resultsListener);
		registerForContextMenu(lv);
	}

	
	/**
	 * Streams the chosen result. Videos go to the YouTube player activity; anything else is
	 * wrapped in an OnlineStreamingPlayback and sent to MediaPlaybackActivity.
	 */
	private void launchPlayback(int position) {
		if (!MusicUtils.shouldUseOnlineServices(getBaseContext())) 
		{
			Toast.makeText(getBaseContext(), MusicUtils.getOnlineErrorMessage(getBaseContext()),Toast.LENGTH_SHORT).show();
			return;
		}
		else
		{
			// Before playback it posts an analytics event with the data state and a 1/0 flag for
			// whether mobile data is enabled.
			boolean mobileDataEnabled = LavaUtils.isMobileDataEnabled(MusicUtils.getApplicationContext());
		    MusicUtils.postGAEvent(getApplicationContext(), "OnlinePlayback", "FileStreamed", LavaUtils.getDataState(MusicUtils.getApplicationContext()), mobileDataEnabled ? 1 : 0);
		}
		int type = results.get(position).getType();
		if (type == Result.VIDEO)
		{
			String vid = results.get(position).getVid();
			Intent i = new Intent(null,Uri.parse("ytv://"+vid),this,OpenYouTubePlayerActivity.class);
		    startActivity(i);	
		}
		else
		{
			OnlineStreamingPlayback playback = new OnlineStreamingPlayback();
			// Exact-mode playback gets cover art from the intent, with the large URL preferred.
			// Full-text playback sets no image.
			if (!fullTextQuery)
			{
				if (largeimageurl != null && !largeimageurl.isEmpty())
					playback.setImageUrl(largeimageurl);
				else
					playback.setImageUrl(imageurl);
			}		
		
			playback.setUrl(LavaUtils.urlEncode(results.get(position).url()));
			// Full-text mode takes the name, album and artist from the result. Exact mode uses the
			// searched title, and the intent's album and artists when present, falling back to the
			// result's own values.
			if (fullTextQuery)
			{
				playback.setFilename(results.get(position).track());
				playback.setAlbum(results.get(position).album().name());
				playback.setArtist(results.get(position).artist().name());
			}
			else
			{
				playback.setFilename(query);
				playback.setAlbum((album != null && !album.isEmpty()) ? album : results.get(position).album().name() );
				playback.setArtist((artists != null && artists.size() > 0) ?
						LavaUtils.getArrayListAsString(artists, ",") : results.get(position).artist().name());
			}	
		    Intent intent = new Intent(getBaseContext(), MediaPlaybackActivity.class);
			// REORDER_TO_FRONT brings an existing player instance forward instead of stacking a
			// new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        intent.putExtra("stream", true);
	        intent.putExtra("type", LavaAudioInterface.AudioType.OTHER_STREAMING.name());
	        intent.putExtra("playback",playback);
	        startActivity(intent);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		MusicUtils.postGAPageView(MusicUtils.getApplicationContext(), "OnlineSearchResults");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
		
		MusicUtils.setSpinnerState(this);
		if (mNowPlayingView != null)
			MusicUtils.updateNowPlaying(this,mNowPlayingView);
	}
	
	/**
	 * Tears down in order: unbind the service, drop the callbacks so no late events arrive, stop
	 * both countdowns, then abort every query id still pending.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		MusicUtils.unbindFromService(mToken);
		unregisterFDCallbacks();
		if (totalTimer != null)
			totalTimer.cancel();
		if (resolverTimer != null)
			resolverTimer.cancel();
		// Locked because the background search threads add ids to queries.
		synchronized (this) {
			if (queries.size() > 0 )
			{
				Iterator<String> iterator = queries.iterator();
		        while (iterator.hasNext())
		        {
		        	 fd.abortQuery(iterator.next());
		        }
		        queries.clear();
		    }
		}	   
		MusicUtils.clearNowPlayng(this, mNowPlayingView);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Removes the whole callback set registered by registerFDCallbacks.
	 */
	void unregisterFDCallbacks()
	{
		fd.unregisterCallback(fdcallbacks);
	}

	/**
	 * Fills the single FreeDownloadsCallbacks holder with every listener of this activity and then
	 * registers it with fd in one call.
	 */
	void registerFDCallbacks()
	{
	    fdcallbacks.registerResultsAddedCallback(resultsAddedcallback);
        fdcallbacks.registerSearchCompletedCallback(searchCompletedCallback);
        fdcallbacks.registerTunnelIdleCallback(tunnelIdleCallback);
        fdcallbacks.registerTunnelResovingCallback(tunnelResolvingCallback);
        fdcallbacks.registerUsingNewResolverCallback(usingNewResolverCallback);
        fdcallbacks.registerAlbumsAddedCallback(albumsAddedCallback);
        fdcallbacks.registerTracksAddedCallback(tracksAddedCallback);
        fdcallbacks.registerFDInitializedCallback(fdInitializedCallback);
        fd.registerCallback(fdcallbacks);
	}

	/**
	 * Called when the search moves to a new resolver with that resolver's timeout in seconds. Both
	 * countdowns are rebuilt on the UI thread so their ticks can update the bar there.
	 */
	final UsingNewResolverCallback usingNewResolverCallback = new UsingNewResolverCallback() {

		@Override
		public void newResolver(String name,final int timeout) {

			runOnUiThread(new Runnable() {
				public void run() {
					if (resolverTimer != null)
				     	resolverTimer.cancel();
					if (totalTimer != null)
					{
						totalTimer.cancel();
						synchronized (OnlineSearchableActivity.this)
						{
						   // The unused remainder of the previous resolver is taken off the total.
						   // For example, a total of 20 with 3 resolver seconds left becomes 17
						   // before the new total timer starts.
						   totalDelayCount = totalDelayCount - resolverDelayCount;
						}
					}
						
					// Counts totalDelayCount down once per second, showing for example
					// "searching... 17 s remaining" and then 16. When it finishes, the count is
					// set to zero.
					totalTimer = new CountDownTimer(totalDelayCount*1000,1000) {

						@Override
						public void onFinish() {
							synchronized (OnlineSearchableActivity.this)
							{
							    totalDelayCount = 0;
							}
						}

						@Override
						public void onTick(long millisUntilFinished) {
							// subtitleId is zero once the search has completed, so ticks that
							// arrive after completion leave the subtitle alone.
							if (subtitleId != 0)
							{
								String subtitle = getString(subtitleId);
							    bar.setSubtitle(subtitle +" "+totalDelayCount+" s remaining");
							    if (title2 != null)
							    	title2.setText(subtitle +" "+totalDelayCount+" s remaining");
							}
							synchronized (OnlineSearchableActivity.this)
							{
							     totalDelayCount--;
							}
					    }
						
					};
					resolverDelayCount = timeout;
					// Tracks the new resolver's timeout, e.g. 5 counts down to 0 over five ticks,
					// so a later resolver switch knows how much of it was unused.
					resolverTimer = new CountDownTimer(resolverDelayCount*1000,1000) {

						@Override
						public void onFinish() {
							synchronized (OnlineSearchableActivity.this)
							{
							     resolverDelayCount = 0;
							}
						}

						@Override
						public void onTick(long millisUntilFinished) {
							synchronized (OnlineSearchableActivity.this)
							{
							    resolverDelayCount--;
							}
					    }
					};	
					resolverTimer.start();
					totalTimer.start();
				}
			});

		}
	};

	/**
	 * Resolving notifications are accepted but have no effect here.
	 */
	final TunnelResolvingCallback tunnelResolvingCallback = new TunnelResolvingCallback() {

		@Override
		public void resolving(String qid) {

		}

	};

	/**
	 * When the tunnel goes idle, every pending id is dropped, so resultsAdded ignores any further
	 * results for those queries.
	 */
	final TunnelIdleCallback tunnelIdleCallback = new TunnelIdleCallback() {

		@Override
		public void idle() {
			synchronized (OnlineSearchableActivity.this) {
				queries.clear();
			}
		}

	};
	
	/**
	 * Album and track batches are received but not used by this screen.
	 */
	final AlbumsAddedCallback albumsAddedCallback = new AlbumsAddedCallback() {

        @Override
        public void albumsAdded(String qid, ArrayList<Album> albums) {
        }
       
    };
    
    final TracksAddedCallback tracksAddedCallback= new TracksAddedCallback() {
 
        @Override
        public void tracksAdded(String qid, ArrayList<Track> tracks) {
        }
        
    };
    
	/**
	 * Stops both countdowns and resets the delay counts, with the total set back to fd's total
	 * delay for any later search. It also removes the finished id from queries.
	 */
	final SearchCompletedCallback searchCompletedCallback = new SearchCompletedCallback() {

		@Override
		public void searchCompleted(String qid) {

			if (totalTimer != null)
				totalTimer.cancel();
			if (resolverTimer != null)
				resolverTimer.cancel();
			synchronized (OnlineSearchableActivity.this)
			{
			     totalDelayCount = fd.getTotalDelay();
			     resolverDelayCount = 0;
			}
			synchronized (OnlineSearchableActivity.this) {
				queries.remove(qid);
			}
			// No exact match found: retry as a full-text search
			if (fullTextQuery == false && deliveredResults == 0)
			{
				runOnUiThread(new Runnable()
				{

                    @Override
                    public void run() {
						// The subtitle changes only while a search is still shown as running, that
						// is while subtitleId is nonzero.
						if (subtitleId != 0)
						{
						    subtitleId = R.string.fuzzy_searching_online;
						    bar.setSubtitle(subtitleId);
						    if (title2 != null)
						    	title2.setText(subtitleId);
						}
                    }
					         
				});
				// Set before the new search starts, so results from the retry are played,
				// downloaded and bookmarked with full-text metadata.
				fullTextQuery = true;
				Thread t = new Thread(new Runnable() {
  					
					@Override
					public void run() {
						 // The retry gets a fresh random id, which is added to queries after
						 // fd.search returns.
						 String newqid = UUID.randomUUID().toString();
						 fd.search(query, newqid);
						 synchronized (OnlineSearchableActivity.this) {
							 queries.add(newqid);
						 }
					}
				});
				t.setDaemon(true);
				t.start();
			}
			else
			{
			    runOnUiThread(new Runnable() {
					public void run() {
						// Shows completion as the query title plus the elapsed whole seconds since
						// onCreate. For example, 12,500 ms displays "12 sec".
						bar.setTitle(query);
						if (title1 != null)
							title1.setText(query);
						// Zeroing subtitleId stops any remaining countdown ticks from overwriting
						// the completion text.
						subtitleId = 0;
						bar.setSubtitle(getString(R.string.online_search_complete)
								+ " "
								+ Long.toString((System.currentTimeMillis() - startTime) / 1000)
								+ " sec");
						if (title2 != null)
							title2.setText(getString(R.string.online_search_complete)
									+ " "
									+ Long.toString((System.currentTimeMillis() - startTime) / 1000)
									+ " sec");
						hideProgressBar();
					}
				});

			}
		}

	};
	
	/**
	 * Starts the first query only once fd reports itself initialized. The search call runs on a
	 * daemon thread, so the callback thread is not held while it runs.
	 */
	final FDInitializedCallback fdInitializedCallback = new FDInitializedCallback() {
        @Override
        public void fdInitialized() {
            Thread t = new Thread(new Runnable() {
                
                @Override
                public void run() {
                     totalDelayCount = fd.getTotalDelay();
                     String qid = UUID.randomUUID().toString();
                     // Full-text mode runs a plain search. Exact mode resolves the title and album
                     // against the first artist in the list only.
                     if (fullTextQuery)
                     {
                         fd.search(query, qid);
                     }
                     else
                     {
                         fd.resolve(artists.get(0), query, album, qid, true);
                     }
                     // The id is recorded after the search or resolve call returns, and
                     // resultsAdded drops results for ids that are not in queries.
                     synchronized (OnlineSearchableActivity.this) {
                         queries.add(qid);
                     }
                 }
             });
             t.setDaemon(true);
             t.start();
        }
	    
	};

	/**
	 * Results for unknown or cleared query ids are discarded. Accepted results are counted at
	 * once, then added one per UI-thread post, and the list is re-sorted after each add.
	 */
	final ResultsAddedCallback resultsAddedcallback = new ResultsAddedCallback() {

		@Override
		public void resultsAdded(final String qid, ArrayList<Result> newResults) {
			if (queries.contains(qid)) {
				synchronized (OnlineSearchableActivity.this) {
					deliveredResults += newResults.size();
				}
				for (final Result res : newResults) {
					runOnUiThread(new Runnable() {
						public void run() {
							results.add(res);
							hideProgressBar();
							// Descending by score, so a result scoring 0.8 is listed above one
							// scoring 0.3.
							Collections.sort(results, new Comparator<Result>() {
								@Override
								public int compare(Result r1, Result r2)
								{
									float score1 = r1.score();
									float score2 = r2.score();
									return Float.compare(score2, score1);
								}
							});
							resultAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}
	};
	public class ResultsAdapter extends ArrayAdapter<Result>
	{
        /**
         * Maps a score to one of eleven accuracy icons in steps of 0.1, with upper bounds
         * inclusive. For example, 0.0 gives icon 0, 0.35 gives 4, 0.4 gives 4 and 0.95 gives 10.
         * Negative scores fall through to icon 1.
         */
        private int getIconForScore(float score)
        {
            return (score == 0.0f) ? R.drawable.result_accuracy_0
                    : ((score > 0.0f && score <= 0.1f)? R.drawable.result_accuracy_1
                        : ((score > 0.1f && score <= 0.2f) ? R.drawable.result_accuracy_2 :
                        ((score > 0.2f && score <= 0.3f) ? R.drawable.result_accuracy_3 :
                        ((score > 0.3f && score <= 0.4f) ? R.drawable.result_accuracy_4 : 
                        ((score > 0.4f && score <= 0.5f) ? R.drawable.result_accuracy_5 :
                        ((score > 0.5f && score <= 0.6f) ? R.drawable.result_accuracy_6 :
                        ((score > 0.6f && score <= 0.7f) ? R.drawable.result_accuracy_7 :
                        ((score > 0.7f && score <= 0.8f) ? R.drawable.result_accuracy_8 :
                        ((score > 0.8f && score <= 0.9f) ? R.drawable.result_accuracy_9 : 
                        ((score > 0.9f) ? R.drawable.result_accuracy_10 : R.drawable.result_accuracy_1))))))))));   
        }

		public ResultsAdapter(Context context, int resource,
				ArrayList<Result> complexResults) {
			super(context, resource, complexResults);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycles the row view when the list offers one and inflates a new row otherwise.
			View row = convertView;	
			if (row == null)
				row = getLayoutInflater().inflate(R.layout.online_search_results_item,parent,false);
            ImageView iv = (ImageView)row.findViewById(R.id.context_menu);	            
            // Tapping the row's menu icon opens the same context menu as a long press.
            iv.setOnClickListener(new View.OnClickListener() {	                
                @Override
                public void onClick(View v) {
                	openContextMenu(v);
                }
            });
			TextView fileName = (TextView) row.findViewById(R.id.online_file_name);
			fileName.setText(getItem(position).track());
			TextView fileArtist = (TextView) row.findViewById(R.id.online_file_artist);
			String artistName = null;
			if (getItem(position).artist() != null)
				artistName = getItem(position).artist().name();
			// A missing artist object, a null name and an empty name all display the
			// unknown-artist string.
			fileArtist.setText((artistName == null || artistName.isEmpty()) ? getString(R.string.unknown_artist_name) : artistName);
			TextView fileSource = (TextView) row.findViewById(R.id.online_file_source);
			fileSource.setText(getItem(position).domain());
			ImageView accuracy  = (ImageView)row.findViewById(R.id.accuracy);
			accuracy.setImageResource(getIconForScore(getItem(position).score()));        
			return row;

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MusicUtils.onActivityCreateSetTheme(this);
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		startTime = System.currentTimeMillis();
		queries = new ArrayList<String>();
		// fd is initialized before the callbacks are registered at the end of onCreate, and the
		// first query starts only from fdInitialized.
		fd = FreeDownloads.singleton;
		fd.init(this,null);
		final Intent queryIntent = getIntent();
		// The search parameters are read only from an ACTION_SEARCH intent; for any other action
		// they stay null.
		if (Intent.ACTION_SEARCH.equals(queryIntent.getAction())) {
			query = queryIntent.getStringExtra("query");
			album = queryIntent.getStringExtra("album");
			artists = queryIntent.getStringArrayListExtra("artists");
			imageurl = queryIntent.getStringExtra("url");
			largeimageurl = queryIntent.getStringExtra("largeurl");
		}
		// Exact mode resolves against the first artist, so it is used only when artists has one. A
		// missing album becomes "" in that case.
		if (artists == null || artists.isEmpty())
			fullTextQuery = true;
		else
		{
			fullTextQuery = false;
			if (album  == null)
				album = "";
		}
		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
		setContentView(R.layout.online_searchable_activity);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		   mNowPlayingView = findViewById(R.id.nowplaying);
		// Once bound to the playback service, the now-playing view is refreshed; losing the
		// service finishes the activity.
		mToken = MusicUtils.bindToService(this, new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				MusicUtils.postGAPageView(MusicUtils.getApplicationContext(), "OnlineSearchResults");
				if (mNowPlayingView != null)
				    MusicUtils.updateNowPlaying(OnlineSearchableActivity.this,mNowPlayingView);
			}

			@Override
			public void onServiceDisconnected(ComponentName classname) {
				OnlineSearchableActivity.this.finish();
			}
		});
		results = new ArrayList<Result>();
		// The adapter is backed by the results list itself, so resultsAdded adds to results and
		// only has to notify the adapter.
		resultAdapter = new ResultsAdapter(getBaseContext(),R.layout.online_search_results_item,results);
		resultAdapter.setNotifyOnChange(true);
		resultAdapter.clear();
		ListView lv = getListView();
		lv.setDivider(null);
		lv.setTag("search-results");
		lv.setAdapter(resultAdapter);
		lv.setOnItemClickListener(resultsListener);
		bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setTitle(query);
		subtitleId = R.string.searching_online;
		bar.setSubtitle(subtitleId);
		// In portrait, the custom bar in the layout shows the title and status and the action bar
		// is hidden.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			LinearLayout customBar = (LinearLayout)findViewById(R.id.customBar);
			customBar.setVisibility(View.VISIBLE);         
			View viewDivider = findViewById(R.id.viewDivider);
			viewDivider.setVisibility(View.VISIBLE);
			mNowPlayingView = findViewById(R.id.nowplaying);
			title1 = (TextView)findViewById(R.id.title1);
			title2 = (TextView)findViewById(R.id.title2);
			title1.setText(query);
			title2.setText(subtitleId);
			bar.hide();
		}
		registerForContextMenu(lv);
		// Callbacks are registered last, after the list, bar and titles they update have been set
		// up.
		fdcallbacks = new FreeDownloadsCallbacks();
		registerFDCallbacks();
		showProgressBar();			
	}
	

	/**
	 * Item 14 opens settings with request code 14, and the home button closes this screen. Every
	 * item is also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {	
		case 14: {
			Intent intent = new Intent();
			intent.setClass(this, MusicSettings.class);
			startActivityForResult(intent, 14);
			break;
		}
		case android.R.id.home: {
			finish();
			break;
		}
		default:
			break;	
		}	
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Both progress-bar helpers check for null because the current layout may not contain a
	 * progress bar.
	 */
	private void showProgressBar(){
		ProgressBar pbar = (ProgressBar)findViewById(R.id.progressbar);
		if (pbar != null)
			pbar.setVisibility(View.VISIBLE);
	}
	
	private void hideProgressBar(){
		ProgressBar pbar = (ProgressBar)findViewById(R.id.progressbar);
		if (pbar != null)
			pbar.setVisibility(View.GONE);
	}

	/**
	 * Opens the app's own SearchActivity, reusing an existing instance. Returning false stops the
	 * default search UI from appearing.
	 */
	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent();
		intent.setClass(this,SearchActivity.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, 500);
		return false;
	}	
}
