package com.connectsdk.service;

import com.connectsdk.core.Util;
import com.connectsdk.etc.helper.DeviceServiceReachability;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.URLServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Small replacement for the Connect SDK (not served): the base of the program's device services
 * (AllScreenRokuService, AllScreenRouteService, DLNAMediaService). It holds the description and
 * config of one service found on a device, its connection state and listener, the capabilities
 * it declares, and watches that a connected device stays reachable. Subclasses send their own
 * commands.
 */
public class DeviceService implements DeviceServiceReachability.DeviceServiceReachabilityListener {

    /** Told on the main thread when the service connects, fails to, or disconnects. */
    public interface DeviceServiceListener {
        void onConnectionSuccess(DeviceService service);

        void onConnectionFailure(DeviceService service, Error error);

        void onDisconnect(DeviceService service, Error error);
    }

    protected ServiceDescription serviceDescription;
    protected ServiceConfig serviceConfig;
    protected boolean connected;
    protected DeviceServiceListener listener;
    protected DeviceServiceReachability mServiceReachability;
    protected final List<String> capabilities = new CopyOnWriteArrayList<>();

    public DeviceService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        this.serviceConfig = serviceConfig;
        updateCapabilities();
        setServiceDescription(serviceDescription);
    }

    public ServiceDescription getServiceDescription() {
        return serviceDescription;
    }

    public void setServiceDescription(ServiceDescription serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    public void setListener(DeviceServiceListener listener) {
        this.listener = listener;
    }

    /** Services that need a connection override this; the others are usable as found. */
    public void connect() {
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnectable() {
        return false;
    }

    /** Tells the listener, and watches the device while the service stays connected. */
    protected void reportConnected(final boolean ready) {
        if (mServiceReachability != null) {
            mServiceReachability.stop();
        }
        if (ready) {
            mServiceReachability = new DeviceServiceReachability(serviceDescription.getIpAddress(), this);
            mServiceReachability.start();
        }
        Util.runOnUI(() -> {
            if (listener != null) {
                if (ready) {
                    listener.onConnectionSuccess(this);
                } else {
                    listener.onConnectionFailure(this, new ServiceCommandError(0, "could not connect", null));
                }
            }
        });
    }

    @Override
    public void onLoseReachability(DeviceServiceReachability reachability) {
        if (isConnected()) {
            disconnect();
        } else if (mServiceReachability != null) {
            mServiceReachability.stop();
        }
    }

    /** Services that talk to their device send the command; here there is nothing to send it to. */
    public void sendCommand(ServiceCommand<?> command) {
        Util.postError(command.getResponseListener(), ServiceCommandError.notSupported());
    }

    public void unsubscribe(URLServiceSubscription<?> subscription) {
    }

    /** Subclasses declare their capabilities here; it runs first when the service is made. */
    public void updateCapabilities() {
    }

    protected void setCapabilities(List<String> capabilities) {
        this.capabilities.clear();
        addCapabilities(capabilities);
    }

    protected void addCapabilities(List<String> capabilities) {
        for (String capability : capabilities) {
            if (!this.capabilities.contains(capability)) {
                this.capabilities.add(capability);
            }
        }
    }

    public boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }
}
