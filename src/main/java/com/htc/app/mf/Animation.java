/*
 * Animates activity window transitions by taking a snapshot of the activity window's decor view
 * and showing it in a separate window that takes neither focus nor touches. On enter, the snapshot
 * window goes underneath. Once it attaches, the real activity window is removed and added again on
 * top with a new window animation, and when that animation ends the oldest snapshot window is
 * removed. On exit, the snapshot window goes on top and removes itself right after it attaches. A
 * wrapping Window.Callback passes calls on to the activity and fires the hooks, and every
 * follow-up step is posted to one Handler; static helpers build view animators and their
 * parameters.
 */
package com.htc.app.mf;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.internal.policy.PhoneWindow;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class Animation {
	
	// --- cache window relative ---
	private static View newCacheView(View viewActSrc, int iCutY) {
		// Returns null only when the view has no context; otherwise it returns an ImageView, which
		// stays empty when the drawing cache could not be built (the failure and the maximum cache
		// size are logged below).
		final Context context = viewActSrc.getContext();
		if(context == null) {
			return null; 
		}
		long startTime = System.currentTimeMillis();
		final ImageView image = new ImageView(context);
		boolean currentCacheEnabled = viewActSrc.isDrawingCacheEnabled();
		// toggle off and on to force a fresh drawing cache
		viewActSrc.setDrawingCacheEnabled(false);
		viewActSrc.setDrawingCacheEnabled(true);
		viewActSrc.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		final Bitmap cache = viewActSrc.getDrawingCache();
		if (cache != null) {
			// Crops away the top iCutY rows: a 1080x1920 cache with iCutY 75 gives a 1080x1845
			// bitmap starting at row 75. iCutY has to stay below the cache height, or createBitmap
			// throws.
			final Bitmap bitmap = Bitmap.createBitmap(cache, 0, iCutY, cache.getWidth(), cache.getHeight()-iCutY);
			image.setImageBitmap(bitmap);
		}
		else {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int maxCache = ViewConfiguration.get(context).getScaledMaximumDrawingCacheSize();
			MfLog.e("drawing cache is null, maxCacheSize=" + maxCache + ", device.w" + dm.widthPixels + ", device.h" + dm.heightPixels);
		}
		// Puts back the caller's own cache setting, so the view's caching state is the same after
		// the snapshot as before.
		viewActSrc.setDrawingCacheEnabled(currentCacheEnabled);
		MfLog.v("cache view, time=" + (System.currentTimeMillis() - startTime));
		
		return image;
	}
	
	/**
	 * Builds, but does not add, a titleless window that shows the snapshot of actWin; the caller
	 * adds it through the WindowManager. The flags let input go past it to the windows beneath.
	 */
	private static Window newCacheWindow(Activity act, Window actWin) {
		Window wCache = new PhoneWindow(act);
		wCache.requestFeature(Window.FEATURE_NO_TITLE);
		wCache.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);		

		// build a view as same as the original activity window(actWin), or its com.android::content pane, has.
		int iContentPaneId; 
		if(actWin.hasFeature(Window.FEATURE_ACTION_BAR)) {
			// content pane id used when the window has an action bar
			iContentPaneId = 16909172;
		}
		else {
			iContentPaneId = com.android.internal.R.id.content;
		}
		
		// Stays 0 when no content pane is found, so the snapshot then keeps the whole decor view
		// uncropped.
		int iActContentY = 0;
		final View actContent = act.findViewById(iContentPaneId);
				
		if(actContent!=null) {
			int locActContent[] = new int[2];	// 0=x-axis, 1=y-axis
			actContent.getLocationInWindow(locActContent);
			// The content pane's y offset inside the window becomes the crop, so the snapshot
			// starts at the top of the content pane.
			iActContentY = locActContent[1];
		} 

		{
			wCache.setContentView(newCacheView(actWin.getDecorView(), iActContentY));
		}
		return wCache;
	}
		
	
	/**
	 * Exit-path hook for when the snapshot window attaches. It posts the caller's attached
	 * runnable and then posts removal of the snapshot window, so both run later on the handler's
	 * thread, in that order.
	 */
	private class Ext_CacheWin_OnAttached_Runner implements Runnable {
		private Window mCacheW = null;
		private Window mActivityW = null;
		private Runnable mWhenCacheWinAttached = null;
		
		public Ext_CacheWin_OnAttached_Runner(Window cacheWin, Window actWin, Runnable whenCacheWinAttached) {
			mCacheW = cacheWin;
			mActivityW = actWin;
			mWhenCacheWinAttached = whenCacheWinAttached;
		}
		
		public void run() {
			MfLog.d("Cache window " + mCacheW + " attached!!");
			mHandler.post(new Runnable() {				
				public void run() {
					if (mWhenCacheWinAttached!=null)
						mWhenCacheWinAttached.run();
				}
			});
			
			// remove the cache window once it has been attached
			mHandler.post(new Runnable() {				
				public void run() {
					// Uses the activity window's WindowManager, the same one
					// doWindowExitTransition added the snapshot window through.
					WindowManager wm = mActivityW.getWindowManager();
					wm.removeView(mCacheW.getDecorView());
				}
			});
		}
	}
	
	/**
	 * Exit-path hook called from the snapshot window's onAnimationEnd; it only forwards to the
	 * caller's runnable and allows it to be null.
	 */
	private class Ext_CacheWin_OnAnimEnd_Runner implements Runnable {
		private Runnable mWhenCacheWinAnimEnd;
		
		public Ext_CacheWin_OnAnimEnd_Runner(Runnable whenCacheWinAnimEnd) {
			mWhenCacheWinAnimEnd = whenCacheWinAnimEnd;
		}
		
		public void run() {
			if (mWhenCacheWinAnimEnd!=null)
				mWhenCacheWinAnimEnd.run();
		}
	}
	

	/**
	 * Snapshot windows added behind activity windows on enter, oldest first. Every access
	 * synchronizes on the list itself, and removal is first-in, first-out.
	 */
	private ArrayList<Window> mCacheWindows;
	
	/**
	 * Takes the decor view off and adds it again with the same params. The animation is set before
	 * addView so that the new add uses animId. TYPE_APPLICATION places the window above the
	 * TYPE_BASE_APPLICATION snapshot window.
	 */
	private void reAddWindowInForeground(WindowManager wm, Window activityW, int animId) {
		View decorView = activityW.getDecorView();
		WindowManager.LayoutParams params = activityW.getAttributes();
		wm.removeView(decorView);
		// Now change the window to be on top, and with a different animation.
		activityW.setWindowAnimations(animId);
		activityW.setType(android.view.WindowManager.LayoutParams.TYPE_APPLICATION);
		wm.addView(decorView, params);
	}
	
	/**
	 * Enter-path hook for when the re-added activity window attaches; it forwards to the caller's
	 * runnable.
	 */
	private class Ent_ActWin_OnAttached_Runner implements Runnable {
		private Window mActivityW = null;
		private Runnable mWhenActWinAttached = null;
		
		public Ent_ActWin_OnAttached_Runner(Window activityW, Runnable whenActWinAttached) {
			mActivityW = activityW;
			mWhenActWinAttached = whenActWinAttached;
		}
		
		public void run() {
			MfLog.d("Activity window " + mActivityW + " attached!!");
			if(mWhenActWinAttached != null) {
				mWhenActWinAttached.run();
			}
		}
	}

	/**
	 * Enter-path hook for when the snapshot window attaches. It posts the re-adding of the
	 * activity window instead of doing it inside onAttachedToWindow.
	 */
	private class Ent_CacheWin_OnAttached_Runner implements Runnable {
		private Window mActivityW = null;
		private Runnable mWhenActWinAttached = null;
		private Runnable mWhenActWinAnimEnd = null;
		
		public Ent_CacheWin_OnAttached_Runner(Window activityW, Runnable whenActWinAttached, Runnable whenActWinAnimEnd) {
			mActivityW = activityW;
			mWhenActWinAttached = whenActWinAttached;
			mWhenActWinAnimEnd = whenActWinAnimEnd;
		}
		
		public void run() {
			MfLog.d("Cache window attached");
			mHandler.post(new Ent_ReAttachActWin_Runner(mActivityW, mWhenActWinAttached, mWhenActWinAnimEnd));
		}
	}

	/**
	 * Enter-path hook for the end of the activity window's animation. It removes the oldest
	 * snapshot window before running the caller's runnable, so the snapshot is already gone when
	 * that runnable runs.
	 */
	private class Ent_ActWin_OnAnimEnd_Runner implements Runnable {
		private Runnable mWhenActWinAnimEnd = null;
		private WindowManager mWm = null;
		
		public Ent_ActWin_OnAnimEnd_Runner(WindowManager wm, Runnable whenActWinAnimEnd) {
			mWm = wm;
			mWhenActWinAnimEnd = whenActWinAnimEnd;
		}

		public void run() {
			removeOneCacheWindow(mWm);
			if(mWhenActWinAnimEnd != null) {
				mWhenActWinAnimEnd.run();
			}
		}
	}

	private class Ent_ReAttachActWin_Runner implements Runnable {
		private Window mW = null;
		private Runnable mWhenActWinAttached = null;
		private Runnable mWhenActWinAnimEnd = null;
		
		public Ent_ReAttachActWin_Runner(Window activityW, Runnable whenActWinAttached, Runnable whenActWinAnimEnd) {
			mW = activityW;
			mWhenActWinAttached = whenActWinAttached;
			mWhenActWinAnimEnd = whenActWinAnimEnd;
		}
		
		public void run() {
			WindowManager wm = mW.getWindowManager();
			Window.Callback cb = mW.getCallback(); 
			// Peels off WindowCallback layers left by earlier transitions, so the new wrapper
			// wraps the Activity directly and wrappers never nest.
			while (cb instanceof WindowCallback) {
				cb = ((WindowCallback)cb).getWrapped();
			}
			// Only a callback that resolves to an Activity gets wrapped. Otherwise the window is
			// left as it is, and the snapshot window stays in mCacheWindows.
			if (cb instanceof Activity) {
				WindowCallback newWinCb = new WindowCallback(cb);
				newWinCb.setOnAttachedRunner(new Ent_ActWin_OnAttached_Runner(mW, mWhenActWinAttached));
				newWinCb.setOnAnimationEndRunner(new Ent_ActWin_OnAnimEnd_Runner(wm, mWhenActWinAnimEnd));
				
				// The callback has to be installed before the window is added again, so that the
				// re-added window's attach and animation end reach the new hooks.
				mW.setCallback(newWinCb);
				reAddWindowInForeground(wm, mW, 33751464);
			}
			else {
				MfLog.w("callback of " + mW + " is " + cb + "! abort.");
			}
		}
	}

	private void addWindowToForeground(WindowManager wm, Window wCache, int animId) {
		// Now change the window to be on top, and with a different animation.
		wCache.setType(android.view.WindowManager.LayoutParams.TYPE_APPLICATION);
		wCache.setWindowAnimations(animId);

		wm.addView(wCache.getDecorView(), wCache.getAttributes());
	}
	
	private void addWindowToBackground(WindowManager wm, Window wCache, int animId) {
		// base application type keeps the cache window below the activity window
		wCache.setType(android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
		wCache.setWindowAnimations(animId);

		// Listing the window and adding it under one lock means the removal methods never find a
		// listed window that has not been added yet.
		synchronized(mCacheWindows) {
			mCacheWindows.add(wCache);
			wm.addView(wCache.getDecorView(), wCache.getAttributes());
		}
	}  

	
	// -------------------
	private Handler mHandler = new Handler();
	
	public Animation() {
		mCacheWindows = new ArrayList<Window>();
	}
	
	/**
	 * Enter flow: a snapshot of the new activity is added behind it. Its attach posts
	 * Ent_ReAttachActWin_Runner, which re-adds the activity window on top. That window's attach
	 * runs whenActWinAttached, and its animation end removes the snapshot and then runs
	 * whenActWinAnimEnd.
	 */
	void doWindowEnterTransition(Activity newAct, Runnable whenActWinAttached, Runnable whenActWinAnimEnd) {
		WindowManager wm = newAct.getWindowManager();
		Window activityW = newAct.getWindow();
		
		Window wCache = newCacheWindow(newAct, activityW);
		
		Ent_CacheWin_OnAttached_Runner eo = new Ent_CacheWin_OnAttached_Runner(activityW, whenActWinAttached, whenActWinAnimEnd);
		// With nothing wrapped, every passed-on call for the snapshot window does nothing and
		// returns false or null; only the hooks act.
		WindowCallback newWinCb = new WindowCallback(null);			// we don't have original one.
		newWinCb.setOnAttachedRunner(eo);
		wCache.setCallback(newWinCb);
		
		addWindowToBackground(wm, wCache, 33751465);
	}
	
	/**
	 * Exit flow: a snapshot of the current activity is shown on top. Its attach posts
	 * whenActWinAttached and then the snapshot's removal, and its onAnimationEnd runs
	 * whenActWinAnimEnd.
	 */
	void doWindowExitTransition(Activity curAct, Runnable whenActWinAttached, Runnable whenActWinAnimEnd) {		
		WindowManager wm = curAct.getWindowManager();
		Window activityW = curAct.getWindow();
		Window wCache = newCacheWindow(curAct, activityW);		
		
		// the cache window is removed once it has been attached.
		Ext_CacheWin_OnAttached_Runner eo = new Ext_CacheWin_OnAttached_Runner(wCache, activityW, whenActWinAttached);
		WindowCallback newWinCb = new WindowCallback(null);
		newWinCb.setOnAttachedRunner(new Ext_CacheWin_OnAttached_Runner(wCache, activityW, whenActWinAttached));
		newWinCb.setOnAnimationEndRunner(new Ext_CacheWin_OnAnimEnd_Runner(whenActWinAnimEnd));
		wCache.setCallback(newWinCb);
		
		addWindowToForeground(wm, wCache, 33751463);
	}

	/**
	 * Does nothing on an empty list; otherwise it removes the oldest snapshot window. With two
	 * enters pending, the first animation end removes the first snapshot.
	 */
	private void removeOneCacheWindow(WindowManager wm) {
		synchronized(mCacheWindows) {
			if (mCacheWindows.size() == 0) {
				return;
			}
			
			Window w = mCacheWindows.remove(0);
			View decorView = w.getDecorView();
			
			if (decorView != null) {
				wm.removeView(decorView);
			}
		}
	}

	void cancelWindowTransition(Activity act) {
		removeCacheWindows(act);
	}
	
	/**
	 * Empties the list completely. A window whose decor view is null is dropped from the list
	 * without calling the window manager. Exit snapshots are never listed, so they are not touched
	 * here.
	 */
	void removeCacheWindows(Activity act) {
		WindowManager wm = act.getWindowManager();
		
		synchronized(mCacheWindows) {
			while (mCacheWindows.size() != 0) {
				Window w = mCacheWindows.remove(0);
				View decorView = w.getDecorView();
				
				if (decorView != null) {
					wm.removeView(decorView);
				}
			}			
		}
	}

	/**
	 * Animates an int property by name, so the target needs a matching int setter. For example,
	 * "x" calls LayoutWrapper.setX. Because only an end value is given, the start value is read
	 * through the getter.
	 */
	static Animator createObjAnim(Object target, String propName, int value) {
		ObjectAnimator anim = ObjectAnimator.ofInt(target, propName, value);
		MfLog.v("anim " + target + ", " + propName + "->" + value);
		return anim;
	}
	
	/**
	 * Gives a FrameLayout child's size and margins int getters and setters for property animators,
	 * and each setter requests a layout pass. The view has to already have
	 * FrameLayout.LayoutParams, or the constructor's cast throws.
	 */
	static class LayoutWrapper {
		View mView;
		FrameLayout.LayoutParams mLps;

		public LayoutWrapper(View view) {
			mView = view;
			mLps = (FrameLayout.LayoutParams) view.getLayoutParams();
		}
		
		public int getHeight() {
			return mLps.height;
		}
		public int getWidth() {
			return mLps.width;
		}
		
		public int getX() {
			return mLps.leftMargin;
		}
		public int getY() {
			return mLps.topMargin;
		}
		
		public void setHeight(int height) {
			mLps.height = height;
			mView.requestLayout();
		}
		public void setWidth(int width) {
			mLps.width = width;
			mView.requestLayout();
		}
		public void setX(int x) {
			mLps.leftMargin = x;
			mView.requestLayout();
		}
		public void setY(int y) {
			mLps.topMargin = y;
			mView.requestLayout();
		}
	}
	
	/**
	 * The frame delay is static on ObjectAnimator, so it changes every animator in the process,
	 * not just anim. A factor of 3.0 eases out as 1-(1-t)^6; at t=0.5 the output is about 0.984.
	 */
	static void setTiming(Animator anim, long frameDelay, long duration) {
		ObjectAnimator.setFrameDelay(frameDelay);
		anim.setDuration(duration);		
		anim.setInterpolator(new DecelerateInterpolator(3.0f));
	}

	/**
	 * Child animators start together; the set is returned without being started.
	 */
	static Animator createAnimSet(ArrayList<Animator> anims) {
		AnimatorSet result = new AnimatorSet();
		
		result.playTogether(anims);		
		return result;
	}

	/**
	 * Swaps a view for its snapshot ImageView in the same parent, for the length of an animation;
	 * apply() must come before restore().
	 */
	static class ViewCacheHdr {
		View mSource;
		View mCache;
		ViewGroup mPane;

		ViewCacheHdr(View viewSource) {
			mSource = viewSource;
		}
		void apply() {
			if(mSource == null) {
				return;
			}
			mCache = newCacheView(mSource, 0);
			mPane = (ViewGroup) mSource.getParent();
			if(mPane != null) {
				// The snapshot is added as the last child with default layout params, before the
				// source is taken out. restore likewise adds the source back as the last child.
				mPane.addView(mCache);
				mPane.removeView(mSource);
				MfLog.d("use view cache");
			}
		}
		
		void restore() {
			// Does nothing unless apply() found a parent.
			if(mSource == null || mPane == null) {
				return;
			}
			mPane.removeView(mCache);
			mPane.addView(mSource);
			MfLog.d("restore real view");
		}
		
	}
	
	/**
	 * Default timing of a 20 ms refresh and a 300 ms duration. Note that the two-argument
	 * constructor takes the duration first, then the refresh; setters return this for chaining.
	 */
	public static class Params {
		int mRefresh = 20;	// 20ms
		int mDuration = 300;	// 0.3s
		
		public Params() {}
		public Params(int animDuration, int animRefresh) {
			mDuration = animDuration;
			mRefresh = animRefresh;
		}
		public Params setRefresh(int refresh) {
			mRefresh = refresh;
			return this;
		}
		
		public Params setDuration(int duration) {
			mDuration = duration;
			return this;
		}
	}

	/**
	 * Defaults are auto start on, resizing during the animation, and no view cache. The overrides
	 * return ResizeParams so that a chain keeps the subclass type.
	 */
	public static class ResizeParams extends Params {
		public static enum ResizeTiming {
			BeforeAnimation,
			WithAnimation,
			AfterAnimation,
		}
		boolean mAutoStart = true;
		ResizeTiming mResizeTiming = ResizeTiming.WithAnimation;
		boolean mUseViewCache = false;
		
		public ResizeParams setAutoStart(boolean auto) {
			mAutoStart = auto;
			return this;
		}
		public ResizeParams setResizeTiming(ResizeTiming timing) {
			mResizeTiming = timing;
			return this;
		}
		public ResizeParams setUseViewCache(boolean use) {
			mUseViewCache = use;
			return this;
		}
		@Override
		public ResizeParams setRefresh(int refresh) {
			super.setRefresh(refresh);
			return this;
		}
		
		@Override
		public ResizeParams setDuration(int duration) {
			super.setDuration(duration);
			return this;
		}

	}
	
	/**
	 * Fade in and out is off by default.
	 */
	public static class StartFragmentParams extends Params {
		boolean mDoFadeInOut = false;
		public StartFragmentParams setDoFadeInOut(boolean b) {
			mDoFadeInOut = b;
			return this;
		}
	}

	/**
	 * Passes every Window.Callback call on to mWrapped, returning false or null when there is
	 * none. It adds two hooks, one for attach and one for the end of the window animation.
	 */
	private class WindowCallback implements Window.Callback {
		private Runnable mOnAttachedRunner;

		private Runnable mOnAnimationEndRunner;

		private Window.Callback mWrapped;
	    private Object mLock = new Object();

		public WindowCallback(Window.Callback wrapped) {
			mWrapped = wrapped;
		}

		public boolean dispatchGenericMotionEvent(MotionEvent event) {
			if (mWrapped != null) {
				return mWrapped.dispatchGenericMotionEvent(event);
			}			
			return false;
		}

		public boolean dispatchKeyShortcutEvent(KeyEvent event) {
			if (mWrapped != null) {
				return mWrapped.dispatchKeyShortcutEvent(event);
			}			
			return false;
		}

		public boolean dispatchPopulateAccessibilityEvent(
				AccessibilityEvent event) {
			if (mWrapped != null) {
				return mWrapped.dispatchPopulateAccessibilityEvent(event);
			}			
			return false;
		}

		public boolean dispatchTrackballEvent(MotionEvent event) {
			if (mWrapped != null) {
				return mWrapped.dispatchTrackballEvent(event);
			}			
			return false;
		}

		public void onActionModeFinished(ActionMode mode) {
			if (mWrapped != null) {
				mWrapped.onActionModeFinished(mode);
			}
		}

		public void onActionModeStarted(ActionMode mode) {
			if (mWrapped != null) {
				mWrapped.onActionModeStarted(mode);
			}
		}

		/**
		 * The hook runs before the wrapped activity's own onAttachedToWindow.
		 */
		public void onAttachedToWindow() {
			MfLog.d("window attached!!");
			if (mOnAttachedRunner!=null)
				mOnAttachedRunner.run();
			
			if (mWrapped != null) {
				mWrapped.onAttachedToWindow();							
			}
			
		}

		/**
		 * Only the hook runs here; nothing is forwarded to the wrapped callback.
		 */
		public void onAnimationEnd() {
			MfLog.d("on window animation end!!");
			if (mOnAnimationEndRunner!=null) {
				mOnAnimationEndRunner.run();
			}
		}

		public void onContentChanged() {
			if (mWrapped != null) {
				mWrapped.onContentChanged();
			}			
		}

		public boolean onCreatePanelMenu(int featureId, Menu menu) {
			if (mWrapped != null) {
				return mWrapped.onCreatePanelMenu(featureId, menu);
			}			
			return false;
		}

		public View onCreatePanelView(int featureId) {
			if (mWrapped != null) {
				return mWrapped.onCreatePanelView(featureId);
			}			
			return null;
		}

		public void onDetachedFromWindow() {
			if (mWrapped != null) {
				mWrapped.onDetachedFromWindow();
			}			
		}

		public boolean onMenuItemSelected(int featureId, MenuItem item) {
			if (mWrapped != null) {
				return mWrapped.onMenuItemSelected(featureId, item);
			}			
			return false;
		}

		public boolean onMenuOpened(int featureId, Menu menu) {
			if (mWrapped != null) {
				return mWrapped.onMenuOpened(featureId, menu);
			}			
			return false;
		}

		public void onPanelClosed(int featureId, Menu menu) {
			if (mWrapped != null) {
				mWrapped.onPanelClosed(featureId, menu);
			}
		}

		public boolean onPreparePanel(int featureId, View view, Menu menu) {
			if (mWrapped != null) {
				return mWrapped.onPreparePanel(featureId, view, menu);
			}			
			return false;
		}

		public boolean onSearchRequested() {
			if (mWrapped != null) {
				return mWrapped.onSearchRequested();
			}			
			return false;
		}

		public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
			if (mWrapped != null) {
				mWrapped.onWindowAttributesChanged(attrs);
			}
		}

		public void onWindowFocusChanged(boolean hasFocus) {
			if (mWrapped != null) {
				mWrapped.onWindowFocusChanged(hasFocus);
			}
		}

		public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
			if (mWrapped != null) {
				return mWrapped.onWindowStartingActionMode(callback);
			}			
			return null;
		}

		public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
			if (mWrapped != null) {
				return mWrapped.onWindowStartingActionMode(callback, type);
			}
			return null;
		}

		public boolean onSearchRequested(SearchEvent searchEvent) {
			if (mWrapped != null) {
				return mWrapped.onSearchRequested(searchEvent);
			}
			return false;
		}

		public boolean dispatchKeyEvent(KeyEvent event) {
			if (mWrapped != null) {
				return mWrapped.dispatchKeyEvent(event);
			}			
			return false;
		}

		public boolean dispatchTouchEvent(MotionEvent event) {
			if (mWrapped != null) {
				return mWrapped.dispatchTouchEvent(event);
			}			
			return false;
		}

		public void setOnAttachedRunner(Runnable run) {
			mOnAttachedRunner = run;
		}

		public void setOnAnimationEndRunner(Runnable run) {
			mOnAnimationEndRunner = run;
		}
		
		/**
		 * Ent_ReAttachActWin_Runner uses this to peel off earlier wrappers.
		 */
		public Window.Callback getWrapped() {
			return mWrapped;
		}

	}
}
