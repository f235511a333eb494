/*
 * Draws a centred row of page dots and keeps its accessibility text in step with them. setDotCount
 * and setActiveDot store the new state and go through update, which rewrites the content
 * description and calls invalidate so onDraw repaints. setDotCount also requests layout. Height
 * follows the dot radius; width comes from the parent.
 */
package com.melrarex.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, the active one highlighted. Its content description names the
 * active page ("Page 2 of 7").
 */
public class PageIndicator extends View {

    private static final int ACTIVE_COLOR = 0xFF33B5E5;
    private static final int INACTIVE_COLOR = 0xFF888888;

    private int mDotCount = 0;
    private int mActiveDot = 0;
    private final float mRadius;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The base radius is 4 dp converted to pixels, so a density of 2 gives 8 px.
        mRadius = 4 * context.getResources().getDisplayMetrics().density;
    }

    public void setDotCount(int count) {
        mDotCount = count;
        // Keeps the active dot inside the new range. Count 3 with dot 5 active gives 2, and count
        // 0 gives 0.
        mActiveDot = Math.min(mActiveDot, Math.max(0, count - 1));
        update();
        requestLayout();
    }

    /** Highlights dot p (0-based). */
    public void setActiveDot(int p) {
        mActiveDot = p;
        update();
    }

    private void update() {
        // The text is 1-based: mActiveDot 1 with 7 dots reads "Page 2 of 7".
        setContentDescription("Page " + (mActiveDot + 1) + " of " + mDotCount);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Six radii of height fit the enlarged active dot, which is three radii across, with room
        // to spare.
        setMeasuredDimension(w, resolveSize((int) (mRadius * 6), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float gap = mRadius * 4;
        // x is the first dot's centre, half the total span left of the middle. With width 200,
        // radius 8, gap 32 and 3 dots, the dots sit at 68, 100 and 132.
        float x = getWidth() / 2f - gap * (mDotCount - 1) / 2f;
        for (int i = 0; i < mDotCount; i++) {
            mPaint.setColor(i == mActiveDot ? ACTIVE_COLOR : INACTIVE_COLOR);
            canvas.drawCircle(x + i * gap, getHeight() / 2f, i == mActiveDot ? mRadius * 1.5f : mRadius, mPaint);
        }
    }
}
