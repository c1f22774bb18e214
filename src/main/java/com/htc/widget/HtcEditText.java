/*
 * An EditText that paints its own two-layer background unless one is already present after the
 * super constructor runs or a non-ScaleDimDrawable is set later. init reads padding, mode,
 * multiply color and a list of six background drawable ids from styled attributes. It then calls
 * setMode, which builds a ScaleDimDrawable for the mode and applies padding and a text appearance.
 * Drawables are loaded lazily in pairs into a cache the inner drawable reads. On press, touch
 * events run a 300 ms fade of the tinted layer's alpha from 0 to 255, and draw shows that layer
 * only while pressed or focused.
 */
package com.htc.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;

import com.htc.internal.R;

/**
 * HtcEditText can switch modes to different background types: {@link #MODE_BRIGHT_BACKGROUND}, {@link #MODE_DARK_BACKGROUND}, {@link #MODE_BRIGHT_FULL_BACKGROUND}
 * 
 * <p>
 * User may design his own background which should contain padding, but it will lose its original function.
 * </p>
 * 
 * <p>
 * The padding can be set by the HtcEditText attributes padding, paddingLeft, paddingTop, paddingRight and paddingBottom.
 * </p>
 * 
 * <p>
 * If the padding attribute is set, it takes precedence over paddingLeft/Top/Right/Bottom.
 * </p>
 * */

public class HtcEditText extends EditText
{
    /** Bright background mode */
    public static final int MODE_BRIGHT_BACKGROUND = 0;
    /** Dark background mode */
    public static final int MODE_DARK_BACKGROUND = 1;
    /** Bright background mode for full screen */
    public static final int MODE_BRIGHT_FULL_BACKGROUND = 2;
    // mode
    private int mMode = MODE_BRIGHT_BACKGROUND;
    // self inflated or custom background
    private boolean mIsCustomBackground;
    /**
     * Each value is -1 when its attribute is absent. mUserPadding covers all four sides and takes
     * precedence over the per-side values in setMode.
     */
    private int mUserPadding;
    private int mUserPaddingLeft;
    private int mUserPaddingTop;
    private int mUserPaddingRight;
    private int mUserPaddingBottom;
    /**
     * False while setMode runs, so setPadding does not record padding that setMode applies itself.
     * It also makes the first setMode call run even though mMode already holds that mode.
     */
    private boolean mInit = false;
    // background
    private int mMultiplyColor; // from theme
    /**
     * Drawable built by the latest setMode; it stays null if the view started with a custom
     * background.
     */
    private ScaleDimDrawable mBackground;
    /**
     * Six ids in pairs per mode: 0-1 dark, 2-3 bright, 4-5 bright full. The even index is the
     * tinted (multiply) layer and the odd index is the front layer.
     */
    private int[] mAllBackgroundResourceIds;
    /**
     * Parallel to the id array and filled lazily by checkBackgroundAssets; a null entry means that
     * pair is not loaded yet.
     */
    private Drawable[] mAllBackgroundAssets;

    /**
     * mIsDown is true from ACTION_DOWN until up, cancel or leaving the slop area. mIsMove keeps a
     * later ACTION_UP from repeating that reset.
     */
    private boolean mIsDown = false;
    private boolean mIsMove = false;
    /**
     * Set by ScaleDimDrawable.setAlpha; from then on the press fade no longer changes the tinted
     * layer's alpha.
     */
    private boolean mIsUserSetAlpha = false;
    private int mTouchSlop;
    private AnimatorSet mDownAnimatorSet;
    private LinearInterpolator mDownInterpolator;
    private ObjectAnimator mDownAlphaAnimator;
    /**
     * Stay -1 until ScaleDimDrawable.initPadding fills them; setMode uses them for sides the user
     * did not set.
     */
    private int mDefaultPaddingLeft = -1;
    private int mDefaultPaddingTop = -1;
    private int mDefaultPaddingRight = -1;
    private int mDefaultPaddingBottom = -1;
    
    /**
     * Mirrors whether mDownAnimatorSet is running; the animator listener keeps it updated.
     */
    private boolean mIsDownAnimating = false;
    
    /**
     * Class constructor
     * 
     * @param context
     *            The context of this view
     */
    public HtcEditText(Context context)
    {
        // No attributes, so padding, mode and the id list come from the default style and the
        // fallbacks in init.
        this(context, null);
    }

    /**
     * Class constructor called when using this class in XML file
     * 
     * @param context
     *            The context of this view
     * @param attrs
     *            The attribute set associated with this view
     */
    public HtcEditText(Context context, AttributeSet attrs)
    {
        // Delegates with a fixed default style attribute id.
        this(context, attrs, 33620047);
    }

    /**
     * Class constructor called when using this class in XML file
     * 
     * @param context
     *            The context of this view
     * @param attrs
     *            The attribute set associated with this view
     * @param defStyle
     */
    public HtcEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        // Runs after super so that getBackground reflects any background the style already
        // applied.
        init(context, attrs, defStyle);
    }

    /**
     * Maps the mode to its pair offset: dark 0, bright 2, any other value 4. If the first drawable
     * of the pair is cached, it returns; otherwise it loads both. Example: bright gives offset 2
     * and loads ids[2] and ids[3]. The arrays must have been created by initBackgroundIdList.
     */
    private void checkBackgroundAssets(int mode)
    {
        int offset = 0;
        if(mode == MODE_DARK_BACKGROUND)
            offset = 0;
        else if(mode == MODE_BRIGHT_BACKGROUND)
            offset = 2;
        else
            offset = 4;    
        
        if(mAllBackgroundAssets[offset] != null)
            return;
        
        Resources r = getResources();
        
        for(int i=offset; i< offset + 2; i++)
        {
            mAllBackgroundAssets[i] = r.getDrawable(mAllBackgroundResourceIds[i]);
        }
    }
    
    /**
     * Do initialization setup.
     */
    private void init(Context context, AttributeSet attrs, int defStyle)
    {
        //background
        mIsCustomBackground = getBackground() != null;        
        
        // Attribute indices used below: 0 is the id-list resource, 1-5 are padding, 6 is mode, 7
        // is multiply color.
        Resources r = context.getResources();
        // use Class HtcEditText to get intialization values
        TypedArray apply = context.obtainStyledAttributes(attrs, R.styleable.HtcEditText, defStyle,
                33751197);

        // A default of -1 marks an attribute as not set, because any real pixel size is 0 or more.
        mUserPadding = apply.getDimensionPixelSize(1,-1);
        mUserPaddingLeft = apply.getDimensionPixelSize(2,-1);
        mUserPaddingTop = apply.getDimensionPixelSize(3,-1);
        mUserPaddingRight = apply.getDimensionPixelSize(4,-1);
        mUserPaddingBottom = apply.getDimensionPixelSize(5,-1);

        // The XML mode value passes through HtcInputFieldUtil.mapXMLMode before setMode normalizes
        // it.
        mMode = HtcInputFieldUtil.mapXMLMode(apply.getInt(6, MODE_BRIGHT_BACKGROUND));

        //setup background
        TypedArray a = r.obtainTypedArray(apply.getResourceId(0, 34471947));
        // The id list is needed only for the self-drawn background, but the typed array is
        // recycled in both cases.
        if (!mIsCustomBackground) {
            initBackgroundIdList(a);
        }
        a.recycle();
        
        // fall back to the default multiply color if none is set
        if (!mIsCustomBackground)
        {
            // A color of 0 counts as unset and falls back to the resource color, so a fully
            // transparent 0 can't be chosen here.
            mMultiplyColor = apply.getColor(7, 0);            
            if(mMultiplyColor == 0)
            {
                mMultiplyColor = r.getColor(33947651);
            }
        }
        apply.recycle();

        //setup background and padding
        setMode(mMode);                  
        
        // Press animation objects exist only for the self-drawn background. onTouchEvent also
        // checks the background type before using them.
        if (!mIsCustomBackground) {
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            mDownAnimatorSet = new AnimatorSet();
            mDownInterpolator = new LinearInterpolator();
            // The property forwards each value to setDrawableAlpha. It fades the multiply layer
            // from transparent to opaque.
            mDownAlphaAnimator = ObjectAnimator.ofInt(this, new Property<HtcEditText, Integer>(Integer.class, "drawableAlpha") {
                @Override
                public Integer get(HtcEditText object) {
                    // Start and end values are passed explicitly, so the animator does not need
                    // this getter for a starting value.
                    return 0;
                }

                @Override
                public void set(HtcEditText object, Integer value) {
                    object.setDrawableAlpha(value);
                }
            }, 0, 255);
            // Linear timing over 300 ms, so the alpha rises about 0.85 per millisecond from 0 to
            // 255.
            mDownAlphaAnimator.setInterpolator(mDownInterpolator);
            mDownAnimatorSet.playTogether(mDownAlphaAnimator);
            mDownAnimatorSet.setDuration(300);
            // Only start, end and cancel matter; they keep mIsDownAnimating in step with the
            // animator.
            mDownAnimatorSet.addListener(new Animator.AnimatorListener() {
                
                @Override
                public void onAnimationStart(Animator animation)
                {
                    onDownAnimationStart();
                }
                
                @Override
                public void onAnimationRepeat(Animator animation)
                {
                    
                }
                
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    onDownAnimationEnd();
                }
                
                @Override
                public void onAnimationCancel(Animator animation)
                {
                    onDownAnimationCancel();
                }
            });
        }
    }
    
    /**
     * Allocates both arrays once, then reads the six ids, using a fixed fallback for any entry the
     * list lacks. The whole cache is cleared afterward so drawables from an earlier list are
     * reloaded.
     */
    private void initBackgroundIdList(TypedArray a)
    {
        
        if(mAllBackgroundResourceIds == null)
        {
            mAllBackgroundResourceIds = new int[6];
            mAllBackgroundAssets = new Drawable[6];
        }
        
        try
        {
            mAllBackgroundResourceIds[0] = a.getResourceId(0, 34078733);
            mAllBackgroundResourceIds[1] = a.getResourceId(1, 34078734);

            mAllBackgroundResourceIds[2] = a.getResourceId(2, 34078831);
            mAllBackgroundResourceIds[3] = a.getResourceId(3, 34078832);

            mAllBackgroundResourceIds[4] = a.getResourceId(4, 34078829);
            mAllBackgroundResourceIds[5] = a.getResourceId(5, 34078830);        
        }
        catch(Exception ex)
        {
            // If reading fails, the same fallbacks apply to all six entries.
            mAllBackgroundResourceIds[0] = 34078733;
            mAllBackgroundResourceIds[1] = 34078734;

            mAllBackgroundResourceIds[2] = 34078831;
            mAllBackgroundResourceIds[3] = 34078832;

            mAllBackgroundResourceIds[4] = 34078829;
            mAllBackgroundResourceIds[5] = 34078830;    
        }
          
        // Clearing every slot makes checkBackgroundAssets reload each pair on next use.
        for(int i=0; i< 6; i++)
        {
            mAllBackgroundAssets[i] = null;
        }               
    }

    private void onDownAnimationEnd()
    {
        mIsDownAnimating = false;   
    }

    private void onDownAnimationStart()
    {
        mIsDownAnimating = true;  
    }
    
    /**
     * A fresh press restarts the fade from 0 every time.
     */
    private void startDownAnimation()
    {
        mIsDown = true;    
        
        if(mIsDownAnimating)
        {
            // end() jumps a running fade to 255 and fires onAnimationEnd before the restart below.
            mDownAnimatorSet.end();   
        }        
        
        mDownAnimatorSet.start();
    }

    private void startMoveAnimation()
    {
        // The fade is not cancelled. Clearing the flag is enough, because draw then skips the
        // tinted layer unless the view is focused.
        mIsDown = false;
        invalidate();
    }

    private void startUpAnimation()
    {
        mIsDown = false;
        invalidate();
    }
    
    // reset the animating flag so the next press can start the animation again
    void onDownAnimationCancel()
    {
        mIsDownAnimating = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Feedback runs only when the view is enabled and the current background is the visible
        // self-drawn drawable.
        final Drawable d = getBackground();
        if (isEnabled() && d != null && d instanceof ScaleDimDrawable && d.isVisible()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Each new press resets the move state.
                mIsMove = false;
                startDownAnimation();
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL
                    || event.getAction() == MotionEvent.ACTION_UP) {
                // If the finger already left the slop area, the reset was done then.
                if (!mIsMove) {
                    startUpAnimation();
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (!mIsMove) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    int slop = mTouchSlop;
                    // Example: width 200, slop 16. Any x from -16 to 215 counts as inside, and x =
                    // 216 marks a move.
                    if (x < 0 - slop || x >= getWidth() + slop || y < 0 - slop
                            || y >= getHeight() + slop) {
                        mIsMove = true;
                        startMoveAnimation();
                    }
                }
            }

        }
        // The event always reaches EditText, so cursor and selection handling are unaffected.
        return super.onTouchEvent(event);
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        
        // Any other drawable, including null, marks the background as custom. setMode then stops
        // replacing it, and touch feedback is skipped.
        if(background instanceof ScaleDimDrawable)            
            mIsCustomBackground = false;
        else
            mIsCustomBackground = true;
    }
    
    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
        
        if(background instanceof ScaleDimDrawable)            
            mIsCustomBackground = false;
        else
            mIsCustomBackground = true;
    }
    
    // setter for the "drawableAlpha" property animated on press
    protected void setDrawableAlpha(int i)  
    {
        // After the user sets an alpha, the fade keeps invalidating but leaves that alpha alone.
        if(!mIsUserSetAlpha)
            mBackground.getMutiplyDrawable().setAlpha(i);
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Alpha applies to the whole view: 0.4 for dark mode and 0.5 for the other modes when
        // disabled.
        if (!enabled)
        {
            if(mMode == MODE_DARK_BACKGROUND)
                setAlpha(0.4f);
            else
                setAlpha(0.5f);                
        }
        else
            setAlpha(1.0f);

        super.setEnabled(enabled);        
    }

    /**
     * Set editText display mode. Will switch different background image and color.
     * 
     * <p>
     * If you're using self inflated or self assigned background image in this editText. Do not use mode to change padding.
     * 
     * @param mode
     *            Display mode
     */
    public void setMode(int mode)
    {
        
        // Skips only after initialization, so the constructor's call always builds the background.
        if(mMode == mode && mInit)
            return;
        
        // Unknown values fall back to the bright mode.
        if(mode != MODE_BRIGHT_BACKGROUND && mode != MODE_DARK_BACKGROUND && mode != MODE_BRIGHT_FULL_BACKGROUND)
            mode = MODE_BRIGHT_BACKGROUND;
        
        mInit = false;

        mMode = mode;
        // With a custom background, only mMode changes; background, padding and text appearance
        // stay as they are.
        if (!mIsCustomBackground) {
            
            // The constructor loads this mode's drawables and resets mDefaultPadding*, so the
            // defaults read below match the new mode.
            mBackground = new ScaleDimDrawable(getContext());
            super.setBackground(mBackground);
            // Example: padding=8 sets all sides to 8. With only paddingLeft=12, left is 12 and the
            // other sides use the drawable defaults. With nothing set, padding is not touched
            // here.
            if (mUserPadding >= 0) {
                // Calls super, so this padding is not recorded as user padding.
                super.setPadding(mUserPadding, mUserPadding, mUserPadding, mUserPadding);
            } else if (mUserPaddingLeft >= 0 || mUserPaddingTop >= 0 || mUserPaddingRight >= 0
                    || mUserPaddingBottom >= 0) {
                int pl = mUserPaddingLeft >= 0 ? mUserPaddingLeft : mDefaultPaddingLeft;
                int pt = mUserPaddingTop >= 0 ? mUserPaddingTop : mDefaultPaddingTop;
                int pr = mUserPaddingRight >= 0 ? mUserPaddingRight : mDefaultPaddingRight;
                int pb = mUserPaddingBottom >= 0 ? mUserPaddingBottom : mDefaultPaddingBottom;                
                super.setPadding(pl, pt, pr, pb);
            } 
            
            // Each mode has its own default font style.
            setTextAppearance(mContext, HtcInputFieldUtil.getDefaultFontStyleByMode(mMode));   
            
        }
        
        mInit = true;                
    }
            
    /**
     * Set the padding (left,top,right,bottom)of the view.
     * 
     * @param left
     *            Left padding of the background. Pixel(s)
     * @param top
     *            Top padding of the background. Pixel(s)
     * @param right
     *            Right padding of the background. Pixel(s)
     * @param bottom
     *            Bottom padding of the background. Pixel(s)
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom)
    {
        // After initialization, the values are recorded so the next mode switch reapplies them.
        // mUserPadding is unchanged, so a padding attribute from XML still wins at that switch.
        super.setPadding(left, top, right, bottom);
        if(mInit)
        {
            mUserPaddingLeft = left;
            mUserPaddingTop = top;
            mUserPaddingRight = right;
            mUserPaddingBottom = bottom;           
        }
        
    }

    /**
     * Update the color of component by input color array.
     * 
     * @param color
     *            array [0] : HighlightedTextColor
     *            array [2] : MultiplyColor
     *            None of the first three entries may be 0, otherwise nothing is updated.
     */
    public void updateCustomThemeColor(int[] color)
    {
        // At least three entries are required, and indices 0, 1 and 2 must all be nonzero.
        if(color == null || color.length < 3)
            return;
        
        if(color[0] == 0 || color[1] == 0 || color[2] == 0)
            return;
        
        // Stored on the view as well, so drawables built by later setMode calls use this color.
        mMultiplyColor = color[2];   
        
        //update multiply color        
        if (mBackground != null)
            mBackground.setColor(mMultiplyColor);                
        
        //update highlighted color
        setHighlightColor(color[0]);   
    }
    
    
    
    /**
     * Two-layer background. The front layer is always drawn, and the multiply layer is drawn over
     * it only while the view is pressed or focused. Outside dark mode, that layer is tinted with
     * an SRC_ATOP filter of the current color.
     */
    private class ScaleDimDrawable extends Drawable {
        
        private Drawable mMutiplyDrawable;
        private Drawable mFrontDrawable;        
        private PorterDuffColorFilter mPorterDuffColorFilter;
        private int mColor;       
        
        /**
         * Scratch rectangle that receives the front drawable's own padding.
         */
        private Rect mRestPadding;
       
        public ScaleDimDrawable(Context context) {
            // Loads the pair for the current mode first, so the cache slots read below are filled.
            checkBackgroundAssets(HtcEditText.this.mMode);
            
            if (mMode == MODE_DARK_BACKGROUND){
                if(mAllBackgroundAssets != null)
                {
                    mMutiplyDrawable = mAllBackgroundAssets[0];
                    mFrontDrawable = mAllBackgroundAssets[1];
                }
            }
            else if(mMode == MODE_BRIGHT_FULL_BACKGROUND){
                if(mAllBackgroundAssets != null)
                {
                    mMutiplyDrawable = mAllBackgroundAssets[4];
                    mFrontDrawable = mAllBackgroundAssets[5];
                }
            }  
            else
            {
                if(mAllBackgroundAssets != null)
                {
                    mMutiplyDrawable = mAllBackgroundAssets[2];
                    mFrontDrawable = mAllBackgroundAssets[3];
                }
            }
            
            // mColor starts at 0 in each new instance, so a filter is created unless the multiply
            // color is also 0.
            if(mColor != mMultiplyColor)
            {
                mColor = mMultiplyColor;
                mPorterDuffColorFilter = new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            }

            // padding
            initPadding();
        }
        
        /**
         * Left and right come from a dimension resource, and top and bottom from the front
         * drawable's padding. The results go into the view's default padding fields.
         */
        private void initPadding() {
            Resources r = getResources();
            mDefaultPaddingLeft = r.getDimensionPixelSize(33882113);
            mDefaultPaddingRight = mDefaultPaddingLeft;
            mRestPadding = new Rect();
            mFrontDrawable.getPadding(mRestPadding);
            mDefaultPaddingTop = mRestPadding.top;
            mDefaultPaddingBottom = mRestPadding.bottom;
        }
         	

		@Override
        public void draw(Canvas canvas) {
            if(mFrontDrawable.isVisible()) {
                mFrontDrawable.draw(canvas);
                // Neither pressed nor focused: only the front layer stays visible.
                if ((!mIsDown && !isFocused()))
                {
                    // Dark mode returns here, after only the front layer is drawn.
                    if(mMode == MODE_DARK_BACKGROUND)
                        return;

                    mMutiplyDrawable.clearColorFilter();
                }
                else
                {
                    // Dark mode draws the multiply layer untinted.
                    if (mMode != MODE_DARK_BACKGROUND)
                        mMutiplyDrawable.setColorFilter(mPorterDuffColorFilter);
                    mMutiplyDrawable.draw(canvas);
                }
            }
        }

        @Override
        public int getIntrinsicHeight() {
            // Size follows the front layer; both layers get the same bounds.
            return mFrontDrawable.getIntrinsicHeight();
        }

        @Override
        public int getIntrinsicWidth() {
            return mFrontDrawable.getIntrinsicWidth();
        }
        
        Drawable getMutiplyDrawable()
        {
            return mMutiplyDrawable;
        }
        
        @Override
        public int getOpacity() {
            return 1;
        }
        
        @Override
        public boolean getPadding(Rect padding) {

            // Reports the defaults set by initPadding; this returns false only when there is no
            // front drawable.
            if (mFrontDrawable != null) {
                padding.left = mDefaultPaddingLeft;
                padding.top = mDefaultPaddingTop;
                padding.right = mDefaultPaddingRight;
                padding.bottom = mDefaultPaddingBottom;
                return true;
            }
            return false;
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // Both layers share the full bounds, so the tint exactly covers the front layer.
            mMutiplyDrawable.setBounds(bounds);
            mFrontDrawable.setBounds(bounds);
        }

        @Override
        protected boolean onStateChange(int[] state) {
            return super.onStateChange(state);
        }

        @Override
        public void setAlpha(int alpha) {
            // Marks the alpha as user-set, which stops the press fade in setDrawableAlpha.
            mIsUserSetAlpha = true;
            mMutiplyDrawable.setAlpha(alpha);
            mFrontDrawable.setAlpha(alpha);
        }

        public void setColor(int color)
        {
            // Same color is a no-op. Otherwise the filter is rebuilt and the drawable redraws.
            if(mColor == color)
                return;
            
            mColor = color;
            mPorterDuffColorFilter = new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            invalidateSelf();
        }
        /**
         * Outside color filters are ignored; the tint comes only from mPorterDuffColorFilter.
         */
        @Override
        public void setColorFilter(ColorFilter cf) {
        	// Do nothing
        }
        
        @Override
        public boolean setVisible(boolean visible, boolean restart)
        {
            // Both layers follow visibility, and the front layer's result is returned.
            // onTouchEvent reads this visibility before giving feedback.
            mMutiplyDrawable.setVisible(visible, restart);
            return mFrontDrawable.setVisible(visible, restart);            
        }
    }
}
