/*
 * Forwards the completion and hook callbacks of AsyncQueryHandler to two listeners held by weak
 * references. The basic results (insert, update, query, delete and exception) go to
 * AsyncQueryListener, and the tab and insertion hooks go to AsyncQueryListenerExt. If a listener
 * has been garbage-collected, its callbacks are silently dropped. Callers must keep their own
 * strong reference to each listener for as long as they want to receive results.
 */
package com.htc.fragment.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {

    /**
     * A weak reference so that the handler never keeps the listener alive by itself.
     */
    private WeakReference<AsyncQueryListener> mListener;
    private WeakReference<AsyncQueryListenerExt> mListenerExt;

    /**
     * This constructor never sets mListenerExt, so the extended hooks below, which dereference it,
     * rely on setQueryListenerExt having been called first.
     */
    public NotifyingAsyncQueryHandler(ContentResolver resolver, AsyncQueryListener listener) {
        super(resolver);
        setQueryListener(listener);
    }

    public NotifyingAsyncQueryHandler(ContentResolver resolver, AsyncQueryListener listener, AsyncQueryListenerExt listenerExt){
        super(resolver);
        setQueryListener(listener);
        setQueryListenerExt(listenerExt);
    }

    @Override
    protected void addTabMemoryMode(int token, Object cookie){
        AsyncQueryListenerExt listenerExt = mListenerExt.get();
        if(listenerExt != null){
            listenerExt.addTabMemoryMode(token,cookie);
        }
    }

    @Override
    protected void isUpdateRequired(Object cookie, Cursor cursor,ContentValues values,int[] projection,String[] compareProjection){
        AsyncQueryListenerExt listenerExt = mListenerExt.get();
        if(listenerExt != null){
            listenerExt.isUpdateRequired(cookie,cursor,values,projection,compareProjection);
        }
    }

    @Override
    protected void onAddTabComplete(){
        AsyncQueryListenerExt listenerExt = mListenerExt.get();
        if(listenerExt != null){
            listenerExt.onAddTabComplete();
        }
    }

    @Override
    protected void onCheckInsertOrUpdateComplete(int token, Object cookie, Object valueobj){
        AsyncQueryListenerExt listenerExt = mListenerExt.get();
        if(listenerExt != null){
            listenerExt.onCheckInsertOrUpdateComplete(token,cookie,valueobj);
        }
    }

    @Override
    protected void onExceptionHandle(int token, Object cookie, int type, Uri uri, ContentValues values, String selection, String[] selectionArgs, Exception exception ){
        AsyncQueryListener listener = mListener.get();
        if(listener != null){
            listener.onExceptionHandle(token,cookie,type,uri,values,selection,selectionArgs,exception);
        }
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        AsyncQueryListener listener = mListener.get();
        if (listener != null) listener.onInsertComplete(token, cookie, uri);
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        AsyncQueryListener listener = mListener.get();
        if (listener != null) listener.onUpdateComplete(token, cookie, result);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A cursor that arrives after its listener is gone is closed here, because nothing else
        // would ever close it.
        AsyncQueryListener listener = mListener.get();
        if (listener != null) {
            listener.onQueryComplete(token, cookie, cursor);
        } else if (cursor != null){
            cursor.close();
        }
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        AsyncQueryListener listener = mListener.get();
        if (listener != null) listener.onDeleteComplete(token, cookie, result);
    }

    /**
     * Each call replaces the previous reference; passing null wraps null, so later callbacks are
     * skipped.
     */
    public void setQueryListener(AsyncQueryListener listener) {
        this.mListener = new WeakReference<AsyncQueryListener>(listener);
    }

    public void setQueryListenerExt(AsyncQueryListenerExt listenerExt){
        this.mListenerExt = new WeakReference<AsyncQueryListenerExt>(listenerExt);
    }

    @Override
    protected void prepareForInsertion(Object cookie, ContentValues values, int[]uriProjection){
        AsyncQueryListenerExt listenerExt = mListenerExt.get();
        if(listenerExt != null){
            listenerExt.prepareForInsertion(cookie, values, uriProjection);
        }
    }

    @Override
    protected void updateTabMemoryMode(int token, Object cookie) {
        AsyncQueryListenerExt listenerExt = mListenerExt.get();
        if(listenerExt != null){
            listenerExt.updateTabMemoryMode(token,cookie);
        }

    }

    /**
     * Receives the basic operation results; token and cookie are handed through unchanged from the
     * handler callback.
     */
    public interface AsyncQueryListener {
        public void onInsertComplete(int token, Object cookie, Uri uri);
        public void onUpdateComplete(int token, Object cookie, int result);
        public void onQueryComplete(int token, Object cookie, Cursor cursor);
        public void onDeleteComplete(int token, Object cookie, int result);
        public void onExceptionHandle(int token, Object cookie, int type, Uri uri, ContentValues values, String selection, String[] selectionArgs, Exception exception);
    }

    /**
     * Receives the extended hooks that AsyncQueryHandler calls; every argument is passed through
     * exactly as received.
     */
    public interface AsyncQueryListenerExt{
        public void onCheckInsertOrUpdateComplete(int token, Object cookie, Object valueobj);
        public void prepareForInsertion(Object cookie, ContentValues values, int[] projection);
        public void isUpdateRequired(Object cookie, Cursor cursor, ContentValues values, int[] projection,String[] compareProjection);
        public void addTabMemoryMode(int token,Object cookie);
        public void updateTabMemoryMode(int token, Object cookie);
        public void onAddTabComplete();
    }
}
