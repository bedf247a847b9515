package com.connectsdk.core;

/**
 * Small replacement for the Connect SDK (not served): an app on a device, by id and name.
 */
public class AppInfo {
    private String id;
    private String name;

    public AppInfo() {
    }

    public AppInfo(String id) {
        this.id = id;
    }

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
}
