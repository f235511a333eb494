/*
 * Lays out its children as full-width pages in a row and shows one by scrolling the group itself:
 * page i starts at i times width, so scrollX = mCurrentScreen * width shows it.
 * onInterceptTouchEvent records the down point and claims the gesture once horizontal travel
 * passes the touch slop. onTouchEvent then follows the finger with scrollTo. On up or cancel it
 * picks a page and calls snapToScreen. mCurrentScreen is read again by onLayout, so a relayout
 * keeps the same page.
 */
package com.melrarex.music;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A horizontal pager: its children are laid out side by side, each as wide as the switcher. A drag
 * moves the pages with the finger; on release it snaps to the next or previous page when the drag
 * went past a quarter of the width, else back, and tells the listener the page it shows.
 */
public class RealViewSwitcher extends ViewGroup {

    /**
     * Called only when the shown page actually changes, not on a snap back to the same page.
     */
    public interface OnScreenSwitchListener {
        void onScreenSwitched(int screen);
    }

    private OnScreenSwitchListener mOnScreenSwitchListener;
    private int mCurrentScreen = 0;
    /**
     * The finger x and the scroll offset at touch-down. Moves are measured from these, so the
     * content tracks the finger wherever the drag began.
     */
    private float mDownX;
    private int mDownScroll;
    private boolean mDragging = false;
    /**
     * The device's touch slop in pixels, the travel needed before a touch counts as a drag.
     */
    private final int mTouchSlop;

    public RealViewSwitcher(Context context) {
        this(context, null);
    }

    public RealViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
        mOnScreenSwitchListener = listener;
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each child is measured at exactly the switcher's own size, so every page fills it.
        int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child i spans i*width to (i+1)*width; with width 480, child 2 covers 960 to 1440.
            child.layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Reapplies the scroll after layout so the current page stays in view when the width
        // changes.
        scrollTo(mCurrentScreen * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                // Cleared on each down, so a new gesture reaches the children until it moves past
                // the slop.
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop)
                    mDragging = true;
                break;
            default:
                break;
        }
        // Returning true takes the rest of the gesture from the children and routes it to
        // onTouchEvent.
        return mDragging;
    }

    private void startDrag(MotionEvent ev) {
        mDownX = ev.getX();
        mDownScroll = getScrollX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                // Accepting the down is what delivers the later moves here when no child consumed
                // it.
                return true;
            case MotionEvent.ACTION_MOVE: {
                int max = Math.max(0, (getChildCount() - 1) * getWidth());
                // Finger travel to the left adds to the scroll: down at 300 with scroll 480, then
                // finger at 200, gives 580.
                int x = mDownScroll + (int) (mDownX - ev.getX());
                // Clamped between 0 and the last page's offset, so the drag cannot go past either
                // end.
                scrollTo(Math.max(0, Math.min(max, x)), 0);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mDragging = false;
                float moved = mDownX - ev.getX();
                int screen = mCurrentScreen;
                // The threshold is a quarter of the width. At width 480 (threshold 120), a move of
                // 130 advances one page and a move of 100 snaps back.
                if (moved > getWidth() / 4f)
                    screen++;
                else if (moved < -getWidth() / 4f)
                    screen--;
                snapToScreen(screen);
                return true;
            }
            default:
                return true;
        }
    }

    /** Shows the given page (clamped to the pages there are) and tells the listener. */
    public void snapToScreen(int screen) {
        // With no children the range collapses and the page becomes 0.
        screen = Math.max(0, Math.min(getChildCount() - 1, screen));
        boolean switched = screen != mCurrentScreen;
        mCurrentScreen = screen;
        // Jumps straight to the page with no animation.
        scrollTo(screen * getWidth(), 0);
        if (switched && mOnScreenSwitchListener != null)
            mOnScreenSwitchListener.onScreenSwitched(screen);
    }
}
