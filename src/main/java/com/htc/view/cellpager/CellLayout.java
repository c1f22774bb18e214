/*
 * Lays out child views on a grid of equal cells, with separate column and row counts for portrait
 * and landscape, and turns a scroll offset into a 3D flip of each cell. Children enter only
 * through addViewToCellLayout, which records a cell index for the view in a weak map and wraps it
 * in a CellContainer that draws the frame, press selector and focus indicator. onMeasure splits
 * the padded size into cells, setupChildLP writes each child's pixel size and position into its
 * LayoutParams, and onLayout places it from those values. Touch input runs a tap, long-press and
 * click sequence through posted runnables that share mTouchMode and mPressCellIndex, while animate
 * stores an offset that getChildStaticTransformation turns into a camera rotation per child.
 */
package com.htc.view.cellpager;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

@Deprecated
public class CellLayout extends ViewGroup implements OnPreDrawListener
{
    /**
     * Tag for every log call here; when Log.isLoggable reports VERBOSE for it, both this layout
     * and each container paint debug overlays, and at DEBUG computeGroups logs its group maps.
     */
    private static final String LOG_TAG = "CellLayout";
    private static final boolean DEBUG = false;

    /**
     * The vertical rendering orientation.
     *
     * @hide
     */
    public static final int ORIENTATION_VERTICAL = 1;
    /**
     * The horizontal rendering orientation.
     *
     * @hide
     */
    public static final int ORIENTATION_HORIZONTAL = 0;

    /**
     * FLIP_UP makes the rotation positive and puts the pivot at the far edge of the cell
     * (translate equals the cell size); FLIP_DOWN negates the rotation and puts the pivot at the
     * near edge (translate 0).
     */
    private AnimationType mAnimationType;

    /**
     * Horizontal space in pixels between columns; the constructor and setGap set it to the same
     * value as mHeightGap.
     */
    private int mWidthGap;

    /**
     * Vertical space in pixels between rows; getGap returns this value.
     */
    private int mHeightGap;

    /**
     * Thickness in pixels of the top and bottom frame strips that CellContainer.dispatchDraw
     * paints when ENABLE_CELLITEM_FRAME is set.
     */
    private int mCellItemFrameWidth;

    /**
     * The one container whose selector is drawn; a posted press runnable sets it, and the end of a
     * release animation or a cancel clears it, so all containers share a single highlighted cell.
     */
    private View mSelected;

    private Drawable mSelector;
    /**
     * Selector opacity from 0 to 255 written by the press and release animations; while it is
     * non-zero, PerformClick defers the click until it falls back to 0.
     */
    private int mSelectorAlpha;

    /**
     * Used as a flag to enable ,and show a fixed width frame between cells.
     * @hide
     */
    public static final int ENABLE_CELLITEM_FRAME = 0x01;
    /**
     * Used as a flag for the cell item shadow feature.
     *
     * @hide
     */
    public static final int ENABLE_CELLITEM_SHADOW = 0x02;

    /**
     * Bit mask of the ENABLE_CELLITEM_* flags; the constructor sets both bits and
     * setCellPagerFeatureEnabled changes them.
     */
    private int mEnabledCellItemFeature;

    private int mCellItemFrameColor;
    private int mCellItemFrameColorTop;

    private Resources mResources;

    /**
     * Size of one grid cell from the last onMeasure, before spans, gaps and margins are applied in
     * setupChildLP.
     */
    private int mCellWidth;
    private int mCellHeight;

    /**
     * Pixels left over by the integer division in onMeasure; setupChildLP adds them to cells that
     * end at the last column or row, so the grid fills the full width and height.
     */
    private int mWidthRounded;
    private int mHeightRounded;

    /**
     * One camera shared by all children; getChildStaticTransformation brackets its use with save
     * and restore so each child starts from an identity camera.
     */
    protected Camera camera;

    /**
     * Only onPreDraw writes this, and only to true, after it has reported every cell's size once.
     */
    private boolean mAllCellsMeasured;

    /**
     * Flip progress set by animate; its sign picks the flip direction and its absolute value
     * scales the layout length along the animation axis in getAnimationParams.
     */
    private float mAnimateOffset;

    /**
     * Reused by getChildAtPosition to hold each child's bounds during hit testing, so no Rect is
     * allocated per touch.
     */
    private static final Rect mTmpRect = new Rect();

    /**
     * Lazily created runnables reused across presses; they are posted with delays and removed
     * again when the touch is released or cancelled.
     */
    private CheckForTap mPendingCheckForTap;
    private CheckForLongPress mPendingCheckForLongPress;

    private PerformClick mPerformClick;

    private CheckForItemReleased mCheckForItemReleased;

    /**
     * Touch states: REST when idle, DOWN after ACTION_DOWN on an enabled cell, TAP once the tap
     * timeout passes, and DONE_WAITING when the layout is not long-clickable so no long press is
     * pending.
     */
    final static int TOUCH_MODE_REST = -1;

    final static int TOUCH_MODE_DOWN = 0;

    final static int TOUCH_MODE_TAP = 1;

    final static int TOUCH_MODE_DONE_WAITING = 2;

    /**
     * Default portrait and landscape grid sizes, 3 columns by 4 rows, until setGridSize or
     * setTemplate replaces them; onMeasure divides by these, and setGridSize keeps them positive.
     */
    private int mHDivideNumP = 3;

    private int mVDivideNumP = 4;

    private int mHDivideNumL = 3;

    private int mVDivideNumL = 4;

    /**
     * Column and row count of the orientation in use; onMeasure and setGridSize copy them from the
     * portrait or landscape values, and bounds checks, spans and frame drawing compare against
     * them.
     */
    private int mCountX;

    private int mCountY;

    private int mTouchMode = TOUCH_MODE_REST;

    /**
     * Cell index, not child position, of the cell under the finger at ACTION_DOWN; -1 when no cell
     * is pressed.
     */
    private int mPressCellIndex;

    /**
     * Posted at ACTION_UP to keep the pressed state visible for the pressed-state duration before
     * the click runs; a pending instance is removed before a new one is posted.
     */
    private Runnable mTouchModeReset;

    /**
     * Captured once in the constructor; isPortraitMode reads its orientation to choose between the
     * portrait and landscape grid fields.
     */
    private Configuration mConfiguration;

    /**
     * Axis for the flip animation and for merging cells into groups, independent of device
     * orientation.
     */
    private int mOrientation = ORIENTATION_VERTICAL;

    private Template mTemplate;

    /**
     * Maps each added cell view to its cell index; the weak keys mean a view that is no longer
     * referenced elsewhere can be collected without first being removed from the map.
     */
    private Map<View, Integer> mCellIndices;

    private int lastMeasuredWidth;
    private int lastMeasuredHeight;

    /**
     * Bounds of every child at the last computeGroups run, in child order; comparing against them
     * lets computeGroups skip the merge when nothing has moved.
     */
    private List<Rect> mRects = new ArrayList<Rect>();

    /**
     * Child position to the union rectangle of the group it belongs to; children that span the
     * whole row or column have no entry and flip on their own.
     */
    private Map<Integer, Rect> mGroupRects = new HashMap<Integer, Rect>();

    private boolean mCellGroupingEnabled = true;

    /**
     * Animators started by ACTION_DOWN; ACTION_UP fades them out and a cancel stops them, and both
     * paths clear the list afterwards.
     */
    private ArrayList<CellAnimator> mCellAnimatorList = new ArrayList<CellAnimator>();

    /**
     * Filled by performLongPress just before the context menu is requested, so getContextMenuInfo
     * hands the menu the long-pressed cell and its index.
     */
    private ContextMenuInfo mContextMenuInfo = null;

    /**
     * CellLayout's AnimationType enum.
     *
     * @hide
     */
    public enum AnimationType
    {
        /**
         * Cell flipping up.
         *
         * @hide
         */
        FLIP_UP,
        /**
         * Cell flipping down.
         *
         * @hide
         */
        FLIP_DOWN
    }

    /**
     * Flip angles in degrees: a cell rotates to INIT_DEGREE by its check point and continues
     * toward FINAL_DEGREE, which caps it. DEPTH_FACTOR for 30 degrees is 1/0.5 - 1/0.577, about
     * 0.268.
     */
    private float INIT_DEGREE = 15f;
    private float FINAL_DEGREE = 30f;
    private float DEPTH_FACTOR = (float) ((1 / Math.sin(FINAL_DEGREE * Math.PI / 180)) - (1 / Math.tan(FINAL_DEGREE * Math.PI / 180)));
    private float HEIGHT_FACTOR = 1f;

    /**
     * The Cell item's information defined by user if they uses CellLayout customization methods.
     *
     * @hide
     */
    public static class LayoutParams extends MarginLayoutParams
    {
        /**
         * User defined x coord.
         *
         * @hide
         */
        @ViewDebug.ExportedProperty
        public int cellX;
        /**
         * User defined y coord.
         *
         * @hide
         */
        @ViewDebug.ExportedProperty
        public int cellY;
        /**
         * User defined span of x.
         *
         * @hide
         */
        @ViewDebug.ExportedProperty
        public int cellHSpan;
        /**
         * User defined span of y.
         *
         * @hide
         */
        @ViewDebug.ExportedProperty
        public int cellVSpan;

        /**
         * User defined x coord of landscape mode.
         *
         * @hide
         */
        @ViewDebug.ExportedProperty
        public int cellXL;
        /**
         * User defined y coord of landscape mode.
         *
         * @hide
         */
        @ViewDebug.ExportedProperty
        public int cellYL;
        /**
         * User defined span of x of landscape mode.
         *
         * @hide
         */
        @ViewDebug.ExportedProperty
        public int cellHSpanL;
        /**
         * User defined span of y of landscape mode.
         *
         * @hide
         */
        @ViewDebug.ExportedProperty
        public int cellVSpanL;

        /**
         * User defined cell index. (what cell index the Cell has)
         *
         * @hide
         */
        @ViewDebug.ExportedProperty
        public int cellIndex = -1;

        /*
         * Whether the cell's size and position are computed from the grid.
         */
        public boolean isLockedToGrid = true;

        /**
         * (Internal use) the calculated x-position.
         *
         * @hide
         */
        @ViewDebug.ExportedProperty
        int x;
        /**
         * (Internal use) the calculated y-position.
         *
         * @hide
         */
        @ViewDebug.ExportedProperty
        int y;

        /**
         * LayoutParams construct method.
         *
         * @hide
         */
        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan)
        {
            // Width and height start as MATCH_PARENT; setupChildLP overwrites them with pixel
            // sizes whenever isLockedToGrid is true.
            super(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Chained assignments copy the portrait position and spans into the landscape fields,
            // so the cell sits in the same place in both orientations.
            this.cellXL = this.cellX = cellX;
            this.cellYL = this.cellY = cellY;
            this.cellHSpanL = this.cellHSpan = cellHSpan;
            this.cellVSpanL = this.cellVSpan = cellVSpan;
        }

        /**
         * LayoutParams construct method.
         *
         * @hide
         */
        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan, int cellXL, int cellYL, int cellHSpanL, int cellVSpanL)
        {
            // Template passes -1 for the landscape position here as a marker that its landscape
            // pass has not yet seen the cell.
            super(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
            this.cellXL = cellXL;
            this.cellYL = cellYL;
            this.cellHSpanL = cellHSpanL;
            this.cellVSpanL = cellVSpanL;
        }

        /**
         * LayoutParams construct method.
         *
         * @hide
         */
        public LayoutParams(LayoutParams source)
        {
            // super(source) copies the size and margins; cellIndex, isLockedToGrid, x and y are
            // not copied and keep their initial values of -1, true, 0 and 0.
            super(source);
            this.cellX = source.cellX;
            this.cellY = source.cellY;
            this.cellHSpan = source.cellHSpan;
            this.cellVSpan = source.cellVSpan;
            this.cellXL = source.cellXL;
            this.cellYL = source.cellYL;
            this.cellHSpanL = source.cellHSpanL;
            this.cellVSpanL = source.cellVSpanL;
        }

        public String toString()
        {
            // Shows only the portrait coordinates, even when the landscape ones differ.
            return "(" + this.cellX + ", " + this.cellY + ")";
        }
        
        /**
         * Get layout params's width directly.
         * @return one {@link LayoutParams}'s width.
         * @hide
         */
        public int getWidth(){ return this.width; }
        
        /**
         * Get layout params's height directly.
         * @return one {@link LayoutParams}'s height.
         * @hide
         */
        public int getHeight(){ return this.height; }
        
        /**
         *Get layout params's x-position directly.
         * @return one {@link LayoutParams}'s position in x-axle.
         * @hide
         */
        public int getX(){ return this.x; }
        
        /**
         *Get layout params's y-position directly.
         * @return one {@link LayoutParams}'s position in y-axle.
         * @hide
         */
        public int getY(){ return this.y; }
        
        /**
         * Set layout params's width directly.
         * @param width {@link LayoutParams}'s width.
         * @hide
         */
        public void setWidth(int width){
        	// For params locked to the grid, the next measure pass replaces this value in
        	// setupChildLP.
        	this.width = width;
        }
        
        /**
         * Set layout params's height directly.
         * @param height {@link LayoutParams}'s height.
         * @hide
         */
        public void setHeight(int height){
        	// As with setWidth, setupChildLP overwrites this on the next measure while
        	// isLockedToGrid is true.
        	this.height = height;
        }
    }

    /**
     * A cell template built from grids of cell indices.<br>
     * Each non-negative number in a grid names a cell; a number repeated in
     * neighbouring positions makes that cell span them.
     *
     * @see #setTemplate(Template)
     * @hide
     */
    public static class Template
    {
        /**
         * Grid sizes as portrait columns, portrait rows, landscape columns, landscape rows;
         * entries stay 0 for a grid that was never parsed.
         */
        private int[] size = new int[4];
        /**
         * One LayoutParams per cell index, holding both the portrait and the landscape position
         * and spans.
         */
        private Map<Integer, LayoutParams> params;

        /**
         * Creates a template that uses the same grid for portrait and landscape.
         *
         * @hide
         */
        public Template(int[][] portrait)
        {
            // A null landscape grid makes the constructor reuse the portrait grid for landscape.
            this(portrait, null);
        }

        /**
         * Creates a template from a portrait and a landscape grid.
         *
         * @hide
         */
        public Template(int[][] portrait, int[][] landscape)
        {

            params = new HashMap<Integer, LayoutParams>();
            // Either grid stands in for the other when one is null; with both null every size
            // stays 0, and setTemplate then fails in setGridSize with IllegalStateException.
            if (portrait == null && landscape != null)
            {
                portrait = landscape;
            }
            if (portrait != null)
            {
                // The portrait pass runs first and creates the LayoutParams; the landscape pass
                // then finds them and fills in the -1 landscape position.
                int[] result = createParams(true, portrait);
                size[0] = result[0];
                size[1] = result[1];
            }
            if (landscape == null && portrait != null)
            {
                landscape = portrait;
            }
            if (landscape != null)
            {
                int[] result = createParams(false, landscape);
                size[2] = result[0];
                size[3] = result[1];
            }
        }

        private int[] createParams(boolean isPortrait, int[][] templateParam)
        {
            // Column count is the longest row and never below 1, so ragged rows are allowed; the
            // row count is the number of rows. For the grid {{0,0,1},{2,2,1}} this returns {3, 2},
            // giving cell 0 at (0,0) with horizontal span 2, cell 1 at (2,0) with vertical span 2,
            // and cell 2 at (0,1) with horizontal span 2.
            int x = 1;
            int y = templateParam.length;
            for (int i = 0; i < y; i++)
            {
                x = Math.max(x, templateParam[i].length);
                int x1 = templateParam[i].length;
                for (int j = 0; j < x1; j++)
                {
                    int cellIdx = templateParam[i][j];
                    // Negative entries leave that grid position empty.
                    if (cellIdx > -1)
                    {
                        LayoutParams param = params.get(cellIdx);
                        // Create new target params.
                        if (param == null)
                        {
                            // The first occurrence in row-major order becomes the cell's top-left
                            // corner; the landscape position starts at -1 until the landscape pass
                            // reaches it.
                            param = new LayoutParams(j, i, 1, 1, -1, -1, 1, 1);
                            params.put(cellIdx, param);
                            continue;
                        }
                        // Increase span if the cell consistent
                        if (isPortrait)
                        {
                            // Spans only grow, measured from the first occurrence, so a cell's
                            // area becomes the bounding box of all its positions; a cell found at
                            // (0,0) and (1,1) ends up spanning 2 by 2.
                            if ((i - param.cellY) >= param.cellVSpan)
                            {
                                param.cellVSpan = (i - param.cellY) + 1;
                            }
                            if ((j - param.cellX) >= param.cellHSpan)
                            {
                                param.cellHSpan = (j - param.cellX) + 1;
                            }
                            continue;
                        }
                        // On the landscape pass the first occurrence of an existing cell fixes its
                        // landscape corner, and the spans, which start at 1, then grow as in the
                        // portrait pass.
                        if (param.cellXL < 0 || param.cellYL < 0)
                        {
                            param.cellXL = j;
                            param.cellYL = i;
                        }
                        if ((i - param.cellYL) >= param.cellVSpanL)
                        {
                            param.cellVSpanL = (i - param.cellYL) + 1;
                        }
                        if ((j - param.cellXL) >= param.cellHSpanL)
                        {
                            param.cellHSpanL = (j - param.cellXL) + 1;
                        }
                    }
                }
            }
            // Returns columns then rows, stored into size by the constructor.
            return new int[]
            { x, y };
        }

        /**
         * Get cell indices of the target template.
         *
         * @hide
         */
        public Integer[] getCellIndices()
        {
            // Keys come from a HashMap, so the array has no guaranteed order.
            return params.keySet().toArray(new Integer[params.size()]);
        }

        /**
         * Get {@link LayoutParams} by cell idx.
         *
         * @hide
         */
        public LayoutParams getLayoutParams(int cellIdx)
        {
            // Returns null for an index the grids never contained; addViewToCellLayout turns that
            // into a RuntimeException.
            return params.get(cellIdx);
        }

        /**
         * Get the template size.
         * @return int[] size of 4, 0-PortraitWidth, 1-PortraitHeight, 2-LandscapeWidth, 3-LandscapeHeight
         * @hide
         */
        public int[] getSize()
        {
            return size;
        }
    }

    final class CheckForTap implements Runnable
    {
        @Override
        public void run()
        {
            // Only acts if the touch is still in DOWN; an ACTION_UP or cancel that ran first has
            // already moved the mode on or removed this runnable.
            if (mTouchMode == TOUCH_MODE_DOWN)
            {
                mTouchMode = TOUCH_MODE_TAP;
                // The cell is looked up again by index because the children may have changed
                // between ACTION_DOWN and the tap timeout.
                final View child = getCell(mPressCellIndex);
                if (child != null)
                {
                    child.setPressed(true);
                    setPressed(true);
                    final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
                    final boolean longClickable = isLongClickable();
                    if (longClickable)
                    {
                        if (mPendingCheckForLongPress == null)
                        {
                            mPendingCheckForLongPress = new CheckForLongPress();
                        }
                        mPendingCheckForLongPress.longclickIndex = mPressCellIndex;
                        // Records the attach count so that the long press is dropped if the view
                        // was detached and reattached before it fires.
                        mPendingCheckForLongPress.rememberWindowAttachCount();
                        postDelayed(mPendingCheckForLongPress, longPressTimeout);
                    }
                    else
                    {
                        // Without long-click support nothing else is pending, so ACTION_UP in
                        // DONE_WAITING clicks at once instead of delaying.
                        mTouchMode = TOUCH_MODE_DONE_WAITING;
                    }
                }
            }
        }
    }

    private class CheckForLongPress extends WindowRunnnable implements Runnable
    {
        int longclickIndex;

        @Override
        public void run()
        {
            final int idx = longclickIndex;
            final View view = getCell(longclickIndex);
            // Requires window focus and an unchanged attach count, so a long press never fires
            // after the window lost focus or the view was reattached.
            if (sameWindow() && view != null)
            {
                // A handled long press returns the mode to REST, and ACTION_UP then matches no
                // click case, so the same touch does not also click; an unhandled one leaves TAP
                // and the release still clicks.
                if (performLongPress(idx, view))
                {
                    mTouchMode = TOUCH_MODE_REST;
                    setPressed(false);
                    view.setPressed(false);
                }
            }
        }
    }

    private class WindowRunnnable
    {
        /**
         * Window attach count captured when the runnable was armed; sameWindow compares it with
         * the current count.
         */
        private int mOriginalAttachCount;

        public void rememberWindowAttachCount()
        {
            mOriginalAttachCount = getWindowAttachCount();
        }

        public boolean sameWindow()
        {
            return hasWindowFocus() && getWindowAttachCount() == mOriginalAttachCount;
        }
    }

    private class CellAnimator
    {
        /**
         * One animator per pressed container; both animations write the shared mSelectorAlpha,
         * which the container's dispatchDraw reads when it is the selected one.
         */
        private Animation pressAnimation;
        private Animation releaseAnimation;
        private View animateView;

        private Runnable pressRunnable;

        /**
         * Stops the press at once without a fade: removes the pending press start, clears the
         * wrapped view's pressed state and drops the selector alpha straight to 0.
         */
        public void cancelPressAnimation()
        {
            animateView.removeCallbacks(pressRunnable);
            ((ViewGroup) animateView).getChildAt(0).setPressed(false);
            animateView.clearAnimation();
            mSelectorAlpha = 0;
            mSelected = null;
            animateView.postInvalidateOnAnimation();
        }

        /**
         * The start of the press animation is posted rather than run, so cancelPressAnimation or
         * releaseCellItem can still remove it before it runs.
         */
        public void pressCellItem()
        {
            pressRunnable = new Runnable() {
                public void run()
                {
                    mSelected = animateView;
                    animateView.startAnimation(pressAnimation);
                }
            };
            animateView.post(pressRunnable);
        }

        /**
         * The release animation computes alpha from 1 minus the elapsed fraction, so it starts at
         * 255 whatever alpha the press reached and fades to 0.
         */
        public void releaseCellItem()
        {
            animateView.removeCallbacks(pressRunnable);
            ((ViewGroup) animateView).getChildAt(0).setPressed(false);
            animateView.clearAnimation();
            animateView.startAnimation(releaseAnimation);
        }

        /**
         * Must be called before pressCellItem or releaseCellItem, because it creates the two
         * animations those methods start.
         */
        public void setAnimateView(View animateView)
        {
            this.animateView = animateView;

            pressAnimation = new Animation() {
                protected void applyTransformation(float time, Transformation t)
                {
                    // Alpha rises with the elapsed fraction; halfway through the pressed-state
                    // duration it is (int)(0.5 * 255) = 127.
                    mSelectorAlpha = (int) (time * 255);
                    CellAnimator.this.animateView.postInvalidateOnAnimation();
                }
            };

            pressAnimation.setDuration(ViewConfiguration.getPressedStateDuration());

            releaseAnimation = new Animation() {
                protected void applyTransformation(float time, Transformation t)
                {
                    // Alpha falls as time passes; at a quarter of the duration it is (int)(0.75 *
                    // 255) = 191.
                    mSelectorAlpha = (int) ((1 - time) * 255);
                    CellAnimator.this.animateView.postInvalidateOnAnimation();
                }
            };
            releaseAnimation.setDuration(ViewConfiguration.getPressedStateDuration());
            releaseAnimation.setAnimationListener(new Animation.AnimationListener() {

                // Ending the release clears the selection so the container stops drawing the
                // selector.
                public void onAnimationEnd(Animation animation)
                {
                    mSelectorAlpha = 0;
                    mSelected = null;
                    CellAnimator.this.animateView.postInvalidateOnAnimation();
                }

                public void onAnimationRepeat(Animation animation)
                {
                }

                public void onAnimationStart(Animation animation)
                {
                }
            });
        }
    }

    private class PerformClick extends WindowRunnnable implements Runnable
    {
        int clickIndex;

        public void run()
        {
            // The cell is looked up by index at run time, so a cell removed since the touch
            // produces no click.
            final int idx = clickIndex;
            final View view = getCell(clickIndex);
            if (view != null)
            {
                final View container = (View) view.getParent();
                if (container != null)
                {
                    // While the selector is still fading, the click is handed to
                    // CheckForItemReleased, which waits for alpha to reach 0; otherwise the click
                    // runs now if the window is unchanged.
                    if (mSelectorAlpha != 0)
                    {
                        if (mCheckForItemReleased == null)
                        {
                            mCheckForItemReleased = new CheckForItemReleased();
                        }
                        mCheckForItemReleased.start(idx, container);
                    }
                    else
                    {
                        if (sameWindow())
                        {
                            onCellClicked(idx, view);
                        }
                    }
                }
            }
        }
    }

    private class CheckForItemReleased implements Runnable
    {
        View checkview;
        int checkviewindex;

        @Override
        public void run()
        {
            // Re-posts itself on every message loop pass until the release fade brings the alpha
            // to 0.
            if (mSelectorAlpha != 0)
            {
                post(this);
            }
            else if (mPerformClick.sameWindow() && checkview != null)
            {
                checkview.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                // checkview is the container, and its first child is the cell view handed to
                // onCellClicked.
                onCellClicked(checkviewindex, ((CellContainer) checkview).getChildAt(0));
            }
        }

        public void start(int viewindex, View view)
        {
            // Stores the target and queues the first check; a new start before the previous one
            // finished retargets the same runnable.
            checkview = view;
            checkviewindex = viewindex;
            post(this);
        }

    }

    /**
     * Wraps one cell view and draws its frame, selector and focus indicator.
     */
    class CellContainer extends ViewGroup
    {
        /**
         * Set by onFocusChanged; dispatchDraw draws the focus indicator only while this is true.
         */
        private boolean mDrawFocusIndicator;
        private Drawable mFocusIndicator;

        public CellContainer(Context context, View view, CellLayout.LayoutParams params)
        {
            super(context);
            // The same CellLayout.LayoutParams object becomes the container's params in
            // addViewToCellLayout, so the sizes setupChildLP writes are read here by onMeasure and
            // onLayout.
            addView(view, params);
            // The container takes focus for keyboard navigation while its descendants are blocked,
            // so onKeyUp here handles the click keys.
            setFocusable(true);
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child)
                {
                }

                @Override
                public void onChildViewRemoved(View parent, View child)
                {
                    // Logs a removal with a stack trace only while the container is attached to a
                    // window.
                    if (CellContainer.this.getWindowToken() != null)
                    {
                        Log.d(LOG_TAG, child + " was removed from", new RuntimeException());
                    }
                }
            });
        }

        private void drawIndicatorWhenFocused(Canvas canvas)
        {
            // Sizes the indicator to the canvas clip, which covers the area being drawn.
            mFocusIndicator.setBounds(canvas.getClipBounds());
            mFocusIndicator.draw(canvas);
        }

        @Override
        protected void dispatchDraw(Canvas canvas)
        {
            // Installs a filter that sets the anti-alias flag on each paint used for the children
            // and the overlays.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
            super.dispatchDraw(canvas);

            // Frame strips separate rows: a bottom strip unless the cell reaches the last row, a
            // top strip unless it starts in row 0. With 4 rows, a cell at row 0 with span 1 gets
            // only a bottom strip, and one at row 3 gets only a top strip.
            if ((ENABLE_CELLITEM_FRAME & mEnabledCellItemFeature) != 0)
            {
                int h = getHeight();
                int w = getWidth();
                Paint paint = new Paint();
                paint.setColor(mCellItemFrameColor);
                Paint topPaint = new Paint();
                topPaint.setColor(mCellItemFrameColorTop);
                final CellLayout.LayoutParams lp = (CellLayout.LayoutParams) getLayoutParams();
                // Bottom frame unless the cell touches the last row, top frame unless it is in the first row
                if (isPortraitMode())
                {
                    if (lp.cellY + lp.cellVSpan != mCountY)
                    {
                        canvas.drawRect(0f, h - mCellItemFrameWidth, w, h, paint);
                    }
                    if (lp.cellY != 0)
                    {
                        canvas.drawRect(0f, 0f, w, mCellItemFrameWidth, topPaint);
                    }
                }
                else
                {
                    if (lp.cellYL + lp.cellVSpanL != mCountY)
                    {
                        canvas.drawRect(0f, h - mCellItemFrameWidth, w, h, paint);
                    }
                    if (lp.cellYL != 0)
                    {
                        canvas.drawRect(0f, 0f, w, mCellItemFrameWidth, topPaint);
                    }
                }
            }

            // Debug overlay: paints the container white, outlines it, and prints the values
            // getChildStaticTransformation stored in the tag map.
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
            {
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                canvas.drawRect(new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight()), paint);
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight()), paint);
                Object obj = getTag();
                if (obj != null && obj instanceof Map)
                {
                    Map<?, ?> cache = (Map<?, ?>) obj;
                    paint.setTextSize(20f);
                    Object[] keys = cache.keySet().toArray();
                    for (int i = 0; i < keys.length; i++)
                    {
                        Object key = keys[i];
                        String text = key + "=" + cache.get(key);
                        canvas.drawText(text, getWidth() - 200, 20 + i * 20, paint);
                        canvas.drawText(text, 10f, getHeight() - 10 - i * 20, paint);
                    }
                }
            }

            // Only the container matching mSelected draws the selector, at the alpha the press or
            // release animation last set.
            if (mSelectorAlpha != 0 && mSelected == this)
            {
                mSelector.setBounds(new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight()));
                mSelector.setAlpha(mSelectorAlpha);
                mSelector.draw(canvas);
            }

            if (mDrawFocusIndicator)
            {
                drawIndicatorWhenFocused(canvas);
            }
        }

        @Override
        protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
        {
            mDrawFocusIndicator = gainFocus;
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event)
        {
            super.onKeyDown(keyCode, event);
            // Center or enter key up clicks the cell after the pressed-state duration, the same
            // delay as the touch path, and only if the cell is enabled.
            if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER))
            {
                // Resolves the container's own cell view to its index, then checks that the layout
                // still finds a cell with that index.
                final int cellIndex = getCellIndex(getChildAt(0));
                if (getCell(cellIndex) != null)
                {
                    if (mPerformClick == null)
                    {
                        mPerformClick = new PerformClick();
                    }
                    final PerformClick performClick = mPerformClick;
                    performClick.clickIndex = cellIndex;
                    performClick.rememberWindowAttachCount();
                    if (isCellEnabled(cellIndex))
                    {
                        postDelayed(performClick, ViewConfiguration.getPressedStateDuration());
                    }
                }
            }
            return false;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            // The wrapped view fills the container from its origin at the size setupChildLP
            // computed, which already excludes the margins.
            final CellLayout.LayoutParams lp = (CellLayout.LayoutParams) getLayoutParams();
            getChildAt(0).layout(0, 0, lp.width, lp.height);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // The container takes whatever size the parent specifies, while the wrapped view is
            // measured exactly at the size in the LayoutParams.
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
            final CellLayout.LayoutParams lp = (CellLayout.LayoutParams) getLayoutParams();
            int childWidthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
            int childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            getChildAt(0).measure(childWidthSpec, childHeightSpec);
            setMeasuredDimension(widthSpecSize, heightSpecSize);
        }

        @Override
        public void setFocusable(boolean focusable)
        {
            super.setFocusable(focusable);
            // Loads and tints the focus indicator the first time the container becomes focusable,
            // which the constructor triggers, and keeps it afterwards.
            if (focusable && mFocusIndicator == null)
            {
                mFocusIndicator = mResources.getDrawable(34079019);
                if (mFocusIndicator != null)
                {
                    mFocusIndicator.mutate();
                    mFocusIndicator.setColorFilter(new PorterDuffColorFilter(mResources.getColor(33947651), PorterDuff.Mode.SRC_ATOP));
                }
            }
        }

        @Override
        public String toString()
        {
            // Names the container by its hash so log lines can tell containers apart.
            return "CellContainer@" + Integer.toHexString(hashCode());
        }
    }

    public static class ProviderContextMenuInfo implements ContextMenuInfo
    {

        /**
         * Carries the long-pressed cell view and its cell index to the context menu.
         */
        public ProviderContextMenuInfo(View targetView, int position)
        {
            this.targetView = targetView;
            this.position = position;
        }

        /**
         * The child view for which the context menu is being displayed. This
         * can be used to determine which view to highlight.
         */
        public View targetView;

        /**
         * The cell index for which the context menu is being displayed.
         */
        public int position;
    }

    public CellLayout(Context context)
    {
        // Constructors chain down to the three-argument form, which does all the setup.
        this(context, null);
    }

    public CellLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CellLayout(Context context, AttributeSet attrs, int defStyle)
    {
        // The field defaults are set again here so an instance starts from the same grid,
        // orientation, flip type and angles whichever constructor is used.
        super(context, attrs, defStyle);
        this.mHDivideNumL = 3;
        this.mVDivideNumL = 4;
        this.mWidthRounded = 0;
        this.mHeightRounded = 0;
        this.mCellIndices = new WeakHashMap<View, Integer>();
        this.mOrientation = ORIENTATION_VERTICAL;
        this.mCellGroupingEnabled = true;
        this.mAnimationType = AnimationType.FLIP_UP;
        this.camera = new Camera();
        this.INIT_DEGREE = 15f;
        this.FINAL_DEGREE = 30f;
        // Evaluates to about 2 - 1.732 = 0.268 for the 30 degree final angle.
        this.DEPTH_FACTOR = (float) ((1 / Math.sin(FINAL_DEGREE * Math.PI / 180)) - (1 / Math.tan(FINAL_DEGREE * Math.PI / 180)));
        this.HEIGHT_FACTOR = 1f;
        // Both cell item features start enabled; setCellPagerFeatureEnabled turns them off.
        this.mEnabledCellItemFeature = ENABLE_CELLITEM_FRAME | ENABLE_CELLITEM_SHADOW;
        mResources = context.getResources();
        // Width and height gaps start from one dimension resource and are kept equal by setGap.
        mWidthGap = mHeightGap = mResources.getDimensionPixelOffset(R.dimen.gap);
        mCellItemFrameWidth = mResources.getDimensionPixelOffset(R.dimen.cell_item_frame_width);
        mCellItemFrameColorTop = mResources.getColor(R.color.cell_item_frame_top);
        mCellItemFrameColor = mResources.getColor(R.color.cell_item_frame);
        mSelector = mResources.getDrawable(R.drawable.htc_list_selector_background_transition_holo_album_view);
        mConfiguration = mResources.getConfiguration();
        // Enables static transformations so the framework calls getChildStaticTransformation for
        // each child when drawing, which produces the flip.
        setAnimationEnabled(true);
        // The layout is clickable so it receives the whole touch sequence that onTouchEvent turns
        // into clicks.
        setClickable(true);
    }

    /**
     * Recomputes the cell groups when the children's bounds have changed.
     * Cells that do not fill the whole row (or column) are merged into one group
     * when they overlap along the animation axis, so the group flips as one block.
     */
    private void computeGroups()
    {
        // Runs on every draw, so it first compares each child's bounds with the cached ones and
        // returns early when none moved and the child count is the same.
        boolean changed;
        if (mRects.size() == getChildCount())
        {
            changed = false;
            int count = getChildCount();
            for (int i = 0; i < count; i++)
            {
                View child = getChildAt(i);
                Rect rect = mRects.get(i);
                if (rect.left != child.getLeft() || rect.top != child.getTop() || rect.right != child.getRight() || rect.bottom != child.getBottom())
                {
                    changed = true;
                    break;
                }
            }
        }
        else
        {
            // A changed child count always forces a rebuild.
            changed = true;
        }

        if (!changed)
            return;

        mRects.clear();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "----------------------------------------------------" + this);
        mGroupRects.clear();

        Map<Rect, List<Integer>> groups = new HashMap<Rect, List<Integer>>();
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            boolean groupable;
            // A cell is groupable when it does not fill the whole row (vertical axis) or column
            // (horizontal axis); with 3 columns, a cell spanning 3 flips on its own.
            if (mOrientation == ORIENTATION_VERTICAL)
            {
                groupable = lp.cellHSpan < mCountX;
            }
            else
            {
                groupable = lp.cellVSpan < mCountY;
            }
            // Every child's bounds are cached, groupable or not, so the next call can detect any
            // movement.
            Rect rect = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            mRects.add(rect);
            if (groupable)
            {
                List<Integer> members = new ArrayList<Integer>();
                members.add(i);
                // Each groupable child starts as a group of one, keyed by its bounds.
                groups.put(rect, members);
            }
        }

        Object[] keys = groups.keySet().toArray();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
        {
            Log.d(LOG_TAG, "groups: " + groups);
            Log.d(LOG_TAG, "keys: " + Arrays.toString(keys));
        }

        int length = keys.length;
        for (int i = 0; i < length; i++)
        {
            Rect rect = (Rect) keys[i];
            for (int j = i + 1; j < length; j++)
            {
                Rect other = (Rect) keys[j];
                if (rect != other)
                {
                    final boolean isVertical = mOrientation == ORIENTATION_VERTICAL;
                    int start = isVertical ? rect.top : rect.left;
                    int end = isVertical ? rect.bottom : rect.right;
                    int otherStart = isVertical ? other.top : other.left;
                    int otherEnd = isVertical ? other.bottom : other.right;
                    // Two groups overlap when their extents along the axis intersect, edges
                    // included. With a 10 pixel gap, rows spanning 0 to 300 and 310 to 610 stay
                    // apart, while two cells side by side in the same row share 0 to 300 and
                    // merge.
                    if ((start <= otherStart && otherStart <= end) || (start <= otherEnd && otherEnd <= end)
                            || (otherStart <= start && start <= otherEnd) || (otherStart <= end && end <= otherEnd))
                    {
                        // The merged group covers the union of both rectangles, and its member
                        // list joins both lists.
                        Rect merged = new Rect(rect);
                        merged.union(other);
                        List<Integer> members = new ArrayList<Integer>();
                        members.addAll(groups.remove(rect));
                        members.addAll(groups.remove(other));
                        groups.put(merged, members);
                        // Restart the scan over the updated groups
                        keys = groups.keySet().toArray();
                        // After a merge the key array is rebuilt and i is set to -1, so the outer
                        // loop's increment restarts the scan at 0; merging repeats until no pair
                        // overlaps.
                        i = -1;
                        length = keys.length;
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        {
                            Log.d(LOG_TAG, "groups: " + groups);
                            Log.d(LOG_TAG, "keys: " + Arrays.toString(keys));
                        }
                        break;
                    }
                }
            }
        }

        // Every member of a final group maps to the group's union rectangle for
        // getChildStaticTransformation.
        for (Rect rect : groups.keySet())
        {
            for (Integer index : groups.get(rect))
            {
                mGroupRects.put(index, rect);
            }
        }

        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "----------------------------------------------------");
    }

    protected void dispatchDraw(Canvas canvas)
    {
        // Children are drawn before computeGroups runs, so a change in grouping affects the flip
        // from the next frame on.
        super.dispatchDraw(canvas);

        if (mCellGroupingEnabled)
            computeGroups();

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
        {
            Paint paint = new Paint();
            int h = getHeight();
            int w = getWidth();

            paint.setColor(Color.RED);

            // Debug overlay lines at each column and row boundary, spaced by width or height
            // divided by the counts, ignoring the gaps.
            for (int i = 1; i < mCountX; i++)
            {
                int xgap = getScrollX() + (w * i) / mCountX;
                canvas.drawLine(xgap, 0, xgap, h, paint);
            }
            for (int i = 1; i < mCountY; i++)
            {
                int ygap = getScrollY() + (h * i) / mCountY;
                canvas.drawLine(0, ygap, w, ygap, paint);
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), paint);
            Object obj = getTag();
            if (obj != null)
            {
                // A Point tag on the layout or on a child is drawn as a marker circle in debug
                // mode.
                if (obj instanceof Point)
                {
                    paint.setColor(Color.BLUE);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(4f);
                    Point point = (Point) obj;
                    canvas.drawCircle(point.x, point.y, 10f, paint);

                    int cc = getChildCount();
                    for (int i = 0; i < cc; i++)
                    {
                        View v = getChildAt(i);
                        Object o1 = v.getTag();
                        if (o1 != null && o1 instanceof Point)
                        {
                            paint.setColor(Color.RED);
                            paint.setStyle(Paint.Style.FILL);

                            Point p = (Point) o1;
                            canvas.drawCircle(p.x, p.y, 10f, paint);
                        }
                    }
                }
            }
        }
    }

    /**
     * Note : Unsupported feature
     * @see android.view.View#dispatchSetPressed(boolean)
     * @hide
     */
    protected void dispatchSetPressed(boolean pressed)
    {
        // Pressed state is not dispatched to the children.
    }

    /* package */void setCellIndex(View view, int cellIndex)
    {
        // Later calls for the same view replace its index.
        mCellIndices.put(view, cellIndex);
    }

    /**
     * Get cell's item-index by child view.
     *
     * @return int an integer marked the view's index. <br>
     *         -1 if there is no find the target view, or this view was not added
     *         to CellLayout.
     * @see #addViewToCellLayout
     * @hide
     */
    public int getCellIndex(View view)
    {
        // Views never added through addViewToCellLayout, or added without marking, give -1.
        Integer index = mCellIndices.get(view);
        return index == null ? -1 : index;
    }

    /**
     * Get Cell's child view by its position among the CellLayout's children.<p>
     * Each cell view is wrapped in a container, so {@code getChildAt(index)}
     * returns the container and not the cell view itself.
     *
     * @hide
     */
    public View getCellAt(int index)
    {
        // The argument is a position among the containers, not a cell index; the cell view is the
        // container's first child.
        return ((ViewGroup) getChildAt(index)).getChildAt(0);
    }

    /**
     * Get Cell's child view at the given grid position.
     *
     * @return the cell view, or null if no cell covers the position.
     * @hide
     */
    public View getCellAt(int x, int y)
    {
        // Looks up by grid coordinates, in the orientation in use, and unwraps the container.
        View container = getChildAt(x, y);
        if (container != null)
        {
            return ((ViewGroup) container).getChildAt(0);
        }
        return null;
    }

    /**
     * Get the cell container covering the given grid position.
     *
     * @return the container, or null if no cell covers the position.
     * @hide
     */
    public View getChildAt(int x, int y)
    {
        // Returns the first child in child order whose span covers the position; spans are
        // half-open, so a cell at column 1 with span 2 covers columns 1 and 2 but not 3.
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            boolean hit;
            if (isPortraitMode())
            {
                hit = lp.cellX <= x && x < lp.cellX + lp.cellHSpan && lp.cellY <= y && y < lp.cellY + lp.cellVSpan;
            }
            else
            {
                hit = lp.cellXL <= x && x < lp.cellXL + lp.cellHSpanL && lp.cellYL <= y && y < lp.cellYL + lp.cellVSpanL;
            }
            if (hit)
            {
                return child;
            }
        }
        return null;
    }

    /**
     * Get Cell's child view by its cell index.<p>
     * Each container was marked its child's index as Cell's index and then {@code}
     * getChildAt(cellIndex) can NOT directly return cells's child.
     * This is an util method to get cell container's mirror view by its cellIndex.
     *
     * @hide
     */
    public View getCell(int cellIndex)
    {
        // Linear scan over all containers; if two cells share an index the earlier child wins, and
        // an index no cell has gives null.
        View view = null;
        int count = getChildCount();

        for (int i = 0; i < count; i++)
        {
            view = getCellAt(i);
            int idx = getCellIndex(view);
            if (cellIndex == idx)
            {
                return view;
            }
        }
        return null;
    }

    /**
     * Get the position of the cell's container among the CellLayout's children.
     *
     * @hide
     */
    public int indexOfCell(View view)
    {
        // A cell view's parent is its container, so this gives the container's position among the
        // layout's children.
        return super.indexOfChild((View) view.getParent());
    }

    /**
     * Used to set the orientation of CellLayout which will decide the Animate key direction in cells.<p>
     * For example {@code CellLayout.ORIENTATION_VERTICAL}, Y Axis with animation,
     * or {@code CellLayout.ORIENTATION_HORIZONTAL}, X Axis with animation
     *
     * @see #setAnimationType(AnimationType)
     * @hide
     */
    public void setOrientation(int orientation)
    {
        // Only the two orientation constants are accepted; any other value throws before the field
        // changes.
        switch (orientation)
        {
            case ORIENTATION_HORIZONTAL:
            case ORIENTATION_VERTICAL:
                break;
            default:
                throw new IllegalArgumentException("Invalid orientatin value!!!");
        }
        if (orientation == mOrientation)
        {
            return;
        }
        mOrientation = orientation;
    }

    /**
     * @see android.view.ViewGroup#addView(View)
     * @hide
     */
    @Override
    public void addView(View child)
    {
        // All of the standard addView overloads throw, so every child goes through
        // addViewToCellLayout and is wrapped in a container with a cell index.
        throw new UnsupportedOperationException("addView(View) is not supported in CellLayout");
    }

    /**
     * @see android.view.ViewGroup#addView(View, int)
     * @hide
     */
    @Override
    public void addView(View child, int index)
    {
        throw new UnsupportedOperationException("addView(View, int) is not supported in CellLayout");
    }

    /**
     * @see android.view.ViewGroup#addView(View, int, LayoutParams)
     * @hide
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        throw new UnsupportedOperationException("addView(View, int, Layoutparas) is not supported in CellLayout");
    }

    /**
     * @see android.view.ViewGroup#addView(View, LayoutParams )
     * @hide
     */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params)
    {
        throw new UnsupportedOperationException("addView(View, Layoutparas) is not supported in CellLayout");
    }

    /**
     * Adds a view to the specified cellLayout position, using the layout params the template defines for that cell index.
     *
     * @param view The target view to add to Layout.
     * @param cellIndex The template's cell index to lay the view out at.
     * @return true if add successfully.
     * @see #addViewToCellLayout(View, int, LayoutParams)
     * @hide
     */
    public boolean addViewToCellLayout(View view, int cellIndex)
    {
        if (mTemplate != null)
        {
            // The template's own LayoutParams object is used and its cellIndex is set, so the
            // template and the added view share that object.
            LayoutParams lp = mTemplate.getLayoutParams(cellIndex);
            if (lp == null)
            {
                throw new RuntimeException("There is not layout parameters associated this cell index: " + cellIndex);
            }
            lp.cellIndex = cellIndex; // create an index key for convenience use
            // Index -1 appends the container after the existing children.
            return addViewToCellLayout(view, -1, lp, true);
        }
        throw new RuntimeException("Please call setTemplate() to set template first before calling this method.");
    }

    /**
     * Adds a view to the specified cellLayout position.
     *
     * @param view The target view to add to Layout.
     * @param index The index where you want to add the view in the CellLayout.
     * @param params The LayoutParams of CellLayout defined how to added view would be laid out.
     * @return true if add successfully.
     * @hide
     */
    public boolean addViewToCellLayout(View view, int index, LayoutParams params)
    {
        return addViewToCellLayout(view, index, params, true);
    }

    /**
     * Internal use.
     *
     * @see #addViewToCellLayout(View, int, LayoutParams)
     */
    private boolean addViewToCellLayout(View view, int index, LayoutParams params, boolean markCell)
    {
        // Only the top-left cell is checked against the current counts, which start at 0 until
        // setGridSize, setTemplate or onMeasure sets them; adding before that makes every check
        // fail and returns false.
        boolean ok = false;

        if (isPortraitMode())
        {
            if (params.cellX >= 0 && params.cellX <= (mCountX - 1) && params.cellY >= 0 && params.cellY <= (mCountY - 1))
            {
                ok = true;
            }
        }
        else
        {
            if (params.cellXL >= 0 && params.cellXL <= (mCountX - 1) && params.cellYL >= 0 && params.cellYL <= (mCountY - 1))
            {
                ok = true;
            }
        }

        if (ok)
        {
            if (isPortraitMode())
            {
                // A negative span means the full count along that axis, regardless of the start: a
                // span of -1 with 3 columns becomes 3.
                if (params.cellHSpan < 0)
                {
                    params.cellHSpan = mCountX;
                }
                if (params.cellVSpan < 0)
                {
                    params.cellVSpan = mCountY;
                }
            }
            else
            {
                if (params.cellHSpanL < 0)
                {
                    params.cellHSpanL = mCountX;
                }
                if (params.cellVSpanL < 0)
                {
                    params.cellVSpanL = mCountY;
                }
            }
            if (markCell)
            {
                int cellIndex;
                // Without an explicit cellIndex, the current child count is used, so views added
                // in turn without indices get 0, 1, 2 and so on.
                if (params.cellIndex != -1)
                {
                    cellIndex = params.cellIndex;
                }
                else
                {
                    cellIndex = getChildCount();
                }
                setCellIndex(view, cellIndex); // store view-key in weakhashmap
            }
            // wrap the view in a cell container
            super.addView(new CellContainer(getContext(), view, params), index, params);
            return true;
        }
        return false;
    }

    /**
     * Removes all views previously added to the CellLayout for refresh all cells.
     *
     * @hide
     */
    @Override
    public void removeAllViewsInLayout()
    {
        // Skips the framework call when there is nothing to remove.
        if (getChildCount() > 0)
            super.removeAllViewsInLayout();
    }

    /**
     * @see android.view.ViewGroup#removeAllViews()
     * @hide
     */
    @Override
    public void removeAllViews()
    {
        super.removeAllViews();
    }

    /**
     * @see android.view.ViewGroup#removeViewsInLayout(int, int)
     * @hide
     */
    @Override
    public void removeViewsInLayout(int start, int count)
    {
        super.removeViewsInLayout(start, count);
    }

    /**
     * @see android.view.ViewGroup#removeView(View)
     * @hide
     */
    @Override
    public void removeView(View view)
    {
        super.removeView(view);
    }

    /**
     * Removes the view without touching the cell indices.
     *
     * @hide
     */
    public void removeViewWithoutMarkingCells(View view)
    {
        super.removeView(view);
    }

    /**
     * @hide
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    private boolean isPortraitMode()
    {
        // Reads the configuration object captured in the constructor.
        return mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        final ViewTreeObserver vto = getViewTreeObserver();
        // Registers for pre-draw callbacks so onPreDraw can report cell sizes;
        // onDetachedFromWindow removes the listener again.
        vto.addOnPreDrawListener(this);
    }

    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        final ViewTreeObserver vto = getViewTreeObserver();
        vto.removeOnPreDrawListener(this);
    }

    /* package */ boolean isAllCellsMeasured() {
        return mAllCellsMeasured;
    }

    /**
     * Divides the available size into the grid's cells and measures every child exactly.
     *
     * @hide
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is removed before dividing, and onLayout adds it back to each child's position.
        int widthSize = widthSpecSize - getPaddingLeft() - getPaddingRight();
        int heightSize = heightSpecSize - getPaddingTop() - getPaddingBottom();

        // The grid counts for the orientation in use are refreshed on every measure pass.
        if (isPortraitMode())
        {
            mCountX = mHDivideNumP;
            mCountY = mVDivideNumP;
        }
        else
        {
            mCountX = mHDivideNumL;
            mCountY = mVDivideNumL;
        }

        int hGap_Size = (mCountX - 1);
        int vGap_Size = (mCountY - 1);

        // With 1000 pixels, 3 columns and a 10 pixel gap, the space left after two gaps is 980, so
        // each cell is 326 wide and the remainder is 2.
        mCellWidth = (widthSize - hGap_Size * mWidthGap) / mCountX;
        mCellHeight = (heightSize - vGap_Size * mHeightGap) / mCountY;

        mWidthRounded = (widthSize - hGap_Size * mWidthGap) % mCountX;
        mHeightRounded = (heightSize - vGap_Size * mHeightGap) % mCountY;

        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            View child = getChildAt(i);
            // Each container is sized from its grid position before being measured exactly.
            measureChild(child);
        }

        // The layout takes the spec size in both directions whatever the measure mode.
        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // setupChildLP already stored the position for the orientation in use in lp.x and lp.y, so
        // both branches place children the same way; GONE children are skipped.
        int count = getChildCount();
        if (isPortraitMode())
        {
            for (int i = 0; i < count; i++)
            {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE)
                {
                    final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    int childLeft = lp.x + getPaddingLeft();
                    int childTop = lp.y + getPaddingTop();
                    int childW = childLeft + lp.width;
                    int childH = childTop + lp.height;
                    child.layout(childLeft, childTop, childW, childH);
                }
            }
        }
        else
        {
            for (int i = 0; i < count; i++)
            {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE)
                {
                    final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    int childLeft = lp.x + getPaddingLeft();
                    int childTop = lp.y + getPaddingTop();
                    int childW = childLeft + lp.width;
                    int childH = childTop + lp.height;
                    child.layout(childLeft, childTop, childW, childH);
                }
            }
        }
    }

    private void measureChild(View child)
    {

        // The grid sizes are written into the params here, during measure, so onLayout can use
        // lp.x, lp.y, lp.width and lp.height directly.
        final LayoutParams lp = (LayoutParams) child.getLayoutParams();
        setupChildLP(lp);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        child.measure(childWidthSpec, childHeightSpec);
    }

    private void setupChildLP(LayoutParams lp)
    {
        // Params with isLockedToGrid false keep the size and position the caller set.
        if (lp.isLockedToGrid)
        {
            if (isPortraitMode())
            {
                int hSpan = lp.cellHSpan;
                int vSpan = lp.cellVSpan;
                int cellX = lp.cellX;
                int cellY = lp.cellY;
                int cellWidth = mCellWidth;
                int cellHeight = mCellHeight;
                int widthRounded = mWidthRounded;
                int heightRounded = mHeightRounded;

                // A span covers its cells plus the gaps between them minus the margins. With 326
                // pixel cells, a 10 pixel gap and no margins, span 2 gives 662; a cell at column 2
                // with span 1 gets 326 + 2 = 328 wide and x = 672, ending exactly at 1000.
                lp.width = hSpan * (cellWidth) + (hSpan - 1) * mWidthGap - lp.leftMargin - lp.rightMargin;
                lp.height = vSpan * (cellHeight) + (vSpan - 1) * mHeightGap - lp.topMargin - lp.bottomMargin;
                // The last column and row take the pixels left over by the division
                if ((cellX + hSpan) == mCountX)
                {
                    lp.width += widthRounded;
                }
                if ((cellY + vSpan) == mCountY)
                {
                    lp.height += heightRounded;
                }

                lp.x = cellX * (cellWidth + mWidthGap) + lp.leftMargin;
                lp.y = cellY * (cellHeight + mHeightGap) + lp.topMargin;
            }
            else
            {
                // Same formulas as portrait, using the landscape position and spans.
                int hSpan = lp.cellHSpanL;
                int vSpan = lp.cellVSpanL;
                int cellX = lp.cellXL;
                int cellY = lp.cellYL;
                int cellWidth = mCellWidth;
                int cellHeight = mCellHeight;
                int widthRounded = mWidthRounded;
                int heightRounded = mHeightRounded;

                lp.width = hSpan * (cellWidth) + (hSpan - 1) * mWidthGap - lp.leftMargin - lp.rightMargin;
                lp.height = vSpan * (cellHeight) + (vSpan - 1) * mHeightGap - lp.topMargin - lp.bottomMargin;
                if ((cellX + hSpan) == mCountX)
                {
                    lp.width += widthRounded;
                }
                if ((cellY + vSpan) == mCountY)
                {
                    lp.height += heightRounded;
                }

                lp.x = cellX * (cellWidth + mWidthGap) + lp.leftMargin;
                lp.y = cellY * (cellHeight + mHeightGap) + lp.topMargin;
            }
        }
    }

    @Override
    protected ContextMenuInfo getContextMenuInfo()
    {
        // Returns the info set by the last unhandled long press, or null before any.
        return mContextMenuInfo;
    }

    /**
     * @see android.view.ViewGroup#showContextMenuForChild(View)
     * @hide
     */
    public boolean showContextMenuForChild(View originalView)
    {
        // Passes through to the framework; performLongPress calls the super method directly with
        // this layout as the child.
        return super.showContextMenuForChild(originalView);
    }

    // Util function
    private boolean performLongPress(int index, View child)
    {
        // Inform the subclass that the long click was performed
        boolean handled = onCellLongClicked(index, child);
        // The subclass hook gets first chance; only when it declines does the layout store context
        // menu info and ask for a context menu.
        if (!handled)
        {
            mContextMenuInfo = createContextMenuInfo(child, index);
            handled = super.showContextMenuForChild(this);
        }
        // Haptic feedback is given only when the long click was consumed by the hook or the menu.
        if (handled)
        {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
        return handled;
    }

    private ContextMenuInfo createContextMenuInfo(View view, int index)
    {
        return new ProviderContextMenuInfo(view, index);
    }

    /**
     * Invoked when a cell is clicked.
     *
     * @hide
     */
    protected void onCellClicked(int cellIndex, View clickedView)
    {
    }

    /**
     * Invoked for every cell when the CellLayout's measured size has changed.
     *
     * @see #onPreDraw()
     * @hide
     */
    protected void onCellMeasured(int cellIndex, View measuredView, int cellWidth, int cellHeight)
    {
    }

    /**
     * Invoked when a cell is long clicked.
     *
     * @return true if the long click was handled, otherwise the context menu is shown.
     * @hide
     */
    protected boolean onCellLongClicked(int cellIndex, View clickedView)
    {
        // Returns false so, by default, a long press falls through to the context menu.
        return false;
    }

    /**
     * Whether the cell with the given index reacts to touches and clicks.
     *
     * @hide
     */
    protected boolean isCellEnabled(int cellIndex)
    {
        // Every cell is enabled by default; the result is checked on ACTION_DOWN, on ACTION_UP and
        // before a key click.
        return true;
    }

    void resetTouchMode(int touchMode)
    {
        // Cancels both pending timers before clearing the press, so neither fires for a touch that
        // no longer exists.
        removeCallbacks(mPendingCheckForTap);
        removeCallbacks(mPendingCheckForLongPress);
        mTouchMode = touchMode;
        // Press animations are cancelled without a fade only when the pressed cell still exists.
        if (mPressCellIndex != -1)
        {
            if (getCell(mPressCellIndex) != null)
            {
                resetAnimatorList();
            }
        }
        mPressCellIndex = -1;
    }

    private void releaseAnimatorList()
    {
        // Fades every started press out; the list is emptied afterwards.
        for (int i = 0; i < mCellAnimatorList.size(); i++)
        {
            if (mCellAnimatorList.get(i) != null)
            {
                mCellAnimatorList.get(i).releaseCellItem();
            }
        }
        mCellAnimatorList.clear();
    }

    private void resetAnimatorList()
    {
        // Stops every press at once without a fade, then empties the list.
        for (int i = 0; i < mCellAnimatorList.size(); i++)
        {
            if (mCellAnimatorList.get(i) != null)
            {
                mCellAnimatorList.get(i).cancelPressAnimation();
            }
        }
        mCellAnimatorList.clear();
    }

    public boolean onTouchEvent(MotionEvent event)
    {

        // Masks out the pointer index so secondary-pointer actions fall to the default case.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // Cell index under the finger, or -1 when the touch lands in a gap or outside
                // every cell.
                mPressCellIndex = getCellIndex(getCellAtPosition(event));
                if (mPressCellIndex != -1 && isCellEnabled(mPressCellIndex))
                {
                    mTouchMode = TOUCH_MODE_DOWN;
                    if (mPendingCheckForTap == null)
                        mPendingCheckForTap = new CheckForTap();
                    // The tap timer moves DOWN to TAP unless ACTION_UP or ACTION_CANCEL comes
                    // first.
                    postDelayed(mPendingCheckForTap, ViewConfiguration.getTapTimeout());
                    CellAnimator animator = new CellAnimator();
                    View child = getCell(mPressCellIndex);
                    if (child != null)
                    {
                        // The animator works on the container, whose dispatchDraw paints the
                        // selector.
                        animator.setAnimateView((View) child.getParent());
                        mCellAnimatorList.add(animator);
                        animator.pressCellItem();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:

                // Movement is ignored; leaving the cell is detected only at ACTION_UP by comparing
                // cell indices.
                break;
            case MotionEvent.ACTION_UP:
                final int index = mPressCellIndex;
                // Releasing over a different cell or over nothing cancels the press without a
                // click.
                if (index != getCellIndex(getCellAtPosition(event)) || index == -1)
                {
                    resetTouchMode(TOUCH_MODE_REST);
                    setPressed(false);
                    break;
                }

                switch (mTouchMode)
                {
                    case TOUCH_MODE_DOWN:
                    case TOUCH_MODE_TAP:
                    case TOUCH_MODE_DONE_WAITING:
                        final View child = getCell(mPressCellIndex);
                        if (child != null)
                        {
                            if (mPerformClick == null)
                            {
                                mPerformClick = new PerformClick();
                            }
                            final PerformClick performClick = mPerformClick;
                            performClick.clickIndex = index;
                            performClick.rememberWindowAttachCount();
                            // Quick releases show the pressed state for the pressed-state duration
                            // and click afterwards through mTouchModeReset.
                            if (mTouchMode == TOUCH_MODE_DOWN || mTouchMode == TOUCH_MODE_TAP)
                            {
                                if (mTouchMode == TOUCH_MODE_DOWN)
                                {
                                    removeCallbacks(mPendingCheckForTap);
                                }
                                else
                                {
                                    removeCallbacks(mPendingCheckForLongPress);
                                }
                                if (isCellEnabled(mPressCellIndex))
                                {
                                    // The mode is moved to TAP here; the posted runnable later
                                    // sets it back to REST when it clicks.
                                    mTouchMode = TOUCH_MODE_TAP;
                                    child.setPressed(true);
                                    setPressed(true);
                                    if (mTouchModeReset != null)
                                    {
                                        removeCallbacks(mTouchModeReset);
                                    }
                                    mTouchModeReset = new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            mTouchMode = TOUCH_MODE_REST;
                                            child.setPressed(false);
                                            setPressed(false);
                                            // Runs the click directly in the posted runnable;
                                            // PerformClick still waits if the selector is fading.
                                            performClick.run();
                                        }
                                    };
                                    postDelayed(mTouchModeReset, ViewConfiguration.getPressedStateDuration());
                                }
                            }
                            else
                            {
                                // In DONE_WAITING the pressed state has already been shown, so the
                                // click happens immediately.
                                child.setPressed(false);
                                setPressed(false);
                                performClick.run();
                            }
                        }
                        break;
                }
                // Every release that reaches here resets the mode and starts the fade-out of the
                // press highlight.
                mTouchMode = TOUCH_MODE_REST;
                releaseAnimatorList();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel stops the highlight without a fade and removes both pending timers, so
                // no click or long press follows.
                mTouchMode = TOUCH_MODE_REST;
                resetAnimatorList();
                removeCallbacks(mPendingCheckForTap);
                removeCallbacks(mPendingCheckForLongPress);
                return true;
            default:

        }
        // Every path ends by consuming the event, so the layout keeps receiving the touch
        // sequence.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);
        // On losing window focus the deferred click poll is stopped, highlights fade out and the
        // touch returns to REST.
        if (!hasWindowFocus)
        {
            if (mCheckForItemReleased != null)
            {
                removeCallbacks(mCheckForItemReleased);
            }
            if (mPressCellIndex != -1 && getCell(mPressCellIndex) != null)
            {
                releaseAnimatorList();
            }
            mTouchMode = TOUCH_MODE_REST;
        }
    }

    /**
     * Get the cell view under the touch position.
     *
     * @param ev
     * @return the cell view, or null if no cell is under the touch position.
     */
    private View getCellAtPosition(MotionEvent ev)
    {
        View container = getChildAtPosition(ev);
        if (container != null)
        {
            return ((ViewGroup) container).getChildAt(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * Receive the position of this CellLayout to a view, coordinates should transform to this CellLayout
     *
     * @return view's view if get successfully
     * @hide
     */
    public View getChildAtPosition(MotionEvent ev)
    {
        // Event coordinates are compared with child bounds directly, in this layout's coordinate
        // space.
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        // get a rectangle defined by touch position
        final Rect frame = mTmpRect;
        final int count = getChildCount();
        // Children are scanned from last to first so the one drawn on top wins where bounds
        // overlap.
        for (int i = count - 1; i >= 0; i--)
        {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE)
            {
                // if the touch point is within the view, we have the view
                frame.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                if (frame.contains(x, y))
                {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Sets the animation offset and redraws all cells.
     *
     * @hide
     */
    public void animate(float offset)
    {
        // Every container is invalidated so each recomputes its transformation with the new
        // offset.
        mAnimateOffset = offset;
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            getChildAt(i).postInvalidateOnAnimation();
        }
    }

    protected boolean getChildStaticTransformation(View child, Transformation t)
    {
        final int childIndex = indexOfChild(child);
        final int childCount = getChildCount() - 1;
        final float childWidth = (float) child.getWidth();
        final float childHeight = (float) child.getHeight();
        final float cellWidth = getWidth();
        final float cellHeight = getHeight();
        final float moved = Math.abs(mAnimateOffset);
        int direction;
        // Zero and positive offsets use direction 0; negative offsets use direction 1, which
        // measures from the opposite end.
        if (mAnimateOffset >= 0)
        {
            direction = 0;
        }
        else
        {
            direction = 1;
        }

        // Get the transformation matrix.
        final Matrix matrix = t.getMatrix();
        // The camera state saved here is restored after its matrix is read, so transformations do
        // not accumulate across children.
        camera.save();

        float childPos1 = 0f;
        float childPos2 = 0f;
        float fixPos = 0f;
        float cellPos = 0f;
        final boolean isVertical = mOrientation == ORIENTATION_VERTICAL;
        // Along the animation axis the child's start and end edges drive the flip; the other axis
        // supplies fixPos for centring.
        if (isVertical)
        {
            childPos1 = child.getTop();
            childPos2 = child.getBottom();
            cellPos = cellHeight;
            fixPos = child.getLeft();

        }
        else
        {
            childPos1 = child.getLeft();
            childPos2 = child.getRight();
            cellPos = cellWidth;
            fixPos = child.getTop();
        }
        float degree, depth, translate = 0f, transDegree = 0f;

        // Computes the flip of the child as a single cell; a group found below overrides the check
        // point, rotating area, translate and transDegree.
        AnimationParams params = getAnimationParams(isVertical, moved, cellPos, direction, childIndex, childCount, childPos1, childPos2);

        float weight = params.weight;
        float checkPoint = params.checkPoint;
        float weightedMoved = params.weightedMoved;
        float rotatingArea = params.rotatingArea;
        float depthFactor = params.depthFactor;
        translate = params.translate;

        if (isVertical)
        {
            final CellLayout.LayoutParams paramLP = (CellLayout.LayoutParams) child.getLayoutParams();
            // A cell spanning several rows rotates by a fraction of the angle: a 2-row cell turns
            // half as far as a 1-row cell.
            transDegree = 1f / ((isPortraitMode()) ? paramLP.cellVSpan : paramLP.cellVSpanL);
        }
        else
        {
            final CellLayout.LayoutParams paramLP = (CellLayout.LayoutParams) child.getLayoutParams();
            transDegree = 1f / ((isPortraitMode()) ? paramLP.cellHSpan : paramLP.cellHSpanL);
        }

        // Grouped cells rotate around their group instead of themselves
        if (mCellGroupingEnabled && mGroupRects.containsKey(childIndex))
        {
            Rect group = mGroupRects.get(childIndex);

            int groupPos1 = isVertical ? group.top : group.left;
            int groupPos2 = isVertical ? group.bottom : group.right;
            int groupSize = isVertical ? group.height() : group.width();
            float halfGroup = groupSize / 2;

            if (direction == 0)
            {
                checkPoint = halfGroup + groupPos1;
                rotatingArea = groupSize - halfGroup;
                // translate is the distance from the child's start edge to the group's pivot edge:
                // the group end for FLIP_UP, the group start for FLIP_DOWN.
                translate = (AnimationType.FLIP_UP == mAnimationType ? groupSize : 0) - (childPos1 - groupPos1);
            }
            else
            {
                checkPoint = halfGroup + (cellPos - groupPos2);
                rotatingArea = groupSize - halfGroup;
                translate = -(childPos1 - groupPos1) + (AnimationType.FLIP_UP == mAnimationType ? groupSize : 0);
            }
            // Scales the angle by the layout length over the grid count times the group size: a
            // 1000 pixel layout with 4 rows and a 250 pixel group gives 1, a 500 pixel group 0.5.
            transDegree = 1f * cellPos / ((isVertical ? mCountY : mCountX) * groupSize);
        }

        // Before the check point the angle rises linearly to INIT_DEGREE; with check point 375 and
        // progress 187.5 it is 7.5 degrees. After it, it rises toward FINAL_DEGREE over the
        // rotating area: with area 125 and progress 437.5 it is 15 + 15 * 62.5 / 125 = 22.5,
        // capped at 30.
        if (weightedMoved <= checkPoint)
        {
            degree = checkPoint == 0 ? 0 : INIT_DEGREE * weightedMoved / checkPoint;
        }
        else
        {
            degree = INIT_DEGREE + (FINAL_DEGREE - INIT_DEGREE) * (weightedMoved - checkPoint) / (rotatingArea * HEIGHT_FACTOR);
            degree = degree > FINAL_DEGREE ? FINAL_DEGREE : degree;
        }
        // Depth grows with the share of the final angle reached, scaled by depthFactor from
        // getAnimationParams.
        depth = (degree / FINAL_DEGREE) * depthFactor;

        float centerX = 0f;
        float centerY = 0f;
        float deltaY = 0f;
        float deltaX = 0f;

        if (isVertical)
        {
            if (direction == 0)
            {
                // Along the vertical axis the camera shifts by the gap times progress and rotates
                // about X; the sign of the rotation follows the animation type.
                camera.translate(0.0f, moved * weight, childHeight * depth);
                camera.rotateX(degree * transDegree * ((AnimationType.FLIP_UP == mAnimationType) ? 1 : -1));
                // The pre- and post-translations move the pivot line to translate pixels from the
                // child's top edge, so the rotation happens there rather than at the child's
                // origin.
                centerY = -translate;
                deltaY = translate;
            }
            else
            {
                camera.translate(0.0f, -weight * (1 - moved), childHeight * depth);
                camera.rotateX(degree * transDegree * ((AnimationType.FLIP_UP == mAnimationType) ? 1 : -1));
                centerY = -translate;
                deltaY = translate;
            }

            // The horizontal pivot is the layout's centre expressed in child coordinates, so every
            // child shares one centre of perspective.
            centerX = -(cellWidth / 2 - fixPos);
            deltaX = (cellWidth / 2 - fixPos);
        }
        else
        {

            if (direction == 0)
            {
                camera.translate(-weight * moved, 0.0f, childWidth * depth);
                // Rotation about Y is negated so a horizontal flip turns the same way as the
                // vertical one for a given animation type.
                camera.rotateY(-degree * transDegree * ((AnimationType.FLIP_UP == mAnimationType) ? 1 : -1));
                centerX = -translate;
                deltaX = translate;
            }
            else
            {
                camera.translate(weight * (1 - moved), 0.0f, childWidth * depth);
                camera.rotateY(-degree * transDegree * ((AnimationType.FLIP_UP == mAnimationType) ? 1 : -1));
                centerX = -translate;
                deltaX = translate;
            }

            centerY = -(cellHeight / 2 - fixPos);
            deltaY = (cellHeight / 2 - fixPos);
        }

        // Writes the camera transform into the Transformation's matrix before the pivot
        // translations are added.
        camera.getMatrix(matrix);
        camera.restore();

        // In verbose mode the computed values are stored in the child's tag for the container's
        // debug overlay.
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
        {
            Map<String, Number> cache = new HashMap<String, Number>();
            cache.put("degree", degree);
            cache.put("weight", weight);
            cache.put("checkPoint", checkPoint);
            cache.put("weightedMoved", weightedMoved);
            cache.put("rotatingArea", rotatingArea);
            cache.put("size", childPos2 - childPos1);
            child.setTag(cache);

        }

        matrix.preTranslate(centerX, centerY);
        matrix.postTranslate(deltaX, deltaY);
        // Returning true tells the framework to apply the transformation to this child.
        return true;
    }

    /**
     * Computes the flip parameters of one child along the animation axis.
     */
    private AnimationParams getAnimationParams(boolean isVertical, float moved, float containerLength, int direction, int childIndex, int childCount, float childPos1, float childPos2)
    {
        // Size of the child along the animation axis; the rotating area after the check point is
        // half of it.
        float childSize = childPos2 - childPos1;
        // The gap along the axis sets how far the camera shifts over the course of the flip.
        float weight = (isVertical ? mHeightGap : mWidthGap) + (1 * 0) * (childCount - childIndex);

        // Progress in pixels: the layout length times the offset for direction 0, or times one
        // minus it for direction 1.
        float weightedMoved = (1 * 0) + containerLength * (direction == 0 ? moved : 1 - moved);
        float rotatingArea = childSize - childSize / 2;
        // FLIP_UP pivots at the child's far edge (translate equals its size); FLIP_DOWN pivots at
        // its near edge (translate 0).
        float translate = (AnimationType.FLIP_UP == mAnimationType) ? childSize : 0;
        float checkPoint;
        float depthFactor = 0f;

        if (direction == 0)
        {
            // For direction 0 the check point is the child's middle measured from the layout
            // start: a child from 250 to 500 in a 1000 pixel layout gives 375, reached at offset
            // 0.375.
            checkPoint = childPos1 + childSize / 2;
        }
        else
        {
            // For direction 1 it is measured from the layout end instead: the same child gives 125
            // + (1000 - 500) = 625.
            checkPoint = childSize / 2 + (containerLength - childPos2);
        }

        // Compose
        AnimationParams p = new AnimationParams();
        p.weight = weight;
        p.checkPoint = checkPoint;
        p.weightedMoved = weightedMoved;
        p.rotatingArea = rotatingArea;
        p.translate = translate;
        p.depthFactor = depthFactor;
        return p;
    }

    private static class AnimationParams
    {
        /**
         * Plain holder for the values getAnimationParams hands back to
         * getChildStaticTransformation.
         */
        float weight;
        float checkPoint;
        float weightedMoved;
        float rotatingArea;
        float translate;
        float depthFactor;
    }

    public boolean onPreDraw()
    {
        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();

        // Runs before every draw but reports only when the measured size differs from the last
        // report; the first report comes with the first non-zero size, since the stored size
        // starts at 0 by 0.
        if (lastMeasuredWidth != w || lastMeasuredHeight != h)
        {
            lastMeasuredWidth = w;
            lastMeasuredHeight = h;

            final int count = getChildCount();
            for (int i = 0; i < count; i++)
            {
                // Reports each cell view, not its container, together with the view's cell index
                // and measured size.
                View child = getCellAt(i);
                final int cellIndex = getCellIndex(child);
                onCellMeasured(cellIndex, child, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
            mAllCellsMeasured = true;
        }
        // Returning true lets the draw proceed.
        return true;
    }

    public void setTemplate(Template template)
    {
        this.mTemplate = template;

        // Grid sizes come from the template, and setGridSize rejects a zero size, so a template
        // with no grid fails here. Cells added earlier keep their params; the template is used
        // again only by later addViewToCellLayout calls.
        int[] size = mTemplate.getSize();

        setGridSize(size[0], size[1], size[2], size[3]);
    }

    /**
     * Enables or disables the static transformation used to animate the cells.
     *
     * @hide
     */
    public void setAnimationEnabled(boolean enabled)
    {
        // Turns the per-child flip transformation on or off; with it off,
        // getChildStaticTransformation is not consulted and cells draw flat.
        setStaticTransformationsEnabled(enabled);
    }

    /**
     * Set CellLayout animate type .<p>
     * The feature is related to {@code}setOrientation(int).<p>
     * For example {@code}AnimationType.FLIP_UP, and {@code}setOrientation(CellLayout.ORIENTATION_VERTICAL), it means Y Axis animation.
     *
     * @see #setOrientation(int)
     * @hide
     */
    public void setAnimationType(AnimationType animationType)
    {
        // Takes effect on the next draw of each child, through the sign of the rotation and the
        // translate value.
        this.mAnimationType = animationType;
    }

    /**
     * Enables or disables cell item features such as {@link #ENABLE_CELLITEM_FRAME}.
     *
     * @hide
     */
    public void setCellPagerFeatureEnabled(int feature, boolean enabled)
    {
        // Sets or clears only the given bits: disabling ENABLE_CELLITEM_FRAME on the default mask
        // 3 leaves 2.
        int features;
        if (enabled)
        {
            features = mEnabledCellItemFeature | feature;
        }
        else
        {
            features = mEnabledCellItemFeature & ~feature;
        }
        // Containers are redrawn only when the mask actually changes, because they read it in
        // dispatchDraw.
        if (features != mEnabledCellItemFeature)
        {
            mEnabledCellItemFeature = features;
            int count = getChildCount();
            for (int i = 0; i < count; i++)
            {
                getChildAt(i).invalidate();
            }
        }
    }

    /**
     * Set up how many number in X and Y separately.
     * <p>
     * If there is cell's position, need use {@code}LayoutParas described the cell's extra data.
     * If the grid of the current orientation changes, it will {@code}requestLayout().
     *
     * @see #setGap(int)
     * @hide
     */

    public void setGridSize(int horzNum, int vertNum, int horzNum_land, int vertNum_land)
    {
        // Every count must be at least 1, since onMeasure divides by them.
        if (horzNum <= 0 || vertNum <= 0 || horzNum_land <= 0 || vertNum_land <= 0)
        {
            throw new java.lang.IllegalStateException("setGridSize should not has less than 0");
        }
        // All four counts are stored even when only the other orientation's grid changed.
        mHDivideNumP = horzNum;
        mVDivideNumP = vertNum;
        mHDivideNumL = horzNum_land;
        mVDivideNumL = vertNum_land;

        // A layout pass is requested only when the grid in use changes; a change to the other
        // orientation's grid waits for the next measure.
        if (isPortraitMode())
        {
            if (mCountX != mHDivideNumP || mCountY != mVDivideNumP)
            {
                mCountX = mHDivideNumP;
                mCountY = mVDivideNumP;
            }
            else
            {
                return;
            }
        }
        else
        {
            if (mCountX != mHDivideNumL || mCountY != mVDivideNumL)
            {
                mCountX = mHDivideNumL;
                mCountY = mVDivideNumL;
            }
            else
            {
                return;
            }
        }
        requestLayout();

    }

    /**
     * Get Gap.
     *
     * @return int the gap assigned.
     * @see #setGap(int)
     * @hide
     */
    public int getGap()
    {
        // Returns the row gap, which setGap keeps equal to the column gap.
        return mHeightGap;
    }

    /**
     * Set Gap.
     *
     * @param gap
     * @see #getGap()
     * @hide
     */
    public void setGap(int gap)
    {
        mWidthGap = gap;
        mHeightGap = gap;
        // Gaps feed into the cell sizes in onMeasure, so a new layout pass is requested.
        requestLayout();
    }

    /**
     * Invoked when a cell's highlighted state changes.
     *
     * @hide
     */
    protected boolean onCellHighlightChanged(int cellIndex, View view, boolean nowHighlighted)
    {
        // The default reports the highlight change as not handled.
        return false;
    }

    @Override
    public boolean shouldDelayChildPressedState()
    {
        // Returning false lets children show their pressed state at once instead of after the
        // framework's tap delay.
        return false;
    }

    @Override
    public String toString()
    {
        // Names the layout by its hash, which computeGroups includes in its debug log.
        return "CellLayout@" + Integer.toHexString(hashCode());
    }
}
