package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (not served): starting it with kits does nothing.
 */
public class Fabric {
    /**
     * Starts no kit here, unlike Fabric.
     */
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
