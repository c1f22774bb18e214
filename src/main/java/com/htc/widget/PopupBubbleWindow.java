/*
 * Shows a bubble-shaped popup window next to an anchor view, with a triangle pointer aimed at the
 * anchor. showAsDropDown measures the content and wraps it in a PopupBubbleViewContainer when a
 * background is set. It then computes separate window parameters for the bubble body and for the
 * triangle, positions both against the anchor and the screen, and merges them in
 * fixDrawingPosition into the one window added to the WindowManager. The body and triangle
 * parameters stay in the dropdownLayout and triangleLayout fields, which the scroll listener and
 * the update overloads reposition and merge again, so those paths expect a drop-down to have been
 * shown first. showAtLocation places only the body at a fixed gravity and offset, with no anchor
 * tracking, and width limits come from initLimit, cached until the screen width changes.
 */
package com.htc.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.htc.internal.R;

import java.lang.ref.WeakReference;

public class PopupBubbleWindow {
    /**
     * Starts as the resource status bar height and is overwritten with the top of the anchor
     * window's visible display frame each time a drop-down is positioned; it serves as the upper
     * limit when the bubble is clamped to the screen.
     */
    private int                    status_bar_height         = 0;

    private static final String    TAG                       = "PopupBubbleWindow";

    /**
     * Mode for {@link #setInputMethodMode(int)}: the requirements for the
     * input method should be based on the focusability of the popup. That is if
     * it is focusable than it needs to work with the input method, else it
     * doesn't.
     */
    public static final int        INPUT_METHOD_FROM_FOCUSABLE = 0;

    /**
     * Mode for {@link #setInputMethodMode(int)}: this popup always needs to
     * work with an input method, regardless of whether it is focusable. This
     * means that it will always be displayed so that the user can also operate
     * the input method while it is shown.
     */
    public static final int        INPUT_METHOD_NEEDED       = 1;

    /**
     * Mode for {@link #setInputMethodMode(int)}: this popup never needs to work
     * with an input method, regardless of whether it is focusable. This means
     * that it will always be displayed to use as much space on the screen as
     * needed, regardless of whether this covers the input method.
     */
    public static final int        INPUT_METHOD_NOT_NEEDED   = 2;

    /**
     * EXPAND_DEFAULT lets the positioning code pick EXPAND_UP or EXPAND_DOWN from the free space
     * around the anchor and then writes that choice back into mExpandDirection, so later shows
     * keep it until setExpandDirection resets it.
     */
    public static final int        EXPAND_DEFAULT            = 0;

    public static final int        EXPAND_UP                 = 1;

    public static final int        EXPAND_DOWN               = 2;

    public static final int        EXPAND_LEFT               = 3;

    public static final int        EXPAND_RIGHT              = 4;
    
    /**
     * Scratch rectangle that getMaxAvailableHeight and checkWidthLimit fill with the background
     * padding.
     */
    private Rect                   mTempRect                 = new Rect();

    private Context                mContext;

    private WindowManager          mWindowManager;

    private boolean                mIsShowing;

    /**
     * Set by showAsDropDown and cleared by showAtLocation; the update methods use it to choose
     * between the cached body layout, merged again with the triangle, and the window's own current
     * parameters.
     */
    private boolean                mIsDropdown;

    /**
     * The caller's view; mPopupView is what actually goes to the WindowManager, either a
     * PopupBubbleViewContainer that wraps this view or this view itself when there is no
     * background.
     */
    private View                   mContentView;

    /**
     * Rebuilt by preparePopup on each show and set to null by endDismissAnimation, so the scroll
     * listener and fixDrawingPosition see no container after a dismiss.
     */
    private View                   mPopupView;

    private boolean                mFocusable;

    private boolean                mOutsideTouchable         = false;

    /**
     * Requested window size, copied into new window parameters by createPopupLayout;
     * showAsDropDown replaces it with the measured size plus background padding when the matching
     * layout mode is WRAP_CONTENT.
     */
    private int                    mWidth;

    private int                    mHeight;

    /**
     * Size recorded by preparePopup before positioning; the placement code uses these values, not
     * the parameters' current width and height, to place an upward bubble and to decide when to
     * shrink it.
     */
    private int                    mPopupWidth;

    private int                    mPopupHeight;

    /**
     * Modes from setWindowLayoutMode: WRAP_CONTENT makes showAsDropDown measure the content, and
     * MATCH_PARENT or any negative value is passed to the window as its size instead of mWidth or
     * mHeight.
     */
    private int                    mWidthMode;

    private int                    mHeightMode;

    private Drawable               mBackground;
    
    /**
     * Pointer drawable for the up and down directions; its intrinsic size sets the triangle window
     * size and centres the triangle on the anchor, and the container shows it above the body when
     * expanding down.
     */
    private Drawable               mTriangle;

    /**
     * A value of -1 makes computeAnimationResource choose an animation from the direction and
     * triangle position; any other value is used unchanged.
     */
    private int                    mAnimationStyle           = -1;

    private int                    mExpandDirection;

    private boolean                mAboveTriangle;

    private PopupWindow.OnDismissListener mOnDismissListener;

    private boolean                mIgnoreCheekPress         = false;

    /**
     * Drawable level applied in the constructor to the below and expand-left triangle drawables;
     * levels run from 0 to 10000, so this is the midpoint.
     */
    private static final int       ROTATE_180_LEVEL          = 5000;
    
    /**
     * Triangle images shown by updateEnvironment: the below variant under the body for EXPAND_UP,
     * the right variant to the body's left for EXPAND_RIGHT and the left variant to its right for
     * EXPAND_LEFT.
     */
    private Drawable               mBelowTriangledDrawable;
    
    private Drawable               mExpandRightTriangledDrawable;
    
    private Drawable               mExpandLeftTriangledDrawable;
    
    /**
     * Last size handed to window parameters; the update methods compare against these and write
     * them back when the size changes.
     */
    private int                    mLastWidth;

    private int                    mLastHeight;
    
    /**
     * Window type used for both the body and the triangle parameters; the default panel type
     * attaches the popup to the anchor's window through its token.
     */
    private int                    mWindowLayoutType         = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
    
    private boolean                mClippingEnabled          = true;
    
    private int                    mSoftInputMode            = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
    
    private int                    mInputMethodMode          = INPUT_METHOD_FROM_FOCUSABLE;

    /**
     * Held weakly so the popup does not keep the anchor alive; set by registerForScrollChanged and
     * cleared by unregisterForScrollChanged.
     */
    private WeakReference<View>    mAnchor;
        
    /**
     * Background padding that initLimit reads to shrink the content width limits.
     */
    Rect                           mPopupPadding=new Rect();
        
    private boolean                mTouchable                = true;
    
    /**
     * Reused buffer for the anchor's position in its window, which the positioning code uses for x
     * and y; getMaxAvailableHeight fills it with screen coordinates instead, so every reader
     * refreshes it first.
     */
    private int[]                  mDrawingLocation          = new int[2];
    
    private boolean                mLayoutInScreen;
    
    private int                    mSplitTouchEnabled        = -1;
    
    private boolean                mAllowScrollingAnchorParent = true;
    
    private int[]                  mScreenLocation          = new int[2];
    
    /**
     * Extra space kept above the screen bottom; equals mMarginM2 in the styled constructor and
     * stays 0 in the content-view constructor.
     */
    private int                    mBubblePortraitBottomOffset;
    
    /**
     * Landscape-style spacing for left and right expansion: the horizontal value is the gap
     * between anchor and bubble on phones, and the vertical value is the top and bottom screen
     * margin.
     */
    private int                    mBubbleLandVerticalOffset;
    
    private int                    mBubbleLandHerizontalOffset;

    /**
     * Turns on the clamping block in both positioning routines; setClipToScreenEnabled also turns
     * the window manager's own clipping off at the same time.
     */
    private boolean                mClipToScreen;

    /**
     * Caller offsets saved at registration so onScrollChanged can repeat the same placement.
     */
    private int                    mAnchorXoff;

    private int                    mAnchorYoff;
    
    /**
     * Given each touch first by the container's dispatchTouchEvent; returning true consumes the
     * event before normal dispatch.
     */
    private View.OnTouchListener   mTouchInterceptor;
    
    /**
     * Added to the triangle's x for up and down or to its y for left and right, before the
     * triangle is clamped inside the bubble's edges.
     */
    private int                    mCustomizeTriangleOffset;
    
    /**
     * Horizontal value is the margin kept from the screen's left and right edges; vertical value
     * is the gap between the anchor and the bubble body.
     */
    private int                    mBubbleHerizontalOffset;

    private int                    mBubbleVerticalOffset;
    
    /**
     * Width limits start as WRAP_CONTENT and are replaced by initLimit; the Content variants
     * exclude the background padding, the plain ones include it.
     */
    private int                    mMaxWidth                  = WindowManager.LayoutParams.WRAP_CONTENT;

    private int                    mMinWidth                  = WindowManager.LayoutParams.WRAP_CONTENT;

    private int                    mMaxContentWidth           = WindowManager.LayoutParams.WRAP_CONTENT;

    private int                    mMinContentWidth           = WindowManager.LayoutParams.WRAP_CONTENT;

    private int                    mMinFooterContentWidth     = WindowManager.LayoutParams.WRAP_CONTENT;

    /**
     * When positive, overrides the caller's width in checkContentWidthLimit and checkWidthLimit,
     * still clamped to the limits.
     */
    private int                    mCustomizedContentWidth    = WindowManager.LayoutParams.WRAP_CONTENT;

    /**
     * When true, initLimit bases the minimum widths on the shorter and longer screen sides, so
     * they do not change with rotation.
     */
    private boolean                mUsePortraitLimitOnly      = true;
    
    /**
     * Screen size seen by the last initLimit run; the width doubles as the cache key that makes
     * later calls return early.
     */
    private int                    mScreenWidth;
    
    private int                    mScreenHeight;
    
    private int                    mMarginM2;
    
    private int                    mMarginM3;
    
    /**
     * Minimum distance the triangle keeps from either end of the bubble body; the tablet routine
     * also uses it to widen the zone the body must cover.
     */
    private int                    mTriangleEdgeLimit;
    
    private HtcListView            mListView;
    
    private int                    mHtcFooterBarLandWidth;

    private final int              minWindowHeight            = 100;
    
    /**
     * Chooses between the tablet and phone routines in findDropDownPosition.
     */
    private static boolean         IS_TABLET                  = false;    
    
    /**
     * Delegates with a null content view, so mContext and mWindowManager stay unset until
     * setContentView supplies a view that has a context.
     */
    public PopupBubbleWindow() {
        this(null, 0, 0);
    }

    public PopupBubbleWindow(int widthSpec, int heightSpec) {
        this(null, widthSpec, heightSpec);
    }

    public PopupBubbleWindow(Context context) {
        this(context, null);
    }

    public PopupBubbleWindow(Context context, AttributeSet attrs) {
        // Passes a fixed default style attribute so the styled constructor can resolve the bubble
        // drawables and animation without caller attributes.
        this(context, attrs, 33620105);
    }

    public PopupBubbleWindow(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PopupBubbleWindow(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // Needs a non-null context, since the window manager and styled attributes are read from
        // it at once.
        mContext = context;
        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PopupBubbleWindow, defStyle, defStyleRes);

        // indices into R.styleable.PopupBubbleWindow
        mBackground = a.getDrawable(2);
        // The below and expand-left drawables get ROTATE_180_LEVEL, while the plain and
        // expand-right ones keep their default level.
        mTriangle =  a.getDrawable(3);
        mBelowTriangledDrawable = a.getDrawable(1);
        if (mBelowTriangledDrawable != null) {
            mBelowTriangledDrawable.setLevel(ROTATE_180_LEVEL);            
        }
        mExpandRightTriangledDrawable = a.getDrawable(4);
        mExpandLeftTriangledDrawable = a.getDrawable(0);
        if (mExpandLeftTriangledDrawable != null) {
            mExpandLeftTriangledDrawable.setLevel(ROTATE_180_LEVEL);
        }

        // The default bubble animation style is treated as unset.
        int animStyle = a.getResourceId(5, -1);
        // Mapping this resource to -1 sends computeAnimationResource down its direction-based
        // branch rather than using one fixed style.
        if (animStyle == 33751454) {
            animStyle = -1;
        }
        mAnimationStyle = animStyle;
        
        Resources resources = mContext.getResources();
        // Initial value only; each drop-down placement replaces it with the visible frame top of
        // the anchor's window.
        status_bar_height = resources.getDimensionPixelSize(com.android.internal.R.dimen.status_bar_height);
        
        mBubbleVerticalOffset = (int)(resources.getDimension(33882562));
        mBubbleHerizontalOffset = (int)(resources.getDimension(33882563));
        mBubbleLandVerticalOffset = (int)(resources.getDimension(33882564));
        mBubbleLandHerizontalOffset = (int)(resources.getDimension(33882565));
        mMarginM2 = (int)(resources.getDimension(33882113));
        mMarginM3 = (int)(resources.getDimension(33882114));
        mHtcFooterBarLandWidth = resources.getDimensionPixelSize(33882555);
        // The bottom reserve reuses the M2 margin, so the downward shrink test and
        // getMaxAvailableHeight keep that much space above the screen bottom.
        mBubblePortraitBottomOffset = mMarginM2;
        
        mTriangleEdgeLimit = (int)(resources.getDimension(33882561));
        
        // Runs after the background and margins are read, because initLimit subtracts both; the
        // typed array is recycled only afterwards.
        initLimit();
        
        a.recycle();
    }

    public PopupBubbleWindow(View contentView) {
        this(contentView, 0, 0);
    }

    public PopupBubbleWindow(View contentView, int width, int height) {
        this(contentView, width, height, false);
    }

    /**
     * Unlike the styled constructor this reads no drawables or bubble offsets, so the background
     * and triangles stay null and the offsets stay 0 until set through setters. With a null
     * content view it returns before reading any resources.
     */
    public PopupBubbleWindow(View contentView, int width, int height, boolean focusable) {
        if (contentView != null) {
            mContext = contentView.getContext();
            if(mContext!=null) {
                mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            }            
        }
        
        setContentView(contentView);
        setWidth(width);
        setHeight(height);
        setFocusable(focusable);        
        if (mContext == null) {
            return;
        }
        mMarginM2 = (int)(mContext.getResources().getDimension(33882113));
        mMarginM3 = (int)(mContext.getResources().getDimension(33882114));
        mHtcFooterBarLandWidth = mContext.getResources().getDimensionPixelSize(33882555);
        
        // Margins must be loaded before initLimit, which derives the width limits from mMarginM2
        // and mHtcFooterBarLandWidth.
        initLimit();
    }
    
    /**
     * Divides the bubble body into thirds on each axis and checks which outer third holds the
     * triangle's centre, so the animation can grow out of the pointer's side. Example: body x=100,
     * width=300 gives thirds at 200 and 300; a triangle at x=320, width=30 has centre 335 > 300,
     * so rightFlag is set and EXPAND_UP returns its right variant. With no style set,
     * EXPAND_DEFAULT, or any other direction returns 0.
     */
    private int computeAnimationResource(LayoutParams dropdownLayout,
            LayoutParams triangleLayout) {

        float triangleCenterX = triangleLayout.x + (triangleLayout.width / 2.0f);
        float triangleCenterY = triangleLayout.y + (triangleLayout.height / 2.0f);
        float dropdownCenterXLeftThird = dropdownLayout.x + (dropdownLayout.width / 3.0f);
        float dropdownCenterXRightThird = dropdownLayout.x + 2*(dropdownLayout.width / 3.0f);
        float dropdownCenterYTopThird = dropdownLayout.y + (dropdownLayout.height / 3.0f);
        float dropdownCenterYBottomThird = dropdownLayout.y + 2*(dropdownLayout.height / 3.0f);
        int rightFlag = triangleCenterX > dropdownCenterXRightThird ? 1 : 0;
        int leftFlag = triangleCenterX < dropdownCenterXLeftThird ? 1 : 0;
        int topFlag = triangleCenterY < dropdownCenterYTopThird ? 1 : 0;
        int bottomFlag = triangleCenterY > dropdownCenterYBottomThird ? 1 : 0;

        if (mAnimationStyle == -1) {
            switch (mExpandDirection) {
                case EXPAND_UP:
                    if (rightFlag != 0) {
                        return 33751482;
                    } else if (leftFlag != 0) {
                        return 33751483;
                    } else {
                        return 33751481;
                    }
                case EXPAND_DOWN:
                    if (rightFlag != 0) {
                        return 33751479;
                    } else if (leftFlag != 0) {
                        return 33751480;
                    } else {
                        return 33751478;
                    }
                case EXPAND_LEFT:
                    if (topFlag != 0) {
                        return 33751479;
                    } else if (bottomFlag != 0) {
                        return 33751482;
                    } else {
                        return 33751484;
                    }
                case EXPAND_RIGHT:
                    if (topFlag != 0) {
                        return 33751480;
                    } else if (bottomFlag != 0) {
                        return 33751483;
                    } else {
                        return 33751485;
                    }
                case EXPAND_DEFAULT:
                default:
                    return 0;
            }
        }
        return mAnimationStyle;
    }

    /**
     * Clears every flag this class manages and sets them again from the current fields, so calling
     * it on a window's existing flags replaces earlier choices; the update methods compare its
     * result with the old flags to detect a change.
     */
    private int computeFlags(int curFlags) {
        curFlags &= ~(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                      WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                      WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                      WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                      WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                      WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        if (mIgnoreCheekPress) {
            curFlags |= WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;
        }
        // Input method rule: a non-focusable popup gets ALT_FOCUSABLE_IM only for
        // INPUT_METHOD_NEEDED, and a focusable one only for INPUT_METHOD_NOT_NEEDED;
        // INPUT_METHOD_FROM_FOCUSABLE adds neither.
        if (!mFocusable) {
            curFlags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            if (mInputMethodMode == PopupBubbleWindow.INPUT_METHOD_NEEDED) {
                curFlags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            }
        } else if (mInputMethodMode == PopupBubbleWindow.INPUT_METHOD_NOT_NEEDED) {
            curFlags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        }
        if (!mTouchable) {
            curFlags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        if (mOutsideTouchable) {
            curFlags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        }
        if (!mClippingEnabled) {
            curFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
        if (isSplitTouchEnabled()) {
            curFlags |= WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
        }
        if (mLayoutInScreen) {
            curFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }
        return curFlags;
    }
    
    /**
     * Same mask as computeFlags, but the triangle parameters are always not focusable and not
     * touchable and never watch outside touches, whatever the popup's own settings are.
     */
    private int computeTriangleFlags(int curFlags) {
        curFlags &= ~(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                      WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                      WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                      WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                      WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                      WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        if (mIgnoreCheekPress) {
            curFlags |= WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;
        }
        curFlags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (mInputMethodMode == PopupBubbleWindow.INPUT_METHOD_NEEDED) {
            curFlags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        }
        curFlags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        if (!mClippingEnabled) {
            curFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
        if (isSplitTouchEnabled()) {
            curFlags |= WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
        }
        if (mLayoutInScreen) {
            curFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }
        return curFlags;
    }

    private WindowManager.LayoutParams createPopupLayout(IBinder token) {
        // generates the layout parameters for the drop down
        // we want a fixed size popup (mandatory sizes)
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        // Left-top gravity makes x and y plain offsets that the positioning routines can compute
        // directly.
        p.gravity = Gravity.LEFT | Gravity.TOP;
        p.width = mLastWidth = mWidth;
        p.height = mLastHeight = mHeight;
        
        if (mBackground != null) {
            // Uses the background's opacity as the pixel format so a translucent bubble gets a
            // translucent window.
            p.format = mBackground.getOpacity();
        } else {
            p.format = PixelFormat.TRANSLUCENT;
        }
        p.flags = computeFlags(p.flags);
        p.type = mWindowLayoutType;
        p.token = token;
        p.softInputMode = mSoftInputMode;
        // The hash code gives each popup instance a distinct window title.
        p.setTitle("PopupWindow:" + Integer.toHexString(hashCode()));
        return p;
    }
    
    private WindowManager.LayoutParams createTriangleLayout(IBinder token) {
        // generates the layout parameters for the triangle,
        // sized to the triangle drawable
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        // For up and down the triangle window matches mTriangle's intrinsic size, so mTriangle
        // must be set. For left and right the width comes from the expand-right drawable and the
        // height from the expand-left one; a missing drawable leaves that dimension at the default
        // MATCH_PARENT of a new WindowManager.LayoutParams.
        p.gravity = Gravity.LEFT | Gravity.TOP;
        if (mExpandDirection == EXPAND_DEFAULT
                || mExpandDirection == EXPAND_DOWN
                || mExpandDirection == EXPAND_UP) {
            p.width  = mTriangle.getIntrinsicWidth();
            p.height = mTriangle.getIntrinsicHeight();
        } else {
            if(mExpandRightTriangledDrawable!=null){
                p.width  = mExpandRightTriangledDrawable.getIntrinsicWidth();
            }
            if(mExpandLeftTriangledDrawable!=null){
                p.height = mExpandLeftTriangledDrawable.getIntrinsicHeight();
            }
        }
        if(mBackground != null) {
            p.format = mBackground.getOpacity();
        } else {
            p.format = PixelFormat.TRANSLUCENT;
        }
        p.flags = computeTriangleFlags(p.flags);
        p.type = mWindowLayoutType;
        p.token = token;
        p.softInputMode = mSoftInputMode;
        return p;
    }

    /**
     * Cleared when invokePopup adds the window and set again only after a removal that did not
     * throw.
     */
    private boolean isViewRemove = true;

    /**
     * removeViewImmediate detaches the window synchronously. A failed removal is only printed, but
     * the finally block still clears mPopupView and mIsShowing and notifies the listener, so the
     * popup counts as dismissed in every case.
     */
    private void endDismissAnimation() {
        try {
            if (mWindowManager != null) {
                mWindowManager.removeViewImmediate(mPopupView);
            }
            isViewRemove = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mPopupView = null;

            mIsShowing = false;

            if (mOnDismissListener != null) {
                Log.i(TAG, "call onDismissListener");
                mOnDismissListener.onDismiss();
            }
        }
    }

    /**
     * Last body and triangle parameters, kept apart from the merged window parameters; the scroll
     * listener and anchored updates change them in place, and update(int, int) reads
     * dropdownLayout directly, so it needs an earlier showAsDropDown.
     */
    private LayoutParams dropdownLayout = null;
    private LayoutParams triangleLayout = null;
    
    /**
     * Both routines write their result into dropdownLayout and the cached field, which
     * findTrianglePosition then reads for clamping.
     */
    private void findDropDownPosition(View anchor, LayoutParams dropdownLayout, int xOffsetUser, int yOffsetUser) {
        if(IS_TABLET){
            findDropDownPositionForTablet(anchor, dropdownLayout, xOffsetUser, yOffsetUser);
        } else {
            findDropDownPositionForPhone(anchor, dropdownLayout, xOffsetUser, yOffsetUser);
        }   
    }
    
    /**
     * Uses the anchor's screen position to choose a direction and its window position to place the
     * body, then clamps and shrinks the body to the screen when mClipToScreen is set.
     */
    private void findDropDownPositionForPhone(View anchor, LayoutParams dropdownLayout, int xOffsetUser, int yOffsetUser) {
        int anchorHeight = anchor.getHeight();
        int anchorWidth = anchor.getWidth();
        
        anchor.getLocationOnScreen(mScreenLocation);
        anchor.getLocationInWindow(mDrawingLocation);
        
        Rect validRect = new Rect();
        anchor.getWindowVisibleDisplayFrame(validRect);
        // Taking the visible frame top as the status bar height keeps the clamping correct when
        // that bar is hidden or of a different size.
        status_bar_height = validRect.top;
        
        Rect screenRect = new Rect();
        if(mContext != null) {
            WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getRectSize(screenRect);
        }
        
        anchor.getRootView();
        if (mExpandDirection == EXPAND_DEFAULT) {
            // Picks UP only when the space below the anchor is smaller than the space above; ties
            // go DOWN. Example: screen bottom 1920, anchor top 1500, height 100, no offset: below
            // 1920-1500-100=320, above 1500, so UP.
            mExpandDirection = screenRect.bottom - mScreenLocation[1] - anchor.getHeight() - yOffsetUser
                < mScreenLocation[1] - yOffsetUser - screenRect.top ?
                    EXPAND_UP : EXPAND_DOWN;
        }
        
        if (mExpandDirection == PopupBubbleWindow.EXPAND_UP || mExpandDirection==PopupBubbleWindow.EXPAND_DOWN) {
            // Centres the body on the anchor and puts it a gap away from the anchor's top or
            // bottom. Example: anchor x=400, width 100, body width 600 gives x=400+50-300=150; for
            // UP, y = anchorTop - gap - mPopupHeight.
            dropdownLayout.x = xOffsetUser + (mDrawingLocation[0] + anchor.getWidth() / 2 - dropdownLayout.width / 2);
            dropdownLayout.y = (mExpandDirection==EXPAND_UP ? ( yOffsetUser + mDrawingLocation[1] - mBubbleVerticalOffset - mPopupHeight) 
                             : ( yOffsetUser + mDrawingLocation[1] + mBubbleVerticalOffset + anchorHeight));                               
        } else {
            // For left and right the body sits beside the anchor, a landscape gap away, and is
            // centred vertically on it.
            dropdownLayout.x = (mExpandDirection==EXPAND_RIGHT ? ( xOffsetUser + mDrawingLocation[0] + anchorWidth + mBubbleLandHerizontalOffset )
                                             : ( xOffsetUser + mDrawingLocation[0] - dropdownLayout.width - mBubbleLandHerizontalOffset));
            dropdownLayout.y = yOffsetUser + mDrawingLocation[1] + (anchor.getHeight() / 2) - (mPopupHeight / 2);
        }
        if(mClipToScreen){
            // right is taken before the left clamp, so the right-edge shift below works from the
            // unclamped position.
            int displayWidth = screenRect.right - screenRect.left;
            int displayHeight = screenRect.bottom - screenRect.top;
            int right = dropdownLayout.x + dropdownLayout.width;
            int bottom = dropdownLayout.y + dropdownLayout.height;                        
            if(mExpandDirection==PopupBubbleWindow.EXPAND_UP || mExpandDirection==PopupBubbleWindow.EXPAND_DOWN){
                //clip horizon
                if(dropdownLayout.x < mBubbleHerizontalOffset){ 
                    // Keeps at least the horizontal margin between the body and the screen's left
                    // edge.
                    dropdownLayout.x = mBubbleHerizontalOffset;
                }                              
                if(mExpandDirection == PopupBubbleWindow.EXPAND_UP){
                    // An upward body may not rise above the status bar plus the horizontal margin;
                    // a downward one uses the vertical gap as its top limit instead.
                    if(dropdownLayout.y < status_bar_height + mBubbleHerizontalOffset){ // top is over anchor view, and being clipped
                        dropdownLayout.y = status_bar_height + mBubbleHerizontalOffset;
                    }                
                }else{                    
                    if(dropdownLayout.y < status_bar_height + mBubbleVerticalOffset){ // top is over anchor view, and being clipped
                        dropdownLayout.y = status_bar_height + mBubbleVerticalOffset;
                    }                
                }
                // A body wider than the screen minus both margins is pinned to the left margin and
                // shrunk. Example: display 1080, margin 20, width 1100 gives width 1040 at x=20.
                // Otherwise an overflow on the right shifts it left, e.g. x=600, width 500, right
                // 1100 > 1060 moves x by 40 to 560.
                if((displayWidth - 2*mBubbleHerizontalOffset ) < mPopupWidth ){
                    dropdownLayout.x = xOffsetUser + mBubbleHerizontalOffset;
                    dropdownLayout.width = displayWidth - 2*mBubbleHerizontalOffset;                   
                }else{
                    if(right > displayWidth - mBubbleHerizontalOffset){ // right is being clipped                   
                        dropdownLayout.x -= (right - displayWidth + mBubbleHerizontalOffset - xOffsetUser);                            
                    }                    
                }
                //split
                if((mExpandDirection == PopupBubbleWindow.EXPAND_UP)
                        && (mDrawingLocation[1] - mBubbleVerticalOffset - mBubbleHerizontalOffset - status_bar_height < mPopupHeight)){ //up panel                    
                    // An upward body taller than the space above the anchor shrinks to that space
                    // and is moved to end a gap above the anchor. Example: anchor top 500, gap 10,
                    // margin 20, status bar 60, height 600: height 410, y=500-410-10=80.
                    dropdownLayout.height = mDrawingLocation[1] - screenRect.top - mBubbleVerticalOffset - mBubbleHerizontalOffset - yOffsetUser - status_bar_height; 
                    dropdownLayout.y = dropdownLayout.y = yOffsetUser + mDrawingLocation[1] - dropdownLayout.height - mBubbleVerticalOffset;
                }else if (mExpandDirection == PopupBubbleWindow.EXPAND_DOWN
                        && dropdownLayout.y + mPopupHeight > screenRect.bottom - mBubbleHerizontalOffset - mBubblePortraitBottomOffset ) { //down panel                    
                    // A downward body that would pass the bottom reserve is cut to end one
                    // horizontal margin above the screen bottom.
                    dropdownLayout.height = screenRect.bottom - mBubbleHerizontalOffset - dropdownLayout.y;                    
                }
            }else{                                
                //clip land
                if (dropdownLayout.y < status_bar_height + mBubbleLandVerticalOffset ) { // up is being clipped (below status bar)                    
                    // In the side directions the body is first pushed below the status bar, and if
                    // it then runs past the bottom limit its height is cut to fit.
                    dropdownLayout.y = status_bar_height + mBubbleLandVerticalOffset + yOffsetUser;
                    if (dropdownLayout.y + dropdownLayout.height > screenRect.bottom - mBubbleLandVerticalOffset) { // up is clipped and bottom is also being clipped
                        dropdownLayout.height = screenRect.bottom - mBubbleLandVerticalOffset - dropdownLayout.y;
                    }
                }
                if (dropdownLayout.y + dropdownLayout.height > screenRect.bottom - mBubbleLandVerticalOffset) { // bottom is being clipped
                    // A bottom overflow shifts the body up by the overflow; if that pushes it
                    // above the top limit, it is pinned there and its height cut to the space
                    // left. Example: y=1500, height 500, limit 1880 gives diff 120 and y=1380.
                    int diff = (dropdownLayout.y+dropdownLayout.height) - (screenRect.bottom - mBubbleLandVerticalOffset);
                    dropdownLayout.y = dropdownLayout.y - diff - yOffsetUser;
                    
                    if (dropdownLayout.y < status_bar_height + mBubbleLandVerticalOffset ) { // up is being clipped over statusbar
                        dropdownLayout.y = status_bar_height + mBubbleLandVerticalOffset + yOffsetUser;
                        dropdownLayout.height = screenRect.bottom - mBubbleLandVerticalOffset - dropdownLayout.y;
                    }
                }
                //middle
                if (mExpandDirection==PopupBubbleWindow.EXPAND_LEFT) {
                    if(dropdownLayout.x < screenRect.left + mBubbleLandVerticalOffset){// left is beging clipped
                        // A left-expanding body past the left limit is narrowed to the room
                        // between that limit and the anchor, less the gap, and starts at the
                        // limit.
                        dropdownLayout.width = mDrawingLocation[0]-mBubbleLandVerticalOffset-mBubbleLandHerizontalOffset-xOffsetUser;
                        dropdownLayout.x = screenRect.left + mBubbleLandVerticalOffset + xOffsetUser;
                    }
                                        
                }else if (mExpandDirection==PopupBubbleWindow.EXPAND_RIGHT){
                    if(dropdownLayout.x + dropdownLayout.width > screenRect.right - mBubbleLandVerticalOffset){ //right is being clipped
                        // A right-expanding body past the right limit keeps its x and loses the
                        // overflowing width.
                        dropdownLayout.width = screenRect.right - mBubbleLandVerticalOffset - dropdownLayout.x;
                    }
                    
                }                
            }         
        }

        // The display clip gravity flags let the window manager cut off any part that still leaves
        // the display.
        dropdownLayout.gravity |= Gravity.DISPLAY_CLIP_VERTICAL | Gravity.DISPLAY_CLIP_HORIZONTAL;
        this.dropdownLayout = dropdownLayout;
    }
    
    /**
     * Same steps as the phone routine with differences: an up or down body may be pushed to the
     * screen edge on the anchor's far side, the side directions use the landscape vertical value
     * as the anchor gap, and the shrink rules measure from the anchor rather than the body.
     */
    private void findDropDownPositionForTablet(View anchor, LayoutParams dropdownLayout, int xOffsetUser, int yOffsetUser) {
        int anchorHeight = anchor.getHeight();
        int anchorWidth = anchor.getWidth();
        
        anchor.getLocationOnScreen(mScreenLocation);
        anchor.getLocationInWindow(mDrawingLocation);
        
        Rect validRect = new Rect();
        anchor.getWindowVisibleDisplayFrame(validRect);        
        status_bar_height = validRect.top;
        
        Rect screenRect = new Rect();
        if(mContext != null) {
            WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getRectSize(screenRect);
        }
        
        if (mExpandDirection == EXPAND_DEFAULT) {
            mExpandDirection = screenRect.bottom - mScreenLocation[1] - anchor.getHeight() - yOffsetUser
                < mScreenLocation[1] - yOffsetUser - screenRect.top ?
                    EXPAND_UP : EXPAND_DOWN;        
        }
        
        if (mExpandDirection == PopupBubbleWindow.EXPAND_UP || mExpandDirection==PopupBubbleWindow.EXPAND_DOWN) {            
            // expectX is the anchor centre's distance from the screen's middle, so its sign tells
            // which half of the screen the anchor is in.
            int expectX = mDrawingLocation[0] + anchor.getWidth() / 2 - (screenRect.right - screenRect.left) / 2;
            // The zone the body must cover is the triangle's width around the anchor centre plus
            // the edge limit on each side.
            int leftTriangleLimit = mDrawingLocation[0] + ( anchor.getWidth() / 2) - (mTriangle.getIntrinsicWidth()/2) - mTriangleEdgeLimit;  
            int rightTriangleLimit = leftTriangleLimit + mTriangle.getIntrinsicWidth() + 2 * mTriangleEdgeLimit; // triangle edge limit
            boolean setPos = false;
            // An edge-aligned position is used only if the body still covers that zone. Example:
            // screen 1600, margin 20, width 600, anchor centre 1300, triangle 30, edge 16: zone
            // starts at 1269, the right-aligned x=980 lies left of it, so x=980. The caller's x
            // offset is not applied in this case.
            if(expectX > 0) {          
                if (screenRect.right -  mBubbleHerizontalOffset - dropdownLayout.width < leftTriangleLimit) {                    
                    dropdownLayout.x = screenRect.right -  mBubbleHerizontalOffset - dropdownLayout.width;
                    setPos = true;
                }
            }else if(expectX < 0) {               
               if (screenRect.left +  mBubbleHerizontalOffset + dropdownLayout.width > rightTriangleLimit) {                    
                    dropdownLayout.x = screenRect.left + mBubbleHerizontalOffset;
                    setPos = true;
               }
            }
            if (setPos == false)
                dropdownLayout.x = xOffsetUser + (mDrawingLocation[0] + anchor.getWidth() / 2 - dropdownLayout.width / 2);      
            
            dropdownLayout.y = (mExpandDirection==EXPAND_UP ? ( yOffsetUser + mDrawingLocation[1] - mBubbleVerticalOffset - mPopupHeight) 
                                                            : ( yOffsetUser + mDrawingLocation[1] + mBubbleVerticalOffset + anchorHeight));
        } else {
            dropdownLayout.x = (mExpandDirection==EXPAND_RIGHT ? ( xOffsetUser + mDrawingLocation[0] + anchorWidth + mBubbleLandVerticalOffset )
                                             : ( xOffsetUser + mDrawingLocation[0] - dropdownLayout.width - mBubbleLandVerticalOffset));
            dropdownLayout.y = yOffsetUser + mDrawingLocation[1] + (anchor.getHeight() / 2) - (mPopupHeight / 2);
        }
        if(mClipToScreen){
            int displayWidth = screenRect.right - screenRect.left;
            int displayHeight = screenRect.bottom - screenRect.top;
            int right = dropdownLayout.x + dropdownLayout.width;
            int bottom = dropdownLayout.y + dropdownLayout.height;                        
            if(mExpandDirection==PopupBubbleWindow.EXPAND_UP || mExpandDirection==PopupBubbleWindow.EXPAND_DOWN){
                //clip horizon
                if(dropdownLayout.x < mBubbleHerizontalOffset){ 
                    dropdownLayout.x = mBubbleHerizontalOffset;
                }                              
                // On tablets both up and down bodies use status bar plus vertical gap as their top
                // limit.
                if(dropdownLayout.y < status_bar_height + mBubbleVerticalOffset){ // top is over anchor view, and being clipped                    
                    dropdownLayout.y = status_bar_height + mBubbleVerticalOffset;                    
                }                
                
                if((displayWidth - 2*mBubbleHerizontalOffset ) < mPopupWidth ){
                    dropdownLayout.x = xOffsetUser + mBubbleHerizontalOffset;
                    dropdownLayout.width = displayWidth - 2*mBubbleHerizontalOffset;                   
                }else{
                    if(right > displayWidth - mBubbleHerizontalOffset){ // right is being clipped                   
                        dropdownLayout.x -= (right - displayWidth + mBubbleHerizontalOffset - xOffsetUser);                            
                    }
                }
                //split
                if((mExpandDirection == PopupBubbleWindow.EXPAND_UP)
                        && (mDrawingLocation[1] - 2*(mBubbleVerticalOffset)  - status_bar_height < mPopupHeight)){ //up panel
                    // The upward shrink reserves two vertical gaps and the status bar, then ends
                    // the body one gap above the anchor.
                    dropdownLayout.height = (mDrawingLocation[1] - screenRect.top - 2*mBubbleVerticalOffset - yOffsetUser - status_bar_height); 
                    dropdownLayout.y = yOffsetUser + mDrawingLocation[1] - dropdownLayout.height - mBubbleVerticalOffset;
                }else if (mExpandDirection == PopupBubbleWindow.EXPAND_DOWN
                        && dropdownLayout.y + mPopupHeight > screenRect.bottom - mBubbleVerticalOffset - mBubblePortraitBottomOffset ) { //down panel
                    // The downward height is measured from the anchor's screen bottom, leaving a
                    // gap and the bottom reserve.
                    dropdownLayout.height = screenRect.bottom - mScreenLocation[1] - anchorHeight - mBubbleVerticalOffset - mBubblePortraitBottomOffset;
                }
            }else{
                //clip land
                if (dropdownLayout.y < status_bar_height + mBubbleLandVerticalOffset ) { // up is being clipped
                    dropdownLayout.y = status_bar_height + mBubbleLandVerticalOffset + yOffsetUser;
                    if (dropdownLayout.y + dropdownLayout.height > screenRect.bottom - mBubbleLandVerticalOffset) { // up is clipped and bottom is also being clipped
                        dropdownLayout.height = screenRect.bottom - mBubbleLandVerticalOffset - dropdownLayout.y;
                    }
                }
                if (dropdownLayout.y + dropdownLayout.height > screenRect.bottom - mBubbleLandVerticalOffset) { // bottom is being clipped
                    int diff = (dropdownLayout.y+dropdownLayout.height) - (screenRect.bottom - mBubbleLandVerticalOffset);
                    dropdownLayout.y = dropdownLayout.y - diff - yOffsetUser;
                    
                    if (dropdownLayout.y < status_bar_height + mBubbleLandVerticalOffset ) { // up is being clipped
                        dropdownLayout.y = status_bar_height + mBubbleLandVerticalOffset + yOffsetUser;
                        dropdownLayout.height = screenRect.bottom - dropdownLayout.y - mBubbleLandVerticalOffset;
                    }
                }
                //middle
                if (mExpandDirection==PopupBubbleWindow.EXPAND_LEFT) {
                    if(dropdownLayout.x < screenRect.left + mBubbleHerizontalOffset ){
                        // Here the left overflow is taken off the width, unlike the phone routine,
                        // which sizes the width from the anchor's position.
                        dropdownLayout.width -= screenRect.left + mBubbleHerizontalOffset - dropdownLayout.x;
                        dropdownLayout.x = screenRect.left + mBubbleHerizontalOffset + xOffsetUser;
                    }
                }else if (mExpandDirection==PopupBubbleWindow.EXPAND_RIGHT){
                    if(dropdownLayout.x + dropdownLayout.width > screenRect.right - mBubbleHerizontalOffset){
                        dropdownLayout.width -= (dropdownLayout.x + dropdownLayout.width - (screenRect.right - mBubbleHerizontalOffset));
                        dropdownLayout.x = dropdownLayout.x + xOffsetUser; 
                    }
                }                
            }         
        }

        dropdownLayout.gravity |= Gravity.DISPLAY_CLIP_VERTICAL | Gravity.DISPLAY_CLIP_HORIZONTAL;
        this.dropdownLayout = dropdownLayout;
    }
    
    /**
     * Places the triangle between the anchor and the body, then keeps it inside the body's ends.
     * It reads the cached dropdownLayout, so findDropDownPosition must run first with the same
     * anchor and offsets.
     */
    private void findTrianglePosition(View anchor, LayoutParams triangleLayout, int xOffsetUser, int yOffsetUser) {        
        anchor.getLocationInWindow(mDrawingLocation);
        
        Rect backgroundPadding = new Rect();
        if (mBackground != null) mBackground.getPadding(backgroundPadding);
        anchor.getLocationOnScreen(mScreenLocation);
        Rect validRect = new Rect();
        anchor.getWindowVisibleDisplayFrame(validRect);
        anchor.getRootView();
        if (mExpandDirection == EXPAND_UP || mExpandDirection==EXPAND_DOWN) {
            // Centred on the anchor like the body and shifted by the custom offset; for UP its top
            // is at the body's bottom edge, for DOWN its bottom is at the body's top edge.
            triangleLayout.x = xOffsetUser
                    + (mDrawingLocation[0] + (anchor.getWidth() / 2) - (mTriangle
                            .getIntrinsicWidth() / 2))
                    + mCustomizeTriangleOffset;

            triangleLayout.y = (mExpandDirection == EXPAND_UP ? ( yOffsetUser + mDrawingLocation[1] - mBubbleVerticalOffset)
                                : ( yOffsetUser + mDrawingLocation[1] + anchor.getHeight() - mTriangle.getIntrinsicHeight() + mBubbleVerticalOffset));
        } else {            
            // For left and right the triangle touches the body's anchor-facing edge; these
            // branches dereference the expand-left and expand-right drawables, so both must be
            // set.
            triangleLayout.x = (mExpandDirection==EXPAND_LEFT ? ( xOffsetUser + mDrawingLocation[0] - mBubbleLandHerizontalOffset )
                                : ( xOffsetUser + mDrawingLocation[0] + anchor.getWidth() + mBubbleLandHerizontalOffset - mExpandLeftTriangledDrawable.getIntrinsicWidth()));
            triangleLayout.y = (yOffsetUser + mDrawingLocation[1] + (anchor.getHeight() / 2) - (mExpandRightTriangledDrawable.getIntrinsicHeight() / 2)) + mCustomizeTriangleOffset;
        }
        
        if(mExpandDirection==EXPAND_UP || mExpandDirection==EXPAND_DOWN) {
            // Keeps the triangle at least mTriangleEdgeLimit inside the body's ends. Example: body
            // x=100, width 400, limit 16 allows 116 to 484; a triangle 30 wide at x=470 moves to
            // 454.
            int triangleLimitLeft = dropdownLayout.x + mTriangleEdgeLimit;
            int triangleLimitRight = dropdownLayout.x + dropdownLayout.width - mTriangleEdgeLimit;
            if(triangleLayout.x < triangleLimitLeft) {
                triangleLayout.x = triangleLimitLeft;
            } else
            if(triangleLayout.x + triangleLayout.width > triangleLimitRight) {
                triangleLayout.x = triangleLimitRight - triangleLayout.width;
            }
        } else {       
            int triangleLimitTop = dropdownLayout.y + mTriangleEdgeLimit;
            int triangleLimitBottom = dropdownLayout.y + dropdownLayout.height - mTriangleEdgeLimit;
            if(triangleLayout.y < triangleLimitTop) {
                triangleLayout.y = triangleLimitTop;
            } else
            if(triangleLayout.y + triangleLayout.height > triangleLimitBottom) {
                triangleLayout.y = triangleLimitBottom - triangleLayout.height;
            }
        }        
        triangleLayout.gravity |= Gravity.DISPLAY_CLIP_VERTICAL | Gravity.DISPLAY_CLIP_HORIZONTAL;
        this.triangleLayout = triangleLayout;
    }
    
    /**
     * Builds the real window parameters as a copy of the body's, grown by the triangle's size
     * along the expand axis, and tells the container where to draw the triangle. A new object is
     * returned, so the cached body and triangle parameters are left unchanged.
     */
    private LayoutParams fixDrawingPosition(LayoutParams dropdownLayout, LayoutParams triangleLayout) {
        int xOffset = 0;
        int yOffset = 0;
        LayoutParams finalLayout = new LayoutParams();
        finalLayout.copyFrom(dropdownLayout);

        int direction = mExpandDirection;
        switch (direction) {
        case EXPAND_DOWN:
            // DOWN: the window starts at the triangle's top; xOffset is the triangle's distance
            // from the body's left edge. Example: body x=100, y=300, height 400; triangle x=250,
            // y=280, height 20 gives y=280, height 420, xOffset 150.
            xOffset = triangleLayout.x - dropdownLayout.x;
            finalLayout.height = dropdownLayout.height + triangleLayout.height;
            finalLayout.y = triangleLayout.y;
            yOffset = 0;
            break;
        case EXPAND_UP:
            xOffset = triangleLayout.x - dropdownLayout.x;
            finalLayout.height = dropdownLayout.height + triangleLayout.height;
            // The two terms cancel to the body's own y: (triY + triH - bodyH - triH) + (bodyY +
            // bodyH - triY) = bodyY, so the window starts at the body's top and the triangle fills
            // the added height below it.
            finalLayout.y = (triangleLayout.y + triangleLayout.height - finalLayout.height)
                            + (dropdownLayout.y + dropdownLayout.height - triangleLayout.y);
            yOffset = 0;
            break;
        case EXPAND_LEFT:
            yOffset = triangleLayout.y - dropdownLayout.y;
            finalLayout.width = dropdownLayout.width + triangleLayout.width;
            // LEFT keeps the body's x because the triangle lies to its right; RIGHT starts at the
            // triangle's x, to the body's left.
            finalLayout.x = dropdownLayout.x;
            xOffset = 0;
            break;
        case EXPAND_RIGHT:
            yOffset = triangleLayout.y - dropdownLayout.y;
            finalLayout.width = dropdownLayout.width + triangleLayout.width;
            finalLayout.x = triangleLayout.x;
            xOffset = 0;
            break;
        default:
            break;
        }
        
        // Only the container has triangle views; a bare content view, used when there is no
        // background, gets just the merged size.
        if(mPopupView instanceof PopupBubbleViewContainer) {
            PopupBubbleViewContainer popupView = (PopupBubbleViewContainer)mPopupView;
            popupView.updateEnvironment();
            popupView.updateIndicatorOffset(xOffset, yOffset);
        }
        return finalLayout;
    }

    private void invokePopup(LayoutParams p) {
        if (mContext != null) {
            // The package name is set on the parameters before the window is added.
            p.packageName = mContext.getPackageName();
        }
        if(mWindowManager != null) {
            mWindowManager.addView(mPopupView, p);
        }
        isViewRemove = false;
    }

    private void preparePopup(LayoutParams p) {
        // Throws when there is no content view, context or window manager.
        if (mContentView == null || mContext == null || mWindowManager == null) {
            throw new IllegalStateException("You must specify a valid content view by "
                    + "calling setContentView() before attempting to show the popup.");
        }

        // when a background is available, we embed the content view within the background container
        if (mBackground != null) {
            // The content keeps WRAP_CONTENT height only if its own layout parameters ask for it;
            // otherwise it fills the body.
            final ViewGroup.LayoutParams layoutParams = mContentView.getLayoutParams();
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (layoutParams != null && layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            
            // A fresh container is built on each show; its two-argument addView first detaches the
            // content from any earlier parent.
            PopupBubbleViewContainer popupBubbleContainer = new PopupBubbleViewContainer(mContext);
            
            LinearLayout.LayoutParams popupBubbleContainerLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);

            popupBubbleContainer.setBackgroundDrawable(mBackground);
            popupBubbleContainer.addView(mContentView, popupBubbleContainerLayoutParams);
            mPopupView = popupBubbleContainer;
        } else {
            mPopupView = mContentView;
        }

        // Recorded before positioning, because the upward placement and shrink checks read
        // mPopupWidth and mPopupHeight.
        mPopupWidth = p.width;
        mPopupHeight = p.height;
    }

    private void registerForScrollChanged(View anchor, int xOffset, int yOffset) {
        // Removing the old listener first means only one anchor is ever tracked.
        unregisterForScrollChanged();

        mAnchor = new WeakReference<View>(anchor);
        ViewTreeObserver vto = anchor.getViewTreeObserver();
        if (vto != null) {
            vto.addOnScrollChangedListener(mOnScrollChangedListener);
        }


        // Offsets are stored so onScrollChanged repeats the same placement.
        mAnchorXoff = xOffset;
        mAnchorYoff = yOffset;
    }

    private void unregisterForScrollChanged() {
        WeakReference<View> anchorRef = mAnchor;
        // If the anchor was already collected, its listener cannot be reached and only the
        // reference is dropped.
        View anchor = anchorRef == null ? null : anchorRef.get();
        if (anchor != null) {
            ViewTreeObserver vto = anchor.getViewTreeObserver();
            vto.removeOnScrollChangedListener(mOnScrollChangedListener);
        }
        mAnchor = null;
    }
    
    /**
     * When the anchor's view tree scrolls, both positioning steps run again with the saved
     * offsets, then a forced update with -1 sizes keeps the size and applies the new position
     * through fixDrawingPosition. Nothing happens before a drop-down has been shown or after a
     * dismiss has cleared mPopupView.
     */
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        public void onScrollChanged() {
            View anchor = mAnchor != null ? mAnchor.get() : null;
            if (anchor != null && mPopupView != null) {
                if(dropdownLayout != null && triangleLayout != null) {                    
                    findDropDownPosition(anchor, dropdownLayout, mAnchorXoff, mAnchorYoff);
                    findTrianglePosition(anchor, triangleLayout, mAnchorXoff, mAnchorYoff);
                    
                    update(dropdownLayout.x, dropdownLayout.y, -1, -1, true);
                }
            }
        }
    };
    
    
    /**
     * Stops scroll tracking before removing the window, so no reposition runs on a popup that is
     * going away.
     */
    public void dismiss() {
        if (isShowing() && mPopupView != null) {
            unregisterForScrollChanged();                   
            LayoutParams ddp = dropdownLayout;
            LayoutParams tp = triangleLayout;
            
            dismissWithoutAnimation();
        }
    }
    
    /**
     * Removes the window at once but leaves the scroll listener registered; because mPopupView is
     * then null, the listener skips repositioning.
     */
    public void dismissWithoutAnimation() {
        if (isShowing() && mPopupView != null) {
            endDismissAnimation();
        }
    }
    
    public int getAnimationStyle() {
        return mAnimationStyle;
    }
    
    public Drawable getBackground() {
        return mBackground;
    }

    public View getContentView() {
        return mContentView;
    }

    public int getExpandDirection(){
        return mExpandDirection;
    }
    
    public int getHeight() {
        return mHeight;
    }

    public int getInputMethodMode() {
        return mInputMethodMode;
    }

    /**
     * Convenience overloads with a zero offset and bottom decorations taken into account.
     */
    public int getMaxAvailableHeight(View anchor) {
        return getMaxAvailableHeight(anchor, 0);
    }

    public int getMaxAvailableHeight(View anchor, int yOffset) {
        return getMaxAvailableHeight(anchor, yOffset, false);
    }
    
    public int getMaxAvailableHeight(View anchor, int yOffset, boolean ignoreBottomDecorations) {
        // Calculate the space before and after the popup, then take the bigger one of them.
        Rect displayFrame = new Rect();
        // The visible display frame leaves out system bars, so the result is the space an app
        // window can use.
        anchor.getWindowVisibleDisplayFrame(displayFrame);

        // Fills mDrawingLocation with screen coordinates, overwriting the window coordinates left
        // by positioning.
        final int[] anchorPos = mDrawingLocation;
        anchor.getLocationOnScreen(anchorPos);

        int displayHeight = 0;

        // For up, down and default the result is the larger of the space below and above the
        // anchor, minus the background's top and bottom padding. Example: frame 60 to 1920, anchor
        // top 800, height 100: below 1020, above 740, so 1020; padding 20 and 20 gives 980.
        if(mExpandDirection == EXPAND_UP || mExpandDirection==EXPAND_DOWN
                || mExpandDirection == EXPAND_DEFAULT) {
            int bottomEdge = displayFrame.bottom;
            // Ignoring bottom decorations measures to the physical display height, less the bottom
            // reserve.
            if (ignoreBottomDecorations) {
                bottomEdge = anchor.getContext().getResources().getDisplayMetrics().heightPixels - mBubblePortraitBottomOffset;
            }
            displayHeight = Math.max(bottomEdge - (anchorPos[1] + anchor.getHeight()) - yOffset,
                    yOffset + (anchorPos[1] - displayFrame.top));
            if(mBackground != null) {
                mBackground.getPadding(mTempRect);
                displayHeight = displayHeight - (mTempRect.top+mTempRect.bottom);
            }
        }
        else{  //EXPAND_LEFT || Expand_RIGHT
            // Side directions may use the whole height below the status bar, less padding.
            int bottomEdge = displayFrame.bottom;
            if (ignoreBottomDecorations) {
                bottomEdge = anchor.getContext().getResources().getDisplayMetrics().heightPixels;
            }
            displayHeight = bottomEdge - status_bar_height;
            if(mBackground != null){
                mBackground.getPadding(mTempRect);
                displayHeight = displayHeight - (mTempRect.top + mTempRect.bottom);
            }            
        }        
        return displayHeight;
    }
    
    /**
     * Both getters refresh the limits first, so a rotation since the last call is picked up.
     */
    protected int getMaxContentWidth() {
        initLimit();
        return mMaxContentWidth;
    }

    protected int getMinFooterContentWidth() {
        initLimit();
        return mMinFooterContentWidth;
    }

    public int getSoftInputMode() {
        return mSoftInputMode;
    }

    int getTriangleOffset() {
        return mCustomizeTriangleOffset;
    }
    
    public int getWidth() {
        return mWidth;
    }

    public int getWindowLayoutType() {
        return mWindowLayoutType;
    }
    
    /**
     * Recomputes the width limits only when the screen width differs from the cached one, so it
     * runs again after a rotation. It reads mContext without a check, so it needs the context set.
     * A background set later does not change the limits until the screen width changes.
     */
    protected void initLimit() {
        DisplayMetrics displaymetrics = mContext.getResources().getDisplayMetrics();
        if (displaymetrics == null || displaymetrics.widthPixels == mScreenWidth) {
            return;
        }
        this.mScreenWidth = displaymetrics.widthPixels;
        this.mScreenHeight = displaymetrics.heightPixels;

        // The maximum width leaves the M2 margin on both sides. Example: 1080 wide, M2=24 gives
        // 1032.
        mMaxWidth = mMaxContentWidth = mScreenWidth - 2 * mMarginM2; // margin of edge
        boolean isPortrait = (mScreenWidth < mScreenHeight);
        if (mUsePortraitLimitOnly) {
            // Minimums are 70% of the shorter side and 60% of the longer side, less the margins.
            // Example: 1080x1920, M2=24: min 0.7*1080-24=732; footer min 0.6*1920-24 minus the
            // footer bar width.
            mMinWidth = mMinContentWidth = (int) (0.7 * Math.min(displaymetrics.widthPixels, displaymetrics.heightPixels) - mMarginM2);
            mMinFooterContentWidth = (int) (0.6 * Math.max(displaymetrics.widthPixels, displaymetrics.heightPixels) - mMarginM2 - mHtcFooterBarLandWidth);
        } else {
            if (isPortrait) {
                mMinWidth = mMinContentWidth = (int) (0.7 * mScreenWidth - mMarginM2); // margin of edge
                mMinFooterContentWidth = (int) (0.6 * mScreenHeight - mMarginM2 - mHtcFooterBarLandWidth);
            } else {
                // Landscape without the portrait-only rule sets every minimum to 60% of the width,
                // less the margin and footer bar.
                mMinWidth = (int) (0.6 * mScreenWidth - mMarginM2 - mHtcFooterBarLandWidth);
                mMinContentWidth = mMinWidth;
                mMinFooterContentWidth = mMinContentWidth;
            }
        }

        // shrink the content limits by the background padding
        if (getBackground() != null) {
            // Content limits lose twice the left padding, while the outer limits add left plus
            // right padding. Example: max 1032, padding 10 and 10 gives content max 1012 and outer
            // max 1032.
            getBackground().getPadding(mPopupPadding);
            mMaxContentWidth -= (mPopupPadding.left * 2);
            mMinContentWidth -= (mPopupPadding.left * 2);
            mMinFooterContentWidth -= (mPopupPadding.left * 2);
            mMinWidth = mMinContentWidth + mPopupPadding.left + mPopupPadding.right;
            mMaxWidth = mMaxContentWidth + mPopupPadding.left + mPopupPadding.right;
        }
    }
    
    /**
     * True only after the direction is UP, either set by the caller or chosen during placement.
     */
    public boolean isAboveAnchor() {
        return mExpandDirection == EXPAND_UP;
    }
    
    public boolean isClippingEnabled() {
        return mClippingEnabled;
    }
    
    public boolean isFocusable() {
        return mFocusable;
    }

    public boolean isLayoutInScreenEnabled() {
        return mLayoutInScreen;
    }

    public boolean isOutsideTouchable() {
        return mOutsideTouchable;
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    /**
     * Returns false in every case, so computeFlags and computeTriangleFlags never add
     * FLAG_SPLIT_TOUCH.
     */
    public boolean isSplitTouchEnabled() {
        return false;
    }

    public boolean isTouchable() {
        return mTouchable;
    }
    
    /**
     * Lets callers pass this class's own listener type; both setOnDismissListener overloads store
     * into the same field.
     */
    public interface OnDismissListener extends PopupWindow.OnDismissListener {
        
    }

    void setAllowScrollingAnchorParent(boolean enabled) {
        mAllowScrollingAnchorParent = enabled;
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
    }
    
    public void setAnimationStyle(int animationStyle) {
        mAnimationStyle = animationStyle;
    }

    /**
     * Changes only the body background and the up and down triangle; the other triangle drawables
     * keep their alpha.
     */
    public void setBackgroundAlpha(int alpha) {
        if(mBackground!=null) {
            mBackground.setAlpha(alpha);
        }
        if(mTriangle!=null) {
            mTriangle.setAlpha(alpha);
        }
    }
    
    /**
     * Takes effect at the next preparePopup; cached width limits still use the old padding until
     * initLimit recomputes.
     */
    public void setBackgroundDrawable(Drawable background) {
        mBackground = background;
    }
    
    /**
     * Clamping to the screen here and turning off window clipping go together: with clipping off,
     * computeFlags adds FLAG_LAYOUT_NO_LIMITS, so the window manager keeps the position this class
     * computed.
     */
    public void setClipToScreenEnabled(boolean enabled){
        mClipToScreen = enabled;
        setClippingEnabled(!enabled);
    }
    
    public void setClippingEnabled(boolean enabled) {
        mClippingEnabled = enabled;
    }

    public void setContentView(View contentView) {
        // Ignored while showing, since the shown container already holds the old content.
        if (isShowing()) {
            return;
        }

        mContentView = contentView;
        if (mContentView != null) {
            // Fills in the context and window manager only when they are missing, which lets the
            // no-context constructors be completed later.
            if (mContext == null) {
                mContext = mContentView.getContext();
            }
            if (mWindowManager == null && mContext != null) {
                mWindowManager = (WindowManager) mContext
                        .getSystemService(Context.WINDOW_SERVICE);
            }
        }
    }
    
    protected void setCustomizedContentWidth(int width) {
        mCustomizedContentWidth = width;
    }
    
    /**
     * Setting EXPAND_DEFAULT brings back the automatic up or down choice at the next placement;
     * the container changes its layout at the next fixDrawingPosition.
     */
    public void setExpandDirection(int direction){
        mExpandDirection = direction;
    }

    public void setFocusable(boolean focusable) {
        mFocusable = focusable;
    }
    
    public void setHeight(int height) {
        mHeight = height;
    }
    
    /**
     * One-way switch: no method clears mIgnoreCheekPress again.
     */
    public void setIgnoreCheekPress() {
        mIgnoreCheekPress = true;
    }

    public void setInputMethodMode(int mode) {
        mInputMethodMode = mode;
    }
    
    public void setLayoutInScreenEnabled(boolean enabled) {
        mLayoutInScreen = enabled;
    }
    
    void setListViewHook(HtcListView listView) {
        mListView = listView;
    }
    
    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }  
    
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }
    
    public void setOutsideTouchable(boolean touchable) {
        mOutsideTouchable = touchable;
    }

    public void setSoftInputMode(int softInputMode) {
        mSoftInputMode = softInputMode;
    }
    
    public void setSplitTouchEnabled(boolean enabled) {
        mSplitTouchEnabled = (enabled ? 1 : 0);
    }
    
    public void setTouchInterceptor(View.OnTouchListener l) {
        mTouchInterceptor = l;
    }

    public void setTouchable(boolean touchable) {
        mTouchable = touchable;
    }
    
    public void setTriangleBackgroundDrawable(Drawable d) {
        mTriangle = d;
    }
    
    /**
     * The offset is applied before clamping, so a large value still leaves the triangle inside the
     * body's ends.
     */
    void setTriangleOffset(int nOffset) {
        mCustomizeTriangleOffset = nOffset;
    }
    
    public void setWidth(int width) {
        mWidth = width;
    }
    
    /**
     * Read at show and update time, not at once; see mWidthMode.
     */
    public void setWindowLayoutMode(int widthSpec, int heightSpec) {
        mWidthMode = widthSpec;
        mHeightMode = heightSpec;
    }
    
    public void setWindowLayoutType(int layoutType) {
        mWindowLayoutType = layoutType;
    }
    
    public void showAsDropDown(View anchor) {
        showAsDropDown(anchor, 0, 0);
    }
    
    /**
     * Returns without effect when already showing, when there is no content, or when the anchor
     * has no window token yet. The order matters: preparePopup records the size used by placement,
     * and findTrianglePosition reads the body position set by findDropDownPosition.
     */
    public void showAsDropDown(View anchor, int xOffset, int yOffset) {

        if (isShowing() || mContentView == null || anchor.getWindowToken() == null) {
            return;
        }

        Rect backgroundPadding = new Rect();
        if (mBackground != null) {
            mBackground.getPadding(backgroundPadding);// To get the pading from
                                                        // the background
        }
        if (mWidthMode == ViewGroup.LayoutParams.WRAP_CONTENT || mHeightMode == ViewGroup.LayoutParams.WRAP_CONTENT ) {
            // Measures with UNSPECIFIED specs so the content reports its natural size.
            mContentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }

        if (mWidthMode == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // The window size is the measured content plus the background padding. Example:
            // 300x200 content with 12 px padding on every side gives 324x224.
            mWidth = mLastWidth = mContentView.getMeasuredWidth() + backgroundPadding.left + backgroundPadding.right;
        }
        if (mHeightMode == ViewGroup.LayoutParams.WRAP_CONTENT) {
            mHeight = mLastHeight = mContentView.getMeasuredHeight() + backgroundPadding.top + backgroundPadding.bottom;
        }

        // Tracking starts before the window exists; the listener does nothing until dropdownLayout
        // and mPopupView are set.
        registerForScrollChanged(anchor, xOffset, yOffset);

        mIsShowing = true;
        mIsDropdown = true;

        LayoutParams p = createPopupLayout(anchor.getWindowToken());
        // A MATCH_PARENT mode overrides the size copied from mWidth or mHeight.
        if(mWidthMode == ViewGroup.LayoutParams.MATCH_PARENT) {
            p.width = mLastWidth = mWidthMode;
        }
        if(mHeightMode == ViewGroup.LayoutParams.MATCH_PARENT) {
            p.height= mLastHeight = mHeightMode;
        }
        
        preparePopup(p);
        findDropDownPosition(anchor, p, xOffset, yOffset);
        
        if (p != null && p.height == 0) {
            // A zero height is raised to 100 before the window is created.
            p.height = 100;
        }
        
        LayoutParams marginP = createTriangleLayout(anchor.getWindowToken());
        findTrianglePosition(anchor, marginP, xOffset, yOffset);

        if (p != null) {
            // The animation is taken from the body and triangle positions, then the merged
            // parameters are added as the window.
            p.windowAnimations = computeAnimationResource(p, marginP);
            invokePopup(fixDrawingPosition(p, marginP));
        }
    }
    
    /**
     * Shows the body at a fixed place in the parent's window with no anchor tracking; any earlier
     * listener is removed. The triangle views follow the current direction and stay hidden for
     * EXPAND_DEFAULT.
     */
    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (isShowing() || mContentView == null || parent.getWindowToken() == null) {
            return;
        }

        unregisterForScrollChanged();

        mIsShowing = true;
        mIsDropdown = false;

        LayoutParams p = createPopupLayout(parent.getWindowToken());
        preparePopup(p);
        if (mPopupView instanceof PopupBubbleViewContainer) {
            ((PopupBubbleViewContainer) mPopupView).updateEnvironment();
        }
                
        // without gravity, position from the top-left corner
        if(gravity == Gravity.NO_GRAVITY) {
            // With no gravity given, x and y count from the top-left corner.
            gravity = Gravity.LEFT | Gravity.TOP;
        }
        
        p.gravity = gravity;
        p.x = x;
        p.y = y;
        
        // Negative modes such as MATCH_PARENT or WRAP_CONTENT go to the window as its size, so the
        // window manager sizes the popup.
        if(mHeightMode < 0) {
            p.height = mLastHeight = mHeightMode;
        }
        if(mWidthMode < 0) {
            p.width = mLastWidth = mWidthMode;
        }
        
        if (p != null && p.height == 0) {
            p.height = 100;
        }
        
        if (p != null) {
            invokePopup(p);
        }
    }
    
    /**
     * Applies only changed animation or flags to the shown window, using the window's current
     * parameters, which for a drop-down are the merged ones.
     */
    public void update() {
        if (!isShowing() || mContentView == null) {
            return;
        }
       
        // Reads the parameters from the shown view, so this needs a window that is showing.
        LayoutParams p = (LayoutParams) mPopupView.getLayoutParams();
            boolean needsUpdate = false;
            final int newAnim = mIsDropdown ? computeAnimationResource(dropdownLayout, triangleLayout) : p.windowAnimations;
            if (newAnim != p.windowAnimations) {
                p.windowAnimations = newAnim;
                needsUpdate = true;
            }
            
            final int newFlags = computeFlags(p.flags);
            if (newFlags != p.flags) {
                p.flags = newFlags;
                needsUpdate = true;
            }
            
            if (needsUpdate) {
                if (p != null && p.height == 0) {
                    p.height = 100;
                }
                if(mWindowManager != null) {
                    mWindowManager.updateViewLayout(mPopupView, p);
                }
            }       
    }
   
    /**
     * Keeps the cached body position; needs an earlier showAsDropDown.
     */
    public void update(int width, int height) {
        update(dropdownLayout.x, dropdownLayout.y, width, height, false);
    }

    public void update(int x, int y, int width, int height) {
        update(x, y, width, height, false);
    }

    /**
     * -1 for a size keeps the current one. Widths pass through checkWidthLimit. Example: 2000 on a
     * screen with max 1032 becomes 1032. Sizes are stored even when not showing and used by the
     * next show. For a drop-down the cached body parameters are changed and merged with the
     * triangle again; force makes the window update even if nothing changed.
     */
    public void update(int wx, int wy, int wwidth, int wheight, boolean force) {
        if (wwidth != -1) {
            wwidth = checkWidthLimit(wwidth);
            mLastWidth = wwidth;
            setWidth(wwidth);
        }
        if (wheight != -1) {
            mLastHeight = wheight;
            setHeight(wheight);
        }
        if (!isShowing() || mContentView == null) {
            return;
        }

        // Position and size compare against the body parameters, not the merged window, so x and y
        // here mean the body's corner.
        LayoutParams p = mIsDropdown ? dropdownLayout : (LayoutParams) mPopupView.getLayoutParams();
        boolean update = force;
        // A negative layout mode overrides any requested size.
        final int finalWidth = mWidthMode < 0 ? mWidthMode : mLastWidth;
        if (wwidth != -1 && p.width != finalWidth) {
            mLastWidth = finalWidth;
            p.width = finalWidth;
            update = true;
        }
        final int finalHeight = mHeightMode < 0 ? mHeightMode : mLastHeight;
        if (wheight != -1 && p.height != finalHeight) {
            mLastHeight = finalHeight;
            p.height = finalHeight;
            update = true;
        }
        if (p.x != wx) {
            p.x = wx;
            update = true;
        }
        if (p.y != wy) {
            p.y = wy;
            update = true;
        }
        
        final int newAnim = mIsDropdown ? computeAnimationResource(dropdownLayout, triangleLayout) : p.windowAnimations;
        if (newAnim != p.windowAnimations) {
            p.windowAnimations = newAnim;
            update = true;
        }
        
        final int newFlags = computeFlags(p.flags);
        if (newFlags != p.flags) {
            p.flags = newFlags;
            update = true;
        }
        
        if (update) { 
            if (p != null && p.height == 0) {
                p.height = 100;
            }
            if (p != null && mWindowManager != null) {
                // A drop-down window receives a new merged copy; dropdownLayout stays bubble-only.
                mWindowManager.updateViewLayout(mPopupView, mIsDropdown ? fixDrawingPosition(p, triangleLayout) : p);
            }
        }       
    }

    public void update(View anchor, int width, int height) {
        update(anchor, false, 0, 0, true, width, height);
    }

    public void update(View anchor, int xOffset, int yOffset, int width, int height) {
        update(anchor, true, xOffset, yOffset, true, width, height);
    }

    /**
     * Re-anchors a shown drop-down: moves tracking to a new anchor when needed, optionally changes
     * the size, reruns both placements and updates the window only if something moved or changed.
     * It changes dropdownLayout and triangleLayout in place, so a drop-down must have been shown.
     */
    private void update(View anchor, boolean updateLocation, int xOffset, int yOffset, boolean updateDimension, int width, int height) {
        if (!isShowing() || mContentView == null) {
            return;
        }
        if (width != -1) {
            // Only the width is clamped to the limits; the height is taken as given.
            width = checkWidthLimit(width);
        }

        WeakReference<View> oldAnchor = mAnchor;
        final boolean needsUpdate = updateLocation
                                    && (mAnchorXoff!=xOffset || mAnchorYoff!=yOffset);
        // A new anchor, or new offsets on a popup not shown as a drop-down, re-registers tracking;
        // otherwise only the stored offsets change, and these feed the placement below.
        if (oldAnchor == null || oldAnchor.get() != anchor || (needsUpdate && !mIsDropdown)) {
            registerForScrollChanged(anchor, xOffset, yOffset);
        } else {
            if (needsUpdate) {
                mAnchorXoff = xOffset;
                mAnchorYoff = yOffset;
            }
        }

        LayoutParams p = dropdownLayout;
        boolean update = false;
        final int oldWidth = p.width;
        final int oldHeight = p.height;

        if (updateDimension) {
            // -1 keeps the recorded size; other values replace mPopupWidth and mPopupHeight, which
            // the placement code reads.
            if (width == -1) {
                width = mPopupWidth;
            } else {
                mPopupWidth = width;
            }
            if (height == -1) {
                height = mPopupHeight;
            } else {
                mPopupHeight = height;
            }

            p.width = width;
            p.height = height;
        }

        int x = p.x;
        int y = p.y;
        findDropDownPosition(anchor, p, mAnchorXoff, mAnchorYoff);
        LayoutParams triangleP = triangleLayout;
        int oldMarginX = triangleP.x;
        int oldMarginY = triangleP.y;
        findTrianglePosition(anchor, triangleP, mAnchorXoff, mAnchorYoff);
        
        // Detects change by comparing body and triangle positions and sizes before and after
        // placement.
        update = (p.x != x || p.y != y || oldWidth != p.width || oldHeight != p.height
                || triangleP.x != oldMarginX || triangleP.y != oldMarginY);

        final int newAnim = computeAnimationResource(p, triangleP);
        if (newAnim != p.windowAnimations) {
            p.windowAnimations = newAnim;
            update = true;
        }

        final int newFlags = computeFlags(p.flags);
        if (newFlags != p.flags) {
            p.flags = newFlags;
            update = true;
        }

        if (update) {            
            if (p != null && p.height == 0) {
                p.height = 100;
            }
            if (p != null && mWindowManager != null) {
                mWindowManager.updateViewLayout(mPopupView, fixDrawingPosition(p, triangleP));
            }
        }
    }
    
    /**
     * Window root for a bubble with a background: a LinearLayout of a leading triangle view, a
     * FrameLayout holding the background and content, and a trailing triangle view.
     * updateEnvironment sets which triangle shows and the orientation; updateIndicatorOffset moves
     * the triangle along the body's edge.
     */
    private class PopupBubbleViewContainer extends LinearLayout {                
        private FrameLayout containerView = null;
        private ImageView   firstView     = null;
        private ImageView   lastView      = null;
        private int         previousDirection = Integer.MIN_VALUE; // init with an invalid state        
        
        public PopupBubbleViewContainer(Context context) {
            /*
             *  Vertical:
             *  [Container Layout]
             *      firstTriangle
             *      containerView
             *      lastTriangle
             *  
             *  Horizontal/Vertical:
             *      Left/Top, Triangle is first.
             *      Right/Bottom, Triangle is last.                
             */
            
            super(context);
            // Drawing order on means getChildDrawingOrder decides which child draws over which.
            this.setChildrenDrawingOrderEnabled(true);
            
            // Both triangle views and the container start hidden until updateEnvironment picks a
            // layout.
            firstView = new ImageView(context);
            firstView.setVisibility(GONE);
            
            firstView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            
            
            lastView = new ImageView(context);
            lastView.setVisibility(GONE);
            
            lastView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
                    
            containerView = new FrameLayout(context);
            containerView.setVisibility(GONE);
            
                containerView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            
    
            addView(firstView);
            addView(containerView);
            addView(lastView);
        }
        
        @Override
        public void addView(View child, android.view.ViewGroup.LayoutParams params) {
            // Sends added children into the inner container; the check covers calls made before
            // the container exists.
            if(containerView != null) {
                
                if(child.getParent() != null) {
                    ViewGroup parent = (ViewGroup)child.getParent();
                    parent.removeView(child);
                }
                
                containerView.addView(child, params);                        
            }
        }
        
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Back and Menu close the popup: a first key down starts tracking and is consumed, and
            // only a tracked, uncanceled key up dismisses it.
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    || event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                
                if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    if(state != null) {
                        state.startTracking(event, this);
                    }
                    return true;
                } else if(event.getAction() == KeyEvent.ACTION_UP) {
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    if(state != null && state.isTracking(event) && !event.isCanceled()) {
                        
                        dismiss();
                        
                        return true;
                    }
                }
                return super.dispatchKeyEvent(event);
            } else {
                return super.dispatchKeyEvent(event);
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // The interceptor gets the touch first; returning true stops normal dispatch.
            if (mTouchInterceptor != null && mTouchInterceptor.onTouch(this, event)) {
                return true;
            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        public Drawable getBackground() {
            // The background lives on the inner container, so it is read back from there.
            if (containerView == null)
                return null;
            else
                return containerView.getBackground();
        }

        /**
         * Maps each draw slot to a child so the container draws first and the leading triangle
         * draws over it. Only the three children built in the constructor are expected; a fourth
         * direct child makes drawing throw.
         */
        protected int getChildDrawingOrder(int childCount, int i) {
            
            if (childCount > 3) {
                throw new RuntimeException("getChildDrawingOrder():" + childCount);    
            }
            
            // swap firstView and containerView so firstView is drawn over the container
            if (i == 0) {
                return 1;
            } else if(i == 1) {
                return 0;
            }
            return i;             
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            
            int x = (int) event.getX();
            int y = (int) event.getY();
            
            // A touch down outside the view's bounds, or an ACTION_OUTSIDE event, dismisses the
            // popup; ACTION_OUTSIDE arrives only when mOutsideTouchable sets
            // FLAG_WATCH_OUTSIDE_TOUCH.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && (x < this.getLeft() || x > this.getRight()
                    || y < this.getTop() || y > this.getBottom())) {
                    
                    dismiss();
                    
                    return true;
            } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
                
                return true;
            } 
            return super.onTouchEvent(event);            
        }
      
        @Override
        public void removeView(View view) {
            // Removal goes to the inner container, matching addView, so the triangle views stay in
            // place.
            if(containerView != null) {
                containerView.removeView(view);
            }
        }
        
        @Override
        public void sendAccessibilityEvent(int eventType) {
            // Sends accessibility events from the content view so services see the caller's
            // content, not the wrapper.
            if (mContentView != null) {
                mContentView.sendAccessibilityEvent(eventType);
            }else{
                super.sendAccessibilityEvent(eventType);
            }
        }
        
        @Override
        public void setBackgroundDrawable(Drawable d) {
            // Putting the background on the inner container keeps the triangle views outside the
            // background.
            if (containerView != null) {
                containerView.setBackgroundDrawable(d);
            }
        }
        
        /**
         * Rearranges the children only when the direction changed since the last call. UP shows
         * the below triangle after the body, DOWN shows mTriangle before it, and both use a
         * vertical layout; LEFT shows the left triangle after the body and RIGHT the right one
         * before it, both horizontal.
         */
        public void updateEnvironment() {
            if (mExpandDirection == previousDirection) return;
            
            // The container is hidden while its layout changes and shown again at the end.
            containerView.setVisibility(GONE);
            switch (mExpandDirection) {
            case EXPAND_UP:
                {
                    firstView.setVisibility(GONE);
                    lastView.setVisibility(VISIBLE);
                    lastView.setBackgroundDrawable(mBelowTriangledDrawable);
                    if (getOrientation() != VERTICAL) 
                        setOrientation(VERTICAL);
                }
                break;
            case EXPAND_DOWN:
                {
                    lastView.setVisibility(GONE);
                    firstView.setVisibility(VISIBLE);
                    firstView.setBackgroundDrawable(mTriangle);
                    if (getOrientation() != VERTICAL)
                        setOrientation(VERTICAL);
                }
                break;
            case EXPAND_LEFT:
                {
                    firstView.setVisibility(GONE);
                    lastView.setVisibility(VISIBLE);
                    lastView.setBackgroundDrawable(mExpandLeftTriangledDrawable);
                    if (getOrientation() != HORIZONTAL) 
                        setOrientation(HORIZONTAL);
                }
                break;
            case EXPAND_RIGHT:
                {
                    lastView.setVisibility(GONE);
                    firstView.setVisibility(VISIBLE);
                    firstView.setBackgroundDrawable(mExpandRightTriangledDrawable);
                    if (getOrientation() != HORIZONTAL) 
                        setOrientation(HORIZONTAL);
                }
                break;
            default:
                break;
            }
            
            // update container layout
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)containerView.getLayoutParams();
            // Weight 1 with zero size along the orientation lets the container take all space the
            // triangle view leaves.
            params.weight = 1;
            params.width = getOrientation() == VERTICAL? LayoutParams.MATCH_PARENT : 0;
            params.height = getOrientation() == VERTICAL ? 0 : LayoutParams.MATCH_PARENT;
            containerView.setLayoutParams(params);
              
            containerView.setVisibility(VISIBLE);
            
            previousDirection = mExpandDirection;
        }
        
        /**
         * Puts the visible triangle view at the offset from fixDrawingPosition along the body's
         * edge, e.g. a left margin of 150 px when DOWN gets xOffset 150. The container gets the
         * opposite offset on the other axis as a negative margin, which fixDrawingPosition passes
         * as 0.
         */
        public void updateIndicatorOffset(int xOffset, int yOffset) {
            switch(mExpandDirection) {
                case EXPAND_UP:
                {
                    LayoutParams triangleParams = (LayoutParams) lastView.getLayoutParams();  
                    triangleParams.leftMargin = xOffset;      
                    lastView.setLayoutParams(triangleParams);
                    
                    LayoutParams containerParams = (LayoutParams) containerView.getLayoutParams();  
                    containerParams.bottomMargin = -yOffset;      
                    containerView.setLayoutParams(containerParams);
                }
                break;
                case EXPAND_DOWN:
                {
                    LayoutParams triangleParams = (LayoutParams) firstView.getLayoutParams();  
                    triangleParams.leftMargin = xOffset;      
                    firstView.setLayoutParams(triangleParams);
                    
                    LayoutParams containerParams = (LayoutParams) containerView.getLayoutParams();  
                    containerParams.topMargin = -yOffset;      
                    containerView.setLayoutParams(containerParams);
                }
                break;
                case EXPAND_LEFT:
                {
                    LayoutParams triangleParams = (LayoutParams) lastView.getLayoutParams();  
                    triangleParams.topMargin = yOffset;      
                    lastView.setLayoutParams(triangleParams);
                    
                    LayoutParams containerParams = (LayoutParams) containerView.getLayoutParams();  
                    containerParams.rightMargin = -xOffset;      
                    containerView.setLayoutParams(containerParams);
                }
                break;
                case EXPAND_RIGHT:
                {
                    LayoutParams triangleParams = (LayoutParams) firstView.getLayoutParams();  
                    triangleParams.topMargin = yOffset;      
                    firstView.setLayoutParams(triangleParams);
                    
                    LayoutParams containerParams = (LayoutParams) containerView.getLayoutParams();  
                    containerParams.leftMargin = -xOffset;      
                    containerView.setLayoutParams(containerParams);
                }
                break;                    
            }
        }
    }
    
	/**
	 * Clamps a content width to the content limits, with a positive customized width replacing the
	 * request. Example: min 732, max 1012: 500 gives 732 and a customized 1200 gives 1012. If the
	 * minimum exceeds the maximum, the maximum wins.
	 */
	protected int checkContentWidthLimit(int contentWidth) {
		initLimit();
		if (mCustomizedContentWidth > 0)
			return Math.min(Math.max(mCustomizedContentWidth, mMinContentWidth), mMaxContentWidth);
		else
			return Math.min(Math.max(contentWidth, mMinContentWidth), mMaxContentWidth);
	}
   
	/**
	 * Clamps a full window width to the outer limits; a positive customized width is used instead,
	 * plus the background's left and right padding. Example: customized 800 with 10 px padding
	 * each side gives 820 before clamping.
	 */
	protected int checkWidthLimit(int contentWidth) {
		initLimit();
		if(mCustomizedContentWidth > 0 && mBackground != null) {
			mBackground.getPadding(mTempRect);
			contentWidth = mCustomizedContentWidth + (mTempRect.right + mTempRect.left);
		}
		return Math.min(Math.max(contentWidth, mMinWidth), mMaxWidth);
	}
}
