/*
 * Presents a task cursor through an in-memory copy of its rows, so reads and cursor movement never
 * touch the source cursor directly. The constructor resolves fourteen required columns on the
 * source and copies every row into a MatrixCursor. Data and position calls go to that copy, while
 * close, deactivate, isClosed and the notification URI go to the source. Observers registered here
 * are wrapped so that a content or data-set change, like a successful requery, rebuilds the copy
 * before the caller's observer runs. Each rebuild makes a new copy, so its position starts before
 * the first row again.
 */
package com.htc.fragment.widget;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.IContentObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class SafeCursor implements Cursor {

    /**
     * Source cursor; it owns the lifecycle and the change notifications, and it is walked from
     * first row to last on every rebuild of the copy, which leaves its own position moved.
     */
    private Cursor wrapped;
    /**
     * Snapshot served to readers; a successful rebuild replaces it with a fresh instance rather
     * than updating it in place.
     */
    private MatrixCursor delegation;
    /**
     * Maps each caller's observer to the wrapper actually registered on the source, so
     * unregistering with the caller's object can find that wrapper.
     */
    private Map<Object, Object> observerCache = new HashMap<Object, Object>();

    /**
     * Column positions in the source, resolved once in the constructor; the copy is built with the
     * same column names in the same order, so these positions also index the copied row arrays.
     */
    private int mIdIndex = -1;
    private int mTaskTagIndex = -1;
    private int mTaskNameIndex = -1;
    private int mIntentIndex = -1;
    private int mPackageIndex = -1;
    private int mIconIndex = -1;
    private int mSelectedIconIndex = -1;
    private int mOverlayIndex = -1;
    private int mTaskOrderIndex = -1;
    private int mIsHostIndex = -1;
    private int mCountTextIndex = -1;
    private int mCountTextVisibleIndex = -1;
    private int mIsRemovableIndex = -1;
    private int mAlternativeNameIndex = -1;

    private CarouselFragment carousel;

    private static final String LOG_TAG = "SafeCursor";

    public SafeCursor(CarouselFragment carousel, Cursor cursor) {
        this.carousel = carousel;
        wrapped = cursor;
        // Each lookup throws IllegalArgumentException when the column is missing, so the source
        // must carry all fourteen columns or construction fails.
        mIdIndex = wrapped.getColumnIndexOrThrow("_id");
        mTaskTagIndex = wrapped.getColumnIndexOrThrow("task_tag");
        mTaskNameIndex = wrapped.getColumnIndexOrThrow("task_name");
        mIntentIndex = wrapped.getColumnIndexOrThrow("intent");
        mPackageIndex = wrapped.getColumnIndexOrThrow("res_package");
        mIconIndex = wrapped.getColumnIndexOrThrow("icon_resource");
        mSelectedIconIndex = wrapped.getColumnIndexOrThrow("selected_icon_resource");
        mOverlayIndex = wrapped.getColumnIndexOrThrow("overlay_resource");
        mTaskOrderIndex = wrapped.getColumnIndexOrThrow("task_order");
        mIsHostIndex = wrapped.getColumnIndexOrThrow("is_host");
        mIsRemovableIndex = wrapped.getColumnIndexOrThrow("is_removable");
        mCountTextIndex = wrapped.getColumnIndexOrThrow("count_text");
        mCountTextVisibleIndex = wrapped.getColumnIndexOrThrow("count_text_visible");
        mAlternativeNameIndex = wrapped.getColumnIndexOrThrow("alternative_name");

        syncDelegationWithWrapped();
    }

    /** Copies the rows of the wrapped cursor into an in-memory cursor. */
    private void syncDelegationWithWrapped() {
        // With a closed source nothing is read and the previous copy stays in place.
        if(wrapped.isClosed()) {
            return;
        }

        // The source's row count is only an initial capacity; the new copy starts with no rows.
        delegation = new MatrixCursor(wrapped.getColumnNames(), wrapped.getCount());
        String[] names = wrapped.getColumnNames();

        // An empty source leaves the copy with its columns but no rows, so getCount then returns
        // 0.
        if(wrapped.isClosed() || !wrapped.moveToFirst()) {
            return;
        }

        do {
            String intentUri = wrapped.getString(mIntentIndex);
            // Any source column other than the fourteen resolved ones stays null in the copied
            // row.
            Object[] values = new Object[names.length];
            // _id is copied as a long; task_order, is_host, is_removable and count_text_visible as
            // ints; the rest as strings, so later reads return these converted values.
            values[mIdIndex] = wrapped.getLong(mIdIndex);
            values[mTaskTagIndex] = wrapped.getString(mTaskTagIndex);
            values[mTaskNameIndex] = wrapped.getString(mTaskNameIndex);
            values[mIntentIndex] = intentUri;
            values[mPackageIndex] = wrapped.getString(mPackageIndex);
            values[mIconIndex] = wrapped.getString(mIconIndex);
            values[mSelectedIconIndex] = wrapped.getString(mSelectedIconIndex);
            values[mOverlayIndex] = wrapped.getString(mOverlayIndex);
            values[mTaskOrderIndex] = wrapped.getInt(mTaskOrderIndex);
            values[mIsHostIndex] = wrapped.getInt(mIsHostIndex);
            values[mIsRemovableIndex] = wrapped.getInt(mIsRemovableIndex);
            values[mCountTextIndex] = wrapped.getString(mCountTextIndex);
            values[mCountTextVisibleIndex] = wrapped.getInt(mCountTextVisibleIndex);
            values[mAlternativeNameIndex] = wrapped.getString(mAlternativeNameIndex);

            delegation.addRow(values);

            // If the source closes during the walk, copying stops and the copy holds only the rows
            // read so far.
            if (wrapped.isClosed()) {
                return;
            }
        } while (wrapped.moveToNext());
    }

    @Override
    public void close() {
        wrapped.close();
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        delegation.copyStringToBuffer(columnIndex, buffer);

    }

    @Override
    public void deactivate() {
        wrapped.deactivate();
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        return delegation.getBlob(columnIndex);
    }

    @Override
    public int getColumnCount() {
        return delegation.getColumnCount();
    }

    @Override
    public int getColumnIndex(String columnName) {
        return delegation.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        return delegation.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return delegation.getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        return delegation.getColumnNames();
    }

    @Override
    public int getCount() {
        int ret = delegation.getCount();
        return ret;
    }

    @Override
    public double getDouble(int columnIndex) {
        return delegation.getDouble(columnIndex);
    }

    @Override
    public void setExtras(Bundle extras) {
        delegation.setExtras(extras);
    }

    @Override
    public Bundle getExtras() {
        return delegation.getExtras();
    }

    @Override
    public float getFloat(int columnIndex) {
        return delegation.getFloat(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        return delegation.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        return delegation.getLong(columnIndex);
    }

    @Override
    public Uri getNotificationUri() {
        return wrapped.getNotificationUri();
    }

    @Override
    public int getPosition() {
        return delegation.getPosition();
    }

    @Override
    public short getShort(int columnIndex) {
        return delegation.getShort(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        return delegation.getString(columnIndex);
    }

    @Override
    public int getType(int columnIndex) {
        return delegation.getType(columnIndex);
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return delegation.getWantsAllOnMoveCalls();
    }

    @Override
    public boolean isAfterLast() {
        return delegation.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() {
        return delegation.isBeforeFirst();
    }

    @Override
    public boolean isClosed() {
        return wrapped.isClosed();
    }

    @Override
    public boolean isFirst() {
        return delegation.isFirst();
    }

    @Override
    public boolean isLast() {
        return delegation.isLast();
    }

    @Override
    public boolean isNull(int columnIndex) {
        return delegation.isNull(columnIndex);
    }

    @Override
    public boolean move(int offset) {
        return delegation.move(offset);
    }

    @Override
    public boolean moveToFirst() {
        return delegation.moveToFirst();
    }

    @Override
    public boolean moveToLast() {
        return delegation.moveToLast();
    }

    @Override
    public boolean moveToNext() {
        boolean ret = delegation.moveToNext();
        return ret;
    }

    @Override
    public boolean moveToPosition(int position) {
        boolean ret = delegation.moveToPosition(position);
        return ret;
    }

    @Override
    public boolean moveToPrevious() {
        return delegation.moveToPrevious();
    }

    @Override
    public void registerContentObserver(final ContentObserver observer) {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one.
        ContentObserver wrappedObserver = new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                return observer.deliverSelfNotifications();
            }

            @Override
            public IContentObserver getContentObserver() {
                return observer.getContentObserver();
            }

            @Override
            public void onChange(boolean selfChange) {
                // Rebuilds first so the caller's observer reads the changed rows, not the old
                // copy.
                syncDelegationWithWrapped();
                observer.onChange(selfChange);
            }

            @Override
            public IContentObserver releaseContentObserver() {
                return observer.releaseContentObserver();
            }
        };

        // Stored before registering so that unregisterContentObserver can look the wrapper up by
        // the caller's observer.
        observerCache.put(observer, wrappedObserver);
        wrapped.registerContentObserver(wrappedObserver);
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        DataSetObserver wrappedObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                syncDelegationWithWrapped();
                observer.onChanged();
            }

            @Override
            public void onInvalidated() {
                // Invalidation is forwarded without rebuilding the copy.
                observer.onInvalidated();
            }
        };

        observerCache.put(observer, wrappedObserver);
        wrapped.registerDataSetObserver(wrappedObserver);
    }

    @Override
    public boolean requery() {
        // The copy is rebuilt only when the source's requery succeeds; on failure readers keep the
        // old rows.
        boolean result = wrapped.requery();
        if (result) {
            syncDelegationWithWrapped();
        }
        return result;
    }

    @Override
    public Bundle respond(Bundle extras) {
        return delegation.respond(extras);
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        wrapped.setNotificationUri(cr, uri);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        // Removes the cache entry and unregisters the wrapper that was registered for this
        // observer.
        wrapped.unregisterContentObserver((ContentObserver) observerCache.remove(observer));
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrapped.unregisterDataSetObserver((DataSetObserver) observerCache.remove(observer));
    }
}
