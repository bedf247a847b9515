package com.connectsdk.etc.helper;

import com.connectsdk.core.Util;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Small replacement for the Connect SDK (not served): checks every few seconds that a device
 * still answers on the network, and tells its listener once, on the main thread, when it does not.
 */
public class DeviceServiceReachability {
    public interface DeviceServiceReachabilityListener {
        void onLoseReachability(DeviceServiceReachability reachability);
    }

    private static final int TIMEOUT = 3000;
    private static final long INTERVAL = 10000;

    private final String ipAddress;
    private final DeviceServiceReachabilityListener listener;
    private volatile Thread thread;

    public DeviceServiceReachability(String ipAddress, DeviceServiceReachabilityListener listener) {
        this.ipAddress = ipAddress;
        this.listener = listener;
    }

    public void start() {
        thread = new Thread(this::watch, "DeviceServiceReachability " + ipAddress);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        Thread running = thread;
        thread = null;
        if (running != null) {
            running.interrupt();
        }
    }

    private void watch() {
        Thread self = Thread.currentThread();
        try {
            while (thread == self) {
                if (!InetAddress.getByName(ipAddress).isReachable(TIMEOUT) && thread == self) {
                    thread = null;
                    Util.runOnUI(() -> listener.onLoseReachability(this));
                }
                Thread.sleep(INTERVAL);
            }
        } catch (IOException | InterruptedException e) {
            // stopped, or the address cannot be looked up
        }
    }
}
