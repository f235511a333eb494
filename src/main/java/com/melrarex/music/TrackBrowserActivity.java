/*
 * Hosts a single-page track browser inside a pager and a now-playing view that follows the
 * playback service. onCreate restores the album and playlist names from the saved bundle or the
 * launching intent, builds the pager around one TrackBrowserFragment (reusing a restored one found
 * by tag), and binds to the playback service. The now-playing view comes from the layout in
 * portrait but is a menu item's action view in landscape, so it is found either in onCreate or in
 * onCreateOptionsMenu. A receiver registered in onResume refreshes that view on metadata or queue
 * changes, and onSaveInstanceState stores the fragment tag so the next onCreate can find the
 * restored page.
 */
package com.melrarex.music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;
import java.util.Vector;

public class TrackBrowserActivity extends SherlockFragmentActivity implements MusicUtils.Defs
{
    private static final String LOGTAG = "TrackBrowserActivity";
    private Bundle icicle = null;
    private String mAlbumName = null, mPlaylistName = null, mPlaylistFancyName = null;
    private ActionBar bar;
    private View mNowPlayingView = null;
    private MusicUtils.ServiceToken mToken;
    private Fragment mTrackBrowserFragment = null;
    /**
     * Tag the fragment manager gave the track browser page; written in onSaveInstanceState and
     * used by intialiseViewPager to look up the restored fragment.
     */
    private String mTrackBrowserFragmentTag = null;
    private CustomViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    /**
     * The same list object is handed to mPagerAdapter, so goHome edits it in place and the adapter
     * sees the change.
     */
    private List<Fragment> fragments;

    @Override
    public boolean onSearchRequested()
    {

        // Opens SearchActivity instead of the framework search UI; CLEAR_TOP and REORDER_TO_FRONT
        // bring an existing search screen forward rather than stacking a new one.
        Intent search = new Intent();
        search.setClass(this, SearchActivity.class);

        search.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(search, 500);

        // Returning false reports that no framework search was launched.
        return false;
    }

    /**
     * Replaces the pager's only page with a fresh TrackBrowserFragment and makes the pager show
     * it.
     */
    public void goHome()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        
        Fragment fragment = fragments.get(0);
        ft.remove(fragments.get(0));
        
        ft.commitAllowingStateLoss();
        // Runs the removal now: FragmentPagerAdapter first looks for a fragment already attached
        // under the position's tag and reuses it, so the old page must be gone before the pager
        // rebuilds.
        fragmentManager.executePendingTransactions();
        
        // replace the first page with a fresh track browser
        mTrackBrowserFragment = Fragment.instantiate(this,TrackBrowserFragment.class.getName());
        fragments.remove(0);
        fragments.add(0, mTrackBrowserFragment);
        // Setting the adapter again makes the pager drop its current page and call getItem(0);
        // notifying alone would keep the existing page under FragmentPagerAdapter's default item
        // positions.
        mViewPager.setAdapter(mPagerAdapter);
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle icicle)
    {

        // The theme must be applied before super.onCreate and setContentView so inflated views
        // pick it up.
        MusicUtils.onActivityCreateSetTheme(this);

        super.onCreate(icicle);

        Intent intent = getIntent();
        setContentView(R.layout.track_tab);
        this.icicle = icicle;
        // After a recreation such as rotation, the saved bundle wins over the intent and also
        // carries the restored fragment's tag; on a first launch there is no tag.
        if(icicle != null)
        {
            mTrackBrowserFragmentTag = icicle.getString("trackbrowsertag");
            mAlbumName = icicle.getString("albumName");
            mPlaylistName = icicle.getString("playlist");
            mPlaylistFancyName = icicle.getString("playlistFancyName");
        }
        else
        {
            mAlbumName = intent.getStringExtra("albumName");
            mPlaylistName = intent.getStringExtra("playlist");
            mPlaylistFancyName = intent.getStringExtra("playlistFancyName");

        }
        // Must follow the tag read above, since the pager looks the restored fragment up by it.
        intialiseViewPager();
        bar = getSupportActionBar();
        // In landscape the bar stays and hosts the now-playing view (see onCreateOptionsMenu); in
        // portrait the bar is hidden and the layout's own now-playing view is used.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            bar.setDisplayShowTitleEnabled(false);
        }
        else
        {
            mNowPlayingView = findViewById(R.id.nowplaying);

            bar.hide();

        }
        // Once connected, the now-playing view is filled; in portrait, when the launching parent
        // is set and is not a playlist, its top-songs control is shown and calls goHome.
        mToken = MusicUtils.bindToService(this, new ServiceConnection() {
            public void onServiceConnected(ComponentName classname, IBinder service)
            {

                String parent = getIntent().getStringExtra("parent");
                if(parent != null && !(parent.equals("playlist")))
                {
                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    {
                        if(mNowPlayingView != null)
                        {
                            View top_songs = mNowPlayingView.findViewById(R.id.topsongs);
                            top_songs.setVisibility(View.VISIBLE);
                            top_songs.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v)
                                {
                                    goHome();

                                }
                            });
                        }
                    }
                }
                updateNowPlaying();
            }

            public void onServiceDisconnected(ComponentName classname)
            {
                // Without the service there is nothing to show, so the screen closes.
                finish();
            }
        });
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setParentLayout();

    }

    /**
     * Starts the page list with one fragment and attaches the adapter to the pager view.
     */
    private void intialiseViewPager()
    {
        this.fragments = new Vector<Fragment>();
        FragmentManager manager = getSupportFragmentManager();
        
        // reuse the fragment restored by the fragment manager, if any
        mTrackBrowserFragment = manager.findFragmentByTag(mTrackBrowserFragmentTag);
        // A new fragment is made when the manager holds none under the saved tag, as on a first
        // launch.
        if(mTrackBrowserFragment == null)
        {
            mTrackBrowserFragment = Fragment.instantiate(this, TrackBrowserFragment.class.getName());
        }
        this.fragments.add(mTrackBrowserFragment);
        this.mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);
        this.mViewPager = (CustomViewPager)super.findViewById(R.id.tabviewpager);
        this.mViewPager.setAdapter(this.mPagerAdapter);
    }

    /**
     * The Adapter class to display different tabs
     * 
     */
    public class PagerAdapter extends FragmentPagerAdapter
    {
        /**
         * The activity's list itself, so getItem and getCount reflect goHome's edits.
         */
        private List<Fragment> fragments;

        public PagerAdapter(final FragmentManager fm, final List<Fragment> fragments)
        {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(final int position)
        {
            // FragmentPagerAdapter calls this only when no fragment is already attached for the
            // position.
            return fragments.get(position);
        }

        @Override
        public int getCount()
        {
            return this.fragments.size();
        }

    }

    private void setParentLayout()
    {
        // Dispatches on the intent's parent extra; a missing extra or any other value does
        // nothing.
        String parent = getIntent().getStringExtra("parent");

        if(parent != null)
        {
            if(parent.equals("album"))
            {
                setParentLayoutAlbum();
            }
            else if(parent.equals("artist"))
            {
                setParentLayoutArtist();
            }
            else if(parent.equals("playlist"))
            {
                setParentLayoutPlaylist();
            }
        }
    }

    private void setParentLayoutAlbum()
    {
    }

    private void setParentLayoutArtist()
    {
    }

    private void setParentLayoutPlaylist()
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // The landscape now-playing view exists only once the menu is inflated, which is why it is
        // found and refreshed here; as in the service callback, top-songs is shown unless the
        // parent is a playlist.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            MenuInflater inflator = getSupportMenuInflater();
            inflator.inflate(R.menu.now_playing_menu, menu);

            mNowPlayingView = menu.findItem(R.id.now_playing_layout).getActionView();
            updateNowPlaying();
            String parent = getIntent().getStringExtra("parent");
            if(parent != null)
            {
                if(!(parent.equals("playlist")))
                {
                    if(mNowPlayingView != null)
                    {
                        View top_songs = mNowPlayingView.findViewById(R.id.topsongs);
                        top_songs.setVisibility(View.VISIBLE);
                        top_songs.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v)
                            {
                                goHome();

                            }
                        });
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Sets the slide-up animations for the pending transition.
        this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        IntentFilter f = new IntentFilter();
        f.addAction("com.melrarex.music.metachanged");
        f.addAction("com.melrarex.music.queuechanged");
        registerReceiver(mTrackListListener, f);
        // Calls the receiver directly to refresh once, since broadcasts sent while paused were not
        // received; the receiver reads neither argument, so nulls are fine.
        mTrackListListener.onReceive(null, null);

    }

    @Override
    public void onPause()
    {
        try
        {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is swallowed so super.onPause still runs.
            unregisterReceiver(mTrackListListener);
        }
        catch(IllegalArgumentException ex)
        {

        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
        // The action bar's home item closes the screen; the event still goes on to the superclass.
        case android.R.id.home:
            finish();

            break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outcicle)
    {

        getIntent().getStringExtra("parent");

        outcicle.putString("albumName", mAlbumName);
        outcicle.putString("playlist", mPlaylistName);
        outcicle.putString("playlistFancyName", mPlaylistFancyName);
        // Reads the tag from the live fragment, since goHome may have replaced the one created in
        // onCreate.
        if(mTrackBrowserFragment != null)
        {
            mTrackBrowserFragmentTag = mTrackBrowserFragment.getTag();
        }
        outcicle.putString("trackbrowsertag", mTrackBrowserFragmentTag);
        super.onSaveInstanceState(outcicle);

    }

    @Override
    public void onDestroy()
    {
        // Unbinds only when onCreate obtained a token.
        if(mToken != null)
        {
            MusicUtils.unbindFromService(mToken);
        }
        MusicUtils.clearNowPlayng(this, mNowPlayingView);

        super.onDestroy();

    }

    private void updateNowPlaying()
    {
        MusicUtils.updateNowPlaying(this, mNowPlayingView);

    }

    /**
     * Any metadata or queue broadcast, and the direct call from onResume, re-renders the
     * now-playing view.
     */
    private BroadcastReceiver mTrackListListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            updateNowPlaying();

        }
    };

}
