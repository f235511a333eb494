/*
 * Shows the Shoutcast genre names in a list and opens TopRadioStations for the tapped genre.
 * onCreate binds the music service and starts a background thread that fetches and SAX-parses the
 * genre XML. The parsed names are read back from MyXMLHandler.sitesList on the UI thread by
 * returnRes, which fills the adapter and dismisses the progress dialog. A parse failure, an
 * interrupt or loss of the service dismisses the dialog through mGetGenresHandler and finishes the
 * activity, and onDestroy interrupts a fetch that is still running.
 */
package com.melrarex.music;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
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

/*
 * AllGenres lists all Shoutcast genres; selecting one opens its top stations.
 *  
 */
public class AllGenres extends SherlockListActivity implements OnItemClickListener, ServiceConnection, MusicUtils.Defs {
	private static final String TAG = "AllGenres";
	private ListView mListView;
	private Runnable viewGenres;
	private String shoutcastUrl = null;
	SitesList sitesList = null;
	private ArrayList<String> mGenreList = null;
	ArrayAdapter<String> adapter;
	private ProgressDialog m_ProgressDialog = null;
	private MusicUtils.ServiceToken mToken;
	private View mNowPlayingView = null;
	private ActionBar bar = null;
	private Thread mThread = null;

	/**
	 * Created on the main thread during field initialisation, so mGetGenresNotification posted
	 * from the fetch thread dismisses the dialog on the main thread.
	 */
	private final Handler mGetGenresHandler = new Handler();
	final Runnable mGetGenresNotification = new Runnable() {
		public void run() {
			m_ProgressDialog.dismiss();
		}
	};

	@Override
	public boolean onSearchRequested() {
		// For supporting search
		Intent intent = new Intent();
		// SearchActivity is started here with request code 500; super is not called, so the
		// default search handling does not run.
		intent.setClass(this, SearchActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		this.startActivityForResult(intent, 500);
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated views use
		// it.
		MusicUtils.onActivityCreateSetTheme(this);
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.radio_picker_activity);
		bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setTitle("All Genres");
		// In portrait the layout's own title bar and now-playing view replace the action bar; in
		// landscape mNowPlayingView stays null until onCreateOptionsMenu takes it from the menu.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			LinearLayout customBar = (LinearLayout) this.findViewById(R.id.customBar);
			customBar.setVisibility(View.VISIBLE);

			View viewDivider = this.findViewById(R.id.viewDivider);
			viewDivider.setVisibility(View.VISIBLE);
			TextView title = (TextView)this.findViewById(R.id.title);
			title.setText("All Genres");
			mNowPlayingView = findViewById(R.id.nowplaying);
			bar.hide();
		}
		mToken = MusicUtils.bindToService(this, this);
		mListView = getListView();
		mListView.setOnItemClickListener(this);
		mGenreList = new ArrayList<String>();
		viewGenres = new Runnable() {
			public void run() {
				initListView();
			}
		};
		// The fetch thread starts before the dialog exists, but its completion and error paths
		// post to the main thread, so their dismiss runs only after onCreate has assigned
		// m_ProgressDialog.
		mThread = new Thread(null, viewGenres, "MagentoBackground");
		mThread.start();
		// Cancelling the dialog, for example with the back key, ends the activity instead of
		// leaving an empty list.
		m_ProgressDialog = ProgressDialog.show(AllGenres.this, "Please wait...", "Retrieving data ...", true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				m_ProgressDialog.dismiss();
				finish();
			}
		});

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {

		MusicUtils.postGAPageView(MusicUtils.getApplicationContext(), "RadioAllGenres");
		if (mNowPlayingView != null) {
			MusicUtils.updateNowPlaying(AllGenres.this, mNowPlayingView);
		}

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Losing the music service closes the progress dialog and the screen.
		mGetGenresHandler.post(mGetGenresNotification);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		super.onCreateOptionsMenu(menu);
		// Item id 14 is the settings entry; onPrepareOptionsMenu and onOptionsItemSelected look it
		// up by the same number, which is also the request code for MusicSettings.
		menu.add(0, 14, 0, R.string.setting);
		MenuInflater menuinflater = getSupportMenuInflater();
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			menuinflater.inflate(R.menu.now_playing_menu, menu);
			mNowPlayingView = menu.findItem(R.id.now_playing_layout).getActionView();
			MusicUtils.updateNowPlaying(this, mNowPlayingView);
		}

		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {

		super.onResume();
		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
		if (mNowPlayingView != null) {
			MusicUtils.updateNowPlaying(this, mNowPlayingView);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem settingsItem = menu.findItem(14);
		if (settingsItem != null) {
			settingsItem.setTitle(R.string.setting);
		}
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public void onDestroy() {
		if (mThread != null) {
			// Only a fetch that has not terminated is interrupted; initListView checks the flag
			// after parsing and finishes instead of filling the list.
			if (mThread.getState() != null) {
				if (!mThread.getState().equals(Thread.State.TERMINATED)) {
					mThread.interrupt();
					mThread = null;
				}
			}
		}

		m_ProgressDialog.dismiss();
		MusicUtils.unbindFromService(mToken);
		MusicUtils.clearNowPlayng(this, mNowPlayingView);
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart() {

		super.onStart();
		MusicUtils.postGAPageView(MusicUtils.getApplicationContext(), "RadioAllGenres");

	}

	/**
	 * Runs on mThread. External entity expansion is switched off where the parser supports those
	 * features; otherwise parsing goes on with the parser's defaults.
	 */
	private void initListView() {
		shoutcastUrl = "http://api.shoutcast.com/legacy/genrelist?k=YOUR_SHOUTCAST_API_KEY";

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// Parser does not support these features; continue with its defaults
			}
			URL sourceUrl = new URL(shoutcastUrl);
			// parse returns nothing; MyXMLHandler publishes the genres in its static sitesList,
			// which returnRes reads afterwards.
			MyXMLHandler myXMLHandler = new MyXMLHandler(2);
			xr.setContentHandler(myXMLHandler);
			InputStream in = sourceUrl.openStream();
			try {
				xr.parse(new InputSource(in));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
			mGetGenresHandler.post(mGetGenresNotification);
			finish();
		}

		// Here is where the thread was interrupted
		// so we need to just return from here

		if (Thread.interrupted()) {
			// Reached when onDestroy interrupted the fetch; Thread.interrupted both read and
			// cleared the flag.
			mGetGenresHandler.post(mGetGenresNotification);
			finish();
			return;
		} else {
			// On success the list is filled on the UI thread, since views may only be changed
			// there.
			runOnUiThread(returnRes);
		}

	}

	private Runnable returnRes = new Runnable() {
		public void run() {
			sitesList = new SitesList();
			sitesList = MyXMLHandler.sitesList;
			if (sitesList != null) {
				// A null sitesList leaves the list empty but still installs the adapter and
				// dismisses the dialog.
				for (int i = 0; i < sitesList.getName().size(); i++) {
					mGenreList.add(sitesList.getName().get(i));
				}
			}
			// The adapter wraps mGenreList itself, so a click position in onItemClick indexes the
			// same list.
			adapter = new ArrayAdapter<String>(AllGenres.this, R.layout.mylist, mGenreList);
			mListView.setAdapter(adapter);
			m_ProgressDialog.dismiss();
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 14:
			Intent intent = new Intent();
			intent.setClass(this, MusicSettings.class);
			startActivityForResult(intent, 14);
			break;
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// With online services off only a toast is shown; otherwise the genre name is URL-encoded
		// into the genresearch query and passed to TopRadioStations as shoutcast_url.
		if (!MusicUtils.shouldUseOnlineServices(this)) {
			Toast.makeText(this, MusicUtils.getOnlineErrorMessage(this), Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, TopRadioStations.class);
			String url = "http://api.shoutcast.com/legacy/genresearch?k=YOUR_SHOUTCAST_API_KEY&genre=" + Uri.encode(mGenreList.get(position));
			intent.putExtra("shoutcast_url", url);
			startActivity(intent);
		}
	}

}
