package com.google.android.gms.cast;

import android.os.Bundle;

import java.net.InetAddress;

/**
 * Plain stand-in for the Cast SDK's device (play-services-cast is not served): the Cast SDK's route
 * provider puts one in each of its routes' extras; none runs here, so a route carries one only
 * when its provider puts a bundle with the device's "address" under EXTRA_CAST_DEVICE.
 */
public class CastDevice {
    public static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
    private final String address;

    private CastDevice(String address) {
        this.address = address;
    }

    /** The device in a route's extras, or null. */
    public static CastDevice getFromBundle(Bundle extras) {
        Bundle device = extras == null ? null : extras.getBundle(EXTRA_CAST_DEVICE);
        return device == null ? null : new CastDevice(device.getString("address"));
    }

    /** Whether the device's address is one of the local network (or this machine). */
    public boolean isOnLocalNetwork() {
        try {
            InetAddress ip = InetAddress.getByName(address);
            return ip.isSiteLocalAddress() || ip.isLinkLocalAddress() || ip.isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }
}
