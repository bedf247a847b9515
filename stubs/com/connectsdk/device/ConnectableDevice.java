package com.connectsdk.device;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceDescription;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small replacement for the Connect SDK (not served): one device found on the network, with the
 * services found on it, each under its service id.
 */
public class ConnectableDevice {
    private final Map<String, DeviceService> services = new ConcurrentHashMap<>();
    private ServiceDescription description;

    public ConnectableDevice(ServiceDescription description) {
        this.description = description;
    }

    public String getIpAddress() {
        return description.getIpAddress();
    }

    public String getFriendlyName() {
        return description.getFriendlyName();
    }

    public Collection<DeviceService> getServices() {
        return services.values();
    }

    public DeviceService getServiceByName(String serviceId) {
        return services.get(serviceId);
    }

    public void addService(DeviceService service) {
        description = service.getServiceDescription();
        services.put(description.getServiceID(), service);
    }

    public void removeService(String serviceId) {
        services.remove(serviceId);
    }
}
