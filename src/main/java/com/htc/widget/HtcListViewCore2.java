package com.htc.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListAdapter;

import com.android.internal.R;
import com.google.android.collect.Lists;
import com.htc.htcjavaflag.HtcBuildFlag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends HtcAbsListView2 and reads and writes its fields directly, such as mFirstPosition,
 * mItemCount, mSelectedPosition, mLayoutMode, mListPadding and mRecycler. Every method that adds
 * or drops a child at the leading end updates mFirstPosition, so that child index i always maps to
 * adapter position mFirstPosition + i.
 */
public class HtcListViewCore2 extends HtcAbsListView2 {
    /**
     * The choice modes are compared as the literals 0, 1 and 2 in setupChild, performItemClick,
     * setItemChecked and the check-state getters, so these values must not change.
     */
    public static final int CHOICE_MODE_MULTIPLE = 2;
    public static final int CHOICE_MODE_NONE = 0;
    public static final int CHOICE_MODE_SINGLE = 1;

    /**
     * Upper bound, in pixels, on the per-step bounce translation computed in onTouchEvent. A 500
     * px drag gives 500 / 10 = 50, which is clipped to 36. It is not final, so it is read at each
     * move.
     */
    private static int MAX_DIFF = 36;
    /**
     * getMaxScrollAmount multiplies the list's extent on the scroll axis by this factor and
     * truncates. A list 900 px tall allows at most 297 px per arrow scroll.
     */
    private static final float MAX_SCROLL_FACTOR = 0.33f;
    /**
     * The finger must move more than 15 px past mStart before the edge bounce starts translating
     * children. Shorter drags only refresh the bounce tracking.
     */
    private static final int MIN_DIFF = 15;
    /**
     * Lower bound for getArrowScrollPreviewLength. Even with no fading edge, an arrow scroll
     * leaves 2 px of the next item showing.
     */
    private static final int MIN_SCROLL_PREVIEW_PIXELS = 2;
    /**
     * Divides the finger travel to get the bounce translation, so the items move a tenth as far as
     * the finger: 200 px of drag gives 20 px.
     */
    private static final int NONSENSITIVE_FACTOR = 10;
    /**
     * Stands for "no position". The code mostly tests the literal -1 directly, for example for
     * mSelectedPosition and for the result of lookForSelectablePosition.
     */
    static final int NO_POSITION = -1;
    /**
     * Compared with the fast scroller's state. While they match, dispatchTouchEvent cancels press
     * animations and blocks the bounce.
     */
    static final int STATE_DRAGGING = 3;
    private boolean mAreAllItemsSelectable;
    /**
     * One instance is reused by arrowScrollFocused, which returns it populated or returns null.
     * Its values stay valid only until the next arrow scroll.
     */
    private ArrowScrollFocusResult mArrowScrollFocusResult;
    /**
     * Only read by layoutChildren's default branch. With no children, vertical style, top stacking
     * and more than one item, the list is filled upward from the last item instead of down from
     * the top.
     */
    private boolean mBottomFirst;
    /**
     * Holds the animation that moves children back from a bounce, so that doAnimFinalize and
     * onDetachedFromWindow can drop its listeners and release it.
     */
    private AnimatorSet mBoucingAnimatorSet;
    /**
     * Created lazily by performItemClick and reused for every deferred click. onDetachedFromWindow
     * and onWindowFocusChanged remove it from the message queue.
     */
    HtcListViewCore2.CheckForItemReleased mCheckForItemReleased;
    /**
     * Delay in milliseconds between ACTION_DOWN on an item and the posted CheckForPressAnimation.
     * A release that comes before it plays the combined press-and-release animation instead.
     */
    private long mCheckForPressAnimationDelay;
    /**
     * Maps adapter position to checked state. It stays null until setChoiceMode is given a
     * non-zero mode, and onRestoreInstanceState may replace it.
     */
    private SparseBooleanArray mCheckStates;
    private int mChoiceMode;
    boolean mClickAnimationEnabled;
    private boolean mClipDivider;
    /**
     * Latest x coordinate during a bounce-tracking move. On release it also tells which side the
     * children were translated on.
     */
    private float mCurrent;
    /**
     * Drawn between children by dispatchDraw. Its thickness comes from mDividerHeight in vertical
     * style and mDividerWidth in horizontal style.
     */
    Drawable mDivider;
    int mDividerHeight;
    int mDividerWidth;
    /**
     * Only read through isEndRound. No code in this class sets it after construction.
     */
    protected boolean mDrawEndRound;
    boolean mFakeSelectorOn;
    private boolean mFooterDividersEnabled;
    /**
     * FixedViewInfo records for footers, in insertion order. setAdapter passes this same list into
     * the wrapping adapter.
     */
    private ArrayList<FixedViewInfo> mFooterViewInfos;
    View mFooterViewWithoutDivider;
    private boolean mHeaderDividersEnabled;
    /**
     * FixedViewInfo records for headers. They must be added before setAdapter, because
     * addHeaderView throws once an adapter is set.
     */
    private ArrayList<FixedViewInfo> mHeaderViewInfos = Lists.newArrayList();
    /**
     * True while some children carry a bounce translationX. doAnimFinalize clears it after
     * resetting every child's translation.
     */
    private boolean mInBouncing;
    private boolean mItemsCanFocus;
    /**
     * Last visible position seen after a DPAD_DOWN move. When it changes, commonKey forces another
     * layout pass.
     */
    private int mLastPosition;
    /**
     * Captures the selector present at construction. getListSelector hands out new drawables built
     * from its constant state rather than this instance.
     */
    final Drawable mListSelector;
    PropertyValuesHolder mPVHScaleX;
    PropertyValuesHolder mPVHScaleY;
    /**
     * Created on the first ACTION_DOWN that qualifies, then reused. Each touch only swaps the view
     * it will animate.
     */
    private HtcListViewCore2.CheckForPressAnimation mPendingCheckForPressAnimation;
    private float mPre;
    /**
     * Press animator kept for each view, so releaseItem can end a running press before its release
     * plays. Cleared together with mPressedViews.
     */
    Map<View, ObjectAnimator> mPressAnimators;
    /**
     * Views whose press animation has started and not yet been reversed. releaseItem and
     * cancelPressAnimation walk this list.
     */
    ArrayList<View> mPressedViews;
    /**
     * While true, the bounce logic in onInterceptTouchEvent and onTouchEvent is skipped.
     * Fast-scroller dragging sets it; dispatchTouchEvent clears it again when over-scroll
     * animation is enabled.
     */
    boolean mPreventOverScroll;
    /**
     * The release-only animation runs this long. The combined press-and-release animation runs 100
     * ms longer, so 160 ms in total.
     */
    private int mReleaseAnimationDuration;
    boolean mRoundedCornerGetView;
    /**
     * True from ACTION_DOWN until an event reports an x that differs from mStart.
     */
    private boolean mSame;
    /**
     * Alternate drawable that drawDivider paints when shouldDrawSeperatorDivider returns false.
     * The first setDivider call fills it in if it is still null.
     */
    Drawable mSeperatorDiver;
    protected boolean mSpeedUp;
    /**
     * x coordinate where bounce tracking started. It is reset to the current x whenever the list
     * is not at the edge being dragged toward, and set to -200 after a release with no bounce.
     */
    private float mStart;
    /**
     * Shared scratch rectangle. Focus, distance, divider and drawing code all overwrite it, so no
     * value in it survives from one call to the next.
     */
    private final Rect mTempRect;
    Context mThisContext;
    /**
     * View that received the last qualifying ACTION_DOWN. releaseItem plays the combined animation
     * only when the released view is this same view.
     */
    private View mPressedView;
    private boolean mTransparentWrap;
    boolean mUseDivider;
    private boolean mWrappingHeader;
    
    /**
     * Runnable that performs an item click only once the clicked view's scale is back to 1, so the
     * click never fires while the release animation is still running.
     */
    private class CheckForItemReleased implements Runnable {
        long mId;
        int mPosition;
        View mView;

        public void run() {
        	// Wait until the release animation has ended.
            if(mView.getScaleX() != 1.0f || mView.getScaleY() != 1.0f) {
            	// Reposting through the list's handler polls again on a later message loop pass,
            	// and keeps doing so until both scales read exactly 1.0.
            	HtcListViewCore2.this.post(this);
            }
            else {
            	if (HtcListViewCore2.this.mDataChanged) {
	        		// The data changed meanwhile, so the original click is dropped.
	        		if(HtcBuildFlag.Htc_DEBUG_flag || Log.isLoggable("itemclick", Log.DEBUG)) {
	        			Log.d("HtcListViewCore2", "Since data is changed, we should cancel the click.");
	        		}
	            } 
	            else {
		            ListAdapter adapter = HtcListViewCore2.this.mAdapter;
		            int position = mPosition;
		            // Make sure the adapter is still usable before performing the click.
		            if (adapter == null || HtcListViewCore2.this.mItemCount <= 0 
		            		|| position >= adapter.getCount() || !HtcListViewCore2.this.sameWindowForPerformClick()) {
		            	if(HtcBuildFlag.Htc_DEBUG_flag || Log.isLoggable("itemclick", Log.DEBUG)) {
		            		Log.d("HtcListViewCore2", "Something bad happened, we should cancel the click. , "+"adapter="+adapter
		            			+" , mItemCount="+HtcListViewCore2.this.mItemCount+" , mPosition="+position
		            			+" , adapter.getCount="+(adapter!=null?adapter.getCount():-1)
		            			+" , mView="+mView+" , sameWindow="+HtcListViewCore2.this.sameWindowForPerformClick());
		            	}
		            }
		            // Get the child to determine whether it still exists.
		            else if (HtcListViewCore2.this.getChildAt(position - HtcListViewCore2.this.mFirstPosition) != null) {
		                // Calls the base class directly, skipping this class's performItemClick.
		                // Check states were already toggled when the click was first deferred, and
		                // the scale test would only defer again.
		                HtcListViewCore2.super.performItemClick(mView, position, mId);
		            }
	            }
            }
        }

        /**
         * Overwrites the stored view, position and id before posting. If a click is still pending,
         * every queued run of this object uses the newest values.
         */
        public void start(View v, int p, long i) {
            mView = v;
            mPosition = p;
            mId = i;
            HtcListViewCore2.this.post(this);
        }
    }

    /**
     * Starts the scale-down press animation on one view, after the delay that onTouchEvent posts
     * it with.
     */
    final class CheckForPressAnimation implements Runnable {
        View mAnimatedView;

        /**
         * Animates only while still in touch mode and while mTouchMode is one of the four listed
         * values. In any other mode the post is ignored.
         */
        public void run() {
            if ((mAnimatedView != null) && (isInTouchMode())
                    && ((mTouchMode == 1)
                    || (mTouchMode == 0)
                    || (mTouchMode == -1)
                    || (mTouchMode == 2))) {
                // Recording the view lets releaseItem play its release, and lets
                // cancelPressAnimation force its scale back to 1.
                mPressedViews.add(mAnimatedView);
                ObjectAnimator oa = get2DPressAnimation(mAnimatedView);
                // Only the first animator per view is stored. A later press on the same view still
                // starts, but releaseItem ends only the stored one.
                if (!mPressAnimators.containsKey(mAnimatedView)) {
                    mPressAnimators.put(mAnimatedView, oa);
                }
                oa.start();
            }
        }

        public void setAnimatedView(View v) {
            mAnimatedView = v;
        }
    }

    /**
     * Delegates to the attribute constructor with no attributes.
     */
    public HtcListViewCore2(Context context){
        this(context, null);
    }
    
    /**
     * Uses the platform list view style as the default style attribute.
     */
    public HtcListViewCore2(Context context, AttributeSet attrs){
        this(context, attrs, android.R.attr.listViewStyle);
    }
    
    /**
     * Sets the defaults that the layout, animation and touch code expect, then applies the
     * ListView styled attributes.
     */
    public HtcListViewCore2(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        this.mFooterViewInfos = Lists.newArrayList();
        this.mAreAllItemsSelectable = true;
        this.mItemsCanFocus = false;
        this.mChoiceMode = 0;
        this.mTempRect = new Rect();
        this.mSpeedUp = false;
        this.mArrowScrollFocusResult = new ArrowScrollFocusResult();
        this.mTransparentWrap = false;
        this.mDrawEndRound = false;
        this.mSame = false;
        this.mInBouncing = false;
        this.mClickAnimationEnabled = false;
        this.mPreventOverScroll = false;

        // press / release animation state
        this.mPressedViews = new ArrayList<View>();
        // The press animation fields start empty. Their views and animators are added in
        // CheckForPressAnimation and removed in releaseItem or cancelPressAnimation.
        this.mPressAnimators = new HashMap<View, ObjectAnimator>();
        this.mPVHScaleX = PropertyValuesHolder.ofFloat("scaleX", new float[] { 1, 0.9f });
        this.mPVHScaleY = PropertyValuesHolder.ofFloat("scaleY", new float[] { 1, 0.9f });
        this.mPressedView = null;
        this.mReleaseAnimationDuration = 60;
        this.mCheckForPressAnimationDelay = 100;

        this.mBottomFirst = false;
        this.mFakeSelectorOn = true;
        this.mUseDivider = false;
        this.mRoundedCornerGetView = true;
        this.mLastPosition = -1;
        this.mWrappingHeader = true;

        this.mThisContext = context;
        // Taken before any selector replacement, so getListSelector keeps returning copies of the
        // selector the theme supplied.
        this.mListSelector = getSelector();

        // Reads the standard ListView attributes, so list attributes from layout XML also
        // configure this view.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ListView, defStyle, 0);
        CharSequence[] entries = a
                .getTextArray(R.styleable.ListView_entries);

        // Any entries attribute becomes a simple text adapter. Because this calls setAdapter,
        // addHeaderView throws later, including from onFinishInflate when the XML declares child
        // views.
        if (entries != null)
            setAdapter(new ArrayAdapter(this.mThisContext,
                    android.R.layout.simple_list_item_1, entries));

        Drawable divider = a.getDrawable(R.styleable.ListView_divider);
        // setDivider runs before the height attribute is read, so an explicit height replaces the
        // drawable's intrinsic size.
        if (divider != null)
            setDivider(divider);

        // A height of 0 means the attribute was absent, and the thickness set by setDivider stays.
        int i = a.getDimensionPixelSize(R.styleable.ListView_dividerHeight, 0);
        if (i != 0)
            setDividerHeight(i);
        this.mHeaderDividersEnabled = a.getBoolean(
                R.styleable.ListView_headerDividersEnabled, true);
        this.mFooterDividersEnabled = a.getBoolean(
                R.styleable.ListView_footerDividersEnabled, true);

        a.recycle();
        
        // Use a generated ColorDrawable as selector while click animation is on.
        if(mClickAnimationEnabled) {
        	setSelector(new ColorDrawable(0));
        }
    }
    
    /**
     * Builds the item one position before theView and places it so that its trailing edge sits one
     * divider before theView's leading edge. flowDown false makes setupChild treat the coordinate
     * as the trailing edge and insert the child at index 0.
     */
    private View addViewAbove(View theView, int position){
        int i = position - 1;
        View view = obtainView(i);

        int j;
        int k;
        if(isHorizontalStyle()) {
        	  j = theView.getLeft() - this.mDividerWidth;
        	  k = this.mListPadding.top;
        }
        else {
    	  j = theView.getTop() - this.mDividerHeight;
    	  k = this.mListPadding.left;
        }
        setupChild(view, i, j, false, k, false, false);
        return view;
    }
    
    /**
     * Builds the item one position after theView and appends it, starting one divider past
     * theView's trailing edge. The cross-axis offset is the list padding on the other axis.
     */
    private View addViewBelow(View theView, int position){
        int i = position + 1;
        View view = obtainView(i);

        int j;
        int k;
        if(isHorizontalStyle()){
            j = theView.getRight() + this.mDividerWidth;
            k = this.mListPadding.top;
        }
        else{
            j = theView.getBottom() + this.mDividerHeight;
            k = this.mListPadding.left;
        }
        setupChild(view, i, j, true, k, false, false);
        return view;
    }
    
    /**
     * Shifts every child along the scroll axis so that no gap is left at the anchored end. With
     * top stacking the first child is pulled back to the leading edge; with bottom stacking the
     * last child is pushed to the trailing edge.
     */
    private void adjustViewsUpOrDown() {
    	int i;
    	int childCount = getChildCount();
    	if (childCount > 0) {
    		if (!mStackFromBottom) {
    			if(isHorizontalStyle()) {
    				i = getChildAt(0).getLeft() - mListPadding.left - getLeftBoundary() - super.getLeftBorderWidth();
    				// One divider is allowed before the first child when earlier items exist,
    				// because a divider belongs between it and the item before.
    				if(mFirstPosition != 0) i-= mDividerWidth;
    			}
    			else {
    				// Gap between the first child and the leading edge, after padding, boundary
    				// and border. Example: top 30, padding 10, boundary and border 0, first
    				// position 3, divider 2 gives 30 - 10 - 2 = 18, so all children move up 18 px.
    				i = getChildAt(0).getTop() - mListPadding.top - getTopBoundary() - super.getTopBorderHeight();
    				if(mFirstPosition != 0) i-= mDividerHeight;
    			}

			    // A negative gap means the first child already overlaps the edge. The adjustment
			    // only closes gaps and never pushes children forward.
			    if (i < 0) {
			        i = 0;
			    }
    		}else{
    			if(isHorizontalStyle()){
                    i = getChildAt(childCount - 1).getRight() - (getWidth() - mListPadding.right - getRightBoundary() - super.getRightBorderWidth());
                    if(childCount + mFirstPosition < mItemCount) i+= mDividerWidth;
    			}
			    else{
			        // For bottom stacking the gap is measured from the last child's trailing edge
			        // to the usable end. A last child that ends short gives a negative value,
			        // which moves children toward the end.
			        i = getChildAt(childCount - 1).getBottom() - (getHeight() - mListPadding.bottom - getBottomBoundary() - super.getBottomBorderHeight());
                    if(childCount + mFirstPosition < mItemCount) i+= mDividerHeight;
			    }
			
			    // A positive value means the last child already reaches past the end, so the
			    // children are not pulled back.
			    if (i > 0) {
			        i = 0;
			    }
    		}
    		if (i != 0){
    		    if(!isHorizontalStyle())
    		        offsetChildrenTopAndBottom(-i);
    		    else
    		        offsetChildrenLeftAndRight(-i);
    		}
	    }
    }

    /**
     * Computes how far an arrow key move must scroll, so that the target child plus a preview
     * strip of its neighbour becomes visible. Returns 0 when no scroll is needed, and never more
     * than getMaxScrollAmount.
     */
    private int amountToScroll(int direction, int nextSelectedPosition) {
    	int amountToScroll, index;
    	
    	int listBottom;
    	int listTop;
    	int listRight;
    	int listLeft;
    	int numChildren = getChildCount();
    	// The horizontal branch handles FOCUS_LEFT only in horizontal style, but takes FOCUS_RIGHT
    	// in either style. Vertical directions fall through to the second branch.
    	if((isHorizontalStyle() && direction == View.FOCUS_LEFT) || direction == View.FOCUS_RIGHT) {
    		listRight = getWidth() - mListPadding.right;
    		listLeft = mListPadding.left;
    		if (direction == View.FOCUS_RIGHT) {
    			// -1 means lookForSelectablePositionOnScreen found nothing. The list then scrolls
    			// toward the last child shown.
    			if (nextSelectedPosition != -1) {
	    			index = nextSelectedPosition - mFirstPosition;
	    		}
	    		else {
	    			index = numChildren - 1;
	    		}

                int positionInChildren = mFirstPosition + index;
                View target = getChildAt(index);
                
                // An item that is not the last adapter item needs a preview strip after it, so the
                // usable end is pulled in. The last item needs no scroll once it fits.
                if(positionInChildren < mItemCount - 1) {
                    listRight -= getArrowScrollPreviewLength();
                }
                else if(target.getRight() <= listRight) {
                    return 0;
                }
                
                // When a target exists and the span from its leading edge to the usable end
                // already reaches the max scroll amount, the move selects it without scrolling.
                if((nextSelectedPosition != -1) && (listRight - target.getLeft() >= getMaxScrollAmount())){
                	return 0;
                }
                
                // A target that ends exactly on the usable end scrolls by just the preview length,
                // so the next item starts to show.
                if (target.getRight() == listRight) {
                    amountToScroll = getArrowScrollPreviewLength();
                }
                else{
                    amountToScroll = target.getRight() - listRight;
                }
                // Once the last adapter item is attached, the scroll is capped so that the last
                // child's trailing edge does not move inside the padded end.
                if(mFirstPosition + numChildren == mItemCount) amountToScroll = Math.min(amountToScroll, getChildAt(numChildren -1).getRight() - listRight);
    		}
    		else {
    			// Leftward mirror of the rightward case. The preview strip is reserved at the
    			// start unless the target is position 0.
    			if (nextSelectedPosition != -1) {
                    index = nextSelectedPosition - mFirstPosition;
	    		}
	    		else {
	    			index = 0;
	    		}
    			int positionInChildren = mFirstPosition + index;
                View target = getChildAt(index);
                
                if(positionInChildren > 0) {
                    listLeft += getArrowScrollPreviewLength();
                }
                else if(target.getLeft() >= listLeft) {
                    return 0;
                }
                
                if((nextSelectedPosition != -1) && 
                (target.getRight() - listLeft >= getMaxScrollAmount())){
                	return 0;
                }
                
                if (target.getLeft() == listLeft) {
    				amountToScroll = getArrowScrollPreviewLength();
                }
                else {
    				amountToScroll = listLeft - target.getLeft();
    			}
                // With position 0 attached, the scroll cannot exceed the distance needed to bring
                // the first child to the padded start.
                if(mFirstPosition == 0) amountToScroll = Math.min(amountToScroll, listLeft - getChildAt(0).getLeft());
    		}
    	}
    	else {
    		listBottom = getHeight() - this.mListPadding.bottom;
    		listTop = this.mListPadding.top;
    		// Directions other than up and down return min(0, max scroll), which is 0 for any list
    		// whose extent is not negative.
    		if (direction != View.FOCUS_UP && direction != View.FOCUS_DOWN) {
            	return Math.min(0, getMaxScrollAmount());
            }
    		// Example, moving down: height 800, padding 0, preview 2, target bottom 850 and not
    		// the last item. The usable end becomes 798, the amount is 850 - 798 = 52, and the cap
    		// is 264, so 52 is returned.
    		if (direction == View.FOCUS_DOWN) {
                if (nextSelectedPosition != -1) {
                    index = nextSelectedPosition - mFirstPosition;
                }
                else {
                    index = numChildren - 1;
                }

                int positionInChildren = mFirstPosition + index;
                View target = getChildAt(index);
                
                if(positionInChildren < mItemCount - 1) {
                    listBottom -= getArrowScrollPreviewLength();
                }
                else if(target.getBottom() <= listBottom) {
                    return 0;
                }
                
                if((nextSelectedPosition != -1) && (listBottom - target.getTop() >= getMaxScrollAmount())){
                    return 0;
                }
                
                if (target.getBottom() == listBottom) {
                    amountToScroll = getArrowScrollPreviewLength();
                }
                else{
                    amountToScroll = target.getBottom() - listBottom;
                }
                if(mFirstPosition + numChildren == mItemCount) amountToScroll = Math.min(amountToScroll, getChildAt(numChildren -1).getBottom() - listBottom);
    		}
    		else {
				// Upward mirror. A preview strip is reserved above the target unless it is
				// position 0, and the scroll is capped by the first child's offset when position 0
				// is attached.
				if (nextSelectedPosition != -1) {
					index = nextSelectedPosition - mFirstPosition;
				}
				else {
					index = 0;
				}
				
				int positionInChildren = mFirstPosition + index;
				View target = getChildAt(index);
				if (positionInChildren > 0) {
					listTop += getArrowScrollPreviewLength();
				}else if (target.getTop() >= listTop) {
					return 0;
				}
				
				if ((nextSelectedPosition != -1)&& (target.getBottom() - listTop >= getMaxScrollAmount())) {
					return 0;
				}
				
				if (target.getTop() == listTop) {
					amountToScroll = getArrowScrollPreviewLength();
				}else {
					amountToScroll = listTop - target.getTop();
				}
				if(mFirstPosition == 0) amountToScroll = Math.min(amountToScroll, listTop - getChildAt(0).getTop());
    		}
    	}
    	
    	// Final cap, so one key press never scrolls more than a third of the list.
    	return Math.min(amountToScroll, getMaxScrollAmount());
    }

    /**
     * Computes how far the list must scroll so that a newly focused descendant lies inside the
     * padded area, adding the preview strip unless the focus is in the first item (moving up or
     * left) or the last item (moving right or down).
     */
    private int amountToScrollToNewFocus(int direction, View newFocus, int positionOfNewFocus){
        int amountToScroll = 0;
        int listRight;
        int listBottom;
        newFocus.getDrawingRect(this.mTempRect);
        // The drawing rect starts in the descendant's own coordinates and is converted to this
        // list's coordinates, so it can be compared with the padding.
        offsetDescendantRectToMyCoords(newFocus, this.mTempRect);
        if(direction == View.FOCUS_UP){
            if (this.mTempRect.top < this.mListPadding.top){
                amountToScroll = this.mListPadding.top - this.mTempRect.top;
                if (positionOfNewFocus > 0){
                    amountToScroll += getArrowScrollPreviewLength();
                }
            }
        }
        else if(direction == View.FOCUS_LEFT){
            if (this.mTempRect.left < this.mListPadding.left){
                amountToScroll = this.mListPadding.left - this.mTempRect.left;
                if (positionOfNewFocus > 0){
                    amountToScroll += getArrowScrollPreviewLength();
                }
            }
        }
        else if(direction == View.FOCUS_RIGHT){
            listRight = getWidth() - this.mListPadding.right;
            if (this.mTempRect.right > listRight){
                amountToScroll = this.mTempRect.right - listRight;
                if (positionOfNewFocus < -1 + this.mItemCount){
                    amountToScroll += getArrowScrollPreviewLength();
                }
            }
        }
        else{
            // Any direction other than up, left or right is handled as down. The scroll is the
            // overflow past the bottom padding.
            listBottom = getHeight() - this.mListPadding.bottom;
            if (this.mTempRect.bottom > listBottom){
                amountToScroll = this.mTempRect.bottom - listBottom;
                if (positionOfNewFocus < -1 + this.mItemCount){
                    amountToScroll += getArrowScrollPreviewLength();
                }
            }
        }
        return amountToScroll;
    }

    /**
     * Looks for the next focusable descendant in the arrow direction, either from the current
     * focus inside the selected item or from a search line near the list edge. Returns the shared
     * result with the new position and scroll amount, or null when plain selection movement should
     * win.
     */
    private ArrowScrollFocusResult arrowScrollFocused(int direction){
        View selectedView = getSelectedView();
        View newFocus;
        if ((selectedView != null) && (selectedView.hasFocus())){
            View oldFocus = selectedView.findFocus();
            newFocus = FocusFinder.getInstance().findNextFocus(this, oldFocus, direction);
        }
        else{
            // With no focused descendant the search starts from a zero-size rect at the leading
            // edge, moved past the fading preview when earlier items exist, or from the selected
            // view's top if that lies lower.
            if (direction == View.FOCUS_DOWN){
                boolean fadingEdgeShowing = this.mFirstPosition > 0;
                int listTop = this.mListPadding.top + (fadingEdgeShowing ? getArrowScrollPreviewLength() : 0);
                int searchPoint;
                if ((selectedView != null) && (selectedView.getTop() > listTop)){
                    searchPoint = selectedView.getTop();
                }
                else{
                    searchPoint = listTop;
                }
                this.mTempRect.set(0, searchPoint, 0, searchPoint);
            }
            else if (direction == View.FOCUS_RIGHT){
                boolean fadingEdgeShowing = this.mFirstPosition > 0;
                int listLeft = this.mListPadding.left + (fadingEdgeShowing ? getArrowScrollPreviewLength() : 0);
                int searchPoint;
                if ((selectedView != null) && (selectedView.getLeft() > listLeft)){
                    searchPoint = selectedView.getLeft();
                }
                else{
                    searchPoint = listLeft;
                }
                this.mTempRect.set(searchPoint, 0, searchPoint, 0);
            }
            else if (direction == View.FOCUS_LEFT){
                // For leftward searches the line starts at the right end, moved in by the preview
                // when more items follow, or at the selected view's right edge if that is nearer.
                boolean fadingEdgeShowing = -1 + (this.mFirstPosition + getChildCount()) < this.mItemCount;
                int listRight = getWidth() - this.mListPadding.right - (fadingEdgeShowing ? getArrowScrollPreviewLength() : 0);
                int searchPoint;
                if ((selectedView != null) && (selectedView.getRight() < listRight)){
                    searchPoint = selectedView.getRight();
                }
                else{
                    searchPoint = listRight;
                }
                this.mTempRect.set(searchPoint, 0, searchPoint, 0);
            }
            else{
                boolean fadingEdgeShowing = -1 + (this.mFirstPosition + getChildCount()) < this.mItemCount;
                int listBottom = getHeight() - this.mListPadding.bottom - (fadingEdgeShowing ? getArrowScrollPreviewLength() : 0);
                int searchPoint;
                if ((selectedView != null) && (selectedView.getBottom() < listBottom)){
                    searchPoint = selectedView.getBottom();
                }
                else{
                    searchPoint = listBottom;
                }
                this.mTempRect.set(0, searchPoint, 0, searchPoint);
            }
            newFocus = FocusFinder.getInstance().findNextFocusFromRect(this, this.mTempRect, direction);
        }
        if (newFocus != null){
            int i2 = positionOfNewFocus(newFocus);
            // If a plain selectable item lies strictly between the current selection and the
            // focusable item in the move direction, null is returned so the move stops at that
            // nearer item first.
            if ((this.mSelectedPosition != -1) && (i2 != this.mSelectedPosition)){
                int i5 = lookForSelectablePositionOnScreen(direction);
                if ((i5 != -1)
                        && ((((direction == View.FOCUS_DOWN) || (direction == View.FOCUS_RIGHT)) && (i5 < i2))
                        || (((direction == View.FOCUS_UP) || (direction == View.FOCUS_LEFT)) && (i5 > i2)))) {
                    return null;
                }
            }
            int i = amountToScrollToNewFocus(direction, newFocus, i2);
            int j = getMaxScrollAmount();
            // Focus is accepted when the needed scroll is under the max. Otherwise it is accepted
            // only if the view is already within a max scroll of the viewport, and then the list
            // scrolls by exactly the max.
            if (i < j){
                newFocus.requestFocus(direction);
                this.mArrowScrollFocusResult.populate(i2, i);
                return this.mArrowScrollFocusResult;
            }
            if (distanceToView(newFocus) < j){
                newFocus.requestFocus(direction);
                this.mArrowScrollFocusResult.populate(i2, j);
                return this.mArrowScrollFocusResult;
            }
        }
        return null;
    }

    /**
     * Performs one arrow move: finds the next selectable position and its scroll amount, lets a
     * focus-based result override both, updates selection, scrolls, fixes focus and repositions
     * the selector. Returns true if anything changed.
     */
    private boolean arrowScrollImpl(int direction){
        boolean i = false;
        if (getChildCount() > 0){
            View view = getSelectedView();
            int j = lookForSelectablePositionOnScreen(direction);
            int l = amountToScroll(direction, j);
            ArrowScrollFocusResult afr = null;
            if (this.mItemsCanFocus){
                afr = arrowScrollFocused(direction);
            }
            if (afr != null){
                // A focus result replaces both values, because the focused descendant's item
                // becomes the selection and its scroll is what brings it into view.
                j = afr.getSelectedPosition();
                l = afr.getAmountToScroll();
            }
            boolean m = afr != null;
            if (j != -1){
            	// Runs before setSelectedPositionInt, because handleNewSelectionChange uses the
            	// old mSelectedPosition to find the previously selected child's index.
            	handleNewSelectionChange(view, direction, j, afr != null);
                setSelectedPositionInt(j);
                setNextSelectedPositionInt(j);
                view = getSelectedView();
                // When items can take focus but focus did not move to a descendant, the old
                // focused child drops focus so it does not stay on an unselected item.
                if ((this.mItemsCanFocus) && (afr == null)){
                	View child = getFocusedChild();
                	if(child != null) child.clearFocus();
                }
                m = true;
                checkSelectionChanged();
            }
            // Scrolling up or left moves the children forward, hence positive; down or right moves
            // them backward.
            if (l > 0){
            	if(isHorizontalStyle()) {
                    scrollListItemsBy((direction == View.FOCUS_LEFT ?  l : -l));
            	}
            	else {
                    scrollListItemsBy((direction == View.FOCUS_UP ?  l : -l));
            	}
                m = true;
            }
            // After the scroll, a focused descendant left wholly outside the padded area (distance
            // above 0) gives up focus.
            if ((this.mItemsCanFocus) && (afr == null) && (view != null) && (view.hasFocus())) {
                View focused = view.findFocus();
                if (distanceToView(focused) > 0){
                    focused.clearFocus();
                }
            }
            // When nothing was selected and the old selected view is no longer attached under this
            // list, the selector is hidden and resurrection is cancelled.
            if ((j == -1) && (view != null) && (!isViewAncestorOf(view, this))){
                view = null;
                hideSelector();
                this.mResurrectToPosition = -1;
            }
       
            // The selector follows the selected view and its offset is saved, so later layouts can
            // restore the view at the same place.
            if (m){
            	if (isHorizontalStyle()) {
	            	if (view != null){
	                    positionSelector(view);
	                    this.mSelectedLeft = view.getLeft();
	                }
            	}
            	else {
                	if (view != null){
                        positionSelector(view);
                        this.mSelectedTop = view.getTop();
                    }
            	}
                invalidate();
                invokeOnItemScrollListener();
                i = true;
           }
        }
        return i;
    }

    /**
     * Stops the pending press runnable, ends every recorded press animator and forces each pressed
     * view back to scale 1, then empties both collections. Any later release finds nothing to
     * reverse.
     */
    private void cancelPressAnimation() {
        if (mPendingCheckForPressAnimation != null) {
            removeCallbacks(mPendingCheckForPressAnimation);
        }
        for (int i = 0; i < mPressedViews.size(); i++) {
            View v = mPressedViews.get(i);
            ObjectAnimator previous = mPressAnimators.get(v);
            if (previous != null) {
                previous.end();
                mPressAnimators.remove(previous);
            }
            v.setScaleX((float) 1.0);
            v.setScaleY((float) 1.0);
        }

        mPressedViews.clear();
        mPressAnimators.clear();
    }
    
    /**
     * Shared handler for key down, up and multiple events. count is the repeat count, and arrow
     * keys run arrowScroll that many times. Returns true when handled; unhandled events go to the
     * text filter and then to the base class for the matching action.
     */
    private boolean commonKey(int keyCode, int count, KeyEvent event){
        boolean handled = true;
        boolean needToRedraw = false;
        if (this.mAdapter == null){
            handled = false;
        }
        else{
            // Lays out first when the data changed, so positions and children match the adapter
            // before navigation.
            if (this.mDataChanged){
                layoutChildren();
            }
            int action = event.getAction();
            // Navigation only reacts to down and multiple events. Up events skip straight to the
            // text filter and base-class fallback.
            if (action != KeyEvent.ACTION_UP){
                // With no selection, the first navigation or confirm key tries to restore one and
                // is consumed if that works, without moving further.
                if (this.mSelectedPosition < 0){
                    switch (keyCode){
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_SPACE:
                        case KeyEvent.KEYCODE_ENTER:
                            if (resurrectSelection()){
                                return handled;
                            }
                            break;
                    }
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // Vertical arrows are ignored in horizontal style and fall through to the
                        // fallbacks.
                        if(isHorizontalStyle()) {
                        	break;
                        }
                        // Alt with an arrow jumps to the first or last selectable item instead of
                        // stepping.
                        if (event.isAltPressed()){
                            needToRedraw = fullScroll(View.FOCUS_UP);
                        }
                        else{
                            while (count > 0) {
                                needToRedraw = arrowScroll(View.FOCUS_UP);
                                count--;
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if(isHorizontalStyle()) {
                            break;
                        }
                        if (event.isAltPressed()){
                            needToRedraw = fullScroll(View.FOCUS_DOWN);
                        }
                        else{
                            while (count > 0) {
                                needToRedraw = arrowScroll(View.FOCUS_DOWN);
                                count--;
                            }
                            // After stepping down, a change in the last visible position triggers
                            // a synchronous relayout, and mLastPosition remembers the new one.
                            int j = -1 + (this.mFirstPosition + getChildCount());
                            if (this.mLastPosition != j){
                                this.mLastPosition = j;
                                this.layoutChildren();
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if(isHorizontalStyle()){
                        	if(event.isAltPressed()) {
                                needToRedraw = fullScroll(View.FOCUS_LEFT);
                        	}
                        	else {
                                while (count > 0) {
                                    needToRedraw = arrowScroll(View.FOCUS_LEFT);
                                    count--;
                                }
                        	}
                        }else{
                            // In vertical style, left and right only move focus between
                            // descendants of the selected item.
                            needToRedraw = handleHorizontalFocusWithinListItem(View.FOCUS_LEFT);
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if(isHorizontalStyle()){
                            if (event.isAltPressed()){
                                needToRedraw = fullScroll(View.FOCUS_RIGHT);
                            }
                            else{
                                while (count > 0) {
                                    needToRedraw = arrowScroll(View.FOCUS_RIGHT);
                                    count--;
                                }
                            }
                        }else{
                            needToRedraw = handleHorizontalFocusWithinListItem(View.FOCUS_RIGHT);
                        }     
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // Confirm keys press the selected item only on the first, non-repeated
                        // event outside touch mode. In touch mode they clear pressed and selected
                        // children instead.
                        if (this.mItemCount > 0 && event.getRepeatCount() == 0 && !isInTouchMode()) {
                            keyPressed();
                        }
                        else if (isInTouchMode()) {
                            unPressedUnSelectChildren(null);
                        }
                        needToRedraw = true;
                        break;
                    case KeyEvent.KEYCODE_SPACE:
                        // Space pages down, or up with shift, unless a popup is showing.
                        if ((this.mPopup == null) || (!this.mPopup.isShowing())){
                            if (!event.isShiftPressed()){
                                this.pageScroll(View.FOCUS_DOWN);
                            }
                            else{
                                this.pageScroll(View.FOCUS_UP);
                            }
                            needToRedraw = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Unhandled keys are offered to the text filter before the base class.
            if (!needToRedraw){
                needToRedraw = this.sendToTextFilter(keyCode, count, event);
            }
            if (!needToRedraw){
                switch (action){
                    case KeyEvent.ACTION_DOWN:
                        return super.onKeyDown(keyCode, event);
                    case KeyEvent.ACTION_UP:
                        return super.onKeyUp(keyCode, event);
                    case KeyEvent.ACTION_MULTIPLE:
                        return super.onKeyMultiple(keyCode, count, event);
                    default:
                        return false;
                }
            }
        }

        // handled is true for every path that reaches here with an adapter, and false only when no
        // adapter is set.
        return handled;
    }
    
    /**
     * When the last adapter item is attached and ends short of the usable end, shifts all children
     * toward the end to close the gap, then fills any space opened at the start.
     */
    private void correctTooHigh(int childCount){
        if ((-1 + (childCount + this.mFirstPosition) == -1 + this.mItemCount)  && childCount > 0){
            View lastChild = getChildAt(childCount - 1);
            if(isHorizontalStyle()){
                int i = lastChild.getRight();
                int j = this.mRight - this.mLeft - this.mListPadding.right - 2*getRightBoundary() - super.getRightBorderWidth() - i;
                View firstChild = getChildAt(0);
                int k = firstChild.getLeft();

                if ((j > 0) && ((this.mFirstPosition > 0) || (k < this.mListPadding.left ))){
                    if (this.mFirstPosition == 0){
                        j = Math.min(j, this.mListPadding.left - k);
                    }
                    offsetChildrenLeftAndRight(j);
                    if (this.mFirstPosition > 0){
                        fillUp(-1 + this.mFirstPosition, firstChild.getLeft() - this.mDividerWidth);
                        adjustViewsUpOrDown();
                    }
                }
            }
            else{
                int i = lastChild.getBottom();
                // Example, vertical: height 1000, padding and borders 0, last bottom 900 gives a
                // gap of 100. With position 0 attached and the first top at -40, the shift is
                // min(100, 40) = 40, so the first item lands on the top.
                int j = this.mBottom - this.mTop - this.mListPadding.bottom - 2*getBottomBoundary() - super.getBottomBorderHeight() - i;
                View firstChild = getChildAt(0);
                int k = firstChild.getTop();

                // A shift is only useful if earlier items exist to reveal, or if the first child
                // is clipped at the start. Otherwise the list is shorter than the viewport and
                // keeps its gap.
                if ((j > 0) && ((this.mFirstPosition > 0) || (k < this.mListPadding.top ))){
                    if (this.mFirstPosition == 0){
                        j = Math.min(j, this.mListPadding.top - k);
                    }
                    offsetChildrenTopAndBottom(j);
                    if (this.mFirstPosition > 0){
                        // Children revealed at the start are filled backward from one divider
                        // before the old first child. adjustViewsUpOrDown then removes any gap
                        // left there.
                        fillUp(-1 + this.mFirstPosition, firstChild.getTop() - this.mDividerHeight);
                        adjustViewsUpOrDown();
                    }
                }
            }
        }
    }
    
    /**
     * When position 0 is attached and starts after the usable start, shifts all children back to
     * close the gap, limited so the last item does not move inside the end when it is attached,
     * then fills new space at the end.
     */
    private void correctTooLow(int childCount){
        if ((this.mFirstPosition == 0) && (childCount > 0)){
            View firstChild = getChildAt(0);
            if(isHorizontalStyle()){
                int i = firstChild.getLeft();
                int j = 0 + this.mListPadding.left + getLeftBoundary() + super.getLeftBorderWidth();
                int k = 0 + (this.mRight - this.mLeft) - this.mListPadding.right - super.getRightBorderWidth(); 
                int l = i - j;
                View lastChild = getChildAt(childCount - 1);
                int i1 = lastChild.getRight();
                int i2 = childCount + this.mFirstPosition - 1;
                int i3 = -1 + this.mItemCount;
                if ((l > 0) && ((i2 < i3) || (i1 > k))){
                    if (i2 == i3){
                        l = Math.min(l, i1 - k);
                    }
                    offsetChildrenLeftAndRight(-l);
                    if (i2 < -1 + this.mItemCount){
                        fillDown(1 + i2, lastChild.getRight() + this.mDividerWidth);
                        adjustViewsUpOrDown();
                    }
                }
            }
            else{
                int i = firstChild.getTop();
                int j = 0 + this.mListPadding.top + getTopBoundary() + super.getTopBorderHeight();
                int k = 0 + (this.mBottom - this.mTop) - this.mListPadding.bottom - super.getBottomBorderHeight(); 
                // Example: first top 50, usable start 10 gives 40. If the last item is attached
                // with bottom 1020 against an end of 1000, the shift becomes min(40, 20) = 20.
                int l = i - j;
                View lastChild = getChildAt(childCount - 1);
                int i1 = lastChild.getBottom();
                int i2 = childCount + this.mFirstPosition - 1;
                int i3 = -1 + this.mItemCount;
                if ((l > 0) && ((i2 < i3) || (i1 > k))){
                    if (i2 == i3){
                        l = Math.min(l, i1 - k);
                    }
                    offsetChildrenTopAndBottom(-l);
                    if (i2 < -1 + this.mItemCount){
                        // Items revealed at the end are filled forward from one divider after the
                        // old last child.
                        fillDown(1 + i2, lastChild.getBottom() + this.mDividerHeight);
                        adjustViewsUpOrDown();
                    }
                }
            }
        }
    }
    
    /**
     * Returns how many pixels the descendant lies outside the padded area on the scroll axis, or 0
     * when any part of it is inside.
     */
    private int distanceToView(View descendant){
        descendant.getDrawingRect(this.mTempRect);
        offsetDescendantRectToMyCoords(descendant, this.mTempRect);
        if(isHorizontalStyle()){
            int i = this.mRight - this.mLeft - this.mListPadding.right;
            if (this.mTempRect.right < this.mListPadding.left)
                i = this.mListPadding.left - this.mTempRect.right;
            else if (this.mTempRect.left > i)
                i = this.mTempRect.left - i;
            else
                i = 0;
            return i;
        }
        else {
            int i = this.mBottom - this.mTop - this.mListPadding.bottom;
            if (this.mTempRect.bottom < this.mListPadding.top)
                return this.mListPadding.top - this.mTempRect.bottom;
            else if (this.mTempRect.top > i)
                return this.mTempRect.top - i;
            return 0;
        }
    }
    
    /**
     * Fills both sides of an already placed view. The side toward the anchored end is filled first
     * and adjustViewsUpOrDown closes any gap there, so the other side is built from the corrected
     * positions.
     */
    private void fillAboveAndBelow(View sel, int position){
        if(isHorizontalStyle()){
            int dw = this.mDividerWidth;
            if (!this.mStackFromBottom){
                fillUp(position - 1, sel.getLeft() - dw);
                adjustViewsUpOrDown();
                fillDown(position + 1, dw + sel.getRight());
            }
            else{
                fillDown(position + 1, dw + sel.getRight());
                adjustViewsUpOrDown();
                fillUp(position - 1, sel.getLeft() - dw);
            }
        }
        else{
            int dh = this.mDividerHeight;
            if (!this.mStackFromBottom){
                fillUp(position - 1, sel.getTop() - dh);
                adjustViewsUpOrDown();
                fillDown(position + 1, dh + sel.getBottom());
            }
            else{
                fillDown(position + 1, dh + sel.getBottom());
                adjustViewsUpOrDown();
                fillUp(position - 1, sel.getTop() - dh);
            }
        }
    }
    
    /**
     * Places the reconciled selected position and centres it when it fits, then fills both sides
     * and corrects the anchored end.
     */
    private View fillFromMiddle(int childrenStart, int childrenEnd){
    	int itemHeight = childrenEnd - childrenStart;
    	// Both values come from the same range. The horizontal path uses itemWidth and the
    	// vertical path uses itemHeight.
    	int itemWidth = childrenEnd - childrenStart;
        int i = reconcileSelectedPosition();
        View view;
        int j,k;
        if(isHorizontalStyle()) {
            j = this.mListPadding.top;
        }
        else {
            j = this.mListPadding.left;
        }
        k = childrenStart;
        // The selected item is built with its leading edge at the range start before any centring.
        view = makeAndAddView(i, k, true, j, true);
        this.mFirstPosition = i;
        int m;
        if(isHorizontalStyle()) {
        	m = view.getMeasuredWidth();
            if (m <= itemWidth) {
            	view.offsetLeftAndRight((itemWidth -m)/ 2);
            }
        }
        else {
        	m = view.getMeasuredHeight();
            // Example: range 0 to 1000 and a measured height of 200 moves the view down (1000 -
            // 200) / 2 = 400.
            if (m <= itemHeight) {
            	view.offsetTopAndBottom((itemHeight -m)/ 2);
            }
        }
        fillAboveAndBelow(view, i);
        if (!this.mStackFromBottom){
            correctTooHigh(getChildCount());
            return view;
        }
        correctTooLow(getChildCount());
        return view;
    }

    /**
     * Places the selected item at selectedStart, nudges it so it stays inside the range minus
     * fading-edge reserves, then fills both sides and corrects the anchored end.
     */
    private View fillFromSelection(int selectedStart, int childrenStart, int childrenEnd){
        // Both orientations take their limits from getTopSelectionPixel and
        // getBottomSelectionPixel using the vertical fading edge length.
        int i = getVerticalFadingEdgeLength();
        int j = this.mSelectedPosition;
        int k = getTopSelectionPixel(childrenStart, i, j);
        int l = getBottomSelectionPixel(childrenEnd, i, j);
        int i1 = getTopSelectionPixel(childrenStart, i, j);
        int i2 = getBottomSelectionPixel(childrenEnd, i, j);
        View view;
        int i3;
        if(isHorizontalStyle()) {
            i3 = this.mListPadding.top;
        }
        else {
            i3 = this.mListPadding.left;
        }
        view = makeAndAddView(j, selectedStart, true, i3, true);
        if(isHorizontalStyle()){
            if (view.getRight() > i2)
            {
                int i4 = view.getLeft() - i1;
                int i5 = view.getRight() - i2;
                view.offsetLeftAndRight(-Math.min(i4, i5));
            }
            else if (view.getLeft() < i1){
                int i4 = i1 - view.getLeft();
                int i7 = i2 - view.getRight();
                view.offsetLeftAndRight(Math.min(i4, i7));
            }
        }
        else{
            // If the item ends past the limit, it moves back by the smaller of its overflow and
            // its space before the start limit. Example: limits 20 and 780, view 700 to 850, room
            // 680, overflow 70, so it moves back 70 to 630 to 780.
            if (view.getBottom() > l)
            {
                int i4 = view.getTop() - k;
                int i5 = view.getBottom() - l;
                view.offsetTopAndBottom(-Math.min(i4, i5));
            }
            else if (view.getTop() < k){
                int i4 = k - view.getTop();
                int i7 = l - view.getBottom();
                view.offsetTopAndBottom(Math.min(i4, i7));
            }
        }
        fillAboveAndBelow(view, j);
        if (!this.mStackFromBottom){
            correctTooHigh(getChildCount());
            return view;
        }
        correctTooLow(getChildCount());
        return view;
    }
    
    /**
     * Clamps mFirstPosition so that it is not after the selection and not past the last item, with
     * 0 as the lower bound, then fills forward. Example: first 10, selection 4, 20 items gives 4;
     * a selection of -1 gives -1, which becomes 0.
     */
    private View fillFromTop(int nextStart){
        this.mFirstPosition = Math.min(this.mFirstPosition, this.mSelectedPosition);
        this.mFirstPosition = Math.min(this.mFirstPosition, -1 + this.mItemCount);
        if (this.mFirstPosition < 0){
            this.mFirstPosition = 0;
        }
        return fillDown(this.mFirstPosition, nextStart);
    }
    
    /**
     * Anchors position with its leading edge at start, fills both sides in anchor order and
     * corrects the anchored end. Returns the selected view if fillUp or fillDown created it, or
     * the anchor when it is the selection, and otherwise null.
     */
    private View fillSpecific(int position, int start){
        boolean tempIsSelected = position == this.mSelectedPosition;
        View view1;
        View above;
        View below;
        if(isHorizontalStyle()) {
        	view1 = makeAndAddView(position, start, true, this.mListPadding.top, tempIsSelected);
        }
        else {
        	view1 = makeAndAddView(position, start, true, this.mListPadding.left, tempIsSelected);
        }
        // Set before filling, so fillDown counts from the anchor. fillUp then moves it back to the
        // earliest item it adds.
        this.mFirstPosition = position;
        if(isHorizontalStyle()){
            int dw = this.mDividerWidth;
            if (!this.mStackFromBottom){
                above = fillUp(position - 1, view1.getLeft() - dw);
                adjustViewsUpOrDown();
                below = fillDown( position + 1, dw + view1.getRight());
                int childCount = getChildCount();
                if(childCount > 0) {
                    correctTooHigh(childCount);
                }
            }
            else{
                below = fillDown(position + 1, dw + view1.getRight());
                adjustViewsUpOrDown();
                above = fillUp(position - 1, view1.getLeft() - dw);
                int childCount = getChildCount();
                if(childCount > 0) {
                    correctTooLow(childCount);
                }
            }
        }
        else{
            int dh = this.mDividerHeight;
            if (!this.mStackFromBottom){
                above = fillUp(position - 1, view1.getTop() - dh);
                adjustViewsUpOrDown();
                below = fillDown( position + 1, dh + view1.getBottom());
                int childCount = getChildCount();
                if(childCount > 0) {
                    correctTooHigh(childCount);
                }
            }
            else{
                below = fillDown(position + 1, dh + view1.getBottom());
                adjustViewsUpOrDown();
                above = fillUp(position - 1, view1.getTop() - dh);
                int childCount = getChildCount();
                if(childCount > 0) {
                    correctTooLow(childCount);
                }
            }
        }
        if(tempIsSelected) return view1;
        else if (above != null) return above;
        else return below;
    }
    
	/**
	 * Builds the press animation: scale 1 to 0.9 on both axes over 100 ms with deceleration. The
	 * pivot is the measured centre, so the item shrinks in place.
	 */
	private ObjectAnimator get2DPressAnimation(View v){
        v.setPivotX(v.getMeasuredWidth()/2);
        v.setPivotY(v.getMeasuredHeight()/2);
		ObjectAnimator A = ObjectAnimator.ofPropertyValuesHolder(v, new PropertyValuesHolder[] {
			PropertyValuesHolder.ofFloat("scaleX", new float[] { 1, 0.9f }),
			PropertyValuesHolder.ofFloat("scaleY", new float[] { 1, 0.9f })});
		A.setDuration(100);
		A.setInterpolator(new DecelerateInterpolator());
		return A;
	}
    
    /**
     * Builds a release animation. A stopped press returns from 0.9 to 1 in 60 ms; otherwise a full
     * 1, 0.9, 1 pulse plays over 160 ms, for a tap released before the press animation began.
     */
    private ObjectAnimator get2DReleaseAnimation(View target, boolean stopped){
        int duration = 100 + this.mReleaseAnimationDuration;
        PropertyValuesHolder pvhScaleX = null;
        PropertyValuesHolder pvhScaleY = null;
        if (stopped){
                          pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", new float[] { 0.9f, 1});
                          pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", new float[] { 0.9f, 1});
                          duration =  this.mReleaseAnimationDuration;
        }
        else{
                          pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", new float[] { 1, 0.9f, 1});
                          pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", new float[] { 1, 0.9f, 1});
        }
        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(target, new PropertyValuesHolder[] {pvhScaleX, pvhScaleY});
        oa.setDuration((long)duration);
        oa.setInterpolator(new DecelerateInterpolator());
        return oa;
  }
    
    /**
     * Length of the strip of the next item kept visible during arrow scrolls. It is the fading
     * edge length for the current axis, but at least 2 px.
     */
    private int getArrowScrollPreviewLength(){
        if(isHorizontalStyle())
            return Math.max(MIN_SCROLL_PREVIEW_PIXELS, getHorizontalFadingEdgeLength());
        else
            return Math.max(MIN_SCROLL_PREVIEW_PIXELS, getVerticalFadingEdgeLength());
    }
    
    /**
     * Reserves the fading edge at the end unless the selection is the last item, which can sit
     * flush with the end.
     */
    private int getBottomSelectionPixel(int childrenBottom, int fadingEdgeLength, int selectedPosition){
        if (selectedPosition != -1 + this.mItemCount){
            childrenBottom -= fadingEdgeLength;
        }
        return childrenBottom;
    }

    /**
     * Reserves the fading edge at the start unless the selection is position 0 or no position.
     */
    private int getLeftSelectionPixel(int childrenLeft, int fadingEdgeLength, int selectedPosition){
        if (selectedPosition > 0){
            childrenLeft += fadingEdgeLength;
        }
        return childrenLeft;
    }
    
    private int getRightSelectionPixel(int childrenRight, int fadingEdgeLength, int selectedPosition){
        if (selectedPosition != -1 + this.mItemCount){
            childrenRight -= fadingEdgeLength;
        }
        return childrenRight;
    }
    
    private int getTopSelectionPixel(int childrenTop, int fadingEdgeLength, int selectedPosition){
        if (selectedPosition > 0){
            childrenTop += fadingEdgeLength;
        }
        return childrenTop;
    }
    
    /**
     * Moves focus between descendants of the selected item in response to left and right keys. The
     * current focus rect is converted into the target's coordinates so requestFocus can use the
     * geometry. Returns true if focus moved inside the item, or if the next global focus is still
     * inside this list.
     */
    private boolean handleHorizontalFocusWithinListItem(int direction){
        boolean i = true;
        if ((direction != View.FOCUS_LEFT) && (direction != View.FOCUS_RIGHT)){
            throw new IllegalArgumentException("direction must be one of {View.FOCUS_LEFT, View.FOCUS_RIGHT}");
        }
        int j = getChildCount();
        // Only applies when items can focus, the list has children and a selection exists;
        // otherwise the key is not consumed.
        if ((this.mItemsCanFocus) && (j > 0) && (this.mSelectedPosition != -1)){
            View selectedView = getSelectedView();
            if ((selectedView instanceof ViewGroup) && (selectedView.hasFocus())){
                View currentFocus = selectedView.findFocus();
                View nextFocus = FocusFinder.getInstance().findNextFocus((ViewGroup)selectedView, currentFocus, direction);
                if (nextFocus != null){
                    currentFocus.getFocusedRect(this.mTempRect);
                    offsetDescendantRectToMyCoords(currentFocus, this.mTempRect);
                    offsetRectIntoDescendantCoords(nextFocus, this.mTempRect);
                    if (nextFocus.requestFocus(direction, this.mTempRect)){
                        return i;
                    }
                }
                // When no descendant in the item accepts focus, the answer depends on whether the
                // next focus in the whole window lies inside this list. True keeps the key here;
                // false lets it leave.
                View nextGlobalFocus = FocusFinder.getInstance().findNextFocus((ViewGroup)getRootView(), currentFocus, direction);
                if (nextGlobalFocus != null){
                    return isViewAncestorOf(nextGlobalFocus, this);
                }
            }
        }
        return false;
    }

    /**
     * Moves the selected state from the old selected view to the neighbour at newSelectedPosition,
     * then remeasures both, because selection can change an item's size, and shifts later children
     * by any size change.
     */
    private void handleNewSelectionChange(View selectedView, int direction, int newSelectedPosition, boolean newFocusAssigned){
        if (newSelectedPosition == -1){
            throw new IllegalArgumentException("newSelectedPosition needs to be valid");
        }
        // Horizontal style passes the same index to both remeasures: the old selection's index for
        // leftward moves, the new one otherwise.
        if(isHorizontalStyle()) {
            int selectedIndex = this.mSelectedPosition - this.mFirstPosition;
            int newSelectedIndex = newSelectedPosition - this.mFirstPosition;
            int index;
            View leftView, rightView;
            boolean leftSelected;
            if (direction == View.FOCUS_LEFT) {
                index = selectedIndex;
                leftView = getChildAt(newSelectedIndex);
                rightView = selectedView;
                leftSelected = true;
            } else{
                index = newSelectedIndex;
                leftView = selectedView;
                rightView = getChildAt(index);
                leftSelected = false;
            } 
            int count = this.getChildCount();
            if (leftView != null) {
                // The view in the move direction becomes selected, unless a descendant received
                // focus, in which case neither view shows selection.
                leftView.setSelected(!newFocusAssigned && leftSelected);
                this.measureAndAdjustDown(leftView, index, count);
            } 
            if (rightView != null){
                rightView.setSelected(!newFocusAssigned && !leftSelected);
                this.measureAndAdjustDown(rightView, index, count);
            } 
        } else{
            int selectedIndex = this.mSelectedPosition - this.mFirstPosition;
            int newSelectedIndex = newSelectedPosition - this.mFirstPosition;
            int topIndex, bottomIndex;
            View topView, bottomView;
            boolean topSelected;
            // Moving up, the new selection is the upper view; moving down, the old selection is
            // the upper one. Each view is remeasured at its own index.
            if (direction == View.FOCUS_UP){
                topIndex = newSelectedIndex;
                bottomIndex = selectedIndex;
                topView = getChildAt(topIndex);
                bottomView = selectedView;
                topSelected = true;
            }
            else{
                topIndex = selectedIndex;
                bottomIndex = newSelectedIndex;
                topView = selectedView;
                bottomView = getChildAt(bottomIndex);
                topSelected = false;
            }
            int count = this.getChildCount();
            if (topView != null){
                topView.setSelected(!newFocusAssigned && topSelected);
                this.measureAndAdjustDown(topView, topIndex, count);
            }
            if (bottomView != null){
                bottomView.setSelected(!newFocusAssigned && !topSelected);
                this.measureAndAdjustDown(bottomView, bottomIndex, count);
            }
        }
    }
    
    /**
     * Vertical counterpart of handleHorizontalFocusWithinListItem for up and down, with the same
     * focus-rect conversion and the same return rules.
     */
    private boolean handleVerticalFocusWithinListItem(int direction){
        boolean i = true;
        if ((direction != View.FOCUS_UP) && (direction != View.FOCUS_DOWN)){
            throw new IllegalArgumentException("direction must be one of {View.FOCUS_UP, View.FOCUS_DOWN}");
        }
        int j = getChildCount();
        if ((this.mItemsCanFocus) && (j > 0) && (this.mSelectedPosition != -1)){
            View selectedView = getSelectedView();
            if ((selectedView instanceof ViewGroup) && (selectedView.hasFocus())){
                View currentFocus = selectedView.findFocus();
                View nextFocus = FocusFinder.getInstance().findNextFocus((ViewGroup)selectedView, currentFocus, direction);
                if (nextFocus != null){
                    currentFocus.getFocusedRect(this.mTempRect);
                    offsetDescendantRectToMyCoords(currentFocus, this.mTempRect);
                    offsetRectIntoDescendantCoords(nextFocus, this.mTempRect);
                    if (nextFocus.requestFocus(direction, this.mTempRect)){
                        return i;
                    }
                }
                View nextGlobalFocus = FocusFinder.getInstance().findNextFocus((ViewGroup)getRootView(), currentFocus, direction);
                if (nextGlobalFocus != null){
                    return isViewAncestorOf(nextGlobalFocus, this);
                }
            }
        }
        return false;
    }
    
    /**
     * Checks by identity whether the view is one of the registered header or footer views.
     * layoutChildren uses this to decide whether focus can be restored after a data change.
     */
    private boolean isDirectChildHeaderOrFooter(View view)
    {
        ArrayList<FixedViewInfo> headerViewInfos = this.mHeaderViewInfos;
        int numHeaderInfos = headerViewInfos.size();
        for (int i = 0; i < numHeaderInfos; i++) {
          if (view == headerViewInfos.get(i).view)
          {
            return true;
          }
        }
        ArrayList<FixedViewInfo> footerViewInfos = this.mFooterViewInfos;
        int numFooterInfos = footerViewInfos.size();
        for (int i = 0; i < numFooterInfos; i++) {
          if (view == footerViewInfos.get(i).view)
          {
            return true;
          }
        }
        return false;
    }
    
    /**
     * Walks up the parent chain recursively. Returns true when child is parent or any ViewGroup
     * ancestor is parent, and false when the chain ends at a non-ViewGroup parent first.
     */
    private boolean isViewAncestorOf(View child, View parent){
        if (child != parent){
            ViewParent theParent = child.getParent();
            if (!(theParent instanceof ViewGroup) || (!isViewAncestorOf((View)theParent, parent))){
                return false;
            }
        }
        return true;
    }

    /**
     * Scans attached children from one past the selection in the move direction and returns the
     * first position whose adapter item is enabled and whose child is VISIBLE, or -1.
     */
    private int lookForSelectablePositionOnScreen(int direction){
        int start = this.mFirstPosition;
        int position;
        if ((direction == View.FOCUS_DOWN) || (direction == View.FOCUS_RIGHT)){
            if (this.mSelectedPosition != -1){
                // Forward scans start after the selection, or at the first attached child when
                // there is none.
                position = 1 + this.mSelectedPosition;
            }
            else{
                position = start;
            }
            if (position >= this.mAdapter.getCount()){
                return -1;
            } 
            // A selection above the attached range is clamped to the first attached child, so the
            // index given to getChildAt is never negative. Example: first 5, selection 7 checks 8
            // up to the last visible position.
            if (position < start){
                position = start;
            }
            int i = getLastVisiblePosition();
            ListAdapter adapter = getAdapter();
            while(position <= i){
                if (adapter.isEnabled(position)
                        && (getChildAt(position - start).getVisibility() == View.VISIBLE)){
                    return position;
                }
                position += 1;
            }
            return -1;
        }
        else{
            // Backward scans start before the selection, or at the last attached child, and are
            // clamped to the last attached position.
            int j = start + getChildCount() - 1;
            if (this.mSelectedPosition != -1){
                position = -1 + this.mSelectedPosition;
            }
            else{
                position = j;
            }
            if (position < 0){
                return -1;
            } 
            if (position > j){
                position = j;
            }
            ListAdapter adapter = getAdapter();
            while(position >= start){
                if (adapter.isEnabled(position)
                        && (getChildAt(position - start).getVisibility() == View.VISIBLE)){
                    return position;
                }
                position--;
            }
            return -1;
        }
    }
    
    /**
     * Reuses the active view the recycle bin kept for this position when the data has not changed,
     * which lets setupChild skip measuring. Otherwise it gets a view from obtainView. Either way
     * the child is placed and attached.
     */
    private View makeAndAddView(int position, int scrolledPosition, boolean flow, int childrenLeft, boolean selected) {
        if (!this.mDataChanged) {
            View activeView = this.mRecycler.getActiveView(position);
            if (activeView != null) {
                setupChild(activeView, position, scrolledPosition, flow, childrenLeft, selected, true);
                return activeView;
            }
        }
        View child = obtainView(position);
        setupChild(child, position, scrolledPosition, flow, childrenLeft, selected, false);
        return child;
    }
    
    /**
     * After a selection change the child is remeasured. If its size along the scroll axis changed,
     * every later child is shifted by the difference so there is no gap or overlap.
     */
    private void measureAndAdjustDown(View child, int childIndex, int numChildren)
    {
        boolean horizontal = isHorizontalStyle();
        // The laid-out size is read before measuring, because measuring changes only the measured
        // size and the comparison needs the old extent.
        int oldSize = horizontal ? child.getWidth() : child.getHeight();
        measureItem(child);
        int newSize = horizontal ? child.getMeasuredWidth() : child.getMeasuredHeight();
        if (newSize != oldSize)
        {
            relayoutMeasuredItem(child);
            int delta = newSize - oldSize;
            for (int i = childIndex + 1; i < numChildren; i++)
            {
                if (horizontal)
                    getChildAt(i).offsetLeftAndRight(delta);
                else
                    getChildAt(i).offsetTopAndBottom(delta);
            }
        }
    }
    
    /**
     * Measures one item the way setupChild does: the cross axis from the stored parent spec minus
     * padding, and the scroll axis exactly when the params give a positive size, otherwise
     * unspecified so the item picks its own size.
     */
    private void measureItem(View itemView)
    {
        ViewGroup.LayoutParams p = itemView.getLayoutParams();
        if(isHorizontalStyle()) {
            if (p == null)
            {
                // Missing params default to wrap_content along the scroll axis and match_parent
                // across it, using the standard -2 and -1 constants.
                p = new ViewGroup.LayoutParams(-2, -1);
            }
            int childHeightSpec = ViewGroup.getChildMeasureSpec(mHeightMeasureSpec, mListPadding.top + mListPadding.bottom, p.height);

            int lpWidth = p.width;
            int childWidthSpec;
            if (lpWidth > 0)
            {
                childWidthSpec = View.MeasureSpec.makeMeasureSpec(lpWidth, View.MeasureSpec.EXACTLY);
            }
            else
            {
                childWidthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            }
            itemView.measure(childWidthSpec, childHeightSpec);
        }
        else {
	        if (p == null)
	        {
	          p = new ViewGroup.LayoutParams(-1, -2);
	        }
	        int childWidthSpec = ViewGroup.getChildMeasureSpec(mWidthMeasureSpec, mListPadding.left + mListPadding.right, p.width);
	
	        int lpHeight = p.height;
	        int childHeightSpec;
	        if (lpHeight > 0)
	        {
	          childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
	        }
	        else
	        {
	          childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	        }
	        itemView.measure(childWidthSpec, childHeightSpec);
        }
    }
    
    /**
     * Measures a view obtained only to size the list. Missing params are created and stored, and
     * the view type is recorded so the recycle bin can sort it when it is scrapped.
     */
    private void measureScrapChild(View child, int position, int measureSpec)
    {
        HtcAbsListView2.LayoutParams p = (HtcAbsListView2.LayoutParams)child.getLayoutParams();
        if (p == null){
            p = new HtcAbsListView2.LayoutParams(-1, -2, 0);
            child.setLayoutParams(p);
        }
        p.viewType = this.mAdapter.getItemViewType(position);
        if(isHorizontalStyle()) {
            // The given spec stands for the cross axis in both styles: onMeasure passes the width
            // spec, while measureWidthOfChildren passes the height spec.
            int i = ViewGroup.getChildMeasureSpec(measureSpec, this.mListPadding.top + this.mListPadding.bottom, p.height);
            int k = p.width;
            if (k > 0){
                k = View.MeasureSpec.makeMeasureSpec(k, View.MeasureSpec.EXACTLY);
            }
            else{
                k = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            }
            child.measure(k, i);
        }
        else {
            int j = ViewGroup.getChildMeasureSpec(measureSpec, this.mListPadding.left + this.mListPadding.right, p.width);
            int i = p.height;
            if (i > 0){
                i = View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.EXACTLY);
            }
            else{
                i = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            }
            child.measure(j, i);
        }
    }
    
    /**
     * Rebuilds children around a selection that moved by delta positions since the last layout,
     * keeping the items near the old selection's offset, then fills both sides. Returns the new
     * selected view.
     */
    private View moveSelection(View oldSel, View newSel, int delta, int childrenStart, int childrenEnd){
        if(isHorizontalStyle()){
            int leftSelectionPixel = 0;
            View view = null;
            int topForFirstSelected = 0;
            int rightSelectionPixel = 0;
            int i = getHorizontalFadingEdgeLength();
            int j = this.mSelectedPosition;
            leftSelectionPixel = getLeftSelectionPixel(childrenStart, i, j);
            rightSelectionPixel = getRightSelectionPixel(childrenEnd, i, j);
            // Moving forward: the item before the new selection goes where the old selection
            // began, and the new selection follows it after a divider.
            if (delta > 0)
            {
                topForFirstSelected = this.mListPadding.top;
                int leftForFirstSelected = oldSel.getLeft();
                view = makeAndAddView(this.mSelectedPosition - 1, leftForFirstSelected, true, topForFirstSelected, false);
                int n = view.getRight() + this.mDividerWidth;
                View second = makeAndAddView(this.mSelectedPosition, n, true, topForFirstSelected, true);
                // If the new selection ends past the end limit, both placed views move back by the
                // smallest of the room before, the overflow and half the range. Example: limits 0
                // and 800, new view 700 to 900 moves back min(700, 100, 400) = 100.
                if (second.getRight() > rightSelectionPixel)
                {
                    int spaceBefore = second.getLeft() - leftSelectionPixel;
                    int spaceAfter = second.getRight() - rightSelectionPixel;
                    int halfSpace = (childrenEnd - childrenStart) / 2;
                    int offset = Math.min(Math.min(spaceBefore, spaceAfter), halfSpace);
                    view.offsetLeftAndRight(-offset);
                    second.offsetLeftAndRight(-offset);
                }
                
                int dw = this.mDividerWidth;
                if(!this.mStackFromBottom){
                    // The items before the pair start two positions before the selection, because
                    // the pair already covers selection - 1.
                    fillUp(-2 + this.mSelectedPosition, second.getLeft() - dw);
                    adjustViewsUpOrDown();
                    fillDown(1 + this.mSelectedPosition, dw + second.getRight());
                }
                else{
                    fillDown(1 + this.mSelectedPosition, dw + second.getRight());
                    adjustViewsUpOrDown();
                    fillUp(-2 + this.mSelectedPosition, second.getLeft() - dw);
                }
                
                return second;
            }
            if (delta < 0)
            {
                // Moving backward: the new selection keeps its old place when it was attached.
                // Otherwise flow false makes it end where the old selection started.
                if (newSel != null)
                {
                    topForFirstSelected = newSel.getLeft();
                    view = makeAndAddView(this.mSelectedPosition, topForFirstSelected, true, this.mListPadding.top, true);
                }
                else
                {
                    topForFirstSelected = oldSel.getLeft();
                    view = makeAndAddView(this.mSelectedPosition, topForFirstSelected, false, this.mListPadding.top, true);
                }
                topForFirstSelected = view.getLeft();
                // A selection starting before the start limit moves forward by the smallest of the
                // shortfall, the room after it and half the range.
                if (topForFirstSelected < leftSelectionPixel)
                {
                    int spaceBefore = leftSelectionPixel - view.getLeft();
                    int spaceAfter = rightSelectionPixel - view.getRight();
                    int halfSpace = (childrenEnd - childrenStart) / 2;
                    view.offsetLeftAndRight(Math.min(Math.min(spaceBefore, spaceAfter), halfSpace));
                }
                
                fillAboveAndBelow(view, this.mSelectedPosition);
            }
            else
            {
                topForFirstSelected = oldSel.getLeft();
                view = makeAndAddView(this.mSelectedPosition, oldSel.getLeft(), true, this.mListPadding.top, true);
                
                // Same position: the view is rebuilt at the old offset, and if it started before
                // the range and now ends within 20 px of its start, it snaps to the start.
                if ((topForFirstSelected < childrenStart) && (view.getRight() < childrenStart + 20))
                {
                    view.offsetLeftAndRight(childrenStart - view.getLeft());
                }
                
                fillAboveAndBelow(view, this.mSelectedPosition);
            }
            return view;
        }
        else {
        	  int topSelectionPixel = 0;
        	  View view = null;
        	  int topForFirstSelected = 0;
        	  int bottomSelectionPixel = 0;
        	  int i = getVerticalFadingEdgeLength();
        	  int j = this.mSelectedPosition;
        	  topSelectionPixel = getTopSelectionPixel(childrenStart, i, j);
        	  bottomSelectionPixel = getBottomSelectionPixel(childrenEnd, i, j);
        	  // Vertical version of the forward move: the previous item is placed at the old
        	  // selection's top, with the new selection one divider below it.
        	  if (delta > 0)
        	  {
        	    topForFirstSelected = oldSel.getTop();
        	    int leftForFirstSelected = this.mListPadding.left;
        	    view = makeAndAddView(this.mSelectedPosition - 1, topForFirstSelected, true, leftForFirstSelected, false);
        	    int n = view.getBottom() + this.mDividerHeight;
        	    View second = makeAndAddView(this.mSelectedPosition, n, true, leftForFirstSelected, true);
        	    if (second.getBottom() > bottomSelectionPixel)
        	    {
        	      int spaceBefore = second.getTop() - topSelectionPixel;
        	      int spaceAfter = second.getBottom() - bottomSelectionPixel;
        	      int halfSpace = (childrenEnd - childrenStart) / 2;
        	      int offset = Math.min(Math.min(spaceBefore, spaceAfter), halfSpace);
        	      view.offsetTopAndBottom(-offset);
        	      second.offsetTopAndBottom(-offset);
        	    }
        	    int dh = this.mDividerHeight;
        	    if (!this.mStackFromBottom)
        	    {
        	      fillUp(-2 + this.mSelectedPosition, second.getTop() - dh);
        	      adjustViewsUpOrDown();
        	      fillDown(1 + this.mSelectedPosition, dh + second.getBottom());
        	    }
        	    else
        	    {
        	      fillDown(1 + this.mSelectedPosition, dh + second.getBottom());
        	      adjustViewsUpOrDown();
        	      fillUp(-2 + this.mSelectedPosition, second.getTop() - dh);
        	    }
        	    return second;
        	  }
        	  // Vertical version of the backward move: the new selection keeps its old top when
        	  // attached; otherwise it ends where the old selection's top was.
        	  if (delta < 0)
        	  {
        	    if (newSel != null)
        	    {
        	      topForFirstSelected = newSel.getTop();
        	      view = makeAndAddView(this.mSelectedPosition, topForFirstSelected, true, this.mListPadding.left, true);
        	    }
        	    else
        	    {
        	      topForFirstSelected = oldSel.getTop();
        	      view = makeAndAddView(this.mSelectedPosition, topForFirstSelected, false, this.mListPadding.left, true);
        	    }
        	    topForFirstSelected = view.getTop();
        	    if (topForFirstSelected < topSelectionPixel)
        	    {
        	      int spaceBefore = topSelectionPixel - view.getTop();
        	      int spaceAfter = bottomSelectionPixel - view.getBottom();
        	      int halfSpace = (childrenEnd - childrenStart) / 2;
        	      view.offsetTopAndBottom(Math.min(Math.min(spaceBefore, spaceAfter), halfSpace));
        	    }
        	    fillAboveAndBelow(view, this.mSelectedPosition);
        	  }
        	  else
        	  {
        	    topForFirstSelected = oldSel.getTop();
        	    view = makeAndAddView(this.mSelectedPosition, topForFirstSelected, true, this.mListPadding.left, true);
        	    if ((topForFirstSelected < childrenStart) && (view.getBottom() < childrenStart + 20))
        	    {
        	      view.offsetTopAndBottom(childrenStart - view.getTop());
        	    }
        	    fillAboveAndBelow(view, this.mSelectedPosition);
        	  }
        	  return view;
        }
    }
    
    /**
     * Returns the adapter position of the attached child that contains the focused view, and
     * throws if no child does.
     */
    private int positionOfNewFocus(View newFocus){
        int numChildren = getChildCount();
        for (int i = 0; i < numChildren; i++){
            View child = getChildAt(i);
            if (isViewAncestorOf(newFocus, child)){
                return i + this.mFirstPosition;
            }
        }
        throw new IllegalArgumentException("newFocus is not a child of any of the children of the list!");
    }
    
    /**
     * Lays a remeasured child out at the left padding with its current top and its new measured
     * size. measureAndAdjustDown then shifts later siblings by the size change.
     */
    private void relayoutMeasuredItem(View child)
    {
        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();
        int childLeft = this.mListPadding.left;
        int childRight = childLeft + w;
        int childTop = child.getTop();
        int childBottom = childTop + h;
        child.layout(childLeft, childTop, childRight, childBottom);
    }
    
    /**
     * Removes the first record whose view is v, by identity, and leaves the list unchanged if
     * there is none.
     */
    private void removeFixedViewInfo(View v, ArrayList<FixedViewInfo> where)
    {
        int len = where.size();
        for (int i = 0; i < len; i++)
        {
            FixedViewInfo info = where.get(i);
            if (info.view == v)
            {
                where.remove(i);
                break;
            }
        }
    }
    
    /**
     * Scrolls children by delta pixels on the scroll axis: offsets them, fills the uncovered end
     * one item at a time, clamps so the last or first item does not leave a gap, and removes
     * children that went wholly past the other end. A negative delta reveals later items.
     */
    private void scrollListItemsBy(int delta){
        int end, start;
        View edgeChild;
        int i;
        int childCount;
        if(isHorizontalStyle()) {
            offsetChildrenLeftAndRight(delta);
            end = getWidth() - this.mListPadding.right;
            start = this.mListPadding.left;
            HtcAbsListView2.RecycleBin recycleBin = this.mRecycler;
            if(delta < 0) {
            	childCount = getChildCount();
                edgeChild = getChildAt(childCount - 1);
                // Adds items after the last child until the end is covered or the last adapter
                // item is attached. Example: delta -50 leaves the last bottom at 780 against an
                // end of 800, so one more item is added.
                while (edgeChild.getRight() < end) {
                    i = -1 + (childCount + this.mFirstPosition);
                    if (i >= -1 + this.mItemCount){
                        break;
                    }
                    edgeChild = addViewBelow(edgeChild, i);
                    ++childCount;
                }
                // If the last adapter item still ends before the end, all children are pushed back
                // so it sits flush.
                if( edgeChild.getRight() < end ){
                    offsetChildrenLeftAndRight(end - edgeChild.getRight());
                }   
                // Children wholly before the start are dropped from the front, recycled when their
                // view type allows it and detached otherwise. Each one advances mFirstPosition.
                for (edgeChild = getChildAt(0); edgeChild.getRight() < start; edgeChild = getChildAt(0)){
                    int viewType = ((HtcAbsListView2.LayoutParams)edgeChild.getLayoutParams()).viewType;
                    if (recycleBin.shouldRecycleViewType(viewType)){
                        removeViewInLayout(edgeChild);
                        recycleBin.addScrapView(edgeChild);
                    }
                    else{
                        detachViewFromParent(edgeChild);
                    }
                    this.mFirstPosition = (1 + this.mFirstPosition);
                }
            }
            else {
                edgeChild = getChildAt(0);
                // Positive delta: items are added before the first child while a gap remains at
                // the start and earlier positions exist, and mFirstPosition moves back with each
                // one.
                while (edgeChild.getLeft() > start && this.mFirstPosition > 0) {
                	edgeChild = addViewAbove(edgeChild, this.mFirstPosition);
                	this.mFirstPosition = (-1 + this.mFirstPosition);
                }
                if (edgeChild.getLeft() > start){
                    offsetChildrenLeftAndRight(start - edgeChild.getLeft());
                }
                // Children wholly past the end are dropped from the back. This leaves
                // mFirstPosition unchanged.
                for (edgeChild = getChildAt(-1 + getChildCount()); edgeChild.getLeft() > end; edgeChild = getChildAt(-1 + getChildCount())){
                    int viewType = ((HtcAbsListView2.LayoutParams)edgeChild.getLayoutParams()).viewType;
                    if (recycleBin.shouldRecycleViewType(viewType)){
                        removeViewInLayout(edgeChild);
                        recycleBin.addScrapView(edgeChild);
                    }
                    else{
                    	detachViewFromParent(edgeChild);
                    }
                }
            }
        }
        else {
            offsetChildrenTopAndBottom(delta);
            end = getHeight() - this.mListPadding.bottom; 
            start = this.mListPadding.top;
            HtcAbsListView2.RecycleBin recycleBin = this.mRecycler;
            if(delta < 0) {
            	childCount = getChildCount();
                edgeChild = getChildAt(childCount - 1);
                while (edgeChild.getBottom() < end) {
                    i = -1 + (childCount + this.mFirstPosition);
                    if (i >= -1 + this.mItemCount){
                        break;
                    }
                    edgeChild = addViewBelow(edgeChild, i);
                    ++childCount;
                }
                if( edgeChild.getBottom() < end ){
                    offsetChildrenTopAndBottom(end - edgeChild.getBottom());
                }   
                for (edgeChild = getChildAt(0); edgeChild.getBottom() < start; edgeChild = getChildAt(0)){
                    int viewType = ((HtcAbsListView2.LayoutParams)edgeChild.getLayoutParams()).viewType;
                    if (recycleBin.shouldRecycleViewType(viewType)){
                        removeViewInLayout(edgeChild);
                        recycleBin.addScrapView(edgeChild);
                    }
                    else{
                        detachViewFromParent(edgeChild);
                    }
                    this.mFirstPosition = (1 + this.mFirstPosition);
                }
            }
            else {
                edgeChild = getChildAt(0);
                while (edgeChild.getTop() > start && this.mFirstPosition > 0) {
                	edgeChild = addViewAbove(edgeChild, this.mFirstPosition);
                	this.mFirstPosition = (-1 + this.mFirstPosition);
                }
                if (edgeChild.getTop() > start){
                    offsetChildrenTopAndBottom(start - edgeChild.getTop());
                }
                for (edgeChild = getChildAt(-1 + getChildCount()); edgeChild.getTop() > end; edgeChild = getChildAt(-1 + getChildCount())){
                    int viewType = ((HtcAbsListView2.LayoutParams)edgeChild.getLayoutParams()).viewType;
                    if (recycleBin.shouldRecycleViewType(viewType)){
                        removeViewInLayout(edgeChild);
                        recycleBin.addScrapView(edgeChild);
                    }
                    else{
                    	detachViewFromParent(edgeChild);
                    }
                }
            }
        }
    }   

    /**
     * Attaches and positions one item. x is its leading edge when flowDown is true and its
     * trailing edge otherwise, and left is the offset on the cross axis. The child is measured
     * only when it is new, when its selected state changes, or when it requested layout.
     */
    private void setupChild(View child, int position, int x, boolean flowDown, int left, boolean selected, boolean recycled) {
        if (child != null) {
            boolean isSelected = selected && shouldShowSelector();
            boolean updateChildSelected = isSelected != child.isSelected();
            boolean needToMeasure = !recycled || updateChildSelected || child.isLayoutRequested();
            HtcAbsListView2.LayoutParams p = (HtcAbsListView2.LayoutParams) child.getLayoutParams();
            if (p == null) {
                p = new HtcAbsListView2.LayoutParams(-1, -2, 0);
            }
            p.viewType = this.mAdapter.getItemViewType(position);
            // New views are added with addViewInLayout, with one exception: a header or footer
            // already marked as added is re-attached, as recycled views are. Index -1 appends and
            // 0 prepends, matching flowDown.
            if (!recycled && (!p.recycledHeaderFooter || p.viewType != -2)) {
                // -2 marks a header or footer view
                if (p.viewType == -2) {
                    p.recycledHeaderFooter = true;
                }
                addViewInLayout(child, flowDown ? -1 : 0, p, true);
            } else {
                attachViewToParent(child, flowDown ? -1 : 0, p);
            }
            if (updateChildSelected) {
                child.setSelected(isSelected);
            }
            // In any choice mode, a Checkable item is updated from mCheckStates, so recycled views
            // show the state of their new position.
            if (!(this.mChoiceMode == 0 || this.mCheckStates == null || !(child instanceof Checkable))) {
                ((Checkable) child).setChecked(this.mCheckStates.get(position));
            }
            int childHeightSpec; 
            int childWidthSpec;
            if (needToMeasure) {
            	if(isHorizontalStyle()) {
            		childHeightSpec = ViewGroup.getChildMeasureSpec(this.mHeightMeasureSpec, this.mListPadding.top + this.mListPadding.bottom, p.height);
            		int lpWidth = p.width;
            		if (lpWidth > 0) {
            			childWidthSpec = MeasureSpec.makeMeasureSpec(lpWidth, MeasureSpec.EXACTLY);
            		}
            		else {
            			childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            		}
            		child.measure(childWidthSpec, childHeightSpec);
            	}
            	else {
                    childWidthSpec = ViewGroup.getChildMeasureSpec(this.mWidthMeasureSpec, this.mListPadding.left + this.mListPadding.right, p.width);
            		int lpHeight = p.height;
            		if (lpHeight > 0) {
            			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
            		}
            		else {
            			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            		}
            		child.measure(childWidthSpec, childHeightSpec);
            	}
            }
            else {
                cleanupLayoutState(child);
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if(isHorizontalStyle()) {
            	// With flowDown false, the child spans from x minus its size up to x. Example: x =
            	// 500, width 120 gives 380 to 500.
            	int childLeft = flowDown ? x : x - w;
            	// Measured children get a full layout. Unmeasured ones are just offset to their
            	// new place, which skips a layout pass for reused views.
            	if(needToMeasure) {
            		child.layout(childLeft, left, childLeft + w, left + h);
            	}
            	else {
            		child.offsetLeftAndRight(childLeft - child.getLeft());
            		child.offsetTopAndBottom(left - child.getTop());
            	}
            }
            else {
            	int childTop = flowDown ? x : x - h;
            	if(needToMeasure) {
            		child.layout(left, childTop, left + w, childTop + h);
            	}
            	else {
            		child.offsetLeftAndRight(left - child.getLeft());
            		child.offsetTopAndBottom(childTop - child.getTop());
            	}
            }
            // While the base class has started caching, each placed child gets its drawing cache
            // turned on.
            if (this.mCachingStarted && !child.isDrawingCacheEnabled()) {
                child.setDrawingCacheEnabled(true);
            }
        }
    }
    
    /**
     * True when more items follow the last attached child, or when that child ends before the
     * scroll-adjusted bottom padding. Needs at least one child.
     */
    private boolean showingBottomFadingEdge()
    {
        int childCount = getChildCount();
        int bottomOfBottomChild = getChildAt(childCount - 1).getBottom();
        int lastVisibleItem = childCount + this.mFirstPosition - 1; 
        int listBottom = this.mScrollY + getHeight() - this.mListPadding.bottom;
  
        return (lastVisibleItem < -1 + this.mItemCount) || (bottomOfBottomChild < listBottom);
    }
    
    /**
     * True when earlier items exist or the first child starts after the scroll-adjusted left
     * padding. Needs at least one child.
     */
    private boolean showingLeftFadingEdge()
    {
        int leftOffset = this.mScrollX + this.mListPadding.left;
        boolean on = false; 
        if ((this.mFirstPosition > 0) || (getChildAt(0).getLeft() > leftOffset))
        {
            on = true;
        }
        return on;
    }

    /**
     * Horizontal counterpart of showingBottomFadingEdge, using right edges and the width.
     */
    private boolean showingRightFadingEdge()
    {
        int childCount = getChildCount();
        int rightOfRightChild = getChildAt(childCount - 1).getRight();
        int lastVisibleItem = childCount + this.mFirstPosition - 1;
        int listRight = this.mScrollX + getWidth() - this.mListPadding.right;
  
        return (lastVisibleItem < -1 + this.mItemCount) || (rightOfRightChild < listRight);
    }
    
    /**
     * True when earlier items exist or the first child starts below the scroll-adjusted top
     * padding. Needs at least one child.
     */
    private boolean showingTopFadingEdge()
    {
        int topOffset = this.mScrollY + this.mListPadding.top;
        boolean on = false; 
        if ((this.mFirstPosition > 0) || (getChildAt(0).getTop() > topOffset))
        {
            on = true;
        }
        return on;
    }
    
    /**
     * Adds a footer view that is drawn without a divider.
     */
	public void addFootViewWithoutDivider(View v, Object data, boolean isSelectable)
	{
		// Only one view is remembered here, so a second call replaces the first, and dispatchDraw
		// skips dividers only for the latest one.
		this.mFooterViewWithoutDivider = v;		
		addFooterView(v, data, isSelectable);		
	}

    public void addFooterView(View v) {
        addFooterView(v, null, true);
    }

    /**
     * Unlike headers, footers may be added after setAdapter. The data set observer, if any, is
     * notified so a bound list relays out.
     */
    public void addFooterView(View v, Object data, boolean isSelectable) {
        FixedViewInfo info = new FixedViewInfo();
        info.view = v;
        info.data = data;
        info.isSelectable = isSelectable;
        this.mFooterViewInfos.add(info);
        if (this.mDataSetObserver != null) {
            this.mDataSetObserver.onChanged();
        }
    }

    public void addHeaderView(View v) {
        addHeaderView(v, null, true);
    }

    /**
     * Headers must precede setAdapter, because setAdapter decides whether to wrap the adapter with
     * the header and footer lists.
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        if (this.mAdapter != null) {
            throw new IllegalStateException("Cannot add header view to list -- setAdapter has already been called.");
        }
        FixedViewInfo info = new FixedViewInfo();
        info.view = v;
        info.data = data;
        info.isSelectable = isSelectable;
        this.mHeaderViewInfos.add(info);
    }
    
    /**
     * Runs one arrow move with mInLayout set, which keeps setItemChecked from requesting layout in
     * the middle of the move. It plays the navigation sound for the direction when the move
     * changed something. finally clears the flag even if the move throws.
     */
    boolean arrowScroll(int direction){
        boolean handled = false;
        try{
            this.mInLayout = true;
            handled = arrowScrollImpl(direction);
            if (handled){
                playSoundEffect(SoundEffectConstants
                .getContantForFocusDirection(direction));
            }
        }
        finally{
            this.mInLayout = false;
        }
        return handled;
    }
    
    @Override
    protected boolean canAnimate(){
        // Layout animations run only when the base class allows them and at least one item exists.
        if ((super.canAnimate()) && (this.mItemCount > 0)){
            return true;
        }
        else{
            return false;
        }
    }
    
    /**
     * Empties the check states but leaves the array in place, so the choice mode stays active.
     */
    public void clearChoices(){
        if (this.mCheckStates != null){
            this.mCheckStates.clear();
        }
    }

	public void disableFakeSelector() {
		mFakeSelectorOn = false;
	}

	/**
	 * Draws dividers in the gaps between children, then draws the children. Dividers are skipped
	 * when the thickness is 0 or no divider is set, and also for header rows, footer rows and
	 * mFooterViewWithoutDivider as the flags require.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas){
		if (isHorizontalStyle()) {
			int dividerWidth = this.mDividerWidth;
			if (dividerWidth <= 0 || this.mDivider == null) {
				super.dispatchDraw(canvas);
				return;
			}

			Rect mTempRect = this.mTempRect;
			mTempRect.top = this.mPaddingTop;
			mTempRect.bottom = this.mBottom - this.mTop - this.mPaddingBottom;
			int count = getChildCount();
			int headerCount = this.mHeaderViewInfos.size();
			// Despite its name this is itemCount - footerCount - 1. With 10 items and 2 footers it
			// is 7, so when footer dividers are off, positions 7 to 9 get no divider after them.
			int lastHeaderChildIndex = -1 + (this.mItemCount - this.mFooterViewInfos.size());
			boolean headerDividers = this.mHeaderDividersEnabled;
			boolean footerDividers = this.mFooterDividersEnabled;
			int first = this.mFirstPosition;
			if (!this.mStackFromBottom) {
                int end = this.mRight - this.mLeft - this.mListPadding.right;
				for (int i = 0; i < count; i++) {
					if ((headerDividers) || (first + i >= headerCount)) {
						if ((footerDividers) || (first + i < lastHeaderChildIndex)) {
							View child = getChildAt(i);
							int t = child.getRight();
							// With top stacking, the divider goes after each child's trailing
							// edge, except where that edge is already at or past the usable end.
							if (t >= end)
								continue;
							this.mTempRect.left = t;
							this.mTempRect.right = (t + dividerWidth);

							if(this.mFooterViewWithoutDivider != child ) drawDivider(canvas, this.mTempRect, i);
						}
					}
				}
			} else {
				int start = this.mListPadding.left;
				for (int i = 0; i < count; i++) {
					if ((headerDividers) || (first + i >= headerCount)) {
						if ((footerDividers) || (first + i < lastHeaderChildIndex)) {
							View child = getChildAt(i);
							// With bottom stacking, the divider goes before each child's leading
							// edge, indexed as belonging to the previous child, and is skipped
							// when the edge is at or before the start.
							int b = child.getLeft();
							if (b <= start)
								continue;
							this.mTempRect.left = (b - dividerWidth);
							this.mTempRect.right = b;

							if(this.mFooterViewWithoutDivider != child) drawDivider(canvas, this.mTempRect, i - 1);
						}
					}
				}
			}
		}
		else {
	        int dividerHeight = this.mDividerHeight;
	        if (dividerHeight <= 0 || this.mDivider == null) {
	            super.dispatchDraw(canvas);
	            return;
	        }        
					
			Rect mTempRect = this.mTempRect;
			mTempRect.left = this.mPaddingLeft;
			mTempRect.right = this.mRight - this.mLeft - this.mPaddingRight;
	        int count = getChildCount();
	        int headerCount = this.mHeaderViewInfos.size();
	        int lastHeaderChildIndex = -1 + (this.mItemCount - this.mFooterViewInfos.size());
	        boolean headerDividers = this.mHeaderDividersEnabled;
	        boolean footerDividers = this.mFooterDividersEnabled;
	        int first = this.mFirstPosition;
	        // Vertical version: each divider runs across the padded width, immediately below a
	        // child or immediately above it when stacking from the bottom.
	        if (!this.mStackFromBottom) {
	        	int end = this.mBottom - this.mTop - this.mListPadding.bottom;
	            for (int i = 0; i < count ; i++) {
	                if ((headerDividers || first + i >= headerCount) && 
	                        (footerDividers || first + i < lastHeaderChildIndex )) {
	                    View child = this.getChildAt(i);
	                    int t = child.getBottom();
                        if (t >= end)
                            continue;
	                    this.mTempRect.top = t;
	                    this.mTempRect.bottom = t + dividerHeight;
	                	if(this.mFooterViewWithoutDivider != child ) drawDivider(canvas, this.mTempRect, i);
	                }
	            }
	        } 
	        else {
	        	int start = this.mListPadding.top;
	            for (int i = 0; i < count; i++) {
	                if ((headerDividers || first + i >= headerCount) && 
	                        (footerDividers || first + i < lastHeaderChildIndex)) {
	                    View child = getChildAt(i);
	                    int b = child.getTop();
	                    if (b <= start)
	                        continue;
	                    this.mTempRect.top = (b - dividerHeight);
	                    this.mTempRect.bottom = b;
	                    if(this.mFooterViewWithoutDivider != child) drawDivider(canvas, this.mTempRect, i - 1);
	                }
	            }
	        }
		}
        super.dispatchDraw(canvas);
    }
    
    /**
     * If no view handled a key and focus is on a child, the down event is replayed through
     * onKeyDown, so list navigation still works when a descendant holds focus.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        boolean handled = super.dispatchKeyEvent(event);
        if (!handled){
            View focused = this.getFocusedChild();
            if (focused != null && event.getAction() == KeyEvent.ACTION_DOWN){
                handled = this.onKeyDown(event.getKeyCode(), event);
           }
        }
        return handled;
    }
    
    /**
     * Before normal dispatch, stops press animations while the fast scroller is dragged, during
     * two-finger touches with fast scroll on, and during bounce or particular touch modes when
     * click animation is enabled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        if (this.mFastScroller != null && this.mFastScroller.getState() == STATE_DRAGGING) {
            cancelPressAnimation();            
            // Fast-scroller dragging also blocks the bounce until a later event arrives without
            // dragging while over-scroll animation is enabled.
            this.mPreventOverScroll = true;
        }
        else if(this.mOverScrollAnimationEnabled) this.mPreventOverScroll = false;
        boolean isMultiTouch = ev.getPointerCount() == 2;
        if(isMultiTouch && this.mFastScrollEnabled) {
            cancelPressAnimation();
        }
        if(this.mClickAnimationEnabled) {                   
        	if(((ev.getAction() == MotionEvent.ACTION_MOVE) || 
        		(ev.getAction() == MotionEvent.ACTION_UP)) && isInBouncing()) {
        		cancelPressAnimation();
        	}
    		else if((ev.getAction() == MotionEvent.ACTION_MOVE) && 
    				(this.mTouchMode == 3)) {
    			cancelPressAnimation();
    		}
    		else if(this.mTouchMode == 4) {
    			cancelPressAnimation();
    		}
        }
        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * Ends a bounce: resets every attached child's translationX, clears mInBouncing, redraws and
     * lets go of the bounce animator. It does nothing when no bounce is active, so repeated calls
     * are harmless.
     */
    void doAnimFinalize(){
        if(this.mInBouncing) {
            int tab = getChildCount();
            int i = 0;
            while( i < tab) {
                if(getChildAt(i) != null) {
                    getChildAt(i).setTranslationX(0.0f);
                }
                i++;
            }
            this.mInBouncing = false;
            invalidate();
            if(this.mBoucingAnimatorSet != null) {
                this.mBoucingAnimatorSet.removeAllListeners();
                this.mBoucingAnimatorSet = null;
            }
        }
    }
    
    /**
     * Paints one divider into bounds. A ColorDrawable divider is clipped to bounds instead of
     * resized; other drawables have their bounds set. mDivider is used when
     * shouldDrawSeperatorDivider approves the position, mSeperatorDiver otherwise.
     */
    void drawDivider(Canvas canvas, Rect bounds, int childIndex) {
        Drawable seperatorDivider = this.mSeperatorDiver;
        Drawable divider = this.mDivider;
        boolean clipDivider = this.mClipDivider;
        if (!clipDivider) {
            divider.setBounds(bounds);
            seperatorDivider.setBounds(bounds);
        } else {
            canvas.save();
            canvas.clipRect(bounds);
        }

        // The hook receives the adapter position, child index plus mFirstPosition.
        if (this.shouldDrawSeperatorDivider(childIndex + this.mFirstPosition)) {
            divider.draw(canvas);
        } else {
            seperatorDivider.draw(canvas);
        }

        if (clipDivider) {
            canvas.restore();
        }
    }
  
    /**
     * Adds items forward from pos with the first leading edge at nextStart, until the usable end
     * is reached or items run out. Each next item starts one divider after the previous child.
     * Example: start 0, height 100, divider 2 gives tops 0, 102, 204. Returns the selected child
     * if it was added.
     */
    protected View fillDown(int pos, int nextStart){
        View selectedView = null;
        int selectedPosition = this.mSelectedPosition;
        if(isHorizontalStyle()){
            int nextLeft = nextStart;
            int position = pos;
            int end = this.mRight - this.mLeft - this.mListPadding.right;
            View child;
            while ((nextLeft < end) && (position < this.mItemCount)){
            	boolean selected = position == selectedPosition;
                child = makeAndAddView(position, nextLeft, true, this.mListPadding.top, selected);
    
                if (child == null){
                    break;
                }
                else{
                    nextLeft = child.getRight() + this.mDividerWidth;
                    if (selected){
                        selectedView = child;
                    }
                    position++;
                }
            }
        }
        else{
            int nextTop = nextStart;
            int position = pos;
            int end = this.mBottom - this.mTop - this.mListPadding.bottom;
            View child;
            while ((nextTop < end) && (position < this.mItemCount)){
            	boolean selected = position == selectedPosition;
                child = makeAndAddView(position, nextTop, true, this.mListPadding.left, selected);
    
                if (child == null){
                    break;
                }
                else{
                    nextTop = child.getBottom() + this.mDividerHeight;
                    if (selected){
                        selectedView = child;
                    }
                    position++;
                }
            }
        }
        return selectedView;
    }
     
    /**
     * Called by the base class after a scroll leaves space. It fills after the last child when
     * down is true and before the first child otherwise, then corrects the anchored end. With no
     * children it starts from the list padding.
     */
    @Override
    void fillGap(boolean down)
    {
      int count = getChildCount();
      if(isHorizontalStyle()) {
	      if (down)
	      {
	        int paddingLeft;
	        if (count > 0) {
	          paddingLeft = getChildAt(count - 1).getRight() + this.mDividerWidth;
	        } else {
	          paddingLeft = getListPaddingLeft();
	        }
	        fillDown(count + this.mFirstPosition, paddingLeft);
	        correctTooHigh(getChildCount());
	      }
	      else {
	        int paddingRight;
	        if (count > 0) {
	          paddingRight = getChildAt(0).getLeft() - this.mDividerWidth;
	        } else {
	          paddingRight = getWidth() - getListPaddingRight();
	        }
	        fillUp(-1 + this.mFirstPosition, paddingRight);
	        correctTooLow(getChildCount());
	      }
      }
      else {
	      if (down)
	      {
	        int paddingTop;
	        if (count > 0) {
	          paddingTop = getChildAt(count - 1).getBottom() + this.mDividerHeight;
	        } else {
	          paddingTop = getListPaddingTop();
	        }
	        fillDown(count + this.mFirstPosition, paddingTop);
	        correctTooHigh(getChildCount());
	      }
	      else {
	        int paddingBottom;
	        if (count > 0) {
	          paddingBottom = getChildAt(0).getTop() - this.mDividerHeight;
	        } else {
	          paddingBottom = getHeight() - getListPaddingBottom();
	        }
	        fillUp(-1 + this.mFirstPosition, paddingBottom);
	        correctTooLow(getChildCount());
	      }
      }
    }

    /**
     * Adds items backward from pos, each ending one divider before the previous child, until the
     * leading padding is reached or position 0 is placed. Example: pos 5, adding 5, 4 and 3,
     * leaves position at 2, so mFirstPosition becomes 3. If nothing is added it becomes pos + 1.
     */
    protected View fillUp(int pos, int nextEnd){
        View selectedView = null;
        int selectedPosition = this.mSelectedPosition;
        int position = pos;
        View child;
        if(isHorizontalStyle()) {       
            int paddingLeft = this.mListPadding.left;
            int end = nextEnd;
            while ((end > paddingLeft) && (position >= 0)){
                boolean selected = position == selectedPosition;
                child = makeAndAddView(position, end, false, this.mListPadding.top, selected);
                end = child.getLeft() - this.mDividerWidth;
                if (selected){
                    selectedView = child;
                }
                position--;
            }
        }
        else {
            int paddingTop = this.mListPadding.top;
            int end = nextEnd;
            while ((end > paddingTop) && (position >= 0)){
                boolean selected = position == selectedPosition;
                child = makeAndAddView(position, end, false, this.mListPadding.left, selected);
                end = child.getTop() - this.mDividerHeight;
                if (selected){
                    selectedView = child;
                }
                position--;
            }
        }
        this.mFirstPosition = (position + 1);
        return selectedView;
    }
    
    /**
     * Returns the position of the first child whose right edge is at or after x, or -1 when there
     * are no children or x is past them all.
     */
    @Override
    int findMotionColumn(int x){
        int position = -1;
        int i = getChildCount();
        if (i > 0){
            for (int j = 0; j < i; j++){
                View child = getChildAt(j);
                if (x <= child.getRight()){
                    position = j + this.mFirstPosition;
                    break;
                }
            }
        }
        return position;
    }
    
    /**
     * Find the row closest to y. This row will be used as the motion row when scrolling
     *
     * @param y Where the user touched
     * @return The position of the first (or only) item in the row containing y
     */
    @Override
    int findMotionRow(int y)
    {
        int childCount = getChildCount();
        if (childCount > 0)
        {
            for (int i = 0; i < childCount; i++)
            {
                View v = getChildAt(i);
                if (y <= v.getBottom())
                {
                    return this.mFirstPosition + i;
                }
            }
            // A y beyond the last child maps to the last attached position rather than -1.
            return this.mFirstPosition + childCount - 1;
        }
        return -1;
    }

    /**
     * Searches header or footer views by id, skipping views that start their own id namespace.
     * Returns the first match or null.
     */
    View findViewInHeadersOrFooters(ArrayList<FixedViewInfo> where,
            int id){
        if (where != null){
            int count = where.size();
 
            for (int i = 0; i < count; i++){
                View v = where.get(i).view;
                if (!v.isRootNamespace()){
                    View view = v.findViewById(id);
                    if (view != null){
                        return view;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Same search as findViewInHeadersOrFooters, matching by tag.
     */
    View findViewTagInHeadersOrFooters(ArrayList<FixedViewInfo> where, Object tag)
    {
      if (where != null)
      {
          int count = where.size();
          for (int i = 0; i < count; i++)
          {
              View view = where.get(i).view;
              if (!view.isRootNamespace())
              {
                  View view2 = view.findViewWithTag(tag);
                  if (view2 != null)
                  return view2;
              }
          }
      }
      return null;
    }
    
    /**
     * Falls back to header views, then footer views, so they can be found by id even while they
     * are not attached as children.
     */
    @Override
    protected View findViewTraversal(int id)
    {
        View v = super.findViewTraversal(id);
        if (v != null){
            return v;
        }
        else{
            v = findViewInHeadersOrFooters(this.mHeaderViewInfos, id);
            if (v != null){
                return v;
            }
            else{
                v = findViewInHeadersOrFooters(this.mFooterViewInfos, id);
                if (v != null){
                    return v;
                }
            }
        }
        return null;
    }

    @Override
    protected View findViewWithTagTraversal(Object tag)
    {
        View view = super.findViewWithTagTraversal(tag);
        if (view != null){
            return view;
        }
        else{
            view = findViewTagInHeadersOrFooters(this.mHeaderViewInfos, tag);
            if (view != null){
                return view;
            }
            else{
                view = findViewTagInHeadersOrFooters(this.mFooterViewInfos, tag);
                if (view != null){
                    return view;
                }
            }
        }
        return null;
    }
    
    /**
     * Jumps the selection to the first or last selectable item and lays out in the matching force
     * mode. It reports a move whenever the selection was not already at that end, even when no
     * selectable position was found.
     */
    boolean fullScroll(int direction){
      int lookForSelectablePosition;
      boolean moved = false;
      if (isHorizontalStyle()) {
          if(direction == View.FOCUS_LEFT) {
	          if(this.mSelectedPosition != 0) {
	              // In touch mode lookForSelectablePosition returns -1, so only the invalidate
	              // happens.
	              lookForSelectablePosition = lookForSelectablePosition(0, true);
	              if(lookForSelectablePosition >= 0){
	                  this.mLayoutMode = 7;
	                  setSelectionInt(lookForSelectablePosition);
	                  invokeOnItemScrollListener();
	              }
	              moved = true;
	          }
          }
          else if(direction == View.FOCUS_RIGHT) {
              if(this.mSelectedPosition < this.mItemCount - 1) {
                  lookForSelectablePosition = lookForSelectablePosition(this.mItemCount - 1, true);
                  if(lookForSelectablePosition >= 0){
                      this.mLayoutMode = 8;
                      setSelectionInt(lookForSelectablePosition);
                      invokeOnItemScrollListener();
                  }
                  moved = true;
              }
          }
      }
      else {
          if(direction == View.FOCUS_UP) {
              if(this.mSelectedPosition != 0) {
                  lookForSelectablePosition = lookForSelectablePosition(0, true);
                  if(lookForSelectablePosition >= 0){
                      this.mLayoutMode = 1;
                      setSelectionInt(lookForSelectablePosition);
                      invokeOnItemScrollListener();
                  }
                  moved = true;
              }
          }
          else if(direction == View.FOCUS_DOWN) {
              if(this.mSelectedPosition < this.mItemCount - 1) {
                  lookForSelectablePosition = lookForSelectablePosition(this.mItemCount - 1, true);
                  if(lookForSelectablePosition >= 0){
                      this.mLayoutMode = 3;
                      setSelectionInt(lookForSelectablePosition);
                      invokeOnItemScrollListener();
                  }
                  moved = true;
              }
          }
      }
      if(moved) invalidate();
      return moved;
    }
    
    @Override
    public ListAdapter getAdapter(){
        return this.mAdapter;
    }
    
    public int getCheckedItemPosition() {
        // Only single mode with exactly one stored entry reports a position; otherwise -1.
        if (this.mChoiceMode == 1 && this.mCheckStates != null && this.mCheckStates.size() == 1) {
            return this.mCheckStates.keyAt(0);
        }

        return -1;
    }

    /**
     * Returns the internal array itself, so changes made by the caller change the list's check
     * states.
     */
    public SparseBooleanArray getCheckedItemPositions() {
        if (this.mChoiceMode != 0) {
            return this.mCheckStates;
        }
        return null;
    }

    public int getChoiceMode() {
        return this.mChoiceMode;
    }

    public Drawable getDivider() {
        return this.mDivider;
    }

    public int getDividerHeight() {
        return this.mDividerHeight;
    }

    public int getDividerWidth() {
        return this.mDividerWidth;
    }

    @Override
    public int getFooterViewsCount() {
        return this.mFooterViewInfos.size();
    }

    @Override
    public int getHeaderViewsCount() {
        return this.mHeaderViewInfos.size();
    }

    public boolean getItemsCanFocus() {
        return this.mItemsCanFocus;
    }

    /**
     * Returns the list's height, from its top and bottom edges.
     */
    public int getListBottom() {
        return this.mBottom - this.mTop;
    }

    /**
     * Each call builds a new drawable from the captured selector's constant state.
     */
    public Drawable getListSelector() {
        return this.mListSelector.getConstantState().newDrawable();
    }

	/**
	 * Example: a horizontal list 600 px wide allows (int)(0.33 * 600) = 198 px per arrow scroll.
	 */
	public int getMaxScrollAmount() {
		if (isHorizontalStyle()) {
			return (int) (MAX_SCROLL_FACTOR * (this.mRight - this.mLeft));
		} else {
			return (int) (MAX_SCROLL_FACTOR * (this.mBottom - this.mTop));
		}
	}

    public boolean getRoundedCornerGetView() {       
        return this.mRoundedCornerGetView;
    }
  
    public boolean isEndRound() {       
        return this.mDrawEndRound;
    }

	public boolean isFakeSelectorOn() {
		return mFakeSelectorOn;
	}

	@Override
	boolean isInBouncing() {
		return this.mInBouncing;
	}

	public boolean isItemChecked(int position) {
		if (this.mChoiceMode != 0 && this.mCheckStates != null) {
			return this.mCheckStates.get(position);
		}

		return false;
	}

    public boolean isTransparentWrap() {
    	return this.mTransparentWrap;
    }
    
    public boolean isUseDivider() {
    	return this.mUseDivider;
    }
    
    public boolean isWrappingHeader() {
    	return this.mWrappingHeader;
    }
 
	/**
	 * Rebuilds all children for the current adapter state. It detaches them, refills using the
	 * strategy mLayoutMode selects, restores focus and selector, then resets the layout mode and
	 * sync flags. Nested calls return at once while a pass is running.
	 */
	@Override
	protected void layoutChildren() {
		// The guard only sets and clears mBlockLayoutRequests if it was clear on entry, so a pass
		// started inside another returns without work.
		boolean blockLayoutRequests = this.mBlockLayoutRequests;
		if (!blockLayoutRequests){	
			this.mBlockLayoutRequests = true;
		}
		else {
			return;
		}

		try {
			super.layoutChildren();
			invalidate();		
			if (this.mAdapter == null) {
				resetList();
				invokeOnItemScrollListener();
				return;
			}
			// The usable range excludes padding and the base class's border sizes on each side.
			int listTop = this.mListPadding.top + super.getTopBorderHeight();
			int listBottom = (getBottom() - getTop()) - this.mListPadding.bottom - super.getBottomBorderHeight();
			int listLeft = this.mListPadding.left + super.getLeftBorderWidth();
			int listRight = (getRight() - getLeft()) - this.mListPadding.right - super.getRightBorderWidth();
			int childCount = getChildCount();
			View sel;
			View oldSel = null;
			View oldFirst = null;
			View newSel = null;
			View focusLayoutRestoreView = null;
			View focusLayoutRestoreDirectChild = null;
			int index;
			int delta = 0;
			boolean dataChanged;
			// Views must be captured before detachAllViewsFromParent. Set-selection mode needs the
			// view at the next selection, and the default branch, which also covers move-selection
			// mode 6, needs the old selection, the old first child and the target at index plus
			// delta.
			switch (this.mLayoutMode){
			case 1: // force top
			case 3: // force bottom
			case 4: // specific
			case 5: // sync
			case 7: // force left
			case 8: // force right
				break;
			case 2: // set selection
				index = this.mNextSelectedPosition - this.mFirstPosition;
				if ((index >= 0) && (index < childCount)){
					newSel = getChildAt(index);
				}
				break;
			default:
				index = mSelectedPosition - mFirstPosition;
			    if(index >= 0 && index < childCount) {
			    	oldSel = getChildAt(index);
			    }
			    oldFirst = getChildAt(0);
			    if(mNextSelectedPosition >= 0) {
			      // delta is how far the selection moves in this pass. With no pending selection
			      // it stays 0.
			      delta = mNextSelectedPosition - mSelectedPosition;
			    }
			    newSel = getChildAt(index + delta);
			    break;
			}
			dataChanged = this.mDataChanged;
			// handleDataChanged can change mLayoutMode, the item count and the sync position, so
			// it runs before they are read.
			if (dataChanged){
				handleDataChanged();
			}
			if (this.mItemCount == 0){
				resetList();
				invokeOnItemScrollListener();
				return;
			}
			setSelectedPositionInt(this.mNextSelectedPosition);
			int firstPosition = this.mFirstPosition;
			HtcAbsListView2.RecycleBin recycleBin = this.mRecycler;
			// After a data change positions can no longer be trusted, so every child goes to
			// scrap. Otherwise children are kept as active views so makeAndAddView can reuse them
			// by position.
			if (dataChanged){
				for (int i = 0; i < childCount; i++){
					recycleBin.addScrapView(getChildAt(i));
				}
			}
			else{
				recycleBin.fillActiveViews(childCount, firstPosition);
			}
			View focusedChild = getFocusedChild();
			if (focusedChild != null) {			  
				// Focus inside a child is detached temporarily and restored later. This happens
				// only when positions are stable or the focused child is a header or footer.
				if (!dataChanged || isDirectChildHeaderOrFooter(focusedChild)) {
					focusLayoutRestoreDirectChild = focusedChild;
					focusLayoutRestoreView = findFocus();
					if (focusLayoutRestoreView != null) {
						focusLayoutRestoreView.onStartTemporaryDetach();
					}
				}
				// The list takes focus itself so that focus is not lost while its children are
				// detached.
				requestFocus();
			}
			// Every fill path below re-adds what it needs, and the leftovers are scrapped
			// afterwards.
			detachAllViewsFromParent();
			switch (this.mLayoutMode){
			case 1: // force top
				this.mFirstPosition = 0;
				// Force-top and force-left start at position 0 at the start edge, while
				// force-bottom and force-right fill backward from the last item at the end edge.
				sel = fillFromTop(listTop);
				adjustViewsUpOrDown();
				break;
			case 2: // set selection
				// When the new selection was attached it keeps its old offset; otherwise the
				// selection is centred in the range.
				if (newSel != null) {
					if(isHorizontalStyle()) {
					  sel = fillFromSelection(newSel.getLeft(), listLeft, listRight);
					}
					else {
					  sel = fillFromSelection(newSel.getTop(), listTop, listBottom);
					}
				}
				else {
				  if(isHorizontalStyle()) {
	                  sel = fillFromMiddle(listLeft, listRight);
				  }
				  else {
                      sel = fillFromMiddle(listTop, listBottom);
				  }
				}
				break;
			case 3: // force bottom
				sel = fillUp(-1 + this.mItemCount, listBottom);
				adjustViewsUpOrDown();
				break;
			case 4: // specific
				// Specific mode anchors the reconciled selection at the offset stored by
				// setSelectionFromTop or setSelectionFromLeft.
				int selectedPosition = reconcileSelectedPosition();
				if(isHorizontalStyle()) {
				  sel = fillSpecific(selectedPosition, mSpecificLeft);
				}
				else {
				  sel = fillSpecific(selectedPosition, mSpecificTop);
				}
				break;
			case 5: // sync
				sel = fillSpecific(mSyncPosition, isHorizontalStyle() ? mSpecificLeft : mSpecificTop);
				break;
			case 6: // move selection
				sel = null;
				// Move-selection needs the previously selected view. Without it nothing is filled
				// and sel stays null.
				if (oldSel != null) {
					if(isHorizontalStyle()) {
					    sel = moveSelection(oldSel, newSel, delta, listLeft, listRight);
					}
					else {
						sel = moveSelection(oldSel, newSel, delta, listTop, listBottom);
					}
				}
				break;
			case 7: // force left
				this.mFirstPosition = 0;
				sel = fillFromTop(listLeft);
				adjustViewsUpOrDown();
				break;
			case 8: // force right
				sel = fillUp(-1 + this.mItemCount, listRight);
				adjustViewsUpOrDown();
				break;
			default:
				// A first layout with no children picks an initial selection and fills from the
				// stacking end. mBottomFirst makes a vertical top-stacked list start filled from
				// the end.
				if (childCount == 0){
					if (!this.mStackFromBottom){
						int position = lookForSelectablePosition(0, true);
						setSelectedPositionInt(position);
						if(isHorizontalStyle()) {
						    sel = fillFromTop(listLeft);
					    }
						else if (this.mBottomFirst && this.mItemCount > 1){
							sel = fillUp(-1 + this.mItemCount, listBottom);
						}else {
								sel = fillFromTop(listTop);
						}
					}else {
					  int position = lookForSelectablePosition(mItemCount - 1, false);
					  setSelectedPositionInt(position);
					  if(isHorizontalStyle()){
					      sel = fillUp(mItemCount - 1, listRight);
					  }
					  else {
					    sel = fillUp(mItemCount - 1, listBottom);
					  }
					}		
				}
				else {
					// Relayout with children keeps the selection at its old offset, or else the
					// first position at its old offset, or else restarts at position 0.
					if ((mSelectedPosition >= 0) && (mSelectedPosition < mItemCount)) {
						if(isHorizontalStyle()) { 	
							sel = fillSpecific(mSelectedPosition, oldSel == null ? listLeft : oldSel.getLeft());
						}
						else {
							sel = fillSpecific(mSelectedPosition, oldSel == null ? listTop : oldSel.getTop());
						}
					}
					else {
						if (mFirstPosition < mItemCount){
							if(isHorizontalStyle()) {
							    sel = fillSpecific(mFirstPosition, oldFirst == null ? listLeft : oldFirst.getLeft());
							}
							else {
								sel = fillSpecific(mFirstPosition, oldFirst == null ? listTop : oldFirst.getTop());
							}
						}else {
							if(isHorizontalStyle()) {
								sel = fillSpecific(0, listLeft);
							}
							else {
								sel = fillSpecific(0, listTop);
							}
						}
					}
				}
				break;
			}
			// Active views left unclaimed by this pass move to the scrap heap.
			recycleBin.scrapActiveViews();
			if (sel != null){
				// When items can focus and the list has focus, the previously focused view is
				// restored if it sits in the new selection. Otherwise the selection itself takes
				// focus. On success the selection drawing is turned off, and on failure the
				// selector is positioned normally.
				if (this.mItemsCanFocus && hasFocus() && !sel.hasFocus()){
					boolean focusWasTaken = false;
					if ((sel == focusLayoutRestoreDirectChild && focusLayoutRestoreView != null && focusLayoutRestoreView.requestFocus()) || sel.requestFocus()){
						focusWasTaken = true;
					}
					if (!focusWasTaken){
						View focused = getFocusedChild();
						if(focused != null)focused.clearFocus();
						positionSelector(sel);
					}
					else{
						sel.setSelected(false);
						this.mSelectorRect.setEmpty();
					}
				}
				else{
					positionSelector(sel);
				}
				this.mSelectedTop = sel.getTop();
				this.mSelectedLeft = sel.getLeft();
			}
			else{
				mSelectedTop = 0;
				this.mSelectedLeft = 0;
				this.mSelectorRect.setEmpty();
				if (hasFocus() && focusLayoutRestoreView != null){
					focusLayoutRestoreView.requestFocus();
				}

			}
			
			if (focusLayoutRestoreView != null && focusLayoutRestoreView.getWindowToken() != null){
				focusLayoutRestoreView.onFinishTemporaryDetach();
			}
			// The pass has consumed the pending mode, data change, sync and next selection, so
			// they are reset before scroll indicators and listeners are updated.
			this.mLayoutMode = 0;
			this.mDataChanged = false;
			this.mNeedSync = false;
			setNextSelectedPositionInt(this.mSelectedPosition);
			updateScrollIndicators();
			if (this.mItemCount > 0){
				checkSelectionChanged();
			}
			invokeOnItemScrollListener();
		} 
		finally {
			if (!blockLayoutRequests){
				this.mBlockLayoutRequests = false;
			}
		}
	}

    /**
     * Returns position adjusted to the nearest enabled item, searching down or up, or -1. It
     * always returns -1 in touch mode or without an adapter. Example: items 0 and 1 disabled,
     * searching down from 0 gives 2.
     */
    @Override
    int lookForSelectablePosition(int position, boolean lookDown){
        ListAdapter adapter = this.mAdapter;
        if ((adapter != null) && (!isInTouchMode())){
            int count = adapter.getCount();
            if (!this.mAreAllItemsSelectable){
                if (lookDown){
                    position = Math.max(0, position);
                    while ((position < count) && (!adapter.isEnabled(position))){
                        position += 1;
                    }
                }
                else{
                    position = Math.min(position, count - 1);
                    while ((position >= 0) && (!adapter.isEnabled(position))){
                        position += -1;
                    }
                }
                if ((position >= 0) && (position < count)){
                    return position;
                }
            }
            else if ((position >= 0) && (position < count)){
                return position;
            }
        }
        return -1;
    }

    /**
     * Sums padding, measured item heights and dividers from startPosition to endPosition (-1
     * meaning the last item), stopping at maxHeight. When disallowPartialChildPosition is 0 or
     * more, an item past that position which would only partly fit is left out, and the height
     * before it is returned.
     */
    final int measureHeightOfChildren(int widthMeasureSpec, int startPosition, int endPosition, int maxHeight,
            int disallowPartialChildPosition){
        int prevHeightWithoutPartialChild = 0;
        ListAdapter adapter = this.mAdapter;
        if (adapter != null){
            int returnedHeight = this.mListPadding.top + this.mListPadding.bottom;
            int dividerHeight;
            if ((this.mDividerHeight > 0) && (this.mDivider != null)){
                dividerHeight = this.mDividerHeight;
            }
            else{
                dividerHeight = 0;
            }
            if (endPosition == -1){
                endPosition = -1 + adapter.getCount();
            }
            HtcAbsListView2.RecycleBin recycleBin = this.mRecycler;
            boolean shouldRecycle = recycleOnMeasure(); 
            for(int pos = startPosition; pos <= endPosition; pos++){
                View child = obtainView(pos);
                measureScrapChild(child, pos, widthMeasureSpec);
                // A divider is counted before every item except position 0.
                if (pos > 0){
                    returnedHeight += dividerHeight;
                }
                if (shouldRecycle){
                    recycleBin.addScrapView(child);
                }
                returnedHeight += child.getMeasuredHeight();
                // Example: max 500, items 200 each, no dividers, disallow 0. The sums are 200,
                // 400, 600; at 600 the partial third item is dropped and 400 is returned. With -1,
                // 500 is returned.
                if (returnedHeight >= maxHeight){
                    if ((disallowPartialChildPosition >= 0) && (pos > disallowPartialChildPosition)
                        && (prevHeightWithoutPartialChild > 0)){
                        if (returnedHeight != maxHeight){
                            return prevHeightWithoutPartialChild;
                       }
                    }
                    return maxHeight;
                }
                if ((disallowPartialChildPosition >= 0) && (pos >= disallowPartialChildPosition)){
                    prevHeightWithoutPartialChild = returnedHeight;
                }     
            }           
            return returnedHeight;
        }
        return this.mListPadding.top + this.mListPadding.bottom;
    }
    
    /**
     * Width counterpart of measureHeightOfChildren, with the same partial-item rule on the
     * horizontal axis.
     */
    final int measureWidthOfChildren(int heightMeasureSpec, int startPosition, int endPosition, int maxWidth,
            int disallowPartialChildPosition){
        int prevWidthWithoutPartialChild = 0;
        ListAdapter adapter = this.mAdapter;
        if (adapter != null){
            int returnedWidth = this.mListPadding.left + this.mListPadding.right;
            int dividerWidth;
            if ((this.mDividerWidth > 0) && (this.mDivider != null)){
                dividerWidth = this.mDividerWidth;
            }
            else{
                dividerWidth = 0;
            }
            if (endPosition == -1){
                endPosition = -1 + adapter.getCount();
            }
            HtcAbsListView2.RecycleBin recycleBin = this.mRecycler;
            boolean shouldRecycle = recycleOnMeasure(); 
            for(int pos = startPosition; pos <= endPosition; pos++){
                View child = obtainView(pos);
                measureScrapChild(child, pos, heightMeasureSpec);
                if (pos > 0){
                    returnedWidth += dividerWidth;
                }
                if (shouldRecycle){
                    recycleBin.addScrapView(child);
                }
                returnedWidth += child.getMeasuredWidth();
                if (returnedWidth >= maxWidth){
                    if ((disallowPartialChildPosition >= 0) && (pos > disallowPartialChildPosition)
                        && (prevWidthWithoutPartialChild > 0)){
                        if (returnedWidth != maxWidth){
                            return prevWidthWithoutPartialChild;
                       }
                    }
                    return maxWidth;
                }
                if ((disallowPartialChildPosition >= 0) && (pos >= disallowPartialChildPosition)){
                    prevWidthWithoutPartialChild = returnedWidth;
                }      
            }           
            return returnedWidth;
        }
        return this.mListPadding.left + this.mListPadding.right;
    }
  
    /**
     * Removes the deferred click and clears press and bounce state, so nothing pending runs
     * against a list that is no longer attached.
     */
    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        if (this.mCheckForItemReleased != null) {
            removeCallbacks(this.mCheckForItemReleased);
        }
        if (mPressedViews != null) {
            mPressedViews.clear();
        }
        if (mPressAnimators != null) {
            mPressAnimators.clear();
        }
        if (mBoucingAnimatorSet != null) {
            mBoucingAnimatorSet.removeAllListeners();
            mBoucingAnimatorSet = null;
        }
    }
    
    /**
     * Child views declared inside the list in XML become header views and are then removed as
     * children. If the entries attribute already set an adapter, addHeaderView throws here.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        
        int count = getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                addHeaderView(getChildAt(i));
            }
            removeAllViews();
        }
    }
    
    /**
     * On gaining focus from a known rectangle, selects the enabled attached item nearest to that
     * rectangle in the focus direction. Otherwise, including on loss of focus, it requests a
     * layout.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect){
        int closetChildIndex = -1;
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if ((gainFocus) && (previouslyFocusedRect != null)){
            // The previous rect is shifted by this list's scroll, into the same coordinates as the
            // child rects from offsetDescendantRectToMyCoords.
            previouslyFocusedRect.offset(this.mScrollX, this.mScrollY);
            Rect otherRect = this.mTempRect;
            int minDistance = Integer.MAX_VALUE;
            int childCount = getChildCount();
            int firstPosition = this.mFirstPosition;
            ListAdapter adapter = this.mAdapter;
            for (int i = 0; i < childCount; i++){
                if (!adapter.isEnabled(firstPosition + i)){
                    continue;
                }
                View otherView = getChildAt(i);
                otherView.getDrawingRect(otherRect);
                offsetDescendantRectToMyCoords(otherView, otherRect);         
                int distance = getDistance(previouslyFocusedRect, otherRect, direction);
                if (distance < minDistance){
                    minDistance = distance;
                    closetChildIndex = i;
                }
            }
        }
        if (closetChildIndex >= 0){
            setSelection(closetChildIndex + this.mFirstPosition);
        }
        else{
            requestLayout();
        }
    }
    /**
     * A down event starts bounce tracking at its x coordinate, unless bouncing is disabled or
     * blocked.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent p1) {
        if (p1.getAction() == MotionEvent.ACTION_DOWN && this.mOverScrollAnimationEnabled && !this.mPreventOverScroll) {
            float motion = p1.getX();
            this.mPre = motion;
            this.mStart = motion;
            this.mSame = true;
        }
        return super.onInterceptTouchEvent(p1);
    }
    
    /**
     * The key entry points all go through commonKey; single events use a count of 1.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        return commonKey(keyCode, 1, event);
    }
    
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event){
        return commonKey(keyCode, repeatCount, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        return commonKey(keyCode, 1, event);
    }
    
    /**
     * Measures the list. In an unspecified dimension it sizes from the first item. In an at-most
     * dimension it sums the items up to the limit. The specs are stored for later use when items
     * are measured.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int ms_widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int ms_heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int ms_ValWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int ms_ValHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int childWidth = 0;
        int childHeight = 0;
        if (this.mAdapter == null){
            this.mItemCount = 0;
        }else{
            this.mItemCount = this.mAdapter.getCount();
        }
        if (this.mItemCount > 0){
            // Only an unspecified dimension needs item 0 measured. The scrap view is recycled
            // afterwards when recycleOnMeasure allows it.
            if ((ms_widthMode == MeasureSpec.UNSPECIFIED) || (ms_heightMode == MeasureSpec.UNSPECIFIED)){
                View child = obtainView(0);
                measureScrapChild(child, 0, widthMeasureSpec);

                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();

                if (recycleOnMeasure()){
                    this.mRecycler.addScrapView(child);
                }
            }
        }
        if (ms_widthMode == MeasureSpec.UNSPECIFIED) {
        	int horizontalPadding = this.mListPadding.left + this.mListPadding.right;
          // Unspecified width: the first item's width plus horizontal padding plus the vertical
          // scrollbar width.
          ms_ValWidth = childWidth + horizontalPadding +
          getVerticalScrollbarWidth();
        }
        if (ms_heightMode == MeasureSpec.UNSPECIFIED) {
        	int verticalPadding = this.mListPadding.top + this.mListPadding.bottom;
          // Unspecified height: the first item's height plus vertical padding plus two fading
          // edges.
          ms_ValHeight = childHeight + verticalPadding +
          2 * getVerticalFadingEdgeLength();
        }
        if (ms_heightMode == MeasureSpec.AT_MOST) {
          ms_ValHeight = measureHeightOfChildren(widthMeasureSpec, 0, -1, ms_ValHeight, -1);
        }
        if (ms_widthMode == MeasureSpec.AT_MOST) {
          ms_ValWidth = measureWidthOfChildren(heightMeasureSpec, 0, -1, ms_ValWidth, -1);
        }

        setMeasuredDimension(ms_ValWidth, ms_ValHeight);
        // setupChild and measureItem build child specs from these stored parent specs.
        this.mWidthMeasureSpec = widthMeasureSpec;
        this.mHeightMeasureSpec = heightMeasureSpec;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state){
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        // A saved null check state leaves the current array untouched.
        if (ss.checkState != null){
            this.mCheckStates = ss.checkState;
        }
    }
    
    @Override
    public Parcelable onSaveInstanceState(){
        return new SavedState(super.onSaveInstanceState(), this.mCheckStates);
    }
    
    /**
     * Adds edge bounce and press animation to the base touch handling. Every path ends by passing
     * the event to the base class, except a down event with edge flags when items can focus, which
     * returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_CANCEL && this.mClickAnimationEnabled) {
            cancelPressAnimation();
        }

        // Down and move events go here; up and cancel events go to the release branch below.
        if (ev.getAction() != MotionEvent.ACTION_UP && ev.getAction() != MotionEvent.ACTION_CANCEL) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                if (this.mClickAnimationEnabled && isInBouncing()) {
                    cancelPressAnimation();
                }
                // Bounce tracking runs on moves only when over-scroll animation is enabled and not
                // blocked.
                if (this.mOverScrollAnimationEnabled && !this.mPreventOverScroll) {
                    this.mCurrent = ev.getX();
                    if (this.mSame && this.mCurrent != this.mStart) {
                        this.mSame = false;
                    }
                    // Dragging to the right
                    if (this.mCurrent > this.mStart) {
                        if (this.getFirstVisiblePosition() == 0) {
                            // First item rests on the border and the finger is not on it
                            if (this.getChildAt(0) != null && this.getChildAt(0).getLeft() == getPaddingLeft()
                                    && this.findMotionColumn((int) ev.getX()) != this.getFirstVisiblePosition()) {
                                // Threshold is exceeded, shift the items
                                if ((this.mCurrent - this.mStart) > MIN_DIFF) {
                                    // Example: start 100, current 300, previous 250. current is
                                    // past previous, so diff = 200 / 10 = 20. When the finger has
                                    // backed off, the previous x is used instead, so the items do
                                    // not follow the retreat.
                                    this.mInBouncing = true;
                                    float diff;
                                    if (this.mCurrent > this.mPre) {
                                        diff = (this.mCurrent - this.mStart) / NONSENSITIVE_FACTOR;
                                    }
                                    else {
                                        diff = (this.mPre - this.mStart) / NONSENSITIVE_FACTOR;
                                    }
                                    if (diff > MAX_DIFF) {
                                        diff = MAX_DIFF;
                                    }
                                    int setDiffX = 0;
                                    // Child 0 stays fixed. Each later child moves by diff plus the
                                    // accumulated extra, and each child that ends before the touch
                                    // start adds another diff, so the items before the finger fan
                                    // out in steps.
                                    for (int i = 1; i < this.getChildCount() && this.getChildAt(i) != null; i++) {
                                        this.getChildAt(i).setTranslationX(diff + setDiffX);
                                        if (this.getChildAt(i).getRight() < this.mStart) {
                                            setDiffX = (int) (diff + setDiffX);
                                        }
                                    }
                                    this.invalidate();
                                    return super.onTouchEvent(ev);
                                }
                                // Below the threshold but still bouncing, the base class's motion
                                // origin fields are reset to the current point.
                                if (this.mInBouncing) {
                                    int initX = (int) ev.getX();
                                    int initY = (int) ev.getY();
                                    this.mMotionY = initY;
                                    this.mLastX = initX;
                                    this.mMotionX = initX;
                                    this.mMotionPosition = pointToPosition(initX, initY);
                                }
                                return super.onTouchEvent(ev);
                            }
                            // Not resting at the start edge: any bounce ends and tracking restarts
                            // from the current x.
                            this.doAnimFinalize();
                            this.mPre = this.mCurrent;
                            this.mStart = this.mCurrent;
                            return super.onTouchEvent(ev);
                        }
                        this.doAnimFinalize();
                        return super.onTouchEvent(ev);
                    }
                    // Dragging to the left
                    if (this.mCurrent < this.mStart) {
                        this.getLastVisiblePosition();
                        this.getChildAt(this.getChildCount() - 1);
                        // Leftward mirror: applies only when the last item is attached and its
                        // right edge is flush with the right padding.
                        if (this.getLastVisiblePosition() == this.getCount() - 1) {
                            // Last item rests on the border and the finger is not on it
                            if (this.getChildAt(this.getChildCount() - 1) != null
                                    && this.getChildAt(this.getChildCount() - 1).getRight() == this.getWidth() - this.mListPadding.right
                                    && this.findMotionColumn((int) ev.getX()) != this.getLastVisiblePosition()) {
                                // Threshold is exceeded, shift the items
                                if ((this.mStart - this.mCurrent) > MIN_DIFF) {
                                    this.mInBouncing = true;
                                    float diff;
                                    // A negative diff is computed the same way and clamped at -36.
                                    if (this.mCurrent < this.mPre) {
                                        diff = (this.mCurrent - this.mStart) / NONSENSITIVE_FACTOR;
                                    }
                                    else {
                                        diff = (this.mPre - this.mStart) / NONSENSITIVE_FACTOR;
                                    }
                                    if (diff < -MAX_DIFF) {
                                        diff = -MAX_DIFF;
                                    }
                                    int setDiffX = 0;
                                    // The last child stays fixed, and children from the
                                    // second-to-last backward move. Each one that starts after the
                                    // touch start increases the offset for the ones before it.
                                    for (int j = this.getChildCount() - 2; j > -1 && this.getChildAt(j) != null; j--) {
                                        this.getChildAt(j).setTranslationX((diff + setDiffX));
                                        if (this.getChildAt(j).getLeft() > this.mStart) {
                                            setDiffX = (int) (diff + setDiffX);
                                        }
                                    }
                                    this.invalidate();
                                    return super.onTouchEvent(ev);
                                }
                                if (this.mInBouncing) {
                                    int initX = (int) ev.getX();
                                    int initY = (int) ev.getY();
                                    this.mMotionY = initY;
                                    this.mLastX = initX;
                                    this.mMotionX = initX;
                                    this.mMotionPosition = pointToPosition(initX, initY);
                                }
                                return super.onTouchEvent(ev);
                            }
                            this.doAnimFinalize();
                            this.mPre = this.mCurrent;
                            this.mStart = this.mCurrent;
                            return super.onTouchEvent(ev);
                        }
                        this.doAnimFinalize();
                        return super.onTouchEvent(ev);
                    }
                    // Not moved horizontally
                    this.mPre = ev.getX();
                }
            }
            else if (ev.getAction() == MotionEvent.ACTION_DOWN && mItemsCanFocus && ev.getEdgeFlags() != 0) {
                return false;
            }
        }
        else if (this.mOverScrollAnimationEnabled && !this.mPreventOverScroll) {
            if (this.mSame && ev.getX() != this.mStart) {
                this.mSame = false;
            }
            // While bouncing, animate the items back to their original place.
            if (this.mInBouncing) {
                // Builds one animation that returns every translated child to translationX 0 in
                // 130 ms. It covers the same children the move step shifted, and finishing or
                // cancelling calls doAnimFinalize.
                AnimatorSet overScrollAnimationSet = new AnimatorSet();
                if (this.mCurrent > this.mStart) {
                    for (int i = 1; i < this.getChildCount() && this.getChildAt(i) != null; i++) {
                        PropertyValuesHolder scrollToOriginState = 
                                PropertyValuesHolder.ofFloat("translationX", 0f);
                        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(
                                this.getChildAt(i), scrollToOriginState);
                        anim.setDuration(130);
                        overScrollAnimationSet.playTogether(anim);
                    }
                }
                else {
                    for (int i = this.getChildCount() - 2; i > -1 && this.getChildAt(i) != null; i--) {
                        PropertyValuesHolder scrollToOriginState = 
                                PropertyValuesHolder.ofFloat("translationX", 0f);
                        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(
                                this.getChildAt(i), scrollToOriginState);
                        anim.setDuration(130);
                        overScrollAnimationSet.playTogether(anim);
                    }
                }
                overScrollAnimationSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator arg0) {
                        doAnimFinalize();
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        doAnimFinalize();
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }
                });
                overScrollAnimationSet.start();
                this.mBoucingAnimatorSet = overScrollAnimationSet;
                return super.onTouchEvent(ev);
            }
            // Without a bounce, the start and previous x are set to -200 until the next down
            // event.
            this.mStart = -200.0f;
            this.mPre = -200.0f;
        }
        if (this.mClickAnimationEnabled) {
            // The touched child is found by x column, even in vertical style.
            int pos = this.findMotionColumn((int) ev.getX()) - mFirstPosition;
            View v = this.getChildAt(pos);
            if (v != null) {
                // A down event on an enabled item while the data is unchanged schedules the press
                // animation after mCheckForPressAnimationDelay.
                if(mDataChanged == false && ev.getAction() == MotionEvent.ACTION_DOWN && mAdapter.isEnabled(pos + mFirstPosition) &&
                        mTouchMode != 4) {
                    mPressedView = v;
                    if (mPendingCheckForPressAnimation == null) {
                        mPendingCheckForPressAnimation = new CheckForPressAnimation();
                    }
                    mPendingCheckForPressAnimation.setAnimatedView(v);
                    postDelayed(mPendingCheckForPressAnimation, mCheckForPressAnimationDelay);
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE && mTouchMode == 3) {
                    cancelPressAnimation();
                } else if ((ev.getAction() == MotionEvent.ACTION_UP) && (mTouchMode != 4) && 
                          (mFastScroller == null || mFastScroller.getState() != STATE_DRAGGING)) {
                    if(mPendingCheckForPressAnimation != null) {
                        removeCallbacks(mPendingCheckForPressAnimation);
                    }
                    releaseItem(v);                      
                } else if ((ev.getAction() == MotionEvent.ACTION_CANCEL)) {
                    cancelPressAnimation();
                }
            }
        }
        return super.onTouchEvent(ev);
    }
    
    /**
     * Losing window focus drops the deferred click and, when click animation is on, every press
     * animation.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) 
    {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
            if (mCheckForItemReleased != null) {
                removeCallbacks(mCheckForItemReleased);
            }
            if (mClickAnimationEnabled)
                cancelPressAnimation();
        }
    }

	/**
	 * Moves the selection by about one screen of items, then lays out in specific mode with the
	 * selection just past the padding and fading edge, or in a force mode when the target is near
	 * an end. Returns false when no selectable target exists.
	 */
	boolean pageScroll(int direction) {
		int targetPos = -1;
		boolean down = false;
		
		if (direction == View.FOCUS_UP){
			// Example, moving up: selection 10 with 8 children targets max(0, 10 - 8 - 1) = 1.
			// Since 1 < 8, force-top layout is used.
			targetPos = Math.max(0, mSelectedPosition - getChildCount() - 1);
		}
		else if (direction == View.FOCUS_DOWN){
			// Example, moving down: selection 10 with 8 children and 100 items targets 17. A
			// target above 100 - 8 = 92 switches to force-bottom layout.
			targetPos = Math.min(mItemCount - 1, mSelectedPosition + getChildCount() - 1);
			down = true;
		}

		if (targetPos >= 0){
			targetPos = lookForSelectablePosition(targetPos, down);
			if (targetPos >= 0){
				this.mLayoutMode = 4;
				if (isHorizontalStyle()){
					this.mSpecificLeft = this.mPaddingLeft + getHorizontalFadingEdgeLength();
					if (down && (targetPos > this.mItemCount - getChildCount())){
						this.mLayoutMode = 8;
					}
					if (!down && (targetPos < getChildCount())){
						this.mLayoutMode = 7;
					}
				}
				else {
					this.mSpecificTop = this.mPaddingTop + getVerticalFadingEdgeLength();
					if (down && (targetPos > this.mItemCount - getChildCount())){
						this.mLayoutMode = 3;
					}
					if (!down && (targetPos < getChildCount())){
						this.mLayoutMode = 1;
					}
				}
				setSelectionInt(targetPos);
				invokeOnItemScrollListener();
				invalidate();
				return true;
			}
		}
		return false;
    }

    /**
     * Updates check states for the clicked position and schedules a relayout, then performs the
     * click at once if the view is at full scale, or defers it until its release animation is
     * over.
     */
    @Override
    public boolean performItemClick(View v, int position, long id) {
        boolean handled = false;
        if (this.mChoiceMode != 0) {
            handled = true;
            // Multiple mode toggles the position. Single mode only acts when the position was
            // unchecked, clearing the others and checking it, so clicking the checked item keeps
            // it checked.
            if (this.mChoiceMode == 2) {
                boolean newChecked = !this.mCheckStates.get(position, false);
                this.mCheckStates.put(position, newChecked);
            } 
            else if (!this.mCheckStates.get(position, false)) {
                this.mCheckStates.clear();
                this.mCheckStates.put(position, true);
            }
            // Marking the data changed and remembering the sync state makes the next layout
            // rebuild the items at the same scroll position, so checked views are updated.
            this.mDataChanged = true;
            this.rememberSyncState();
            this.requestLayout();
        }
        // Only perform click when animation is done.
        if (v.getScaleX() == 1.0f && v.getScaleY() == 1.0f) {
            return handled | super.performItemClick(v, position, id);
        }
        else {
        	// A deferred click returns true at once. The real click happens later in
        	// CheckForItemReleased.
        	if(this.mCheckForItemReleased == null) this.mCheckForItemReleased = new CheckForItemReleased();
        	// Removed again in onDetachedFromWindow().
        	this.mCheckForItemReleased.start(v, position, id);
        	return true;
        }
    }

    // To optionally recycle on measure.
    protected boolean recycleOnMeasure() {
        // Subclasses can return false to keep views obtained during measuring out of the recycle
        // bin.
        return true;
    }

    /**
     * Does nothing here; subclasses can override it.
     */
    protected void releaseItem() {
        
    }

    /**
     * Reverses the press on every recorded view, or plays a combined pulse on a tapped view that
     * never got its press, then forgets all press state.
     */
    protected void releaseItem(View startPressAnimationView) {

        for (int i = 0; i < mPressedViews.size(); i++) {
            final View v = mPressedViews.get(i);
            if (v != null) {
                final Animator previous = mPressAnimators.get(v);
                // First do release animation.
                Animator oa = get2DReleaseAnimation(v, true);
                // The release waits 50 ms and then ends any press still running, so the two
                // animations never run on the same view together. With the 60 ms release, the view
                // is back at scale 1 about 110 ms after the call.
                oa.setStartDelay(50);
                oa.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(final Animator animation) {
                        // End a still running press animation.
                        if (previous != null && previous.isRunning()) {
                            previous.end();
                        }
                    }
                });
                oa.start();
            }
        }
        // The combined pulse plays only when no press animation was recorded, the view is the one
        // pressed, it is at full scale, the window has focus and the touch mode is not 3.
        if (startPressAnimationView != null && startPressAnimationView.getScaleX() == 1.0f
                && startPressAnimationView.getScaleY() == 1.0f
                && mTouchMode != 3
                && mPressAnimators.size() == 0 && mPressedView == startPressAnimationView
                && hasWindowFocus()) {
            ObjectAnimator objectAnimator = get2DReleaseAnimation(startPressAnimationView, false);
            objectAnimator.start();
        }
        mPressedViews.clear();
        mPressAnimators.clear();
    }
    
    /**
     * The adapter must be the header and footer wrapper. setAdapter creates that wrapper only if
     * header or footer infos existed when it was called. Before any adapter is set, only the info
     * is removed and false is returned.
     */
    public boolean removeFooterView(View v) {
        if (this.mFooterViewInfos.size() > 0) {
            boolean result = false;
            if (this.mAdapter != null && ((HtcHeaderViewListAdapter2) this.mAdapter).removeFooter(v)) {
                this.mDataSetObserver.onChanged();
                result = true;
            }
            this.removeFixedViewInfo(v, this.mFooterViewInfos);
            return result;
        }
        else {
            return false;
        }
    }

    /**
     * Mirrors removeFooterView for header records: the adapter must be the header and footer
     * wrapper, and before any adapter is set only the record is removed and false is returned.
     */
    public boolean removeHeaderView(View v) {
        if (this.mHeaderViewInfos.size() > 0) {
            boolean result = false;
            if (this.mAdapter != null && ((HtcHeaderViewListAdapter2) this.mAdapter).removeHeader(v)) {
                this.mDataSetObserver.onChanged();
                result = true;
            }
            this.removeFixedViewInfo(v, this.mHeaderViewInfos);
            return result;
        }
        else {
            return false;
        }
    }
    
    /**
     * Scrolls the list so the child's rectangle becomes visible inside the edges left after the
     * fading edges, using scrollListItemsBy. It then moves the selector to the child. The rect
     * passed in is shifted into list coordinates. Returns true when it scrolled.
     */
    public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate)
    {
        int rectLeftWithinChild = 0;
        boolean rectIsVisible = false;
        // Both offsets are applied in both styles, so the rect ends up in list coordinates before
        // either axis is compared.
        rect.offset(child.getLeft(), child.getTop());
        rect.offset(-child.getScrollX(), -child.getScrollY());
        int height = 0;
        int listUnfadedBottom;
        if(isHorizontalStyle()) {
	        int rectLeft = rect.left;
	        int listWidth = getWidth();
	        int listLeft = getScrollX();
	        int listRight = listLeft + listWidth;
	        int horizontalFadingEdge = getHorizontalFadingEdgeLength();
	        // The fading edge strip only counts against the visible range when it is showing and
	        // applies to this rect or selection.
	        if ((showingLeftFadingEdge()) && ((this.mSelectedPosition > 0) || (rectLeft > horizontalFadingEdge))){
	            listLeft += horizontalFadingEdge;
	        }
	        int listUnfadedRight = getChildAt(-1 + getChildCount()).getRight();
	        if ((showingRightFadingEdge()) && ((this.mSelectedPosition < -1 + this.mItemCount) || (rect.right < listUnfadedRight - horizontalFadingEdge))){
	            listRight -= horizontalFadingEdge;
	        }
	        if ((rect.right > listRight) && (rect.left > listLeft)){
	            if (rect.width() > listWidth){
	                rectLeftWithinChild += (rect.left - listLeft);
	            }
	            else {
	                rectLeftWithinChild += (rect.right - listRight);
	            }
	            // The scroll is capped so that the last attached child does not move past the
	            // right limit.
	            rectLeftWithinChild = Math.min(rectLeftWithinChild, listUnfadedRight - listRight);
	        }
	        else if ((rect.left < listLeft) && (rect.right < listRight)){
	        	if (rect.width() > listWidth){
	        		rectLeftWithinChild -= (listRight - rect.right);
	        	}
	        	else {
	             rectLeftWithinChild -= (listLeft - rect.left);
	            }
	            // The backward scroll is limited by how far the first attached child lies before
	            // the left limit.
	            rectLeftWithinChild = Math.max(rectLeftWithinChild, getChildAt(0).getLeft() - listLeft);
	        }    
	        if (rectLeftWithinChild != 0){
	            rectIsVisible = true;
	        }   
	        
	        if (rectIsVisible){
	            scrollListItemsBy(-rectLeftWithinChild);
	            positionSelector(child);
	            this.mSelectedLeft = child.getLeft();
	            invalidate();
	        }
        }
        else {
	        int rectTop = rect.top;
	        int listHeight = getHeight();
	        int listTop = getScrollY();
	        int listBottom = listTop + listHeight;
	        int verticalFadingEdge = getVerticalFadingEdgeLength();
	        if ((showingTopFadingEdge()) && ((this.mSelectedPosition > 0) || (rectTop > verticalFadingEdge))){
	            listTop += verticalFadingEdge;
	        }
	        listUnfadedBottom = getChildAt(-1 + getChildCount()).getBottom();
	        if ((showingBottomFadingEdge()) && ((this.mSelectedPosition < -1 + this.mItemCount) || (rect.bottom < listUnfadedBottom - verticalFadingEdge))){
	            listBottom -= verticalFadingEdge;
	        }
	        // Example: visible range 0 to 800, rect 750 to 850. The overflow is 50, and with the
	        // last child ending at 900 the cap is 100, so the list scrolls 50 px toward the top.
	        if ((rect.bottom > listBottom) && (rect.top > listTop)){
	            // A rect taller than the list is aligned by its top rather than its bottom.
	            if (rect.height() > listHeight){
	                height = 0 + (rect.top - listTop);
	            }
	            else{
	                height = 0 + (rect.bottom - listBottom);
	            }
	            height = Math.min(height, listUnfadedBottom - listBottom);
	        }
	        else if ((rect.top < listTop) && (rect.bottom < listBottom)){          
	            if (rect.height() > listHeight){
	                height = 0 - (listBottom - rect.bottom);
	            }
	            else{
	                height = 0 - (listTop - rect.top);
	            }
	            // Upward scrolls are limited by the first attached child's top, so there is no gap
	            // above it.
	            height = Math.max(height, getChildAt(0).getTop() - listTop);
	        }    
	        if (height != 0){
	            rectIsVisible = true;
	        }   
	        
	        if (rectIsVisible){
	            scrollListItemsBy(-height);
	            positionSelector(child);
	            this.mSelectedTop = child.getTop();
	            invalidate();
	        }
        }
        return rectIsVisible;
    }
    
    @Override
    void resetList()
    {
        // The layout mode goes back to normal as well, so a pending force or specific mode does
        // not carry over after a reset.
        super.resetList();

        this.mLayoutMode = 0;
    }
    
    /**
     * Switches adapters: unregisters the old observer, resets the list and the recycle bin, wraps
     * the adapter with header and footer records when any exist, registers a new observer, picks
     * the initial selection, clears check states and requests layout.
     */
    @Override
    public void setAdapter(ListAdapter adapter){
        int position;
        if ((this.mAdapter != null) && (this.mDataSetObserver != null)){
            this.mAdapter.unregisterDataSetObserver(this.mDataSetObserver);
        }
        resetList();
        this.mRecycler.clear();
        // Wrapping is decided here only. Header or footer records added later do not change an
        // unwrapped adapter.
        if ((this.mHeaderViewInfos.size() > 0) || (this.mFooterViewInfos.size() > 0)){
            this.mAdapter = new HtcHeaderViewListAdapter2(this.mHeaderViewInfos, this.mFooterViewInfos, adapter);
        }
        else{
            this.mAdapter = adapter;
        }
        
        this.mOldSelectedPosition = -1;
        this.mOldSelectedRowId = Long.MIN_VALUE;
        if (this.mAdapter != null){
            this.mAreAllItemsSelectable = this.mAdapter.areAllItemsEnabled();
            this.mOldItemCount = this.mItemCount;
            this.mItemCount = this.mAdapter.getCount();
            checkFocus();
            this.mDataSetObserver = new HtcAdapterView2.AdapterDataSetObserver();
            this.mAdapter.registerDataSetObserver(this.mDataSetObserver);
            // The recycle bin needs the number of view types before any view is scrapped.
            this.mRecycler.setViewTypeCount(this.mAdapter.getViewTypeCount());        
            // The initial selection is the first selectable item at the stacking end. In touch
            // mode it is -1.
            if (this.mStackFromBottom){
                position = lookForSelectablePosition(-1 + this.mItemCount, false);
            }
            else{
                position = lookForSelectablePosition(0, true);
            }
            setSelectedPositionInt(position);
            setNextSelectedPositionInt(position);       
            if (this.mItemCount == 0){
                checkSelectionChanged();
            }
        }
        else{
            this.mAreAllItemsSelectable = true;
            checkFocus();
            checkSelectionChanged();
        }

        if (this.mCheckStates != null){
            mCheckStates.clear();
        }
        requestLayout();
    }
    
    public void setBottomFirst(boolean bottomFirst){
        mBottomFirst = bottomFirst;
    }

    /**
     * The check array is created on the first non-zero mode and kept when the mode returns to
     * none; it is just ignored there.
     */
    public void setChoiceMode(int choiceMode){
        this.mChoiceMode = choiceMode;
        if ((this.mChoiceMode != 0) && (this.mCheckStates == null)){
            this.mCheckStates = new SparseBooleanArray();
        }
    }
    
    /**
     * Takes the divider's thickness on the current axis from its intrinsic size, so the
     * orientation must already be fixed. A ColorDrawable is marked to be clipped when drawn. The
     * separator divider defaults to the first divider set.
     */
    public void setDivider(Drawable divider)
    {
        if(isHorizontalStyle()) {
            if (divider != null) 
            {
                this.mDividerWidth = divider.getIntrinsicWidth();
                this.mClipDivider = (divider instanceof ColorDrawable);
            } 
            else 
            {
                this.mDividerWidth = 0;
                this.mClipDivider = false;
            }
        }
        else {
            if (divider != null) 
            {
                this.mDividerHeight = divider.getIntrinsicHeight();
                this.mClipDivider = (divider instanceof ColorDrawable);
            } 
            else 
            {
                this.mDividerHeight = 0;
                this.mClipDivider = false;
            }
        }
        this.mDivider = divider;
        if (this.mSeperatorDiver == null) 
          this.mSeperatorDiver = divider;
        requestLayoutIfNecessary();
    }
    
    /**
     * Stores the height as given and relays out if needed. A later setDivider replaces it with the
     * intrinsic height.
     */
    public void setDividerHeight(int height)
    {
        this.mDividerHeight = height;

        requestLayoutIfNecessary();
    }
    
    public void setDividerWidth(int width)
    {
        this.mDividerWidth = width;

        requestLayoutIfNecessary();
    }

    public void setFooterDividersEnabled(boolean enabled)
    {
        this.mFooterDividersEnabled = enabled;
        invalidate();
    }
    
    public void setHeaderDividersEnabled(boolean enabled)
    {
      this.mHeaderDividersEnabled = enabled;
      invalidate();
    }
 
    /**
     * In single mode, all states are cleared and only a true value checks the position. A
     * layout is requested only when not already in layout.
     */
    public void setItemChecked(int position, boolean value){
        if (this.mChoiceMode != 0){
            if (this.mChoiceMode == 2){
                this.mCheckStates.put(position, value);
            }
            else{
                this.mCheckStates.clear();
                if (value){
                    this.mCheckStates.put(position, true);
                }
            }
            if (!this.mInLayout && !this.mBlockLayoutRequests){
                this.mDataChanged = true;
                this.rememberSyncState();
                this.requestLayout();
            }
        }
    }
    
    /**
     * Disabling passes the given flag value to setDescendantFocusability. Enabling only sets the
     * field and leaves descendant focusability as it was.
     */
    public void setItemsCanFocus(boolean itemCanFocus){
        this.mItemsCanFocus = itemCanFocus;
        if (!itemCanFocus){
            setDescendantFocusability(393216);
        }
    }

    public void setRoundedCornerGetView(boolean on) {     
        this.mRoundedCornerGetView = on;
    }
    
    /**
     * Selects the position with its leading edge at the list start, along the axis of the current
     * style.
     */
    @Override
    public void setSelection(int position){
        if(this.isHorizontalStyle()) {
            setSelectionFromLeft(position, 0);
        }
        else {
            setSelectionFromTop(position, 0);    
        }
    }
    
    /**
     * With headers present, only the next selected position is set to 0 and no layout is
     * requested. Without headers, position 0 is selected through setSelection, or stored for the
     * first layout when no adapter is set.
     */
    public void setSelectionAfterHeaderView(){
        int count = this.mHeaderViewInfos.size();
        if (count > 0){
            this.mNextSelectedPosition = 0;
            return;
        }
        if (this.mAdapter != null){
            setSelection(count);
        }
        else{
            this.mNextSelectedPosition = count;
            this.mLayoutMode = 2;
        }
    }
    
    /**
     * Selects position with its left edge x pixels past the left padding and border. Outside touch
     * mode it snaps to a selectable item; in touch mode it records the position for resurrection.
     * Nothing happens without an adapter or for a negative position.
     */
    public void setSelectionFromLeft(int position, int x){
        if(this.mAdapter == null) return;
        if (!isInTouchMode()){
             position = this.lookForSelectablePosition(position, true);
            if (position >= 0){
                this.setNextSelectedPositionInt(position);
            }
          
        }
        else{
            this.mResurrectToPosition = position;
        }
        
        if(position >= 0) {
          this.mLayoutMode = 4;
          this.mSpecificLeft = (x + ( this.mListPadding.left + super.getLeftBorderWidth()));
          // A sync still pending from a data change is redirected to this position, so the next
          // layout lands here.
          if (this.mNeedSync) {
            this.mSyncPosition = position;
            this.mSyncColumnId = this.mAdapter.getItemId(position);
          }
          requestLayout();
        }
    }
    
    /**
     * Vertical counterpart: the stored offset is y plus top padding plus top border, so y = 30
     * with padding 10 and border 2 anchors the item at 42.
     */
    public void setSelectionFromTop(int position, int y){
        if(this.mAdapter == null) return;

        if (!isInTouchMode()){
            position = this.lookForSelectablePosition(position, true);
            if (position >= 0){
                this.setNextSelectedPositionInt(position);
            }
        }
        else{
            this.mResurrectToPosition = position;
        }
        
        if(position >= 0) {
          this.mLayoutMode = 4;
          this.mSpecificTop = (y + (this.mListPadding.top + super.getTopBorderHeight()));
          if (this.mNeedSync) {
            this.mSyncPosition = position;
            this.mSyncRowId = this.mAdapter.getItemId(position);
          }
          requestLayout();
        }
    }

    /**
     * Sets the next selection and lays out synchronously, so the move is visible before the method
     * returns.
     */
    @Override
    void setSelectionInt(int position){
        setNextSelectedPositionInt(position);
        layoutChildren();
    }

    public void setSeperatorDiver(Drawable diver){
        this.mSeperatorDiver = diver;
    }
    
    /**
     * Turning wrapping on also turns dividers on; turning it off leaves mUseDivider unchanged.
     */
    public void setTransparentWrap(boolean isWrapped) {
    	this.mTransparentWrap = isWrapped;
    	if(this.mTransparentWrap == true) this.mUseDivider = true;
    }
    
    public void setUseDivider(boolean need) {
    	this.mUseDivider = need;
    }
    
    public void setWrappingHeader(boolean wrappedHeader) {
    	this.mWrappingHeader = wrappedHeader;
    }

    /**
     * Subclasses return false for positions that should get the separator drawable. This default
     * always draws mDivider.
     */
    protected boolean shouldDrawSeperatorDivider(int position){
        return true;
    }

    /**
     * Result of a focus-driven arrow move: the adapter position of the item holding the new focus,
     * and how far to scroll.
     */
    private static class ArrowScrollFocusResult{
        private int mAmountToScroll;
        private int mSelectedPosition;

        public int getAmountToScroll(){
            return this.mAmountToScroll;
        }
        
        public int getSelectedPosition(){
            return this.mSelectedPosition;
        }
        
        void populate(int selectedPosition, int amountToScroll){
            this.mSelectedPosition = selectedPosition;
            this.mAmountToScroll = amountToScroll;
        }
    }
   
    /**
     * One header or footer: the view, the data the wrapped adapter reports for it, and whether it
     * can be selected. It is an inner class, so every instance belongs to a list.
     */
    public class FixedViewInfo{
        public Object data;
        public boolean isSelectable;
        public View view;
    }
   
    /**
     * Saved state adding the check states to the base view state.
     */
    static class SavedState extends BaseSavedState{
    	/**
         * Used to remember which items are selected.
         */
        SparseBooleanArray checkState;

        /**
         * Constructor called from onSaveInstanceState()
         */
        SavedState(Parcelable superState, SparseBooleanArray checkState) {
            super(superState);
            this.checkState = checkState;
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            checkState = in.readSparseBooleanArray();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Writes the check states after the base state, in the order the parcel constructor
            // reads them back.
            super.writeToParcel(out, flags);
            out.writeSparseBooleanArray(checkState);
        }

        @Override
        public String toString() {
            return "ListView.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " checkState=" + checkState + "}";
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
