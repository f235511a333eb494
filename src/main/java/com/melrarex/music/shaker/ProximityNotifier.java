/*
 * Turns covering the proximity sensor while the phone lies flat into player gestures: a long cover
 * triggers play/pause and a shorter one triggers next, through the Callback. The constructor looks
 * up the proximity and accelerometer sensors and registers for both at once. onSensorChanged keeps
 * the latest accelerometer X/Y and uses it to gate proximity events. A cover starts when the
 * reading drops from the sensor's maximum to 0, and the gesture is picked from its length when the
 * next qualifying reading arrives. stopProximityNotifier unregisters both listeners.
 */
package com.melrarex.music.shaker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

public class ProximityNotifier implements SensorEventListener {

    private static final String TAG = "ProximityNotifier";
    
    /**
     * Static, so the last accelerometer reading is shared by every instance.
     */
    private static float mAccelX = 0.0f;
    private static float mAccelY = 0.0f;
    private float mProximityMax=0f;
    public float mProximityValue=0f; // value of proximity sensor
    private boolean mStartProxComparison; // true when both sensors are available
    private long lastBlockedTimestamp=0; // time the sensor was last blocked
    private long gapPlayPause = 0; // minimum blocked duration for play/pause
    private long gapNext = 0; // minimum blocked duration for next
    
    private Callback cb = null;
    
    private final SensorManager mSensorManager;
    private final Sensor mProximitySensor;
    private final Sensor mAccelSensor;
    
    public interface Callback {
    	public void gestureNext();
    	public void gesturePlayPause();
    }
    
    /** Constructor */
    public ProximityNotifier(Context ctxt, Callback cb, long play_pause_time, long next_time) {
    	this.cb = cb;
    	this.gapPlayPause = play_pause_time;
    	this.gapNext = next_time;
        mSensorManager = (SensorManager) ctxt.getSystemService(Context.SENSOR_SERVICE);     
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mAccelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        
        if (mProximitySensor != null) {
            mProximityMax=mProximitySensor.getMaximumRange();
        }
        // Starting at the maximum range lets the very first 0 reading count as the start of a
        // cover.
        mProximityValue=mProximityMax;
        startProximityNotifier();
    }
    
    public void startProximityNotifier() {
        if (mSensorManager!=null) {
            // Without both sensors nothing is registered and no gesture can fire.
            if ((mProximitySensor==null) || (mAccelSensor==null)) {
                mStartProxComparison=false; // don't compare proximity if a sensor is missing
            } else {
                mSensorManager.registerListener(
                        this,mProximitySensor,SensorManager.SENSOR_DELAY_UI);
                mSensorManager.registerListener(
                		this,mAccelSensor,SensorManager.SENSOR_DELAY_UI);
                mStartProxComparison=true;
            }
        }
    }

    public void stopProximityNotifier() {
        if ((mSensorManager!=null) && (mProximitySensor!=null) && 
                (mAccelSensor!=null))   {
            mSensorManager.unregisterListener(this, mProximitySensor); // unreg listeners
            mSensorManager.unregisterListener(this, mAccelSensor); // unreg listeners
        }
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/** Called when sensor value changes */
	@Override
	public void onSensorChanged(final SensorEvent sensorEvent) {
		if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			mAccelX = sensorEvent.values[0];
			mAccelY = sensorEvent.values[1];
		}
        if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
        	// only react while the device lies roughly flat
        	if (mAccelX < 2f && mAccelX > -2f && mAccelY < 2 && mAccelY > -2) {
	    		// Only an uncovered-to-covered transition starts timing; a 0 reading after a
	    		// non-maximum value falls into the else branch.
	    		if (mStartProxComparison && (mProximityValue==mProximityMax) && sensorEvent.values[0]==0) {
	    				lastBlockedTimestamp = SystemClock.uptimeMillis();
	    		} else {
	    			long now = SystemClock.uptimeMillis();
	    			if (lastBlockedTimestamp!=0) {
	    				// Play/pause is tested first, so gestureNext fires only for durations
	    				// between gapNext and gapPlayPause. For example, with gapPlayPause 1000
	    				// and gapNext 200, a 1500 ms cover gives play/pause, 500 ms gives next and
	    				// 100 ms gives nothing.
	    				if ((now - lastBlockedTimestamp) > gapPlayPause) {
	    					if (cb!= null) {
	    						cb.gesturePlayPause();
	    					}
	    				} else if ((now - lastBlockedTimestamp) > gapNext) {
	    					if (cb != null) {
	    						cb.gestureNext();
	    					}
	    				}
	    			}
	    			// Reset so that a later reading without a new cover cannot fire again.
	    			lastBlockedTimestamp=0;
	    		}
		        // Skipped while the device is tilted, so the stored value keeps its last flat
		        // reading.
		        mProximityValue = sensorEvent.values[0];
			}
        }
	}
}
