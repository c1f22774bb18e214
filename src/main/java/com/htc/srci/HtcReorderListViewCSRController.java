/*
 * Lets outside code inspect and drive a reorderable list view through text commands, as the plain
 * list controller does, with one extra action that moves an item. injectEvent splits a command on
 * spaces, takes the first token as the action and later tokens as integer arguments, then scrolls,
 * clicks a visible item, ends a pull-down, or passes a move to the view's drop listener. getSpy
 * lazily creates one spy whose getters read the view's live state. Both share one weak reference
 * to the view, so once it is collected the getters return -1 or false and commands do nothing.
 */
package com.htc.srci;

import android.os.Handler;
import android.view.View;

import com.htc.lib1.autotest.middleware.CSRController;
import com.htc.lib1.autotest.middleware.CSREvent;
import com.htc.lib1.autotest.middleware.ISRSpy;
import com.htc.widget.HtcReorderListView;
import com.htc.widget.OnPullDownListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class HtcReorderListViewCSRController extends CSRController {

	private static final String TAG = "[SRCI][HtcReorderListView]";

	private static final String SCROLL_TO_INDEX = "scroll_to_index";
	private static final String CLICK_BY_INDEX = "click_by_index";
	private static final String PULL_DOWN_REFRESH = "pull_down_refresh";
	private static final String REARRANGE_BY_INDEX = "rearrange_by_index";

	/**
	 * Returned by the spy's int getters when the weak reference has been cleared.
	 */
	private static final int INVAILD_RESULT = -1;

	/**
	 * Commands such as "rearrange_by_index 2 5" split into ["rearrange_by_index", "2", "5"].
	 */
	private static final String PARAMETER_DELIMITER = " ";

	private MyISRSpy mSpy;
	/**
	 * Weak so this controller does not keep the view alive; every reader must null-check get().
	 */
	private WeakReference<HtcReorderListView> mReorderViewRef;
	private android.os.Handler mHandler;

	public class MyISRSpy implements ISRSpy {
		private String[] mStrMethodList;

		public MyISRSpy() {
			// Records the public method signatures of the spy's runtime class, inherited ones
			// included, once per spy.
			Method[] inteList = this.getClass().getMethods();
			mStrMethodList = new String[inteList.length];
			for (int i = 0; i < inteList.length; i++) {
				mStrMethodList[i] = inteList[i].toGenericString();
			}
		}

		@Override
		public int getFirstVisiblePosition() {
			Util.dLog(TAG, "ISRSpy: getFirstVisiblePosition()");
			HtcReorderListView instance = mReorderViewRef.get();
			if (instance == null) {
				Util.dLog(TAG, "instance is null!");
				return INVAILD_RESULT;
			}
			int result = instance.getFirstVisiblePosition();
			Util.dLog(TAG, "first visible position = " + result);
			return result;
		}

		@Override
		public int getLastVisiblePosition() {
			Util.dLog(TAG, "ISRSpy: getLastVisiblePosition()");
			HtcReorderListView instance = mReorderViewRef.get();
			if (instance == null) {
				Util.dLog(TAG, "instance is null!");
				return INVAILD_RESULT;
			}
			int result = instance.getLastVisiblePosition();
			Util.dLog(TAG, "last visible position = " + result);
			return result;
		}

		@Override
		public int getAllItemCount() {
			Util.dLog(TAG, "ISRSpy : getAllItemCount()");
			HtcReorderListView instance = mReorderViewRef.get();
			if (instance == null) {
				Util.dLog(TAG, "instance is null !");
				return INVAILD_RESULT;
			}
			int allItemCount = instance.getCount();
			Util.dLog(TAG, "all items count = " + allItemCount);
			return allItemCount;
		}

		@Override
		public boolean isSupportPullDownRefresh() {
			Util.dLog(TAG, "ISRSpy : isSupportPullDownRefresh()");
			HtcReorderListView instance = mReorderViewRef.get();
			if (instance == null) {
				Util.dLog(TAG, "instance is null !");
				return false;
			}

			// Support means only that a pull-down listener is registered.
			OnPullDownListener listener = instance.getOnPullDownListener();
			if (listener != null) {
				Util.dLog(TAG, "onPullDownListener is not null, so support pull down refresh!");
				return true;
			} else {
				Util.dLog(TAG, "onPullDownListener is null, so not support pull down refresh!");
				return false;
			}
		}

		@Override
		public String[] getMethodList() {
			return mStrMethodList;
		}

	}

	public HtcReorderListViewCSRController(HtcReorderListView instance, Handler handler) {
		super(instance, handler);
		mReorderViewRef = new WeakReference<HtcReorderListView>(instance);
		mHandler = handler;
	}

	@Override
	public String[] genActionString(CSREvent event) {
		return null;
	}

	@Override
	public android.os.Handler getHandler() {
		return mHandler;
	}

	@Override
	public ISRSpy getSpy() {
		if (mSpy == null) {
			// Created on the first call; later calls return the same instance.
			mSpy = new MyISRSpy();
		}
		return mSpy;
	}

	@Override
	public void injectEvent(CSREvent event) {
		String cmd = event.toString();
		String[] arrParam = cmd.split(PARAMETER_DELIMITER);
		String event_action = arrParam[0];
		Util.dLog(TAG, "injectEvent: " + event_action);

		// Checked before any argument is read, so a collected view ends the call even for
		// malformed commands.
		HtcReorderListView instance = mReorderViewRef.get();
		if (instance == null) {
			Util.dLog(TAG, "instance is null !");
			return;
		}

		if (SCROLL_TO_INDEX.equals(event_action)) {
			int scrollIdx = Integer.parseInt(arrParam[1]);
			Util.dLog(TAG, SCROLL_TO_INDEX + " : " + scrollIdx);
			instance.smoothScrollToPosition(scrollIdx);
		} else if (CLICK_BY_INDEX.equals(event_action)) {
			int listIdx = Integer.parseInt(arrParam[1]);
			Util.dLog(TAG, CLICK_BY_INDEX + " : " + listIdx);

			int count = instance.getCount();
			// Positions outside 0..count-1 are only logged and never clicked.
			if (listIdx >= 0 && listIdx < count) {
				int firstItemIdx = instance.getFirstVisiblePosition();
				int lastItemIdx = instance.getLastVisiblePosition();
				Util.dLog(TAG, "visible items index: " + firstItemIdx + " ~ " + lastItemIdx);

				// Converts an adapter position to an on-screen child index: first visible 4 and
				// listIdx 6 give child 2. Off-screen items give a null child and no click.
				View childView = instance.getChildAt(listIdx - firstItemIdx);
				if (childView == null) {
					Util.dLog(TAG, "child view is null!");
					return;
				}

				Util.dLog(TAG, "Click: " + listIdx);
				instance.performItemClick(childView, listIdx, instance.getItemIdAtPosition(listIdx));
			} else {
				Util.dLog(TAG, "invalid position!");
			}
		} else if (PULL_DOWN_REFRESH.equals(event_action)) {
			Util.dLog(TAG, PULL_DOWN_REFRESH);

			OnPullDownListener listener = instance.getOnPullDownListener();
			if (listener == null) {
				Util.dLog(TAG, "OnPullDownListener is null!");
				return;
			}
			// Ends the pull-down by calling the listener directly rather than by a gesture.
			listener.onPullDownFinish();
		} else if (REARRANGE_BY_INDEX.equals(event_action)) {
			// Both indices are passed to the listener exactly as given, with no check against the
			// item count.
			int from = Integer.parseInt(arrParam[1]);
			int to = Integer.parseInt(arrParam[2]);
			Util.dLog(TAG, REARRANGE_BY_INDEX + " : from = " + from + "  to = " + to);

			// The move goes only through the registered drop listener, which receives (from, to),
			// e.g. drop(2, 5); without a listener nothing moves.
			HtcReorderListView.DropListener listener = instance.getDropListener();
			if (listener == null) {
				Util.dLog(TAG, "DropListener is null!");
				return;
			}
			listener.drop(from, to);
		}
	}
}
