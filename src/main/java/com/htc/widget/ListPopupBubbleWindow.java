package com.htc.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.animation.Animation.AnimationListener;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.google.android.collect.Lists;
import com.htc.htcjavaflag.HtcBuildFlag;

import java.util.ArrayList;

public class ListPopupBubbleWindow implements OnItemClickListener {
    private static final boolean DEBUG = HtcBuildFlag.Htc_DEBUG_flag;

    /** delay before the list is expanded after a touch down */
    private static final int EXPAND_LIST_TIMEOUT = 250;

    /** match the parent's size */
    public static final int MATCH_PARENT = LayoutParams.MATCH_PARENT;
    /** wrap content when auto measure width */
    public static final int WRAP_CONTENT = LayoutParams.WRAP_CONTENT;

    public static final int INPUT_METHOD_FROM_FOCUSABLE = 0;
    public static final int INPUT_METHOD_NEEDED = 1;
    public static final int INPUT_METHOD_NOT_NEEDED = 2;

    /** indicate the prompt view position is above ListView */
    public static final int POSITION_PROMPT_ABOVE = 0;
    /** indicate the prompt view position is below ListView */
    public static final int POSITION_PROMPT_BELOW = 1;

    private static final String TAG = "ListPopupBubbleWindow";

    private int mDropDownHorizontalOffset;
    private int mDropDownVerticalOffset;

    private Rect mTempRect = new Rect();

    private DropDownListView mDropDownList;
    private View mPromptView;
    private View mDropDownAnchorView;

    private ArrayList<FixedViewInfo> mHeaderViewInfos = Lists.newArrayList();
    private ArrayList<FixedViewInfo> mFooterViewInfos = Lists.newArrayList();

    private PopupBubbleWindow mPopup;
    private ListAdapter mAdapter;
    private Drawable mDropDownListHighlight;
    private OnItemClickListener mItemClickListener;
    private OnItemSelectedListener mItemSelectedListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private AdapterView.OnItemClickListener mFrameworkMenuItemClickListener;

    private DataSetObserver mObserver;

    private int mItemHeight = 0;
    private int mItemCount = 0;

    private boolean mIsWidthHeightFixed = false;
    private int mDropDownHeight = LayoutParams.WRAP_CONTENT;
    private int mDropDownWidth = LayoutParams.WRAP_CONTENT;
    private boolean mDropDownAlwaysVisible = false;
    private boolean mForceIgnoreOutsideTouch = false;
    /**
     * Caps the child count up to which ResizePopupRunnable still expands the popup.
     */
    int mListItemExpandMaximum = Integer.MAX_VALUE;
    private boolean mModal;
    private int mPromptPosition = POSITION_PROMPT_ABOVE;

    private Handler mHandler;

    private final ResizePopupRunnable mResizePopupRunnable = new ResizePopupRunnable();
    private final PopupTouchInterceptor mTouchInterceptor = new PopupTouchInterceptor();
    private final PopupScrollListener mScrollListener = new PopupScrollListener();
    private final ListSelectorHider mHideSelector = new ListSelectorHider();
    private Runnable mShowDropDownRunnable;

    private OnTouchListener mCustomizedTouchInterceptor;
    private Context mContext;
    private int constructThreadHash = -1;

    /**
     * Constructs a <code>ListPopupWindow</code>.
     *
     * @param context context object
     */
    public ListPopupBubbleWindow(Context context) {
        this(context, null, R.attr.popupbubblewindow_ListPopupBubbleWindowStyle, 0);
    }

    /**
     * Constructs a <code>ListPopupWindow</code>.
     *
     * @param context context object
     * @param attrs attribute object
     */
    public ListPopupBubbleWindow(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.popupbubblewindow_ListPopupBubbleWindowStyle, 0);
    }

    /**
     * <code>ListPopupWindow</code> constructor used by layout inflaters
     *
     * @param context context object
     * @param attrs attribute object
     * @param defStyle style resource id
     */
    public ListPopupBubbleWindow(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Constructs a new list popup window that can be used to display a list of
     * items in a drop down anchored to a view.
     *
     * @param context
     *            The context for this window
     * @param attrs
     *            The attributes describing the list popup window
     * @param defStyle
     *            Default style for this list popup window
     * @param defStyleResId
     *            Default style resource for this list popup window
     */
    public ListPopupBubbleWindow(Context context, AttributeSet attrs, int defStyle, int defStyleResId) {
        mContext = context;
        mPopup = new PopupBubbleWindow(context, attrs, defStyle, defStyleResId);
        if (mPopup != null) {
            // The popup starts out allowing the input method; key handling switches modes later.
            mPopup.setInputMethodMode(INPUT_METHOD_NEEDED);
        }
        // The handler is bound to the constructing thread's looper, so posted shows and resizes
        // run there.
        mHandler = new Handler();
        constructThreadHash = Thread.currentThread().hashCode();
    }

    /**
     * fix init view measure to prevent don't know width/height
     *
     * @param isFixed is width/height fixed
     * @param fixedWidth fixed content width
     * @param fixedItemHeight fixed item height
     */
    protected void setFixedListItemDimension(boolean isFixed, int fixedWidth, int fixedItemHeight) {
        // With isFixed, the width is applied now and the item height is kept for the measuring
        // shortcut in buildDropDown.
        mIsWidthHeightFixed = isFixed;
        if (isFixed) {
            setContentWidth(fixedWidth);
            mItemHeight = fixedItemHeight;
        }
    }

    /**
     * Set the position of prompt view.
     *
     * @param position where the prompt view will be placed
     */
    public void setPromptPosition(int position) {
        mPromptPosition = position;
    }

    /**
     * <p>
     * Return the position of the prompt view.
     * </p>
     *
     * @return the position of the prompt view
     */
    public int getPromptPosition() {
        return mPromptPosition;
    }

    void setListItemExpandMax(int max) {
        mListItemExpandMaximum = max;
    }

    /**
     * <p>
     * Set the listener that will be notified when the user clicks an item in
     * the drop down list.
     * </p>
     *
     * @param clickListener The AdapterView.OnItemClickListener listener
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener) {
        mItemClickListener = clickListener;
    }

    /**
     * set listener for context menu double click
     * always from android framework menu double click default,other view should add itself
     *
     * @param clickListener the listener of item click
     */
    public void setOnItemClickListener(Object clickListener) {
        mFrameworkMenuItemClickListener = (AdapterView.OnItemClickListener) clickListener;
    }

    /**
     * <p>
     * Set the listener that will be notified when the user selects an item in the drop down list.
     * </p>
     *
     * @param selectedListener The AdapterView.OnItemSelectedListener listener
     */
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener selectedListener) {
        mItemSelectedListener = selectedListener;
    }

    /**
     * Set a listener that will be notified when the user clicks and holds an
     * item in the drop down list.
     *
     * @param longClickListener The AdapterView.OnItemLongClickListener listener
     */
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener longClickListener) {
        mOnItemLongClickListener = longClickListener;
    }

    /**
     * add a fixed view to the top of ListPopUpBubbleWIndow
     *
     * @param view the view to be added
     */
    public void addHeaderView(View view) {
        addHeaderView(view, null, true);
    }

    /**
     * add a fixed view to the top of ListPopUpBubbleWindow
     *
     * @param view the view to be added
     * @param data the data related the view added
     * @param isSelectable whether the item is selectable
     */
    public void addHeaderView(View view, Object data, boolean isSelectable) {

        // Headers must be added before setAdapter; they are applied when the list is built.
        if (mAdapter != null) {
            throw new IllegalStateException("Cannot add header view to list -- setAdapter has already been called.");
        }
        final FixedViewInfo info = new FixedViewInfo();
        info.view = view;
        info.data = data;
        info.isSelectable = isSelectable;
        mHeaderViewInfos.add(info);
    }

    /**
     * add a fixed view to the footer of ListPopUpBubbleWindow
     *
     * @param view a view to be added
     */
    public void addFooterView(View view) {
        addFooterView(view, null, true);
    }

    /**
     * add a fixed view to the footer of ListPopUpBubbleWindow
     *
     * @param view a view to be added
     * @param data the data related the view added
     * @param isSelectable whether the item is selectable
     */
    public void addFooterView(View view, Object data, boolean isSelectable) {
        final FixedViewInfo info = new FixedViewInfo();
        info.view = view;
        info.data = data;
        info.isSelectable = isSelectable;

        if (mFooterViewInfos != null) {
            mFooterViewInfos.add(info);
        }
    }

    /**
     * <p>
     * Clear the current selection in the drop down list.
     * </p>
     */
    public void clearListSelection() {
        final DropDownListView list = mDropDownList;
        if (list != null) {
            list.mListSelectionHidden = true;
            list.requestLayout();
        }
    }

    /**
     * Get the minimum width of footer
     *
     * @return minimum width of footer
     */
    protected int getMinFooterContentWidth() {
        return mPopup.getMinFooterContentWidth();
    }

    /**
     * returns the direction of popupBubbleWindow expanding
     *
     * @return direction expanding toward
     */
    public int getExpandDirection() {
        if (mPopup != null) {
            return mPopup.getExpandDirection();
        }
        return 0;
    }

    /**
     * set the prompt view, which is placed above or below the list depending on the prompt position
     *
     * @param prompt prompt view
     */
    public void setPromptView(View prompt) {
        // A visible popup drops the old prompt from its container and re-shows. Because the list
        // is kept, the content view is not rebuilt here.
        boolean showing = isShowing();
        if (showing) {
            removePromptView();
        }
        mPromptView = prompt;
        if (showing) {
            show();
        }
    }

    private void removePromptView() {
        if (mPromptView != null) {
            final ViewParent parent = mPromptView.getParent();
            if (parent instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) parent;
                group.removeView(mPromptView);
            }
        }
    }

    /**
     * dismiss the popupBubbleWindow
     */
    public void dismiss() {
        // Order matters: the prompt is detached so a new container can take it. The content and
        // adapter are cleared so the old list stops observing, and the list is nulled to force a
        // rebuild. A pending resize is cancelled.
        if (mPopup != null) {
            mPopup.dismiss();
        }
        removePromptView();
        if (mPopup != null) {
            mPopup.setContentView(null);
        }
        if (mDropDownList != null) {
            mDropDownList.setAdapter(null);
        }
        mDropDownList = null;
        mHandler.removeCallbacks(mResizePopupRunnable);
    }

    /**
     * check the popuwindow is showing or not
     *
     * @return is the popupbubblewindow showing
     */
    public boolean isShowing() {
        if (mPopup != null) {
            return mPopup.isShowing();
        }
        return false;
    }

    /** @hide */
    public void dismissWithoutAnimation() {
        if (mPopup != null) {
            mPopup.dismissWithoutAnimation();
        }
        removePromptView();
        if (mPopup != null) {
            mPopup.setContentView(null);
        }
        if (mDropDownList != null) {
            mDropDownList.setAdapter(null);
        }
        mDropDownList = null;
        mHandler.removeCallbacks(mResizePopupRunnable);
    }

    public boolean isInputMethodNotNeeded() {
        if (mPopup != null) {
            return mPopup.getInputMethodMode() == INPUT_METHOD_NOT_NEEDED;
        }
        return false;
    }

    /** @hide */
    public boolean isModal() {
        return mModal;
    }

    /**
     * Set whether the popup window is modal and takes the focus.
     *
     * @param modal true to make the popup window modal
     */
    public void setModal(boolean modal) {
        mModal = modal;
        if (mPopup != null) {
            mPopup.setFocusable(modal);
        }
    }

    /**
     * Set the adapter that will be used to populate the list with items in the popup window.
     *
     * @param adapter The ListAdapter instance used to populate the popup window.
     */
    public void setAdapter(ListAdapter adapter) {
        // The observer is created once. An old adapter is unregistered before switching, so one
        // observer is never registered on two adapters.
        if (mObserver == null) {
            mObserver = new PopupDataSetObserver();
        } else if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            Log.i(TAG, "unregister data set observer");
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            adapter.registerDataSetObserver(mObserver);
            Log.i(TAG, "register data set observer");
        }

        // An already built list gets the new adapter now; otherwise the adapter is picked up at
        // the next build.
        if (mDropDownList != null) {
            mDropDownList.setAdapter(mAdapter);
            if (adapter == null)
                Log.i(TAG, "unregister list data set observer");
        }
    }

    /**
     * Builds the drop down list and its prompt view if needed and computes
     * the height the popup window needs.
     *
     * @return the height of the popup window's content
     */
    private int buildDropDown() {
        ViewGroup dropDownView;
        int otherHeights = 0;
        // The list and its container are built only when mDropDownList is null, which dismiss()
        // restores. Later shows reuse the existing content view, so changes to headers, footers,
        // selector or prompt position apply only after a dismiss.
        if (mDropDownList == null) {

            // The runnable shows the popup only while the anchor is still attached to a window. It
            // exists only after the first build, so postShow() before any show() posts null.
            mShowDropDownRunnable = new Runnable() {
                public void run() {
                    final View view = getAnchorView();
                    if (view != null && view.getWindowToken() != null) {
                        show();
                    }
                }
            };

            // A non-modal popup hijacks focus. The list then reports itself focused and draws
            // focused states while real focus stays with the anchor.
            final boolean hijackFocus = !mModal ? true : false;
            mDropDownList = new DropDownListView(mContext, hijackFocus);

            if (DEBUG) {
                Log.v(TAG, Thread.currentThread() + " new list:" + mDropDownList);
            }
            if (mDropDownListHighlight != null) {
                mDropDownList.setSelector(mDropDownListHighlight);
            }

            // Headers and footers are kept outside the list and added again every time the list is
            // rebuilt after a dismiss.
            int headerViewCount = mHeaderViewInfos != null ? mHeaderViewInfos.size() : 0;
            for (int i = 0; i < headerViewCount; i++) {
                final FixedViewInfo info = mHeaderViewInfos.get(i);
                mDropDownList.addHeaderView(info.view, info.data, info.isSelectable);
            }

            int footerCount = mFooterViewInfos != null ? mFooterViewInfos.size() : 0;
            for (int i = 0; i < footerCount; i++) {
                final FixedViewInfo info = mFooterViewInfos.get(i);
                mDropDownList.addFooterView(info.view, info.data, info.isSelectable);
            }

            mDropDownList.setAdapter(mAdapter);
            mDropDownList.setVerticalFadingEdgeEnabled(false);
            // This object is the list's click listener, so onItemClick forwards each click to both
            // the public and the framework listener.
            mDropDownList.setOnItemClickListener(this);
            mDropDownList.setOnItemLongClickListener(mOnItemLongClickListener);

            mDropDownList.setFocusable(true);
            mDropDownList.setFocusableInTouchMode(true);
            // This default listener shows the selection again once a real position is selected. If
            // mItemSelectedListener is set, it replaces this listener below, and that re-showing
            // no longer happens.
            mDropDownList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != DropDownListView.NO_POSITION) {
                        final DropDownListView list = mDropDownList;
                        if (list != null) {
                            list.mListSelectionHidden = false;
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            mDropDownList.setOnScrollListener(mScrollListener);

            if (mItemSelectedListener != null) {
                mDropDownList.setOnItemSelectedListener(mItemSelectedListener);
            }

            dropDownView = mDropDownList;

            final View hintView = mPromptView;
            if (hintView != null) {
                // put the prompt view and the list into a vertical container
                final LinearLayout hintContainer = new LinearLayout(mContext);
                hintContainer.setOrientation(LinearLayout.VERTICAL);

                // The list takes a weight of 1 with zero height, so it fills whatever the prompt
                // leaves in the vertical container.
                final LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
                switch (mPromptPosition) {
                    case POSITION_PROMPT_ABOVE:
                        hintContainer.addView(hintView);
                        hintContainer.addView(dropDownView, fillParams);
                        break;

                    case POSITION_PROMPT_BELOW:
                        hintContainer.addView(dropDownView, fillParams);
                        hintContainer.addView(hintView);
                        break;
                    default:
                        Log.e(TAG, "Invalid hint position " + mPromptPosition);
                        break;
                }

                // Measure the hint's height to find how much more vertical
                // space we need to add to the drop down's height
                final int widthSpec = MeasureSpec.makeMeasureSpec(mDropDownWidth,
                        MeasureSpec.AT_MOST);
                final int heightSpec = MeasureSpec.UNSPECIFIED;
                // The prompt is measured before the container is laid out, so its height can be
                // subtracted from the space given to the list.
                hintView.measure(widthSpec, heightSpec);

                // The cast holds because adding the prompt to the LinearLayout gave it
                // LinearLayout.LayoutParams.
                final LinearLayout.LayoutParams hintParams = (LinearLayout.LayoutParams) hintView
                        .getLayoutParams();
                // Example: a 40 px prompt with 4 px top and bottom margins gives otherHeights =
                // 48.
                otherHeights = hintView.getMeasuredHeight() + hintParams.topMargin
                        + hintParams.bottomMargin;

                dropDownView = hintContainer;
            }

            final PopupBubbleWindow popup = mPopup;
            if (popup != null) {
                popup.setContentView(dropDownView);
            }
        } else {
            // On reuse the prompt is not measured again; its height from the last layout pass is
            // used. The cast expects the prompt to still be inside the LinearLayout container.
            final PopupBubbleWindow popup = mPopup;
            ViewGroup contentView = (ViewGroup) (popup != null ? popup.getContentView() : null);
            dropDownView = contentView;
            if (mPromptView != null && mPromptView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                final LinearLayout.LayoutParams hintParams = (LinearLayout.LayoutParams) mPromptView
                        .getLayoutParams();
                otherHeights = mPromptView.getMeasuredHeight() + hintParams.topMargin
                        + hintParams.bottomMargin;
            }
        }

        // When no input method is needed, the space under the bottom decorations counts toward the
        // available height.
        @SuppressWarnings("deprecation")
        boolean ignoreBottomDecorations = mPopup != null ? mPopup.getInputMethodMode() == INPUT_METHOD_NOT_NEEDED : false;
        @SuppressWarnings("deprecation")
        int maxHeight = mPopup != null ? mPopup.getMaxAvailableHeight(getAnchorView(), mDropDownVerticalOffset, ignoreBottomDecorations) : 0;
        final Drawable background = mPopup != null ? mPopup.getBackground() : null;
        int bgPadding = 0;
        if (background != null) {
            background.getPadding(mTempRect);
            bgPadding = mTempRect.top + mTempRect.bottom;
        }
        //the max height of listview is the maxavailable height - header/footer height
        if (mDropDownAlwaysVisible || mDropDownHeight == LayoutParams.MATCH_PARENT) {
            return maxHeight + bgPadding;
        }

        // skip measuring the list when fixed-size items already fill the available height
        boolean mNeedListLayout = true;
        // In fixed-dimension mode, measuring is skipped once fixed-height items alone reach the
        // space left for the list. Example: 10 items of 48 px give 480, and maxHeight 500 minus a
        // 48 px prompt leaves 452; 480 >= 452, so the list simply gets 452. mItemCount is set only
        // by the data set observer, so it stays 0 until the adapter first reports a change, and
        // until then the list is always measured.
        if(mIsWidthHeightFixed && mItemCount > 0 && mItemHeight > 0 && mItemHeight * mItemCount >= maxHeight-otherHeights) {
            mNeedListLayout = false;
        }

        int listContent = 0;
        if(mNeedListLayout) {
            // Measures adapter items one by one and stops at maxHeight - otherHeights. The width
            // spec of 0 carries mode UNSPECIFIED. With spaceDiff -1 the result is either the full
            // content height or exactly the cap.
            listContent = mDropDownList.mockMeasureHeightOfChildren(0, 0, DropDownListView.NO_POSITION, maxHeight-otherHeights, -1);
        } else {
            listContent = maxHeight-otherHeights;
        }

        // Vertical background padding is added only when the list measured a positive height;
        // otherwise the result is just the prompt height.
        if (listContent > 0) {
            otherHeights += bgPadding;
        }

        // Example: listContent 452 + prompt 48 + background padding 16 = 516, which becomes the
        // popup height in WRAP_CONTENT mode.
        return listContent + otherHeights;
    }

    /**
     * Returns the widest measured item, or 0 for an empty adapter. Each item view is created
     * without a convertView or parent.
     */
    private int measureContentWidth(ListAdapter adapter) {
        int width = 0;
        int itemType = 0;
        final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);
            if (positionType != itemType) {
                itemType = positionType;
            }
            final View itemView = adapter.getView(i, null, null);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, itemView.getMeasuredWidth());
        }
        return width;
    }

    /**
     * Sets a drawable to appear from the anchored
     *
     * @param d drawable to be set
     */
    public void setTriangleBackgroundDrawable(Drawable d) {
        if (mPopup != null) {
            mPopup.setTriangleBackgroundDrawable(d);
        }
    }

    /**
     * return the main background of popupbubblewindow
     *
     * @return background drawable
     */
    public Drawable getBackground() {
        if (mPopup != null) {
            return mPopup.getBackground();
        } else {
            Log.i(TAG, "need to new instance ,usage is invalidated");
            return null;
        }
    }

    /**
     * Sets the content width; the popup width is the limited content width
     * plus the background padding.
     *
     * @param width the content width
     */
    public void setContentWidth(int width) {
        // The popup width is the limited content width plus horizontal background padding.
        // Example: 300 with 10 px padding on each side gives 320. Without a background,
        // mDropDownWidth is left unchanged.
        if (mPopup != null) {
            mPopup.setCustomizedContentWidth(width);
            width = mPopup.checkContentWidthLimit(width);
            final Drawable popupBackground = mPopup.getBackground();
            if (popupBackground != null) {
                popupBackground.getPadding(mTempRect);
                width += mTempRect.left + mTempRect.right;
                mDropDownWidth = width;
            }
        }
    }

    /**
     * <p>
     * Sets the background drawable for the popup window's content.
     * </p>
     *
     * @param d The background drawable to set
     */
    public void setBackgroundDrawable(Drawable d) {
        if (mPopup != null) {
            mPopup.setBackgroundDrawable(d);
        }
    }

    /**
     * <p>
     * Sets <i>and</i> defines an animation style to be used when the popup
     * window is shown or dismissed.
     * </p>
     *
     * @param resourceAnimationStyle Animation style to use.
     */
    public void setAnimationStyle(int resourceAnimationStyle) {
        if (mPopup != null) {
            mPopup.setAnimationStyle(resourceAnimationStyle);
        }
    }

    /**
     * @return The animation style that will be used when the popup window is
     *         shown or dismissed.
     */
    public int getAnimationStyle() {
        if (mPopup != null) {
            return mPopup.getAnimationStyle();
        } else {
            Log.i(TAG, "need to new instance ,usage is invalidated");
            return 0;
        }
    }

    /**
     * Returns the list view, which is null until the list is built when shown.
     */
    public View getMenuListView() {
        return mDropDownList;
    }

    /**
     * get the DropDownList
     *
     * @return the ListView MenuPopup Window
     */
    public HtcListView getListView() {
        return mDropDownList;
    }

    protected int getMaxContentWidth() {
        if (mPopup != null) {
            return mPopup.getMaxContentWidth();
        } else {
            Log.i(TAG, "need to new instance ,usage is invalidated");
            return 0;
        }
    }

    /**
     * Return the View where the popup window is anchored.
     *
     * @return The view where the popup window is anchored
     */
    public View getAnchorView() {
        return mDropDownAnchorView;
    }

    /**
     * <p>
     * Set the view to which the popup window is anchored. The anchor view
     * defines the position of the popup window.
     * </p>
     *
     * @param view The view to which the popup window must be anchored
     */
    public void setAnchorView(View view) {
        mDropDownAnchorView = view;
    }

    /**
     * Set the layout dimension (WRAP_CONTENT, MATCH_PARENT or a fixed
     * positive pixel value) of the upper-level view (the popup, outer container
     * etc).
     *
     * @param width dimension value
     */
    public void setWidth(int width) {
        // The reverse of setContentWidth: the content width is the given width minus horizontal
        // background padding.
        Drawable background = mPopup.getBackground();
        if (background != null) {
            background.getPadding(mTempRect);
            mPopup.setCustomizedContentWidth(width - mTempRect.left - mTempRect.right);
        }
        mDropDownWidth = mPopup.checkWidthLimit(width);
    }

    /**
     * Set the horizontal offset of this popup from its anchor view in pixels.
     */
    public void setHorizontalOffset(int offset) {
        mDropDownHorizontalOffset = offset;
    }

    /**
     * Set the vertical offset of this popup from its anchor view in pixels.
     */
    public void setVerticalOffset(int offset) {
        mDropDownVerticalOffset = offset;
    }

    /**
     * Set the current offset of the triangle that shall be displayed.
     *
     * @param x offset of anchor view middle to root container
     */
    void setTriangleOffset(int x) {
        if (mPopup != null) {
            mPopup.setTriangleOffset(x);
        }
    }

    /**
     * Get the current offset of the triangle that will be displayed
     *
     * @return the current triangle offset
     */
    int getTriangleOffset() {
        return mPopup != null ? mPopup.getTriangleOffset() : 0;
    }

    /**
     * Post a {@link #show()} call to the UI thread.
     */
    public void postShow() {
        mHandler.post(mShowDropDownRunnable);
    }

    public void show() {
        if (DEBUG) {
            Log.v(TAG, Thread.currentThread() + " show:" + mDropDownList);
        }
        // The drop-down is built first, so the height reflects the current list and prompt.
        final int height = buildDropDown();

        final boolean noInputMethod = isInputMethodNotNeeded();
        final PopupBubbleWindow popup = mPopup;
        if (popup != null) {
            int widthSpec, heightSpec;
            popup.setAllowScrollingAnchorParent(!noInputMethod);
            // A visible popup is updated in place with explicit sizes; -1 is passed for a
            // MATCH_PARENT dimension.
            if (popup.isShowing()) {
                if (mDropDownWidth == LayoutParams.MATCH_PARENT) {
                    widthSpec = -1;
                } else if (mDropDownWidth == LayoutParams.WRAP_CONTENT) {
                    // WRAP_CONTENT width means the anchor's width, so an anchor must be set.
                    widthSpec = getAnchorView().getWidth();
                } else {
                    widthSpec = mDropDownWidth;
                }

                if (mDropDownHeight == LayoutParams.MATCH_PARENT) {
                    // MATCH_PARENT height uses the computed height only when no input method is
                    // needed. Otherwise the window layout height is -1.
                    heightSpec = noInputMethod ? height : -1;
                    if (noInputMethod) {
                        popup.setWindowLayoutMode(mDropDownWidth == LayoutParams.MATCH_PARENT ? -1 : 0, 0);
                    } else {
                        popup.setWindowLayoutMode(mDropDownWidth == LayoutParams.MATCH_PARENT ? -1 : 0, -1);
                    }
                } else if (mDropDownHeight == LayoutParams.WRAP_CONTENT) {
                    heightSpec = height;
                } else {
                    heightSpec = mDropDownHeight;
                }

                popup.setOutsideTouchable(!(mForceIgnoreOutsideTouch || mDropDownAlwaysVisible));
                popup.update(getAnchorView(), mDropDownHorizontalOffset, mDropDownVerticalOffset, widthSpec, heightSpec);
            } else {
                // The first show sets fixed sizes on the window and uses layout mode 0 for them,
                // or -1 for MATCH_PARENT.
                if (mDropDownWidth == LayoutParams.MATCH_PARENT) {
                    widthSpec = -1;
                } else if (mDropDownWidth == LayoutParams.WRAP_CONTENT) {
                    popup.setWidth(getAnchorView().getWidth());
                    widthSpec = 0;
                } else {
                    popup.setWidth(mDropDownWidth);
                    widthSpec = 0;
                }

                if (mDropDownHeight == LayoutParams.MATCH_PARENT) {
                    heightSpec = -1;
                } else if (mDropDownHeight == LayoutParams.WRAP_CONTENT) {
                    popup.setHeight(height);
                    heightSpec = 0;
                } else {
                    popup.setHeight(mDropDownHeight);
                    heightSpec = 0;
                }

                popup.setWindowLayoutMode(widthSpec, heightSpec);
                popup.setClipToScreenEnabled(true);
                // close if a touch is detected outside the popup
                popup.setOutsideTouchable(!(mForceIgnoreOutsideTouch || mDropDownAlwaysVisible));
                popup.setTouchInterceptor(mTouchInterceptor);
                popup.setListViewHook(mDropDownList);
                popup.showAsDropDown(getAnchorView(), mDropDownHorizontalOffset,
                        mDropDownVerticalOffset);

                // The list opens with nothing selected.
                if (mDropDownList != null)
                    mDropDownList.setSelection(DropDownListView.NO_POSITION);
                else {
                    if (DEBUG) {
                        Log.e(TAG, "mDropDownList == null", new Exception());
                    }
                }

                if (!mModal || (mDropDownList != null && mDropDownList.isInTouchMode())) {
                    clearListSelection();
                }

                // Posted behind work already queued on the handler, so the selection is cleared
                // again afterwards.
                if (!mModal) {
                    mHandler.post(mHideSelector);
                }
            }
        }
    }

    /**
     * <p>
     * Set the set of elements used to change the background of the items in the list when they
     * are selected or focused.
     * </p>
     *
     * @param drawable List selector highlight
     */
    public void setListSelector(Drawable drawable) {
        mDropDownListHighlight = drawable;
    }

    /**
     * <p>
     * Returns the selected item, or null if the popup window is not showing.
     * </p>
     *
     * @return The selected item
     */
    public Object getSelectedItem() {
        if (!isShowing() || mDropDownList == null) {
            return null;
        }
        return mDropDownList.getSelectedItem();
    }

    /**
     * <p>
     * Returns the id of the selected item or {@link Long#MIN_VALUE} if the popup window
     * is not showing.
     * </p>
     *
     * @return The id of the selected item
     */
    public long getSelectedItemId() {
        if (!isShowing()) {
            // Long.MIN_VALUE means not showing; 0 is returned while showing without a list.
            return Long.MIN_VALUE;
        }
        if (mDropDownList != null) {
            return mDropDownList.getSelectedItemId();
        }
        return 0;
    }

    /**
     * <p>
     * Return the position of the currently selected item ,-1 will be returned if popupbubblewindow
     * is not showing.
     * </p>
     *
     * @return The position of the currently selected item
     */
    public int getSelectedItemPosition() {
        if (!isShowing()) {
            return AdapterView.INVALID_POSITION;
        }
        if (mDropDownList != null)
            return mDropDownList.getSelectedItemPosition();
        return 0;
    }

    /**
     * <p>
     * Return the currently selected view
     * </p>
     *
     * @return The View currently selected
     */
    public View getSelectedView() {
        if (!isShowing() || mDropDownList == null) {
            return null;
        }
        return mDropDownList.getSelectedView();
    }

    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowing()) {
            final View anchorView = mDropDownAnchorView;
            // The back key is tracked on its first down and consumed, so it does not reach the
            // anchor. A tracked, non-cancelled up then dismisses. mDropDownAnchorView must be set.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                KeyEvent.DispatcherState state = anchorView.getKeyDispatcherState();
                if (state != null) {
                    state.startTracking(event, this);
                }
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                KeyEvent.DispatcherState state = anchorView.getKeyDispatcherState();
                if (state != null) {
                    state.handleUpEvent(event);
                }
                if (event.isTracking()
                        && !event.isCanceled()) {
                    dismiss();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles key navigation in the drop down list.
     *
     * @return true if the key was consumed
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // enter and dpad-center are only handled when an item is selected
        if (!isShowing()
                || keyCode == KeyEvent.KEYCODE_SPACE
                || mDropDownList == null
                || (mDropDownList.getSelectedItemPosition() < 0 && (keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER))) {
            return false;
        }

        boolean handled = false;
        boolean below;
        int seletedPos = 0;
        // Without an adapter these stay at the int extremes, so seletedPos <= firstpos and
        // seletedPos >= lastpos are always true.
        int firstpos = Integer.MAX_VALUE;
        int lastpos = Integer.MIN_VALUE;

        if (mDropDownList != null)
            seletedPos = mDropDownList.getSelectedItemPosition();
        if (mPopup != null)
            below = !mPopup.isAboveAnchor();
        else
            below = false;
        if (mAdapter != null) {
            boolean allEnabled = mAdapter.areAllItemsEnabled();
            if (allEnabled) {
                firstpos = 0;
            } else if (mDropDownList != null) {
                // Used when some items are disabled. The lookup returns INVALID_POSITION in touch
                // mode or when no item is enabled.
                firstpos = mDropDownList.mockLookForSelectablePosition(0, true);
            } else {
                firstpos = 0;
            }
            if (allEnabled) {
                lastpos = mAdapter.getCount() - 1;
            } else if (mDropDownList != null) {
                lastpos = mDropDownList.mockLookForSelectablePosition(mAdapter.getCount() - 1, false);
            } else {
                lastpos = 0;
            }
        }
        // Moving past the edge nearest the anchor gives focus back: the selection is hidden, the
        // input method is allowed again, and the popup is re-shown. Example: popup below the
        // anchor, selection 0, first selectable 0, DPAD_UP.
        if ((below && keyCode == KeyEvent.KEYCODE_DPAD_UP && seletedPos <= firstpos) ||
                (!below && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && seletedPos >= lastpos)) {
            clearListSelection();
            if (mPopup != null)
                mPopup.setInputMethodMode(INPUT_METHOD_NEEDED);
            show();
            return true;
        }
        // the selection changes because of the keyboard, so don't hide it
        if (mDropDownList != null)
            mDropDownList.mListSelectionHidden = false;
        if (mDropDownList != null)
            handled = mDropDownList.onKeyDown(keyCode, event);
        if (DEBUG) {
            Log.v(TAG, "Key down: code=" + keyCode + " list consumed=" + handled);
        }

        // A key the list used switches to no input method, so the popup may cover the keyboard
        // area. It also leaves touch mode and re-shows to resize. Only navigation, enter and
        // center return true.
        if (handled) {
            if (mPopup != null) {
                mPopup.setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
            }
            if (mDropDownList != null) {
                mDropDownList.requestFocusFromTouch();
            }
            show();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    return true;
            }
        } else {
            // Pressing away from the anchor at the far edge is consumed, so focus does not leave
            // the popup.
            if (below && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (seletedPos == lastpos)
                    return true;
            } else if (!below && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (seletedPos == firstpos)
                    return true;
            }
        }

        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isShowing() && mDropDownList != null) {
            int index = mDropDownList.getSelectedItemPosition();
            // Key-up does nothing without a selected item. Enter or center used by the list
            // dismisses the popup.
            if (index < 0)
                return false;
            boolean handled = false;
            if (mDropDownList != null)
                handled = mDropDownList.onKeyUp(keyCode, event);
            if (handled) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        dismiss();
                }
            }
            return handled;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(parent, view, position, id);
        }
        if (mFrameworkMenuItemClickListener != null) {
            // The framework listener is called with a null parent.
            mFrameworkMenuItemClickListener.onItemClick(null, view, position, id);
        }
    }

    /**
     * <p>
     * Click an item in the list.
     * </p>
     *
     * @param position The item index in the list
     * @return if perform item click operation successful,then return true
     */
    public boolean performItemClick(int position) {
        if (isShowing()) {
            // position is an adapter position. The child is null when that item is not on screen.
            // The method returns true whenever the popup is showing, even when no click listener
            // is set.
            if (mItemClickListener != null) {
                final DropDownListView list = mDropDownList;
                final View child = list.getChildAt(position - list.getFirstVisiblePosition());
                final ListAdapter adapter = list.getAdapter();
                onItemClick(list, child, position, adapter.getItemId(position));
            }

            return true;
        }
        return false;
    }

    private class ListSelectorHider implements Runnable {
        public void run() {
            clearListSelection();
        }
    }

    class FixedViewInfo {
        /** The view to add to the list */
        public View view;
        /** The data backing the view. */
        public Object data;
        /** <code>true</code> if the fixed view should be selectable in the list */
        public boolean isSelectable;
    }

    private class PopupDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            // The thread comparison only logs; the callback still runs on whatever thread
            // notified.
            int hash = Thread.currentThread().hashCode();
            if (hash != constructThreadHash) {
                Log.i(TAG, "thread changed:" + constructThreadHash + "-" + hash);
            }
            // In case we're currently showing, reattach for layout as needed.
            if (isShowing() && mDropDownList == null) {
                System.out.println("jdoe Strange! mDropDownList is null when showing");
            } else if (isShowing()) {
                // In fixed mode only the item count is refreshed, for the measuring shortcut.
                // Otherwise items are measured again, and the content width only ever grows to fit
                // the widest item plus padding.
                if (mAdapter != null) {
                    if (mIsWidthHeightFixed && mDropDownWidth > 0) {
                        mItemCount = mAdapter.getCount();
                    } else {
                        int width = measureContentWidth(mAdapter);
                        final Drawable popupBackground = mPopup != null ? mPopup.getBackground() : null;
                        if (popupBackground != null) {
                            popupBackground.getPadding(mTempRect);
                        } else {
                            mTempRect.setEmpty();
                        }
                        if (width + mTempRect.left + mTempRect.right > mDropDownWidth) {
                            setContentWidth(width);
                        }
                    }
                }
                // Re-showing while visible updates the popup in place with the new height.
                show();
            }
        }

        @Override
        public void onInvalidated() {
            // An invalidated adapter dismisses the popup, which also drops the list.
            dismiss();
        }
    }

    /**
     * Runs only when the list holds more items than it has child views, meaning not all fit, and
     * the child count is within mListItemExpandMaximum. Switching to INPUT_METHOD_NOT_NEEDED and
     * re-showing lets the popup grow over the keyboard area.
     */
    private class ResizePopupRunnable implements Runnable {
        public void run() {
            if (mDropDownList != null && ((mDropDownList.getCount() > mDropDownList.getChildCount()) &&
                    (mDropDownList.getChildCount() <= mListItemExpandMaximum))
                    && mPopup != null && mPopup.isShowing()) {
                if (mPopup != null)
                    mPopup.setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
                show();
            }
        }
    }

    private class PopupTouchInterceptor implements OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            final int x = (int) event.getX();
            final int y = (int) event.getY();

            // A touch-down inside the popup bounds schedules the expansion after 250 ms, and any
            // touch-up cancels it. A tap shorter than that never resizes.
            if (action == MotionEvent.ACTION_DOWN && mPopup != null && mPopup.isShowing()
                    && (x >= 0 && x < mPopup.getWidth()) && (y >= 0 && y < mPopup.getHeight())) {
                mHandler.postDelayed(mResizePopupRunnable, EXPAND_LIST_TIMEOUT);
            } else if (action == MotionEvent.ACTION_UP) {
                mHandler.removeCallbacks(mResizePopupRunnable);
            }
            // The custom listener runs after the built-in handling and can only add consumption;
            // the resize scheduling happens regardless.
            if (mCustomizedTouchInterceptor != null) {
                if (mCustomizedTouchInterceptor.onTouch(v, event))
                    return true;
            }
            return false;
        }
    }

    private class PopupScrollListener implements AbsListView.OnScrollListener {

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A touch scroll while the input method may show expands at once instead of waiting
            // for the timeout.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL &&
                    !isInputMethodNotNeeded() && mPopup != null && mPopup.getContentView() != null) {
                mHandler.removeCallbacks(mResizePopupRunnable);
                if (mResizePopupRunnable != null)
                    mResizePopupRunnable.run();
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {

        }
    }

    /**
     * <p>
     * Wrapper class for a ListView. This wrapper can hijack the focus to make sure the list uses
     * the appropriate drawables and states when displayed on screen within a drop down.
     * </p>
     * <p>
     * This class also helps to mock adjust the size of the popup.
     * </p>
     */
    private static class DropDownListView extends HtcListView {
        /** Indicates an undefined position for an item in the list */
        static final int NO_POSITION = -1;
        private static final String TAG = "ListPopupBubbleWindow.DropDownListView";

        /**
         * <p>
         * Creates the ListView used in the list.
         * </p>
         *
         * @param context The context used to create the ListView
         * @param hijackFocus indicate whether the listView hijack the focus
         */
        public DropDownListView(Context context, boolean hijackFocus) {
            super(context, null, R.attr.popupbubblewindow_dropdownListViewStyle);
            mHijackFocus = hijackFocus;
            // enable list animation
            enableAnimation(1, false);
            setCacheColorHint(0); // Transparent, since the background drawable could be anything.
        }

        private void mockMeasureScrapChild(View child, int position, int parentWidthSpec) {

            AbsListView.LayoutParams p = (AbsListView.LayoutParams) child.getLayoutParams();
            // Views returned without params get MATCH_PARENT width and WRAP_CONTENT height, view
            // type 0.
            if (p == null) {
                p = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0);
                child.setLayoutParams(p);
            }
            ListAdapter mAdapter = getAdapter();
            // Width is derived from the parent spec minus the list's horizontal padding.
            int childWidthSpec = ViewGroup.getChildMeasureSpec(parentWidthSpec,
                    getListPaddingLeft() + getListPaddingRight(), p.width);
            int lpHeight = p.height;
            int childHeightSpec;
            // Only a positive fixed height is exact. MATCH_PARENT and WRAP_CONTENT are both
            // measured unconstrained.
            if (lpHeight > 0) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
            } else {
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            child.measure(childWidthSpec, childHeightSpec);
        }

        @Override
        public boolean hasFocus() {
            // Hijacking makes the list appear focused even though its window lacks focus.
            return mHijackFocus || super.hasFocus();
        }

        @Override
        public boolean hasWindowFocus() {
            return mHijackFocus || super.hasWindowFocus();
        }

        @Override
        public boolean isFocused() {
            return mHijackFocus || super.isFocused();
        }

        @Override
        public boolean isInTouchMode() {
            // When focus is hijacked, a hidden selection makes the list report touch mode, which
            // hides its selector. clearListSelection relies on this.
            return (mHijackFocus && mListSelectionHidden) || super.isInTouchMode();
        }

        /**
         * Mock lookForSelectablePosition in ListView
         *
         * @param position the position to prepare to choose from
         * @param lookDown lookdown or not?
         * @return valid position from adjustment
         */
        int mockLookForSelectablePosition(int position, boolean lookDown) {
            final ListAdapter adapter = getAdapter();
            // In touch mode no position is selectable, so INVALID_POSITION is returned.
            if (adapter == null || isInTouchMode()) {
                return INVALID_POSITION;
            }

            int intPos = position;
            final int count = adapter.getCount();
            if (adapter.areAllItemsEnabled()) {
                if (intPos < 0 || intPos >= count) {
                    return INVALID_POSITION;
                }
                return position;
            } else {
                // Scans toward the end when lookDown is true and toward the start otherwise.
                // Example: items 0 and 1 disabled, lookDown from 0 gives 2.
                if (lookDown) {
                    intPos = Math.max(0, intPos);
                    while (intPos < count && !adapter.isEnabled(intPos)) {
                        intPos++;
                    }
                } else {
                    intPos = Math.min(intPos, count - 1);
                    while (intPos >= 0 && !adapter.isEnabled(intPos)) {
                        intPos--;
                    }
                }

                if (intPos < 0 || intPos >= count) {
                    return INVALID_POSITION;
                }
                return intPos;
            }
        }

        /**
         * Get a content height including specific padding
         *
         * @param widthMeasureSpec specified view's widthMeasureSpec
         * @param startPosition start child position to iterate
         * @param endPosition to this end position inclusive,-1 for all childs
         * @param maximumHeight the limited height
         * @param spaceDiff determine which position space is included in calculating total height
         * @return height including padding
         */
        final int mockMeasureHeightOfChildren(int widthMeasureSpec, int startPosition,
                int endPosition, final int maximumHeight, int spaceDiff) {
            final ListAdapter adapter = getAdapter();

            final int paddingTop = getListPaddingTop();
            final int paddingBottom = getListPaddingBottom();

            if (adapter == null) {
                return paddingTop + paddingBottom;
            }

            // Include the padding of the list
            int returnedHeight = paddingTop + paddingBottom;
            final int dividerHeight = ((getDividerHeight() > 0) && (getDivider() != null)) ? getDividerHeight() : 0;
            // The previous height value that was less than maximum
            int prevHeightWithinMax = 0;

            if (endPosition == NO_POSITION) {
                endPosition = adapter.getCount() - 1;
            }

            recycleOnMeasure();

            for (int i = startPosition; i <= endPosition; ++i) {
                // Each item view is created fresh without a convertView, so measuring costs one
                // getView per item up to the cap.
                final View child = adapter.getView(i, null, this);
                mockMeasureScrapChild(child, i, widthMeasureSpec);

                // Adding child's height to the space
                if (i > 0) {
                    returnedHeight += dividerHeight;
                }

                returnedHeight += child.getMeasuredHeight();

                // Reaching the cap returns early, so items past it are never created. Example:
                // padding 8, 48 px items, 1 px divider, cap 200: 56, 105, 154, then 203 >= 200, so
                // 200 is returned. prevHeightWithinMax is returned instead only when spaceDiff >=
                // 0, i > spaceDiff, a earlier height was recorded, and the total overshot rather
                // than matched the cap.
                if (returnedHeight >= maximumHeight) {
                    // We went over, figure out which height to return.
                    // If returnedHeight is larger than the prevHeightWithinMax. Returns prevHeightWithinMax
                    return (spaceDiff >= 0 && i > spaceDiff && prevHeightWithinMax > 0 && returnedHeight != maximumHeight) ? prevHeightWithinMax : maximumHeight;
                }

                if (spaceDiff >= 0 && i >= spaceDiff) {
                    prevHeightWithinMax = returnedHeight;
                }
            }
            // At this point, we went through the range of children, and they each
            // completely fit, so return the returnedHeight
            return returnedHeight;
        }
        private boolean mHijackFocus;
        private boolean mListSelectionHidden;
    }

    /** @hide */
    public void setSoftInputMode(int mode) {
        if (mPopup != null) {
            mPopup.setSoftInputMode(mode);
        }
    }

    /** @hide */
    public int getSoftInputMode() {
        if (mPopup != null) {
            return mPopup.getSoftInputMode();
        } else {
            Log.i(TAG, "need to new instance before getSoftInputMode,usage is invalidated");
            return 0;
        }
    }

    /** @hide */
    public void setInputMethodMode(int mode) {
        if (mPopup != null) {
            mPopup.setInputMethodMode(mode);
        }
    }

    /** @hide */
    public int getInputMethodMode() {
        if (mPopup != null) {
            return mPopup.getInputMethodMode();
        } else {
            return 0;
        }
    }

    /** @hide */
    public void setForceIgnoreOutsideTouch(boolean ignore) {
        mForceIgnoreOutsideTouch = ignore;
    }

    /** @hide */
    public void setDropDownAlwaysVisible(boolean env) {
        mDropDownAlwaysVisible = env;
    }

    /** @hide */
    public boolean isDropDownAlwaysVisible() {
        return mDropDownAlwaysVisible;
    }

    /**
     * Set a touch listener that is called after the popup's own touch handling.
     *
     * @param listener the touch listener
     */
    protected void setTouchInterceptor(OnTouchListener listener) {
        mCustomizedTouchInterceptor = listener;
    }

    /** @hide */
    public void setHeight(int height) {
        mDropDownHeight = height;
    }

    /** @hide */
    public int getHeight() {
        return mDropDownHeight;
    }

    /** @hide */
    public void setExpandDirection(int lr) {
        if (mPopup != null) {
            mPopup.setExpandDirection(lr);
        }
    }

    /** @hide */
    public int getWidth() {
        return mDropDownWidth;
    }

    /** @hide */
    public int getHorizontalOffset() {
        return mDropDownHorizontalOffset;
    }

    /** @hide */
    public int getVerticalOffset() {
        return mDropDownVerticalOffset;
    }

    /** @hide */
    public void internalDismiss() {
        // Unlike dismiss(), this keeps the list and content view, so the next show reuses them.
        if (mPopup != null) {
            mPopup.dismiss();
        }
        removePromptView();
        mHandler.removeCallbacks(mResizePopupRunnable);
    }

    /** @hide */
    public void setOnDismissListener(PopupBubbleWindow.OnDismissListener listener) {
        if(mPopup != null){
            mPopup.setOnDismissListener(listener);
        }
    }

    /** @hide */
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        if (mPopup != null) {
            mPopup.setOnDismissListener(listener);
        }
    }

    /** @hide */
    public void setAnimationListener(AnimationListener listener) {
        if (mPopup != null) {
            mPopup.setAnimationListener(listener);
        }
    }
}
