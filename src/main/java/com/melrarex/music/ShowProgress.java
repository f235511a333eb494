/*
 * Switches a screen region between a progress bar or message and its normal content view. Four
 * view ids are fixed at construction, and every display call looks them up again under the given
 * root. When the message is visible, tapping it opens the settings screen. The content view is
 * hidden whenever the bar or the message shows.
 */
package com.melrarex.music;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ShowProgress {
    
    private static final String TAG = "ShowProgress";
    private Context mContext = null;
    private ProgressBar mProgressBar = null;
    private TextView mProgressText = null;
    private View mView = null;
    /**
     * The four ids stay at -1 only until the constructor assigns them.
     */
    private int mParentLayoutId = -1;
    private int mProgressBarId = -1;
    private int mProgressTextId = -1;
    private int mViewId = -1;
    private View mParent = null;
    
    public ShowProgress(int parentLayoutId, int progressBarId, int progressTextId, int viewId) {
        mParentLayoutId = parentLayoutId;
        mProgressBarId = progressBarId;
        mProgressTextId = progressTextId;
        mViewId = viewId;
    }
    
    public void display(Context context, View root, String text, boolean progressBar) {
        // A null context or root returns silently and changes no visibility.
        if(context == null || root == null) {
            return;
        } else {
            mContext = context;
        }
        mParent = root.findViewById(mParentLayoutId);
        // If the parent or any of the three child views is missing, the method returns before any
        // visibility changes.
        if(mParent == null) return;
        mProgressBar = (ProgressBar)mParent.findViewById(mProgressBarId);
        mProgressText = (TextView)mParent.findViewById(mProgressTextId);
        mView = mParent.findViewById(mViewId);
        if(mProgressBar == null || mProgressText == null || mView == null) {
            return;
        }
        
        // A null text hides the message, while any non-null text, even an empty one, shows it.
        if(text != null) {
            mProgressText.setText(text);
            mProgressText.setVisibility(View.VISIBLE);
        } else {
            mProgressText.setVisibility(View.GONE);
        }
    
        mProgressBar.setVisibility(progressBar ? View.VISIBLE : View.GONE);
        if(mProgressText.getVisibility() == View.VISIBLE) {
            // The listener reads the mContext field when clicked, so a later display call with
            // another context changes which context starts the settings screen.
            mProgressText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, MusicSettings.class);
                    mContext.startActivity(intent);
                }
            });
        } else {
            mProgressText.setOnClickListener(null);
        }
        // Content shows only when both the bar and the message are hidden. For example, text
        // "Offline" with progressBar false shows the message and hides the content.
        if(mProgressBar.getVisibility() == View.VISIBLE || mProgressText.getVisibility() == View.VISIBLE) {
            mView.setVisibility(View.GONE);
        } else {
            mView.setVisibility(View.VISIBLE);
        }
    }
}
