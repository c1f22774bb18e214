/*
 * Lets an autotest middleware drive and inspect a CarouselFragment: injectEvent decodes a command
 * word plus one argument from an event's string form and switches edit mode or the current tab,
 * while the MyISRSpy returned by getSpy answers queries about tabs and edit mode. The fragment is
 * held only weakly, so every entry point first checks that it still exists and otherwise logs and
 * returns early or a failure value. Tab titles come from the carousel adapter's TabBarBuilder via
 * getTabTitles, and a title argument is first looked up as a resource name using the Context and
 * package name set through setContext and setPackageName, so those setters should be called before
 * any title-based command or query.
 */
package com.htc.srci;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import com.htc.fragment.widget.CarouselFragment;
import com.htc.fragment.widget.CarouselReorderAdapter;
import com.htc.fragment.widget.CarouselWidget;
import com.htc.lib1.autotest.middleware.CSRController;
import com.htc.lib1.autotest.middleware.CSREvent;
import com.htc.lib1.autotest.middleware.ISRSpy;
import com.htc.view.tabbar.TabBarBuilder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class CarouselFragmentCSRController extends CSRController{
	/**
	 * Only the first space separates the command from its argument, so the argument may itself
	 * contain spaces.
	 */
	private static final String PARAMETER_DELIMITER = " ";
	private static final String TAG = "[SRCI][CarouselFragment]";
	
	/**
	 * Returned by the spy's integer queries when the fragment has been collected.
	 */
	private static final int INVAILD_RESULT = -1;
	
	private static final String SWITCH_EDIT_MODE = "switch_edit_mode";
	private static final String SWITCH_TAB_BY_INDEX = "switch_tab_by_index";
	private static final String SWITCH_TAB_BY_TITLE = "switch_tab_by_title";

	private MyISRSpy mSpy;
	private Handler mHandler;
	/**
	 * Weak so this controller does not keep the fragment alive; get() may return null at any call.
	 */
	private WeakReference<CarouselFragment> mFragmentRef;
	/**
	 * Both stay null until setPackageName and setContext are called; they are passed to
	 * Util.searchResValueByResName for every title lookup.
	 */
	private String mPackageName;
	private Context mContext;
	
	public CarouselFragmentCSRController(
			CarouselFragment fragment, Handler handler) {
		super(fragment, handler);
		mFragmentRef = new WeakReference<CarouselFragment>(fragment);
		mHandler = handler;
	}
	
	@Override
	public String[] genActionString(CSREvent event) {
		// Not implemented here.
		return null;
	}

	@Override
	public Handler getHandler() {
		return mHandler;
	}

	@Override
	public ISRSpy getSpy() {
		// Created lazily on first request and reused afterwards, so its method list is built once.
		if(mSpy == null){
			mSpy = new MyISRSpy();
		}
		return mSpy;
	}

	@Override
	public void injectEvent(CSREvent event) {
		// With limit 2, a string form of "switch_tab_by_title Camera roll" yields
		// ["switch_tab_by_title", "Camera roll"], keeping the space inside the title.
		String [] strArray = event.toString().split(PARAMETER_DELIMITER,2);
		
		String methodName = strArray[0];
		Util.dLog(TAG, "injectEvent: " + methodName);
		
		CarouselFragment fragment = mFragmentRef.get();
		if(fragment == null){
			Util.dLog(TAG, "instance is null !");
			return;
		}
		
		if(SWITCH_EDIT_MODE.equals(methodName)){
			boolean isEdit = Boolean.parseBoolean(strArray[1]);
			Util.dLog(TAG, SWITCH_EDIT_MODE + " : " + isEdit);
			// Parsed with Boolean.parseBoolean, so only "true" in any letter case enters edit
			// mode; any other text exits it.
			if(isEdit){
				fragment.edit();
				Util.dLog(TAG, "enter edit mode success !");
			}else{
				fragment.exitEdit();
				Util.dLog(TAG, "exit edit mode success !");
			}
		}else if(SWITCH_TAB_BY_INDEX.equals(methodName)){
    		int index = Integer.parseInt(strArray[1]);
    		Util.dLog(TAG, SWITCH_TAB_BY_INDEX + " : " + index);
    		fragment.getCarouselHost().setCurrentTabByIndex(index);		
		}else if(SWITCH_TAB_BY_TITLE.equals(methodName)){
    		String title = strArray[1].toString();
    		Util.dLog(TAG, SWITCH_TAB_BY_TITLE + " : " + title);
    		
    		SparseArray<CharSequence> titles = getTabTitles(fragment);
    		if(titles == null){
    			Util.dLog(TAG, "titles is null!");
    			return;
    		}
    		
    		// The argument is first treated as a resource name in mPackageName and replaced by the
    		// value found; if none is found it is compared as given.
    		String str = Util.searchResValueByResName(mContext, mPackageName, title);
    		if(str == null){
    			Util.dLog(TAG, "resource value not found, use input string directly!");
    			str = title;
    		}
    		
    		// Keys 0 through size()-1 are looked up, and the first key whose title equals the text
    		// selects that tab index.
    		for(int i = 0; i < titles.size(); ++i){
    			if(str.equals(titles.get(i))){
    				Util.dLog(TAG, "title found, index = " + i);
    				fragment.getCarouselHost().setCurrentTabByIndex(i);
    				return;
    			}
    		}
    		Util.dLog(TAG, "the tab is invisible or not exist!");
    	} 
	}

	public void setContext(Context context){
		mContext = context;
	}

	public void setPackageName(String packageName){
		mPackageName = packageName;
		Util.dLog(TAG, "package name : " + mPackageName);
	}

	/**
	 * Walks the carousel widget, then its adapter, then the adapter's TabBarBuilder, returning
	 * null at the first missing link so callers can log and bail out; otherwise returns the
	 * builder's title recycler, which the callers look up by tab position.
	 */
	private SparseArray<CharSequence> getTabTitles(CarouselFragment fragment){
		CarouselWidget carousel = fragment.getCarouselWidget();
		if(carousel == null){
			Util.dLog(TAG, "tabbar is null!");
			return null;
		}
		
		if(carousel.getAdapter() == null){
			Util.dLog(TAG, "tab adapter is null!");
			return null;
		}
		
		TabBarBuilder builder = carousel.getAdapter().getTabBarBuilder();
		if(builder == null){
			Util.dLog(TAG, "tab is null !");
			return null;
		}
		return builder.getTabTitleRecycler();
	}

	/**
	 * Public methods of this class are the queries offered to the middleware; the constructor
	 * records them as strings for getMethodList.
	 */
	public class MyISRSpy implements ISRSpy{
		// The method list spied.
		private String[] mStrMethodList;
			
		public MyISRSpy(){
			// getMethods returns public methods including inherited ones such as those of Object,
			// each rendered by toGenericString with its full signature.
			Method[] methods = this.getClass().getMethods();
			String[] stringArray = new String[methods.length];  
            for(int i=0; i<methods.length; i++){  
            	stringArray[i] = methods[i].toGenericString();  
            }  
            mStrMethodList = stringArray;
		}
		
		@Override
		public String[] getMethodList() {
			return mStrMethodList;
		}
		
		public int getTabCount(){
			Util.dLog(TAG, "ISRSpy: getTabCount()");
			
			CarouselFragment fragment = mFragmentRef.get();
			if(fragment == null){
				Util.dLog(TAG, "instance is null !");
				return INVAILD_RESULT;
			}

			int count = fragment.getCarouselHost().getTabCount();
			Util.dLog(TAG, "tab count = " + count);
			return count;
		}
		
		public int getCurrentTabIndex(){
			Util.dLog(TAG, "ISRSpy: getCurrentTabIndex()");
			
			CarouselFragment fragment = mFragmentRef.get();
			if(fragment == null){
				Util.dLog(TAG, "instance is null !");
				return INVAILD_RESULT;
			}

			int position = fragment.getCarouselHost().getCurrentTab();
			Util.dLog(TAG, "current tab position = " + position);
			return position;
		}
		
		/**
		 * Visible here means the resolved title is among the builder's titles; each title checked
		 * is logged.
		 */
		public boolean isTabVisible(String title){
			Util.dLog(TAG, "ISRSpy: isTabVisible()");
			
			CarouselFragment fragment = mFragmentRef.get();
			if(fragment == null){
				Util.dLog(TAG, "instance is null !");
				return false;
			}
			
			SparseArray<CharSequence> titles = getTabTitles(fragment);
			if(titles == null){
    			Util.dLog(TAG, "titles is null!");
    			return false;
    		}
			
			String str = Util.searchResValueByResName(mContext, mPackageName, title);
    		if(str == null){
    			Util.dLog(TAG, "resource value not found, use input string directly!");
    			str = title;
    		}
    		
    		for(int i = 0; i < titles.size(); ++i){
    			Util.dLog(TAG, "title[ " + i + " ] = " + titles.get(i));
    			if(str.equals(titles.get(i))){
    				Util.dLog(TAG, "title found, isVisible = true!");
    				return true;
    			}
    		}
    		Util.dLog(TAG, "the tab is invisible or not exist!");
    		return false;
		}
		
		public String getCurrentTabTitle(){
			Util.dLog(TAG, "ISRSpy: getCurrentTabTitle()");
			
			CarouselFragment fragment = mFragmentRef.get();
			if(fragment == null){
				Util.dLog(TAG, "instance is null!");
				return null;
			}
			
			SparseArray<CharSequence> titles = getTabTitles(fragment);
			if(titles == null){
    			Util.dLog(TAG, "titles is null!");
    			return null;
    		}
			
			// The current tab position is used directly as the key into the title array.
			int curIndex = fragment.getCarouselHost().getCurrentTab();
			String str = titles.get(curIndex).toString();
			Util.dLog(TAG, "current tab title = " + str);
			return str;
		}
		
		public boolean isEditMode(){
			Util.dLog(TAG, "ISRSpy: isEditMode()");
			
			CarouselFragment fragment = mFragmentRef.get();
			if(fragment == null){
				Util.dLog(TAG, "instance is null !");
				return false;
			}
			// Edit mode is reported as the inverse of shouldEnterEditMode: when the fragment says
			// it should not enter edit mode, it is taken to be already in it.
			boolean isEdit = !fragment.shouldEnterEditMode();
			Util.dLog(TAG, "edit mode = " + isEdit);
			return isEdit;
		}
		
		public boolean isTabRemovable(String title){
			Util.dLog(TAG, "ISRSpy: isTabRemovable()");
			
			CarouselFragment fragment = mFragmentRef.get();
			if(fragment == null){
				Util.dLog(TAG, "instance is null !");
				return false;
			}
			
			SparseArray<CharSequence> titles = getTabTitles(fragment);
			if(titles == null){
    			Util.dLog(TAG, "titles is null!");
    			return false;
    		}
			
			String str = Util.searchResValueByResName(mContext, mPackageName, title);
    		if(str == null){
    			Util.dLog(TAG, "resource value not found, use input string directly!");
    			str = title;
    		}
    		
    		// Shown tabs are checked first, and removability for a match is asked of the content
    		// adapter by the same index.
    		for(int i = 0; i < titles.size(); ++i){
    			if(str.equals(titles.get(i))){
    				boolean isRemovable = fragment.getContentAdapter().isTabRemovable(i);
    				Util.dLog(TAG, "title found, isRemovable = " + isRemovable);
    				return isRemovable;
    			}
    		}

    		// Not among the shown tabs: look the tab up in the reorder adapter
    		CarouselReorderAdapter adapter = fragment.getReorderAdapter();
    		if(adapter == null){
    			Util.dLog(TAG, "reorder adapter is null!");
    			return false;
    		}
    		
    		// A non-negative position means the reorder adapter knows the title; a negative one
    		// falls through to false.
    		int position = adapter.getTabPosition(str);
    		if(position >= 0){
	    		boolean canRemove = adapter.isRemoveable(position);
	    		Util.dLog(TAG, "title found at reorderAdapter, isRemovable = " + canRemove);
	    		return canRemove;
    		}
    		
    		Util.dLog(TAG, "the tab is not exist!");
    		return false;
		}
	}
}
