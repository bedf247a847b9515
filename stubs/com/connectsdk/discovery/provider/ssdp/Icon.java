package com.connectsdk.discovery.provider.ssdp;

/**
 * Small replacement for the Connect SDK (not served): an icon listed in a device description.
 */
public class Icon {
    public String url;
}
