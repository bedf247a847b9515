/*
 * Adds no behavior to MediaRouteActionProvider; it only passes the context through to it.
 */
package com.belbefen.apps.chrome.cast.router;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteActionProvider;

/**
 * The toolbar's route button.
 */
public class CastRouteActionProvider extends MediaRouteActionProvider {
    public CastRouteActionProvider(Context context) {
        super(context);
    }
}
