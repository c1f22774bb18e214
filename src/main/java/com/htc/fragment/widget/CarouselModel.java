/*
 * Keeps a carousel's tab table in step with a content provider of task rows, and falls back to an
 * in-memory copy of those rows when a provider request fails. Requests go through one lazily
 * created NotifyingAsyncQueryHandler, each tagged with an integer token, and this class receives
 * both the completion callbacks and the extension hooks that build insert values or apply changes
 * in memory. setUri must run first, because the authority, task URI, gId and tag prefix all come
 * from it. The provider stores tags as "gId:tag", while mTasks is keyed by the bare tag, so the
 * prefix is added or stripped at every crossing. On a failed count-text, visibility,
 * alternative-name or add request, onExceptionHandle puts the fragment in memory mode, snapshots
 * the adapter cursor into mMemoryModeRows, applies the change there and republishes the rows as a
 * MatrixCursor.
 */
package com.htc.fragment.widget;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.BaseAdapter;

import com.htc.fragment.content.NotifyingAsyncQueryHandler;
import com.htc.fragment.widget.CarouselHost.TabSpec;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance serves as the query listener, listener extension and layout listener for a single
 * CarouselFragment, and owns the tag table and memory-mode rows for the gId last given to setUri.
 */
class CarouselModel implements NotifyingAsyncQueryHandler.AsyncQueryListener, NotifyingAsyncQueryHandler.AsyncQueryListenerExt, OnGlobalLayoutListener {

    static final boolean LOCAL_LOGV = false;
    static final boolean DEBUG_LOADERS = false;
    /**
     * Name of the SharedPreferences file that setTipInDB reads and writes.
     */
    private static final String PREFERENCE_TIPS = "carousel.tips";

    /** Initial capacity of the content cursor */
    private static final int sInitCapacity = 20;
    /**
     * Shared by every instance and starting at 1; getAndIncrement hands out a distinct _id for
     * each row created in memory mode, even across threads.
     */
    private static final AtomicInteger sTaskCount = new AtomicInteger(1);
    private String mAuthority;
    /**
     * Held weakly so the model does not keep the fragment alive; each use calls get() and most
     * methods stop when it returns null.
     */
    private final WeakReference<CarouselFragment> mCarousel;
    /**
     * Created on the first getHandler call and reused afterwards, so later context arguments to
     * getHandler are ignored.
     */
    private NotifyingAsyncQueryHandler mHandler = null;

    /**
     * Full task URI from setUri; it is the target of the task queries, the delete in cleanTasks
     * and the check-insert in addTaskToDatabase.
     */
    private Uri mTaskUri;
    private String mTabID;
    /**
     * Always mTabID plus ":"; for example, gId "main" gives "main:", so the provider tag
     * "main:mail" maps to the key "mail".
     */
    private String mTabPrefix;

    /**
     * Keyed by bare tag. A null value is a placeholder reserved by addTaskToDatabase until
     * updateHashTable builds the spec. That method caps the number of keys at 12.
     */
    private final Map<String, TabSpec> mTasks = new HashMap<String, TabSpec>();
    /**
     * Cursor handed to the fragment in memory mode; it is built from mMemoryModeRows by
     * onAddTabComplete and dropped by changeCursor.
     */
    MatrixCursor mMemoryModeCursor = null;
    /**
     * Working copy of the task rows in memory mode; findTag compares their task_tag values in the
     * prefixed "gId:tag" form.
     */
    ArrayList<Row> mMemoryModeRows = null;
    /**
     * Set by initContentCursor with the TASKCONTENTCOLUMNS columns.
     */
    MatrixCursor mContentCursor = null;

    /**
     * Only stores the weak reference; setUri must still be called before any provider work.
     */
    public CarouselModel(CarouselFragment carousel) {
        super();
        mCarousel = new WeakReference<CarouselFragment>(carousel);
    }

    /**
     * Fills a ShortcutIconResource field by field; null names are stored as given.
     */
    static ShortcutIconResource getShortcutIconResource(String packageName, String resourceName) {
        ShortcutIconResource iconResource = new ShortcutIconResource();
        iconResource.packageName = packageName;
        iconResource.resourceName = resourceName;
        return iconResource;
    }

    /**
     * Rebuilds the tab table from a provider cursor. For each row, an existing spec receives a
     * fresh TaskInfo through removeFragmentIfRunning; a missing spec or a null placeholder gets a
     * new TabSpec. Afterwards, placeholders that no row filled are purged. The fragment must still
     * be alive, because its host is read up front.
     */
    private void updateHashTable(Cursor cursor) {
        CarouselHost carouselHost = mCarousel.get().getCarouselHost();

        try {
            int tagIndex = cursor.getColumnIndexOrThrow("task_tag");
            int nameIndex = cursor.getColumnIndexOrThrow("task_name");
            int intIndex = cursor.getColumnIndexOrThrow("intent");
            int indent_resPkgIndex = cursor.getColumnIndexOrThrow("res_package");
            int normIconIndex = cursor.getColumnIndexOrThrow("icon_resource");
            int selIconIndex = cursor.getColumnIndexOrThrow("selected_icon_resource");
            int overlayIconIndex = cursor.getColumnIndexOrThrow("overlay_resource");
            int countTextIndex = cursor.getColumnIndexOrThrow("count_text");
            int countTextVisIndex = cursor.getColumnIndexOrThrow("count_text_visible");
            int altNameIndex = cursor.getColumnIndexOrThrow("alternative_name");

            // An empty cursor skips the loop; otherwise the loop ends when moveToNext reports no
            // further row.
            cursor.moveToFirst();
            while (cursor.getCount() > 0) {
                String taskTag = cursor.getString(tagIndex);
                // Only tags of this gId lose the prefix; tags carrying any other prefix are used
                // as keys unchanged.
                if (taskTag.startsWith(mTabPrefix)) {
                    taskTag = taskTag.substring(mTabPrefix.length());
                }
                String label = cursor.getString(nameIndex);
                String intStr = cursor.getString(intIndex);
                String indent_pkg = cursor.getString(indent_resPkgIndex);
                String normIconStr = cursor.getString(normIconIndex);
                String selIconStr = cursor.getString(selIconIndex);
                String overlayStr = cursor.getString(overlayIconIndex);
                String countText = cursor.getString(countTextIndex);
                int countTextVisible = cursor.getInt(countTextVisIndex);
                String altName = cursor.getString(altNameIndex);
                Intent intent;
                try {
                    // The row's cursor must advance before continue; without the moveToNext here,
                    // the loop would reread the same row forever.
                    intent = Intent.parseUri(intStr, 0);
                } catch (URISyntaxException e) {
                    // Skip rows whose intent can't be parsed
                    if (!cursor.moveToNext()) break;
                    continue;
                }
                // get returns null both for an unseen tag and for a placeholder from
                // addTaskToDatabase, so both cases fall into the else branch and build a spec.
                TabSpec fragSpec = mTasks.get(taskTag);
                if (fragSpec != null) {
                    TaskInfo task = new TaskInfo();
                    task.gId = mTabID;
                    task.taskTag = taskTag;
                    task.taskName = label;
                    task.intentUri = intStr;
                    task.resPackage = indent_pkg;
                    task.icon = normIconStr;
                    task.selectedIcon = selIconStr;
                    task.overlay = overlayStr;
                    task.countText = countText;
                    task.isCountTextVisible = countTextVisible;
                    // Passes the row's current values to the host for a tab that already has a
                    // spec; isHost is left at its default here.
                    carouselHost.removeFragmentIfRunning(fragSpec, task);
                } else {
                    // The task name is wrapped as a resource name in res_package and becomes the
                    // indicator label resource.
                    ShortcutIconResource resource = getShortcutIconResource(indent_pkg,
                               label);

                    ShortcutIconResource normIconResource = getShortcutIconResource(indent_pkg,
                            normIconStr);
                    ShortcutIconResource selIconResource = getShortcutIconResource(indent_pkg,
                            selIconStr);
                    ShortcutIconResource overlayIconResource = getShortcutIconResource(indent_pkg,
                            overlayStr);

                    TabSpec newSpec = carouselHost
                            .newTabSpec(taskTag)
                            .setIndicator(resource, normIconResource, selIconResource,
                                    overlayIconResource);
                    // Without an alternative name the tab content is labelled by that resource;
                    // otherwise the plain altName string is used.
                    if (altName == null) {
                        newSpec = newSpec.setContent(intent, resource);
                    } else {
                        newSpec = newSpec.setContent(intent, altName);
                    }
                    mTasks.put(taskTag, newSpec);
                }
                if (!cursor.moveToNext()) break;
            }
            // Keys still mapped to null had no parsable row in this cursor. They are gathered
            // first and removed in a second loop, because removing while iterating keySet would
            // throw ConcurrentModificationException.
            List<String> noneExistKeyList = new ArrayList<String>();
            for (String key : mTasks.keySet()) {
                if (mTasks.get(key) == null) {
                    noneExistKeyList.add(key);
                }
            }
            for (String noneExistKey : noneExistKeyList) {
                mTasks.remove(noneExistKey);
            }
        } catch (IllegalStateException ise) {
            // An IllegalStateException is thrown if we are paused. Ignore
            // this, but for all other exceptions raise the flag
            if ("Can not perform this action after onSaveInstanceState".equals(ise.getMessage())) {
                Log.e("CarosuelFragment", this.mCarousel.get() + " should not do some action after saving instance", ise);
            } else {
                throw (ise);
            }
        }
    }

    /**
     * The first call needs a non-null context and a live fragment that yields a ContentResolver;
     * otherwise it throws RuntimeException. The handler is registered with this object as both
     * listener and extension listener.
     */
    NotifyingAsyncQueryHandler getHandler(Context context) {
        if (mHandler == null) {
            CarouselFragment carousel;
            ContentResolver resolver;
            if (context == null || this.mCarousel == null || (carousel = this.mCarousel.get()) == null || (resolver = carousel.getContentResolver(context)) == null) {
                throw new RuntimeException("Can't get the NotifyingAsyncQueryHandler at CarouselModel.getHandler().");
            }
            mHandler = new NotifyingAsyncQueryHandler(resolver, this, this);
        }
        return mHandler;
    }

    void clean() {
    }

    /**
     * Deletes every row under mTaskUri synchronously through the resolver, not through the async
     * handler; mTasks is left untouched.
     */
    void cleanTasks(Context context) {
        CarouselFragment carousel = mCarousel.get();
        if (carousel == null) {
            return;
        }
        ContentResolver contentResolver = carousel.getContentResolver(context);
        contentResolver.delete(mTaskUri, null, null);
    }
    /**
     * Empties only the in-memory table; provider rows remain.
     */
    void cleanTasks() {
        mTasks.clear();
    }

    /**
     * The argument is ignored. Only the memory-mode cursor reference is dropped, so the next
     * memory-mode step creates a fresh one; mMemoryModeRows is kept.
     */
    public void changeCursor(Cursor cursor) {
        mMemoryModeCursor = null;
    }

    /**
     * The fragment checks come first because updateHashTable dereferences the fragment without
     * checking it.
     */
    public void notifyDataSetChanged(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        CarouselFragment carousel = mCarousel.get();
        if (carousel == null || carousel.getActivity() == null || !carousel.isAdded() || carousel.isDetached()) return;

        final int numOfRow = cursor.getCount();
        // Zero or one row hides the carousel and two or more show it; a single task therefore
        // gives no carousel.
        if (numOfRow <= 1) {
            carousel.hideCarousel();
        } else {
            carousel.showCarousel();
        }

        updateHashTable(cursor);
    }

    /**
     * Reports whether the authority resolves to a provider; the acquired provider is released at
     * once so no reference is held.
     */
    boolean isProviderAP(Context context) {
        CarouselFragment carousel = mCarousel.get();
        if (carousel == null) {
            return false;
        }
        ContentResolver contentResolver = carousel.getContentResolver(context);
        IContentProvider localIContentProvider = contentResolver.acquireProvider(mAuthority);
        if (localIContentProvider != null) {
            contentResolver.releaseProvider(localIContentProvider);
            return true;
        }
        return false;
    }

    /* Use overriding method */
    @Override
    public void isUpdateRequired(Object cookie, Cursor selectCursor, ContentValues newValues,
            int[] outId, String[] outFilterExtra) {
        // The cookie is the TaskInfo passed by addTaskToDatabase. If syncWithDatabase returns
        // true, isHost 0 gives id 1005 and any other value gives 1006; if it returns false, the id
        // is 1008.
        TaskInfo newTask = (TaskInfo) cookie;
        if (newTask.syncWithDatabase(selectCursor, newValues)) {
            if (newTask.isHost == 0) {
                outId[0] = 1005;
            } else {
                outId[0] = 1006;
            }
        } else {
            outId[0] = 1008;
        }
        // Filter extra is gId:tag; for example "main" and "mail" give "main:mail".
        outFilterExtra[0] = newTask.gId + ":" + newTask.taskTag;
    }

    /* Use overriding method */
    @Override
    public void prepareForInsertion(Object cookie, ContentValues valuesOut, int[] insertIdOut) {
        // Both branches fill the values through onAddToDatabase and differ only in the id: isHost
        // 1 gives 1100, and any other value gives 1101.
        TaskInfo task = (TaskInfo) cookie;
        final int insertId;
        if (task.isHost == 1) {
            insertId = 1100;
            task.onAddToDatabase(valuesOut);
            insertIdOut[0] = insertId;
        } else {
            insertId = 1101;
            task.onAddToDatabase(valuesOut);
            insertIdOut[0] = insertId;
        }
    }

    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {
        // Both insert tokens complete without further work.
        switch (token) {
            case 1100:
                break;
            case 1101:
                break;
        }
    }

    @Override
    public void onCheckInsertOrUpdateComplete(int token, Object cookie, Object result) {
        // Nothing to do: the provider notifies the cursor, which requeries.
    }

    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {
        // Returns early when the fragment is gone; every listed token then takes no action.
        CarouselFragment carousel = mCarousel.get();
        if (carousel == null || carousel.getActivity() == null || !carousel.isAdded() || carousel.isDetached()) return;
        switch (token) {
            case 1000:
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 1006:
            case 1007:
                break;
        }
    }

    @Override
    public void onDeleteComplete(int token, Object cookie, int result) {
        // Token 1200 comes from removeTagFromDB, whose cookie is the prefixed tag; stripping the
        // prefix recovers the mTasks key. Other tokens are ignored.
        switch (token) {
            case 1200:
                String taskTag = (String) cookie;
                if (taskTag.startsWith(mTabPrefix)) {
                    taskTag = taskTag.substring(mTabPrefix.length());
                }
                mTasks.remove(taskTag);
                break;
        }
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        CarouselFragment carousel = mCarousel.get();
        // The cursor is closed here because no one else will take ownership when the fragment can
        // no longer use it.
        if (carousel == null || carousel.getActivity() == null || !carousel.isAdded() || carousel.isDetached()) {
            if (cursor != null) cursor.close();
            return;
        }
        // Every non-null result is wrapped in a SafeCursor bound to the fragment before it is
        // handed on.
        Cursor safeCursor = cursor == null ? null : new SafeCursor(carousel, cursor);
        switch (token) {
            // Token 901 sets the widget adapter cursor only while the fragment is live, not in
            // memory mode and has none yet; any other result is closed, so the first cursor wins.
            case 901:
                if (!carousel.isDestroy() && !carousel.isMemoryMode()) {
                    if (carousel.getWidgetAdapterCursor() == null) {
                        carousel.setWidgetAdapterCursor(safeCursor);
                    } else {
                        if (safeCursor != null) {
                            safeCursor.close();
                        }
                    }
                } else {
                    if (safeCursor != null) {
                        safeCursor.close();
                    }
                }
                break;
            // Token 900 feeds the bin adapter. A null result means the query gave nothing, and the
            // fragment switches to memory mode.
            case 900:
                if (!carousel.isDestroy()) {
                    carousel.setBinAdapterCursor(safeCursor);
                    if (safeCursor == null) {
                        carousel.setMemoryMode(true);
                    }
                } else {
                    if (safeCursor != null) {
                        safeCursor.close();
                    }
                }
                break;
        }
    }

    public void onGlobalLayout() {
    }

    @Override
    public void onAddTabComplete() {
        // Needs mMemoryModeCursor and mMemoryModeRows to be non-null, which every caller sets up
        // first. Each held row is copied and its tag stripped only in the copy, so the cursor
        // shows "mail" while the held row keeps "main:mail" for findTag.
        CarouselFragment carousel = mCarousel.get();
        if (carousel == null || carousel.getActivity() == null || !carousel.isAdded() || carousel.isDetached() || carousel.isDestroy()) return;
        final int columnIndex = mMemoryModeCursor.getColumnIndexOrThrow("task_tag");
        for (int i = 0; i < mMemoryModeRows.size(); i++) {
            Object[] rowValue = mMemoryModeRows.get(i).mRow;
            Object[] rowTemp = new Object[rowValue.length];
            System.arraycopy(rowValue, 0, rowTemp, 0, rowTemp.length);
            String value = (String) rowTemp[columnIndex];
            if (value.startsWith(mTabPrefix)) {
                value = value.substring(mTabPrefix.length());
            }
            rowTemp[columnIndex] = value;
            mMemoryModeCursor.addRow(rowTemp);
        }
        carousel.setMemoryMode(true);
        carousel.setWidgetAdapterCursor(mMemoryModeCursor);

    }

    /**
     * is_host follows visibility, and one of three updates is sent. A visible reorder goes to
     * reorder_task with from and to both set to orderID (token 1000). A visible non-reorder goes
     * to tasks with task_order (1002); for example, taskId 7 and orderID 3 send task_order 3 with
     * selection "_id=7". A hidden task goes to remove (1001) with cookie -1.
     */
    void setOrderAndVisibility(NotifyingAsyncQueryHandler handler, String taskTag, int taskId, int orderID, boolean visibility, boolean reorder) {
        ContentValues cv = new ContentValues();

        cv.put("is_host", Integer.valueOf(visibility ? 1 : 0));

        Uri uri = Uri.parse("content://" + mAuthority);
        if (visibility) {
            if (reorder) {
                uri = Uri.withAppendedPath(uri, "reorder_task").buildUpon()
                        .appendQueryParameter("id", String.valueOf(taskId))
                        .appendQueryParameter("from", String.valueOf(orderID))
                        .appendQueryParameter("to", String.valueOf(orderID))
                        .appendQueryParameter("gId", mTabID).build();
                handler.startUpdate(1000, orderID,
                        uri, cv, null, null);
            } else {
                uri = Uri.withAppendedPath(uri, "tasks").buildUpon()
                        .appendQueryParameter("id", String.valueOf(taskId))
                        .appendQueryParameter("gId", mTabID).build();
                cv.put("task_order", Integer.valueOf(orderID));
                handler.startUpdate(1002, orderID, uri,
                        cv, "_id=" + taskId, null);
            }
        } else {
            uri = Uri.withAppendedPath(uri, "remove").buildUpon()
                .appendQueryParameter("gId", mTabID).build();
            handler.startUpdate(1001, -1, uri, cv,
                    "_id=" + taskId, null);
        }
    }

    /**
     * A new tag is reserved with a null value before the request, so pending adds count toward the
     * limit. With 12 keys already present, a new tag throws, while an existing tag skips the
     * check. The prefixed tag is quoted with sqlEscapeString, and the task travels as the cookie
     * to isUpdateRequired, prepareForInsertion or onExceptionHandle token 902.
     */
    void addTaskToDatabase(Context context, TaskInfo task) {
        final Uri uri = mTaskUri;
        if (!mTasks.containsKey(task.taskTag)) {
            if (mTasks.size() >= 12) {
                throw new TooManyTabsException();
            }
            mTasks.put(task.taskTag, null);
        }
        String taskTag = mTabPrefix + task.taskTag;
        NotifyingAsyncQueryHandler handler = getHandler(context);
        handler.startCheckInsertOrUpdate(902,
                task, uri, null, "task_tag=" + DatabaseUtils.sqlEscapeString(taskTag), null,
                "task_order");
    }

    /**
     * Unchecked, so callers of addTaskToDatabase are not forced to catch it.
     */
    public static class TooManyTabsException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public TooManyTabsException() {
            super("Maximum number of tabs allowed in an application: 12, including plug-in tabs");
        }
    }

    /**
     * Looks the spec up in the host, not in mTasks; returns null when the fragment is gone.
     */
    TabSpec getTabSpec(String id) {
        CarouselFragment carousel = mCarousel.get();
        if (carousel == null) {
            return null;
        }
        return carousel.getCarouselHost().getTabSpec(id);
    }

    public void setUri(Uri uri) {
        mAuthority = uri.getAuthority();
        mTaskUri = uri;
        mTabID = uri.getQueryParameter("gId");
        mTabPrefix = mTabID + ":";
    }

    /**
     * Linear scan returning the first row whose task_tag equals the given tag, or -1;
     * mMemoryModeCursor must exist because it supplies the column index.
     */
    private int findTag(String tag) {
        int position = -1;
        final int columnIndex = mMemoryModeCursor.getColumnIndexOrThrow("task_tag");

        for (int i = 0; i < mMemoryModeRows.size(); i++) {
            if (mMemoryModeRows.get(i).mRow[columnIndex].equals(tag)) {
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * Rewrites the existing row array in place and reuses its _id from column 0, so the row keeps
     * both its list position and its id.
     */
    private void addExistingTabMenoryMode(TaskInfo newTask, int i) {
        Row existRow = mMemoryModeRows.get(i);
        Object[] row = existRow.mRow;

        newTask.toArrayDefault(row, (Integer) row[0]);
    }

    /**
     * Uses the column set of CarouselSetting.TAKCOLUMNNAMES; convertCursorToArray and the
     * memory-mode edits look columns up by name against it.
     */
    private void initialMemoryModeCursor() {
        mMemoryModeCursor = new MatrixCursor(CarouselSetting.TAKCOLUMNNAMES);
    }

    /**
     * Snapshots the fragment's widget adapter cursor into mMemoryModeRows and does nothing if the
     * fragment or cursor is missing. Columns are matched by name because the two cursors need not
     * order them alike. This moves the adapter cursor's position.
     */
    private void convertCursorToArray() {

        CarouselFragment carousel = mCarousel.get();
        if (carousel == null || carousel.getActivity() == null) {
            return;
        }
        Cursor cursor = carousel.getWidgetAdapterCursor();
        if (cursor == null) {
            return;
        }
        final int nb_id = cursor.getColumnIndexOrThrow("_id");
        final int nb_taskTag = cursor.getColumnIndexOrThrow("task_tag");
        final int nb_taskName = cursor.getColumnIndexOrThrow("task_name");
        final int nb_altName = cursor.getColumnIndexOrThrow("alternative_name");
        final int nb_intent = cursor.getColumnIndexOrThrow("intent");
        final int nb_resPackage = cursor.getColumnIndexOrThrow("res_package");
        final int nb_iconResource = cursor.getColumnIndexOrThrow("icon_resource");
        final int nb_selIconResource = cursor.getColumnIndexOrThrow("selected_icon_resource");
        final int nb_overlayResource = cursor.getColumnIndexOrThrow("overlay_resource");
        final int nb_taskOrder = cursor.getColumnIndexOrThrow("task_order");
        final int nb_isHost = cursor.getColumnIndexOrThrow("is_host");
        final int nb_isRemovable = cursor.getColumnIndexOrThrow("is_removable");
        final int nb_countText = cursor.getColumnIndexOrThrow("count_text");
        final int nb_countTextVisible = cursor.getColumnIndexOrThrow("count_text_visible");

        final int id = mMemoryModeCursor.getColumnIndexOrThrow("_id");
        final int taskTag = mMemoryModeCursor.getColumnIndexOrThrow("task_tag");
        final int taskName = mMemoryModeCursor.getColumnIndexOrThrow("task_name");
        final int altName = mMemoryModeCursor.getColumnIndexOrThrow("alternative_name");
        final int intent = mMemoryModeCursor.getColumnIndexOrThrow("intent");
        final int resPackage = mMemoryModeCursor.getColumnIndexOrThrow("res_package");
        final int iconResource = mMemoryModeCursor.getColumnIndexOrThrow("icon_resource");
        final int selIconResource = mMemoryModeCursor.getColumnIndexOrThrow("selected_icon_resource");
        final int overlayResource = mMemoryModeCursor.getColumnIndexOrThrow("overlay_resource");
        final int taskOrder = mMemoryModeCursor.getColumnIndexOrThrow("task_order");
        final int isHost = mMemoryModeCursor.getColumnIndexOrThrow("is_host");
        final int isRemovable = mMemoryModeCursor.getColumnIndexOrThrow("is_removable");
        final int countText = mMemoryModeCursor.getColumnIndexOrThrow("count_text");
        final int countTextVisible = mMemoryModeCursor.getColumnIndexOrThrow("count_text_visible");

        cursor.moveToFirst();
        while (cursor.getCount() > 0) {

            Object[] row = new Object[mMemoryModeCursor.getColumnCount()];
            row[id] = cursor.getInt(nb_id);
            String tag = cursor.getString(nb_taskTag);
            // Forces the prefixed form so later findTag calls with "gId:tag" match every copied
            // row.
            if (!tag.startsWith(mTabPrefix)) {
                tag = mTabPrefix + tag;
            }
            row[taskTag] = tag;
            row[taskName]  = cursor.getString(nb_taskName);
            row[altName]  = cursor.getString(nb_altName);
            row[intent]  = cursor.getString(nb_intent);
            row[resPackage]  = cursor.getString(nb_resPackage);
            row[iconResource]  = cursor.getString(nb_iconResource);
            row[selIconResource]  = cursor.getString(nb_selIconResource);
            row[overlayResource]  = cursor.getString(nb_overlayResource);
            row[taskOrder]  = cursor.getInt(nb_taskOrder);
            row[isHost]  = cursor.getInt(nb_isHost);
            row[isRemovable]  = cursor.getInt(nb_isRemovable);
            row[countText]  = cursor.getString(nb_countText);
            row[countTextVisible]  = cursor.getInt(nb_countTextVisible);

            mMemoryModeRows.add(new Row(row));
            if (!cursor.moveToNext()) break;
        }
    }

    /**
     * Every failure is logged with all request arguments. Tokens 1003, 1004 and 1007 from the
     * setters and 902 from addTaskToDatabase switch to memory mode and apply the change locally.
     * The update tokens pass the uri as the cookie because their new values travel as its query
     * parameters. The fragment is then told in every case where it is still usable.
     */
    @Override
    public void onExceptionHandle(int token, Object cookie, int method, Uri uri, ContentValues values,
            String where, String[] selectionArgs, Exception e) {
        Log.e("CarouselFragment", "onExceptionHandle: token=" + token + ", cookie=" + cookie + ", type=" + method +
                ", uri=" + uri + ", values=" + values + ", selection=" + where + ", selectionArgs=" + (selectionArgs == null ? selectionArgs : Arrays.toString(selectionArgs)), e);
        CarouselFragment carousel = mCarousel.get();
        if (carousel == null || carousel.getActivity() == null || !carousel.isAdded() || carousel.isDetached()) return;
        switch (token) {
            case 1003:
                carousel.setMemoryMode(true);
                updateTabMemoryModeAfterBatch(token, uri);
                break;
            case 1004:
                carousel.setMemoryMode(true);
                updateTabMemoryModeAfterBatch(token, uri);
                break;
            case 1007:
                carousel.setMemoryMode(true);
                updateTabMemoryModeAfterBatch(token, uri);
                break;
            case 902:
                carousel.setMemoryMode(true);
                addTabMemoryModeAfterBatch(cookie);
                break;
        }
        carousel.onExceptionHandle(token, cookie, method, uri, values, where, selectionArgs);
    }

    /**
     * The snapshot is taken only when the row list is first created, so later failures build on
     * the rows already edited rather than recopying; the result is then republished.
     */
    private void updateTabMemoryModeAfterBatch(int token, Object cookie) {
        if (mMemoryModeCursor == null) {
            initialMemoryModeCursor();
        }
        if (mMemoryModeRows == null) {
            mMemoryModeRows = new ArrayList<Row>();
            convertCursorToArray();
        }

        updateTabMemoryMode(token, cookie);
        onAddTabComplete();
    }

    @Override
    public void updateTabMemoryMode(int token, Object cookie) {
        if (mMemoryModeCursor == null) {
            initialMemoryModeCursor();
        }
        if (mMemoryModeRows == null) {
            mMemoryModeRows = new ArrayList<Row>();
        }
        Uri uri = (Uri) cookie;
        String tag = uri.getQueryParameter("taskTag");
        int i = findTag(tag);
        Row existRow = null;
        if (i >= 0) {
            existRow = mMemoryModeRows.get(i);
        }
        if (existRow != null) {
            Object[] row = existRow.mRow;
            int columnIndex;
            switch (token) {
                case 1003:
                    String countText = uri.getQueryParameter("countText");
                    columnIndex = mMemoryModeCursor.getColumnIndexOrThrow("count_text");
                    row[columnIndex] = countText;
                    break;
                case 1004:
                    // The value is the "1" or "0" written by setCountTextVisible.
                    int countTextVisible = Integer.parseInt(uri.getQueryParameter("countTextVisible"));
                    columnIndex = mMemoryModeCursor.getColumnIndexOrThrow("count_text_visible");
                    row[columnIndex] = countTextVisible;
                    break;
                case 1007:
                    String altName = uri.getQueryParameter("alternativeName");
                    columnIndex = mMemoryModeCursor.getColumnIndexOrThrow("alternative_name");
                    row[columnIndex] = altName;
                    break;
            }
        }
    }

    /**
     * Only tasks with isHost 1 are added: a new tag gets a row with the next sTaskCount id, and an
     * existing tag is rewritten in place. The rows are republished in either case.
     */
    private void addTabMemoryModeAfterBatch(Object cookie) {
        if (mMemoryModeCursor == null) {
            initialMemoryModeCursor();
        }
        if (mMemoryModeRows == null) {
            mMemoryModeRows = new ArrayList<Row>();
            convertCursorToArray();
        }
        Object[] newRow ;
        newRow = new Object[mMemoryModeCursor.getColumnCount()];
        TaskInfo newTask = (TaskInfo) cookie;
        if (newTask.isHost == 1) {
            String tag = mTabPrefix + newTask.taskTag;
            int i = findTag(tag);
            if (i < 0) {
                newTask.toArrayDefault(newRow, sTaskCount.getAndIncrement());
                mMemoryModeRows.add(new Row(newRow));
            } else {
                addExistingTabMenoryMode(newTask, i);
            }
        }

        onAddTabComplete();
    }

    @Override
    public void addTabMemoryMode(int token, Object cookie) {
        if (mMemoryModeCursor == null) {
            initialMemoryModeCursor();
        }
        if (mMemoryModeRows == null) {
            mMemoryModeRows = new ArrayList<Row>();
        }
        Object[] newRow;
        newRow = new Object[mMemoryModeCursor.getColumnCount()];
        TaskInfo newTask = (TaskInfo) cookie;
        if (newTask.isHost == 1) {
            String tag = mTabPrefix + newTask.taskTag;
            int i = findTag(tag);
            if (i < 0) {
                newTask.toArrayDefault(newRow, sTaskCount.getAndIncrement());
                mMemoryModeRows.add(new Row(newRow));
            } else {
                addExistingTabMenoryMode(newTask, i);
            }
        }
    }

    /**
     * The cookie must be the prefixed tag, as removeTagFromDB sends it; only the first matching
     * row is removed, and a missing tag is a no-op.
     */
    public void deleteTabMemoryMode(int token, Object cookie, Uri uri, String where, String[] selectionArgs) {
        if (mMemoryModeCursor == null) {
            initialMemoryModeCursor();
        }
        if (mMemoryModeRows == null) {
            mMemoryModeRows = new ArrayList<Row>();
            convertCursorToArray();
        }
        int i = findTag((String) cookie);
        if (i >= 0) {
            mMemoryModeRows.remove(i);
        }
    }

    /**
     * Wraps the array by reference, so writes through mRow change the held row directly.
     */
    class Row {

        public Object[] mRow;
        public Row(Object[] row) {
            mRow = row;
        }
    }

    /**
     * Starts the handler's queued operations unless it already runs them as they arrive.
     */
    public void startProcessingOperations(Context c) {
        NotifyingAsyncQueryHandler handler = getHandler(c);
        if (! handler.IsProcessingRightAway()) {
            handler.startProcessingOperations();
        }
    }

    /**
     * The prefixed tag is quoted for the selection and sent as the cookie. The mTasks entry is
     * removed only later, in onDeleteComplete.
     */
    void removeTagFromDB(Context context, String tag) {
        final Uri uri = mTaskUri;
        tag = mTabPrefix + tag;
        NotifyingAsyncQueryHandler handler = getHandler(context);
        handler.startDelete(1200, tag, uri,
                "task_tag=" + DatabaseUtils.sqlEscapeString(tag), new String[]{});
    }

    /**
     * 20 is the starting capacity only; the MatrixCursor grows as rows are added.
     */
    void initContentCursor() {
        mContentCursor = new MatrixCursor(CarouselSetting.TASKCONTENTCOLUMNS, sInitCapacity);
    }

    /**
     * Must be paired with endUpdate; both do nothing once the fragment is gone.
     */
    void startUpdate() {
        CarouselFragment carousel = mCarousel.get();
        if (carousel == null) {
            return;
        }
        carousel.beginTransaction();
    }

    void endUpdate() {
        CarouselFragment carousel = mCarousel.get();
        if (carousel == null) {
            return;
        }
        carousel.endTransaction();
    }

    /**
     * Returns true only the first time per gId, for example under the key "main.shown". The flag
     * is written with apply, which updates the in-memory preferences at once and writes to disk
     * later.
     */
    boolean setTipInDB(Context context) {
        boolean hasNotBeenShown;
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_TIPS, Context.MODE_PRIVATE);
        hasNotBeenShown = !sp.getBoolean(mTabID + ".shown", false);
        if (hasNotBeenShown) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(mTabID + ".shown", true);
            editor.apply();
        }
        return hasNotBeenShown;
    }

    /**
     * Adapter items must be Cursors with a task_tag column. Each tag is stripped, closed if it is
     * the current tab, removed from mTasks and its spec cleaned. The first null item ends the
     * whole pass, and nothing happens in memory mode.
     */
    void syncTasks(Context context, BaseAdapter tags) {
        if (tags == null) {
            return;
        }
        CarouselFragment carousel = mCarousel.get();
        if (carousel == null || carousel.getActivity() == null || carousel.isMemoryMode()) {
            return;
        }
        Cursor item;
        for (int j = 0; j < tags.getCount(); ++j) {
            item = ((Cursor) tags.getItem(j));
            if (item == null) {
                return;
            }
            String tag = item.getString(item.getColumnIndexOrThrow("task_tag"));

            if (tag.startsWith(mTabPrefix)) {
                tag = tag.substring(mTabPrefix.length());
            }

            final CarouselHost carouselHost = carousel.getCarouselHost();
            if (tag.equals(carouselHost.getCurrentTabTag())) {
                carouselHost.closeTabByTag(tag);
            }

            final TabSpec fragSpec = mTasks.remove(tag);
            if (fragSpec != null) {
                fragSpec.doClean();
            }
        }
    }

    /**
     * Set alternative name to the task with the specified taskTag
     */
    void setAlternativeTabName(Context context, String taskTag, CharSequence alternativeName) {
        // alternativeName must be a String at runtime because it is cast. Token 1007 carries the
        // tag and name in the URI, so onExceptionHandle can apply the change in memory if the
        // update fails.
        ContentValues cv = new ContentValues();
        taskTag = mTabPrefix + taskTag;
        Uri uri;
        if (alternativeName != null) {
            uri = Uri.withAppendedPath(Uri.parse("content://" + mAuthority), "alternate_name")
                    .buildUpon().appendQueryParameter("gId", mTabID).appendQueryParameter("taskTag", taskTag)
                    .appendQueryParameter("alternativeName", (String) alternativeName).build();
            cv.put("alternate_name", (String) alternativeName);
        } else {
            uri = Uri.withAppendedPath(Uri.parse("content://" + mAuthority), "alternate_name")
                    .buildUpon().appendQueryParameter("gId", mTabID).appendQueryParameter("taskTag", taskTag)
                    .appendQueryParameter("alternativeName", null).build();
            cv.put("alternate_name", (String) alternativeName);
        }
        getHandler(context).startUpdate(1007,
                -1, uri, cv, null, new String[] {});
    }

    /**
     * Sets the text to display as the count text for the task with the
     * specified taskTag
     */
    int setCountText(Context context, String taskTag, CharSequence label) {
        // label must be a String at runtime. The result is always -1, and the work continues
        // asynchronously under token 1003.
        ContentValues cv = new ContentValues();
        taskTag = mTabPrefix + taskTag;
        Uri uri = Uri.withAppendedPath(Uri.parse("content://" + mAuthority), "count_text").buildUpon()
                .appendQueryParameter("gId", mTabID).appendQueryParameter("taskTag", taskTag)
                .appendQueryParameter("countText", (String) label).build();
        cv.put("count_text", (String) label);
        getHandler(context).startUpdate(1003,
                -1, uri, cv, null, new String[] {});
        return -1;
    }

    int setCountTextVisible(Context context, String taskTag, boolean isVisible) {
        // The visibility goes as "1" or "0" in the URI and as 1 or 0 under countTextVisible in the
        // values; token 1004 and a return of -1 match setCountText.
        ContentValues cv = new ContentValues();
        taskTag = mTabPrefix + taskTag;
        Uri uri = Uri.withAppendedPath(Uri.parse("content://" + mAuthority), "count_text_visible");
        if (isVisible) {
            uri = uri.buildUpon().appendQueryParameter("gId", mTabID).appendQueryParameter("taskTag", taskTag)
                    .appendQueryParameter("countTextVisible", "1").build();
            cv.put("countTextVisible", Integer.valueOf(1));
        } else {
            uri = uri.buildUpon().appendQueryParameter("gId", mTabID).appendQueryParameter("taskTag", taskTag)
                    .appendQueryParameter("countTextVisible", "0").build();
            cv.put("countTextVisible", Integer.valueOf(0));
        }
        getHandler(context).startUpdate(1004,
                -1, uri, cv, null, new String[] {});
        return -1;
    }

    /**
     * Returns the live map, not a copy, so callers' changes alter this model's table.
     */
    final Map<String, TabSpec> getTabSpecTable() {
        return mTasks;
    }

}
