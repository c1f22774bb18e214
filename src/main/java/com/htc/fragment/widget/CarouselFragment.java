/*
 * Hosts a tabbed carousel. The fragment builds one CarouselHost with a content adapter and a
 * reorder adapter, both fed by a CarouselModel and its async query handler, and forwards its
 * lifecycle events to a LocalFragmentManager that holds the per-tab fragments. Task rows are
 * queried from a "tasks" URI under the constructor's authority, and onCreate appends the group id
 * to that URI, so setGId must be called before onCreate. beginTransaction in onCreate and
 * endTransaction in onStart bracket setup; closing the bracket starts model processing and the
 * first query. Tab name and count updates made while the host is busy are kept in a keyed map and
 * later posted to the view, and edit mode is a reorder fragment pushed on the activity's back
 * stack.
 */
package com.htc.fragment.widget;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.fragment.app.LocalFragmentManager;
import com.htc.fragment.content.CarouselLocalProvider;
import com.htc.fragment.content.NotifyingAsyncQueryHandler;
import com.htc.view.tabbar.TabReorderFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Framework may show a Carousel with Tabs Host of Contents and others on Widget page. 
 * {@hide}
 */
public class CarouselFragment extends Fragment{

	    static final boolean LOCAL_LOGV = true;
	    
	    /**
	     * Created once in onCreateView and kept when the view is recreated. onPause, the setter
	     * methods and the edit-mode methods dereference it directly, so they require onCreateView
	     * to have run.
	     */
	    private CarouselHost mTabHost;
		CarouselContentAdapter mContentAdapter;
		public CarouselReorderAdapter mTabListAdapter;
	    public static final String KEY_TAB_BACKGROUND = "TABBG";
	    static final int TOKEN_BIN = 900;
	    /**
	     * Token of the main task query issued by startQuery; onPause cancels pending operations
	     * with this token.
	     */
	    static final int TOKEN_GALLERY = 901;
	    static final int CHECK_TASK_EXISTENCE = 902;
	    static final int INSERT_WIDGET_TASK = 1100;
	    static final int INSERT_POOL_TASK = 1101;
	    static final int DELETE_ONE_TAB = 1200;
	    
	    public static boolean disableLandscape = false;

	    private final CarouselModel mModel;
	    
	    /**
	     * Bit mask built by requestCarouselFeature and read by onCreateView when the host is
	     * built. Layout bits requested after the host exists do not change the layout.
	     */
	    private int mFeatures;
	    
	    /**
	     * Updates deferred while the host is busy, keyed by kind and tag so only the latest update
	     * per kind and tag survives.
	     */
	    private Map<String, Runnable> deferredActions;
	    /**
	     * Non-null while one flush runnable is waiting in mQueuedActions; it stops a second flush
	     * from being queued.
	     */
	    private Runnable deferredSetting;
	    
		private NotifyingAsyncQueryHandler mHandler;
		
		private Uri mTaskUri;
		
		/**
		 * Created on first use and emptied by executeQueuedActions once a view exists to post to.
		 */
		private List<Runnable> mQueuedActions;
		
	    
		/** @hide */
		public static final int FEATURE_AUTOMOTIVE_MODE = 0x0001;
		
		/** @hide */
		@Deprecated
		public static final int FEATURE_NO_TITLE = 0x0002;
		
		/** @hide */
		@Deprecated
		public static final int FEATURE_CUSTOM_TITLE = 0x0004;
		
		public static final int FEATURE_OVERLAP = 0x0004;
		
		public static final int FEATURE_NORMAL = 0x0000;
		
	    /**
	     * Neither overscroll value is ORed into mFeatures; each sets a flag directly on the
	     * content view.
	     */
	    public static final int FEATURE_OVERSCROLL_ENABLE = 0x0010;
	    
	    public static final int FEATURE_OVERSCROLL_DISABLE = 0x0020;
	    
		/** @hide */
		public static final int FEATURE_NO_EDITOR = 0x0008;
		
		/**
		 * Static, so all instances in the process share one resolver and its cached providers;
		 * onPause saves them.
		 */
		private static CarouselContentResolver mResolver;
		/**
		 * Static counter shared by every instance; createTabContentViewId advances it before each
		 * probe.
		 */
		private static int tabViewId = 0x40000000;
		
	    static final int MODE_ACTIVITY = 1001;
	    static final int MODE_EDITOR = 1002;

		// This is not save() hidden state. This is current state
	    private int mStateMode = MODE_ACTIVITY;

	    /**
	     * Receives every lifecycle dispatch from this fragment and holds the per-tab fragments
	     * looked up by getTabContentViewId.
	     */
	    private LocalFragmentManager mLocalFragmentManager = new LocalFragmentManager(this);
		private CarouselHost.OnTabChangeListener mHostOnTabChangeListener = null;
		
		/**
		 * Only one of the default tag and the default index is used at a time: each setDefaultTab
		 * overload clears the other, and -1 means no index.
		 */
		private String mDefaultTab = null;
		private int mDefaultTabIndex = -1;
		/**
		 * Stays at 0 or 1: beginTransaction only increments from 0, and endTransaction clamps at
		 * 0.
		 */
		private int mTransactionCounter;
		
		private boolean mRestoring = true;
		/**
		 * True only inside onPause; the finally block resets it even when a dispatch throws.
		 */
		private boolean mPausing;
		/**
		 * Group id that scopes the task URI and the global id; it stays "0" unless setGId runs
		 * before onCreate.
		 */
		private String mGID = "0";
		
		public interface EditModeListener {
			
			public void onEnter();
			
			public void onExit();
		}
		
		private EditModeListener editModeListener = null;
		/** @hide */
		public static final int UPDATE_COUNT_TEXT = 1003;
		/** @hide */
		public static final int UPDATE_COUNT_TEXT_VISIBLE = 1004;
		/** @hide */
		public static final int UPDATE_TASK_NAME = 1007;
		/** @hide */
		public static final int NO_UPDATE_REQUIRED = 1008;
		
		static final int TOKEN_REORD_GALLERY = 1000;
		static final int TOKEN_UPDATE_GALLERY = 1002;
		static final int TOKEN_UPDATE_BIN = 1001;
		static final int UPDATE_TASK_INFO_POOL = 1005;
		static final int UPDATE_TASK_INFO_WIDGET = 1006;
		private String mBundleKeyPrefix;
		private String mAuthority;
		/**
		 * Stops startQuery from issuing the task query twice; onPause clears it when not in memory
		 * mode so the next resume can requery.
		 */
		private boolean mIsStartQueryCalled;
		private boolean mIsProviderAp;
		/**
		 * Set by onCreateView when FEATURE_NO_EDITOR is on and reset in onDestroy. While set,
		 * queries and edit mode are skipped.
		 */
		private boolean mMemoryMode = false;
		boolean mIsDestroy = false;
		/**
		 * Caches the container view id chosen for each tab key so that a tab keeps the same id.
		 */
		private Map<String, Integer> tabContentViewIds = new HashMap<String, Integer>();
		
		/**
		 * Copied into the host and both adapters only when it is set before onCreateView builds
		 * them.
		 */
		Resources eresources = null;

	
		public CarouselFragment(String authority)
		{
			mBundleKeyPrefix = this.getClass().getSimpleName()+".";
			deferredActions = new HashMap<String, Runnable>();
			mModel = new CarouselModel(this);
			mTaskUri=Uri.parse("content://"+authority+"/tasks");
			mMemoryMode=false;
			mIsStartQueryCalled = false;
			mAuthority = authority;
		}
		
		/**
		 * Advances the shared counter until it finds an id that no view in the activity already
		 * uses. If the counter is at its start value, the first id probed is one above it.
		 * Requires an attached activity.
		 */
		private int createTabContentViewId()
		{
			int carouselFragmentTabViewId;
			Activity act = getActivity();
			for(;;)
			{
				tabViewId++;
				carouselFragmentTabViewId = tabViewId;
				if(act.findViewById(carouselFragmentTabViewId)==null)
					return carouselFragmentTabViewId;
			}
		}
		
	    /**
	     * Not a framework callback; callers invoke it to forward a restart to the tab fragments.
	     */
	    public void dispatchRestart() {
			CarouselUtil.Log.d(Thread.currentThread().getName() + ": " + this.getClass().getName()
					+ " dispatchRestart()");
	        mLocalFragmentManager.dispatchRestart();
	    }
	    
		@Override
		public void onCreate(Bundle savedInstanceState) {
			mIsDestroy = false;
			CarouselUtil.Log.v("CarouselFragment onCreate");
			super.onCreate(savedInstanceState);
			mTaskUri = mTaskUri.buildUpon()
						.appendQueryParameter("gId", mGID+"")
						.build();
			mModel.setUri(mTaskUri);
			// When the model reports false, onCreateView forces FEATURE_NO_EDITOR, which turns on
			// memory mode.
			mIsProviderAp = mModel.isProviderAP(getActivity());
			if (savedInstanceState != null)
				mRestoring = true;
			// Opens the setup bracket that onStart closes. On the first onCreate mHandler is still
			// null, so only the counter moves, from 0 to 1.
			beginTransaction();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			Context themedContext = inflater.getContext();
			
			String currentTab = null;
			if(mTabHost==null){
				mTabHost=new CarouselHost(themedContext);
				mTabHost.initHostLayout(mFeatures);

				boolean isAutomotive = (mFeatures & CarouselFragment.FEATURE_AUTOMOTIVE_MODE)!=0?true:false;
				
				mHandler = mModel.getHandler(themedContext);
				
				mContentAdapter=new CarouselContentAdapter(themedContext, mHandler, mTabHost, mModel, isAutomotive);
				mTabListAdapter=new CarouselReorderAdapter(themedContext, mHandler, mModel, mTaskUri, this, isAutomotive);

				if (eresources != null) {
					mTabHost.eresources = eresources;
					mContentAdapter.eresources = eresources;
					mTabListAdapter.eresources = eresources;
				}
				
				mTabHost.setup(this, mLocalFragmentManager, mContentAdapter, mTabListAdapter);
				mTabHost.setIsProviderAp(mIsProviderAp);	

				// Must come before the FEATURE_NO_EDITOR test below so that the forced flag also
				// turns on memory mode.
				if (!mIsProviderAp)
					requestCarouselFeature(FEATURE_NO_EDITOR);

				if((mFeatures & FEATURE_NO_EDITOR)!=0){
					setMemoryMode(true);
					mHandler.setNoEditorMode(true);
				}
				else{
					mHandler.setNoEditorMode(false);
				}
				// Applies a listener that setOnTabChangedListener stored before the host existed.
				if(mHostOnTabChangeListener!=null)
					mTabHost.setOnTabChangedListener(mHostOnTabChangeListener);
				
				
				// A missing argument counts as true; only an explicit false turns tab backgrounds
				// off.
				if(getArguments() != null)
					if(!getArguments().getBoolean(CarouselFragment.KEY_TAB_BACKGROUND, true))
						mTabHost.setTabBackgroundEnabled(false);
			}
			CarouselUtil.Log.d(Thread.currentThread().getName() + ": " + this.getClass().getName()
					+ " dispatchCreateView()");
			
            if(savedInstanceState!=null)
                currentTab = savedInstanceState.getString(mBundleKeyPrefix + "currentTab");
            
            // The restored tag is stored in the host's backup slot and read back by initCurrentTab
            // in onStart.
            if (currentTab != null) {
                mTabHost.setBackupCurrentTag(currentTab);
                mLocalFragmentManager.setCurrentId(currentTab);
            }
            
            String globalState = null;
            if(savedInstanceState!=null)
                globalState = savedInstanceState.getString(mBundleKeyPrefix + "globalId", "");
            // Without a saved id, one is built from the tag or the base-36 hash code, then the
            // class name and group id. With tag "main" and group "0" this gives
            // "main.CarouselFragment.0".
            if (globalState == null || globalState.length() == 0) {
            	String globalId = getTag();
            	if (globalId != null)
            		globalId = globalId + "";
            	else
            		globalId = "" + Integer.toString(this.hashCode(), Character.MAX_RADIX);
            	globalId = globalId + "." + getClass().getSimpleName() + "." + getGId();
            	globalState = globalId;
            }
            mLocalFragmentManager.setGlobalId(globalState);

	        mLocalFragmentManager.dispatchCreateView(savedInstanceState);
			return mTabHost;
		}
		
	    String getGId()
	    {
	    	return mGID;
	    }

	    /**
	     * Names this carousel in log lines: class, hash code and group id.
	     */
	    String getCarouselString()
	    {
	    	return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + "[gId=" + mGID + "]";
	    }
		
	    LocalFragmentManager getLocalFragmentManager(){
	    	return mLocalFragmentManager;
	    }
	    
		/**
		 * The destroy flag tells the tab manager whether the activity is finishing or its window
		 * is gone. Without an activity or window the dispatch is skipped.
		 */
		@Override
		public void onDestroy() {
			CarouselUtil.Log.v("CarouselFragment onDestroy");
			if(getActivity() != null && getActivity().getWindow() != null){
				CarouselUtil.Log.d(Thread.currentThread().getName() + ": " + this.getClass().getName() + 
				" dispatchDestroy(" + (getActivity().isFinishing() || getActivity().getWindow().isDestroyed()) + ")");
				mLocalFragmentManager.dispatchDestroy(getActivity().isFinishing()
	                        || getActivity().getWindow().isDestroyed());
			
			}
			super.onDestroy();
			mRestoring = true;
			// Memory mode is cleared so that the next onCreateView derives it again from the
			// features.
			mMemoryMode = false;
			mIsDestroy = true;
		}

		@Override
		public void onDestroyView() {
	        CarouselUtil.Log.d(Thread.currentThread().getName() + ": " + this.getClass().getName()
	        		+ " dispatchDestroyView()");
	        mLocalFragmentManager.dispatchDestroyView();
	        super.onDestroyView();
	        
			// Cleans the model's tasks and drops both cursors once the tab fragments' views are
			// destroyed.
			mModel.cleanTasks();

			if(mContentAdapter!=null)
				mContentAdapter.changeCursor(null);
			
			if(mTabListAdapter!=null)
				mTabListAdapter.changeCursor(null);
		}
		
		/**
		 * Only logs the failed operation; nothing is retried or rolled back.
		 */
		void onExceptionHandle( int token, Object cookie, 
				   int type, Uri uri,
				   ContentValues values, 
				   String selection, String[] selectionArgs) {
			CarouselUtil.Log.d("datebase error: dismiss window type " + type + 
					" uri " + uri.toString() + " values " + (values != null ? values.toString() : " null ") +
					" selection " + selection + " selectionArgs " + (selectionArgs != null ? Arrays.toString(selectionArgs) : " null"));
		}
		
		void onContentCursorBuildComplete(Cursor cursor)
		{
			if(mContentAdapter!=null)
				mContentAdapter.changeCursor(cursor);
		}

		@Override
		public void onHiddenChanged(boolean hidden) {
			CarouselUtil.Log.d(Thread.currentThread().getName() + ": " + this.getClass().getName()
					+ " dispatchHiddenChanged(" + hidden + ")");
	        mLocalFragmentManager.dispatchHiddenChanged(hidden);
		}

		@Override
		public void onPause() {
			CarouselUtil.Log.v("CarouselFragment onPause");
			// Pauses the content and tab widget views before the try block, so they are paused
			// even if a dispatch below throws.
			mTabHost.mTabContent.doPause();
			mTabHost.mTabWidget.doPause();
			try {
				mPausing = true;
				CarouselUtil.disableGc(false);
				if(getActivity() != null && getActivity().getWindow() != null){
					CarouselUtil.Log.d(Thread.currentThread().getName() + ": " + this.getClass().getName()
							+ " dispatchPause()");
					mLocalFragmentManager.dispatchPause(getActivity().isFinishing()
			                    || getActivity().getWindow().isDestroyed());
				}
		        super.onPause();
		        // Cancels a pending task query and clears the started flag so onResume or
		        // endTransaction can issue it again.
		        if(!isMemoryMode() && mContentAdapter!=null){
		        	mIsStartQueryCalled = false;
		        	mContentAdapter.getHandler().cancelOperation(TOKEN_GALLERY);
		        }
		        // Writes every cached local provider, shared by all instances, at each pause.
		        if (mResolver != null)
		        {
		        	mResolver.save();
		        }
			} finally {
				mPausing = false;
			}
		}
		
		@Override
		public void onResume() {
			  CarouselUtil.Log.v("CarouselFragment onResume " + mRestoring);
		        super.onResume();
		        
				
		        // Requeries only when no cursor is attached; startQuery applies its own guards as
		        // well.
		        if(mContentAdapter!=null && mContentAdapter.getCursor()==null)
		        	startQuery();
				
		        CarouselUtil.Log.d(Thread.currentThread().getName() + ": " + this.getClass().getName()
		        		+ " dispatchResume()");
		        mLocalFragmentManager.dispatchResume();		
		
		        mTabHost.requestLayoutIfRequired();
		        mTabHost.mTabWidget.doResume();
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);

			String currentTab = null;
	        if (mTabHost != null) {
	            currentTab = mTabHost.getCurrentTabTag();
	        }
            if (currentTab != null) {
                outState.putString(mBundleKeyPrefix + "currentTab", currentTab);
            }
					
	        // Keys carry the class prefix, such as "CarouselFragment.currentTab", and match what
	        // onCreateView reads back.
	        outState.putString(mBundleKeyPrefix + "globalId", mLocalFragmentManager.getGlobalId());
	        mLocalFragmentManager.dispatchSaveInstanceState(outState);
		}
		
	    @Override
	    public void onStart() {
	    	super.onStart();
			// The current tab is picked before endTransaction starts processing and before the tab
			// fragments are started.
			initCurrentTab();
			
			// Closes the bracket opened in onCreate: the counter goes from 1 to 0, the model
			// starts processing with the activity, and the first query runs if no cursor is
			// attached and memory mode is off.
			endTransaction();
			
			CarouselUtil.Log.d(Thread.currentThread().getName() + ": " + this.getClass().getName()
					+ " dispatchStart()");
	        mLocalFragmentManager.dispatchStart();
	    }
	    
		/**
		 * Called when the current tab is changed.
		 */
		public void onCurrentTabChanged(String currentTag) {
			// Do nothing. Subclasses may override.
		}
		
		public void onCurrentTabChanged(String currentTag, String fromTag) {
			// Do nothing. Subclasses may override.
		}
		
		/**
		 * Returns the host which wraps all content views.
		 */
		public CarouselHost getCarouselHost() {
			// Throws until onCreateView has built the host.
			if (mTabHost == null) {
				throw new RuntimeException(
						"CarouselFragment " + this + " did not call through to super.onCreateView()");
			}
			return mTabHost;
		}
		
		/**
		 * return internal {@link CarouselWidget} which shows Contents and Tabs on screen.
		 */
		public CarouselWidget getCarouselWidget() {
			if ((mTabHost != null) && (mTabHost.mTabWidget != null)) {
				return mTabHost.mTabWidget;
			} else {
				throw new RuntimeException(
						"CarouselFragment " + this + " did not call through to super.onCreateView()");
			}
		}
		
		/**
		 * Defines the default tab to show by its position; clears any default tag.
		 */
		public void setDefaultTab(int index){
			mDefaultTab = null;
			mDefaultTabIndex = index;
		}
		
		public void setDefaultTab(String tag){
			mDefaultTab = tag;
			mDefaultTabIndex = -1;
		}
		
	  	/**
	  	 * FEATURE_NORMAL clears all bits, and each overscroll value needs an existing host and
	  	 * content view or it returns false. Any other value is ORed in: requesting 0x0001 and then
	  	 * 0x0008 leaves mFeatures at 0x0009. Every other path returns true.
	  	 */
	  	public final boolean requestCarouselFeature(int featureId) {
	        boolean res = true;  
	        if(featureId==CarouselFragment.FEATURE_NORMAL)
	        	mFeatures = 0;
	        else if(featureId==CarouselFragment.FEATURE_OVERSCROLL_ENABLE)
	        {
	        	if (mTabHost == null)
	        		return false;
	        	if (mTabHost.mTabContent == null)
	        		return false;
	        	mTabHost.mTabContent.ENABLE_OVERSCROLL_BOUNCING = true;
	        }
	        else if(featureId==CarouselFragment.FEATURE_OVERSCROLL_DISABLE)
	        {
	        	if (mTabHost == null)
	        		return false;
	        	if (mTabHost.mTabContent == null)
	        		return false;
	        	mTabHost.mTabContent.ENABLE_OVERSCROLL_BOUNCING = false;
	        }
	        else 
	        {
	        	mFeatures |= featureId;
	        	
	        }
	        return res;
			
		}
		
		/**
		 * The listener is always stored, so a host built later by onCreateView still receives it.
		 */
		public void setOnTabChangedListener(CarouselHost.OnTabChangeListener l)
		{
			
			if(mTabHost==null)
				mHostOnTabChangeListener = l;
			else{
				mHostOnTabChangeListener =l;
				mTabHost.setOnTabChangedListener(l);
			}
		}
		
		/**
		 * Picks up current selected tab. Fragment instantiation is included if
		 * necessary. This action should be applied to current tab only, or it
		 * could cause potential issues.
		 */
		void initCurrentTab() {
			if (mTabHost == null)
				return;
			String restoredCurrentTab = mTabHost.getBackUpCurrentTag();
			if (restoredCurrentTab != null) {
			    // tab host restored data is the highest priority
				mTabHost.setCurrentTabByTag(restoredCurrentTab);
			}
			if (mTabHost.getCurrentTab() < 0) {
				if (mDefaultTab != null)
					mTabHost.setCurrentTabByTag(mDefaultTab);
				else if (mDefaultTabIndex >= 0)
					mTabHost.setCurrentTabUtil(mDefaultTabIndex);
			}
		}
		
		boolean isDestroy()
		{
			return mIsDestroy;
		}
		
		/**
		 * Counts as editing while the panel fragment exists and is not detached; removal by the
		 * back stack pop makes it null.
		 */
		protected boolean isInEditMode() {
			Fragment editPanel = getFragmentManager().findFragmentByTag("CarouselEditPanel");
			return (editPanel != null)? !editPanel.isDetached() : false;
		}
		
		public void edit() {
			enterEditMode();
		}
		
		public void exitEdit() {
			exitEditMode();
		}
		
		/**
		 * Requires memory mode off, no open panel, a resumed fragment, and a view whose window is
		 * not GONE.
		 */
		public boolean shouldEnterEditMode() {
			View decorView = getView();
			
			if(!isMemoryMode() && !isInEditMode() && isResumed() && (decorView != null && decorView.getWindowVisibility() != View.GONE))
				return true;
			else
				return false;
		}
		
		protected void onEditDrawerAboutToOpen() {};
		
		protected void onEditDrawerCompleteClose() {};
		
		protected void enterEditMode() {
			if (shouldEnterEditMode())
			{
				
				TabReorderFragment ef = new CarouselReorderFragment();
				ef.setAdapter(mTabListAdapter);
				getFragmentManager().beginTransaction()
					.add(android.R.id.tabhost, ef, "CarouselEditPanel")
					.addToBackStack("CarouselEditMode")
					.commit();
				// Runs the add at once so the panel is attached before focus checking stops and
				// the listener and subclass hooks run.
				getFragmentManager().executePendingTransactions();
								
				
				mTabHost.mTabContent.dontCheckChildFocus();
				if (editModeListener != null)
					editModeListener.onEnter();

				onEditDrawerAboutToOpen();				
			}
		}
		
		protected void exitEditMode() {
			
			if(isMemoryMode())
				return;
			
			// Pops the edit entry and everything above it. The listener, hooks and focus restore
			// run only if something was popped.
			if (getFragmentManager().popBackStackImmediate("CarouselEditMode", FragmentManager.POP_BACK_STACK_INCLUSIVE))
			{
				if (editModeListener != null)
					editModeListener.onExit();

				onEditDrawerCompleteClose();

				mTabHost.mTabContent.checkChildFocus();
				View view = mTabHost.mTabContent.getSelectedView();
				
				if (view != null)
					view.requestFocus();
			}
		}
		
		public void setEditModeListener(EditModeListener listener) {
			editModeListener = listener;
		}
		
		public void setGId(int GID) {
			setGId(Integer.toString(GID));
		}
		
		/**
		 * Throws once onCreate has added the gId parameter. setGId(7) stores "7". The global id
		 * set here is replaced by the one onCreateView builds.
		 */
		public void setGId(String GID) {
			if(mTaskUri.getQueryParameter("gId") != null)
			{
				throw new RuntimeException("Please invoke setGID() before onCreate(). Invoking in constructor is recommended.");
			}
			mGID = GID;
			mLocalFragmentManager.setGlobalId(this.getClass().getSimpleName()+"."+getGId());

		}
		
		/**
		 * Refuses to nest: it returns false while a bracket is open and otherwise moves the
		 * counter from 0 to 1.
		 */
		public boolean beginTransaction(){
			if(mTransactionCounter!=0)
				return false;
			if(mHandler!=null && mTransactionCounter==0)
				mHandler.setToQueueMode(false);
			
			mTransactionCounter++;

			return true;
		}
		
		/**
		 * Processing and the query start on every call, not only when the counter reaches 0. Extra
		 * calls leave the counter at 0 instead of going negative.
		 */
		public void endTransaction()
		{
			mTransactionCounter--;
			
			if(mModel!=null)
			{
				mModel.startProcessingOperations(getActivity());
				
				if(mContentAdapter!=null && getWidgetAdapterCursor()==null && !isMemoryMode())
					startQuery();
			}
			
			if(mTransactionCounter<0)
				mTransactionCounter=0;
		}
		
		void showCarousel(){
			mTabHost.showTabWidget(true);
		}
		
		void hideCarousel(){
			mTabHost.hideTabWidget(true);
		}
		
		
		void setMemoryMode(boolean memory){
			mMemoryMode = memory;			
		}
		
		boolean isMemoryMode(){
			return mMemoryMode;
		}
		
		ContentResolver getContentResolver(Context context)
		{
		      // For one specific application package, unless the carousel.local.provider system
		      // property is true, two carousel preference files are deleted and the platform
		      // resolver is used. Every other case gets the shared local resolver.
		      if("com.htc.friendstream".equals(context.getApplicationContext().getPackageName())
		    		  && !SystemProperties.getBoolean("carousel.local.provider", false))
		      {
		    	  File sharedPrefsFile = context.getSharedPrefsFile("carousel.tasks");
		    	  sharedPrefsFile.delete();
		    	  
		    	  sharedPrefsFile = context.getSharedPrefsFile("carousel.tips");
		    	  sharedPrefsFile.delete();
		    	  
		    	  return context.getContentResolver();
		      }
		      
			  if (mResolver == null)
			  {

				  mResolver = new CarouselContentResolver(context.getApplicationContext());
			  }
			  return mResolver;
		}
		
		
		void setAlternativeTabName(final String tag, final CharSequence text) {
			// While the host is busy the update is deferred and a flush is queued. The runnable
			// checks attachment again because it runs later.
			if (mTabHost.isBusy()) {
				enqueueSettingActionIfRequired();
				// Deferred actions are keyed by kind and tag, so a later deferred call replaces
				// only an earlier one of its kind for the same tag. The runnable checks attachment
				// again because it runs later.
				deferredActions.put("alternativeTabName." + tag, new Runnable() {
					@Override
					public void run() {
						if(!isDetached()&&isAdded()&&!isRemoving()) {
							mModel.setAlternativeTabName(getActivity(), tag, text);
						}
					}
				});
			} else {
				mModel.setAlternativeTabName(getActivity(), tag, text);
			}
		}

		int setCountText(final String tag, final CharSequence text) {
			// While busy it returns -1 and defers. Calls with "3" and then "5" for tag "mail"
			// leave only the "countText.mail" entry, which carries "5".
			if (mTabHost.isBusy()) {
				enqueueSettingActionIfRequired();
				deferredActions.put("countText." + tag, new Runnable() {
					@Override
					public void run() {
						if(!isDetached()&&isAdded()&&!isRemoving()) {
							mModel.setCountText(getActivity(), tag, text);
						}
					}
				});
				return -1;
			} else {
				return mModel.setCountText(getActivity(), tag, text);
			}
		}

		/**
		 * Same deferral as setCountText, with its own key kind, so a visibility update does not
		 * replace a pending text update.
		 */
		int setCountVisible(final String tag, final boolean enable) {
			if (mTabHost.isBusy()) {
				enqueueSettingActionIfRequired();
				deferredActions.put("countVisibility." + tag, new Runnable() {
					@Override
					public void run() {
						if(!isDetached()&&isAdded()&&!isRemoving()) {
							mModel.setCountTextVisible(getActivity(), tag, enable);
						}
					}
				});
				return -1;
			} else {
				return mModel.setCountTextVisible(getActivity(), tag, enable);
			}
		}

		public CarouselReorderAdapter getReorderAdapter() {
			return mTabListAdapter;
		}
		
		public CarouselContentAdapter getContentAdapter() {
			return mContentAdapter;
		}
	    
		void enqueueAction(Runnable action) {
			if (mQueuedActions == null) {
				mQueuedActions = new ArrayList<Runnable>();
			}
			mQueuedActions.add(action);
		}
		
		void addAndSyncTask(TaskInfo info)
		{
			mModel.addTaskToDatabase(getActivity(), info);
		}
		
		void removeTagFromDB(String tag) {
			mModel.removeTagFromDB(getActivity(), tag);
		}
		
	    /**
	     * The flush clears deferredSetting before running, so updates made during the flush queue
	     * a new one. It copies and empties the map first, so deferred runnables can add entries
	     * safely.
	     */
	    private void enqueueSettingActionIfRequired() {
	    	if(deferredSetting==null){
		    	Runnable action = new Runnable() {
		    		@Override
					public void run() {
		    			deferredSetting = null;
		    			Runnable[] actions = new Runnable[deferredActions.size()];
		    			deferredActions.values().toArray(actions);
		    			deferredActions.clear();
		    			for (Runnable a : actions)
		    				a.run();
		    		}
		    	};
		    	enqueueAction(deferredSetting = action);
	    	}
	    }
	    
		/**
		 * The queue is cleared before posting. If there is no view at that point, the actions stay
		 * queued for a later call.
		 */
		void executeQueuedActions() {
			// The queue is cleared before posting. If there is no view at that point, the
			// actions stay queued for a later call.
			if ((mQueuedActions != null) && !isDetached() && isAdded() && !isRemoving() && getView() != null) {
				Runnable[] actions = new Runnable[mQueuedActions.size()];
				mQueuedActions.toArray(actions);
				mQueuedActions.clear();
				View view = getView();
				for (Runnable a : actions)
					view.post(a);
			}
		}
		
		/**
		 * Queries host rows (is_host=1) ordered by task_order. The flag is set even when an
		 * existing cursor stopped the query, so no query runs until onPause clears it.
		 */
		void startQuery(){
			if(!isMemoryMode()){
		        if(mContentAdapter!=null 
		        		&& getWidgetAdapterCursor()==null
		        		&& !mIsStartQueryCalled
		        		&&!mMemoryMode)
		        	mContentAdapter.getHandler().startQuery(TOKEN_GALLERY, null, mTaskUri, null, "is_host=1", null, "task_order");
				mIsStartQueryCalled = true;
			}
		}
		
		
		Cursor getWidgetAdapterCursor(){
			if(mContentAdapter==null)
				return null;
			else
				return mContentAdapter.getCursor();
		}
		
		/**
		 * The carousel is shown only for two or more rows; one or zero rows hides it, and a null
		 * cursor leaves visibility as it is.
		 */
		void setWidgetAdapterCursor(Cursor cursor){
			mContentAdapter.changeCursor(cursor);
			
			if(cursor != null){
				if(cursor.getCount() > 1)
					showCarousel();
				else
					hideCarousel();
			}
		}
		
		void setBinAdapterCursor(Cursor cursor){
			mTabListAdapter.changeCursor(cursor);
		}
		
		/**
		 * Prefers the positive container id of an existing tab fragment and caches it. Otherwise
		 * it reuses the cached id, or makes and caches a new one.
		 */
		int getTabContentViewId(String tabKey)
		{
			Fragment fragment = mLocalFragmentManager.getFragment(tabKey);
			if(fragment!=null)
			{
				int tabContentViewId = mLocalFragmentManager.getContainerId(fragment);
				if(tabContentViewId>0)
				{
					tabContentViewIds.put(tabKey, tabContentViewId);
					return tabContentViewId;
				}
			}
			Integer tabContentViewId = tabContentViewIds.get(tabKey);
			if(tabContentViewId==null)
			{
				tabContentViewId = createTabContentViewId();
				tabContentViewIds.put(tabKey, tabContentViewId);
			}
			return tabContentViewId;
		}
		
		boolean isPausing()
		{
			return mPausing;
		}
		
		int getStateMode(){
			return mStateMode;
		}
		
		CarouselModel getModel(){
			return mModel;
		}
		
		/**
		 * Resolves every authority name to one cached CarouselLocalProvider. Release calls do
		 * nothing, so providers live as long as the static resolver.
		 */
		private static class CarouselContentResolver extends ContentResolver
		{
			  private Map<String, IContentProvider> providers = new HashMap<String, IContentProvider>();
			  public CarouselContentResolver(Context context) {
				super(context);
			}

			@Override
			protected IContentProvider acquireProvider(Context context,
					String name) {
				// Sends stable requests to the unstable path so both share the same cache.
				return acquireUnstableProvider(context, name);
			}

			@Override
			public boolean releaseProvider(IContentProvider provider) {
				return true;
			}

			@Override
			protected IContentProvider acquireUnstableProvider(Context c,
					String name) {
				IContentProvider provider = providers.get(name);
				if (provider == null)
				{
					provider = new CarouselLocalProvider(c, name);
					providers.put(name, provider);
				}
				return provider;
			}

			@Override
			public boolean releaseUnstableProvider(IContentProvider icp) {
				return true;
			}

			@Override
			public void unstableProviderDied(IContentProvider icp) {
			}
			
			/**
			 * Asks each cached provider that is a CarouselLocalProvider to save; onPause calls
			 * this.
			 */
			public void save()
			{
				for (String name : providers.keySet())
				{
					IContentProvider provider = providers.get(name);
					if (provider instanceof CarouselLocalProvider)
						((CarouselLocalProvider)provider).save();
				}
			}
		}
}
