/*
 * Authorizes the shared Facebook client held in ShareConnector.facebook with the publish_stream
 * permission as soon as the activity is created. On success it returns to MediaPlaybackActivity
 * with a facebook_auth_complete extra and finishes. Errors, cancellation or a missing client show
 * a toast and finish. onActivityResult passes the authorization result back to the client so the
 * login flow can complete.
 */
package com.melrarex.music;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class FacebookActivity extends Activity 
{
	private static final String TAG = "FacebookActivity";

	private static final String KEY = "facebook-credentials";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String[] PERMISSIONS = new String[] {
		"publish_stream"
	};
	/**
	 * Static, so the value lasts beyond this instance. Each onCreate with an intent resets it from
	 * the "stream" extra.
	 */
	private static boolean bStreamShare = false;
	private static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;

	@Override
	public boolean onSearchRequested() {
		Intent searchIntent = new Intent();
		searchIntent.setClass(this, SearchActivity.class);
		searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Opens SearchActivity for result with request code 500. Returning false tells the system
		// not to start its own search.
		startActivityForResult(searchIntent, 500);
		return false;
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		MusicUtils.onActivityCreateSetTheme(this);
        super.onCreate(icicle);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Intent intent = getIntent();
		if(intent != null)
			bStreamShare = intent.getBooleanExtra("stream", false);

		if(ShareConnector.facebook != null) {
			ShareConnector.facebook.authorize(FacebookActivity.this, PERMISSIONS,
											  new LoginDialogListener());
		} else {
			showToast("Authentication with Facebook cancelled !");
			FacebookActivity.this.finish();
		}
      
	}

	private void showToast(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void facebookAuthComplete() {
		Intent intent = new Intent();
		// Local and stream shares both return to MediaPlaybackActivity, which plays streams too.
		// REORDER_TO_FRONT brings an existing instance forward.
		if(!bStreamShare) {
			intent.setClass(FacebookActivity.this, MediaPlaybackActivity.class);
		} else {
			intent.setClass(FacebookActivity.this, MediaPlaybackActivity.class);
		}
		// The extra tells the playback screen that authorization just finished.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("facebook_auth_complete", true);
		FacebookActivity.this.startActivity(intent);
		FacebookActivity.this.finish();
	}

	class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
			facebookAuthComplete();
        }
        
        public void onFacebookError(FacebookError error) {
			showToast("Authentication with Facebook failed !");
            FacebookActivity.this.finish();
        }
        
        public void onError(DialogError error) {
			showToast("Authentication with Facebook failed !");
            FacebookActivity.this.finish();
        }
        
        public void onCancel() {
			showToast("Authentication with Facebook cancelled !");
            FacebookActivity.this.finish();
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a RESULT_OK result with the authorization request code reaches the client. Any
		// other result is ignored and the activity stays open.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case FacebookActivity.DEFAULT_AUTH_ACTIVITY_CODE:
					if(ShareConnector.facebook != null) {
						ShareConnector.facebook.authorizeCallback(requestCode, resultCode, data);
					} else {
						showToast("Authentication with Facebook cancelled !");
						FacebookActivity.this.finish();
					}
					break;
			}
		}
	}


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
