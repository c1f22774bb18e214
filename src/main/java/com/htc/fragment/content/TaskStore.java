/*
 * Keeps tasks in memory, grouped by tab id, and saves a few fields of each task to
 * SharedPreferences: order, host flag, count visibility, count text and alternative name. The
 * constructor runs first. When the stored format version differs, it copies rows from an existing
 * SQLite file into preferences, then parses every saved entry into prefData. insert uses prefData
 * to restore saved values. update, delete, increaseTaskOrder and decreaseTaskOrder keep order
 * numbers contiguous inside the host and non-host groups of a tab. save renumbers everything and
 * writes it back, and query wraps a snapshot in a TaskCursor that can rerun the same query.
 */
package com.htc.fragment.content;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All state is held in memory. Preferences are written only by the constructor's migration and by
 * save, so changes from insert, update and delete persist only after save is called.
 */
class TaskStore {

    private static final String TAG = "TaskStore";

    /**
     * The preference file holds one int under "store.version"; every String entry maps a task tag
     * to its encoded fields.
     */
    private static final String PREFERENCE_TASKS = "carousel.tasks";

    private static final String DATABASE_NAME = "carousel.db";

    /**
     * Doubles as the preference format version stored under "store.version"; any other stored
     * value, including the default 1 on a fresh install, triggers the migration in the
     * constructor.
     */
    private static final int DATABASE_VERSION = 3;

    private SharedPreferences pref;

    /**
     * Starts at 1 and grows by one per insert. Ids are not saved, so the same task can get a
     * different id in another TaskStore instance.
     */
    private int generatedId = 1;

    /**
     * Tab id to a map of task id to Task. getTaskSet creates the inner maps on first use, as
     * Hashtables.
     */
    private Map<String, Map<Integer, Task>> mTasks;

    /**
     * Saved state keyed by task tag alone, not by tab. insert reads it to restore a task, and save
     * rewrites it in full.
     */
    private Map<String, Task> prefData;

    /**
     * Holds "tag tabId" strings for the tasks present now; insert rejects a pair already here and
     * delete removes it.
     */
    private Set<String> uniques = new HashSet<String>();

    /**
     * storeName is used only in log messages.
     */
    public TaskStore(Context context, String storeName) {
        mTasks = new HashMap<String, Map<Integer, Task>>();

        pref = context.getSharedPreferences(PREFERENCE_TASKS, Context.MODE_PRIVATE);

        prefData = new HashMap<String, Task>();

        // Handle upgrade matter
        int version = pref.getInt("store.version", 1);
        Log.d(TAG, storeName + ": version = " + version);
        // Migration runs once per version mismatch. If no database file exists, only the new
        // version number is written.
        if (version != DATABASE_VERSION) {
            final int toVersion = DATABASE_VERSION;

            // The version and every migrated task entry go through this one editor, so they are
            // applied together at the apply call below.
            SharedPreferences.Editor editor = pref.edit();
            final SharedPreferences.Editor E = editor;
            editor.putInt("store.version", toVersion);

            final Context CTX = context;

            File dbFile = context.getDatabasePath(DATABASE_NAME);
            if (dbFile.exists()) {
                Log.d(TAG, "database file exists: " + dbFile);

                // Both callbacks are empty, so opening the helper only reads the existing tables;
                // these callbacks create or change nothing.
                SQLiteOpenHelper helper = new SQLiteOpenHelper(CTX, DATABASE_NAME, null, toVersion) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        // Dummy method
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
                        // Dummy method
                    }
                };
                SQLiteDatabase db = null;
                Cursor c = null;
                try {
                    db = helper.getReadableDatabase();

                    String table = "tasks";
                    String[] columns =
                            new String[] { "task_tag", "task_order", "is_host",
                                    "count_text_visible", "count_text", "alternative_name" };
                    String selection = null;
                    String[] selectionArgs = null;
                    String groupBy = null;
                    String having = null;
                    String orderBy = "task_order";
                    // Rows come back sorted by task_order, and only the six columns used in the
                    // encoding are read.
                    c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

                    Log.d(TAG, "query " + c.getCount() + " records from database");

                    // Each row becomes one preference entry keyed by its tag. For order 3, is_host
                    // 1, visible 0, no count text and name "Mail", the value is "3 1 0  Mail"; the
                    // doubled space marks the empty count text.
                    if (c.moveToFirst()) {
                        do {
                            String taskTag = c.getString(0);
                            String taskOrder = c.getString(1);
                            String isHost = c.getString(2);
                            String countTextVisible = c.getString(3);
                            String countText = c.getString(4);
                            String alternativeName = c.getString(5);

                            Log.d(TAG, "taskTag=" + taskTag //
                                    + ", taskOrder=" + taskOrder + " isHost=" + isHost
                                    + ", alternativeName=" + alternativeName
                                    + ", countTextVisible=" + countTextVisible //
                                    + ", countText=" + countText);

                            // The else branch still ends with a space so that five fields exist
                            // when parsing; "2 0 1 5 " parses its last field as "", which toString
                            // turns into null. A null int column concatenates as "null", which
                            // toInt replaces with its default.
                            if (alternativeName != null) {
                                E.putString(taskTag, taskOrder + " " + isHost + " "
                                        + countTextVisible + " " + (countText == null ? "" : countText) + " "
                                        + alternativeName);
                            } else {
                                E.putString(taskTag, taskOrder + " " + isHost + " "
                                        + countTextVisible + " " + (countText == null ? "" : countText) + " ");
                            }
                        } while (c.moveToNext());
                    }
                } finally {
                    // The finally block closes the cursor before the database, even when the query
                    // throws.
                    if (c != null) {
                        c.close();
                    }

                    if (db != null) {
                        db.close();
                    }
                }
            }

            // apply updates the in-memory preferences at once and writes to disk later, so getAll
            // below already sees the migrated entries.
            E.apply();

            Log.d(TAG, "upgrade completed");
        }

        // Only String values are parsed, which skips the int "store.version" entry.
        Map<String, ?> all = pref.getAll();
        for (String key : all.keySet()) {
            Object o = all.get(key);
            if (o instanceof String) {
                final String VALUE = (String) o;

                // Splits the value at its first four spaces. The last field takes the rest of the
                // string, so an alternative name may contain spaces; if fewer spaces exist, the
                // loop breaks and the remaining fields stay null.
                int start = 0;
                String[] data = new String[5];

                int length = data.length;
                for (int i = 0; i < length; ++i) {
                    if (i == length - 1) {
                        data[i] = VALUE.substring(start);

                    } else {
                        int space = VALUE.indexOf(' ', start);
                        if (space > -1) {
                            data[i] = VALUE.substring(start, space);
                            start = space + 1;

                        } else {
                            data[i] = VALUE.substring(start);
                            break;
                        }
                    }
                }

                // Every String key must contain ':'; for a key without one, indexOf returns -1 and
                // the substring call throws.
                Task task = new Task();
                task.taskTag = key;
                // Tab ID is the part of the tag before ':'
                task.tabId = key.substring(0, key.indexOf(':'));

                // Defaults when a field is missing or not an integer: order 0, host 1, count
                // visibility 0.
                task.taskOrder = toInt(data[0], 0);
                task.isHost = toInt(data[1], 1);
                task.countTextVisible = toInt(data[2], 0);
                task.countText = toString(data[3]);
                task.alternativeName = toString(data[4]);

                prefData.put(key, task);
            }
        }
    }

    /**
     * Writes one log line per task; every caller invokes it only when VERBOSE logging is enabled.
     */
    private void dumpTasks(Map<Integer, Task> tasks) {
        Log.d(TAG, "DUMP TASKS");
        Log.d(TAG, "========================================================================");

        for (Integer id : tasks.keySet()) {
            Task task = tasks.get(id);

            Log.d(TAG, "id = " + task.id + ", taskTag=" + task.taskTag //
                    + ", taskOrder=" + task.taskOrder + " isHost=" + task.isHost
                    + ", alternativeName=" + task.alternativeName + ", countTextVisible="
                    + task.countTextVisible //
                    + ", countText=" + task.countText);
        }

        Log.d(TAG, "------------------------------------------------------------------------");
    }

    /**
     * Returns the current counter and then advances it, so the first id handed out is 1.
     */
    private int generateId() {
        int id = generatedId;
        generatedId = generatedId + 1;
        return id;
    }

    /**
     * A null or blank tab id returns a new HashMap that merges every tab. It holds the same Task
     * objects, so field changes through it reach the stored tasks, while removing entries from it
     * leaves mTasks untouched. Any other tab id returns the live map, and even a read creates an
     * empty entry for an unknown tab.
     */
    private Map<Integer, Task> getTaskSet(String tabId) {
        Map<Integer, Task> result;

        if (tabId == null || tabId.trim().length() == 0) {
            result = new HashMap<Integer, Task>();
            for (Map<Integer, Task> tab : mTasks.values()) {
                // Locks each Hashtable while it is copied so that no other thread changes it
                // mid-iteration; ids are unique across tabs, so putAll never overwrites an entry.
                synchronized (tab) {
                    result.putAll(tab);
                }
            }

        } else {
            result = mTasks.get(tabId);
            if (result == null) {
                result = new Hashtable<Integer, Task>();
                mTasks.put(tabId, result);
            }
        }

        return result;
    }

    /**
     * Two nulls count as equal, and a null never equals a non-null string.
     */
    private boolean isSameText(String text1, String text2) {
        if (text1 == null || text2 == null) {
            return text1 == null && text2 == null;
        } else {
            return text1.equals(text2);
        }
    }

    /**
     * After sorting, renumbers each (tab, isHost) group as 1..n, which closes gaps and breaks
     * ties. For example, host orders 2, 5, 5 in one tab become 1, 2, 3. Groups with isHost 0 sort
     * before those with 1.
     */
    private void normalizeTaskOrder(List<Task> tasks) {
        // Sort tasks by tabId, then isHost, then taskOrder
        Collections.sort(tasks, new Comparator<Task>() {
            @Override
            public int compare(Task t1, Task t2) {
                if (t1.tabId.equals(t2.tabId)) {
                    if (t1.isHost == t2.isHost) {
                        return t1.taskOrder - t2.taskOrder;
                    } else {
                        return t1.isHost - t2.isHost;
                    }
                } else {
                    return t1.tabId.compareTo(t2.tabId);
                }
            }
        });

        String lastTabId = null;
        int lastIsHost = -1;
        int nextTaskOrder = 0;
        for (Task task : tasks) {
            // A new group starts whenever the tab or host flag changes, which resets the counter
            // so that the first task of the group gets 1.
            if (lastTabId == null || !lastTabId.equals(task.tabId) || lastIsHost != task.isHost) {
                lastTabId = task.tabId;
                lastIsHost = task.isHost;
                nextTaskOrder = 0;
            }
            task.taskOrder = ++nextTaskOrder;
        }
    }

    /**
     * projection and selectionArgs are only logged. Matching uses three exact selection forms, and
     * any other selection throws. The list holds the stored Task objects themselves, not copies.
     */
    private List<Task> queryTask(final String tabId, //
            final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "query(tabId = " + tabId + ", projection = " + projection //
                    + ", selection = " + selection //
                    + ", selectionArgs = " + Arrays.toString(selectionArgs) //
                    + ", sortOrder = " + sortOrder + ")");
        }

        Map<Integer, Task> taskSet = getTaskSet(tabId);

        List<Task> result = new ArrayList<Task>();
        if (selection == null || selection.trim().length() == 0) {
            result.addAll(taskSet.values());

        } else {
            String taskTag;

            if (selection.equals("is_host=1")) {
                for (Task task : taskSet.values()) {
                    if (task.isHost == 1) {
                        result.add(task);
                    }
                }

            } else if (selection.equals("is_host=0")) {
                for (Task task : taskSet.values()) {
                    if (task.isHost == 0) {
                        result.add(task);
                    }
                }

            } else if (selection.startsWith("task_tag='")) {
                // The prefix "task_tag='" is 10 characters and the last character is the closing
                // quote, so "task_tag='a:mail'" yields "a:mail".
                taskTag = selection.substring(10, selection.length() - 1);
                for (Task task : taskSet.values()) {
                    if (task.taskTag.equals(taskTag)) {
                        result.add(task);
                    }
                }

            } else {
                throw new RuntimeException("Unknown selection: " + selection);
            }
        }

        // A null sortOrder leaves the map's iteration order, which is unspecified; "task_order" is
        // the only other value accepted.
        if (sortOrder != null) {
            if (sortOrder.equals("task_order")) {
                Collections.sort(result, new Comparator<Task>() {
                    @Override
                    public int compare(Task t1, Task t2) {
                        return t1.taskOrder - t2.taskOrder;
                    }
                });

            } else {
                throw new RuntimeException("Unknown sortOrder: " + sortOrder);
            }
        }

        return result;
    }

    /**
     * A null value returns the default quietly. A value that does not parse logs the exception and
     * also returns the default.
     */
    private int toInt(String value, int defValue) {
        int i;
        if (value == null) {
            i = defValue;

        } else {
            try {
                i = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Log.e(TAG, e.toString(), e);
                i = defValue;
            }
        }
        return i;
    }

    /**
     * Blank or null text becomes null, so a saved empty field reads back as absent.
     */
    private String toString(String value) {
        return (value == null || value.trim().length() == 0) ? null : value;
    }

    /**
     * Changes only the fields whose keys are present. A key present with a null integer value
     * stores 0. A host flag change from 0 to 1 or from 1 to 0 adds the task to toHost or toGuest
     * for update to reorder; other values are not recorded.
     */
    private void updateValues(Task task, ContentValues values, List<Task> toHost, List<Task> toGuest) {
        if (values.containsKey("task_name")) {
            task.taskName = values.getAsString("task_name");
        }

        if (values.containsKey("alternative_name")) {
            task.alternativeName = values
                    .getAsString("alternative_name");
        }

        if (values.containsKey("intent")) {
            task.intent = values.getAsString("intent");
        }

        if (values.containsKey("res_package")) {
            task.resPackage = values.getAsString("res_package");
        }

        if (values.containsKey("icon_resource")) {
            task.iconResource = values.getAsString("icon_resource");
        }

        if (values.containsKey("selected_icon_resource")) {
            task.selectedIconResource = values
                    .getAsString("selected_icon_resource");
        }

        if (values.containsKey("overlay_resource")) {
            task.overlayResource = values.getAsString("overlay_resource");
        }

        if (values.containsKey("task_order")) {
            // oldTaskOrder is written only here. When values change is_host without task_order, it
            // keeps whatever it held before, 0 for a task never updated.
            task.oldTaskOrder = task.taskOrder;
            task.taskOrder = values.getAsInteger("task_order") == null ? 0 :
                values.getAsInteger("task_order");
        }

        if (values.containsKey("is_host")) {
            task.oldIsHost = task.isHost;
            task.isHost = values.getAsInteger("is_host") == null ? 0 :
                values.getAsInteger("is_host");

            // Add to adjust task order list
            if (task.oldIsHost == 0 && task.isHost == 1) {
                toHost.add(task);

            } else if (task.oldIsHost == 1 && task.isHost == 0) {
                toGuest.add(task);
            }
        }

        if (values.containsKey("count_text")) {
            task.countText = values.getAsString("count_text");
        }

        if (values.containsKey("count_text_visible")) {
            task.countTextVisible = values.getAsInteger("count_text_visible") == null ? 0 :
                values.getAsInteger("count_text_visible");
        }
        
        if (values.containsKey("is_removable")) {
            task.isRemovable = values.getAsInteger("is_removable") == null ? 0 :
                values.getAsInteger("is_removable");
        }
        
        if (values.containsKey("is_updated")) {
            task.isUpdated = values.getAsInteger("is_updated") == null ? 0 :
               values.getAsInteger("is_updated");
        }
    }

    /**
     * Moves host tasks with from < order <= to down by one. With from 2 and to 5, orders 3, 4 and
     * 5 become 2, 3 and 4, which leaves slot 5 free. Non-host tasks are not touched.
     */
    public void decreaseTaskOrder(String tabId, int to, int from) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "decreaseTaskOrder(tabId = " + tabId + ", to = " + to + ", from = " + from
                    + ")");
        }

        Map<Integer, Task> taskSet = getTaskSet(tabId);
        for (Task task : taskSet.values()) {
            if (task.taskOrder <= to && task.taskOrder > from && task.isHost == 1) {
                --task.taskOrder;
            }
        }

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            dumpTasks(taskSet);
        }
    }

    /**
     * Accepts only the "task_tag='...'" form; any other non-null selection throws. Each removed
     * task closes the gap it leaves in its own host group. The return value is the number of tasks
     * removed.
     */
    public int delete(String tabId, String selection, String[] selectionArgs) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "delete(tabId = " + tabId //
                    + ", selection = " + selection //
                    + ", selectionArgs = " + Arrays.toString(selectionArgs) + ")");
        }
        if (selection.startsWith("task_tag='")) {
            String taskTag = selection.substring(10, selection.length() - 1);

            Map<Integer, Task> taskSet = getTaskSet(tabId);
            List<Integer> ids = new ArrayList<Integer>();
            if (taskTag != null) {
                for (Integer id : taskSet.keySet()) {
                    if (taskSet.get(id).taskTag.equals(taskTag)) {
                        ids.add(id);
                    }
                }
            }

            for (Integer id : ids) {
                Task task = taskSet.remove(id);
                // The key is built in the same "tag tabId" format as insert, using the tab id
                // passed here.
                uniques.remove(task.taskTag + " " + tabId);

                // Moves every later task in the same host group down one. With non-host orders 1,
                // 2, 3, deleting order 2 turns 3 into 2.
                for (Task t : taskSet.values()) {
                    if (t.taskOrder > task.taskOrder && t.id != task.id && t.isHost == task.isHost) {
                        --t.taskOrder;
                    }
                }
            }

            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                dumpTasks(taskSet);
            }

            return ids.size();

        } else {
            throw new RuntimeException("Unknown selection: " + selection);
        }
    }

    /**
     * Reads an operation's values and selection arguments through its public resolve methods, with
     * no back references, and its selection from a private field by reflection. If that field is
     * absent on the running platform, the static block throws and this class cannot be initialized.
     */
    abstract static class OperationHelper {
        /**
         * Resolved once, when the class is initialized, and reused for every call.
         */
        private static Field mSelection;
        static {
            try {
                mSelection = ContentProviderOperation.class.getDeclaredField("mSelection");
                mSelection.setAccessible(true);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            }
        }

        public static String getSelection(ContentProviderOperation operation) {
            try {
                // Any reflection failure is rethrown wrapped in a RuntimeException.
                return (String) mSelection.get(operation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public static String[] getSelectionArgs(ContentProviderOperation operation) {
            try {
                // Passes an empty results array, so back references are resolved against no
                // earlier results; any exception is rethrown wrapped.
                return operation.resolveSelectionArgsBackReferences(new ContentProviderResult[0], 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public static ContentValues getValues(ContentProviderOperation operation) {
            try {
                return operation.resolveValueBackReferences(new ContentProviderResult[0], 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Moves host tasks with to <= order < from up by one. With to 2 and from 5, orders 2, 3 and 4
     * become 3, 4 and 5, which frees slot 2. Non-host tasks are not touched.
     */
    public void increaseTaskOrder(String tabId, int to, int from) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "increaseTaskOrder(tabId = " + tabId + ", to = " + to + ", from = " + from
                    + ")");
        }

        Map<Integer, Task> taskSet = getTaskSet(tabId);
        for (Task task : taskSet.values()) {
            if (task.taskOrder >= to && task.taskOrder < from && task.isHost == 1) {
                ++task.taskOrder;
            }
        }

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            dumpTasks(taskSet);
        }
    }

    /**
     * The same tag may be inserted once per tab, and a repeat throws. Saved preference values win
     * over supplied ones for order, host flag and count visibility. Saved alternative name and
     * count text win only when non-null. The return value is the new id.
     */
    public long insert(ContentValues values) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "insert(values = " + values + ")");
        }

        Task task = new Task();
        task.taskTag = values.getAsString("task_tag");
        // A missing tab_id puts the task in tab "0".
        task.tabId =
                values.containsKey("tab_id") //
                        ? values.getAsString("tab_id") : "0";

        String unique = task.taskTag + " " + task.tabId;
        if (uniques.contains(unique)) {
            throw new RuntimeException("Insert duplicated task: " //
                    + "tab_id = " + task.tabId //
                    + ", task_tag = " + task.taskTag);
        }
        uniques.add(unique);

        // Saved data is looked up by tag only, so a saved entry applies whatever tab the insert
        // names.
        Task pref = prefData.get(task.taskTag);
        task.id = generateId();
        task.taskName = values.getAsString("task_name");
        task.alternativeName =
                (pref != null && pref.alternativeName != null) ? pref.alternativeName
                        : values.containsKey("alternative_name") ? values
                                .getAsString("alternative_name") : null;
        task.intent = values.getAsString("intent");
        task.resPackage = values.getAsString("res_package");
        task.iconResource = values.getAsString("icon_resource");
        task.selectedIconResource = values.getAsString("selected_icon_resource");
        task.overlayResource = values.getAsString("overlay_resource");
        // An order of -1 means that neither saved data nor values gave one; the block below then
        // appends the task to the end of its group.
        task.taskOrder =
                pref != null ? pref.taskOrder : values.containsKey("task_order") ? values
                        .getAsInteger("task_order") : -1;
        task.isHost =
                pref != null ? pref.isHost : values.containsKey("is_host") ? values
                        .getAsInteger("is_host") : 0;
        task.countText =
                (pref != null && pref.countText != null) ? pref.countText : values
                        .containsKey("count_text") ? values
                        .getAsString("count_text") : "0";
        task.countTextVisible =
                pref != null ? pref.countTextVisible : values
                        .containsKey("count_text_visible") ? values
                        .getAsInteger("count_text_visible") : 0;
        task.isRemovable =
                values.containsKey("is_removable") ? 
                        values.getAsInteger("is_removable") : 1;
        task.isUpdated =
                values.containsKey("is_updated") ? 
                        values.getAsInteger("is_updated") : 0;

        Map<Integer, Task> taskSet = getTaskSet(task.tabId);
        // The task is added before the maximum is computed; its own -1 order can never be the
        // maximum, because the search starts from 0.
        taskSet.put(task.id, task);

        // Takes the highest order among saved tasks of this tab and group and among live tasks of
        // the same group, then adds one. With saved non-host orders 1 and 4 and live non-host
        // order 2, the new task gets 5.
        if (task.taskOrder == -1) {
            if (task.isHost == 0) {
                int maxTaskOrder = 0;
                for (Task t : prefData.values()) {
                    if (t.tabId.equals(task.tabId) && t.isHost == 0) {
                        if (maxTaskOrder < t.taskOrder) {
                            maxTaskOrder = t.taskOrder;
                        }
                    }
                }

                for (Task t : taskSet.values()) {
                    if (t.isHost == 0) {
                        if (maxTaskOrder < t.taskOrder) {
                            maxTaskOrder = t.taskOrder;
                        }
                    }
                }

                task.taskOrder = maxTaskOrder + 1;

            } else {
                int maxTaskOrder = 0;
                for (Task t : prefData.values()) {
                    if (t.tabId.equals(task.tabId) && t.isHost == 1) {
                        if (maxTaskOrder < t.taskOrder) {
                            maxTaskOrder = t.taskOrder;
                        }
                    }
                }

                for (Task t : taskSet.values()) {
                    if (t.isHost == 1) {
                        if (maxTaskOrder < t.taskOrder) {
                            maxTaskOrder = t.taskOrder;
                        }
                    }
                }

                task.taskOrder = maxTaskOrder + 1;
            }
        }

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            dumpTasks(taskSet);
        }

        return task.id;
    }

    /**
     * Runs queryTask once now; the cursor's requery reruns it with the same arguments, swaps in
     * the new rows and notifies data set observers. Rows are copied into the cursor, so later
     * store changes show only after requery.
     */
    public Cursor query(final String tabId, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        List<Task> tasks = queryTask(tabId, projection, selection, selectionArgs, sortOrder);

        TaskCursor result = new TaskCursor() {
            @Override
            public boolean requery() {
                List<Task> tasks = queryTask(tabId, projection, selection, selectionArgs, sortOrder);
                this.setData(tasks);
                dispatchDataSetChanged();
                return true;
            }
        };
        result.setData(tasks);
        return result;
    }

    public void save() {
        // An empty tab id gives a merged view of all tabs. Renumbering it changes the live Task
        // objects, so the normalized orders also hold in memory after save.
        Map<Integer, Task> taskSet = getTaskSet("");
        List<Task> taskList = new ArrayList<Task>();
        taskList.addAll(taskSet.values());
        normalizeTaskOrder(taskList);

        boolean changed = false;
        // Writes only if some live task is missing from prefData or differs in a saved field;
        // otherwise save returns without touching preferences.
        for (Task task : taskList) {
            if (!prefData.containsKey(task.taskTag)) {
                changed = true;
                break;
            }

            Task pref = prefData.get(task.taskTag);
            if (task.taskOrder != pref.taskOrder //
                    || task.isHost != pref.isHost
                    || !isSameText(task.alternativeName, pref.alternativeName)
                    || task.countTextVisible != pref.countTextVisible //
                    || !isSameText(task.countText, pref.countText)) {
                changed = true;
                break;
            }
        }

        if (!changed) {
            return;
        }

        // Copies the saved fields of every live task into prefData. Entries already in prefData
        // with no live task stay and are written again.
        for (Task task : taskList) {
            Task t = prefData.get(task.taskTag);
            if (t == null) {
                t = new Task();
            }

            t.tabId = task.tabId;
            t.taskTag = task.taskTag;
            t.taskOrder = task.taskOrder;
            t.isHost = task.isHost;
            t.alternativeName = task.alternativeName;
            t.countTextVisible = task.countTextVisible;
            t.countText = task.countText;

            prefData.put(task.taskTag, t);
        }

        // clear also removes "store.version", so the value read here is put back right after
        // clearing.
        int version = pref.getInt("store.version", 1);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.putInt("store.version", version);

        // Uses the same encoding as the migration, so the constructor can parse what is written
        // here.
        for (String taskTag : prefData.keySet()) {
            Task t = prefData.get(taskTag);
            if (t.alternativeName != null) {
                editor.putString(t.taskTag, t.taskOrder + " " + t.isHost + " " + t.countTextVisible
                        + " " + (t.countText == null ? "" : t.countText) + " " + t.alternativeName);

            } else {
                editor.putString(t.taskTag, t.taskOrder + " " + t.isHost + " " + t.countTextVisible
                        + " " + (t.countText == null ? "" : t.countText) + " ");
            }
        }
        editor.apply();
    }

    /**
     * Changes only the first task with the tag, and does nothing if none matches. With a blank tab
     * id, every tab is searched through the merged view.
     */
    public void setAlternativeName(String tabId, String taskTag, String alternativeName) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "setAlternativeName(tabId = " + tabId + ", taskTag = " + taskTag
                    + ", alternativeName = " + alternativeName + ")");
        }

        Map<Integer, Task> taskSet = getTaskSet(tabId);
        for (Task t : taskSet.values()) {
            if (t.taskTag.equals(taskTag)) {
                t.alternativeName = alternativeName;
                break;
            }
        }
    }

    /**
     * Same lookup rule as setAlternativeName: first tag match, and no change if none is found.
     */
    public void setCountText(String tabId, String taskTag, String countText) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "setCountText(tabId = " + tabId + ", taskTag = " + taskTag //
                    + ", countText = " + countText + ")");
        }

        Map<Integer, Task> taskSet = getTaskSet(tabId);
        for (Task t : taskSet.values()) {
            if (t.taskTag.equals(taskTag)) {
                t.countText = countText;
                break;
            }
        }
    }

    /**
     * Same lookup rule as setAlternativeName; the value is stored as given, with no range check.
     */
    public void setCountTextVisible(String tabId, String taskTag, int countTextVisible) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "setCountTextVisible(tabId = " + tabId + ", taskTag = " + taskTag //
                    + ", countTextVisible = " + countTextVisible + ")");
        }

        Map<Integer, Task> taskSet = getTaskSet(tabId);
        for (Task t : taskSet.values()) {
            if (t.taskTag.equals(taskTag)) {
                t.countTextVisible = countTextVisible;
                break;
            }
        }
    }

    /**
     * Sets the order of the task with this id without shifting any other task; the caller keeps
     * its group contiguous. It returns as soon as the id is found, so the dump runs only when no
     * task matched.
     */
    public void setTaskOrder(String tabId, int id, int to) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "setTaskOrder(tabId = " + tabId + ", id = " + id + ", to = " + to + ")");
        }

        Map<Integer, Task> taskSet = getTaskSet(tabId);
        for (Task task : taskSet.values()) {
            if (task.id == id) {
                task.taskOrder = to;
                return;
            }
        }

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            dumpTasks(taskSet);
        }
    }

    /**
     * The selection must be "_id=N" or "task_tag='...'". Either form changes at most one task, so
     * the return value is 0 or 1. A null or other selection throws, and a non-numeric id makes
     * parseInt throw.
     */
    public int update(ContentValues values, String tabId, String selection, String[] selectionArgs) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "update(values = " + values //
                    + ", tabId = " + tabId //
                    + ", selection = " + selection //
                    + ", selectionArgs = " + Arrays.toString(selectionArgs) + ")");
        }

        Map<Integer, Task> taskSet = getTaskSet(tabId);
        int count = 0;

        List<Task> toHost = new ArrayList<Task>();
        List<Task> toGuest = new ArrayList<Task>();

        if (selection != null) {
            String taskTag;

            if (selection.startsWith("_id=")) {
                int id = Integer.parseInt(selection.substring(4));
                for (Task task : taskSet.values()) {
                    if (task.id == id) {

                        updateValues(task, values, toHost, toGuest);
                        count++;
                        break;
                    }
                }

            } else if (selection.startsWith("task_tag='")) {
                taskTag = selection.substring(10, selection.length() - 1);
                for (Task task : taskSet.values()) {
                    if (task.taskTag.equals(taskTag)) {

                        updateValues(task, values, toHost, toGuest);
                        count++;
                        break;
                    }
                }

            } else {
                throw new RuntimeException("Unknown selection: " + selection);
            }

            // Moving into the host group closes the gap at oldTaskOrder among non-host tasks, then
            // makes room at the new order among host tasks. With non-hosts 1, 2, 3, a non-host at
            // 2 that becomes host at order 1: non-host 3 becomes 2, and hosts 1 and 2 become 2 and
            // 3.
            for (Task host : toHost) {
                for (Task task : taskSet.values()) {
                    if (task.taskOrder > host.oldTaskOrder && task.id != host.id
                            && task.isHost == 0) {
                        --task.taskOrder;
                    }
                }

                for (Task task : taskSet.values()) {
                    if (task.taskOrder >= host.taskOrder && task.id != host.id && task.isHost == 1) {
                        ++task.taskOrder;
                    }
                }
            }

            // Closes the host gap at guest.taskOrder. That is the previous host order only when
            // values had no task_order. The task is then placed last among non-host tasks: the
            // count includes the moved task, so with two non-hosts already present it gets 3.
            for (Task guest : toGuest) {
                for (Task task : taskSet.values()) {
                    if (task.taskOrder > guest.taskOrder && task.id != guest.id && task.isHost == 1) {
                        --task.taskOrder;
                    }
                }

                int maxOrder = 0;
                for (Task task : taskSet.values()) {
                    if (task.isHost == 0) {
                        ++maxOrder;
                    }
                }

                for (Task task : taskSet.values()) {
                    if (task.id == guest.id) {
                        task.taskOrder = maxOrder;
                    }
                }
            }
        } else {
            throw new RuntimeException("Unknown selection: " + selection);
        }

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            dumpTasks(taskSet);
        }

        return count;
    }

    /**
     * A mutable record shared by the tab maps and any merged view; prefData holds separate Task
     * objects that only save and the constructor fill. The old fields are set only by
     * updateValues.
     */
    private static class Task {
        int id;

        String taskTag;

        String taskName;

        String alternativeName;

        String intent;

        String resPackage;

        String iconResource;

        String selectedIconResource;

        String overlayResource;

        int taskOrder = 0;

        int oldTaskOrder;

        int isHost = 0;

        int oldIsHost;

        String tabId = "0";

        String countText = "0";

        int countTextVisible = 0;
        
        int isRemovable = 1;
        
        int isUpdated = 0;
    }

    /**
     * Delegates to a MatrixCursor that setData replaces. It keeps its own observer lists so that
     * observers can be moved to each new wrapped cursor. requery returns false here; query
     * supplies a subclass that rebuilds the rows.
     */
    static class TaskCursor implements Cursor {
        /**
         * The order here must match the indexes used in addRow.
         */
        private static final String[] COLUMNS = new String[] {
                "_id",
                "task_tag",
                "task_name",
                "alternative_name",
                "intent",
                "res_package",
                "icon_resource",
                "selected_icon_resource",
                "overlay_resource",
                "task_order",
                "is_host",
                "tab_id",
                "count_text",
                "count_text_visible",
                "is_removable",
                "is_updated"
        };

        private List<ContentObserver> contentObservers = new ArrayList<ContentObserver>();

        private List<DataSetObserver> dataSetObservers = new ArrayList<DataSetObserver>();

        private MatrixCursor wrapped;

        /**
         * Caches name lookups, including -1 for unknown names; the cache stays valid across swaps
         * because every wrapped cursor uses the same COLUMNS.
         */
        private Map<String, Integer> columnIndex = new HashMap<String, Integer>();

        public TaskCursor() {
            wrapped = new MatrixCursor(COLUMNS);
        }

        /**
         * Copies the task's current values into a new row, so later changes to the Task do not
         * show in this row.
         */
        public void addRow(Task task) {
            Object[] columnValues = new Object[COLUMNS.length];
            columnValues[0] = task.id;
            columnValues[1] = task.taskTag;
            columnValues[2] = task.taskName;
            columnValues[3] = task.alternativeName;
            columnValues[4] = task.intent;
            columnValues[5] = task.resPackage;
            columnValues[6] = task.iconResource;
            columnValues[7] = task.selectedIconResource;
            columnValues[8] = task.overlayResource;
            columnValues[9] = task.taskOrder;
            columnValues[10] = task.isHost;
            columnValues[11] = task.tabId;
            columnValues[12] = task.countText;
            columnValues[13] = task.countTextVisible;
            columnValues[14] = task.isRemovable;
            columnValues[15] = task.isUpdated;

            wrapped.addRow(columnValues);
        }

        @Override
        public void close() {
            wrapped.close();
        }

        @Override
        public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
            wrapped.copyStringToBuffer(columnIndex, buffer);
        }

        @Override
        public void deactivate() {
            wrapped.deactivate();
        }

        /**
         * Calls dispatchChange(false) on each recorded content observer.
         */
        public void dispatchContentChanged() {
            for (ContentObserver observer : contentObservers) {
                observer.dispatchChange(false);
            }
        }

        public void dispatchDataSetChanged() {
            for (DataSetObserver observer : dataSetObservers) {
                observer.onChanged();
            }
        }

        @Override
        public byte[] getBlob(int columnIndex) {
            return wrapped.getBlob(columnIndex);
        }

        @Override
        public int getColumnCount() {
            return wrapped.getColumnCount();
        }

        @Override
        public int getColumnIndex(String columnName) {
            // The first lookup of a name asks the wrapped cursor; later lookups use the cache.
            Integer integer = columnIndex.get(columnName);
            if (integer == null) {
                integer = wrapped.getColumnIndex(columnName);
                columnIndex.put(columnName, integer);
            }

            return integer;
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
            return wrapped.getColumnIndexOrThrow(columnName);
        }

        @Override
        public String getColumnName(int columnIndex) {
            return wrapped.getColumnName(columnIndex);
        }

        @Override
        public String[] getColumnNames() {
            return wrapped.getColumnNames();
        }

        @Override
        public int getCount() {
            return wrapped.getCount();
        }

        @Override
        public double getDouble(int columnIndex) {
            return wrapped.getDouble(columnIndex);
        }

        @Override
        public void setExtras(Bundle extras) {
            wrapped.setExtras(extras);
        }

        @Override
        public Bundle getExtras() {
            return wrapped.getExtras();
        }

        @Override
        public float getFloat(int columnIndex) {
            return wrapped.getFloat(columnIndex);
        }

        @Override
        public int getInt(int columnIndex) {
            return wrapped.getInt(columnIndex);
        }

        @Override
        public long getLong(int columnIndex) {
            return wrapped.getLong(columnIndex);
        }

        @Override
        public Uri getNotificationUri() {
            return wrapped.getNotificationUri();
        }

        @Override
        public int getPosition() {
            return wrapped.getPosition();
        }

        @Override
        public short getShort(int columnIndex) {
            return wrapped.getShort(columnIndex);
        }

        @Override
        public String getString(int columnIndex) {
            return wrapped.getString(columnIndex);
        }

        @Override
        public int getType(int columnIndex) {
            return wrapped.getType(columnIndex);
        }

        @Override
        public boolean getWantsAllOnMoveCalls() {
            return wrapped.getWantsAllOnMoveCalls();
        }

        @Override
        public boolean isAfterLast() {
            return wrapped.isAfterLast();
        }

        @Override
        public boolean isBeforeFirst() {
            return wrapped.isBeforeFirst();
        }

        @Override
        public boolean isClosed() {
            return wrapped.isClosed();
        }

        @Override
        public boolean isFirst() {
            return wrapped.isFirst();
        }

        @Override
        public boolean isLast() {
            return wrapped.isLast();
        }

        @Override
        public boolean isNull(int columnIndex) {
            return wrapped.isNull(columnIndex);
        }

        @Override
        public boolean move(int offset) {
            return wrapped.move(offset);
        }

        @Override
        public boolean moveToFirst() {
            return wrapped.moveToFirst();
        }

        @Override
        public boolean moveToLast() {
            return wrapped.moveToLast();
        }

        @Override
        public boolean moveToNext() {
            return wrapped.moveToNext();
        }

        @Override
        public boolean moveToPosition(int position) {
            return wrapped.moveToPosition(position);
        }

        @Override
        public boolean moveToPrevious() {
            return wrapped.moveToPrevious();
        }

        @Override
        public void registerContentObserver(ContentObserver observer) {
            // Recorded as well as registered, so that setData can move it to the next wrapped
            // cursor.
            contentObservers.add(observer);
            wrapped.registerContentObserver(observer);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            dataSetObservers.add(observer);
            wrapped.registerDataSetObserver(observer);
        }

        @Override
        public boolean requery() {

            // Reports that no requery happened; the subclass created by query returns true after
            // reloading.
            return false;
        }

        @Override
        public Bundle respond(Bundle extras) {

            return wrapped.respond(extras);
        }

        /**
         * The order matters: observers are detached from the old cursor, the rows are rebuilt,
         * then the observers are attached to the new one. Without re-registering, they would miss
         * notifications from the new cursor. The new cursor starts before the first row.
         */
        public void setData(List<Task> tasks) {
            // Detach the observers from the old cursor
            for (ContentObserver observer : contentObservers) {
                wrapped.unregisterContentObserver(observer);
            }
            for (DataSetObserver observer : dataSetObservers) {
                wrapped.unregisterDataSetObserver(observer);
            }

            // Update the wrapped cursor
            wrapped = new MatrixCursor(COLUMNS);
            for (Task task : tasks) {
                addRow(task);
            }

            // Restore the observers
            for (ContentObserver observer : contentObservers) {
                wrapped.registerContentObserver(observer);
            }
            for (DataSetObserver observer : dataSetObservers) {
                wrapped.registerDataSetObserver(observer);
            }

            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.d(TAG, "setData");
                Log.d(TAG,
                        "========================================================================");

                for (Task task : tasks) {
                    Log.d(TAG, "id = " + task.id + ", taskTag=" + task.taskTag //
                            + ", taskOrder=" + task.taskOrder + " isHost=" + task.isHost
                            + ", alternativeName=" + task.alternativeName + ", countTextVisible="
                            + task.countTextVisible //
                            + ", countText=" + task.countText);
                }

                Log.d(TAG,
                        "------------------------------------------------------------------------");
            }
        }

        /**
         * Ignores the request, so no notification URI is ever set through this cursor.
         */
        @Override
        public void setNotificationUri(ContentResolver cr, Uri uri) {
            // Notification URI is not supported
        }

        @Override
        public void unregisterContentObserver(ContentObserver observer) {
            // Removed from both the recorded list and the current wrapped cursor, so setData will
            // not attach it again.
            contentObservers.remove(observer);
            wrapped.unregisterContentObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            dataSetObservers.remove(observer);
            wrapped.unregisterDataSetObserver(observer);
        }
    }
}
