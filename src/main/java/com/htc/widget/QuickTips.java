/*
 * Draws a full-window overlay of tip pages. Each page's Tips holds TipAnchor objects, and each
 * anchor resolves a point from a view, a rectangle or another item's bounds, then hands it to a
 * TipItem (arrow, text, drawable or bitmap) that fixes its own bounds. One static TipsPager,
 * shared by every instance, shows one TipsContentView per page. Each page's onDraw dims the
 * background, rotates the canvas to the current direction, clears that page's Tips and calls the
 * prepareTips hooks so a subclass re-adds its tips for the current size, then draws them and the
 * close button. Key, touch and hover events on the pager call back into the QuickTips it was last
 * given, through onClose and userClose.
 */
package com.htc.widget;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.HtcISettingsSystem;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.htc.internal.R;
import com.htc.util.res.HtcResUtil;
import com.htc.view.viewpager.HtcPagerAdapter;
import com.htc.view.viewpager.HtcViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * <strong>Deprecated from Sense60! Please use QuickTipPopup instead of it!</strong>
 * </p>
 * <p>
 * Provides a comprehensive set of tools for showing tips on the specified keys. By default,
 * the QuickTips will use all of a window's display area to provide the tips.
 * </p>
 * 
 * @deprecated Use {@code com.htc.widget.quicktips.QuickTipPopup} instead
 * 
 */
@Deprecated
public class QuickTips extends PopupWindow implements View.OnLayoutChangeListener
{
    /**
     * Quarter-turn rotation codes. getViewRect, the close-button layout and the page onDraw switch
     * on them; DIRECTION_0 leaves coordinates and the canvas unrotated.
     */
    public static final int DIRECTION_0 = 0;
  
    public static final int DIRECTION_90 = 1;
    
    public static final int DIRECTION_180 = 2;
    
    public static final int DIRECTION_270 = 3;
    
    /**
     * Pseudo view id: getView maps it to the window's decor view, and getViewRect maps it to the
     * page's own bounds instead of a view's location on screen.
     */
    public static final int VIEW_ID_SCREEN = -10000;
    
    private static final String LOG_TAG = "QuickTips";
    
    /**
     * Marks that a rectangle, not a view id, names the target. It is negative, so the private
     * addTip overloads throw when it comes with a null rectangle.
     */
    private static final int VIEW_ID_NONE = -1;
    
    private static float fontSize = 30;
    private static Typeface font;
    
    /**
     * Static map from arrow degree to bitmap. The first constructor fills it and every TipArrow
     * reads it to size and draw itself; only six degrees get an entry, so DEGREE_0 and DEGREE_180
     * have none.
     */
    private static Map<Integer, BitmapDrawable> mArrowDrawable;
    
    /**
     * One pager for the whole process, created with the application context by the first
     * constructor; setQuickTips points it at the instance whose pages it shows.
     */
    private static TipsPager mTipsPager;

    /**
     * Static margins, reloaded by every constructor. The indicator margin adds the status bar
     * height so the page indicator sits below the status bar.
     */
    private static int mAlignMarginSmall;
    private static int mAlignMarginMiddle;
    private static int mAlignMarginLarge;
    private static int mIndicatorTopMargin;
    
    /**
     * Text color for the shared paint, read from the styled attributes in the constructor.
     */
    private static int mOverlayColor;
    
    /**
     * Alpha (0..255) of the black dimming layer drawn under each page; 0, the initial value, makes
     * onDraw use its default alpha.
     */
    private int bgBackgroundOverlay = 0;
    
    /**
     * Activity used to find target views by id, read window flags and resources, and create the
     * TextView that renders tip text.
     */
    private Activity host;
    
    /**
     * Number of pages; it gives both the adapter count and the number of Tips in mTips.
     */
    private int mPageCount;
    
    /**
     * One Tips per page, indexed by page position; onDraw uses the page index to pick the entry.
     */
    private List<Tips> mTips;
    
    private Resources mResources;
    
    /**
     * Paint handed to every tip item by setContent; TipText copies its color, typeface and text
     * size into its TextView.
     */
    private TextPaint mPaint;
    
    /**
     * Accessibility descriptions and the regions they describe
     */
    private List<AccessbilityInfo> acbInfors;
    
    private String mPageName;
    /**
     * mCloseRegion is where the close bitmap is drawn and mClosePressRegion is the larger touch
     * target; the page onDraw recomputes both. mDrawClose turns the close bitmap off while pages
     * are being swiped.
     */
    private Drawable mCloseButtonBitmap;
    private boolean mDrawClose;
    private Rect mCloseRegion;
    private Rect mClosePressRegion;
    
    private int mDirection = DIRECTION_0;
    
    /**
     * Pairs a region of the page with the text that hover events announce when the pointer enters
     * it.
     */
    private static class AccessbilityInfo
    {
        private Rect tagetRect;
        private String decription;
    }
    
    /**
     * All shorter constructors delegate to the four-argument one, with a null page name and one
     * page where these are not given.
     */
    public QuickTips(Activity andriod)
    {
        this(andriod, null, 1);
    }
    
    public QuickTips(Activity andriod, int pageCount)
    {
        this(andriod, null, pageCount);
    }
    
    public QuickTips(Activity activity, String pageName)
    {
        this(activity, pageName, 1);
    }
    
    /**
     * The pageCount argument must be at least one for the pager to have pages: it sizes mTips and
     * the adapter count.
     */
    public QuickTips(Activity activity, String pageName, int pageCount)
    {
        // The popup gets an empty LinearLayout as content; the tips are drawn by the separate
        // pager window, not by this popup's content.
        super(new LinearLayout(activity));
        
        mDrawClose = true;
        mPageName = pageName;
        mPageCount = pageCount;
        host = activity;
        mTips = new ArrayList<Tips>();
        // One Tips per page is created up front so the page onDraw can fetch its entry by index
        // without a null check.
        for (int p = 0; p < pageCount; p++)
        {
            mTips.add(new Tips(this));
        }
        
        mResources = activity.getResources();
        // Filled only when the map is null, so later instances reuse the bitmaps loaded through
        // the first activity's resources.
        if (mArrowDrawable == null)
        {
            mArrowDrawable = new HashMap<Integer, BitmapDrawable>();
            mArrowDrawable.put(TipArrow.DEGREE_45, (BitmapDrawable) mResources.getDrawable(34079209));
            mArrowDrawable.put(TipArrow.DEGREE_90, (BitmapDrawable) mResources.getDrawable(34079210));
            mArrowDrawable.put(TipArrow.DEGREE_135, (BitmapDrawable) mResources.getDrawable(34079208));
            mArrowDrawable.put(TipArrow.DEGREE_225, (BitmapDrawable) mResources.getDrawable(34079203));
            mArrowDrawable.put(TipArrow.DEGREE_270, (BitmapDrawable) mResources.getDrawable(34079205));
            mArrowDrawable.put(TipArrow.DEGREE_315, (BitmapDrawable) mResources.getDrawable(34079204));
        }
        // Loaded per instance because the close-button layout calls setBounds on this drawable.
        mCloseButtonBitmap = mResources.getDrawable(34079211);
        
        // These statics are overwritten on every construction, so the newest instance's resources
        // decide the margins for all instances.
        mAlignMarginSmall = (int) (mResources.getDimension(33882574));
        mAlignMarginMiddle = (int) (mResources.getDimension(33882575));
        mAlignMarginLarge = (int) (mResources.getDimension(33882576));
        mIndicatorTopMargin = (int) (mResources.getDimension(33882578)) + mResources.getDimensionPixelSize(com.android.internal.R.dimen.status_bar_height);
    
        // Index 1 of the styled attributes gives the id of a typed array, whose element 0 is the
        // overlay color with a resource fallback; both arrays are recycled once the color is read.
        TypedArray styleAttrs = activity.getApplicationContext().obtainStyledAttributes(null, R.styleable.Carousel, 33620026, 33751179);        
        TypedArray overlayImage = mResources.obtainTypedArray(styleAttrs.getResourceId(1, 34471937));
        mOverlayColor = overlayImage.getColor(0, mResources.getColor(33947651));
        styleAttrs.recycle();
        overlayImage.recycle();
        
        // The text appearance sets the typeface and size first, then the color is overridden with
        // the overlay color.
        mPaint = new TextPaint();
        HtcResUtil.setTextAppearance(activity, 33751121, mPaint);
        mPaint.setColor(mOverlayColor);
        
        // MATCH_PARENT on both axes makes the popup fill its window.
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        
        // Built once. It is focusable so its onKeyUp receives back and enter keys;
        // FOCUS_BLOCK_DESCENDANTS keeps focus on the pager rather than on the page views;
        // horizontal orientation with no overscroll glow.
        if (mTipsPager == null)
        {
            mTipsPager = new TipsPager(activity.getApplicationContext());
            mTipsPager.setFocusable(true);
            mTipsPager.setFocusableInTouchMode(true);
            mTipsPager.setOrientation(0);
            mTipsPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
            mTipsPager.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }
    
    /**
     * Adds the pager as a dimmed, translucent sub-panel window over the host activity. The parent
     * check stops a second addView while it is already attached, and requestFocus sends key events
     * to the pager.
     */
    private void addTipsView()
    {
        ((KeyguardManager) host.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
        WindowManager windowManager = (WindowManager) host.getSystemService(Context.WINDOW_SERVICE);
        if (mTipsPager.getParent() == null)
        {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    PixelFormat.TRANSLUCENT);
            // FLAG_DIM_BEHIND darkens what is behind the window by this amount, 0.3, on top of the
            // page's own dimming layer.
            params.dimAmount = 0.3f;
            // The title carries this instance's hash code in hex, which tells render windows apart
            // in window listings.
            params.setTitle("QuickTipsRenderWindow:" + Integer.toHexString(hashCode()));
            windowManager.addView(mTipsPager, params);
            mTipsPager.requestFocus();
        }
    }
    
    /**
     * Detaches the pager at once with removeViewImmediate; the parent check makes a second call do
     * nothing.
     */
    private void removeTipsView()
    {
        WindowManager windowManager = (WindowManager) host.getSystemService(Context.WINDOW_SERVICE);
        if (mTipsPager.getParent() != null)
        {
            windowManager.removeViewImmediate(mTipsPager);
        }
    }
    
    /**
     * Returns early when not showing, so repeated calls are harmless. Clearing every page destroys
     * its anchors, which also removes the layout listeners they added to target views, before the
     * pager window is removed and the popup is closed.
     */
    @Override
    public void dismiss()
    {
        Log.d(LOG_TAG, "Tips Dismiss");
        if (!isShowing())
        {
            return;
        }
        for (Tips tips : mTips)
        {
            tips.clear();
        }
        removeTipsView();
        mTipsPager.setQuickTips(null);
        disableStatusbar(false);
        super.dismiss();
    }
    
    /**
     * Hook asked before any user-triggered close by key or close-button tap; returning false keeps
     * the tips open and still consumes the event.
     */
    protected boolean onClose()
    {
        return true;
    }
    
    protected boolean onShow()
    {
        return true;
    }
    
    /**
     * Runs for the views that addTip registered. The rect does not depend on the anchor: the inner
     * loop only checks that the page has at least one anchor, so each such page redraws the pager
     * once.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        for (Tips tips : mTips)
        {
            for (TipAnchor anchor : tips.anchors)
            {
                Rect oldRect = new Rect(oldLeft, oldTop, oldRight, oldBottom);
                Rect newRect = new Rect(left, top, right, bottom);
                // Rect.equals compares all four edges, so a move with no resize also triggers the
                // redraw.
                if (!oldRect.equals(newRect))
                {
                    mTipsPager.invalidate();
                    break;
                }
            }
        }
    }
    
    /**
     * Scales a percentage to an alpha byte with integer math: 60 gives 60*255/100 = 153, 100 gives
     * 255. The page onDraw treats 0, or anything above 255 (percent 101 gives 257), as its default
     * alpha.
     */
    public void setBackgroundOverlay(int percent)
    {
        bgBackgroundOverlay = percent * 255 / 100;
    }
    
    /**
     * Invalidating the pager makes every page rerun onDraw, which rotates the canvas and rebuilds
     * the tips for the new direction.
     */
    public void setDirection(int direction)
    {
        mDirection = direction;
        mTipsPager.invalidate();
    }
    
    /**
     * Only writes an error log entry; this method attaches no window and draws nothing.
     */
    public void show()
    {
        Log.e(LOG_TAG, "com.htc.widget.QuickTips had deprecated from Sense60, please use com.htc.widget.quicktips.QuickTipPopup instead of it ");
    }
    
    /**
     * Sets mDrawClose back to true, since swiping may have cleared it, so the close button is
     * drawn the next time tips appear, then dismisses.
     */
    protected void userClose()
    {
        mDrawClose = true;
        dismiss();
    }
    
    /**
     * Hooks for subclasses to add tips. The page onDraw calls both on every draw, this one first
     * and then the page-aware one, after clearing the page's tips and setting its bounds and
     * margin ratio.
     */
    protected void prepareTips(boolean portrait, Tips tips)
    {
    }
    
    protected void prepareTips(boolean portrait, Tips tips, int page)
    {
    }
    
    private Paint getPaint()
    {
        return mPaint;
    }
    
    private Activity getHost()
    {
        return host;
    }
    
    private int getDirection()
    {
        return mDirection;
    }
    
    /**
     * Base for tip items: it holds bounds already shifted by the origin corner, plus the paint set
     * by TipAnchor.setContent. The origin starts as left-top.
     */
    public abstract static class AbstractTipItem implements TipItem
    {
        private Rect bounds;
        private int origin = LOCATION_LEFT | LOCATION_TOP;
        private Paint paint;
        
        
        public int getOrigin()
        {
            return origin;
        }
        
        /**
         * Shifts the given rectangle so the anchor point lands on the chosen origin corner or
         * edge, and stores the result as the item's bounds.
         */
        protected void setBounds(Rect rect)
        {
            bounds = deltaOrigin(rect);
        }

        /**
         * The low three bits pick the horizontal origin and the next three the vertical; each
         * group must hold exactly one flag, or a RuntimeException is thrown (LEFT|RIGHT = 0x05, or
         * no vertical flag at all). Example: origin RIGHT|BOTTOM on (100,200,150,230), width 50
         * and height 30, becomes (50,170,100,200), so the anchor point is the bottom-right corner.
         */
        protected Rect deltaOrigin(Rect rect)
        {
            Rect newRect = new Rect(rect);
            
            int origin = getOrigin();
            switch (origin & 0x07)
            {
                case LOCATION_LEFT:
                {
                    break;
                }
                
                case LOCATION_RIGHT:
                {
                    newRect.offset(-rect.width(), 0);
                    break;
                }
                
                case LOCATION_CENTER:
                {
                    // Integer halving: a width of 51 shifts left by 25.
                    newRect.offset(-(rect.width() / 2), 0);
                    break;
                }
                
                default:
                {
                    throw new RuntimeException("Unknown origin location: 0x" + Integer.toHexString(origin));
                }
            }
            
            switch (origin & 0x0038)
            {
                case LOCATION_TOP:
                {
                    break;
                }
                
                case LOCATION_MIDDLE:
                {
                    newRect.offset(0, -rect.height() / 2);
                    break;
                }
                
                case LOCATION_BOTTOM:
                {
                    newRect.offset(0, -rect.height());
                    break;
                }
                
                default:
                {
                    throw new RuntimeException("Unknown origin location: 0x" + Integer.toHexString(origin));
                }
            }
            
            return newRect;
        }
        
        /**
         * Returns this so it can be chained into setContent. It must be called before setContent,
         * because setAnchor computes the bounds there; changing the origin afterwards does not
         * move an item already placed.
         */
        public TipItem originate(int origin)
        {
            this.origin = origin;
            return this;
        }
        
        public void setPaint(Paint paint)
        {
            this.paint = paint;
        }

        public Paint getPaint()
        {
            return paint;
        }
        
        /**
         * Creates an empty rect when the item has not been anchored yet, so a TipAnchor that
         * chains off it reads zero size rather than failing on null.
         */
        public Rect getBounds()
        {
            if (bounds == null)
            {
                bounds = new Rect();
            }
            return bounds;
        }
    }
    
    /**
     * Tips of one page. bounds is set by the page onDraw to the page size after rotation, and
     * marginRatio scales the larger margins; both must be current before tips are added, because
     * the placement math reads them.
     */
    public static class Tips
    {
        private List<TipAnchor> anchors;
        private QuickTips quickTips;
        private Rect bounds;
        
        /**
         * 1 in an unrotated portrait page; otherwise the rotated page's width divided by its
         * height, set by onDraw.
         */
        private float marginRatio = 1.0f;

        public Tips(QuickTips tipsRenderer)
        {
            bounds = new Rect();
            
            quickTips = tipsRenderer;
            anchors = new ArrayList<TipAnchor>();
        }
        
        /**
         * All public addAnchor overloads build a TipAnchor and append it. Int overloads look the
         * view up at once and throw if it is missing. View overloads freeze the view's current
         * rectangle, so such an anchor does not follow later moves until the page is rebuilt.
         */
        public TipAnchor addAnchor(Rect target, Point location)
        {
            return addAnchor(new TipAnchor(this, target, location));
        }
        
        public TipAnchor addAnchor(Rect target, int anchor)
        {
            return addAnchor(new TipAnchor(this, target, anchor));
        }
        
        public TipAnchor addAnchor(Rect target, int anchor, Point location)
        {
            return addAnchor(new TipAnchor(this, target, anchor, location));
        }
        
        public TipAnchor addAnchor(Rect target)
        {
            return addAnchor(new TipAnchor(this, target));
        }
        
        /**
         * The point is an offset from the page's top-left, since the screen target resolves to the
         * page bounds and the mode is left-top.
         */
        public TipAnchor addAnchor(Point location)
        {
            return addAnchor(new TipAnchor(this, VIEW_ID_SCREEN, TipAnchor.ANCHOR_MODE_LEFT | TipAnchor.ANCHOR_MODE_TOP, location));
        }
        
        public TipAnchor addAnchor(int viewId, Point location)
        {
            return addAnchor(new TipAnchor(this, viewId, TipAnchor.ANCHOR_MODE_LEFT | TipAnchor.ANCHOR_MODE_TOP, location));
        }
        
        public TipAnchor addAnchor(int viewId, int anchor)
        {
            return addAnchor(new TipAnchor(this, viewId, anchor));
        }
        
        public TipAnchor addAnchor(int viewId, int anchor, Point location)
        {
            return addAnchor(new TipAnchor(this, viewId, anchor, location));
        }
        
        public TipAnchor addAnchor(int viewId)
        {
            return addAnchor(new TipAnchor(this, viewId));
        }
        
        /**
         * getViewRect throws when the view is null, before any anchor is created.
         */
        public TipAnchor addAnchor(View view, Point location)
        {
            return addAnchor(new TipAnchor(this, getViewRect(VIEW_ID_NONE, view), location));
        }
        
        public TipAnchor addAnchor(View view, int anchor)
        {
            return addAnchor(new TipAnchor(this, getViewRect(VIEW_ID_NONE, view), anchor));
        }
        
        public TipAnchor addAnchor(View view, int anchor, Point location)
        {
            return addAnchor(new TipAnchor(this, getViewRect(VIEW_ID_NONE, view), anchor, location));
        }
        
        public TipAnchor addAnchor(View view)
        {
            return addAnchor(new TipAnchor(this, getViewRect(VIEW_ID_NONE, view)));
        }
        
        public TipAnchor addAnchor(TipItem content, Point location)
        {
            return addAnchor(new TipAnchor(this, content, location));
        }
        
        public TipAnchor addAnchor(TipItem content, int anchor)
        {
            return addAnchor(new TipAnchor(this, content, anchor));
        }
        
        public TipAnchor addAnchor(TipItem content, int anchor, Point location)
        {
            return addAnchor(new TipAnchor(this, content, anchor, location));
        }
        
        public TipAnchor addAnchor(TipItem content)
        {
            return addAnchor(new TipAnchor(this, content));
        }
        
        /**
         * Anchors are kept and drawn in insertion order, so a later tip paints over an earlier
         * one.
         */
        private TipAnchor addAnchor(TipAnchor anchor)
        {
            if (anchors.add(anchor))
            {
                return anchor;
            }
            else
            {
                throw new RuntimeException("Can not add an anchor to tips");
            }
        }
        
        /**
         * Records a region and the text that hover events announce. The list lives on the owning
         * QuickTips and is created on first use; a matching existing entry gets its region
         * replaced instead of gaining a duplicate.
         */
        private void addAccessiblityInfo(Rect target, String description)
        {
            if (quickTips.acbInfors != null)
            {
                for (AccessbilityInfo info : quickTips.acbInfors)
                {
                    if (info.decription == description)
                    {
                        info.tagetRect = target;
                        return;
                    }
                }
            }
            else
            {
                quickTips.acbInfors = new ArrayList<AccessbilityInfo>();
            }
            AccessbilityInfo info = new AccessbilityInfo();
            info.tagetRect = target;
            info.decription = description;
            quickTips.acbInfors.add(info);
        }
        
        /**
         * Registers this QuickTips as a layout listener on the view so its moves redraw the pager.
         * The null rectangle makes the private overload resolve the view's rectangle by id.
         */
        public TipItem addTip(int target, Drawable contents, String description)
        {
            View view = quickTips.host.findViewById(target);
            if (view != null)
            {
                view.addOnLayoutChangeListener(quickTips);
            }
            return addTip(null, target, contents, description);
        }
        
        /**
         * Arrow plus text with an explicit gap (margin) and text offset. The location and
         * alignment arguments are passed through to addText.
         */
        public TipItem addTip(int target, int margin, int textOffset, int location, int align, String description)
        {
            return addTip(null, target, margin, textOffset, location, align, description);
        }
        
        /**
         * Shorthand that always draws an arrow.
         */
        public TipItem addTip(int target, String contents)
        {
            return addTip(target, contents, true);
        }
        
        public TipItem addTip(int target, String contents, boolean needArrow)
        {
            View view = quickTips.host.findViewById(target);
            if (view != null)
            {
                view.addOnLayoutChangeListener(quickTips);
            }
            return addTip(null, target, contents, needArrow);
        }
        
        /**
         * The point becomes a zero-size rectangle. addDrawable then finds no width or height and
         * anchors the drawable to the point itself.
         */
        public TipItem addTip(Point anchorLocaltion, Drawable contents, String description)
        {
            return addTip(new Rect(anchorLocaltion.x, anchorLocaltion.y, anchorLocaltion.x, anchorLocaltion.y), VIEW_ID_NONE, contents, description);
        }
        
        public TipItem addTip(Rect target, int margin, int textOffset, int location, int align, String description)
        {
            return addTip(target, VIEW_ID_NONE, margin, textOffset, location, align, description);
        }
        
        public TipItem addTip(Rect target, Drawable contents, String description)
        {
            return addTip(target, VIEW_ID_NONE, contents, description);
        }
        
        public TipItem addTip(Rect target, String contents)
        {
            return addTip(target, VIEW_ID_NONE, contents, true);
        }
        
        public TipItem addTip(Rect target, String contents, boolean needArrow)
        {
            return addTip(target, VIEW_ID_NONE, contents, needArrow);
        }
        
        /**
         * Shows a drawable in the middle of the screen with the description below it.
         * @param contents
         * @param description
         * @return
         */
        public TipItem addTip(Drawable contents, String description)
        {
            Log.d(LOG_TAG,"add Tips string only");
            // Text width is the page width minus a scaled middle margin on each side: 1080 wide,
            // margin 40, ratio 1 gives 1000. Before the page onDraw has set the bounds this comes
            // out negative, and TipText then sizes itself to its content.
            int dummyItemWidth = bounds.width() - (int) (2 * mAlignMarginMiddle * marginRatio);
            TipDrawable drawableItem = new TipDrawable(contents);
            
            TipAnchor anchor = null;
            // Anchor and item origin are both center-middle, so the drawable's center sits on the
            // page center.
            anchor = addAnchor(VIEW_ID_SCREEN, TipArrow.LOCATION_CENTER | TipArrow.LOCATION_MIDDLE);
            anchor.setContent(drawableItem.originate(TipArrow.LOCATION_CENTER | TipArrow.LOCATION_MIDDLE));

            TipText item = new TipText(description, TipText.ALIGN_LEFT,dummyItemWidth);
            int marginSmall = (int) (mAlignMarginMiddle * marginRatio);
            // Valid only because setContent above already ran setAnchor and computed the
            // drawable's bounds.
            Rect bond = drawableItem.getBounds();
            // A zero-height rectangle spanning x 0..margin at the drawable's bottom; the
            // RIGHT|BOTTOM mode yields the point (margin, bond.bottom), where the left-top text
            // starts.
            anchor = addAnchor(new Rect(0, bond.bottom, marginSmall, bond.bottom), TipArrow.LOCATION_RIGHT | TipArrow.LOCATION_BOTTOM);
            anchor.setContent(item);
            // The whole page is the hover region for this description.
            addAccessiblityInfo(getViewRect(VIEW_ID_SCREEN), description);  
            return item;
        }
        /**
         * Shows the description in the middle of the screen.
         * @param description
         * @return
         */
        public TipItem addTip(String description)
        {
            Log.d(LOG_TAG,"add Tips string only");

            TipItem item;

            // Same width rule as the drawable variant: page width minus twice the scaled middle
            // margin.
            int dummyItemWidth = bounds.width() - (int) (2 * mAlignMarginMiddle * marginRatio);
            
            item = new TipText(description, TipText.ALIGN_LEFT,dummyItemWidth);
            TipAnchor anchor = null;
            anchor = addAnchor(VIEW_ID_SCREEN, TipArrow.LOCATION_CENTER | TipArrow.LOCATION_MIDDLE);
            // With center-middle on both the anchor and the item, the text block is centered on
            // the page.
            anchor.setContent(item.originate(TipArrow.LOCATION_CENTER | TipArrow.LOCATION_MIDDLE));

            addAccessiblityInfo(getViewRect(VIEW_ID_SCREEN), description);    
            return item;
        } 

        /**
         * The rectangle is taken now from the view's position on screen; the layout listener then
         * redraws the pager when the view moves.
         */
        public TipItem addTip(View target, Drawable contents, String description)
        {
            Rect rect = getViewRect(VIEW_ID_NONE, target);
            if (target != null)
            {
                target.addOnLayoutChangeListener(quickTips);
            }
            return addTip(rect, VIEW_ID_NONE, contents, description);
        }
        
        public TipItem addTip(View target, String contents)
        {
            return addTip(target, contents, true);
        }
        
        /**
         * Like the drawable variant, but draws an optional arrow and text next to the target view.
         */
        public TipItem addTip(View target, String contents, boolean needArrow)
        {
            Rect rect = getViewRect(VIEW_ID_NONE, target);
            if (target != null)
            {
                target.addOnLayoutChangeListener(quickTips);
            }
            return addTip(rect, VIEW_ID_NONE, contents, needArrow);
        }

        /**
         * Picks the quadrant of the target's center relative to the page center, lets addDrawable
         * place the image at the matching corner of the target, then anchors the text to the
         * image's bottom (upper half) or top (lower half). On the left it starts at alignMargin
         * from the left edge; on the right it ends alignMargin from the right edge. A target whose
         * center is exactly on the middle takes the right-side branch but stays left-aligned.
         */
        private TipItem addTip(Rect target, int targetView, Drawable contents, String description)
        {   
        	Log.d(LOG_TAG,"add Tips: rect pass from AP side" + target);
        	
            Rect rectScreen = getViewRect(VIEW_ID_SCREEN);
        
            if (target == null)//when rect is null
            {
                if (targetView < 0)
                {
                    throw new RuntimeException("Please provide a rectangle or view id at least to highlight");
                }

                target = getViewRect(targetView);
            }
            
            addAccessiblityInfo(target, description);    
            
            TipAnchor anchor = null;

            int alignMargin = mAlignMarginSmall;
            // Default text width: page width minus the small margin and the scaled large margin.
            int itemWidth = bounds.width() - mAlignMarginSmall - (int) (mAlignMarginLarge * marginRatio);
            int align = TipText.ALIGN_LEFT;
            
            //set the text position according to the bitmap drawable
            Rect bond = addDrawable(rectScreen, target, targetView, contents).getBounds();
            int targetHalfWidth = target.centerX();
            int targetHalfHeight = target.centerY();
            int rectHalfWidth = rectScreen.centerX();
            int rectHalfHeight = rectScreen.centerY();
            
            // centerX equals half the width here because the page bounds start at x 0. A target
            // wider than half the page gets middle margins on both sides.
            if (target.width() > (rectScreen.centerX()))
            {
                alignMargin = (int) (mAlignMarginMiddle * marginRatio);
                itemWidth = bounds.width() - (int) (2 * mAlignMarginMiddle * marginRatio);
            }
            if (targetHalfWidth > rectHalfWidth)
            {
                align = TipText.ALIGN_RIGHT;
            }
            TipText Text = null;
            if (targetHalfWidth < rectHalfWidth)
            {
                // Left-upper: with the default left-top origin, the text hangs below the image
                // from (alignMargin, bond.bottom).
                if (targetHalfHeight < rectHalfHeight)
                {
                	 Text  = new TipText(description, align,itemWidth);
                    anchor = addAnchor(new Rect(0,bond.bottom,alignMargin,bond.bottom), TipArrow.LOCATION_RIGHT | TipArrow.LOCATION_BOTTOM);
                    anchor.setContent(Text);
                }
                else
                {
                	Text = new TipText(description, align,itemWidth);
                    // Left-lower: with the LEFT|BOTTOM origin, the text ends at the image's top
                    // edge and grows upward.
                    anchor = addAnchor(new Rect(0,bond.top,alignMargin,bond.top), TipArrow.LOCATION_RIGHT | TipArrow.LOCATION_TOP);
                    anchor.setContent(Text.originate(TipArrow.LOCATION_LEFT | TipArrow.LOCATION_BOTTOM));
                }
            }
            else
            {
                if (targetHalfHeight < rectHalfHeight)
                {
                	Text = new TipText(description, align,itemWidth);
                    // Right-upper: the RIGHT|TOP origin puts the text's right edge at alignMargin
                    // from the page's right side, below the image.
                    anchor = addAnchor(new Rect(rectScreen.right-alignMargin,bond.bottom,rectScreen.right,bond.bottom), TipArrow.LOCATION_LEFT | TipArrow.LOCATION_BOTTOM);
                    anchor.setContent(Text.originate(TipArrow.LOCATION_RIGHT | TipArrow.LOCATION_TOP));
                }
                else
                {
                	 Text = new TipText(description, align,itemWidth);
                    // Right-lower: the RIGHT|BOTTOM origin keeps the text above the image and
                    // right-aligned to the same point.
                    anchor = addAnchor(new Rect(rectScreen.right-alignMargin,bond.top,rectScreen.right,bond.top), TipArrow.LOCATION_LEFT | TipArrow.LOCATION_TOP);
                    anchor.setContent(Text.originate(TipArrow.LOCATION_RIGHT | TipArrow.LOCATION_BOTTOM));
                }
            }
            return Text;
        }
        
        /**
         * Same quadrant placement as the drawable variant. The text is anchored to the arrow's
         * bounds when needArrow is true, and to a copy of the target's rectangle otherwise. Its
         * small margin is scaled by marginRatio, and "wide" means wider than half the screen
         * width.
         */
        private TipItem addTip(Rect target, int targetView, String description, boolean needArrow)
        {
        	
        	Log.d(LOG_TAG,"add Tips: rect pass from AP side" + target);
        	
            Rect rectScreen = getViewRect(VIEW_ID_SCREEN);
        
            if (target == null)//when rect is null
            {
                if (targetView < 0)
                {
                    throw new RuntimeException("Please provide a rectangle or view id at least to highlight");
                }

                target = getViewRect(targetView);
            }
            
            addAccessiblityInfo(target, description);    
            
            TipAnchor anchor = null;

            // Example: small margin 16 at ratio 1.5 gives 24; rectWidth subtracts the unscaled
            // small margin and the scaled large margin from the page width.
            int marginSmall = (int) (mAlignMarginSmall * marginRatio);
            int rectWidth = bounds.width() - mAlignMarginSmall - (int) (mAlignMarginLarge * marginRatio);
            int align = TipText.ALIGN_LEFT;
            
            // The text is placed next to the arrow, or next to the target when there is no arrow
            Rect bond;
            if (needArrow)
            {
                // The arrow is added first, so its anchor is drawn before the text anchor added
                // below.
                bond = addArrow(rectScreen, target, targetView, 0).getBounds();
            }
            else
            {
                bond = new Rect(target);
            }
            
            int targetHalfWidth = target.centerX();
            int targetHalfHeight = target.centerY();
            int rectHalfWidth = rectScreen.centerX();
            int rectHalfHeight = rectScreen.centerY();
            // A wide target switches to the scaled middle margin on both sides and the full width
            // between them.
            if (target.width() > (rectScreen.width() / 2))
            {
                marginSmall = (int) (mAlignMarginMiddle * marginRatio);
                rectWidth = bounds.width() - (int) (2 * mAlignMarginMiddle * marginRatio);
            }
            if (targetHalfWidth > rectHalfWidth)
            {
                align = TipText.ALIGN_RIGHT;
            }
            TipText Text = null;
            if (targetHalfWidth < rectHalfWidth)
            {
                if (targetHalfHeight < rectHalfHeight)
                {
                	 // Upper-left: the text starts below the arrow, at marginSmall from the left
                	 // edge.
                	 Text  = new TipText(description, align,rectWidth);
                    anchor = addAnchor(new Rect(0,bond.bottom,marginSmall,bond.bottom), TipArrow.LOCATION_RIGHT | TipArrow.LOCATION_BOTTOM);
                    anchor.setContent(Text);
                }
                else
                {
                	Text = new TipText(description, align,rectWidth);
                    anchor = addAnchor(new Rect(0,bond.top,marginSmall,bond.top), TipArrow.LOCATION_RIGHT | TipArrow.LOCATION_TOP);
                    anchor.setContent(Text.originate(TipArrow.LOCATION_LEFT | TipArrow.LOCATION_BOTTOM));
                }
            }
            else
            {
                if (targetHalfHeight < rectHalfHeight)
                {
                	Text = new TipText(description, align,rectWidth);
                    // Upper-right: the text's right edge is marginSmall from the page's right
                    // side, under the arrow.
                    anchor = addAnchor(new Rect(rectScreen.right-marginSmall,bond.bottom,rectScreen.right,bond.bottom), TipArrow.LOCATION_LEFT | TipArrow.LOCATION_BOTTOM);
                    anchor.setContent(Text.originate(TipArrow.LOCATION_RIGHT | TipArrow.LOCATION_TOP));
                }
                else
                {
                	 Text = new TipText(description, align,rectWidth);
                    anchor = addAnchor(new Rect(rectScreen.right-marginSmall,bond.top,rectScreen.right,bond.top), TipArrow.LOCATION_LEFT | TipArrow.LOCATION_TOP);
                    anchor.setContent(Text.originate(TipArrow.LOCATION_RIGHT | TipArrow.LOCATION_BOTTOM));
                }
            }
            return Text;
        }

        private TipItem addTip(Rect target, int targetView, int margin, int textOffset, int location, int align, String description)
        {
            // Unlike the other private overloads this adds no hover region; it draws an arrow kept
            // margin pixels from the target and hands it to addText.
            Rect rectScreen = getViewRect(VIEW_ID_SCREEN);
            
            if (target == null)
            {
                if (targetView < 0)
                {
                    throw new RuntimeException("Please provide a rectangle or view id at least to highlight");
                }
                
                target = getViewRect(targetView);
            }

            return addText(rectScreen, target, addArrow(rectScreen, target, targetView, margin), textOffset, location, align, description);
        }
        
        /**
         * Destroying each anchor removes its layout listener and releases its content; the list is
         * then emptied so the next prepareTips starts fresh. Returns this for chaining.
         */
        private Tips clear()
        {
            for (TipAnchor anchor : anchors)
            {
                anchor.destroy();
            }
            anchors.clear();
            return this;
        }

        /**
         * Each anchor draws its content using the bounds computed when the content was set.
         */
        private void draw(Canvas canvas)
        {
            for (TipAnchor i: anchors)
            {
            	//really draw tips
                i.draw(canvas);
            }
        }

        /**
         * Resolves the view by id first; getView throws for ids it cannot map.
         */
        private Rect getViewRect(int target)
        {
            return getViewRect(target, getView(target));
        }
        
        /**
         * The screen id returns the page's own bounds Rect object. Any other view gives its
         * on-screen location and measured size, remapped into the rotated page. Example,
         * DIRECTION_180 on a 1080x1920 page: a 300x100 view at (100,200) gives left
         * 540+(540-100)-300 = 680 and top 960+(960-200)-100 = 1620, so (680,1620,980,1720), the
         * mirror of the original box.
         */
        private Rect getViewRect(int target, View view)
        {
            if (view == null)
            {
                throw new RuntimeException("The parameter 'targetView' is null");
            }

            if (target == VIEW_ID_SCREEN)
            {
                return bounds;
            }
            
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            
            int measuredWidth = view.getMeasuredWidth();
            int measuredHeight = view.getMeasuredHeight();
            int left = location[0];
            int top = location[1];
            int right = left + measuredWidth;
            int bottom = top + measuredHeight;
            int width = bounds.width();
            int height = bounds.height();
            
            // The width and height used below are the rotated page size, since onDraw swaps them
            // before calling setBounds.
            switch (quickTips.getDirection())
            {
                // A quarter turn swaps the size, and screen y becomes page x. On a 1920x1080
                // rotated page, a 300x100 view at (100,200) gives (200,680,300,980): top is
                // 540+(540-100)-300.
                case DIRECTION_90:
                {
                    int temp = measuredWidth;
                    measuredWidth = measuredHeight;
                    measuredHeight = temp;
                    left = width / 2 - (width / 2 - location[1]);
                    top = height / 2 + (height / 2 - location[0]) - measuredHeight;
                    right = left + measuredWidth;
                    bottom = top + measuredHeight;
                    break;
                }
                
                case DIRECTION_180:
                {
                    left = width / 2 + (width / 2 - location[0]) - measuredWidth;
                    top = height / 2 + (height / 2 - location[1]) - measuredHeight;
                    right = left + measuredWidth;
                    bottom = top + measuredHeight;
                    break;
                }
                
                // The opposite quarter turn: page x is mirrored from screen y (width - y - size),
                // and page y equals screen x.
                case DIRECTION_270:
                {
                    int temp = measuredWidth;
                    measuredWidth = measuredHeight;
                    measuredHeight = temp;
                    left = width / 2 + (width / 2 - location[1]) - measuredWidth;
                    top = height / 2 - (height / 2 - location[0]);
                    right = left + measuredWidth;
                    bottom = top + measuredHeight;
                    break;
                }
            }
            
                        
            return new Rect(left, top, right , bottom);
        }

        /**
         * Positive ids go through findViewById and VIEW_ID_SCREEN gives the decor view. Zero,
         * VIEW_ID_NONE and any other negative id, or an id with no view, throw with the id in hex.
         */
        private View getView(int target)
        {
            View view = null;
            if (target > 0)
            {
                view = quickTips.host.findViewById(target);
            }
            else if (target == VIEW_ID_SCREEN)
            {
                view = quickTips.host.getWindow().getDecorView();
            }
            if (view == null)
            {
                throw new RuntimeException("View not found by ID: 0x" + String.format("%1$#8X", target));
            }
            return view;
        }

        private void setMarginRatio(float ratio)
        {
            marginRatio = ratio;
        }

        /**
         * A new Rect each time, so a page rectangle captured earlier keeps its old size.
         */
        private void setBounds(int left, int top, int right, int bottom)
        {
            bounds = new Rect(left, top, right, bottom);
        }

        /**
         * The quadrant of the target's center picks the arrow degree: upper-left 135, lower-left
         * 225, upper-right 45, lower-right 315. A target wider than half the page uses 90 (upper)
         * or 270 (lower), anchored at the target's center. The arrow goes below an upper target,
         * shifted down by margin, or above a lower one, shifted up by margin.
         */
        private TipArrow addArrow(Rect mScreenRect,Rect target, int targetViewId, int margin)
        {
            int degree;
            int alignAterArrow;
            
            TipArrow arrowItem;
            TipAnchor arrow = null;

            int targetCenterHorizontal = target.centerX();
            int targetCenterVertical = target.centerY();
            int rectRight = mScreenRect.centerX();
            int rectBottom = mScreenRect.centerY();
            // A wide target gets a centered, vertical arrow
            boolean wideTarget = target.width() > rectRight;
            
            // Example: on a 1080x1920 page a target (800,100,1000,200) has center (900,150) and is
            // 200 wide, under 540. That makes it right-upper and narrow, so it gets DEGREE_45
            // anchored LEFT|BOTTOM at (800, 200+margin).
            if (targetCenterHorizontal < rectRight)
            {
                alignAterArrow = wideTarget ? TipAnchor.ANCHOR_MODE_CENTER : TipAnchor.ANCHOR_MODE_RIGHT;
                if (targetCenterVertical < rectBottom)
                {
                    degree = wideTarget ? TipArrow.DEGREE_90 : TipArrow.DEGREE_135;
                    // A positive view id makes the anchor resolve the view's rectangle when it is
                    // placed; a non-empty rectangle is used as given; a zero-size one falls back
                    // to a bare point, and then margin is not applied.
                    if (targetViewId > 0)
                    {
                        arrow = addAnchor(targetViewId, TipAnchor.ANCHOR_MODE_BOTTOM | alignAterArrow, new Point(0, margin));
                    }
                    else if (target.width() > 0 && target.height() > 0)
                    {
                        arrow = addAnchor(target, TipAnchor.ANCHOR_MODE_BOTTOM | alignAterArrow, new Point(0, margin));
                    }
                    else
                    {
                    	arrow = addAnchor(new Point(target.left,target.top));
                    }
                    
                    arrowItem = new TipArrow(degree);
                    arrow.setContent(arrowItem);
                }
                else
                {
                    degree = wideTarget ? TipArrow.DEGREE_270 : TipArrow.DEGREE_225;
                    if (targetViewId > 0)
                    {
                        arrow = addAnchor(targetViewId, TipAnchor.ANCHOR_MODE_TOP | alignAterArrow, new Point(0, -margin));
                    }
                    else if (target.width() > 0 && target.height() > 0)
                    {
                        arrow = addAnchor(target, TipAnchor.ANCHOR_MODE_TOP | alignAterArrow, new Point(0, -margin));
                    }
                    else 
                    {
                    	arrow = addAnchor(new Point(target.left,target.top));
                    }
                    
                    arrowItem = new TipArrow(degree);
                    arrow.setContent(arrowItem);
                }
            }
            else
            {
                alignAterArrow = wideTarget ? TipAnchor.ANCHOR_MODE_CENTER : TipAnchor.ANCHOR_MODE_LEFT;
                if (targetCenterVertical < rectBottom)
                {
                    degree = wideTarget ? TipArrow.DEGREE_90 : TipArrow.DEGREE_45;
                    if (targetViewId > 0)
                    {
                        arrow = addAnchor(targetViewId, TipAnchor.ANCHOR_MODE_BOTTOM | alignAterArrow, new Point(0, margin));
                    }
                    else if (target.width() > 0 && target.height() > 0)
                   {
                        arrow = addAnchor(target, TipAnchor.ANCHOR_MODE_BOTTOM | alignAterArrow, new Point(0, margin));
                    }
                    else
                    {
                    	arrow = addAnchor(new Point(target.left,target.top));
                    }
                    
                    arrowItem = new TipArrow(degree);
                    arrow.setContent(arrowItem);
                }
                else
                {
                    degree = wideTarget ? TipArrow.DEGREE_270 : TipArrow.DEGREE_315;
                    if (targetViewId > 0)
                    {
                        arrow = addAnchor(targetViewId, TipAnchor.ANCHOR_MODE_TOP | alignAterArrow, new Point(0, -margin));
                    }
                    else if (target.width() > 0 && target.height() > 0)
                    {
                        arrow = addAnchor(target, TipAnchor.ANCHOR_MODE_TOP | alignAterArrow, new Point(0, -margin));
                        
                    }
                    else
                    {
                    	arrow = addAnchor(new Point(target.left,target.top));
                    }
                    
                    arrowItem = new TipArrow(degree);
                    arrow.setContent(arrowItem);
                }
            }
            return arrowItem;
        }
        /**
         * Places the drawable over the target, aligned to the target's corner on the same side as
         * the quadrant. The anchor mode picks that corner, and the matching item origin makes the
         * drawable's own corner sit on it, so in the lower-right case the image's bottom-right
         * meets the target's bottom-right.
         */
        private TipDrawable addDrawable(Rect mScreenRect,Rect target, int targetViewId, Drawable contents)
        {
            TipDrawable drawableItem;
            TipAnchor arrow = null;

            int targetCenterHorizontal = target.centerX();
            int targetCenterVertical = target.centerY();
            int rectRight = mScreenRect.centerX();
            int rectBottom = mScreenRect.centerY();
            
            if (targetCenterHorizontal < rectRight)
            {
                if (targetCenterVertical < rectBottom)
                {
                    if (targetViewId > 0)
                    {
                        arrow = addAnchor(targetViewId, TipAnchor.ANCHOR_MODE_LEFT | TipAnchor.ANCHOR_MODE_TOP, new Point(0, 0));
                    }
                    else if (target.width() > 0 && target.height() > 0)
                    {
                        arrow = addAnchor(target, TipAnchor.ANCHOR_MODE_LEFT | TipAnchor.ANCHOR_MODE_TOP, new Point(0, 0));
                    }
                    else
                    {
                    	// For a zero-size target the point is the target's left-top here; the
                    	// other branches use the left-bottom, right-top or right-bottom point to
                    	// match their origin.
                    	arrow = addAnchor(new Point(target.left,target.top));
                    }
                    
                    drawableItem = new TipDrawable(contents);
                    arrow.setContent(drawableItem);
                }
                else
                {
                    if (targetViewId > 0)
                    {
                        arrow = addAnchor(targetViewId, TipAnchor.ANCHOR_MODE_LEFT | TipAnchor.ANCHOR_MODE_BOTTOM, new Point(0, 0));
                    }
                    else if (target.width() > 0 && target.height() > 0)
                    {
                        arrow = addAnchor(target, TipAnchor.ANCHOR_MODE_LEFT | TipAnchor.ANCHOR_MODE_BOTTOM, new Point(0, 0));
                    }
                    else 
                    {
                    	arrow = addAnchor(new Point(target.left,target.bottom));
                    }
                    
                    drawableItem = new TipDrawable(contents);
                    arrow.setContent(drawableItem.originate(TipItem.LOCATION_LEFT | TipItem.LOCATION_BOTTOM));
                }
            }
            else
            {
                if (targetCenterVertical < rectBottom)
                {
                    if (targetViewId > 0)
                    {
                        arrow = addAnchor(targetViewId, TipAnchor.ANCHOR_MODE_RIGHT | TipAnchor.ANCHOR_MODE_TOP, new Point(0, 0));
                    }
                    else if (target.width() > 0 && target.height() > 0)
                   {
                        arrow = addAnchor(target, TipAnchor.ANCHOR_MODE_RIGHT | TipAnchor.ANCHOR_MODE_TOP, new Point(0, 0));
                    }
                    else
                    {
                    	arrow = addAnchor(new Point(target.right,target.top));
                    }
                    
                    
                    drawableItem = new TipDrawable(contents);
                    arrow.setContent(drawableItem.originate(TipItem.LOCATION_RIGHT | TipItem.LOCATION_TOP));
                }
                else
                {
                    if (targetViewId > 0)
                    {
                        arrow = addAnchor(targetViewId, TipAnchor.ANCHOR_MODE_RIGHT | TipAnchor.ANCHOR_MODE_BOTTOM, new Point(0, 0));
                    }
                    else if (target.width() > 0 && target.height() > 0)
                    {
                        arrow = addAnchor(target, TipAnchor.ANCHOR_MODE_RIGHT | TipAnchor.ANCHOR_MODE_BOTTOM, new Point(0, 0));
                        
                    }
                    else
                    {
                    	arrow = addAnchor(new Point(target.right,target.bottom));
                    }
                    
                    drawableItem = new TipDrawable(contents);
                    arrow.setContent(drawableItem.originate(TipItem.LOCATION_RIGHT | TipItem.LOCATION_BOTTOM));
                }
            }
            return drawableItem;
        }
        
        private TipItem addText(Rect rectScreen,Rect target,TipArrow arrow, int margin, int location, int alignment, String description)
        {
            // TipText
            int itemWidth = bounds.width() - mAlignMarginSmall - (int) (mAlignMarginLarge * marginRatio);
            // Text width matches the default rule: page width minus the small margin and the
            // scaled large margin.
            int targetCenterHorizontal = target.centerX();
            int targetCenterVertical = target.centerY();
            int rectRight = rectScreen.centerX();
            int rectBottom = rectScreen.centerY();
            TipText text = new TipText(description, alignment, itemWidth);
            
            // The text hangs off the arrow's corner away from the target. Upper-left, for example,
            // anchors at the arrow's right-bottom shifted right by margin, with a CENTER|TOP
            // origin, so the text is centered on that point and grows downward.
            if (targetCenterHorizontal < rectRight)
            {
                if (targetCenterVertical < rectBottom)
                {
                    addAnchor(arrow, TipAnchor.ANCHOR_MODE_RIGHT | TipAnchor.ANCHOR_MODE_BOTTOM, new Point(margin, 0)).setContent(text.originate(TipText.LOCATION_CENTER | TipText.LOCATION_TOP));
                }
                else
                {
                    addAnchor(arrow, TipAnchor.ANCHOR_MODE_RIGHT | TipAnchor.ANCHOR_MODE_TOP, new Point(margin, 0)).setContent(text.originate(TipText.LOCATION_CENTER | TipText.LOCATION_BOTTOM));
                }			
            }
            else
            {
                if (targetCenterVertical < rectBottom)
                {
                    addAnchor(arrow, TipAnchor.ANCHOR_MODE_LEFT | TipAnchor.ANCHOR_MODE_BOTTOM, new Point(margin, 0)).setContent(text.originate(TipText.LOCATION_CENTER | TipText.LOCATION_TOP));
                }
                else
                {
                    addAnchor(arrow, TipAnchor.ANCHOR_MODE_LEFT | TipAnchor.ANCHOR_MODE_TOP, new Point(margin, 0)).setContent(text.originate(TipText.LOCATION_CENTER | TipText.LOCATION_BOTTOM));
                }
            }
            return text;
        }
    }

    /**
     * Location flags: the low three bits are horizontal and the next three vertical, and an origin
     * combines one of each. Callers call originate, then setPaint and setAnchor (through
     * TipAnchor.setContent) to fix the bounds, then draw.
     */
    public interface TipItem
    {
       
        public static final int LOCATION_LEFT = 0x01;
        public static final int LOCATION_CENTER = 0x02;
        public static final int LOCATION_RIGHT = 0x04;
        public static final int LOCATION_TOP = 0x08;
        public static final int LOCATION_MIDDLE = 0x10;
        public static final int LOCATION_BOTTOM = 0x20;

        
        public TipItem originate(int origin);
        public void draw(Canvas canvas);
        public void setAnchor(TipAnchor anchor);
        public void destroy();
        
        public void setPaint(Paint paint);
        public Rect getBounds();
    }
    
    /**
     * A point for placing tip content. It comes from another item's bounds, a fixed rectangle or a
     * view, checked in that order, plus a relative offset, with the anchor mode choosing the edge
     * or center on each axis. The point is computed once and cached.
     */
    public static class TipAnchor
    {
        public static final int ANCHOR_MODE_LEFT = 0x01;
        public static final int ANCHOR_MODE_CENTER = 0x02;
        public static final int ANCHOR_MODE_RIGHT = 0x04;
        public static final int ANCHOR_MODE_TOP = 0x08;
        public static final int ANCHOR_MODE_MIDDLE = 0x10;
        public static final int ANCHOR_MODE_BOTTOM = 0x20;
        
        private Tips tips;
        
        private Rect targetRect;
        /**
         * UI control
         */
        private View targetView;
        private int targetViewId;
        
        private TipItem targetItem;
        private int anchorMode;
        private Point relativeLocation;
        
        private Point location;
        
        private TipItem content;
        
        private void setLocation(Point location)
        {
            this.location = location;
        }
        
        /**
         * Example: rectangle (100,200,300,260), mode RIGHT|BOTTOM, offset (0,10) gives x = 100+200
         * = 300 and y = 200+60+10 = 270. Because the result is cached, later changes to the source
         * are not seen; the page rebuilds its anchors on each draw instead.
         */
        public Point getLocation()
        {
            if (location != null)
            {
                return location;
            }
            
            int delta_left;
            int delta_top;
            int width;
            int height;
            Point delta = relativeLocation;
            if (targetItem != null)
            {
                // Uses the source item's bounds as they are now, so that item must already have
                // been given its anchor, or its bounds are an empty rect at the origin.
                Rect rect = targetItem.getBounds();
                delta_left = rect.left;
                delta_top = rect.top;
                width = rect.width();
                height = rect.height();
            }
            else if (targetRect != null)
            {
                delta_left = targetRect.left;
                delta_top = targetRect.top;
                width = targetRect.width();
                height = targetRect.height();
            }
            else
            {
                // A view anchor remeasures the view here, so its position is read when the content
                // is set rather than when the anchor was created.
                Rect rect = tips.getViewRect(targetViewId,targetView);
                delta_left = rect.left;
                delta_top = rect.top;
                width = rect.width();
                height = rect.height();
            }
            
            location = new Point();
            // An unknown or combined mode on either axis throws, just as an invalid origin does in
            // AbstractTipItem.
            switch (anchorMode & 0x07)
            {
                case ANCHOR_MODE_LEFT:
                {
                    location.x = delta_left + delta.x;
                    break;
                }

                case ANCHOR_MODE_CENTER:
                {
                    location.x = delta_left + width / 2 + delta.x;
                    break;
                }
                
                case ANCHOR_MODE_RIGHT:
                {
                    location.x = delta_left + width + delta.x;
                    break;
                }
                
                default:
                {
                    throw new RuntimeException("Unknown anchor mode: 0x" + Integer.toHexString(anchorMode));
                }
            }
            
            switch (anchorMode & 0x38)
            {
                case ANCHOR_MODE_TOP:
                {
                    location.y = delta_top + delta.y;
                    break;
                }
                
                case ANCHOR_MODE_MIDDLE:
                {
                    location.y = delta_top + height / 2 + delta.y;
                    break;
                }
                
                case ANCHOR_MODE_BOTTOM:
                {
                    location.y = delta_top + height + delta.y;
                    break;
                }
                
                default:
                {
                    throw new RuntimeException("Unknown anchor mode: 0x" + Integer.toHexString(anchorMode));
                }
            }
            
            setLocation(location);
            return location;
        }
        
        public TipAnchor(Tips tips, int target)
        {
            this(tips, target, ANCHOR_MODE_LEFT | ANCHOR_MODE_TOP, null);
        }
        
        public TipAnchor(Tips tips, int target, Point location)
        {
            this(tips, target, ANCHOR_MODE_LEFT | ANCHOR_MODE_TOP, location);
        }
        
        public TipAnchor(Tips tips, int target, int anchorMode)
        {
            this(tips, target, anchorMode, null);
        }
        
        /**
         * Looks the view up immediately, so this throws at construction for an id that getView
         * cannot resolve.
         */
        public TipAnchor(Tips tips, int target, int anchorMode, Point location)
        {
            this.tips = tips;
            targetViewId = target;
            this.anchorMode = anchorMode;
            if (location == null)
            {
                location = new Point();
            }
            relativeLocation = location;
            targetView = tips.getView(target);
        }
        
        public TipAnchor(Tips tips, Point location)
        {
            this(tips, VIEW_ID_SCREEN, ANCHOR_MODE_LEFT | ANCHOR_MODE_TOP, location);
        }
        
        public TipAnchor(Tips tips, Rect target)
        {
            this(tips, target, ANCHOR_MODE_LEFT | ANCHOR_MODE_TOP, null);
        }
        
        public TipAnchor(Tips tips, Rect target, Point location)
        {
            this(tips, target, ANCHOR_MODE_LEFT | ANCHOR_MODE_TOP, location);
        }
        
        public TipAnchor(Tips tips, Rect target, int anchorMode)
        {
            this(tips, target, anchorMode, null);
        }
        
        /**
         * Keeps the caller's Rect object itself; the location is read from it when the content is
         * set.
         */
        public TipAnchor(Tips tips, Rect target, int anchorMode, Point location)
        {
            this.tips = tips;
            targetRect = target;
            this.anchorMode = anchorMode;
            if (location == null)
            {
                location = new Point();
            }
            relativeLocation = location;
        }
        
        public TipAnchor(Tips tips, TipItem source)
        {
            this(tips, source, ANCHOR_MODE_LEFT | ANCHOR_MODE_TOP, null);
        }
        
        public TipAnchor(Tips tips, TipItem source, Point location)
        {
            this(tips, source, ANCHOR_MODE_LEFT | ANCHOR_MODE_TOP, location);
        }
        
        public TipAnchor(Tips tips, TipItem source, int anchorMode)
        {
            this(tips, source, anchorMode, null);
        }
        
        public TipAnchor(Tips tips, TipItem source, int anchorMode, Point location)
        {
            this.tips = tips;
            targetItem = source;
            this.anchorMode = anchorMode;
            if (location == null)
            {
                location = new Point();
            }
            relativeLocation = location;
        }

        /**
         * The paint is set before setAnchor because TipText.setAnchor reads its color, typeface
         * and size; setAnchor then resolves this anchor's location and the item's bounds.
         */
        public void setContent(TipItem content)
        {
            content.setPaint(tips.quickTips.getPaint());
            content.setAnchor(this);
            this.content = content;
        }
        
        /**
         * Only view-based anchors have a listener to remove; rectangle and item anchors have no
         * view and a zero id. The content is then destroyed, which for TipImage recycles its
         * bitmap.
         */
        public void destroy()
        {
            if (targetViewId > 0 || targetView != null)
            {
                targetView.removeOnLayoutChangeListener(tips.quickTips);
            }
            content.destroy();
        }

        public void draw(Canvas canvas)
        {
            
                    // Debug overlay, drawn only with verbose logging on for this tag: a green
                    // outline of the target rectangle and a cyan dot at the anchor point for
                    // anchors not chained to an item.
                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                    {
                        Paint paint = new Paint(tips.quickTips.getPaint());
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(0xFF00FF00);
                        if (targetItem == null)
                        {
                            canvas.drawCircle(location.x, location.y, 4, paint);
                            if (targetRect != null)
                            {
                                Log.d(LOG_TAG, "highlight rect=" + targetRect);
                                canvas.drawRect(targetRect, paint);
                            }
                            else
                            {
                                Log.d(LOG_TAG, "highlight rect =" + tips.getViewRect(targetViewId, targetView));
                                canvas.drawRect(tips.getViewRect(targetViewId, targetView), paint);
                            }

                            paint.setColor(0xFF00FFFF);
                            paint.setStyle(Paint.Style.FILL);
                            canvas.drawCircle(location.x, location.y, 5, paint);
                        }
                    }
                                
           
            if (content != null)
            {
                content.draw(canvas);
            }
        }
    }
    
    /**
     * Arrow item: its bounds run from the anchor point to an end point offset by the degree's
     * bitmap size, and the bitmap is drawn at the bounds' top-left.
     */
    public static class TipArrow extends AbstractTipItem
    {
        public static final int DEGREE_0 = 0;
        public static final int DEGREE_45 = 45;
        public static final int DEGREE_90 = 90;
        public static final int DEGREE_135 = 135;
        public static final int DEGREE_180 = 180;
        public static final int DEGREE_225 = 225;
        public static final int DEGREE_270 = 270;
        public static final int DEGREE_315 = 315;
        
        private int degree;
        private Point start;
        private Point end;


        public TipArrow(int degree)
        {
            this.degree = degree;
        }
        
        /**
         * Example, DEGREE_135 with a bitmap 40 wide and 60 tall at anchor (300,270): the end is
         * (360,310), and the union gives bounds (300,270,360,310). A degree with no case leaves
         * zero-size bounds at the anchor, and draw then paints nothing.
         */
        public void setAnchor(TipAnchor anchor)
        {
            Point anchorPoint = anchor.getLocation();
            start = new Point(anchorPoint.x, anchorPoint.y);
            
            end = new Point(anchorPoint.x - 20, anchorPoint.y);

            Rect rect = new Rect(start.x, start.y, start.x, start.y);
            
            switch (degree)
            {
                case DEGREE_45:
                {
                    end.x = start.x - ((BitmapDrawable)mArrowDrawable.get(DEGREE_45)).getIntrinsicHeight();
                    end.y = start.y + ((BitmapDrawable)mArrowDrawable.get(DEGREE_45)).getIntrinsicWidth();
                    rect.union(end.x, end.y);
                    break;
                }
            
                case DEGREE_90:
                {
                    end.x = start.x - (((BitmapDrawable)mArrowDrawable.get(DEGREE_90)).getIntrinsicHeight() / 2);
                    end.y = start.y + ((BitmapDrawable)mArrowDrawable.get(DEGREE_90)).getIntrinsicWidth();
                    rect.union(end.x, end.y);
                    break;
                }
            
                case DEGREE_135:
                {
                    end.x = start.x + ((BitmapDrawable)mArrowDrawable.get(DEGREE_135)).getIntrinsicHeight();
                    end.y = start.y + ((BitmapDrawable)mArrowDrawable.get(DEGREE_135)).getIntrinsicWidth();
                    rect.union(end.x, end.y);
                    break;
                }
            
                case DEGREE_225:
                {
                    end.x = start.x + ((BitmapDrawable)mArrowDrawable.get(DEGREE_225)).getIntrinsicHeight();
                    end.y = start.y - ((BitmapDrawable)mArrowDrawable.get(DEGREE_225)).getIntrinsicWidth();
                    rect.union(end.x, end.y);
                    break;
                }
                
                case DEGREE_270:
                {
                    end.x = start.x - ((BitmapDrawable)mArrowDrawable.get(DEGREE_270)).getIntrinsicHeight() / 2;
                    end.y = start.y - ((BitmapDrawable)mArrowDrawable.get(DEGREE_270)).getIntrinsicWidth();
                    rect.union(end.x, end.y);
                    break;
                }

                case DEGREE_315:
                {
                    end.x = start.x - ((BitmapDrawable)mArrowDrawable.get(DEGREE_315)).getIntrinsicHeight();
                    end.y = start.y - ((BitmapDrawable)mArrowDrawable.get(DEGREE_315)).getIntrinsicWidth();
                    rect.union(end.x, end.y);
                    break;
                }
            }
            
            setBounds(rect);            
        }
        
        public void destroy()
        {
        }
        
        /**
         * Draws the bitmap for this degree at the top-left of the bounds with the shared paint; a
         * degree with no case draws nothing.
         */
        public void draw(Canvas canvas)
        {
            Rect rect = getBounds();
            Paint paint = getPaint();
            canvas.save();
            switch (degree)
            {
                case DEGREE_45:
                {
                    canvas.drawBitmap(mArrowDrawable.get(DEGREE_45).getBitmap(), rect.left, rect.top, paint);
                    break;
                }

                case DEGREE_90:
                {
                    canvas.drawBitmap(mArrowDrawable.get(DEGREE_90).getBitmap(), rect.left, rect.top, paint);
                    break;
                }

                case DEGREE_135:
                {
                    canvas.drawBitmap(mArrowDrawable.get(DEGREE_135).getBitmap(), rect.left, rect.top, paint);
                    break;
                }

                case DEGREE_225:
                {
                    canvas.drawBitmap(mArrowDrawable.get(DEGREE_225).getBitmap(), rect.left, rect.top, paint);
                    break;
                }

                case DEGREE_270:
                {
                    canvas.drawBitmap(mArrowDrawable.get(DEGREE_270).getBitmap(), rect.left, rect.top, paint);
                    break;
                }

                case DEGREE_315:
                {
                    canvas.drawBitmap(mArrowDrawable.get(DEGREE_315).getBitmap(), rect.left, rect.top, paint);
                    break;
                }
            }
            canvas.restore();
            
            // Debug overlay with verbose logging on: a yellow outline of the bounds and a magenta
            // dot at their top-left.
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
            {
                Paint tmpPaint = new Paint(paint);
                tmpPaint.setStyle(Paint.Style.STROKE);
                tmpPaint.setColor(0xFFFFFF00);
                Log.d(LOG_TAG, "tips arrow=" + rect);
                canvas.drawRect(rect, tmpPaint);
                tmpPaint = new Paint(paint);
                tmpPaint.setStyle(Paint.Style.FILL);
                tmpPaint.setColor(0xFFFF00FF);
                canvas.drawCircle(rect.left, rect.top, 2, tmpPaint);
            }
        }
    }

    /**
     * Text item: an off-screen TextView is built, measured and laid out once in setAnchor, then
     * drawn by translating the canvas to the bounds and clipping to them.
     */
    public static class TipText extends AbstractTipItem
    {
        public static final int ALIGN_LEFT = 0;
        public static final int ALIGN_CENTER = 1;
        public static final int ALIGN_RIGHT = 2;
        

        
        private int align;
        
        private TextView renderer;
        
        private String text;
        private int width;
        
        public TipText(String text, int width)
        {
        	this(text, ALIGN_LEFT, width);
        }
        
        public TipText(String text,int align, int width)
        {
        	this.text = text;
        	this.align = align;
            this.width = width;
        }
        
        /**
         * A positive width fixes both the minimum and maximum width so the text wraps at exactly
         * that width. Otherwise the measured width is used and written back into the width field,
         * so a later setAnchor on the same item keeps that width.
         */
        public void setAnchor(TipAnchor anchor)
        {
            Point anchorPoint = anchor.getLocation();
            Paint paint = getPaint();
            renderer = new TextView(anchor.tips.quickTips.host);
            renderer.setPadding(0, 0, 0, 0);
            renderer.setCompoundDrawablePadding(0);
            renderer.setIncludeFontPadding(false);
            renderer.setText(text);
            renderer.setTextColor(paint.getColor());
            renderer.setTypeface(paint.getTypeface());
            renderer.setTextSize(TypedValue.COMPLEX_UNIT_PX, paint.getTextSize());
            if (width > 0)
            {
                renderer.setMaxWidth(width);
                renderer.setMinWidth(width);
            }
            renderer.measure(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            renderer.layout(0, 0, width > 0 ? width : (width = renderer.getMeasuredWidth()), renderer.getMeasuredHeight());
            switch (align)
            {
              case ALIGN_LEFT:
              {
                break;
              }
              
              case ALIGN_CENTER:
              {
                renderer.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
              }
              
              case ALIGN_RIGHT:
              {
                // Right gravity applies only to single-line text; wrapped text stays left-aligned.
                if (renderer.getLineCount() == 1)
                {
                  renderer.setGravity(Gravity.RIGHT);
                }
                break;
              }
            }
            
            // The bounds take the anchor point, the layout width and the measured height, then are
            // shifted by the item's origin.
            setBounds(new Rect(anchorPoint.x, anchorPoint.y, anchorPoint.x + width, anchorPoint.y + renderer.getMeasuredHeight()));
        }
        
        public void destroy()
        {
        }
        
        /**
         * The TextView was laid out at (0,0), so the canvas is moved to the bounds' top-left; the
         * clip stops text from painting outside the bounds, and restoreToCount undoes both.
         */
        public void draw(Canvas canvas)
        {
            Rect rect = getBounds();
            Paint paint = getPaint();
            int left = rect.left;
            int top = rect.top;
            int count = canvas.save();
            canvas.clipRect(rect);
            canvas.translate(left, top);
            renderer.draw(canvas);
            canvas.restoreToCount(count);
            
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
            {
                Paint tmpPaint = new Paint(paint);
                tmpPaint.setColor(0xFFFFFF00);
                tmpPaint.setStyle(Paint.Style.STROKE);
                top = getBounds().top;
                Log.d(LOG_TAG, "tips rect=" + rect);
                canvas.drawRect(rect, tmpPaint);
                tmpPaint = new Paint(paint);
                tmpPaint.setStyle(Paint.Style.FILL);
                tmpPaint.setColor(0xFFFF00FF);
                canvas.drawCircle(rect.left, rect.top, 2, tmpPaint);
                Log.d(LOG_TAG, "tips descript=" + text);
            }
        
        }
        
        
    }
    
    /**
     * Drawable item sized by the drawable's intrinsic size at the anchor point.
     */
    public static class TipDrawable extends AbstractTipItem
    {
        private Drawable image;
        
        public TipDrawable(Drawable image)
        {
            this.image = image;
        }
        
        public void setAnchor(TipAnchor anchor)
        {
            Point anchorPoint = anchor.getLocation();
            
            setBounds(new Rect(anchorPoint.x, anchorPoint.y, anchorPoint.x + image.getIntrinsicWidth() , anchorPoint.y + image.getIntrinsicHeight()));
        }
        
        public void destroy()
        {
            if (image != null)
            {
                image = null;
            }
        }
        
        /**
         * The drawable's bounds are set again on every draw, since it is drawn at whatever
         * rectangle this item last computed.
         */
        public void draw(Canvas canvas)
        {
            Rect rect = getBounds();
            Paint paint = getPaint();
            image.setBounds(rect);
            image.draw(canvas);
            
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
            {
                Paint tmpPaint = new Paint(paint);
                tmpPaint.setStyle(Paint.Style.STROKE);
                Log.d(LOG_TAG, "tips image=" + rect);
                tmpPaint.setColor(0xFFFFFF00);
                canvas.drawRect(rect, tmpPaint);
                tmpPaint = new Paint(paint);
                tmpPaint.setStyle(Paint.Style.FILL);
                tmpPaint.setColor(0xFFFF00FF);
                canvas.drawCircle(rect.left, rect.top, 2, tmpPaint);
            }
        }
    }
    
    /**
     * Bitmap item sized by the bitmap's width and height at the anchor point.
     */
    public static class TipImage extends AbstractTipItem
    {
        private Bitmap image;
        
        public TipImage(Bitmap image)
        {
            this.image = image;
        }
        
        public void setAnchor(TipAnchor anchor)
        {
            Point anchorPoint = anchor.getLocation();
            setBounds(new Rect(anchorPoint.x, anchorPoint.y,
                               anchorPoint.x + image.getWidth(), anchorPoint.y + image.getHeight()));
        }
        
        /**
         * destroy recycles the bitmap, so a bitmap handed to this item must not be drawn elsewhere
         * once the page is cleared.
         */
        public void destroy()
        {
            if (image != null)
            {
                image.recycle();
                image = null;
            }
        }
        
        public void draw(Canvas canvas)
        {
            Rect rect = getBounds();
            Paint paint = getPaint();
            canvas.drawBitmap(image, rect.left, rect.top, paint);
            
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
            {
                Paint tmpPaint = new Paint(paint);
                tmpPaint.setStyle(Paint.Style.STROKE);
                tmpPaint.setColor(0xFFFFFF00);
                Log.d(LOG_TAG, "image rect=" + rect);
                canvas.drawRect(rect, tmpPaint);
                tmpPaint = new Paint(paint);
                tmpPaint.setStyle(Paint.Style.FILL);
                tmpPaint.setColor(0xFFFF00FF);
                canvas.drawCircle(rect.left, rect.top, 2, tmpPaint);
            }
        }
    }
    
    /**
     * Empty public hook: dismiss and a pause while the pager is attached call it with false, and a
     * resume while attached calls it with true.
     */
    public void disableStatusbar(boolean enable)
    {
    }
    
    /**
     * Window view that pages through the tips and handles close keys, close-button taps and hover
     * announcements for the QuickTips given by setQuickTips.
     */
    private static class TipsPager extends HtcViewPager
    {
        private Rect lastTargetRect = null;
        private boolean keygauardRegsted = false;
        private LifecycleListener listener;
        private boolean listenerRegsted = false;
        
        public TipsPager(Context context)
        {
            super(context);
            
            mContext = context;
            setAdapter(new TipsPagerAdapter());
            mBitMaps = new HashMap<Integer, Bitmap>();
            
            setOnPageChangeListener(new OnPageChangeListener()
            {
                
                // Any nonzero offset hides every page's indicator and the close button; an offset
                // of 0 shows them again.
                @Override
                public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels)
                {
                    Iterator<View> iterator = mPages.iterator();
                    while (iterator.hasNext())
                    {
                        View pageView = iterator.next();
                        TipsContentView contentView = (TipsContentView) pageView;
                        if (positionOffset > 0)
                        {
                            contentView.hidePageIndicator();
                        }
                        else
                        {
                            contentView.showPageIndicator();
                        }
                    }

                }
                
                // State 0 (idle) shows the indicators; during a drag or settle they are hidden
                // unless the current item is the first or last page.
                @Override
                public void onPageScrollStateChanged(int state)
                {
                    Iterator<View> iterator = mPages.iterator();
                    while (iterator.hasNext())
                    {
                        View pageView = iterator.next();
                        TipsContentView contentView = (TipsContentView) pageView;
                        // 0: idle
                        if (state == 0)
                        {
                            contentView.showPageIndicator();
                        }
                        else
                        {
                            if(getCurrentItem()!= 0 && getCurrentItem() != (mPages.size()-1))
                                contentView.hidePageIndicator();
                        }
                    }
                    
                }

                @Override
                public void onPageSelected(int position)
                {
                }

            });
            
            listener = new LifecycleListener();
        }
        
        /**
         * Each page child is invalidated too, because the pages rebuild and draw their tips in
         * their own onDraw.
         */
        public void invalidate()
        {
            int count = getChildCount();
            for (int i = 0; i < count; i++)
            {
                View view = getChildAt(i);
                if (view != null)
                {
                    view.invalidate();
                }
            }
            super.invalidate();
       }
        
        @Override
     protected void onAttachedToWindow()
     {
         super.onAttachedToWindow();
     }
     
     @Override
     protected void onDetachedFromWindow()
     {
         super.onDetachedFromWindow();
     }
        
     
        /**
         * Back, D-pad center and enter close the tips when onClose allows. A fresh adapter resets
         * the cached pages so the next showing starts from the first page; closeTips is set so
         * saving instance state does not clear launchPage1. When onClose refuses, the key goes to
         * the superclass.
         */
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event)
        {
            switch (keyCode)
            {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
              
            	if (quickTips.onClose())
                {
                    quickTips.userClose();
                    launchPage1 = true;
					closeTips = true;
                    setAdapter(new TipsPagerAdapter());
                    return true;
                }
            	break;
            }
            return super.onKeyUp(keyCode, event);
        }
        
        /**
         * Armed on every touch down and disarmed when a move leaves the close press region; a
         * release inside the region closes only while it is still armed.
         */
        private boolean closeTips = false;
        
        /**
         * A release in the close region is consumed even when onClose refuses. When it closes,
         * haptic feedback gives a 50 ms vibration if the setting is on; a SecurityException from
         * that step is ignored so the tips still close.
         */
        public boolean onTouchEvent(MotionEvent event)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    closeTips = true;
                    break;
                }
                
                case MotionEvent.ACTION_UP:
                {
                    if (closeTips && quickTips.mClosePressRegion != null && quickTips.mClosePressRegion.contains((int) event.getX(), (int) event.getY()))
                    {
                        if (quickTips.onClose())
                        {
                            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                            {
                                Log.d(LOG_TAG, "Tips Close");
                            }
                            
                            try
                            {
                                if (HtcISettingsSystem.Agent.getBoolean(quickTips.host.getContentResolver(), "haptic_feedback_enabled", true))
                                {
                                    Vibrator vibrator = (Vibrator) (quickTips.host.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
                                    vibrator.vibrate(50);
                                }
                            }
                            catch (SecurityException e)
                            {
                            }
                            
                            quickTips.userClose();
                            launchPage1 = true;
                            return true;
                        }
                        return true;
                    }
                    break;
                }
                
                case MotionEvent.ACTION_MOVE:
                {
                    if (quickTips.mClosePressRegion != null && 
                        !quickTips.mClosePressRegion.contains((int) event.getX(), (int) event.getY()))
                    {
                        closeTips = false;
                    }
                    break;
                }
            }
            
            return super.onTouchEvent(event);
        }
        
        @Override
        public boolean onHoverEvent(MotionEvent event)
        {
        	/*
        	 * Speak the close button or the highlighted region for accessibility
        	 */
            if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE|| (event.getAction() == MotionEvent.ACTION_HOVER_ENTER))
            {
                if (quickTips.mClosePressRegion != null && 
                        quickTips.mClosePressRegion.contains((int) event.getX(), (int) event.getY()))
                      {
                          // lastTargetRect is compared by reference, so each region is announced
                          // once until the pointer enters a different one; the close region is
                          // checked first.
                          if (lastTargetRect != quickTips.mClosePressRegion)
                          {
                              announceForAccessibility(quickTips.mResources
                                      .getString(33816581));
                              lastTargetRect = quickTips.mClosePressRegion;
                          }
                      }
        		 else if (quickTips.acbInfors != null)
        			{
        				Iterator<AccessbilityInfo> iterator = quickTips.acbInfors.iterator();
        				while (iterator.hasNext())
        				{
        					AccessbilityInfo nextinfo = iterator.next();
        					if (nextinfo.tagetRect.contains((int) event.getX(), (int) event
        							.getY())&& (lastTargetRect != nextinfo.tagetRect))
        					{
        						announceForAccessibility(nextinfo.decription);
        						lastTargetRect = nextinfo.tagetRect;
        					}
        				}
        			}
            }
            return super.onHoverEvent(event);
        }
     
        /**
         * Builds a new adapter, and so new pages, when a different instance is given or when
         * launchPage1 asks for a restart; otherwise the current pages stay. It then sets
         * launchPage1 back to true.
         */
        public void setQuickTips(QuickTips tips)
        {
            if (tips != null)
            {
                if (this.quickTips != tips || launchPage1)
                {
                    quickTips = tips;
                    setAdapter(new TipsPagerAdapter());
                    setCurrentItem(-1);
                    getAdapter().notifyDataSetChanged();
                }
                
                launchPage1 = true;
            }
        }
        
        /**
         * Page views created by the adapter, indexed by position; a new adapter or
         * notifyDataSetChanged empties the list.
         */
        private List<View> mPages;
        private static Map<Integer, Bitmap> mBitMaps;
        private QuickTips quickTips;
        private boolean launchPage1 = true;  //whether the tips start again from the first page
        
        /**
         * While the pager is attached, pausing the host calls disableStatusbar(false) and resuming
         * calls disableStatusbar(true). Saving state without a user close sets launchPage1 to
         * false, so a later setQuickTips with the same instance keeps its pages.
         */
        public class LifecycleListener implements Application.ActivityLifecycleCallbacks
        {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
            }
            
            public void onActivityDestroyed(Activity activity)
            {
            }
            
            public void onActivityPaused(Activity activity)
            {
                if (mTipsPager != null && mTipsPager.getParent() != null)
                {
                    quickTips.disableStatusbar(false);
                }
            }
            
            public void onActivityResumed(Activity activity)
            {
                ((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
                if (mTipsPager != null && mTipsPager.getParent() != null)
                {
                    quickTips.disableStatusbar(true);
                }
            }
            
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {
                if (!closeTips)
                {
                    launchPage1 = false;
                }
            }
            
            public void onActivityStarted(Activity activity)
            {
            }
            
            public void onActivityStopped(Activity activity)
            {
            }
        }
        
        /**
         * Its count comes from the current QuickTips, so setQuickTips must run before the pager
         * asks for pages.
         */
        private class TipsPagerAdapter extends HtcPagerAdapter
        {            
            @Override
            public int getCount()
            {
                return quickTips.mPageCount;
            }

            /**
             * Each new adapter starts with an empty page cache shared through the pager's field.
             */
            public TipsPagerAdapter()
            {
                mPages = new ArrayList<View>();
            }
            
            @Override
            public boolean isViewFromObject(View view, Object object)
            {
                if (view == object)
                {
                    return true;
                }
                return false;
            }

            /**
             * Reuses the cached view at this index when the cache is long enough; otherwise it
             * creates a page for the position and appends it.
             */
            @Override
            public Object instantiateItem(ViewGroup container, int position)
            {                
                View contentView;
                
                if(mPages.size() > position)
                {
                    contentView = mPages.get(position);
                }
                else
                {
                    contentView = new TipsContentView(position, getContext());
                    mPages.add(contentView);
                }
                
                ((HtcViewPager) container).addView(contentView);               
             return contentView;

                
            }
        
            /**
             * Besides removing the view, recycles any bitmap stored for this position and leaves a
             * null entry in its place.
             */
            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                ((HtcViewPager) container).removeView((View) object);
                if (mBitMaps != null)
                {
                    Bitmap bitmap = mBitMaps.get(position);
                    if (bitmap != null)
                    {
                        bitmap.recycle();
                        mBitMaps.put(position, null);
                    }
                }
            }
            
            /**
             * Clears the cached pages first so pages are recreated for the current QuickTips.
             */
            @Override
            public void notifyDataSetChanged()
            {
                mPages.clear();
                
                super.notifyDataSetChanged();
            }
        }

        /**
         * One page: the dimming layer, an optional page indicator, the page's tips and the close
         * button.
         */
        private class TipsContentView extends FrameLayout
        {
            private int mPageIndex;
            private PageIndicator pid;
            
            private Paint backgroundPaint;

            
            /**
             * The close rectangle sits at the top-right of the rotated page, a small margin in
             * and, when the window is not fullscreen, below the status bar. The press region is in
             * the view's unrotated coordinates, at the corner where that spot appears after
             * rotation. Example, DIRECTION_0: width 1080, margin 16, a 48x48 bitmap and a 72 px
             * status bar give (1016,88,1064,136) and a press region of (984,72,1080,168).
             */
            private void meaureCloseButtonData(QuickTips tips, int width, int height)
            {
    			int topExtra = 0;
    			if (tips != null) {
    				if ((tips.host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)
    					topExtra = 0;
    				else
    					topExtra = tips.mResources.getDimensionPixelSize(com.android.internal.R.dimen.status_bar_height);
    			}

    			if (tips != null) {
                    int direction = tips.getDirection();
                    
                    int left = 0;
                    int top = 0;
                    int right = 0;
                    int bottom = 0;
                    
                    int pressLeft = 0;
                    int pressTop = 0;
                    int pressRight = 0;
                    int pressBottom = 0;

                    switch (direction)
                    {
                        case DIRECTION_0:
                        {
                            right = width - mAlignMarginSmall;
                            left = right - tips.mCloseButtonBitmap.getIntrinsicWidth();
                            top = mAlignMarginSmall + topExtra;
                            bottom = top + tips.mCloseButtonBitmap.getIntrinsicHeight();

                            pressLeft = width - 2 * tips.mCloseButtonBitmap.getIntrinsicWidth();
                            pressTop = topExtra;
                            pressRight = width;
                            pressBottom = topExtra + 2 * tips.mCloseButtonBitmap.getIntrinsicHeight();
                            break;
                        }
                        
                        // The rotated top-right shows up at the view's bottom-right, so the press
                        // region uses the unrotated measured size.
                        case DIRECTION_90:
                        {
                            right = width - mAlignMarginSmall;
                            left = right - tips.mCloseButtonBitmap.getIntrinsicWidth();
                            top = mAlignMarginSmall;
                            bottom = top + tips.mCloseButtonBitmap.getIntrinsicHeight();
                            
                            pressLeft = getMeasuredWidth() - 2 * tips.mCloseButtonBitmap.getIntrinsicWidth();
                            pressTop = getMeasuredHeight() - 2 * tips.mCloseButtonBitmap.getIntrinsicWidth();
                            pressRight = getMeasuredWidth();
                            pressBottom = getMeasuredHeight();
                            break;
                            
                        }
                        
                        // Turned half around, the rotated top-right lands at the view's
                        // bottom-left.
                        case DIRECTION_180:
                        {
                            right = width - mAlignMarginSmall;
                            left = right - tips.mCloseButtonBitmap.getIntrinsicWidth();
                            top = mAlignMarginSmall;
                            bottom = top + tips.mCloseButtonBitmap.getIntrinsicHeight();

                            pressLeft = 0;
                            pressTop = getMeasuredHeight() - 2 * tips.mCloseButtonBitmap.getIntrinsicWidth();
                            pressRight = 2 * tips.mCloseButtonBitmap.getIntrinsicWidth();
                            pressBottom = getMeasuredHeight();
                            break;
                        }
                        
                        // The rotated top-right lands at the view's top-left; here the status bar
                        // height is taken off the drawn button's right edge instead of added to
                        // its top.
                        case DIRECTION_270:
                        {
                            right = width - mAlignMarginSmall - topExtra;
                            left = right - tips.mCloseButtonBitmap.getIntrinsicWidth();
                            top = mAlignMarginSmall;
                            bottom = top + tips.mCloseButtonBitmap.getIntrinsicHeight();

                            pressLeft = 0;
                            pressTop = topExtra;
                            pressRight = 2 * tips.mCloseButtonBitmap.getIntrinsicWidth();
                            pressBottom = topExtra + 2 * tips.mCloseButtonBitmap.getIntrinsicWidth();
                            break;
                        }
                        
                        // An unknown direction leaves both rectangles empty, so no tap can close.
                        default:
                        {
                            break;
                        }
                        
                    }
                    
                    tips.mCloseRegion = new Rect(left, top, right, bottom);
                    tips.mCloseButtonBitmap.setBounds(tips.mCloseRegion);

                    tips.mClosePressRegion = new Rect(pressLeft, pressTop, pressRight, pressBottom);
                }            
            }
            
            /**
             * A page indicator is added only when there is more than one page, placed below the
             * status bar at the top center.
             */
            public TipsContentView(int index, Context context)
            {
                super(context);
                
                backgroundPaint = new Paint();
                
                this.mPageIndex = index;
                setBackground(new ColorDrawable(Color.TRANSPARENT));
                                                
                if (quickTips != null && quickTips.mPageCount != 1)
                {                
                    pid = new PageIndicator(quickTips.host, quickTips.mPageCount);
                    LayoutParams lParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    lParams.setMargins(0, mIndicatorTopMargin, 0, 0);
                    pid.setLayoutParams(lParams);
                    pid.setCurrentPage(index);
                    addView(pid);
                }
            }
                        
            /**
             * Also sets mDrawClose back to true, so the close button reappears with the indicator.
             */
            public void showPageIndicator()
            {
            	if(pid != null){pid.setVisibility(View.VISIBLE);}
            	
                if (quickTips != null)
                {
                    quickTips.mDrawClose = true;
                }

            }
            
            /**
             * Also clears mDrawClose, hiding the close button while pages move.
             */
            public void hidePageIndicator()
            {
            	if(pid != null){pid.setVisibility(View.INVISIBLE);}

            	
                if (quickTips != null)
                {
                    quickTips.mDrawClose = false;
                }
            }
                        
            @Override
            protected void onDraw(Canvas canvas)
            {
                super.onDraw(canvas);
                
                // The page is rebuilt on every draw. Portrait is judged from the unrotated size.
                // The alpha is shifted into the top byte of black: 153 gives 0x99000000, the same
                // as the default. The page bounds are set before clear and prepareTips so the
                // hooks place tips against the current size.
                int width = getMeasuredWidth();
                int height = getMeasuredHeight();
                // Taken before the canvas is rotated
                boolean isPortraitMode = width < height;
                
                if (quickTips != null)
                {
                    if (quickTips.bgBackgroundOverlay == 0
                            || quickTips.bgBackgroundOverlay > 255)
                    {
                        backgroundPaint.setColor(0x99000000);
                    } else
                    {
                        backgroundPaint
                                .setColor(quickTips.bgBackgroundOverlay << 24);
                    }
                    
                    // A page index beyond mTips draws nothing, not even the dimming layer.
                    if(mPageIndex < quickTips.mTips.size())
                    {
                        Tips tips = quickTips.mTips.get(mPageIndex);                        
                        canvas.drawRect(0, 0, width, height, backgroundPaint);

                        int state = canvas.save();
                        
                        switch (quickTips.getDirection())
                        {
                          case DIRECTION_90:
                          {
                            // Rotates about the center, then shifts so the rotated area starts at
                            // the origin: at 1080x1920 the shift is (-420, 420); the width and
                            // height are then swapped for everything after.
                            canvas.rotate(90, width / 2, height / 2);
                            canvas.translate((width - height) / 2, (height - width) / 2);
                            width = getMeasuredHeight();
                            height = getMeasuredWidth();
                        
                            break;
                          }
                        
                          case DIRECTION_180:
                          {
                            canvas.rotate(180, width / 2, height / 2);
                            break;
                          }
                        
                          case DIRECTION_270:
                          {
                            canvas.rotate(270, width / 2, height / 2);
                            canvas.translate((width - height) / 2, (height - width) / 2);
                            width = getMeasuredHeight();
                            height = getMeasuredWidth();
                        
                            break;
                          }
                        }
                        
                        // Compute the close button regions
                        meaureCloseButtonData(quickTips, width, height);
                        
                        // Debug crosshair through the page center, drawn only with verbose logging
                        // on.
                        if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                        {
                            backgroundPaint.setColor(0xFF444444);
                            canvas.drawLine(0, height / 2, width, height / 2, backgroundPaint);
                            canvas.drawLine(width / 2, 0, width / 2, height, backgroundPaint);
                        }
                        
                        tips.setBounds(0, 0, width, height);
                        
                        // 1 for an unrotated portrait page; otherwise width over height after the
                        // swap, so a 1920x1080 page gives about 1.78 and widens the scaled
                        // margins.
                        float marginRatio = (isPortraitMode && quickTips.getDirection() != DIRECTION_90 
                                && quickTips.getDirection() != DIRECTION_270) ? 1 : (float) width / height;
                        tips.setMarginRatio(marginRatio);
                        tips.clear();
                        
                        // The hover regions are dropped along with the anchors, so the prepareTips
                        // hooks rebuild them without duplicates.
                        if (quickTips.acbInfors != null)
                        {
                            quickTips.acbInfors.clear();
                        }

                        quickTips.prepareTips(isPortraitMode, tips);
                        quickTips.prepareTips(isPortraitMode, tips, mPageIndex);
                        
                        tips.draw(canvas);
                        // The close bitmap is drawn on the rotated canvas at the bounds set above,
                        // after the tips, so it paints over them.
                        if (quickTips.mDrawClose)
                        {
                            quickTips.mCloseButtonBitmap.draw(canvas);
                        }

                        canvas.restoreToCount(state);
                    }
                }
            }
        }
    }
}
