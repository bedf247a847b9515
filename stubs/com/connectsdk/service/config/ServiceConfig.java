package com.connectsdk.service.config;

/**
 * Small replacement for the Connect SDK (not served): the settings of one found service, by the
 * id of its device.
 */
public class ServiceConfig {
    private final String serviceUUID;

    public ServiceConfig(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }
}
