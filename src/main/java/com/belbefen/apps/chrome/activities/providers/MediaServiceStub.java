package com.belbefen.apps.chrome.activities.providers;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** The binder of a content-source service: it tells the content URI of the source. */
public abstract class MediaServiceStub extends Binder implements IInterface {

    public abstract Uri getUri();

    @Override
    public IBinder asBinder() {
        return this;
    }
}
