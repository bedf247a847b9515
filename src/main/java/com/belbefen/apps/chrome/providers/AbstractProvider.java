/*
 * Base content provider whose call passes the caller's extras through processBundle, a hook that
 * subclasses override, and returns its result, or a new empty Bundle when that result is null.
 */
package com.belbefen.apps.chrome.providers;

import android.content.ContentProvider;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class AbstractProvider extends ContentProvider {

    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        Bundle res = processBundle(extras);
        // The method name is compared but does not change the result
        TextUtils.equals(method, AllScreenProvider.PROVIDER_BUNDLE_CALL);
        if (res == null) res = new Bundle();
        return res;
    }

    public Bundle processBundle(Bundle extras){
        return extras;
    }
}
