/*
 * Shows either the recently played or the favourite internet radio stations, chosen by the
 * "playlist" intent extra, as a list backed by two parallel arrays loaded from the "recentlist" or
 * "favlist" table through RadioFavList_DataBaseHelper. onCreate reads that extra before anything
 * else uses it, binds to the playback service and calls initListView, which rebuilds the arrays
 * and adapter and runs again after each removal. A row's context menu removes the station or, in
 * the recent list, copies it to favourites. A tap resolves the stream URL off the main thread in
 * GetStreamUrl and then opens MediaPlaybackActivity; tapping a favourite also records it in the
 * recent table on a separate thread.
 */
package com.melrarex.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuInflater;

public class RecentStationsPlaylist extends SherlockListActivity implements
        View.OnCreateContextMenuListener, ServiceConnection, MusicUtils.Defs {

    private static final String TAG = "RecentStationsPlaylist"; //class name

    /**
     * Context-menu item ids; onCreateContextMenu adds items with these values and
     * onContextItemSelected switches on the same values.
     */
    public static final int REMOVE = 0;
    public static final int FAVOURITE = 1;
    /**
     * Parallel to recentStationIds: index i in both arrays refers to the same table row, and list
     * positions index into both, for the favourite list as well as the recent one.
     */
    private String[] recentStationNames;
    private String[] recentStationIds;
    public SharedPreferences mPrefs;
    /**
     * Set once in onCreate from the intent extra; initListView, the context menu and clicks all
     * branch on it.
     */
    private String whichPlaylist;
    private MusicUtils.ServiceToken mToken;
    /**
     * Set from the layout in portrait, or from the action bar item in onCreateOptionsMenu in
     * landscape; callers check it for null before updating it.
     */
    private View mNowPlayingView = null;
    private ListView mListView = null;
    ArrayAdapter<String> adapter;

    private TextView mFavoriteText;

    private TextView mRecentText;
    private String shoutcastUrl = null;
    /**
     * Recorded by onCreateContextMenu and read by onContextItemSelected, because the chosen item
     * is handled after the menu is built.
     */
    private int mSelectedPosition;

    private ActionBar bar = null;
    private String actiontitle = null;

    @Override
    public void onStart() {
        super.onStart();

        // Reports a page view named after the list shown; any other value posts nothing.
        if (whichPlaylist != null) {
            if (whichPlaylist.equals("recentList")) {
                MusicUtils.postGAPageView(MusicUtils.getApplicationContext(),
                        "RadioRecentStations");
            } else if (whichPlaylist.equals("favoriteList")) {
                MusicUtils.postGAPageView(MusicUtils.getApplicationContext(),
                        "RadioFavouriteStations");
            }
        }

    }

    @Override
    public boolean onSearchRequested() {
        Intent intent = new Intent();
        intent.setClass(this, SearchActivity.class);
        // Opens SearchActivity instead of the system search UI, bringing an existing instance
        // forward rather than stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 500);
        return false;
    }
    /**
     * Kept so GetStreamUrl's onPostExecute can start the player from this activity.
     */
    private final Activity mActivity = this;

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView so the views inflate with
        // it.
        MusicUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.radio_picker_activity);

        // The extras bundle and the "playlist" key must be present, since the value is
        // dereferenced just below.
        whichPlaylist = getIntent().getExtras().getString("playlist");

        bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // Any value other than "favoriteList" gets the recent title, though initListView only
        // fills the list for the two known values.
        if (whichPlaylist.equals("favoriteList")) {
            actiontitle = "Favourite Stations";
        } else {
            actiontitle = "Recent Stations";
        }
        bar.setTitle(actiontitle);

        int current_orientation = getResources().getConfiguration().orientation;

        // In portrait, the layout's own title bar and now-playing view replace the action bar,
        // which is hidden; in landscape the now-playing view comes from the options menu instead.
        if (current_orientation == Configuration.ORIENTATION_PORTRAIT) {
            LinearLayout customBar = (LinearLayout) findViewById(R.id.customBar);
            customBar.setVisibility(View.VISIBLE);
            View viewDivider = findViewById(R.id.viewDivider);
            viewDivider.setVisibility(View.VISIBLE);
            mNowPlayingView = findViewById(R.id.nowplaying);
            TextView title = (TextView) findViewById(R.id.title);
            title.setText(actiontitle);
            bar.hide();

        }

        mFavoriteText = (TextView) findViewById(R.id.favorite_text);
        mRecentText = (TextView) findViewById(R.id.recent_text);

        // Binding later calls back onServiceConnected, which refreshes the now-playing view.
        mToken = MusicUtils.bindToService(this, this);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        ListView list = getListView();

        // Registering this activity lets long presses and each row's menu button reach
        // onCreateContextMenu.
        list.setOnCreateContextMenuListener(this);
        initListView();

    }

    @Override
    public void onDestroy() {
        MusicUtils.unbindFromService(mToken);
        MusicUtils.clearNowPlayng(this, mNowPlayingView);
        super.onDestroy();
    }

    private void initListView() {

        // Create a Cursor containing the playlist members

        getSharedPreferences(getPackageName(), Activity.MODE_APPEND);

        // Both branches run the same read: every row of the chosen table, unfiltered and in the
        // order the database returns, copied into the two arrays; only the table name and the
        // empty-state text differ.
        if (whichPlaylist.equals("recentList")) {
            // Get Recently played stations list
            RadioFavList_DataBaseHelper mDBHelper = new RadioFavList_DataBaseHelper(
                    this);
            SQLiteDatabase database = null;
            try {
                database = mDBHelper.getWritableDatabase();

            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            String[] columns = null;
            String whereClause = null;
            String[] whereArgs = null;
            String orderBy = null;
            String limit = null;
            Cursor mCursor = database.query("recentlist", columns, whereClause,
                    whereArgs, null, orderBy, limit);
            String stationName;
            String staionId;

            // Shows the empty-list message when the table has no rows, for example on a fresh
            // install.
            if (mCursor.getCount() == 0) {
                mRecentText.setVisibility(View.VISIBLE);
            } else {
                mRecentText.setVisibility(View.GONE);
            }

            // The arrays are sized from the row count, so index i stays in range for every row the
            // loop visits.
            recentStationNames = new String[mCursor.getCount()];
            recentStationIds = new String[mCursor.getCount()];

            int i = 0;
            if (mCursor.moveToFirst()) {
                // Column indexes are looked up once, outside the loop.
                int stationNameInt = mCursor.getColumnIndex("station_name");
                int stationIdInt = mCursor.getColumnIndex("station_id");

                do {
                    staionId = mCursor.getString(stationIdInt);
                    stationName = mCursor.getString(stationNameInt);

                    recentStationIds[i] = staionId;
                    recentStationNames[i] = stationName;

                    i++;
                } while (mCursor.moveToNext());

            }

            mCursor.close();
            database.close();
        } else if (whichPlaylist.equals("favoriteList")) {
            // Get favorite stations list
            RadioFavList_DataBaseHelper mDBHelper = new RadioFavList_DataBaseHelper(
                    this);
            SQLiteDatabase database = null;
            try {
                database = mDBHelper.getWritableDatabase();

            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            String[] columns = null;
            String whereClause = null;
            String[] whereArgs = null;
            String orderBy = null;
            String limit = null;
            Cursor mCursor = database.query("favlist", columns, whereClause,
                    whereArgs, null, orderBy, limit);
            String stationName;
            String staionId;

            if (mCursor.getCount() == 0) {
                mFavoriteText.setVisibility(View.VISIBLE);
            } else {
                mFavoriteText.setVisibility(View.GONE);
            }

            // Favourites reuse the recent* arrays, so the click and context-menu code work for
            // either list.
            recentStationNames = new String[mCursor.getCount()];
            recentStationIds = new String[mCursor.getCount()];

            int i = 0;
            if (mCursor.moveToFirst()) {
                int stationNameInt = mCursor.getColumnIndex("station_name");
                int stationIdInt = mCursor.getColumnIndex("station_id");

                do {
                    staionId = mCursor.getString(stationIdInt);
                    stationName = mCursor.getString(stationNameInt);

                    recentStationIds[i] = staionId;
                    recentStationNames[i] = stationName;

                    i++;
                } while (mCursor.moveToNext());

            }

            mCursor.close();
            database.close();
        }
        // create adapter for listview
        adapter = new ArrayAdapter<String>(this, R.layout.internet_radio_list,
                R.id.recentlistlabel, recentStationNames) {
            // Each row's menu icon opens the station's context menu from the start.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView binds the station name into R.id.recentlistlabel and may recycle
                // convertView, so the listener is set again on every call.
                View row = super.getView(position, convertView, parent);
                row.findViewById(R.id.context_menu).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContextMenu(v);
                    }
                });
                return row;
            }
        };

        // Replacing the adapter is how the list refreshes after a removal.
        setListAdapter(adapter);

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        // Same page-view report as onStart, sent again once the service is bound.
        if (whichPlaylist != null) {
            if (whichPlaylist.equals("recentList")) {
                MusicUtils.postGAPageView(MusicUtils.getApplicationContext(),
                        "RadioRecentStations");
            } else if (whichPlaylist.equals("favoriteList")) {
                MusicUtils.postGAPageView(MusicUtils.getApplicationContext(),
                        "RadioFavouriteStations");
            }
        }

        if (mNowPlayingView != null) {
            MusicUtils.updateNowPlaying(this, mNowPlayingView);
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Losing the playback service closes this screen.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

        super.onCreateOptionsMenu(menu);

        super.onCreateOptionsMenu(menu);
        // settings menu item
        menu.add(0, 14, 0, R.string.setting);

        MenuInflater menuinflater = getSupportMenuInflater();

        int current_orientation = getResources().getConfiguration().orientation;

        // In landscape the now-playing view is the action view of now_playing_layout; this
        // assignment is what onResume and onServiceConnected later update.
        if (current_orientation == Configuration.ORIENTATION_LANDSCAPE) {
            menuinflater.inflate(R.menu.now_playing_menu, menu);

            mNowPlayingView = menu.findItem(R.id.now_playing_layout)
                    .getActionView();
            MusicUtils.updateNowPlaying(this, mNowPlayingView);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(
            com.actionbarsherlock.view.MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        // Id 14 is the settings item added in onCreateOptionsMenu; it is also passed as the
        // request code.
        case 14:
            Intent intent = new Intent();
            intent.setClass(this, MusicSettings.class);
            startActivityForResult(intent, 14);

            result = true;
            break;

        case android.R.id.home:
            finish();
            // falls through to the default handling
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the slide-up animation each time the screen resumes.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        if (mNowPlayingView != null) {
            MusicUtils.updateNowPlaying(this, mNowPlayingView);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(
            com.actionbarsherlock.view.Menu menuGroup) {

        // Resets the settings title whenever the menu is prepared; the item may be absent, hence
        // the null check.
        com.actionbarsherlock.view.MenuItem menuItem = menuGroup
                .findItem(14);
        if (menuItem != null) {
            menuItem.setTitle(R.string.setting);
        }

        super.onPrepareOptionsMenu(menuGroup);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfoIn) {

        // Remove is offered for both lists, while adding to favourites is offered only from the
        // recent list.
        menu.add(ContextMenu.NONE, REMOVE, ContextMenu.NONE, "Remove");

        if (whichPlaylist.equals("recentList")) {
            menu.add(ContextMenu.NONE, FAVOURITE, ContextMenu.NONE,
                    "Add to Favorites");
        }
        // The cast relies on the menu coming from a list row, whose info carries the adapter
        // position.
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        mSelectedPosition = mi.position;
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        switch (item.getItemId()) {

        case REMOVE:

            RadioFavList_DataBaseHelper mDBHelper = new RadioFavList_DataBaseHelper(
                    this);
            SQLiteDatabase database = null;
            try {
                database = mDBHelper.getWritableDatabase();

            } catch (SQLiteException e) {
                e.printStackTrace();
            }

            // Deletes every row whose station_name matches the selected label, so duplicates of
            // that name go too.
            if (whichPlaylist.equals("recentList")) {
                database.delete("recentlist", "station_name = ?",
                        new String[] { getListAdapter().getItem(
                                mSelectedPosition).toString() });
            } else {
                database.delete("favlist", "station_name = ?",
                        new String[] { getListAdapter().getItem(
                                mSelectedPosition).toString() });
            }

            database.close();

            // Reloads from the database so the arrays and adapter match the remaining rows.
            initListView();
            break;

        case FAVOURITE:

            RadioFavList_DataBaseHelper mFavDBHelper = new RadioFavList_DataBaseHelper(
                    this);
            SQLiteDatabase mFavDatabase = null;
            try {
                mFavDatabase = mFavDBHelper.getWritableDatabase();

            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            ContentValues values = new ContentValues();
            // Copies the row at the remembered position; nothing here checks whether favlist
            // already holds it, so choosing it again adds another row.
            values.put("station_name", recentStationNames[mSelectedPosition]);
            values.put("station_id", recentStationIds[mSelectedPosition]);

            mFavDatabase.insert("favlist", null, values);

            mFavDatabase.close();
        // FAVOURITE falls through to here, which only breaks; the list isn't reloaded because the
        // recent table is unchanged.
        default:
            break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, final int position,
            long id) {

        // Without online services, only a toast with the error message appears, and nothing is
        // played or recorded.
        if (MusicUtils.shouldUseOnlineServices(this)) {

            // record the played favourite station in the recent stations list

            if (whichPlaylist.equals("favoriteList")) {
                // The insert runs on its own thread so the click isn't held up by database work;
                // position is final so the runnable can read it.
                Runnable r = new Runnable() {
                    public void run() {

                        RadioFavList_DataBaseHelper mDBHelper = new RadioFavList_DataBaseHelper(
                                RecentStationsPlaylist.this);
                        SQLiteDatabase database = null;
                        try {
                            database = mDBHelper.getWritableDatabase();

                        } catch (SQLiteException e) {
                            e.printStackTrace();
                        }
                        ContentValues values = new ContentValues();
                        values.put("station_name",
                                recentStationNames[position]);
                        values.put("station_id", recentStationIds[position]);
                        database.insert("recentlist", null, values);

                        database.close();
                    }
                };

                new Thread(r).start();
            }

            ShoutcastPlayback shoutcastPlayback = new ShoutcastPlayback(this);
            // Station id and name come from the same index of the parallel arrays.
            shoutcastPlayback.setStationId(recentStationIds[position]);
            shoutcastPlayback.setStationName(recentStationNames[position]);

            // Resolving the stream URL runs in doInBackground, and the player is started from
            // onPostExecute on the UI thread.
            GetStreamUrl su = new GetStreamUrl();
            su.execute(shoutcastPlayback);
        } else {
            Toast.makeText(this, MusicUtils.getOnlineErrorMessage(this),
                    Toast.LENGTH_SHORT).show();
        }

    }

    private class GetStreamUrl extends
            AsyncTask<ShoutcastPlayback, Void, ShoutcastPlayback> {

        @Override
        protected ShoutcastPlayback doInBackground(
                ShoutcastPlayback... shoutcastPlayback) {

            // Fills in the passed playback object and returns that same instance to onPostExecute.
            shoutcastPlayback[0]
                    .generaterealUrl(RecentStationsPlaylist.this
                            .getApplicationContext());
            return shoutcastPlayback[0];
        }

        @Override
        protected void onPostExecute(ShoutcastPlayback shoutcastPlayback) {

            // REORDER_TO_FRONT brings an existing player instance forward, and the resolved
            // playback object travels as the "playback" extra.
            Intent intent = new Intent(mActivity, MediaPlaybackActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("stream", true);
            intent.putExtra("type", LavaAudioInterface.AudioType.SHOUTCAST.name());
			intent.putExtra("playback",
					shoutcastPlayback);
			mActivity.startActivity(intent);

		}
	}

}
