package com.htc.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.htc.internal.R;

public class PageIndicator extends View{

    Drawable mIndicateOn, mIndicateOff;
    int mPageCount;
    int mPageNumber;
    int mIndicatorWidth, mIndicatorHeight;
    int mInterval = 0;
    Activity mContext;
    private Bitmap mBitMap;
    Canvas mFakeCanvas;
    private static int mOverlayColor;
    
    /**
     * constructor
     * 
     * @param context
     */    
    public PageIndicator(Activity context) { 
        this(context, 1);
    }
    
    /**
     * constructor
     * 
     * @param context
     * @param totalPageCount number of pages to indicate
     */
    public PageIndicator(Activity context, int totalPageCount) {
        super(context);
        mPageCount = totalPageCount;
        mContext = context;
        
        Resources res = context.getResources();
        mIndicateOn = res.getDrawable(R.drawable.common_paginate_active_holo_light);
        mIndicateOff = res.getDrawable(R.drawable.common_paginate_inactive_holo_light);
        mInterval = res.getDimensionPixelOffset(R.dimen.common_paginate_interval);
        TypedArray carouselAttr = context.obtainStyledAttributes(null,
                R.styleable.Carousel, R.attr.carouselDefStyle,
                R.style.Widget_HTC_Holo_Light_Carousel);
        int layerList = carouselAttr.getResourceId(
                R.styleable.Carousel_android_layerType,
                R.layout.common_paginate_overlay);

        TypedArray layerListTA = res.obtainTypedArray(layerList);
        // Static, so each construction replaces the tint used by every instance. The first entry
        // of the array gives the color, with a default if it is absent.
        mOverlayColor = layerListTA.getColor(0, res.getColor(R.color.paginate_active_color_overlay_default_holo_light));
        updateIndicatorSize();
    }
    
    public int getCurrentPage() {
    	return mPageNumber;
    }

    /**
     * getIndicatorOffDrawable is used to get the drawable of the inactive indicator
     * 
     * @param d ignored
     * @return Drawable
     */
    public Drawable getIndicatorOffDrawable(Drawable d) {
        return mIndicateOff;
    }

    /**
     * getIndicatorOnDrawable is used to get the drawable of the active indicator
     * 
     * @param d ignored
     * @return Drawable
     */
    public Drawable getIndicatorOnDrawable(Drawable d) {
        return mIndicateOn;
    }

    /**
     * getInterval is used to get the interval between each dot
     * 
     * @param num ignored
     * @return int
     */
    public int getInterval(int num) {
        return mInterval;
    }
    
    /**
     * getPageCount is used to get the total page count
     * 
     * @param None
     * @return int
     */
    public int getPageCount() {
        return mPageCount;
    }
    
    /**
     * onDraw is used to draw PageIndicator bar based on the current page number and total page number
     * 
     * @param canvas
     * @return None
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int res = 0;
        int intrinsicHeight = mIndicateOff.getIntrinsicHeight();
        // The offscreen bitmap keeps its pixels between draws, so it is cleared first; otherwise
        // an earlier active dot would stay on it and be tinted again.
        mFakeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (int i = 0; i < mPageCount; i++) {
            if (i == 0) {
                res = 0;
            } else {
                // Dot x offsets are 0, then one width plus one interval per dot: 0, 15, 30 in the
                // example above.
                res += mInterval + mIndicateOff.getIntrinsicWidth();
            }

            int tmpRes = res + mIndicateOff.getIntrinsicWidth();

            // Only the active dot goes onto the offscreen bitmap; inactive dots are drawn straight
            // onto the view's canvas and are never tinted.
            if (i == mPageNumber) {
                mIndicateOn.setBounds(new Rect(res, 0, tmpRes, intrinsicHeight));
                mIndicateOn.draw(mFakeCanvas);
            } else {
                mIndicateOff.setBounds(new Rect(res, 0, tmpRes, intrinsicHeight));
                mIndicateOff.draw(canvas);
            }
        }
        // tint only what was drawn on the offscreen bitmap (the active dot)
        int saveCount = mFakeCanvas.save();
        // SRC_ATOP colors only pixels that are already opaque, so the overlay takes the active
        // dot's shape and leaves the rest of the bitmap transparent.
        mFakeCanvas.drawColor(mOverlayColor,
                Mode.SRC_ATOP);
        mFakeCanvas.restoreToCount(saveCount);

        canvas.drawBitmap(mBitMap, 0, 0, null);
        
        return;
    }
    
    /**
     * onMeasure is used to limit the indicator width to the window width
     * 
     * @param Integer type: widthMeasureSpec
     * @param Integer type: heightMeasureSpec
     * @return None
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        View contentView = mContext.getWindow().getDecorView();
        // Only the measured width is capped, and only by a window that has been measured.
        int width = (contentView.getMeasuredWidth() > 0 && mIndicatorWidth > contentView.getMeasuredWidth())
                ? contentView.getMeasuredWidth() : mIndicatorWidth;
        
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mIndicatorHeight, MeasureSpec.EXACTLY));
    }
    
    /**
     * setCurrentPage sets the current page, clamped to the last page
     * 
     * @param Integer type: currentPage
     * @return None
     */
    public void setCurrentPage(int currentPage) {
        // Negative pages are ignored, and pages past the end become the last page.
        if(currentPage >= 0)
        {
            if(currentPage > (mPageCount - 1))
            {
                currentPage = mPageCount - 1;
            }
            mPageNumber = currentPage;
            invalidate();
        }
        return;
    }

    /**
     * setIndicatorOffDrawable is used to set indicator off drawable
     * @param d
     */
    public void setIndicatorOffDrawable(Drawable d) {
        mIndicateOff = d;
        updateIndicatorSize();
    }
    
    /**
     * setIndicatorOnDrawable is used to set indicator on drawable
     * @param d
     */
    public void setIndicatorOnDrawable(Drawable d) {
        mIndicateOn = d;
        invalidate();
    }
    
    /**
     * setInterval is used to set the interval between each dot
     * @param num
     */
    public void setInterval(int num) {
        mInterval = num;
        updateIndicatorSize();
    } 

    /**
     * Sizes the indicator and its offscreen bitmap for the current inactive drawable and
     * interval, then lays the view out and redraws it.
     */
    private void updateIndicatorSize() {
        // Each dot takes its width plus one interval, minus the trailing interval. With 10px dots,
        // a 5px interval and 3 pages: 15 * 3 - 5 = 40.
        mIndicatorWidth = (mInterval + mIndicateOff.getIntrinsicWidth())
                * mPageCount - mInterval;
        mIndicatorHeight = mIndicateOff.getIntrinsicHeight();

        // createBitmap throws if the width or height is not positive, so the page count and the
        // inactive drawable's intrinsic size must be at least 1.
        mBitMap = Bitmap.createBitmap(mIndicatorWidth, mIndicatorHeight,
                Bitmap.Config.ARGB_8888);
        mFakeCanvas = new Canvas(mBitMap);
        requestLayout();
        invalidate();
    }
      
}
