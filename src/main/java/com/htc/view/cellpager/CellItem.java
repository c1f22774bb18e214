/*
 * Builds a fixed set of child views inside one cell of a CellLayout: background layers, a primary
 * image, an avatar, an icon, a primary text and a secondary (title) text. setSectionType picks
 * which children and which background are shown. onMeasure reads the cell span from
 * CellLayout.LayoutParams, using the landscape spans in landscape orientation. It maps the section
 * type and span to an internal Type, loads that Type's margin row and primary-text line limit,
 * then measures the children. onLayout places children from the sizes and margins stored during
 * measuring, so a measure pass must come before layout. Spans with no matching Type become
 * NONSUPPORT, which skips child measuring and all child layout.
 */
package com.htc.view.cellpager;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.text.TextUtils.TruncateAt;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class CellItem extends ViewGroup {
    public static enum Region {
        BACKGROUND, PRIMARY_TEXT, PRIMARY_IMAGE, ICON, TITLE, AVATAR
    }

    public static enum SectionType {
        TEXT, TEXT_IMAGE, TEXT_SMALL_IMAGE, IMAGE, TEXT_IMAGE_AVATAR, TEXT_AVATAR
    }

    private static enum Type {
        TYPE1, TYPE2, TYPE3, TYPE4, TYPE5, TYPE6, TYPE7, TYPE8, TYPE9, TYPE10, NONSUPPORT
    }

    private static final boolean DEBUG = false;

    /**
     * Start and end colors of the top-to-bottom linear gradient used as the item background for
     * the text section types.
     */
    private static final int[] GRADIENT_DRAWABLE_COLOR = new int[] {
        0xFF343434, 0xFF1E1E1E
    };

    private static final String LOG_TAG = "CellItem";

    /**
     * Extra downward shift of the avatar's top edge, used only when TEXT_AVATAR is laid out in a
     * Type other than TYPE6.
     */
    private int mAvatarOffset;

    private ImageView mAvatarImage;

    private int mAvatarSize;

    private int mAvatarStrokeColor;

    /**
     * Thickness of the two bars that the avatar's onDraw paints along its top and bottom edges.
     */
    private int mAvatarStrokeHeight;

    private int mBaseBottomMargin;

    private int mBasePadding;

    private int mBaseGap;

    private Configuration mConfiguration;

    private Context mContext;

    /**
     * Image layer laid over the whole cell. It shows the tiled bitmap for TEXT and TEXT_AVATAR, a
     * resource image for the image section types, and is hidden for TEXT_SMALL_IMAGE.
     */
    private ImageView mFeedLayer;

    private GradientDrawable mGradientBkg;

    private ImageView mIconImage;

    private int mIconImageSize;

    /**
     * Icon margins from the cell's left and bottom edges. The title text is placed relative to the
     * icon, so these also move the title.
     */
    private int mIIBottomMargin;

    private int mIILeftMargin;

    /**
     * Chosen in the measure methods and read by onLayout and setupLayoutMargin. It starts as TYPE1
     * so the constructor's setupLayoutMargin call finds a margin row.
     */
    private Type mInternalItemType = Type.TYPE1;

    /**
     * Each row holds the primary text margins in the order left, top, right, bottom, which is the
     * order setupLayoutMargin copies them into the mPT fields.
     */
    private Map<Type, int[]> mMarginTable = new HashMap<Type, int[]>();

    /**
     * Primary image offsets, applied only in TYPE5. mPITopMargin is reset to 0 by
     * setupLayoutMargin and set again by measureCategory2 when vertical space is left over.
     */
    private int mPILeftMargin;

    private int mPITopMargin;

    private ImageView mPrimaryImage;

    private TextView mPrimaryText;

    /**
     * The four mPT margins are reloaded from the table on every measure pass, then widened to
     * center the text. Because of the reload, the centering offsets do not pile up across passes.
     */
    private int mPTBottomMargin = 0;

    private int mPTLeftMargin = 0;

    private int mPTRightMargin = 0;

    private Resources mResource;

    /**
     * Horizontal margins of the title text beside the icon. The title width is the cell width
     * minus the icon column and these two margins.
     */
    private int mSTLeftMargin;

    private int mSTRightMargin;

    private TextView mSecondaryText;

    private SectionType mSectionType = SectionType.TEXT;

    /**
     * Full-cell layer that is visible only for TEXT_SMALL_IMAGE. It shares the tiled bitmap with
     * the feed layer.
     */
    private ImageView mSmallImageLayer;

    private int mPTTopMargin = 0;

    /**
     * Created lazily on first need and then reused for both image layers.
     */
    private BitmapDrawable mTileModeBkg;

    // Constructor
    public CellItem(Context context) {
        super(context);
        // Each constructor ends in init, so all children exist before setSectionType or getView is
        // called.
        init(context);
    }

    public CellItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CellItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Both measure paths call this first. An item added with any other LayoutParams throws on its
     * first measure, because the span fields are needed.
     */
    private CellLayout.LayoutParams checkLayoutParams() {
        LayoutParams params = getLayoutParams();
        if (params instanceof CellLayout.LayoutParams == false) {
            throw new AndroidRuntimeException("Cellitem need CellLayout.LayoutParams to measure and layout");
        }

        return (CellLayout.LayoutParams) params;
    }

    /**
     * The gap is read from the grandparent, so the item is expected to sit in one intermediate
     * container inside a CellLayout. Any other grandparent gives a gap of 0, which makes the
     * per-cell image size split the full width.
     */
    private int getCellLayoutSingleGapSize() {
        int ret = 0;
        ViewParent hParent = getParent().getParent();

        if (hParent != null && hParent instanceof CellLayout) {
            ret = ((CellLayout) hParent).getGap();
        }

        return ret;
    }

    /**
     * The order of addView sets the drawing order. From bottom to top: small image layer, primary
     * image, feed layer, avatar, icon, primary text, secondary text. So the feed layer is drawn
     * over the primary image.
     */
    private void init(Context context) {
        mContext = context;

        mResource = mContext.getResources();

        mConfiguration = mResource.getConfiguration();

        // Get dimension
        mBasePadding = mResource.getDimensionPixelOffset(33882113);
        mBaseBottomMargin = mResource
                .getDimensionPixelOffset(33882114);
        mBaseGap = mResource.getDimensionPixelOffset(33882115);

        mAvatarOffset = mResource
                .getDimensionPixelOffset(33882124);
        mIconImageSize = mResource
                .getDimensionPixelOffset(33882170);
        mAvatarSize = mResource
                .getDimensionPixelOffset(33882171);
        mAvatarStrokeHeight = mResource
                .getDimensionPixelOffset(33882172);
        mAvatarStrokeColor = mResource
                .getColor(33947662);
        // Create view
        mSmallImageLayer = new ImageView(mContext);
        mSmallImageLayer.setScaleType(ScaleType.FIT_XY);
        addView(mSmallImageLayer);

        mPrimaryImage = new ImageView(mContext);
        mPrimaryImage.setVisibility(INVISIBLE);
        addView(mPrimaryImage);

        mFeedLayer = new ImageView(mContext);
        mFeedLayer.setScaleType(ScaleType.FIT_XY);
        addView(mFeedLayer);

        // The avatar paints its image first, then two stroke-colored bars of mAvatarStrokeHeight
        // across its full width, one at the top edge and one at the bottom edge.
        mAvatarImage = new ImageView(mContext) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                Paint paint = new Paint();
                paint.setColor(mAvatarStrokeColor);
                canvas.drawRect(0, 0, getWidth(), mAvatarStrokeHeight, paint);
                canvas.drawRect(0, getHeight() - mAvatarStrokeHeight, getWidth(), getHeight(), paint);
            }
        };
        mAvatarImage.setScaleType(ScaleType.FIT_XY);
        addView(mAvatarImage);

        mIconImage = new ImageView(mContext);
        mIconImage.setVisibility(INVISIBLE);
        addView(mIconImage);

        mPrimaryText = new TextView(mContext);
        mPrimaryText.setVisibility(INVISIBLE);
        mPrimaryText.setSingleLine(true);
        mPrimaryText.setMaxLines(1);
        mPrimaryText.setTextAppearance(mContext, 33751123);
        // Replaces the appearance's color state list with its default color alone. The primary
        // text then keeps one color in every view state.
        mPrimaryText.setTextColor(mPrimaryText.getTextColors().getDefaultColor());
        mPrimaryText.setEllipsize(TruncateAt.END);
        addView(mPrimaryText);

        mSecondaryText = new TextView(mContext);
        mSecondaryText.setVisibility(INVISIBLE);
        mSecondaryText.setSingleLine(true);
        mSecondaryText.setMaxLines(1);
        mSecondaryText.setTextAppearance(mContext, 33751210);
        mSecondaryText.setEllipsize(TruncateAt.END);
        addView(mSecondaryText);

        // Initialize variable
        mIILeftMargin = mBasePadding;
        mIIBottomMargin = mBaseBottomMargin;
        mSTLeftMargin = mBaseGap;
        mSTRightMargin = mBasePadding;
        mPILeftMargin = mBasePadding; // for type5 Primary Image margin

        // Vertical margins scaled by the longer screen side
        int width = 0;
        int height = 0;
        int maxlen = 0;
        int minlen = 0;

        width = mResource.getDisplayMetrics().widthPixels;
        height = mResource.getDisplayMetrics().heightPixels;

        // minlen becomes 3.5% of the longer screen side. maxlen is then reused to hold 1.5% of it.
        // For a 1920x1080 screen, minlen = (int) 67.2 = 67 and maxlen = (int) 28.8 = 28.
        maxlen = height > width ? height : width;
        minlen = (int) ((double) maxlen * 0.035);

        maxlen = height > width ? height : width;
        maxlen = (int) ((double) maxlen * 0.015);

        int type1[] = new int[] {
                mBasePadding, 0, mBaseBottomMargin, 0
        };
        int type2[] = new int[] {
                mBasePadding, 0, mBaseBottomMargin, 0
        };
        int type3[] = new int[] {
                mBasePadding, 0, mBaseBottomMargin, 0
        };
        int type4[] = new int[] {
                mBasePadding, 0, mBaseBottomMargin, 0
        };
        int type5[] = new int[] {
                mBasePadding, mBasePadding, mBaseBottomMargin, 0
        };
        // TYPE6 and TYPE7 use the 3.5% value as the top and bottom text margins. TYPE8 uses the
        // 1.5% value.
        int type6[] = new int[] {
                mBasePadding, minlen, mBaseBottomMargin, minlen
        };
        // TYPE7 and TYPE8 indent the text past the icon column (padding + gap + icon size) and
        // reserve three bottom margins on the right.
        int type7[] = new int[] {
                mBasePadding + mBaseGap + mIconImageSize, minlen, 3 * mBaseBottomMargin, minlen
        };
        int type8[] = new int[] {
                mBasePadding + mBaseGap + mIconImageSize, maxlen, 3 * mBaseBottomMargin, maxlen
        };
        int type9[] = new int[] {
                0, 0, 0, 0
        };
        int type10[] = new int[] {
                0, 0, 0, 0
        };

        mMarginTable.put(Type.TYPE1, type1);
        mMarginTable.put(Type.TYPE2, type2);
        mMarginTable.put(Type.TYPE3, type3);
        mMarginTable.put(Type.TYPE4, type4);
        mMarginTable.put(Type.TYPE5, type5);
        mMarginTable.put(Type.TYPE6, type6);
        mMarginTable.put(Type.TYPE7, type7);
        mMarginTable.put(Type.TYPE8, type8);
        mMarginTable.put(Type.TYPE9, type9);
        mMarginTable.put(Type.TYPE10, type10);

        // Loads the TYPE1 row so the margins hold defined values before the first measure pass.
        setupLayoutMargin();
    }

    /**
     * Handles every section type except TEXT_SMALL_IMAGE. The icon sits at the bottom left and the
     * title sits to its right with matching bottoms. The primary text then goes either just above
     * the title row (text with image) or down from the top edge.
     */
    private void layoutCategory13(int l, int t, int r, int b) {
        if (mSectionType == SectionType.TEXT_IMAGE ||
                mSectionType == SectionType.IMAGE ||
                mSectionType == SectionType.TEXT_IMAGE_AVATAR) {
            // For the image section types the primary image fills the whole cell.
            mPrimaryImage.layout(l, t, r, b);
        }

        int left = l + mIILeftMargin;
        int right = left + mIconImageSize;
        int bottom = b - mIIBottomMargin;
        int top = bottom - mIconImageSize;
        mIconImage.layout(left, top, right, bottom);

        left = right + mSTLeftMargin;
        right = left + mSecondaryText.getMeasuredWidth();
        top = bottom - mSecondaryText.getMeasuredHeight();
        mSecondaryText.layout(left, top, right, bottom);

        left = l + mPTLeftMargin;
        right = r - mPTRightMargin;
        if (mSectionType == SectionType.TEXT_IMAGE ||
                mSectionType == SectionType.TEXT_IMAGE_AVATAR) {
            // The title's top is still held in top, so the primary text's bottom sits
            // mPTBottomMargin above the title row.
            bottom = top - mPTBottomMargin;
            top = bottom - mPrimaryText.getMeasuredHeight();
        } else {
            top = t + mPTTopMargin;
            bottom = top + mPrimaryText.getMeasuredHeight();
            // Outside TYPE6, TEXT_AVATAR puts the avatar to the left of the text. The text start
            // moves right by the padding plus the avatar width, which matches the width that
            // measureCategory13 took off.
            if (mSectionType == SectionType.TEXT_AVATAR && mInternalItemType != Type.TYPE6) {
                left = left + mBasePadding + mAvatarImage.getMeasuredWidth();
            }
        }

        if (mSectionType != SectionType.IMAGE) {
            mPrimaryText.layout(left, top, right, bottom);
        }

        // The avatar sits directly above the primary text, left-aligned with it, with its bottom
        // at the text's top.
        if (mSectionType == SectionType.TEXT_IMAGE_AVATAR) {
            right = left + mAvatarImage.getMeasuredWidth();
            bottom = top;
            top = bottom - mAvatarImage.getMeasuredHeight();
            mAvatarImage.layout(left, top, right, bottom);
        } else if (mSectionType == SectionType.TEXT_AVATAR) {
            if (mInternalItemType != Type.TYPE6) {
                left = l + mBasePadding;
                right = left + mAvatarImage.getMeasuredWidth();
                // mAvatarOffset moves the avatar down from the text's top edge.
                top = top + mAvatarOffset;
                bottom = top + mAvatarImage.getMeasuredHeight();
                mAvatarImage.layout(left, top, right, bottom);
            } else {
                left = l + mBasePadding;
                right = left + mAvatarImage.getMeasuredWidth();
                // In TYPE6 the avatar sits above the text, separated by mBasePadding.
                // measureCategory13 reserved this space by adding the avatar height and the
                // padding to mPTTopMargin.
                bottom = top - mBasePadding;
                top = bottom - mAvatarImage.getMeasuredHeight();
                mAvatarImage.layout(left, top, right, bottom);
            }
        }
    }

    /**
     * Layout for TEXT_SMALL_IMAGE. The primary image takes one cell at the top left, with a TYPE5
     * offset. The icon and title sit along the bottom. The primary text goes below the image, or
     * beside it in TYPE3.
     */
    private void layoutCategory2(int l, int t, int r, int b) {
        int left = l + mIILeftMargin;

        if (mInternalItemType == Type.TYPE3) {
            // In TYPE3 the image is a left column, so the icon row starts after the image width.
            left = left + mPrimaryImage.getMeasuredWidth();
        }
        int right = left + mIconImageSize;
        int bottom = b - mIIBottomMargin;
        int top = bottom - mIconImageSize;
        mIconImage.layout(left, top, right, bottom);

        left = right + mSTLeftMargin;
        right = left + mSecondaryText.getMeasuredWidth();
        top = bottom - mSecondaryText.getMeasuredHeight();
        mSecondaryText.layout(left, top, right, bottom);

        // Setup Primary Image Bound
        left = l;
        top = t;

        if (mInternalItemType == Type.TYPE5) {
            left = left + mPILeftMargin;
            top = top + mPITopMargin;
        }
        right = left + mPrimaryImage.getMeasuredWidth();
        bottom = top + mPrimaryImage.getMeasuredHeight();
        mPrimaryImage.layout(left, top, right, bottom);

        left = l + mPTLeftMargin;
        if (mInternalItemType == Type.TYPE3) {
            left = left + mPrimaryImage.getMeasuredWidth();
            // Zeroing bottom drops the image's height from the next sum. So in TYPE3 the text top
            // is t + mPTTopMargin, level with the image; with t = 0 and a 10 px margin, top = 10.
            // In TYPE4 and TYPE5, bottom is still the image bottom, so the text starts below the
            // image.
            bottom = 0;
        }

        top = bottom + (t + mPTTopMargin);
        right = left + mPrimaryText.getMeasuredWidth();
        bottom = top + mPrimaryText.getMeasuredHeight();

        mPrimaryText.layout(left, top, right, bottom);
    }

    private void makeGradientDrawableBkg() {
        mGradientBkg = new GradientDrawable(Orientation.TOP_BOTTOM, GRADIENT_DRAWABLE_COLOR);
        mGradientBkg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    }

    private void makeTileModeDrawableBkg() {
        // The raw resource is decoded into a bitmap drawable. try-with-resources closes the
        // stream.
        try (InputStream is = mResource.openRawResource(34078821)) {
            mTileModeBkg = new BitmapDrawable(is);
        } catch (IOException e) {
            Log.w(LOG_TAG, "close failed", e);
        }
        // Repeating on both axes tiles the bitmap over the whole layer instead of stretching it.
        mTileModeBkg.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
    }

    /**
     * Turns the section type and span into a Type and line limit. Example: TEXT at 2x1 becomes
     * TYPE8 with 3 lines, and TEXT_IMAGE at 1x2 becomes TYPE2 with 2 lines. Any span outside these
     * cases returns as NONSUPPORT before a child is measured.
     */
    private void measureCategory13(int widthMeasureSpec, int heightMeasureSpec) {
        CellLayout.LayoutParams params = checkLayoutParams();
        int width = params.width;
        int height = params.height;
        int wNums = mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE ? params.cellHSpanL
                : params.cellHSpan;
        int hNums = mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE ? params.cellVSpanL
                : params.cellVSpan;
        // Check supported span
        int maxLines = 0;
        if ((mSectionType == SectionType.TEXT_IMAGE || mSectionType == SectionType.TEXT_IMAGE_AVATAR)
                && (wNums == 2 || wNums == 3) && (hNums == 1)) {
            maxLines = 1;
            mInternalItemType = Type.TYPE1;
        } else if ((mSectionType == SectionType.TEXT_IMAGE || mSectionType == SectionType.TEXT_IMAGE_AVATAR)
                && ((wNums == 1 || wNums == 2 || wNums == 3) && (hNums == 2))) {
            maxLines = 2;
            mInternalItemType = Type.TYPE2;
        } else if (mSectionType == SectionType.TEXT_IMAGE || mSectionType == SectionType.TEXT_IMAGE_AVATAR) {
            mInternalItemType = Type.NONSUPPORT;
        } else if (mSectionType == SectionType.TEXT || mSectionType == SectionType.TEXT_AVATAR) {
            if (wNums == 1 && hNums == 2) {
                maxLines = 7;
                mInternalItemType = Type.TYPE6;
            } else if ((wNums == 2 || wNums == 3) && hNums == 2) {
                maxLines = 7;
                mInternalItemType = Type.TYPE7;
            } else if ((wNums == 2 || wNums == 3) && hNums == 1) {
                maxLines = 3;
                mInternalItemType = Type.TYPE8;
            } else {
                // Unsupported span
                mInternalItemType = Type.NONSUPPORT;
            }
        } else if (mSectionType == SectionType.IMAGE) {
            if ((wNums == 2 || wNums == 3) && (hNums == 1)) {
                maxLines = 1;
                mInternalItemType = Type.TYPE9;
            } else if ((wNums == 1 || wNums == 2 || wNums == 3) && (hNums == 2)) {
                maxLines = 2;
                mInternalItemType = Type.TYPE10;
            } else {
                mInternalItemType = Type.NONSUPPORT;
            }
        }

        if (mInternalItemType == Type.NONSUPPORT) {
            return;
        }

        // Setup Avatar Image
        if (mSectionType == SectionType.TEXT_AVATAR || mSectionType == SectionType.TEXT_IMAGE_AVATAR) {
            // The avatar is measured first because its measured size is subtracted from the
            // primary text's space below.
            final int avatarSize = MeasureSpec.makeMeasureSpec(mAvatarSize,
                    MeasureSpec.EXACTLY);
            mAvatarImage.measure(avatarSize, avatarSize);
        }

        // Setup Primary Text Max Lines
        setPrimaryTextAppearance(maxLines);

        // Setup Layout Margin
        setupLayoutMargin();

        // Init calculation
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        // Measure image
        mPrimaryImage.measure(widthSpec, heightSpec);
        final int icon_size = MeasureSpec.makeMeasureSpec(mIconImageSize,
                MeasureSpec.EXACTLY);
        mIconImage.measure(icon_size, icon_size);

        // Caculate Primary TextView height
        if (mSectionType == SectionType.TEXT_AVATAR) {
            // TEXT_AVATAR ignores the table row: it uses no vertical margins and equal side
            // padding. The slack is added back by the centering step below.
            mPTTopMargin = 0;
            mPTBottomMargin = 0;
            mPTLeftMargin = mBasePadding;
            mPTRightMargin = mBasePadding;
        }
        int primaryTextViewWidth = width - mPTLeftMargin - mPTRightMargin;
        // Text height is the cell height minus the icon row, its bottom margin and both vertical
        // text margins. AT_MOST lets the text report a shorter height, and that shortfall is the
        // slack to center.
        int primaryTextViewHeight = height -
                mIconImageSize - mIIBottomMargin - mPTTopMargin - mPTBottomMargin;

        if (mSectionType == SectionType.TEXT_AVATAR) {
            if (mInternalItemType == Type.TYPE6) {
                // TYPE6 stacks the avatar above the text, so it costs height. The other Types put
                // the avatar beside the text, so it costs width.
                primaryTextViewHeight =
                        primaryTextViewHeight - mAvatarImage.getMeasuredHeight() - mBasePadding;
            } else {
                primaryTextViewWidth =
                        primaryTextViewWidth - mAvatarImage.getMeasuredWidth() - mBasePadding;
            }
        }
        if (mSectionType != SectionType.IMAGE) {
            int primaryWidthSpec = MeasureSpec.makeMeasureSpec(primaryTextViewWidth,
                    MeasureSpec.EXACTLY);
            int primaryHeightSpec = MeasureSpec.makeMeasureSpec(
                    primaryTextViewHeight, MeasureSpec.AT_MOST);
            mPrimaryText.measure(primaryWidthSpec, primaryHeightSpec);
        }
        int measuredHeight = mPrimaryText.getMeasuredHeight();

        if (mInternalItemType == Type.TYPE6 ||
                mInternalItemType == Type.TYPE7 ||
                mInternalItemType == Type.TYPE8) {
            // Slack below zero is clamped so that overflowing text never gets a negative margin.
            // Example: 300 px available and 120 px measured gives 180 px of slack, so 90 px is
            // added to the top margin.
            int avaliableH = primaryTextViewHeight - measuredHeight;
            avaliableH = Math.max(avaliableH, 0);
            if (mSectionType == SectionType.TEXT_AVATAR && mInternalItemType == Type.TYPE6) {
                mPTBottomMargin = avaliableH / 2;
                // For TYPE6 with an avatar, the top margin also covers the avatar and its padding,
                // so layout can place the avatar in that band.
                mPTTopMargin = mPTTopMargin + (avaliableH / 2) + mBasePadding +
                        mAvatarImage.getMeasuredHeight();
            } else {
                mPTTopMargin = mPTTopMargin + (avaliableH / 2);
                // The bottom margin is set to the already enlarged top margin, so both equal the
                // original top plus half the slack.
                mPTBottomMargin = mPTTopMargin;
            }
        }

        // width measure spec size
        width = width -
                mIILeftMargin - mIconImageSize - mSTLeftMargin - mSTRightMargin;
        width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // height measure spec size
        height = MeasureSpec.getSize(heightMeasureSpec);
        height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        // Measure Secondary Text
        mSecondaryText.measure(width, height);
    }

    /**
     * TEXT_SMALL_IMAGE measuring. 2-3x1 maps to TYPE3, 1x2 to TYPE4, 2-3x2 to TYPE5, each with 3
     * text lines. The primary image takes the size of one cell within the span.
     */
    private void measureCategory2(int widthMeasureSpec, int heightMeasureSpec) {
        int width, height;

        CellLayout.LayoutParams params = checkLayoutParams();
        width = params.width;
        height = params.height;
        int wNums = mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE ? params.cellHSpanL
                : params.cellHSpan;
        int hNums = mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE ? params.cellVSpanL
                : params.cellVSpan;

        int mPrimaryTextView_MAX_LINES = 1; // Default value, and will be overwritten.

        if ((wNums == 2 || wNums == 3) && (hNums == 1)) {
            mPrimaryTextView_MAX_LINES = 3;
            mInternalItemType = Type.TYPE3;
        } else if ((wNums == 1) && (hNums == 2)) {
            mPrimaryTextView_MAX_LINES = 3;
            mInternalItemType = Type.TYPE4;
        } else if ((wNums == 2 || wNums == 3) && (hNums == 2)) {
            mPrimaryTextView_MAX_LINES = 3;
            mInternalItemType = Type.TYPE5;
        } else {
            mInternalItemType = Type.NONSUPPORT;
        }

        if (mInternalItemType == Type.NONSUPPORT) {
            return;
        }

        // Setup Primary TextView Max Lines
        setPrimaryTextAppearance(mPrimaryTextView_MAX_LINES);
        // Setup Layout Margin
        setupLayoutMargin();

        int availableWidth = width;
        int availableHeight = height;
        int gap_size = getCellLayoutSingleGapSize();
        if (mInternalItemType == Type.TYPE3) {
            // One cell's width: take out the gaps between cells, then divide by the cell count.
            // With width 500, gap 10 and 3 cells, that is (500 - 20) / 3 = 160, which leaves 340
            // px for the text.
            int piSize = (width - gap_size * (wNums - 1)) / wNums;
            int piSpec = MeasureSpec.makeMeasureSpec(piSize, MeasureSpec.EXACTLY);
            mPrimaryImage.measure(piSpec, heightMeasureSpec);
            availableWidth -= piSize;
        } else if (mInternalItemType == Type.TYPE4) {
            // One cell's height across a vertical span of 2. With height 410 and gap 10, that is
            // (410 - 10) / 2 = 200, which leaves 210 px below the image.
            int piSize = (availableHeight - gap_size * (hNums - 1)) / hNums;
            int piSpec = MeasureSpec.makeMeasureSpec(piSize, MeasureSpec.EXACTLY);
            mPrimaryImage.measure(widthMeasureSpec, piSpec);
            availableHeight -= piSize;
        } else if (mInternalItemType == Type.TYPE5) {
            // TYPE5 uses a square image one cell tall, less mBasePadding. That padding is also the
            // image's left offset in layout.
            int piSize = (availableHeight - gap_size * (hNums - 1)) / hNums - mBasePadding;
            int piSpec = MeasureSpec.makeMeasureSpec(piSize, MeasureSpec.EXACTLY);
            mPrimaryImage.measure(piSpec, piSpec);
            availableHeight -= piSize;
        }

        final int icon_size = MeasureSpec.makeMeasureSpec(mIconImageSize,
                MeasureSpec.EXACTLY);
        mIconImage.measure(icon_size, icon_size);

        availableHeight = availableHeight - mIconImageSize - mIIBottomMargin
                - mPTTopMargin - mPTBottomMargin;

        // PrimayText View measure & caculate the top offset of margin.
        int primaryWidthSpec = MeasureSpec.makeMeasureSpec(availableWidth - mPTLeftMargin - mPTRightMargin,
                MeasureSpec.EXACTLY);
        int primaryHeightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);
        mPrimaryText.measure(primaryWidthSpec, primaryHeightSpec);
        int measuredHeight = mPrimaryText.getMeasuredHeight();
        // Centering runs only when the measured text is shorter than its space. TYPE3 and TYPE4
        // split the slack around the text. TYPE5 pushes the image down by half the slack through
        // mPITopMargin and gives the same amount to the text's bottom margin.
        if ((availableHeight - measuredHeight) > 0) {
            if (mInternalItemType == Type.TYPE3 || mInternalItemType == Type.TYPE4) {
                mPTTopMargin = mPTTopMargin
                        + (availableHeight - measuredHeight) / 2;
                mPTBottomMargin = mPTTopMargin;
            } else if (mInternalItemType == Type.TYPE5) {
                mPITopMargin = (availableHeight - measuredHeight) / 2;
                mPTBottomMargin = mPITopMargin;
            }
        }

        // The title spans the width left after the image column, less the icon column and the
        // title margins.
        int secondaryWidth = availableWidth - mIILeftMargin - mIconImageSize
                - mSTLeftMargin - mSTRightMargin;
        int secondaryWidthSpec = MeasureSpec.makeMeasureSpec(secondaryWidth, MeasureSpec.EXACTLY);
        int secondaryHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        mSecondaryText.measure(secondaryWidthSpec, secondaryHeightSpec);
    }

    /**
     * Returns early when the limit is unchanged, so a repeat measure does not reset the TextView.
     * One line also switches to single-line mode. A value below 1 changes nothing.
     */
    private void setPrimaryTextAppearance(int maxLines) {
        // IMAGE hides the primary text on every measure, even after getView has shown it.
        if (mSectionType == SectionType.IMAGE) {
            mPrimaryText.setVisibility(INVISIBLE);
        }

        if (mPrimaryText.getMaxLines() == maxLines) {
            return;
        }

        if (maxLines == 1) {
            mPrimaryText.setSingleLine(true);
            mPrimaryText.setMaxLines(1);
        } else if (maxLines > 1) {
            mPrimaryText.setSingleLine(false);
            mPrimaryText.setMaxLines(maxLines);
        }
    }

    private void setupLayoutMargin() {
        // NONSUPPORT has no row, so get returns null and the mPT margins keep their previous
        // values. mPITopMargin is cleared in every case.
        int[] margin = mMarginTable.get(mInternalItemType);
        if (margin != null) {
            mPTLeftMargin = margin[0];
            mPTTopMargin = margin[1];
            mPTRightMargin = margin[2];
            mPTBottomMargin = margin[3];
        }

        mPITopMargin = 0;
    }

    /**
     * Returns a child for the caller to fill and makes it visible. BACKGROUND and PRIMARY_IMAGE
     * both return the same primary image view. A null region throws NullPointerException from the
     * enum switch.
     */
    public View getView(Region region) {
        View result = null;
        switch (region) {
        case BACKGROUND:
            result = mPrimaryImage;
            mPrimaryImage.setVisibility(VISIBLE);
            break;
        case PRIMARY_TEXT:
            result = mPrimaryText;
            mPrimaryText.setVisibility(VISIBLE);
            break;
        case PRIMARY_IMAGE:
            result = mPrimaryImage;
            mPrimaryImage.setVisibility(VISIBLE);
            break;
        case ICON:
            result = mIconImage;
            mIconImage.setVisibility(VISIBLE);
            break;
        case TITLE:
            result = mSecondaryText;
            mSecondaryText.setVisibility(VISIBLE);
            break;
        case AVATAR:
            result = mAvatarImage;
            mAvatarImage.setVisibility(VISIBLE);
            break;
        default:
            throw new RuntimeException("Unknown region: " + region);
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // For NONSUPPORT no child is placed at all, not even the two full-cell layers.
        if (mInternalItemType == Type.NONSUPPORT) {
            Log.e(LOG_TAG, "Non support type");
            return;
        }

        System.currentTimeMillis();

        switch (mSectionType) {
        case TEXT:
        case TEXT_IMAGE:
        case TEXT_IMAGE_AVATAR:
        case TEXT_AVATAR:
        case IMAGE:
            // Every type except TEXT_SMALL_IMAGE shares one layout, because the image types differ
            // from the text types only in which children are shown.
            layoutCategory13(l, t, r, b);
            break;
        case TEXT_SMALL_IMAGE:
            layoutCategory2(l, t, r, b);
            break;
        }

        // Both layers cover the whole cell whatever the section type, and visibility decides which
        // one is seen.
        mFeedLayer.layout(l, t, r, b);
        mSmallImageLayer.layout(l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        System.currentTimeMillis();

        switch (mSectionType) {
        case TEXT:
        case TEXT_IMAGE:
        case TEXT_IMAGE_AVATAR:
        case TEXT_AVATAR:
        case IMAGE:
            // Dispatches the same way as onLayout. The two must agree because layout reads the
            // sizes and margins this pass stores.
            measureCategory13(widthMeasureSpec, heightMeasureSpec);
            break;
        case TEXT_SMALL_IMAGE:
            measureCategory2(widthMeasureSpec, heightMeasureSpec);
            break;
        }

        // The layers are measured with the item's own specs, since they fill the item.
        mFeedLayer.measure(widthMeasureSpec, heightMeasureSpec);
        mSmallImageLayer.measure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Each case chooses the visible layers and the background drawable. The tile and gradient
     * drawables are created once and reused on later calls. requestLayout makes the next measure
     * pass choose a Type for the new section type.
     */
    public void setSectionType(SectionType currentSectionType) {
        mSectionType = currentSectionType;
        // These defaults hold unless a case below overrides them. Only TEXT_SMALL_IMAGE switches
        // to the small image layer.
        mFeedLayer.setVisibility(VISIBLE);
        mSmallImageLayer.setVisibility(INVISIBLE);

        switch (currentSectionType) {
        case TEXT:
        case TEXT_AVATAR:
            mPrimaryImage.setVisibility(INVISIBLE);

            if (mTileModeBkg == null) {
                makeTileModeDrawableBkg();
            }

            mFeedLayer.setImageDrawable(mTileModeBkg);

            if (mGradientBkg == null) {
                makeGradientDrawableBkg();
            }
            setBackground(mGradientBkg);
            break;
        case TEXT_IMAGE:
        case TEXT_IMAGE_AVATAR:
            mFeedLayer.setImageResource(34078823);
            // Text-with-image sections use no gradient, so the primary image and the feed layer
            // image are the only backdrop.
            setBackground(null);
            break;
        case TEXT_SMALL_IMAGE:
            mFeedLayer.setVisibility(INVISIBLE);
            if (mTileModeBkg == null) {
                makeTileModeDrawableBkg();
            }

            mSmallImageLayer.setVisibility(VISIBLE);
            mSmallImageLayer.setImageDrawable(mTileModeBkg);
            if (mGradientBkg == null) {
                makeGradientDrawableBkg();
            }
            setBackground(mGradientBkg);
            break;
        case IMAGE:
            mPrimaryImage.setVisibility(VISIBLE);
            mPrimaryText.setVisibility(INVISIBLE);
            mFeedLayer.setImageResource(34078822);
            setBackground(null);
            break;
        default:
            break;
        }

        requestLayout();
    }

}
