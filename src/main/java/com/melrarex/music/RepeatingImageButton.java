/*
 * A long press starts the repeat when a RepeatListener is set: it stamps the start time, resets
 * the count and posts mRepeater. mRepeater reports and reposts itself every mInterval ms while the
 * button stays pressed. Release or cancel removes the runnable and, if a repeat was running, sends
 * one last report with count -1. A nonzero mStartTime marks a repeat in progress.
 */
package com.melrarex.music;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * An ImageButton that, while held down, calls its RepeatListener every mInterval ms. A plain tap
 * reaches the OnClickListener as usual.
 */
public class RepeatingImageButton extends ImageButton {

	public interface RepeatListener {
		/** howlong: ms the button has been held; repcount: 0 first, -1 on release. */
		void onRepeat(android.view.View v, long howlong, int repcount);
	}

	private long mStartTime;
	private int mRepeatCount;
	private RepeatListener mListener;
	/**
	 * Stays 500 ms until setRepeatListener supplies an interval.
	 */
	private long mInterval = 500;

	public RepeatingImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setLongClickable(true);
	}

	public void setRepeatListener(RepeatListener l, long interval) {
		mListener = l;
		mInterval = interval;
	}

	@Override
	public boolean performLongClick() {
		if (mListener == null)
			return super.performLongClick();
		mStartTime = SystemClock.elapsedRealtime();
		mRepeatCount = 0;
		// Posted rather than run, so the first report, count 0, comes right after the long-press
		// handling returns.
		post(mRepeater);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			boolean repeating = mStartTime != 0;
			// Removed before the final report, so no queued repeat arrives after the -1.
			removeCallbacks(mRepeater);
			if (repeating) {
				doRepeat(true);
				mStartTime = 0;
			}
		}
		return super.onTouchEvent(event);
	}

	private final Runnable mRepeater = new Runnable() {
		public void run() {
			doRepeat(false);
			// Rescheduling stops once the button is no longer pressed.
			if (isPressed())
				postDelayed(this, mInterval);
		}
	};

	private void doRepeat(boolean last) {
		long now = SystemClock.elapsedRealtime();
		if (mListener != null)
			mListener.onRepeat(this, now - mStartTime, last ? -1 : mRepeatCount++);
	}
}
