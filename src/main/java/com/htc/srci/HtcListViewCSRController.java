/*
 * Lets outside code inspect and drive a list view through text commands. injectEvent splits a
 * command on spaces, takes the first token as the action and any later tokens as integer
 * arguments, and then scrolls, clicks an item by adapter position, or ends a pull-down. getSpy
 * hands out a lazily created spy whose getters read the view's live state. The controller and the
 * spy share one weak reference to the view, so once the view is collected the getters return -1 or
 * false and commands do nothing.
 */
package com.htc.srci;

import android.os.Handler;
import android.view.View;

import com.htc.lib1.autotest.middleware.CSRController;
import com.htc.lib1.autotest.middleware.CSREvent;
import com.htc.lib1.autotest.middleware.ISRSpy;
import com.htc.widget.HtcListView;
import com.htc.widget.OnPullDownListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class HtcListViewCSRController extends CSRController {

	private static final String TAG = "[SRCI][HtcListView]";

	private static final String SCROLL_TO_INDEX = "scroll_to_index";
	private static final String CLICK_BY_INDEX = "click_by_index";
	private static final String PULL_DOWN_REFRESH = "pull_down_refresh";

	/**
	 * Returned by the spy's int getters when the weak reference has been cleared.
	 */
	private static final int INVAILD_RESULT = -1;

	/**
	 * For example "scroll_to_index 12" splits into ["scroll_to_index", "12"]; a doubled space
	 * yields an empty token, which Integer.parseInt rejects.
	 */
	private static final String PARAMETER_DELIMITER = " ";

	private MyISRSpy mSpy;
	/**
	 * Weak so this controller does not keep the view alive; every reader must null-check get().
	 */
	private WeakReference<HtcListView> mListViewRef;
	private android.os.Handler mHandler;

	/**
	 * Reads values from the view at call time; only the method list is computed ahead.
	 */
	public class MyISRSpy implements ISRSpy {
		private String[] mStrMethodList;

		public MyISRSpy() {
			// getMethods returns every public method of the runtime class, including those
			// inherited from Object, and the list is built once per spy.
			Method[] inteList = this.getClass().getMethods();
			mStrMethodList = new String[inteList.length];
			for (int i = 0; i < inteList.length; i++) {
				mStrMethodList[i] = inteList[i].toGenericString();
			}
		}

		@Override
		public int getFirstVisiblePosition() {
			Util.dLog(TAG, "ISRSpy: getFirstVisiblePosition()");
			HtcListView instance = mListViewRef.get();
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
			HtcListView instance = mListViewRef.get();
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
			HtcListView instance = mListViewRef.get();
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
			HtcListView instance = mListViewRef.get();
			if (instance == null) {
				Util.dLog(TAG, "instance is null !");
				return false;
			}

			// Support is decided only by whether a pull-down listener is registered, not by any
			// other view setting.
			OnPullDownListener listener = instance.getOnPullDownListener();
			if (listener != null) {
				Util.dLog(TAG, "onPullDownListener is not null, so support pull down refresh!");
				return true;
			}
			else {
				Util.dLog(TAG, "onPullDownListener is null, so not support pull down refresh!");
				return false;
			}
		}

		@Override
		public String[] getMethodList() {
			return mStrMethodList;
		}

	}

	public HtcListViewCSRController(HtcListView instance, Handler handler) {
		super(instance, handler);
		// Only the weak reference and the handler are kept here; getHandler returns the same
		// handler.
		mListViewRef = new WeakReference<HtcListView>(instance);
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
		// The first call creates the spy and later calls return that same instance.
		if (mSpy == null) {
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

		HtcListView instance = mListViewRef.get();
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
			// Positions outside 0..count-1 are only logged, so an empty list rejects every click.
			if (listIdx >= 0 && listIdx < count) {
				int firstItemIdx = instance.getFirstVisiblePosition();
				int lastItemIdx = instance.getLastVisiblePosition();
				Util.dLog(TAG, "visible items index: " + firstItemIdx + " ~ " + lastItemIdx);

				// getChildAt takes an on-screen child index, so the adapter position is shifted by
				// the first visible one: first 10 and listIdx 13 give child 3. An off-screen item
				// gives an out-of-range index and a null child, so only visible items can be
				// clicked.
				View childView = instance.getChildAt(listIdx - firstItemIdx);
				if (childView == null) {
					Util.dLog(TAG, "child view is null!");
					return;
				}

				Util.dLog(TAG, "Click: " + listIdx);
				// Passes the view, position and adapter id so the item click listener runs as if
				// the row were tapped.
				instance.performItemClick(childView, listIdx, instance.getItemIdAtPosition(listIdx));
			}
			else {
				Util.dLog(TAG, "invalid position!");
			}
		} else if (PULL_DOWN_REFRESH.equals(event_action)) {
			Util.dLog(TAG, PULL_DOWN_REFRESH);

			OnPullDownListener listener = instance.getOnPullDownListener();
			if (listener == null) {
				Util.dLog(TAG, "OnPullDownListener is null!");
				return;
			}
			// Calls the listener's finish callback directly instead of simulating a drag gesture.
			listener.onPullDownFinish();
		}
	}
}
