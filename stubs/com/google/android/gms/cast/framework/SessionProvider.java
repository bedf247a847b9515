package com.google.android.gms.cast.framework;

import android.content.Context;

/**
 * Plain stand-in for the Cast framework's session provider (the Cast SDK is not served): the media
 * route category it makes sessions for; no session is made here.
 */
public abstract class SessionProvider {
    private final Context context;
    private final String category;

    protected SessionProvider(Context context, String category) {
        this.context = context;
        this.category = category;
    }

    public final Context getContext() {
        return context;
    }

    public final String getCategory() {
        return category;
    }
}
