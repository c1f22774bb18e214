/*
 * Lets a test driver inspect and drive an HtcGridView. The inner spy reports the first and last
 * visible positions, the item count and its own public method signatures. injectEvent parses a
 * space-separated command and either clicks the item at an adapter position or smooth-scrolls to
 * it. The grid is held through a weak reference, so every query and command first checks that it
 * still exists, returning -1 or doing nothing once it has been collected.
 */
package com.htc.srci;

import android.os.Handler;
import android.view.View;

import com.htc.lib1.autotest.middleware.CSRController;
import com.htc.lib1.autotest.middleware.CSREvent;
import com.htc.lib1.autotest.middleware.ISRSpy;
import com.htc.widget.HtcGridView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class HtcGridViewCSRController extends CSRController {
    /**
     * Returned by the spy's queries when the grid has been collected.
     */
    private static final int INVAILD_RESULT = -1;
    private static final String TAG = "[SRCI][HtcGridView]";
    /**
     * Weak, so this controller does not keep the grid reachable; each use calls get() and handles
     * null.
     */
    private WeakReference<HtcGridView> mGridViewRef;
    private Handler mHandler;
    private static final String SCROLL_TO_INDEX = "scroll_to_index"; 
    private static final String CLICK_BY_INDEX = "click_by_index"; 
    private static final String PARAMETER_DELIMITER = " ";
    /**
     * Created lazily by getSpy and then reused.
     */
    private MyISRSpy mSpy;
    
    /**
     * HtcGridView constructor
     * @param htcGridView the HtcGridView to perform
     * @param handler the handler of this controller
     */
    public HtcGridViewCSRController(
            HtcGridView htcGridView, Handler handler) {
        super(htcGridView, handler);
        mGridViewRef = new WeakReference<HtcGridView>(htcGridView);
        mHandler = handler;
    }
    
    public class MyISRSpy implements ISRSpy {
        
        private String[] mStrMethodList;

        public MyISRSpy(){
            // Runtime class of the spy, so the list covers its public methods plus those inherited
            // from Object; built once, and getMethodList returns this same array.
            final Method[] methods = getClass().getMethods();
            final String[] methodList = new String[methods.length];
            for (int i = 0; i < methods.length; i++) {
                methodList[i] = methods[i].toGenericString();
            }
            mStrMethodList = methodList;
        }
        
        /**
         * get grid view's first visible index
         * @return first visible postion
         */
        @Override
        public int getFirstVisiblePosition() {
            Util.dLog(TAG, "ISRSpy: getFirstVisiblePosition()");
            int position = INVAILD_RESULT;
            HtcGridView gridView = mGridViewRef.get();
            if (gridView == null) {
                Util.dLog(TAG, "instance is null!");
            } else {
                position = gridView.getFirstVisiblePosition();
                Util.dLog(TAG, "first visible position = " + position);
            }
            return position;
            
        }

        /**
         * get grid view's last visible position
         * @return last visible position
         */
        @Override
        public int getLastVisiblePosition() {
            Util.dLog(TAG, "ISRSpy: getLastVisiblePosition()");
            int position = INVAILD_RESULT;
            HtcGridView gridView = mGridViewRef.get();
            if (gridView == null) {
                Util.dLog(TAG, "instance is null!");
            } else {
                position = gridView.getLastVisiblePosition();
                Util.dLog(TAG, "last visible position = " + position);
            }
            return position;        
        }
        
        /**
         * get grid view's all items count
         * @return all item counts
         */
        @Override
        public int getAllItemCount() {
            Util.dLog(TAG, "ISRSpy: getAllItemCount()");
            int count = INVAILD_RESULT;          
            HtcGridView gridView = mGridViewRef.get();
            if (gridView == null) {
                Util.dLog(TAG, "instance is null!");
            } else {
                count = gridView.getCount();
                Util.dLog(TAG, "items count = " + count);
            }
            return count;
        }
        
        @Override
        public String[] getMethodList() {
            return mStrMethodList;
        }
    }
    @Override
    public ISRSpy getSpy() {
        // The first call builds the spy; later calls return the cached one.
        if (mSpy == null) {
            mSpy = new MyISRSpy();
        }
        return mSpy;
    }
    @Override
    public String[] genActionString(CSREvent arg0) {
        // Returns null; this controller produces no action strings.
        return null;
    }
    @Override
    public Handler getHandler() {
        
        return mHandler;
    }
    
    @Override
    public void injectEvent(CSREvent action) {
        String actionStr = action.toString();
        // temp[0] is the command and temp[1] the position. A command without a position throws
        // ArrayIndexOutOfBoundsException, and a non-numeric one throws NumberFormatException.
        String[] temp = actionStr.split(PARAMETER_DELIMITER);
        String event = temp[0];
        Util.dLog(TAG, "injectEvent: " + event);
        
        HtcGridView gridView = mGridViewRef.get();
        if (gridView == null) {
            Util.dLog(TAG, "instance is null!");
        } else if (CLICK_BY_INDEX.equals(event)) {
            int position = Integer.parseInt(temp[1]);
            Util.dLog(TAG, "click_by_index : " + position);           
            /** check the position is invalid or not*/
            if (position < 0 || position >= gridView.getCount()) {
                Util.dLog(TAG, "invalid position!"); 
                return;
            }            
            // Adapter position minus first visible position gives the index among the grid's
            // attached cells: with cells 8 to 19 shown, position 10 is child 2. A cell off screen
            // gives an index for which getChildAt returns null, and the click is skipped.
            int firstVisiblePosition = gridView.getFirstVisiblePosition();
            int lastVisiblePosition = gridView.getLastVisiblePosition();
            Util.dLog(TAG, "visible items index: " 
                    + firstVisiblePosition + " ~ " + lastVisiblePosition);            
            /** get the target child view*/
            View childAt = gridView.getChildAt(position - firstVisiblePosition);
            if (childAt == null) {
                Util.dLog(TAG, "child view is null!"); 
                return;
            }      
            /** perform click*/
            Util.dLog(TAG, "Click: " + position);
            // Passes the cell view, its position and the adapter's id for it to the grid's item
            // click handling.
            gridView.performItemClick(childAt, position, gridView.getItemIdAtPosition(position)); 
        } else if (SCROLL_TO_INDEX.equals(event)) {
            int position = Integer.parseInt(temp[1]);
            // Unlike a click, scrolling needs no visible view, only a position within 0 to
            // getCount() - 1.
            Util.dLog(TAG, "scroll_to_index : " + position);  
            /** check the position is invalid or not*/
            if (position < 0 || position >= gridView.getCount()) {
                Util.dLog(TAG, "invalid position!"); 
                return;
            }    
            /** scroll to target position*/
            gridView.smoothScrollToPosition(position);
        }
    }
}
