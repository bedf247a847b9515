package com.belbefen.apps.chrome.activities.providers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.belbefen.apps.chrome.providers.UpnpMediaProvider;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.registry.RegistryListener;

/**
 * Joins a media server list ({@link UpnpMediaService} or {@link UpnpMediaProvider}) to the bound
 * UPnP service: hands it the service, tells its listener of the devices already known, keeps the
 * listener on the registry and searches the network.
 */
public class UpnpServiceConnection implements ServiceConnection {
    /**
     * Exactly one of these is set, depending on which constructor was used.
     */
    private UpnpMediaService service;
    private UpnpMediaProvider provider;

    public UpnpServiceConnection(UpnpMediaService service) {
        this.service = service;
    }

    public UpnpServiceConnection(UpnpMediaProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        AndroidUpnpService upnpService = (AndroidUpnpService) binder;
        // The binder must be an AndroidUpnpService, or the cast throws.
        RegistryListener listener = service != null ? service.getRegistryListener() : provider.registryListener;
        if (service != null) {
            service.setUpnpService(upnpService);
        } else {
            provider.upnpService = upnpService;
        }
        // Devices found before this connection are passed to the listener first. The listener is
        // then added for later changes, and search() asks the network for more.
        for (RemoteDevice device : upnpService.getRegistry().getRemoteDevices()) {
            listener.remoteDeviceAdded(upnpService.getRegistry(), device);
        }
        upnpService.getRegistry().addListener(listener);
        upnpService.getControlPoint().search();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the service reference is cleared here.
        if (service != null) {
            service.setUpnpService(null);
        } else {
            provider.upnpService = null;
        }
    }
}
