/*
 * A two-state switch view that draws a track, a fill layer and a sliding thumb, and moves the
 * thumb between two horizontal centers with a short linear animation. Construction reads styled
 * attributes and a six-slot table of background resource ids, three per mode. setMode then loads
 * that mode's drawables on demand and fixes the minimum size. onSizeChanged derives the checked
 * and unchecked thumb centers and rebuilds the animators, which drive setCenterX. setChecked
 * starts the matching animator and notifies the listener, TextDrawer paints the off label on the
 * track and the on label on the thumb, and SavedState carries the checked flag across recreation.
 */
package com.htc.widget;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.LinearInterpolator;
import android.widget.Checkable;
import android.widget.Switch;

import com.htc.internal.R;

/**
 * Drawable slots are grouped by mode: dark uses base 0 and light uses base 3, and within a group
 * offset 0 is the track, 1 the fill layer and 2 the thumb.
 */
public class HtcToggleButtonLight extends View implements Checkable {
    private static final int ASSET_INDEX_OFFBASE = 0;
    private static final int ASSET_INDEX_ON = 2;
    private static final int ASSET_INDEX_PRESSED = ASSET_INDEX_OFFBASE + 1;
    private static final float DISABLE_ALPHA_BRIGHT = 0.5f;
    private static final float DISABLE_ALPHA_DARK = 0.4f;
    private static final int DURATION = 100;
    private static final int INDEX_DARK_BACKGROUND = 0;
    private static final int INDEX_LIGHT_BACKGROUND = 3;
    public static final int MODE_BRIGHT_BACKGROUND = 0;
    public static final int MODE_DARK_BACKGROUND = 1;
    public static final int MODE_SMALL_BRIGHT_BACKGROUND = 5;
    private static final float NORMAL_ALPHA = 1.0f;
    private static final int NUMBER_BACKGROUND_DRAWABLE = 3;
    private static final int NUMBER_MODE = 2;
    /**
     * Static, yet init overwrites it from resources on each construction, so every instance uses
     * the value read most recently.
     */
    private static int TOGGLE_OUTER_SHIFT = 6;
    /**
     * Static and reassigned in init like TOGGLE_OUTER_SHIFT; it takes part in thumb and label
     * positioning and in the fill-layer visibility test in onDraw.
     */
    private static int TOGGLE_TRIANGLE_WIDTH = 6;
    private static final int UNCHECK_TEXT_ALPHA_BRIGHT = 166;
    private static final int UNCHECK_TEXT_ALPHA_DARK = 166;
    /**
     * Extra width added to the minimum width in setMode, so the measured view is wider than the
     * track by this many pixels.
     */
    private int TOUCH_AREA_MARGIN;
    private Drawable[] mAllBackgroundAssets;
    private int[] mAllBackgroundResourceIds;
    private boolean mBroadcasting;
    private int mCenterX;
    private boolean mChecked;
    private int mCheckedCenterX;
    private Drawable mFocusMask;
    private LinearInterpolator mInterpolator;
    /**
     * Set by onSizeChanged and cleared by draw; setCenterX skips its partial invalidate while it
     * is set.
     */
    private boolean mIsSizeChanged;
    private int mMode;
    private int mMultiplyColor;
    private ObjectAnimator mOffAnimator;
    private AnimatorSet mOffAnimatorSet;
    private ObjectAnimator mOnAnimator;
    private AnimatorSet mOnAnimatorSet;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private int mOuterCenterX;
    private int mOuterCenterY;
    private int mOuterHeight;
    private int mOuterWidth;
    private int mOuterxOffset;
    private int mOuteryOffset;
    private int mRestxOffset;
    private int mRestyOffset;
    private int mTextCenterX;
    TextDrawer mTextDrawer;
    private Drawable mToggleOuter;
    private Drawable mTogglePressed;
    private Drawable mToggleRest;
    private int mUnCheckedCenterX;

    /**
     * Thumb drawable that wraps the current mode's thumb asset and, when the view is checked,
     * paints the on label over it.
     */
    private class RestTextDrawable extends Drawable {
        private Drawable mButtonRest;
        private int mCenterYP;
        private int mTextXCenter;
        private int mWidth;

        /**
         * The delegate drawable is not set here; setMode must run before any draw, bounds or size
         * call, because they all dereference mButtonRest.
         */
        public RestTextDrawable(final Context context) {
        }

        @Override
        public void draw(final Canvas canvas) {
            this.mButtonRest.draw(canvas);
            if (HtcToggleButtonLight.this.isChecked()) {
                HtcToggleButtonLight.this.mTextDrawer.drawText(true, canvas, this.mTextXCenter, this.mCenterYP);
            }
        }

        @Override
        public int getIntrinsicHeight() {
            return this.mButtonRest.getIntrinsicHeight();
        }

        @Override
        public int getIntrinsicWidth() {
            return this.mButtonRest.getIntrinsicWidth();
        }

        @Override
        public int getOpacity() {
            return 1;
        }

        @Override
        public boolean getPadding(final Rect padding) {
            return this.mButtonRest.getPadding(padding);
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        /**
         * Caches vertical center and width for label placement. Example: bounds 40..100 give width
         * 60; with shift 10 and triangle 6 the label x is 40 + 25 + 1 = 66.
         */
        @Override
        protected void onBoundsChange(final Rect bounds) {
            super.onBoundsChange(bounds);
            this.mButtonRest.setBounds(bounds);
            this.mCenterYP = (bounds.top + bounds.bottom) / 2;
            this.mWidth = bounds.right - bounds.left;
            this.mTextXCenter = bounds.left + ((this.mWidth - HtcToggleButtonLight.TOGGLE_OUTER_SHIFT) / 2) + (HtcToggleButtonLight.TOGGLE_TRIANGLE_WIDTH / 4);
        }

        @Override
        protected boolean onStateChange(final int[] stateSet) {
            return super.onStateChange(stateSet);
        }

        @Override
        public void setAlpha(final int alpha) {
        }

        /**
         * Recenters horizontally while keeping the width and the vertical bounds. Integer halving
         * drops a pixel on odd widths: 61 becomes 30 + 30 = 60, and onBoundsChange then stores 60
         * as the new width.
         */
        public void setCenterX(final int centerX) {
            final Rect rect = getBounds();
            setBounds(centerX - (this.mWidth / 2), rect.top, centerX + (this.mWidth / 2), rect.bottom);
        }

        @Override
        public void setColorFilter(final ColorFilter cf) {
        }

        /**
         * Dark mode takes slot 2 and every other mode slot 5, so checkBackgroundAssets must
         * already have loaded that group. The new delegate gets the current bounds so the thumb
         * does not jump when the mode changes.
         */
        public void setMode(final int mode) {
            if (mode == HtcToggleButtonLight.MODE_DARK_BACKGROUND) {
                this.mButtonRest = HtcToggleButtonLight.this.mAllBackgroundAssets[(HtcToggleButtonLight.ASSET_INDEX_ON)];
            } else {
                this.mButtonRest = HtcToggleButtonLight.this.mAllBackgroundAssets[(HtcToggleButtonLight.INDEX_LIGHT_BACKGROUND + HtcToggleButtonLight.ASSET_INDEX_ON)];
            }
            this.mButtonRest.setBounds(getBounds());
        }
    }

    /**
     * The checked flag is written after the superclass state and read back in the same order; the
     * reading constructor casts readValue's result to Boolean.
     */
    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
        boolean checked;

        private SavedState(final Parcel in) {
            super(in);
            this.checked = ((Boolean)in.readValue(null)).booleanValue();
        }

        SavedState(final Parcelable superState) {
            super(superState);
        }

        public String toString() {
            return "HtcToggleButtonLight.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " checked=" + this.checked + "}";
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(Boolean.valueOf(this.checked));
        }
    }

    /**
     * Owns the paint and both labels. Label vertical offsets are computed lazily and reset to -1
     * whenever the text or paint changes, so the next draw measures again.
     */
    private class TextDrawer {
        private static final int MONOSPACE = 3;
        private static final int SANS = 1;
        private static final int SERIF = 2;
        private int mTextColor;
        private CharSequence mTextOff;
        private int mTextOffAlpha;
        private int mTextOffYOffset;
        private CharSequence mTextOn;
        private int mTextOnYOffset;
        private TextPaint mTextPaint;
        private int mTextXCenter;
        private int mTextYCenter;
        private Rect mTextbounds;

        /**
         * Both labels come from getString, and the setters also take String, so the String casts
         * in drawText hold for text stored through these paths.
         */
        public TextDrawer(final Context context) {
            this.mTextOn = null;
            this.mTextOff = null;
            this.mTextPaint = null;
            this.mTextColor = 0;
            this.mTextOffAlpha = 255;
            final Resources res = context.getResources();
            this.mTextOn = res.getString(33817525);
            this.mTextOff = res.getString(33817526);
            this.mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            // Density and compatibility scale make text size and measurement match the device
            // display; center alignment lets drawText pass a center x rather than a left edge.
            this.mTextPaint.density = HtcToggleButtonLight.this.getResources().getDisplayMetrics().density;
            this.mTextPaint.setCompatibilityScaling(HtcToggleButtonLight.this.getResources().getCompatibilityInfo().applicationScale);
            this.mTextPaint.setTextAlign(Align.CENTER);
            this.mTextbounds = new Rect();
        }

        /**
         * Both modes use an off-label alpha of 166; only the text appearance style differs. Index
         * 3 must hold a color list, or a NotFoundException is thrown before the paint changes.
         */
        private void initTextPaint(final int mode) {
            int styleID;
            if (mode == HtcToggleButtonLight.MODE_DARK_BACKGROUND) {
                styleID = 33751262;
                this.mTextOffAlpha = 166;
            } else {
                styleID = 33751261;
                this.mTextOffAlpha = 166;
            }
            final TypedArray appearance = HtcToggleButtonLight.this.getContext().obtainStyledAttributes(styleID, com.android.internal.R.styleable.TextAppearance);
            final ColorStateList textColor = appearance.getColorStateList(3);
            if (textColor == null) {
                if (mode == HtcToggleButtonLight.MODE_DARK_BACKGROUND) {
                    throw new Resources.NotFoundException("The textColor is not defined in common font style: b_toggle_primary_m.");
                } else {
                    throw new Resources.NotFoundException("The textColor is not defined in common font style: toggle_primary_m.");
                }
            }
            this.mTextColor = textColor.getDefaultColor();
            this.mTextPaint.setColor(this.mTextColor);
            // Size defaults to 0 pixels when the style gives none; the family name and the
            // typeface and style indices are read before recycle so they outlive the TypedArray.
            this.mTextPaint.setTextSize(appearance.getDimensionPixelSize(0, 0));
            final String familyName = appearance.getString(12);
            final int typefaceIndex = appearance.getInt(1, -1);
            final int styleIndex = appearance.getInt(2, -1);
            appearance.recycle();
            setTypefaceFromAttrs(familyName, typefaceIndex, styleIndex);
            // Reset because size and typeface may have changed, which would make the cached
            // offsets stale.
            this.mTextOnYOffset = -1;
            this.mTextOffYOffset = -1;
        }

        /**
         * For a positive style, any style bit the resolved typeface lacks is faked on the paint.
         * Example: style BOLD_ITALIC (3) on a typeface that provides only BOLD (1) leaves
         * fakeStyle 2, so text is skewed by -0.25 with no fake bold.
         */
        private void setTypeface(final Typeface tf, final int style) {
            if (style > 0) {
                Typeface typeface;
                if (tf == null) {
                    typeface = Typeface.defaultFromStyle(style);
                } else {
                    typeface = Typeface.create(tf, style);
                }
                this.mTextPaint.setTypeface(typeface);
                final int need = (typeface != null) ? typeface.getStyle() : 0;
                final int fakeStyle = style & ~need;
                this.mTextPaint.setFakeBoldText((fakeStyle & Typeface.BOLD) != 0);
                this.mTextPaint.setTextSkewX(((fakeStyle & Typeface.ITALIC) != 0) ? -0.25f : 0.0f);
                return;
            }
            // A zero or negative style clears any faking left from an earlier mode and uses the
            // typeface as given, which may be null.
            this.mTextPaint.setFakeBoldText(false);
            this.mTextPaint.setTextSkewX(0.0f);
            this.mTextPaint.setTypeface(tf);
        }

        /**
         * A family name wins when Typeface.create returns a non-null result; otherwise indices 1,
         * 2 and 3 select sans, serif and monospace, and any other index leaves tf null so
         * setTypeface falls back to the default for the style.
         */
        private void setTypefaceFromAttrs(final String familyName, final int typefaceIndex, final int styleIndex) {
            Typeface tf = null;
            if (familyName != null) {
                tf = Typeface.create(familyName, styleIndex);
                if (tf != null) {
                    this.mTextPaint.setTypeface(tf);
                    return;
                }
            }
            switch (typefaceIndex) {
                case SANS:
                    tf = Typeface.SANS_SERIF;
                    break;
                case 2:
                    tf = Typeface.SERIF;
                    break;
                case MONOSPACE:
                    tf = Typeface.MONOSPACE;
                    break;
            }
            setTypeface(tf, styleIndex);
        }

        /**
         * Centers the label vertically on centerYP. bounds.top is negative above the baseline, so
         * a top of -20 gives an offset of 10 and the baseline sits 10 pixels below the center. A
         * negative cached offset means not yet measured.
         */
        public void drawText(final boolean on, final Canvas canvas, final int centerX, final int centerYP) {
            CharSequence text;
            int YOffset;
            if (!on) {
                text = this.mTextOff;
                if (this.mTextOffYOffset < 0) {
                    this.mTextPaint.getTextBounds((String)text, 0, text.length(), this.mTextbounds);
                    this.mTextOffYOffset = -(this.mTextbounds.top / 2);
                }
                YOffset = this.mTextOffYOffset;
                // The off label is drawn at the reduced alpha from initTextPaint; the on branch
                // restores full 255, since both share one paint.
                this.mTextPaint.setAlpha(this.mTextOffAlpha);
            } else {
                text = this.mTextOn;
                if (this.mTextOnYOffset < 0) {
                    this.mTextPaint.getTextBounds((String)text, 0, text.length(), this.mTextbounds);
                    this.mTextOnYOffset = -(this.mTextbounds.top / 2);
                }
                YOffset = this.mTextOnYOffset;
                this.mTextPaint.setAlpha(255);
            }
            this.mTextXCenter = centerX;
            this.mTextYCenter = centerYP + YOffset;
            canvas.drawText((String)text, this.mTextXCenter, this.mTextYCenter, this.mTextPaint);
        }

        public CharSequence getTextOff() {
            return this.mTextOff;
        }

        public CharSequence getTextOn() {
            return this.mTextOn;
        }

        public void setMode(final int mode) {
            initTextPaint(mode);
        }

        /**
         * Resetting the offset forces a remeasure on the next draw, since the new text may have
         * different bounds.
         */
        public void setTextOff(final String textOff) {
            this.mTextOff = textOff;
            this.mTextOffYOffset = -1;
        }

        public void setTextOn(final String textOn) {
            this.mTextOn = textOn;
            this.mTextOnYOffset = -1;
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(HtcToggleButtonLight p1, boolean p2);
    }

    public HtcToggleButtonLight(final Context context) {
        this(context, null);
    }

    public HtcToggleButtonLight(final Context context, final AttributeSet attrs) {
        this(context, attrs, 33620033);
    }

    /**
     * Fields are reset before init because init calls setMode and setChecked, which read them.
     */
    public HtcToggleButtonLight(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.mMode = 0;
        this.mChecked = false;
        this.mBroadcasting = false;
        this.mIsSizeChanged = false;
        this.TOUCH_AREA_MARGIN = 0;
        this.mTextDrawer = null;
        this.mTextCenterX = 0;
        this.mFocusMask = null;
        init(context, attrs, defStyle);
    }

    /**
     * Mode 1 uses the dark group at slot 0 and any other value the light group at slot 3. Only the
     * group's first slot is checked, so all three drawables are loaded together or not at all;
     * initBackgroundIdList nulls the slots to force a reload.
     */
    private void checkBackgroundAssets(final int mode) {
        int index;
        if (mode == 1) {
            index = 0;
        } else {
            index = HtcToggleButtonLight.INDEX_LIGHT_BACKGROUND;
        }
        if (this.mAllBackgroundAssets[index] == null) {
            final Resources res = getResources();
            final int last = index + HtcToggleButtonLight.NUMBER_BACKGROUND_DRAWABLE;
            for (int i = index; i < last; i++) {
                this.mAllBackgroundAssets[i] = res.getDrawable(this.mAllBackgroundResourceIds[i]);
            }
        }
    }

    /**
     * For AT_MOST and UNSPECIFIED, this returns the suggested minimum and ignores the spec size.
     * Only EXACTLY uses the spec size.
     */
    public static int getDefaultSize(final int size, final int measureSpec) {
        int result = size;
        final int specMode = View.MeasureSpec.getMode(measureSpec);
        final int specSize = View.MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case View.MeasureSpec.AT_MOST:
                result = size;
                break;
            case View.MeasureSpec.UNSPECIFIED:
                result = size;
                break;
            case View.MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
        boolean enabled = true;
        boolean checked = false;
        int modeValue = 0;
        int multiplyColor = 0;
        this.mAllBackgroundResourceIds = new int[6];
        this.mAllBackgroundAssets = new Drawable[6];
        final Resources res = context.getResources();
        int resId = 34471954;
        boolean clickable = true;
        // Attribute indices used: 0 enabled, 1 background id list, 2 clickable, 3 checked, 4 mode,
        // 5 multiply color.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HtcToggleButton, defStyle, 33751189);
        enabled = a.getBoolean(0, true);
        clickable = a.getBoolean(2, true);
        checked = a.getBoolean(3, false);
        HtcToggleButtonLight.TOGGLE_TRIANGLE_WIDTH = res.getInteger(34406410);
        // The outer shift is the triangle width plus a second resource integer; for example 6 plus
        // 4 gives 10.
        HtcToggleButtonLight.TOGGLE_OUTER_SHIFT = HtcToggleButtonLight.TOGGLE_TRIANGLE_WIDTH + res.getInteger(34406409);
        this.TOUCH_AREA_MARGIN = res.getDimensionPixelOffset(33882116);
        final TypedArray backgroundIdList = res.obtainTypedArray(a.getResourceId(1, resId));
        initBackgroundIdList(backgroundIdList);
        backgroundIdList.recycle();
        // Any mode other than 0 or 1, including MODE_SMALL_BRIGHT_BACKGROUND, falls back to bright
        // background.
        this.mMode = a.getInt(4, modeValue);
        if ((this.mMode != HtcToggleButtonLight.MODE_BRIGHT_BACKGROUND) && (this.mMode != HtcToggleButtonLight.MODE_DARK_BACKGROUND)) {
            this.mMode = HtcToggleButtonLight.MODE_BRIGHT_BACKGROUND;
        }
        // A zero color, also the default when the attribute is absent, is replaced by a resource
        // color, so an explicitly transparent color cannot be chosen here.
        this.mMultiplyColor = a.getColor(5, multiplyColor);
        if (this.mMultiplyColor == 0) {
            this.mMultiplyColor = res.getColor(33947648);
        }
        a.recycle();
        this.mFocusMask = res.getDrawable(34079019);
        if (this.mFocusMask != null) {
            // mutate gives the focus mask its own state, so the SRC_ATOP tint does not spread to
            // other users of the same drawable resource.
            this.mFocusMask.mutate();
            this.mFocusMask.setColorFilter(this.mMultiplyColor, PorterDuff.Mode.SRC_ATOP);
        }
        setClickable(clickable);
        // Runs after mMode is set, because setEnabled picks the disabled alpha by mode.
        setEnabled(enabled);
        // Both helpers must exist before setMode, which calls setMode on each of them.
        this.mToggleRest = new RestTextDrawable(getContext());
        this.mTextDrawer = new TextDrawer(getContext());
        setMode(this.mMode);
        // Empty sets let setChecked below call end and start before any size is known;
        // onSizeChanged replaces them with sets that hold real animators.
        this.mOnAnimatorSet = new AnimatorSet();
        this.mOffAnimatorSet = new AnimatorSet();
        this.mInterpolator = new LinearInterpolator();
        setChecked(checked);
        // Auto importance is raised to yes so accessibility services always see the switch; an
        // explicit value from the caller is kept.
        if (getImportantForAccessibility() == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
            modeValue = View.IMPORTANT_FOR_ACCESSIBILITY_YES;
            setImportantForAccessibility(modeValue);
        }
    }

    /**
     * Uses the thumb centers from onSizeChanged, so it must run after them. The animators target
     * the property "centerX", which ObjectAnimator resolves to a setter named setCenterX; the on
     * animator runs unchecked to checked and the off animator the reverse.
     */
    private void initAnimation() {
        final int[] onArray = { this.mUnCheckedCenterX, this.mCheckedCenterX };
        this.mOnAnimator = ObjectAnimator.ofInt(this, "centerX", onArray);
        this.mOnAnimator.setInterpolator(this.mInterpolator);
        final int[] offArray = { this.mCheckedCenterX, this.mUnCheckedCenterX };
        this.mOffAnimator = ObjectAnimator.ofInt(this, "centerX", offArray);
        this.mOffAnimator.setInterpolator(this.mInterpolator);
        final AnimatorSet mOnAnimatorSet = this.mOnAnimatorSet = new AnimatorSet();
        final Animator[] items = {this.mOnAnimator};
        mOnAnimatorSet.playTogether(items);
        final AnimatorSet mOffAnimatorSet = this.mOffAnimatorSet = new AnimatorSet();
        final Animator[] items2 = {this.mOffAnimator};
        mOffAnimatorSet.playTogether(items2);
        // Both sets last 100 ms, the value of DURATION.
        this.mOnAnimatorSet.setDuration(100L);
        this.mOffAnimatorSet.setDuration(100L);
        this.mOnAnimatorSet.addListener(new AnimatorListener() {
            @Override
			public void onAnimationCancel(final Animator animator) {
                HtcToggleButtonLight.this.onOnAnimationCancel();
            }

            @Override
			public void onAnimationEnd(final Animator animator) {
                HtcToggleButtonLight.this.onOnAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(final Animator animator) {
            }

            @Override
            public void onAnimationStart(final Animator animator) {
                HtcToggleButtonLight.this.onOnAnimationStart();
            }
        });
        this.mOffAnimatorSet.addListener(new AnimatorListener() {
            @Override
			public void onAnimationCancel(final Animator animator) {
                HtcToggleButtonLight.this.onOffAnimationCancel();
            }

            @Override
			public void onAnimationEnd(final Animator animator) {
                HtcToggleButtonLight.this.onOffAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(final Animator animator) {
            }

            @Override
            public void onAnimationStart(final Animator animator) {
                HtcToggleButtonLight.this.onOffAnimationStart();
            }
        });
    }

    /**
     * Any exception while reading the list fills all six slots with built-in ids. The cached
     * drawables are then cleared so checkBackgroundAssets reloads from the new ids on the next
     * setMode.
     */
    private void initBackgroundIdList(final TypedArray typedArray) {
        try {
            this.mAllBackgroundResourceIds[0] = typedArray.getResourceId(0, 34078927);
            this.mAllBackgroundResourceIds[1] = typedArray.getResourceId(1, 34078920);
            this.mAllBackgroundResourceIds[2] = typedArray.getResourceId(2, 34078936);
            this.mAllBackgroundResourceIds[3] = typedArray.getResourceId(3, 34078926);
            this.mAllBackgroundResourceIds[4] = typedArray.getResourceId(4, 34078920);
            this.mAllBackgroundResourceIds[5] = typedArray.getResourceId(5, 34078933);
        } catch (Exception e) {
            this.mAllBackgroundResourceIds[0] = 34078927;
            this.mAllBackgroundResourceIds[1] = 34078920;
            this.mAllBackgroundResourceIds[2] = 34078936;
            this.mAllBackgroundResourceIds[3] = 34078926;
            this.mAllBackgroundResourceIds[4] = 34078920;
            this.mAllBackgroundResourceIds[5] = 34078933;
        }
        for (int i = 0; i < 6; i++) {
            this.mAllBackgroundAssets[i] = null;
        }
    }

    private void onOffAnimationCancel() {
    }

    private void onOffAnimationEnd() {
    }

    private void onOffAnimationStart() {
    }

    private void onOnAnimationCancel() {
    }

    private void onOnAnimationEnd() {
    }

    private void onOnAnimationStart() {
    }

    /**
     * The track and focus mask are centered on the view center, the fill layer shares the track's
     * left edge with its own intrinsic width, and the thumb sits at the checked or unchecked
     * center. Before the first size change the centers are still 0.
     */
    private void setToggleBounds() {
        this.mToggleOuter.setBounds(this.mOuterCenterX - this.mOuterxOffset, this.mOuterCenterY - this.mOuteryOffset, this.mOuterCenterX + this.mOuterxOffset, this.mOuterCenterY + this.mOuteryOffset);
        this.mTogglePressed.setBounds(this.mOuterCenterX - this.mOuterxOffset, this.mOuterCenterY - this.mOuteryOffset, this.mOuterCenterX - this.mOuterxOffset + this.mTogglePressed.getIntrinsicWidth(), this.mOuterCenterY + this.mOuteryOffset);
        if (this.mChecked) {
            this.mCenterX = this.mCheckedCenterX;
        } else {
            this.mCenterX = this.mUnCheckedCenterX;
        }
        this.mToggleRest.setBounds(this.mCenterX - this.mRestxOffset, this.mOuterCenterY - this.mRestyOffset, this.mCenterX + this.mRestxOffset, this.mOuterCenterY + this.mRestyOffset);
        if (this.mFocusMask != null) {
            this.mFocusMask.setBounds(this.mOuterCenterX - this.mOuterxOffset, this.mOuterCenterY - this.mOuteryOffset, this.mOuterCenterX + this.mOuterxOffset, this.mOuterCenterY + this.mOuteryOffset);
        }
    }

    /**
     * Clears the size-change flag after the first full draw, so later thumb moves invalidate only
     * the track area.
     */
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        if (this.mIsSizeChanged) {
            this.mIsSizeChanged = false;
        }
    }

    public CharSequence getTextOff() {
        return this.mTextDrawer.getTextOff();
    }

    public CharSequence getTextOn() {
        return this.mTextDrawer.getTextOn();
    }

    public boolean isChecked() {
        return this.mChecked;
    }

    /**
     * Paint order: track, fill layer, off label, thumb clipped to the track, then the focus mask.
     * The clip hides the part of the thumb that extends past the track at either end.
     */
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        this.mToggleOuter.draw(canvas);
        final Rect rect = this.mToggleOuter.getBounds();
        // The fill layer is drawn only while the thumb's left edge is right of the track's left
        // edge minus the triangle width. Example: track 0..100 with triangle 6 and an unchecked
        // thumb at -30 skips it; a checked thumb at 70 draws it.
        if (this.mTogglePressed.isVisible() && (this.mToggleRest.getBounds().left > (rect.left - HtcToggleButtonLight.TOGGLE_TRIANGLE_WIDTH))) {
            this.mTogglePressed.draw(canvas);
        }
        if (!isChecked()) {
            this.mTextDrawer.drawText(false, canvas, this.mTextCenterX, this.mOuterCenterY);
        }
        canvas.save();
        canvas.clipRect(rect.left, rect.top, rect.right, rect.bottom);
        this.mToggleRest.draw(canvas);
        canvas.restore();
        if (isFocused() && (this.mFocusMask != null)) {
            this.mFocusMask.draw(canvas);
        }
    }

    /**
     * Reported as the platform Switch class so accessibility services announce it as a switch with
     * its checked state.
     */
    public void onInitializeAccessibilityEvent(final AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(Switch.class.getName());
        event.setChecked(isChecked());
    }

    public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(Switch.class.getName());
        info.setCheckable(true);
        info.setChecked(isChecked());
    }

    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * Adds the label for the current state, on or off, unless it is empty.
     */
    public void onPopulateAccessibilityEvent(final AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        final CharSequence label = isChecked() ? getTextOn() : getTextOff();
        if (!TextUtils.isEmpty(label)) {
            event.getText().add(label);
        }
    }

    /**
     * The state must be the SavedState made by onSaveInstanceState; any other Parcelable makes the
     * cast throw. setChecked here runs the animation and notifies the listener when the restored
     * value differs.
     */
    public void onRestoreInstanceState(final Parcelable state) {
        final SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setChecked(ss.checked);
        requestLayout();
    }

    public Parcelable onSaveInstanceState() {
        // Force our ancestor class to save its state
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);
        ss.checked = isChecked();
        return ss;
    }

    /**
     * Example: a 100-wide view, track width 100 (offset 50), thumb width 40 (offset 20) and shift
     * 10 give checked center 50 + 50 - 20 + 10 = 90, so the thumb spans 70..110, and unchecked
     * center -10, so it spans -30..10.
     */
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.mIsSizeChanged = true;
        this.mOuterCenterX = w >> 1;
        this.mOuterCenterY = h >> 1;
        this.mRestxOffset = this.mToggleRest.getIntrinsicWidth() >> 1;
        this.mRestyOffset = this.mToggleRest.getIntrinsicHeight() >> 1;
        this.mCheckedCenterX = (this.mOuterCenterX + this.mOuterxOffset - this.mRestxOffset) + HtcToggleButtonLight.TOGGLE_OUTER_SHIFT;
        this.mUnCheckedCenterX = (this.mOuterCenterX - this.mOuterxOffset - this.mRestxOffset) + HtcToggleButtonLight.TOGGLE_OUTER_SHIFT;
        setToggleBounds();
        // Example with track 0..100, intrinsic width 100, shift 10 and triangle 6: (100 - 10 + 3)
        // / 2 = 46, so the off label is centered at x 54.
        this.mTextCenterX = this.mToggleOuter.getBounds().right - ((((this.mToggleOuter.getIntrinsicWidth() - HtcToggleButtonLight.TOGGLE_OUTER_SHIFT) + (HtcToggleButtonLight.TOGGLE_TRIANGLE_WIDTH / 2)) / 2));
        // Rebuilt on every size change, because the animator end points are the centers just
        // computed.
        initAnimation();
    }

    /**
     * Toggles before super.performClick, so a click listener sees the new state.
     */
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    /**
     * Called by the animators on each frame and kept in step with the thumb drawable's bounds.
     */
    protected void setCenterX(final int centerX) {
        this.mCenterX = centerX;
        ((RestTextDrawable)this.mToggleRest).setCenterX(centerX);
        if (!this.mIsSizeChanged) {
            invalidate(this.mToggleOuter.getBounds());
        }
    }

    /**
     * An unchanged value returns early, so repeated calls neither animate nor notify. Ending the
     * opposite set first snaps any running slide to its end before the new one starts. If the
     * listener calls setChecked again, the nested change is applied and animated, but the
     * mBroadcasting guard stops it from notifying a second time.
     */
    public void setChecked(final boolean checked) {
        if (this.mChecked != checked) {
            this.mChecked = checked;
            if (this.mChecked) {
                this.mOffAnimatorSet.end();
                this.mOnAnimatorSet.start();
            } else {
                this.mOnAnimatorSet.end();
                this.mOffAnimatorSet.start();
            }
            if (!this.mBroadcasting) {
                this.mBroadcasting = true;
                if (this.mOnCheckedChangeListener != null) {
                    this.mOnCheckedChangeListener.onCheckedChanged(this, this.mChecked);
                }
                this.mBroadcasting = false;
            }
        }
    }

    /**
     * Disabled alpha is applied to the whole view: 0.4 on dark background, 0.5 on bright, and 1.0
     * when enabled.
     */
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            if (this.mMode == HtcToggleButtonLight.MODE_DARK_BACKGROUND) {
                this.setAlpha(HtcToggleButtonLight.DISABLE_ALPHA_DARK);
            } else {
                this.setAlpha(HtcToggleButtonLight.DISABLE_ALPHA_BRIGHT);
            }
        } else {
            this.setAlpha(HtcToggleButtonLight.NORMAL_ALPHA);
        }
    }

    /**
     * Values other than 0 and 1 are ignored and leave the current mode as it is. Assets are loaded
     * before the drawables are picked. Thumb centers and animators are not recomputed here; they
     * change only on the next onSizeChanged.
     */
    public void setMode(int mode) {
        if ((mode != HtcToggleButtonLight.MODE_BRIGHT_BACKGROUND) && (mode != HtcToggleButtonLight.MODE_DARK_BACKGROUND)) {
            return;
        }
        int modeToIndex;
        checkBackgroundAssets(mode);
        this.mMode = mode;
        if (mode == HtcToggleButtonLight.MODE_DARK_BACKGROUND) {
            modeToIndex = 0;
        } else {
            this.mMode = HtcToggleButtonLight.MODE_BRIGHT_BACKGROUND;
            modeToIndex = HtcToggleButtonLight.INDEX_LIGHT_BACKGROUND;
        }
        if (this.mAllBackgroundAssets != null) {
            this.mToggleOuter = this.mAllBackgroundAssets[(modeToIndex + HtcToggleButtonLight.ASSET_INDEX_OFFBASE)];
            this.mTogglePressed = this.mAllBackgroundAssets[(modeToIndex + HtcToggleButtonLight.ASSET_INDEX_PRESSED)];
            ((RestTextDrawable)this.mToggleRest).setMode(this.mMode);
            this.mTextDrawer.setMode(this.mMode);
        }
        // The fill layer is tinted with the multiply color each time the mode is applied,
        // including after updateSkinResources changes the color.
        this.mTogglePressed.setColorFilter(this.mMultiplyColor, PorterDuff.Mode.MULTIPLY);
        this.mOuterWidth = this.mToggleOuter.getIntrinsicWidth();
        this.mOuterHeight = this.mToggleOuter.getIntrinsicHeight();
        this.mOuterxOffset = this.mOuterWidth >> 1;
        this.mOuteryOffset = this.mOuterHeight >> 1;
        // The minimum size feeds onMeasure through getDefaultSize, so wrap_content measures to the
        // track height and the track width plus TOUCH_AREA_MARGIN.
        setMinimumHeight(this.mOuterHeight);
        setMinimumWidth(this.mOuterWidth + this.TOUCH_AREA_MARGIN);
        setToggleBounds();
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        this.mOnCheckedChangeListener = listener;
    }

    /**
     * Padding passed here is discarded; layout and drawing center everything on the view center.
     */
    public void setPadding(final int left, final int top, final int right, final int bottom) {
    }

    public void toggle() {
        this.setChecked(!this.mChecked);
    }

    /**
     * Styled attributes come from the given theme context, while the list, colors and strings are
     * read from the view's own resources. A zero color falls back to a different resource than
     * init uses. setMode then reloads the cleared drawables and re-reads the text style.
     */
    public void updateSkinResources(final Context theme) {
        if ((theme == null) || (getResources() == null)) {
            return;
        }
        final Resources resource = getResources();
        int multicolor = 0;
        final TypedArray a = theme.obtainStyledAttributes(null, R.styleable.HtcToggleButton, 0, 33751189);
        final int id = a.getResourceId(1, 34471954);
        final TypedArray backgroundIdList = resource.obtainTypedArray(id);
        this.initBackgroundIdList(backgroundIdList);
        backgroundIdList.recycle();
        this.mMultiplyColor = a.getColor(5, multicolor);
        if (this.mMultiplyColor == 0) {
            this.mMultiplyColor = resource.getColor(33947651);
        }
        a.recycle();
        setMode(this.mMode);
        // The labels are reloaded and their vertical offsets reset through the setters, so custom
        // labels set earlier are replaced.
        this.mTextDrawer.setTextOn(resource.getString(33817525));
        this.mTextDrawer.setTextOff(resource.getString(33817526));
    }
}
