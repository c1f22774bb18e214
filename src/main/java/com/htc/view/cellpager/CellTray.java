/*
 * Lays out a horizontal or vertical strip of a left arrow, a pager that takes the remaining space,
 * and a right arrow. The pager is an anonymous CellPager subclass whose page-change listener,
 * data-change hook and provider setter keep two enabled flags in step with the current page and
 * page count. setShowIndicator decides whether those flags turn into visible or invisible arrows,
 * or whether both arrows are removed from layout. setOrientation swaps the arrows' layout
 * parameters so they stretch across the strip's cross axis.
 */
package com.htc.view.cellpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.htc.view.viewpager.HtcViewPager;

/**
 * CellTray is a viewgroup with a CellPager in it, including indicator icons on 
 * left and right side. The indicator icons will show up based on the page numbers.
 * 
 * <p>setShowIndicator() is used to SHOW/HIDE the indicator icons on the sides.
 * 
 * {@hide}
 */
@Deprecated
public class CellTray extends LinearLayout {
	/**
	 * These values equal LinearLayout's HORIZONTAL and VERTICAL, so they can be passed straight to
	 * the superclass.
	 */
	static public final int ORIENTATION_HORIZONTAL = 0;
	static public final int ORIENTATION_VERTICAL = 1;
	
    public CellTray(Context context) {
        super(context);
        init();
    }
    public CellTray(Context context, AttributeSet set) {
        super(context, set);
        init();
    }
    public CellTray(Context context, AttributeSet set, int style) {
        super(context, set, style);
        init();
    }
    
    /**
     * Children are added in a fixed order, left arrow, pager, right arrow, which sets their order
     * along the strip.
     */
    private void init () {
    	int gap = getResources().getDimensionPixelSize(R.dimen.cell_pager_page_gap);
    	int panelSideGap = getResources().getDimensionPixelSize(R.dimen.cell_pager_side_gap);
    	
    	/* Create indicator and icon*/
    	ArrowView indicator = new ArrowView(getContext());
    	indicator.setImageResource(R.drawable.htc_indicator_icon_left_holo_light);
    	indicator.setPadding(0, 0, panelSideGap, 0);
    	addView(indicator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
    			LinearLayout.LayoutParams.MATCH_PARENT));
    	mLeftIndicator = indicator;
    	
    	mPager = new CellPager (getContext()) {
    		{
    			// The left arrow is enabled past page 0 and the right one before the last page:
    			// with 3 pages, position 2 disables only the right arrow.
    			setInternalPageChangeListener(new HtcViewPager.OnPageChangeListener() {
					
					@Override
					public void onPageSelected(int position) {
						setLeftIndicatorEnabled((position > 0));
						setRightIndicatorEnabled(position < (getAdapter().getCount() - 1));
					}
					
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}
					
					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
			}    		
    		@Override
    		public void notifyDataSetChanged() {
    			super.notifyDataSetChanged();
    			// New data keeps the page, so the arrows follow it as in onPageSelected.
    			setLeftIndicatorEnabled(getCurrentItem() > 0);
    			setRightIndicatorEnabled(getCurrentItem() < (getAdapter().getCount() - 1));
    		}
    		@Override
    		public void setProvider(CellPagerProvider provider) {
    			super.setProvider(provider);
    			setLeftIndicatorEnabled(false);
    			setRightIndicatorEnabled(provider.getPageCount() > 1);
    		}
    		@Override
    		public String toString() {
    			// Prefixing the tray's own string makes the pager identifiable as belonging to
    			// this tray in logs.
    			return CellTray.this.toString() + "." + super.toString();
    		}
    	};
    	mPager.setOrientation(ORIENTATION_HORIZONTAL);
    	mPager.setScrollAnimationEnabled(false);
    	mPager.setGap(gap);
    	LinearLayout.LayoutParams prm = new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    	// Weight 1 gives the pager all space left after the two wrap-content arrows.
    	prm.weight = 1;
    	addView(mPager, prm);

    	indicator = new ArrowView(getContext());
    	indicator.setImageResource(R.drawable.htc_indicator_icon_right_holo_light);
    	indicator.setPadding(panelSideGap, 0, 0, 0);
    	addView(indicator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
    			LinearLayout.LayoutParams.MATCH_PARENT));
    	mRightIndicator = indicator;
    	
    	// Arrows start hidden; callers must turn them on with setShowIndicator.
    	setShowIndicator(false);
    	
    	// An orientation set from XML during the superclass constructor found no children yet;
    	// resetting to horizontal first keeps setOrientation's equality check from skipping the
    	// children now.
    	int orientation = getOrientation();
    	if( orientation != ORIENTATION_HORIZONTAL ) {
    		super.setOrientation(ORIENTATION_HORIZONTAL);
    		setOrientation(orientation);
    	}
    }
    
    /**
     * Hidden arrows are GONE so they take no room; shown but disabled ones are INVISIBLE so the
     * pager keeps its size as pages change.
     */
    private void setLeftIndicatorEnabled(boolean enabled) {
    	mLeftIndicatorEnabled = enabled;
    	if( mShowIndicator ) {
    		mLeftIndicator.setVisibility(mLeftIndicatorEnabled ? VISIBLE: INVISIBLE);
    	} else {
    		mLeftIndicator.setVisibility(GONE);
    	}
    }
    
    private void setRightIndicatorEnabled(boolean enabled) {
    	mRightIndicatorEnabled = enabled;
    	if( mShowIndicator ) {
    		mRightIndicator.setVisibility(mRightIndicatorEnabled ? VISIBLE: INVISIBLE);
    	} else {
    		mRightIndicator.setVisibility(GONE);
    	}
    }
    
    /**
     * Get CellPager
     * @return CellPager in CellTray
     */
    public CellPager getPager() {
    	return mPager;
    }
    
    /**
     * Set the orientation of CellTray.
     * @param orientation HORIZONTAL or VERTICAL.
     * @see LinearLayout#setOrientation(int)
     */
    @Override
    public void setOrientation (int orientation) {
    	// Repeating the current orientation returns early, so children's layout params are not
    	// rebuilt.
    	if( getOrientation() == orientation )
    		return;
        super.setOrientation(orientation);
        // Before init the children do not exist yet; init applies the orientation to them.
        if( mPager == null )
        	return;
        mPager.setOrientation(orientation);
        // Arrows fill the cross axis and wrap along the main axis, matching the pager's direction.
        if( ORIENTATION_VERTICAL == orientation) {
	    	mLeftIndicator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	    			LinearLayout.LayoutParams.WRAP_CONTENT));
	    	mRightIndicator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
	    			LinearLayout.LayoutParams.WRAP_CONTENT));
    	} else {
	    	mLeftIndicator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	    			LinearLayout.LayoutParams.MATCH_PARENT));
	    	mRightIndicator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
	    			LinearLayout.LayoutParams.MATCH_PARENT));
    	}
    }
    
    /**
     * Set indicator to be shown on the two sides of the CellTray or not.
     * @param show Shown or not.
     */
    public void setShowIndicator (boolean show) {
    	// The stored enabled flags are reapplied so showing the arrows again restores the state
    	// reached while they were hidden.
    	mShowIndicator = show;
    	setLeftIndicatorEnabled(mLeftIndicatorEnabled);
    	setRightIndicatorEnabled(mRightIndicatorEnabled);
    }
    
    private CellPager mPager;
    /**
     * These flags persist while arrows are hidden, holding what the page position implies.
     */
    private boolean mLeftIndicatorEnabled;
    private boolean mRightIndicatorEnabled;
    private boolean mShowIndicator;
    private View mLeftIndicator;
    private View mRightIndicator;
    
    /**
     * Draws its image, then tints it with a fixed color.
     */
    private static class ArrowView extends ImageView {
    	public ArrowView(Context context) {
			super(context);
		}
    	
    	@Override
    	protected void onDraw(Canvas canvas) {
			// An offscreen layer confines the tint to this view's visible bounds at its scroll
			// offset.
			int cnt = canvas.saveLayer(mScrollX, mScrollY, mScrollX + getWidth(), 
					mScrollY + getHeight(), null, Canvas.ALL_SAVE_FLAG);
			super.onDraw(canvas);
			// SRC_ATOP paints only where the image already has pixels, recoloring the arrow shape
			// without filling its transparent area.
			canvas.drawColor(0xFF02D1ED, PorterDuff.Mode.SRC_ATOP);
			canvas.restoreToCount(cnt);
    	}
    }
}
