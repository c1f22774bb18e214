/*
 * Lays out up to four pane containers inside the activity's content FrameLayout and routes
 * fragment starts, back navigation, full-screen resizing, options menus, key events and action
 * modes to the fragments in those panes. Panes are FrameLayouts kept in mPanes, with view ids
 * counting up from PANE_ID_START. The current group is the mCurrentRN panes starting at
 * mCurrentHead, and it is laid out with the landscape or portrait PaneRect array. Rects, initial
 * fragments, entry pane and land-to-port count are set first, then startUpFragments() fixes the
 * structure. Starting a fragment one slot past the group shifts the group forward by one pane, and
 * going back shifts it back. Resizes build animators whose listener applies the final rects, and
 * touch and key input is swallowed while an animator or window transition runs.
 */
package com.htc.app.mf;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ActionMode;
import android.view.ActionMode.Callback;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.htc.app.mf.Animation.LayoutWrapper;
import com.htc.app.mf.Animation.ResizeParams;
import com.htc.app.mf.Animation.ResizeParams.ResizeTiming;
import com.htc.app.mf.Animation.ViewCacheHdr;
import com.htc.fragment.widget.CarouselFragment;
import com.htc.fragment.widget.CarouselHost;
import com.htc.widget.ActionBarExt;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Subclasses configure panes in onCreate and then call startUpFragments(). Fragments reach the
 * activity through the package-private methods for messages, action modes and pane ids.
 */
@Deprecated
public class MfMainActivity extends Activity {

	// -- constants --
	
	private static final int MAX_PANE_NUM = 4;
	/**
	 * A pane's view id is PANE_ID_START plus its absolute index in mPanes, so getFragment() and
	 * getPositionById() convert between ids and indexes by adding or subtracting this base.
	 */
	private static final int PANE_ID_START = 922223983;
	/**
	 * Saved-state key that onSaveInstanceState strips, so the framework does not restore old
	 * fragments into panes on recreation.
	 */
	private static final String ACTIVITY_FRAGMENTS_TAG = "android:fragments";
	
	// -- member variables --
	
	private FrameLayout mContainer = null;
	private FragmentManager mManager = null;
	/**
	 * Used to pause and resume a fragment around onNewArguments() and to run execList() after
	 * every commit in commitFt().
	 */
	private FragmentManagerReflection mFmReflection = null;
	private ActionBarExt mActionBarExt = null;
	/**
	 * Main-thread handler that defers menu invalidation and animator starts, and runs the
	 * stack-top polling.
	 */
	private Handler mHandler = new Handler();
	private Animation mAnimator = new Animation();
	/**
	 * Every pane ever added, indexed by absolute position. The list only grows until resetAll()
	 * clears it, so hidden panes before and after the current group stay here.
	 */
	private ArrayList<View> mPanes = new ArrayList<View>();
	/**
	 * The three listener lists accept duplicates, and a fragment in a list is only called while
	 * isPresent() holds for it.
	 */
	private ArrayList<IMfFragment> mDispatchKeyListeners = new ArrayList<IMfFragment>();
	private ArrayList<IMfFragment> mKeyDownListeners = new ArrayList<IMfFragment>();
	private ArrayList<IMfFragment> mKeyUpListeners = new ArrayList<IMfFragment>();
	/**
	 * Absolute index of the pane whose fragments use the back stack, or -1 when the back stack is
	 * empty. Only one pane may hold it at a time.
	 */
	private int mUsingBSIndex = -1;
	/**
	 * Spec given to setupDefault(), kept so resetAll() can reapply the same defaults.
	 */
	private int mUsingSpec = -1;
	/**
	 * Initial fragment names and arguments, indexed by absolute pane index. Null names are skipped
	 * when fragments are started.
	 */
	private String[] mInitFgtNames = null;
	private Bundle[] mInitFgtArgs = null;
	private PaneRect[] mLandRects = null;
	private PaneRect[] mPortRects = null;
	/**
	 * Padding given to the pane that setFullScreenInternal() expands.
	 */
	private int[] mFullScreenPadding = new int[] {5, 0, 5, 5}; // left, top, right, bottom
	private int mLandPaneN = 0;
	private int mPortPaneN = 0;
	/**
	 * Number of leading landscape panes that drop out of view when rotating to portrait. The head
	 * advances by this count.
	 */
	private int mL2PShowedPane = 0;
	/**
	 * Head index used at start-up when the device is in portrait.
	 */
	private int mEntryPane = 0;
	/**
	 * Cached once in onCreate from the overridable mimicActivityTransition().
	 */
	private boolean mMimicActivityTransition = false;
	
	/**
	 * Absolute index of the first pane in the current group. A relative position p maps to pane p
	 * + mCurrentHead.
	 */
	private int mCurrentHead = 0;
	private boolean mIsPortrait = false;
	private PaneRect[] mCurrentRects = null;
	private int mCurrentRN = 0; // equal to mLandPaneN or mPortPaneN
	/**
	 * Main layout size for the current orientation. Full-screen mode gives this size to the chosen
	 * pane and places the other panes just outside it.
	 */
	private int mCurrentWidth = 0;
	private int mCurrentHeight = 0;
	
	private boolean mIsStarted = false;
	private boolean mIsPostResume = false;
	/**
	 * Set when the framework calls onCreateOptionsMenu, so the next onPrepareOptionsMenu rebuilds
	 * the menu from the pane fragments.
	 */
	private boolean mIsOnCreateOptionsMenu = false;
	/**
	 * True from invalidateOptionsMenu() until the delayed super call runs, and it also forces a
	 * menu rebuild in onPrepareOptionsMenu.
	 */
	private boolean mWaitingForInvalidater = false;
	
	/**
	 * False while some initial fragments lie beyond the current group and are still unstarted. A
	 * rotation to landscape starts them.
	 */
	private boolean mIsAllInitFgtStarted = false;
	/**
	 * One-shot flag: the next commitFt() skips its menu invalidation, and commitFt() then always
	 * clears it.
	 */
	private boolean mIsIgnoringMenuUpdate = false;
	
	/**
	 * Relative position of the pane that is full screen, or -1 when none is.
	 */
	private int mFullScreenPane = -1;
	/**
	 * Set once a resize animator is scheduled and cleared in its onAnimationEnd. While it is set,
	 * input is swallowed and further resize requests are refused.
	 */
	private Animator mRunningAnimator = null;
	/**
	 * Pending window-transition work. While it is set, input is swallowed, and
	 * mOnWindowTransitionEndRunner clears it.
	 */
	private Runnable mRunningTransition = null;
	private ActionMode mRunningActionMode = null;
	
	/**
	 * Fragment whose action mode is showing. A second starter waits in mNextActionModeStarter
	 * until the first mode is destroyed through the callback wrapper.
	 */
	private IMfFragment mActionModeStarter = null;
	private IMfFragment mNextActionModeStarter = null;
	private boolean mIsDestroyMyActionMode = false;
	
	/**
	 * True when any of the four main sizes is MATCH_PARENT. Full screen then only logs a warning,
	 * because a negative size gives bad off-screen positions.
	 */
	private boolean mIsMatchParentInRectsSetting = false;
	/**
	 * Once the app sets the main size explicitly, countMainLayoutWH() stops overwriting it from
	 * the rects.
	 */
	private boolean mIsMainWHSet = false;
	
	/**
	 * These are fallback sizes that the first setPaneRects() call replaces, unless
	 * setMainLayoutWidthHeight() has already been called.
	 */
	private int mLandWidth = 1280;
	private int mLandHeight = 1080 - 36 - 348; // (status bar) (action bar + tab bar)
	private int mPortWidth = 800;
	private int mPortHeight = 1280-104; // (status bar + action bar) (tab bar)
	
	/**
	 * View of the fragment being replaced by a stack-up start. While it is set, back presses are
	 * consumed without popping, so a pop cannot overlap an unfinished start.
	 */
	private View mStackTopView = null;
	private long mAddToStackTime = 0;
	
	/**
	 * Delayed work behind invalidateOptionsMenu(). Posting it coalesces bursts of calls into one
	 * real invalidation.
	 */
	private Runnable mMenuInvalidater = new Runnable() {
		@Override
		public void run() {
			superInvalidateOptionsMenu();
		}
	};
	
	/**
	 * Passed as the end callback of window transitions, so input is accepted again afterwards.
	 */
	private Runnable mOnWindowTransitionEndRunner = new Runnable() {
		@Override
		public void run() {
			mRunningTransition = null;
		}
	};
	
	// keeps polling until the stacked view is detached or 3 seconds have passed
	private Runnable mCheckStackTopViewRunner = new Runnable() {
		@Override
		public void run() {
			// If the guard was cleared elsewhere, the chain stops without reposting.
			if (mStackTopView == null) {
				return;
			}
			// A null parent means the replaced view has left the hierarchy, so the start has
			// finished and pops are allowed again.
			if (mStackTopView.getParent() == null) {
				mStackTopView = null;
				return;
			}
			// The guard lifts after 3000 ms even if the view stays attached, so back presses
			// cannot stay blocked forever.
			if (System.currentTimeMillis() - mAddToStackTime > 3000) {
				mStackTopView = null;
				return;
			}
			// The check repeats every 100 ms. It is first posted 50 ms after the stack-up commit.
			mHandler.postDelayed(mCheckStackTopViewRunner, 100);
		}
	};
	
	// -- methods ---
	
	private void addNewPane(PaneRect rect) {
		// Four panes at most. The call that would add a fifth throws before creating anything.
		if (mPanes.size() == MAX_PANE_NUM) {
			throw new RuntimeException("currently we don't have design that using more than "
					+MAX_PANE_NUM+" panes, please let me know if you need more");
		}
		
		// add pane
		// TODO: use my own widget ?
		View newPane = new FrameLayout(this);
		// The id comes from the size before the add, so the pane at index i gets PANE_ID_START +
		// i. For example, the third pane gets PANE_ID_START + 2.
		int paneId = PANE_ID_START + mPanes.size();
		newPane.setId(paneId);
		mPanes.add(newPane);
		MfLog.d("addNewPane(), "+newPane+", id="+paneId);
		
		// A null rect adds the pane to the container without laying it out.
		mContainer.addView(newPane);
		// A null rect leaves the FrameLayout with the container's default layout params, and
		// changePaneLayout() later sets the real position.
		if (rect != null) {
			changePaneLayout(newPane, rect);
		}
	}
	
	/**
	 * Moves the current group to the rects of the current orientation. Duration 0 applies them at
	 * once and returns null. Otherwise it builds one object animator per changed margin and,
	 * depending on resizeTiming, per changed size. It returns null when nothing needs animating,
	 * or else the animator set, which it starts itself when autoStart is true.
	 */
	private Animator applyNewPaneRects(
			PaneRect[] landRects, PaneRect[] portRects,
			int duration, int refresh, boolean autoStart,
			ResizeTiming resizeTiming, boolean useViewCache) {
		
		MfLog.d("duration="+duration+", refresh="+refresh
				+", autoStart="+autoStart+", timing="+resizeTiming
				+", viewCache="+useViewCache);
		
		// Only the array for the current orientation matters here. The caller stores the other
		// one.
		PaneRect[] newRects = mIsPortrait ? portRects : landRects;
		Animator anim = null;
		
		// check duration
		if (duration == 0) {
			changeCurrentPaneLayouts(newRects);
			
		} else {
			
			// real animation
			PaneRect[] preResizingNew = null;
			boolean postResizing = false;
			
			// get animators, and resize pane size if necessary
			ArrayList<Animator> animList = new ArrayList<Animator>();
			// Positions are compared with the layout margins, using 0 when there are no params.
			// Sizes are compared with the measured width and height.
			for (int i=0; i<mCurrentRN; ++i) {
				View v = mPanes.get(i+mCurrentHead);
				LayoutWrapper lw = new LayoutWrapper(v);
				PaneRect n = newRects[i];
				LayoutParams lp = (LayoutParams)v.getLayoutParams();
				
				if ((lp==null?0:lp.leftMargin) != n.x) {
					animList.add(Animation.createObjAnim(lw, "x", n.x));
				}
				if ((lp==null?0:lp.topMargin) != n.y) {
					animList.add(Animation.createObjAnim(lw, "y", n.y));
				}
				
				if (v.getWidth() != n.width) {
					// WithAnimation animates the size along with the position. BeforeAnimation
					// applies the new size first. Any other timing leaves the size to the end.
					if (ResizeTiming.WithAnimation == resizeTiming) {
						animList.add(Animation.createObjAnim(lw, "width", n.width));
					} else if (ResizeTiming.BeforeAnimation == resizeTiming) {
						// The copy starts from where the panes stand now, so only the changed
						// sizes are applied before moving. Positions still animate.
						if (preResizingNew == null) {
							// The copy starts from the panes' present layout, so the pre-resize
							// step changes only sizes and leaves the margins for the animator.
							preResizingNew = currentPaneLayouts();
						}
						preResizingNew[i].width = n.width;
					} else {
						postResizing = true;
					}
				}
				
				if (n.height != v.getHeight()) {
					if (ResizeTiming.WithAnimation == resizeTiming) {
						animList.add(Animation.createObjAnim(lw, "height", n.height));
					} else if (ResizeTiming.BeforeAnimation == resizeTiming) {
						if (preResizingNew == null) {
							preResizingNew = currentPaneLayouts();
						}
						preResizingNew[i].height = n.height;
					} else {
						postResizing = true;
					}
				}
			}
			
			// pre-resizing size
			if (preResizingNew != null) {
				MfLog.v("do pre-resizing now");
				changeCurrentPaneLayouts(preResizingNew);
			}
			
			// create animator set, and start
			if (animList.size() == 0) {
				MfLog.v("no animation to do");
				// post-resizing size
				if (postResizing) {
					MfLog.v("do post-resizing now");
					changeCurrentPaneLayouts(newRects);
				}
				
			} else {
				
				MfLog.v("create animator set");
				anim = Animation.createAnimSet(animList);
				AnimationListener listener = new AnimationListener();
				
				// using view cache
				if (useViewCache) {
					// Panes without a fragment leave a null slot in the view array.
					View[] vList = new View[mCurrentRN];
					for (int i=0; i<mCurrentRN; ++i) {
						Fragment f = getFragment(i+mCurrentHead);
						if (f == null) {
							continue;
						}
						vList[i] = f.getView();
					}
					listener.setViewsToCache(vList);
				}
				
				// The panes end as the instant form leaves them, padding included.
				listener.setAfterAnimationRects(newRects);
				anim.addListener(listener);

				// set timing and start
				Animation.setTiming(anim, refresh, duration);
				// mRunningAnimator is set before the start is posted, so input blocking and the
				// busy check apply at once. When autoStart is false, the caller must start the
				// returned animator.
				if (autoStart) {
					mRunningAnimator = anim;
					mHandler.post(new AnimatorRunner(anim));
				}
			}
		}
		
		return anim;
	}
	
	/**
	 * Returns true only when reuseId is non-null, the fragment in absolute pane pos implements
	 * IMfFragment, its class is exactly the named class, and its tag equals reuseId. The class
	 * loads through the given context's loader, or the activity's when context is null, and an
	 * unknown name throws a RuntimeException.
	 */
	private boolean canReuse(Context context, int pos, String fragmentName, String reuseId) {
		if (reuseId == null) {
			return false;
		}
		
		Fragment f = getFragment(pos);
		if (f instanceof IMfFragment == false) {
			return false;
		}
		
		Class<?> next = null;
		try {
			if (context != null) {
				next = context.getClassLoader().loadClass(fragmentName);
			} else {
				next = getClassLoader().loadClass(fragmentName);
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		
		if (f.getClass() == next && reuseId.equals(f.getTag())) {
			MfLog.v(fragmentName+" is reusable");
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * rects must have at least mCurrentRN entries. Entry i goes to pane mCurrentHead + i.
	 */
	private void changeCurrentPaneLayouts(PaneRect[] rects) {
		for (int i=0; i<mCurrentRN; ++i) {
			changePaneLayout(mPanes.get(i+mCurrentHead), rects[i]);
		}
	}
	
	/**
	 * The rect becomes FrameLayout params: its size sets width and height, x and y become the left
	 * and top margins, and the padding is applied to the pane view. A pane with no params gets new
	 * ones.
	 */
	private void changePaneLayout(View pane, PaneRect r) {
		LayoutParams lp = (LayoutParams)pane.getLayoutParams();
		if (lp == null) {
			MfLog.w("lps of "+pane+" is null");
			lp = new LayoutParams(r.width, r.height);
		}
		lp.height = r.height;
		lp.width = r.width;
		lp.leftMargin = r.x;
		lp.topMargin = r.y;
		pane.setLayoutParams(lp);
		pane.setPadding(r.paddingLeft, r.paddingTop, r.paddingRight, r.paddingBottom);
	}
	
	/**
	 * Checks only once started. For example, land 3, port 1, showed 2 passes (1 + 2 ≤ 3), while
	 * showed 3 throws (4 > 3).
	 */
	private void checkL2PSetting(int landPane, int portPane, int l2pShowed) {
		if (mIsStarted) {
			if (portPane + l2pShowed > landPane) {
				throw new IllegalArgumentException("panes in portrait " +
						" + L2PShowedPane > panes in landscape");
			}
		}
	}
	
	// the rects that the current panes stand at now
	private PaneRect[] currentPaneLayouts() {
		// Reads the margins, size and padding of each pane in the current group. Every pane needs
		// layout params, because it dereferences them.
		PaneRect[] ret = new PaneRect[mCurrentRN];
		for (int i=0; i<mCurrentRN; ++i) {
			View v = mPanes.get(i+mCurrentHead);
			LayoutParams lp = (LayoutParams)v.getLayoutParams();
			ret[i] = new PaneRect(lp.leftMargin, lp.topMargin, lp.width, lp.height,
					v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
		}
		return ret;
	}
	
	// utility
	private PaneRect[] clonePaneRects(PaneRect[] rects) {
		// Builds a new array holding a new PaneRect made from each entry, so later edits to the
		// result never touch the caller's array slots.
		int n = rects.length;
		PaneRect[] ret = new PaneRect[n];
		for (int i=0; i<n; ++i) {
			ret[i] = new PaneRect(rects[i]);
		}
		return ret;
	}
	
	/**
	 * Commits while allowing state loss, then runs pending transactions so panes and fragments
	 * agree before the caller continues. An IllegalStateException from a re-entrant run is logged
	 * and ignored.
	 */
	private void commitFt(FragmentTransaction ft, boolean checkMenu) {
		ft.commitAllowingStateLoss();
		try {
			mManager.executePendingTransactions();
		} catch (IllegalStateException e) {
			MfLog.w("recursive calling execPendingActions()");
		}
		// execList() here is a workaround of removing fragments from FM
		mFmReflection.execList();

		// Menu invalidation is skipped when the caller asks or when a carousel fragment was just
		// placed. The one-shot flag is cleared either way.
		if (checkMenu && !mIsIgnoringMenuUpdate) {
			invalidateOptionsMenu();
		}
		mIsIgnoringMenuUpdate = false;
	}
	
	/**
	 * Derives the main layout size from the rect extents, using the explicit size when
	 * setMainLayoutWidthHeight() has set one.
	 */
	private void countMainLayoutWH(PaneRect[] landRects, PaneRect[] portRects) {
		
		if (mIsMainWHSet) {
			return;
		}
		
		mLandWidth = getMaxWidth(landRects);
		mLandHeight = getMaxHeight(landRects);
		mPortWidth = getMaxWidth(portRects);
		mPortHeight = getMaxHeight(portRects);
	}
	
	/**
	 * Shifts the group back by one pane. With head 2 and RN 2, pane 1 is shown, pane 3 is hidden,
	 * the head becomes 1, and panes 1 and 2 take rects 0 and 1. Callers make sure the head is
	 * above 0.
	 */
	private void execBackToPreviousPane() {
		// save macro PaneRects
		PaneRect[] macroRects = mCurrentRects;
		
		FragmentTransaction ft = mManager.beginTransaction();
		setTransition(ft, true, false);
		
		// show(last-1), hide(last)
		int head = mCurrentHead - 1;
		int tail = mCurrentHead + mCurrentRN - 1;
		showPane(head, true, ft);
		showPane(tail, false, ft);
		--mCurrentHead;
		
		for (int i=0; i<mCurrentRN; ++i) {
			changePaneLayout(mPanes.get(i+mCurrentHead), macroRects[i]);
		}
		
		commitFt(ft, true);
	}
	
	/**
	 * Pops synchronously. Once the stack is empty, no pane owns the back stack, and another pane
	 * may stack up.
	 */
	private void execPopFragmentBackStack() {
		mManager.popBackStackImmediate();
		invalidateOptionsMenu();
		if (mManager.getBackStackEntryCount() == 0) {
			mUsingBSIndex = -1;
		}
	}
	
	/**
	 * pos equal to mCurrentRN targets the slot just past the group. The next pane is revealed, or
	 * created if absent. The fragment starts there, the head pane is hidden and the head advances,
	 * so the new pane becomes the group's last. For example, with RN 2 and head 0, pos 2 fills
	 * pane 2, hides pane 0, and panes 1 and 2 take rects 0 and 1.
	 */
	private void execStartFragment(Context context, String fragmentName, Bundle args,
			int pos, String reuseId, boolean stackUp) {
		// prepare
		PaneRect[] macroRects = mCurrentRects;
		int id = pos + mCurrentHead;
		boolean bringPaneFromBm = pos == mCurrentRN;
		FragmentTransaction ft = null;
		
		if (bringPaneFromBm) {
			// show last pane
			ft = mManager.beginTransaction();
			if (id == mPanes.size()) {
				// A newly created pane first takes the last rect of the group. The shift below
				// then reassigns all rects.
				addNewPane(macroRects[mCurrentRN - 1]);
			} else {
				showPane(id, true, ft);
			}
		}
		
		// do start fragment
		startFragmentInternal(context, fragmentName, args, pos, ft,
				reuseId, stackUp, bringPaneFromBm);
		
		// do layout and shift
		if (bringPaneFromBm) {
			// hide first pane of current pane group
			showPane(mCurrentHead, false, ft);
			++mCurrentHead;
			for (int i=0; i<mCurrentRN; ++i) {
				changePaneLayout(mPanes.get(i+mCurrentHead), macroRects[i]);
			}
		
			commitFt(ft, true);
		}
	}
	
	/**
	 * Returns the current tab fragment of a CarouselFragment. It returns null for other fragments
	 * or when there is no host.
	 */
	private Fragment getCarouselTabFragment(Fragment f) {
		Fragment tabFgt = null;
		if (f instanceof CarouselFragment) {
			CarouselHost ch = ((CarouselFragment)f).getCarouselHost();
			if (ch != null) {
				tabFgt = ch.getCurrentTabFragment();
			}
		}
		return tabFgt;
	}
	
	/**
	 * Takes an absolute pane index, not a relative one. It returns null before onCreate has set
	 * the manager.
	 */
	private Fragment getFragment(int relativePos) {
		return mManager == null ? null : mManager.findFragmentById(PANE_ID_START + relativePos);
	}
	
	/**
	 * The full-screen pane's height wins when one is set and in range. Otherwise it returns the
	 * lowest bottom edge: y 0 height 600 and y 600 height 400 give 1000. Any MATCH_PARENT height
	 * makes the result MATCH_PARENT.
	 */
	private int getMaxHeight(PaneRect[] rects) {
		if (mFullScreenPane != -1 && mFullScreenPane < rects.length) {
			PaneRect r = rects[mFullScreenPane];
			if (r != null) {
				return r.height;
			}
		}
		int ret = 0;
		for (PaneRect r : rects) {
			if (r.height == LayoutParams.WRAP_CONTENT) {
				MfLog.w("PaneRect setting using WRAP_CONTENT");
			}
			if (r.height == LayoutParams.MATCH_PARENT) {
				ret = LayoutParams.MATCH_PARENT;
				break;
			}
			ret = Math.max(ret, r.y+r.height);
		}
		return ret;
	}
	
	/**
	 * Same rule as the height: x 0 width 400 and x 400 width 880 give 1280. Any MATCH_PARENT width
	 * makes the result MATCH_PARENT.
	 */
	private int getMaxWidth(PaneRect[] rects) {
		if (mFullScreenPane != -1 && mFullScreenPane < rects.length) {
			PaneRect r = rects[mFullScreenPane];
			if (r != null) {
				return r.width;
			}
		}
		int ret = 0;
		for (PaneRect r : rects) {
			if (r.width == LayoutParams.WRAP_CONTENT) {
				MfLog.w("PaneRect setting using WRAP_CONTENT");
			}
			if (r.width == LayoutParams.MATCH_PARENT) {
				ret = LayoutParams.MATCH_PARENT;
				break;
			}
			ret = Math.max(ret, r.x+r.width);
		}
		return ret;
	}
	
	/**
	 * Counts v and all its descendants recursively. A leaf gives 1, and a group with two leaf
	 * children gives 3.
	 */
	private int getViewChildCount(View v) {
		
		int ret = 0;
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)v;
			final int n = vg.getChildCount();
			for (int i=0; i<n; ++i) {
				ret += getViewChildCount(vg.getChildAt(i));
			}
		}
		ret += 1;
		return ret;
	}
	
	/**
	 * Reuses the fragment in absolute pane id. Its existing arguments Bundle is emptied and
	 * refilled in place, so it is cleared when args is null, and nothing is stored when the
	 * fragment had no Bundle. onNewArguments() then runs between a reflective pause and resume.
	 */
	private void handleSameFragment(int id, String fragmentName, Bundle args) {
		Fragment f = getFragment(id);
		
		// canReuse() has already found a fragment here, so null means the pane changed in between.
		if (f == null) {
			throw new RuntimeException("shouldn't happen");
		}
		
		// update arguments
		Bundle data = f.getArguments();
		if (data != null) {
			data.clear();
			if (args != null) {
				data.putAll(args);
			}
		}
		
		// pause the fragment around the callback
		mFmReflection.pauseFragment(f);
		// call callback
		((IMfFragment)f).onNewArguments(args);
		mFmReflection.resumeFragment(f);
	}
	
	private void illegalIfNotStarted() {
		if (!mIsStarted) {
			throw new RuntimeException("mf is not started");
		}
	}
	
	private void illegalIfStarted() {
		if (mIsStarted) {
			throw new RuntimeException("mf is started");
		}
	}
	
	/**
	 * A fragment counts as present when it is added, not hidden and not being removed. Null counts
	 * as absent.
	 */
	private boolean isPresent(Fragment f) {
		return f != null && f.isAdded() && !f.isHidden() && !f.isRemoving();
	}
	
	/**
	 * Returns true when the back press is consumed, either by the stack-top guard or by a pop. It
	 * returns false when there is nothing to pop or the owning pane lies outside the current
	 * group.
	 */
	private boolean popFragmentBackStack() {
		// protect start and pop fragment at the same time
		if (mStackTopView != null)  {
			return true;
		}
		
		// do pop
		else if (mManager.getBackStackEntryCount() != 0) {
			
			// verify if using fragment belongs to current pane group
			int rp = mUsingBSIndex - mCurrentHead;
			if (rp < 0 || rp >= mCurrentRN) {
				return false;
			}
			
			// A single-pane group with mimic mode pops inside a window exit transition, and the
			// pop runs when the transition calls the runner.
			if (useActivityTransition() && mCurrentRN == 1) {
				MfLog.d("use window transition in popFragmentBackStack");
				mRunningTransition = new ExecPopFragmentBackStackRunner();
				mAnimator.doWindowExitTransition(
						this, mRunningTransition, mOnWindowTransitionEndRunner);
			} else {
				execPopFragmentBackStack();
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Runs after the orientation fields have switched. For land 3, port 1 and showed 1, going to
	 * portrait from head 0 hides panes 0 and 2, and the head becomes 1. Going back to landscape
	 * shows panes 0 and 2 again, and the head returns to 0.
	 */
	private void rearrangePanesOnRotate() {
		// get current structure
		PaneRect[] macroRects = mCurrentRects;
		
		// check support design
		if (mLandPaneN < mPortPaneN) {
			// Every pane count below assumes landscape holds at least as many panes as portrait.
			throw new RuntimeException("LandPane num < PortPane num is not supported currently");
		}
		
		// -- create or show buffer panes, for margin or l2p function --
		final int pn = mPanes.size();
		
		// With equal counts, no pane changes visibility and only the rects are reapplied.
		if (mLandPaneN > mPortPaneN) {
			FragmentTransaction ft = mManager.beginTransaction();
			setTransition(ft, true, false);
			
			if (mIsPortrait) {
				// hide first l2p showed panes, hide extra last panes
				for (int i=0; i<mL2PShowedPane; ++i) {
					showPane(mCurrentHead + i, false, ft);
				}
				for (int i=mL2PShowedPane+mPortPaneN, n=mLandPaneN; i<n; ++i) {
					showPane(mCurrentHead + i, false, ft);
				}
				// shift
				mCurrentHead += mL2PShowedPane;
				
			} else {
				// add extra panes, show first l2p panes, show full landPane
				for (int i=pn, n=mCurrentRN; i<n; ++i) {
					addNewPane(macroRects[i]);
				}
				// get old pane head
				int oldHead = 0;
				// When more panes exist than the landscape group holds, the new head steps back by
				// the land-to-port count, but it is capped so the group still ends inside mPanes.
				// For example, pn 5, RN 3, head 3 and showed 1 give extra 2 and an old head of 2.
				if (pn > mCurrentRN) {
					// mCurrentRN == mLandPaneN, mCurrentHead + mCurrentRN <= pn
					int extra = pn - mCurrentRN;
					oldHead = Math.max(mCurrentHead - mL2PShowedPane, 0);
					if (oldHead > extra) {
						oldHead = extra;
					}
				}
				// show all
				for (int i=oldHead, n=mCurrentHead; i<n; ++i) {
					showPane(i, true, ft);
				}
				for (int i=mCurrentHead+mPortPaneN, n=oldHead+mLandPaneN; i<n; ++i) {
					showPane(i, true, ft);
				}
				// shift
				mCurrentHead = oldHead;
				
				// start unstarted initial fragments
				if (!mIsAllInitFgtStarted) {
					// Initial fragments that did not fit the portrait group start here, in the
					// same transaction.
					startUnstartedFragments(ft);
				}
			}
			
			commitFt(ft, true);
		}
		
		// reset panes size
		if (mCurrentRN > pn) {
			MfLog.w("something wrong, using spec="+mUsingSpec+", PN="+pn);
		}
		// Rects go only to panes that exist. The warning above marks a group larger than the pane
		// list.
		for (int i=0; i<mCurrentRN && i<pn; ++i) {
			changePaneLayout(mPanes.get(i+mCurrentHead), macroRects[i]);
		}
	}
	
	/**
	 * Restores the stored rects for the current orientation. It returns null and keeps the
	 * full-screen state when another resize is running. Otherwise mFullScreenPane is cleared even
	 * when the animator only starts later.
	 */
	private Animator resetFullScreenInternal(
			int duration, int refresh, boolean autoStart,
			ResizeTiming timing, boolean useViewCache) {
		
		if (mRunningAnimator != null) {
			MfLog.w("another resize operation is running, ignore this");
			return null;
		}
		
		Animator anim = applyNewPaneRects(mLandRects, mPortRects,
				duration, refresh, autoStart, timing, useViewCache);
		mFullScreenPane = -1;
		return anim;
	}
	
	// according to current configuration
	private void setCurrentOrientationStatus(Configuration conf) {
		// Chooses the rect array and pane count for the orientation in conf. Callers must refresh
		// the sizes with setCurrentWHStatus() too.
		mIsPortrait = conf.orientation == Configuration.ORIENTATION_PORTRAIT;
		if (mIsPortrait) {
			// if we design panes in portrait more than landscape,
			// will need some changes here
			mCurrentRects = mPortRects;
			mCurrentRN = mPortPaneN;
		} else {
			mCurrentRects = mLandRects;
			mCurrentRN = mLandPaneN;
		}
	}

	// according to current configuration
	private void setCurrentWHStatus() {
		if (mIsPortrait) {
			mCurrentWidth = mPortWidth;
			mCurrentHeight = mPortHeight;
		} else {
			mCurrentWidth = mLandWidth;
			mCurrentHeight = mLandHeight;
		}
		// A MATCH_PARENT in either orientation sets the flag, because a later rotation can make it
		// relevant.
		mIsMatchParentInRectsSetting = 
				mLandWidth == LayoutParams.MATCH_PARENT
				|| mLandHeight == LayoutParams.MATCH_PARENT
				|| mPortWidth == LayoutParams.MATCH_PARENT
				|| mPortHeight == LayoutParams.MATCH_PARENT;
	}
	
	/**
	 * Grows pane pos, which is relative and must be inside mCurrentRects, to the whole main area
	 * with the full-screen padding. Every other pane keeps its size and moves 2 px beyond the
	 * matching edge. With width 1280 and the chosen pane at x 0, a pane at x 400 moves to x 1282.
	 */
	private Animator setFullScreenInternal(
			int pos, int duration, int refresh, boolean autoStart,
			ResizeTiming timing, boolean useViewCache) {
		
		if (mRunningAnimator != null) {
			MfLog.w("another resize operation is running, ignore this");
			return null;
		}
		if (mIsMatchParentInRectsSetting) {
			MfLog.w("since App uses MATCH_PARENT in setPaneRects(), setFullScreen() might work abnormal");
		}
		
		// make fullscreen
		PaneRect[] fullPaneRects = new PaneRect[mCurrentRN];
		PaneRect fullPane = mCurrentRects[pos];
		for (int i=0; i<mCurrentRN; ++i) {
			if (i == pos) {
				fullPaneRects[i] = new PaneRect(0, 0, mCurrentWidth, mCurrentHeight,
						mFullScreenPadding[0], mFullScreenPadding[1],
						mFullScreenPadding[2], mFullScreenPadding[3]); // LTRB
			} else {
				PaneRect ref = mCurrentRects[i];
				fullPaneRects[i] = new PaneRect(ref);
				
				// Panes are compared with the chosen pane's original rect. Horizontal position
				// decides first, and a pane with the same x goes below or above.
				if (ref.x > fullPane.x) { // right
					fullPaneRects[i].x = mCurrentWidth + 2;
				} else if (ref.x < fullPane.x) { // left
					// A MATCH_PARENT width would give a negative offset, so the main width stands
					// in for it. A 300 px wide pane on the left ends at x -302.
					fullPaneRects[i].x = -2 - 
							(fullPaneRects[i].width == LayoutParams.MATCH_PARENT
							? mCurrentWidth : fullPaneRects[i].width);
				} else if (ref.y > fullPane.y) { // bottom
					fullPaneRects[i].y = mCurrentHeight + 2;
				} else { // top
					fullPaneRects[i].y = -2 - 
							(fullPaneRects[i].height == LayoutParams.MATCH_PARENT
							? mCurrentHeight : fullPaneRects[i].height);
				}
			}
		}
		
		// calculate landPaneRects, portPaneRects
		Animator anim;
		// Only the current orientation receives the full-screen array. The other side gets the
		// stored rects, which applyNewPaneRects() does not use.
		if (mIsPortrait) {
			anim = applyNewPaneRects(mLandRects, fullPaneRects,
					duration, refresh, autoStart,
					timing, useViewCache);
		}
		else {
			anim = applyNewPaneRects(fullPaneRects, mPortRects,
					duration, refresh, autoStart,
					timing, useViewCache);
		}
		mFullScreenPane = pos;
		return anim;
	}
	
	/**
	 * Before start-up, this only stores copies of the rects, their counts and the main size, and
	 * returns null. After start-up, the counts must match the stored ones, and the layout is
	 * applied or animated. It also returns null while another resize runs.
	 */
	private Animator setPaneRectsInternal(
			PaneRect[] landRects, PaneRect[] portRects,
			int duration, int refresh, boolean autoStart,
			ResizeTiming resizeTiming, boolean useViewCache) {
		
		if (mRunningAnimator != null) {
			MfLog.w("another resize operation is running, ignore this");
			return null;
		}
		if (mIsStarted) {
			if (landRects.length != mLandPaneN || portRects.length != mPortPaneN) {
				throw new RuntimeException("cannot change number of rects after mf being started");
			}
		}
		
		if (landRects.equals(mLandRects) == false) {
			mLandRects = clonePaneRects(landRects);
			mLandPaneN = mLandRects.length;
		}
		if (portRects.equals(mPortRects) == false) {
			mPortRects = clonePaneRects(portRects);
			mPortPaneN = mPortRects.length;
		}
		// Main-size extents come from the rects passed in, not from the stored copies.
		countMainLayoutWH(landRects, portRects);

		if (mIsStarted) {
			Animator anim = applyNewPaneRects(landRects, portRects,
					duration, refresh, autoStart,
					resizeTiming, useViewCache);
			mCurrentRects = (mIsPortrait ? portRects : landRects);
			return anim;
		}
		return null;
	}
	
	/**
	 * Fade animations apply only when entering, doFadeInOut() allows them, the activity has
	 * reached onPostResume, and activity-transition mimicry is off. Otherwise all four animations
	 * are cleared. Custom animations apply to operations added after the call, so callers set them
	 * before the replace and reset them afterwards.
	 */
	private void setTransition(FragmentTransaction ft, boolean enter, boolean pop) {
		boolean doIt = enter && doFadeInOut() && mIsPostResume;
		int popInt = pop ? 34013190 : 0;
		if (doIt && !useActivityTransition()) {
			// transition ordering of FragmentManager is weird
			ft.setCustomAnimations(34013189, popInt, 34013189, 34013190);
		} else {
			ft.setCustomAnimations(0, 0, 0, 0);
		}
	}
	
	/**
	 * Takes an absolute index. Indexes past mPanes are ignored. Visibility changes at once, while
	 * the fragment show/hide or attach/detach goes into ft only when both ft and a fragment exist.
	 */
	private void showPane(int pos, boolean show, FragmentTransaction ft) {
		
		if (pos >= mPanes.size()) {
			// pane is not added yet
			return;
		}
		
		View pane = mPanes.get(pos);
		Fragment f = getFragment(pos);
		
		MfLog.d("showPane(), index="+pos+", show="+show+", pane="+pane);
		
		if (show) {
			pane.setVisibility(View.VISIBLE);
			if (ft != null && f != null) {
				if (onlyHideOffScreenFragment()) {
					ft.show(f);
				} else {
					ft.attach(f);
				}
			}
		} else {
			pane.setVisibility(View.GONE);
			if (ft != null && f != null) {
				if (onlyHideOffScreenFragment()) {
					ft.hide(f);
				} else {
					ft.detach(f);
				}
			}
		}
	}
	
	/**
	 * pos is relative. The fragment is reused when canReuse() allows it, or else instantiated and
	 * placed with replace(), tagged with reuseId. A back-stack entry is added only when this
	 * method owns the transaction, because only then can it commit.
	 */
	private void startFragmentInternal(
			Context context, String fragmentName, Bundle args, int pos, FragmentTransaction ft,
			String reuseId, boolean stackUp, boolean bringPaneFromBm) {
		
		illegalIfNotStarted();
		MfLog.d("start fragment "+fragmentName+" at "+pos
				+", portrait="+mIsPortrait+", RN="+mCurrentRN
				+", args="+"*HIDDEN*"
				+", reuseId="+reuseId+", stackUp="+stackUp);
		
		int id = pos + mCurrentHead;
		boolean isSameF = canReuse(context, id, fragmentName, reuseId);
		
		// pre-check
		if (stackUp) {
			// Stacking up needs a fresh fragment inside the current group. Reuse or a shift with
			// stackUp throws.
			if (isSameF || bringPaneFromBm) {
				throw new RuntimeException("reuse="+isSameF+", stackUp="+stackUp+", shift="
						+bringPaneFromBm);
			}
			// For example, with pane 1 owning the back stack, stacking up in pane 2 throws until
			// the stack is empty again.
			if (mUsingBSIndex != -1 && mUsingBSIndex != id) {
				throw new RuntimeException("mf only support one pane to operate backstack function"
						+" at the same time");
			}
		}
		
		if (isSameF) {
			handleSameFragment(id, fragmentName, args);
			
		} else {
			// create new fragment
			if (context == null) {
				context = this;
			}
			Fragment f = Fragment.instantiate(context, fragmentName, args);
			
			// commit
			boolean startNow = ft == null;
			if (startNow) {
				ft = mManager.beginTransaction();
			}
			// replace + addToBackstack + commit
			int paneId = mPanes.get(id).getId();
			// The pop animations are set only when the group does not shift. setTransition() with
			// enter false then clears the animations for later operations in ft.
			setTransition(ft, true, !bringPaneFromBm);
			ft.replace(paneId, f, reuseId);
			setTransition(ft, false, !bringPaneFromBm);
			
			// CarouselWA
			if (f instanceof CarouselFragment) {
				// Set before the commit, so commitFt() skips its menu invalidation once for this
				// placement.
				mIsIgnoringMenuUpdate = true;
			}
			
			if (startNow) {
				// addToBackstack
				if (stackUp) {
					ft.addToBackStack(null);
					mUsingBSIndex = id;
					// check art delayed effect
					mStackTopView = null;
					Fragment topF = getFragment(id);
					if (topF != null) {
						mStackTopView = topF.getView();
					}
					// set check runner
					if (mStackTopView != null) {
						mAddToStackTime = System.currentTimeMillis();
						mHandler.removeCallbacks(mCheckStackTopViewRunner);
						mHandler.postDelayed(mCheckStackTopViewRunner, 50);
					}
				}
				commitFt(ft, true);
			}
		}
	}
	
	private void startUnstartedFragments() {
		FragmentTransaction ft = mManager.beginTransaction();
		startUnstartedFragments(ft);
		commitFt(ft, false);
	}
	
	/**
	 * Sets the flag to true, then to false if the init list is longer than the group. It starts
	 * init fragments at the group's absolute indexes that have a name and no fragment yet. For
	 * example, three names with a one-pane portrait group start one fragment and leave the flag
	 * false.
	 */
	private void startUnstartedFragments(FragmentTransaction ft) {
		mIsAllInitFgtStarted = true; // init to true
		
		if (mInitFgtNames != null) {
			if (mCurrentRN < mInitFgtNames.length) {
				mIsAllInitFgtStarted = false;
			}
			for (int paneIndex=0, absIndex=mCurrentHead;
					paneIndex<mCurrentRN && absIndex<mInitFgtNames.length;
					++paneIndex, ++absIndex) {
				if (mInitFgtNames[absIndex] != null && getFragment(absIndex) == null) {
					startFragmentInternal(this, mInitFgtNames[absIndex], mInitFgtArgs[absIndex],
								paneIndex, ft, null, false, false);
				}
			}
		}
	}
	
	/**
	 * Clears the waiting flag only after the real invalidation has been requested.
	 */
	private void superInvalidateOptionsMenu() {
		MfLog.d("super.invalidateOptionsMenu");
		super.invalidateOptionsMenu();
		mWaitingForInvalidater = false;
	}
	
	private boolean useActivityTransition() {
		return mMimicActivityTransition;
	}
	
	// -- interfaces --
	
	public void addOnActivityDispatchKeyListener(IMfFragment fgt) {
		MfLog.d("addOnActivityDispatchKeyListener, "+fgt);
		// Adding the same fragment twice makes it run twice per event, and each remove call takes
		// out one entry.
		mDispatchKeyListeners.add(fgt);
	}
	
	public void addOnActivityKeyDownListener(IMfFragment fgt) {
		MfLog.d("addOnActivityKeyDownListener, "+fgt);
		mKeyDownListeners.add(fgt);
	}
	
	public void addOnActivityKeyUpListener(IMfFragment fgt) {
		MfLog.d("addOnActivityKeyUpListener, "+fgt);
		mKeyUpListeners.add(fgt);
	}
	
	// hook called when a pane resize animation ends
	public void afterAnimation() {}
	
	/**
	 * Does nothing at head 0 or when the group would run past mPanes. Otherwise it shifts back at
	 * once, or inside a window exit transition for a single-pane group in mimic mode.
	 */
	public void backToPreviousPane() {
		// prepare
		int count = mPanes.size();
		if (mCurrentHead == 0 || mCurrentHead + mCurrentRN > count) {
			// no previous page to back
			return;
		}
		
		if (useActivityTransition() && mCurrentRN == 1) {
			MfLog.d("use window transition in backToPreviousePane");
			mRunningTransition = new ExecBackToPreviousPaneRunner();
			mAnimator.doWindowExitTransition(
					this, mRunningTransition, mOnWindowTransitionEndRunner);
		} else {
			execBackToPreviousPane();
		}
	}
	
	// hook called when a pane resize animation starts
	public void beforeAnimation() {}
	
	/**
	 * pos is relative. Panes that are empty or hold a fragment not implementing IMfFragment drop
	 * the message.
	 */
	void deliverMessage(Object message, int pos) {
		Fragment f = getFragment(pos + mCurrentHead);
		if (f instanceof IMfFragment) {
			((IMfFragment)f).onReceiveMessage(message);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// ignore key events during animation
		if (mRunningAnimator != null || mRunningTransition != null) {
			return true;
		}
		// Listener return values are ignored, and the event always continues to the superclass
		// afterwards.
		for (IMfFragment fgt : mDispatchKeyListeners) {
			if (isPresent((Fragment)fgt)) {
				fgt.onActivityDispatchKey(event);
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// prevent touching the screen during animation
		if (mRunningAnimator != null || mRunningTransition != null) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Subclasses return false to turn off the fade animations in setTransition().
	 */
	protected boolean doFadeInOut() {
		return true;
	}
	
	/**
	 * Removes the fragment in relative pane pos with the pop transition. The pane view stays, and
	 * an empty or unadded pane is left alone.
	 */
	public void finishFragment(int pos) {
		illegalIfNotStarted();
		if (pos < 0 || pos >= mPanes.size()) {
			return;
		}
		
		Fragment f = getFragment(pos + mCurrentHead);
		if (f == null || !f.isAdded()) {
			return;
		}
		
		FragmentTransaction ft = mManager.beginTransaction();
		setTransition(ft, true, true);
		ft.remove(f);
		commitFt(ft, true);
	}
	
	public int getCurrentRectsNum() {
		return mCurrentRN;
	}
	
	/**
	 * Walks up from the fragment's root view until it meets a view whose id is a pane id, and
	 * returns that id. A fragment without a view, or one outside every pane, throws. Objects that
	 * are not fragments give -1.
	 */
	int getFirstLevelId(IMfFragment src) {
		
		if (src instanceof Fragment) {
			View v = ((Fragment)src).getView();
			int n = mPanes.size();
			int[] paneViewIds = new int[n];
			for (int i=0; i<n; ++i) {
				View pv = mPanes.get(i);
				if (pv != null) {
					paneViewIds[i] = pv.getId();
				}
			}
			int vid = -1;
			while (v != null) {
				vid = v.getId();
				// search by views' id
				for (int i=0; i<n; ++i) {
					if (vid == paneViewIds[i]) {
						return vid;
					}
				}
				// next
				ViewParent p = v.getParent();
				if (p instanceof View) {
					v = (View)p;
				} else {
					v = null;
				}
			}
			throw new RuntimeException("your fragment hasn't been placed in a pane."
					+" maybe it is not on screen now, please check a valid view is returned"
					+" from onCreateView()");
		}
		return -1;
	}
	
	public int getFullScreen() {
		return mFullScreenPane;
	}
	
	/**
	 * pos is relative. It returns null for an empty pane or a fragment not implementing
	 * IMfFragment, and it throws before start-up.
	 */
	public IMfFragment getMfFragmentInPane(int pos) {
		illegalIfNotStarted();
		Fragment ret = getFragment(pos + mCurrentHead);
		if (ret instanceof IMfFragment == false) {
			ret = null;
		}
		return (IMfFragment)ret;
	}
	
	// converts a pane view id to a position relative to the current head
	int getPositionById(int id) {
		// For example, id PANE_ID_START + 3 with head 1 gives 2. The result can be negative or
		// past the group for panes outside it.
		if (id < PANE_ID_START) {
			return -1;
		}
		return id - PANE_ID_START - mCurrentHead;
	}
	
	// to hide some action on the menu, such as hideActionButton()
	@Override
	public void invalidateOptionsMenu() {
		// we need a small duration to make artwork sense
		mHandler.removeCallbacks(mMenuInvalidater);
		mWaitingForInvalidater = true;
		mHandler.postDelayed(mMenuInvalidater, 30);
	}
	
	boolean isListeningOnActivityDispatchKey(IMfFragment fgt) {
		return mDispatchKeyListeners.contains(fgt);
	}
	
	boolean isListeningOnActivityKeyDown(IMfFragment fgt) {
		return mKeyDownListeners.contains(fgt);
	}
	
	boolean isListeningOnActivityKeyUp(IMfFragment fgt) {
		return mKeyUpListeners.contains(fgt);
	}
	
	/**
	 * Read once in onCreate. Returning true runs single-pane starts, pops and backs inside window
	 * transitions.
	 */
	protected boolean mimicActivityTransition() {
		return false;
	}
	
	// -- deal with ActionMode --
	
	public void onActionModeFinished(ActionMode mode) {
		MfLog.v("AM onFinished, "+mActionModeStarter);
		// only handle action modes destroyed through our own callback wrapper
		if (!mIsDestroyMyActionMode) {
			MfLog.v("AM destroying others action mode");
			return;
		}
		
		// let origin starter do something before finishing ActionMode
		if (isPresent((Fragment)mActionModeStarter)) {
			mActionModeStarter.onActionModeFinished(mode);
		}
		
		MfLog.v("AM onFinished, old="+mActionModeStarter+", new="+mNextActionModeStarter);
		// A starter that was waiting becomes current, which matches startActionMode() queuing a
		// second starter while one mode shows.
		mActionModeStarter = mNextActionModeStarter;
		mNextActionModeStarter = null;
		mRunningActionMode = null;
		mIsDestroyMyActionMode = false;
	}
	
	public void onActionModeStarted(ActionMode mode) {
		MfLog.v("AM onStarted, "+mActionModeStarter);
		// The mode is stored before the starter is told about it, even when the starter is no
		// longer present.
		mRunningActionMode = mode;
		if (isPresent((Fragment)mActionModeStarter)) {
			mActionModeStarter.onActionModeStarted(mode);
		}
	}
	
	// -- override methods --
	
	@Override
	public void onBackPressed() {
		MfLog.d("onBackPressed");

		// Back press order: leave full screen at once, then pop the back stack, then shift to the
		// previous pane if it holds a fragment, and finally finish the activity.
		if (getFullScreen() != -1) {
			// exit full-screen first if doing full-screen
			resetFullScreenInternal(0, 0, true, ResizeTiming.WithAnimation, false);
			
		} else if (!popFragmentBackStack()) {
			// pop fragment
			if (mCurrentHead > 0 && getFragment(mCurrentHead - 1) != null) {
				// can back to previous pane
				backToPreviousPane();
			} else {
				// finish self
				finish();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		boolean lastIsPortrait = mIsPortrait;
		mIsPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		
		// Only a real orientation flip rearranges panes. Other configuration changes go straight
		// to the superclass.
		if (lastIsPortrait != mIsPortrait) {
			// if full-screen, needs to restore after rotating
			boolean isFullScreen = mFullScreenPane > -1;
			// The full-screen pane is saved as an absolute index, because rearranging moves the
			// head. It maps back to a relative position afterwards and is dropped if it falls
			// outside the new group.
			int recoverFullScreenPane = mFullScreenPane + mCurrentHead;
			
			setCurrentOrientationStatus(newConfig);
			setCurrentWHStatus();
			
			// Cancelling ends the listener without applying its final rects and clears
			// mRunningAnimator. A running animator would otherwise make setFullScreenInternal()
			// refuse the restore below.
			if (mRunningAnimator != null) {
				mRunningAnimator.cancel();
			}
			if (mRunningTransition != null) {
				mAnimator.cancelWindowTransition(this);
				mRunningTransition = null;
			}
			
			rearrangePanesOnRotate();
			
			if (isFullScreen) {
				mFullScreenPane = recoverFullScreenPane - mCurrentHead;
				if (mFullScreenPane >= 0 && mFullScreenPane < mCurrentRN) {
					setFullScreenInternal(
							mFullScreenPane, 0, 0, true, ResizeTiming.WithAnimation, false);
				} else {
					mFullScreenPane = -1;
				}
			}
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Plain onCreate uses spec 0 for setupDefault().
		onCreate(savedInstanceState, 0);
	}
	
	protected void onCreate(Bundle savedInstanceState, int spec) {
		super.onCreate(savedInstanceState);
		// The content FrameLayout is the container for all panes, so the app's own layout would
		// share it with them.
		mManager = getFragmentManager();
		mContainer = (FrameLayout)findViewById(android.R.id.content);
		mFmReflection = new FragmentManagerReflection(mManager);

		// clear OPTIONAL_FITS_SYSTEM_WINDOWS on the content view via reflection
		try {
			Field ofswField = View.class.getDeclaredField("OPTIONAL_FITS_SYSTEM_WINDOWS");
			ofswField.setAccessible(true);
			Method mtd = View.class.getDeclaredMethod("setFlags", int.class, int.class);
			mtd.setAccessible(true);
			mtd.invoke(mContainer, 0, ofswField.get(null));
		}catch (Throwable trs) {
			Log.d("MfLog", "setFlags(0, OPTIONAL_FITS_SYSTEM_WINDOWS) failed", trs);
		}

		// Spec defaults are applied before the mimic flag is read, so a subclass may rely on the
		// spec setup inside mimicActivityTransition().
		setupDefault(spec);
		mMimicActivityTransition = mimicActivityTransition();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MfLog.d(this+", onCreateOptionsMenu");
		// No items are added here. The flag makes onPrepareOptionsMenu ask each pane fragment to
		// fill the menu.
		mIsOnCreateOptionsMenu = true;
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// unregister OnWindowTransitionEndRunner
		mAnimator.cancelWindowTransition(this);
		mRunningAnimator = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// ignore key events during animation
		if (mRunningAnimator != null || mRunningTransition != null) {
			return true;
		}
		// Like dispatchKeyEvent: present listeners are told, and the event then goes to the
		// superclass.
		for (IMfFragment fgt : mKeyDownListeners) {
			if (isPresent((Fragment)fgt)) {
				fgt.onActivityKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// ignore key events during animation
		if (mRunningAnimator != null || mRunningTransition != null) {
			return true;
		}
		for (IMfFragment fgt : mKeyUpListeners) {
			if (isPresent((Fragment)fgt)) {
				fgt.onActivityKeyUp(keyCode, event);
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Offers the item to each present fragment in group order, then to its carousel tab
		// fragment. The first that returns true stops the search.
		for (int i=0; i<mCurrentRN; ++i) {
			Fragment f = getFragment(i + mCurrentHead);
			if (isPresent(f)) {
				if (f.onOptionsItemSelected(item)) {
					return true;
				}
				f = getCarouselTabFragment(f);
				if (isPresent(f) && f.onOptionsItemSelected(item)) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		mIsPostResume = true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MfLog.d(this+", onPrepareOptionsMenu");
		// Before start-up the menu is left untouched. Afterwards it is cleared and refilled by the
		// fragments only after onCreateOptionsMenu or while an invalidation is pending, and every
		// present fragment then prepares it.
		if (mIsStarted) {
			if (mIsOnCreateOptionsMenu || mWaitingForInvalidater) {
				menu.clear();
				MenuInflater inflater = getMenuInflater();
				for (int i=0; i<mCurrentRN; ++i) {
					Fragment f = getFragment(i + mCurrentHead);
					if (isPresent(f)) {
						f.onCreateOptionsMenu(menu, inflater);
						
						// CarouselWA
						f = getCarouselTabFragment(f);
						if (isPresent(f)) {
							f.onCreateOptionsMenu(menu, inflater);
						}
					}
				}
				// reset flag
				mIsOnCreateOptionsMenu = false;
			}
			
			for (int i=0; i<mCurrentRN; ++i) {
				Fragment f = getFragment(i + mCurrentHead);
				if (isPresent(f)) {
					f.onPrepareOptionsMenu(menu);
					
					// CarouselWA
					f = getCarouselTabFragment(f);
					if (isPresent(f)) {
						f.onPrepareOptionsMenu(menu);
					}
				}
			}
		}
		
		return true;
	}
	
	@Override
	protected void onResume() {
		// Before start-up, only the superclass resume runs. After it, the orientation state is
		// read from the current configuration.
		if (!mIsStarted) {
			MfLog.w("mf is not started");
			super.onResume();
			return;
		}
		
		setCurrentOrientationStatus(getResources().getConfiguration());
		setCurrentWHStatus();
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);
		// remove android:fragments to get rid of got restored static pane structure
		if (saveState.getParcelable(ACTIVITY_FRAGMENTS_TAG) != null) {
			MfLog.d("remove instance state : "+ACTIVITY_FRAGMENTS_TAG);
			saveState.remove(ACTIVITY_FRAGMENTS_TAG);
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		// Each present pane fragment is cast to IMfFragment here, so pane fragments must implement
		// it. Tab fragments are checked with instanceof first.
		for (int i=0; i<mCurrentRN; ++i) {
			Fragment f = getFragment(i + mCurrentHead);
			if (isPresent(f)) {
				if (((IMfFragment)f).onSearchRequested()) {
					return true;
				}
				// CarouselWA
				f = getCarouselTabFragment(f);
				if (f instanceof IMfFragment && isPresent(f) && ((IMfFragment)f).onSearchRequested()) {
					return true;
				}
			}
		}
		return super.onSearchRequested();
	}

	@Override
	public ActionMode onWindowStartingActionMode(Callback callback) {
		MfLog.v("AM onWindowStarting, "+mActionModeStarter);
		// let origin starter to set flag in ActionMode's Callback
		if (isPresent((Fragment)mActionModeStarter)) {
			return mActionModeStarter.onWindowStartingActionMode(callback);
		}
		return super.onWindowStartingActionMode(callback);
	}
	
	/**
	 * True hides off-screen fragments and false detaches them, as chosen in showPane().
	 */
	protected boolean onlyHideOffScreenFragment() {
		return true;
	}

	public void removeOnActivityDispatchKeyListener(IMfFragment fgt) {
		MfLog.d("removeOnActivityDispatchKeyListener, "+fgt);
		mDispatchKeyListeners.remove(fgt);
	}
	
	public void removeOnActivityKeyDownListener(IMfFragment fgt) {
		MfLog.d("removeOnActivityKeyDownListener, "+fgt);
		mKeyDownListeners.remove(fgt);
	}
	
	public void removeOnActivityKeyUpListener(IMfFragment fgt) {
		MfLog.d("removeOnActivityKeyUpListener, "+fgt);
		mKeyUpListeners.remove(fgt);
	}
	
	// to switch to other structure
	protected void resetAll() {
		
		if (mManager == null) {
			// no creation yet
			return;
		}
		
		// back-stack
		boolean execPendingActions = false;
		while (mManager.getBackStackEntryCount() != 0) {
			mManager.popBackStackImmediate();
			execPendingActions = true;
		}
		if (execPendingActions) {
			mManager.executePendingTransactions();
		}
		mUsingBSIndex = -1;

		// clear all
		FragmentTransaction ft = mManager.beginTransaction();
		for (int i=0; i<mPanes.size(); ++i) {
			Fragment f = getFragment(i);
			if (f != null) {
				ft.remove(f);
			}
		}
		commitFt(ft, true);
		mPanes.clear();
		mContainer.removeAllViews();
		mInitFgtNames = null;
		mInitFgtArgs = null;
		mLandRects = null;
		mPortRects = null;
		mLandPaneN = 0;
		mPortPaneN = 0;
		mL2PShowedPane = 0;
		mEntryPane = 0;
		mCurrentHead = 0;
		mIsPortrait = false;
		mCurrentRects = null;
		mCurrentRN = 0;
		mIsStarted = false;
		mIsAllInitFgtStarted = false;
		mIsIgnoringMenuUpdate = false;
		mFullScreenPane = -1;
		
		setupDefault(mUsingSpec);
	}

	public void resetFullScreen() {
		resetFullScreenInternal(0, 0, true, ResizeTiming.WithAnimation, false);
	}

	/**
	 * The no-argument and int overloads default to 300 ms duration and refresh 10 when animated.
	 * Their auto-start is always on.
	 */
	public Animator resetFullScreenAnimation(int duration, int refresh) {
		return resetFullScreenInternal(duration, refresh, true, ResizeTiming.WithAnimation, false);
	}

	public Animator resetFullScreenAnimation(ResizeParams arg) {
		return resetFullScreenInternal(arg.mDuration, arg.mRefresh, arg.mAutoStart,
				arg.mResizeTiming, arg.mUseViewCache);
	}
	
	public void resetFullScreenAnimation() {
		resetFullScreenInternal(300, 10, true, ResizeTiming.WithAnimation, false);
	}

	public void setEntryFragment(int pos) {
		illegalIfStarted();
		mEntryPane = pos;
	}
	
	public void setFullScreen(int pos) {
		setFullScreenInternal(pos, 0, 0, true, ResizeTiming.WithAnimation, false);
	}
	
	public Animator setFullScreenAnimation(int pos, int duration, int refresh) {
		return setFullScreenInternal(pos, duration, refresh, true, ResizeTiming.WithAnimation, false);
	}

	public Animator setFullScreenAnimation(int pos, ResizeParams arg) {
		return setFullScreenInternal(pos, arg.mDuration, arg.mRefresh, arg.mAutoStart,
				arg.mResizeTiming, arg.mUseViewCache);
	}

	public void setFullScreenAnimation(int pos) {
		setFullScreenInternal(pos, 300, 10, true, ResizeTiming.WithAnimation, false);
	}

	/**
	 * Takes effect on the next full-screen call. A pane that is already full screen keeps its
	 * padding.
	 */
	public void setFullScreenPadding(int left, int top, int right, int bottom) {
		mFullScreenPadding[0] = left;
		mFullScreenPadding[1] = top;
		mFullScreenPadding[2] = right;
		mFullScreenPadding[3] = bottom;
	}
	
	/**
	 * Lengths must match. Null names are skipped at start-up, and a null Bundle is passed as null
	 * arguments.
	 */
	protected void setInitialFragments(String[] names, Bundle[] args) {
		illegalIfStarted();
		if (names.length != args.length) {
			throw new IllegalArgumentException("names.leng!=args.leng");
		}
		mInitFgtNames = new String[names.length];
		mInitFgtArgs = new Bundle[args.length];
		
		for (int i=0; i<names.length; ++i) {
			if (names[i] != null) {
				mInitFgtNames[i] = new String(names[i]);
			}
			if (args[i] != null) {
				mInitFgtArgs[i] = new Bundle(args[i]);
			}
		}
	}
	
	/**
	 * Checked against the pane counts only after start-up, and startUpFragments() checks the value
	 * in force then.
	 */
	public void setLand2PortShowedPane(int n) {
		checkL2PSetting(mLandPaneN, mPortPaneN, n);
		mL2PShowedPane = n;
	}
	
	public void setMainLayoutWidthHeight(int landWidth, int landHeight, int portWidth, int portHeight) {
		// Fixes the main size, so later setPaneRects() calls keep these values.
		mIsMainWHSet = true;
		mLandWidth = landWidth;
		mLandHeight = landHeight;
		mPortWidth = portWidth;
		mPortHeight = portHeight;
		setCurrentWHStatus();
	}
	
	public void setPaneRects(PaneRect[] landRects, PaneRect[] portRects) {
		setPaneRectsInternal(landRects, portRects,
				0, 0, true, ResizeTiming.WithAnimation, false);
	}
	
	public Animator setPaneRectsAnimation(PaneRect[] landRects, PaneRect[] portRects) {
		return setPaneRectsInternal(landRects, portRects,
				300, 10, true, ResizeTiming.WithAnimation, false);
	}
	
	public Animator setPaneRectsAnimation(PaneRect[] landRects, PaneRect[] portRects, ResizeParams arg) {
		return setPaneRectsInternal(landRects, portRects,
				arg.mDuration, arg.mRefresh, arg.mAutoStart, arg.mResizeTiming, arg.mUseViewCache);
	}
	
	/**
	 * Creates the ActionBarExt once and caches it. It returns null while the activity has no
	 * action bar, and then retries on the next call.
	 */
	protected ActionBarExt setupActionBarExt() {
		if (mActionBarExt != null) {
			return mActionBarExt;
		}
		ActionBar ab = getActionBar();
		if (ab == null) {
			return null;
		}
		mActionBarExt = new ActionBarExt(this, ab);
		return mActionBarExt;
	}
	
	protected void setupDefault(int spec) {
		mUsingSpec = spec;
		MfSpec.setupDefault(spec, this);
	}
	
	// -- end of public interfaces --
	
	ActionMode startActionMode(IMfFragment starter, Callback callback) {
		// If a mode is showing, the new starter is queued and becomes current when the wrapped
		// mode is destroyed. The callback is always wrapped so the end can be detected.
		if (mActionModeStarter != null) {
			// showing actionMode now
			MfLog.v("AM start, old="+mActionModeStarter+", new="+starter);
			mNextActionModeStarter = starter;
		} else {
			MfLog.v("AM start, new="+starter);
			mActionModeStarter = starter;
		}
		return startActionMode(new ActionModeCallbackWrapper(callback));
	}
	
	public void startFragment(Context context, String fragmentName, Bundle args, int position) {
		startFragment(context, fragmentName, args, position, null, false);
	}
	
	public void startFragment(Context context, String fragmentName, Bundle args, int position, String reuseId) {
		startFragment(context, fragmentName, args, position, reuseId, false);
	}
	
	void startFragment(Context context, String fragmentName, Bundle args, int pos, String reuseId, boolean stackUp) {
		
		// Valid positions run from 0 to mCurrentRN inclusive. The top value starts the one-pane
		// shift, and any other value is ignored.
		if (pos > mCurrentRN || pos < 0) {
			return;
		}
		int posAbs = pos + mCurrentHead;
		int count = mPanes.size();
		// posAbs may equal the pane count only for the shift, which creates the missing pane.
		if (posAbs > count) { // (posAbs == count && posAbs == mCurrentRN) is allowed
			throw new RuntimeException("shouldn't happen");
		}
		
		boolean bringPaneFromBm = pos == mCurrentRN;
		// In mimic mode, a single-pane group runs stack-ups and shifts inside a window enter
		// transition. Other starts run at once.
		if (useActivityTransition() && mCurrentRN == 1 && (stackUp || bringPaneFromBm)) {
			MfLog.d("use window transition in startFragment");
			mRunningTransition = new ExecStartFragmentRunner(
					context, fragmentName, args, pos, reuseId, stackUp);
			mAnimator.doWindowEnterTransition(this, mRunningTransition, mOnWindowTransitionEndRunner);
		} else {
			execStartFragment(context, fragmentName, args, pos, reuseId, stackUp);
		}
	}
	
	public void startFragment(String fragmentName, Bundle args, int position) {
		startFragment(null, fragmentName, args, position, null, false);
	}
	
	public void startFragment(String fragmentName, Bundle args, int position, String reuseId) {
		startFragment(null, fragmentName, args, position, reuseId, false);
	}
	
	public void startFragmentAndStackUp(Context context, String fragmentName, Bundle args, int pos) {
		startFragment(context, fragmentName, args, pos, null, true);
	}
	
	public void startFragmentAndStackUp(String fragmentName, Bundle args, int pos) {
		startFragment(null, fragmentName, args, pos, null, true);
	}
	
	protected void startUpFragments() {
		illegalIfStarted();
		
		// The flag is set first, so checkL2PSetting() below performs its check.
		mIsStarted = true;
		
		checkL2PSetting(mLandPaneN, mPortPaneN, mL2PShowedPane);
		if (mLandPaneN < mPortPaneN) {
			throw new RuntimeException("current we don't support design that putting"
					+" more panes in portrait than landscape");
		}
		// The entry head must leave room for a portrait group inside the landscape panes. For
		// example, entry 2 with port 1 needs at least 3 landscape panes.
		if (mEntryPane + mPortPaneN > mLandPaneN) {
			throw new RuntimeException("entryPane+portPaneN > landPaneN");
		}
		
		setCurrentOrientationStatus(getResources().getConfiguration());
		setCurrentWHStatus();
		
		// The entry pane applies only in portrait. Landscape always starts at head 0.
		if (mEntryPane != 0 && mIsPortrait) {
			mCurrentHead = mEntryPane;
		}
		PaneRect[] groupFront = mCurrentRects;

		// create panes
		for (int i=0; i<mCurrentHead; ++i) { // create all backup fragments = mCurrentHead
			// Backup panes before the head are placed in the container but stay hidden.
			addNewPane(null);
			// No transaction yet, so only the pane view is hidden. It holds no fragment at this
			// point.
			showPane(i, false, null);
		}
		// The group's panes take their rects at once, so initial fragments land in laid-out panes.
		for (int i=0; i<mCurrentRN; ++i) { // create front fragments
			addNewPane(groupFront[i]);
		}
		
		// start fragments
		startUnstartedFragments();
	}
	
	/**
	 * Lets a fragment reach the default action mode creation without passing through
	 * onWindowStartingActionMode() again.
	 */
	ActionMode superOnWindowStartingActionMode(Callback callback) {
		return super.onWindowStartingActionMode(callback);
	}
	
	// -- inner classes --

	private class ActionModeCallbackWrapper implements Callback {
		
		/**
		 * Every call is forwarded to the wrapped callback. Only destruction also sets a flag.
		 */
		private Callback mWrapped;
		
		public ActionModeCallbackWrapper(Callback callback) {
			mWrapped = callback;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return mWrapped.onActionItemClicked(mode, item);
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return mWrapped.onCreateActionMode(mode, menu);
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mWrapped.onDestroyActionMode(mode);
			// The flag is set after the app callback, so onActionModeFinished() treats this mode
			// as one it started.
			mIsDestroyMyActionMode = true;
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return mWrapped.onPrepareActionMode(mode, menu);
		}
	}
	
	private class AnimationListener implements Animator.AnimatorListener {
		
		// view cache references
		private ViewCacheHdr[] mFvHdrs = null;
		/**
		 * This field is never assigned in the listener.
		 */
		private ViewCacheHdr mFvHdr = null;
		
		// after animation
		private PaneRect[] mAfterAnimationRects = null;
		
		/**
		 * Reset on each start and set by a cancel, so onAnimationEnd knows whether to apply the
		 * final rects.
		 */
		boolean mCancelled = false;
		
		@Override
		public void onAnimationCancel(Animator animation) {
			MfLog.d("onAnimationCancel()");
			mCancelled = true;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			MfLog.d("onAnimationEnd()");
			// clear our flags
			if (mFvHdrs != null) {
				for (ViewCacheHdr h : mFvHdrs) {
					if (h != null) {
						h.restore();
					}
				}
			}
			
			// reset layouts
			if (mCancelled == false && mAfterAnimationRects != null) {
				changeCurrentPaneLayouts(mAfterAnimationRects);
			}
			mRunningAnimator = null;
			afterAnimation();
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
			MfLog.d("onAnimationRepeat()");
		}

		@Override
		public void onAnimationStart(Animator animation) {
			MfLog.d("onAnimationStart()");
			// flag for onCancelAnimation, onEndAnimation
			mCancelled = false;
			
			beforeAnimation();
			
			if (mFvHdrs != null) {
				for (ViewCacheHdr h : mFvHdrs) {
					if (h != null) {
						h.apply();
					}
				}
			}
		}
		
		void setAfterAnimationRects(PaneRect[] rects) {
			mAfterAnimationRects = rects;
		}
		
		/**
		 * One cache handle per entry, including the null slots left for empty panes.
		 */
		void setViewsToCache(View[] vList) {
			// caching views
			mFvHdrs = new ViewCacheHdr[vList.length];
			for (int i=0; i<vList.length; ++i) {
				mFvHdrs[i] = new ViewCacheHdr(vList[i]);
			}
		}
	}
	
	private class AnimatorRunner implements Runnable {
		
		private Animator mAnim;
		
		/**
		 * Starts the animator from a posted message, after the call that built it has returned.
		 */
		public AnimatorRunner(Animator anim) {
			mAnim = anim;
		}
		
		@Override
		public void run() {
			mAnim.start();
		}
	}
	
	/**
	 * Runs the pane shift once a window exit transition reaches this runner.
	 */
	private class ExecBackToPreviousPaneRunner implements Runnable {
		@Override
		public void run() {
			execBackToPreviousPane();
		}
	}
	
	private class ExecPopFragmentBackStackRunner implements Runnable {
		@Override
		public void run() {
			execPopFragmentBackStack();
		}
	}
	
	/**
	 * Holds the arguments of a deferred startFragment() until the window enter transition calls
	 * run().
	 */
	private class ExecStartFragmentRunner implements Runnable {
		
		private Context mContext;
		private String mFragmentName;
		private Bundle mArgs;
		private int mPosition;
		private String mReuseId;
		private boolean mStackUp;
		
		public ExecStartFragmentRunner(Context context, String fragmentName, Bundle args,
				int position, String reuseId, boolean stackUp) {
			mContext = context;
			mFragmentName = fragmentName;
			mArgs = args;
			mPosition = position;
			mReuseId = reuseId;
			mStackUp = stackUp;
		}

		@Override
		public void run() {
			execStartFragment(mContext, mFragmentName, mArgs, mPosition, mReuseId, mStackUp);
		}
	}
}
