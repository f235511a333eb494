/*
 * Shows adapter bitmaps as a horizontal cover flow of up to seven 3D-tilted pages, with the middle
 * page drawn flat and in front. onLayout builds the fixed slot geometry (mPageInfoList), the
 * connectors between slots, per-slot velocity factors and the initial page list. Touch moves and
 * FlingRunnable frames go through trackMotionScroll, which shifts pages, realigns them to the
 * slots, drops pages that pile up at either end, adds pages for newly exposed items and recomputes
 * each page's angle and depth; onDraw then paints left, right and mid pages in that order. Tapping
 * the mid slot flips an optional container between a mirrored copy of the mid cover and a custom
 * view through two chained Rotate3dAnimation halves. mTransitionAnimating blocks all touch input
 * until the handler clears it.
 */
package com.melrarex.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Item positions map to slots as firstPosition + slot index. firstPosition comes from the
 * same-package AdapterView base and may be negative when the left slots are empty. Every adapter
 * item is cast to Bitmap when its page is filled.
 */
public class CoverFlowView extends AdapterView<Adapter>{

//-------------------------------------------------------------------
// Data structure
//-------------------------------------------------------------------	
	
	private static class PageConnector{
		// pagelist[leftPageIndex] ---> pagelist[rightPageIndex] , span indicate the 
		// distance between the two page. by this distance, we can calculate the 
		// velocity factor of each page.
		int leftPageIndex = -1; 
		int rightPageIndex = -1;
		/**
		 * Filled by initPageConnector as the x distance between two neighbouring slots;
		 * initVelocity divides each span by connector 0's span to get the slot velocity factors.
		 */
		int span;  
	}
	
	/**
	 * Fixed geometry of one slot, built by initPageInfo, with index 0 the leftmost. A page counts
	 * as sitting in a slot only when its layout.left equals the slot x exactly.
	 */
	private static class PageInfo{
		int x;
		int y;
		int w;
		int h;
		/**
		 * Multipliers applied to scroll increments by addIncreamentToPage. They are 1.0 at both
		 * end slots and connector span / first connector span elsewhere, so inner pages travel
		 * farther per pixel and every page reaches its next slot in the same number of steps.
		 */
		float velFactorToLeft = 1.0f;
		float velFactorToRight = 1.0f;
		// distance between this page to the prev page in the left
		int spanToLeft = 0;
		int spanToRight = 0;
		
		/**
		 * Camera z translation used by getImageMatrix; larger values push the page farther back.
		 * initPageInfo never sets it for the mid slot, so that slot keeps 0.
		 */
		float depth;
		
		 public int getLeft(){
			 return x;
		 }
		 public int getRight(){
			 return x + w;
		 }
		 public int getTop(){
			 return y;
		 }
		 public int getBottom(){
			 return y + h;
		 }
		 /**
		  * Builds a new Rect on each call. Rect.contains excludes the right and bottom edges, so a
		  * point on a slot's right edge falls to the neighbouring slot.
		  */
		 public boolean contains(int x, int y){
			 Rect r = new Rect();
			 r.left = getLeft();
			 r.top = getTop();
			 r.right = getRight();
			 r.bottom = getBottom();
			 return r.contains(x, y);
		 }
	}

	/**
	 * One visible cover. layout moves during scrolling, while canvasMatrix, currentRotateAngle and
	 * depth are recomputed from layout by calculatePageAngleAndDepth.
	 */
	private static class Page{
		Rect layout = new Rect();
		Matrix canvasMatrix; // use to concat with canvas matrix for 3d animation
		/**
		 * In degrees: -mRotateAngle for left pages, +mRotateAngle for right pages, 0 for the mid
		 * page, and values in between while a page crosses the middle.
		 */
		float currentRotateAngle;
		Bitmap bmap;
		float depth; // view window distance
		int type;    // indict left page, mid page or right page
		/**
		 * Cleared by startTransition and the tap path so the mid bitmap is not painted while the
		 * container's picture view stands in for it; hideCustomView sets it back.
		 */
		boolean show = true; 
		float velFactorToLeft = 1.0f;
		float velFactorToRight = 1.0f;
		/**
		 * Adapter position of the page. Pages outside 0..mItemCount-1 are never added to the list
		 * (isAbleAddToPageList).
		 */
		int pos;
	}	
	
	/**
	 * Result of the findPagePlace methods: two neighbouring slot indexes that bracket a page's
	 * left edge. match is true when that edge lies exactly on the slot at rightIndex.
	 */
	private static class PagePlace{
		int leftIndex;
		int rightIndex;
		boolean match = false;
	}
	
	/**
	 * Pool of bitmaps taken from removed pages. getBitmapByFill draws into a pooled bitmap before
	 * it allocates a new one. get takes from the front and returns null when the pool is empty.
	 */
	private class BitmapBufferList{
		private ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
		
		public Bitmap get(){
			Bitmap b;
			if(bitmapList.size() > 0){
				b = bitmapList.get(0);
				bitmapList.remove(0);
			}else{
				b = null;
			}
			return b;
		}
		
		public void add(Bitmap bmap){
			// Canvas can only draw into mutable bitmaps, so immutable ones are dropped here rather
			// than pooled.
			if(bmap.isMutable()){ // only hold the changeable bitmap
				bitmapList.add(bmap);
			}
		}
		
		public int size(){
			return bitmapList.size();
		}
	}
	
	/**
	 * Pages kept in left-to-right order with increasing pos. The scroll code relies on index 0
	 * being the leftmost page and the last index the rightmost.
	 */
	private class PageList{
		ArrayList<Page> pageList = new ArrayList<Page>();
		
		public int size(){
			return pageList.size();
		}
		
		public boolean add(Page p){
			return pageList.add(p);
		}
		
		public void add(int location, Page p){
			pageList.add(location, p);
		} 
		
		/**
		 * Removal returns the page's bitmap to the pool. A page whose pos is outside the adapter
		 * range makes this throw IndexOutOfBoundsException after the page has already left the
		 * list.
		 */
		public void remove(int location){
			Page p = pageList.remove(location);
			if(!isAbleAddToPageList(p)){
				throw new IndexOutOfBoundsException();
			}
			if(p.bmap != null){
				mBmapBufferList.add(p.bmap);
			}
		}
		
		public int indexOf(Page p){
			return pageList.indexOf(p);
		}
		
		public Page get(int location){
			return pageList.get(location);
		}
		
		public void clear(){
			pageList.clear();
		}
	}

//-------------------------------------------------------------------
// End Data structure
//-------------------------------------------------------------------	
	    
    private final boolean DEBUG = false;
    /**
     * Must be an Activity: setTransitionView casts it to inflate the container, and the tap path
     * starts an activity with it.
     */
    public Context mContext;	
	private Adapter mAdapter = null;
	private ArrayList<Bitmap> mTransBitmapList = new ArrayList<Bitmap>();
	private PageInfo[] mPageInfoList;
	private PageConnector[] mPageConnectorList;
	/**
	 * The layout code depends on this being 7. initPageInfo indexes three-element arrays with slot
	 * indexes below the mid point, and calculatePageAngleAndDepth reads slots mMidPoint-3 through
	 * mMidPoint+3.
	 */
	private int mMaxCount = 7; // this means 7 pages displayed at the screen
	private int mMidPoint;
	/**
	 * Side pages turn this many degrees about the Y axis, negative on the left and positive on the
	 * right.
	 */
	private float mRotateAngle = 50f; // use this rotate angle as 3d rotate angle
	private Camera mCamera = new Camera();
	/**
	 * Set by startTransition and cleared by mH on END_TRANSITION_ANIM. While it is true,
	 * onTouchEvent ignores every event.
	 */
	private boolean mTransitionAnimating = false;
	private PageList mPageList = new PageList();
	private BitmapBufferList mBmapBufferList = new BitmapBufferList();
	/**
	 * A quarter of the view width. It is the width of every slot, and getBitmapByFill uses it as
	 * the cover height and twice it as the bitmap height (cover plus reflection).
	 */
	private int mPageWidth;
	private Rect mContainerRect = new Rect(); // use to adjust container
	private ViewGroup mContainer;
	/**
	 * The host group inside the container that holds the view passed to setTransitionView, not
	 * that view itself. Its visibility tells which face of the flip is showing.
	 */
	private View mCustomView; // customize for mid page 3d animation 
	private ImageView mMidPictureView;
	private View mContentView;
	private MidPageClickListener mMidPageClickListener;
	private MidPageAnimationEndListener mMidPageAnimationEndListener;
	private FlingRunnable mFlingRunnable;
	private int mTouchMode = TOUCH_MODE_REST;
	private Runnable mPendingCheckForTap;
	private Runnable mPendingCheckForLongPress;
	private int mItemCount = 0;
	private VelocityTracker mVelocityTracker;
	private int mMotionX;
	/**
	 * Touch-slop distance already moved when scrolling began. The first scroll step subtracts it
	 * so the pages do not jump by the slop.
	 */
	private int mMotionCorrection;
	/**
	 * Integer.MIN_VALUE after ACTION_DOWN means no scroll step has run yet, so the first increment
	 * is taken from mMotionX instead.
	 */
	private int mLastX;
	
	//use when start scroll, ex, slide to next screen
	private int mCurrentDirection = LEFT; 
	
	/**
	 * These three values serve both as scroll directions and as Page.type.
	 */
	private static final int LEFT = 0;
	private static final int RIGHT = 1;
	private static final int MID = 2;
	
	/**
	 * Touch state machine: DOWN, then TAP, then DONE_WAITING through the posted runnables; SCROLL
	 * after the slop is crossed; FLING while the scroller or a drag back runs; REST when idle.
	 */
	private static final int TOUCH_MODE_DOWN = 10;
	private static final int TOUCH_MODE_TAP = 14;
	private static final int TOUCH_MODE_DONE_WAITING = 15;
	private static final int TOUCH_MODE_SCROLL = 11;
	private static final int TOUCH_MODE_FLING = 12;
	private static final int TOUCH_MODE_REST = 13;
	
	private MidPageChangeObserver mMidPageChangeObserver;
	
	/**
	 * Message code sent to mH when the second half of the flip animation ends.
	 */
	private static final int END_TRANSITION_ANIM = 12;

	/**
	 * Modes for getBitmap; getBitmapByPosition always asks for FILL.
	 */
	private static final int FILL = 0;
	private static final int SCALE = 1;
	
	/**
	 * Called on a tap in the mid slot, just before startTransition.
	 */
	public interface MidPageClickListener{
		void onClick();
		
	}
	
	public interface MidPageAnimationEndListener{
		/**
		 * expand is true when the custom view is the visible face after the flip.
		 */
		void onEnd(boolean expand);
	}
	
	public void setMidPageClickListener(MidPageClickListener listener){
		mMidPageClickListener = listener;
	}
	
	public void setMidPageAnimationEndListener(MidPageAnimationEndListener listener){
		mMidPageAnimationEndListener = listener;
	}
	
	public interface MidPageChangeObserver{
		/**
		 * Receives the mid page's adapter position after every scroll step and after each drag
		 * back finishes, so the same position can arrive many times.
		 */
		void doUpdate(int pos);
	}
	
	public void setMidPageChangeNotify(MidPageChangeObserver observer){
		mMidPageChangeObserver = observer;
	}
	    
	/**
	 * setWillNotDraw(false) makes the framework call onDraw, where all pages are painted.
	 * initAttribute allocates the slot and connector arrays that onLayout fills.
	 */
	public CoverFlowView(Context context) {
		super(context);
        mContext = context;
        setWillNotDraw(false);
        initAttribute();
	}
	
	public CoverFlowView(Context context, int attributeId){
		super(context);
        mContext = context;
        setWillNotDraw(false);
        initAttribute();
	}

	public CoverFlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
        mContext = context;
        setWillNotDraw(false);
        initAttribute();
	}

	public CoverFlowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
        setWillNotDraw(false);
        initAttribute();
	}
	
	/**
	 * With mMaxCount 7 this gives mMidPoint 3, seven PageInfo slots and six connectors. The guard
	 * keeps at least one connector when only one slot exists.
	 */
	private void initAttribute(){
        mMidPoint = mMaxCount / 2;
        mPageInfoList = new PageInfo[mMaxCount];
        for(int i = 0; i < mMaxCount; i++){
        	mPageInfoList[i] = new PageInfo();
        }
        int connectorNum = mMaxCount - 1;
        if(connectorNum == 0) connectorNum = 1;
        mPageConnectorList = new PageConnector[connectorNum];
        for(int i = 0; i < connectorNum; i ++){
        	mPageConnectorList[i] = new PageConnector();
        }
	}
	
	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
        mItemCount = mAdapter.getCount();
        if(mItemCount < mMaxCount){
        	if(mItemCount < mMaxCount/2 + 1){
        		setSelection(0);
        	}else{
        		setSelection(mItemCount - mMaxCount/2);
        	}
 	    }else{
 	    	changeFirstPosition(0);
 	    }
        requestLayout();
        invalidate();
        mForceRelayout = true;
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	public int getSelection(){
		// The item in the mid slot, which can differ from the page drawn in the middle while a
		// scroll is in progress.
		return getFirstPosition() + mMidPoint;
	}
	
	/**
	 * The selected item goes in the mid slot. For example, selecting 0 sets first position -3 and
	 * leaves the three left slots empty. The pages are rebuilt at the next layout.
	 */
	@Override
	public void setSelection(int position) {
		int leftCount = mMaxCount / 2;
		int pos = position - leftCount;
		changeFirstPosition(pos);
		mForceRelayout = true;
        requestLayout();
	}
	
	/**
	 * The flip state is read from the two views' visibility. If both are hidden or only the
	 * picture is shown, the flip goes to the custom view. If the custom view is shown, the flip
	 * goes back to the picture. Without a mid page (an empty adapter) nothing flips. mCustomView is
	 * always set together with mContainer.
	 */
	public void startTransition(){
        if(mContainer != null){
        	Page midPage = getMidPage();
        	if(midPage == null){
        		return;
        	}
        	// The container's picture view stands in for the mid page during the flip, so the page
        	// itself stops drawing its bitmap.
        	midPage.show = false;
	        if(mCustomView.getVisibility() == View.INVISIBLE && mMidPictureView.getVisibility() == View.INVISIBLE){
				mMidPictureView.setImageBitmap(midPage.bmap);
				// A picture shown at 180 degrees is seen from behind, so it is mirrored first to
				// read correctly as the first half rotates from 180 to 90.
				setMidPictureMatrix(180);
				mMidPictureView.setVisibility(View.VISIBLE);
	        	// Position -1 tells SwapViews to reveal the custom view in the second half.
	        	applyRotation(-1, 180, 90);
	        }else if(mCustomView.getVisibility() == View.VISIBLE && mMidPictureView.getVisibility() == View.INVISIBLE){
				mMidPictureView.setImageBitmap(midPage.bmap);
	        	// Position 0 makes the second half reveal the picture, turning 90 to 180.
	        	// ChangeImageViewMatrix then resets the picture to unmirrored, because the view is
	        	// drawn untransformed once the animation ends.
	        	applyRotation(0, 0, 90);
	        }else if(mCustomView.getVisibility() == View.INVISIBLE && mMidPictureView.getVisibility() == View.VISIBLE){
	        	setMidPictureMatrix(180);
	        	applyRotation(-1, 180, 90);
	        }
	        // Set after the animation is queued; touch input stays blocked until mH handles
	        // END_TRANSITION_ANIM.
	        mTransitionAnimating = true;
	        invalidate();
        }
	}
	
	/**
	 * Passing null detaches the container and clears all four references. Otherwise the container
	 * is inflated once and reused, and the given view replaces the host's content. Both faces
	 * start hidden, so the next startTransition takes its first branch.
	 */
	public void setTransitionView(View view){
		if(view == null){
			removeViewInLayout(mContainer);
			mContainer = null;
			mMidPictureView = null;
			mCustomView = null;
			mContentView = null;
		}else{
				// inflate the container from xml
				if(mContainer == null){
					mContainer = (ViewGroup) ((Activity)mContext).getLayoutInflater().
						inflate(R.layout.coverflow_container, this, false);
					ViewGroup.LayoutParams p = mContainer.getLayoutParams();
					addViewInLayout(mContainer, -1, p);
				}
				ViewGroup parentView = (ViewGroup)mContainer.findViewById(R.id.coverflow_customview);
				ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				// Removing the view first lets the same view be passed again without adding it
				// twice to the host.
				parentView.removeView(view);
            	parentView.addView(view, p);   
            	// reset the mid picture matrix
            	mMidPictureView = (ImageView)mContainer.findViewById(R.id.coverflow_picture);
            	mMidPictureView.setImageMatrix(null);
            	parentView.setVisibility(View.INVISIBLE);
            	mCustomView = parentView;
            	mMidPictureView.setVisibility(View.INVISIBLE);
            	mContentView = view;
            	requestLayout();
		}
	}
    
	/**
	 * Places the container at mContainerRect, which initPageInfo computes on each relayout.
	 */
	protected void layoutChildren(){
		if(mContainer != null){
			mContainer.layout(mContainerRect.left, mContainerRect.top, mContainerRect.right, mContainerRect.bottom);
		}
	}
		
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(mContainer != null){
			int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
			int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
			int containerHeightSpec = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY);
			int containerWidthSpec = MeasureSpec.makeMeasureSpec(parentWidth - parentWidth / 4, MeasureSpec.EXACTLY); 
			mContainer.measure(containerWidthSpec, containerHeightSpec);
		}
	}

	/**
	 * Must run after initPageInfo, which sets the slot x values, and before initVelocity, which
	 * reads the spans. With the 800 px example in initPageInfo the spans are 66, 82, 186, 186, 82,
	 * 66.
	 */
	private void initPageConnector(){
		for(int i = 0; i < mMaxCount - 1; i ++){
			PageConnector pc = mPageConnectorList[i];
			pc.span = mPageInfoList[i + 1].x - mPageInfoList[i].x;
			pc.leftPageIndex = i;
			pc.rightPageIndex = i + 1;
		}
	}
	
    /**
     * Centres a 3/4-width, full-height rectangle. For 800x480 it is left 100, right 700, top 0,
     * bottom 480.
     */
    private void initContainerRect(int parentWidth, int parentHeight){
    	int width = parentWidth - parentWidth/4;
    	int height = parentHeight;
    	int startx = (parentWidth - width) / 2;
    	int starty = (parentHeight - height) / 2;
    	mContainerRect.left = startx;
    	mContainerRect.right = startx + width;
    	mContainerRect.top = starty;
    	mContainerRect.bottom = starty + height;
    }
	
	/**
	 * Worked example for 800x480: mPageWidth 200, spans {50, 66, 82} (integer division makes
	 * 50/3*2 equal 32). The mid slot gets x 300. The left slots are placed from 314 leftward at
	 * 114, 32 and -34, and the right slots from 486 rightward at 486, 568 and 634. Every slot is
	 * 200 wide and 480 tall, and depth grows outward as 10, 220, 420. Because the spans are
	 * smaller than the page width, neighbouring slots overlap.
	 */
	private void initPageInfo(int parentWidth, int parentHeight){
		int pagesWidth = parentWidth / 2; // the middle region, all the page layout in this region
		mPageWidth = parentWidth / 4;
		int maxPageWidth = mPageWidth;

		int startx = (parentWidth - pagesWidth) / 2;
		int pageWidth[] = new int[]{
				mPageWidth,
				mPageWidth,
				mPageWidth
		};
		
		int pageSpanNormal = mPageWidth / 4;
		int pageSpan[] = new int[]{
				pageSpanNormal,
				pageSpanNormal + pageSpanNormal/3,
				pageSpanNormal + pageSpanNormal/3*2
		};
		
		float widthOffset = parentWidth - (parentWidth - parentHeight) / 2;
		// Indexed from the outermost slot inward, so slot 0 and slot 6 are farthest back.
		float depths[] = new float[]{
				420, 220, 10
		};
		
		// neighbouring pages overlap by this many pixels
		int overlap = 14; 
		
		// init mid page info
		PageInfo midPage = mPageInfoList[mMidPoint];
		midPage.w = maxPageWidth;
		midPage.x = (pagesWidth - maxPageWidth) / 2 + startx;
		midPage.y = 0;
		midPage.h = parentHeight - midPage.y; 
		
		initContainerRect(parentWidth, parentHeight);
		
		// init left page info
		int currentRight = mPageInfoList[mMidPoint].x + overlap;
		for(int i = mMidPoint - 1; i >= 0; i --){
			PageInfo p = mPageInfoList[i];
			p.w = pageWidth[i];
			p.x = currentRight - pageWidth[i];
			p.y = 0;
			p.h = parentHeight - p.y;    
			p.depth = depths[i];
			if(i == 0){
				p.spanToLeft = 0;
			}else{
				p.spanToLeft = pageSpan[i];
			}
			// Distance to the next slot's x, for example 300 - 114 = 186 for slot 2.
			// calculatePageAngleAndDepth divides by these spans when it interpolates.
			p.spanToRight = mPageInfoList[i + 1].x - p.x;
			currentRight -= pageSpan[i];
		}
		
		// init right page info
		int currentx = mPageInfoList[mMidPoint].x + 
			mPageInfoList[mMidPoint].w - overlap;
		for(int i = mMidPoint + 1; i < mMaxCount; i++){
			PageInfo p = mPageInfoList[i];
			p.w = pageWidth[mMaxCount - 1 - i];
			p.x = currentx;
			p.y = 0;
			p.h = parentHeight - p.y;
			p.depth = depths[mMaxCount - 1 - i];
			currentx += pageSpan[mMaxCount - 1 - i];
			if(i == mMaxCount - 1){
				p.spanToRight = 0;
			}else{
				p.spanToRight = pageSpan[mMaxCount - 1 - i];
			}
			p.spanToLeft = p.x - mPageInfoList[i - 1].x;
		}
		
		PageInfo midLeftPageInfo = mPageInfoList[mMidPoint - 1];
		PageInfo midRightPageInfo = mPageInfoList[mMidPoint + 1];
		// Both come out equal (186 in the example), so angle and depth change symmetrically as a
		// page crosses the middle.
		midPage.spanToLeft = midPage.x - midLeftPageInfo.x;
		midPage.spanToRight = midRightPageInfo.x - midPage.x;
		
	}

	/**
	 * First position is the adapter index of slot 0 and can be negative.
	 */
	private int getFirstPosition(){
		return getFirstVisiblePosition();
	}
	
	private void changeFirstPosition(int pos){
		setFirstVisiblePosition(pos);
	}
	
	/**
	 * Returns null for an out-of-range position or an empty size. The adapter's bitmap is recycled
	 * by getBitmapByFill when its size differs from the page, so the adapter must hand out a
	 * usable bitmap on every call.
	 */
	private Bitmap getBitmapByPosition(int pos, int w, int h){
    	int size = mItemCount;
    	Bitmap bitmap = null;
		if(pos < size && pos >= 0 && w > 0 && h > 0){
    		Bitmap bmap = (Bitmap) mAdapter.getItem(pos);
    		bitmap = getBitmap(bmap, w, h, FILL);
		}
		return bitmap;
	}
	
	/**
	 * Each page moves by increment times its factor for that direction. The compound assignment
	 * truncates to int; for example -10 at slot 2 (factor 82/66, about 1.24) turns left 114 into
	 * 101. Width is kept by rebuilding right.
	 */
	private void addIncreamentToPage(int increament){
		for(int i = 0; i < mPageList.size(); i ++){
			Page p = mPageList.get(i);
			int w = p.layout.right - p.layout.left;
			if(increament < 0){
				p.layout.left += increament * p.velFactorToLeft;
			}else{
				p.layout.left += increament * p.velFactorToRight;
			}
			p.layout.right = p.layout.left + w;
		}
		
		// With exactly two items the pages are clamped so the one moving in stops in the mid slot
		// and the other sits right beside it.
		if (mItemCount == 2) {
			if(increament < 0){
				Page p = mPageList.get(mPageList.size() - 1);
				if(p.layout.left < mPageInfoList[mMidPoint].getLeft()){
					p.layout.left = mPageInfoList[mMidPoint].getLeft();
					p.layout.right = mPageInfoList[mMidPoint].getRight();
					p = mPageList.get(0);
					p.layout.left = mPageInfoList[mMidPoint - 1].getLeft();
					p.layout.right = mPageInfoList[mMidPoint - 1].getRight();
				}
			}else if(increament > 0){
				Page p = mPageList.get(0);
				if(p.layout.left > mPageInfoList[mMidPoint].getLeft()){
					p.layout.left = mPageInfoList[mMidPoint].getLeft();
					p.layout.right = mPageInfoList[mMidPoint].getRight();
					p = mPageList.get(1);
					p.layout.left = mPageInfoList[mMidPoint + 1].getLeft();
					p.layout.right = mPageInfoList[mMidPoint + 1].getRight();
				}
			}
		}

	}
	
	/**
	 * Compares left edges with the mid slot x; on a tie the lower list index wins. The list must
	 * not be empty.
	 */
	private int getNearestPageToMid(){
		int span;
		PageInfo midPageInfo = mPageInfoList[mMidPoint];
		int nearestPageIndex = 0;
		span = Math.abs(mPageList.get(0).layout.left - midPageInfo.x);
		for(int i = 1; i < mPageList.size(); i++){
			Page p = mPageList.get(i);
			if(Math.abs(p.layout.left - midPageInfo.x) < span){
				nearestPageIndex = i;
				span =  Math.abs(p.layout.left - midPageInfo.x);
			}
		}
		return nearestPageIndex;
	}
	
	/**
	 * Only pages without a bitmap are filled, so bitmaps survive scrolling. The requested size is
	 * the page's layout size.
	 */
	private void setPageBitmap(){
		for(int i = 0; i < mPageList.size(); i++){
			Page p = mPageList.get(i);
			if(p.bmap == null){
				p.bmap = getBitmapByPosition(p.pos, 
						p.layout.right - p.layout.left,
						p.layout.bottom - p.layout.top);
			}
		}
	}
	
	/**
	 * A page is MID only when its left edge equals the mid slot's exactly. When none does, the
	 * nearest page is marked MID so getMidPage and drawMidPage always have one while the list is
	 * non-empty.
	 */
	private void setPageType(){
		// classify each page as left, right or mid by its position
		for(int i = 0; i < mPageList.size(); i++ ){
			Page p = mPageList.get(i);
			if(p.layout.left < mPageInfoList[mMidPoint].getLeft()){
				p.type = LEFT;
			}else if(p.layout.left > mPageInfoList[mMidPoint].getLeft()){
				p.type = RIGHT;
			}else{
				p.type = MID;
			}
		}
		
		boolean found = false;
		for(int i = 0; i < mPageList.size(); i++){
			Page p = mPageList.get(i);
			if(p.type == MID){
				found = true;
			}
		}
		
		if(!found){
			int nearestPageIndex = getNearestPageToMid();
			Page p = mPageList.get(nearestPageIndex);
			p.type = MID;
		}
	}
	
	private void adjustPagesAccordingToFirstPageWhenScrollToLeft(){
		Page p = mPageList.get(0);
		if(p.layout.left != mPageInfoList[0].getLeft()){
			PagePlace pp = findPagePlaceWhenScrollToLeft(p);
			recoverPagesWhenScrollToLeft(p, pp);
		}
	}
	
	/**
	 * Allows at most mMaxCount + 1 pages: extra pages are removed from the right end and the last
	 * remaining page is snapped to the last slot. It acts only when the list holds more than
	 * mMaxCount pages.
	 */
	private void adjustLastPageWhenScrollToLeft(){
		int size = mPageList.size();

		// maximun is mMaxCount + 1, this means the left out page cannot be displayed fully in screen
		// and we just hold it in mPageList 
		if(size > mMidPoint + 1 && size > mMaxCount){
			if(size > mMaxCount + 1){
				for(int i = 0; i < size - (mMaxCount + 1); i++){
					mPageList.remove(mPageList.size() - 1);
				}
			}
			// adjust last page to match layout , like the other else
			Page p = mPageList.get(mPageList.size() - 1);
			p.layout.left = mPageInfoList[mMaxCount - 1].x;
			p.layout.top = mPageInfoList[mMaxCount - 1].y;
			p.layout.right = p.layout.left + + mPageInfoList[mMaxCount - 1].w;
			p.layout.bottom = p.layout.top + mPageInfoList[mMaxCount - 1].h;
			p.depth = mPageInfoList[mMaxCount - 1].depth;
		}
	}
	
	/**
	 * Handles the end of the data: the list has at most mMidPoint + 1 pages and its first page
	 * sits in slot 0. Earlier positions are prepended (negative ones skipped) and the pages are
	 * re-laid so the last item rests in the mid slot. Example with 10 items and pages 8 and 9:
	 * pages 7 and 6 are added and the list 6..9 fills slots 0..3. New pages get their bitmaps from
	 * the next setPageBitmap.
	 */
	private void ensureLastPageNotExceedMidWhenScrollToLeft(){
		Page page = mPageList.get(0);
		
		if(mPageList.size() <= mMidPoint + 1 && page.layout.left == mPageInfoList[0].getLeft()){
			// this case is that the whole page list up to the right, and 
			// the leftest is at the leftest screen side.
			int addPageSize = mMidPoint + 1 - mPageList.size();
			int oldFirstPosition = getFirstPosition();
			for(int i = 0; i < addPageSize; i++){
				int firstPos = oldFirstPosition - (i + 1);
				Page p = new Page();
				p.pos = firstPos;
				if(p.pos < 0){
					continue;
				}
				changeFirstPosition(firstPos);
				mPageList.add(0, p);
			}
			
			int startIndex = mMidPoint;
			for(int i = mPageList.size() - 1; i >= 0; i--){
				Page p = mPageList.get(i);
				p.layout.left = mPageInfoList[startIndex].getLeft();
				p.layout.right = mPageInfoList[startIndex].getRight();
				p.layout.top = mPageInfoList[startIndex].getTop();
				p.layout.bottom = mPageInfoList[startIndex].getBottom();
				p.velFactorToLeft = mPageInfoList[startIndex].velFactorToLeft;
				p.velFactorToRight = mPageInfoList[startIndex].velFactorToRight;
				startIndex --;
			}			
		}
	}
	
	public void printPagePos(){
		for(int i = 0; i < mPageList.size(); i++){
			mPageList.get(i);
		}
	}
	
	private boolean isAbleAddToPageList(Page p){
		return (p.pos >= 0 && p.pos < mItemCount);
	}
	
	/**
	 * Fills the slots right of the rightmost page that has a bitmap. If that page sits exactly on
	 * a slot, pages for the following slots are created with pos = first position + slot.
	 * Otherwise new pages are offset by the same unscaled moveSpan as the anchor so they keep pace
	 * with it. With no bitmap on any page the whole layout is rebuilt.
	 */
	private void addPageWhenScrollToLeft(){
		// find pages which does not exceed the right boundary
		Page rightMostNotNullPage = null;
		for(int i = mPageList.size() - 1; i >= 0; i --){
			Page p = mPageList.get(i);
			if(p.bmap != null){
				rightMostNotNullPage = p;
				break;
			}
		}
		
		if(rightMostNotNullPage != null){
			// find the first 
			int firstAddIndex = -1;
			for(int i = 0; i < mMaxCount; i++){
				if(rightMostNotNullPage.layout.left == mPageInfoList[i].getLeft()){
					firstAddIndex = i + 1;
					break;
				}
			}
			
			if(firstAddIndex != -1){
				for(int i = firstAddIndex; i < mMaxCount; i++){
					Page newPage = createPageByIndex(i);
					if(isAbleAddToPageList(newPage)){
						mPageList.add(newPage);
					}
				}
				ensureLastPageNotExceedMidWhenScrollToLeft();
				return;
			}
			
			firstAddIndex = -1;
			for(int i = 0; i < mMaxCount; i++){
				if(rightMostNotNullPage.layout.left < mPageInfoList[i].getLeft()){
					firstAddIndex = i;
					break;
				}
			}
			
			if(firstAddIndex != -1){
				Page currentPage;
				currentPage = rightMostNotNullPage;
				// Remaining distance of the anchor to the next slot, divided by its factor so it
				// is in raw scroll units. Example: anchor at 250 with factor 1 gives moveSpan 50
				// toward slot 3 (300).
				float moveSpan = (float)
					(mPageInfoList[firstAddIndex].getLeft() 
					- currentPage.layout.left) / currentPage.velFactorToLeft;
				for(int i = firstAddIndex; i < mMaxCount; i++){
					Page p = new Page();
					int rightIndex;
					rightIndex = i + 1;
					// The page after the anchor comes from the slot one further right, clamped at
					// the last slot.
					if(rightIndex >= mMaxCount){
						rightIndex = mMaxCount - 1;
					}
					p.velFactorToLeft = mPageInfoList[rightIndex].velFactorToLeft;
					p.velFactorToRight = mPageInfoList[rightIndex].velFactorToRight;
					/* according to moveSpan and p.velFactorToLeft to get the p.x */
					p.layout.left = mPageInfoList[rightIndex].getLeft() - 
						(int)(p.velFactorToLeft * moveSpan);
					p.layout.right = p.layout.left + mPageInfoList[rightIndex].w;
					p.layout.top = mPageInfoList[rightIndex].y;
					p.layout.bottom = mPageInfoList[rightIndex].getBottom();
					p.pos = currentPage.pos + 1;
					// Creation stops at the first position past the data, since every later
					// position would be out of range too.
					if(isAbleAddToPageList(p)){
						mPageList.add(p);
						currentPage = p;
					}else{
						break;
					}
				}
				adjustLastPageWhenScrollToLeft();
				ensureLastPageNotExceedMidWhenScrollToLeft();
			}
		}else{ 
			/* no page in mPageList has a bitmap, so lay out all the pages again */
			initLayout();
		}
		
	}
	
	private void updatePageVelFactor(Page p){
		for(int i = 0; i < mMaxCount; i++){
			if(p.layout.left <= mPageInfoList[i].getLeft()){
				p.velFactorToLeft = mPageInfoList[i].velFactorToLeft;
				p.velFactorToRight = mPageInfoList[i].velFactorToRight;
				break;
			}
		}
	}
	
	/**
	 * First page in list order whose left edge is not on slot 0, that is, the first page not piled
	 * at the left end. Returns null when every page is there.
	 */
	private Page findPageNotAtFirstPlace(){
		Page page = null;
		PageInfo firstPlace = mPageInfoList[0];
		for(int i = 0; i < mPageList.size(); i++){
			Page p = mPageList.get(i);
			if(p.layout.left != firstPlace.x){
				page = p;
				break;
			}
		}
		return page;
	}
	
	/**
	 * Scans slots from the right. The first slot strictly left of the page gives (i, i+1); an
	 * exact hit gives (i-1, i) with match. Examples with the 800 px slots: left 250 gives (2, 3);
	 * left 300 gives (2, 3, match); left 114 gives (1, 2, match).
	 */
	private PagePlace findPagePlaceWhenScrollToLeft(Page p){
		PagePlace pp = new PagePlace();
		pp.leftIndex = 0;
		pp.rightIndex = 0;
		for(int i = mPageInfoList.length - 1; i >= 0; i--){
			PageInfo tp = mPageInfoList[i];
			if(p.layout.left > tp.x){
				pp.leftIndex = i;
				pp.rightIndex = i + 1;
				break;
			}else if (p.layout.left == tp.x){
				pp.leftIndex = i - 1;
				pp.rightIndex = i;
				pp.match = true;
				break;
			}
		}
		return pp;
	}
	
	/**
	 * Realigns every page around a pole page. moveSpan is the pole's remaining distance to its
	 * right slot in raw units. Each neighbour is placed at its own slot minus its own factor times
	 * moveSpan, so all pages stay the same fraction of the way to their next slot. Pages past the
	 * last slot are parked on it, and the pile there is cut to one page.
	 */
	private void recoverPagesWhenScrollToLeft(Page polePage, PagePlace pp){
		int poleIndex = mPageList.indexOf(polePage);
		int recoverCount;
		// Only as many left neighbours as there are slots left of the pole are moved. For a pole
		// between slots 2 and 3 the two pages before it go to slots 2 and 1, and earlier pages
		// stay in the slot-0 pile.
		recoverCount = pp.leftIndex;  // erase unnecessary page
		polePage.velFactorToLeft = mPageInfoList[pp.rightIndex].velFactorToLeft;
		polePage.velFactorToRight = mPageInfoList[pp.rightIndex].velFactorToRight;
		float moveSpan = (float)
			(mPageInfoList[pp.rightIndex].x - polePage.layout.left)/polePage.velFactorToLeft;
		
		// recover pages until the find left page's left is at screen left side
		for(int i = 0; i < recoverCount; i++){
			if(poleIndex - i - 1 >= 0 && poleIndex - i - 1 < mPageList.size()){
				Page p = mPageList.get(poleIndex - i - 1);
				p.velFactorToLeft = mPageInfoList[pp.leftIndex - i].velFactorToLeft;
				p.velFactorToRight = mPageInfoList[pp.leftIndex - i].velFactorToRight;
				p.layout.left = mPageInfoList[pp.leftIndex - i].x - (int)
						(p.velFactorToLeft * moveSpan);
				p.layout.right = p.layout.left + mPageInfoList[pp.leftIndex - i].w;
			}
		}
		
		int start = pp.rightIndex + 1;
		// recover right page
		for(int i = poleIndex + 1; i < mPageList.size(); i++){
			Page p = mPageList.get(i);
			if(start >= mMaxCount){
				start = mMaxCount - 1;
				p.velFactorToLeft = mPageInfoList[start].velFactorToLeft;
				p.velFactorToRight = mPageInfoList[start].velFactorToRight;
				p.layout.left = mPageInfoList[start].x;
			}else{
				p.velFactorToLeft = mPageInfoList[start].velFactorToLeft;
				p.velFactorToRight = mPageInfoList[start].velFactorToRight;
				p.layout.left = mPageInfoList[start].x - (int)
						(p.velFactorToLeft * moveSpan);
			}
			
			p.layout.right = p.layout.left + mPageInfoList[start].w;
			start++;
		}
		
		int lastPageCount = 0;
		for(int i = 0; i < mPageList.size(); i++){
			Page p = mPageList.get(i);
			if(p.layout.left == mPageInfoList[mMaxCount -1].getLeft()){
				lastPageCount ++;
			}
		}
		
		// One page stays at the last slot; the rest are removed from the end and their bitmaps go
		// back to the pool.
		lastPageCount --;
		for(int i = 0; i < lastPageCount; i++){
			mPageList.remove(mPageList.size() - 1);
		}
		// now we recovered the layout between screen 

	}
	
	private void adjustLayoutForPageWhenScrollToLeft(){
		Page p = findPageNotAtFirstPlace();
		if(p != null){
			PagePlace pp = findPagePlaceWhenScrollToLeft(p);
			recoverPagesWhenScrollToLeft(p, pp);
		}
	}
	
	/**
	 * Order matters: move pages, clamp them at slot 0, realign around the pole, cut the slot-0
	 * pile to one page, add pages on the right, then assign types and angles. Cutting the pile
	 * advances the first position by the number removed; three pages piled at slot 0 remove two
	 * and add 2 to it. The result is capped at the last item.
	 */
	private void updateLayoutToLeft(int increament){

		addIncreamentToPage(increament);
		/* at here, if left page cannot display complete such that it exceeds the screen,
		  we chage this page's layout to first page layout. */
		PageInfo firstPageInfo = mPageInfoList[0];
		if(firstPageInfo != null){
			for(int i = 0; i < mPageList.size(); i++){				
				Page p = mPageList.get(i);  
				if(p.layout.left < firstPageInfo.x){
					p.layout.left = firstPageInfo.x;
					p.layout.right = p.layout.left + firstPageInfo.w;
				}
			}
			
			adjustLayoutForPageWhenScrollToLeft();
			// calculate things -- is this item exceeded the screen ??
			int pageCountAtFirstPos = 0;
			for(int i = 0; i < mPageList.size(); i++){				
				Page p = mPageList.get(i);  
				if(p.layout.left == firstPageInfo.x){
					pageCountAtFirstPos++;
				}
			}
			/* because some Page may exceed screen, and we need get this page to recycle it,
			   so we need calculate this part data.*/
			pageCountAtFirstPos--;
			if(pageCountAtFirstPos > 0){
				for(int i = 0; i < pageCountAtFirstPos; i++){
					mPageList.remove(0);
				}
				
				int firstPos = getFirstPosition();
				firstPos += pageCountAtFirstPos;
				if(firstPos >= mItemCount){
					firstPos = mItemCount - 1;
				}
				changeFirstPosition(firstPos);
			}
			
			// The first page must refer to an existing item; anything else is treated as a broken
			// list and throws.
			if(mPageList.size() > 0 && mPageList.get(0).pos >= mItemCount){
				throw new IndexOutOfBoundsException();
			}
			
			addPageWhenScrollToLeft();
			
			/* the list may hold at most mMaxCount + 1 pages */
			if(mPageList.size() > mMaxCount + 1){
				throw new IndexOutOfBoundsException();
			}

			setPageType();  

			for(int i = 0; i < mPageList.size(); i ++){
				Page p = mPageList.get(i);
				calculatePageAngleAndDepth(p);
			}
			
			// Keeps the first position equal to the leftmost page so createPageByIndex computes
			// matching positions.
			changeFirstPosition(mPageList.get(0).pos);
		}
	}

	/**
	 * Picks a band from the page's right edge on the left side and its left edge on the right
	 * side. Outer bands keep the full tilt and interpolate depth between neighbouring slots.
	 * Between slot 2 and the middle the angle also moves from -50 to 0. Example at 800 px: right
	 * edge 407, halfway from 314 to 500 over span 186, gives angle -25 and depth 10 + 0.5 * (0 -
	 * 10) = 5.
	 */
	void calculatePageAngleAndDepth(Page p){
		PageInfo midPageInfo = mPageInfoList[mMidPoint];
		PageInfo midLeftPageInfo = mPageInfoList[mMidPoint - 1];
		PageInfo midRightPageInfo = mPageInfoList[mMidPoint + 1];
		PageInfo midLeftLeftPageInfo = mPageInfoList[mMidPoint -2];
		PageInfo midRightRightPageInfo = mPageInfoList[mMidPoint + 2];
		
		PageInfo midLeftLeftLeftPageInfo = mPageInfoList[mMidPoint -3];
		PageInfo midRightRightRightPageInfo = mPageInfoList[mMidPoint + 3];
		
		PageInfo firstPageInfo = mPageInfoList[0];
		PageInfo lastPageInfo = mPageInfoList[mMaxCount - 1];
		
		if(p.layout.right <= midLeftLeftLeftPageInfo.getRight()){
			p.currentRotateAngle = -mRotateAngle;
			p.depth = midLeftLeftLeftPageInfo.depth;
			// Left pages pivot on their right edge (centerX = width), so the edge facing the
			// middle stays in place while the page turns.
			p.canvasMatrix = getImageMatrix(
					midLeftLeftLeftPageInfo.w, 
					midLeftLeftLeftPageInfo.h / 2, -mRotateAngle, 
					midLeftLeftLeftPageInfo.depth);
		}else if(p.layout.right <= midLeftLeftPageInfo.getRight() && 
				p.layout.right > midLeftLeftLeftPageInfo.getRight()){
			p.currentRotateAngle = -mRotateAngle;
			int span = midLeftLeftPageInfo.spanToLeft;
			float depth;
			depth = midLeftLeftLeftPageInfo.depth + 
				(float)(p.layout.right - midLeftLeftLeftPageInfo.getRight()) / span * 
				(midLeftLeftPageInfo.depth - midLeftLeftLeftPageInfo.depth);
			p.depth = depth;
			p.canvasMatrix = getImageMatrix(
					p.layout.width(), 
					p.layout.height() / 2, p.currentRotateAngle, p.depth);
		}else if(p.layout.right <= midLeftPageInfo.getRight() && 
				p.layout.right > midLeftLeftPageInfo.getRight()){
			p.currentRotateAngle = -mRotateAngle;
			int span = midLeftPageInfo.spanToLeft;
			float depth;
			depth = midLeftLeftPageInfo.depth + 
				(float)(p.layout.right - midLeftLeftPageInfo.getRight()) / span * 
				(midLeftPageInfo.depth - midLeftLeftPageInfo.depth);
			p.depth = depth;
			p.canvasMatrix = getImageMatrix(
					p.layout.width(), 
					p.layout.height() / 2, p.currentRotateAngle, p.depth);
		}else if(p.layout.right < midPageInfo.getRight() && 
				p.layout.right > midLeftPageInfo.getRight()){  
			int span = midPageInfo.spanToLeft;
			float angle = -mRotateAngle + 
				(float)(p.layout.right - midLeftPageInfo.getRight()) / span * 
				mRotateAngle;
			float depth = 
				midLeftPageInfo.depth + 
				(float) (p.layout.right - midLeftPageInfo.getRight()) / span * 
				(midPageInfo.depth - midLeftPageInfo.depth);
			p.currentRotateAngle = angle;
			p.depth = depth;
			p.canvasMatrix = getImageMatrix(
					p.layout.width(), 
					p.layout.height() / 2, p.currentRotateAngle, p.depth);
		}else if(p.layout.right == midPageInfo.getRight()){
			p.currentRotateAngle = 0;
			p.depth = 0;
			// A page exactly in the middle gets depth 0 and angle 0, which makes its matrix an
			// identity.
			p.canvasMatrix = getImageMatrix(
					0,
					p.layout.height() / 2, p.currentRotateAngle, p.depth);		
		}else if(p.layout.left > midPageInfo.getLeft() && 
				p.layout.left < midRightPageInfo.getLeft()){
			int span = midPageInfo.spanToRight;
			float angle = 
				(float)(p.layout.left - midPageInfo.getLeft()) / span * 
				mRotateAngle;
			float depth =
				(float) (p.layout.left - midPageInfo.getLeft()) / span *
				midRightPageInfo.depth;
			p.currentRotateAngle = angle;
			p.depth = depth;
			// Right pages pivot on their left edge (centerX 0), mirroring the left side.
			p.canvasMatrix = getImageMatrix(
					0, 
					p.layout.height() / 2, p.currentRotateAngle, p.depth);
		}else if(p.layout.left >= midRightPageInfo.getLeft() && 
				 p.layout.left < midRightRightPageInfo.getLeft()){
			p.currentRotateAngle = mRotateAngle;
			int span = midRightPageInfo.spanToRight;
			float depth = midRightPageInfo.depth + 
				(float) (p.layout.left - midRightPageInfo.getLeft()) / span * 
				(midRightRightPageInfo.depth - midRightPageInfo.depth);
			p.depth = depth;
			p.canvasMatrix = getImageMatrix(
					0, 
					p.layout.height() / 2, p.currentRotateAngle, p.depth);
		}else if(p.layout.left >= midRightRightPageInfo.getLeft() && 
				 p.layout.left < midRightRightRightPageInfo.getLeft()){
			p.currentRotateAngle = mRotateAngle;
			int span = midRightRightPageInfo.spanToRight;
			float depth = midRightRightPageInfo.depth + 
				(float) (p.layout.left - midRightRightPageInfo.getLeft()) / span * 
				(midRightRightRightPageInfo.depth - midRightRightPageInfo.depth);
			p.depth = depth;
			p.canvasMatrix = getImageMatrix(
					0, 
					p.layout.height() / 2, p.currentRotateAngle, p.depth);
		}else if(p.layout.left >= midRightRightRightPageInfo.getLeft()){
			p.currentRotateAngle = mRotateAngle;
			p.depth = midRightRightRightPageInfo.depth;
			p.canvasMatrix = getImageMatrix(
					0, 
					p.layout.height() / 2, p.currentRotateAngle, p.depth);
		}
	}
	
	
	/**
	 * Mirror of the left-side end check: when the list holds at most mMidPoint + 1 pages and the
	 * last one sits in the last slot, following positions (skipping those past the data) are
	 * appended. The list is then laid out from the mid slot rightward, so the first item rests in
	 * the middle.
	 */
	private void ensureLastPageNotExceedMidWhenScrollToRight(){
		Page page = mPageList.get(mPageList.size() - 1);
		
		if( mItemCount == 2 && page.layout.left < mPageInfoList[mMidPoint].getLeft()){
		}
		
		if(mPageList.size() <= mMidPoint + 1 && page.layout.left == mPageInfoList[mMaxCount - 1].getLeft()){
			// this case is that the whole page list up to the left, and 
			// the rightest is at the rightest screen side.
			int addPageSize = mMidPoint + 1 - mPageList.size();
			int oldPageSize = mPageList.size();
			for(int i = 0; i < addPageSize; i++){
				int newPos = getFirstPosition() + oldPageSize + i;
				Page p = new Page();
				p.pos = newPos;
				if(p.pos >= mItemCount){
					continue;
				}
				p.bmap = null;
				mPageList.add(p);
			}
			
			int startPageInfoIndex = mMidPoint;
			for(int i = 0; i < mPageList.size(); i ++){
				Page p = mPageList.get(i);
				p.layout.left = mPageInfoList[startPageInfoIndex].x;
				p.layout.top = mPageInfoList[startPageInfoIndex].y;
				p.layout.right = p.layout.left + mPageInfoList[startPageInfoIndex].w;
				p.layout.bottom = p.layout.top + mPageInfoList[startPageInfoIndex].h;
				p.depth = mPageInfoList[startPageInfoIndex].depth;
				p.velFactorToLeft = mPageInfoList[startPageInfoIndex].velFactorToLeft;
				p.velFactorToRight = mPageInfoList[startPageInfoIndex].velFactorToRight;
				
				p.type = RIGHT;
				startPageInfoIndex ++;
			}
		}
	}
	
	/**
	 * Allows at most mMaxCount + 1 pages: extra pages are removed from the front and the new first
	 * page is snapped to slot 0. The caller updates the first position afterwards.
	 */
	private void adjustLastPageWhenScrollToRight(){
		int size = mPageList.size();
		// reverse from adjustLastPageWhenScrollToLeft
		if(size > mMaxCount){
			if(size > mMaxCount + 1){
				for(int i = 0; i < size - (mMaxCount + 1); i ++){
					mPageList.remove(0);
				}
			}
			Page p = mPageList.get(0);
			p.layout.left = mPageInfoList[0].x;
			p.layout.top = mPageInfoList[0].y;
			p.layout.right = p.layout.left + mPageInfoList[0].w;
			p.layout.bottom = p.layout.top + mPageInfoList[0].h;
			p.depth = mPageInfoList[0].depth;
		}
	}
	
	/**
	 * Last page in list order not parked on the last slot, used as the pole for realigning when
	 * moving right; null when every page is there.
	 */
	private Page findPageNotAtLast(){
		Page page = null;
		PageInfo lastPageInfo = mPageInfoList[mMaxCount - 1];
		for(int i = mPageList.size() - 1; i >= 0; i --){
			Page p = mPageList.get(i);
			if(p.layout.left != lastPageInfo.x){
				page = p;
				break;
			}
		}
		/* we use the left as the basic evaluation */
		return page;
	}
	
	/**
	 * Scans slots from the left. The first slot strictly right of the page gives (i-1, i); an
	 * exact hit gives (i-1, i) with match. Examples: left 250 gives (2, 3); left 300 gives (2, 3,
	 * match).
	 */
	private PagePlace findPagePlaceWhenScrollToRight(Page p){
		PagePlace pp = new PagePlace();
		pp.leftIndex = 0;
		pp.rightIndex = 0;
		for(int i = 0; i < mPageInfoList.length; i++){
			PageInfo tp = mPageInfoList[i];
			if(p.layout.left < tp.x){
				pp.leftIndex = i - 1;
				pp.rightIndex = i;
				break;
			}else if (p.layout.left == tp.x){
				pp.leftIndex = i - 1;
				pp.rightIndex = i;
				pp.match = true;
				break;
			}
		}
		
		return pp;
	}
	
	/**
	 * Mirror of recoverPagesWhenScrollToLeft. moveSpan is how far the pole has passed its left
	 * slot, in raw units. Right neighbours go to their slots plus factor times moveSpan, and left
	 * neighbours below slot 0 are parked on it.
	 */
	private void recoverPageWhenScrollToRight(Page polePage, PagePlace pp){
		int poleIndex = mPageList.indexOf(polePage);
		int recoverCount;  // the list right page count
		// Number of slots right of the pole's right slot, which bounds how many following pages
		// are repositioned.
		recoverCount = mMaxCount - 1 - pp.rightIndex;
		polePage.velFactorToLeft = mPageInfoList[pp.leftIndex].velFactorToLeft;
		polePage.velFactorToRight = mPageInfoList[pp.leftIndex].velFactorToRight;
		
		float moveSpan = (float)
			(polePage.layout.left - mPageInfoList[pp.leftIndex].x)/polePage.velFactorToRight;
		
		// recover pages untill the find right page's right is the last page's right
		for(int i = 0; i < recoverCount; i++){
			if(poleIndex + i + 1 < mPageList.size()){
				Page p = mPageList.get(poleIndex + i + 1);
				p.velFactorToLeft = mPageInfoList[pp.rightIndex + i].velFactorToLeft;
				p.velFactorToRight = mPageInfoList[pp.rightIndex + i].velFactorToRight;
				p.layout.left = mPageInfoList[pp.rightIndex + i].x + (int)
						(p.velFactorToRight * moveSpan);
				p.layout.right = p.layout.left + mPageInfoList[pp.rightIndex + i].w;
			}
		}
		
		int start = pp.leftIndex - 1;
		// recover left page
		for(int i = poleIndex - 1; i >= 0; i--){
			Page p = mPageList.get(i);
			if(start < 0){
				start = 0;
				p.velFactorToLeft = mPageInfoList[start].velFactorToLeft;
				p.velFactorToRight = mPageInfoList[start].velFactorToRight;
				p.layout.left = mPageInfoList[start].x;
			}else{
				p.velFactorToLeft = mPageInfoList[start].velFactorToLeft;
				p.velFactorToRight = mPageInfoList[start].velFactorToRight;
				p.layout.left = mPageInfoList[start].x + (int)
						(p.velFactorToRight * moveSpan);
			}
			p.layout.right = p.layout.left + mPageInfoList[start].w;
			start--;
		}

		// keep only one page at the first place
		int firstPageCount = 0;
		for(int i = 0; i < mPageList.size(); i++){
			Page p = mPageList.get(i);
			if(p.layout.left == mPageInfoList[0].getLeft()){
				firstPageCount ++;
			}
		}
		// One page stays at slot 0. Each extra page removed from the front moves the first
		// position up by one.
		firstPageCount --;
		
		int firstImagePos = getFirstPosition();
		for(int i = 0; i< firstPageCount; i++ ){
			mPageList.remove(0);
		}
		if(firstPageCount > 0)
			changeFirstPosition(firstImagePos + firstPageCount);
		
	}

	private void adjustPageLayoutWhenScrollToRight(){
		Page p = findPageNotAtLast();
		if(p != null){
			PagePlace pp = findPagePlaceWhenScrollToRight(p);
			recoverPageWhenScrollToRight(p, pp);
		}
	}
	
	/**
	 * Mirror of addPageWhenScrollToRight's left counterpart. Pages are inserted at the front for
	 * slots left of the leftmost page that has a bitmap, with positions counting down from that
	 * page, so the list stays ordered. The loop stops at the first negative position.
	 */
	private void addPageWhenScrollToRight(){
		// find pages which does not exceed the left boundary
		Page leftMostNotNullPage = null;
		for(int i = 0; i < mPageList.size(); i ++){
			Page p = mPageList.get(i);
			if(p.bmap != null){
				leftMostNotNullPage = p;
				break;
			}
		}
		
		if(leftMostNotNullPage != null){
			// find the first
			int firstAddIndex = -1;
			for(int i = mMaxCount - 1; i >= 0; i--){
				if(leftMostNotNullPage.layout.left == mPageInfoList[i].getLeft()){
					firstAddIndex = i - 1;
					break;
				}
			}
			
			if(firstAddIndex != -1){
				for(int i = firstAddIndex; i >= 0; i--){
					Page newPage = createPageByIndex(i);
					// Overrides the position createPageByIndex derived from the first position,
					// which is not yet updated for these new pages.
					newPage.pos = leftMostNotNullPage.pos - 1 - (firstAddIndex - i);
					if(isAbleAddToPageList(newPage)){
						mPageList.add(0, newPage);
					}
				}
				ensureLastPageNotExceedMidWhenScrollToRight();
				changeFirstPosition(mPageList.get(0).pos);
				return;
			}
			
			firstAddIndex = -1;
			for(int i = mMaxCount - 1; i >= 0; i --){
				if(leftMostNotNullPage.layout.left >= mPageInfoList[i].getLeft()){
					firstAddIndex = i;
					break;
				}
			}
			
			if(firstAddIndex != -1){
				Page currentPage;
				currentPage = leftMostNotNullPage;
				// How far the anchor has passed the slot at or left of it, in raw units. Example:
				// anchor at 250 above slot 2 (114) with factor 1 gives 136.
				float moveSpan = (float)
					(leftMostNotNullPage.layout.left - mPageInfoList[firstAddIndex].getLeft())
					/ leftMostNotNullPage.velFactorToRight;
				for(int i = firstAddIndex; i >= 0; i--){
					Page p = new Page();
					int leftIndex;
					// The page before the anchor comes from one slot further left, clamped at slot
					// 0.
					leftIndex = i - 1;
					if(leftIndex < 0){
						leftIndex = 0;
					}
					p.velFactorToLeft = mPageInfoList[leftIndex].velFactorToLeft;
					p.velFactorToRight = mPageInfoList[leftIndex].velFactorToRight;
					/* according to moveSpan and p.velFactorToRight to get the p.x */
					p.layout.left = mPageInfoList[leftIndex].getLeft() + (int)
							(p.velFactorToRight * moveSpan);
 					p.layout.right = p.layout.left + mPageInfoList[leftIndex].w;
					p.layout.top = mPageInfoList[leftIndex].y;
					p.layout.bottom = mPageInfoList[leftIndex].getBottom();
					p.pos = currentPage.pos - 1;
					if(isAbleAddToPageList(p)){
						mPageList.add(0,p);
						currentPage = p;
					}else{
						break;
					}
				}
				adjustLastPageWhenScrollToRight();
				ensureLastPageNotExceedMidWhenScrollToRight();
				changeFirstPosition(mPageList.get(0).pos);
			}
		}else{
			/* no page in mPageList has a bitmap, so lay out all the pages again */
			initLayout();
		}
		
	}
	
	private void updateLayoutToRight(int increament){
		addIncreamentToPage(increament);

		// Pages are clamped to the last slot and the pile on it is cut to one, removing from the
		// end.
		PageInfo lastPageInfo = mPageInfoList[mMaxCount - 1];
		if(lastPageInfo != null){
			for(int i = 0; i < mPageList.size(); i ++){				
				Page p = mPageList.get(i);  
				if(p.layout.left > lastPageInfo.x){
					p.layout.left = lastPageInfo.x;
					p.layout.right = p.layout.left + lastPageInfo.w;
				}
			}
			adjustPageLayoutWhenScrollToRight();
			// calculate things -- is this item exceeded the screen ??
			int pageCountAtLastPos = 0;
			for(int i = 0; i < mPageList.size(); i++){
				Page p = mPageList.get(i);
				if(p.layout.left == lastPageInfo.x){
					pageCountAtLastPos ++;
				}
			}
			
			pageCountAtLastPos --;
			if(pageCountAtLastPos > 0){
				for(int i = 0; i < pageCountAtLastPos; i ++){
					mPageList.remove(mPageList.size() - 1);
				}
			}
			
			// find the first page with bitmap
			Page leftMostNotNullPage = null;
			for(int i = 0; i < mPageList.size(); i ++){
				Page p = mPageList.get(i);
				if(p.bmap != null){
					leftMostNotNullPage = p;
					break;
				}
			}
			
			// Pages are only added, typed and re-angled when some page has a bitmap; otherwise the
			// list keeps its types and matrices from the previous step.
			if(leftMostNotNullPage != null){

				addPageWhenScrollToRight();
				
				if(mPageList.size() > mMaxCount + 1){
					throw new IndexOutOfBoundsException();
				}

				setPageType();
				
				for(int i = 0; i < mPageList.size(); i ++){
					Page p = mPageList.get(i);
					calculatePageAngleAndDepth(p);
				}
				
                changeFirstPosition(mPageList.get(0).pos);
			}
			
		}
	}

	/**
	 * Leftward motion is only applied while the last page is right of the mid slot, and rightward
	 * motion only while the first page is left of it. This stops the last and first items in the
	 * middle; once the last item is centred, further left swipes do nothing.
	 */
	private void updateLayout(int deltaX, int increamentDeltaX){
		if(increamentDeltaX < 0){
			mCurrentDirection = LEFT;
			Page p = mPageList.get(mPageList.size() - 1);
			if(p.layout.left > mPageInfoList[mMidPoint].x){
				updateLayoutToLeft(increamentDeltaX);
			}
		}else if(increamentDeltaX > 0){
			mCurrentDirection = RIGHT;
			Page p = mPageList.get(0);
			if(p.layout.left < mPageInfoList[mMidPoint].x){
				updateLayoutToRight(increamentDeltaX);
			}
		}
	}
	
	/**
	 * Uses the first MID page, so the observer always gets an adapter position of a page on
	 * screen.
	 */
	private void notifyMidPageChange(){
		Page midPage = getMidPage();
		if(mMidPageChangeObserver != null && midPage != null){
			mMidPageChangeObserver.doUpdate(midPage.pos);
		}
	}
	
	/**
	 * Zero movement or an empty list does nothing. Otherwise layout is updated before bitmaps are
	 * fetched, so newly added pages get theirs in the same step, and only then is the observer
	 * told and a redraw requested.
	 */
	private void trackMotionScroll(int deltaX, int incrementDeltaX){
		if(incrementDeltaX == 0 || mPageList.size() == 0){
			return ;
		}
		
		updateLayout(deltaX, incrementDeltaX);
		setPageBitmap();
		notifyMidPageChange();
		invalidate();
	}
	
	protected void setSelectionInt(int position) {

    }
	
	/**
	 * Left pages are drawn in list order, outermost first, so pages nearer the middle overlap
	 * them.
	 */
	private void drawLeftPages(Canvas canvas){
		for(int i = 0; i < mPageList.size(); i ++){
			Page p = mPageList.get(i);
			if(p.type == LEFT){
                /*  clip to the page layout before applying the 3d matrix */
				canvas.save();
				canvas.translate(p.layout.left, p.layout.top);
				canvas.clipRect(new Rect(0, 0, p.layout.right - p.layout.left,
                        p.layout.bottom - p.layout.top));
				// The clip is set before the 3D matrix is concatenated, so it is applied in the
				// page's untransformed rectangle.
				canvas.concat(p.canvasMatrix);
				if(p.bmap != null && p.show){
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					
					canvas.drawBitmap(p.bmap, 0, 0, paint);
				}
									
				canvas.restore();
			}
		}
	}
	
	/**
	 * Walks backward, outermost right page first, for the same overlap as on the left.
	 */
	private void drawRightPages(Canvas canvas){
		for(int i = mPageList.size() - 1; i >= 0; i--){
			Page p = mPageList.get(i); 
			if(p.type == RIGHT){
				canvas.save();
				canvas.translate(p.layout.left, p.layout.top);
				canvas.clipRect(new Rect(0, 0, p.layout.right - p.layout.left,
                        p.layout.bottom - p.layout.top));
				canvas.concat(p.canvasMatrix);
				if(p.bmap != null && p.show){
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					canvas.drawBitmap(p.bmap, 0, 0, paint);
				}							
				canvas.restore();
			}
		}
	}
	private void drawMidPage(Canvas canvas){
		for(int i = 0; i < mPageList.size(); i ++){
			Page p = mPageList.get(i);
			if(p.type == MID){
	            /*  clip to the page layout before applying the 3d matrix */
				canvas.save();
				canvas.translate(p.layout.left, p.layout.top);
				canvas.clipRect(new Rect(0, 0, p.layout.right - p.layout.left,
                        p.layout.bottom - p.layout.top));
				canvas.concat(p.canvasMatrix);
				if(p.bmap != null && p.show){
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					canvas.drawBitmap(p.bmap, 0, 0, paint);
				}
									
				canvas.restore();
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		drawLeftPages(canvas);
		drawRightPages(canvas);
		drawMidPage(canvas);
	}
	
	private void updateByOrientation(){
	}
	
	private void scaleImageList(Adapter adapter){
		int size = adapter.getCount();
		for(int i = 0; i < size; i ++){
			Object item = adapter.getItem(i);
			if(item instanceof Bitmap){
				Bitmap bmap = (Bitmap)item;
				mTransBitmapList.add(bmap);
			}
		}
	}
	
    /**
     * Moves the camera by depth along z (deeper looks smaller) and rotates about Y. The pre/post
     * translations make (centerX, centerY) the pivot, in page coordinates.
     */
    private Matrix getImageMatrix(float centerX, float centerY, float angle, float depth){
    	mCamera.save();
    	mCamera.translate(0, 0, depth); 
    	mCamera.rotateY(angle);
        Matrix matrix = new Matrix(); 
        mCamera.getMatrix(matrix);
        mCamera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
        float[] values = new float[9];
        matrix.getValues(values);
        return matrix;
    }
    
	/**
	 * Returning false makes CheckForLongPress end in TOUCH_MODE_DONE_WAITING rather than REST.
	 */
	private boolean performLongPress(){
		// long press is not handled
		return false;
	}
    
	/**
	 * Runs after the tap timeout. If the finger is still in DOWN, it either schedules the
	 * long-press check (for a long-clickable view) or goes straight to DONE_WAITING; ACTION_UP
	 * treats all three states as a tap.
	 */
	protected final class CheckForTap implements Runnable{
		public void run(){
			if(mTouchMode == TOUCH_MODE_DOWN){
				mTouchMode = TOUCH_MODE_TAP;
				final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
				final boolean longClickable = isLongClickable();
				if(longClickable){
					if(mPendingCheckForLongPress == null){
						mPendingCheckForLongPress = new CheckForLongPress();
					}
					postDelayed(mPendingCheckForLongPress, longPressTimeout);
				}else{
					mTouchMode = TOUCH_MODE_DONE_WAITING;
				}
			}
		}
	}
	
    protected final class CheckForLongPress implements Runnable{
    	public void run(){
    			final boolean handled = performLongPress();
    			if(handled){
    				mTouchMode = TOUCH_MODE_REST;
    			}else{
    				mTouchMode = TOUCH_MODE_DONE_WAITING;
    			}
    	}
    }
    
    /**
     * Scrolling starts only past the touch slop, with at least two pages, and while the custom
     * view is hidden or absent. The pending long-press check is cancelled once scrolling begins.
     */
    private boolean startScrollIfNeeded(int deltaX){
    	boolean retValue = false;
    	final int distance = Math.abs(deltaX);
    	final int slop = ViewConfiguration.getTouchSlop();
    	if(distance > slop && mPageList.size() > 1 && 
    			((mCustomView == null ) || mCustomView != null && 
    			 mCustomView.getVisibility() == View.INVISIBLE)){
    		mTouchMode = TOUCH_MODE_SCROLL;
    		mMotionCorrection = deltaX;
    		getHandler().removeCallbacks(mPendingCheckForLongPress);
    		retValue = true;
    	}
    	return retValue;
    }
    
    /**
     * Tests slot geometry, not the current page positions. Slots overlap, so checking the mid slot
     * first and then outward gives an overlap point to the slot nearer the middle. Returns -1
     * outside every slot.
     */
    private int getPageIndexByPos(int x, int y){
    	int index = -1;
    	if(mPageInfoList[mMidPoint].contains(x, y)){
    		index = mMidPoint;
    		return index;
    	}else{
    		for(int i = mMidPoint - 1; i >= 0; i--){
    			if(mPageInfoList[i].contains(x, y)){
    				index = i;
    				return index;
    			}
    		}
    		for(int i = mMidPoint + 1; i < mMaxCount; i++){
    			if(mPageInfoList[i].contains(x, y)){
    				index = i;
    				return index;
    			}
    		}
    	}
    	return index;
    }
    
    /**
     * Called on every scroll step so any flipped face is hidden and the mid page draws its bitmap
     * again.
     */
    private void hideCustomView(){
    	if(mCustomView != null){
    		mCustomView.setVisibility(View.INVISIBLE);
    	}
    	if(mMidPictureView != null){
    		mMidPictureView.setVisibility(View.INVISIBLE);
    	}
    	Page midPage = getMidPage();
    	if(midPage != null){
    		midPage.show = true;
    	}
    }
    
    /**
     * Returns null only when no page is typed MID, for example with an empty list.
     */
    private Page getMidPage(){
    	Page midPage = null;
		for(int i = 0; i < mPageList.size(); i++){
			Page p = mPageList.get(i);
			if(p.type == MID){
				midPage = p;
				break;
			}
		}
		return midPage;
    }
    
    /**
     * Requires a mid page. With angle 180 the picture is mirrored about the page centre; it is
     * then centred horizontally and aligned to the bottom of the view. Example: view 600x480 and
     * page 200x480 shift by (200, 0).
     */
    private void setMidPictureMatrix(int angle){
		int w = mMidPictureView.getWidth();
		int h = mMidPictureView.getHeight();
		Page midPage = getMidPage();
		int midPageH = midPage.layout.bottom - midPage.layout.top;
		int midPageW = midPage.layout.right - midPage.layout.left;
		Matrix m = mMidPictureView.getImageMatrix();
		if(angle == 180){
        	m.setScale(-1,  1);
        }else{
        	m.setScale(1, 1);
        }
		m.preTranslate(-midPageW/2, -midPageH/2);
		m.postTranslate(midPageW/2, midPageH/2);
		m.postTranslate((w - midPageW)/2, h - midPageH);

		mMidPictureView.setScaleType(ImageView.ScaleType.MATRIX);
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		
		// Every event is consumed (true is returned), but nothing is processed while a flip is
		// running.
		if (!mTransitionAnimating){
			if(mVelocityTracker == null){
				mVelocityTracker = VelocityTracker.obtain();
			}
			mVelocityTracker.addMovement(ev);
			switch(action){
			case MotionEvent.ACTION_DOWN:
				/*
				 * Remember where the motion event started
				 */
				if(mTouchMode != TOUCH_MODE_FLING){
					mTouchMode = TOUCH_MODE_DOWN;
					if(mPendingCheckForTap == null){
						mPendingCheckForTap = new CheckForTap();
					}
					postDelayed(mPendingCheckForTap, ViewConfiguration.getTapTimeout());
				}else{
					// A touch during a fling catches it: run stops because the mode is no longer
					// FLING, and the gesture continues as a scroll with no tap detection.
					mTouchMode = TOUCH_MODE_SCROLL;
				}
				mMotionX = x;
				mLastX = Integer.MIN_VALUE;
				getPageIndexByPos(x, y);
				break;
				
			case MotionEvent.ACTION_UP:
				switch(mTouchMode){
				case TOUCH_MODE_TAP:
				case TOUCH_MODE_DONE_WAITING:
				case TOUCH_MODE_DOWN:
					int pageIndex = getPageIndexByPos(x, y);
					// Tapping the mid slot flips the container. Tapping any other slot, or outside
					// every slot, flips a shown custom view back and opens the playback activity.
					if(pageIndex == mMidPoint ){
						if(mMidPageClickListener != null){
							mMidPageClickListener.onClick();
						}
						startTransition();
					}else{
						if(mContainer != null && mCustomView.getVisibility() == View.VISIBLE){
							Page midPage = getMidPage();
							midPage.show = false;
							mMidPictureView.setImageBitmap(midPage.bmap);
							applyRotation(0, 0, 90);
							invalidate();
						}
						printPagePos();
				        Intent intent = new Intent();
				        // The extra and the reorder flag are passed as is to
				        // MediaPlaybackActivity.
				        intent.putExtra("tapevent", "tapdone");
				        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				        intent.setClass(mContext, MediaPlaybackActivity.class);							
				        mContext.startActivity(intent);
					}
					mTouchMode = TOUCH_MODE_REST;
					break;
				case TOUCH_MODE_SCROLL:
					final VelocityTracker velocityTracker = mVelocityTracker;
					// Units of 10 report pixels per 10 ms, a hundredth of the per-second value, so
					// with two items only a much faster swipe passes the fling threshold. For
					// example, 500 px/s reads as 5.
					if(mItemCount == 2){
						velocityTracker.computeCurrentVelocity(10);
					}else{
						velocityTracker.computeCurrentVelocity(1000);
					}
					int initialVelocity = (int) velocityTracker.getXVelocity();
					if(Math.abs(initialVelocity) > ViewConfiguration.getMinimumFlingVelocity()){
						if(mFlingRunnable == null){
							mFlingRunnable = new FlingRunnable();
						}
						mFlingRunnable.resetPro();
						// The velocity is negated because the scroller's position runs opposite to
						// the finger. A rightward swipe gives a negative start value, the scroller
						// counts down from Integer.MAX_VALUE, and run's delta (last minus current)
						// comes out positive, moving the pages right.
						mFlingRunnable.start(-initialVelocity);
					}else{
						mTouchMode = TOUCH_MODE_REST;
						if(mFlingRunnable == null){
							mFlingRunnable = new FlingRunnable();
						}
						mFlingRunnable.resetPro();
						// Too slow to fling: the mid page is dragged back to centre if it is
						// off-centre, with the mode set to FLING so run keeps going.
						if(mFlingRunnable.startPageAnimation()){
							mTouchMode = TOUCH_MODE_FLING;
						}
					}
					break;	
				}
				Handler handle = getHandler();
				if(handle != null){
					handle.removeCallbacks(mPendingCheckForLongPress);
				}
				
				if(mVelocityTracker != null){
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
				
				break;
			case MotionEvent.ACTION_MOVE:
				final int deltaX = x - mMotionX;
				switch(mTouchMode){
				case TOUCH_MODE_DOWN:
				case TOUCH_MODE_TAP:
				case TOUCH_MODE_DONE_WAITING:
					startScrollIfNeeded(deltaX);
					break;
				case TOUCH_MODE_SCROLL:
					if(x != mLastX){
					    hideCustomView();
					    // The first step after the slop uses the total movement minus the slop;
					    // later steps use the change since the last move. Example: slop crossed at
					    // 20 and the next move at 25 gives a first step of 5.
					    int incrementDeltaX = deltaX - mMotionCorrection;
						if(mLastX != Integer.MIN_VALUE){
							incrementDeltaX = x - mLastX;
						}
						trackMotionScroll(deltaX - mMotionCorrection, incrementDeltaX);
						if(mFlingRunnable == null){
							mFlingRunnable = new FlingRunnable();
						}
						mMotionCorrection = 0;
						mLastX = x;
					}
					break;
				}
	            break;
	        case MotionEvent.ACTION_CANCEL:
	           	mTouchMode = TOUCH_MODE_REST;
	            
	            handle = getHandler();
				if(handle != null){
					handle.removeCallbacks(mPendingCheckForLongPress);
				}
				
				if(mVelocityTracker != null){
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}

	            break;
			}
		}
		return true;
	}
	
	/**
	 * First half of a flip, 500 ms and accelerating. reverse=true pushes the container back by up
	 * to 310 as it turns toward 90 degrees. DisplayNextView then queues SwapViews with the same
	 * position. The container must be non-null.
	 */
	private void applyRotation(int position, float start, float end) {
        // Find the center of the container
		final float centerX = mContainer.getWidth() / 2.0f;
        final float centerY = mContainer.getHeight() / 2.0f;
        
        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
        rotation.setDuration(500);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(position));
        mContainer.startAnimation(rotation);
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		if(changed || mForceRelayout){
	        updateByOrientation();
			initPageInfo(r - l, b - t);
			initPageConnector();
			initVelocity();
			initLayout();
			mForceRelayout = false;
		}
		layoutChildren();
	}
	
	/**
	 * Example with spans 66, 82, 186, 186, 82, 66: slot 1 gets toRight 82/66 (about 1.24) and
	 * toLeft 1; slot 2 gets toRight 186/66 (about 2.82) and toLeft 1.24; slot 3 gets 2.82 both
	 * ways. The right side mirrors this, and the end slots stay at 1.
	 */
	private void initVelocity(){
		for(int i = 0; i < mMaxCount; i++){
			PageInfo p = mPageInfoList[i];
			p.velFactorToRight = 1.0f;
			p.velFactorToLeft = 1.0f; // default value
            /* except left most and right most are 1, other case according to
                connector to calculate velocity factor */
			if(i == 0 || i == mMaxCount - 1){
				continue;
			}
			PageConnector pcFirst = mPageConnectorList[0];
			for(int j = 0; j < mPageConnectorList.length; j ++){
				PageConnector pc = mPageConnectorList[j];
				float vel;
				if(pc.leftPageIndex == i){
					vel = (float)pc.span / pcFirst.span;
					p.velFactorToRight = vel;
				}
			}
			for(int j = 0; j < mPageConnectorList.length; j ++){
				PageConnector pc = mPageConnectorList[j];
				float vel = 1.0f;
				if(pc.rightPageIndex == i){
					vel = (float)pc.span / pcFirst.span;
					p.velFactorToLeft = vel;
				}
			}
		}
	}
	
	/**
	 * Gives a page its slot's geometry, factors and depth, with pos = first position + slot. Left
	 * pages tilt by -mRotateAngle pivoting on their right edge, right pages tilt by +mRotateAngle
	 * on their left edge, and the mid page gets an identity matrix. No bitmap is set here.
	 */
	private Page createPageByIndex(int i){
		Page p = new Page();
		p.layout.left = mPageInfoList[i].x;
		p.layout.top = mPageInfoList[i].y;
		p.layout.right = mPageInfoList[i].x + mPageInfoList[i].w;
		p.layout.bottom = mPageInfoList[i].y + mPageInfoList[i].h;
		p.depth = mPageInfoList[i].depth;
		p.velFactorToLeft = mPageInfoList[i].velFactorToLeft;
		p.velFactorToRight = mPageInfoList[i].velFactorToRight;
		int firstPos = getFirstPosition();
		p.pos = firstPos + i;
		if(i < mMidPoint){
			p.canvasMatrix = getImageMatrix(
					mPageInfoList[i].w, 
					mPageInfoList[i].h / 2, -mRotateAngle, mPageInfoList[i].depth);
			p.currentRotateAngle = -mRotateAngle;
			p.type = LEFT;
		}else if(i > mMidPoint){
			p.canvasMatrix = getImageMatrix(
					0, 
					mPageInfoList[i].h / 2, mRotateAngle, mPageInfoList[i].depth);
			p.currentRotateAngle = mRotateAngle;
			p.type = RIGHT;
		}else{
			// mid angle is zero
			p.canvasMatrix = new Matrix();
			p.currentRotateAngle = 0;
			p.type = MID;
		}
		return p;
	}
	
	/**
	 * Rebuilds every slot from the first position and leaves out slots whose position is outside
	 * the data. Pages cleared here do not go through PageList.remove, so their bitmaps are not
	 * pooled.
	 */
	private void initLayout(){
		mPageList.clear();		
		for(int i = 0; i < mMaxCount; i++){
			Page p = createPageByIndex(i);
			if(isAbleAddToPageList(p)){
				mPageList.add(p);
			}
		}
		setPageBitmap();
	}
	
	/**
	 * Any op other than SCALE or FILL gives null.
	 */
	private Bitmap getBitmap(Bitmap srcBmap, int dstWidth, int dstHeight, int op){
		Bitmap bmap = null;
		if(op == SCALE){
			bmap = getBitmapByScale(srcBmap, dstWidth, dstHeight);
		}else if(op == FILL){
			bmap = getBitmapByFill(srcBmap, dstWidth, dstHeight);
		}
		return bmap;
	}
	
	/**
	 * A source already at the page size is returned unchanged. Otherwise the result is dstWidth x
	 * 2*mPageWidth in RGB_565: the cover is stretched into the top mPageWidth rows and a
	 * half-alpha upside-down copy fills the rows below. Example: mPageWidth 200 gives a 200x400
	 * bitmap with the reflection in rows 200-399. The source is recycled afterwards.
	 */
	private Bitmap getBitmapByFill(Bitmap srcBmap, int dstWidth, int dstHeight){
		int iconWidth = srcBmap.getWidth();
        int iconHeight = srcBmap.getHeight();

		if (iconWidth != dstWidth || iconHeight != dstHeight) {

				Bitmap thumb = mBmapBufferList.get();
				if (thumb == null) {
					Bitmap.Config config = srcBmap.getConfig();
					if (config != null) {
						thumb = Bitmap.createBitmap(dstWidth, mPageWidth * 2, Bitmap.Config.RGB_565);
					} else {
						thumb = Bitmap.createBitmap(dstWidth, mPageWidth * 2, Bitmap.Config.RGB_565);
					}
				}
				
				Canvas canvas = new Canvas(thumb);
				// A pooled bitmap still holds an old cover, so it is cleared to black first.
				canvas.drawColor(Color.BLACK);
				Paint coverPaint = new Paint();

				final float artwidth;
				final float artheight;
				
				final int mywidth = dstWidth;
				final int myheight = mPageWidth;
				
				artwidth = (float) srcBmap.getWidth();
				artheight = (float) srcBmap.getHeight();
				final float widthScale = (float) mywidth / artwidth;
				final float heightScale = (float) myheight / artheight;

				// draw the cover in the upper half
				canvas.save();
				canvas.drawBitmap(srcBmap,
						new Rect(0, 0, srcBmap.getWidth(), srcBmap.getHeight()), 
						new Rect(0, 0, mywidth, myheight), coverPaint);
				canvas.restore();

				// draw a half transparent mirrored reflection in the lower half
				coverPaint.setAlpha(128);
				canvas.translate(0, mPageWidth * 2);
				// After translating to the bottom and flipping y, the destination rows
				// 0..mPageWidth land upside down in the lower half.
				canvas.scale(1.0f, -1.0f);
				
				canvas.drawBitmap(srcBmap,
						new Rect(0, 0, srcBmap.getWidth(), srcBmap.getHeight()), 
						new Rect(0, 0, mywidth, myheight), coverPaint);
				canvas.translate(0, -mPageWidth * 2);

				if (srcBmap != null && srcBmap != thumb && !srcBmap.isRecycled()) {
					srcBmap.recycle();
					srcBmap = null;
				}
				srcBmap = thumb;
		}
		
		return srcBmap;
	}
	
	 /**
	  * Fits the source inside the target while keeping its aspect ratio, and returns the source
	  * when it already fits. Example: 400x300 into 200x200 gives ratio 1.33 and 200x150. The
	  * source is recycled when a new bitmap is made.
	  */
	 private Bitmap getBitmapByScale(Bitmap srcbmap, int dstWidth, int dstHeight) {
		 	int width = dstWidth;
			int height = dstHeight;
			BitmapDrawable icon = new BitmapDrawable(srcbmap);

			int iconWidth = icon.getIntrinsicWidth();
	        int iconHeight = icon.getIntrinsicHeight();
	        
	        if (width <= 0 || height <= 0 || (width >= iconWidth && height >= iconHeight)) {
	        	return srcbmap;
	        }

	        float ratio = (float)iconWidth / iconHeight;
	        
	        if (iconWidth > iconHeight) {
	            height = (int)(width / ratio);
	        } else if (iconHeight > iconWidth) {
	            width = (int)(height * ratio);
	        }

	        Bitmap.Config c = (icon.getOpacity() != PixelFormat.OPAQUE) ?
	            Bitmap.Config.RGB_565 : Bitmap.Config.RGB_565;
	        Bitmap bitmap = Bitmap.createBitmap(width, height, c);
	        Canvas canvas = new Canvas(bitmap);
	        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
	        icon.setBounds(0, 0, width, height);
	        icon.draw(canvas);
	        
			if(srcbmap != null && srcbmap != bitmap && !srcbmap.isRecycled()){
				srcbmap.recycle();
				srcbmap = null;
			}

	        icon = null;
	        return bitmap;	    
	    }

	/**
	 * Runs in two modes on one instance: following a Scroller fling, or dragging the mid page back
	 * in moveCount equal steps (dragBack). resetPro must be called before each start because
	 * createMoveSpan can lower moveCount.
	 */
	private class FlingRunnable implements Runnable{
		public boolean dragBack = false;
		public int moveSpan = 0;
		public int moveSpanMerge = 0;
		public int moveCount = 10;
		public boolean lastNeedMerge = false;
		public int index = 0;
		public boolean fromStart = false;
		public int mPaddingLeft = 3;
		public int mPaddingRight = 3;
		private Scroller mScroller;
		
		private int mLastFlingX;
		public FlingRunnable(){
			mScroller = new Scroller(mContext);
		}
		
		/**
		 * The fling range is 0..Integer.MAX_VALUE, so a negative velocity starts at the top to
		 * have room to count down.
		 */
		public void start(int initialVelocity){
			mLastFlingX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
			mScroller.fling(mLastFlingX, 0, initialVelocity, 0,
                    0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
			mTouchMode = TOUCH_MODE_FLING;
			post(this);
		}
		
		public void resetPro(){
			index = 0;
			moveCount = 10;
			lastNeedMerge = false;
			moveSpanMerge = 0;
			fromStart = false;
			dragBack = false;
			moveSpan = 0;
		}
		
		public void startFling(){
			mTouchMode = TOUCH_MODE_FLING;
			post(this);
		}
		
		private void endFling(){
			mTouchMode = TOUCH_MODE_REST;
		}
		
		/**
		 * Converts the mid page's offset into raw scroll units by dividing by its factor, because
		 * trackMotionScroll multiplies increments by factors again. Example: left edge 30 px right
		 * of centre with toLeft factor 2.82 gives -(int)10.6 = -10. The steps undershoot by the
		 * truncation, and makePageLayoutConsistent snaps the rest.
		 */
		public boolean startPageAnimation(){
			Page midPage = null;
			boolean retValue = false;
			for(int i = 0; i < mPageList.size(); i++){
				Page p = mPageList.get(i);
				if(p.type == MID){
					midPage = p;
					break;
				}
			}
			if(midPage != null){
				int toMidSpan = midPage.layout.left - mPageInfoList[mMidPoint].getLeft();
			
				if(toMidSpan != 0){
					int midMoveSpan;
					if(toMidSpan < 0){
						midMoveSpan = (int)(-toMidSpan / midPage.velFactorToRight);
					}else{
						midMoveSpan = -(int)(toMidSpan / midPage.velFactorToLeft);
					}
					createMoveSpan(midMoveSpan);
					dragBack = true;
					post(this);
					retValue = true;
				}
			}
			return retValue;
		}
		
		/**
		 * Example: span 25 with moveCount 10 gives steps of 2 and a last step of 7, and 9*2 + 7 =
		 * 25; -25 gives -2 and -7. A span of at most 10 moves 1 px per step in that many steps. A
		 * span of 0 leaves moveCount 0, so the drag back goes straight to snapping.
		 */
		private void createMoveSpan(int span){
			int absSpan = Math.abs(span);
			if(span > 0){
				if(absSpan > moveCount){
					moveSpan = absSpan / moveCount;
					if(absSpan % moveCount > 0){
						lastNeedMerge = true;
						moveSpanMerge = moveSpan + (absSpan) % moveCount;
					}
				}else{
					moveSpan = 1;
					moveCount = absSpan;
				}
			}else{
				if(absSpan > moveCount){
					moveSpan = -absSpan / moveCount;
					if(absSpan % moveCount > 0){
						lastNeedMerge = true;
						moveSpanMerge = moveSpan - (absSpan) % moveCount;
					}
				}else{
					moveSpan = -1;
					moveCount = absSpan;
				}
			}
		}
		
		/**
		 * Runs one step per posted frame and uses the merged step last. trackMotionScroll may
		 * ignore a step at either end of the data. Once the steps are done the layout is snapped,
		 * the observer is told, and the mode returns to REST.
		 */
		private void doUpdateWhenDragBack(){
			if(index < moveCount){
				if(index == moveCount - 1 && lastNeedMerge){
					moveSpan = moveSpanMerge;
				}
		    	trackMotionScroll(moveSpan, moveSpan);
				index ++;
				if(index == moveCount){
					invalidate();
				}
				post(this);
			}else{
				// now do the column page layout adjust
				makePageLayoutConsistent();
				
				notifyMidPageChange();
				mTouchMode = TOUCH_MODE_REST;
				dragBack = false;
			}
		}
		
		/**
		 * Same slot-based angle, depth and type rules as createPageByIndex, applied to an existing
		 * page.
		 */
		private void updateMatrixAndDepth(Page p, int i){
			p.depth = mPageInfoList[i].depth;
			if(i < mMidPoint){
				p.canvasMatrix = getImageMatrix(
						mPageInfoList[i].w, 
						mPageInfoList[i].h / 2, -mRotateAngle, 
						mPageInfoList[i].depth);
				p.currentRotateAngle = -mRotateAngle;
				p.type = LEFT;
			}else if(i > mMidPoint){
				p.canvasMatrix = getImageMatrix(
						0, 
						mPageInfoList[i].h / 2, mRotateAngle, 
						mPageInfoList[i].depth);
				p.currentRotateAngle = mRotateAngle;
				p.type = RIGHT;
			}else{
				// mid angle is zero
				p.canvasMatrix = new Matrix();
				p.currentRotateAngle = 0;
				p.type = MID;
			}
		}
		
		/**
		 * Snaps each unmatched page to the slot ahead in the direction of the last step:
		 * rightIndex when moving right, leftIndex when moving left. Matched pages keep their place
		 * and only get fresh matrices. The pile at the trailing end is then cut to one page, and
		 * removing from the front advances the first position.
		 */
		private void adjustPageLayoutToNearestPlace(){
			// snap each page layout to its nearest place
			for(int i = 0; i < mPageList.size(); i++){
				Page p = mPageList.get(i);
				
				PagePlace pp;
				if(moveSpan < 0){
					pp = findPagePlaceWhenScrollToLeft(p);
				}else{
					pp = findPagePlaceWhenScrollToRight(p);
				}
				if(!pp.match){
					if(moveSpan > 0){
						p.layout.left = mPageInfoList[pp.rightIndex].getLeft();
						p.layout.right = mPageInfoList[pp.rightIndex].getRight();
						updateMatrixAndDepth(p, pp.rightIndex);
					}else{
						p.layout.left = mPageInfoList[pp.leftIndex].getLeft();
						p.layout.right = mPageInfoList[pp.leftIndex].getRight();
						updateMatrixAndDepth(p, pp.leftIndex);
					}
				}else{
					updateMatrixAndDepth(p, pp.rightIndex);
				}
			}
			
			if(moveSpan > 0){
				// keep only one page at the last place
				int lastPageCount = 0;
				for(int i = mPageList.size() - 1; i >= 0; i --){
					Page p = mPageList.get(i);
					if(p.layout.left == mPageInfoList[mMaxCount - 1].getLeft()){
						lastPageCount ++;
					}
				}
				lastPageCount --;
				for(int i = 0; i < lastPageCount; i ++ ){
					mPageList.remove(mPageList.size() - 1);
				}
			}else{
				// calculate things -- is this item exceeded the screen ??
				int firstPageCount = 0;
				for(int i = 0; i < mPageList.size(); i++){
					Page p = mPageList.get(i);
					if(p.layout.left == mPageInfoList[0].getLeft()){
						firstPageCount ++;
					}
				}		
				firstPageCount --;
				for(int i = 0; i< firstPageCount; i++ ){
					mPageList.remove(0);
				}
				
				if(firstPageCount > 0){
					changeFirstPosition(getFirstPosition() + firstPageCount);
				}
			}
		}
		
		/**
		 * After snapping, the end-of-data check for the direction runs, then types and angles are
		 * recomputed. No bitmaps are fetched here.
		 */
		private void makePageLayoutConsistent(){
			adjustPageLayoutToNearestPlace();
			if(moveSpan < 0){
				ensureLastPageNotExceedMidWhenScrollToLeft();
			}else{
				ensureLastPageNotExceedMidWhenScrollToRight();
			}
			setPageType();
			for(int i = 0; i < mPageList.size(); i ++){
				Page p = mPageList.get(i);
				calculatePageAngleAndDepth(p);
			}
			invalidate();
		}
		
		/**
		 * Stops when the mode changed (a touch catches the fling) or the adapter is empty. Each
		 * frame's movement is capped at the view width minus the paddings minus 1, for example 793
		 * px on an 800 px view. When the scroller finishes, a drag back starts if the mid page is
		 * off-centre; otherwise the fling ends.
		 */
		public void run(){
			if(mTouchMode != TOUCH_MODE_FLING){
				return ;
			}
			
			if(mItemCount == 0){
				endFling();
				return ;
			}
				
			if(dragBack){
				doUpdateWhenDragBack();
			}else{
			    final Scroller scroller = mScroller;
			    boolean more = scroller.computeScrollOffset();
			    int x = scroller.getCurrX();
			    int delta = mLastFlingX - x;
			    if(delta > 0){
			    	delta = Math.min(getWidth() - mPaddingRight - mPaddingLeft - 1, delta);
			    }else{
			    	delta = Math.max(-(getWidth() - mPaddingRight - mPaddingLeft - 1), delta);
			    }
				trackMotionScroll(delta, delta);
				
			    if(more){
					mLastFlingX = x;
					post(this);
	       		}else{
					if(!startPageAnimation()){
						endFling();
					}
			    }	
			}
		}
	}
	
	/**
	 * Second half of the flip. Position -1 reveals the custom view, turning 90 to 0; any other
	 * position reveals the picture, turning 90 to 180. reverse=false brings the depth from 310
	 * back to 0 while decelerating.
	 */
	private final class SwapViews implements Runnable {
        private final int mPosition;

        public SwapViews(int position) {
            mPosition = position;
        }

        public void run() {
            // second half of the flip, rotating from 90 degrees
            
            final float centerX = mContainer.getWidth() / 2.0f;
            final float centerY = mContainer.getHeight() / 2.0f;
            Rotate3dAnimation rotation;

            if (mPosition > -1) {
                mCustomView.setVisibility(View.INVISIBLE);
                mMidPictureView.setVisibility(View.VISIBLE);
                rotation = new Rotate3dAnimation(90, 180, centerX, centerY, 310.0f, false);
            } else {
                mMidPictureView.setVisibility(View.INVISIBLE);
                mCustomView.setVisibility(View.VISIBLE);
                rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
            }

            rotation.setDuration(500);
            rotation.setInterpolator(new DecelerateInterpolator());
            rotation.setAnimationListener(new ChangeImageViewMatrix());
            mContainer.startAnimation(rotation);
        }
    }

    private final class ChangeImageViewMatrix implements Animation.AnimationListener {
    	public void onAnimationStart(Animation animation) {
        }

        /**
         * The picture is reset to unmirrored because the view is drawn untransformed after the
         * animation ends. The end message goes through mH so the flag clears after this callback
         * returns.
         */
        public void onAnimationEnd(Animation animation) {
        	if(mMidPictureView.getVisibility() == View.VISIBLE){
        		setMidPictureMatrix(0);
        	}
        	Message msg = mH.obtainMessage(END_TRANSITION_ANIM);
        	mH.sendMessageDelayed(msg, 0);
        }
        public void onAnimationRepeat(Animation animation) {
        }
    }
    
    private final class DisplayNextView implements Animation.AnimationListener {
        private final int mPosition;
        private DisplayNextView(int position) {
            mPosition = position;
        }

        public void onAnimationStart(Animation animation) {
        }

        /**
         * Posting to the container runs the swap after the current animation callback has
         * returned.
         */
        public void onAnimationEnd(Animation animation) {
        	mContainer.post(new SwapViews(mPosition));
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructed the view. It clears the animation flag and reports whether the custom view is
     * now the visible face.
     */
    private Handler mH = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case END_TRANSITION_ANIM:
				mTransitionAnimating = false;
				if(mContainer != null && mCustomView != null && mMidPageAnimationEndListener != null){
					mMidPageAnimationEndListener.onEnd(mCustomView.getVisibility() ==
						View.VISIBLE);
				}
			}
		}
	};
	
    /**
     * An animation that rotates the view on the Y axis between two specified angles.
     * This animation also adds a translation on the Z axis (depth) to improve the effect.
     */
    private class Rotate3dAnimation extends Animation {
        private final float mFromDegrees;
        private final float mToDegrees;
        private final float mCenterX;
        private final float mCenterY;
        private final float mDepthZ;
        private final boolean mReverse;
        /**
         * Created in initialize, which the framework calls before applyTransformation.
         */
        private Camera mCamera;

        /**
         * Creates a new 3D rotation on the Y axis. The rotation is defined by its
         * start angle and its end angle. Both angles are in degrees. The rotation
         * is performed around a center point on the 2D space, definied by a pair 
         * of X and Y coordinates, called centerX and centerY. When the animation
         * starts, a translation on the Z axis (depth) is performed. The length 
         * of the translation can be specified, as well as whether the translation 
         * should be reversed in time.
         *
         * @param fromDegrees the start angle of the 3D rotation
         * @param toDegrees the end angle of the 3D rotation
         * @param centerX the X center of the 3D rotation
         * @param centerY the Y center of the 3D rotation
         * @param reverse true if the translation should be reversed, false otherwise
         */
        public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
                float depthZ, boolean reverse) {
            mFromDegrees = fromDegrees;
            mToDegrees = toDegrees;
            
            mCenterX = centerX;
            mCenterY = centerY;
            mDepthZ = depthZ;
            mReverse = reverse;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            mCamera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final float fromDegrees = mFromDegrees;
            float degrees = fromDegrees + ((mToDegrees - fromDegrees) * interpolatedTime);

            final float centerX = mCenterX;
            final float centerY = mCenterY;
            final Camera camera = mCamera;
            final Matrix matrix = t.getMatrix();

            camera.save();
            if (mReverse) {
                camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
            } else {
                camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
            }
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();

            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }

	/**
	 * Set by setAdapter and setSelection and cleared by onLayout after it rebuilds the pages.
	 */
	private boolean mForceRelayout = false;
}
