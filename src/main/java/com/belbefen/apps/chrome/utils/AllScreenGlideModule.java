package com.belbefen.apps.chrome.utils;

import android.content.Context;

import b.a.a.a.c_2;
import b.a.a.f.a_2;
import b.a.a.f_2;
import b.a.a.g_2;
import b.a.a.n;

/**
 * Glide configuration for the app.
 */
@c_2
public class AllScreenGlideModule extends a_2 {

    @Override
    public void a(Context context, g_2 builder) {
        // Sets the Glide builder option to 6 for the whole app.
        builder.a(6);
    }

    @Override
    public void a(Context context, f_2 glide, n registry) {

    }
}
