/*
 * Sets the theme, then either hands off to the demo screen on first launch or builds three
 * action-bar tabs. Each tab's listener adds its fragment under the tag "tab" plus its index the
 * first time it is selected, then detaches and reattaches that same instance as the user switches.
 * The selected tab index is saved under the same "tab" key and restored when the activity is
 * recreated. onReload swaps the Online fragment for a new one under the old tag, so that tab's
 * listener finds the replacement.
 */
package com.melrarex.music;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The launcher: action-bar tabs Songs, Online and Radio, each showing its fragment. On the first
 * launch it opens the demo screen instead. The Online tab's fragment asks it to rebuild itself
 * (onReload). Its options menu opens the bookmarks; each tab's fragment adds Settings.
 */
public class MusicBrowserActivity extends SherlockFragmentActivity implements OnlineFragment.OnReloadFragmentListener {

    private static final String TAB = "tab";
    /** The fragment class of each tab, in tab order. */
    private static final String[] TAB_FRAGMENTS = {
        TrackBrowserFragment.class.getName(),
        OnlineFragment.class.getName(),
        ShoutcastOptionsFragment.class.getName(),
    };
    private static final int[] TAB_TITLES = { R.string.tab_songs, R.string.tab_online, R.string.tab_radio };

    @Override
    public void onCreate(Bundle icicle) {
        // The theme has to be set before super.onCreate, which builds the window with it.
        MusicUtils.onActivityCreateSetTheme(this);
        super.onCreate(icicle);
        // the first launch shows the demo, which clears the flag
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_music_first_launch", true)) {
            startActivity(new Intent(this, DemoScreenActivity.class));
            // Finishing and returning here means no tabs are built for an activity that is already
            // going away.
            finish();
            return;
        }
        ActionBar bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int i = 0; i < TAB_FRAGMENTS.length; i++) {
            // Tags run "tab0", "tab1", "tab2"; select, unselect and onReload all find a tab's
            // fragment by this tag.
            final String tag = TAB + i;
            final String fragmentClass = TAB_FRAGMENTS[i];
            bar.addTab(bar.newTab().setText(TAB_TITLES[i]).setTabListener(new ActionBar.TabListener() {
                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
                    // Null only the first time a tab is shown; later the kept instance is
                    // reattached, which rebuilds its view.
                    if (f == null)
                        ft.add(android.R.id.content, Fragment.instantiate(MusicBrowserActivity.this, fragmentClass), tag);
                    else
                        ft.attach(f);
                }

                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
                    // Detach drops the view but leaves the fragment in the manager, so the next
                    // selection finds it by tag.
                    if (f != null)
                        ft.detach(f);
                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }
            }));
        }
        // Adding the first tab selects it, so a saved index must be re-selected after all tabs
        // exist.
        if (icicle != null)
            bar.setSelectedNavigationItem(icicle.getInt(TAB, 0));
    }

    /** Replaces the fragment with a new OnlineFragment built from args, under the same tag. */
    @Override
    public boolean onReload(Bundle args, Fragment fragment) {
        Fragment f = Fragment.instantiate(this, OnlineFragment.class.getName(), args);
        // Remove and add happen in one transaction under the old tag, so the Online tab's listener
        // detaches and attaches the new fragment. commitAllowingStateLoss lets the swap go through
        // even after the state has been saved.
        getSupportFragmentManager().beginTransaction().remove(fragment)
                .add(android.R.id.content, f, fragment.getTag()).commitAllowingStateLoss();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 15 is what onOptionsItemSelected matches to open the bookmarks.
        menu.add(0, 15, 0, R.string.bookmarks);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 15) {
            // the bookmarked online songs, as a playlist
            Intent intent = new Intent(this, TrackBrowserActivity.class);
            intent.putExtra("parent", "playlist");
            intent.putExtra("playlist", TrackBrowserFragment.BOOKMARKS);
            intent.putExtra("playlistFancyName", getString(R.string.bookmarks));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSearchRequested() {
        Intent intent = new Intent();
        intent.setClass(this, SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 500);
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to re-select this tab.
        outState.putInt(TAB, getSupportActionBar().getSelectedNavigationIndex());
    }
}
