/*
 * Records what a service started so close can route back to it.
 */
package com.connectsdk.service.sessions;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;

/**
 * Small replacement for the Connect SDK (not served): an app or media started on a device by a
 * service; closing it asks that service to close it.
 */
public class LaunchSession {
    public enum LaunchSessionType {
        App, Media
    }

    protected String appId;
    protected String appName;
    protected DeviceService service;
    protected LaunchSessionType sessionType;

    public LaunchSession() {
    }

    public void close(ResponseListener<Object> listener) {
        // Other cases never call the listener; the Connect SDK answers them with an error.
        if (sessionType == LaunchSessionType.Media && service instanceof MediaPlayer) {
            ((MediaPlayer) service).closeMedia(this, listener);
        } else if (service instanceof Launcher) {
            ((Launcher) service).closeApp(this, listener);
        }
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public DeviceService getService() {
        return service;
    }

    public void setService(DeviceService service) {
        this.service = service;
    }

    public LaunchSessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(LaunchSessionType sessionType) {
        this.sessionType = sessionType;
    }
}
