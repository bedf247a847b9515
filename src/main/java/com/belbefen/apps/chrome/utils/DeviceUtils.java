package com.belbefen.apps.chrome.utils;

import android.os.Build;

/**
 * Facts about the device the app runs on.
 */
public class DeviceUtils {
    /** Amazon's devices come without Google Play services. */
    public static boolean isPlayServicesDisabled() {
        // Case is ignored; any other maker counts as having Play services.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
