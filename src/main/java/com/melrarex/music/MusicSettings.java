/*
 * Shows the app's preference screen and copies selected choices into the multi-process "general"
 * and "accounts" stores, then tells MediaPlaybackService or broadcast listeners about them.
 * onCreate loads the preference XML, disables gesture options the device's sensors cannot support,
 * and registers both a receiver for SETTINGSCMD and a listener on the default preferences;
 * onDestroy undoes both registrations. Clicks go through onPreferenceTreeClick, which reads the
 * value the checkbox already holds, copies it, then starts the service with a "command" extra or
 * sends SHAKE_ACTION or GESTURE_ACTION. The Last.fm dialog opens a progress dialog that
 * mIntentReceiver closes when a SETTINGSCMD reply arrives.
 */
package com.melrarex.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melrarex.music.SleepTimer.SetTimeDialog;
import com.melrarex.music.simplelastfmapi.SimpleLastFmAPI;

public class MusicSettings extends SherlockPreferenceActivity {
	/**
	 * Holds this activity so the anonymous listeners and the receiver can use it as the context
	 * for intents and toasts.
	 */
	private final Activity mActivity = this;
	private CheckBoxPreference handGesture;
    private PreferenceScreen lastfmPref;
    private PreferenceScreen sleepTimerPref;
    private ListPreference fusionThemes;
    private ListPreference shakeSensitivity;
    private CheckBoxPreference shakeMusicGesture;
    private CheckBoxPreference shakeVideoGesture;
    private CheckBoxPreference scrobblingEnabled;
    private DialogDismlairPreference disclaimer;
    private boolean lastFmAuthChanged=false;
    /**
     * Shared by the Last.fm OK handler, which opens it, and mIntentReceiver, which closes it; null
     * until the first authentication attempt.
     */
    private ProgressDialog authProgressDialog=null;
    private ActionBar bar;
    /**
     * Set to this in onCreate; onPreferenceTreeClick uses it for the sensor service, so it depends
     * on onCreate having run first.
     */
    private Context context;
    /**
     * Kept in a field so onDestroy can unregister the same instance; this also keeps the listener
     * reachable while the screen is open.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener=null;
    
    
    /**
     * Action mIntentReceiver listens for; its "command" extra is compared with the two constants
     * below.
     */
    public static final String SETTINGSCMD = "com.melrarex.music.musicsettings";
    public static final String CMDAUTHSUCCESS = "authsuccessful";
    public static final String CMDAUTHFAILED = "authfailure";
    /**
     * Broadcast after the hand-gesture choice is copied to "general", whether it was turned on or
     * off.
     */
    public static final String GESTURE_ACTION = "com.melrarex.music.gestureregistered";
    public static final String SHAKE_ACTION = "com.melrarex.music.shakeregistered";
    public static final String PREFS_MINUTES = "minutes";
    
    @Override
    public void onCreate(Bundle icicle) {
        // The theme is applied before super.onCreate so the views created afterwards use it.
        MusicUtils.onActivityCreateSetTheme(this);
    	super.onCreate(icicle);
    	this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    	bar = getSupportActionBar();
        bar.setTitle("Fusion Settings");
        bar.setDisplayShowHomeEnabled(true);
        
        context = this;
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Only disclaimer is null-checked; the other lookups are used later without checks, so the
        // XML must define each of these keys with a matching preference type.
        addPreferencesFromResource(R.xml.music_preferences);
        shakeMusicGesture = (CheckBoxPreference)findPreference("pref_music_shake");
        shakeVideoGesture = (CheckBoxPreference)findPreference("pref_shake_for_video");
        shakeSensitivity = (ListPreference)findPreference("pref_music_shake_sensitivity");
        sleepTimerPref = (PreferenceScreen)findPreference("pref_music_sleeptimer");
        fusionThemes = (ListPreference)findPreference("pref_music_themes");
        handGesture = (CheckBoxPreference)findPreference("pref_music_gesture");
        lastfmPref = (PreferenceScreen)findPreference("pref_music_last_fm");
        scrobblingEnabled = (CheckBoxPreference)findPreference("pref_music_enabled_scrobbling");
        disclaimer = (DialogDismlairPreference)findPreference("pref_music_dismlairkey");
        if (disclaimer!=null)	{
        	// A null negative text removes that button, leaving the disclaimer dialog with a
        	// single button.
        	disclaimer.setNegativeButtonText(null);
        	disclaimer.setDialogLayoutResource(R.layout.disclaimer);
        }
        
    	IntentFilter commandFilter = new IntentFilter();
    	commandFilter.addAction(SETTINGSCMD);
    	// Must stay paired with unregisterReceiver in onDestroy, or the activity leaks the
    	// receiver.
    	registerReceiver(mIntentReceiver, commandFilter);
        
        Sensor mProximitySensor = null;
        Sensor mAccelSensor = null;
        SensorManager mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager!=null)	{
        	mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            mAccelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        // Wave control needs both sensors, shake only the accelerometer; for example a device with
        // an accelerometer but no proximity sensor keeps both shake options and loses wave
        // control.
        if (mProximitySensor==null || mAccelSensor==null)
        	handGesture.setEnabled(false);
        if (mAccelSensor==null)	{
        	shakeMusicGesture.setEnabled(false);
            shakeVideoGesture.setEnabled(false);
        }
        prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()	{
    		@Override
    		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
    				String key) {
    			// Shows a restart prompt for a theme change; "Restart" calls System.exit(0),
    			// ending the process so the next launch's onActivityCreateSetTheme applies the new
    			// choice, while "Later" only closes the dialog and leaves the open screens on the
    			// old theme.
    			if(key.equalsIgnoreCase("pref_music_themes"))	{
        			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MusicSettings.this);
        			Integer result=2;
        			String themeChoice;
        			if(pref!=null)	{
        				themeChoice = pref.getString("pref_music_themes","2");
        				// Integer.parseInt throws NumberFormatException if the stored theme value
        				// is not numeric.
        				result=Integer.parseInt(themeChoice);
        			}
        			
    	    		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MusicSettings.this);
    	    		if(alertDialogBuilder != null){
    	    				alertDialogBuilder.setTitle("Fusion Themes");
    	    				alertDialogBuilder
    	    					.setMessage(context.getString(R.string.themeString))
    	    					.setCancelable(false)
    	    					.setPositiveButton("Restart",new DialogInterface.OnClickListener() {
    	    						public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
										System.exit(0);
    	    						}
    	    					  })
    	    					.setNegativeButton("Later",new DialogInterface.OnClickListener() {
    	    						public void onClick(DialogInterface dialog,int id) {
    	    							dialog.cancel();
    	    						}
    	    					});
    	    		}
    				final AlertDialog alertDialog = alertDialogBuilder.create();
    				if(alertDialog!=null)
    					alertDialog.show();	
        		}
    			// Copied once the list has stored the new choice, so "general" and the service get
    			// the value just picked.
    			else if(key.equalsIgnoreCase("pref_music_shake_sensitivity"))	{
    	        	// Read from the ListPreference rather than the callback's SharedPreferences;
    	        	// the value is already stored when the callback fires.
    	        	String val = shakeSensitivity.getValue();
    	        	SharedPreferences prefs = getSharedPreferences("general", Context.MODE_MULTI_PROCESS);
    		        // A null or empty value is neither copied nor announced to the service.
    		        if (val!=null && !val.isEmpty() && prefs!=null) {
    		        	SharedPreferences.Editor prefsEditor = prefs.edit();
    		        	if(prefsEditor!=null)	{
    		        		prefsEditor.putString("pref_music_shake_sensitivity", val);
    	    				prefsEditor.commit();
    		        		Intent i = new Intent(mActivity, MediaPlaybackService.class);
    		        		i.setAction("com.melrarex.music.musicservicecommand");
    		        		i.putExtra("command", "prefchanged");
    		        		i.putExtra("key", "pref_music_shake_sensitivity");
    		        		// The "key" extra tells the service which "general" entry changed.
    		        		startService(i);
    	    			}
    				}
    			}
    		}
        };
        // Registered only after the listener object exists; onDestroy unregisters it.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if(pref!=null)	{
			pref.registerOnSharedPreferenceChangeListener(prefChangeListener);
		}
    }
    
    /**
     * Runs after a checkbox has toggled, so isChecked and the stored boolean already hold the new
     * state; every branch ends by returning true, marking the click handled.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)	{
    	boolean handGestureOn;
    	SharedPreferences prefs = null;
    	SharedPreferences.Editor prefsEditor=null;
    	Sensor mProximitySensor = null;
        Sensor mAccelSensor = null;
        // Sensors are looked up again on each click rather than kept from onCreate.
        SensorManager mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager!=null)	{
        	mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            mAccelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if(preference==scrobblingEnabled)	{
        	boolean enabled =scrobblingEnabled.isChecked();
        	prefs = getSharedPreferences("accounts", Context.MODE_MULTI_PROCESS);
            String origusername = null;
            String origauth = null;
            if (prefs != null)	{
            	origusername = prefs.getString("LastFmUsername", "");
            	origauth = prefs.getString("LastFmAuthToken", "");
            }
            // With no stored username and no token the click returns early: the checkbox keeps its
            // new state in the default preferences, but "ScrobblingEnabled" in "accounts" is
            // unchanged and the service is not told.
            if ((origusername==null || origusername.isEmpty()) &&
            		(origauth==null || origauth.isEmpty()))	{
            	return true;
            }
            // prefs cannot be null here, since a null prefs leaves both strings null and returns
            // above.
            prefsEditor = prefs.edit();
            if(prefsEditor!=null)	{
            	prefsEditor.putBoolean("ScrobblingEnabled", enabled);
            	prefsEditor.commit();
            	Intent i = new Intent(mActivity, MediaPlaybackService.class);
            	i.setAction("com.melrarex.music.musicservicecommand");
            	i.putExtra("command", "scrobblingenabled");
            	i.putExtra("enabled", enabled);
            	startService(i);
            }
        }
        else if (preference==lastfmPref)	{
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            
            // The dialog is prefilled with the stored username and, in the password field, the
            // stored token.
            final View v = inflater.inflate(R.layout.password_dialog, null);
            final SharedPreferences prefs1 = getSharedPreferences("accounts", Context.MODE_MULTI_PROCESS);
            final String origusername;
            final String origauth;
            if (prefs1 != null)	{
            	origusername = prefs1.getString("LastFmUsername", "");
            	origauth = prefs1.getString("LastFmAuthToken", "");
            } else {
            	origusername = null;
            	origauth = null;
            }
            if (origusername!=null && !origusername.isEmpty())	{
            	EditText usernameview = (EditText) v.findViewById(R.id.username);
                usernameview.setText(origusername);
                if(origauth!=null)	{
                	EditText authtokenview = (EditText) v.findViewById(R.id.password);
                    authtokenview.setText(origauth);
                }
            }
            builder.setView(v);
            builder.setPositiveButton(R.string.dialogOkCaption,new  DialogInterface.OnClickListener() { 
            	public void onClick(DialogInterface dialog, int id) { 
            		if (prefs1 != null)
            		{
            			SharedPreferences.Editor prefsEditor = prefs1.edit();
            			if(prefsEditor!=null)	{
            				EditText usernameview = (EditText) v.findViewById(R.id.username);
                            EditText authtokenview = (EditText) v.findViewById(R.id.password);
                            String username = usernameview.getText().toString();
                            String password = authtokenview.getText().toString();
                            // The token is an MD5 of the username joined to the MD5 of the
                            // password, e.g. md5("bob" + md5("pw")) for user "bob" and password
                            // "pw".
                            String authtoken = SimpleLastFmAPI.getMd5(username+SimpleLastFmAPI.getMd5(password));
                            if (origusername==null || !origusername.equals(username) ||
                            		origauth==null || !origauth.equals(password))
                            {
                            	prefsEditor.putString("LastFmUsername", username);
                            	prefsEditor.putString("LastFmAuthToken", authtoken);
                            	prefsEditor.commit();
                            }
            			}
            			// A dialog still showing from an earlier attempt is closed before the
            			// field is overwritten, so it is not left on screen without a reference.
            			if(authProgressDialog!=null && authProgressDialog.isShowing())
               			{
               				authProgressDialog.dismiss();
               			}
               			// Indeterminate and cancelable; mIntentReceiver dismisses it when the
               			// service replies.
               			authProgressDialog = ProgressDialog.show(
               					MusicSettings.this,"", "Authenticating...",true,true);
            			Intent i = new Intent(mActivity, MediaPlaybackService.class);
                		i.setAction("com.melrarex.music.musicservicecommand");
                		i.putExtra("command", "lastfmauthenticate");
                		// The service is asked to authenticate whether or not new credentials were
                		// written, so it works from what "accounts" holds.
                		startService(i);
            		}
            	}
            }); 
            builder.setNegativeButton(R.string.dialogCancelCaption, new  DialogInterface.OnClickListener()  { 
            	public void onClick(DialogInterface  dialog, int id)  {
            		return;
            	}     
                }); 
        	builder.create().show();
        }
        else if (preference==shakeMusicGesture || preference==shakeVideoGesture) {
    		if (mAccelSensor!=null)	{
    			boolean shakeForMusic=false;
    			boolean shakeForVideo=false;
    			// Both shake flags are copied on each click, not just the one that was toggled,
    			// keeping "general" in step with the default preferences.
    			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    			if(pref!=null)	{
    				shakeForMusic = pref.getBoolean("pref_music_shake",false);
    				shakeForVideo = pref.getBoolean("pref_shake_for_video",false);
    				prefs = getSharedPreferences("general", Context.MODE_MULTI_PROCESS);
	    	        if (prefs!=null)	{
	    	        	prefsEditor = prefs.edit();
	    	        	if(prefsEditor!=null)	{
	    	        		prefsEditor.putBoolean("pref_music_shake", shakeForMusic);
	    	        		prefsEditor.putBoolean("pref_shake_for_video", shakeForVideo);
	    	        		prefsEditor.commit();
	    	        	}
    				}
	    		}
    			// A dialog appears only when at least one option is on; with both on, only the
    			// music explanation is shown.
    			if(shakeForVideo || shakeForMusic)	{
    	    		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	    		if(alertDialogBuilder != null){
	    	    		if(shakeForMusic)	{
		    				alertDialogBuilder.setTitle("Shake Music Control");
		    				alertDialogBuilder
		    					.setMessage(context.getString(R.string.shakeString1)+"\n"
		    								+context.getString(R.string.shakeString2)+"\n"
		    								+context.getString(R.string.shakeString3))
		    					.setCancelable(false)
		    					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
		    						public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
		    						}
		    					});
	    	    		}
	    	    		else if(shakeForVideo)	{
		    				alertDialogBuilder.setTitle("Shake For Video");
		    				alertDialogBuilder
		    					.setMessage(context.getString(R.string.shakeString4)+"\n"
		    								+context.getString(R.string.shakeString5)+"\n"
		    								+context.getString(R.string.shakeString6))
		    					.setCancelable(false)
		    					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
		    						public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
		    						}
		    					});
	    	    		}
		    		}
    				final AlertDialog alertDialog = alertDialogBuilder.create();
    				if(alertDialog!=null)
    					alertDialog.show();	
            	}
    			// Sent whether shake was turned on or off, so listeners re-read the flags either
    			// way.
    			Intent i = new Intent();
    	        i.setAction(SHAKE_ACTION);
    	        sendBroadcast(i);
    		}
    		else	{
    			// Normally unreachable by a click, since onCreate disables both shake options when
    			// the accelerometer is absent.
    			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				if(alertDialogBuilder != null){
    				alertDialogBuilder.setTitle("Shake Control");
    				alertDialogBuilder
    					.setMessage("This feature is not supported on your device as accelerometer sensor is missing")
    						.setCancelable(false)
    						.setPositiveButton("OK",new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog,int id) {
    								dialog.cancel();
    							}
    						});
				}
					final AlertDialog alertDialog = alertDialogBuilder.create();
					if(alertDialog!=null)
					  alertDialog.show();	
    		}
    	}
        else if(preference==handGesture)	{
        	// Mirrors the onCreate check: wave control needs both sensors.
        	if(mProximitySensor!=null && mAccelSensor!=null)	{
        		handGestureOn = false;
        		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        		if(pref!=null)	{
        			handGestureOn = pref.getBoolean("pref_music_gesture",false);
    				prefs = getSharedPreferences("general", Context.MODE_MULTI_PROCESS);
	    	        if (prefs!=null)	{
	    	        	prefsEditor = prefs.edit();
	    	        	if(prefsEditor!=null)	{
	    	        		prefsEditor.putBoolean("pref_music_gesture", handGestureOn);
	    	        		prefsEditor.commit();
	    	        	}
    				}
	    		}
        		// The explanation is shown only when the option is turned on, but GESTURE_ACTION
        		// is broadcast in both cases.
        		if (handGestureOn)	{
        			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        			if(alertDialogBuilder != null){
        				alertDialogBuilder.setTitle("Wave Control");
        				alertDialogBuilder
        					.setMessage(context.getString(R.string.waveString1)+"\n"
        								+context.getString(R.string.waveString2)+"\n"
        								+context.getString(R.string.waveString3)+"\n"
        								+context.getString(R.string.waveString4)+"\n"
        								+context.getString(R.string.waveString5))
        					.setCancelable(false)
        					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
        						}
        					});
        			}
    				final AlertDialog alertDialog = alertDialogBuilder.create();
    				if(alertDialog!=null)
    					alertDialog.show();	
        		}
        		Intent i = new Intent();
        		i.setAction(GESTURE_ACTION);
        		sendBroadcast(i);
            }
        	else	{
        		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				if(alertDialogBuilder != null){
	    			alertDialogBuilder.setTitle("Wave Control");
					alertDialogBuilder
						.setMessage("This feature is not supported on your device as proximity sensor is missing")
	    					.setCancelable(false)
	    					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
	    						}
	    					});
				}
					final AlertDialog alertDialog = alertDialogBuilder.create();
					if(alertDialog!=null)
						alertDialog.show();	
        	}
        }
        else if(preference==sleepTimerPref)	{
        	// Open the screen to set the sleep timer
        	Intent i = new Intent(this, SetTimeDialog.class);
    		startActivity(i);
        }
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; the only handled item is the action bar's home button.
        super.onCreateOptionsMenu(menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	// Home closes the screen; the call to super below still runs afterwards.
    	case android.R.id.home:
    		finish();
		default:
				break;
    	}
    	return super.onOptionsItemSelected(item); 
	}
    
    @Override
    public void onDestroy () {
    	// Matches registerReceiver in onCreate; unregistering a receiver that was never registered
    	// would throw IllegalArgumentException.
    	this.unregisterReceiver(mIntentReceiver);
    	if(prefChangeListener!=null)	{
    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			if(pref!=null)	{
				pref.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
			}
    	}
        super.onDestroy();
    }
    
    /**
     * Receives the service's reply to "lastfmauthenticate" and reports it to the user.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cmd = intent.getStringExtra("command");
            if (SETTINGSCMD.equalsIgnoreCase(action))	{
            	// Any SETTINGSCMD closes the progress dialog, even one whose command matches
            	// neither constant; only the two known commands produce a toast.
            	if(authProgressDialog!=null && authProgressDialog.isShowing())
    			{
    				authProgressDialog.dismiss();
    			}
            	if(CMDAUTHSUCCESS.equals(cmd))	{
            		Toast.makeText(mActivity, R.string.auth_success, Toast.LENGTH_SHORT).show();	
            	}
            	else if(CMDAUTHFAILED.equals(cmd))	{
            		Toast.makeText(mActivity, R.string.auth_failure, Toast.LENGTH_SHORT).show();	
            	}
            }
       }
    };
 }
