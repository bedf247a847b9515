package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

/**
 * Plain stand-in for the Cast framework's options provider (the Cast SDK is not served): the app
 * names its implementation in the manifest; nothing here reads it.
 */
public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
