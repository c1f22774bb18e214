/*
 * Wraps one inner drawable, read from XML by inflate, and lays it out as a thin divider inside the
 * bounds its host assigns. inflate reads the inner drawable, orientation, optional fixed width and
 * height, and four paddings. setBounds then trims the inner bounds along the divider's length by
 * the paddings and pins its thickness to the configured or intrinsic size. Drawing, alpha, color
 * filter, opacity and padding queries pass to the inner drawable, and fall back to a no-op or the
 * superclass default when none was inflated.
 */
package com.htc.graphic;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import com.htc.htcjavaflag.HtcBuildFlag;
import com.htc.internal.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("InlinedApi")
public class DividerDrawable extends Drawable {
    private static final boolean DEBUG = HtcBuildFlag.Htc_DEBUG_flag;
    private static final String TAG = DividerDrawable.class.getSimpleName();
    private Drawable mDrawable;
    private int mHeight;
    private int mOrientation;
    private int mPaddingBottom;
    private int mPaddingLeft;
    private int mPaddingRight;
    private int mPaddingTop;
    private int mWidth;

    // Orientation 1 lays the divider out vertically, 0 horizontally; padding is applied along the divider's length.
    private void setBoundary(int left, int top, int right, int bottom) {
        if (this.mDrawable == null) {
            if (DEBUG) {
                Log.e(TAG, "setBounds mDrawable=null");
            }
            return;
        }
        if (this.mOrientation == 1) {
            if (this.mWidth > 0) {
                // Thickness starts at x 0, not at left. Example: width 2, paddingTop 10,
                // paddingBottom 10 and bounds (0,0,100,200) give inner bounds (0,10,2,190).
                this.mDrawable.setBounds(0, this.mPaddingTop + top, this.mWidth, bottom - this.mPaddingBottom);
            } else if (this.mDrawable.getIntrinsicWidth() > 0) {
                this.mDrawable.setBounds(0, this.mPaddingTop + top, this.mDrawable.getIntrinsicWidth(), bottom - this.mPaddingBottom);
            } else {
                // Neither a configured nor an intrinsic width is positive, so the inner bounds get
                // zero width.
                this.mDrawable.setBounds(0, this.mPaddingTop + top, 0, bottom - this.mPaddingBottom);
            }
        } else if (this.mOrientation == 0) {
            if (this.mHeight > 0) {
                this.mDrawable.setBounds(this.mPaddingLeft + left, 0, right - this.mPaddingRight, this.mHeight);
            } else if (this.mDrawable.getIntrinsicHeight() > 0) {
                this.mDrawable.setBounds(this.mPaddingLeft + left, 0, right - this.mPaddingRight, this.mDrawable.getIntrinsicHeight());
            } else {
                // This branch is reached only when the intrinsic height is not positive, and that
                // value is still used as the bottom edge.
                this.mDrawable.setBounds(left + this.mPaddingLeft, 0, right - this.mPaddingRight, this.mDrawable.getIntrinsicHeight());
            }
        }
    }

    public void draw(Canvas canvas) {
        if (this.mDrawable == null || canvas == null) {
            if (DEBUG) {
                Log.d(TAG, "draw mDrawable=null");
            }
        } else {
            this.mDrawable.draw(canvas);
        }
    }

    public int getIntrinsicHeight() {
        if (this.mDrawable != null) {
            if (this.mOrientation == 1) {
                if (this.mHeight > 0) {
                    // A vertical divider with a fixed height reports that height minus the
                    // vertical paddings, e.g. 100 - 10 - 10 = 80. Without one, it falls through to
                    // the inner drawable's intrinsic height.
                    return (this.mHeight - this.mPaddingTop) - this.mPaddingBottom;
                }
            } else if (this.mOrientation != 0 || this.mHeight <= 0) {
                return this.mDrawable.getIntrinsicHeight();
            } else {
                // A horizontal divider reports its fixed thickness directly.
                return this.mHeight;
            }
            return this.mDrawable.getIntrinsicHeight();
        }
        return super.getIntrinsicHeight();
    }

    public int getIntrinsicWidth() {
        if (this.mDrawable != null) {
            if (this.mOrientation == 1) {
                if (this.mWidth > 0) {
                    return this.mWidth;
                }
            } else if (this.mOrientation != 0 || this.mWidth <= 0) {
                return this.mDrawable.getIntrinsicWidth();
            } else {
                // A horizontal divider with a fixed width reports it less the horizontal paddings,
                // e.g. 50 - 5 - 5 = 40.
                return (this.mWidth - this.mPaddingLeft) - this.mPaddingRight;
            }
            return this.mDrawable.getIntrinsicWidth();
        }
        return super.getIntrinsicWidth();
    }

    public int getMinimumHeight() {
        return getIntrinsicHeight();
    }

    public int getMinimumWidth() {
        return getIntrinsicWidth();
    }

    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN, returned when nothing was inflated.
        return this.mDrawable != null ? this.mDrawable.getOpacity() : 0;
    }

    public boolean getPadding(Rect padding) {
        if (this.mDrawable == null) {
            return super.getPadding(padding);
        }
        return this.mDrawable.getPadding(padding);
    }

    @SuppressLint({"InlinedApi"})
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws XmlPullParserException, IOException {
        super.inflate(r, parser, attrs, theme);
        // Orientation defaults to 1 (vertical). Width and height default to -2, which fails the >
        // 0 checks elsewhere, so the intrinsic size is used instead.
        TypedArray a = r.obtainAttributes(attrs, R.styleable.DividerDrawable);
        this.mDrawable = a.getDrawable(7);
        this.mOrientation = a.getInteger(0, 1);
        this.mWidth = a.getDimensionPixelSize(6, -2);
        this.mHeight = a.getDimensionPixelSize(5, -2);
        this.mPaddingLeft = a.getDimensionPixelSize(1, 0);
        this.mPaddingTop = a.getDimensionPixelSize(2, 0);
        this.mPaddingRight = a.getDimensionPixelSize(3, 0);
        this.mPaddingBottom = a.getDimensionPixelSize(4, 0);
        // The TypedArray is recycled only after every value has been read out of it.
        a.recycle();
    }

    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (this.mDrawable != null) {
            // This copies the full outer bounds to the inner drawable. The setBounds overrides
            // then replace them with the padded, thickness-limited bounds.
            this.mDrawable.setBounds(bounds);
        }
    }

    public void setAlpha(int alpha) {
        if (this.mDrawable != null) {
            this.mDrawable.setAlpha(alpha);
        }
    }

    public void setBounds(int left, int top, int right, int bottom) {
        // super.setBounds runs first because it can trigger onBoundsChange, which resets the inner
        // bounds. setBoundary must come after it, or the padding would be overwritten.
        super.setBounds(left, top, right, bottom);
        setBoundary(left, top, right, bottom);
    }

    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        // Null bounds skip the inner layout and are only logged in debug builds.
        if (bounds != null) {
            setBoundary(bounds.left, bounds.top, bounds.right, bounds.bottom);
        } else if (DEBUG) {
            Log.e(TAG, "setBounds bounds=null");
        }
    }

    public void setColorFilter(ColorFilter cf) {
        if (this.mDrawable != null) {
            this.mDrawable.setColorFilter(cf);
        }
    }
}
