/*
 * Exercises a local task content provider directly and through an async query handler, under
 * Robolectric. Rows are inserted as host or pool tasks, read back as host rows ordered by
 * task_order, and changed through path-style update URIs that carry their arguments in the query
 * string. Cursor observers check that each change is announced. One test saves per-tag choices to
 * the "carousel.tasks" preferences and shows a new provider applying them over the values of a
 * later insert. The handler tests route a resolver straight to one provider, hold queued checks
 * until processing starts, and collect the listener's callbacks in order.
 */
package com.htc.fragment.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarouselLocalProviderTest {
    /**
     * Every test URI is built on this authority, and LocalResolver builds its provider with it
     * too.
     */
    static final String AUTHORITY = "com.htc.test.tasks";
    /**
     * The gId parameter is required: the refusal test shows the same path without it being
     * rejected.
     */
    static final Uri TASKS = Uri.parse("content://" + AUTHORITY + "/tasks?gId=0");

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The tag is stored with a "0:" prefix, the same form used as taskTag in update URIs, as a
     * preference key and in query selections. Rows with isHost 1 are what hostTasks returns.
     */
    private static ContentValues task(String tag, int isHost) {
        ContentValues values = new ContentValues();
        values.put("task_tag", "0:" + tag);
        values.put("task_name", "com.htc:string/tab_move_up");
        values.put("intent", "#Intent;action=" + tag + ";end");
        values.put("is_host", isHost);
        return values;
    }

    /**
     * Uses the Bundle form of query with selection is_host=1 sorted by task_order. The refusal
     * test shows a selection on another column throws, so the tests keep to this one.
     */
    private static Cursor hostTasks(CarouselLocalProvider provider) throws Exception {
        return provider.query(null, TASKS, null, ContentResolver.createSqlQueryBundle("is_host=1", null, "task_order"), null);
    }

    @Test
    public void insertedTasksAreQueriedAndAChangeReachesTheCursor() throws Exception {
        CarouselLocalProvider provider = new CarouselLocalProvider(app, AUTHORITY);
        provider.insert(null, TASKS, task("a", 1), null);
        // The pool row has is_host 0, so the host query below counts only "a".
        provider.insert(null, TASKS, task("pool", 0), null);
        Cursor cursor = hostTasks(provider);
        assertEquals(1, cursor.getCount());
        // A one-element array lets the anonymous observer increment a count that the test method
        // can still read.
        final int[] changes = new int[1];
        cursor.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });

        // The count_text path takes the tag and text from the URI query, so the ContentValues stay
        // empty.
        provider.update(null, Uri.parse("content://" + AUTHORITY + "/count_text?gId=0&taskTag=0:a&countText=7"),
                new ContentValues(), null);
        // The change only reaches the observer once the main looper runs its queued work, which is
        // why the count is checked after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);
        // The cursor keeps the rows it first read, so it must be rerun before the new count_text
        // shows.
        cursor.requery();
        cursor.moveToFirst();
        assertEquals("7", cursor.getString(cursor.getColumnIndexOrThrow("count_text")));
    }

    @Test
    public void savedChoicesOverrideTheValuesOfALaterInsert() throws Exception {
        CarouselLocalProvider provider = new CarouselLocalProvider(app, AUTHORITY);
        // Inserted in this order, "a" sorts before "b", so moveToLast below lands on "b".
        provider.insert(null, TASKS, task("a", 1), null);
        provider.insert(null, TASKS, task("b", 1), null);
        provider.update(null, Uri.parse("content://" + AUTHORITY + "/count_text_visible?gId=0&taskTag=0:b&countTextVisible=1"),
                new ContentValues(), null);
        Cursor cursor = hostTasks(provider);
        cursor.moveToLast();
        int idB = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        // Move "b" in front of "a".
        provider.update(null, Uri.parse("content://" + AUTHORITY + "/reorder_task?gId=0&from=2&to=1&id=" + idB),
                new ContentValues(), null);
        provider.save();
        // The stored string for "0:b" is compared exactly as save writes it.
        assertEquals("1 1 1 0 ", app.getSharedPreferences("carousel.tasks", Context.MODE_PRIVATE).getString("0:b", null));

        // A new provider over the same application reads the same preferences that save wrote.
        CarouselLocalProvider later = new CarouselLocalProvider(app, AUTHORITY);
        ContentValues a = task("a", 1);
        a.put("task_order", 1);
        later.insert(null, TASKS, a, null);
        ContentValues b = task("b", 0);
        // "b" is inserted as a pool task with no task_order, yet the query below returns it as a
        // host row, first, with count_text_visible 1, because the saved choices for its tag win.
        later.insert(null, TASKS, b, null);
        cursor = hostTasks(later);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("0:b", cursor.getString(cursor.getColumnIndexOrThrow("task_tag")));
        assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("count_text_visible")));
    }

    @Test
    public void unknownUrisAndSelectionsAreRefused() throws Exception {
        CarouselLocalProvider provider = new CarouselLocalProvider(app, AUTHORITY);
        // One URI lacks gId and the other has an unknown path. insert must reject both with
        // UnsupportedOperationException.
        Uri[] refused = {Uri.parse("content://" + AUTHORITY + "/tasks"), Uri.parse("content://" + AUTHORITY + "/other?gId=0")};
        for (Uri uri : refused) {
            try {
                provider.insert(null, uri, task("a", 1), null);
                fail(uri.toString());
            } catch (UnsupportedOperationException expected) {
            }
        }
        try {
            // Any RuntimeException counts as a refusal here, since the exact type thrown for a bad
            // selection is not pinned down.
            provider.query(null, TASKS, null, ContentResolver.createSqlQueryBundle("task_name='x'", null, null), null);
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            // The batch failure test relies on this path being refused, and on the wording of the
            // refusal message.
            provider.update(null, Uri.parse("content://" + AUTHORITY + "/alternate_name"), new ContentValues(), null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    /** A resolver of the caller's that serves the authority from one local provider, as the carousel's does. */
    static class LocalResolver extends ContentResolver {
        /**
         * The single provider handed out for every name, so tests can inspect its rows directly
         * after the handler writes through the resolver.
         */
        final CarouselLocalProvider provider;

        LocalResolver(Context context) {
            super(context);
            provider = new CarouselLocalProvider(context, AUTHORITY);
        }

        @Override
        protected IContentProvider acquireProvider(Context c, String name) {
            // The requested name is ignored; all calls reach the same provider.
            return provider;
        }

        @Override
        public boolean releaseProvider(IContentProvider icp) {
            // Release only reports success, so the provider stays usable for later calls.
            return true;
        }

        @Override
        protected IContentProvider acquireUnstableProvider(Context c, String name) {
            // Unstable acquisition returns the same provider, so both resolver paths hit the same
            // data.
            return provider;
        }

        @Override
        public boolean releaseUnstableProvider(IContentProvider icp) {
            return true;
        }

        @Override
        public void unstableProviderDied(IContentProvider icp) {
        }
    }

    /**
     * Implements both listener interfaces. It records exception and check callbacks in arrival
     * order for string comparison, and keeps the last cursor a query delivered.
     */
    static class Listener implements NotifyingAsyncQueryHandler.AsyncQueryListener, NotifyingAsyncQueryHandler.AsyncQueryListenerExt {
        final List<String> calls = new ArrayList<String>();
        Cursor cursor;

        public void onInsertComplete(int token, Object cookie, Uri uri) {
        }

        public void onUpdateComplete(int token, Object cookie, int result) {
        }

        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            this.cursor = cursor;
        }

        public void onDeleteComplete(int token, Object cookie, int result) {
        }

        public void onExceptionHandle(int token, Object cookie, int type, Uri uri, ContentValues values,
                String selection, String[] selectionArgs, Exception exception) {
            // The text is "exception " plus the exception's toString, which the failure test
            // compares literally.
            calls.add("exception " + exception);
        }

        public void onCheckInsertOrUpdateComplete(int token, Object cookie, Object value) {
            calls.add("checked " + cookie);
        }

        /**
         * Fills the insert values from the cookie, used as the tag, as a host task, and writes
         * 1100 into the token slot.
         */
        public void prepareForInsertion(Object cookie, ContentValues values, int[] token) {
            values.putAll(task((String) cookie, 1));
            token[0] = 1100;
        }

        /**
         * Sets token 1008 and a filter on the cookie's tag through the one-element out arrays.
         */
        public void isUpdateRequired(Object cookie, Cursor cursor, ContentValues values, int[] token, String[] filter) {
            token[0] = 1008;
            filter[0] = "0:" + cookie;
        }

        public void addTabMemoryMode(int token, Object cookie) {
        }

        public void updateTabMemoryMode(int token, Object cookie) {
        }

        public void onAddTabComplete() {
        }
    }

    /**
     * Reaches the handler's private static worker looper by reflection. Each of three rounds
     * drains the worker and then the main looper, so work that bounces between them finishes.
     */
    private static void idle() throws Exception {
        java.lang.reflect.Field looper = AsyncQueryHandler.class.getDeclaredField("sLooper");
        looper.setAccessible(true);
        for (int i = 0; i < 3; i++) {
            shadowOf((Looper) looper.get(null)).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void queuedChecksAreAppliedAsOneBatch() throws Exception {
        LocalResolver resolver = new LocalResolver(app);
        Listener listener = new Listener();
        NotifyingAsyncQueryHandler handler = new NotifyingAsyncQueryHandler(resolver, listener, listener);
        // Both checks are only queued; the count of zero below shows nothing runs before
        // startProcessingOperations.
        handler.startCheckInsertOrUpdate(902, "a", TASKS, null, "task_tag='0:a'", null, "task_order");
        handler.startCheckInsertOrUpdate(902, "b", TASKS, null, "task_tag='0:b'", null, "task_order");
        idle();
        assertEquals(0, hostTasks(resolver.provider).getCount());

        handler.startProcessingOperations();
        idle();
        assertEquals(2, hostTasks(resolver.provider).getCount());
        // Each queued check reports back once, in the order it was queued.
        assertEquals("[checked a, checked b]", listener.calls.toString());

        // After processing has started, a new query runs without another startProcessingOperations
        // call, which IsProcessingRightAway confirms.
        handler.startQuery(901, null, TASKS, null, "is_host=1", null, "task_order");
        idle();
        assertNotNull(listener.cursor);
        assertEquals(2, listener.cursor.getCount());
        assertTrue(handler.IsProcessingRightAway());
    }

    @Test
    public void aFailedBatchRepliesWithItsErrorAndLaterChangesStillNotify() throws Exception {
        LocalResolver resolver = new LocalResolver(app);
        Listener listener = new Listener();
        NotifyingAsyncQueryHandler handler = new NotifyingAsyncQueryHandler(resolver, listener, listener);
        handler.startCheckInsertOrUpdate(902, "a", TASKS, null, "task_tag='0:a'", null, "task_order");
        // This update targets a refused path, so the batch it joins fails.
        handler.startUpdate(1003, null, Uri.parse("content://" + AUTHORITY + "/alternate_name"), task("a", 1), null, null);
        handler.startProcessingOperations();
        idle();
        // Each batched operation hears of the failure.
        String failure = "exception java.lang.UnsupportedOperationException: Unknown URI: content://" + AUTHORITY + "/alternate_name";
        // Both the check and the update receive the same error, so the list holds it twice.
        assertEquals("[" + failure + ", " + failure + "]", listener.calls.toString());

        Cursor cursor = hostTasks(resolver.provider);
        final int[] changes = new int[1];
        cursor.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        // An insert after the failed batch must still notify the cursor's observer once.
        resolver.provider.insert(null, TASKS, task("b", 1), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);
    }
}
