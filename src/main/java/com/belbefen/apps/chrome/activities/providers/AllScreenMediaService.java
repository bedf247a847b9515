/*
 * Base service that holds the content URI of one media source and gives clients the binder of a
 * MediaServiceStubImpl built around this service.
 */
package com.belbefen.apps.chrome.activities.providers;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

public class AllScreenMediaService extends Service {

    public MediaServiceStub binderStub = new MediaServiceStubImpl(this);
    public Uri uri;

    public AllScreenMediaService(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binderStub.asBinder();
    }
}
