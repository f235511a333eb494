/*
 * Lists top radio stations parsed from the XML feed named by the launching intent's
 * "shoutcast_url" extra, and plays the chosen one. onCreate binds to the music service, starts a
 * thread that parses the feed and shows a cancellable progress dialog. returnRes then copies the
 * parsed columns into parallel arrays on the UI thread and fills the adapter. Tapping a row
 * records the station in "recentlist" on a worker thread; for "audio/mpeg" stations it runs
 * GetStreamUrl to resolve the stream before opening the playback screen. Parsed data is read from
 * the static MyXMLHandler.sitesList, and every row is drawn from that one object by position.
 */
package com.melrarex.music;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TopRadioStations extends SherlockListActivity implements View.OnCreateContextMenuListener, ServiceConnection, MusicUtils.Defs
{
    /**
     * Item id of the context menu's "Add to Favorites" entry, handled in onContextItemSelected.
     */
    public static final int ADD_FAVOURITE = 0;
    private static final String TAG = "TopRadioStations";
    private String shoutcastUrl = null;
    /**
     * Backing list of the adapter. It holds the one SitesList at index 0 followed by nulls, so its
     * size only sets the row count.
     */
    private ArrayList<SitesList> m_sites = null;
    SitesList sitesList;
    private ProgressDialog m_ProgressDialog = null;
    private ProgressDialog retrieveStationUrlDialog = null;
    private Runnable viewStations;
    RadioListAdapter m_adapter;
    /**
     * Parallel arrays indexed by list position, filled by returnRes; they stay null until a feed
     * with stations has been parsed.
     */
    private String[] playlistId, stationName, bitRate;
    private String recentlyPlayed[], listenersList[];
    /**
     * Row under the context menu, stored in onCreateContextMenu and read when a menu item is
     * chosen.
     */
    private int mSelectedPosition;
    /**
     * Set from the layout in portrait, or from the options menu's action view in landscape.
     */
    private View mNowPlayingView = null;
    private MusicUtils.ServiceToken mToken;
    private ActionBar bar = null;
    /**
     * The latest stream-url task; a new tap cancels any unfinished one, so only the newest can
     * open playback.
     */
    private GetStreamUrl su = null;
    private Thread mThread = null;

	@Override
	public boolean onSearchRequested() 
	{
		Intent intent = new Intent();
		intent .setClass(this, SearchActivity.class);
		// Brings an existing SearchActivity forward instead of stacking another; request code 500.
		intent .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, 500);
		return false;
	}
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// use it.
		MusicUtils. onActivityCreateSetTheme( this);
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The launching intent must carry extras, since getExtras() returns null when it has none.
        shoutcastUrl = getIntent().getExtras().getString("shoutcast_url");
		mToken = MusicUtils .bindToService (this , this);
        setContentView(R.layout.radio_picker_activity);
        bar=getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        bar.setTitle("Top Stations");
		// In portrait the layout's own bar replaces the action bar, which is hidden; in landscape
		// the now-playing view comes from onCreateOptionsMenu instead.
		if (getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			LinearLayout customBar = (LinearLayout) findViewById (R.id.customBar);
			customBar.setVisibility (View.VISIBLE);
			View viewDivider = findViewById (R.id.viewDivider);
			viewDivider.setVisibility (View.VISIBLE);
			
			mNowPlayingView =  findViewById(R.id .nowplaying);
			
			((TextView)findViewById (R.id.title)).setText("Top Stations");
			bar.hide();
		}
        
        ListView list = getListView();
        list.setOnCreateContextMenuListener(this);
        
	    m_sites = new ArrayList<SitesList>();
	    // Bound to m_sites, so the entries returnRes adds become visible rows after
	    // notifyDataSetChanged.
	    this. m_adapter = new RadioListAdapter(this, R.layout.internet_radio_list, m_sites);
	    setListAdapter(m_adapter);	
	    
	    this. viewStations = new Runnable()
	    {
	        public void run() 
	        {
	        	getStations();
	        }
	    };
	    // Parsing runs off the UI thread; onDestroy interrupts it while it is still alive.
	    mThread = new Thread(null, viewStations, "MagentoBackground");
	    mThread .start ();
	    // Cancelling the loading dialog closes the activity.
	    this.m_ProgressDialog = ProgressDialog.show( TopRadioStations .this, "Please wait...", "Retrieving data ...", true, true, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog) 
			{
				m_ProgressDialog.dismiss();
				finish();
			}
		});
    }
    
    public void onStart() 
    {
		super.onStart();
		MusicUtils. postGAPageView (MusicUtils .getApplicationContext (), "RadioTopOrSearchedStations");
	}
    
    public void onServiceConnected(ComponentName name, IBinder service) 
    {
    	MusicUtils. postGAPageView( MusicUtils .getApplicationContext (), "RadioTopOrSearchedStations");
        if (mNowPlayingView != null)
        MusicUtils .updateNowPlaying(this, mNowPlayingView);
    }

    public void onServiceDisconnected(ComponentName name) 
    {
    	// Losing the service dismisses the loading dialog on the UI thread and closes the screen.
    	mGetStationsHandler .post( mGetStationsNotification );
		finish();
    }
    
    @Override
    public void onDestroy() 
    {
		// Only a thread that has not finished is interrupted; getStations checks the flag before
		// handing results to the UI.
		if (mThread != null && mThread.getState() != null && !mThread.getState().equals( Thread.State.TERMINATED))
		{
			mThread.interrupt();
			mThread = null;
		}
		m_ProgressDialog .dismiss ();
		if (retrieveStationUrlDialog != null && retrieveStationUrlDialog .isShowing ())
		{
			retrieveStationUrlDialog.dismiss();
			retrieveStationUrlDialog = null;
		}
		// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so no playback
		// screen opens after this activity is gone.
		if (su != null && !su .getStatus ().equals (AsyncTask.Status.FINISHED))
			su .cancel (true);
        MusicUtils .unbindFromService(mToken);
		MusicUtils .clearNowPlayng(this, mNowPlayingView);
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) 
        {
			case android.R.id.home:
				finish();
				break;
			// Settings item, added with id 14 in onCreateOptionsMenu.
			case 14:
				Intent intent = new Intent();
				intent .setClass(this, MusicSettings.class);
				startActivityForResult(intent, 14);
				break;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
	/**
	 * Created during construction on the UI thread, so runnables posted from the parsing thread
	 * run there.
	 */
	private final Handler mGetStationsHandler = new Handler();
	final Runnable mGetStationsNotification = new Runnable()
	{
		public void run()
		{
			m_ProgressDialog .dismiss ();
		}
	};
	
    private void getStations()
    {
        try 
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            try
            {
                // External entities are turned off where the parser allows it; a parser that
                // rejects either feature parses with its defaults.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (SAXException e)
            {
                // parser does not support switching off external entities
            }
            URL sourceUrl = new URL(shoutcastUrl);
            // returnRes later reads the parsed stations from the static MyXMLHandler.sitesList,
            // not from this instance.
            MyXMLHandler myXMLHandler = new MyXMLHandler(1);
            xr.setContentHandler(myXMLHandler);
            InputStream in = sourceUrl.openStream();
            try
            {
                xr.parse(new InputSource(in));
            }
            finally
            {
                // The stream is closed whether the parse succeeds or throws.
                in.close();
            }
        } 
        catch (Exception e) 
        {
        	// A bad URL, network error or malformed feed dismisses the dialog and finishes the
        	// activity.
        	e .printStackTrace ();
        	mGetStationsHandler .post( mGetStationsNotification );
        	finish ();
        }
		// Thread.interrupted() also clears the flag; when the thread was interrupted, the UI is
		// not updated.
		if (Thread.interrupted())
		{
			mGetStationsHandler .post( mGetStationsNotification );
			finish ();
		}
		else
		{
			// Runs on the UI thread because it touches the adapter and the dialog.
			runOnUiThread(returnRes);
		}
    }

    private Runnable returnRes = new Runnable() 
    {
        public void run() 
        {
			if (Thread.interrupted())
			{
	        	mGetStationsHandler .post( mGetStationsNotification );
			}
			else
			{
				sitesList = MyXMLHandler .sitesList;
				// With no parsed result or zero stations, nothing is added and the list stays
				// empty, but the dialog is still dismissed.
				if (m_sites != null && sitesList != null && sitesList .getId ().size() > 0)
				{
					m_adapter .notifyDataSetChanged ();
					playlistId = new String [sitesList .getId ().size ()];
					stationName = new String [sitesList .getId ().size ()];
					bitRate = new String [sitesList .getId ().size ()];
					listenersList = new String[sitesList .getId().size ()];
					recentlyPlayed = new String[sitesList .getId().size()];
					// Each column list must have at least as many entries as getId(), since all
					// are read with the same index.
					for (int i = 0; i < sitesList .getId ().size(); i++) 
					{
						playlistId[i] = sitesList .getId ().get(i);
						stationName[i] = sitesList .getName ().get(i);
						bitRate[i] = sitesList .getBitrate ().get(i);
						recentlyPlayed[i] = sitesList. getRecentlyPlayed().get(i);
						listenersList[i] = sitesList .getListeners().get(i);
					} 
					// One real entry plus placeholders: for 3 stations m_sites becomes [sitesList,
					// null, null], giving 3 rows.
					m_sites .add (sitesList);
					for (int i = 1; i < sitesList .getId ().size(); i++) 
					{
						m_sites .add (null);
					}
				}
	            m_ProgressDialog .dismiss ();
	            m_adapter .notifyDataSetChanged ();
			}
        }
    };

    private class RadioListAdapter extends ArrayAdapter<SitesList> 
    {
        private ArrayList<SitesList> items;
        public RadioListAdapter(Context context, int textViewResourceId, ArrayList<SitesList> items) 
        {
            super(context, textViewResourceId, items);
            this.items = items;
        }
        /**
         * Row views are recycled when convertView is given. Text comes from the activity's
         * sitesList at this position, because items holds nulls after index 0.
         */
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View v = convertView;
            if (v == null) 
            {
                LayoutInflater vi =	(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi .inflate(R.layout.internet_radio_list, null);
            }
            ImageView iv = (ImageView) v .findViewById(R.id .context_menu);
			// The row's menu icon opens the context menu.
			iv. setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	openContextMenu(v);
                }
				});
            // Until the feed is parsed, sitesList is null and the row keeps its layout defaults.
            SitesList st = sitesList;
            if (st != null) 
            {
                TextView stationname = (TextView) v .findViewById (R.id .listlabel);
                TextView listeners = (TextView) v.findViewById(R.id .listeners);
                TextView bitrate = (TextView) v.findViewById(R.id .bitrate);
                TextView currentsong = (TextView) v.findViewById(R.id .currentsong);
                if (stationname != null) 
                {
                 	  stationname .setText(st .getName ().get(position));
                }
                if (listeners != null) 
                {
                	listeners .setText("Listeners: " + st .getListeners ().get(position));
                }
                if (bitrate != null) 
                {
                	bitrate .setText("Bitrate: " + st .getBitrate ().get(position));
                }
                if (currentsong != null) 
                {
                	currentsong .setText (st .getRecentlyPlayed ().get(position));
                }
            }
            return v;
        }
    }
	
    /**
	 * Launches an async task to retrieve the stream url of the station
	 * 
	 */
	private class GetStreamUrl extends AsyncTask<ShoutcastPlayback, Void, ShoutcastPlayback> 
	{
		/**
		 * Shows a progress dialog with the message
		 * "Fetching Station information..."
		 */
		@Override
		protected void onPreExecute() 
		{
			// Any dialog left from an earlier task is dismissed before a new one is shown.
			if (retrieveStationUrlDialog != null && retrieveStationUrlDialog .isShowing ())
			{
				retrieveStationUrlDialog. dismiss();
				retrieveStationUrlDialog = null;
			}
			retrieveStationUrlDialog = ProgressDialog.show(TopRadioStations.this, "Music", "Fetching Station information...",true, true,
					new DialogInterface .OnCancelListener () 
					{
						public void onCancel(DialogInterface dialog) 
						{
							// Cancelling the dialog cancels the task still running.
							if (su != null && !su .getStatus ().equals (AsyncTask.Status.FINISHED))
								su .cancel (true);
						}
					});
		}

		@Override
		protected void onCancelled() 
		{
			if (retrieveStationUrlDialog != null && retrieveStationUrlDialog .isShowing ())
			{
				retrieveStationUrlDialog. dismiss ();
				retrieveStationUrlDialog = null;
			}
		}

		@Override
		protected ShoutcastPlayback doInBackground(ShoutcastPlayback... playback) 
		{
			// Resolves the stream on the background thread and returns the same playback object.
			playback[0] .generaterealUrl(getBaseContext ());
			return playback[0];
		}

		@Override
		protected void onPostExecute(ShoutcastPlayback playback) 
		{
			if (retrieveStationUrlDialog != null && retrieveStationUrlDialog .isShowing ())
			{
				retrieveStationUrlDialog. dismiss();
				retrieveStationUrlDialog = null;
			}
			// Playback opens only for a task that was not cancelled.
			if (!isCancelled ())
			{
				// launch the Media Playback Activity
				Intent intent = new Intent(TopRadioStations.this, MediaPlaybackActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("stream", true);
				// The playback screen receives the stream flag, the SHOUTCAST type name and the
				// resolved playback object.
				intent.putExtra("type", LavaAudioInterface.AudioType.SHOUTCAST.name());
				intent.putExtra("playback", playback);
				startActivity(intent);
			}
		}
	}
    
	public void onResume()
	{
		super.onResume();
		// The slide animation is applied on every resume.
		overridePendingTransition(R.anim.slide_in_up,
		R.anim.slide_out_up);
		if (mNowPlayingView != null)
		MusicUtils .updateNowPlaying(this, mNowPlayingView);
	}

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
	    // Id 14 matches the settings case in onOptionsItemSelected.
	    menu .add(0, 14, 0, R.string.setting);
        MenuInflater menuinflater = getSupportMenuInflater();
		if (getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			menuinflater .inflate(R.menu.now_playing_menu, menu);
			// In landscape the now-playing view is the action view of the menu item, refreshed at
			// once.
			mNowPlayingView = menu. findItem(R.id.now_playing_layout).getActionView();
			MusicUtils .updateNowPlaying(this, mNowPlayingView);
		}
		return true;
    }
	
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item =  menu .findItem(14);
		if (item != null)
		{
			item .setTitle (R.string .setting);
		}
		super .onPrepareOptionsMenu (menu);
		return true;
	}
	
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) 
    {
        menu.add(0, ADD_FAVOURITE, 0, "Add to Favorites");
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        // The cast expects the menu to come from a list row, whose position the favourite insert
        // reads.
        mSelectedPosition = mi.position;
    }
    
    public boolean onContextItemSelected(android.view.MenuItem item) 
    {
        switch (item.getItemId()) 
        {
        	case ADD_FAVOURITE:
	            RadioFavList_DataBaseHelper dbh = new RadioFavList_DataBaseHelper(this);
	            SQLiteDatabase database = null;
	            try 
	            { 
	            	// If the database cannot be opened, the exception is printed and database
	            	// stays null.
	            	database =dbh.getWritableDatabase(); 
	            } 
	            catch(SQLiteException e) 
	            { 
	            	e .printStackTrace (); 
	            }

	            ContentValues values = new ContentValues();
	            // Reads the parallel arrays at the chosen row, so returnRes must have filled them.
	            values.put("station_name",stationName[mSelectedPosition]);
	            values.put("station_id",playlistId[mSelectedPosition]);
	            // A database that could not be opened takes no favourite.
	            if (database != null)
	            {
	            	// Writes the station's name and id to "favlist"; a database that failed to
	            	// open is skipped.
	            	database.insert("favlist",null, values);
	            	database.close();
	            }
            break;
        	default:
        	break;
        }
        return super.onContextItemSelected(item);
    }


    @Override
    protected void onListItemClick(ListView l,View v, final int position, long id) 
    {
		boolean online = MusicUtils. shouldUseOnlineServices( this);
		if (!online)
		{
			// Offline, nothing is recorded or played; the user only sees the error toast.
			Toast. makeText( this, MusicUtils .getOnlineErrorMessage( this), Toast.LENGTH_SHORT).show();
		}
		else
		{
			Runnable r = new Runnable()
			{
				public void run() 
				{
					// The "recentlist" insert runs on its own thread so that the disk write does
					// not block the tap, and it runs alongside the stream lookup.
					RadioFavList_DataBaseHelper dbh = new RadioFavList_DataBaseHelper(TopRadioStations.this);
					SQLiteDatabase database = null;
					try 
					{ 
						database =dbh.getWritableDatabase(); 
					} 
					catch(SQLiteException e) 
					{ 
						e .printStackTrace (); 
					}
					if (database != null)
					{
						try
						{
				            ContentValues values = new ContentValues();
				            values.put("station_name",stationName[position]);
				            values.put("station_id",playlistId[position]);
				            database.insert("recentlist",null, values);
				            database.close();
						}
						catch (SQLiteException s)
						{
							//DO nothing!!
						}
					}
				}
			};
            Thread t = new Thread(r);

            t .start ();			
            // Only stations whose type column at this position is "audio/mpeg" are played; any
            // other type shows an error toast.
            if (sitesList .getType ().get(position).equals("audio/mpeg")) 
            {
                ShoutcastPlayback playback = new ShoutcastPlayback(this);
                playback.setStationId(playlistId[position]);
                playback.setStationName(stationName[position]);
                // An unfinished earlier lookup is cancelled first, so only the most recent tap
                // launches playback.
                if (su != null && !su .getStatus ().equals (AsyncTask.Status.FINISHED))
    				su .cancel (true);
				su = new GetStreamUrl ();
				su .execute (playback);
            } 
            else 
            {
                Toast.makeText(this,"Error Playing stream..",Toast.LENGTH_SHORT).show();
            }
		}
    }
}
