package com.belbefen.apps.chrome.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * This device's address on the local network, which receivers are found from and call back to.
 */
public class NetworkUtils {

    /**
     * The Wi-Fi address while connected, else the first IPv4 address of an interface that is up
     * and not loopback, else loopback's.
     */
    public static String getIpAddress(Context context) {
        // The application context is used so the Wi-Fi service is not tied to a screen that may
        // close.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // 0 stands for no Wi-Fi address: no service, no connection info, or not connected.
        int ip = wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        if (ip != 0) {
            // The first octet is in the lowest byte, so 0x0100A8C0 gives 192.168.0.1.
            return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
        }
        try {
            // A failure while listing interfaces is logged and falls through to loopback.
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                    if (iface.isUp() && address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
