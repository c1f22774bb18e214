/*
 * Drives a horizontal fast-scroll thumb along the bottom of an HtcAbsListView2, with a centred
 * section-label overlay shown while the thumb is dragged. The list reports scrolling through
 * onScroll, which sizes the thumb and places it from the first visible item. Touches go through
 * onInterceptTouchEvent and onTouchEvent, which start a drag and turn the thumb's x into a list
 * position via scrollTo. draw paints the track, thumb and overlay according to mState, and the
 * ScrollFade runnable posted on mHandler moves an idle VISIBLE scroller to EXIT and then to NONE.
 * Sections come from a SectionIndexer adapter, unwrapping HtcHeaderViewListAdapter2 and shifting
 * every position by its header count.
 */
package com.htc.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public class HtcFastScroller3
{

    /**
     * Values held in mState; draw paints nothing in STATE_NONE, and onInterceptTouchEvent treats
     * any value above zero as active.
     */
    private static final int  STATE_NONE       = 0;
    private static final int  STATE_ENTER      = 1;
    private static final int  STATE_VISIBLE    = 2;
    private static final int  STATE_DRAGGING   = 3;
    private static final int  STATE_EXIT       = 4;

    /**
     * Milliseconds the scroller stays visible after the last scroll before ScrollFade starts the
     * exit; after a drag is released two thirds of it (1000 ms) is used instead.
     */
    private static final int  FADE_TIMEOUT     = 1500;

    private int               mState;

    /**
     * Set by scrollTo; true when the current section text should be painted in the centred overlay
     * during a drag.
     */
    private boolean    mDrawOverlay;

    /**
     * Raised when a drag ends and cleared on STATE_NONE; it is part of the overlay condition
     * checked in draw during EXIT.
     */
    private boolean    mOverlayFading;

    private ScrollFade mScrollFade;
    
    /**
     * Becomes true once the indexer reports at least one section and is never cleared here; it
     * selects sectionThumbBottomOffset over thumbBottomOffset, the plain thumb over the inset
     * track, and skips the proportional thumb width.
     */
    private boolean hasSections = false;

    /**
     * Raised whenever the thumb drawable or overlay size changes; onScroll consumes it by calling
     * resetThumbPos.
     */
    private boolean    mChangedBounds;

    private Paint      mPaint;

    private Paint      mPaintShadow;

    private SectionIndexer    mSectionIndexer;

    private BaseAdapter       mListAdapter;

    /**
     * True only while cancelFling feeds its synthetic ACTION_CANCEL to the list, so onTouchEvent
     * can skip that event if it comes back.
     */
    private boolean           mDownCancel = false;

    private HtcAbsListView2   mList;

    /**
     * Number of header views ahead of the wrapped adapter; it is added to every adapter position
     * before a selection is made.
     */
    private int        mListOffset;

    private String     mSectionText;

    /**
     * Overlay text used when the first section label is blank and that section actually holds
     * items.
     */
    static String      sSymbol = "#";

    /**
     * Set through setSectionsDirty; the next drag start rereads the sections.
     */
    private boolean           mSectionsDirty = false;

    private Object[]   mSections;

    /**
     * Forces onScroll to recompute the proportional thumb width; it is raised whenever the total
     * item count changes.
     */
    private boolean    needResetThumbWidth = true;

    protected Context  mContext;


    //Thumb attribute
    private int sectionThumbBottomOffset = 0;
    /**
     * Pixel distances from the list bottom to the thumb bottom, read in init; the section variant
     * is used when hasSections is true.
     */
    private int thumbBottomOffset = 0;
    /**
     * Intrinsic width of the thumb drawable, used as the lower bound of the proportional thumb
     * width.
     */
    private int minThumbWidth = 0;
    /**
     * Total item count the current thumb width was computed for.
     */
    private int oldTotalItemCount = 0;
    /**
     * Remembers that a drag has already reached x 0, so later moves pinned at the left edge return
     * early instead of scrolling again.
     */
    private boolean isAlreadyAtTop = false;
    /**
     * Set on release so the next VISIBLE frame paints the thumb at mThumbX instead of at the
     * scroll-offset position; draw clears it after that frame.
     */
    private boolean isActionUp     = false;
    /**
     * Last first-visible item seen by onScroll; a change shows the scroller and restarts the fade
     * timer.
     */
    private int mVisibleItem;
    /**
     * Left edge of the thumb in list pixels, kept between 0 and list width minus mThumbW.
     */
    private int mThumbX;
    private int mThumbW;
    private int mThumbH;
    private Drawable        mThumbDrawable;
    private Drawable        mTrackDrawable;

    // Overlay attribute
    private int overlayVerticalOffset = 0;
    /**
     * Distance from the overlay top to the text top; after useOverlayDrawable it includes the
     * overlay's top padding.
     */
    private int             mOverlayTextMargin;
    private int             mOverlayW;
    private int             mOverlayH;
    /**
     * Padding of the overlay drawable, read once in init and added to the overlay size each time
     * it is computed.
     */
    private Rect            mOverlayPaddingRect = null;
    private int             mOverlayTextSize;
    private Drawable        mOverlayDrawable;

    // Scroll Completed 
    private boolean         mScrollCompleted;

    // Scroll Position
    private int             rangeX = 0;
    /**
     * computeX is the horizontal scroll offset clamped to rangeX, and drawX is the thumb
     * translation derived from it in draw.
     */
    private int             computeX = 0;
    private int             drawX = 0;

    /**
     * Queue on which ScrollFade is posted and from which it is removed on every state change to
     * VISIBLE, DRAGGING or NONE.
     */
    private Handler         mHandler = new Handler();

    // For resources
    private Drawable        mResThumb = null;
    /**
     * Drawables that init installs as the thumb and the overlay, and that getSectionsFromIndexer
     * reapplies as the thumb.
     */
    private Drawable        mResOverlay = null;

    /**
     * Indices into arrayDrawables, whose length is SCROLLER_DRAWABLES.
     */
    static final int SCROLLER_BASE = 0;
    static final int SCROLLER_GRIP = 1;
    static final int SCROLLER_DRAWABLES = 2;

    private static int[]                    arrayDrawables = new int[SCROLLER_DRAWABLES];


    /**
     * Always throws a RuntimeException saying no horizontal scroller exists in this design, so
     * construction through it never completes.
     */
    public HtcFastScroller3(Context context, HtcAbsListView2 view) {
        throw new RuntimeException(
                "You should NOT contruct Horizontal HtcFastScroller since there is NO such design in Sense5.0");
    }

    /**
     * Stops whatever gesture or fling the list is running when a drag starts, by sending it an
     * ACTION_CANCEL at time 0 and position 0,0; mDownCancel brackets the call so that onTouchEvent
     * ignores this event, and the event is recycled afterwards.
     */
    private void cancelFling() {
        mDownCancel = true;
        MotionEvent mCancelEvent = MotionEvent.obtain(0l, 0l, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        if(mList != null){
        	mList.onTouchEvent(mCancelEvent);
        }
        mDownCancel = false;
        mCancelEvent.recycle();
    }

    /**
     * Reads the adapter's sections, or a single blank section when the adapter has no indexer or
     * returns null, and clears mSectionsDirty; the first time a non-empty array is seen it
     * reapplies the thumb drawable, which resets mThumbW to the intrinsic width, and sets
     * hasSections.
     */
    private void getSectionsFromIndexer() {

        Adapter adapter = mList.getAdapter();

        mSectionIndexer = null;

        // Header views shift adapter positions, so their count is kept as mListOffset and the
        // wrapped adapter is used for sections.
        if (adapter instanceof HtcHeaderViewListAdapter2) {
            mListOffset = ((HtcHeaderViewListAdapter2)adapter).getHeadersCount();
            adapter = ((HtcHeaderViewListAdapter2)adapter).getWrappedAdapter();
        }

        if (adapter instanceof SectionIndexer) {
            mListAdapter = (BaseAdapter)adapter;
            mSectionIndexer = (SectionIndexer)adapter;
            mSections = mSectionIndexer.getSections();
            
            // A single blank section sends scrollTo down its linear path, since that path needs
            // more than one section; hasSections stays as it was.
            if(mSections == null) {
                mSections = new String[] {
                    " "
                };
            } else if(mSections.length > 0 ) {
                if(!hasSections){
                	useThumbDrawable(mResThumb);
                	hasSections = true;
                }
            }
        } else {
            // Without an indexer, positions map linearly and mSectionIndexer stays null.
            mListAdapter = (BaseAdapter)adapter;
            mSections = new String[] {
                " "
            };
        }
        mSectionsDirty = false;
        return;
    }

    /**
     * Prepares drawables, offsets, sections and the fade runnable; mResOverlay must be non-null
     * because its padding is read at once, and mList must be set because getSectionsFromIndexer
     * reads its adapter.
     */
    private void init(Context context) {
        Resources res = context.getResources();
        useThumbDrawable(mResThumb);
        mOverlayDrawable = mResOverlay;
        mOverlayPaddingRect = new Rect();
        mOverlayDrawable.getPadding(mOverlayPaddingRect);
        sectionThumbBottomOffset =  res.getDimensionPixelOffset(33882113);
        thumbBottomOffset =  res.getDimensionPixelOffset(33882124);
        overlayVerticalOffset = res.getDimensionPixelOffset(33882125);
        mScrollCompleted = true;
        getSectionsFromIndexer();
        mScrollFade = new ScrollFade();
        mState = STATE_NONE;
        mOverlayFading = false;
    }

    /**
     * Centres the overlay horizontally and on one third of the list height; for a 600x900 list and
     * a 100x80 overlay the bounds are 250,260,350,340.
     */
    private void resetOverlayPos(){
        int listW = mList.getWidth();
        int listH = mList.getHeight();
        mOverlayDrawable.setBounds((listW - mOverlayW) / 2, listH / 3 - mOverlayH / 2,
                (listW + mOverlayW) / 2, listH / 3 + mOverlayH / 2);

    }


    /**
     * Anchors the thumb at x 0 with its bottom edge an offset above the list bottom; its
     * horizontal place is applied in draw by translating the canvas. For height 900, mThumbH 40
     * and offset 10 the bounds run from 850 to 890.
     */
    private void resetThumbPos(){
        final int currentListHeight = mList.getHeight();
        if(!hasSections){
		   	mThumbDrawable.setBounds(0, currentListHeight - mThumbH - thumbBottomOffset, mThumbW,
			        currentListHeight - thumbBottomOffset);
	    } else {
		    mThumbDrawable.setBounds(0, currentListHeight - mThumbH - sectionThumbBottomOffset, mThumbW,
		            currentListHeight - sectionThumbBottomOffset);
	    }
    }

    /**
     * Turns a fraction 0..1 of the track into a list selection and sets the overlay text. With
     * several sections the fraction picks a section, then steps back over empty sections and
     * forward over duplicated positions; for 26 sections and 0.5 it picks section 13 and selects
     * that section's first position plus mListOffset. It sets mScrollCompleted false so moves wait
     * for the next onScroll.
     */
    private void scrollTo(float position) {
        int count = mList.getCount();
        mScrollCompleted = false;
        // One eighth of one item's share of the track; with 40 items it is 1/320.
        final float fThreshold = (1.0f / count) / 8;
        final Object[] sections = mSections;
        int sectionIndex = -1;
        if (sections != null && sections.length > 1) {
            final int nSections = sections.length;
            // The cast truncates, so a position of exactly 1.0 gives nSections and is clamped to
            // the last section.
            int section = (int)(position * nSections);
            if (section >= nSections) {
                section = nSections - 1;
            }

            int exactSection = section;
            sectionIndex = section;
            int index = mSectionIndexer.getPositionForSection(section);
            int nextIndex = count;
            int prevIndex = index;
            int prevSection = section;
            int nextSection = section + 1;

            // Find the previous index if we're slicing the previous section
            if (section < nSections - 1) {
                nextIndex = mSectionIndexer.getPositionForSection(section + 1);
            }
            // Two sections starting at the same position means this one is empty, so the loop
            // walks back to the nearest section that starts elsewhere.
            if (nextIndex == index) {
                // Not pretty sure an empty section can happen
                // Find the previous index that's not the same as this one
                while (section > 0) {
                    section--;
                    prevIndex = mSectionIndexer.getPositionForSection(section);
                    if (prevIndex != index) {
                        prevSection = section;
                        sectionIndex = section;
                        break;
                    } else if (section == 0) {
                        sectionIndex = 0;
                        break;
                    }
                }
            }
            // Find the next index, in case the assumed next index is not
            // unique. For instance, if there is no P, then request for P's
            // position actually returns Q's. So we need to look ahead to make
            // sure that there is really a Q at Q's position. If not, move
            // further down...
            int nextNextSection = nextSection + 1;
            // Sections whose lookup returns the same position as nextIndex have no items of their
            // own and are skipped.
            while (nextNextSection < nSections
                    && mSectionIndexer.getPositionForSection(nextNextSection) == nextIndex) {
                nextNextSection++;
                nextSection++;
            }
            // Compute the beginning and ending scroll range percentage of the
            // currently visible section. This could be equal to or less than
            // (1 / nSections).
            float prevPosition = (float)prevSection / nSections;
            float nextPosition = (float)nextSection / nSections;
            index = prevIndex;
            // A negative position from the indexer is raised to 0, except when the fraction lies
            // within fThreshold of the start of the exact section.
            if (!(prevSection == exactSection && position - prevPosition < fThreshold) && index < 0) {
                index = 0;
            }
            if (index > count - 1) {
                index = count - 1;
            }
            // Fractions above 0.999 jump to the last item so that truncation cannot leave the tail
            // unreachable.
            if (0.999 < position) {
                index = count - 1;
            }
            
            // HtcListViewCore2 gets the item aligned to its start edge with offset 0; other lists
            // use a plain selection.
            if (mList instanceof HtcListViewCore2) {
                ((HtcListViewCore2)mList).setSelectionFromTop(index + mListOffset, 0);
            } else {
                mList.setSelection(index + mListOffset);
            }
        } else {
            sectionIndex = -1;
            // Linear mapping: with 200 items a fraction of 0.5 selects item 100 plus mListOffset.
            int index = (int)(position * count);
            if (mList instanceof HtcListViewCore2) {
                ((HtcListViewCore2)mList).setSelectionFromTop(index + mListOffset, 0);
            } else {
                mList.setSelection(index + mListOffset);
            }
        }

        // sectionIndex is 0 or more only on the multi-section path, so sections[1] below always
        // exists. A blank first label shows the next section's label when sections 0 and 1 both
        // start at position 0, and sSymbol otherwise.
        if (0 <= sectionIndex) {
            mSectionText = sections[sectionIndex].toString();
            mDrawOverlay = !((mSectionText.length() == 1) && (mSectionText.charAt(0) == ' '))
                    && sectionIndex < sections.length;

            if (mSectionText.charAt(0) == ' ') {
                if (sectionIndex == 0) {
                    if ((mSectionIndexer.getPositionForSection(sectionIndex) == 0)
                            && (mSectionIndexer.getPositionForSection(sectionIndex + 1) == 0)) {
                        mSectionText = sections[1].toString();
                    } else {
                        mSectionText = sSymbol;
                    }
                }
                mDrawOverlay = true;
            }
        } else {
            mDrawOverlay = false;
        }
    }
    

    /**
     * Sizes the overlay for mSectionText and builds the text and shadow paints; draw calls it on
     * every dragging frame. With large set, integer resources give a minimum box that grows to fit
     * the text plus margins, and the margin is re-centred when the text is shorter. For a 120x120
     * minimum, 40x50 text and margin 20, the box stays 120x120 and the margin becomes 35.
     */
    private void useOverlayDrawable(boolean bThumbIsLarge) {
        mOverlayW = mOverlayDrawable.getIntrinsicWidth();
        mOverlayH = mOverlayDrawable.getIntrinsicHeight();
        Resources res = mContext.getResources();
        if (bThumbIsLarge){
            mOverlayW = res.getInteger(34406461);
            mOverlayH = res.getInteger(34406460);
            mOverlayTextMargin = res.getInteger(34406453);
            mOverlayTextSize = res.getInteger(34406462);
        }
        else{
            mOverlayTextMargin = res.getInteger(34406457);
            mOverlayTextSize = res.getInteger(34406463);
        }

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Align.LEFT);
        mPaint.setTextSize(mOverlayTextSize);
        mPaint.setColor(Color.BLACK);

        // The shadow copies the text size and alignment and changes only the colour.
        mPaintShadow = new Paint(mPaint);
        mPaintShadow.setColor(0xff1a1a1a);

        Rect rect = new Rect();
        // mSectionText must be non-null here; scrollTo sets it during a drag.
        mPaint.getTextBounds(mSectionText, 0, mSectionText.length(), rect);
        
        if (bThumbIsLarge) {
            int tmpW = rect.width() + 2 * mOverlayTextMargin;
            if (tmpW > mOverlayW)
                mOverlayW = tmpW;
            // When the text is shorter than the box, the vertical margin is recomputed so the text
            // sits centred.
            int tmpH = rect.height() + 2 * mOverlayTextMargin;
            if (tmpH > mOverlayH)
                mOverlayH = tmpH;
            else
                mOverlayTextMargin = (mOverlayH - rect.height()) / 2;
        } else {
            mOverlayW = rect.width() + 2 * mOverlayTextMargin;
            mOverlayH = rect.height() + 2 * mOverlayTextMargin;
        }
        
        // Drawable padding is added last so the text area keeps the size computed above.
        mOverlayW += mOverlayPaddingRect.left + mOverlayPaddingRect.right;
        mOverlayH += mOverlayPaddingRect.top + mOverlayPaddingRect.bottom;
        
        // Text is measured from the overlay top, so the top padding becomes part of the margin.
        mOverlayTextMargin += mOverlayPaddingRect.top;
        mChangedBounds = true;
    }

    /**
     * Installs a thumb at its intrinsic size, discarding any proportional width, and raises
     * mChangedBounds so the next onScroll re-anchors it.
     */
    private void useThumbDrawable(Drawable drawable) {

       	mThumbDrawable = drawable;
       	minThumbWidth = mThumbDrawable.getIntrinsicWidth();
        mThumbW = minThumbWidth;
        mThumbH = mThumbDrawable.getIntrinsicHeight();
       	mChangedBounds = true;
    }
    
    /**
     * Paints the scroller according to mState: the track under the thumb when there are no
     * sections, the thumb at its computed x, the overlay while dragging, and invalidations during
     * EXIT so the fade keeps producing frames until ScrollFade's alpha reaches 0 and the state
     * drops to NONE.
     */
    public void draw(Canvas canvas) {
        if (mState == STATE_NONE) {
            return;
        }

        final int x = mThumbX;

        final int listWidth = mList.getWidth();
        final int thumbHeight = mList.getHeight();
            final ScrollFade scrollFade = mScrollFade;
            final int thumbOffset = thumbBottomOffset;
            // draw base (track)
            if(!hasSections){
                if(mTrackDrawable!=null){
                   final int currentThumbTop = mThumbDrawable.getBounds().top;
                   final int trackHeight =   mTrackDrawable.getIntrinsicHeight();
                   // The track is centred vertically on the thumb; a thumb top of 850, mThumbH 40
                   // and track height 8 give a track top of 866.
                   final int trackTopInHV = currentThumbTop+(int)(mThumbH/2) - (int)(trackHeight/2);
                   mTrackDrawable.setBounds(thumbOffset, trackTopInHV, mList.getWidth()-thumbOffset, trackTopInHV + trackHeight);
                   mTrackDrawable.draw(canvas);
                }
            }

            // draw grip
            if (mState == STATE_VISIBLE) {
                if (!isActionUp) {
                    // rangeX is the scrollable distance, range minus extent, and the offset is
                    // clamped into it.
                    rangeX = mList.computeHorizontalScrollRange() - mList.computeHorizontalScrollExtent();
                    computeX = mList.computeHorizontalScrollOffset();
                    if ( computeX > rangeX )
                        computeX = rangeX;

                    // A zero range means nothing can scroll, and skipping the thumb also avoids
                    // dividing by zero.
                    if ( rangeX != 0 )
                    {
                        if(!hasSections)
                        {
                           // Without sections the thumb moves in a track inset by thumbOffset on
                           // both sides; for width 600, mThumbW 100, offset 10, rangeX 1000 and
                           // computeX 500, drawX is 240 and the thumb is drawn at 250.
                           drawX = computeX * (listWidth - mThumbW-thumbOffset*2) / rangeX;
                           canvas.translate(thumbOffset + drawX, 0);
                           mThumbDrawable.draw(canvas);
                           // The translation is reversed so later drawing on the canvas is not
                           // shifted.
                           canvas.translate(-(thumbOffset + drawX), 0);
                        }
                        else
                        {
                           drawX = computeX * (listWidth - mThumbW) / rangeX;
                           canvas.translate(drawX, 0);
                           mThumbDrawable.draw(canvas);
                           canvas.translate(-(drawX), 0);
                        }
                    }

                } else {
                    if(!hasSections)
                    {
                        // Rescales mThumbX from 0..width minus mThumbW into the inset track; with
                        // width 600, mThumbW 100 and offset 10, mThumbX 500 becomes 480 and the
                        // thumb ends at 590, ten pixels from the edge.
                        int drawPosX = mThumbX * (listWidth - mThumbW-thumbOffset*2) / (listWidth - mThumbW);
                        canvas.translate(thumbOffset + drawPosX, 0);
                        mThumbDrawable.draw(canvas);
                        canvas.translate(-(thumbOffset + drawPosX), 0);
                    }
                    else
                    {
                        canvas.translate(mThumbX, 0);
                        mThumbDrawable.draw(canvas);
                        canvas.translate(-(mThumbX), 0);
                    }
                    // Only the first frame after a release uses mThumbX; later VISIBLE frames
                    // follow the scroll offset again.
                    isActionUp = false;
                }
            }

            if (mState == STATE_DRAGGING){ 
                if(!hasSections)
                {
                    int drawPosX = mThumbX * (listWidth - mThumbW-thumbOffset*2) / (listWidth - mThumbW);
                    canvas.translate(thumbOffset + drawPosX, 0);
                    mThumbDrawable.draw(canvas);
                    canvas.translate(-(thumbOffset + drawPosX), 0);
                }
                else
                {
                    canvas.translate(mThumbX, 0);
                    mThumbDrawable.draw(canvas);
                    canvas.translate(-(mThumbX), 0);
                }
            }
            
            // draw the section overlay
            if ((mState == STATE_DRAGGING && mDrawOverlay) || (mState == STATE_EXIT && mOverlayFading
                    && mDrawOverlay && mState != STATE_NONE)) {
                // Only DRAGGING paints the overlay; a single-character label gets the large
                // overlay, longer text the text-sized one.
                if (mState == STATE_DRAGGING) {
                    if(mSectionText.length()==1){
                        useOverlayDrawable(true);
                    }else{
                        useOverlayDrawable(false);
                    }

                    draw_center(canvas, mPaint, mSectionText, null);
                }
            }

            // While EXIT lasts, each frame either ends the scroller or invalidates the thumb and
            // overlay areas to request the next frame.
            if (mState == STATE_EXIT) {
                if (scrollFade.getAlpha() == 0) {
                    setState(STATE_NONE);
                } else {
                    // With a track drawable the full-width thumb strip is invalidated instead, and
                    // the overlay band is not.
                    if(mTrackDrawable != null){
                        mList.invalidate(0, 
                                thumbHeight - mThumbH - thumbBottomOffset, 
                                mList.getWidth(), 
                                thumbHeight - thumbBottomOffset);
                        return;
                    }
                    // The invalidated box is the larger of the overlay and thumb sizes, so either
                    // can be repainted there.
                    int area_width, area_height;
                    if(mOverlayW>mThumbW){
                        area_width=mOverlayW;
                    }else{
                        area_width=mThumbW;
                    }
                    if(mOverlayH>mThumbH){
                        area_height=mOverlayH;
                    }else{
                        area_height=mThumbH;
                    }
                    if(!hasSections){
                        mList.invalidate(x, thumbHeight - area_height - thumbBottomOffset, x + area_width,
                                thumbHeight - thumbBottomOffset);
                    }else{
                        mList.invalidate(x, thumbHeight - area_height - sectionThumbBottomOffset, x + area_width,
                                thumbHeight - sectionThumbBottomOffset);
                    }
                    
                    mList.invalidate(0, thumbHeight / 3 - mOverlayH / 2 + overlayVerticalOffset,
                            listWidth, thumbHeight / 3 + mOverlayH / 2 + overlayVerticalOffset);
                }
            }
    }

    
    /**
     * Paints the overlay drawable centred horizontally on one third of the list height plus
     * overlayVerticalOffset, then the text centred horizontally, drawing the shadow first. When
     * clipRect is null a full-width clip of the text's height is built.
     */
    void draw_center(Canvas c, Paint onBitmapPaint, String text, Rect clipRect)
    {
        int c_width  = mList.getWidth();
        int c_height = mList.getHeight();
        /*to adjust string to be in the center of thumbnail*/
        Rect temp_rect = new Rect();
        onBitmapPaint.getTextBounds(text, 0, text.length(), temp_rect);

        if(clipRect==null){
            int l_off = (c_width-temp_rect.width())/2;
            int r_off = l_off + temp_rect.width();

            /*to adjust the overlay window with specific width and height*/
            int overlay_l_off = (c_width-mOverlayW)/2;
            int overlay_l_off_after = overlay_l_off;
            int overlay_r_off = overlay_l_off + mOverlayW;

            if((r_off-l_off) < mOverlayH){
                l_off = (c_width-mOverlayH)/2;
                r_off = (c_width+mOverlayH)/2;
            }

            if(mOverlayDrawable!=null){
                mOverlayDrawable.setBounds(overlay_l_off_after, 
                        c_height/3 - mOverlayH/2+overlayVerticalOffset, 
                        overlay_r_off, 
                        c_height/3 + mOverlayH/2+overlayVerticalOffset);
                mOverlayDrawable.draw(c);
            }

            int clip_rect_h = temp_rect.height();
            clipRect = new Rect(0, 0, c_width, clip_rect_h);
        }
        
        // getTextBounds reports bounds relative to the drawing origin, so subtracting the left
        // bound centres the visible glyphs; width 600, text width 40 and left 2 give 278.
        int t_off = clipRect.left + (clipRect.width()-temp_rect.width())/2 - temp_rect.left;
        // With the clip height equal to the text height this reduces to minus the top bound, so a
        // top of -50 gives a baseline 50 pixels below the text top, which then sits
        // mOverlayTextMargin below the overlay top.
        int b_off = clipRect.top + (clipRect.height()-temp_rect.height())/2 - temp_rect.top;
        // The shadow goes one pixel left and up and is painted first, so the main text covers most
        // of it.
        c.drawText(text,t_off-1 ,b_off-1+mOverlayTextMargin+(c_height/3 - mOverlayH/2)+overlayVerticalOffset ,mPaintShadow); 
        c.drawText(text,t_off ,b_off+mOverlayTextMargin+(c_height/3 - mOverlayH/2)+overlayVerticalOffset ,onBitmapPaint); 
    }

    SectionIndexer getSectionIndexer() {
        return mSectionIndexer;
    }

    /**
     * Reads the sections on first use if the adapter has not been read yet.
     */
    Object[] getSections() {
        if ((mListAdapter == null) && (mList != null)) {
            getSectionsFromIndexer();
        }
        return mSections;
    }

    public int getState() {
        return mState;
    }

    /**
     * Hit test in list coordinates: y must be in the band above the thumb's bottom offset,
     * counting that offset twice, and x over the thumb. A thumb at most 50 pixels wide without
     * sections gets a 50-pixel zone around its centre, so mThumbX 100 and width 30 accept x from
     * 90 to 140.
     */
    boolean isPointInside(float x, float y) {
            if( !hasSections ) {
            	/* A narrow thumb gets a wider touch area around its center.
                 */
                if(mThumbW <= 50){
            	     return y > mList.getHeight() - mThumbH - thumbBottomOffset * 2 && x >= -25 + (mThumbX + mThumbW / 2) && x <= 25 + (mThumbX + mThumbW / 2);
                 }
                else{
                     return y > mList.getHeight() - mThumbH - thumbBottomOffset * 2 && x >= mThumbX && x <= mThumbX + mThumbW;
                }
            } else {
                return y > mList.getHeight() - mThumbH - sectionThumbBottomOffset * 2 && x >= mThumbX && x <= mThumbX + mThumbW;
            }
    }

    boolean isVisible() {
        if (mState != STATE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Claims the gesture only when the scroller is showing and the down event lands on the thumb,
     * which switches to DRAGGING.
     */
    boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!(mState > 0)) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isPointInside(ev.getX(), ev.getY())) {
                    setState(STATE_DRAGGING);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Sizes and places the thumb from the list's scroll state, shows the scroller on each change
     * of the first visible item, and sets mScrollCompleted so drag moves may call scrollTo again.
     */
    void onScroll(HtcAbsListView2 view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(oldTotalItemCount != totalItemCount )
	   {
          	needResetThumbWidth = true;
       	}

        // The guard keeps the divisor below positive and leaves mThumbX to the finger while
        // dragging.
        if ((totalItemCount - visibleItemCount > 0) && !(mState == STATE_DRAGGING)) {
             
            if ( (!hasSections) && (needResetThumbWidth) && (visibleItemCount > 0) ){ 
			      // The thumb width is the visible share of the track: width 600, 10 of 100 items
			      // visible gives 60, raised to minThumbWidth if smaller.
			      mThumbW = visibleItemCount * mList.getWidth()/ totalItemCount ; 
			      if(mThumbW < minThumbWidth )
				    mThumbW = minThumbWidth;
			      needResetThumbWidth = false;
	    		oldTotalItemCount = totalItemCount;
				
			}
            // Width 600, thumb 60, first item 45 of 90 scrollable gives x 270.
            mThumbX = (firstVisibleItem * (mList.getWidth()-mThumbW)
                    / (totalItemCount - visibleItemCount));
            if (mChangedBounds) {
                resetThumbPos();
                mChangedBounds = false;
            }
        }
        // scrollTo clears this flag and each onScroll sets it, so drag moves wait for the list to
        // report its last scroll.
        mScrollCompleted = true;
                
        if (firstVisibleItem != mVisibleItem) {
            mVisibleItem = firstVisibleItem;
            if (!(mState == STATE_DRAGGING)) {
                // Entering VISIBLE removes any pending fade, so only the post below stays queued.
                setState(STATE_VISIBLE);
 
                final Handler handler = mHandler;
                final ScrollFade scrollFade = mScrollFade;

                handler.postDelayed(scrollFade, FADE_TIMEOUT);
            }
        }
    }

    /**
     * Re-anchors both drawables for the new size, with the same formulas as resetThumbPos and
     * resetOverlayPos.
     */
    void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (mThumbDrawable != null) {
		    if(!hasSections)
            {
                mThumbDrawable.setBounds(0, h - mThumbH - thumbBottomOffset, mThumbW, h - thumbBottomOffset);
            } 
            else
            {
                mThumbDrawable.setBounds(0, h - mThumbH - sectionThumbBottomOffset, mThumbW, h - sectionThumbBottomOffset);
            } 
        }
        if (mOverlayDrawable != null) {
			mOverlayDrawable.setBounds((w - mOverlayW) / 2, h / 3 - mOverlayH / 2,
                    (w + mOverlayW) / 2, h / 3 + mOverlayH / 2);
		}
    }

    /**
     * Handles drag start, release and move; a two-finger gesture starts a drag even while hidden,
     * using the midpoint of both pointers.
     */
    boolean onTouchEvent(MotionEvent me) {
        final int action = me.getAction();
        boolean isTwoFinger = (me.getPointerCount() == 2);
       
        if (mState == STATE_NONE && !isTwoFinger)
            return false;

        float x = isTwoFinger ? (float) (me.getX(0) + me.getX(1)) / 2 : me.getX();
        float y = isTwoFinger ? (float) (me.getY(0) + me.getY(1)) / 2 : me.getY();

       switch(action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
            {
                // With at most one item beyond the visible children there is nothing to drag, so
                // the event goes back to the list.
                if(mList.getCount()-mList.getChildCount()<=1)
                    return false;
                if (isTwoFinger || isPointInside(x, y)) {
                    // Passing through VISIBLE first runs resetThumbPos before the drag begins.
                    if (mState == STATE_NONE) {
                        setState(STATE_VISIBLE);
                    }
                    setState(STATE_DRAGGING);
                    // Sections are reread if the adapter was never read or setSectionsDirty was
                    // called.
                    if (((mListAdapter == null) && (mList != null)) || (mSectionsDirty && mList != null)) {
                        getSectionsFromIndexer();
                    }
                    cancelFling();
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                // A cancel sent by cancelFling() is not handled here
                if (action == MotionEvent.ACTION_CANCEL && mDownCancel) {
                    break;
                }
                // Releasing a drag keeps the scroller visible, lets the next frame paint at
                // mThumbX, and schedules the fade after 1000 ms.
                if (mState == STATE_DRAGGING ){
                    mOverlayFading = true;
                    setState(STATE_VISIBLE);
                    isActionUp = true;
 
                    final ScrollFade scrollFade = mScrollFade;
                    final Handler handler = mHandler;
                    handler.removeCallbacks(scrollFade);
                    handler.postDelayed(scrollFade, FADE_TIMEOUT * 2 / 3);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (mState == STATE_DRAGGING) {
                    final int width = mList.getWidth();
                    // The thumb's right edge follows 10 pixels right of the finger; x 300 with
                    // width 60 gives 250, then it is clamped to 0..width minus mThumbW.
                    int newThumbX = (int)x - mThumbW+10;
                    if (newThumbX < 0) {
                        newThumbX = 0;
                    } else {
                        if (newThumbX + mThumbW > width) {
                            newThumbX = width - mThumbW;
                        }
                    }
                    // Reaching the left edge scrolls once; further moves there return early until
                    // the thumb leaves it.
                    if (newThumbX == 0 ){
                        if(isAlreadyAtTop)
                            return true;
                        mScrollCompleted = true;
                        isAlreadyAtTop = true;
                    }else {
                        // Moves under 2 pixels are ignored so tiny jitters do not trigger a
                        // scroll.
                        if((Math.abs(mThumbX - newThumbX)<2)){
                            isAlreadyAtTop = false;
                            return true;
                        }else{
                            isAlreadyAtTop = false;
                        }
                    }
                    mThumbX = newThumbX;
                    if (mScrollCompleted) {
                        // Fraction of the track: x 270 with width 600 and thumb 60 gives 0.5.
                        scrollTo((float)mThumbX / (width - mThumbW));
                    }
                    return true;
                }
                break;
            }
        } // switch(action)

        return false;
    }

    public void setSectionsDirty() {
        mSectionsDirty = true;
    }

    /**
     * Does the work tied to entering a state, then stores it; the checks against mState inside
     * therefore see the previous state.
     */
    public void setState(int state) {
        switch (state) {
            case STATE_NONE:
                mHandler.removeCallbacks(mScrollFade);
                mList.invalidate();
                mOverlayFading = false;
                break;
            case STATE_VISIBLE:
                // No break: entering VISIBLE also re-centres the overlay and removes the pending
                // fade like DRAGGING.
                if (mState != STATE_VISIBLE) {
                    resetThumbPos();
                }
            case STATE_DRAGGING:
                if (mState != STATE_DRAGGING) {
                    resetOverlayPos();
                }
                mHandler.removeCallbacks(mScrollFade);
                break;
            // Requests a repaint of the thumb area, and with sections also of the overlay band, so
            // the fade frames start.
            case STATE_EXIT:
                final int width = mList.getWidth();
                final int height = mList.getHeight();
                if(!hasSections){


                mList.invalidate( mThumbX, height - mThumbH -thumbBottomOffset, mThumbX + mThumbW, height-thumbBottomOffset);
                }else{
                mList.invalidate( mThumbX, height - mThumbH - sectionThumbBottomOffset, mThumbX + mThumbW,
                        height-sectionThumbBottomOffset);
                mList.invalidate( 0, height/3 - mOverlayH / 2+overlayVerticalOffset, width,
                        height/3 + mOverlayH / 2+overlayVerticalOffset);
                }
                break;
        }
        mState = state;
    }

    void stop() {
        setState(STATE_NONE);
    }
    
    /**
     * Timed fade posted on mHandler: the first run outside EXIT starts a 200 ms fade by switching
     * to EXIT, and later draw and run calls read getAlpha to finish it.
     */
    public class ScrollFade implements Runnable {

        static final long FADE_DURATION = 200;

        final static int  ALPHA_MAX     = 208; // ~0.8*255

        long              mFadeDuration;

        long              mStartTime;

        /**
         * Returns ALPHA_MAX outside EXIT and falls linearly to 0 over mFadeDuration; 100 ms into a
         * 200 ms fade it returns 104.
         */
        int getAlpha() {

            if (getState() != STATE_EXIT) {
                return ALPHA_MAX;
            } else {
                long now = SystemClock.uptimeMillis();
                if (now > mStartTime + mFadeDuration) {
                    return 0;
                } else {
                    int nAlpha = (int)(ALPHA_MAX - (ALPHA_MAX * (now - mStartTime) / mFadeDuration));
                    return nAlpha;
                }
            }
        }

        /**
         * In EXIT it requests another frame while alpha is above 0 and otherwise ends the
         * scroller; it does not repost itself.
         */
        public void run() {
            if (getState() != STATE_EXIT) {
                startFade();
                return;
            }

            final int alpha = getAlpha();
            if (alpha > 0) {
                mList.invalidate();
            } else {
                setState(STATE_NONE);
            }
        }

        /**
         * Records the fade start time before switching to EXIT, so getAlpha measures from this
         * moment.
         */
        void startFade() {
            mFadeDuration = FADE_DURATION;
            mStartTime = SystemClock.uptimeMillis();
            setState(STATE_EXIT);
        }
    }

}
