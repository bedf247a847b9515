package com.connectsdk.discovery.provider.ssdp;

/**
 * Small replacement for the Connect SDK (not served): a UPnP service listed in a device
 * description, with the base its URLs are relative to.
 */
public class Service {
    public String baseURL;
    public String serviceType;
    public String controlURL;
}
