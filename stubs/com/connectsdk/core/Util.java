package com.connectsdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small replacement for the Connect SDK (not served): runs work in the background, hands results
 * to listeners on the main thread, and finds this device's address on the network.
 */
public final class Util {
    public static final String T = "Connect SDK";

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    private Util() {
    }

    public static void runOnUI(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runInBackground(Runnable runnable) {
        BACKGROUND.execute(runnable);
    }

    public static <T> void postSuccess(final ResponseListener<T> listener, final T object) {
        if (listener != null) {
            runOnUI(() -> listener.onSuccess(object));
        }
    }

    public static void postError(final ResponseListener<?> listener, final ServiceCommandError error) {
        if (listener != null) {
            runOnUI(() -> listener.onError(error));
        }
    }

    /** The first IPv4 address of an interface that is up and not loopback, else loopback's. */
    public static String getIpAddress(Context context) {
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                    if (iface.isUp() && address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // no interfaces to list
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
