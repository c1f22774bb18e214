/*
 * Serves an in-memory carousel task list through the IContentProvider interface, without a
 * ContentProvider or binder behind it. Calls are routed to a lazily created TaskStore by matching
 * the URI path under one authority and reading a required "gId" query parameter. Writes notify
 * observers that were registered by prefix-matched URI strings. Each query registers an observer
 * that forwards changes into the returned cursor, and that observer is dropped when the cursor is
 * invalidated. applyBatch turns off per-operation notification and sends one change for the whole
 * batch instead.
 */
package com.htc.fragment.content;

import android.content.AttributionSource;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ICancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallback;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-process provider for the carousel task list, keyed by authority and by a "gId" query
 * parameter. Only insert, update, delete, query and applyBatch are served; every other
 * IContentProvider call throws. asBinder has no binder to give, so instances must be called
 * directly rather than through a binder.
 */
public class CarouselLocalProvider implements IContentProvider {

    private static String TAG = CarouselLocalProvider.class.getSimpleName();
    /**
     * When false, every Log.v call guarded by this flag is skipped.
     */
    private static final boolean LOCAL_LOGV = false;

    /**
     * Created on first use by getStore and never replaced afterwards.
     */
    private TaskStore mStore;
    private String mAuthority;
    private Context mContext;
    private Uri mCarouselUri;

    /**
     * Match codes returned by URI_MATCHER, each tied to one path in setupCarousel.
     */
    private static final int TASK = 100;
    private static final int REORDER_TASK = 101;
    private static final int COUNT_TEXT = 102;
    private static final int COUNT_TEXT_VISIBLE = 103;
    private static final int REMOVE_TASK = 105;
    private static final int ALTERNATIVE_NAME = 106;

    private final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Cleared only for the duration of applyBatch, so that the insert and update calls made inside
     * the batch skip their own notifyChange.
     */
    boolean mNeedsToNotify = true;

    /**
     * Maps a URI string with its query removed to the observers registered under it; notifyChange
     * treats each key as a prefix.
     */
    private Map<String,List<ContentObserver>> mObservers = new HashMap<String,List<ContentObserver>>();

    /**
     * setupCarousel runs before mContext is set, which is harmless because the store that needs
     * the context is only built later by getStore.
     */
    public CarouselLocalProvider(Context context, String authority) {
        setupCarousel(authority);
        mContext = context;
        mNeedsToNotify = true;
    }

    public IBinder asBinder() {
        return null;
    }

    @Deprecated
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) throws RemoteException {
        throw new RuntimeException("Deprecated method");
    }

    public String getType(Uri uri) throws RemoteException {
        throw new RuntimeException("Not support");
    }
    /**
     * Legacy overloads without caller identity pass null as callingPkg to the full versions below,
     * which never read it.
     */
    public Uri insert(Uri url, ContentValues values) throws RemoteException {
        return insert(null, url, values);
    }

    public int bulkInsert(Uri url, ContentValues[] values) throws RemoteException {
        throw new RuntimeException("Not support");
    }

    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws RemoteException, OperationApplicationException {
        return applyBatch(null, operations);
    }

    public int delete(Uri url, String selection, String[] selectionArgs) throws RemoteException {
        return delete(null, url, selection, selectionArgs);
    }

    public int update(Uri url, ContentValues values, String selection, String[] selectionArgs) throws RemoteException {
        return update(null, url, values, selection, selectionArgs);
    }

    public ParcelFileDescriptor openFile(Uri url, String mode) throws RemoteException, FileNotFoundException {
        throw new RuntimeException("Not support");
    }

    public AssetFileDescriptor openAssetFile(Uri url, String mode) throws RemoteException, FileNotFoundException {
        throw new RuntimeException("Not support");
    }

    public Bundle call(String method, String request, Bundle args) throws RemoteException {
        throw new RuntimeException("Not support");
    }

    public String[] getStreamTypes(Uri url, String mimeTypeFilter) throws RemoteException {
        throw new RuntimeException("Not support");
    }

    public AssetFileDescriptor openTypedAssetFile(Uri url, String mimeTypeFilter, Bundle opts) throws RemoteException, FileNotFoundException {
        throw new RuntimeException("Not support");
    }

    public ICancellationSignal createCancellationSignal() throws RemoteException {
        throw new RuntimeException("Not support");
    }

    public Uri canonicalize(AttributionSource attributionSource, Uri uri) throws RemoteException {
        throw new RuntimeException("Not support");
    }

    public Uri uncanonicalize(AttributionSource attributionSource, Uri uri) throws RemoteException {
        throw new RuntimeException("Not support");
    }

    public String getType(AttributionSource attributionSource, Uri uri) throws RemoteException {
        throw new RuntimeException("Not support");
    }

    public void getTypeAsync(AttributionSource attributionSource, Uri uri, RemoteCallback callback) throws RemoteException {
        throw new RuntimeException("Not support");
    }

    public void getTypeAnonymousAsync(Uri uri, RemoteCallback callback) throws RemoteException {
        throw new RuntimeException("Not support");
    }

    public void canonicalizeAsync(AttributionSource attributionSource, Uri uri, RemoteCallback callback) throws RemoteException {
        throw new RuntimeException("Not support");
    }

    public void uncanonicalizeAsync(AttributionSource attributionSource, Uri uri, RemoteCallback callback) throws RemoteException {
        throw new RuntimeException("Not support");
    }

    public int checkUriPermission(AttributionSource attributionSource, Uri uri, int uid, int modeFlags) throws RemoteException {
        throw new RuntimeException("Not support");
    }

    public boolean refresh(AttributionSource attributionSource, Uri uri, Bundle extras, ICancellationSignal cancellationSignal) throws RemoteException {
        throw new RuntimeException("Not support");
    }

    public String[] getStreamTypes(AttributionSource attributionSource, Uri url, String mimeTypeFilter) throws RemoteException {
        throw new RuntimeException("Not support");
    }

    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder, ICancellationSignal cancellationSignal)
    throws RemoteException {
        return query(null, url, projection, selection, selectionArgs, sortOrder, cancellationSignal);
    }

    public AssetFileDescriptor openTypedAssetFile(String callingPkg, Uri url, String mimeTypeFilter, Bundle opts) throws RemoteException, FileNotFoundException {
        throw new RuntimeException("Not support");
    }
    /**
     * Builds the store if it does not exist yet, then lets it persist itself.
     */
    public void save() {
        getStore().save();
    }

    /**
     * Throws IllegalArgumentException on a null or empty authority, before any state is touched.
     */
    public void setupCarousel(String authority) {
        if (TextUtils.isEmpty(authority)) {
            throw new IllegalArgumentException();
        }
        // Only the first successful call takes effect; later calls with any authority are silently
        // ignored, so the matcher and mCarouselUri stay bound to one authority.
        if (mAuthority == null) {
            mAuthority = new String(authority);
            mCarouselUri = Uri.parse("content://" + mAuthority + "/tasks");
            URI_MATCHER.addURI(mAuthority, "tasks", TASK);
            URI_MATCHER.addURI(mAuthority, "reorder_task", REORDER_TASK);
            URI_MATCHER.addURI(mAuthority, "count_text", COUNT_TEXT);
            URI_MATCHER.addURI(mAuthority, "count_text_visible", COUNT_TEXT_VISIBLE);
            URI_MATCHER.addURI(mAuthority, "remove", REMOVE_TASK);
            URI_MATCHER.addURI(mAuthority, "alternate_name", ALTERNATIVE_NAME);
        }
    }


    /**
     * Does the actual update for the URI code that matched and returns a row count, which update
     * uses to decide whether to notify.
     */
    private int updateUtil(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        final int match = URI_MATCHER.match(uri);
        // gId is checked before the match code, so even an unmatched URI without gId fails with
        // "Unknown URI" rather than "Invalid URI".
        final String gId = uri.getQueryParameter("gId");
        if (gId == null) {
            throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        // Uses the same monitor as getStore, so store mutations made here are serialized against
        // one another.
        synchronized (this) {
            switch (match) {
                case TASK:
                    count = getStore().update(values, gId, selection, selectionArgs);
                    break;

                case REORDER_TASK:
                    String from = uri.getQueryParameter("from");
                    String to = uri.getQueryParameter("to");
                    String id = uri.getQueryParameter("id");

                    // A missing "from", "to" or "id" parameter makes Integer.parseInt throw
                    // NumberFormatException.
                    int fromidx = Integer.parseInt(from);
                    int toidx = Integer.parseInt(to);
                    count = 0;

                    // Moving from 5 to 2 calls increaseTaskOrder(gId, 2, 5) and reports 4 rows;
                    // moving from 2 to 5 calls decreaseTaskOrder(gId, 5, 2) and also reports 4;
                    // from == to takes the else branch and reports 1.
                    if (fromidx > toidx) {
                        getStore().increaseTaskOrder(gId, toidx, fromidx);
                        count = 1 + (fromidx - toidx);
                    } else {
                        getStore().decreaseTaskOrder(gId, toidx, fromidx);
                        count = 1 + (toidx - fromidx);
                    }

                    // The moved task is placed at the target index only after the tasks in between
                    // have been shifted.
                    int _id = Integer.parseInt(id);
                    getStore().setTaskOrder(gId, _id, toidx);
                    break;

                case COUNT_TEXT:
                    String countText = uri.getQueryParameter("countText");
                    String taskTag = uri.getQueryParameter("taskTag");
                    count = 1;
                    getStore().setCountText(gId, taskTag, countText);
                    break;

                case COUNT_TEXT_VISIBLE:
                    int countVisible = Integer.parseInt(uri.getQueryParameter("countTextVisible"));
                    String taskTag2 = uri.getQueryParameter("taskTag");
                    count = 1;
                    getStore().setCountTextVisible(gId, taskTag2, countVisible);
                    break;
                case ALTERNATIVE_NAME:
                    String alternateName = uri.getQueryParameter("alternativeName");
                    String taskTag3 = uri.getQueryParameter("taskTag");
                    count = 1;
                    // A missing parameter and the literal text "null" both clear the alternative
                    // name by passing null to the store.
                    if (alternateName == null || "null".equals(alternateName)) {
                        getStore().setAlternativeName(gId, taskTag3, null);
                    } else {
                        getStore().setAlternativeName(gId, taskTag3, alternateName);
                    }

                    break;
                // Uses the same store update as TASK; only the path differs.
                case REMOVE_TASK:
                    count = getStore().update(values, gId, selection, selectionArgs);

                    break;
                default:
                    throw new UnsupportedOperationException("Invalid URI " + uri);
            }
        }
        return count;
    }

    /**
     * Handles only the TASK path and returns null for anything else, or when the store reports no
     * inserted row.
     */
    private Uri inserUtil(Uri uri, ContentValues values) {
        if (URI_MATCHER.match(uri) == TASK) {
            String gId = uri.getQueryParameter("gId");
            if (gId == null) {
                throw new UnsupportedOperationException("Unknown URI: " + uri);
            }
            // The copy keeps the caller's values unchanged while tab_id is added from gId.
            ContentValues tmp = new ContentValues(values);
            tmp.put("tab_id", gId);
            if (getStore().insert(tmp) > 0) {
                return uri.buildUpon().appendEncodedPath(gId).build();
            }
        }
        return null;
    }

    /**
     * Does not check the URI path, so any URI carrying gId deletes from that group's tasks.
     */
    private int deleteUtil(Uri uri, String selection, String[] selectionArgs) {
        String gId = uri.getQueryParameter("gId");
        if (gId == null) {
            throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        return getStore().delete(gId, selection, selectionArgs);
    }

    /**
     * Stores the observer under the URI with "?" and its query removed, so observers of different
     * gId values share one key.
     */
    public void registerContentObserver(Uri uri, ContentObserver observer){
        String uriStr = uri.toString();
        String query = uri.getEncodedQuery();
        if (query != null)
        uriStr = uriStr.substring(0, uriStr.indexOf(query)-1);
        List<ContentObserver> list = mObservers.get(uriStr);
        if (LOCAL_LOGV) Log.v(TAG, "MapURICode:"+uriStr+", observers size:"+(list != null?list.size():0));
        if (list == null) {
            list = new ArrayList<ContentObserver>();
            mObservers.put(uriStr, list);
        }
        list.add(observer);
    }

    /**
     * Searches every key for the same instance and removes one occurrence from each list that
     * holds it; emptied lists stay in the map.
     */
    public void unregisterContentObserver(ContentObserver observer){
        List<ContentObserver> list = null;
        for(String uriStr : mObservers.keySet()){
            List<ContentObserver> tmpList = mObservers.get(uriStr);
            for (ContentObserver tmpObserver : tmpList) {
                if (observer == tmpObserver) {
                    list = tmpList;
                    break;
                }
            }
            if(list != null){
                list.remove(observer);
            }
        }
    }

    private void notifyChange(Uri uri){
        String uriStr = uri.toString();
        for(String key : mObservers.keySet()){
            if (LOCAL_LOGV) Log.v(TAG, "key:"+key+", uri:"+uriStr + ",isMatch:"+uriStr.startsWith(key));
            if(uriStr.startsWith(key)){
              List<ContentObserver> list = mObservers.get(key);
              for(ContentObserver observer : list){
                  if (LOCAL_LOGV) Log.v(TAG, "notifyChange to observer");
                  // Each query observer was built with a main-looper Handler, so its onChange runs
                  // on the main thread.
                  observer.dispatchChange(false,uri);
              }
            }
        }
    }

    /**
     * Lazily creates the store on first call under this object's monitor, so concurrent first
     * calls share a single instance.
     */
    private TaskStore getStore() {
        synchronized (this) {
            if (mStore == null) {
                    mStore = new TaskStore(mContext, mAuthority);
            }
            return mStore;
        }
    }

    /**
     * API 35 hands the SQL selection, its arguments and the sort order in a Bundle, which is null
     * when all of them are.
     */
    private static String selection(Bundle args) {
        return args == null ? null : args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION);
    }

    private static String[] selectionArgs(Bundle args) {
        return args == null ? null : args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
    }

    /**
     * Bundle-based overload: unpacks selection and its arguments through the helpers above and
     * delegates to the string-based version.
     */
    public int update(AttributionSource attributionSource, Uri uri, ContentValues values, Bundle extras) throws RemoteException {
        return update((String) null, uri, values, selection(extras), selectionArgs(extras));
    }

    /**
     * Notifies only when at least one row changed and no batch is running.
     */
    public int update(String callingPkg, Uri uri, ContentValues values, String selection, String[] selectionArgs) throws RemoteException {
        int count = updateUtil(uri, values, selection, selectionArgs);
        String gId = uri.getQueryParameter("gId");
        if (count > 0 && mNeedsToNotify) {
            if (LOCAL_LOGV) Log.v(TAG, "CarouselLocalProvider publish update for: " + uri.toString());
            notifyChange(mCarouselUri.buildUpon().appendEncodedPath(gId).build());
        }

        return count;
    }

    public ParcelFileDescriptor openFile(String callingPkg, Uri url, String mode) throws RemoteException, FileNotFoundException {
        throw new RuntimeException("Not support");
    }

    public AssetFileDescriptor openAssetFile(String callingPkg, Uri url, String mode) throws RemoteException, FileNotFoundException {
        throw new RuntimeException("Not support");
    }

    /**
     * Ignores the authority argument and runs the batch against this provider's own matcher.
     */
    public ContentProviderResult[] applyBatch(AttributionSource attributionSource, String authority, ArrayList<ContentProviderOperation> operations) throws RemoteException, OperationApplicationException {
        return applyBatch((String) null, operations);
    }

    public ContentProviderResult[] applyBatch(String callingPkg, ArrayList<ContentProviderOperation> operations) throws RemoteException, OperationApplicationException {
        // Turning notification off makes each insert and update below skip its own notifyChange.
        mNeedsToNotify = false;

        ContentProviderResult[] results = new ContentProviderResult[operations.size()];

        try {
        for (int i = 0, operationsSize = operations.size(); i < operationsSize; i++) {
            ContentProviderOperation operation = operations.get(i);
            // Operations that are neither insert nor update do nothing and leave a null entry in
            // results.
            if (operation.isInsert()) {
                    results[i] = new ContentProviderResult(insert(operation.getUri(), TaskStore.OperationHelper.getValues(operation)));
            } else if (operation.isUpdate()) {
                    results[i] = new ContentProviderResult(update(operation.getUri(), TaskStore.OperationHelper.getValues(operation),
                              TaskStore.OperationHelper.getSelection(operation), TaskStore.OperationHelper.getSelectionArgs(operation)));
            }
        }
        } finally {
            // The flag is restored even when an operation throws; in that case the exception
            // propagates and the final notifyChange is never reached.
            mNeedsToNotify = true;
        }
        notifyChange(mCarouselUri);
        return results;
    }
    public Uri insert(AttributionSource attributionSource, Uri uri, ContentValues values, Bundle extras) throws RemoteException {
        return insert((String) null, uri, values);
    }

    /**
     * Rejects every path except tasks before touching the store.
     */
    public Uri insert(String callingPkg, Uri uri, ContentValues values) throws RemoteException {
        final int match = URI_MATCHER.match(uri);
        if (match != TASK) {
            throw new UnsupportedOperationException("Unknown URI: " + uri);
        }

        Uri ret = inserUtil(uri, values);
        if (match == TASK && ret != null  && mNeedsToNotify) {
            notifyChange(uri);
        }
        return ret;
    }

    public int delete(AttributionSource attributionSource, Uri uri, Bundle extras) throws RemoteException {
        return delete((String) null, uri, selection(extras), selectionArgs(extras));
    }

    /**
     * Notifies with the request URI only when rows were deleted; only observers whose key is a
     * prefix of that URI are reached.
     */
    public int delete(String callingPkg, Uri uri, String selection, String[] selectionArgs) throws RemoteException {
        int ret = deleteUtil(uri, selection, selectionArgs);
        if (ret > 0 && mNeedsToNotify) {
            notifyChange(uri);
        }
        return ret;
    }

    public int bulkInsert(AttributionSource attributionSource, Uri url, ContentValues[] values) throws RemoteException {
        throw new RuntimeException("Not support");
    }

    public Bundle call(AttributionSource attributionSource, String authority, String method, String request, Bundle args) throws RemoteException {
        throw new RuntimeException("Not support");
    }

    public AssetFileDescriptor openTypedAssetFile(AttributionSource attributionSource, Uri url, String mimeTypeFilter, Bundle opts, ICancellationSignal cancellationSignal) throws RemoteException, FileNotFoundException {
        throw new RuntimeException("Not support");
    }

    public AssetFileDescriptor openAssetFile(AttributionSource attributionSource, Uri url, String mode,
            ICancellationSignal cancellationSignal) throws RemoteException, FileNotFoundException {
        throw new RuntimeException("Not support");
    }

    public ParcelFileDescriptor openFile (AttributionSource attributionSource, Uri url, String mode, ICancellationSignal cancellationSignal ) throws RemoteException, FileNotFoundException {
        throw new RuntimeException("Not support");
    }

    /**
     * The sort order is read from the bundle as well, so all three SQL arguments are null when
     * queryArgs is null.
     */
    public Cursor query(AttributionSource attributionSource, Uri uri, String[] projection, Bundle queryArgs,
            ICancellationSignal cancellationSignal) throws RemoteException {
        return query((String) null, uri, projection, selection(queryArgs), selectionArgs(queryArgs),
                queryArgs == null ? null : queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), cancellationSignal);
    }

    /**
     * Only the tasks path with a gId is served; the checks after the first one cannot fail again
     * for a URI that gets past it.
     */
    public Cursor query(String callingPkg, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, ICancellationSignal cancellationSignal) throws RemoteException {
        int code = URI_MATCHER.match(uri);
        if (code != TASK) {
            throw new UnsupportedOperationException("Unknown URI: " + uri);
        }

        if (code == TASK) {
            String gId = uri.getQueryParameter("gId");
            if (gId == null) {
                throw new UnsupportedOperationException("Unknown URI: " + uri);
            }

            // The store must return a TaskStore.TaskCursor, because the observer below casts to
            // that type.
            final Cursor result = getStore().query(gId, projection, selection, selectionArgs, sortOrder);

            // Changes that notifyChange delivers for this URI are forwarded into the cursor, so
            // clients watching the cursor see them.
            final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())){
                @Override
                public void onChange(boolean selfChange) {
                    // Any failure, including a ClassCastException from the cast, is rethrown as a
                    // RuntimeException on the main thread.
                    try {
                        ((TaskStore.TaskCursor) result).dispatchContentChanged();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            // Registered under the query-stripped URI, so updates, inserts and batches for any gId
            // of this authority reach this cursor.
            registerContentObserver(uri, observer);
            // Drop the observer once the cursor is invalidated
            result.registerDataSetObserver(new DataSetObserver(){
                @Override
                public void onInvalidated() {
                    if (LOCAL_LOGV) Log.v(TAG, "onInvalidated");
                    unregisterContentObserver(observer);
                }
            });
            return result;
        }
        return null;
    }

}
