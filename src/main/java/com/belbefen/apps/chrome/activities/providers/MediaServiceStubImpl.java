/*
 * Binder whose getUri asks the AllScreenMediaService it was built with, so each call reads that
 * service's current uri.
 */
package com.belbefen.apps.chrome.activities.providers;

import android.net.Uri;

/**
 * The binder of an AllScreenMediaService.
 */
public class MediaServiceStubImpl extends MediaServiceStub {
    private final AllScreenMediaService service;

    public MediaServiceStubImpl(AllScreenMediaService service) {
        this.service = service;
    }

    @Override
    public Uri getUri() {
        return service.getUri();
    }
}
