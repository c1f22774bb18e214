/*
 * Lets a test driver inspect and drive an HtcExpandableListView. The inner spy answers queries
 * about visible positions, item, group and child counts, expansion and pull-down support.
 * injectEvent parses a space-separated command string and then scrolls, clicks, expands, collapses
 * or fires the pull-down callback. Both paths reach the view through one weak reference, so each
 * call first checks that the view still exists, and returns -1, false or nothing once it has been
 * collected. Group and child indices become flat list positions by counting one row per group plus
 * the children of each expanded group before the target.
 */
package com.htc.srci;

import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListAdapter;

import com.htc.lib1.autotest.middleware.CSRController;
import com.htc.lib1.autotest.middleware.CSREvent;
import com.htc.lib1.autotest.middleware.ISRSpy;
import com.htc.widget.HtcExpandableListView;
import com.htc.widget.OnPullDownListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class HtcExpandableListViewCSRController extends CSRController {
    
    private static final String TAG = "[SRCI][HtcExpandableListView]";
    private static final String SCROLL_TO_INDEX = "scroll_to_index"; 
    private static final String CLICK_BY_INDEX = "click_by_index";
    private static final String PULL_DOWN_REFRESH = "pull_down_refresh";
    private static final String SCROLL_TO_EXPANDABLE_INDEX = "scroll_to_expandable_index";
    private static final String CLICK_BY_EXPANDABLE_INDEX = "click_by_expandable_index";
    private static final String EXPAND_GROUP_BY_INDEX = "expand_group_by_index";
    /**
     * Sentinel returned by the spy's integer queries when the view has been collected or, for
     * group and child counts, when no adapter is set.
     */
    private static final int INVAILD_RESULT = -1;
    /**
     * injectEvent splits the event's toString() on this single space; the first token names the
     * action and the rest are its integer or boolean arguments, e.g. "click_by_expandable_index 2
     * 1".
     */
    private static final String PARAMETER_DELIMITER = " ";
    
    
    /**
     * Held weakly, so the controller does not keep the view reachable; every use calls get() and
     * handles null after the view is collected.
     */
    private WeakReference<HtcExpandableListView> mExpandViewRef;
    /**
     * Same handler given to the superclass; getHandler returns it unchanged.
     */
    private Handler mHandler;   
    /**
     * Created lazily by getSpy and reused afterwards.
     */
    private MyISRSpy mSpy;

    public HtcExpandableListViewCSRController(
            HtcExpandableListView htcExpandableListView, Handler uiHandler) {
        super(htcExpandableListView, uiHandler);
        mExpandViewRef = new WeakReference<HtcExpandableListView>(htcExpandableListView);
        mHandler = uiHandler;
    }
    
    /**
     * Read-only query interface over the same weak view reference; each query returns a fixed
     * fallback when the view is gone and otherwise reads the live view or its adapter at call
     * time.
     */
    public class MyISRSpy implements ISRSpy {
        
        private String[] mStrMethodList;

        public MyISRSpy(){
            // getClass() is the runtime class of this spy, so the list holds every public method
            // it exposes, including those inherited from Object, in the unspecified order
            // reflection returns them; it is built once and getMethodList hands out this same
            // array.
            final Method[] methods = getClass().getMethods();
            final String[] methodList = new String[methods.length];
            for (int i = 0; i < methods.length; i++) {
                methodList[i] = methods[i].toGenericString();
            }
            mStrMethodList = methodList;
        }
        
        /**
         * get expand list's index
         * @return first visible postion
         */
        @Override
        public int getFirstVisiblePosition() {
            Util.dLog(TAG, "ISRSpy: getFirstVisiblePosition()");
            int position = INVAILD_RESULT;
            HtcExpandableListView listView = mExpandViewRef.get();
            if (listView == null) {
                Util.dLog(TAG, "instance is null!");
            } else {
                position = listView.getFirstVisiblePosition();
                Util.dLog(TAG, "first visible position = " + position);
            }
            return position;
            
        }

        /**
         * get expand list's last visible position
         * @return last visible position
         */
        @Override
        public int getLastVisiblePosition() {
            Util.dLog(TAG, "ISRSpy: getLastVisiblePosition()");
            int position = INVAILD_RESULT;
            HtcExpandableListView listView = mExpandViewRef.get();
            if (listView == null) {
                Util.dLog(TAG, "instance is null!");
            } else {
                position = listView.getLastVisiblePosition();
                Util.dLog(TAG, "last visible position = " + position);
            }
            return position;        
        }
        
        /**
         * get expand list's all items count
         * @return all item counts
         */
        @Override
        public int getAllItemCount() {
            Util.dLog(TAG, "ISRSpy : getAllItemCount()");
            int count = INVAILD_RESULT;
            
            HtcExpandableListView listView = mExpandViewRef.get();
            if (listView == null) {
                Util.dLog(TAG, "instance is null !");
            } else {
                // Comes from the list's own count, not from the adapter's group count that
                // getGroupCount uses.
                count = listView.getCount();
                Util.dLog(TAG, "all items count = " + count);
            }      
            return count;
        }
        
        /**
         * get expand list's group count 
         * @return groups count 
         */
        @Override
        public int getGroupCount() {
            Util.dLog(TAG, "ISRSpy: getGroupCount()");            
            int count = INVAILD_RESULT;           
            HtcExpandableListView listView = mExpandViewRef.get();
            if (listView == null) {
                Util.dLog(TAG, "instance is null !");
            } else if (listView.getExpandableListAdapter() != null) {
                count = listView.getExpandableListAdapter().getGroupCount();
                Util.dLog(TAG, "group count = " + count);
            }         
            return count;
        }
        
        /**
         * get the child view count of this group
         * @param groupIndex the target group index
         * @return the child count of target group
         */
        @Override
        public int getChildCount(int groupIndex) {
            Util.dLog(TAG, "ISRSpy: getChildCount()");            
            int count = INVAILD_RESULT;
            HtcExpandableListView listView = mExpandViewRef.get();
            if (listView == null) {
                Util.dLog(TAG, "instance is null !");
            } else if (listView.getExpandableListAdapter() != null) {
                // groupIndex goes to the adapter unchecked, so out-of-range handling is left to
                // the adapter.
                count = listView.getExpandableListAdapter().getChildrenCount(groupIndex);
                Util.dLog(TAG, "child count = " + count + " in group " + groupIndex);
            }
            return count;
        }
        
        /**
         * judge the targegt group is expand or not
         * @param groupIndex the target group index
         * @return expand be true otherwise be false
         */
        @Override
        public boolean isGroupExpand(int groupIndex) {
            Util.dLog(TAG, "ISRSpy: isGroupExpand()"); 
            // A collected view reports false, which callers cannot tell apart from a collapsed
            // group.
            boolean flag = false;
            HtcExpandableListView listView = mExpandViewRef.get();
            if (listView == null) {
                Util.dLog(TAG, "instance is null !");
            } else {
                flag = listView.isGroupExpanded(groupIndex);
                if (flag) {
                    Util.dLog(TAG, "the group " + groupIndex + " is expand !");
                } else {
                    Util.dLog(TAG, "the group " + groupIndex + " is not expand !");
                }
            }
            return flag;
        }
        
        /**
         * identify expand list support pull down refresh feature or not
         * @return be true if support otherwise false
         */
        @Override
        public boolean isSupportPullDownRefresh() {
            Util.dLog(TAG, "ISRSpy : isSupportPullDownRefresh()"); 
            boolean flag = false;
            HtcExpandableListView listView = mExpandViewRef.get();
            if (listView == null) {
                Util.dLog(TAG, "instance is null !");
            } else {
                // Support is judged only by whether a pull-down listener is registered.
                if (listView.getOnPullDownListener() != null) {
                    Util.dLog(TAG, "onPullDownListener is not null, so support pull down refresh!");
                    flag = true;
                } else {
                    Util.dLog(TAG, "onPullDownListener is null, so not support pull down refresh!");
                    flag = false;
                }
            }  
            return flag;
        }
        
        @Override
        public String[] getMethodList() {
            return mStrMethodList;
        }
    }
    @Override
    public ISRSpy getSpy() {
        // Built on first request and cached, so later calls return the same spy and its method
        // list is computed once.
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
    
    /** implement the test framework's interface */
    @Override
    public void injectEvent(CSREvent action) {
        String actionStr = action.toString();
        // temp[0] is the command and later tokens are its arguments. A command with too few tokens
        // makes the temp[1] or temp[2] lookup throw ArrayIndexOutOfBoundsException, and a
        // non-numeric argument makes parseInt throw NumberFormatException, both before the view is
        // touched.
        String[] temp = actionStr.split(PARAMETER_DELIMITER);
        String event = temp[0];
        Util.dLog(TAG, "injectEvent: " + event);
        
        // If the view has been collected, no command runs, whatever its name.
        HtcExpandableListView listView = mExpandViewRef.get();
        if (listView == null) {
            Util.dLog(TAG, "instance is null !");
        } else if (SCROLL_TO_INDEX.equals(event)) {
            // The parsed position goes to smoothScrollToPosition with no range check here.
            int position = Integer.parseInt(temp[1]);
            Util.dLog(TAG, "scroll_to_index : " + position);
            /** scroll to target position*/
            listView.smoothScrollToPosition(position);
            
        } else if (CLICK_BY_INDEX.equals(event)) {
            int position = Integer.parseInt(temp[1]);
            Util.dLog(TAG, "click_by_index : " + position);
            /** check the position is invalid or not*/
            if (position < 0 || position >= listView.getCount()) {
                Util.dLog(TAG, "invalid position!"); 
                return;
            }            
            // getChildAt indexes only the attached row views, so the adapter position is shifted
            // by the first visible one: with rows 10 to 15 on screen, position 12 becomes child 2.
            // A row off screen gives a negative or too large index, getChildAt returns null, and
            // the click is skipped.
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();
            Util.dLog(TAG, "visible items index: " 
                    + firstVisiblePosition + " ~ " + lastVisiblePosition);
            
            /** get the target child view*/
            View childAt = listView.getChildAt(position - firstVisiblePosition);
            if (childAt == null) {
                Util.dLog(TAG, "child view is null!"); 
                return;
            }
            /** perform click*/
            Util.dLog(TAG, "Click: " + position);
            // Passes the row view, its flat position and the adapter's id for that position, so
            // item click listeners see matching position and id.
            listView.performItemClick(childAt, position, listView.getItemIdAtPosition(position));
        } else if (PULL_DOWN_REFRESH.equals(event)) {
            Util.dLog(TAG, "pull_down_refresh"); 
            OnPullDownListener pullDownListener = listView.getOnPullDownListener();
            // No gesture is simulated; when a listener exists, its onPullDownFinish callback is
            // called directly.
            if (pullDownListener == null) {
                Util.dLog(TAG, "OnPullDownListener is null!"); 
            } else {
                /** invoke the callback function*/
                pullDownListener.onPullDownFinish();
            }
        } else if (SCROLL_TO_EXPANDABLE_INDEX.equals(event)) {
            // Both indices are parsed before any check, so a missing child index throws even when
            // the group index is invalid.
            int groupIndex = Integer.parseInt(temp[1]);
            int childIndex = Integer.parseInt(temp[2]);
            Util.dLog(TAG, "scroll_to_expandable_index : " 
                    + "group index = " + groupIndex + ", child index = " + childIndex);   
            // check the index is valid value !
            if (listView.getExpandableListAdapter() == null) {
                Util.dLog(TAG, "expand list adapter is null !");
                return;
            }
            // The group index is checked against the group count first, so the
            // getChildrenCount(groupIndex) call that follows only ever sees a valid group.
            int groupCount = listView.getExpandableListAdapter().getGroupCount();
            if (groupIndex < 0 || groupIndex >= groupCount) {
                Util.dLog(TAG, "invalid groupIndex!");
                return;
            }
            int childCount = listView.getExpandableListAdapter().getChildrenCount(groupIndex);
            if (childIndex < 0 || childIndex >= childCount) {
                Util.dLog(TAG, "invalid childIndex!");
                return;
            }

            // if the target group is not expand, we should expand it firstly!
            if (!listView.isGroupExpanded(groupIndex)) {
                // Expanding puts the target child's row into the flat list; the target's own state
                // does not enter the sum below, which counts only earlier groups.
                listView.expandGroup(groupIndex);
                Util.dLog(TAG, "expandGroup at first!");
            }
            
            /** compute the final position, because of the view's first visible flat position contains groups*/
            int position = 1 + groupIndex + childIndex;
            
            /** add the child count of each expanded group before the target group.*/
            for (int i = 0; i < groupIndex; i ++) {
                // Only groups before the target are walked; a collapsed one adds nothing, since
                // its own row is already in the 1 + groupIndex term.
                if (listView.isGroupExpanded(i)) {
                    int num = listView.getExpandableListAdapter().getChildrenCount(i);
                    position += num;
                    Util.dLog(TAG, "compute position, add group " + i + "childcount = " + num);
                }
            }
            
            // Example: group 0 expanded with 3 children, group 1 collapsed, target group 2 child 1
            // gives 1 + 2 + 1 + 3 = 7, matching rows 0 group 0, 1 to 3 its children, 4 group 1, 5
            // group 2, 6 and 7 its children.
            Util.dLog(TAG, "final position is " + position);
            // Scrolls only; unlike click_by_expandable_index, no row view is looked up or clicked.
            listView.smoothScrollToPosition(position);
        } else if (CLICK_BY_EXPANDABLE_INDEX.equals(event)) {
            // Validation, expansion and the flat-position sum repeat the
            // scroll_to_expandable_index steps, so the two branches must change together to
            // compute the same position.
            int groupIndex = Integer.parseInt(temp[1]);
            int childIndex = Integer.parseInt(temp[2]);
            Util.dLog(TAG, "click_by_expandable_index : " 
                    + "group index = " + groupIndex + ", child index = " + childIndex);   
            // check the index is valid value !
            if (listView.getExpandableListAdapter() == null) {
                Util.dLog(TAG, "expand list adapter is null !");
                return;
            }
            int groupCount = listView.getExpandableListAdapter().getGroupCount();
            if (groupIndex < 0 || groupIndex >= groupCount) {
                Util.dLog(TAG, "invalid groupIndex!");
                return;
            }
            int childCount = listView.getExpandableListAdapter().getChildrenCount(groupIndex);
            if (childIndex < 0 || childIndex >= childCount) {
                Util.dLog(TAG, "invalid childIndex!");
                return;
            }          
                    
            // if the target group is not expand, we should expand it firstly!
            if (!listView.isGroupExpanded(groupIndex)) {
                listView.expandGroup(groupIndex);
                Util.dLog(TAG, "expandGroup at first!");
            }
            
            /** compute the final position, because of the view's first visible flat position contains groups*/
            int position = 1 + groupIndex + childIndex;
                        
            /** add the child count of each expanded group before the target group.*/
            for (int i = 0; i < groupIndex; i ++) {
                if (listView.isGroupExpanded(i)) {
                    int num = listView.getExpandableListAdapter().getChildrenCount(i);
                    position += num;
                    Util.dLog(TAG, "compute position, add group " + i + "childcount = " + num);
                }
            }
            
           
            Util.dLog(TAG, "final position is " + position);
            
            /** get the target child view*/
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();
            Util.dLog(TAG, "visible items index: " 
                    + firstVisiblePosition + " ~ " + lastVisiblePosition);            
            // Same visible-window conversion as click_by_index: flat position minus first visible
            // position picks the attached row, and a target outside the window yields null and no
            // click.
            View childAt = listView.getChildAt(position - firstVisiblePosition);
            if (childAt == null) {
                Util.dLog(TAG, "child view is null!"); 
                return;
            }     
            listView.performItemClick(childAt, position, listView.getItemIdAtPosition(position));
        } else if (EXPAND_GROUP_BY_INDEX.equals(event)) {
            int groupIndex = Integer.parseInt(temp[1]);
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
            // such as "1", requests a collapse.
            boolean expandValue = Boolean.parseBoolean(temp[2]);
            Util.dLog(TAG, "expand_group_by_index : " 
                    + "group = " + groupIndex + ", value = " + expandValue);                    
            // get the group list adapter
            ExpandableListAdapter adapter = listView.getExpandableListAdapter();
            if (adapter == null) {
                Util.dLog(TAG, "expand list adapter is null !");
                return;
            }
            // the count of group view
            int groupCount = adapter.getGroupCount();
            Util.dLog(TAG, "group count = " + groupCount);
            // check is the grounp index valid or not?
            if (groupIndex < 0 || groupIndex >= groupCount) {
                Util.dLog(TAG, "group index is invaild value !");
                return;
            }
                     
            // Comparing the requested state with the current one makes the command idempotent:
            // repeating it leaves the group unchanged.
            boolean isGroupExpand = listView.isGroupExpanded(groupIndex); 
            // check is the grounp already in expect state or not?
            if (expandValue == isGroupExpand) {
                Util.dLog(TAG, "state was the same!");
            } else {
                if (expandValue) { // expend group
                    listView.expandGroup(groupIndex);
                    Util.dLog(TAG, "the group " + groupIndex + " expended success!");
                } else { // collapse group
                    listView.collapseGroup(groupIndex);
                    Util.dLog(TAG, "the group " + groupIndex + " collapsed success!");
                }                
            }            
        }  
    }
}
