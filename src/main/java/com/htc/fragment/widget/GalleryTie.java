/*
 * Extends the platform Gallery and reaches its private state by reflection: the fling runnable,
 * the scroller inside it, selection-change suppression, layout blocking and private scroll
 * helpers. The constructors cache the fling runnable first and then read the scroller from it.
 * Other field and method handles are looked up lazily on first use and cached. Each reflective
 * failure is logged through CarouselUtil.Log.e and becomes null, false or a skipped call rather
 * than an exception. Long presses open a context menu through the parent, and the menu info is
 * recorded here for getContextMenuInfo.
 */
package com.htc.fragment.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Gallery;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class GalleryTie extends Gallery {

	private Field mBlockLayoutRequests;
	private Method mScrollToChild;
	private Method mStartUsingDistance;
	private Method mTrackMotionScroll;
	private Field mSuppressSelectionChanged;
	private Runnable mFlingRunnable;
	protected Scroller mScroller;
	/**
	 * Set by showContextMenuForChild before the parent is asked to show a menu, so
	 * getContextMenuInfo can return it while the menu is built. It keeps the last value even if
	 * the parent declines.
	 */
	private android.widget.AdapterView.AdapterContextMenuInfo mContextMenuInfo;

	@Override
	protected ContextMenuInfo getContextMenuInfo() {
		return mContextMenuInfo;
	}

	public GalleryTie(Context context) {
		super(context);
		// Order matters: getScroller reads mScroller out of mFlingRunnable, so the runnable must
		// be cached first. If either lookup fails, the field stays null.
		mFlingRunnable = getFlingRunnable();
		mScroller = getScroller();
	}

	public GalleryTie(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mFlingRunnable = getFlingRunnable();
		mScroller = getScroller();
	}

	public GalleryTie(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFlingRunnable = getFlingRunnable();
		mScroller = getScroller();
	}

	/**
	 * Resolves a class by name, returning null for a null name, or for an unknown class after
	 * logging the error.
	 */
	private Class<?> getClass(String name) {
		if (name == null)
			return null;
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			CarouselUtil.Log.e(e.toString());
			return null;
		}
	}

	private Runnable getFlingRunnable() {
		// Gallery's private fling runnable, or null if the field lookup or the read fails.
		Field field = getPrivateField(Gallery.class, "mFlingRunnable");
		if (field != null)
			try {
				return (Runnable) field.get(this);
			} catch (IllegalArgumentException e) {
				CarouselUtil.Log.e(e.toString());
			} catch (IllegalAccessException e) {
				CarouselUtil.Log.e(e.toString());
			}
		return null;
	}

	/**
	 * Finds a field declared directly on targetClass, not an inherited one, and makes it
	 * accessible. Null inputs or a missing field give null.
	 */
	private Field getPrivateField(Class<?> targetClass, String fileName) {
		if (targetClass == null || fileName == null)
			return null;
		try {
			Field localField = targetClass.getDeclaredField(fileName);
			localField.setAccessible(true);
			return localField;
		} catch (NoSuchFieldException e) {
			com.htc.fragment.widget.CarouselUtil.Log.e(e.toString());
		}
		return null;
	}

	/**
	 * Works like getPrivateField but for methods: only targetClass's own declarations are
	 * searched, and the result is made accessible.
	 */
	private Method getPrivateMethod(Class<?> targetClass, String methodName, Class<?>... paramTypes) {
		if (targetClass == null || methodName == null)
			return null;
		try {
			Method localMethod = targetClass.getDeclaredMethod(methodName, paramTypes);
			localMethod.setAccessible(true);
			return localMethod;
		} catch (NoSuchMethodException e) {
			CarouselUtil.Log.e(e.toString());
		}
		return null;
	}

	/**
	 * Looks up the method the same way but skips setAccessible, so invoking it depends on its
	 * declared access. An access failure shows up in invokeMethod as a logged false.
	 */
	private Method getPublicMethod(Class<?> targetClass, String methodName, Class<?>... paramTypes) {
		if (targetClass == null || methodName == null)
			return null;
		try {
			Method localMethod = targetClass.getDeclaredMethod(methodName, paramTypes);
			return localMethod;
		} catch (NoSuchMethodException e) {
			CarouselUtil.Log.e(e.toString());
		}
		return null;
	}

	private Scroller getScroller() {
		// Reads the mScroller field of Gallery's nested FlingRunnable class from the cached
		// runnable instance.
		Field field = getPrivateField(getClass("android.widget.Gallery$FlingRunnable"), "mScroller");
		if (field != null)
			try {
				return (Scroller) field.get(mFlingRunnable);
			} catch (IllegalArgumentException e) {
				CarouselUtil.Log.e(e.toString());
			} catch (IllegalAccessException e) {
				CarouselUtil.Log.e(e.toString());
			}
		return null;
	}

	/**
	 * Returns true only when the call completed. A null target or method, bad arguments, denied
	 * access or an exception thrown by the method each log and return false, and the method's own
	 * return value is discarded.
	 */
	private boolean invokeMethod(Object obj, Method method, Object... args) {

		if (obj == null || method == null)
			return false;
		
		try {
			method.invoke(obj, args);
			return true;
		} catch (IllegalArgumentException e) {
			CarouselUtil.Log.e(e.toString());
		} catch (IllegalAccessException e) {
			CarouselUtil.Log.e(e.toString());
		} catch (InvocationTargetException e) {
			CarouselUtil.Log.e(e.toString());
		}
		
		return false;
	}

	/**
	 * The field handle is cached lazily; a failed lookup leaves the cache null, so the next call
	 * tries again, and a failed read returns false.
	 */
	protected boolean getSuppressSelectionChanged() {
		if (mSuppressSelectionChanged == null)
			mSuppressSelectionChanged = getPrivateField(Gallery.class, "mSuppressSelectionChanged");
		if (mSuppressSelectionChanged != null)
			try {
				return mSuppressSelectionChanged.getBoolean(this);
			} catch (IllegalArgumentException e) {
				CarouselUtil.Log.e(e.toString());
			} catch (IllegalAccessException e) {
				CarouselUtil.Log.e(e.toString());
			}
		return false;
	}

	/**
	 * Runs Gallery's private scrollToChild with a child index; nothing happens if the method
	 * cannot be found.
	 */
	protected void invokeScrollToChild(int child) {
		if (mScrollToChild == null)
			mScrollToChild = getPrivateMethod(Gallery.class, "scrollToChild", new Class[] { int.class });
		invokeMethod(this, mScrollToChild, new Object[] { child });
	}

	/**
	 * startUsingDistance is looked up on the runtime class of the cached fling runnable and
	 * invoked on that runnable.
	 */
	protected void invokeStartUsingDistance(int distance) {
		if (mStartUsingDistance == null)
			mStartUsingDistance = getPublicMethod(mFlingRunnable.getClass(), "startUsingDistance",
					new Class[] { int.class });
		invokeMethod(mFlingRunnable, mStartUsingDistance, new Object[] { distance });
	}

	protected void invokeTrackMotionScroll(int child) {
		if (mTrackMotionScroll == null)
			mTrackMotionScroll = getPrivateMethod(Gallery.class, "trackMotionScroll", new Class[] { int.class });
		invokeMethod(this, mTrackMotionScroll, new Object[] { child });
	}

	/**
	 * Reads the flag through AdapterView, the class that declares it, not Gallery; returns false
	 * if it cannot be read.
	 */
	protected boolean isBlockLayoutRequests() {
		if (mBlockLayoutRequests == null)
			mBlockLayoutRequests = getPrivateField(AdapterView.class, "mBlockLayoutRequests");
		if (mBlockLayoutRequests != null)
			try {
				return mBlockLayoutRequests.getBoolean(this);
			} catch (IllegalArgumentException e) {
				CarouselUtil.Log.e(e.toString());
			} catch (IllegalAccessException e) {
				CarouselUtil.Log.e(e.toString());
			}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Child views are indexed from the first visible position: a selected position of 7 with
		// first visible 5 gives child 2.
		View v = getChildAt(getSelectedItemPosition() - getFirstVisiblePosition());
		showContextMenuForChild(v);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	/**
	 * Swaps the scroller inside the fling runnable and updates the cached mScroller only after the
	 * write succeeds, so the two stay the same.
	 */
	protected void setScroller(Scroller scroller) {
		Field field = getPrivateField(getClass("android.widget.Gallery$FlingRunnable"), "mScroller");
		if (field != null)
			try {
				field.set(mFlingRunnable, scroller);
				mScroller = scroller;
			} catch (IllegalArgumentException e) {
				CarouselUtil.Log.e(e.toString());
			} catch (IllegalAccessException e) {
				CarouselUtil.Log.e(e.toString());
			}
	}

	protected void setSuppressSelectionChanged(boolean value) {
		if (mSuppressSelectionChanged == null)
			mSuppressSelectionChanged = getPrivateField(Gallery.class, "mSuppressSelectionChanged");
		if (mSuppressSelectionChanged != null)
			try {
				mSuppressSelectionChanged.setBoolean(this, value);
			} catch (IllegalArgumentException e) {
				CarouselUtil.Log.e(e.toString());
			} catch (IllegalAccessException e) {
				CarouselUtil.Log.e(e.toString());
			}
	}

	public boolean showContextMenu() {
		// Passes this gallery itself as the child, so the parent sees the whole widget rather than
		// one item.
		return this.getParent().showContextMenuForChild(this);
	}

	/**
	 * Maps the view to its adapter position. A negative position or a missing adapter returns
	 * false without asking the parent.
	 */
	public boolean showContextMenuForChild(View originalView) {
		final int longPressPosition = this.getPositionForView(originalView);
		if (longPressPosition >= 0) {
			if (this.getAdapter() != null) {
				long longPressId = this.getAdapter().getItemId(longPressPosition);
				mContextMenuInfo = new AdapterContextMenuInfo(originalView, longPressPosition, longPressId);
				// Returns true only when the parent handles the menu.
				if(getParent() != null && getParent().showContextMenuForChild(originalView)) {
					return true;
				}
			}
		}
		return false;
	}	
}
