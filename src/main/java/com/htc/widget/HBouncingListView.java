/*
 * Lets a list be dragged or flung past its first or last item and then animates it back to the
 * edge, switched on by mBouncingEnabled and mirrored for vertical and horizontal layouts through
 * isHorizontalStyle(). On ACTION_DOWN, touch dispatch arms a flag for each edge the list already
 * rests against. While a flag is set, the matching get*Boundary override allows overscroll of half
 * the inner extent. Finger movement away from an edge, ACTION_UP and ACTION_CANCEL clear the flags
 * again. On release or at the end of a fling, onUp and BouncingFlingRunnable.endFling measure how
 * far the first or last child sits past the padded edge and start a 500 ms scroll back by that
 * distance. The four edge flags, the child-span caches taken on ACTION_DOWN and the shared
 * mFlingRunnable tie these paths together.
 */
package com.htc.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Filterable;

import com.htc.htcjavaflag.HtcBuildFlag;

public class HBouncingListView extends HtcListViewCore2 {
	
	
    private static final String TAG = "HtcBouncingList";
    private static final int SCROLL_OVER_BOUNDARY_THRESHOLD = 0;
    
    /**
     * Read once when the class loads; gates every verbose log call in this class.
     */
    private static boolean localLOGV = HtcBuildFlag.Htc_DEBUG_flag;
    
    /**
     * When false, touch dispatch, onUp, scroll tracking, fling creation and the boundary getters
     * all fall through to the superclass behaviour.
     */
    protected boolean mBouncingEnabled = false;
    
    /**
     * Edge flags: set on ACTION_DOWN only if the list already rests at that edge, and set on both
     * edges of the active axis while a bounce-back animation runs; while set, the matching
     * get*Boundary returns half the inner extent.
     */
    private boolean mEnableScrollOverTopBoundary = false;
    private boolean mEnableScrollOverBottomBoundary = false;
    private boolean mEnableScrollOverLeftBoundary = false;
    private boolean mEnableScrollOverRightBoundary = false;
    
    /**
     * Span of the attached children, cached on ACTION_DOWN when the first item is shown and the
     * content is shorter than the view. Otherwise it is Integer.MAX_VALUE, so the min() in the
     * bounce-back from the end edge always picks the distance to the padded edge.
     */
    private int mChildrenTotalHeight = Integer.MAX_VALUE;
    private int mChildrenTotalWidth = Integer.MAX_VALUE;
    
    /**
     * Read by the ACTION_CANCEL branch; when true, a cancel while the content is displaced past an
     * edge requests a layout.
     */
    private boolean mAutoRelayoutOnActionCancel = true;

    /**
     * Deceleration in pixels per second squared, read only by getTotalDistance; final, so each
     * constructor must set it.
     */
    private final float mDeceleration;
    
    public HBouncingListView(Context context) {
        super(context);
        // density * 160 gives the screen's dots per inch, e.g. density 2.0 gives 320; the same
        // expression is repeated in all three constructors, so a change must be made in each.
        final float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        mDeceleration = 385.826f * ppi * ViewConfiguration.getScrollFriction();
    }

    public HBouncingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        mDeceleration = 385.826f * ppi * ViewConfiguration.getScrollFriction();
    }


    public HBouncingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        mDeceleration = 385.826f * ppi * ViewConfiguration.getScrollFriction();
    }

    /**
     * Takes the doTouchEvent path only while bouncing; both paths end in super.dispatchTouchEvent,
     * so the extra step only updates edge flags and caches before normal handling.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mBouncingEnabled)
            return doTouchEvent(ev);

        return super.dispatchTouchEvent(ev);
    }


    /**
     * Adjusts edge flags and child-span caches for the event's action, then hands the event to the
     * superclass unchanged.
     */
    private boolean doTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();

        /*
		 * If we can scroll over the boundary when the user moves his finger to
		 * that direction, cancel the scrolling.
		 */
        if (action == MotionEvent.ACTION_MOVE) {
	        // Moves only ever clear a flag, never arm one. Once the finger travels away from an
	        // armed edge, compared with mMotionX or mMotionY, that edge stays unarmed for the rest
	        // of the gesture; e.g. mMotionY 400 and y 380 clears the top flag.
	        if (isHorizontalStyle()) {
	            final int x = (int)ev.getX();
	
	            if (mMotionX > x && mEnableScrollOverLeftBoundary) {
	                //cancel if move from right to left
	                enableScrollOverLeftBoundary(false);
	            } else if (mMotionX < x && mEnableScrollOverRightBoundary) {
	                //cancel if move from left to right
	                enableScrollOverRightBoundary(false);
	            }
	        } else {
	            final int y = (int)ev.getY();      
	
	            if (mMotionY > y && mEnableScrollOverTopBoundary) {
	                //cancel if move from bottom to top
	                enableScrollOverTopBoundary(false);
	            } else if (mMotionY < y && mEnableScrollOverBottomBoundary) {
	                //cancel if move from top to bottom
	                enableScrollOverBottomBoundary(false);
	            }
	        }
        }
        else if (action == MotionEvent.ACTION_DOWN) {
        	// Clearing all four first keeps flags from an earlier gesture or bounce from leaking
        	// into this one; only edges the list currently touches are re-armed below.
        	disableScrollOverBoundary();
        	final int childCount = getChildCount();
            if(childCount > 0){
            	if(isHorizontalStyle()){
            		  if (getChildAt(0) != null) {
            	            // leftOffset <= 0 means the first child's left is at or right of the
            	            // padded left edge; e.g. padding 10 and child left 10 gives 0 and arms
            	            // the edge, while child left -5 gives 15 and does not.
            	            final int leftOffset = mListPadding.left - getChildAt(0).getLeft();
            		        final int firstPosition = getFirstVisiblePosition();
            	            if (firstPosition == 0 && leftOffset <= 0) {
            	            	enableScrollOverLeftBoundary(true);
            	            }
            	            }
            	        if (getChildAt(childCount - 1) != null) {
            	        // rightOffset <= 0 means the last adapter item ends inside the padded
            	        // right edge; when all items fit, both the left and right edges are armed
            	        // at once.
            	        final int rightOffset =  getChildAt (childCount - 1 ).getRight() -(getWidth() - mListPadding.right);
            	        final int lastPosition = getLastVisiblePosition();
            	        if (lastPosition == getCount() - 1 && rightOffset <= 0) {
            	            enableScrollOverRightBoundary(true);
            	        	}
                    	}
            	}
            	else{
            		if (getChildAt(0) != null) {
            			// Same test on the vertical axis: the first item is attached and its top
            			// is not above the padded top.
            			final int topOffset = mListPadding.top - getChildAt(0).getTop();
            			final int firstPosition = getFirstVisiblePosition();
            			if (firstPosition == 0 && topOffset <= 0) {
            				enableScrollOverTopBoundary(true);
            			}
            		}
            		if (getChildAt(childCount - 1) != null) {
        				// bottomOffset <= 0 with the last adapter item attached means the list
        				// already shows its end.
        				final int bottomOffset = (getChildAt(childCount - 1).getBottom() - (getHeight() - mListPadding.bottom));
        				final int lastPosition = getLastVisiblePosition();
        				if (lastPosition == getCount() - 1 && bottomOffset <= 0) {
        					enableScrollOverBottomBoundary(true);
        				}
        			}
            	}
            	}
            	
        	// The cached span is only trusted when item 0 is attached, because otherwise the
        	// distance from the first item to the last child is unknown.
        	if (isHorizontalStyle()) {
        		 if (mFirstPosition != 0) {
        	            // Don't know the width of the first child.
        	            mChildrenTotalWidth = Integer.MAX_VALUE;
        	        }
        	        else {
        	            final int childrenCount = getChildCount();
        	            // Span from the first child's left to the last child's right, or 0 without
        	            // children. It is kept only when smaller than the view width; e.g. 300 px
        	            // of items in a 480 px view caches 300, while 600 px caches
        	            // Integer.MAX_VALUE.
        	            final int wi = ((childrenCount > 0) && (getChildAt(0) != null) && (getChildAt(getChildCount() - 1) != null)) ?
        	                        getChildAt(getChildCount() - 1).getRight() - getChildAt(0).getLeft() : 0;
        	            if (wi < getWidth())
        	                mChildrenTotalWidth = wi;
        	            else
        	                mChildrenTotalWidth = Integer.MAX_VALUE;

        	        }

        	        if(localLOGV)
        	        	Log.v(TAG, "mChildrenTotalHeight = " + mChildrenTotalHeight + ", childrenCount = " + getChildCount());

        	        if (localLOGV)
        	            Log.i(TAG, "dispatchTouchEvent(ACTION_DOWN)");
        	}
        	else{
    	        if (mFirstPosition != 0) {
    	            // Don't know the height of the first child.
    	            mChildrenTotalHeight = Integer.MAX_VALUE;
    	        }
    	        else {
    	            final int childrenCount = getChildCount();
    	            // Same measure on the vertical axis; e.g. 300 px of items in an 800 px view
    	            // caches 300.
    	            final int hi = ((childrenCount > 0) && (getChildAt(0) != null) && (getChildAt(getChildCount() - 1) != null)) ?
    	                        getChildAt(getChildCount() - 1).getBottom() - getChildAt(0).getTop() : 0;
    	            if (hi < getHeight())
    	                mChildrenTotalHeight = hi;
    	            else
    	                mChildrenTotalHeight = Integer.MAX_VALUE;

    	        }

    	        if(localLOGV)
    	        	Log.v(TAG, "mChildrenTotalWidth = " + mChildrenTotalWidth + ", childrenCount = " + getChildCount());

    	        if (localLOGV)
    	            Log.i(TAG, "dispatchTouchEvent(ACTION_DOWN)");
        	}
        }
        else if (action == MotionEvent.ACTION_UP) {
        	// After this the boundary getters return superclass values, unless a bounce-back
        	// started later by onUp re-arms them.
        	disableScrollOverBoundary();
        }
        else if (action == MotionEvent.ACTION_CANCEL) {
			// Flags are cleared before the relayout check so the layout pass runs with the
			// superclass boundaries.
			disableScrollOverBoundary();

			if (localLOGV)
			    Log.i(TAG, "dispatchTouchEvent(ACTION_CANCEL)");
			
			// Only edges of the active axis are checked; a cancelled gesture that leaves content
			// displaced past an edge is snapped back by a layout pass rather than by an animation.
			if(isHorizontalStyle()){
				if (isAutoRelayoutOnActionCancel() && (isOverLeftBoundary() || isOverRightBoundary())) {
	                // Refresh to get the boundary.
	                requestLayout();
	            }
			}
			else if (isAutoRelayoutOnActionCancel() && (isOverTopBoundary() || isOverBottomBoundary())) {
                // Refresh to get the boundary.
                requestLayout();
            }
			
		}

        return super.dispatchTouchEvent(ev);
    }


    /**
     * Public hook that requests a layout only when content is displaced past an edge on the active
     * axis; otherwise it does nothing.
     */
    public void onResumeRequestLayout() {
		
        if (isHorizontalStyle()) 
        {
        	if(isOverLeftBoundary() || isOverRightBoundary())
        		  requestLayout();
        }
        else 
        {
        
            if (isOverTopBoundary() || isOverBottomBoundary())
            {
            	requestLayout();
            	return;
            }
        }

    }

    /**
     * Clears all four flags regardless of orientation, returning every boundary getter to the
     * superclass value.
     */
    private void disableScrollOverBoundary() {
        enableScrollOverTopBoundary(false);
        enableScrollOverBottomBoundary(false);
        enableScrollOverLeftBoundary(false);
        enableScrollOverRightBoundary(false);
    }

    /**
     * Each edge setter logs under the same tag and message before storing the flag.
     */
    private void enableScrollOverTopBoundary(boolean isEnabled) {
        if (localLOGV)
            Log.i("enableScrollOverBoundary", "enableScrollOverBoundary(" + isEnabled + ")");

        mEnableScrollOverTopBoundary = isEnabled;
    }

    private void enableScrollOverLeftBoundary(boolean isEnabled) {
        if (localLOGV)
            Log.i("enableScrollOverBoundary", "enableScrollOverBoundary(" + isEnabled + ")");

        mEnableScrollOverLeftBoundary = isEnabled;
    }

    private void enableScrollOverBottomBoundary(boolean isEnabled) {
        if (localLOGV)
            Log.i("enableScrollOverBoundary", "enableScrollOverBoundary(" + isEnabled + ")");

        mEnableScrollOverBottomBoundary = isEnabled;
    }

    private void enableScrollOverRightBoundary(boolean isEnabled) {
        if (localLOGV)
            Log.i("enableScrollOverBoundary", "enableScrollOverBoundary(" + isEnabled + ")");

        mEnableScrollOverRightBoundary = isEnabled;
    }


    /**
     * False whenever item 0 is not attached, so a list scrolled into its middle never counts as
     * over the top. E.g. padding 8 and border 2 make the limit 10; a first child top of 30 returns
     * true.
     */
    private boolean isOverTopBoundary() {
        if (getChildCount() == 0 || mFirstPosition != 0 || getChildAt(0) == null) {
            //we can not scroll before list initialized.
            return false;
        }
        
        if (getChildAt(0).getTop() > mListPadding.top + getTopBorderHeight())
            return true;

        return false;
    }

    /**
     * Horizontal twin of isOverTopBoundary: item 0 attached and its left edge right of padding
     * plus border.
     */
    private boolean isOverLeftBoundary() {
        if (getChildCount() == 0 || mFirstPosition != 0 || getChildAt(0) == null) {
            //we can not scroll before list initialized.
            return false;
        }

        if (getChildAt(0).getLeft() > mListPadding.left + getLeftBorderWidth())
            return true;

        return false;
    }

    private boolean isOverBottomBoundary() {
        // mFirstPosition + getChildCount() == mItemCount means the last adapter item is attached.
        // For a list shorter than the view this is true even at rest (e.g. three 100 px items in
        // an 800 px view end at 300), which is why the bounce-back also weighs
        // mChildrenTotalHeight.
        if (getChildCount() == 0 || mFirstPosition + getChildCount() != mItemCount
                        || getChildAt(getChildCount() - 1) == null) {
            //we can not scroll before list initialized.
            return false;
        }

        if (getChildAt(getChildCount() - 1).getBottom() < getHeight() - mListPadding.bottom - getBottomBorderHeight())
            return true;

        return false;
    }

    /**
     * Horizontal twin of isOverBottomBoundary; it is also true at rest for a row shorter than the
     * view.
     */
    private boolean isOverRightBoundary() {
        if (getChildCount() == 0 || mFirstPosition + getChildCount() != mItemCount
                        || getChildAt(getChildCount() - 1) == null) {
            //we can not scroll before list initialized.
            return false;
        }

        if (getChildAt(getChildCount() - 1).getRight() < getWidth() - mListPadding.right - getRightBorderWidth())
            return true;

        return false;
    }

    /**
     * Delegates unchanged.
     */
    @Override
    boolean enableStopScrollNow() {
    	return super.enableStopScrollNow();
    }

    @Override
    int getTopBoundary() {
        // Inner height halved; e.g. height 800 with top and bottom padding of 20 and no borders
        // allows 380 px past the top.
        if (mBouncingEnabled && mEnableScrollOverTopBoundary) {
            //use half of the content height as scrolling boundary
            return (getHeight() - mListPadding.top -mListPadding.bottom - getTopBorderHeight() - getBottomBorderHeight()) / 2;
        }

        return super.getTopBoundary();
    }

    @Override
    int getBottomBoundary() {
        // Same half-height limit as the top edge, applied while the bottom flag is armed.
        if (mBouncingEnabled && mEnableScrollOverBottomBoundary) {
            //use half of the content height as scrolling boundary
             return (getHeight() - mListPadding.top -mListPadding.bottom - getTopBorderHeight() - getBottomBorderHeight()) / 2;
        }

        return super.getBottomBoundary();
    }

    @Override
    int getLeftBoundary() {
        // Inner width halved; e.g. width 480 with no padding or borders allows 240 px past the
        // left edge.
        if (mBouncingEnabled && mEnableScrollOverLeftBoundary) {
            //use half of the content width as scrolling boundary
            return (getWidth() - mListPadding.left - mListPadding.right - getLeftBorderWidth() - getRightBorderWidth()) / 2;
        }

        return super.getLeftBoundary();
    }

    @Override
    int getRightBoundary() {
        // Same half-width limit as the left edge, applied while the right flag is armed.
        if (mBouncingEnabled && mEnableScrollOverRightBoundary) {
            //use half of the content width as scrolling boundary
            return (getWidth() - mListPadding.left - mListPadding.right - getLeftBorderWidth() - getRightBorderWidth()) / 2;
        }

        return super.getRightBoundary();
    }

    /**
     * This method is called when a velocity tracker move out of screen while
     * moving.
     */
    @Override
    void onFling(int velocityY) {
    	
        // && binds tighter than ||, so this reads (vertical and over top or bottom) or (horizontal
        // and over left or right). A fling that starts displaced is replaced by onUp's
        // bounce-back.
        if (!isHorizontalStyle() && (isOverTopBoundary() || isOverBottomBoundary())|| isHorizontalStyle() && (isOverLeftBoundary() || isOverRightBoundary())) {
            // TODO: If we want to let user scroll the view after relayout as
            // normal, we need to distinguish between cancel event and fling
            // event.
            onUp();
        } else {
            // The runnable is created lazily, and its type follows mBouncingEnabled at creation
            // time.
            if (mFlingRunnable == null) {
                mFlingRunnable = getDefaultFlingRunnable();
            }

            // scroll state: fling
            reportScrollStateChange(2);

            // The velocity is negated before starting.
            mFlingRunnable.start(-velocityY);
        }
    }

    /**
     * While bouncing, a release past an edge starts an animated return, and the method returns
     * without calling super.onUp; only a release inside the bounds clears the flags and defers to
     * the superclass.
     */
    @Override
    void onUp() {
        if (!mBouncingEnabled) {
            super.onUp();
            return;
        }

        // Created here if needed, because the casts below need a runnable of the bouncing type,
        // which getDefaultFlingRunnable gives while bouncing is on.
        if (mFlingRunnable == null) {
            mFlingRunnable = getDefaultFlingRunnable();
        }

        if (isHorizontalStyle()) {
            if (isOverLeftBoundary() && getChildAt(0) != null) {
                //over left boundary: scroll back
                final int startDistance = getChildAt(0).getLeft() - mListPadding.left - getLeftBorderWidth();
                ((BouncingFlingRunnable)mFlingRunnable).startByDistance(startDistance);
                return;
            }
            else if (isOverRightBoundary()) {
                if (getChildAt(getChildCount() - 1) != null) {
                    // distance1 is the gap between the last child and the padded right edge.
                    // distance2 is how far the last child must move for the content to start at
                    // the padded left. The smaller gap is taken and negated, so a short row
                    // returns to the start rather than to the right edge.
                    int distance1 = getWidth() - getChildAt(getChildCount() - 1).getRight() - mListPadding.right - getRightBorderWidth();
                    int distance2 = mChildrenTotalWidth - getChildAt(getChildCount() - 1).getRight() + mListPadding.left + getLeftBorderWidth();
                    final int startDistance = - (distance2 < distance1 ? distance2 : distance1);
                    ((BouncingFlingRunnable)mFlingRunnable).startByDistance(startDistance);
                    return;
                }
            }
            else {
                disableScrollOverBoundary();
                super.onUp();
            }
        }
        else {
            if (isOverTopBoundary() && getChildAt(0) != null) {
                //over top boundary: scroll back
                final int startDistance = getChildAt(0).getTop() - mListPadding.top - getTopBorderHeight();
                ((BouncingFlingRunnable)mFlingRunnable).startByDistance(startDistance);
                return;
            }
            else if (isOverBottomBoundary()) {
                if (getChildAt(getChildCount() - 1) != null) {
                    // E.g. height 800, no padding or borders, cached span 300 and last bottom 200:
                    // distance1 600, distance2 100, so the list scrolls back by -100 and item 0
                    // lands at the top. An uncached Integer.MAX_VALUE span leaves distance1 as the
                    // choice.
                    int distance1 = getHeight() - getChildAt(getChildCount() - 1).getBottom() - mListPadding.bottom - getBottomBorderHeight();
                    int distance2 = mChildrenTotalHeight - getChildAt(getChildCount() - 1).getBottom() + mListPadding.top + getTopBorderHeight();
                    final int startDistance = - (distance2 < distance1 ? distance2 : distance1);
                    ((BouncingFlingRunnable)mFlingRunnable).startByDistance(startDistance);
                    return;
                }
            }
            else
            {
    			disableScrollOverBoundary();
    			super.onUp();
            }


        }
        
    }
    
    /**
     * Flags are cleared first so selection restoration sees the superclass boundaries.
     */
    @Override
    boolean resurrectSelection() {
        //we must disable over boundary flag here.
        disableScrollOverBoundary();
        return super.resurrectSelection();
    }
    
    /**
     * Both branches call the superclass first; with bouncing on, a fling that reaches a boundary
     * is then ended through endFling, which in BouncingFlingRunnable may start a bounce-back
     * instead of coming to rest.
     */
    @Override
    void onScrollToBoundary() {
        if (localLOGV)
            Log.v(TAG, "onScrollToBoundary()");

        if (mBouncingEnabled) {
            super.onScrollToBoundary();
            // touch mode: fling
            if (mFlingRunnable != null && mTouchMode == 4) {
                mFlingRunnable.endFling();
                if (localLOGV)
                    Log.v(TAG, "onScrollToBoundary()");
            }
        }
        else {
            super.onScrollToBoundary();
        }
    }

    /**
     * Estimates the pixels left to the list start (velocity >= 0) or end (negative), using the
     * largest attached child plus one pixel as the size of each unattached item. Integer.MAX_VALUE
     * is returned when there are no children or the child needed is null.
     */
    private int getEstimateDistance(float initialVelocity) {
        if(localLOGV)
        	Log.v(TAG, "initialVelocity = " + initialVelocity);

        int childrenCount = getChildCount();
        if (childrenCount > 0) {
            int childrenMaxWidth = 0;
            int childrenWidth = 0;
            int childrenMaxHeight = 0;
            int childrenHeight = 0;
            int i = 0;

            if (isHorizontalStyle()) {
                for (i = 0; i < childrenCount; i++) {

                    // A null child leaves childrenWidth at the previous child's value, so it
                    // cannot lower the maximum.
                    if (getChildAt(i) != null)
                        childrenWidth = getChildAt(i).getWidth();

                    if (childrenWidth > childrenMaxWidth)
                        childrenMaxWidth = childrenWidth;
                }

                if (initialVelocity >= 0) {
                    int firstVisiblePosition = getFirstVisiblePosition();
                    if (getChildAt(0) != null)
                        return firstVisiblePosition * (1 + childrenMaxWidth)
                                        - getChildAt(0).getLeft() + getLeftBorderWidth() + mListPadding.left;
                }
                else {
                    int lastVisiblePosition = getLastVisiblePosition();

                    if (getChildAt(getChildCount() - 1) != null)
                        return getChildAt(getChildCount() - 1).getRight() - getWidth()
                                        + getRightBorderWidth() + mListPadding.right
                                        + ((getCount() - 1 - lastVisiblePosition) * (1 + childrenMaxWidth));
                }
            }
            else {
                for (i = 0; i < childrenCount; i++) {

                    // A null child keeps the previous child's height here too.
                    if (getChildAt(i) != null)
                        childrenHeight = getChildAt(i).getHeight();

                    if (childrenHeight > childrenMaxHeight)
                        childrenMaxHeight = childrenHeight;
                }

                if (initialVelocity >= 0) {
                    int firstVisiblePosition = getFirstVisiblePosition();
                    if (getChildAt(0) != null)
                        return firstVisiblePosition * (1 + childrenMaxHeight)
                                        - getChildAt(0).getTop() + getTopBorderHeight() + mListPadding.top;
                }
                else {
                    int lastVisiblePosition = getLastVisiblePosition();

                    if (getChildAt(getChildCount() - 1) != null)
                        return getChildAt(getChildCount() - 1).getBottom() - getHeight()
                                        + getBottomBorderHeight() + mListPadding.bottom
                                        + ((getCount() - 1 - lastVisiblePosition) * (1 + childrenMaxHeight));
                }
            }
        }

        // Assume it will be more than one screen height.
        return Integer.MAX_VALUE;
    }

    /**
     * Distance v² / (2a) covered while slowing to rest from initialVelocity at mDeceleration,
     * truncated to int; e.g. 3000 px/s at 10000 px/s² gives 450.
     */
    private int getTotalDistance(float initialVelocity) {
        return (int)(initialVelocity * initialVelocity / (2 * mDeceleration));
    }

    /**
     * Sets the selector; with click animation enabled, a tinted focused-state
     * drawable is used instead and drawn on top.
     */
    @Override
    public void setSelector(Drawable sel) {
        // With click animation on, the caller's drawable is replaced by a state list that shows
        // only a resource drawable, and only when focused and not pressed, tinted with the overlay
        // colour via SRC_ATOP. The selector is also switched to draw on top. If the resource is
        // null, sel passes through unchanged.
        if(mClickAnimationEnabled) {
    		Resources res = getContext().getResources();
			Drawable drawable = res.getDrawable(com.htc.linewidgets.R.drawable.text_select_handle_middle_mtrl_alpha); 
			if(drawable != null) {
				int color = HtcButtonUtil.getOverlayColor(getContext(), null);
			 	StateListDrawable stateDrawable = new StateListDrawable();
				stateDrawable.setColorFilter(new PorterDuffColorFilter (color,PorterDuff.Mode.SRC_ATOP));
				stateDrawable.mutate();
				stateDrawable.addState(new int[]{android.R.attr.state_focused, -android.R.attr.state_pressed}, drawable);
				setDrawSelectorOnTop(true);
				sel =  stateDrawable;
    		}
    	}
        super.setSelector(sel);
    }

    /**
     * Goes to the item whose start position from left side is specified.
     * 
     * @param i Target position
     * @param d The offset, in pixels, from the left edge of the parent.
     */
    @Override
    public void setSelectionFromLeft(int i, int d) {
        // Flags are cleared so a programmatic jump does not keep the half-extent boundaries armed
        // by an earlier gesture or bounce.
        disableScrollOverBoundary();
        super.setSelectionFromLeft(i, d);
    }

    /**
     * Goes to the item whose start position from top side is specified.
     * 
     * @param i Target position
     * @param d The offset, in pixels, from the top edge of the parent.
     */
    @Override
    public void setSelectionFromTop(int i, int d) {
        // Same flag reset before a vertical programmatic jump.
        disableScrollOverBoundary();
        super.setSelectionFromTop(i, d);
    }

    /**
     * Bouncing routes scroll steps through the half-speed logic below; otherwise the superclass
     * handles them directly.
     */
    @Override
    void trackMotionScrollWithConstrain(int dy, int overScrollDistance) {
        if (mBouncingEnabled) {
            doTrackMotionScrollWithConstrain(dy, overScrollDistance);
        }
        else {
            super.trackMotionScrollWithConstrain(dy, overScrollDistance);
        }
    }

    /**
     * A zero overScrollDistance returns without calling the superclass, so that step scrolls
     * nothing.
     */
    private void doTrackMotionScrollWithConstrain(int dy, int overScrollDistance) {

        if (overScrollDistance == 0)
            return;

        // scroll at half speed while over the boundary
        if (isHorizontalStyle()) {
             // Halving applies only for dy > 0 while past the start edge or dy < 0 while past the
             // end edge; other steps pass at full size. Integer division truncates toward zero: 15
             // gives 7 and -15 gives -7.
             if (dy > 0 && isOverLeftBoundary()) {
                super.trackMotionScrollWithConstrain(dy / 2, overScrollDistance / 2);
            }
            else if (dy < 0 && isOverRightBoundary()) {
                super.trackMotionScrollWithConstrain(dy / 2, overScrollDistance / 2);
            }
            else {
                super.trackMotionScrollWithConstrain(dy, overScrollDistance);
            }
        }
        else {
            if (dy > 0 && isOverTopBoundary()) {
                super.trackMotionScrollWithConstrain(dy / 2, overScrollDistance / 2);
            }
            else if (dy < 0 && isOverBottomBoundary()) {
                super.trackMotionScrollWithConstrain(dy / 2, overScrollDistance / 2);
            }
            else {
                super.trackMotionScrollWithConstrain(dy, overScrollDistance);
            }
        }
    }
    
    public boolean isAutoRelayoutOnActionCancel() {
        return mAutoRelayoutOnActionCancel;
    }

    /**
     * Affects only later ACTION_CANCEL events.
     */
    public void setAutoRelayoutOnActionCancel(boolean autoRelayoutOnActionCancel) {
        mAutoRelayoutOnActionCancel = autoRelayoutOnActionCancel;
    }
    
    /**
     * Replaces the superclass behaviour: the text goes straight to the adapter's filter, and null
     * text or a non-Filterable adapter does nothing.
     */
    @Override
    public void setFilterText(String filterText) {
        if (filterText != null && getAdapter() instanceof Filterable) {
            ((Filterable)getAdapter()).getFilter().filter(filterText);
        }
    }
    
    
    public void setBouncingEnabled(boolean enable)
    {
        mBouncingEnabled = enable;
        // A cached fling runnable of the other type is dropped, so the next fling makes one that
        // matches the flag.
        if (mFlingRunnable != null && (mFlingRunnable instanceof BouncingFlingRunnable) != enable) {
            // removeCallbacks drops any frame already posted, so an old-type animation stops
            // rather than running its next step.
            removeCallbacks(mFlingRunnable);
            mFlingRunnable = null;
        }
    }
     
    /**
     * onUp and the bounce paths cast mFlingRunnable to BouncingFlingRunnable, which holds because
     * this returns that type while bouncing and setBouncingEnabled drops a runnable of the other
     * type.
     */
    @Override
    HtcAbsListView2.FlingRunnable getDefaultFlingRunnable() {
        if (mBouncingEnabled) {
            return new BouncingFlingRunnable();
        }
        else {
            return new FlingRunnable();
        }
    }
     
    /**
     * Adds bounce-back to the fling animation; the isNeedCheck flags decide whether reaching an
     * edge may start another bounce, so a bounce's own end does not restart it endlessly.
     */
    private class BouncingFlingRunnable extends FlingRunnable {
        private boolean isNeedCheckOverTop = true;
        private boolean isNeedCheckOverBottom = true;
        private boolean isNeedCheckOverLeft = true;
        private boolean isNeedCheckOverRight = true;


        /**
         * A real fling resets the check flags of the active axis and clears the edge flags, so it
         * runs against the superclass boundaries.
         */
        @Override
        public void start(int initialVelocity) {
            if (isHorizontalStyle()) {
                isNeedCheckOverLeft = true;
                isNeedCheckOverRight = true;
            }
            else {
                isNeedCheckOverTop = true;
                isNeedCheckOverBottom = true;
            }
            disableScrollOverBoundary();
            super.start(initialVelocity);
        }
        
        @Override
        protected void endFling() {
            // Only the axis of the current orientation is inspected.
            if (isHorizontalStyle()) {
                if (isNeedCheckOverLeft && isOverLeftBoundary()) {
                    // set this flag false on start a new runnable to prevent a
                    // loop.
                    isNeedCheckOverLeft = false;
                    // Both checks are cleared, and startByDistance with a positive distance keeps
                    // them cleared, so returning from the start edge cannot trigger a second
                    // bounce.
                    isNeedCheckOverRight = false;
                    if (getChildAt(0) != null) {
                        final int startDistance = getChildAt(0).getLeft() - mListPadding.left - getLeftBorderWidth();
                        startByDistance(startDistance);
                    }
                }
                else if (isNeedCheckOverRight && isOverRightBoundary()) {
                    // set this flag false on start a new runnable to prevent a
                    // loop.
                    isNeedCheckOverRight = false;
                    // Same capped distance as onUp; startByDistance then re-enables only the left
                    // check, so overshooting past the start during this return can still bounce
                    // back.
                    if (getChildAt(getChildCount() - 1) != null) {
                        int distance1 = getWidth()- mListPadding.right - getRightBorderWidth() - getChildAt(getChildCount() - 1).getRight();
                        int distance2 = mChildrenTotalWidth - getChildAt(getChildCount() - 1).getRight() + mListPadding.left + getLeftBorderWidth();
                        final int startDistance = - (distance2 < distance1 ? distance2 : distance1);
                        startByDistance(startDistance);
                    }
                }
                else {
                    // touch mode: rest
                    mTouchMode = -1;
                    // scroll state: idle
                    reportScrollStateChange(0);
                    // Reached when no bounce applies; the runnable comes to rest and all edge
                    // flags drop.
                    clearScrollingCache();
                    disableScrollOverBoundary();
                }
            }
            else {
                if (isNeedCheckOverTop && isOverTopBoundary()) {
                    // set this flag false on start a new runnable to prevent a
                    // loop.
                    isNeedCheckOverTop = false;
                    // Vertical twin of the left-edge case: clearing both checks prevents a loop.
                    isNeedCheckOverBottom = false;
                    if (getChildAt(0) != null) {
                        final int startDistance = getChildAt(0).getTop() - mListPadding.top - getTopBorderHeight();
                        startByDistance(startDistance);
                    }
                }
                else if (isNeedCheckOverBottom && isOverBottomBoundary()) {
                    // set this flag false on start a new runnable to prevent a
                    // loop.
                    isNeedCheckOverBottom = false;
                    if (getChildAt(getChildCount() - 1) != null) {
                        // distance1 is the gap to the padded bottom and distance2 the move that
                        // puts item 0 back at the top; the smaller one, negated, drives the
                        // return.
                        int distance1 = getHeight() - mListPadding.bottom - getBottomBorderHeight() - getChildAt(getChildCount() - 1).getBottom();
                        int distance2 = mChildrenTotalHeight - getChildAt(getChildCount() - 1).getBottom() + mListPadding.top + getTopBorderHeight();
                        final int startDistance = - (distance2 < distance1 ? distance2 : distance1);
                        startByDistance(startDistance);
                    }
                }
                else {
                    // touch mode: rest
                    mTouchMode = -1;
                    // scroll state: idle
                    reportScrollStateChange(0);
                    clearScrollingCache();
                    disableScrollOverBoundary();
                }
            }
        }

        /*
         * set a start runnable to do scrolling given the distance
         */
        public void startByDistance(int distance) {
            // The sign picks the later checks: distance >= 0 (returning from the start edge)
            // disables both, and a negative one (returning from the end edge) leaves only the
            // start check for run() to watch.
            if (isHorizontalStyle()) {
                if (distance >= 0) {
                    //top scroll. but it means there is only temp overscrolling and needs to restore
                    isNeedCheckOverLeft = false;
                    isNeedCheckOverRight = false;
                }
                else {
                    isNeedCheckOverLeft = true;
                    isNeedCheckOverRight = false;
                }
                if (localLOGV)
                    Log.v(TAG, "startByDistance(" + distance + ")");

                // Resetting the last fling coordinate to 0 makes run()'s first delta relative to
                // this scroll's own origin.
                mLastFlingX = 0;
                // Animates over a fixed 500 ms, e.g. a distance of -100 becomes 100 px of content
                // movement by the end.
                mScroller.startScroll(mLastFlingX, 0, distance, 0, 500);
                // touch mode: fling
                mTouchMode = 4;
                // Both edges are armed so the boundary getters allow the overscroll the animation
                // passes through.
                enableScrollOverLeftBoundary(true);
                enableScrollOverRightBoundary(true);
            }
            else {
                if (distance >= 0) {
                    //top scroll. but it means there is only temp overscrolling and needs to restore
                    isNeedCheckOverTop = false;
                    isNeedCheckOverBottom = false;
                }
                else {
                    isNeedCheckOverTop = true;
                    isNeedCheckOverBottom = false;
                }
                if (localLOGV)
                    Log.v(TAG, "startByDistance(" + distance + ")");

                mLastFlingY = 0;
                mScroller.startScroll(0, mLastFlingY, 0, distance, 500);
                // touch mode: fling
                mTouchMode = 4;
                enableScrollOverTopBoundary(true);
                enableScrollOverBottomBoundary(true);
            }
            // Posting on the next animation frame begins the run() loop in fling mode.
            postOnAnimation(this);
        }

        /**
         * Duration is 2 ms per pixel with an EaseOutCubic curve, e.g. 150 px takes 300 ms. Unlike
         * startByDistance, it leaves the check and edge flags as they are.
         */
        public void startByDistanceAndVelocity(int initialDistance, int initialVelocity) {
            if (isHorizontalStyle()) {
                mLastFlingX = 0;

                if(localLOGV)
                	Log.v(TAG, "distance = " + initialDistance);

                mScroller.startScroll(mLastFlingX, 0, initialDistance, 0, 2 * Math.abs(initialDistance), new EaseOutCubic());

            }
            else {
                mLastFlingY = 0;
                if(localLOGV)
                	Log.v(TAG, "distance = " + initialDistance);

                mScroller.startScroll(0, mLastFlingY, 0, initialDistance, 2 * Math.abs(initialDistance), new EaseOutCubic());
            }

            // touch mode: fling
            mTouchMode = 4;
            postOnAnimation(this);
        }

        
        @Override
        public void run() {
            // Only fling mode (4) does work; any other mode returns without reposting, which ends
            // the frame loop.
            switch (mTouchMode) {
                default:
                    return;

                // touch mode: fling
                case 4: {
                    // An empty adapter or no attached children ends the fling at once.
                    if (mItemCount == 0 || getChildCount() == 0) {
                        endFling();
                        return;
                    }
                    if (isHorizontalStyle()) {
                        // Only the start-check-alone state set by a negative startByDistance
                        // matches: a return from the end edge that overshoots past the start.
                        // endFling may restart the scroller, and the frame carries on afterwards.
                        if (isNeedCheckOverLeft && !isNeedCheckOverRight && isOverLeftBoundary()) {
                            endFling();
                        }
                    }
                    else {
                        if (isNeedCheckOverTop && !isNeedCheckOverBottom && isOverTopBoundary()) {
                            endFling();
                        }
                    }

                    final HtcScroller scroller = mScroller;
                    // Advances the scroller; more turns false once the animation has finished.
                    boolean more = scroller.computeScrollOffset();
                    final int y = scroller.getCurrY();
                    final int x = scroller.getCurrX();

                    if (isHorizontalStyle()) {

                        // Flip around to deal with up and down beziers.
                        int delta = mLastFlingX - x;

                        // A positive delta anchors on the first child and a negative one on the
                        // last. Each is clamped to one pixel less than the inner width, e.g. 479
                        // for a 480 px view without padding.
                        if (delta > 0) {
                            mMotionPosition = mFirstPosition;
                            final View child = getChildAt(0);
                            if (child != null) {
                                mMotionViewOriginalLeft = child.getLeft();
                            }

                            delta = Math.min((getWidth() - mPaddingRight - mPaddingLeft) - 1, delta);
                        }
                        else {
                            int offsetToLast = getChildCount() - 1;
                            mMotionPosition = mFirstPosition + offsetToLast;

                            final View last = getChildAt(offsetToLast);
                            if (last != null) {
                                mMotionViewOriginalLeft = last.getLeft();
                            }

                            delta = Math.max(-((getWidth() - mPaddingRight - mPaddingLeft) - 1), delta);
                        }

                        // If the anchored child did not land at mMotionViewNewLeft afterwards, the
                        // scroll was cut short, and the fling is stopped.
                        trackMotionScroll(delta, delta);

                        final View motionView = getChildAt(mMotionPosition - mFirstPosition);
                        if (motionView != null && motionView.getLeft() != mMotionViewNewLeft) {
                            //if there is over boundary. we will stop scrolling.
                            more = false;
                        }
                    }
                    else {
                        // Flip around to deal with up and down beziers.
                        int delta = mLastFlingY - y;

                        // Vertical anchoring mirrors the horizontal case, clamped to one pixel
                        // less than the inner height.
                        if (delta > 0) {
                            mMotionPosition = mFirstPosition;
                            final View child = getChildAt(0);
                            if (child != null) {
                                mMotionViewOriginalTop = child.getTop();
                            }

                            delta = Math.min((getHeight() - mPaddingBottom - mPaddingTop) - 1, delta);
                        }
                        else {
                            int offsetToLast = getChildCount() - 1;
                            mMotionPosition = mFirstPosition + offsetToLast;

                            final View last = getChildAt(offsetToLast);
                            if (last != null) {
                                mMotionViewOriginalTop = last.getTop();
                            }

                            delta = Math.max(-((getHeight() - mPaddingBottom - mPaddingTop) - 1), delta);
                        }

                        // As horizontally, a motion view whose top differs from mMotionViewNewTop
                        // stops the fling.
                        trackMotionScroll(delta, delta);

                        final View motionView = getChildAt(mMotionPosition - mFirstPosition);
                        if (motionView != null && motionView.getTop() != mMotionViewNewTop) {
                            //if there is over boundary. we will stop scrolling.
                            more = false;
                        }
                    }

                    // Storing the current coordinate gives the next frame its delta; finishing
                    // goes through endFling, which may chain a bounce-back.
                    if (more) {

                        if (isHorizontalStyle()) {
                            mLastFlingX = x;
                        }
                        else {
                            mLastFlingY = y;
                        }
                        postOnAnimation(this);
                    }
                    else {
                        endFling();
                    }
                    break;
                }
            }
        }
    }



}
