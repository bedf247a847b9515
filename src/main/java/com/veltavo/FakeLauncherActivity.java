package com.veltavo;

import android.app.Activity;
import android.os.Bundle;

/**
 * A second handler of web links, disabled in the manifest. Enabling and disabling it makes Android
 * forget the default browser, so the user is asked again; it is never shown.
 */
public class FakeLauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Finishes at once, so if it is ever started nothing is shown.
        super.onCreate(savedInstanceState);
        finish();
    }
}
