/*
 * A checkable text view that draws a radio-style indicator near its right edge, in a right padding
 * as wide as an action button. Each constructor resets the fields and then calls init, which loads
 * a category colour and two drawables through helper classes, records their half-sizes and sets
 * the padding. onSizeChanged raises a flag, and the next onDraw uses it to recompute the
 * indicator's centre and the bounds of both drawables. Each draw paints the outer drawable and
 * then the rest drawable, which is tinted only while checked; setChecked and toggle change that
 * state.
 */
package com.htc.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

@Deprecated
public class HtcRadioTextView extends TextView implements Checkable {
    private boolean mChecked;
    private int mColor;
    private int mDeviceMode;

    private Drawable mDrawable;

    private int mDrawableCenterX;
    private int mDrawableCenterY;

    private Drawable mDrawableRest;
    /**
     * Set by onSizeChanged and cleared by onDraw, so bounds are recomputed only on the first draw
     * after a size change.
     */
    private boolean mIsSizeChanged;
    /**
     * Gap between the view's right edge and the outer drawable: half of what the action button
     * width leaves after the drawable's width.
     */
    private int mMargin;

    /**
     * Half the outer drawable's intrinsic size, used as the half-extent of its bounds around the
     * shared centre.
     */
    private int mOuterxOffset;
    private int mOuteryOffset;
    private PorterDuffColorFilter mPorterDuffColorFilter;
    /**
     * Half-sizes of the rest drawable, so both drawables stay centred on the same point even if
     * their sizes differ.
     */
    private int mRestxOffset;
    private int mRestyOffset;
    private int mTextPaddingLeft;
    private int mTextPaddingRight;
    private int mMode;

    public HtcRadioTextView(Context context) {
        super(context);
        this.mMargin = 0;
        this.mTextPaddingLeft = 0;
        this.mTextPaddingRight = 0;
        this.mColor = 0;
        this.mIsSizeChanged = false;
        this.mDrawableCenterX = 0;
        this.mDrawableCenterY = 0;
        this.mOuterxOffset = 0;
        this.mOuteryOffset = 0;
        this.mRestxOffset = 0;
        this.mRestyOffset = 0;
        this.mChecked = false;
        // mDeviceMode and mMode are read by setUpResources for the action button width, so they
        // must be set before init runs.
        this.mDeviceMode = 2000;
        this.mMode = 0;
        this.mDrawable = null;
        this.mDrawableRest = null;
        // init runs last, so the values it computes are not reset by the defaults above.
        init(context, null);
    }

    public HtcRadioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mMargin = 0;
        this.mTextPaddingLeft = 0;
        this.mTextPaddingRight = 0;
        this.mColor = 0;
        this.mIsSizeChanged = false;
        this.mDrawableCenterX = 0;
        this.mDrawableCenterY = 0;
        this.mOuterxOffset = 0;
        this.mOuteryOffset = 0;
        this.mRestxOffset = 0;
        this.mRestyOffset = 0;
        this.mChecked = false;
        this.mDeviceMode = 2000;
        this.mMode = 0;
        this.mDrawable = null;
        this.mDrawableRest = null;
        init(context, attrs);
    }

    public HtcRadioTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mMargin = 0;
        this.mTextPaddingLeft = 0;
        this.mTextPaddingRight = 0;
        this.mColor = 0;
        this.mIsSizeChanged = false;
        this.mDrawableCenterX = 0;
        this.mDrawableCenterY = 0;
        this.mOuterxOffset = 0;
        this.mOuteryOffset = 0;
        this.mRestxOffset = 0;
        this.mRestyOffset = 0;
        this.mChecked = false;
        this.mDeviceMode = 2000;
        this.mMode = 0;
        this.mDrawable = null;
        this.mDrawableRest = null;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setUpResources(context, attrs, "common_circle_outer", "common_circle_pressed",
                "common_circle_rest", "common_radiobutton_rest", "common_radiobutton_on");
        // Keeps the row at least as tall as a standard list item, whatever the text height.
        setMinimumHeight(HtcListItemUtil.getDesiredListItemHeight(0));
    }

    private void setUpResources(Context context, AttributeSet attrs, String sDrawableResName,
            String sPressedDrawableResName, String sRestDrawableResName,
            String sRestButtonDrawableResName, String sPressedButtonDrawableResName) {
        // With no context or resources, the drawables stay null, so onDraw draws only the text.
        if (context != null) {
            Resources resources = context.getResources();
            if (resources != null) {
                this.mColor = HtcButtonUtil.getCategoryColor(context, attrs);
                // SRC_ATOP paints the colour only over the drawable's existing pixels, so the
                // shape is kept and only its colour changes.
                this.mPorterDuffColorFilter = new PorterDuffColorFilter(this.mColor, PorterDuff.Mode.SRC_ATOP);
                this.mDrawable = HtcButtonUtil.getButtonDrawable(context, attrs, 0, 2);
                if (this.mDrawable != null) {
                    // Mutating gives this view its own drawable state, so bounds and colour
                    // filters set here do not change other users of the same resource.
                    this.mDrawable.mutate();
                }

                this.mDrawableRest = HtcButtonUtil.getButtonDrawable(context, attrs, 0, 8);
                if (this.mDrawableRest != null) {
                    this.mDrawableRest.mutate();
                }

                if (this.mDrawable != null) {
                    this.mOuterxOffset = this.mDrawable.getIntrinsicWidth() / 2;
                    this.mOuteryOffset = this.mDrawable.getIntrinsicHeight() / 2;
                    // Example: action button width 60 and drawable width 40 give a margin of 10.
                    this.mMargin = (HtcListItemUtil.getActionButtonWidth(context, this.mDeviceMode, this.mMode) - this.mDrawable
                            .getIntrinsicWidth()) / 2;
                }

                if (this.mDrawableRest != null) {
                    this.mRestxOffset = this.mDrawableRest.getIntrinsicWidth() / 2;
                    this.mRestyOffset = this.mDrawableRest.getIntrinsicHeight() / 2;
                }

                this.mTextPaddingLeft = resources
                        .getDimensionPixelSize(33882151);
                // Reserving the full action button width on the right keeps the text from running
                // under the indicator.
                this.mTextPaddingRight = HtcListItemUtil.getActionButtonWidth(this.mContext,
                        this.mDeviceMode, this.mMode);
                setPadding(this.mTextPaddingLeft, 0, this.mTextPaddingRight, 0);
            }
        }
    }

    public boolean isChecked() {
        return this.mChecked;
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.mIsSizeChanged) {
            // Example: width 300, margin 10, outer half-width 20 give centre X 270, so the outer
            // bounds span 250 to 290, ending 10 pixels from the right edge.
            this.mDrawableCenterX = (getMeasuredWidth() - this.mMargin) - this.mOuterxOffset;
            this.mDrawableCenterY = getMeasuredHeight() / 2;
            if (!(this.mDrawable == null || this.mDrawableRest == null)) {
                this.mDrawable.setBounds(this.mDrawableCenterX - this.mOuterxOffset,
                        this.mDrawableCenterY - this.mOuteryOffset, this.mDrawableCenterX
                                + this.mOuterxOffset, this.mDrawableCenterY + this.mOuteryOffset);
                this.mDrawableRest.setBounds(this.mDrawableCenterX - this.mRestxOffset,
                        this.mDrawableCenterY - this.mRestyOffset, this.mDrawableCenterX
                                + this.mRestxOffset, this.mDrawableCenterY + this.mRestyOffset);
            }
            this.mIsSizeChanged = false;
        }

        // Drawing happens only when both drawables loaded; the rest drawable is drawn second, so
        // it appears on top of the outer one.
        if (!(this.mDrawable == null || this.mDrawableRest == null)) {
            this.mDrawable.draw(canvas);
            // The filter is set on every draw, so the tint always matches the current checked
            // state.
            if (this.mChecked) {
                this.mDrawableRest.setColorFilter(this.mPorterDuffColorFilter);
            } else {
                this.mDrawableRest.setColorFilter(null);
            }
            this.mDrawableRest.draw(canvas);
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.mIsSizeChanged = true;
    }

    public void setChecked(boolean checked) {
        // Repeating the current state does nothing, so no redraw is requested.
        if (this.mChecked != checked) {
            this.mChecked = checked;
            invalidate();
        }
    }

    public void toggle() {
        setChecked(!this.mChecked);
    }
}
