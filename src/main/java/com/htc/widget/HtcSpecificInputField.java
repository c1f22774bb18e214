/*
 * Hosts a main text editor, an optional second editor and a bottom-right column holding up to two
 * buttons and a counter, and mirrors the button and counter state to the input method. Each added
 * child is kept only if its tag marks it as the button container or fills an empty editor slot;
 * every other child is removed. AuxiliaryContainer creates the buttons and the counter on first
 * use, and its MyLinearLayout draws dividers between them. onMeasure stretches the editors to at
 * least the height of that column. When the view wraps its height and shrinking is enabled, a
 * global layout listener compares the window and root heights to track the soft keyboard. While
 * the keyboard is down, touches outside the buttons are intercepted so that a tap focuses an
 * editor and raises the keyboard.
 */
package com.htc.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.internal.R;

import java.lang.ref.WeakReference;

public class HtcSpecificInputField extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Action string passed with every sendAppPrivateCommand that sendAppCommand issues.
     */
    protected static final String ACTION_CUSTOMIZE_LAND_UI = "CUSTOMIZE_LAND_UI";
    /**
     * Integer extra for the editor holding the button mode
     */
    protected static final String ATTR_BUTTON_MODE = "BUTTON_MODE";
    /**
     * Button indices. The public setters map index 0 to the *_1 keys and any other value to the
     * *_2 keys.
     */
    protected static final int BTN_INDEX_0 = 0;
    protected static final int BTN_INDEX_1 = 1;
    /**
     * Button mode for a EditText
     */
    protected static final int BUTTON_IMAGE = 4;
    /**
     * Button mode for a EditText
     */
    protected static final int BUTTON_TEXT = 8;
    /**
     * Bundle keys written both into private commands to the input method and into the main
     * editor's input extras.
     */
    protected static final String DATA_BTN_CONTENTDESCRIPTION_1 = "BTN_CONTENTDESCRIPTION_1";
    protected static final String DATA_BTN_CONTENTDESCRIPTION_2 = "BTN_CONTENTDESCRIPTION_2";
    protected static final String DATA_BTN_ENABLE_1 = "BTN_ENABLE_1";
    protected static final String DATA_BTN_ENABLE_2 = "BTN_ENABLE_2";
    protected static final String DATA_BTN_ICON_RES_ID_1 = "BTN_ICON_RES_ID_1";
    protected static final String DATA_BTN_ICON_RES_ID_2 = "BTN_ICON_RES_ID_2";
    protected static final String DATA_BTN_LIGHTON_1 = "BTN_LIGHTON_1";
    protected static final String DATA_BTN_LIGHTON_2 = "BTN_LIGHTON_2";
    protected static final String DATA_BTN_TEXT_1 = "BTN_TEXT_1";
    protected static final String DATA_BTN_TEXT_2 = "BTN_TEXT_2";
    protected static final String DATA_BTN_VISIBILITY_1 = "BTN_SHOWN_1";
    protected static final String DATA_BTN_VISIBILITY_2 = "BTN_SHOWN_2";
    protected static final String DATA_COUNTER_COLOR = "COUNTER_COLOR";
    protected static final String DATA_COUNTER_SHOWN = "COUNTER_SHOWN";
    protected static final String DATA_COUNTER_TEXT = "COUNTER_TEXT";
    /**
     * Key codes that make dispatchKeyEvent click button 0 or button 1 on ACTION_DOWN.
     */
    protected static final int KEYCODE_BTN_ONCLICK_1 = 268435457;
    protected static final int KEYCODE_BTN_ONCLICK_2 = 268435458;
    /**
     * Mode bit for a layout-supplied editor. initialMode decodes it together with EDITOR_DEFAULT
     * and the two button bits.
     */
    private static final int EDITOR_CUSTOMIZED = 2;
    /**
     * Interface definition for a listener for sip state change
     */
    public interface OnSIPStateChangeListener {

        /**
         * Called when sip state change
         * 
         * @param isSipOff
         *            true when the soft input is hidden
         */
        public void onSIPStateChange(boolean isSipOff);

        /**
         * Called before sip brought up.
         */
        public void onPreBringUpSIP();
    }

    /**
     * Values of mSIPUIState. SIP_UNDEFINED makes the next onGlobalLayout report whichever state it
     * measures.
     */
    private static final int SIP_OFF = 1;

    private static final int SIP_ON = 0;

    private static final int SIP_UNDEFINED = -1;

    private static final String TAG = HtcSpecificInputField.class.getSimpleName();

    /**
     * Pixel gap between the root height and the visible frame height above which the keyboard
     * counts as shown. The field is static, so each construction overwrites it for all instances.
     */
    private static int sSIP_SHOW_THREADHOLD = 130;

    private AuxiliaryContainer mAuxContainer;

    private int mButtonMode = BUTTON_IMAGE;

    private Context mContext;

    private ViewGroup mEditorContainer;

    /**
     * Stays -1 while disabled. When it is zero or more, onMeasure sets the main editor's max
     * height to the button column height plus this value.
     */
    private int mEditorMaxDiff = -1;

    private int mEditorMaxHeight = -1;

    private int mEditorMode = EDITOR_DEFAULT;

    private InputMethodManager mIMM = null;

    /**
     * While true, reports that the keyboard is off are ignored. A hardware keyboard config change
     * or a failed focus attempt in performClick sets it; onGlobalLayout clears it once it sees the
     * keyboard.
     */
    private boolean mIsForceInSIPOnState = false;

    /**
     * Starts true, so keyboard tracking stays inert until setNoShrinkWhenSipIsOffState(false) is
     * called on a wrap-content field.
     */
    private boolean mIsNoShrinkWhenSipIsOff = true;

    /**
     * When true, a visible second editor is measured at least as tall as the main editor's max
     * height; otherwise it uses its own measured height.
     */
    private boolean mIsSecondaryEditorFollowMainEditorMaxHeight = true;

    /**
     * When true, setters update only the local views and skip both the private command and the
     * input extras.
     */
    protected boolean mIsUnSyncWithIME = false;

    private HtcEditText mMainEditor = null;

    /**
     * Clickable state saved when the keyboard goes off, and restored when it comes back on.
     */
    private boolean mOriginalIsClickable;

    /**
     * for SIP window UI
     */
    private OnSIPStateChangeListener mSIPStateListener = null;

    private int mSIPUIState = SIP_UNDEFINED;

    /**
     * optional secondary editor, tagged "2editor"
     */
    private ViewGroup mSecondEditor;

    /**
     * True only while the keyboard is reported off. It drives onInterceptTouchEvent and
     * performClick.
     */
    private boolean mShouldIntercepTouchForExpanding = false;

    private static final int EDITOR_DEFAULT = 1;
    
    /**
     * @param context
     *            the Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     */
    public HtcSpecificInputField(Context context) {
        super(context);
        initializeControl(context, null);
    }

    /**
     * @param context
     *            the Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     */
    public HtcSpecificInputField(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeControl(context, attrs);
    }
    public HtcSpecificInputField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeControl(context, attrs);
    }
    /* package */class AuxiliaryContainer {

        /**
         * Owns the button column. Once the counter exists it sits at child index 0 of the
         * LinearLayout, and buttons follow in index order. isButtonLightOn holds each text
         * button's lit state.
         */
        static final int MAX_NUM_BUTTONS = 2;
        boolean[] isButtonLightOn = new boolean[MAX_NUM_BUTTONS];
        View mButtons[] = new View[MAX_NUM_BUTTONS];
        View mCounter = null;

        /**
         * Three theme colors, where zero means unset. Entry 2 feeds the text button appearance.
         */
        private int[] mColor;
        private int mDividerHeight;

        private Drawable mDivierDrawable = null;

        private int mDividerWidth = 0;

        /**
         * The next three fields are recomputed by updateUI and read by drawDivier.
         */
        private int mFirstVisibleButtonIndex = -1;

        private int mLastVisibleButtonIndex = -1;

        private int mNumberOfVisibleButtons = 0;

        private LinearLayout thisView;
        public AuxiliaryContainer(LinearLayout view) {
            thisView = view;
            mColor = new int[3];
            // getLayoutParams is non-null here because installButtonContainer adds the view with a
            // width and height before onViewAdded reaches this constructor. The size is kept, but
            // the params become FrameLayout params with bottom-right gravity.
            LayoutParams params = new LayoutParams(
                    thisView.getLayoutParams().width,
                    thisView.getLayoutParams().height,
                    Gravity.BOTTOM | Gravity.RIGHT);
            thisView.setLayoutParams(params);
            thisView.setOrientation(LinearLayout.VERTICAL);
            thisView.setClickable(false);
            thisView.setBackgroundColor(Color.TRANSPARENT);
            Rect auxilaryPadding = HtcSpecificInputFieldUtil
                    .getAuxilaryPadding(getContext());
            thisView.setPadding(auxilaryPadding.left,
                    auxilaryPadding.top,
                    auxilaryPadding.right,
                    auxilaryPadding.bottom);
            // The column starts hidden; updateUI shows it once a counter or button becomes
            // visible.
            thisView.setVisibility(View.GONE);
            clearButtons();
            mDivierDrawable = HtcSpecificInputFieldUtil
                    .getButtonDividerDrawable(getContext());
            // The divider height becomes each button's bottom margin in updateUI, and the width
            // sizes the vertical divider in drawDivier. The following cast requires the tagged
            // container to be a MyLinearLayout, whose dispatchDraw calls back into this object.
            mDividerWidth = mDivierDrawable.getIntrinsicWidth();
            mDividerHeight = mDivierDrawable.getIntrinsicHeight();
            ((MyLinearLayout) thisView).setAux(this);
        }

        /**
         * Forgets any button references and lit flags. It does not remove views already added to
         * the column.
         */
        private void clearButtons() {
            for (int i = 0; i < mButtons.length; i++) {
                mButtons[i] = null;
                isButtonLightOn[i] = false;
            }
        }

        /**
         * Returns the button at the given index, creating it on first use.
         */
        private View grabButton(int index) {

            // Out-of-range indices return null, so the setters silently ignore an index such as 2
            // or -1.
            if (index < 0
                || mButtons == null
                || mButtons.length == 0
                || index >= mButtons.length) {
                return null;
            }
            View theButton = mButtons[index];
            if ((theButton == null)) {
                int w = 0;
                int h = 0;
                // The button type is fixed by the button mode at creation. The casts in
                // setButtonIconDrawable, setButtonText and the other setters expect that type.
                if (isImageButtonMode()) {
                    HtcImageButton imageButton = new HtcImageButton(mContext, 0, true);
                    imageButton.setVisibility(View.GONE);
                    w = HtcSpecificInputFieldUtil
                            .getImageButtonWidth(mContext);
                    h = HtcSpecificInputFieldUtil
                            .getImageButtonHeight(mContext);
                    HtcSpecificInputFieldUtil
                            .setImageButtonAppearance(imageButton);

                    mButtons[index] = imageButton;
                } else {
                    HtcButton button = new HtcButton(mContext, 0, true);
                    button.setVisibility(View.GONE);
                    w = HtcSpecificInputFieldUtil
                            .getTextButtonWidth(mContext);
                    h = LayoutParams.WRAP_CONTENT;
                    HtcSpecificInputFieldUtil
                            .setTextButtonAppearance(button, false, mColor[2]);

                    mButtons[index] = button;
                }

                // Theme colors are applied to a new button only when all three entries are
                // non-zero, that is, after updateCustomThemeColor has supplied them.
                if (mColor[0] != 0 && mColor[1] != 0 && mColor[2] != 0) {
                    HtcSpecificInputFieldUtil.updateColor(mColor,
                            mButtons[index],
                            isImageButtonMode(),
                            isButtonLightOn[index]);
                }
                // The counter occupies slot 0, so buttons shift down by one when it exists. With
                // no counter, creating button 1 first appends it at slot 0. Button 0 then gets
                // insertPos 0 while the child count is 1, so it is inserted before button 1.
                int insertPos = (mCounter == null) ? index : (index + 1);
                if (thisView.getChildCount() <= insertPos) {
                    thisView.addView(mButtons[index], w, h);
                } else {
                    thisView.addView(mButtons[index],
                            insertPos,
                            new LinearLayout.LayoutParams(w, h));
                }
                // Refreshes margins and column visibility now that the child list has changed.
                updateUI();
            }

            return mButtons[index];
        }

        /**
         * Called by every counter getter and setter, so even reading the counter creates its
         * TextView. It is always inserted at slot 0, above the buttons, and is narrower than a
         * button by the getM1 value.
         */
        private void installCounter() {
            if (mCounter == null) {
                TextView textView = new TextView(mContext);
                textView.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.topMargin = HtcSpecificInputFieldUtil
                        .getCounterTopMargin(mContext);
                params.bottomMargin = HtcSpecificInputFieldUtil
                        .getCounterBottomMargin(mContext,
                                isImageButtonMode());
                if (!isImageButtonMode()) {
                    params.width = HtcSpecificInputFieldUtil
                            .getTextButtonWidth(mContext)
                            - HtcSpecificInputFieldUtil.getM1(mContext);
                    HtcSpecificInputFieldUtil
                            .setTextCounterAppearance(textView,
                                    false);
                } else {
                    params.width = HtcSpecificInputFieldUtil
                            .getImageButtonWidth(mContext)
                            - HtcSpecificInputFieldUtil.getM1(mContext);
                    HtcSpecificInputFieldUtil
                            .setTextCounterAppearance(textView,
                                    true);
                }
                thisView.addView(textView, 0, params);
                mCounter = textView;
                updateUI();
            }

        }

        /**
         * Keeps the caller's array itself rather than a copy. It then recolors each existing
         * button using its own lit flag.
         */
        private void updateColor(final int[] color) {
            mColor = color;
            if (mButtons == null || mButtons.length == 0) {
                return;
            }
            for (int i = 0; i < mButtons.length; i++) {
                if (mButtons[i] != null) {
                    HtcSpecificInputFieldUtil.updateColor(mColor,
                            mButtons[i],
                            isImageButtonMode(),
                            isButtonLightOn[i]);
                }
            }
        }

        /**
         * Recomputes first, last and count of visible buttons, then sets their margins and
         * paddings. The column is shown when the counter is visible or at least one button is
         * visible.
         */
        private void updateUI() {
            boolean isThereCounter = ((mCounter == null) ? false : (mCounter
                    .getVisibility() != View.GONE));
            mFirstVisibleButtonIndex = -1;
            mLastVisibleButtonIndex = -1;

            // no button is installed or no button array is configured
            if (mButtons == null || mButtons.length == 0) {
                mNumberOfVisibleButtons = 0;
                if (!isThereCounter) {
                    thisView.setVisibility(View.GONE);
                } else {
                    thisView.setVisibility(View.VISIBLE);
                }
                return;
            }

            // take times to calculate states of every button
            int visibleButtonCounter = 0;
            for (int i = 0; i < mButtons.length; i++) {
                if (mButtons[i] == null) {
                    continue;
                }
                if (mButtons[i].getVisibility() != View.GONE) {
                    ++visibleButtonCounter;
                    if (mFirstVisibleButtonIndex < 0) {
                        mFirstVisibleButtonIndex = mLastVisibleButtonIndex = i;
                    } else {
                        mLastVisibleButtonIndex = i;
                    }
                    MarginLayoutParams params = (MarginLayoutParams) mButtons[i]
                            .getLayoutParams();
                    // Only a single visible button with no counter above it gets a top margin.
                    // Every later button stacks directly under the previous one's divider gap.
                    if (isThereCounter || visibleButtonCounter > 1) {
                        params.topMargin = 0;
                    } else {
                        params.topMargin = HtcSpecificInputFieldUtil
                                .getButtonBottomMargin(mContext);
                    }
                    // A bottom margin equal to the divider height leaves the gap in which
                    // drawDivier paints the horizontal divider above the next button.
                    params.bottomMargin = mDividerHeight;

                    // if text button mode, re-assign paddings in style.xml
                    if (!isImageButtonMode()) {
                        mButtons[i].setPadding(
                                HtcSpecificInputFieldUtil
                                        .getM2(mContext),
                                HtcSpecificInputFieldUtil.getM2(mContext),
                                HtcSpecificInputFieldUtil.getM1(mContext),
                                HtcSpecificInputFieldUtil
                                        .getM2(mContext));
                    }
                }
            }
            // The last visible button overrides its divider-sized bottom margin with the regular
            // button bottom margin.
            if (mLastVisibleButtonIndex >= 0) {
                MarginLayoutParams params = (MarginLayoutParams) mButtons[mLastVisibleButtonIndex]
                        .getLayoutParams();
                params.bottomMargin = HtcSpecificInputFieldUtil
                        .getButtonBottomMargin(mContext);
            }

            // if text button mode, re-assign paddings in style.xml
            if (!isImageButtonMode()) {
                // re-assign the button on top
                if (mFirstVisibleButtonIndex >= 0) {
                    // In text mode the top visible button gets getM6 top padding, and the last one
                    // gets getM6 bottom padding. A single visible button receives both.
                    mButtons[mFirstVisibleButtonIndex].setPadding(
                            mButtons[mFirstVisibleButtonIndex]
                                    .getPaddingLeft(),
                            HtcSpecificInputFieldUtil.getM6(mContext),
                            mButtons[mFirstVisibleButtonIndex]
                                    .getPaddingRight(),
                            mButtons[mFirstVisibleButtonIndex]
                                    .getPaddingBottom());
                }

                // re-assign the button on bottom
                if (mLastVisibleButtonIndex >= 0) {
                    mButtons[mLastVisibleButtonIndex].setPadding(
                            mButtons[mLastVisibleButtonIndex]
                                    .getPaddingLeft(),
                            mButtons[mLastVisibleButtonIndex]
                                    .getPaddingTop(),
                            mButtons[mLastVisibleButtonIndex]
                                    .getPaddingRight(),
                            HtcSpecificInputFieldUtil.getM6(mContext));
                }
            }

            mNumberOfVisibleButtons = visibleButtonCounter;
            // Hides the column when neither a counter nor any button is visible.
            if (!isThereCounter && visibleButtonCounter <= 0) {
                thisView.setVisibility(View.GONE);
            } else {
                thisView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Replaces the top padding with the editor top divider height that handleMainEditor
         * records from the editor background.
         */
        void addDividerHeightToPadding() {
            if (thisView != null) {
                thisView.setPadding(thisView.getPaddingLeft(),
                        HtcSpecificInputFieldUtil
                                .getEditorTopDividerHeight(mContext),
                        thisView.getPaddingRight(),
                        thisView.getPaddingBottom());
            }
        }

        /**
         * Keeps the column as the last child so it draws above the editors and receives touches
         * first. bringToFront is skipped when the column is already last, because it re-lays out
         * the parent.
         */
        void bringToFront() {
            if (thisView != null) {
                if (mEditorContainer.indexOfChild(thisView) != (mEditorContainer
                        .getChildCount() - 1)) {
                    thisView.bringToFront();
                }
            }
        }

        /**
         * Creates the button through grabButton if it is absent, then invokes its click listener.
         */
        void callOnClick(int which) {
            View theButton = grabButton(which);
            if (theButton != null) {
                theButton.callOnClick();
            }
        }

        /**
         * Draws a vertical divider on the left of the visible buttons and a
         * horizontal divider above every visible button except the first one.
         * 
         * if mNumberOfVisibleButtons is zero, return immediately, no need to draw any div
         */
        void drawDivier(Canvas canvas) {
            if (mNumberOfVisibleButtons <= 0) {
                return;
            }

            // Dividers are placed in the column's own coordinates. The vertical divider starts at
            // its left padding.
            final int shiftingX = thisView.getPaddingLeft();
            final int leftMargin = HtcSpecificInputFieldUtil
                    .getM2(mContext);
            final int rightMargin = HtcSpecificInputFieldUtil
                    .getM1(mContext);

            // draw the div on leftmost
            int l = shiftingX;
            int r = l + mDividerWidth;
            // A positive count from updateUI means both indices were set in the same pass. The
            // vertical line spans from the top of the first visible button to the bottom of the
            // last.
            int t = mButtons[mFirstVisibleButtonIndex].getTop();
            int b = mButtons[mLastVisibleButtonIndex].getBottom();
            mDivierDrawable
                    .setBounds(l, t, r, b);
            mDivierDrawable.draw(canvas);

            // draw the div above every visible button except the first visible button
            for (int i = mFirstVisibleButtonIndex + 1; i < mButtons.length; i++) {
                // Each later visible button gets a divider ending at its top edge and inset by
                // getM2 on the left and getM1 on the right. For a button spanning x 0..200 with
                // values 10 and 8, the divider covers x 10..192.
                if (mButtons[i] != null
                        && mButtons[i].getVisibility() != View.GONE) {
                    l = mButtons[i].getLeft() + leftMargin;
                    r = mButtons[i].getRight() - rightMargin;
                    b = mButtons[i].getTop();
                    t = b - mDividerHeight;
                    mDivierDrawable.setBounds(l,
                            t,
                            r,
                            b);
                    mDivierDrawable.draw(canvas);
                }
            }
        }

        /**
         * The instanceof check also covers a null counter, returning transparent, although
         * installCounter has just created it.
         */
        int getCounterColor() {
            installCounter();
            return (mCounter instanceof TextView)
                    ? ((TextView) mCounter).getCurrentTextColor()
                    : Color.TRANSPARENT;
        }

        CharSequence getCounterText() {
            installCounter();
            return (mCounter instanceof TextView)
                    ? ((TextView) mCounter).getText()
                    : null;
        }

        int getCounterVisibility() {
            installCounter();
            return mCounter.getVisibility();
        }

        /**
         * Returns -1 when the column is GONE; onMeasure treats that as having no buttons.
         */
        int getMeasuredHeight() {
            return (thisView.getVisibility() == View.GONE) ? -1
                    : thisView.getMeasuredHeight();
        }

        int getMeasuredWidth() {
            return thisView.getMeasuredWidth();
        }

        /**
         * Unlike the setters, this check does not create a missing button and reports false for
         * it.
         */
        boolean isButtonEnabled(int index) {
            if ((index >= mButtons.length) || index < 0 || mButtons[index] == null) {
                return false;
            }
            return mButtons[index].isEnabled();
        }

        /**
         * Content descriptions apply only in image mode. grabButton still creates the button in
         * text mode.
         */
        void setButtonContentDescription(int which, CharSequence text) {
            View theButton = grabButton(which);
            if (theButton != null && isImageButtonMode()) {
                theButton.setContentDescription(text);
            }
        }

        void setButtonEnable(int which, boolean enable) {
            View theButton = grabButton(which);
            if (theButton != null) {
                theButton.setEnabled(enable);
            }
        }

        void setButtonIconDrawable(int which, Drawable drawable) {
            View theButton = grabButton(which);
            if (theButton != null) {
                if (!isImageButtonMode()) {
                    // In text mode the icon becomes the left compound drawable, and the appearance
                    // is reapplied with the button's lit flag and theme color.
                    Button btn = (Button) theButton;
                    btn.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
                            null, null);
                    HtcSpecificInputFieldUtil.setTextButtonAppearance(btn,
                            isButtonLightOn[which], mColor[2]);
                } else {
                    HtcImageButton btn = (HtcImageButton) theButton;
                    btn.setImageDrawable(drawable);
                }
            }
        }

        void setButtonIconResource(int which, int resId) {
            View theButton = grabButton(which);
            if (theButton != null) {
                if (!isImageButtonMode()) {
                    Button btn = (Button) theButton;
                    btn.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                    HtcSpecificInputFieldUtil.setTextButtonAppearance(btn,
                            isButtonLightOn[which], mColor[2]);
                } else {
                    HtcImageButton btn = (HtcImageButton) theButton;
                    btn.setIconResource(resId);
                }
            }
        }

        /**
         * Returns before creating a button in image mode, so the lit flag is only stored for text
         * buttons.
         */
        void setButtonLightOn(int which, boolean isLightOn) {
            if (isImageButtonMode()) {
                return;
            }
            View theButton = grabButton(which);
            if (theButton != null) {
                isButtonLightOn[which] = isLightOn;
                HtcSpecificInputFieldUtil.setTextButtonAppearance(
                        (Button) theButton,
                        isLightOn,
                        mColor[2]);
            }
        }

        void setButtonOnClickListener(int which, View.OnClickListener l) {
            View theButton = grabButton(which);
            if (theButton != null) {
                theButton.setOnClickListener(l);
            }
        }

        /**
         * The press color toggle applies only to text buttons. The cast depends on text mode
         * having created the button.
         */
        void setButtonPressColorEnable(int which, boolean enable) {
            View theButton = grabButton(which);
            if (theButton != null && !isImageButtonMode()) {
                ((HtcButton) theButton).setContentMultiplyOn(enable);
            }
        }

        void setButtonText(int which, CharSequence text) {
            View theButton = grabButton(which);
            if (theButton != null && !isImageButtonMode()) {
                ((Button) theButton).setText(text);
            }
        }

        /**
         * updateUI runs even when the index is invalid, so column visibility is always
         * re-evaluated.
         */
        void setButtonVisibility(int which, int vis) {
            View theButton = grabButton(which);
            if (theButton != null) {
                theButton.setVisibility(vis);
            }
            updateUI();
        }

        /**
         * Switches the column between bottom-right and top-right inside the field.
         */
        void setButtonsAlignBottom(boolean isAlignBottom) {
            if (thisView != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) thisView.getLayoutParams();
                if (isAlignBottom) {
                    params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                } else {
                    params.gravity = Gravity.TOP | Gravity.RIGHT;
                }
                thisView.setLayoutParams(params);
            }
        }

        void setCounterColor(int color) {
            installCounter();
            if (mCounter instanceof TextView) {
                ((TextView) mCounter).setTextColor(color);
            }
        }

        /**
         * Showing or hiding the counter changes button top margins and column visibility, hence
         * the updateUI call.
         */
        void setCounterShown(boolean isShown) {
            installCounter();
            mCounter.setVisibility(isShown ? View.VISIBLE : View.GONE);
            updateUI();
        }

        void setCounterText(CharSequence text) {
            installCounter();
            if (mCounter instanceof TextView) {
                ((TextView) mCounter).setText(text);
            }
        }

    }

    /**
     * Two-layer background for the second editor. The front layer is always drawn. Inside this
     * inner class, isFocused and hasFocus refer to the enclosing field, since Drawable has no such
     * methods.
     */
    private class BackgroundDrawable extends Drawable {

        private boolean mIsFocusDrawn = false;

        private Drawable mMutiplyDrawable;
        private Drawable mFrontDrawable;
        private PorterDuffColorFilter mPorterDuffColorFilter;
        private int mColor;

        public BackgroundDrawable(Context context) {
            Drawable[] drawables = new Drawable[2];
            // The util call fills the two-slot array, multiply layer first and front layer second,
            // and returns the border tint color.
            mColor = HtcSpecificInputFieldUtil.getEditBackgroundAssets(getContext(), drawables);
            mMutiplyDrawable = drawables[0];
            mFrontDrawable = drawables[1];
            mPorterDuffColorFilter = new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }

        @Override
        public void draw(Canvas canvas) {
            // Nothing is drawn while the front layer is hidden. When the field has focus, the
            // multiply layer is drawn tinted with the border color through SRC_ATOP. mIsFocusDrawn
            // records which case was drawn last.
            if (mFrontDrawable.isVisible()) {
                mFrontDrawable.draw(canvas);
                if (isFocused() || hasFocus()) {
                    mMutiplyDrawable.setColorFilter(mPorterDuffColorFilter);
                    mMutiplyDrawable.draw(canvas);
                    mIsFocusDrawn = true;
                } else {
                    mMutiplyDrawable.clearColorFilter();
                    mIsFocusDrawn = false;
                }
            }
        }

        @Override
        public int getIntrinsicHeight() {
            return mFrontDrawable.getIntrinsicHeight();
        }

        @Override
        public int getIntrinsicWidth() {
            return mFrontDrawable.getIntrinsicWidth();
        }

        @Override
        public int getOpacity() {
            return 1;
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            mMutiplyDrawable.setBounds(bounds);
            mFrontDrawable.setBounds(bounds);
        }

        /**
         * Invalidates only when the field's focus differs from what the last draw showed, avoiding
         * redraws on unrelated state changes.
         */
        @Override
        protected boolean onStateChange(int[] state) {
            if (mIsFocusDrawn) {
                if (!isFocused() && !hasFocus()) {
                    invalidateSelf();
                }
            } else {
                if (isFocused() || hasFocus()) {
                    invalidateSelf();
                }
            }
            return super.onStateChange(state);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        /**
         * Rebuilds the filter only when the color actually changes, then redraws.
         */
        void setBorderColor(int color) {
            if (color == mColor) {
                return;
            }
            mColor = color;
            mPorterDuffColorFilter = new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public boolean setVisible(boolean visible, boolean restart) {
            // The view reads this drawable's own flag before it shows it again.
            super.setVisible(visible, restart);
            mMutiplyDrawable.setVisible(visible, restart);
            return mFrontDrawable.setVisible(visible, restart);
        }
    }

    /**
     * Button column layout whose dispatchDraw paints the AuxiliaryContainer dividers. It holds the
     * container only through a WeakReference and draws nothing once that reference is cleared.
     */
    class MyLinearLayout extends LinearLayout {
        WeakReference mAux = null;

        public MyLinearLayout(Context context) {
            this(context, null);
        }
        public MyLinearLayout(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }
        public MyLinearLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Dividers are drawn after the children so they appear on top of the buttons.
            super.dispatchDraw(canvas);
            AuxiliaryContainer auxiliaryContainer = (AuxiliaryContainer) mAux.get();
            if (auxiliaryContainer != null) {
                auxiliaryContainer.drawDivier(canvas);
            }
        }

        void setAux(final AuxiliaryContainer aux) {
            mAux = new WeakReference(aux);
        }
    }

    /**
     * Shrinking needs a wrap-content height. A view without layout params yet also qualifies.
     */
    private boolean canInShrinkMode() {
        return getLayoutParams() == null || getLayoutParams().height == LayoutParams.WRAP_CONTENT;
    }

    /**
     * Follows the chain of focused children downward. For example, this field leads to the second
     * editor group, which leads to an EditText inside it. The walk returns null when a focused
     * child is neither an EditText nor a ViewGroup.
     */
    private View findFocusedEditText() {
        ViewGroup currentView = this;
        while (currentView != null) {
            View focusedChild = currentView.getFocusedChild();
            if (focusedChild instanceof EditText) {
                return focusedChild;
            }
            currentView = focusedChild instanceof ViewGroup ? ((ViewGroup) focusedChild) : null;
        }
        return null;
    }

    private void getAuxiliaryContainer(View input) {
        mAuxContainer = new AuxiliaryContainer((LinearLayout) input);
    }

    /**
     * Tags are matched by prefix, so a tag such as "editor_body" counts as the main editor. The
     * container tag wins over the others, and each editor slot is filled only once. The first
     * child also needs the right class.
     */
    private boolean handleChildView(View child) {
        boolean ret = false;
        boolean sif_container = false;
        boolean editor = false;
        boolean editor2 = false;
        final Object tag = child.getTag();
        String name = (tag == null) ? "" : tag.toString();

        sif_container = name.startsWith("sif_container");
        editor = name.startsWith("editor");
        editor2 = name.startsWith("2editor");
        if (sif_container) {
            getAuxiliaryContainer(child);
            ret = true;
        } else if (mMainEditor == null && editor && child instanceof HtcEditText) {
            handleMainEditor(child);
            ret = true;
        } else if (mSecondEditor == null && editor2 && child instanceof ViewGroup) {
            handleSecondaryEditor(child);
            ret = true;
        }

        return ret;
    }

    /**
     * Sets up the main editor: button mode extra, padding, gravity, text
     * appearance and theme colors passed to the IME as private options.
     */
    private void handleMainEditor(View child) {
        mMainEditor = (HtcEditText) child;
        // Tells the input method which button mode is in use, unless syncing is disabled.
        if (!mIsUnSyncWithIME) {
            mMainEditor.getInputExtras(true).putInt(ATTR_BUTTON_MODE, mButtonMode);
        }

        mMainEditor.setMode(2);
        final Rect theRect = HtcSpecificInputFieldUtil.getEditorPadding(mContext);
        // The right padding leaves room for the button column, and its width depends on the button
        // mode.
        mMainEditor.setPadding(theRect.left, theRect.top, HtcSpecificInputFieldUtil
                .getEditorPaddingRightForButton(isImageButtonMode(), mContext), theRect.bottom);
        mMainEditor.setGravity(Gravity.START | Gravity.TOP);
        mMainEditor.setVisibility(View.VISIBLE);
        mMainEditor.setTextAppearance(mContext, 33751150);
        // Falls back to a color resource when the util reports no overlay color.
        int category = HtcButtonUtil.getOverlayColor(mContext, null);
        if (category == 0) {
            category = getResources().getColor(33947651);
        }
        // Each color is written as lowercase hex without leading zeros. For example, 0xFF0000FF
        // becomes "ff0000ff" in
        // "theme_text_selection_color:ff0000ff|theme_overlay_color:...|theme_category_color:...".
        String privateOptions = "theme_text_selection_color:"
                + Integer.toHexString(mMainEditor.getHighlightColor())
                + "|theme_overlay_color:"
                + Integer.toHexString(category)
                + "|theme_category_color:"
                + Integer.toHexString(HtcButtonUtil.getCategoryColor(
                        mContext, null));
        // Options already present on the editor are kept, and the theme options are appended after
        // a "|".
        if (mMainEditor.getPrivateImeOptions() != null) {
            privateOptions = mMainEditor.getPrivateImeOptions() + "|" + privateOptions;
        }
        mMainEditor.setPrivateImeOptions(privateOptions);
        HtcSpecificInputFieldUtil.setEditorTopDividerHeight(mMainEditor.getBackground());

        // In the constructor the editor is added before the container, so this only runs when the
        // main editor arrives after the container, as when it is inflated from XML.
        if (mAuxContainer != null) {
            mAuxContainer.addDividerHeightToPadding();
        }
    }

    /**
     * The second editor stays hidden until showEditor(1).
     */
    private void handleSecondaryEditor(View child) {
        mSecondEditor = (ViewGroup) child;
        mSecondEditor.setBackground(new BackgroundDrawable(mContext));
        mSecondEditor.setVisibility(View.GONE);
    }

    /**
     * Bits are tested in priority order. With mode 10 (2|8), the default bit is clear, so the
     * editor mode becomes 2 and the button mode becomes text. With mode 5 (1|4), the result is
     * default editor and image buttons. A value of -1 keeps both defaults.
     */
    private void initialMode(int mode) {
        mEditorMode = EDITOR_DEFAULT;
        mButtonMode = BUTTON_IMAGE;
        if (mode == -1) {
            return;
        }
        if ((mode & EDITOR_DEFAULT) == EDITOR_DEFAULT) {
            mEditorMode = (mode & EDITOR_DEFAULT);
        } else if ((mode & EDITOR_CUSTOMIZED) == EDITOR_CUSTOMIZED) {
            mEditorMode = (mode & 2);
        }
        if ((mode & BUTTON_IMAGE) == BUTTON_IMAGE) {
            mButtonMode = BUTTON_IMAGE;
        } else if ((mode & BUTTON_TEXT) == BUTTON_TEXT) {
            mButtonMode = BUTTON_TEXT;
        }
    }

    /**
     * mEditorContainer must be set before any addView, because onViewAdded uses it to bring the
     * column to the front or remove rejected children.
     */
    private void initializeControl(Context context, AttributeSet attrs) {
        mContext = context;
        mEditorContainer = this;
        int buttonModeAttr = -1;
        if (attrs != null) {
            // Reads the mode attribute at styleable index 0, using -1 when it is absent.
            TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.HtcSpecificInputField);
            // mode attribute
            buttonModeAttr = a.getInt(0, -1);
            a.recycle();
        }
        sSIP_SHOW_THREADHOLD = HtcSpecificInputFieldUtil.getSIPShowThreshold(mContext);

        // The mode must be known before installEditor, which creates an editor only in default
        // mode, and before any button is created.
        initialMode(buttonModeAttr);
        installEditor();
        installButtonContainer();
    }

    private void installButtonContainer() {
        final LinearLayout buttonContainer = new MyLinearLayout(mContext);
        buttonContainer.setTag("sif_container");
        mEditorContainer.addView(buttonContainer, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    /**
     * Adds sentence capitalization, auto-correct and multi-line flags to the editor's default
     * type. setRawInputType changes the type without replacing the key listener.
     */
    private void installEditor() {
        if (isDefaultEditorMode()) {
            final HtcEditText editor = new HtcEditText(mContext);
            int input_type = editor.getInputType();
            input_type |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            input_type |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
            input_type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            editor.setRawInputType(input_type);

            editor.setTag("editor");
            mEditorContainer.addView(editor, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
    }

    private boolean isDefaultEditorMode() {
        return (mEditorMode == EDITOR_DEFAULT);
    }

    /**
     * A hardware keyboard counts as attached when the device has keys and they are not hidden.
     */
    private boolean isHWKbdAttached(Configuration config) {
        return (!(config.keyboard == Configuration.KEYBOARD_NOKEYS || config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES));
    }

    private boolean isImageButtonMode() {
        return mButtonMode == BUTTON_IMAGE;
    }

    /**
     * Lets taps on the buttons pass through while the field is intercepting other touches.
     */
    private boolean isTouchInAuxContainer(MotionEvent event) {
        if (mAuxContainer != null) {
            return isTransformedTouchPointInView(event.getX(), event.getY(), mAuxContainer.thisView, null);
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A fixed or match-parent height never tracks the keyboard, so shrinking is forced off for
        // it.
        if (canInShrinkMode()) {
            getViewTreeObserver().addOnGlobalLayoutListener(this);
        } else {
            setNoShrinkWhenSipIsOffState(true);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With a hardware keyboard and shrinking enabled, the field is pinned in the keyboard-on
        // state, so later off reports from onGlobalLayout are ignored. The change is posted to run
        // on a later message-loop turn.
        if (isHWKbdAttached(newConfig) && !mIsNoShrinkWhenSipIsOff) {
            post(new Runnable() {

                @Override
                public void run() {
                    mIsForceInSIPOnState = true;
                    onSipStateChanged(false);
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        final ViewTreeObserver observer = getViewTreeObserver();
        /**
         * observer may not be available, so verify it before use
         */
        if (observer != null) {
            observer.removeOnGlobalLayoutListener(this);
        }
    }

    /**
     * The keyboard height is the root height minus the visible frame height. For a 1920 px root
     * with a visible frame of 1100 px, the difference of 820 is above the threshold, so the
     * keyboard counts as on. The state checks avoid reporting the same state twice.
     */
    public final void onGlobalLayout() {
        if (mIsNoShrinkWhenSipIsOff) {
            return;
        }
        final Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        int heightDiff = getRootView().getHeight() - (r.bottom - r.top);
        if (heightDiff < 0) {
            return;
        }
        if (heightDiff > sSIP_SHOW_THREADHOLD) {
            mIsForceInSIPOnState = false;
            if (mSIPUIState == SIP_ON) {
                return;
            }
            onSipStateChanged(false);
        } else {
            if (mSIPUIState == SIP_OFF) {
                return;
            }
            onSipStateChanged(true);
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends the touch to this clickable field instead of the editors, so a tap
        // ends in performClick.
        if (mShouldIntercepTouchForExpanding && !isTouchInAuxContainer(ev)) {
            return mShouldIntercepTouchForExpanding;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Returns true for a wrap-content height. In that case the children were set to wrap their
        // height and are re-measured below.
        final boolean useTwoUnspecifiedPass = this.setChildrenLayoutParamBeforeMeasure();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (useTwoUnspecifiedPass && (mMainEditor != null)) {
            // With the column GONE, the editor minimum height for no buttons is used instead. For
            // a 200 px column and an editor measured at 120 px, the editor is forced to 200 px.
            int auxH = mAuxContainer.getMeasuredHeight();
            int index = (auxH == -1) ? HtcSpecificInputFieldUtil.getEditorMinHeightNoButton(mContext) : auxH;
            int mainEditorH = Math.max(index, mMainEditor.getMeasuredHeight());
            index = MeasureSpec.makeMeasureSpec(mMainEditor.getMeasuredWidth(), MeasureSpec.EXACTLY);
            int index3 = MeasureSpec.makeMeasureSpec(mainEditorH, MeasureSpec.EXACTLY);
            if (mMainEditor != null) {
                mMainEditor.measure(index, index3);
            }
            // A visible second editor is measured at the main editor's width and at least the main
            // editor's height.
            if (mSecondEditor != null && mSecondEditor.getVisibility() != GONE) {
                if (mIsSecondaryEditorFollowMainEditorMaxHeight) {
                    mainEditorH = Math.max(mainEditorH, mMainEditor.getMaxHeight());
                } else {
                    mainEditorH = Math.max(mainEditorH, mSecondEditor.getMeasuredHeight());
                }
                index3 = MeasureSpec.makeMeasureSpec(mainEditorH, MeasureSpec.EXACTLY);
                mSecondEditor.measure(index, index3);
            }
            // The field takes the main editor's width and the largest height computed above.
            setMeasuredDimension(mMainEditor.getMeasuredWidth(), mainEditorH);
            // For a 200 px column and a diff of 100, the max height becomes 300. setMaxHeight is
            // posted because it requests a new layout, which would otherwise happen during this
            // measure pass.
            mEditorMaxHeight = mAuxContainer.getMeasuredHeight() + mEditorMaxDiff;
            if (mEditorMaxDiff >= 0 && mMainEditor.getMaxHeight() != mEditorMaxHeight) {
                post(new Runnable() {
                    public void run() {
                        mMainEditor.setMaxHeight(mEditorMaxHeight);
                    }
                });
            }
        } else if (!useTwoUnspecifiedPass) {
            // For a fixed or match-parent height, a main editor shorter than the field is
            // stretched to fill it exactly.
            final int sh = getMeasuredHeight();
            if ((mMainEditor != null) && (mMainEditor.getMeasuredHeight() < sh)) {
                int index = MeasureSpec.makeMeasureSpec(mMainEditor.getMeasuredWidth(), MeasureSpec.EXACTLY);
                int index2 = MeasureSpec.makeMeasureSpec(sh, MeasureSpec.EXACTLY);
                mMainEditor.measure(index, index2);
            }
        }
    }

    /**
     * Fixed or match-parent heights make both editors match the parent and return false. Any other
     * height, such as wrap-content, makes them wrap their height and returns true.
     */
    private boolean setChildrenLayoutParamBeforeMeasure() {
        final ViewGroup.LayoutParams sLp = getLayoutParams();
        if ((sLp.height >= 0) || (sLp.height == LayoutParams.MATCH_PARENT)) {
            if (mMainEditor != null) {
                mMainEditor.getLayoutParams().height = LayoutParams.MATCH_PARENT;
                mMainEditor.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            }
            if (mSecondEditor != null) {
                mSecondEditor.getLayoutParams().height = LayoutParams.MATCH_PARENT;
                mSecondEditor.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            }
            return false;
        }
        if (mMainEditor != null) {
            mMainEditor.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            mMainEditor.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        }
        if (mSecondEditor != null) {
            mSecondEditor.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            mSecondEditor.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        }
        return true;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Children that handleChildView rejects are removed again right after being added.
        if (!handleChildView(child)) {
            mEditorContainer.removeView(child);
        }

        // Every addition re-checks that the button column remains the top-most child.
        if (mAuxContainer != null) {
            mAuxContainer.bringToFront();
        }
    }

    @Override
    public final boolean performClick() {
        // Only acts while the keyboard is off and touches are being intercepted. The listener is
        // told first, then a focused EditText is found or obtained by focusing a visible editor.
        if (mShouldIntercepTouchForExpanding && mSIPUIState == SIP_OFF) {
            final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                if (mSIPStateListener != null) {
                    mSIPStateListener.onPreBringUpSIP();
                }
                View focused = findFocusedEditText();
                if (focused == null) {
                    if (mMainEditor.getVisibility() == View.VISIBLE) {
                        mMainEditor.requestFocus();
                    } else if (mSecondEditor.getVisibility() == View.VISIBLE) {
                        mSecondEditor.requestFocus();
                    }
                    focused = findFocusedEditText();
                    if (focused != null) {
                        imm.showSoftInput(focused, 0);
                    } else {
                        // When no EditText could take focus, the field forces the keyboard-on
                        // state instead of showing the keyboard.
                        mIsForceInSIPOnState = true;
                        onSipStateChanged(false);
                    }
                } else {
                    imm.showSoftInput(focused, 0);
                }
            }
        }
        // The click is always passed on, so click listeners on the field still fire.
        return super.performClick();
    }

    protected void setButtonIconDrawable(int which, Drawable drawable) {
        if (mAuxContainer != null) {
            mAuxContainer.setButtonIconDrawable(which, drawable);
        }
    }

    public boolean getNoShrinkWhenSipIsOffState() {
        return this.mIsNoShrinkWhenSipIsOff;
    }

    public void setEditorMaxHeight(final int maxHeight) {
        if (mMainEditor != null) {
            // A direct max height disables the column-based max height that onMeasure would
            // otherwise post.
            mEditorMaxDiff = -1;
            mMainEditor.setMaxHeight(maxHeight);
        }
    }

    public void setEditorMaxHeightWithDiffToMinHeight(final int diff) {
        // Ignored for fixed heights, missing editors and negative values. Otherwise it takes
        // effect on the next measure.
        if (!canInShrinkMode() || mMainEditor == null || diff < 0) {
            return;
        } else {
            this.mEditorMaxDiff = diff;
            requestLayout();
        }
    }

    public void setEditorMinHeight(int minHeight) {
        if (mMainEditor != null) {
            mMainEditor.setMinHeight(minHeight);
        }
    }

    public final void setNoShrinkWhenSipIsOffState(boolean isNoShrinkWhenSipIsOff) {
        // A field that cannot shrink is always forced into the no-shrink state.
        if (!canInShrinkMode()) {
            isNoShrinkWhenSipIsOff = true;
        }
        if (mIsNoShrinkWhenSipIsOff == isNoShrinkWhenSipIsOff) {
            return;
        }
        mIsNoShrinkWhenSipIsOff = isNoShrinkWhenSipIsOff;
        if (mIsNoShrinkWhenSipIsOff) {
            mShouldIntercepTouchForExpanding = false;
        }
        // Any real change resets the keyboard state, so the next global layout reports afresh.
        mSIPUIState = SIP_UNDEFINED;
    }

    public void setOnSIPStateListener(OnSIPStateChangeListener l) {
        mSIPStateListener = l;
    }

    /**
     * Only wrap-content fields may opt out. Fixed heights always follow the main editor's max
     * height.
     */
    public void setSecondaryEditorFollowMainEditorMaxHeight(final boolean followOrNot) {
        if (canInShrinkMode()) {
            mIsSecondaryEditorFollowMainEditorMaxHeight = followOrNot;
        } else {
            mIsSecondaryEditorFollowMainEditorMaxHeight = true;
        }
        requestLayout();
    }

    public void updateCustomThemeColor(final int[] color) {
        // All three colors must be present and non-zero. Entry 2 becomes the second editor's
        // border tint.
        if (color == null || color.length < 3 || color[0] == 0 || color[1] == 0 || color[2] == 0) {
            // invalid colors, do nothing
            return;
        }
        if (mMainEditor != null) {
            mMainEditor.updateCustomThemeColor(color);
        }
        if (mSecondEditor != null) {
            Drawable d = mSecondEditor.getBackground();
            if (d instanceof BackgroundDrawable) {
                ((BackgroundDrawable) d).setBorderColor(color[2]);
            }
        }
        if (mAuxContainer != null) {
            mAuxContainer.updateColor(color);
        }
    }

    public void addEditorTextChangedListener(TextWatcher watcher) {
        if (mMainEditor == null) {
            return;
        }
        mMainEditor.addTextChangedListener(watcher);
    }

    /**
     * The special key codes click the matching button on ACTION_DOWN. The event is then dispatched
     * normally in every case.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        boolean result;

        int action = e.getAction();
        int keyCode = e.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN
                && (keyCode == KEYCODE_BTN_ONCLICK_1 || keyCode == KEYCODE_BTN_ONCLICK_2)) {
            if (mAuxContainer != null) {
                mAuxContainer.callOnClick(keyCode == KEYCODE_BTN_ONCLICK_1 ? BTN_INDEX_0 : BTN_INDEX_1);
            }
        }

        result = super.dispatchKeyEvent(e);

        return result;
    }

    /**
     * Counter getters create the counter on first use, through the container, when the column
     * exists.
     */
    public int getCounterColor() {
        return mAuxContainer != null ? mAuxContainer.getCounterColor() : Color.TRANSPARENT;
    }

    public boolean getCounterShown() {
        return (mAuxContainer == null) ? false : (mAuxContainer.getCounterVisibility() == View.VISIBLE) ? true : false;
    }

    public CharSequence getCounterText() {
        return (mAuxContainer == null) ? null : mAuxContainer.getCounterText();
    }

    public CharSequence getEditorHint() {
        if (mMainEditor == null) {
            return null;
        }
        return mMainEditor.getHint();
    }

    public int getEditorInputType() {
        if (mMainEditor == null) {
            return InputType.TYPE_NULL;
        }
        return mMainEditor.getInputType();
    }

    public CharSequence getEditorText() {
        if (mMainEditor == null) {
            return null;
        }
        return mMainEditor.getText();
    }

    /**
     * Returns 0 for the main editor, 1 for the second editor and -1 when neither is visible. The
     * main editor is checked first.
     */
    public int getShownEditor() {
        if (mMainEditor.getVisibility() == View.VISIBLE) {
            return 0;
        }
        if (mSecondEditor.getVisibility() == View.VISIBLE) {
            return 1;
        }
        return -1;
    }

    /**
     * This setter and the ones after it share one pattern: update the local view, then, unless
     * syncing is disabled, send the value as a private command and store it in the main editor's
     * input extras.
     */
    public void setCounterColor(int color) {
        if (mAuxContainer != null) {
            mAuxContainer.setCounterColor(color);
        }
        if (mIsUnSyncWithIME) {
            return;
        }
        final Bundle b = new Bundle();
        b.putInt(DATA_COUNTER_COLOR, color);
        sendAppCommand(b);
        if (mMainEditor != null) {
            // getInputExtras(true) creates the extras bundle if needed, so an input method that
            // starts later can read the latest value.
            mMainEditor.getInputExtras(true).putInt(DATA_COUNTER_COLOR, color);
        }
    }

    public void setCounterShown(boolean isShown) {
        if (mAuxContainer != null) {
            mAuxContainer.setCounterShown(isShown);
        }
        if (mIsUnSyncWithIME) {
            return;
        }

        final Bundle b = new Bundle();
        b.putBoolean(DATA_COUNTER_SHOWN, isShown);
        sendAppCommand(b);
        if (mMainEditor != null) {
            mMainEditor.getInputExtras(true).putBoolean(DATA_COUNTER_SHOWN, isShown);
        }
    }

    public void setCounterText(CharSequence text) {
        if (mAuxContainer != null) {
            mAuxContainer.setCounterText(text);
        }
        if (mIsUnSyncWithIME) {
            return;
        }

        final Bundle b = new Bundle();
        b.putString(DATA_COUNTER_TEXT, text.toString());
        sendAppCommand(b);
        if (mMainEditor != null) {
            mMainEditor.getInputExtras(true).putString(DATA_COUNTER_TEXT, text.toString());
        }
    }

    public void setEditorHint(CharSequence hint) {
        if (mMainEditor == null) {
            return;
        }
        mMainEditor.setHint(hint);
    }

    public void setEditorInputType(int type) {
        if (mMainEditor == null) {
            return;
        }
        mMainEditor.setInputType(type);
    }

    public void setEditorText(CharSequence text) {
        if (mMainEditor == null) {
            return;
        }
        mMainEditor.setText(text);
    }

    /**
     * Lit state exists only for text buttons, so image mode neither updates the view nor notifies
     * the input method.
     */
    public void setTextButtonLightOn(int whichButton, boolean isLightOn) {
        if (mAuxContainer != null && !isImageButtonMode()) {
            mAuxContainer.setButtonLightOn(whichButton, isLightOn);
        }
        if (mIsUnSyncWithIME) {
            return;
        }

        if (!isImageButtonMode()) {
            final String key = (whichButton == BTN_INDEX_0) ? DATA_BTN_LIGHTON_1 : DATA_BTN_LIGHTON_2;
            final Bundle b = new Bundle();
            b.putBoolean(key, isLightOn);
            sendAppCommand(b);
            if (mMainEditor != null) {
                mMainEditor.getInputExtras(true).putBoolean(key, isLightOn);
            }
        }
    }

    public void setButtonOnClickListener(int whichButton, View.OnClickListener l) {
        if (mAuxContainer != null) {
            mAuxContainer.setButtonOnClickListener(whichButton, l);
        }
    }

    public void setButtonPressColorEnable(int whichButton, boolean enable) {
        if (mAuxContainer != null) {
            mAuxContainer.setButtonPressColorEnable(whichButton, enable);
        }
    }

    public boolean isButtonEnabled(int whichButton) {
        return ((mAuxContainer == null) ? false : mAuxContainer.isButtonEnabled(whichButton));
    }

    /**
     * Descriptions are synced only in image mode, mirroring the local check in the container.
     */
    public void setButtonContentDescription(int which, CharSequence text) {
        if (mAuxContainer != null && isImageButtonMode()) {
            mAuxContainer.setButtonContentDescription(which, text);
        }
        if (mIsUnSyncWithIME) {
            return;
        }
        if (isImageButtonMode()) {
            final String key = (which == BTN_INDEX_0)
                    ? DATA_BTN_CONTENTDESCRIPTION_1
                    : DATA_BTN_CONTENTDESCRIPTION_2;
            final Bundle b = new Bundle();
            b.putString(key, text.toString());
            sendAppCommand(b);
            if (mMainEditor != null) {
                mMainEditor.getInputExtras(true).putString(key, text.toString());
            }
        }
    }

    public void setButtonEnable(int which, boolean enable) {
        if (mAuxContainer != null) {
            mAuxContainer.setButtonEnable(which, enable);
        }
        if (mIsUnSyncWithIME) {
            return;
        }
        final String key = (which == BTN_INDEX_0)
                ? DATA_BTN_ENABLE_1
                : DATA_BTN_ENABLE_2;
        final Bundle b = new Bundle();
        b.putBoolean(key, enable);
        sendAppCommand(b);
        if (mMainEditor != null) {
            mMainEditor.getInputExtras(true).putBoolean(key, enable);
        }
    }

    public void setButtonIconResource(int whichButton, int resId) {
        if (mAuxContainer != null) {
            mAuxContainer.setButtonIconResource(whichButton, resId);
        }
        if (mIsUnSyncWithIME) {
            return;
        }

        final String key = (whichButton == BTN_INDEX_0) ? DATA_BTN_ICON_RES_ID_1 : DATA_BTN_ICON_RES_ID_2;
        final Bundle b = new Bundle();
        b.putInt(key, resId);
        sendAppCommand(b);
        if (mMainEditor != null) {
            mMainEditor.getInputExtras(true).putInt(key, resId);
        }
    }

    public void setButtonText(int which, CharSequence text) {
        if (mAuxContainer != null && !isImageButtonMode()) {
            mAuxContainer.setButtonText(which, text);
        }
        if (mIsUnSyncWithIME) {
            return;
        }

        if (!isImageButtonMode()) {
            final String key = (which == BTN_INDEX_0) ? DATA_BTN_TEXT_1 : DATA_BTN_TEXT_2;
            final Bundle b = new Bundle();
            b.putString(key, text.toString());
            sendAppCommand(b);
            if (mMainEditor != null) {
                mMainEditor.getInputExtras(true).putString(key, text.toString());
            }
        }
    }

    /**
     * The raw visibility constant is sent as is under the visibility key.
     */
    public void setButtonVisibility(int which, int visibility) {
        if (mAuxContainer != null) {
            mAuxContainer.setButtonVisibility(which, visibility);
        }
        if (mIsUnSyncWithIME) {
            return;
        }

        final String key = (which == BTN_INDEX_0) ? DATA_BTN_VISIBILITY_1 : DATA_BTN_VISIBILITY_2;
        final Bundle bundle = new Bundle();
        bundle.putInt(key, visibility);
        sendAppCommand(bundle);
        if (mMainEditor != null) {
            mMainEditor.getInputExtras(true).putInt(key, visibility);
        }
    }

    public void setButtonsAlignBottom(boolean isAlignBottom) {
        if (mAuxContainer != null) {
            mAuxContainer.setButtonsAlignBottom(isAlignBottom);
        }
    }

    /**
     * @param editorNum
     *            0 or 1, which editor to show meanwhile the other editor will be hidden. The shown editor takes over focus if the hidden one had it
     */

    public void showEditor(int editorNum) {
        // Showing the main editor hides the second with GONE. Focus moves to the main editor if
        // the second one had it. Numbers other than 0 or 1 do nothing.
        if (editorNum == 0 && mMainEditor != null) {
            mMainEditor.setVisibility(View.VISIBLE);
            if (mSecondEditor != null) {
                if (mSecondEditor.hasFocus()) {
                    mMainEditor.requestFocus();
                }
                mSecondEditor.setVisibility(View.GONE);
            }
        } else if (editorNum == 1 && mSecondEditor != null) {
            mSecondEditor.setVisibility(View.VISIBLE);
            if (mMainEditor != null) {
                if (mMainEditor.hasFocus()) {
                    mSecondEditor.requestFocus();
                }
                // The main editor is made INVISIBLE rather than GONE, so it is still measured and
                // onMeasure can keep sizing the field from it.
                mMainEditor.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Ignored when shrinking is off or the height is fixed, and an off report is ignored while the
     * on state is forced. Going off makes the field clickable and starts touch interception; going
     * on restores the saved clickable state.
     */
    private void onSipStateChanged(final boolean isSipOff) {
        if (mIsNoShrinkWhenSipIsOff || !canInShrinkMode()) {
            return;
        }
        if (mIsForceInSIPOnState && isSipOff) {
            return;
        }
        mSIPUIState = isSipOff ? SIP_OFF : SIP_ON;
        mShouldIntercepTouchForExpanding = (mSIPUIState == SIP_OFF);
        if (mShouldIntercepTouchForExpanding) {
            // The clickable state is saved just before it is overwritten, so the restore on the
            // next on report returns the earlier value.
            mOriginalIsClickable = mEditorContainer.isClickable();
            mEditorContainer.setClickable(mShouldIntercepTouchForExpanding);
        } else {
            mEditorContainer.setClickable(mOriginalIsClickable);
        }
        if (mSIPStateListener != null) {
            mSIPStateListener.onSIPStateChange(isSipOff);
        }
    }

    /**
     * Sends button and counter updates to the input method as a private command.
     */

    private void sendAppCommand(Bundle b) {
        // The input method manager is fetched once and cached. Commands are addressed through the
        // main editor.
        if (mIMM == null) {
            mIMM = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        mIMM.sendAppPrivateCommand(mMainEditor, ACTION_CUSTOMIZE_LAND_UI, b);
    }
}
