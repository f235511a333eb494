package com.melrarex.music;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;

/**
 * Base of CoverFlowView: a framework AdapterView whose first visible position can also be set,
 * kept in a field of its own (the framework's is not reachable).
 */
public abstract class AdapterView<T extends Adapter> extends android.widget.AdapterView<T> {

	private int mFirstVisiblePosition = 0;

	public AdapterView(Context context) {
		super(context);
	}

	public AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstVisiblePosition;
	}

	protected void setFirstVisiblePosition(int position) {
		mFirstVisiblePosition = position;
	}
}
