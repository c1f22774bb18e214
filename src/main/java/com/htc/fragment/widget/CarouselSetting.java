package com.htc.fragment.widget;

/**
 * The columns of the carousel's task rows.
 */
class CarouselSetting {
    /** Every column of a task row, in the task provider's order. */
    static final String[] TAKCOLUMNNAMES = new String[] {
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

    /** The columns of the content cursor: the task rows as shown. */
    static final String[] TASKCONTENTCOLUMNS = TAKCOLUMNNAMES;
}
