package com.belbefen.apps.chrome.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belbefen.apps.chrome.activities.BaseActivity;

/**
 * A "DeviceSelected" broadcast asks the visible screen to let the user choose a receiver.
 */
public class DeviceSelectedReceiver extends BroadcastReceiver {
    private final BaseActivity activity;

    public DeviceSelectedReceiver(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's content is not read; any broadcast delivered here opens the chooser.
        activity.showRouteChooser();
    }
}
