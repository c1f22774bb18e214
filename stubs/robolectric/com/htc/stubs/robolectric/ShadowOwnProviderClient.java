/*
 * Host stand-in (Robolectric), the companion of ShadowOwnProviderContentResolver: a ContentProviderClient that
 * the platform's ContentResolver code made for a resolver's own provider has no provider of Robolectric's
 * registry behind it, so it runs the platform's ContentProviderClient code, which calls that provider. Other
 * clients keep the stock shadow's behaviour. Registered in robolectric.properties; not shipped in the library's
 * jar.
 */
package com.htc.stubs.robolectric;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProviderClient;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(ContentProviderClient.class)
public class ShadowOwnProviderClient extends ShadowContentProviderClient {
    @RealObject
    private ContentProviderClient client;

    @Override
    @Implementation
    protected ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws RemoteException, OperationApplicationException {
        // The stock shadow knows the provider of each client it made itself.
        return ReflectionHelpers.getField(this, "provider") == null
                ? reflector(Platform.class, client).applyBatch(operations) : super.applyBatch(operations);
    }

    /** The platform's own ContentProviderClient code. */
    @ForType(ContentProviderClient.class)
    interface Platform {
        @Direct
        ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations);
    }
}
