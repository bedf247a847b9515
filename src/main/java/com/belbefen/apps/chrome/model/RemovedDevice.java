package com.belbefen.apps.chrome.model;

import org.jupnp.model.meta.RemoteDevice;

/** A UPnP device that left the network, with the name it was shown under. */
public class RemovedDevice {
    public final RemoteDevice device;
    /**
     * The name it was shown under is kept alongside the device.
     */
    public final String name;

    public RemovedDevice(RemoteDevice device, String name) {
        this.device = device;
        this.name = name;
    }
}
