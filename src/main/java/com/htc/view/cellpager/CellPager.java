/*
 * Shows a vertical pager whose pages are CellLayout grids built from a provider. CellPager
 * installs a private adapter that asks the provider for the page count, each page's LayoutInfo and
 * each cell view, and wraps each page in a PagerCellLayout. Touch dispatch watches for drags past
 * the touch slop on the first page (pull down) or the last page (pull up). It feeds the drag
 * distance, capped at 360 pixels, into the page's animate offset, and on release posts a
 * RecoverRunnable that eases the offset back to zero frame by frame. Scroll-state changes set a
 * scrolling flag, which defers data-set changes, toggles cell hardware layers according to the
 * cache type and takes or releases an optional wake lock.
 */
package com.htc.view.cellpager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.htc.htcjavaflag.HtcBuildFlag;
import com.htc.view.util.BezierSplineInterpolator;
import com.htc.view.viewpager.HtcPagerAdapter;
import com.htc.view.viewpager.HtcViewPager;
import com.htc.view.viewpager.view.MotionEventCompat;
import com.htc.widget.RefreshGestureDetector;

@Deprecated
public class CellPager extends HtcViewPager {
	/**
	 * Cache types: 1 keeps every cell on a hardware layer, 0 never uses one, and 2 switches cells
	 * to hardware layers only between the start and end of a scroll.
	 */
	public static final int CACHE_TYPE_ALWAYS = 1;
	public static final int CACHE_TYPE_NONE = 0;
	public static final int CACHE_TYPE_SCROLL = 2;
	/**
	 * Read once at class load and false by default, so acquireCpuFreqLocker and
	 * releaseCpuFreqLocker do nothing unless the property is set.
	 */
	private static final boolean CPU_FREQ_LOCKER_ENABLED = SystemProperties.getBoolean("CellPager.cpu.locker.enabled", false);
	private static final boolean DEBUG = false;
	/**
	 * getFeedAssetId returns this array itself, so any caller that writes into it changes it for
	 * every other caller.
	 */
	private static int[] FEED_ASSET_ID = new int[]{34078822, 34078823, 34079218, 34079219, 34079220};
	private static final String LOG_TAG = "CellPager";
	private static int[] SENSETV_ASSET_ID = new int[]{34079234, 34079235};
	/**
	 * Passed to WakeLock.acquire as a timeout in milliseconds, so a lock that is never released
	 * lapses on its own after 600 ms.
	 */
	private static final int mCpuWakeLockTimeout = 600;
	/**
	 * True while a pull-down drag on page 0 is past the touch slop; set in dispatchTouchEvent and
	 * cleared when the drag falls back under the slop or the finger lifts.
	 */
	private boolean isOverScrollRunning;
	/**
	 * Same as isOverScrollRunning, but for a pull-up drag on the last page.
	 */
	private boolean isPullUpRunning;
	/**
	 * When true, the first and last pages draw their cells through the pull transformations
	 * instead of the default static transformation. It is cleared by a new ACTION_DOWN, by a drag
	 * falling back under the slop, or when RecoverRunnable reaches zero.
	 */
	private boolean isSwitchStaticTransform;
	private CellPagerAdapter mAdapter;
	private Runnable mAutoNavigationAction;
	private Context mContext;
	private boolean mDisablingGc;
	/**
	 * Returned by computeDuration for every settle, whatever the fling velocity or distance; 600
	 * by default.
	 */
	private int mFixedSettleDuration;
	private int mGap;
	/**
	 * Read from a system property with a default of 4; disableGc does nothing when this is zero or
	 * less.
	 */
	private int mGcDisablingRange;
	/**
	 * Pixel distance that an animate offset of 1.0 translates a pulled page in the pull
	 * transformations.
	 */
	private int mMaxOverScrollGap;
	private PowerManager.WakeLock mMinCpuFreqLocker;
	/**
	 * Set by the adapter when notifyDataSetChanged arrives during a scroll; setScrollState replays
	 * the change once the pager is idle.
	 */
	private boolean mNotifyDataSetChangedWhenScrolling;
	private float mOverScrollingOffset;
	private float mOverScrollingStart;
    @SuppressWarnings("deprecation")
    public Rect mPresouslyFocusedRect;
	private RecoverRunnable mRecoverRunnable;
	private RefreshGestureDetector mRefreshGestureDetector;
	private boolean mScrollAnimationEnabled;
	/**
	 * Index 0 holds the finger position at ACTION_DOWN and index 1 the latest position, on X for
	 * orientation 0 and on Y otherwise. PagerCellLayout.animate compares them to choose the flip
	 * direction.
	 */
	private float[] mScrollReferencePoint;
	private boolean mScrolling;
	private int mScrollingCacheType;

    public CellPager(final Context context) {
		super(context);
		mScrollAnimationEnabled = true;
		isOverScrollRunning = false;
		isPullUpRunning = false;
		isSwitchStaticTransform = false;
		mScrollingCacheType = CACHE_TYPE_SCROLL;
		mScrollReferencePoint = new float[]{0.0F, 0.0F};
		mFixedSettleDuration = 600;
		// Read per instance, so changing the property affects pagers created afterwards;
		// setGcDisablingRange overrides it.
		mGcDisablingRange = SystemProperties.getInt("CellPager.disable.gc.range", 4);
		init();
	}

    public CellPager(final Context context, final AttributeSet attributeSet) {
		super(context, attributeSet);
		mScrollAnimationEnabled = true;
		isOverScrollRunning = false;
		isPullUpRunning = false;
		isSwitchStaticTransform = false;
		mScrollingCacheType = CACHE_TYPE_SCROLL;
		mScrollReferencePoint = new float[]{0.0F, 0.0F};
		mFixedSettleDuration = 600;
		mGcDisablingRange = SystemProperties.getInt("CellPager.disable.gc.range", 4);
		init();
	}

	/**
	 * Releases any held lock before acquiring, so each call restarts the 600 ms timeout. Does
	 * nothing while the locker is null.
	 */
	private void acquireCpuFreqLocker() {
		if(CPU_FREQ_LOCKER_ENABLED) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.v(LOG_TAG, "acquireCpuFreqLocker");
			}
			releaseCpuFreqLocker();
			if((mMinCpuFreqLocker != null) && (!mMinCpuFreqLocker.isHeld())) {
				mMinCpuFreqLocker.acquire(mCpuWakeLockTimeout);
				if ((HtcBuildFlag.Htc_DEBUG_flag) || (Log.isLoggable("lockcpu", Log.DEBUG))) {
					Log.d("Perf", new StringBuilder().append("[CellPager] Acquire MinCpuFreq CpuWakeLock ").append(mMinCpuFreqLocker)
							.append(" , timeout = ").append(mCpuWakeLockTimeout).toString());
				}
			}
		}
	}

	/**
	 * Cancels any earlier pending navigation, then tries at once. If the current page is not yet a
	 * CellLayout with every cell measured, it reposts itself to the view's queue and checks again
	 * on each pass. The given runnable runs exactly once, after the check passes, and the pending
	 * action is cleared first.
	 */
	private void autoNavigate(final Runnable runnable) {
		if(mAutoNavigationAction != null) {
			removeCallbacks(mAutoNavigationAction);
		}
		// Re-posts itself until every cell of the current page has been measured.
		mAutoNavigationAction = new Runnable() {
			@Override
			public void run() {
				int currentItem = getCurrentItem();
				ItemInfo info = infoForPosition(currentItem);
				CellLayout cellLayout = null;
				if((info != null) && (info.object != null) && ((info.object instanceof CellLayout))) {
					cellLayout = (CellLayout)info.object;
					if ((cellLayout != null) && (cellLayout.isAllCellsMeasured())) {
						mAutoNavigationAction = null;
						runnable.run();
						return;
					}
				}
				post(this);
			}
		};
		mAutoNavigationAction.run();
	}

	/**
	 * Only sets the mDisablingGc flag and logs. An active disable is restored first, so repeated
	 * calls during a scroll each pass through restoreGc.
	 */
	private void disableGc() {
		if(mGcDisablingRange > 0) {
			if(mDisablingGc) {
				restoreGc();
			}
			mDisablingGc = true;
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.v(LOG_TAG, "disableGc in range " + mGcDisablingRange);
			}
		}
	}

	public static int[] getFeedAssetId() {
		return FEED_ASSET_ID;
	}

	public static int[] getSenseTVAssetId() {
		return SENSETV_ASSET_ID;
	}

	/**
	 * The base setAdapter is called directly because this class's public setAdapter always throws.
	 * Orientation 1 makes dispatchTouchEvent track Y coordinates.
	 */
	private void init() {
		mContext = getContext();
		mAdapter = new CellPagerAdapter();
		super.setAdapter(mAdapter);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setFastScrollingEnabled(true);
		setOrientation(1);
		Resources resources = mContext.getResources();
		// Both dimensions are read as pixel offsets. mGap is pushed into every page at creation
		// and again by setGap.
		mMaxOverScrollGap = resources.getDimensionPixelOffset(33882169);
		mGap = resources.getDimensionPixelOffset(33882165);
	}

	private void releaseCpuFreqLocker() {
		if(CPU_FREQ_LOCKER_ENABLED) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.v(LOG_TAG, "releaseCpuFreqLocker");
			}
			// Checking isHeld first avoids releasing a lock that has already timed out or was
			// never acquired.
			if((mMinCpuFreqLocker != null) && (mMinCpuFreqLocker.isHeld())) {
				mMinCpuFreqLocker.release();
				if((HtcBuildFlag.Htc_DEBUG_flag) || (Log.isLoggable("lockcpu", Log.DEBUG))) {
					Log.d("Perf", new StringBuilder().append("[CellPager] Release MinCpuFreq CpuWakeLock ")
							.append(mMinCpuFreqLocker).toString());
				}
			}
		}
	}

	private void restoreGc() {
		if (mDisablingGc) {
			mDisablingGc = false;
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.v(LOG_TAG, "restoreGc");
			}
		}
	}

    /**
     * Walks every CellLayout child and each of its cells, skipping null cells and any child that
     * is not a CellLayout. Each cell is set to a hardware layer or to no layer.
     */
    private void setCellScrollingCacheEnabled(final boolean isSet) {
		int count = getChildCount();
		for(int index = 0; index < count; index++) {
			CellLayout cellLayout = null;
			View child = getChildAt(index);
			if(child instanceof CellLayout) {
				cellLayout = (CellLayout)child;
			}
			if(cellLayout != null) {
				int childCount = cellLayout.getChildCount();
				for(int cellIndex = 0; cellIndex < childCount; cellIndex++) {
					View cellAt = cellLayout.getCellAt(cellIndex);
					if (cellAt != null) {
						if (isSet) {
							if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
								Log.v(LOG_TAG, new StringBuilder().append(cellAt).append(" is HW layer").toString());
							}
							cellAt.setLayerType(View.LAYER_TYPE_HARDWARE, null);
						} else {
							if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
								Log.v(LOG_TAG, new StringBuilder().append(cellAt).append(" is NONE layer").toString());
							}
							cellAt.setLayerType(View.LAYER_TYPE_NONE, null);
						}
					}
				}
			}
		}
	}

	/**
	 * Ignores its inputs, so every page settle takes the same time; for example, 600 ms with the
	 * defaults.
	 */
	@Override
	protected int computeDuration(int velocity, int distance, int width, int height) {
		return mFixedSettleDuration;
	}

	@Override
	protected Interpolator createInterpolator() {
		// Cubic Bezier easing with control points (0.34, 0.74) and (0.1, 1.0), used for page
		// settling.
		return new BezierSplineInterpolator(0.34F, 0.74F, 0.1F, 1.0F);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent) {
		// Pull-down over-scroll on the first page
		if((getCurrentItem() != 0) || (mScrolling)) {
		} else {
			// The refresh detector sees only events on page 0 when no page scroll is running, and
			// it sees them before the over-scroll checks.
			if(mRefreshGestureDetector != null) {
				mRefreshGestureDetector.onTouchEvent(motionEvent);
			}
			// A new touch restarts the measured drag. If a recovery animation is still running, it
			// is cancelled and the page snaps back to offset 0.
			if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) { //down
				mOverScrollingStart = motionEvent.getY();
				if((mRecoverRunnable != null) && (isSwitchStaticTransform)) {
					removeCallbacks(mRecoverRunnable);
					isSwitchStaticTransform = false;
					mRecoverRunnable.resetCondition();
				}
			} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) { //move
				// A positive offset means the finger moved down from where it touched.
				mOverScrollingOffset = motionEvent.getY() - mOverScrollingStart;
				// Example: with a touch slop of 16, a drag of 10 px does nothing, while a drag of
				// 20 px starts the pull-down and resets the page's touch mode.
				if(mOverScrollingOffset >= mTouchSlop) {
					if (!isOverScrollRunning) {
						isOverScrollRunning = true;
						// This switches page 0 to the pull-down transformation in
						// getChildStaticTransformation.
						isSwitchStaticTransform = true;
						ItemInfo info = infoForPosition(getCurrentItem());
						// Casts without a type check, so the object at the current position must
						// be a CellLayout.
						if (info != null) {
							((CellLayout)info.object).resetTouchMode(-1);
						}
					}
				} else {
					// Dragging back under the slop ends the pull without the recovery animation
					// and snaps page 0 to rest.
					if (isOverScrollRunning) {
						isOverScrollRunning = false;
						isSwitchStaticTransform = false;
						ItemInfo info = infoForPosition(0);
						if((info != null) && (info.object != null) && ((info.object instanceof CellLayout))) {
							((CellLayout)info.object).animate(0.0F);
						}
					}
				}
			} else if((motionEvent.getAction() == MotionEvent.ACTION_UP) || (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) || (motionEvent.getAction() == MotionEvent.ACTION_POINTER_UP)) {
				// On release, the recovery starts from the last measured offset, which
				// RecoverRunnable clamps to 360.
				if (isOverScrollRunning) {
					isOverScrollRunning = false;
					ItemInfo info = infoForPosition(0);
					if((info != null) && (info.object != null) && ((info.object instanceof CellLayout))) {
						CellLayout object = (CellLayout)info.object;
						if(mRecoverRunnable == null) {
							mRecoverRunnable = new RecoverRunnable();
						}
						mRecoverRunnable.setCondition(mOverScrollingOffset, object, true);
						postOnAnimation(mRecoverRunnable);
					}
				}
			}
			// While pulling, the offset maps to an animate value in the range -1 to 0. For
			// example, a 180 px drag gives -0.5, and any drag of 360 px or more gives -1. The
			// event is consumed, so the base pager never scrolls.
			if(isOverScrollRunning) {
				ItemInfo info = infoForPosition(0);
				if((info != null) && (info.object != null) && ((info.object instanceof CellLayout))) {
					((CellLayout)info.object).animate(-Math.min(mOverScrollingOffset, 360.0F) / 360.0F);
					postInvalidateOnAnimation();
				}
				return true;
			}
		}
		// Pull-up over-scroll on the last page
		if((getCurrentItem() != mAdapter.getCount() - 1) || (mScrolling)) {
		} else {
			// Same state machine as the pull-down block, but for the last page. With one page,
			// both blocks can see the same event, and the pull-down block returns first when it is
			// running.
			if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) { //down
				mOverScrollingStart = motionEvent.getY();
				if((mRecoverRunnable != null) && (isSwitchStaticTransform)) {
					removeCallbacks(mRecoverRunnable);
					isSwitchStaticTransform = false;
					mRecoverRunnable.resetCondition();
				}
			} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) { //move
				// The sign is reversed, so an upward drag is positive here, and the animate value
				// runs from 0 to 1.
				mOverScrollingOffset = mOverScrollingStart - motionEvent.getY();
				if(mOverScrollingOffset >= mTouchSlop) {
					if(!isPullUpRunning) {
						isPullUpRunning = true;
						isSwitchStaticTransform = true;
						ItemInfo info = infoForPosition(getCurrentItem());
						if(info != null) {
							((CellLayout)info.object).resetTouchMode(-1);
						}
					}
				} else if (isPullUpRunning) {
					isPullUpRunning = false;
					isSwitchStaticTransform = false;
					ItemInfo info = infoForPosition(getCurrentItem());
					if((info != null) && (info.object != null) && ((info.object instanceof CellLayout))) {
						((CellLayout)info.object).animate(0.0F);
					}
				}
			} else if ((motionEvent.getAction() == MotionEvent.ACTION_UP) || (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) || (motionEvent.getAction() == MotionEvent.ACTION_POINTER_UP)) {
				if (isPullUpRunning) {
					isPullUpRunning = false;
					ItemInfo info = infoForPosition(getCurrentItem());
					if((info != null) && (info.object != null) && ((info.object instanceof CellLayout))) {
						CellLayout object = (CellLayout)info.object;
						if (mRecoverRunnable == null) {
							mRecoverRunnable = new RecoverRunnable();
						}
						mRecoverRunnable.setCondition(mOverScrollingOffset, object, false);
						postOnAnimation(mRecoverRunnable);
					}
				}
			}
			if (isPullUpRunning) {
				ItemInfo info = infoForPosition(getCurrentItem());
				if((info != null) && (info.object != null) && ((info.object instanceof CellLayout))) {
					((CellLayout)info.object).animate(Math.min(mOverScrollingOffset, 360.0F) / 360.0F);
					postInvalidateOnAnimation();
				}
				return true;
			}
		}
		// Runs for every event that reaches the base pager. ACTION_DOWN seeds both reference
		// slots; later events update only the latest one.
		if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			if (getOrientation() == 0) {
				mScrollReferencePoint[0] = MotionEventCompat.getX(motionEvent, 0);
				mScrollReferencePoint[1] = mScrollReferencePoint[0];
			} else {
				mScrollReferencePoint[0] = MotionEventCompat.getY(motionEvent, 0);
				mScrollReferencePoint[1] = mScrollReferencePoint[0];
			}
		} else if (getOrientation() == 0) {
			mScrollReferencePoint[1] = MotionEventCompat.getX(motionEvent, 0);
		} else {
			mScrollReferencePoint[1] = MotionEventCompat.getY(motionEvent, 0);
		}
		return super.dispatchTouchEvent(motionEvent);
	}

	/**
	 * Goes through the adapter, which holds the change back while a scroll is in progress.
	 */
	public void notifyDataSetChanged() {
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(CPU_FREQ_LOCKER_ENABLED) {
			// The vendor's minimum-CPU-frequency lock has no API-35 form, so the locker stays null,
			// which makes acquire and release do nothing.
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Ends any GC-disabled state and drops the wake lock before the view leaves its window, so
		// neither outlives a scroll that never reached idle.
		restoreGc();
		releaseCpuFreqLocker();
		super.onDetachedFromWindow();
	}

	@Override
    @SuppressWarnings("deprecation")
    protected void onFocusChanged(final boolean hasFocus, final int direction, final Rect previouslyFocusedRect) {
		super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
		// Losing focus mid-scroll ends the GC-disabled state and the wake lock even if no idle
		// scroll state follows.
		if(!hasFocus) {
			restoreGc();
			releaseCpuFreqLocker();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A size change also clears the GC-disabled state and the wake lock before the base class
		// relays out.
		restoreGc();
		releaseCpuFreqLocker();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Moves back one page with animation. For example, page 3 goes to page 2, and page 0 returns
	 * false without moving.
	 */
	protected boolean pageLast() {
		int currentItem = getCurrentItem();
		if(currentItem <= 0) {
			return false;
		}
		setCurrentItem(-1 + currentItem, true);
		return true;
	}

	/**
	 * Moves forward one page with animation. For example, with 5 pages, page 4 returns false.
	 */
	protected boolean pageNext() {
		int currentItem = getCurrentItem();
		if((mAdapter == null) || (currentItem >= mAdapter.getCount() - 1)) {
			return false;
		}
		setCurrentItem(currentItem + 1, true);
		return true;
	}

	/**
	 * Pages always come from the internal adapter; callers supply content through setProvider
	 * instead.
	 */
	public final void setAdapter(final HtcPagerAdapter adapter) {
		throw new RuntimeException("You can not set a custom adapter to "+CellPager.class.getSimpleName());
	}

	/**
	 * Takes effect on the next settle, since computeDuration reads the field each time.
	 */
	public void setFixedSettleDuration(int duration) {
		mFixedSettleDuration = duration;
	}

	/**
	 * The new gap is stored for pages created later and pushed into every current child. Every
	 * child must be a CellLayout or the cast fails.
	 */
	public void setGap(int gap) {
		mGap = gap;
		int count = getChildCount();
		for(int index = 0; index < count; index++) {
			((CellLayout)getChildAt(index)).setGap(mGap);
		}
	}

	public void setGcDisablingRange(final int gcDisablingRange) {
		mGcDisablingRange = gcDisablingRange;
	}

	@Override
	public void setOrientation(final int orientation) {
		super.setOrientation(orientation);
		int childCount = getChildCount();
		for(int cellIndex = 0; cellIndex < childCount; cellIndex++) {
			((CellLayout)getChildAt(cellIndex)).setOrientation(orientation);
		}
	}

	public void setProvider(final CellPagerProvider provider) {
		// The old pages are torn down while the old provider is still set.
		if(provider != null && provider != mAdapter.mProvider) {
			super.setAdapter(null);
		}
		// Reattaching the adapter makes the base pager read the new page count and build fresh
		// pages.
		if(mAdapter.setProvider(provider)) {
			super.setAdapter(mAdapter);
		}
	}

	/**
	 * Only consulted by dispatchTouchEvent on page 0 while no page scroll is running.
	 */
	public void setRefreshGestureDetector(final RefreshGestureDetector refreshGestureDetector) {
		mRefreshGestureDetector = refreshGestureDetector;
	}

	/**
	 * Stored for pages created later and applied to every current child, each of which must be a
	 * CellLayout.
	 */
	public void setScrollAnimationEnabled(final boolean enabled) {
		mScrollAnimationEnabled = enabled;
		int count = getChildCount();
		for(int index = 0; index < count; index++) {
			((CellLayout)getChildAt(index)).setAnimationEnabled(enabled);
		}
	}

	/**
	 * Handles three transitions. Idle to moving sets mScrolling, disables GC, takes the wake lock
	 * and, for cache type 2, turns on hardware layers. Moving to idle resets the previous and
	 * current pages to offset 0, drops the layers, replays any deferred data-set change and
	 * releases both. Moving to another moving state re-disables GC and re-acquires the lock, which
	 * restarts its timeout.
	 */
	protected void setScrollState(int scrollState) {
		if(mScrolling) {
			if(scrollState == 0) {
				mScrolling = false;
				ItemInfo info = infoForPosition(-1 + getCurrentItem());
				CellLayout object = null;
				if((info != null) && (info.object != null) && ((info.object instanceof CellLayout))) {
					object = (CellLayout)info.object;
					if(object != null) {
						object.animate(0.0F);
					}
				}
				info = infoForPosition(getCurrentItem());
				object = null;
				if((info != null) && (info.object != null) && ((info.object instanceof CellLayout))) {
					object = (CellLayout)info.object;
					if(object != null) {
						object.animate(0.0F);
					}
				}
				if(2 == mScrollingCacheType) {
					setCellScrollingCacheEnabled(false);
				}
				// The flag is cleared only after the replay, and mScrolling is already false, so
				// the adapter's notifyDataSetChanged goes through instead of deferring again.
				if(mNotifyDataSetChangedWhenScrolling) {
					notifyDataSetChanged();
				}
				mNotifyDataSetChangedWhenScrolling = false;
				restoreGc();
				releaseCpuFreqLocker();
			} else {
				disableGc();
				acquireCpuFreqLocker();
			}
		} else if(scrollState != 0) {
			mScrolling = true;
			disableGc();
			acquireCpuFreqLocker();
			if(2 == mScrollingCacheType) {
				setCellScrollingCacheEnabled(true);
			}
		}
		super.setScrollState(scrollState);
	}

	/**
	 * Acts only when the type changes. Type 1 puts every current cell on a hardware layer; any
	 * other type removes the layers, and type 2 later re-enables them during scrolls.
	 */
	public void setScrollingCacheType(int type) {
		if (mScrollingCacheType != type) {
			mScrollingCacheType = type;
			if (1 != mScrollingCacheType) {
				if (2 == mScrollingCacheType) {
					setCellScrollingCacheEnabled(false);
				} else {
					setCellScrollingCacheEnabled(false);
				}
			} else {
				setCellScrollingCacheEnabled(true);
			}
		}
	}

	public String toString() {
		return "CellPager@" + Integer.toHexString(hashCode());
	}

	/**
	 * No-op defaults for the click, highlight and measure callbacks; subclasses still supply the
	 * rest of CellPagerProvider.
	 */
	public static abstract class AbstractProvider implements CellPagerProvider {
		public void onCellClicked(final int pageIndex, final int cellIndex, final View cell) {
		}

		public boolean onCellHighlightChanged(final int pageIndex, final int i, final View cell, final int j, final int k, final View cell1) {
			return false;
		}

		public void onCellMeasured(final int pageIndex, final int cellIndex, final View cell, final int i, final int j) {
		}
	}

	/**
	 * Bridges the pager to the provider. mCount caches the page count and is refreshed only by
	 * setProvider and superNotifyDataSetChanged, so the pager sees provider changes only after a
	 * notify.
	 */
	private class CellPagerAdapter extends HtcPagerAdapter {
		private int mCount;
		private CellPagerProvider mProvider;

		/**
		 * The count is refreshed before the base notify so the pager rebuilds against the new
		 * size. The provider is told after the pages have been rebuilt.
		 */
		private void superNotifyDataSetChanged() {
			mCount = mProvider.getPageCount();
			super.notifyDataSetChanged();
			mProvider.onNotifyDataSetChanged();
		}

		/**
		 * Removes the page view first, then reports each cell with the index the layout recorded
		 * for it, and finally reports the layout itself.
		 */
		public void destroyItem(final ViewGroup container, final int pageIndex, final Object object) {
			CellLayout cellLayout = (CellLayout)object;
			((CellPager)container).removeView(cellLayout);
			int count = cellLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				View cell = cellLayout.getCellAt(i);
				mProvider.onCellDestroyed(pageIndex, cellLayout.getCellIndex(cell), cell);
			}
			mProvider.onLayoutDestroyed(pageIndex, cellLayout);
		}

		public int getCount() {
			return mCount;
		}

		/**
		 * Always POSITION_NONE, so every data-set change destroys and recreates every live page.
		 */
		public int getItemPosition(final Object dummy) {
			return POSITION_NONE;
		}

		public CellPagerProvider getProvider() {
			if(mProvider == null) {
				throw new RuntimeException("Please set a provider to cell pager first");
			}
			return mProvider;
		}

		/**
		 * Builds each page as an anonymous PagerCellLayout whose initializer runs after layoutInfo
		 * is fetched. A non-null template supplies the cell indices; otherwise the grid sizes and
		 * per-cell rectangles of the LayoutInfo are used. Cells for which the provider returns
		 * null are skipped in both paths.
		 */
		public Object instantiateItem(final ViewGroup container, final int pageIndex) {
			CellLayout cellLayout = new PagerCellLayout(mContext) {
				private LayoutInfo layoutInfo = CellPagerAdapter.this.mProvider.onCreateLayoutInfo(pageIndex);
				{
					if(layoutInfo == null) {
						throw new RuntimeException(new StringBuilder().append("Please return non-null LayoutInfo from onCreateLayoutInfo(").append(pageIndex).append(")").toString());
					}
					CellLayout.Template template = layoutInfo.getTemplate();
					if(template != null) {
						setTemplate(template);
						for(Integer integer : template.getCellIndices()) {
							View view = CellPagerAdapter.this.mProvider.onCreateCell(pageIndex, integer);
							if(view != null) {
								addViewToCellLayout(view, integer);
							}
                        }
                    } else {
						setGridSize(layoutInfo.mCountXP, layoutInfo.mCountYP, layoutInfo.mCountXL, layoutInfo.mCountYL);
						int itemCount = layoutInfo.getItemCount();
						for(int cellIndex = 0; cellIndex < itemCount; cellIndex++) {
							View view = CellPagerAdapter.this.mProvider.onCreateCell(pageIndex, cellIndex);
							if(view != null) {
								Rect[] item = layoutInfo.getItem(cellIndex);
								if (item != null) {
									// item[0] is the portrait rectangle and item[1] the landscape
									// one, each passed as left, top, width and height. For
									// example, params {1, 0, 2, 1} give left 1, top 0, width 2,
									// height 1.
									addViewToCellLayout(view, -1, new CellLayout.LayoutParams(item[0].left, item[0].top, item[0].width(), item[0].height(), item[1].left, item[1].top, item[1].width(), item[1].height()));
									setCellIndex(view, cellIndex);
									// A new cell starts on a hardware layer when the cache type is
									// 1, or when it is 2 and a scroll is running, matching what
									// setCellScrollingCacheEnabled did for the existing cells.
									if (((CellPager.this.mScrolling) && (CACHE_TYPE_SCROLL == CellPager.this.mScrollingCacheType)) || (CACHE_TYPE_ALWAYS == CellPager.this.mScrollingCacheType)) {
										if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
											Log.v(LOG_TAG, new StringBuilder().append(view).append(" is HW layer").toString());
										}
										view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
									}
								}
							}
						}
					}
				}

				@Override
				protected boolean getChildStaticTransformation(final View view, final Transformation transformation) {
					// With scroll animation disabled, no child transformation is applied at all.
					// pageIndex is fixed at creation, but mCount is read at call time, so the
					// last-page test follows the current count.
					if(CellPager.this.mScrollAnimationEnabled) {
						if((CellPager.this.isSwitchStaticTransform) && (pageIndex == 0)) {
							return getPullDownTransformation(view, transformation);
						} else if((CellPager.this.isSwitchStaticTransform) && (pageIndex == -1 + CellPagerAdapter.this.mCount)) {
							return getPullUpTransformation(view, transformation);
						} else {
							return super.getChildStaticTransformation(view, transformation);
						}
					}
					return false;
				}

                @SuppressWarnings("deprecation")
                protected boolean isCellEnabled(final int cellIndex) {
					return CellPagerAdapter.this.mProvider.isCellEnabled(pageIndex, cellIndex);
				}

				@Override
				protected void onCellClicked(final int cellIndex, final View cell) {
					CellPagerAdapter.this.mProvider.onCellClicked(pageIndex, cellIndex, cell);
				}

				@Override
				protected boolean onCellHighlightChanged(final int cellIndex, final View cell, final boolean flag) {
					return false;
				}

				@Override
				protected boolean onCellLongClicked(final int cellIndex, final View cell) {
					return CellPagerAdapter.this.mProvider.onCellLongClicked(pageIndex, cellIndex, cell);
				}

				@Override
				protected void onCellMeasured(final int cellIndex, final View cell, final int width, final int height) {
					CellPagerAdapter.this.mProvider.onCellMeasured(pageIndex, cellIndex, cell, width, height);
				}

				public String toString() {
					return String.valueOf(CellPager.this)+".CellLayout["+pageIndex+"]@"+Integer.toHexString(hashCode());
				}
			};
			// These settings are copied from the pager when the page is built; later setters push
			// them into live pages themselves.
			cellLayout.setAnimationEnabled(mScrollAnimationEnabled);
			cellLayout.setOrientation(getOrientation());
			cellLayout.setGap(mGap);
			cellLayout.setLongClickable(true);
			mProvider.onLayoutCreated(pageIndex, cellLayout);
			((CellPager)container).addView(cellLayout);
			return cellLayout;
		}

		public boolean isViewFromObject(final View view, final Object object) {
			// Pages are their own keys, so a view matches only the identical object.
			if(view != object) {
				return false;
			}
			return true;
		}

		/**
		 * During a scroll, the change is only recorded, and setScrollState replays it at idle;
		 * several changes in one scroll collapse into one rebuild.
		 */
		public void notifyDataSetChanged() {
			if(mScrolling) {
				mNotifyDataSetChangedWhenScrolling = true;
				return;
			}
			superNotifyDataSetChanged();
		}

		/**
		 * Throws on null and returns false for the current provider, so callers reattach only on a
		 * real change. The page count is taken from the new provider at once.
		 */
		public boolean setProvider(final CellPagerProvider provider) {
			if(provider == null) {
				throw new RuntimeException("Null provider is not allowed");
			} else if (mProvider == provider) {
				return false;
			} else {
				mProvider = provider;
				mCount = mProvider.getPageCount();
				return true;
			}
		}
	}

	/**
	 * In every callback, the first index is the page index and the second the cell index, as the
	 * adapter and its pages pass them.
	 */
	public static interface CellPagerProvider {
		public abstract int getPageCount();
		public abstract boolean isCellEnabled(final int index1, final int index2);
		public abstract void onCellClicked(final int index1, final int index2, final View view);
		public abstract void onCellDestroyed(final int index1, final int index2, final View view);
		public abstract boolean onCellHighlightChanged(final int index1, final int index2, final View view, final int i, final int j, final View cell1);
		public abstract boolean onCellLongClicked(final int index1, final int index2, final View view);
		public abstract void onCellMeasured(final int index1, final int index2, final View view, final int i, final int j);
		public abstract View onCreateCell(final int index1, final int index2);
		public abstract LayoutInfo onCreateLayoutInfo(final int index);

		public abstract void onLayoutCreated(final int index1, final CellLayout cellLayout);
		public abstract void onLayoutDestroyed(final int index1, final CellLayout cellLayout);
		public abstract void onNotifyDataSetChanged();
	}

	/**
	 * Two pages, each built from the preset LayoutInfo with the same index as the page (0 and 1),
	 * with every cell a plain FrameLayout. All cells are enabled, and long clicks are not
	 * consumed.
	 */
	public static class DefaultProvider extends AbstractProvider {
		private Context mContext;

		public DefaultProvider(final Context context) {
			mContext = context;
		}

		public Context getContext() {
			return mContext;
		}

		public int getPageCount() {
			return 2;
		}

        @SuppressWarnings("deprecation")
        public boolean isCellEnabled(final int pageIndex, final int cellIndex) {
			return true;
		}

		public void onCellDestroyed(final int pageIndex, final int cellIndex, final View cell) {
		}

		public boolean onCellLongClicked(final int pageIndex, final int cellIndex, final View cell) {
			return false;
		}

		public View onCreateCell(final int pageIndex, final int cellIndex) {
			FrameLayout frameLayout = new FrameLayout(mContext);
			frameLayout.setBackgroundColor(-7829368);
			return frameLayout;
		}

		public LayoutInfo onCreateLayoutInfo(final int pageIndex) {
			return LayoutInfo.getLayoutInfo(pageIndex);
		}

		public void onLayoutCreated(final int pageIndex, final CellLayout cellLayout) {
		}

		public void onLayoutDestroyed(final int pageIndex, final CellLayout cellLayout) {
		}

		public void onNotifyDataSetChanged() {
		}
	}

	public static class LayoutInfo {
		/**
		 * Presets from index 21 are built with a null second template array, and those from 31
		 * with a null first array.
		 */
		public static final int PRISM_TEMPLETE_OFFSET = 21;
		public static final int SENSE_ON_TV_OFFSET = 31;
		/**
		 * 42 shared presets, each slot filled once by the static block below; getLayoutInfo hands
		 * out these same instances.
		 */
		private static LayoutInfo[] presetLayoutinfo = new LayoutInfo[42];

		static {
			presetLayoutinfo[0] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 2}, {1, 1, 2}, {3, 3, 3}, {3, 3, 3}}, new int[][]{{0, 0, 1, 1}, {2, 2, 3, 3}}));
			presetLayoutinfo[1] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 1, 1}, {0, 2, 2}, {3, 3, 3}, {3, 3, 3}}, new int[][]{{0, 0, 1, 1}, {2, 2, 3, 3}}));
			presetLayoutinfo[2] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {0, 0, 0}, {1, 2, 2}, {1, 3, 3}}, new int[][]{{0, 0, 1, 1}, {2, 2, 3, 3}}));
			presetLayoutinfo[3] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {0, 0, 0}, {1, 1, 3}, {2, 2, 3}}, new int[][]{{0, 0, 1, 1}, {2, 2, 3, 3}}));
			presetLayoutinfo[4] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {0, 0, 0}, {1, 1, 2}, {1, 1, 2}}, new int[][]{{0, 0, 1, 1}, {0, 0, 2, 2}}));
			presetLayoutinfo[5] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {0, 0, 0}, {1, 2, 2}, {1, 2, 2}}, new int[][]{{0, 0, 1, 1}, {0, 0, 2, 2}}));
			presetLayoutinfo[6] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 1, 1}, {0, 1, 1}, {2, 2, 2}, {2, 2, 2}}, new int[][]{{0, 0, 2, 2}, {1, 1, 2, 2}}));
			presetLayoutinfo[7] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 1}, {0, 0, 1}, {2, 2, 2}, {2, 2, 2}}, new int[][]{{0, 0, 2, 2}, {1, 1, 2, 2}}));
			presetLayoutinfo[8] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 1}, {0, 0, 1}, {2, 2, 2}, {3, 3, 3}}, new int[][]{{0, 0, 1, 1}, {2, 2, 3, 3}}));
			presetLayoutinfo[9] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 1, 1}, {0, 1, 1}, {2, 2, 2}, {3, 3, 3}}, new int[][]{{0, 0, 1, 1}, {2, 2, 3, 3}}));
			presetLayoutinfo[10] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {1, 1, 1}, {2, 2, 3}, {2, 2, 3}}, new int[][]{{0, 0, 1, 1}, {2, 2, 3, 3}}));
			presetLayoutinfo[11] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {1, 1, 1}, {2, 3, 3}, {2, 3, 3}}, new int[][]{{0, 0, 1, 1}, {2, 2, 3, 3}}));
			presetLayoutinfo[12] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {1, 1, 1}, {2, 2, 2}, {2, 2, 2}}, new int[][]{{0, 0, 2, 2}, {1, 1, 2, 2}}));
			presetLayoutinfo[13] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {0, 0, 0}, {1, 1, 1}, {2, 2, 2}}, new int[][]{{0, 0, 1, 1}, {0, 0, 2, 2}}));
			presetLayoutinfo[14] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {1, 2, 2}, {1, 2, 2}, {3, 3, 3}}, new int[][]{{0, 0, 1, 1}, {2, 2, 3, 3}}));
			presetLayoutinfo[15] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {1, 1, 2}, {1, 1, 2}, {3, 3, 3}}, new int[][]{{0, 0, 1, 1}, {2, 2, 3, 3}}));
			presetLayoutinfo[16] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {1, 1, 1}, {1, 1, 1}, {2, 2, 2}}, new int[][]{{0, 1, 1, 2}, {0, 1, 1, 2}}));
			presetLayoutinfo[17] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {0, 0, 0}, {1, 1, 1}, {1, 1, 1}}, new int[][]{{0, 0, 1, 1}, {0, 0, 1, 1}}));
			presetLayoutinfo[18] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}}, new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}}));
			presetLayoutinfo[19] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 1, 1}, {0, 1, 1}, {2, 2, 3}, {2, 2, 3}}, new int[][]{{0, 0, 1, 1}, {2, 2, 3, 3}}));
			presetLayoutinfo[20] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 1}, {0, 0, 1}, {2, 3, 3}, {2, 3, 3}}, new int[][]{{0, 0, 1, 1}, {2, 2, 3, 3}}));
			presetLayoutinfo[21] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {1, 1, 2}, {3, 3, 2}, {4, 4, 4}}, (int[][])null));
			presetLayoutinfo[22] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {1, 2, 2}, {1, 3, 3}, {4, 4, 4}}, (int[][])null));
			presetLayoutinfo[23] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {1, 1, 1}, {2, 3, 3}, {2, 4, 4}}, (int[][])null));
			presetLayoutinfo[24] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {1, 1, 1}, {2, 2, 4}, {3, 3, 4}}, (int[][])null));
			presetLayoutinfo[25] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {1, 2, 2}, {1, 2, 2}, {3, 3, 3}}, (int[][])null));
			presetLayoutinfo[26] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {1, 1, 2}, {1, 1, 2}, {3, 3, 3}}, (int[][])null));
			presetLayoutinfo[27] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {1, 1, 1}, {2, 2, 3}, {2, 2, 3}}, (int[][])null));
			presetLayoutinfo[28] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {1, 1, 1}, {2, 3, 3}, {2, 3, 3}}, (int[][])null));
			presetLayoutinfo[29] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {1, 1, 1}, {2, 2, 2}, {2, 2, 2}}, (int[][])null));
			presetLayoutinfo[30] = new LayoutInfo(new CellLayout.Template(new int[][]{{0, 0, 0}, {1, 1, 1}, {1, 1, 1}, {2, 2, 2}}, (int[][])null));
			presetLayoutinfo[31] = new LayoutInfo(new CellLayout.Template((int[][])null, new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}}));
			presetLayoutinfo[32] = new LayoutInfo(new CellLayout.Template((int[][])null, new int[][]{{0, 0, 1, 2}, {0, 0, 1, 3}}));
			presetLayoutinfo[33] = new LayoutInfo(new CellLayout.Template((int[][])null, new int[][]{{0, 0, 1, 3}, {0, 0, 2, 3}}));
			presetLayoutinfo[34] = new LayoutInfo(new CellLayout.Template((int[][])null, new int[][]{{0, 1, 1, 2}, {0, 1, 1, 3}}));
			presetLayoutinfo[35] = new LayoutInfo(new CellLayout.Template((int[][])null, new int[][]{{0, 0, 1, 3}, {0, 0, 2, 4}}));
			presetLayoutinfo[36] = new LayoutInfo(new CellLayout.Template((int[][])null, new int[][]{{0, 0, 1, 2}, {0, 0, 1, 2}}));
			presetLayoutinfo[37] = new LayoutInfo(new CellLayout.Template((int[][])null, new int[][]{{0, 2, 4, 5}, {1, 3, 4, 6}}));
			presetLayoutinfo[38] = new LayoutInfo(new CellLayout.Template((int[][])null, new int[][]{{0, 1, 3, 4}, {0, 2, 3, 5}}));
			presetLayoutinfo[39] = new LayoutInfo(new CellLayout.Template((int[][])null, new int[][]{{0, 0, 1, 3}, {0, 0, 2, 3}}));
			presetLayoutinfo[40] = new LayoutInfo(new CellLayout.Template((int[][])null, new int[][]{{0, 2, 2, 3}, {1, 2, 2, 4}}));
			presetLayoutinfo[41] = new LayoutInfo(new CellLayout.Template((int[][])null, new int[][]{{0, 2, 2, 3}, {1, 2, 2, 3}}));
		}

		private int mCountXL;
		private int mCountXP;
		private int mCountYL;
		private int mCountYP;
		private int[][] mParamsLandscape;
		private int[][] mParamsPortrait;
		private Rect[] mRectsLandscape;
		private Rect[] mRectsPortrait;
		private CellLayout.Template mTemplate;

		/**
		 * Every grid dimension must be at least 1, and both orientations must list the same number
		 * of cells, since getItem indexes them in step.
		 */
		public LayoutInfo(final int countXP, final int countYP, final int countXL, final int countYL, final int[][] paramsPortraint, final int[][] paramslandscape) {
			if((countXP <= 0) || (countYP <= 0) || (countXL <= 0) || (countYL <= 0))
				throw new IllegalStateException("Grid size should not less than 0");
			if(paramsPortraint.length != paramslandscape.length)
				throw new IllegalStateException("paramsPortraint.length != paramslandscape.length");
			mParamsPortrait = paramsPortraint;
			mRectsPortrait = new Rect[mParamsPortrait.length];
			mParamsLandscape = paramslandscape;
			mRectsLandscape = new Rect[mParamsLandscape.length];
			mCountXP = countXP;
			mCountYP = countYP;
			mCountXL = countXL;
			mCountYL = countYL;
		}

		/**
		 * One params array serves both orientations, and the portrait grid size is reused for
		 * landscape.
		 */
		public LayoutInfo(final int countXP, final int countYP, final int[][] params) {
			mParamsPortrait = params;
			mRectsPortrait = new Rect[mParamsPortrait.length];
			mParamsLandscape = params;
			mRectsLandscape = new Rect[mParamsLandscape.length];
			mCountXL = countXP;
			mCountXP = countXP;
			mCountYL = countYP;
			mCountYP = countYP;
		}

		/**
		 * Only the template is set; instantiateItem takes the template path whenever getTemplate
		 * returns non-null.
		 */
		public LayoutInfo(final CellLayout.Template template) {
			mTemplate = template;
		}

		/**
		 * Each params row is left, top, width, height, turned into a Rect with right and bottom.
		 * For example, {0, 1, 2, 3} gives left 0, top 1, right 2, bottom 4. Rects are built on
		 * first use and cached per index. An index outside the range returns null, and
		 * instantiateItem then skips that cell.
		 */
		private Rect[] getItem(final int cellIndex) {
			if ((cellIndex < 0) || (cellIndex >= mParamsPortrait.length)) {
				return null;
			}
			Rect[] rect = new Rect[2];
			if(mRectsPortrait[cellIndex] == null) {
				Rect item = new Rect();
				item.left = mParamsPortrait[cellIndex][0];
				item.top = mParamsPortrait[cellIndex][1];
				item.right = (mParamsPortrait[cellIndex][0] + mParamsPortrait[cellIndex][2]);
				item.bottom = (mParamsPortrait[cellIndex][1] + mParamsPortrait[cellIndex][3]);
				mRectsPortrait[cellIndex] = item;
			}
			rect[0] = mRectsPortrait[cellIndex];
			if(mRectsLandscape[cellIndex] == null) {
				Rect item = new Rect();
				item.left = mParamsLandscape[cellIndex][0];
				item.top = mParamsLandscape[cellIndex][1];
				item.right = (mParamsLandscape[cellIndex][0] + mParamsLandscape[cellIndex][2]);
				item.bottom = (mParamsLandscape[cellIndex][1] + mParamsLandscape[cellIndex][3]);
				mRectsLandscape[cellIndex] = item;
			}
			rect[1] = mRectsLandscape[cellIndex];

			return rect;
		}

		private int getItemCount() {
			return mParamsPortrait.length;
		}

		/**
		 * Valid indices are 0 to 41; anything else throws.
		 */
		public static LayoutInfo getLayoutInfo(final int index) {
			if((index < 0) || (index >= presetLayoutinfo.length))
				throw new IllegalStateException("index is invalid");
			return presetLayoutinfo[index];
		}

		public int[][] getLandscapeLayoutParams() {
			return mParamsLandscape;
		}

		public int[][] getPortraitLayoutParams() {
			return mParamsPortrait;
		}

		public CellLayout.Template getTemplate() {
			return mTemplate;
		}
	}

	/**
	 * A page that reports pull and scroll offsets to the CellLayout flip animation and moves its
	 * cells vertically for over-scroll.
	 */
	private class PagerCellLayout extends CellLayout implements HtcViewPager.OnPageChangeListener {
		protected float mAnimateOffset;

		public PagerCellLayout(final Context context) {
			super(context, null);
		}

		public PagerCellLayout(final Context context, final AttributeSet attributeSet) {
			super(context, attributeSet, 0);
		}

		public PagerCellLayout(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
			super(context, attributeSet, defStyleAttr);
		}

		/**
		 * Starts from FLIP_UP and switches to FLIP_DOWN when the latest reference point is greater
		 * than the one at touch-down. With either sign of the offset, that makes a move toward
		 * higher coordinates flip down.
		 */
		public void animate(float offset) {
			mAnimateOffset = offset;
			setAnimationType(CellLayout.AnimationType.FLIP_UP);
			int direction = 1;
			if( offset >= 0.0F) {
				direction = 0;
			}
			if(direction == 0) {
				if(CellPager.this.mScrollReferencePoint[1] > CellPager.this.mScrollReferencePoint[0]) {
					setAnimationType(CellLayout.AnimationType.FLIP_DOWN);
				}
			} else if(CellPager.this.mScrollReferencePoint[1] > CellPager.this.mScrollReferencePoint[0]) {
				setAnimationType(CellLayout.AnimationType.FLIP_DOWN);
			}
			super.animate(offset);
		}

		/**
		 * Moves the whole page on Y by mAnimateOffset times mMaxOverScrollGap through the
		 * inherited camera. For example, an offset of -0.5 with a gap of 100 translates by -50.
		 */
		protected boolean getPullDownTransformation(final View view, final Transformation transformation) {
			Matrix matrix = transformation.getMatrix();
			camera.save();
			camera.translate(0.0F, mAnimateOffset * CellPager.this.mMaxOverScrollGap, 0.0F);
			camera.getMatrix(matrix);
			camera.restore();
			return true;
		}

		/**
		 * Same translation as the pull-down, with offsets from 0 to 1 coming from pull-up drags.
		 */
		protected boolean getPullUpTransformation(final View view, final Transformation transformation) {
			Matrix matrix = transformation.getMatrix();
			camera.save();
			camera.translate(0.0F, mAnimateOffset * CellPager.this.mMaxOverScrollGap, 0.0F);
			camera.getMatrix(matrix);
			camera.restore();
			return true;
		}

		public void onPageScrollStateChanged(final int state) {
		}

		/**
		 * Passes the page scroll fraction straight to animate, so the flip follows the scroll.
		 */
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			animate(positionOffset);
		}

		public void onPageSelected(final int position) {
		}

		public void requestLayout() {
			// Layout requests are dropped while the pager scrolls and the page is attached. A
			// detached page, with a null window token, still lays out.
			if ((!CellPager.this.mScrolling) || (getApplicationWindowToken() == null)) {
				super.requestLayout();
			}
		}
	}

	// Steps an over-scrolled page back to rest, one animation frame at a time.
	private class RecoverRunnable implements Runnable {
		/**
		 * Remaining over-scroll in drag pixels, at most 360, which run divides by 360 to get the
		 * animate value.
		 */
		private float animateOffest;
		/**
		 * Pixels removed per frame, derived from the starting offset by initCondition.
		 */
		private float interval;
		private boolean isPullDown;
		private CellLayout target;

		private RecoverRunnable() {
			isPullDown = true;
			animateOffest = 0.0F;
			interval = 0.0F;
		}

		/**
		 * The step is proportional to the start, so every positive offset takes about 17 frames to
		 * reach zero. For example, 260 gives a step of 16, and 130 / 8 rounds up to 17 frames.
		 */
		private void initCondition() {
			interval = Math.abs(8.0F * (animateOffest / 130.0F));
		}

		/**
		 * Must follow a setCondition call, since it animates the stored target back to 0.
		 */
		public void resetCondition() {
			animateOffest = 0.0F;
			target.animate(0.0F);
		}

		/**
		 * Steps the offset toward zero, floored at 0, and applies it with the sign for the pull
		 * direction. It reposts itself each frame until the offset is exactly 0, then hands
		 * drawing back to the default transformation.
		 */
		public void run() {
			if(animateOffest > 0.0F) {
				animateOffest -= interval;
				animateOffest = Math.max(animateOffest, 0.0F);
			}
			if(isPullDown) {
				target.animate(-animateOffest / 360.0F);
				postInvalidateOnAnimation();
			} else {
				target.animate(animateOffest / 360.0F);
				postInvalidateOnAnimation();
			}
			if(animateOffest != 0.0F) {
				postOnAnimation(this);
			} else {
				isSwitchStaticTransform = false;
			}
		}

		/**
		 * The offset is clamped to 360, the same cap used while dragging, before the per-frame
		 * step is computed from it.
		 */
		public void setCondition(float offset, CellLayout layout, boolean isPullDown) {
			this.isPullDown = isPullDown;
			target = layout;
			animateOffest = offset;
			if(animateOffest > 0.0F) {
				if(animateOffest > 360.0F) {
					animateOffest = 360.0F;
				}
			}
			initCondition();
		}
	}
}
