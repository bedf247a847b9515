package com.connectsdk.discovery;

import android.content.Context;

import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Small replacement for the Connect SDK (not served): the one place that finds devices. Each
 * registered service class names, through its static discoveryFilter(), what its discovery
 * provider searches for; each service found is made into an instance of that class on its
 * device (devices are keyed by UUID), and the listeners hear of devices that come, change or go.
 */
public class DiscoveryManager implements SSDPDiscoveryProvider.Listener {
    /** Whether services may ask a device to pair; none of the services here pairs. */
    public enum PairingLevel {
        OFF, ON
    }

    private static DiscoveryManager instance;

    private final Context context;
    private final Map<String, Class<? extends DeviceService>> serviceClasses = new ConcurrentHashMap<>();
    private final Map<Class<?>, SSDPDiscoveryProvider> providers = new ConcurrentHashMap<>();
    private final Map<String, ConnectableDevice> allDevices = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private PairingLevel pairingLevel = PairingLevel.OFF;

    private DiscoveryManager(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DiscoveryManager(context.getApplicationContext());
        }
    }

    /**
     * The Connect SDK throws an Error when init was not called first, while this stub throws an
     * IllegalStateException, so a catch for RuntimeException behaves differently between the two.
     */
    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DiscoveryManager.init(Context) was not called");
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void registerDeviceService(Class<? extends DeviceService> serviceClass, Class<? extends SSDPDiscoveryProvider> providerClass) {
        try {
            DiscoveryFilter filter = (DiscoveryFilter) serviceClass.getMethod("discoveryFilter").invoke(null);
            serviceClasses.put(filter.getServiceId(), serviceClass);
            SSDPDiscoveryProvider provider = providers.get(providerClass);
            if (provider == null) {
                // Providers are built here with a public no-argument constructor, while the
                // Connect SDK builds them with the Context. Only SSDPDiscoveryProvider and its
                // subclasses can be registered in this stub.
                provider = providerClass.getConstructor().newInstance();
                provider.setListener(this);
                providers.put(providerClass, provider);
            }
            provider.addDeviceFilter(filter);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot register " + serviceClass, e);
        }
    }

    /**
     * The level is only stored in this stub: there is no getter and nothing reads it back. In the
     * Connect SDK, services read the level when they connect.
     */
    public void setPairingLevel(PairingLevel pairingLevel) {
        this.pairingLevel = pairingLevel;
    }

    public void addListener(DiscoveryManagerListener listener) {
        listeners.addIfAbsent(listener);
    }

    /** Starts the providers, or has running ones search again. */
    public void start() {
        for (SSDPDiscoveryProvider provider : providers.values()) {
            provider.start();
        }
    }

    public Map<String, ConnectableDevice> getAllDevices() {
        return allDevices;
    }

    @Override
    public void onServiceAdded(ServiceDescription description) {
        Class<? extends DeviceService> serviceClass = serviceClasses.get(description.getServiceID());
        if (serviceClass == null) {
            return;
        }
        ConnectableDevice known = allDevices.get(description.getUUID());
        final boolean added = known == null;
        final ConnectableDevice device = added ? new ConnectableDevice(description) : known;
        DeviceService service = device.getServiceByName(description.getServiceID());
        if (service != null) {
            service.setServiceDescription(description);
        } else {
            try {
                device.addService(serviceClass.getConstructor(ServiceDescription.class, ServiceConfig.class)
                        .newInstance(description, new ServiceConfig(description.getUUID())));
            } catch (ReflectiveOperationException e) {
                return;
            }
        }
        allDevices.put(description.getUUID(), device);
        Util.runOnUI(() -> {
            for (DiscoveryManagerListener listener : listeners) {
                if (added) {
                    listener.onDeviceAdded(this, device);
                } else {
                    listener.onDeviceUpdated(this, device);
                }
            }
        });
    }

    @Override
    public void onServiceRemoved(ServiceDescription description) {
        final ConnectableDevice device = allDevices.get(description.getUUID());
        if (device == null) {
            return;
        }
        device.removeService(description.getServiceID());
        final boolean removed = device.getServices().isEmpty();
        if (removed) {
            allDevices.remove(description.getUUID());
        }
        Util.runOnUI(() -> {
            for (DiscoveryManagerListener listener : listeners) {
                if (removed) {
                    listener.onDeviceRemoved(this, device);
                } else {
                    listener.onDeviceUpdated(this, device);
                }
            }
        });
    }

    @Override
    public void onDiscoveryFailed(ServiceCommandError error) {
        Util.runOnUI(() -> {
            for (DiscoveryManagerListener listener : listeners) {
                listener.onDiscoveryFailed(this, error);
            }
        });
    }
}
