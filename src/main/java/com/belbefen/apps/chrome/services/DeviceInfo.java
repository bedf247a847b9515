package com.belbefen.apps.chrome.services;

/** What a route controller needs to reach a receiver: its id, names and application address. */
public class DeviceInfo {
    /**
     * Every field starts unset, strings null and the port 0; AllScreenRouteController parses the
     * application address and falls back to the port.
     */
    private String id;
    private String name;
    private String friendlyName;
    private String deviceName;
    private String applicationUrl;
    private int port;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /** The receiver's base address, as http://host:port/path. */
    public String getApplicationUrl() {
        return applicationUrl;
    }

    public void setApplicationUrl(String applicationUrl) {
        this.applicationUrl = applicationUrl;
    }

    /** The port to use when the application address names none. */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
