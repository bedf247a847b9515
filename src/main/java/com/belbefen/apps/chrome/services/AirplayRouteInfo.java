package com.belbefen.apps.chrome.services;

/** A receiver announced over mDNS: its service text (details), full name and address. */
public class AirplayRouteInfo extends DeviceInfo {
    private String details;
    private String description;

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The receiver's address, http://host:port. */
    public String getUrl() {
        // Stored as the DeviceInfo application address, so both getters give the same value.
        return getApplicationUrl();
    }

    public void setUrl(String url) {
        setApplicationUrl(url);
    }
}
