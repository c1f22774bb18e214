/*
 * Checks that a SafeCursor serves rows from its own snapshot of the wrapped cursor. Moving or
 * growing the source leaves the wrapper's reads unchanged until requery() takes a new snapshot.
 */
package com.htc.fragment.widget;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeCursorTest {

    @Test
    public void readsComeFromACopyThatARequeryRefreshes() {
        final MatrixCursor[] rows = {null};
        final Object[] row = {1, "0:a", "name", "intent", "pkg", "icon", "sel", "overlay", 1, 1, 1, "3", 1, null};
        String[] columns = {"_id", "task_tag", "task_name", "intent", "res_package", "icon_resource",
            "selected_icon_resource", "overlay_resource", "task_order", "is_host", "is_removable", "count_text",
            "count_text_visible", "alternative_name"};
        // requery() is overridden to report success without touching the rows, so the row added
        // later is still there when the wrapper refreshes.
        MatrixCursor source = new MatrixCursor(columns) {
            @Override
            public boolean requery() {
                return true;
            }
        };
        source.addRow(row);
        SafeCursor cursor = new SafeCursor(null, source);
        // Moving the source back before its first row must not affect the wrapper, whose own
        // moveToFirst still reads "3".
        source.moveToPosition(-1);
        cursor.moveToFirst();
        assertEquals("3", cursor.getString(cursor.getColumnIndexOrThrow("count_text")));
        assertEquals(1, cursor.getCount());

        source.addRow(new Object[] {2, "0:b", "name", "intent", "pkg", "icon", "sel", "overlay", 2, 1, 1, "0", 0, "B"});
        assertEquals(1, cursor.getCount());
        cursor.requery();
        assertEquals(2, cursor.getCount());
        cursor.moveToLast();
        assertEquals("B", cursor.getString(cursor.getColumnIndexOrThrow("alternative_name")));
    }
}
