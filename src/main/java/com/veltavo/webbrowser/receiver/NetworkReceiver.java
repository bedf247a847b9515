/*
 * Turns each connectivity broadcast into a yes or no report for subclasses, by asking
 * ConnectivityManager whether the active network is connected.
 */
package com.veltavo.webbrowser.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells of connectivity changes; registered by the browser screen while it is in front. */
public abstract class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and a missing active network both end up reported as disconnected.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        onConnectivityChange(network != null && network.isConnected());
    }

    public abstract void onConnectivityChange(boolean isConnected);
}
