/*
 * Holds one carousel task's fields and moves them into database values or a row array.
 * onAddToDatabase fills values for a new row, and syncWithDatabase puts only the columns that
 * differ from an existing row. toArrayDefault writes a full row at the positions CarouselUtil
 * gives for each column name. On the paths that store task_tag, it joins gId and taskTag with a
 * colon.
 */
package com.htc.fragment.widget;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

class TaskInfo {
    long _id;
    /**
     * Group prefix joined before taskTag in the stored task_tag, so gId "a" and taskTag "b" give
     * "a:b".
     */
    String gId;
    String taskTag;
    String taskName;
    String alternativeName;
    @Deprecated String icon;
    @Deprecated String selectedIcon;
    @Deprecated String overlay;
    String intentUri;
    String resPackage;
    int taskOrder;
    int isHost;
    int isRemovable;
    String countText;
    int isCountTextVisible;

    /**
     * Puts the tag, name, intent, resource and flag columns; task_order, count_text,
     * count_text_visible and alternative_name are not put here.
     */
    void onAddToDatabase(ContentValues values) {
        values.put("task_tag", gId + ":" + taskTag);
        values.put("task_name", taskName);
        values.put("intent", intentUri);
        values.put("res_package", resPackage);
        values.put("icon_resource", icon);
        values.put("selected_icon_resource", selectedIcon);
        values.put("overlay_resource", overlay);
        values.put("is_host", isHost);
        values.put("is_removable", isRemovable);
    }

    /** Puts every column that differs from the cursor's row into values; returns whether any did. */
    boolean syncWithDatabase(Cursor cursor, ContentValues values) {
        // Only the six string columns read below are compared; task_tag, order and flag columns
        // are never put into values here.
        int mTaskNameIndex = cursor.getColumnIndexOrThrow("task_name");
        int mIntentIndex = cursor.getColumnIndexOrThrow("intent");
        int mPackageIndex = cursor.getColumnIndexOrThrow("res_package");
        int mIconIndex = cursor.getColumnIndexOrThrow("icon_resource");
        int mSelectedIconIndex = cursor.getColumnIndexOrThrow("selected_icon_resource");
        int mOverlayIndex = cursor.getColumnIndexOrThrow("overlay_resource");

        String cTaskName = cursor.getString(mTaskNameIndex);
        String cIntentUri = cursor.getString(mIntentIndex);
        String cPackage = cursor.getString(mPackageIndex);
        String cIcon = cursor.getString(mIconIndex);
        String cSelectedIcon = cursor.getString(mSelectedIconIndex);
        String cOverlay = cursor.getString(mOverlayIndex);

        boolean needSync = false;
        // TextUtils.equals treats two nulls as equal, so a null field against a null column adds
        // nothing, while null against "x" puts the column.
        if (!TextUtils.equals(cTaskName, taskName)) {
            values.put("task_name", taskName);
            needSync = true;
        }
        if (!TextUtils.equals(cIntentUri, intentUri)) {
            values.put("intent", intentUri);
            needSync = true;
        }
        if (!TextUtils.equals(cPackage, resPackage)) {
            values.put("res_package", resPackage);
            needSync = true;
        }
        if (!TextUtils.equals(cIcon, icon)) {
            values.put("icon_resource", icon);
            needSync = true;
        }
        if (!TextUtils.equals(cSelectedIcon, selectedIcon)) {
            values.put("selected_icon_resource", selectedIcon);
            needSync = true;
        }
        if (!TextUtils.equals(cOverlay, overlay)) {
            values.put("overlay_resource", overlay);
            needSync = true;
        }
        return needSync;
    }

    @Override
    public String toString() {
        // Leaves out gId, alternativeName and the count text fields.
        return "TaskInfo[" + "taskTag=" + taskTag + ", taskBane=" + taskName
                + ", intentUri=" + intentUri + ", resPackage=" + resPackage
                + ", icon=" + icon + ", selectedIcon=" + selectedIcon
                + ", overlay=" + overlay + ", taskOrder=" + taskOrder
                + ", isHost=" + isHost + ", isRemovable=" + isRemovable + "]";
    }

    /**
     * The array must follow CarouselUtil's task column layout, which includes tab_id and
     * is_updated as well as the cursor's columns.
     */
    public void toArrayDefault(Object[] array, int id) {
        array[CarouselUtil.indexForTaskColumnName("_id")] = id;
        array[CarouselUtil.indexForTaskColumnName("task_tag")] = gId + ":" + taskTag;
        array[CarouselUtil.indexForTaskColumnName("task_name")] = taskName;
        array[CarouselUtil.indexForTaskColumnName("alternative_name")] = null;
        array[CarouselUtil.indexForTaskColumnName("intent")] = intentUri;
        array[CarouselUtil.indexForTaskColumnName("res_package")] = resPackage;
        array[CarouselUtil.indexForTaskColumnName("icon_resource")] = icon;
        array[CarouselUtil.indexForTaskColumnName("selected_icon_resource")] = selectedIcon;
        array[CarouselUtil.indexForTaskColumnName("overlay_resource")] = overlay;
        // The id doubles as the order, so id 5 gives both _id 5 and task_order 5.
        array[CarouselUtil.indexForTaskColumnName("task_order")] = id;
        array[CarouselUtil.indexForTaskColumnName("is_host")] = isHost;
        // Fixed defaults: tab_id and count_text are the string "0", count_text_visible and
        // is_updated the int 0, and alternative_name is null.
        array[CarouselUtil.indexForTaskColumnName("tab_id")] = "0";
        array[CarouselUtil.indexForTaskColumnName("count_text")] = "0";
        array[CarouselUtil.indexForTaskColumnName("count_text_visible")] = 0;
        array[CarouselUtil.indexForTaskColumnName("is_removable")] = isRemovable;
        array[CarouselUtil.indexForTaskColumnName("is_updated")] = 0;
    }
}
