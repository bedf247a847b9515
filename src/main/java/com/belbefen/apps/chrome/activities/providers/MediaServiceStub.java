package com.belbefen.apps.chrome.activities.providers;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * What a bound source service hands out: the content uri of its source.
 */
public abstract class MediaServiceStub extends Binder implements IInterface {

    public abstract Uri getUri();

    @Override
    public IBinder asBinder() {
        // The stub is its own binder, so what a bound client receives is this object.
        return this;
    }
}
