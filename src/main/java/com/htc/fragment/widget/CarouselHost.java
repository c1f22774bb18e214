/*
 * Hosts a tabbed carousel as a FrameLayout that stacks a header strip, a tab widget, a content
 * gallery and a hidden hook layout, with an optional footer added on demand. initHostLayout builds
 * the children, and setup then wires in the carousel fragment, local fragment manager and adapter,
 * so it must follow initHostLayout and precede any tab call. Each tab is a TabSpec kept in the
 * carousel model's table by tag, while positions come from the adapter cursor, whose tags may
 * carry a "gId:" prefix that is stripped before lookup. setCurrentTabUtil swaps fragments through
 * IntentContentStrategy objects and notifies listeners. onMeasure recomputes header, widget,
 * content and footer margins whenever no show or hide animation holds them.
 */
package com.htc.fragment.widget;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.htc.fragment.app.LocalFragmentManager;
import com.htc.htcjavaflag.HtcBuildFlag;
import com.htc.lib1.autotest.middleware.CSRController;
import com.htc.srci.CarouselFragmentCSRController;
import com.htc.util.res.HtcResUtil;
import com.htc.view.tabbar.TabBar;
import com.htc.widget.ActionBarExt;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CarouselHost extends FrameLayout implements ViewTreeObserver.OnTouchModeChangeListener {
    private static final boolean LOCAL_LOGV = false;
    public static final int TASK_STATE_UNREMOVABLE = 101;
    private View mCurrentView = null;
    private LocalFragmentManager mLocalFragmentManager;
    /**
     * Default display, fetched lazily by the first of initHostLayout, onMeasure, showFooter or
     * hideFooter that needs it; rotation 0 or 180 is treated as portrait everywhere.
     */
    private Display display = null;
    /**
     * Tab selection deferred until the activity is resumed; requestLayoutIfRequired replays a
     * String as a tag or an Integer as an index and then clears it.
     */
    private Object setCurrentTabBeforeResumed = null;
    /**
     * Set from bit value 4 of the flag given to initHostLayout; when true the header view is shown
     * and the widget, content and footer start below headerHeight plus translucentReserve.
     */
    private boolean reserveHeaderSpacing = false;
    /**
     * Tag that should become current, kept apart from mCurrentTabTag; setCurrentTabByTag,
     * setNextTab and testSetTabOfHost write it.
     */
    protected String mBackupCurrentTag;
    public CarouselContentGallery mTabContent;
    private boolean mIsAutomotiveMode;
    /**
     * Per-tag background from each CarouselTabSpec, read by IntentContentStrategy.setBackground; a
     * null entry falls back to the host background or the dark skin color.
     */
    private HashMap<String, Drawable> mTabBackground = new HashMap<String, Drawable>();
    public static final int TASK_STATE_DEFAULT = 99;
    Resources eresources = null;
    public static final int TASK_STATE_POOL = 100;
    /**
     * When verbose logging is enabled for the "TabBackground" log tag, tabs without their own
     * drawable get no fallback background at all.
     */
    static boolean BACKGROUND_DEBUG = Log.isLoggable("TabBackground", Log.VERBOSE);
    private CarouselFragmentCSRController mController;
    private View mFooter = null;
    private ActionBarExt mActionBar = null;
    /**
     * The three animation flags below and isDoingTabBarAnimation stop onMeasure from touching
     * margins while an animation owns them; isFooterBlocked reports the two footer flags.
     */
    private boolean isDoingFooterShowAnimation = false;
    private boolean isDoingFooterHideAnimation = false;
    private boolean isFooterShowing = false;
    private boolean isDoingTabBarAnimation = false;
    /**
     * headerHeight, widgetHeight and footerSize are -1 until initHostLayout loads them; onMeasure
     * treats a negative headerHeight as a reason to reload all three.
     */
    private int headerHeight = -1;
    /**
     * Status bar height in pixels, set by setup only when header spacing is reserved and the
     * window has the translucent status flag; otherwise it stays 0.
     */
    private int translucentReserve = 0;
    private int widgetHeight = -1;
    private int footerSize = -1;
    /**
     * Orientation at the last dimension load; onMeasure reloads dimensions and the header
     * background when the current rotation disagrees with it.
     */
    private boolean isCurrentPortrait = true;
    /**
     * When true, the private addTab writes a TaskInfo record with isHost 1 for each tab added
     * through addTabUtil.
     */
    private boolean mIsProviderAP;
    /**
     * Set in setup to the carousel gId followed by a colon; cursor tags that start with it are
     * shortened to the bare tag used as the TabSpec key.
     */
    private String mTabPrefix;
    private OnTabChangeListener mOnTabChangeListener;
    OnScrollListener mScrollListener = null;
    private boolean usingBackground = true;
    /**
     * Set when requestLayout was refused while the carousel was pausing; requestLayoutIfRequired
     * performs the refused layout later.
     */
    private boolean mRequestLayoutWhenResuming;
    private CarouselFragment mCarousel;
    View mHeader;
    CarouselWidget mTabWidget;
    HookFrameLayout mTabHook;
    boolean mLayoutDebug = false;
    private OnStateChangedListener mOnStateChangedListener = null;
    /**
     * Both constructors leave the host empty; initHostLayout and setup must run before tabs are
     * added or selected.
     */
    public CarouselHost(Context context) {
        super(context);
        initCarouselHost();
        mBackupCurrentTag = null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    public CarouselHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCarouselHost();
        mBackupCurrentTag = null;
    }

    /**
     * Clears the current tab state; a null mCurrentTabTag makes the next setCurrentTabUtil call do
     * a full switch.
     */
    private void initCarouselHost() {
        mCurrentTabTag = null;
        mCurrentView = null;
    }

    /**
     * Bare tag of the tab on screen, or null; closeTabByTag, removeTab and onDetachedFromWindow
     * reset it so the next selection cannot take the same-tab shortcut.
     */
    protected String mCurrentTabTag;

    // saves the resources of the indicator into a TaskInfo and syncs it to the Carousel
    private void addTab(final TabSpec spec, final boolean removable) {
        // Both strategies must be set or IllegalArgumentException is thrown. A record is written
        // only in provider mode, with isHost 1 and isRemovable taken from the flag. taskOrder is
        // one past the current count, so with three tabs the new task gets order 4. The casts rely
        // on the spec having been built by this class's setIndicator and setContent.
        if (spec.mIndicatorStrategy == null)
            throw new IllegalArgumentException("you must specify a way to create the tab indicator.");
        if (spec.mContentStrategy == null)
            throw new IllegalArgumentException("you must specify a way to create the tab content");
        if (mIsProviderAP) {
            TaskInfo tI = new TaskInfo();
            LabelAndIconIndicatorStategy is = (LabelAndIconIndicatorStategy) spec.mIndicatorStrategy;
            tI.gId = mCarousel.getGId();
            tI.taskTag = spec.getTag();
            tI.taskName = is.mLabelResource.resourceName;
            tI.resPackage = is.mIconReource.packageName;
            tI.icon = is.mIconReource.resourceName;
            tI.selectedIcon = is.mSelectedIconResource.resourceName;
            tI.overlay = is.mOverylayResource.resourceName;
            tI.intentUri = ((IntentContentStrategy) spec.mContentStrategy).mIntent.toUri(0);
            tI.isHost = 1;
            tI.taskOrder = 1 + getTabCount();
            if (removable)
                tI.isRemovable = 1;
            else
                tI.isRemovable = 0;
            mCarousel.addAndSyncTask(tI);
        }
    }

    /**
     * Resolves the four resource ids either from the given context, when eresources is null, or by
     * name from eresources, and hands the resulting spec to the private addTab.
     */
    private void addTabUtil(final String key,
                            final Context context,
                            final int titleId,
                            final int restId,
                            final int onId,
                            final int overlayId,
                            final Intent intent,
                            final boolean removable) {
        if (eresources == null) {
            final Intent.ShortcutIconResource title = Intent.ShortcutIconResource.fromContext(context, titleId);
            Intent.ShortcutIconResource rest = Intent.ShortcutIconResource.fromContext(context, restId);
            Intent.ShortcutIconResource on = Intent.ShortcutIconResource.fromContext(context, onId);
            Intent.ShortcutIconResource overlay = Intent.ShortcutIconResource.fromContext(context, overlayId);
            addTab(newTabSpec(key).setIndicator(title, rest, on, overlay).setContent(intent, title), removable);
        } else {
            // With eresources set, each resource gets a fixed package literal and the full
            // resource name that eresources reports for the id.
            Intent.ShortcutIconResource on = new Intent.ShortcutIconResource();
            Intent.ShortcutIconResource rest = new Intent.ShortcutIconResource();
            Intent.ShortcutIconResource title = new Intent.ShortcutIconResource();
            Intent.ShortcutIconResource overlay = new Intent.ShortcutIconResource();
            on.packageName = "fake package";
            on.resourceName = eresources.getResourceName(onId);
            rest.packageName = "fake package";
            rest.resourceName = eresources.getResourceName(restId);
            title.packageName = "fake package";
            title.resourceName = eresources.getResourceName(titleId);
            overlay.packageName = "fake package";
            overlay.resourceName = eresources.getResourceName(overlayId);
            addTab(newTabSpec(key).setIndicator(title, rest, on, overlay).setContent(intent, title), removable);
        }

    }

    /**
     * Any footer animation still running is cancelled first, with its listener removed so that its
     * end callback cannot finish an old show or hide. Without animation the hide completes at
     * once. With animation the footer slides footerSize pixels down in portrait or right in
     * landscape over 150 ms, and hideFooterPost runs when it ends.
     */
    private void hideFooter(final boolean portrait, final boolean animation) {
        if (mFooter.getAnimation() != null) {
            final Animation running = mFooter.getAnimation();
            if (running.hasStarted() && !running.hasEnded()) {
                running.setAnimationListener(null);
                running.cancel();
                mFooter.clearAnimation();
            }
        }
        hideFooterPre();
        if (!animation) {
            hideFooterPost();
            return;
        }
        final Animation animationTransl;
        // TranslateAnimation takes fromX, toX, fromY, toY, so portrait moves along Y from 0 to
        // footerSize and landscape moves along X.
        if (portrait)
            animationTransl = new TranslateAnimation(0, 0, 0, footerSize);
        else
            animationTransl = new TranslateAnimation(0, footerSize, 0, 0);
        animationTransl.setDuration(150);
        animationTransl.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation anim) {
                hideFooterPost();
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationStart(Animation anim) {
            }
        });
        mFooter.setAnimation(animationTransl);
        // Asks for a layout so that the margins cleared in hideFooterPre take effect while the
        // footer slides away.
        mFooter.requestLayout();
    }

    /**
     * Does nothing unless a hide is still pending, so a showFooterPre that ran since, clearing the
     * flag, keeps the footer. Otherwise it detaches the footer from this host if it is a child and
     * sets it GONE.
     */
    private void hideFooterPost() {
        if (!isDoingFooterHideAnimation)
            return;
        if (mFooter.getParent() == this)
            removeView(mFooter);
        mFooter.setVisibility(View.GONE);
        isDoingFooterHideAnimation = false;
    }

    /**
     * Marks the footer as hiding and releases the right and bottom margins that kept room for it;
     * needRelayout tells the gallery to lay out again.
     */
    private void hideFooterPre() {
        isFooterShowing = false;
        isDoingFooterShowAnimation = false;
        isDoingFooterHideAnimation = true;
        ((FrameLayout.LayoutParams) mTabWidget.getLayoutParams()).rightMargin = 0;
        ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).rightMargin = 0;
        ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).bottomMargin = 0;
        mTabContent.needRelayout = true;
    }

    /**
     * Mirror of the private hideFooter: it cancels a running animation, attaches and positions the
     * footer in showFooterPre, then either finishes at once or slides the footer in from
     * footerSize pixels below or to the right over 150 ms. Only the animated path requests a
     * layout, from showFooterPost.
     */
    private void showFooter(final boolean portrait, final boolean animation) {
        if (mFooter.getAnimation() != null) {
            final Animation running = mFooter.getAnimation();
            if (running.hasStarted() && !running.hasEnded()) {
                running.setAnimationListener(null);
                running.cancel();
                mFooter.clearAnimation();
            }
        }
        showFooterPre(portrait);
        if (!animation) {
            showFooterPost(portrait, false);
            return;
        }
        final Animation animationTransl;
        if (portrait)
            animationTransl = new TranslateAnimation(0, 0, footerSize, 0);
        else
            animationTransl = new TranslateAnimation(footerSize, 0, 0, 0);
        animationTransl.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation anim) {
                showFooterPost(portrait, true);
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationStart(Animation anim) {
            }
        });
        animationTransl.setDuration(150);
        mFooter.setAnimation(animationTransl);
    }

    /**
     * Returns unless a show is still pending, so a hide started meanwhile wins. In portrait the
     * content keeps footerSize pixels at its bottom; in landscape the widget and content keep
     * footerSize on their right, e.g. a footerSize of 120 gives both a rightMargin of 120.
     */
    private void showFooterPost(final boolean portrait, final boolean relayout) {
        if (!isDoingFooterShowAnimation)
            return;
        if (portrait) {
            ((FrameLayout.LayoutParams) mTabWidget.getLayoutParams()).rightMargin = 0;
            ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).rightMargin = 0;
            ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).bottomMargin = footerSize;
        } else {
            ((FrameLayout.LayoutParams) mTabWidget.getLayoutParams()).rightMargin = footerSize;
            ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).rightMargin = footerSize;
            ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).bottomMargin = 0;
        }
        // Only the end of an animated show asks for a layout; the immediate path relies on the
        // caller's layout pass.
        if (relayout) {
            mTabWidget.requestLayout();
            mTabContent.requestLayout();
        }
        isDoingFooterShowAnimation = false;
        isFooterShowing = true;
    }

    /**
     * Marks the footer as showing, makes it visible and attaches it if it has no parent. In
     * portrait it sits at the bottom edge, e.g. a height of 1920 with a footerSize of 144 gives a
     * topMargin of 1776. In landscape it sits at the right edge, below the header when header
     * spacing is reserved.
     */
    private void showFooterPre(final boolean portrait) {
        isDoingFooterHideAnimation = false;
        isDoingFooterShowAnimation = true;
        mFooter.setVisibility(View.VISIBLE);
        if (mFooter.getParent() == null)
            addView(mFooter);
        if (portrait) {
            ((FrameLayout.LayoutParams) mFooter.getLayoutParams()).topMargin = getHeight() - footerSize;
            ((FrameLayout.LayoutParams) mFooter.getLayoutParams()).leftMargin = 0;
            return;
        }
        if (reserveHeaderSpacing) {
            ((FrameLayout.LayoutParams) mFooter.getLayoutParams()).topMargin = headerHeight + translucentReserve;
        } else {
            ((FrameLayout.LayoutParams) mFooter.getLayoutParams()).topMargin = 0;
        }
        ((FrameLayout.LayoutParams) mFooter.getLayoutParams()).leftMargin = getWidth() - footerSize;
    }

    /**
     * The background is recorded first for every tab. Tabs flagged isInCarouselWidget go through
     * addTabUtil, whose record is written only in provider mode. Other tabs always get a record
     * here, with isHost 0 and isRemovable 1 whatever the spec says. An alternative name, when
     * present, is applied after the record is synced.
     */
    public void addTab(final Context context, final CarouselTabSpec cTabSPec) {
        mTabBackground.put(cTabSPec.tag, cTabSPec.background);
        if (cTabSPec.isInCarouselWidget) {
            addTabUtil(cTabSPec.tag, context, cTabSPec.str_title_id, cTabSPec.ic_rest_id, cTabSPec.ic_on_id, cTabSPec.ic_overlay_id,
                    cTabSPec.intent, cTabSPec.isRemovable);
        } else {
            TabSpec spec;
            if (eresources == null) {
                final Intent.ShortcutIconResource title = Intent.ShortcutIconResource.fromContext(context, cTabSPec.str_title_id);
                Intent.ShortcutIconResource rest = Intent.ShortcutIconResource.fromContext(context, cTabSPec.ic_rest_id);
                Intent.ShortcutIconResource on = Intent.ShortcutIconResource.fromContext(context, cTabSPec.ic_on_id);
                Intent.ShortcutIconResource overlay = Intent.ShortcutIconResource.fromContext(context, cTabSPec.ic_overlay_id);
                spec = newTabSpec(cTabSPec.tag).setIndicator(title, rest, on, overlay).setContent(cTabSPec.intent, title);
            } else {
                Intent.ShortcutIconResource on = new Intent.ShortcutIconResource();
                Intent.ShortcutIconResource rest = new Intent.ShortcutIconResource();
                Intent.ShortcutIconResource title = new Intent.ShortcutIconResource();
                Intent.ShortcutIconResource overlay = new Intent.ShortcutIconResource();
                on.packageName = "fake package";
                on.resourceName = eresources.getResourceName(cTabSPec.ic_on_id);
                rest.packageName = "fake package";
                rest.resourceName = eresources.getResourceName(cTabSPec.ic_rest_id);
                title.packageName = "fake package";
                title.resourceName = eresources.getResourceName(cTabSPec.str_title_id);
                overlay.packageName = "fake package";
                overlay.resourceName = eresources.getResourceName(cTabSPec.ic_overlay_id);
                spec = newTabSpec(cTabSPec.tag).setIndicator(title, rest, on, overlay).setContent(cTabSPec.intent, title);
            }

            // Builds the same record as the private addTab, reading the label and icon names back
            // from the indicator strategy; taskOrder is one past the current tab count.
            TaskInfo tI = new TaskInfo();
            LabelAndIconIndicatorStategy is = (LabelAndIconIndicatorStategy) spec.mIndicatorStrategy;
            tI.gId = mCarousel.getGId();
            tI.taskTag = spec.getTag();
            tI.taskName = is.mLabelResource.resourceName;
            tI.resPackage = is.mIconReource.packageName;
            tI.icon = is.mIconReource.resourceName;
            tI.selectedIcon = is.mSelectedIconResource.resourceName;
            tI.overlay = is.mOverylayResource.resourceName;

            tI.intentUri = ((IntentContentStrategy) spec.mContentStrategy).mIntent.toUri(0);
            tI.isHost = 0;
            tI.isRemovable = 1;
            tI.taskOrder = 1 + getTabCount();
            mCarousel.addAndSyncTask(tI);
        }
        if (cTabSPec.alternativeName != null) {
            setAlternativeTabName(cTabSPec.tag, cTabSPec.alternativeName);
        }
    }

    // /////////////////////////////////////////////////////////////////////
    public void addTabs(final Context context, final CarouselTabSpec... cTabSPecs) {
        // Adding runs inside one carousel transaction, and initCurrentTab is called after the last
        // tab. endTransaction runs in finally, and only when beginTransaction returned true, so a
        // failing addTab still ends a transaction this call opened.
        final boolean transactionlock = mCarousel.beginTransaction();
        try {
            for (final CarouselTabSpec cTabSPec : cTabSPecs) {
                addTab(context, cTabSPec);
            }
            mCarousel.initCurrentTab();
        } finally {
            if (transactionlock)
                mCarousel.endTransaction();
        }
    }

    /**
     * Lets the tab's strategy drop its fragment if sync marked it dirty, then clears the current
     * tag so the next setCurrentTabUtil does a full switch instead of only resuming.
     */
    void closeTabByTag(final String tag) {
        if (tag != null) {
            TabSpec tabSpec = getTabSpec(tag);
            if (tabSpec != null && tabSpec.mContentStrategy != null)
                tabSpec.mContentStrategy.tabClosed();
            mCurrentTabTag = null; // to setCurrentTab function
        }
    }

    // to sync the status of current tab
    void doCurrentTabPause() {
        // Forwards to the current strategy's tabOnPaused, which dispatches a pause through the
        // local fragment manager; nothing happens when the tag has no spec or content strategy.
        TabSpec tabSpec = getTabSpec(mCurrentTabTag);
        if (tabSpec != null && tabSpec.mContentStrategy != null) {
            tabSpec.mContentStrategy.tabOnPaused();
        }
    }

    void doCurrntTabResume() {
        // Counterpart of doCurrentTabPause, dispatching a resume through the current tab's content
        // strategy.
        TabSpec tabSpec = getTabSpec(mCurrentTabTag);
        if (tabSpec != null && tabSpec.mContentStrategy != null) {
            tabSpec.mContentStrategy.tabOnResume();
        }
    }

    /**
     * Find the fragment according to its tag.
     *
     * @param tag tag name
     * @return the fragment
     */
    public Fragment findTabFragmentByTag(final String tag) {
        // A null or empty tag is logged and yields null. The current tab is answered by the
        // fragment manager's current fragment, and any other tag by a lookup by tag.
        if (tag == null || tag.length() == 0) {
            CarouselUtil.Log.e("Invalid empty tag name");
            return null;
        }
        if (mCurrentTabTag != null && mCurrentTabTag.equals(tag)) {
            CarouselUtil.Log.w("Found the current tab!");
            Fragment current = mLocalFragmentManager.getCurrentFragment();
            return current;
        }
        return mLocalFragmentManager.getFragment(tag);

    }

    String getBackUpCurrentTag() {
        return mBackupCurrentTag;
    }

    public CarouselFragment getCarousel() {
        return mCarousel;
    }

    public CarouselWidget getCarouselWidget() {
        return mTabWidget;
    }

    /**
     * Position of the current tab in the adapter cursor, or -1 when no tab is current or the tag
     * is not found.
     */
    public int getCurrentTab() {
        return getPositionForTag(mCurrentTabTag);
    }

    public Fragment getCurrentTabFragment() {
        if (mCurrentTabTag != null) {
            return mLocalFragmentManager.getCurrentFragment();
        }
        return null;
    }

    public String getCurrentTabTag() {
        return mCurrentTabTag;
    }

    /**
     * Uses the cursor position of the current tag as a child index into the widget; a position of
     * -1 makes getChildAt return null.
     */
    public View getCurrentTabView() {
        if (mCurrentTabTag != null) {
            int position = getPositionForTag(mCurrentTabTag);
            return mTabWidget.getChildAt(position);
        }
        return null;
    }

    public View getCurrentView() {
        return mCurrentView;
    }

    /**
     * Linear scan over positions that rebuilds each TabSpec from the cursor; returns -1 for a null
     * tag or when no spec carries the tag.
     */
    int getIndexByTag(final String tag) {
        if (tag == null)
            return -1;
        final int tabCount = getTabCount();
        for (int i = 0; i < tabCount; i++) {
            final TabSpec tabSpec = (TabSpec) getTabSpec(i);
            if (tabSpec != null && tabSpec.getTag() != null && tabSpec.getTag().equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    OnStateChangedListener getOnStateChangedListener() {
        return mOnStateChangedListener;
    }

    int getPositionForTag(final String tag) {
        // Walks the adapter cursor from its first row and counts rows until the task_tag column,
        // with the gId prefix removed, equals the tag. For example, with the prefix "7:" a row
        // "7:mail" matches "mail". A null cursor, an empty cursor or no match gives -1, and the
        // cursor is left on the matched row.
        if (tag == null || tag.length() == 0)
            return -1;
        final Cursor cursor = ((CarouselContentAdapter) mTabContent.getAdapter()).getCursor();
        if (cursor == null)
            return -1;
        int position = -1;
        final int colIndex = cursor.getColumnIndexOrThrow("task_tag");
        cursor.moveToFirst();
        do {
            // The empty-cursor test sits inside the loop because moveToFirst has no row to land on
            // when the count is 0.
            if (cursor.getCount() == 0)
                return -1;
            position++;
            String column = cursor.getString(colIndex);
            if (column.startsWith(mTabPrefix))
                column = column.substring(mTabPrefix.length());
            if (column.equals(tag))
                return position;
        } while (cursor.moveToNext());
        return -1;
    }

    /**
     * hooks to CarouselFragment to grab/inject HTCTS methods
     *
     * @return the interface of System Robot Controller
     */
    public CSRController getSRController() {
        // The controller is created once per host, but the package name and context are applied
        // again on every call.
        if (mController == null)
            mController = new CarouselFragmentCSRController(mCarousel, getHandler());
        mController.setPackageName(mContext.getPackageName());
        mController.setContext(mContext);
        return mController;
    }

    public FrameLayout getTabContentView() {
        String tag = mCurrentTabTag;
        // The carousel maps the tag to a container id, and the lookup is limited to the content
        // gallery's descendants, so a container parked elsewhere is not found.
        int vId = mCarousel.getTabContentViewId(tag);
        FrameLayout view = (FrameLayout) mTabContent.findViewById(vId);
        return view;
    }

    /**
     * @return the number of tabs
     */
    public int getTabCount() {
        // The widget and the gallery share one adapter, set in setup, so this count matches the
        // rows of the cursor used for positions.
        return ((TabBar.TabAdapter) mTabWidget.getAdapter()).getCount();

    }

    /**
     * @param pos value should be positive
     *
     * @return the TabSpec according to its gallery position in AdapterView.
     */

    TabSpec getTabSpec(final int pos) {
        // Moves the cursor to pos, reads and strips the tag, then moves the cursor back to its
        // first row before looking the tag up in the model's spec table. A negative position or a
        // null cursor returns null.
        TabSpec tabSpec = null;
        if (pos >= 0) {
            final Cursor cursor = ((CarouselContentAdapter) mTabContent.getAdapter()).getCursor();
            if (cursor != null) {
                cursor.moveToPosition(pos);
                String tag = cursor.getString(cursor.getColumnIndexOrThrow("task_tag"));
                if (tag.startsWith(mTabPrefix))
                    tag = tag.substring(mTabPrefix.length());
                cursor.moveToFirst();
                tabSpec = (TabSpec) mCarousel.getModel().getTabSpecTable().get(tag);
            }
        }
        return tabSpec;
    }

    TabSpec getTabSpec(String tag) {
        // The tag must not be null; prefixed and bare tags resolve to the same spec.
        if (tag.startsWith(mTabPrefix))
            tag = tag.substring(mTabPrefix.length());
        return (TabSpec) mCarousel.getModel().getTabSpecTable().get(tag);
    }

    public void hideFooter(final boolean animation) {
        // Does nothing without a footer. The rotation is read before the state test, and a footer
        // that is neither shown nor showing is left alone, while a show in progress is cut short
        // by the hide.
        if (mFooter == null)
            return;
        if (display == null)
            display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        boolean currentPortrait = true;// default is portrait
        if (display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180) {
            currentPortrait = true;
        } else {
            currentPortrait = false;
        }
        if (!isFooterShowing && !isDoingFooterShowAnimation)
            return;
        hideFooter(currentPortrait, animation);
    }

    public void hideTabWidget(final boolean animation) {
        // A tab bar animation still running is abandoned first, so only the latest show or hide
        // decides the widget's final state.
        if (isDoingTabBarAnimation) {
            isDoingTabBarAnimation = false;
            mTabContent.clearAnimation(); // to have AnimationListener not be executed
        }
        if (mTabWidget.getVisibility() == View.GONE)
            return;
        // With animation the widget stays visible until the slide ends; otherwise it disappears at
        // once, and in both cases the content's top margin moves up to the widget's own top.
        if (animation)
            isDoingTabBarAnimation = true;
        else
            mTabWidget.setVisibility(View.GONE);
        ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).topMargin = ((FrameLayout.LayoutParams) mTabWidget.getLayoutParams()).topMargin;
        mTabContent.requestLayout();
        if (animation) {
            // The content starts drawn widgetHeight pixels lower, where it was, and slides up to
            // its new margin; the widget is set GONE only when the slide ends.
            final Animation animationTransl = new TranslateAnimation(0, 0, widgetHeight, 0);
            animationTransl.setDuration(150);
            animationTransl.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mTabWidget.setVisibility(View.GONE);
                    isDoingTabBarAnimation = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            mTabContent.setAnimation(animationTransl);
        }
    }

    void initHostLayout(final int flag) {
        // Bit value 1 of the flag selects automotive dimensions and bit value 4 reserves header
        // spacing. For example, with a header of 80 and a widget of 100, reserving puts the widget
        // at a top margin of 80 and the content at 180, while not reserving puts the widget at 0
        // and the content at 100 and hides the header.
        boolean loadHeaderPadding = false;
        mIsAutomotiveMode = (flag & 1) != 0;
        headerHeight = CarouselUtil.Dimen.getHeaderHeight(mContext, mIsAutomotiveMode);
        widgetHeight = CarouselUtil.Dimen.getWidgetHeight(mContext, mIsAutomotiveMode);
        footerSize = CarouselUtil.Dimen.getFooterHeight(mContext);
        if (display == null)
            display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        boolean currentPortrait = display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180;
        isCurrentPortrait = currentPortrait;
        loadHeaderPadding = ((flag & 4) != 0);
        reserveHeaderSpacing = loadHeaderPadding;
        // [1]
        super.setId(android.R.id.tabhost);
        super.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // [2]
        mHeader = new View(mContext);
        mHeader.setBackground(CarouselUtil.Skin.getHeaderBackground(mContext));
        mHeader.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
        if (reserveHeaderSpacing == false)
            mHeader.setVisibility(View.GONE);
        // [3]
        mTabContent = new CarouselContentGallery(mContext);
        mTabContent.setId(android.R.id.tabcontent);
        LayoutParams relLa = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (reserveHeaderSpacing)
            relLa.setMargins(0, widgetHeight + headerHeight, 0, 0);
        else
            relLa.setMargins(0, widgetHeight, 0, 0);
        mTabContent.setLayoutParams(relLa);
        // [4]
        mTabWidget = new CarouselWidget(mContext);
        mTabWidget.setId(android.R.id.tabs);
        LayoutParams relLaWidget = new LayoutParams(LayoutParams.MATCH_PARENT, widgetHeight);
        if (reserveHeaderSpacing)
            relLaWidget.setMargins(0, headerHeight, 0, 0);
        mTabWidget.setLayoutParams(relLaWidget);
        mTabWidget.setBackground(CarouselUtil.Skin.getWidgetBackgroundDrawable(mContext, null));
        mTabWidget.setPadding(0, 0, 0, 0);
        // [5]
        mTabHook = new HookFrameLayout(mContext);
        // The hook stays GONE and holds content containers that have no parent yet;
        // IntentContentStrategy's constructor parks them there.
        mTabHook.setVisibility(View.GONE);
        // [6]
        addView(mHeader);
        addView(mTabWidget);
        addView(mTabContent);
        addView(mTabHook);
    }

    boolean isBusy() {
        return mTabContent.isBusy();
    }

    /**
     * True while the gallery is busy or either footer animation is pending; callers can use it to
     * avoid starting a footer change mid-transition.
     */
    public boolean isFooterBlocked() {
        if (mTabContent.isBusy() || isDoingFooterShowAnimation || isDoingFooterHideAnimation)
            return true;
        return false;
    }

    public boolean isFooterShowing() {
        return isFooterShowing;
    }

    TabSpec newTabSpec(final String tag) {
        return new TabSpec(tag);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Clearing the current tag and view forces a full switch, with fragment setup, when a tab is
     * selected after the host is reattached.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mCurrentTabTag = null;
        mCurrentView = null;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Margins are recomputed only when no tab bar or footer animation is running, because
        // those animations adjust margins themselves and a measure pass would overwrite them.
        if (!isDoingTabBarAnimation && !isDoingFooterShowAnimation && !isDoingFooterHideAnimation) {
            if (display == null)
                display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            boolean currentPortrait = true;
            if (display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180) {
                currentPortrait = true;
            } else {
                currentPortrait = false;
            }
            boolean rotation = false;
            // Dimensions are reloaded on the first measure or when the orientation changed since
            // the last load; the header background is refreshed only in that case.
            if (headerHeight < 0 || isCurrentPortrait != currentPortrait) {
                rotation = true;
                headerHeight = CarouselUtil.Dimen.getHeaderHeight(mContext, mIsAutomotiveMode);
                widgetHeight = CarouselUtil.Dimen.getWidgetHeight(mContext, mIsAutomotiveMode);
                footerSize = CarouselUtil.Dimen.getFooterHeight(mContext);
                isCurrentPortrait = currentPortrait;
            }
            if (reserveHeaderSpacing) {
                ((FrameLayout.LayoutParams) mHeader.getLayoutParams()).height = headerHeight;
                ((FrameLayout.LayoutParams) mHeader.getLayoutParams()).topMargin = translucentReserve;
                if (rotation)
                    mHeader.setBackground(CarouselUtil.Skin.getHeaderBackground(mContext));
                if (mTabWidget.getVisibility() == View.GONE)
                    ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).topMargin = headerHeight + translucentReserve;
                else {
                    ((FrameLayout.LayoutParams) mTabWidget.getLayoutParams()).height = widgetHeight;
                    ((FrameLayout.LayoutParams) mTabWidget.getLayoutParams()).topMargin = headerHeight + translucentReserve;
                    ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).topMargin = headerHeight + widgetHeight + translucentReserve;
                }
            } else {
                if (mTabWidget.getVisibility() == View.GONE)
                    ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).topMargin = 0;
                else {
                    ((FrameLayout.LayoutParams) mTabWidget.getLayoutParams()).height = widgetHeight;
                    ((FrameLayout.LayoutParams) mTabWidget.getLayoutParams()).topMargin = 0;
                    ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).topMargin = widgetHeight;
                }
            }
            if (isFooterShowing) {
                // A shown footer reserves room on the bottom in portrait and on the right in
                // landscape. For example, a measured height of 1920, a footerSize of 144 and a top
                // padding of 0 put the portrait footer at a topMargin of 1776.
                if (currentPortrait) {
                    if (reserveHeaderSpacing) {
                        ((FrameLayout.LayoutParams) mFooter.getLayoutParams()).topMargin = MeasureSpec.getSize(heightMeasureSpec) - footerSize;
                    } else {
                        ((FrameLayout.LayoutParams) mFooter.getLayoutParams()).topMargin = MeasureSpec.getSize(heightMeasureSpec) - footerSize - getPaddingTop();
                    }
                    ((FrameLayout.LayoutParams) mFooter.getLayoutParams()).leftMargin = 0;
                    ((FrameLayout.LayoutParams) mTabWidget.getLayoutParams()).rightMargin = 0;
                    ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).rightMargin = 0;
                    ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).bottomMargin = footerSize;
                } else {

                    if (reserveHeaderSpacing) {
                        ((FrameLayout.LayoutParams) mFooter.getLayoutParams()).topMargin = headerHeight + translucentReserve;
                    } else {
                        ((FrameLayout.LayoutParams) mFooter.getLayoutParams()).topMargin = 0;
                    }
                    {
                        ((FrameLayout.LayoutParams) mFooter.getLayoutParams()).leftMargin = MeasureSpec.getSize(widthMeasureSpec) - footerSize;
                    }

                    ((FrameLayout.LayoutParams) mTabWidget.getLayoutParams()).rightMargin = footerSize;
                    ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).rightMargin = footerSize;
                    ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).bottomMargin = 0;
                }
            } else {

                {
                    ((FrameLayout.LayoutParams) mTabWidget.getLayoutParams()).rightMargin = 0;
                    ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).rightMargin = 0;
                    ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).bottomMargin = 0;
                }
            }
        }
        // Runs after the margins are updated so that children are measured with the new layout
        // params.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    public void onTouchModeChanged(final boolean isInTouchMode) {
    }

    void pauseCurrentTab() {
        // Logs a profiling start marker when the debug build flag is on or the system property
        // profiler.performance equals 1.
        if (HtcBuildFlag.Htc_DEBUG_flag || SystemProperties.getInt("profiler.performance", 0) == 1)
            Log.v("AutoTest", "[AutoProf](301) [LAUNCH_TIME][Carousel][Tab changed][START] CarouselHost.pauseCurrentTab()");
        // The current fragment is paused only while the activity is resumed and the fragment
        // itself is resumed, so repeated calls do nothing.
        if (mCarousel != null && mCarousel.getActivity() != null) {
            if (mCarousel.getActivity().isResumed()) {
                Fragment cF = mLocalFragmentManager.getFragment(mCurrentTabTag);
                if (cF != null && cF.isResumed())
                    mLocalFragmentManager.pauseFragment(cF);
            }
        }
    }

    void removeFragmentIfRunning(final TabSpec tabSpec, final TaskInfo taskInfo) {
        // Acts only when the spec and task share a tag and the stored intent differs from the
        // task's URI, extras included. Then sync marks the strategy dirty and tabClosed removes
        // the old fragment.
        if (tabSpec == null)
            return;
        if (taskInfo == null || !tabSpec.getTag().equals(taskInfo.taskTag))
            return;
        if (tabSpec.mContentStrategy == null) {
            CarouselUtil.Log.e("ERROR: IntentContentStrategy is NULL at removeFragmentIfRunning()! TabSpec = " + tabSpec);
            return;
        }
        if (((IntentContentStrategy) tabSpec.mContentStrategy).compareIntent(taskInfo.intentUri))
            return;

        tabSpec.sync(taskInfo);
        tabSpec.mContentStrategy.tabClosed();
        if (tabSpec.mTag.equals(mCurrentTabTag)) {
            // For the current tab, getContentView creates the fragment again from the intent that
            // sync adopted, since tabClosed has just removed the old one.
            mCurrentView = tabSpec.mContentStrategy.getContentView();
            if (mCurrentView == null) {
                CarouselUtil.Log.d("CarouselHost::setCurrentTabUtil(): Strange !, Current View is null");
                return;
            }
            mCurrentView.setDrawingCacheEnabled(false);
        }
    }

    boolean removeTab(final String tag) {
        // The last remaining tab cannot be removed. Removing the current tab records its neighbour
        // as the backup tag and clears the current tag. Returns true only when a spec exists for
        // the tag.
        boolean tabPare = false;
        if (tag != null && tag.length() != 0) {
            if (getTabCount() <= 1) {
                CarouselUtil.Log.e("Can not delete last one tab");
                return tabPare;
            }
            if (mCurrentTabTag != null && mCurrentTabTag.equals(tag)) {// delete current tab
                setNextTab();
                mCurrentTabTag = null;
            }
            final TabSpec tabSpec = getTabSpec(tag);
            if (tabSpec != null) {
                final ContentStrategy cS = tabSpec.mContentStrategy;
                final TaskInfo taskInfo = new TaskInfo();
                // Syncing with an intent that has no fields marks the strategy dirty unless its
                // intent already matches, so the following tabClosed removes the fragment; the
                // spec itself stays in the model table.
                taskInfo.intentUri = new Intent().toUri(0);
                cS.sync(taskInfo);
                cS.tabClosed();
                tabPare = true;
            }
        } else {
            // invalid tag
            CarouselUtil.Log.e("Invalid tag. Can not delete");
            return tabPare;
        }
        return tabPare;

    }

    public void removeTabByTag(final String tag) {
        // The tag is deleted from the carousel database only when removeTab succeeded.
        final boolean isSuccess = removeTab(tag);
        if (isSuccess == true)
            mCarousel.removeTagFromDB(tag);
    }

    @Override
    public void requestLayout() {
        // Layout requests pass when the carousel exists and is not pausing, or when the host has
        // no parent. Otherwise they are logged and remembered for requestLayoutIfRequired instead
        // of being lost.
        if ((mCarousel != null && mCarousel.isPausing() == false) || getParent() == null) {
            super.requestLayout();
        } else {
            if (mCarousel != null) {
                CarouselUtil.Log.e("The method requestLayout() has called in an illegal state. You should NOT call requestLayout() inside onPause().");
                CarouselUtil.CCLog.tw("Host.requestLayout, CarouselFragment.onPause!!!, Carousel = " + mCarousel.getCarouselString() + ", parent = " + getParent());
            } else {
                CarouselUtil.Log.e("CarouselHost.requestLayout, but mCarousel is null!!!");
                CarouselUtil.CCLog.tw("Host.requestLayout, mCarousel is null!!!, CarouselHost@" + Integer.toHexString(this.hashCode()) + ", parent = " + getParent());
            }
            mRequestLayoutWhenResuming = true;
        }
    }

    public void requestLayoutIfRequired() {
        // Performs a layout refused during pause, then replays a tab selection deferred because
        // the activity was not resumed. Replaying the tag that is already current takes
        // setCurrentTabUtil's resume-only path.
        if (mRequestLayoutWhenResuming == true) {
            mRequestLayoutWhenResuming = false;
            super.requestLayout();
        }
        if (setCurrentTabBeforeResumed != null) {
            if (setCurrentTabBeforeResumed instanceof String)
                setCurrentTabByTag((String) setCurrentTabBeforeResumed);
            else if (setCurrentTabBeforeResumed instanceof Integer)
                setCurrentTabUtil((Integer) setCurrentTabBeforeResumed);
            setCurrentTabBeforeResumed = null;
        }
    }

    void resumeCurrentTab() {
        // Resumes the current tab's fragment only when the activity is resumed and the fragment is
        // not, mirroring pauseCurrentTab.
        if (mCarousel == null || mCarousel.getActivity() == null)
            return;
        if (mCarousel.getActivity().isResumed()) {
            Fragment cF = mLocalFragmentManager.getFragment(mCurrentTabTag);
            if (cF != null && !cF.isResumed()) {
                mLocalFragmentManager.resumeFragment(cF);
            }
        }
    }

    public void setAlternativeTabName(String tag, CharSequence name) {
        mCarousel.setAlternativeTabName(tag, name);
    }

    void setBackupCurrentTag(String tag) {
        mBackupCurrentTag = tag;
    }

    public void setCount(String tag, int count) {
        // The count is passed on as its decimal text, e.g. 12 becomes "12".
        mCarousel.setCountText(tag, Integer.toString(count));
    }

    public void setCountVisible(String tag, boolean value) {
        mCarousel.setCountVisible(tag, value);
    }

    public void setCurrentTabByIndex(final int index) {
        // An index outside 0 to getTabCount() minus 1 is ignored without any log.
        if (index >= 0 && index < getTabCount())
            setCurrentTabUtil(index);
    }

    public void setCurrentTabByTag(final String tag) {
        // A null tag or one not found in the cursor falls back to position 0. A non-null tag is
        // still stored as the backup tag, e.g. an unknown "music" selects tab 0 but leaves "music"
        // as the backup.
        if (tag == null) {
            setCurrentTabUtil(0);
            return;
        }
        mBackupCurrentTag = tag;
        int index = getPositionForTag(tag);
        if (index >= 0)
            setCurrentTabUtil(index);
        else
            setCurrentTabUtil(0);
    }

    void setCurrentTabUtil(final int index) {
        // Ignored unless the carousel fragment is added and neither detached nor being removed,
        // and for indices outside the tab range.
        if (mCarousel.isDetached() || !mCarousel.isAdded() || mCarousel.isRemoving())
            return;
        if (index < 0 || index >= getTabCount())
            return;
        // Reselecting the current tab re-notifies the widget, realigns the gallery and resumes the
        // fragment if it still exists. If the fragment is gone, the tag is cleared so the full
        // switch below rebuilds it.
        if (index == getPositionForTag(mCurrentTabTag) && mCurrentTabTag != null) {
            if (mLocalFragmentManager.getFragment(mCurrentTabTag) != null) {
                if (mOnStateChangedListener != null)
                    mOnStateChangedListener.setCurrent(index);
                mTabContent.setCurrentTab(index, false);
                this.resumeCurrentTab();
                CarouselUtil.Log.dd("ani", "@setCurrentTabUtil(return), to real");
                ((CarouselTabContainer) mCurrentView).switchToContentView();
                return;
            } else {
                mCurrentTabTag = null;
            }
        }
        // The outgoing container shows its fake view before the new tab's content is attached.
        if (mCurrentView != null) {
            ((CarouselTabContainer) mCurrentView).switchToFakeView();
        }

        // The outgoing strategy's tabClosed removes its fragment only if sync marked it dirty. A
        // missing spec for the current tag is treated as fatal.
        if (mCurrentTabTag != null) {
            TabSpec tabSpec = getTabSpec(mCurrentTabTag);
            if (tabSpec == null)
                throw new RuntimeException("bad ! spec is  null on the setCurrentTab");
            if (tabSpec.mContentStrategy == null) {
                CarouselUtil.Log.e("ERROR: IntentContentStrategy of previous tab is NULL at setCurrentTabUtil()! TabSpec = " + tabSpec);
            } else
                tabSpec.mContentStrategy.tabClosed();
        }
        final TabSpec newTabSpec = getTabSpec(index);
        if (newTabSpec == null)
            throw new RuntimeException("bad ! spec is  null on the setCurrentTab");
        if (newTabSpec.mContentStrategy == null) {
            CarouselUtil.Log.e("ERROR: IntentContentStrategy of new tab is NULL at setCurrentTabUtil()! TabSpec = " + newTabSpec);
            return;
        }
        final String newTabTag = newTabSpec.getTag();
        final String pDev = mCurrentTabTag;
        // The current tag changes before the widget and gallery move, so the callbacks they
        // trigger already see the new tag.
        mCurrentTabTag = newTabTag;
        if (mOnStateChangedListener != null)
            mOnStateChangedListener.setCurrent(index);
        mTabContent.setCurrentTab(index, false);
        // getContentView creates the fragment for the new tab if it does not exist; a null view,
        // caused by an intent without an action, ends the switch after the gallery has already
        // moved.
        mCurrentView = newTabSpec.mContentStrategy.getContentView();
        if (mCurrentView == null) {
            CarouselUtil.Log.d("CarouselHost::setCurrentTabUtil(): Strange !, Current View is null ");
            return;
        }
        // Focus moves to the new content only when the tab widget does not hold it, so keyboard
        // focus on the tabs is kept.
        if (!mTabWidget.hasFocus())
            mCurrentView.requestFocus();
        CarouselUtil.Log.dd("ani", "@setCurrentTabUtil, to real");
        ((CarouselTabContainer) mCurrentView).switchToContentView();
        Fragment pF = null;
        // Menu visibility is handed from the previous fragment to the new one before the pause and
        // resume below.
        if (pDev != null) {
            pF = mLocalFragmentManager.getFragment(pDev);
            if (pF != null) {
                pF.setMenuVisibility(false);
            }
        }
        Fragment cF = mLocalFragmentManager.getFragment(mCurrentTabTag);
        if (cF != null) {
            cF.setMenuVisibility(true);
        }
        if (pF != null)
            mLocalFragmentManager.pauseFragment(pF);
        // If the activity is not resumed, the new fragment is not resumed here and the tag is kept
        // for requestLayoutIfRequired.
        if (mCarousel.getActivity().isResumed()) {
            if (cF != null)
                mLocalFragmentManager.resumeFragment(cF);
        } else {
            // remember the tab so it can be set again once resumed
            CarouselUtil.Log.w("The activity is not resumed when the setCurrentTabUtil is called");
            setCurrentTabBeforeResumed = mCurrentTabTag;
        }
        // The carousel gets two notifications, one with the previous tag and one without, followed
        // by the tab change listener.
        mLocalFragmentManager.setCurrentId(mCurrentTabTag);
        mCarousel.onCurrentTabChanged(mCurrentTabTag, pDev);
        mCarousel.onCurrentTabChanged(mCurrentTabTag);
        invokeOnTabChangeListener();
    }

    private void invokeOnTabChangeListener() {
        if (mOnTabChangeListener != null)
            mOnTabChangeListener.onTabChanged(getCurrentTabTag());
    }

    public void setFooter(final View view, final ActionBarExt actionbar) {
        // A null view throws. The old footer is hidden without animation. If it was shown or being
        // shown, the new one is shown without animation; otherwise the new view is set GONE.
        if (view == null) {
            throw new IllegalArgumentException("footer is null.");
        }
        final boolean wasShowing = isFooterShowing || isDoingFooterShowAnimation;
        if (mFooter != null)
            hideFooter(false);
        mActionBar = actionbar;
        mFooter = view;
        if (wasShowing)
            showFooter(false);
        else if (isFooterShowing && !isDoingFooterHideAnimation)
            ;
        else
            mFooter.setVisibility(View.GONE);
    }

    void setIsProviderAp(boolean isProvider) {
        mIsProviderAP = isProvider;
    }

    void setNextTab() {// for delete current tab use
        // Picks the neighbour of the current tab: the previous one if the current is last,
        // otherwise the next. For example, with four tabs position 3 gives 2 and position 1 gives
        // 2. Only the backup tag changes.
        int index = getPositionForTag(mCurrentTabTag);
        if (index == getTabCount() - 1) // current tab is the last one tab
            --index;
        else
            ++index;
        TabSpec nextSpec = getTabSpec(index);
        if (nextSpec != null)
            mBackupCurrentTag = nextSpec.getTag();
    }

    public void setOnScrollListener(final OnScrollListener listener) {
        mScrollListener = listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    void setOnTabChangedListener(final OnTabChangeListener listener) {
        mOnTabChangeListener = listener;
    }

    public void setTabBackgroundEnabled(boolean isEnabled) {
        // Every spec must hold an IntentContentStrategy because of the cast. Enabling sets
        // backgrounds only where the fake-screen check already ran, and checkFakeScreen handles
        // the rest. Disabling removes all backgrounds and marks the check done, so no fake view or
        // background is added to those containers later.
        usingBackground = isEnabled;
        Iterator iterator;
        if (usingBackground) {
            iterator = mCarousel.getModel().getTabSpecTable().values().iterator();
            while (iterator.hasNext()) {
                TabSpec tab = (TabSpec) iterator.next();
                IntentContentStrategy cs = (IntentContentStrategy) tab.mContentStrategy;
                if (cs.needCheckFakeScreen == false) {
                    CarouselUtil.Log.d("setup background of TabContainer: " + cs.contentView);
                    cs.setBackground();
                }
            }
        } else {
            iterator = mCarousel.getModel().getTabSpecTable().values().iterator();
            while (iterator.hasNext()) {
                TabSpec tab = (TabSpec) iterator.next();
                IntentContentStrategy cs = (IntentContentStrategy) tab.mContentStrategy;
                CarouselUtil.Log.d("remove background of TabContainer: " + cs.contentView);
                cs.removeBackground();
                cs.needCheckFakeScreen = false;
            }
        }
    }

    void setup(final CarouselFragment carousel, final LocalFragmentManager lM, final CarouselContentAdapter adapter, final CarouselReorderAdapter reorderAdapter) {
        // Must run after initHostLayout, since mTabContent must exist. Gallery and widget receive
        // the same adapter, and a gId of "main" gives the prefix "main:".
        mLocalFragmentManager = lM;
        mCarousel = carousel;
        mTabPrefix = mCarousel.getGId() + ":";
        mTabContent.setAdapter(adapter);
        mTabContent.setup(this);
        mTabWidget.setAdapter(adapter);
        // The translucent-status test masks the window flags, so it holds whatever other flags are
        // set.
        if (reserveHeaderSpacing == true && (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS == (mCarousel.getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS))) {
            // height of the status bar
            translucentReserve = mContext.getResources().getDimensionPixelSize(com.android.internal.R.dimen.status_bar_height);
        }
    }

    public void showFooter(final boolean animation) {
        // Does nothing without a footer or when it is already shown or being shown; a hide in
        // progress is overridden by this show.
        if (mFooter == null)
            return;
        if (display == null)
            display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        boolean currentPortrait = true;// default is portrait
        if (display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180) {
            currentPortrait = true;
        } else {
            currentPortrait = false;
        }
        if (isFooterShowing || isDoingFooterShowAnimation)
            return;
        showFooter(currentPortrait, animation);
    }

    public void showTabWidget(final boolean animation) {
        // A tab bar animation still running is abandoned before the widget is shown.
        if (isDoingTabBarAnimation) {
            isDoingTabBarAnimation = false;
            mTabContent.clearAnimation(); // to have AnimationListener not be executed
        }
        if (mTabWidget.getVisibility() == View.VISIBLE)
            return;
        // The widget is visible at once and the content moves down by widgetHeight below the
        // widget's top margin.
        mTabWidget.setVisibility(View.VISIBLE);
        final int tmpMarginTop = ((FrameLayout.LayoutParams) mTabWidget.getLayoutParams()).topMargin;
        ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).topMargin = tmpMarginTop + widgetHeight;
        if (animation) {
            isDoingTabBarAnimation = true;
            ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).bottomMargin -= widgetHeight;
        }
        mTabContent.requestLayout();

        if (animation) {
            final Animation animationTransl = new TranslateAnimation(0, 0, -widgetHeight, 0);
            animationTransl.setDuration(150);
            animationTransl.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    ((FrameLayout.LayoutParams) mTabContent.getLayoutParams()).bottomMargin += widgetHeight;
                    mTabContent.requestLayout();
                    isDoingTabBarAnimation = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            mTabContent.setAnimation(animationTransl);
        }
    }

    public void stopTabByTag(final String tag) {
        // Removes the tag's fragment whether or not its intent changed and shows the container's
        // fake view. The current tag is left as it is, and the tab's content strategy must not be
        // null.
        TabSpec tabSpec;
        if (tag == null)
            return;
        if (mCurrentTabTag != null && mCurrentTabTag.equals(tag)) {
            CarouselUtil.Log.w("Removing the current tab!");
        }
        tabSpec = getTabSpec(tag);
        if (tabSpec != null) {
            tabSpec.mContentStrategy.tabRemoved();
            ((CarouselTabContainer) tabSpec.mContentStrategy.getCacheView()).switchToFakeView();
        }
    }

    public void testSetTabOfGallery(int index, boolean isScroll) {
        // Moves only the gallery, without the fragment switching done by setCurrentTabUtil.
        mTabContent.setCurrentTab(index, isScroll);
    }

    public void testSetTabOfHost(int index) {
        // Full switch by position, after which the backup tag follows the new current tag.
        setCurrentTabUtil(index);
        mBackupCurrentTag = mCurrentTabTag;
    }

    public void testSetTabOfWidget(int index) {
        // Moves only the widget's position through the state listener.
        if (mOnStateChangedListener != null)
            mOnStateChangedListener.setCurrent(index);
    }

    public void useDefaultTabName(final String tag) {
        // A null name makes the carousel show the tab's default label again.
        mCarousel.setAlternativeTabName(tag, null);
    }

    /**
     * Tab content backed by a fragment whose class name is the intent's action, held in a
     * CarouselTabContainer whose id the carousel derives from the tag. sync sets dirty when the
     * intent changes, and getContentView or tabClosed then removes the stale fragment before a new
     * one is made.
     */
    private class IntentContentStrategy implements ContentStrategy {

        private final String mTag;
        private boolean dirty = false;
        private Intent mIntent;
        private CarouselTabContainer contentView;
        private String tabLabel;
        /**
         * One-shot flag for checkFakeScreen; setTabBackgroundEnabled also consults and clears it.
         */
        private boolean needCheckFakeScreen = true;

        private IntentContentStrategy(final String tag, final Intent intent) {
            mTag = tag;

            // An existing container with the tag's id in the host tree is reused, and a container
            // without a parent is parked in the tab hook.
            final int vId = mCarousel.getTabContentViewId(mTag);
            contentView = (CarouselTabContainer) findViewById(vId);
            if (contentView == null) {
                contentView = new CarouselTabContainer(mLocalFragmentManager.getHost().getActivity());
                contentView.setId(vId);
            }
            if (contentView.getParent() == null) {
                mTabHook.addTab(mTag, contentView);
            }

            // If a fragment for the tag already exists, its arguments are replaced by a copy of
            // the intent extras, or by null when there are none.
            final Fragment fragment = mLocalFragmentManager.getFragment(mTag);
            if (fragment != null) {
                final Bundle extras = intent.getExtras();
                Bundle copy = null;
                if (extras != null) {
                    copy = new Bundle(extras);
                    Set<String> keys = copy.keySet();
                    Iterator<String> itKeys = keys.iterator();
                    while (itKeys.hasNext()) {
                        String key = itKeys.next();
                        Object obj = copy.get(key);
                        if (obj instanceof String) {
                            if (((String) obj).startsWith("Carousel.UriString://")) {
                                copy.putParcelable(key, Uri.parse(((String) obj).substring("Carousel.UriString://".length())));
                            }
                        }
                    }
                }
                mLocalFragmentManager.setArguments(fragment, copy);
            }
            mIntent = intent;
        }

        private void checkFakeScreen() {
            // Runs at most once and only after a label is known. needCheckFakeScreen is cleared
            // before the hasFakeView test, so an existing fake view is never replaced. The label
            // is upper-cased for all-caps locales.
            if (needCheckFakeScreen == true && tabLabel != null && contentView != null && contentView instanceof CarouselTabContainer) {
                needCheckFakeScreen = false;
                if (!((CarouselTabContainer) contentView).hasFakeView()) {
                    CarouselTabContainer ctc = (CarouselTabContainer) contentView;
                    ctc.addFakeView(HtcResUtil.isInAllCapsLocale(mContext) ? tabLabel.toUpperCase() : tabLabel);
                    if (usingBackground)
                        setBackground();
                }
            }
        }

        private void removeBackground() {
            if (contentView != null)
                contentView.setBackground(null);
        }

        private void setBackground() {
            // The tab's own drawable wins. Otherwise, unless BACKGROUND_DEBUG is set, a new
            // drawable from the host background's constant state is used so that no Drawable
            // instance is shared, then the dark skin color. Padding is zeroed only in that
            // fallback branch.
            if (contentView != null) {
                Drawable background = mTabBackground.get(mTag);
                if (background != null) {
                    contentView.setTabBackground(background);
                } else if (!BACKGROUND_DEBUG) {
                    Drawable parentBackground = CarouselHost.this.getBackground();
                    if (parentBackground != null && parentBackground.getConstantState() != null)
                        contentView.setTabBackground(parentBackground.getConstantState().newDrawable());
                    else
                        contentView.setTabBackground(CarouselUtil.Skin.getBackgroundColorDark(mContext, null));
                    contentView.setPadding(0, 0, 0, 0);
                }
            }
        }

        // compares both intents with their extras removed
        boolean compareIntent(Intent intent) {
            // Copies are made so stripping extras leaves mIntent and the argument intact. For
            // example, two intents with the same action and data that differ only in an extra
            // compare as equal, and sync then keeps the old intent.
            Intent copy1 = new Intent(mIntent);
            Intent copy2 = new Intent(intent);

            Bundle extras1 = copy1.getExtras();
            if (extras1 != null) {
                for (String key : extras1.keySet()) {
                    copy1.removeExtra(key);
                }
            }
            Bundle extras2 = copy2.getExtras();
            if (extras2 != null) {
                for (String key : extras2.keySet()) {
                    copy2.removeExtra(key);
                }
            }
            return copy1.toUri(0).equals(copy2.toUri(0));
        }

        boolean compareIntent(final String uri) {
            // Stricter than the Intent overload: filterEquals must hold, both sides must have
            // extras with the same keys, and each pair of values must be equal. Two intents that
            // both lack extras therefore compare as different, and an unparseable URI also gives
            // false.
            if (mIntent == null || uri == null)
                return false;
            Intent parsed = null;
            try {
                parsed = Intent.parseUri(uri, 0);
            } catch (URISyntaxException e) {
                CarouselUtil.Log.e(e.getMessage());
                return false;
            }
            if (mIntent.filterEquals(parsed)) {
                Bundle extra1 = mIntent.getExtras();
                Bundle extra2 = parsed.getExtras();
                if (extra1 == null || extra2 == null || !extra1.keySet().equals(extra2.keySet())) {
                    return false;
                } else {
                    for (String key : extra1.keySet()) {
                        Object value1 = extra1.get(key);
                        Object value2 = extra2.get(key);
                        if (value1 != null && value2 == null || value1 == null && value2 != null || value1 != null && !value1.equals(value2)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        @Override
        public View getCacheView() {
            checkFakeScreen();
            return contentView;
        }

        @Override
        public View getContentView() {
            // A pending sync first removes the stale fragment so the new intent's fragment
            // replaces it.
            if (dirty) {
                tabRemoved();
                dirty = false;
            }
            // add fragment
            if (mLocalFragmentManager.getFragment(mTag) == null) {
                // The action names the fragment class; without it no fragment is made and null is
                // returned.
                final String fragClassNameString = mIntent.getAction();
                if (fragClassNameString == null) {
                    CarouselUtil.Log.e("ERROE: No intent action, can't find fragment description! Intent = " + mIntent.toString());
                    return null;
                }
                final Bundle extras = mIntent.getExtras();
                Bundle copy = null;
                if (extras != null) {
                    copy = new Bundle(extras);
                    Set<String> keys = copy.keySet();
                    Iterator<String> itKeys = keys.iterator();
                    while (itKeys.hasNext()) {
                        String key = itKeys.next();
                        Object obj = copy.get(key);
                        if (obj instanceof String) {
                            if (((String) obj).startsWith("Carousel.UriString://")) {
                                copy.putParcelable(key, Uri.parse(((String) obj).substring("Carousel.UriString://".length())));
                            }
                        }
                    }
                }
                // The fragment goes into this tab's container, keyed by the bare tag, with the
                // converted copy of the extras as its arguments.
                mLocalFragmentManager.addFragment(contentView.getId(), mTag, fragClassNameString, copy);
            }
            checkFakeScreen();
            return contentView;
        }

        public IntentContentStrategy setLabel(final Intent.ShortcutIconResource label) {
            // The label's resources come from eresources if set; otherwise from the activity when
            // the package is null or its own, or from the named package. A missing activity or
            // unknown package leaves the label unset. Returns this for chaining.
            Resources eRe = null;
            if (label != null) {
                if (eresources == null) {
                    final String packageName = label.packageName;
                    final Activity activity = mCarousel.getActivity();
                    if (activity == null)
                        return this;
                    if (packageName != null && !packageName.equals(activity.getApplication().getPackageName())) {
                        try {
                            eRe = activity.getPackageManager().getResourcesForApplication(packageName);
                        } catch (PackageManager.NameNotFoundException e) {
                            CarouselUtil.Log.e("Can't get resource '" + label.resourceName + "' of package '" + packageName + "'", e);
                            return this;
                        }
                    } else
                        eRe = activity.getResources();

                } else
                    eRe = eresources;
                // With type and package passed as null, getIdentifier needs a full
                // "package:type/entry" resource name.
                int nId = eRe.getIdentifier(label.resourceName, null, null);
                setLabel(eRe.getString(nId));
            }
            return this;
        }

        public IntentContentStrategy setLabel(final String label) {
            // The label is also the container's content description and the text of its fake view.
            tabLabel = label;
            contentView.setContentDescription(tabLabel);
            return this;
        }

        @Override
        public void sync(final TaskInfo task) {
            try {
                Intent intent = Intent.parseUri(task.intentUri, 0);
                if (!compareIntent(intent)) {
                    dirty = true;
                    mIntent = intent;
                }
            } catch (URISyntaxException e) {
                CarouselUtil.Log.e(e.getMessage());
            }
        }

        @Override
        public void tabClosed() {
            if (dirty) {
                tabRemoved();
                dirty = false;
            }
        }

        @Override
        public void tabOnPaused() {
            mLocalFragmentManager.dispatchPause(false);
        }

        @Override
        public void tabOnResume() {
            mLocalFragmentManager.dispatchResume();
        }

        @Override
        public void tabRemoved() {
            mLocalFragmentManager.removeFragment(mTag, false);
        }

        @Override
        public String toString() {
            return "IntentContentStrategy[" + "mTag = " + mTag + "," + "mIntent = " + mIntent.toString() + "]";
        }
    }

    /**
     * Holds the label, icon, selected icon and overlay resources that the addTab methods copy into
     * TaskInfo; the tag argument is not stored and no indicator view is produced.
     */
    private class LabelAndIconIndicatorStategy implements IndicatorStrategy {

        private final Intent.ShortcutIconResource mIconReource;
        private Intent.ShortcutIconResource mLabelResource;
        private final Intent.ShortcutIconResource mSelectedIconResource;
        private final Intent.ShortcutIconResource mOverylayResource;

        private LabelAndIconIndicatorStategy(final Intent.ShortcutIconResource label,
                                             final Intent.ShortcutIconResource iconResource,
                                             final Intent.ShortcutIconResource selectedIconResource,
                                             final Intent.ShortcutIconResource overylayResource, final String tag) {
            mIconReource = iconResource;
            mSelectedIconResource = selectedIconResource;
            mOverylayResource = overylayResource;
            mLabelResource = label;
        }

        @Override
        public View createIndicatorView() {
            return null;
        }

        @Override
        public String toString() {
            return "LabelAndIconIndicatorStategy[" + "mLabelResource = " + mLabelResource.toString() + "," + "mIconReource = " + mIconReource.toString() + "," + "mSelectedIconResource = " + mSelectedIconResource.toString() + "," + "mOverylayResource = " + mOverylayResource.toString()
                    + "]";
        }
    }

    public interface OnScrollListener {
        /**
         * @param carouselHost the host
         * @param tag          the tag of a tab
         */
        public void onStart(CarouselHost carouselHost, String tag);

        /**
         * @param sHostTab the host
         * @param tag      the tag of a tab
         * @param nextTag  the tag of another tab
         */
        public void onStop(CarouselHost sHostTab, String tag, String nextTag);
    }

    /**
     * setCurrent is called by setCurrentTabUtil before the gallery moves and by testSetTabOfWidget
     * on its own.
     */
    public interface OnStateChangedListener {
        /**
         * Sets the current position of the tab widget.
         *
         * @param position the current position
         */
        void setCurrent(int position);

        /**
         * @param position The selected postion of Galley
         */
        boolean scrollTo(int position);
    }

    interface OnTabBeforeChangeListener extends OnTabChangeListener {
        /**
         * Notify the listener before the tab changes.
         *
         * @param tabId The tab's ID.
         */
        void onTabBeforeChange(String tabId);
    }

    public interface OnTabChangeListener {
        /**
         * Notify the listener have tab changed.
         *
         * @param tabId The tab's ID.
         */

        void onTabChanged(String tabId);
    }

    /**
     * Per-tab content lifecycle used by the host: getCacheView returns the container without
     * creating a fragment, getContentView creates one if needed, and sync may mark content stale
     * for tabClosed to drop.
     */
    private interface ContentStrategy {
        /**
         * Return the tab content.
         */
        View getCacheView();

        View getContentView();

        void sync(final TaskInfo task);

        void tabClosed();

        void tabOnPaused();

        void tabOnResume();

        void tabRemoved();

        public String toString();

    }

    private interface IndicatorStrategy {
        /**
         * Return the the tab indicator view.
         */
        View createIndicatorView();

        String toString();
    }

    /**
     * Keyed by bare tag in the carousel model's table; setIndicator and setContent must both be
     * called before the spec is passed to the private addTab.
     */
    class TabSpec {

        @Deprecated
        private IndicatorStrategy mIndicatorStrategy;
        private ContentStrategy mContentStrategy;

        private String mTag;
        boolean mHasMenu = false;

        private TabSpec(final String tag) {
            mTag = tag;
        }

        public void doClean() {
            // Removes the fragment and then drops the tag and strategies, so the spec cannot be
            // used afterwards.
            mContentStrategy.tabRemoved();

            mTag = null;
            mIndicatorStrategy = null;
            mContentStrategy = null;
        }

        View getCacheView() {
            return mContentStrategy.getCacheView();
        }

        String getTag() {
            return mTag;
        }

        public TabSpec setContent(final Intent intent, final String label) {
            mContentStrategy = new IntentContentStrategy(mTag, intent).setLabel(label);
            return this;
        }

        public TabSpec setContent(final Intent intent, final Intent.ShortcutIconResource label) {
            mContentStrategy = new IntentContentStrategy(mTag, intent).setLabel(label);
            return this;
        }

        public TabSpec setIndicator(final Intent.ShortcutIconResource label, final Intent.ShortcutIconResource iconResource, final Intent.ShortcutIconResource selectedIconResource, final Intent.ShortcutIconResource overylayResource) {
            mIndicatorStrategy = new LabelAndIconIndicatorStategy(label, iconResource, selectedIconResource, overylayResource, mTag);
            return this;
        }

        public void sync(final TaskInfo task) {
            // compare tag names
            if (!mTag.equals(task.taskTag)) {
                throw new RuntimeException("Strange ! tasktag is different " + mTag + " sync " + task.taskTag);
            }
            mContentStrategy.sync(task);

        }

        /**
         * Calls toString on both strategies, so both must be set.
         */
        public String toString() {
            return "TabSpec[" + "mTag = " + mTag + "," + "IndicatorStrategy = " + mIndicatorStrategy.toString() + "mContentStrategy = " + mContentStrategy.toString() + "]";

        }
    }

}
