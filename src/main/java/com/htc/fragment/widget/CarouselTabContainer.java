package com.htc.fragment.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.fragment.widget.CarouselUtil.CCLog;
import com.htc.view.viewpager.HtcViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Tab page container: child 0 is the FakeScreen placeholder when present and child 1 is the real
 * content, which is the only child whose state and layout are tracked.
 */
class CarouselTabContainer extends FrameLayout {
	private static final int VIEW_UNKNOW = -1;
	private static final int VIEW_FAKE = 0;
	private static final int VIEW_REAL = 1;
	private int currentView = VIEW_UNKNOW;
	boolean mRequestedLayoutInHook;
	private View []childCache = null;
	private boolean isUsingMyFakeViewTitle = true;
	private String fakeViewTitle = "Loading...";//cache the fake view title
	private boolean hasCustomBackground;
	private boolean isCacheEnabled = false;
	private boolean isLayoutRequestBlocked = false;

	/**
	 * Used for saving and restoring the AbsListView/CellPager states.
	 */
	private class SavedState {
		private int position;
		private int y;
		private View mView;
		private Parcelable mState;
		/**
		 * Anchors on the selected item, or on the first visible one if nothing is selected. If the
		 * selected item is off screen, it falls back to the first visible child. For example,
		 * first = 10 and selected = 14 use child 4. An empty list stores position -1 and y 0.
		 */
		SavedState(AbsListView view){
			this.mView = view;
			Parcelable state = view.onSaveInstanceState();
			mState = state;
			int childCount = view.getChildCount();
			if (childCount > 0) {
				int first = view.getFirstVisiblePosition();
				position = view.getSelectedItemPosition();
				if (position < 0) {
					position = first;
				}
				View topChild = view.getChildAt(position -first);
				if (topChild == null) {
					topChild = view.getChildAt(0);
					position = first;
				}
				y = topChild.getTop();
			}
			else {
				position = -1;
				y = 0;
			}
		}
		
		SavedState(HtcViewPager view){
			this.mView = view;
			Parcelable state = view.onSaveInstanceState();
			mState = state;
		}
		void restore(){
			if (mView instanceof AbsListView) {
				CCLog.d("restoring ListView: " + mView);
				if (mState != null) {
					((AbsListView)mView).onRestoreInstanceState(mState);
                } 
				// The offset is re-applied only for position 0, and only when the adapter has
				// items. Other positions rely on the restored instance state.
				if (position == 0 && mView instanceof ListView) {
					ListView listview = (ListView)mView;
					ListAdapter adapter = listview.getAdapter();
					if (adapter != null && adapter.getCount() > 0) {
						listview.setSelectionFromTop(position, y);
					}
				}
			}
			else if (mView instanceof HtcViewPager) {
				CCLog.d("restoring CellPager: " + mView);
				if (mState != null) {
					((HtcViewPager)mView).onRestoreInstanceState(mState);
				}
			}
			// References are dropped so a restored entry no longer holds its view.
			mView = null;
			mState = null;
		}

	}
	private ArrayList<SavedState> mSaved = new ArrayList<SavedState>();

	public CarouselTabContainer(Context context) {
		super(context);
		setClickable (true);
		setCacheEnabled(false);
		setFocusable(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
	}
	/**
	 * Switch to fake view. The fake screen is measured and laid out to fill this view.
	 */
	void switchToFakeView() {
		if (currentView == VIEW_FAKE)
			return;
		// With one or two children, child 0 must be a FakeScreen. It is forced to exactly this
		// view's measured size, and only when the size differs. With no children, only the state
		// changes.
		switch (getChildCount()) {
			case 2:
			case 1:
				FakeScreen v = (FakeScreen)getChildAt(0); // Make a measure/relayout like a normal view . For the scenario no chilren
				int w = getMeasuredWidth();
				int h = getMeasuredHeight();
				if (v.getMeasuredWidth() != w || v.getMeasuredHeight() != h) {
					v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
					v.layout(0, 0, w, h);
				}
				break;
		}
		currentView = VIEW_FAKE;
	}
	/**
	 * Switch to content. The content child is shown and the fake screen is hidden.
	 */
	void switchToContentView() {
		if (currentView == VIEW_REAL)
			return;
		switch (getChildCount()) {
			case 2:
				// Falls through so the content becomes visible and the fake screen is hidden.
				getChildAt(1).setVisibility(View.VISIBLE);
				//fall to next case
			case 1:
				getChildAt(0).setVisibility(View.GONE);
				break;
		}
		// Puts back this tab's own title after switchFakeViewTitleTo showed another tab's title.
		if (!isUsingMyFakeViewTitle) {
			((FakeScreen)getChildAt(0)).setText (fakeViewTitle);
			isUsingMyFakeViewTitle = true;
		}
		currentView = VIEW_REAL;
	}
	/**
	 * The most top view is a TextView with centered title , and not clickable
	 *
	 */
	private class FakeScreen extends TextView {
		public FakeScreen(Context context) {
			super(context);
			setTextAppearance(mContext, 33751154);
			setClickable(false);
			setGravity(Gravity.CENTER);
			setSingleLine();
			setEllipsize(TextUtils.TruncateAt.END);
		}
	}
	/**
	 * add a FakeScreen showing the given title
	 * @param title Tab title
	 */
	void addFakeView(String title) {
		// Detaching the existing children first makes the new screen the only child, so it lands
		// at index 0; restoreAllViews then appends the old children after it.
		saveAllViews();
		FakeScreen screen  = new FakeScreen(mContext);
		screen.setText(title);
		// The horizontal padding is a sixth of the width on each side, e.g. width 720 gives 120 +
		// 120 and leaves 480 for text. onMeasure updates it when the width changes.
		screen.setPadding(getMeasuredWidth()/6, 0, getMeasuredWidth()/6, 0);
		screen.setVisibility(View.GONE);
		this.addView(screen);
		fakeViewTitle   = title;
		isUsingMyFakeViewTitle = true;
		restoreAllViews();

	}
	/**
	 * Check if there is any fake view.
	 * @return true if there is(are) fake view in children
	 */
	boolean hasFakeView(){
		boolean isFake = false;
		if (getChildCount() > 0) {
			isFake = getChildAt(0) instanceof FakeScreen;
		}
		return isFake;
	}
	/**
	 * ListView, Gallery need to Relayout..
	 * @return true if there is(are) child(ren) need to do a relayout
	 */
	private boolean needRelayout() {
		//child (index of 0) is fake header(if any)
		if (getChildCount() > 1 && getChildAt(1).isLayoutRequested()) {
			return true;
		}
		return false;
	}
	/**
	 * check the views need to relayout
	 * @param vg view
	 * @param logHeader msg
	 * @return true if this views need to relayout
	 */
	private boolean checkRelayout(ViewGroup vg, String logHeader) {
		CCLog.d(logHeader + "vg.checkRelayout, vg = " + vg);
		for(int i = 0; i < vg.getChildCount(); i++){
			View child = vg.getChildAt(i);
			if (child.isLayoutRequested()) {
				CCLog.w(logHeader + "v dirty, vg = " + vg + ", v = " + child);
				vg.requestLayout();
				return true;
			}	
			else if (child instanceof ViewGroup) {
				CCLog.d(logHeader + "v clean, vg = " + vg + ", v = " + child);
				if (checkRelayout((ViewGroup)child, logHeader + ".   ")) {
					return true;
				}
   			}
		}
		return false;
	}
	/**
	 * Cache all child view(s) and detach them from this view
	 */
	private void saveAllViews(){
		int i, size;
		// A pending cache is reattached first so no earlier child is lost.
		if (childCache != null) {
			restoreAllViews();
		}
		size = getChildCount();
		if (size != 0) {
			childCache = new View[size];
			for (i = 0; i < size; i++) {
				childCache [i] = getChildAt(i);
			}
			detachAllViewsFromParent();
		}

	}
	/**
	 * Reattach the cached view(s)
	 */
	private void restoreAllViews(){
		if (childCache != null) {
			
			for (int i = 0; i < childCache.length; i++) {
				View tmp = childCache[i]; 
				LayoutParams lp = (LayoutParams) tmp.getLayoutParams();
				if (lp == null) {
					lp = generateDefaultLayoutParams();
				}
				// Index -1 appends, keeping the cached order after any child added meanwhile. A
				// view without params gets defaults.
				attachViewToParent(tmp,  -1 , lp);
				childCache[i] = null;
			}
			childCache = null;
		}
	}
	/**
	 * set the background to the specified color
	 * @param tabColor color
	 */
	public void setTabBackground(int tabColor){
		hasCustomBackground = tabColor != 0;
		super.setBackgroundColor(tabColor);
	}
	/**
	 * set the background to the specified drawable
	 * @param drawable
	 */
	public void setTabBackground(Drawable drawable){
		hasCustomBackground = drawable != null;
		super.setBackground(drawable);
	}
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// Only real content removes the default background and asks the parent gallery to lay out
		// again. Fake screens leave both alone.
		if ( !(child instanceof FakeScreen)) {
			if(!hasCustomBackground){
				setBackground(null); //remove background unless a custom one is set
			}
			if (getParent() instanceof CarouselContentGallery) {
				((CarouselContentGallery)getParent()).requestLayoutOnAnimation();
			}
		}
	}
	/**
	 * do the action steps when getting the notification of Selected child from parent
	 * @param bnewSelected true if selected
	 */
	public void dispatchSetSelected(boolean bnewSelected) {
	}

	@Override
	protected void onAttachedToWindow() {
		CCLog.d("Tab.onAttachedToWindow, @" + Integer.toHexString(hashCode()) + ", parent = " + getParent());
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		CCLog.d("Tab.onDetachedFromWindow, @" + Integer.toHexString(hashCode()) + ", parent = " + getParent());
		super.onDetachedFromWindow();
	}

	/**
	 * save the view/layout state
	 * @param view
	 */
	private void saveState(View view) {
		// Recursion stops at list views and pagers, whose state is recorded. Other adapter views
		// are skipped without saving.
		if (view instanceof  ViewGroup) {
			if (view instanceof AbsListView) {
				CCLog.d("saving ListView: " + view);
				mSaved.add(new SavedState((AbsListView)view));
				return;
			}
			else if (view instanceof HtcViewPager) {
				CCLog.d("saving CellPager: " + view);
				mSaved.add(new SavedState((HtcViewPager)view));
				return;
			} else if ((view instanceof AdapterView<?>) || (view instanceof com.htc.widget.AdapterView)) {
				return;
			}
			ViewGroup vg = (ViewGroup)view;
			for(int i = 0; i < vg.getChildCount(); i++){
				saveState(vg.getChildAt(i));
			}
		}
	}
	/**
	 * store the view states and, if requested, the focused view
	 * @param unAttach true to remember the focused view
	 */
	void saveChildState(boolean unAttach){
		CCLog.d("+ent Tab.saveChildState, @" + Integer.toHexString(hashCode()));
		// Saves only when nothing is pending, so repeated calls before a restore add no
		// duplicates.
		if (mSaved.size() == 0) {
			if (getChildCount() > 1) {
				saveState(getChildAt(1));
			}
		}
		if (unAttach) {
			// Remembers focus only if no live reference exists. findFocus may yield null, which is
			// wrapped as is.
			if (mLastFocusView == null || mLastFocusView.get() == null) {
				mLastFocusView = new WeakReference<View>(findFocus());
			}
		}
		CCLog.d("-ext Tab.saveChildState");
	}
	/**
	 * restore the saved view states and, if requested, forget the remembered focused view
	 * @param attach true to forget the remembered focused view
	 */
	void restoreChildState(boolean attach){
		CCLog.d("+ent Tab.restoreChildState, @" + Integer.toHexString(hashCode()));
		if (mSaved.size() != 0) {
			for (int i = 0; i < mSaved.size(); i++) {
				mSaved.get(i).restore();
			}
			mSaved.clear();
		}
		// After states are restored, a dirty content child forces a layout through
		// super.requestLayout, which skips this class's hook check. Otherwise descendants are
		// searched for the first dirty view.
		if (getChildCount() > 1 && getChildAt(1) instanceof ViewGroup) {
			View v = getChildAt(1);
			CCLog.d("vg.checkRelayout, vg = " + this);
			if (v.isLayoutRequested()) {
				CCLog.w("v dirty, vg = " + this + ", v = " + v);
				super.requestLayout();
			}
			else if (v instanceof ViewGroup) {
				CCLog.d("v clean, vg = " + this + ", v = " + v);
				checkRelayout((ViewGroup)v, ".   ");
			}
			CCLog.dumpLayoutPath(v);
		}
		if (attach) {
			if (mLastFocusView != null) {
				mLastFocusView.clear();
				mLastFocusView = null;
			}
		}
		CCLog.d("-ext Tab.restoreChildState");
		
	}
	private WeakReference<View> mLastFocusView;
	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// The parent must be a non-null View. Focus is requested in a posted task so it runs after
		// the add completes.
		if (((View)getParent()) .hasFocus()) {
			post(new Runnable() {
				@Override
				public void run() {
					requestFocus(View.FOCUS_FORWARD);
				}
			});
		}
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		View v = findFocus();
		// A focused descendant keeps focus. Its focused rect is converted to root coordinates and
		// passed on the request.
		if (v != null && previouslyFocusedRect == null) {
			Rect r = new Rect();
			v.getFocusedRect(r);
			ViewGroup viewGroup = (ViewGroup)v.getRootView();
			viewGroup.offsetDescendantRectToMyCoords(v, r);
			return	v.requestFocus(direction, r);
		}
		return super.requestFocus(direction, previouslyFocusedRect);
	}

	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		if (mLastFocusView != null) {
			View v = mLastFocusView.get();
			if (v != null && v != this) {
				// A remembered view that is no longer attached is forgotten, and the default
				// descendant search runs.
				if (v.getWindowToken() == null) {
					mLastFocusView.clear();
				}
				else {
					return v.requestFocus();
				}
			}
		}
		return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
	}

	@Override
	public void requestLayout() {
		// While hosted by HookFrameLayout, layout requests are swallowed and only flagged. The
		// next request made outside the hook clears the flag and goes through. Verbose logging
		// adds a stack trace.
		if (getParent() instanceof HookFrameLayout) {
			if (Log.isLoggable("CCLayout", Log.VERBOSE)) {
				Log.d("CCLayout", "0:rhk+", new RuntimeException());
			}
			else {
				Log.d("CCLayout", "0:rhk+");
			}
			mRequestedLayoutInHook = true;
			CCLog.w("Tab.requestLayout, Tab on Hook!!!, needRelayout = " + needRelayout() + ", @" + Integer.toHexString(hashCode()));
			return;
		}
		if (mRequestedLayoutInHook) {
			if (Log.isLoggable("CCLayout", Log.VERBOSE)) {
				Log.d("CCLayout", "0:rhk-", new RuntimeException());
			}
			else {
				Log.d("CCLayout", "0:rhk-");
			}
			mRequestedLayoutInHook = false;
		}
		CCLog.w("Tab.requestLayout, needRelayout = " + needRelayout() + ", @" + Integer.toHexString(hashCode()) + ", parent = " + getParent());
		super.requestLayout();
	}

	/**
	 * show the fake view for the next tab , and then clear or set it's own fake title
	 * @param host parent
	 * @param idx index of the host
	 */
	void switchFakeViewTitleTo(CarouselHost host, int idx) {
		// Only acts while the content is not shown. The tab spec's cache view must be a
		// CarouselTabContainer. The borrowed title stays until switchToContentView.
		if (currentView == VIEW_REAL)
			return;
		final CarouselHost.TabSpec tag = host.getTabSpec(idx);
		if (tag != null) {
			final CarouselTabContainer cache = (CarouselTabContainer)tag.getCacheView();
			((FakeScreen)getChildAt(0)).setText(cache.fakeViewTitle);
			isUsingMyFakeViewTitle = false;
		}
	}
	public void setCacheEnabled(boolean enabled) {
		// The layer type changes only when the flag actually changes.
		if (isCacheEnabled != enabled) {
			isCacheEnabled = enabled;
			setLayerType(enabled ? LAYER_TYPE_HARDWARE : LAYER_TYPE_NONE, null);
		}
	}
	/**
	 * cache measure, prepare to update, relayout and draw
	 * the block flag will be modified
	 * @param widthMeasureSpec width
	 * @param heightMeasureSpec height
	 */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	final int wMode = MeasureSpec.EXACTLY;
    	final int hMode = MeasureSpec.EXACTLY;
    	final int wSize = MeasureSpec.getSize(widthMeasureSpec);
    	final int hSize = MeasureSpec.getSize(heightMeasureSpec);
    	boolean block = false;
    	if (getParent() instanceof CarouselContentGallery) {
    		CarouselContentGallery parent = (CarouselContentGallery) getParent();
    		// Measuring is skipped only while the gallery is busy, has no relayout pending, and
    		// the size is unchanged. The flag set here also makes onLayout skip.
    		if (parent.isBusy() && !parent.needRelayout) {
    			if (wSize == getMeasuredWidth() && hSize == getMeasuredHeight()) {
    				block = true;
    			}
    		}
    	}
    	isLayoutRequestBlocked = block;
		if (isLayoutRequestBlocked) {
			CCLog.e("Tab.onMeasure, BLOCKED!!!, Gallery.isBusy = " + ((CarouselContentGallery)getParent()).isBusy() + ", Gallery.needRelayout = " + ((CarouselContentGallery) getParent()).needRelayout + ", @" + Integer.toHexString(hashCode()));
			setMeasuredDimension(MeasureSpec.makeMeasureSpec(wSize, wMode), MeasureSpec.makeMeasureSpec(hSize, hMode));
			return;
		}		
		CCLog.d("+ent Tab.onMeasure, isLayoutRequestBlocked = " + isLayoutRequestBlocked + ", current w = " + getMeasuredWidth() + ", h = " + getMeasuredHeight() + ", @" + Integer.toHexString(hashCode()));
    	final int padding = wSize/6;
    	if (hasFakeView() && !(getChildAt(0).getPaddingLeft() == padding)) {
    		getChildAt(0).setPadding(padding, 0, padding, 0);
    	}
    	measureFrameLayout(widthMeasureSpec, heightMeasureSpec);
    	CCLog.d("-ext Tab.onMeasure, new w = " + getMeasuredWidth() + ", h = " + getMeasuredHeight());
    }
	/**
	 * this block flag is set at onMeasure; while it is set the layout pass is skipped
	 */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	if (!isLayoutRequestBlocked) {
    		CCLog.d("+ent Tab.onLayout, needRelayout = " + needRelayout() + ", l = " + l + ", t = " + t  + ", r = " + r + ", b = " + b + ", @" + Integer.toHexString(hashCode()));
    		super.onLayout(changed, l, t, r, b);
    		CCLog.d("-ext Tab.onLayout");
    	}
    	else {
        	CCLog.e("Tab.onLayout BLOCKED!!!, needRelayout = " + needRelayout() + ", @" + Integer.toHexString(hashCode()));
    	}
    }

    private final ArrayList<View> mMatchParentChildren = new ArrayList<View>(1);
    /**
     * measure children like FrameLayout; if more than one child uses match_parent, those children are measured again against this view's size
     */
	private void measureFrameLayout(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();

		// This view always takes the spec size exactly, so match_parent children need a second
		// pass only when a spec is not EXACTLY.
		final boolean measureMatchParentChildren =
        MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY ||
        MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY;
		mMatchParentChildren.clear();

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				measureChildWithMargins(child,
						widthMeasureSpec, 0, heightMeasureSpec, 0);
				final FrameLayout.LayoutParams lp =
					(FrameLayout.LayoutParams) child.getLayoutParams();
				if (measureMatchParentChildren) {
					if (lp.width == LayoutParams.MATCH_PARENT ||
							lp.height == LayoutParams.MATCH_PARENT) {
						mMatchParentChildren.add(child);
					}
				}
			}
		}

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));

		count = mMatchParentChildren.size();
		// As in FrameLayout, the second pass runs only when more than one child uses match_parent.
		if (count > 1) {
			for (int i = 0; i < count; i++) {
				final View child = mMatchParentChildren.get(i);
				final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

				final int childWidthMeasureSpec;
				if (lp.width == LayoutParams.MATCH_PARENT) {
					// For example, width 720 with margins 16 and 16 gives an exact child width of
					// 688.
					final int width = getMeasuredWidth() -
					lp.leftMargin - lp.rightMargin;
					childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
				} else {
					childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
							lp.leftMargin + lp.rightMargin,
							lp.width);
				}

				final int childHeightMeasureSpec;
				if (lp.height == LayoutParams.MATCH_PARENT) {
					final int height = getMeasuredHeight() -
					lp.topMargin - lp.bottomMargin;
					childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
				} else {
					childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
							lp.topMargin + lp.bottomMargin,
							lp.height);
				}

				child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			}
		}
	}

}
