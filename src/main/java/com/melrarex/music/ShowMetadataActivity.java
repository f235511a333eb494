/*
 * Lets the user edit the metadata of one album, one artist or one track, as chosen by the "parent"
 * extra, and writes the edits back to the audio files through MusicUtils. onCreate picks the
 * layout, wires the shared widgets in setupCommon and then the mode's own fields, and starts the
 * matching Read task to fill them; the save button starts the matching Write task. A Write task
 * may update the extras provider row for the artwork and then writes each song. After each
 * successful write it asks the media scanner to rescan the file and waits on the shared latch,
 * which the scanner client counts down. Progress callbacks count successes on the UI thread, and
 * the task then finishes the activity. onDestroy cancels unfinished tasks, reports successes
 * against totalFiles, sends a media-mounted broadcast, unbinds from the service and recycles the
 * bitmaps.
 */
package com.melrarex.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melrarex.music.MusicUtils.ServiceToken;
import com.melrarex.utils.ImageManager;
import com.melrarex.utils.ImageUtil;
import com.melrarex.utils.LavaUtils;

import java.math.BigInteger;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Implements ServiceConnection so the binding made in onCreate reports back here. The mode string
 * in mParent decides, for the whole life of the activity, which id field, layout and pair of Read
 * and Write tasks are used.
 */
public class ShowMetadataActivity extends SherlockActivity implements ServiceConnection, MusicUtils.Defs
{

    /**
     * Request code for the image picker started by the change-picture button; onActivityResult
     * acts only on results carrying this code.
     */
    static final int CHOOSE_IMAGE_REQUEST = 0;

    private final static String LOG_TAG = "ShowMetadata";

    private static final String TAG = "ShowMetadataActivity";

    private ActionBar bar;

    /**
     * In each mode only the matching id field is set, and it is passed as the single parameter of
     * that mode's Read and Write tasks.
     */
    private String albumId = null;

    private String artistId = null;

    /**
     * Holds the decimal string of the "trackid" long extra, so a missing extra becomes "0".
     */
    private String trackId = null;

    /**
     * Mode from the "parent" extra. Only "album", "artist" and "track" select a layout, setup path
     * and tasks.
     */
    private String mParent = null;

    private final Activity mActivity = ShowMetadataActivity.this;

    private OnItemClickListener mItemClickListener = null;

    private ImageView artwork = null;

    /**
     * Set only when the user picks a new image. It tells the write tasks to store the bitmap in an
     * image cache under a new key, instead of adjusting the stored updated flags.
     */
    private boolean artworkChanges = false;

    /**
     * Small artwork shown in the ImageView. It is filled by a Read task or by the picker, saved by
     * the write tasks, reapplied after a configuration change and recycled in onDestroy.
     */
    private Bitmap artworkFile = null;

    /**
     * Large version of a picked image, created only in album mode. WriteAlbumInfo puts it in the
     * large-cover cache, falling back to artworkFile when it is null.
     */
    private Bitmap artworkFileBig = null;

    private ImageView sleeve = null;

    private Button saveButton = null;

    private Button cancelButton = null;

    private Button changePictureButton = null;

    private ProgressBar mProgressBar = null;

    private TextView mProgressText = null;

    private AutoCompleteTextView albumNameText = null;

    private AutoCompleteTextView albumArtistText = null;

    /**
     * Filled by ReadAlbumInfo on its background thread and read in that task's onPostExecute.
     * WriteAlbumInfo builds its own local AlbumInfo instead.
     */
    private AlbumInfo albumInfo = null;

    private AutoCompleteTextView artistNameText = null;

    private AutoCompleteTextView trackNameText = null;

    private AutoCompleteTextView trackAlbumText = null;

    private AutoCompleteTextView trackArtistText = null;

    private RatingBar rating = null;

    /**
     * Incremented only in the write tasks' onProgressUpdate, which runs on the UI thread.
     * onDestroy shows it against totalFiles.
     */
    private int successes = 0;

    private ServiceToken mToken = null;

    private RelativeLayout metadataLayout = null;

    /**
     * Set by a write task to the number of files it will write: the song count, or 1 for a track.
     * While it stays zero, onDestroy skips the toast and the broadcast.
     */
    private int totalFiles = 0;

    /**
     * Kept so onDestroy can cancel a save that is still running.
     */
    private AsyncTask<String, String, Boolean> writer = null;

    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private AsyncTask<String, Integer, Boolean> reader = null;

    // Suggestion Adapter
    private GoogleSuggestionsAdapter mSuggestionAdapter = null;

    /**
     * Connected in onCreate and disconnected in onDestroy. Write tasks use it to rescan each file
     * they wrote successfully.
     */
    MediaScannerConnection scanner = null;

    /**
     * One-shot latch that a write task creates before each scanFile call and waits on with a
     * timeout. The scanner client or onDestroy counts it down.
     */
    CountDownLatch latch = null;

    /**
     * Only scan completion matters here. Counting the latch down lets the waiting write task move
     * on before its timeout expires.
     */
    MediaScannerConnectionClient client = new MediaScannerConnectionClient() {

        public void onMediaScannerConnected() {
        }

        public void onScanCompleted(String path, Uri uri) {
            // The latch is null between scans, including after a wait has ended, so a completion
            // that arrives then does nothing.
            if (latch != null) latch.countDown();
        }

    };

    public void onServiceConnected(ComponentName name, IBinder service) {
        // Records a page view through MusicUtils once the binding to the music service is
        // complete.
        MusicUtils.postGAPageView(this, "Metadata");
    }

    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public boolean onSearchRequested() {
        // Opens SearchActivity with request code 500. onActivityResult ignores that code, and
        // returning false reports that no system search UI was launched.
        Intent intent = new Intent();
        intent.setClass(this, SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 500);
        return false;
    }

    @Override
    public void onCreate(Bundle icicle) {
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views use it.
        MusicUtils.onActivityCreateSetTheme(this);
        super.onCreate(icicle);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Bundle extras = getIntent().getExtras();
        mParent = extras.getString("parent");

        // Without a mode there is nothing to edit, so the activity closes before it binds to the
        // service or opens the scanner.
        if (mParent == null) {
            finish();
            return;
        }

        // Attached to every suggestion field. When a suggestion is picked, the soft keyboard is
        // shown again on whichever view has focus.
        mItemClickListener = new OnItemClickListener() {

            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position,
                    long id) {
                View v = mActivity.getCurrentFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (v != null && imm != null) {
                    // shows the software keyboard
                    imm.showSoftInput(v, 0);
                }
            };
        };

        // The returned token is needed by unbindFromService in onDestroy.
        mToken = MusicUtils.bindToService(ShowMetadataActivity.this,
                ShowMetadataActivity.this);

        // Connecting early means the scanner is usually ready by the time a save runs. Write tasks
        // skip the rescan and its wait when it is not connected.
        scanner = new MediaScannerConnection(getBaseContext(), client);
        scanner.connect();

        // Each branch sets the layout before the setup methods, because they look up views by id
        // in the current layout.
        if (mParent.equals("album")) {
            albumId = extras.getString("albumid");
            setContentView(R.layout.album_metadata);
            setupCommon();
            setupAlbum();
        } else if (mParent.equals("artist")) {
            artistId = extras.getString("artistid");
            setContentView(R.layout.artist_metadata);
            setupCommon();
            setupArtist();
        } else if (mParent.equals("track")) {
            trackId = Long.toString(extras.getLong("trackid"));
            setContentView(R.layout.track_metadata);
            setupCommon();
            setupTrack();
        }
        // The sleeve overlay is shown as soon as the layout is ready, before any artwork has
        // loaded.
        sleeve.setVisibility(View.VISIBLE);

        // The Read task starts only after the views exist, because its onPreExecute and
        // onPostExecute use the progress views and the text fields.
        if (mParent.equals("album")) {
            reader = new ReadAlbumInfo();
            reader.execute(new String[] {
                albumId
            });
        } else if (mParent.equals("artist")) {
            reader = new ReadArtistInfo();
            reader.execute(new String[] {
                artistId
            });
        } else if (mParent.equals("track")) {
            reader = new ReadTrackInfo();
            reader.execute(new String[] {
                trackId
            });
        }
        // The ActionBarSherlock support action bar is used, so the title is set through it.
        bar = getSupportActionBar();
        bar.setTitle("Edit Media Information");
    }

    /**
     * Reverses showProgressBar: it hides the spinner and its text and shows the artwork and the
     * form. Each view is null-checked because they are all assigned in setupCommon.
     */
    private void hideProgressBar() {
        // hide the progress bar
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (mProgressText != null) {
            mProgressText.setVisibility(View.GONE);

        }
        if (artwork != null) {
            artwork.setVisibility(View.VISIBLE);
        }
        if (metadataLayout != null) {
            metadataLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the spinner and hides the form, but leaves the artwork as it is. The text is replaced
     * only when it is non-empty, so showProgressBar("") keeps the previous message and its
     * visibility. If the progress bar was not found, the call does nothing, and the form stays
     * visible as well.
     */
    private void showProgressBar(String text) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            if (text != null && !text.isEmpty()) {
                mProgressText.setText(text);
                mProgressText.setVisibility(View.VISIBLE);
            }
            if (metadataLayout != null) {
                metadataLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /** Called when an activity you launched exits, giving you the requestCode you started it with, 
     * the resultCode it returned, and any additional data from it. 
     * The resultCode will be RESULT_CANCELED if the activity explicitly returned that, 
     * didn't return any result, or crashed during its operation. 
     * 
     * You will receive this call immediately before onResume() when your activity is re-starting.
     * 
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only picker results are handled here; the search result with code 500 falls through.
        if (requestCode == CHOOSE_IMAGE_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The picked content Uri is resolved to a file path through the DATA column,
                // because ImageUtil.resize reads from a path.
                Uri selectedImage = data.getData();
                String[] filePathColumn = {
                    MediaStore.Images.Media.DATA
                };

                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null,
                        null,
                        null);
                if (cursor != null) {
                    // An empty cursor keeps the current artwork, and artworkChanges keeps its
                    // value.
                    if (cursor.getCount() == 0) {
                        cursor.close();
                    } else {
                        cursor.moveToFirst();
                        // The image is scaled to the small artwork size. A null result, meaning it
                        // could not be resized, leaves the old artwork in place.
                        Bitmap picked = ImageUtil.resize(
                                cursor.getString(cursor
                                        .getColumnIndex(MediaStore.Images.Media.DATA)),
                                MusicUtils.DEFAULT_SMALL_IMAGE_WIDTH,
                                MusicUtils.DEFAULT_SMALL_IMAGE_HEIGHT);

                        if (picked == null) {
                            cursor.close();
                        } else {
                            artworkFile = picked;
                            artwork.setImageBitmap(artworkFile);
                            sleeve.setVisibility(View.VISIBLE);
                            // Marks the artwork as changed so the next save stores this bitmap
                            // under a new cache key.
                            artworkChanges = true;

                            // Only album mode keeps a large copy. WriteArtistInfo stores only the
                            // small bitmap.
                            if (mParent.equals("album"))
                                artworkFileBig = ImageUtil.resize(
                                        cursor.getString(cursor
                                                .getColumnIndex(MediaStore.Images.Media.DATA)),
                                        MusicUtils.DEFAULT_MEGA_IMAGE_WIDTH,
                                        MusicUtils.DEFAULT_MEGA_IMAGE_HEIGHT);

                            cursor.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Called in onDestroy for all six fields. Fields that are not in the current layout were never
     * assigned, so they are null and skipped.
     */
    private void disableSearchSuggestions(AutoCompleteTextView editText) {
        if (editText != null) {
            editText.setOnEditorActionListener(null);
            editText.setOnItemClickListener(null);
        }
    }

    /**
     * Gives the field a new suggestions adapter and the shared click listener. Dismissing the
     * drop-down keeps it closed right after setup; this also happens when the fields are rebuilt
     * on a configuration change.
     */
    private void enableSearchSuggestions(AutoCompleteTextView editText) {
        editText.setAdapter(new GoogleSuggestionsAdapter(this, null));
        editText.setOnItemClickListener(mItemClickListener);
        editText.dismissDropDown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases a write task blocked on a scan, so it can reach its next isCancelled check
        // without waiting for the timeout.
        if (latch != null) latch.countDown();

        if (scanner != null && scanner.isConnected()) scanner.disconnect();

        // cancel(false) does not interrupt the thread. The loops stop at their next isCancelled
        // check, and onCancelled then calls finish.
        if (writer != null && !writer.getStatus().equals(AsyncTask.Status.FINISHED)) {
            writer.cancel(false);
        }

        if (reader != null && !reader.getStatus().equals(AsyncTask.Status.FINISHED)) {
            reader.cancel(false);
        }

        // For example, 3 of 4 files written gives "3/4 files written successfully". The
        // media-mounted broadcast for the external storage root is tagged with the "musicactivity"
        // extra.
        if (totalFiles != 0) {
            Toast.makeText(ShowMetadataActivity.this, successes + "/" + totalFiles
                    + " files written successfully",
                    Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
                    .parse("file://" + Environment.getExternalStorageDirectory()));
            intent.putExtra("musicactivity", "metadata");
            sendBroadcast(intent);
        }

        // Uses the token saved in onCreate.
        MusicUtils.unbindFromService(mToken);

        // Detaches the listeners from every suggestion field that exists in the current layout.
        disableSearchSuggestions(trackNameText);
        disableSearchSuggestions(trackAlbumText);
        disableSearchSuggestions(trackArtistText);
        disableSearchSuggestions(albumNameText);
        disableSearchSuggestions(albumArtistText);
        disableSearchSuggestions(artistNameText);

        // Releases the displayed artwork through MusicUtils, then the small and large bitmaps held
        // in the fields.
        MusicUtils.recycleBitmap(artwork, null);
        if (artworkFile != null) artworkFile.recycle();
        if (artworkFileBig != null) artworkFileBig.recycle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; returning true still lets the menu be created.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // The home button closes the activity, hiding the soft keyboard first when a view has
        // focus.
        switch (item.getItemId())
        {
            case android.R.id.home:
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    View v = mActivity.getCurrentFocus();

                    if (v != null) {
                        // The activity finishes right away when no hide request was accepted.
                        // Otherwise it finishes from the callback once the keyboard is hidden.
                        boolean hiding = imm.hideSoftInputFromWindow(v.getWindowToken(),
                                0, new ResultReceiver(
                                        new Handler()) {
                                    @Override
                                    protected void onReceiveResult(int resultCode, Bundle resultData)
                                    {
                                        // Both codes mean the keyboard ends up hidden, whether it
                                        // was already hidden or has just been hidden, so the
                                        // activity finishes in either case.
                                        if (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN
                                                || resultCode == InputMethodManager.RESULT_HIDDEN) {
                                            // the software keyboard is hidden
                                            finish();
                                        }
                                    }
                                });
                        if (!hiding) finish();
                    } else
                        finish();
                } else
                    finish();
                break;

            default:
                // All other items go to the superclass, which supplies the handled flag.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // Rebuilds the layout for the new configuration, keeping the entered values
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Each branch saves the entered values and the progress state before setContentView
        // replaces the views, then reruns setup and restores them. For example, during a save with
        // "Successfully written" showing, the new layout shows the same text with the form hidden.
        if (mParent.equals("track")) {
            String trackname = trackNameText.getText().toString();
            String albumname = trackAlbumText.getText().toString();
            String artistname = trackArtistText.getText().toString();
            float ratingValue = rating.getRating();

            boolean showingProgress = false;

            // The progress text is read even when it is hidden, but it is reapplied only if the
            // bar was visible.
            if (mProgressBar.getVisibility() == View.VISIBLE) {
                showingProgress = true;
            }

            String progressText = mProgressText.getText().toString();

            setContentView(R.layout.track_metadata);
            setupCommon();

            // Must come after setupCommon, because showProgressBar works on the newly found views.
            if (showingProgress) showProgressBar(progressText);

            setupTrack();

            trackNameText.setText(trackname);

            trackAlbumText.setText(albumname);
            trackArtistText.setText(artistname);

            // Reapplies the held bitmap instead of reloading it; a null artworkFile leaves the
            // ImageView empty.
            artwork.setImageBitmap(artworkFile);
            rating.setRating(ratingValue);
        } else if (mParent.equals("album")) {
            String albumname = albumNameText.getText().toString();
            String albumartistname = albumArtistText.getText().toString();

            boolean showingProgress = false;

            if (mProgressBar.getVisibility() == View.VISIBLE) {
                showingProgress = true;
            }

            String progressText = mProgressText.getText().toString();

            setContentView(R.layout.album_metadata);
            setupCommon();

            if (showingProgress) showProgressBar(progressText);

            setupAlbum();

            albumNameText.setText(albumname);
            albumArtistText.setText(albumartistname);

            artwork.setImageBitmap(artworkFile);
        } else if (mParent.equals("artist")) {
            String artistname = artistNameText.getText().toString();

            boolean showingProgress = false;

            if (mProgressBar.getVisibility() == View.VISIBLE) {
                showingProgress = true;
            }

            String progressText = mProgressText.getText().toString();

            setContentView(R.layout.artist_metadata);
            setupCommon();

            if (showingProgress) showProgressBar(progressText);

            setupArtist();

            artistNameText.setText(artistname);

            artwork.setImageBitmap(artworkFile);
        }
        sleeve.setVisibility(View.VISIBLE);

        // The superclass is called after the new layout is fully rebuilt.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Looks up the views shared by all three layouts and wires the buttons. It must run after
     * every setContentView, because it replaces all the view references.
     */
    private void setupCommon() {
        artwork = (ImageView)findViewById(R.id.artwork);
        sleeve = (ImageView)findViewById(R.id.album_sleeve);
        metadataLayout = (RelativeLayout)findViewById(R.id.metadata_layout);

        cancelButton = (Button)findViewById(R.id.cancel);
        // Cancel closes the activity without saving. Any task still running is cancelled in
        // onDestroy.
        cancelButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                ShowMetadataActivity.this.finish();
            }
        });

        saveButton = (Button)findViewById(R.id.save);
        // The save button starts a new write task for the current mode and stores it in writer.
        saveButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (mParent.equals("album")) {
                    writer = new WriteAlbumInfo();
                    writer.execute(new String[] {
                        albumId
                    });
                } else if (mParent.equals("artist")) {
                    writer = new WriteArtistInfo();
                    writer.execute(new String[] {
                        artistId
                    });
                } else if (mParent.equals("track")) {
                    writer = new WriteTrackInfo();
                    writer.execute(new String[] {
                        trackId
                    });
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(saveButton.getWindowToken(), 0);
            }
        });

        mProgressBar = (ProgressBar)findViewById(R.id.progressbar);
        mProgressText = (TextView)findViewById(R.id.progresstext);
        
        // The track layout has no change-picture button, so track artwork comes only from the
        // extras cache.
        if (!mParent.equals("track")) {
            changePictureButton = (Button)findViewById(R.id.edit_picture_button);
            changePictureButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The chosen image comes back in onActivityResult under CHOOSE_IMAGE_REQUEST.
                    startActivityForResult(photoPickerIntent, CHOOSE_IMAGE_REQUEST);
                }
            });
        }
    }

    /**
     * The rating value is not stored when it changes; WriteTrackInfo reads it from the RatingBar
     * at save time.
     */
    private void setupTrack() {
        trackNameText = (AutoCompleteTextView)findViewById(R.id.track_name);
        enableSearchSuggestions(trackNameText);

        trackAlbumText = (AutoCompleteTextView)findViewById(R.id.album_name);
        enableSearchSuggestions(trackAlbumText);

        trackArtistText = (AutoCompleteTextView)findViewById(R.id.artist_name);
        enableSearchSuggestions(trackArtistText);

        rating = (RatingBar)findViewById(R.id.RatingBar01);
        rating.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // fromUser is false when ReadTrackInfo or a configuration change calls setRating,
                // so only a user's tap posts the event.
                if (fromUser) {
                    MusicUtils.postGAEvent(MusicUtils.getApplicationContext(),"Local", "Rated", LavaUtils.getDataState(MusicUtils.getApplicationContext()), 0);
                }
            }
        });
    }

    /**
     * In the album layout, the album and album-artist fields use the album_name and artist_name
     * ids.
     */
    private void setupAlbum() {
        albumNameText = (AutoCompleteTextView)findViewById(R.id.album_name);
        enableSearchSuggestions(albumNameText);

        albumArtistText = (AutoCompleteTextView)findViewById(R.id.artist_name);
        enableSearchSuggestions(albumArtistText);
    }

    /**
     * The artist layout has one editable field, artist_name.
     */
    private void setupArtist() {
        artistNameText = (AutoCompleteTextView)findViewById(R.id.artist_name);
        enableSearchSuggestions(artistNameText);
    }

    /**
     * Saves album edits. It may update the album row in the extras provider, writes the shared
     * AlbumInfo to every song of the album, rescans each file it wrote, reports each file's result
     * and finishes the activity.
     */
    private class WriteAlbumInfo extends AsyncTask<String, String, Boolean> {
        protected void onPreExecute() {
            showProgressBar("Writing metadata to the files");
        }

        protected Boolean doInBackground(String... albumid) {
            String id = albumid[0];

            // If the task was cancelled before it started, it returns at once; onCancelled then
            // finishes the activity.
            if (isCancelled()) return false;

            // This local instance shadows the albumInfo field that the Read task filled.
            AlbumInfo albumInfo = new AlbumInfo();

            albumInfo.setAlbum(albumNameText.getText().toString());
            albumInfo.setAlbumArtist(albumArtistText.getText().toString());

            // The provider row is touched only when there is artwork; without artwork only the
            // song files are written.
            if (artworkFile != null) {
                Uri uri = Uri.parse("content://com.melrarex.music.ExtrasProvider/albums");
                ContentValues values = new ContentValues();
                BigInteger hasUpdated = null;

                // A newly picked image is stored in both cover caches under one random UUID-based
                // key, and that key is saved as album_image_url.
                if (artworkChanges) {
                    ImageManager imgr = MusicUtils.getImageManager(getApplicationContext(),
                            "AlbumCovers");
                    ImageManager imgrBig = MusicUtils.getImageManager(getApplicationContext(),
                            "AlbumCoversLarge");

                    String fakeurl = "http://images.example/" + UUID.randomUUID().toString();
                    imgr.put(fakeurl, artworkFile.copy(artworkFile.getConfig(), false));
                    // The large cache gets the big bitmap from the picker if there is one,
                    // otherwise a copy of the small one.
                    if (artworkFileBig != null) {
                        imgrBig.put(fakeurl, artworkFileBig.copy(artworkFileBig.getConfig(), false));
                    } else {
                        imgrBig.put(fakeurl, artworkFile.copy(artworkFile.getConfig(), false));
                    }
                    values.put("album_image_url", fakeurl);
                } else {
                    // With unchanged artwork, the current album_updated value is read for this id
                    // so that bit 2 can be cleared while the other bits are kept.
                    Cursor cursor = getContentResolver().query(uri,
                            new String[] {
                                "album_updated"
                            },
                            "_id=?", new String[] {
                                id
                            }, null);

                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        long updated = cursor.getLong(cursor
                                .getColumnIndex("album_updated"));
                        if (updated != 0)
                            hasUpdated = BigInteger.valueOf(updated);
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                    // Example: a stored value of 7 becomes 3, and 4 becomes 0. A missing row, or a
                    // stored 0, writes 0L.
                    if (hasUpdated != null) hasUpdated = hasUpdated.clearBit(2);
                    values.put("album_updated",
                            (hasUpdated != null) ? hasUpdated.longValue() : 0L);
                }
                getContentResolver().update(uri, values,
                        "_id=?", new String[] {
                            id
                        });
            }

            // The id string is parsed as a long to look up the album's song ids.
            long[] songs = MusicUtils.getSongListForAlbum(getBaseContext(), new Long(id));

            boolean ret = false;

            // Set before the loop, so onDestroy reports the full count even if the loop is
            // cancelled partway through.
            totalFiles = songs.length;

            // For each song it checks for cancellation, writes the tags, rescans the file on
            // success and publishes a result for the file.
            for (int i = 0; i < songs.length; i++) {
                if (isCancelled()) return false;

                // ret is overwritten for each song, so the result reflects the last file only. For
                // writes that succeed, fail and succeed, the task returns true.
                ret = MusicUtils.writeSongInfo(getBaseContext(), songs[i], albumInfo);
                if (!ret) {
                    publishProgress(new String[] {
                            Integer.toString(i), Integer.toString(songs.length),
                            MusicUtils.getFilePathFromSongId(getBaseContext(),
                                    songs[i]), Boolean.toString(ret)
                    });
                } else {
                    String filePath = MusicUtils.getFilePathFromSongId(getApplicationContext(),
                            songs[i]);

                    // The latch is created before scanFile so that a fast completion cannot be
                    // missed. The wait is capped at 200 ms, after which the loop moves on whether
                    // or not the scan has finished.
                    if (scanner.isConnected()) {
                        latch = new CountDownLatch(1);
                        scanner.scanFile(filePath, null);
                        try {
                            latch.await(200, TimeUnit.MILLISECONDS);
                            // Clearing the latch makes a late onScanCompleted a no-op.
                            latch = null;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    publishProgress(new String[] {
                            Integer.toString(i), Integer.toString(songs.length),
                            MusicUtils.getFilePathFromSongId(getBaseContext(),
                                    songs[i]), Boolean.toString(ret)
                    });
                }
            }

            return ret;
        }

        /**
         * Runs on the UI thread with the array [index, total, path, "true" or "false"]. Only the
         * path and the flag are used; a "true" flag adds one to successes and names the file in
         * the success message.
         */
        protected void onProgressUpdate(String... progress) {
            String position = progress[0];
            String total = progress[1];
            String filePath = progress[2];

            if (progress[3].equalsIgnoreCase("false")) {
                showProgressBar("Failed to write "
                        + LavaUtils.getFileNameFromPath(filePath));
            } else {
                showProgressBar("Successfully written "
                        + LavaUtils.getFileNameFromPath(filePath));
                successes++;
            }
        }

        /**
         * The activity finishes whatever the result; onDestroy then reports the counts.
         */
        protected void onPostExecute(Boolean val) {
            ShowMetadataActivity.this.finish();
        }

        /**
         * Cancellation also closes the activity.
         */
        protected void onCancelled() {
            ShowMetadataActivity.this.finish();
        }
    }

    /**
     * Loads the album's current metadata and artwork into the albumInfo field, then shows them in
     * the form.
     */
    private class ReadAlbumInfo extends AsyncTask<String, Integer, Boolean> {
        protected void onPreExecute() {
            showProgressBar("Reading metadata");
        }

        protected Boolean doInBackground(String... albumid) {
            String id = albumid[0];

            albumInfo = MusicUtils.loadAlbumInfo(getBaseContext(), id);

            // The check comes after the load, so a cancelled task skips onPostExecute and only
            // onCancelled hides the progress.
            if (isCancelled())
                return false;
            else if (albumInfo != null) {
                // The 100/100 progress is published but its values are not displayed.
                publishProgress(new Integer[] {
                        100, 100
                });
                return true;
            }

            return false;
        }

        protected void onProgressUpdate(Integer... progress) {
            int progressCurrent = progress[0];
            int progressTotal = progress[1];
        }

        /**
         * val is not used; the null check on albumInfo decides whether the fields are filled. The
         * artwork is replaced only when the loaded info has one.
         */
        protected void onPostExecute(Boolean val) {

            hideProgressBar();

            if (albumInfo != null) {
                albumNameText.setText(albumInfo.getAlbum());
                albumArtistText.setText(albumInfo.getAlbumArtist());

                if (albumInfo.getArtwork() != null) {
                    artworkFile = albumInfo.getArtwork();

                    artwork.setImageBitmap(artworkFile);
                    sleeve.setVisibility(View.VISIBLE);
                }
            }
        }

        protected void onCancelled() {
            hideProgressBar();
        }
    }

    /**
     * Saves one track's title, album, artist and rating to its file. On success it rescans the
     * file and resets the updated flags of the track's album and artist rows to 0.
     */
    private class WriteTrackInfo extends AsyncTask<String, String, Boolean> {
        SongInfo trackInfo = new SongInfo();

        protected void onPreExecute() {
            showProgressBar("Writing metadata to the file");
        }

        protected Boolean doInBackground(String... trackId) {
            String id = trackId[0];

            trackInfo.setAlbum(trackAlbumText.getText().toString());
            trackInfo.setTitle(trackNameText.getText().toString());
            trackInfo.setArtist(trackArtistText.getText().toString());
            trackInfo.setRating(rating.getRating());
            // The id string from the activity is parsed to the song's long id.
            trackInfo.setId(Long.parseLong(id));

            if (isCancelled()) return false;

            // Set before the write, so a single attempt is always counted in onDestroy.
            totalFiles = 1;
            boolean ret = MusicUtils.writeSongInfo(getBaseContext(),
                    Long.parseLong(id),
                    trackInfo);

            if (!ret) {
                // The progress array here has only two elements, path and flag, unlike the album
                // and artist tasks.
                publishProgress(new String[] {
                        MusicUtils.getFilePathFromSongId(getBaseContext(),
                                Long.parseLong(id)), Boolean.toString(ret)
                });
            } else {
                String filePath = MusicUtils.getFilePathFromSongId(getApplicationContext(),
                        Long.parseLong(id));

                if (scanner.isConnected()) {
                    latch = new CountDownLatch(1);
                    scanner.scanFile(filePath, null);
                    try {
                        // Waits at most 400 ms for the rescan before it moves on.
                        latch.await(400, TimeUnit.MILLISECONDS);
                        latch = null;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Find albumid and artist id from the database
                Cursor cursor = MusicUtils.query(getApplicationContext(),
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] {
                                AudioColumns.ALBUM_ID,
                                AudioColumns.ARTIST_ID
                        }, BaseColumns._ID
                                + "=?", new String[] {
                            id
                        }, null);

                // -1 marks an id that was not found. The provider rows are reset only when both
                // ids were read.
                long artistid = -1;
                long albumid = -1;

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    artistid = cursor.getLong(cursor.getColumnIndex(AudioColumns.ARTIST_ID));
                    albumid = cursor.getLong(cursor.getColumnIndex(AudioColumns.ALBUM_ID));
                }

                if (cursor != null) {
                    cursor.close();
                }

                // Unlike the album and artist saves, which clear only bit 2, this sets both flags
                // to 0.
                if (artistid != -1 && albumid != -1) {
                    Uri uri = Uri.parse("content://com.melrarex.music.ExtrasProvider/albums");
                    ContentValues values = new ContentValues();
                    values.put("album_updated", 0);
                    getContentResolver().update(uri, values,
                            "_id=?", new String[] {
                                Long.toString(albumid)
                            });

                    // Clearing values makes the artist update carry only artist_updated.
                    values.clear();

                    uri = Uri.parse("content://com.melrarex.music.ExtrasProvider/artists");
                    values.put("artist_updated", 0);
                    getContentResolver().update(uri, values,
                            "_id=?", new String[] {
                                Long.toString(artistid)
                            });

                    // Both branches publish the same result; the only difference is whether the
                    // rows were reset.
                    publishProgress(new String[] {
                            MusicUtils.getFilePathFromSongId(getBaseContext(),
                                    Long.parseLong(id)), Boolean.toString(ret)
                    });
                } else {
                    publishProgress(new String[] {
                            MusicUtils.getFilePathFromSongId(getBaseContext(),
                                    Long.parseLong(id)), Boolean.toString(ret)
                    });
                }
            }

            return ret;
        }

        /**
         * The array here is [path, flag]. A "true" flag adds one to successes and names the file
         * in the success message.
         */
        protected void onProgressUpdate(String... progress) {
            String filePath = progress[0];

            if (progress[1].equalsIgnoreCase("false")) {
                showProgressBar("Failed to write "
                        + LavaUtils.getFileNameFromPath(filePath));
            } else {
                showProgressBar("Successfully written "
                        + LavaUtils.getFileNameFromPath(filePath));
                successes++;
            }
        }

        /**
         * The activity finishes after the single write, whether it succeeded or failed.
         */
        protected void onPostExecute(Boolean val) {
            ShowMetadataActivity.this.finish();
        }

        protected void onCancelled() {
            ShowMetadataActivity.this.finish();
        }
    }

    /**
     * Loads the track's metadata with MusicUtils and its album artwork from the extras cache,
     * keyed by the track's album id.
     */
    private class ReadTrackInfo extends AsyncTask<String, Integer, Boolean> {
        private SongInfo trackInfo = new SongInfo();

        private Bitmap picture = null;

        protected void onPreExecute() {
            showProgressBar("Reading metadata");
        }

        protected Boolean doInBackground(String... trackId) {
            String id = trackId[0];

            // Unlike the album and artist readers, this one checks for cancellation before
            // loading.
            if (isCancelled()) return false;

            // Replaces the initial empty SongInfo and may be null, in which case the form stays
            // empty.
            trackInfo = MusicUtils.loadSongInfo(getBaseContext(), id);

            if (trackInfo != null) {
                // The two boolean arguments are passed as false.
                picture = MusicUtils.getArtworkFromExtrasCache(getApplicationContext(),
                        trackInfo.getAlbumId(), false, false);
                publishProgress(new Integer[] {
                        100, 100
                });
                return true;
            }

            return false;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Fills all four controls. setRating here reaches the rating listener with fromUser false,
         * so no event is posted.
         */
        protected void onPostExecute(Boolean val) {

            hideProgressBar();

            if (trackInfo != null) {
                trackNameText.setText(trackInfo.getTitle());
                trackAlbumText.setText(trackInfo.getAlbum());
                trackArtistText.setText(trackInfo.getArtist());
                rating.setRating(trackInfo.getRating());

                if (picture != null) {
                    artworkFile = picture;

                    artwork.setImageBitmap(artworkFile);
                    sleeve.setVisibility(View.VISIBLE);
                }
            }
        }

        protected void onCancelled() {
            hideProgressBar();
        }
    }

    /**
     * Saves artist edits. It works like WriteAlbumInfo but uses one picture cache, the
     * artist_image_url and artist_updated columns, the artist's song list and a 400 ms scan wait.
     */
    private class WriteArtistInfo extends AsyncTask<String, String, Boolean> {
        protected void onPreExecute() {
            showProgressBar("Writing metadata to the files");
        }

        protected Boolean doInBackground(String... artistId) {
            String id = artistId[0];

            if (isCancelled()) return false;

            ArtistInfo artistInfo = new ArtistInfo();

            artistInfo.setArtist(artistNameText.getText().toString());

            if (artworkFile != null) {
                Uri uri = Uri.parse("content://com.melrarex.music.ExtrasProvider/artists");
                ContentValues values = new ContentValues();
                BigInteger hasUpdated = null;

                // A newly picked image goes only into the ArtistPictures cache under a random
                // UUID-based key; no large copy is stored.
                if (artworkChanges) {
                    ImageManager imgr = MusicUtils.getImageManager(getApplicationContext(),
                            "ArtistPictures");

                    String fakeurl = "http://images.example/" + UUID.randomUUID().toString();
                    imgr.put(fakeurl, artworkFile.copy(artworkFile.getConfig(), false));
                    values.put("artist_image_url", fakeurl);
                } else {
                    Cursor cursor = getContentResolver().query(uri,
                            new String[] {
                                "artist_updated"
                            },
                            "_id=?", new String[] {
                                id
                            }, null);

                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        long updated = cursor.getLong(cursor
                                .getColumnIndex("artist_updated"));
                        if (updated != 0)
                            hasUpdated = BigInteger.valueOf(updated);
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                    // Example: a stored value of 6 becomes 2. A missing row, or a stored 0, writes
                    // 0L.
                    if (hasUpdated != null) hasUpdated = hasUpdated.clearBit(2);
                    values.put("artist_updated",
                            (hasUpdated != null) ? hasUpdated.longValue() : 0L);
                }
                getContentResolver().update(uri, values,
                        "_id=?", new String[] {
                            id
                        });
            }

            long[] songs = MusicUtils.getSongListForArtist(getBaseContext(), new Long(id));

            boolean ret = false;

            // Set before the loop so onDestroy can report partial progress after a cancellation.
            totalFiles = songs.length;

            for (int i = 0; i < songs.length; i++) {
                if (isCancelled()) return false;

                // ret keeps only the last song's result, which becomes the task's return value.
                ret = MusicUtils.writeSongInfo(getBaseContext(), songs[i], artistInfo);

                if (!ret) {
                    publishProgress(new String[] {
                            Integer.toString(i), Integer.toString(songs.length),
                            MusicUtils.getFilePathFromSongId(getBaseContext(),
                                    songs[i]), Boolean.toString(ret)
                    });
                } else {
                    String filePath = MusicUtils.getFilePathFromSongId(getApplicationContext(),
                            songs[i]);

                    // The latch is created before scanFile so a fast completion is not missed, and
                    // the wait is capped at 400 ms.
                    if (scanner.isConnected()) {
                        latch = new CountDownLatch(1);
                        scanner.scanFile(filePath, null);
                        try {
                            latch.await(400, TimeUnit.MILLISECONDS);
                            latch = null;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    publishProgress(new String[] {
                            Integer.toString(i), Integer.toString(songs.length),
                            MusicUtils.getFilePathFromSongId(getBaseContext(),
                                    songs[i]), Boolean.toString(ret)
                    });
                }
            }

            return ret;
        }

        /**
         * The array is [index, total, path, flag], and only the path and the flag are used. A
         * "true" flag adds one to successes and names the file in the success message.
         */
        protected void onProgressUpdate(String... progress) {
            String position = progress[0];
            String total = progress[1];
            String filePath = progress[2];

            if (progress[3].equalsIgnoreCase("false")) {
                showProgressBar("Failed to write "
                        + LavaUtils.getFileNameFromPath(filePath));
            } else {
                showProgressBar("Successfully written "
                        + LavaUtils.getFileNameFromPath(filePath));
                successes++;
            }
        }

        /**
         * The activity finishes whatever the result; onDestroy shows the counts.
         */
        protected void onPostExecute(Boolean val) {
            ShowMetadataActivity.this.finish();
        }

        protected void onCancelled() {
            ShowMetadataActivity.this.finish();
        }
    }

    /**
     * Loads the artist's name and artwork into this task's own artistInfo field and shows them
     * once loading finishes.
     */
    private class ReadArtistInfo extends AsyncTask<String, Integer, Boolean> {
        private ArtistInfo artistInfo = null;

        protected void onPreExecute() {
            showProgressBar("Reading metadata");
        }

        protected Boolean doInBackground(String... artistid) {
            String id = artistid[0];

            artistInfo = MusicUtils.loadArtistInfo(getBaseContext(), id);

            // Checked after the load; a cancelled task reaches only onCancelled, which hides the
            // progress.
            if (isCancelled())
                return false;
            else if (artistInfo != null) {
                publishProgress(new Integer[] {
                        100, 100
                });
                return true;
            }

            return false;
        }

        protected void onProgressUpdate(Integer... progress) {
            int progressCurrent = progress[0];
            int progressTotal = progress[1];
        }

        /**
         * val is not used; the null check on artistInfo decides whether the field and artwork are
         * filled.
         */
        protected void onPostExecute(Boolean val) {

            hideProgressBar();

            if (artistInfo != null) {
                artistNameText.setText(artistInfo.getArtist());

                if (artistInfo.getArtwork() != null) {
                    artworkFile = artistInfo.getArtwork();

                    artwork.setImageBitmap(artworkFile);
                    sleeve.setVisibility(View.VISIBLE);
                }
            }
        }

        protected void onCancelled() {
            hideProgressBar();
        }
    }
}
