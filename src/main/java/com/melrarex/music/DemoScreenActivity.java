/*
 * Runs a first-launch walkthrough: it hides the action bar, shows swipeable pages with a seven-dot
 * page indicator, and records in the default shared preferences that the first launch is done.
 * While the user reads, it listens for "update-extras-db" broadcasts and turns their status, type,
 * count and total extras into a status line, a progress bar and a percentage. When the scan
 * reports completed or aborted, the progress views are hidden and a launch button appears. That
 * button, or confirming the back-press dialog, opens MusicBrowserActivity and finishes this
 * screen. The receiver and the music-service binding made in onCreate are both released in
 * onDestroy.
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
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

public class DemoScreenActivity extends SherlockActivity {
    /**
     * Lets the anonymous listeners below reach this activity without writing
     * DemoScreenActivity.this.
     */
    private final Activity mActivity = this;
    private ProgressBar mProgressBar = null;
    private TextView mStatus = null;
    private TextView mPercentage = null;
    private Button mLaunchButton = null;
    private PageIndicator mPageIndicator;
    /**
     * Binding token from MusicUtils.bindToService in onCreate; onDestroy unbinds only when it is
     * non-null.
     */
    private MusicUtils.ServiceToken mToken;
    
    /**
     * Reads every extra on the broadcast side, then applies all view changes inside runOnUiThread.
     * The views it touches are only assigned in onCreate, before the receiver is registered.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String status = intent.getStringExtra("status");
            final String type = intent.getStringExtra("type");
            final int count = intent.getIntExtra("count", -1);
            final int total = intent.getIntExtra("total", -1);
            runOnUiThread(new Runnable() {
                    public void run() {
                        // A null status, or any status other than the four handled here, leaves
                        // the views unchanged.
                        if (status != null) {
                            if (status.equalsIgnoreCase("starting")) {
                                mStatus.setText("Scanning library");
                                // Max 0 with progress 0 clears the bar until the first "running"
                                // update gives a real total.
                                mProgressBar.setMax(0);
                                mProgressBar.setProgress(0);
                            } else if (status.equalsIgnoreCase("running")) {
                                if (type != null) {
                                    // Only the three known singular types are pluralised; any
                                    // other type is shown as sent, so "genre" displays "Scanning
                                    // genre".
                                    String displayType = type;
                                    if (type.equalsIgnoreCase("album")) {
                                        displayType = "albums";
                                    } else if (type.equalsIgnoreCase("artist")) {
                                        displayType = "artists";
                                    } else if (type.equalsIgnoreCase("track")) {
                                        displayType = "tracks";
                                    }
                                    mStatus.setText("Scanning " + displayType);
                                    // This guard keeps total from being zero in the division below
                                    // and treats an over-count as unknown. For example, count 210
                                    // with total 200 resets the bar and clears the percentage.
                                    if (total <=0 || count > total) {
                                        mProgressBar.setMax(0);
                                        mProgressBar.setProgress(0);
                                        mPercentage.setText("");
                                    } else {
                                        // A count extra that is missing defaults to -1, so a valid
                                        // total with no count shows an empty bar at 0 %.
                                        if (count < 0) {
                                            mProgressBar.setMax(total);
                                            mProgressBar.setProgress(0);
                                            mPercentage.setText("0 % complete");
                                        } else {
                                            mProgressBar.setMax(total);
                                            mProgressBar.setProgress(count);
                                            // Integer division truncates the percentage: count 25
                                            // and total 200 give 2500 / 200 = 12, which shows "12
                                            // % complete".
                                            String percent = Integer.toString(count * 100 / total);
                                            mPercentage.setText(percent + " % complete");
                                        }
                                    }
                                }
                            } else if (status.equalsIgnoreCase("completed")) {
                                mStatus.setText("Scanning complete");
                                mProgressBar.setMax(100);
                                mProgressBar.setProgress(100);
                                mPercentage.setText("");
                                mProgressBar.setVisibility(View.GONE);
                                mPercentage.setVisibility(View.GONE);
                                mLaunchButton.setVisibility(View.VISIBLE);
                            } else if (status.equalsIgnoreCase("aborted")) {
                                mStatus.setText("Scanning complete");
                                mProgressBar.setMax(100);
                                mProgressBar.setProgress(100);
                                mPercentage.setText("");
                                mProgressBar.setVisibility(View.GONE);
                                mPercentage.setVisibility(View.GONE);
                                mLaunchButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            );
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.hide();
        }

        // The layout must be inflated before any findViewById call below, or those calls return
        // null.
        setContentView(R.layout.demo_screen);
        RealViewSwitcher realViewSwitcher = (RealViewSwitcher) findViewById(R.id.demo_pages);
        realViewSwitcher.setOnScreenSwitchListener(onScreenSwitchListener);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (mPrefs != null) {
            SharedPreferences.Editor ed = mPrefs.edit();
            if (ed != null) {
                // Clearing this flag records that the first launch has happened.
                ed.putBoolean("pref_music_first_launch", false);
                // Regional top songs and artists are only switched on when the country code equals
                // "IN" in any letter case. Otherwise the stored value is left untouched.
                if (MusicUtils.getCountryCode(this).equalsIgnoreCase("IN")) {
                    ed.putBoolean("pref_music_fetch_regional_top_songs_artists", true);
                }
                // commit writes synchronously, so the flag is stored before the screen goes on.
                ed.commit();
            }
        }

        mProgressBar = (ProgressBar)findViewById(android.R.id.progress);
        mStatus = (TextView)findViewById(R.id.status);
        mPercentage = (TextView)findViewById(R.id.percentage);
        mLaunchButton = (Button)findViewById(R.id.launchapp);
        mLaunchButton.setOnClickListener(mLaunchListener);
        mPageIndicator = (PageIndicator)findViewById(R.id.page_indicatorwidget);
        // The indicator needs its dot count before setActivePage marks dot 0, and mPageIndicator
        // must be assigned first.
        mPageIndicator.setDotCount(7);
        mPageIndicator.setVisibility(View.VISIBLE);
        setActivePage(0);

        // Registered only after every progress view is assigned, because the receiver updates them
        // unguarded.
        registerReceiver(mMessageReceiver, new IntentFilter("update-extras-db"));
        // Connecting needs no action. If the service disconnects, this screen finishes.
        mToken = MusicUtils.bindToService(this, new ServiceConnection(){
            public void onServiceConnected(ComponentName classname, IBinder obj) {
            }
            public void onServiceDisconnected(ComponentName classname) {
                finish();
            }
        });
    }

    /**
     * Keeps the active dot in step with whichever page the switcher has scrolled to.
     */
    private final RealViewSwitcher.OnScreenSwitchListener onScreenSwitchListener = new RealViewSwitcher.OnScreenSwitchListener() {
        public void onScreenSwitched(final int screen) {
            setActivePage(screen);
        }
    };

    private void setActivePage(int p) {
        mPageIndicator.setActiveDot(p);
    }

    /**
     * NEW_TASK with CLEAR_TOP starts the browser, and finishing here means back does not return to
     * this walkthrough.
     */
    private View.OnClickListener mLaunchListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent i = new Intent();
            i.setClass(mActivity, MusicBrowserActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            mActivity.finish();
        }
    };
    
    /**
     * Replaces the default back action with a confirmation dialog. Because the dialog is not
     * cancelable, only Yes or No can close it.
     */
    public void onBackPressed() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle("Fusion Music");
        alertDialogBuilder
            .setMessage("Do you want to skip Demo Screen?")
            .setCancelable(false)
            .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        Intent i = new Intent();
                        i.setClass(mActivity, MusicBrowserActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        mActivity.finish();
                    }
                })
            .setNegativeButton("No",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        // Default back handling runs only if the builder returns no dialog.
        if (alertDialog != null)
            alertDialog.show();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (mToken != null) {
            MusicUtils.unbindFromService(mToken);
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so that case is ignored.
        try {
            unregisterReceiver(mMessageReceiver);
        } catch (final IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }
}
