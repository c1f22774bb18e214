/*
 * Shows tab pages in a horizontal gallery, where each page is one gallery width wide, and moves
 * one page per fling or arrow key before snapping to a page boundary. onInterceptTouchEvent
 * accepts a drag once it is mostly horizontal and past the paging slop, then replays the stored
 * DOWN and the current MOVE into onTouchEvent. The base class then calls onScroll and onFling,
 * which move the children or start a snap through smoothScrollTo. The flags mScrolling and
 * mTouchDown are updated through setIsScrolling and setIsTouchDown, and they open and close a
 * scroll session with onScrollStart and onScrollEnd. While a session runs, layout requests are
 * deferred and replayed at its end, and detached pages are parked in the host's mTabHook so they
 * can be reattached later.
 */
package com.htc.fragment.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;

/**
 * Because every page spans the full width, page n starts at scroll offset n * getWidth();
 * getCurrentPosition, the scroll bounds and onScrollEnd's rounding all depend on this.
 */
public class CarouselContentGallery extends GalleryTie {
    /*-- Start Scroller Testing --*/
    static final boolean DONT_ADDVIEW = false;
    static final boolean ENABLE_PRIORITYQUEUE = true;
    static final boolean ENABLE_SCROLL_BOUNCING = true;
    static final boolean ENABLE_SCROLL_ALPHA_ANI = false;
    static final boolean ENABLE_SCROLL_SCALE_ANI = false;
    static final boolean ENABLE_DRAWINGCACHE = false;
    static final boolean ENABLE_FORCE_INTERCEPT_EVENT = false;
    static final boolean ENABLE_ACQUIRE_CPU_FREQ = false;
    static final boolean ENABLE_ACQUIRE_CPU_FREQ_AT_START = false;
    static final boolean ENABLE_ACQUIRE_CPU_FREQ_AT_END = false;
    /*-- End Scroller Testing --*/

    static final boolean ENABLE_GESTURE_DEBUG = Log.isLoggable("TabGesture", Log.VERBOSE);

    /**
     * Values for childScaleState; startAnimation sets them and mScaler and setIsScrolling read
     * them.
     */
    private static final int STATE_NO = 0;
    private static final int STATE_END = 1;
    private static final int STATE_START = 2;
    /**
     * Limits that mScaler compares childScale against to decide whether to keep invalidating on
     * each frame.
     */
    private static final float SCALE_MIN = 0.9f;
    private static final float SCALE_MAX = 1f;

    private static boolean canDoAnimation[][] = {
        { false, false, true  }, // no
        { true , false, true  }, // end
        { false, true , false }, // start
    };

    /**
     * When false, onScroll returns false at either end of the pages instead of letting the
     * children follow the finger up to a quarter width past the bound.
     */
    boolean ENABLE_OVERSCROLL_BOUNCING = true;

    /**
     * -1 tells draw that the fade shader has not been built yet; draw then sets gap to 0, so the
     * translations it derives from gap come out as 0.
     */
    private int gap = -1;
    private float offset;
    private float leftTranslate;
    private float rightTranslate;
    private Shader fade;
    /**
     * Re-posts itself on every animation frame while childScale has not reached the limit for the
     * current state, so the view keeps redrawing. Once an END state reaches SCALE_MAX it resets
     * the state to STATE_NO and, if the finger is up and no scroll is running, closes the session.
     */
    private Runnable mScaler = new Runnable() {
        @Override
        public void run() {
            if ((childScaleState == STATE_START && childScale > SCALE_MIN)
                    || (childScaleState == STATE_END && childScale < SCALE_MAX)) {
                invalidate();
                postOnAnimation(this);
            } else if (childScaleState == STATE_END && childScale >= SCALE_MAX) {
                childScaleState = STATE_NO;
                if (!mTouchDown && !mScrolling)
                    onScrollEnd();
            }
        }
    };
    private View borderChild;
    private float borderLeft;
    private float borderRight;

    /**
     * Set by setup. It supplies the scroll listener, the tab hook, the tab tag and the queued
     * actions, and onScrollStart, onScrollEnd and addViewInLayout use it without a null check, so
     * setup must run before any scrolling or layout.
     */
    protected CarouselHost mHost;
    private VelocityTracker mVelocityTracker;
    private ViewConfiguration config;
    private boolean mMoveByKey;
    /**
     * Captured in onScrollStart so that onScrollEnd can hand focus back to the selected page.
     */
    private boolean mHasFocusBeforeScrolling;
    /**
     * The paging touch slop. It is the threshold for intercepting a drag and also the amount taken
     * off the first scroll delta.
     */
    private int mTouchSlop;
    /**
     * -1 until setSelection or setCurrentTab runs. moveToNext and moveToPrevious step it by one
     * and snap to it.
     */
    private int mCurrentTabIndex = -1;
    private int mMinVelocity;

    private int mLeftX;
    private int mStartX;
    private boolean mTouchDown;
    private boolean mScrolling;
    /**
     * True when the current MOVE was judged vertical or too short to be a page drag.
     */
    private boolean mIgnore;
    /**
     * Id of the pointer that went down; -1 means no gesture is being tracked.
     */
    private int mActivePointerId = -1; 
    private float mInitialX;
    private float mInitialY;
    /**
     * A copy of the last DOWN event, replayed into onTouchEvent when interception accepts a drag,
     * so the base gesture handling sees a complete sequence.
     */
    private MotionEvent mCurrentDownEvent;

    /* animation using distance */
    private final int minAniDur = 450;
    /**
     * Snap durations in milliseconds (normal, shortest, longest) and the fling speeds in pixels
     * per second between which computeAnimationDuration interpolates.
     */
    private final int norAniDur = 600;
    private final int maxAniDur = 650;
    private final float minVel = 3000;
    private final float maxVel = 8000;
    /* over scroll bouncing */
    private boolean bouncingFeedbackPlayed = false;
    private static final float ANI_DUS = 200f;
    private static final int mCpuWakeLockTimeoutLong = 300;
    private static final int mCpuWakeLockTimeoutShort = 150;
    /**
     * Set on DOWN so that only the first onScroll after an accepted drag removes the touch slop
     * that interception already let the finger travel.
     */
    private boolean reabaseDistanceX = false;
    boolean needRelayout = false;
    /**
     * Set when requestLayout is held back during a scroll; onScrollEnd replays it as a real layout
     * request.
     */
    private boolean postRequestLayout = false;
    /**
     * Set when onLayout is held back; onScrollEnd replays it as a direct base layout pass unless a
     * request replay already covered it.
     */
    private boolean postOnLayout = false;
    /**
     * onTouchEvent ignores every event until interception accepts a drag, and UP or CANCEL clears
     * the flag again.
     */
    private boolean mAcceptTouchEvent = false;
    /**
     * While true, and unless the move was started by a key, hasFocus reports false.
     * checkChildFocus clears it.
     */
    private boolean dontCheckFocus = false;
    /**
     * True only during this class's own layout pass, so removeDetachedView knows it must post a
     * follow-up requestLayout.
     */
    boolean isOnLayout = false;
    boolean isOnScroll = false;
    boolean needCheckBg = CarouselHost.BACKGROUND_DEBUG ? false : true;
    /**
     * True from onScrollStart to onScrollEnd and exposed through isBusy.
     */
    private boolean isBusy = false;

    /**
     * Holds STATE_START while a drag is long enough, and STATE_NO otherwise. Touch end clears it
     * at once through startAnimation(STATE_END).
     */
    private int childScaleState = STATE_NO;
    private float childScale = 1;
    private float childCurrentScale;
    private float childAlpha;
    private float childCurrentAlpha;
    /**
     * Reference points for getAnimationTime's 200 ms progress value; the offset is added to the
     * elapsed time.
     */
    private long animationStartTime = 0;
    private long animationStartTimeOffset = 0;
    private View mSelectedChild = null;
    private View childTemp;
    private int leftMost;
    private int rightMost;
    private int[] mLoc = new int[2];
    private long mLastEventTime = -500;
    private Interpolator startScrollInterpolator;
    private Interpolator endScrollInterpolator;

    /**
     * Each constructor runs init after the base constructor so that the scroller, slop values and
     * focus settings are replaced before use.
     */
    public CarouselContentGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CarouselContentGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CarouselContentGallery(Context context) {
        super(context);
        init(context);
    }

    /**
     * Clears the focus suppression before calling hasFocus, so the real focus state is checked. If
     * the selected page changed while the gallery holds focus but the new page does not, focus is
     * moved into the new page.
     */
    void checkChildFocus() {
        dontCheckFocus = false;
        View temp = mSelectedChild;
        mSelectedChild = getSelectedView();
        if(mSelectedChild != null && !mSelectedChild.equals(temp) && hasFocus() && !mSelectedChild.hasFocus()) {
            mSelectedChild.requestFocus();
        }
    }

    /**
     * With a focused descendant, the key goes in turn to the focused child, then to focus movement
     * inside the selected page, then to page switching. Nothing else is tried after that, so an
     * unhandled key returns false instead of reaching the base gallery.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View focusedChild = getFocusedChild();
        if (focusedChild != null) {
            if (focusedChild.dispatchKeyEvent(event) || executeKeyEvent(event) || this.viewGroupDispatchKeyEvent(event))
                return true;
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Moves focus left or right within the selected page, and only on ACTION_DOWN. It returns
     * false when there is no selected page, no focused view or no target, so the caller can fall
     * back to switching pages.
     */
    private boolean executeKeyEvent(KeyEvent event) {
        // The selected view is cast to ViewGroup, so every page must be a ViewGroup.
        ViewGroup parent = (ViewGroup)getSelectedView();
        if( parent != null ) {
            final int DIREC_LEFT = View.FOCUS_LEFT;
            final int DIREC_RIGHT = View.FOCUS_RIGHT;
    
            View target = null;
            boolean handled = false;
            View focusedChild = parent.findFocus();
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int keycode = event.getKeyCode();
    
                switch (keycode) {
    
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    target = FocusFinder.getInstance().findNextFocus(parent,
                            focusedChild, DIREC_LEFT);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    target = FocusFinder.getInstance().findNextFocus(parent,
                            focusedChild, DIREC_RIGHT);
                    break;
                }
                // Without a focused view, handled stays false even if a target was found, and the
                // key passes on to paging.
                if (focusedChild != null)
                    try {
                        // The focused rectangle is converted into root coordinates and passed as a
                        // hint, so the target can pick the child nearest the old focus.
                        Rect focusRect = new Rect();
                        focusedChild.getFocusedRect(focusRect);
                        ((ViewGroup)focusedChild.getRootView()).offsetDescendantRectToMyCoords(focusedChild, focusRect);
                        handled = (target == null) ? false
                                : target.requestFocus(keycode == KeyEvent.KEYCODE_DPAD_RIGHT ? DIREC_RIGHT
                                        : DIREC_LEFT, focusRect);
                    } catch (Exception e) {
                        // An exception from the rectangle conversion is logged and the key counts
                        // as unhandled.
                        Log.w("CarouselFragment", "root=" + focusedChild.getRootView() + ", focused=" + focusedChild + ":" + e);
                    }
    
            }
            return handled;
        } else {
            return false;
        }
    }

    private int getScrollLeftBound() {
        return 0;
    }

    /**
     * The rightmost scroll offset is the start of the last page; for example, 4 pages at width 720
     * give 2160. With fewer than two pages both bounds are 0.
     */
    private int getScrollRightBound() {
        if (getAdapter().getCount() < 2) {
            return 0;
        }
        return (getAdapter().getCount() - 1) * getWidth();
    }

    private void init(Context context) {
        // Turns off fading edges, static transformations and drawing caches so that children draw
        // directly. Caching is switched on per page only during a scroll session.
        setHorizontalFadingEdgeEnabled(false);

        setStaticTransformationsEnabled(false);
        setDrawingCacheEnabled(ENABLE_DRAWINGCACHE);
        setChildrenDrawnWithCacheEnabled(false);
        setAlwaysDrawnWithCacheEnabled(false);
        setCallbackDuringFling(false);

        config = ViewConfiguration.get(context);
        // The paging slop is used rather than the normal touch slop, together with the platform's
        // minimum fling speed.
        mTouchSlop = config.getScaledPagingTouchSlop();
        mMinVelocity = config.getScaledMinimumFlingVelocity();
        // A quartic ease-out, 1 - (t - 1)^4, that covers most of the distance early; at t = 0.5 it
        // has already reached 0.9375.
        setScroller(new Scroller(context, new Interpolator() {
            public float getInterpolation(float t) {
                t -= 1.0f;
                return 1.0f - t * t * t * t;
            }
        }));
        setAnimationDuration(norAniDur);
        setFocusable(true);
        setDescendantFocusability(GalleryTie.FOCUS_AFTER_DESCENDANTS);
    }

    /**
     * Opens a scroll session by recording focus, notifying the host's listener and saving each
     * attached page's state, with the selected page flagged. Caches are enabled on attached pages
     * and on pages parked in the tab hook.
     */
    private void onScrollStart() {
        mHasFocusBeforeScrolling = hasFocus();
        CarouselUtil.CCLog.d("+ent onScrollStart");
        CarouselUtil.disableGc(true);
        if (mHost.mScrollListener != null)
            mHost.mScrollListener.onStart(mHost, mHost.mCurrentTabTag);
        View selView = getSelectedView();
        for(int i = 0; i < getChildCount(); i++) {
            CarouselTabContainer container = (CarouselTabContainer)getChildAt(i);
            container.saveChildState((selView == container));
            container.setCacheEnabled(true);
        }
        for(int i = 0; i < mHost.mTabHook.getChildCount(); i++) {
            CarouselTabContainer container = (CarouselTabContainer)mHost.mTabHook.getChildAt(i);
            container.setCacheEnabled(true);
        }
        // Selection-change callbacks stay suppressed while pages pass by. The current tab is
        // paused until onScrollEnd.
        setSuppressSelectionChanged(true);
        mHost.pauseCurrentTab();
        if(ENABLE_GESTURE_DEBUG && mDebugMessage.size() > 5)
            mDebugMessage.clear();
        isBusy = true;
        CarouselUtil.CCLog.d("-ext onScrollStart");
    }

    /**
     * Closes a scroll session: it commits the page that is nearest to being fully shown, replays
     * deferred layout, restores page state, turns caches back off, notifies the listener with the
     * new and old tags, returns focus and runs actions the carousel queued while busy.
     */
    private void onScrollEnd() {
        mMoveByKey = false;
        CarouselUtil.CCLog.d("+ent onScrollEnd");
        isBusy = false;
        computeAndResetFPS(1000);
        String lastTab = mHost.mCurrentTabTag;
        // Rounds the scroll offset to the nearest page; for example, width 720 and offset 1100
        // give (1100 + 360) / 720 = 2.
        mHost.setCurrentTabUtil((getCurrentPosition() + (getWidth() >> 1)) / getWidth());
        mHost.mBackupCurrentTag = mHost.mCurrentTabTag;
        releaseCpuFreqLocker(true);
        // A replayed layout request also clears postOnLayout, because a full layout pass includes
        // the positioning the deferred onLayout would have done.
        if (postRequestLayout) {
            if(mHost != null && mHost.mLayoutDebug)
                Log.d("CCLayout", "0:dr");
            CarouselUtil.CCLog.d("do requestLayout");
            postRequestLayout = false;
            postOnLayout = false;
            forceRequestLayout();
        }
        if (postOnLayout) {
            CarouselUtil.CCLog.d("do onLayout");
            postOnLayout = false;
            // Calls the base onLayout directly, so this class's deferral check and focus
            // bracketing are skipped.
            super.onLayout(false, getLeft(), getTop(), getRight(), getBottom());
        }
        View selView = getSelectedView();
        for(int i = 0; i < getChildCount(); i++) {
            CarouselTabContainer container = (CarouselTabContainer)getChildAt(i);
            container.restoreChildState((selView == container));
            container.setCacheEnabled(false);
        }
        for(int i = 0; i < mHost.mTabHook.getChildCount(); i++) {
            CarouselTabContainer container = (CarouselTabContainer)mHost.mTabHook.getChildAt(i);
            container.setCacheEnabled(false);
        }

        if (mHost.mScrollListener != null)
            mHost.mScrollListener.onStop(mHost, mHost.mCurrentTabTag, lastTab);
        CarouselUtil.CCLog.d("-ext onScrollEnd");
        // Give focus back to the selected tab if the gallery had it before scrolling
        if(mHasFocusBeforeScrolling && selView != null && !selView.hasFocus()) {
            selView.requestFocus(FOCUS_FORWARD);
        }
        // Settings deferred while the gallery was busy run now.
        mHost.getCarousel().executeQueuedActions();
    }

    /**
     * With logging true, this only re-enables garbage collection through CarouselUtil.
     */
    private void releaseCpuFreqLocker(boolean logging) {
        if(logging)
            CarouselUtil.disableGc(false);
    }

    /**
     * With logging true, this only disables garbage collection through CarouselUtil.
     */
    private void acquireCpuFreqLocker(boolean logging, int timeout) {
        if(logging)
            CarouselUtil.disableGc(true);
    }


    /**
     * Issues a real layout request. If the base class is blocking layout requests, it instead runs
     * onLayout directly with the current bounds on the next animation frame.
     */
    private void forceRequestLayout() {
        if(isBlockLayoutRequests()) {
            Log.d("CarouselFragment", "block layout");
            CarouselUtil.CCLog.w("Gallery.requestLayout, isBlockLayoutRequests");
            this.postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    Log.d("CarouselFragment", "do layout" + "(" + mLeft + ", " + mTop + ", " + mRight + ", " + mBottom + ")");
                    CarouselUtil.CCLog.w("Gallery.requestLayout, do layout directly: (" + mLeft + ", " + mTop + ", " + mRight + ", " + mBottom + ")");
                    onLayout(false, mLeft, mTop, mRight, mBottom);
                }
            });
        } else {
            if(mHost != null && mHost.mLayoutDebug)
                Log.d("CCLayout", "0:fr " + (mScrolling ? "T" : "F") + (needRelayout ? "T" : "F"));
            CarouselUtil.CCLog.w("Gallery.requestLayout, mScrolling = " + mScrolling + ", needRelayout = " + needRelayout);
            super.requestLayout();
        }
    }

    /**
     * Only marks that a relayout is needed, so the next layout request or pass goes through even
     * if a scroll is running.
     */
    protected void onConfigurationChanged(Configuration newConfig) {
        needRelayout = true;
    }

    /**
     * Forces a layout request through even during a scroll by setting needRelayout first.
     */
    public void requestLayoutOnAnimation() {
        if(mHost != null && mHost.mLayoutDebug)
            Log.d("CCLayout", "0:ra " + (mScrolling ? "T" : "F"));
        CarouselUtil.CCLog.w("Gallery.requestLayoutOnAnimation, mScrolling = " + mScrolling);
        needRelayout = true;
        forceRequestLayout();
    }

    @Override
    public void requestLayout() {
        // During a scroll, a plain request is only recorded and then replayed in onScrollEnd. This
        // keeps the base layout from repositioning children under the finger.
        if (mScrolling && !needRelayout) {
            if(mHost != null && mHost.mLayoutDebug)
                Log.d("CCLayout", "0:r " + (postRequestLayout ? "T" : "F"));
            CarouselUtil.CCLog.e("Gallery.requestLayout, BLOCKED!!!, postRequestLayout = " + postRequestLayout);
            postRequestLayout = true;
        } else {
            forceRequestLayout();
        }
    }

    /**
     * Defers layout while scrolling or while there are no items. The real pass is wrapped so that
     * hasFocus reads false inside it and checkChildFocus fixes focus afterwards, and needRelayout
     * is cleared only after a pass that actually ran.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if((mScrolling && !needRelayout) || (getAdapter() == null || getAdapter().getCount() == 0)) {
            if(mHost != null && mHost.mLayoutDebug)
                Log.d("CCLayout", "0:ol " + (mScrolling ? "T" : "F") + (needRelayout ? "T" : "F"));
            CarouselUtil.CCLog.e("Gallery.onLayout, BLOCKED!!!, mScrolling = " + mScrolling + ", needRelayout = " + needRelayout);
            postOnLayout = true;
            return;
        }
        if(mHost != null && mHost.mLayoutDebug)
            Log.d("CCLayout", "0:ol " + (changed ? "T" : "F") + "," + l + "," + t + "," + r + "," + b);
        CarouselUtil.CCLog.d("+ent Gallery.onLayout, mScrolling = " + mScrolling + ", needRelayout = " + needRelayout
                + ", l = " + l + ", t = " + t + ", r = " + r + ", b = " + b);
        isOnLayout = true;
        dontCheckChildFocus();
        super.onLayout(changed, l, t, r, b);
        checkChildFocus();
        isOnLayout = false;
        needRelayout = false;
        CarouselUtil.CCLog.d("-ext Gallery.onLayout");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CarouselUtil.CCLog.d("+ent Gallery.onMeasure, current w = " + getMeasuredWidth() + ", h = " + getMeasuredHeight());
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        CarouselUtil.CCLog.d("-ext Gallery.onMeasure, new w = " + getMeasuredWidth() + ", h = " + getMeasuredHeight());
    }

    /**
     * Opens the focus-suppression window that checkChildFocus closes.
     */
    void dontCheckChildFocus() {
        dontCheckFocus = true;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // A page that asked for layout while parked in the hook asks again once it is attached
        // here, so the request reaches this gallery.
        if(child instanceof CarouselTabContainer && ((CarouselTabContainer)child).mRequestedLayoutInHook) {
            child.requestLayout();
        }
    }

    /**
     * Every post goes to the next animation frame and always reports success. Code that needs the
     * normal message queue calls super.post, as removeDetachedView does.
     */
    @Override
    public boolean post(Runnable action) {
        this.postOnAnimation(action);
        return true;
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        // A Boolean tag of true marks a page that was added before, so it is reattached without
        // the full add path. Any other page is taken out of the hook, tagged true and added
        // normally. Every child must carry a Boolean tag, because a null tag would fail on
        // unboxing.
        if(!DONT_ADDVIEW && (Boolean)child.getTag()) {
            attachViewToParent(child, index, params);
            return true;
        } else {
            mHost.mTabHook.removeViewInLayout(child);
            child.setTag(true);
            return super.addViewInLayout(child, index, params, preventRequestLayout);
        }
    }

    /**
     * Fades by distance from the current scroll: full opacity within half a width, none beyond one
     * width, and linear in between. For example, a ratio of 0.75 gives 2 - 1.5 = 0.5.
     */
    private float getAlpha(int scrollX) {
        float alpha = 0;
        float ratio = Math.abs((float) (scrollX - getScrollX())) / getWidth();
        if (ratio <= 0.5f) {
            alpha = 1.0f;

        } else if (ratio >= 1.0f) {
            alpha = 0.0f;

        } else {
            alpha = 2.0f - 2.0f * ratio;
        }
        return alpha;
    }

    /**
     * Progress of a 200 ms animation as a value from 0 to 1; for example, 50 ms elapsed with no
     * offset gives 0.25. A negative elapsed time is treated as 0.
     */
    private float getAnimationTime() {
        long elapsedTime = (System.currentTimeMillis() - animationStartTime) + animationStartTimeOffset;
        long duration = (long) ANI_DUS;
        float t = elapsedTime < duration ? Math.max((float) elapsedTime, 0) / (float) duration : 1;
        return t;
    }

    /**
     * Before the children are drawn, this counts frames for the fps readout, positions the
     * children with gap-based translations, paints a gradient strip between two visible pages and
     * fills any uncovered edge with the edge page's background color. The gesture overlay is drawn
     * afterwards.
     */
    @Override
    public void draw(Canvas canvas) {
        frameCountCurrentTime = System.currentTimeMillis();
        // More than 300 ms since the last frame is treated as a break between frame runs, so the
        // counter is folded into fps and restarted.
        if (frameCountCurrentTime - frameCountStartTime > 300) {
            computeAndResetFPS(3000);
        } else {
            frameCount += 1;
        }
        // Builds the fade shader once, on the first draw. It is a shadow-to-background-to-shadow
        // gradient in the skin colors.
        if (gap < 0) {
            gap = 0;
            int shadow = CarouselUtil.Skin.getExpandedShadowColor(mContext, null);
            int white = CarouselUtil.Skin.getExpandedBackgroundColor(mContext, null);
            fade = new LinearGradient(0, 0, gap, 0,
                    new int[] { shadow, white, white, shadow },
                    new float[] { 0, 0.2f, 0.8f, 1 }, Shader.TileMode.REPEAT);
        }
        // With three or more children, the first three get fixed translations of -gap, 0 and gap.
        if (getChildCount() > 2) {
            getChildAt(0).setTranslationX(-gap);
            getChildAt(1).setTranslationX(0);
            getChildAt(2).setTranslationX(gap);
        } else if (getChildCount() > 1) {
            // With two children, the shift grows with how far the first page's untranslated left
            // edge has moved, as a fraction of the width. For example, -360 in a width of 720
            // gives -gap/2, and the second page sits one gap further right.
            offset = 1.0f * gap * (getChildAt(0).getLeft() - getChildAt(0).getTranslationX()) / getWidth();
            leftTranslate = offset;
            rightTranslate = offset + gap;
            getChildAt(0).setTranslationX(leftTranslate);
            getChildAt(1).setTranslationX(rightTranslate);

            // The gradient is anchored at the first page's visible right edge so the strip between
            // the two pages shades from their borders.
            matrix.setTranslate(getChildAt(0).getRight() + leftTranslate, 0);
            fade.setLocalMatrix(matrix);
            mPaint.setShader(fade);
            canvas.drawRect(getChildAt(0).getRight() + leftTranslate, 0, getChildAt(1).getLeft() + rightTranslate, getHeight(), mPaint);
            mPaint.setShader(null);
        } else if (getChildCount() == 1) {
            getChildAt(0).setTranslationX(0);
        }
        // When the first page's visible left edge is inside the view, the uncovered area to its
        // left is filled with that page's ColorDrawable color, or transparent for other
        // backgrounds. The fill happens only when the half-gap band also fits, and then the band
        // gets the gradient.
        if (getChildCount() > 0) {
            borderChild = getChildAt(0);
            borderRight = borderChild.getLeft() + borderChild.getTranslationX();
            borderLeft = borderRight - (gap >> 1);
            if (borderRight > 0) {
                if (borderLeft > 0) {
                    if (borderChild.getBackground() instanceof ColorDrawable) {
                        ColorDrawable cd = (ColorDrawable) borderChild.getBackground();
                        mPaint.setColor(cd.getColor());
                    } else {
                        mPaint.setColor(0x00000000);
                    }
                    canvas.drawRect(0, 0, borderRight, getHeight(), mPaint);
                }
                matrix.setTranslate(borderRight - gap, 0);
                fade.setLocalMatrix(matrix);
                mPaint.setShader(fade);
                canvas.drawRect(borderLeft, 0, borderRight, getHeight(), mPaint);
                mPaint.setShader(null);
            }
            // The same for the right side, using the last page's visible right edge.
            borderChild = getChildAt(getChildCount() - 1);
            borderLeft = borderChild.getRight() + borderChild.getTranslationX();
            borderRight = borderLeft + (gap >> 1);
            if (borderLeft < getWidth()) {
                if (borderRight < getWidth()) {
                    if (borderChild.getBackground() instanceof ColorDrawable) {
                        ColorDrawable cd = (ColorDrawable) borderChild.getBackground();
                        mPaint.setColor(cd.getColor());
                    } else {
                        mPaint.setColor(0x00000000);
                    }
                    canvas.drawRect(borderLeft, 0, getWidth(), getHeight(), mPaint);
                }
                matrix.setTranslate(borderLeft + gap, 0);
                fade.setLocalMatrix(matrix);
                mPaint.setShader(fade);
                canvas.drawRect(borderLeft, 0, borderRight, getHeight(), mPaint);
                mPaint.setShader(null);
            }
        }
        super.draw(canvas);
        // Gesture debug overlay: the intercept slop box, touch points, gesture vectors, fling
        // speeds, debug messages and a state panel.
        if (ENABLE_GESTURE_DEBUG) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(1);
            if (mInterceptTouchPoint.size() > 0) {
                mPaint.setColor(Color.MAGENTA);
                Point p = mInterceptTouchPoint.get(0);
                canvas.drawRect(p.x - getLeft() - mTouchSlop, p.y - getTop() - config.getScaledTouchSlop(), p.x - getLeft() + mTouchSlop, p.y - getTop() + config.getScaledTouchSlop(), mPaint);
            }
            for (Point p : mInterceptTouchPoint) {
                mPaint.setColor(p.color);
                canvas.drawRect(p.x - getLeft() - 7, p.y - getTop() - 7, p.x - getLeft() + 7, p.y - getTop() + 7, mPaint);
            }
            mPaint.setStrokeWidth(5);
            for (Point p : mTouchPoint) {
                mPaint.setColor(p.color);
                canvas.drawPoint(p.x - getLeft(), p.y - getTop(), mPaint);
            }
            mPaint.setStrokeWidth(3);
            for (Point p : mGesturePoint) {
                mPaint.setColor(p.color);
                canvas.drawPoint(p.x - getLeft(), p.y - getTop(), mPaint);
            }
            mPaint.setStrokeWidth(1);
            for (Line l : mGestureLine) {
                mPaint.setColor(l.color);
                canvas.drawLine(l.x1 - getLeft(), l.y1 - getTop(), l.x2 - getLeft(), l.y2 - getTop(), mPaint);
            }
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.RED);
            mPaint.setTextSize(20);
            canvas.drawText("vx: " + mFlingVelocityX, 20, 30, mPaint);
            canvas.drawText("vy: " + mFlingVelocityY, 20, 50, mPaint);

            int y = 100;
            for (String s : mDebugMessage) {
                canvas.drawText(s, 20, y, mPaint);
                y += 20;
            }

            mPaint.setColor(Color.WHITE);
            canvas.drawRect(200, 80, 340, 180, mPaint);
            mPaint.setColor(Color.BLACK);
            mPaint.setTextSize(20);
            canvas.drawText("c=" + mCurrentTabIndex + ", a=" + childScaleState, 200, 100, mPaint);
            canvas.drawText("d=" + (mTouchDown ? 1 : 0) + ", s=" + (mScrolling ? 1 : 0), 200, 120, mPaint);
            canvas.drawText("sc=" + childScale, 200, 160, mPaint);
            if(isBusy)
                canvas.drawText("<< BUSY >>", 200, 140, mPaint);
            canvas.drawText("fps=" + fps, 200, 180, mPaint);
        }
    }

    private float fps = 0;
    private int frameCount = 0;
    private int frameCountPre = 0;
    private long frameCountStartTime = 0;
    private long frameCountStartTimePre = 0;
    private long frameCountCurrentTime = 0;
    private Matrix matrix = new Matrix();

    /**
     * Updates fps from two consecutive counting windows. The first call, or a window longer than
     * timeRange, gives -1 and restarts. If only the earlier window is too old, the current window
     * alone is used. Otherwise both are merged; for example, 10 + 20 frames over 500 ms gives 60.
     */
    private void computeAndResetFPS(long timeRange) {
        if (frameCountStartTimePre == 0 || frameCountCurrentTime - frameCountStartTime > timeRange) {
            fps = -1;
            frameCountStartTimePre = frameCountCurrentTime;
            frameCountPre = 0;
        } else if (frameCountCurrentTime - frameCountStartTimePre > timeRange) {
            fps = 1000.0f * frameCount / (frameCountCurrentTime - frameCountStartTime);
            frameCountStartTimePre = frameCountStartTime;
            frameCountPre = 0;
        } else {
            fps = 1000.0f * (frameCount + frameCountPre) / (frameCountCurrentTime - frameCountStartTimePre);
            frameCountStartTimePre = frameCountStartTime;
            frameCountPre = frameCount;
        }
        // The next window starts now, and the current frame counts as its first.
        frameCountStartTime = frameCountCurrentTime;
        frameCount = 1;
    }

    /**
     * Debug vector drawn from an event's point by a velocity or a scroll delta.
     */
    private class Line {
        private float x1, y1, x2, y2;
        private int color;

        Line(MotionEvent ev, float vx, float vy, int color) {
            x1 = ev.getX();
            y1 = ev.getY();
            x2 = vx + x1;
            y2 = vy + y1;
            this.color = color;
        }
    }

    /**
     * Debug marker at an event's point, drawn in the given color.
     */
    private class Point {
        private float x, y;
        private int color;

        Point(MotionEvent ev, int color) {
            x = ev.getX();
            y = ev.getY();
            this.color = color;
        }
    }

    /**
     * These lists exist only when gesture debugging is enabled and are null otherwise, so every
     * use is guarded by ENABLE_GESTURE_DEBUG.
     */
    private ArrayList<Point> mInterceptTouchPoint = (ENABLE_GESTURE_DEBUG) ? new ArrayList<Point>() : null;
    private ArrayList<Point> mTouchPoint = (ENABLE_GESTURE_DEBUG) ? new ArrayList<Point>() : null;
    private ArrayList<Point> mGesturePoint = (ENABLE_GESTURE_DEBUG) ? new ArrayList<Point>() : null;
    private ArrayList<Line> mGestureLine = (ENABLE_GESTURE_DEBUG) ? new ArrayList<Line>() : null;
    private ArrayList<String> mDebugMessage = (ENABLE_GESTURE_DEBUG) ? new ArrayList<String>() : null;

    private Paint mPaint = new Paint();
    private int mFlingVelocityX;
    private int mFlingVelocityY;

    /**
     * Never intercepts DOWN; it only records the start point and pointer. On MOVE it takes over
     * when the horizontal travel is at least the vertical travel and at least the paging slop. For
     * example, with a slop of 16, dx 20 and dy 5 intercept, while dx 20 and dy 25 do not.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (ENABLE_GESTURE_DEBUG) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInterceptTouchPoint.clear();
                mTouchPoint.clear();
                mGesturePoint.clear();
                mGestureLine.clear();
                mInterceptTouchPoint.add(new Point(event, Color.CYAN));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mInterceptTouchPoint.add(new Point(event, Color.CYAN));
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                mInterceptTouchPoint.add(new Point(event, Color.RED));
            }
            invalidate();
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mIgnore = false;
            mActivePointerId = event.getPointerId(0);
            mInitialX = event.getX();
            mInitialY = event.getY();
            // Kept to replay the DOWN event once the drag is accepted.
            mCurrentDownEvent = MotionEvent.obtain(event);
            return false;
        case MotionEvent.ACTION_MOVE:
            final int pointerIndex = event.findPointerIndex(mActivePointerId);
            // If the tracked pointer is missing from this event, the gesture is not intercepted.
            if (pointerIndex == -1) {
                Log.d("CarouselContentGallery", "pointerIndex = -1 !!!!!");
                return false;
            }
            final float dx = Math.abs(event.getX(pointerIndex) - mInitialX);
            final float dy = Math.abs(event.getY(pointerIndex) - mInitialY);
            mIgnore = dx < dy || dx < mTouchSlop;
            if (!mIgnore) {
                mAcceptTouchEvent = true;
                // Replays the stored DOWN and then the current MOVE, so the base gesture handling
                // starts from the real touch origin.
                this.onTouchEvent(mCurrentDownEvent);
                // To initialize mScroller correctly. (it's weird but
                // necessary.)
                this.onTouchEvent(event);
                if (ENABLE_GESTURE_DEBUG)
                    mInterceptTouchPoint.add(new Point(event, Color.MAGENTA));
            } else {
                if (ENABLE_GESTURE_DEBUG)
                    mInterceptTouchPoint.add(new Point(event, Color.DKGRAY));
            }
            return !mIgnore;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mActivePointerId = -1;
            break;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Returning false from onKeyDown and onKeyUp bypasses the base gallery's own key paging; arrow
     * keys page through viewGroupDispatchKeyEvent instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * DOWN falls through to the MOVE case and CANCEL falls through to the UP case. An ending
     * gesture clears acceptance, resets the scale state and then lifts the touch flag, which can
     * close the session.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mAcceptTouchEvent)
            return false;
        if (ENABLE_GESTURE_DEBUG) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchPoint.add(new Point(event, Color.RED));
                break;
            default:
                mTouchPoint.add(new Point(event, Color.BLUE));
            }
            invalidate();
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            bouncingFeedbackPlayed = false;
            reabaseDistanceX = true;
        case MotionEvent.ACTION_MOVE:
            setIsTouchDown(true);
            break;
        case MotionEvent.ACTION_CANCEL:
            releaseCpuFreqLocker(true);
        case MotionEvent.ACTION_UP:
            mAcceptTouchEvent = false;
            startAnimation(STATE_END);
            invalidate();
            setIsTouchDown(false);
            break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * With debugging on, this marks the start point and clears the shown fling speeds before the
     * base class handles the down.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        if (ENABLE_GESTURE_DEBUG) {
            mGesturePoint.add(new Point(e, Color.RED));
            mFlingVelocityX = 0;
            mFlingVelocityY = 0;
        }
        return super.onDown(e);
    }

    /**
     * Changes page only for flings that are mainly horizontal, faster than the platform minimum
     * and in the same direction the finger travelled. It always returns true, so the base fling
     * does not run.
     */
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
        if (ENABLE_GESTURE_DEBUG) {
            mGesturePoint.add(new Point(e2, Color.RED));
            mGestureLine.add(new Line(e2, velocityX, velocityY, Math.abs(velocityX) > Math.abs(velocityY) ? Color.GREEN : Color.YELLOW));
            mFlingVelocityX = (int) velocityX;
            mFlingVelocityY = (int) velocityY;
        }
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            if (velocityX < -mMinVelocity && e2.getX() < e1.getX()) {
                if (moveToNext(velocityX))
                    CarouselUtil.Log.v("onFling - to next: " + mCurrentTabIndex);
            } else if (velocityX > mMinVelocity && e2.getX() > e1.getX()) {
                if (moveToPrevious(velocityX))
                    CarouselUtil.Log.v("onFling - to previous: " + mCurrentTabIndex);
            }
        }
        return true;
    }

    /**
     * Between the bounds, this moves the pages by the finger delta. At a bound, pulling outward
     * offsets the children directly, up to a quarter width past it; for example, width 720 allows
     * 180 px. Beyond that the delta is consumed without moving anything.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        int scrollX = getCurrentPosition();
        int leftLimit = getScrollLeftBound();
        int rightLimit = getScrollRightBound();

        if (ENABLE_GESTURE_DEBUG) {
            int color = (scrollX > leftLimit || distanceX >= 0) && (scrollX < rightLimit || distanceX <= 0) ? Color.GREEN : Color.YELLOW;
            mGesturePoint.add(new Point(e2, color));
            mGestureLine.add(new Line(e2, distanceX, distanceY, color));
        }

        if ((scrollX <= leftLimit && distanceX < 0) || (scrollX >= rightLimit && distanceX > 0)) {
            if (!ENABLE_OVERSCROLL_BOUNCING)
                return false;
            int leftLimit2 = leftLimit - (getWidth() >> 2);
            int rightLimit2 = rightLimit + (getWidth() >> 2);
            if ((scrollX > leftLimit2 && distanceX < 0) || (scrollX < rightLimit2 && distanceX > 0)) {
                if (distanceX < 0) {// Left over scroll
                    // Clamps the delta so the rubber band stops exactly at the extended limit.
                    distanceX = Math.max(distanceX, leftLimit2 - scrollX);
                } else if (distanceX > 0) {
                    distanceX = Math.min(distanceX, rightLimit2 - scrollX);
                }
                for (int i = getChildCount() - 1; i >= 0; i--) {
                    getChildAt(i).offsetLeftAndRight((int) -distanceX);
                }
                // Reports the new child positions to the state listener through the normal
                // scroll-change path.
                onScrollChanged(0, 0, 0, 0);
                invalidate();
            } else {
                if (!bouncingFeedbackPlayed) {
                    bouncingFeedbackPlayed = true;
                }
            }

            return true;
        }
        bouncingFeedbackPlayed = false;
        /* re-base distanceX because we ignore a little scrolling that occurs in the very first drag */
        if (reabaseDistanceX) {
            reabaseDistanceX = false;
            if (distanceX < 0) {
                distanceX += mTouchSlop;
            } else if (distanceX > 0) {
                distanceX -= mTouchSlop;
            }
        }
        // Only a drag longer than the slop and held past the tap timeout enters STATE_START.
        if (Math.abs(e1.getX() - e2.getX()) > mTouchSlop && e2.getEventTime() - e1.getDownTime() > ViewConfiguration.getTapTimeout()) {
            startAnimation(STATE_START);
        }
        if (!mScrolling)
            setIsScrolling(true);
        // Any running snap is stopped so the finger takes over, and hasFocus reads false while
        // children move.
        mScroller.forceFinished(true);
        dontCheckChildFocus();
        isOnScroll = true;
        invokeTrackMotionScroll((int) -distanceX);
        isOnScroll = false;
        return true;
    }

    /**
     * Steps to the next page unless this is already the last, and snaps either way. The return
     * value says whether the index changed, and the velocity sets the snap duration.
     */
    public boolean moveToNext(float velocity) {
        boolean ret = false;
        if (mCurrentTabIndex < getAdapter().getCount() - 1) {
            if(ENABLE_GESTURE_DEBUG)
                mDebugMessage.add("  " + mCurrentTabIndex + " > " + (mCurrentTabIndex + 1));
            mCurrentTabIndex = mCurrentTabIndex + 1;
            ret = true;
        }
        smoothScrollTo(mCurrentTabIndex, velocity);
        return ret;
    }

    /**
     * Mirror of moveToNext toward the first page.
     */
    public boolean moveToPrevious(float velocity) {
        boolean ret = false;
        if (mCurrentTabIndex > 0) {
            if(ENABLE_GESTURE_DEBUG)
                mDebugMessage.add("  " + mCurrentTabIndex + " > " + (mCurrentTabIndex - 1));
            mCurrentTabIndex = mCurrentTabIndex - 1;
            ret = true;
        }
        smoothScrollTo(mCurrentTabIndex, velocity);
        return ret;
    }

    /**
     * For jumps longer than one page, this first selects the neighbour of the target on the near
     * side and nudges it by 2 px, so only one page of travel remains. For example, from 5 to 1 it
     * selects 2. After 100 ms the host's tab content is asked to switch to the target.
     */
    public void jumpToTab(final int index) {
        if (mCurrentTabIndex != index) {
            // Interrupt the slide operation.
            mScroller.abortAnimation();

            setIsScrolling(true);
            if ((mCurrentTabIndex - index) > 1) {
                setSelection(index + 1, false);
                dontCheckChildFocus();
                isOnScroll = true;
                invokeTrackMotionScroll(2);
                isOnScroll = false;
            } else if ((mCurrentTabIndex - index) < -1) {
                setSelection(index - 1, false);
                dontCheckChildFocus();
                isOnScroll = true;
                invokeTrackMotionScroll(-2);
                isOnScroll = false;
            }
            this.postDelayed(new Runnable() {
                public void run() {
                    mHost.mTabContent.setCurrentTab(index, true);
                }
            }, 100);
        }
    }

    /**
     * Indices past the item count are ignored. The same index while idle just reselects it to
     * realign. Otherwise, non-host callers jump at once and notify the state listener, and host
     * callers get an animated snap. The index is recorded in every case that is not ignored.
     */
    void setCurrentTab(int index, boolean isHost) {
        if (ENABLE_GESTURE_DEBUG)
            mDebugMessage.add("  " + mCurrentTabIndex + " --> " + index);
        CarouselUtil.Log.i("setCurrentTab, idx = " + index + ", curr = " + mCurrentTabIndex + ", isHost = " + isHost);
        if (index >= getAdapter().getCount()) {
            CarouselUtil.Log.w("BLOCK setCurrentTab! item count = " + getAdapter().getCount());
            return;
        }
        if (mCurrentTabIndex == index && !mScrolling) {
            setSelection(mCurrentTabIndex, false);
        } else {
            if (!isHost) {
                setSelection(index, false);
                if (mHost.getOnStateChangedListener() != null)
                    mHost.getOnStateChangedListener().setCurrent(index);
            } else {
                smoothScrollTo(index, 0);
            }
        }
        mCurrentTabIndex = index;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        releaseCpuFreqLocker(true);
    }

    void setup(CarouselHost host) {
        mHost = host;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * Scroll offset derived from the first visible child; for example, first position 2, width 720
     * and left -100 give 1540. It is 0 with no items or children.
     */
    private int getCurrentPosition() {
        if (getAdapter().getCount() == 0 || getChildCount() == 0)
            return 0;
        return getFirstVisiblePosition() * getWidth() - getChildAt(0).getLeft();
    }

    /**
     * Does nothing when the target page is already on screen at left 0. Otherwise it opens a
     * session and computes the signed pixel distance to the target. Off-screen targets are
     * measured from the edge child; for example, from first position 3 to index 1 with left -200
     * and width 720 it travels 1640 px.
     */
    void smoothScrollTo(int index, float velocity) {
        int leftPosition = getFirstVisiblePosition();
        int rightPosition = getFirstVisiblePosition() + getChildCount() - 1;
        float distance;
        // Short-circuiting ensures getChildAt is reached only when the index is within the visible
        // range.
        if (index < leftPosition || index > rightPosition || getChildAt(index - getFirstVisiblePosition()).getLeft() != 0) {
            mScroller.forceFinished(true);
            setSuppressSelectionChanged(true);
            if (!mScrolling)
                setIsScrolling(true);
            dontCheckChildFocus();
            if (index < leftPosition) {
                View leftChild = getChildAt(0);
                distance = getWidth() * (leftPosition - index) - leftChild.getLeft();
                computeAnimationDuration(velocity, 1f * distance / getWidth());
                invokeStartUsingDistance((leftPosition - index) * getWidth() - leftChild.getLeft());
            } else if (index > rightPosition) {
                View rightChild = getChildAt(getChildCount() - 1);
                distance = getWidth() * (rightPosition - index) - rightChild.getLeft();
                computeAnimationDuration(velocity, 1f * distance / getWidth());
                invokeStartUsingDistance((rightPosition - index) * getWidth() - rightChild.getLeft());
            } else {
                View middleChild = getChildAt(index - getFirstVisiblePosition());
                distance = middleChild.getLeft();
                computeAnimationDuration(velocity, 1f * distance / getWidth());
                invokeStartUsingDistance(-(middleChild.getLeft()));
            }
        }
    }

    /**
     * Speed and distance are taken as absolute values. The distance ratio is clamped to 0.7–1.5
     * pages. A speed of 0, used for keys and host calls, gives 600 ms times the ratio. Otherwise
     * the time falls from 650 to 450 ms between 3000 and 8000 px/s; for example, 5500 px/s over
     * one page gives 550 ms.
     */
    private void computeAnimationDuration(float velocity, float ratio) {
        if (velocity < 0) {
            velocity = -velocity;
        }
        if (ratio < 0) {
            ratio = -ratio;
        }
        float baseRatio;
        if (ratio < 0.7f) {
            baseRatio = 0.7f;
        } else if (ratio > 1.5f) {
            baseRatio = 1.5f;
        } else {
            baseRatio = ratio;
        }

        float consumedDur;
        if (velocity == 0) {
            consumedDur = norAniDur * baseRatio;
        } else if (velocity < minVel) {
            consumedDur = maxAniDur * baseRatio;
        } else if (velocity > maxVel) {
            consumedDur = minAniDur * baseRatio;
        } else {
            float proportion = (velocity - minVel) / (maxVel - minVel);
            consumedDur = (maxAniDur - (maxAniDur - minAniDur) * proportion) * baseRatio;
        }
        setAnimationDuration((int) consumedDur);
    }

    public void setSpacing(int spacing) {
        return;
    }

    /**
     * Records the index before the base selection and wraps it so that hasFocus reads false during
     * the move and focus is fixed afterwards.
     */
    @Override
    public void setSelection(int position, boolean animate) {
        if(ENABLE_GESTURE_DEBUG)
            mDebugMessage.add("  sel: " + position + ", ani: " + animate);
        mCurrentTabIndex = position;
        dontCheckChildFocus();
        super.setSelection(position, animate);
        checkChildFocus();
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        dontCheckChildFocus();
        super.setAdapter(adapter);
        checkChildFocus();
    }

    /**
     * Each scroll change passes the current offset to the state listener, and its return value
     * decides whether the session continues. With no listener, any change counts as scrolling.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        View childView = getChildAt(0);
        if (childView != null) {
            if (mHost.getOnStateChangedListener() == null) {
                setIsScrolling(true);
            } else
                setIsScrolling(mHost.getOnStateChangedListener().scrollTo(getFirstVisiblePosition() * getWidth() - childView.getLeft()));
        }
    }

    /**
     * Acts only on a real change. Starting always opens a session. Stopping closes it only if the
     * finger is up and no scale state is pending; otherwise setIsTouchDown, startAnimation or
     * mScaler closes it later.
     */
    private void setIsScrolling(boolean scrolling) {
        if(mScrolling != scrolling) {
            mScrolling = scrolling;

            if(mScrolling) {
                onScrollStart();
            } else {
                // Don't let the tab animate if the finger is still touching.
                if (!mTouchDown && childScaleState == STATE_NO)
                    onScrollEnd();
            }
        }
    }

    /**
     * Lifting the finger closes the session only when scrolling has also stopped and no scale
     * state is pending.
     */
    private void setIsTouchDown(boolean touchDown) {
        if(mTouchDown != touchDown) {
            mTouchDown = touchDown;
            // Don't let the tab animate if the scroller may still work.
            if(! mTouchDown && !mScrolling && childScaleState == STATE_NO ) {
                onScrollEnd();
            }
        }
    }

    /**
     * STATE_END is never stored: it clears the state and may close the session at once. Other
     * states are stored for mScaler.
     */
    private void startAnimation(int state) {
        if (state == STATE_END) {
            // The scale animation is finished at once when the touch ends
            childScaleState = STATE_NO;
            if (!mTouchDown && !mScrolling)
                onScrollEnd();
            return;
        }
        childScaleState = state;
    }

    /**
     * Turns off drawing caches on attached pages and on those parked in the host's tab hook.
     */
    void doPause() {
        for (int i = 0; i < getChildCount(); ++i) {
            CarouselTabContainer container = (CarouselTabContainer)getChildAt(i);
            container.setCacheEnabled(false);
        }
        for (int i = 0; i < mHost.mTabHook.getChildCount(); ++i) {
            CarouselTabContainer container = (CarouselTabContainer)mHost.mTabHook.getChildAt(i);
            container.setCacheEnabled(false);
        }
    }

    int getCurrentTabIndex() {
        return mCurrentTabIndex;
    }

    @Override
    public boolean hasFocus() {
        // Reports no focus inside suppression windows unless the move came from a key, so base
        // code running there does not act on focus.
        if (dontCheckFocus && !mMoveByKey) {
            return false;
        }
        return super.hasFocus();
    }

    public boolean isBusy() {
        return isBusy;
    }

    @Override
    protected void removeDetachedView(View child, boolean animate) {
        // Handles only children that have already lost their parent. Each one is parked in the
        // host's tab hook without a layout request. During layout, a real requestLayout is queued
        // on the normal message queue.
        if (child.getParent() == null) {
            super.removeDetachedView(child, animate);
            mHost.mTabHook.addViewInLayout(child, -1, child.getLayoutParams(), true);
            if (isOnLayout) {
                super.post(new Runnable() {
                    @Override
                    public void run() {
                        requestLayout();
                    }
                });
            }
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // A scrolled event carries the selected page's description only once that page is aligned
        // at the left edge.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED && getSelectedView() != null
                && getSelectedView().getLeft() == 0) {
            event.getText().add(getSelectedView().getContentDescription());
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        releaseCpuFreqLocker(true);
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Re-enables garbage collection and resets the event-time marker before detaching.
        releaseCpuFreqLocker(true);
        mLastEventTime = -500;
        super.onDetachedFromWindow();
    }

    /**
     * Follows the platform View key dispatch at nesting level 0. Because onKeyDown and onKeyUp
     * here return false, down and up events fall through to the paging branch of the caller.
     */
    public boolean viewDispatchKeyEvent(KeyEvent event) {
        if (mInputEventConsistencyVerifier != null) {
            mInputEventConsistencyVerifier.onKeyEvent(event, 0);
        }
        if (event.dispatch(this, getKeyDispatcherState(), this)) {
            return true;
        }
        if (mInputEventConsistencyVerifier != null) {
            mInputEventConsistencyVerifier.onUnhandledEvent(event, 0);
        }
        return false;
    }

    /**
     * Follows the ViewGroup dispatch at level 1. When focused, arrow keys page left or right, with
     * mMoveByKey set so that hasFocus stays truthful during the key scroll. At the first or last
     * page moveTo returns false and the key is reported unhandled, so focus can leave the gallery.
     */
    public boolean viewGroupDispatchKeyEvent(KeyEvent event) {
        if (mInputEventConsistencyVerifier != null) {
            mInputEventConsistencyVerifier.onKeyEvent(event, 1);
        }
        if (hasFocus()) {
            if (viewDispatchKeyEvent(event)) {
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    mMoveByKey = true;
                    if (moveToPrevious(0))
                        return true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    mMoveByKey = true;
                    if (moveToNext(0))
                        return true;
                    break;
                }
            }
        }
        if (mInputEventConsistencyVerifier != null) {
            mInputEventConsistencyVerifier.onUnhandledEvent(event, 1);
        }
        return false;
    }
}
