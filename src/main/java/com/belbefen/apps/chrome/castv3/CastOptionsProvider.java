/*
 * Supplies the Cast framework's configuration: one extra session provider built from the library's
 * CastSessionProvider, plus options that stop the receiver app when a session ends, pass null
 * notification options and read the receiver application id from a string resource.
 */
package com.belbefen.apps.chrome.castv3;

import android.content.Context;

import lib.player.core.base.cast.CastSessionProvider;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.belbefen.apps.chrome.R;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // A new list and a new provider are created on every call.
        List<SessionProvider> list = new ArrayList<>();
        list.add(new CastSessionProvider(context));
        return list;
    }

    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder().setStopReceiverApplicationWhenEndingSession(true).setCastMediaOptions(new CastMediaOptions.Builder().setNotificationOptions(null).build()).setReceiverApplicationId(context.getString(R.string.cast_application_id)).build();
    }
}
