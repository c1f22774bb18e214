/*
 * Host stand-in (Robolectric): on a device, a ContentResolver subclass that supplies its own providers through
 * acquireProvider/acquireUnstableProvider(Context, String) has every query, insert, update, delete and batch
 * reach those providers through the platform's ContentResolver code. Robolectric's ShadowContentResolver answers
 * them from its own registry instead. This shadow lets such a resolver run the platform's code; every other
 * resolver, the application's among them, keeps the stock shadow's behaviour. Registered in
 * robolectric.properties; not shipped in the library's jar.
 */
package com.htc.stubs.robolectric;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.IContentProvider;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(ContentResolver.class)
public class ShadowOwnProviderContentResolver extends ShadowContentResolver {
    @RealObject
    private ContentResolver resolver;

    /** True for a resolver of the app's own, as opposed to the platform's. */
    private boolean ownsProviders() {
        // Unlike the stock ShadowContentResolver, which answers every resolver from Robolectric's
        // registry, this shadow chooses the platform path by class name alone. Any resolver class
        // outside the android. packages takes that path, whether or not it overrides
        // acquireProvider.
        return !resolver.getClass().getName().startsWith("android.");
    }

    private Platform platform() {
        return reflector(Platform.class, resolver);
    }

    @Implementation(methodName = "query")
    protected Cursor queryWithArgs(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        return ownsProviders() ? platform().query(uri, projection, queryArgs, signal)
                : super.query(uri, projection, queryArgs, signal);
    }

    @Override
    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return ownsProviders() ? platform().query(uri, projection, selection, args, sortOrder)
                : super.query(uri, projection, selection, args, sortOrder);
    }

    @Override
    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder,
            CancellationSignal signal) {
        return ownsProviders() ? platform().query(uri, projection, selection, args, sortOrder, signal)
                : super.query(uri, projection, selection, args, sortOrder, signal);
    }

    @Override
    @Implementation
    protected Uri insert(Uri uri, ContentValues values) {
        return ownsProviders() ? platform().insert(uri, values) : super.insert(uri, values);
    }

    @Override
    @Implementation
    protected int update(Uri uri, ContentValues values, String where, String[] args) {
        return ownsProviders() ? platform().update(uri, values, where, args) : super.update(uri, values, where, args);
    }

    @Override
    @Implementation
    protected int delete(Uri uri, String where, String[] args) {
        return ownsProviders() ? platform().delete(uri, where, args) : super.delete(uri, where, args);
    }

    @Override
    @Implementation
    protected ContentProviderResult[] applyBatch(String authority, ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        return ownsProviders() ? platform().applyBatch(authority, operations) : super.applyBatch(authority, operations);
    }

    @Override
    @Implementation
    protected IContentProvider acquireProvider(String name) {
        return ownsProviders() ? platform().acquireProvider(name) : super.acquireProvider(name);
    }

    @Override
    @Implementation
    protected IContentProvider acquireProvider(Uri uri) {
        return ownsProviders() ? platform().acquireProvider(uri) : super.acquireProvider(uri);
    }

    @Override
    @Implementation
    protected IContentProvider acquireUnstableProvider(String name) {
        return ownsProviders() ? platform().acquireUnstableProvider(name) : super.acquireUnstableProvider(name);
    }

    @Implementation(methodName = "acquireUnstableProvider")
    protected IContentProvider acquireUnstableProviderFor(Uri uri) {
        return ownsProviders() ? platform().acquireUnstableProvider(uri) : super.acquireUnstableProvider(uri);
    }

    @Override
    @Implementation
    protected ContentProviderClient acquireContentProviderClient(String name) {
        return ownsProviders() ? platform().acquireContentProviderClient(name) : super.acquireContentProviderClient(name);
    }

    @Override
    @Implementation
    protected ContentProviderClient acquireContentProviderClient(Uri uri) {
        return ownsProviders() ? platform().acquireContentProviderClient(uri) : super.acquireContentProviderClient(uri);
    }

    /** The platform's own ContentResolver code. */
    @ForType(ContentResolver.class)
    interface Platform {
        @Direct
        Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal);

        @Direct
        Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder);

        @Direct
        Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder,
                CancellationSignal signal);

        @Direct
        Uri insert(Uri uri, ContentValues values);

        @Direct
        int update(Uri uri, ContentValues values, String where, String[] args);

        @Direct
        int delete(Uri uri, String where, String[] args);

        @Direct
        ContentProviderResult[] applyBatch(String authority, ArrayList<ContentProviderOperation> operations);

        @Direct
        IContentProvider acquireProvider(String name);

        @Direct
        IContentProvider acquireProvider(Uri uri);

        @Direct
        IContentProvider acquireUnstableProvider(String name);

        @Direct
        IContentProvider acquireUnstableProvider(Uri uri);

        @Direct
        ContentProviderClient acquireContentProviderClient(String name);

        @Direct
        ContentProviderClient acquireContentProviderClient(Uri uri);
    }
}
