/*
 * Publishes UPnP devices on the local network as remote-playback media routes for the AndroidX
 * media router. When a discovery request asks for an active scan with the ALLSCREEN category, the
 * provider binds the Cling UPnP service, replays devices already in its registry through a
 * registry listener and starts a search. Renderers and Amazon or Roku devices become DeviceRoute
 * entries in routeDevices, keyed by UDN string, and media servers go into mediaServers. Every
 * change to routeDevices is followed by publishRoutes, which rebuilds the whole provider
 * descriptor, and route controllers are later created from those entries by manufacturer.
 */
package com.belbefen.apps.chrome.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import androidx.annotation.Nullable;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteProviderService;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import android.text.TextUtils;

import com.belbefen.apps.chrome.model.RemovedDevice;
import com.belbefen.apps.chrome.utils.Logger;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

public class UpnpRouteProviderService extends MediaRouteProviderService {
    final String TAG = "UpnpRouteProviderService";
    /**
     * Control filter attached to every published route; built in onCreate and rebuilt with the
     * same two categories by the RouteProvider constructor.
     */
    private IntentFilter intentFilter;
    private static final String REMOTE_PLAYBACK_CATEGORY = "android.media.intent.category.REMOTE_PLAYBACK";
    private static final MediaRouteSelector REMOTE_PLAYBACK_SELECTOR = new MediaRouteSelector.Builder().addControlCategory(REMOTE_PLAYBACK_CATEGORY).build();
    private RouteProvider.RegistryListener registryListener;
    /**
     * Null until the UPnP service connects and again after it disconnects; stopScan and
     * onDiscoveryRequestChanged test it to decide whether a binding exists.
     */
    public AndroidUpnpService upnpService;
    /**
     * Maps a UDN string to its DeviceRoute; publishRoutes reads it and onCreateRouteController
     * looks routes up by the same key. It is written from registry callbacks and read when routes
     * are published.
     */
    private ConcurrentHashMap routeDevices;
    private RouteProvider routeProvider;
    private ServiceConnection serviceConnection;
    private LocalBinder binder = new LocalBinder();
    /**
     * Maps a UDN string to the RemoteDevice of each MediaServer seen; a removed device drops the
     * same key.
     */
    public Hashtable mediaServers;


    @Override
    public void onCreate() {
        super.onCreate();
        intentFilter = new IntentFilter();
        intentFilter.addCategory("com.belbefen.cast.category.ALLSCREEN");
        intentFilter.addCategory(REMOTE_PLAYBACK_CATEGORY);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A volume command republishes all routes; for example DEFAULT_DATA 7 gives
        // variable-volume renderers volume 7 of 10, and a missing extra gives 5. Commands arriving
        // before the provider exists are ignored.
        if (intent != null && TextUtils.equals(intent.getAction(), "ACTION_CHANGE_VOLUME") && routeProvider != null) { routeProvider.publishRoutes(intent.getIntExtra("DEFAULT_DATA", 5)); }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients binding with action "routes" get the LocalBinder for direct access to this
        // service; any other intent goes to the media router's own binding.
        if (TextUtils.equals("routes", intent.getAction())) { return binder; }
       return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
          stopScan();
    }


    /**
     * Unbinds only once the UPnP service has connected; upnpService is not cleared here because
     * Android does not call onServiceDisconnected for a deliberate unbind.
     */
    void stopScan() {
        if (upnpService != null) {
             getApplicationContext().unbindService(serviceConnection);
        }

        Logger.debug(TAG, "Stopping scan...");
    }

    @Override
        public MediaRouteProvider onCreateMediaRouteProvider(){
                    // Keeping the provider lets onStartCommand republish routes later.
                    routeProvider = new RouteProvider(this);
                    return routeProvider;
            }



    private class RouteProvider extends MediaRouteProvider{
    /**
     * Creates the maps, listener and service connection stored in the outer fields, so they exist
     * before any discovery request can bind the UPnP service.
     */
    public RouteProvider(Context context) {
        super(context);
        intentFilter = new IntentFilter();
        intentFilter.addCategory("com.belbefen.cast.category.ALLSCREEN");
        intentFilter.addCategory(REMOTE_PLAYBACK_CATEGORY);
        routeDevices = new ConcurrentHashMap();
        mediaServers = new Hashtable();
        registryListener = new RegistryListener();

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                upnpService = (AndroidUpnpService) binder;
                // The listener is added before the replay so devices registered from then on are
                // still reported; the loop feeds devices already in the registry through the same
                // added path, and search asks the network for more.
                upnpService.getRegistry().addListener(registryListener);
                RemoteDevice device;
                Iterator it = upnpService.getRegistry().getRemoteDevices().iterator();
                while (it.hasNext()) {
                    device = (RemoteDevice) it.next();
                    registryListener.remoteDeviceAdded(upnpService.getRegistry(), device);
                }
                upnpService.getControlPoint().search();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                upnpService.getRegistry().removeListener(registryListener);
                upnpService.get().shutdown();
                upnpService = null;
            }
        };
    }




    @Override
        @Nullable
        public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
        // Route ids are UDN strings as set in publishRoutes, so a match gives the stored
        // DeviceRoute; unknown ids fall back to the base provider.
        DeviceRoute deviceRoute = (DeviceRoute) routeDevices.get(routeId);
            return deviceRoute == null ? super.onCreateRouteController(routeId): deviceRoute.createRouteController();
    }

    @Override
    public void onDiscoveryRequestChanged(@Nullable MediaRouteDiscoveryRequest request) {
        // Passive scans and selectors without the ALLSCREEN category leave the UPnP service
        // untouched; once bound, a repeated active request only starts a new search.
        if (isAllScreenRequest(request)) {
            if (upnpService == null) {
                // BIND_AUTO_CREATE starts the UPnP service if it is not running.
                getApplicationContext().bindService(new Intent(getContext(), AndroidUpnpServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                upnpService.getControlPoint().search();
            }
        }
    }

    boolean isAllScreenRequest(MediaRouteDiscoveryRequest request) {
        return request != null && request.isActiveScan() && request.getSelector().hasControlCategory("com.belbefen.cast.category.ALLSCREEN");
    }


    class RegistryListener extends DefaultRegistryListener {


        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice remoteDevice) {
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice remoteDevice, Exception exception) {
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice remoteDevice) {

            // Standard MediaRenderer devices become routes directly.
            if (remoteDevice.getType().getNamespace().equals("schemas-upnp-org") && remoteDevice.getType().getType().equals("MediaRenderer")) {
                Logger.info(TAG, "remoteDeviceAdded1:" + remoteDevice.getIdentity().getUdn());
                checkRoute(remoteDevice);
            }

            if (remoteDevice.getType().getNamespace().equals("schemas-upnp-org") && remoteDevice.getType().getType().equals("MediaServer")) {
                Logger.info(TAG, "remoteDeviceAdded:" + remoteDevice.getIdentity().getUdn());
                // Observers of the content URI are notified so they can reread mediaServers.
                mediaServers.put(remoteDevice.getIdentity().getUdn().toString(), remoteDevice);
                getApplicationContext().getContentResolver().notifyChange(Uri.parse("content://com.belbefen.apps.chrome.providers.upnp"), null);
            }

            try {

                String manufacturer = remoteDevice.getDetails().getManufacturerDetails().getManufacturer();
                // An Amazon or Roku device that is also a MediaRenderer reaches checkRoute twice,
                // and the second DeviceRoute replaces the first under the same UDN key. Any
                // exception while reading the details is logged and only this check is skipped.
                if (!TextUtils.isEmpty(manufacturer) && (manufacturer.contains("Amazon") || manufacturer.contains("Roku"))) {
                    registry.getConfiguration().getDescriptorRetrievalHeaders(remoteDevice.getIdentity());
                    checkRoute(remoteDevice);
                }

            } catch (Exception e) {
                Logger.logException(e);
            }


        }


        /**
         * The DeviceRoute constructor registers itself in routeDevices and publishes, so the new
         * object needs no reference here.
         */
        void checkRoute(RemoteDevice remoteDevice) {
            Logger.debug(TAG, "Checking route " + remoteDevice.getDetails().getFriendlyName());
            new DeviceRoute(remoteDevice);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice remoteDevice) {
            new RemovedDevice(remoteDevice, remoteDevice.getDisplayString());
            // A device that left is no longer a route or a media server.
            mediaServers.remove(remoteDevice.getIdentity().getUdn().toString());
            // Republishes only when a route was actually removed, and then with the default volume
            // 5.
            if (routeDevices.remove(remoteDevice.getIdentity().getUdn().toString()) != null) {
                publishRoutes(5);
            }
        }
    }



    /**
     * Rebuilds the descriptor from every entry in routeDevices; the given volume applies only to
     * renderers with a settable volume, so any republish from a device change resets them to 5.
     */
    void publishRoutes(int volume) {
        MediaRouteProviderDescriptor.Builder descriptorBuilder = new MediaRouteProviderDescriptor.Builder();
        Iterator it = routeDevices.values().iterator();
        while (it.hasNext()) {
            // An exception while describing one route is logged and only that route is left out of
            // the descriptor.
            try {
                DeviceRoute deviceRoute = (DeviceRoute) it.next();
                RemoteDevice remoteDevice = deviceRoute.device;
                Bundle bundle = new Bundle();
                MediaRouteDescriptor.Builder routeBuilder = new MediaRouteDescriptor.Builder(remoteDevice.getIdentity().getUdn().toString(), remoteDevice.getDetails().getFriendlyName()).addControlFilter(intentFilter).setPlaybackStream(AudioManager.STREAM_MUSIC).setDescription(remoteDevice.getDisplayString()).setEnabled(true).setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE);
                // Amazon and Roku routes always show a fixed volume of 5 out of 10 and flag
                // subtitles as available in the extras.
                if (remoteDevice.getDetails().getManufacturerDetails().getManufacturer().contains("Amazon")) {
                    bundle.putBoolean("SUBTITLE_AVAILABLE", true);
                    routeBuilder.setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED).setVolumeMax(10).setVolume(5);
                    routeBuilder.setIconUri(Uri.parse("android.resource://com.belbefen.apps.chrome/2131230934")).setExtras(bundle);
                } else if (remoteDevice.getDetails().getManufacturerDetails().getManufacturer().contains("Roku")) {
                    bundle.putBoolean("SUBTITLE_AVAILABLE", true);
                    routeBuilder.setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED).setVolumeMax(10).setVolume(5);
                    routeBuilder.setIconUri(Uri.parse("android.resource://com.belbefen.apps.chrome/2131231121")).setExtras(bundle);
                } else {
                    bundle.putBoolean("SUBTITLE_AVAILABLE", false);
                    RemoteService remoteService = remoteDevice.findService(new UDAServiceType("RenderingControl"));
                    // The caller's volume is advertised only when the renderer has a
                    // RenderingControl service offering SetVolume; otherwise the volume is fixed,
                    // with no range.
                    if (!(remoteService == null || remoteService.getAction("SetVolume") == null)) {
                        // For example publishRoutes(7) gives such a renderer a variable volume of
                        // 7 with a maximum of 10.
                        routeBuilder.setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE).setVolumeMax(10).setVolume(volume);
                    } else {
                        routeBuilder.setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED);
                    }
                    routeBuilder.setIconUri(Uri.parse("android.resource://com.belbefen.apps.chrome/2131230928")).setExtras(bundle);
                }
                descriptorBuilder.addRoute(routeBuilder.build());
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        // publishRoutes is reached from registry callbacks and service commands, so the new
        // descriptor is posted to the provider's handler instead of being set on the calling
        // thread.
        getHandler().post(new Runnable() {
            public void run() {
                setDescriptor(descriptorBuilder.build());
            }
        });
    }

    /**
     * Pairs a discovered device with the DeviceInfo handed to the Amazon and Roku controllers; it
     * becomes visible as a route only once it has put itself into routeDevices.
     */
    private class DeviceRoute extends DeviceInfo {
        private RemoteDevice device;
        private final DeviceInfo info;

        /**
         * The empty check runs first so a null or blank manufacturer picks the default controller
         * before any contains call. Amazon and Roku controllers get the DeviceInfo with its
         * application URL, others get the raw device.
         */
        MediaRouteProvider.RouteController createRouteController() {
            if (TextUtils.isEmpty(device.getDetails().getManufacturerDetails().getManufacturer())) {
                 return new DefaultRouteController(getBaseContext(), this.device);
            } else if (device.getDetails().getManufacturerDetails().getManufacturer().contains("Amazon")) {
                 return new AllScreenRouteController(getBaseContext(), info);
            } else if (device.getDetails().getManufacturerDetails().getManufacturer().contains("Roku")) {
                 return new RokuRouteController(getBaseContext(), info);
            } else {
                 return new DefaultRouteController(getBaseContext(), device);
            }
        }



        /**
         * Copies the friendly name into the info's name fields and uses the UDN identifier string
         * as its id. Other manufacturers register and publish at once; Amazon and Roku devices
         * first need their application URL, so they are registered only after the description
         * fetch succeeds.
         */
        DeviceRoute(RemoteDevice remoteDevice) {
            device = remoteDevice;
            info = new DeviceInfo();
            info.setName(device.getDetails().getFriendlyName());
            info.setFriendlyName(device.getDetails().getFriendlyName());
            info.setId(device.getIdentity().getUdn().getIdentifierString());
            info.setDeviceName(device.getDetails().getFriendlyName());
            if (!device.getDetails().getManufacturerDetails().getManufacturer().contains("Amazon") && !device.getDetails().getManufacturerDetails().getManufacturer().contains("Roku")) {
                routeDevices.put(remoteDevice.getIdentity().getUdn().toString(), this);
                publishRoutes(5);
            } else {
                try {
                    // Fetch the device description to read its Application-URL header
                    StreamRequestMessage message = new StreamRequestMessage(UpnpRequest.Method.GET, this.device.getIdentity().getDescriptorURL());
                    // Uses upnpService, so this branch needs the UPnP service bound, as it is when
                    // onServiceConnected replays devices.
                    UpnpHeaders descriptorRetrievalHeaders = upnpService.get().getConfiguration().getDescriptorRetrievalHeaders(this.device.getIdentity());
                    if (descriptorRetrievalHeaders != null) {
                        message.getHeaders().putAll(descriptorRetrievalHeaders);
                    }
                    // The GET runs synchronously on the calling thread; a null response leaves the
                    // device unregistered without any log.
                    StreamResponseMessage response = upnpService.get().getRouter().send(message);
                    if (response != null) {
                        String applicationUrl = response.getHeaders().getFirstHeader("Application-url");
                        if (this.device.getDetails().getManufacturerDetails().getManufacturer().contains("Amazon")) {
                            if (TextUtils.isEmpty(applicationUrl)) {
                                info.setApplicationUrl("http://" + this.device.getIdentity().getDescriptorURL().getHost() + ":8008/apps/");
                            } else {
                                info.setApplicationUrl(applicationUrl);
                            }
                            info.setPort(8008);
                            routeDevices.put(remoteDevice.getIdentity().getUdn().toString(), this);
                            publishRoutes(5);
                        } else {
                            if (TextUtils.isEmpty(applicationUrl)) {
                                // Roku falls back to port 8060 with the /dial path on the
                                // descriptor's host, and no port is set on its info.
                                info.setApplicationUrl("http://" + this.device.getIdentity().getDescriptorURL().getHost() + ":8060/dial");
                            } else {
                                info.setApplicationUrl(applicationUrl);
                            }
                            routeDevices.put(remoteDevice.getIdentity().getUdn().toString(), this);
                            publishRoutes(5);
                        }
                    }
                } catch (Exception e) {
                    // A failed fetch is logged under the device's friendly name, and the device
                    // does not become a route.
                    Logger.log(this.device.getDetails().getFriendlyName());
                    Logger.logException(e);
                }
            }
        }
    }
    }

    /**
     * Handed out for the "routes" action so clients in the same process can reach this service and
     * its public fields.
     */
    public class LocalBinder extends Binder {
       public UpnpRouteProviderService getService() {
           return UpnpRouteProviderService.this;
       }
    }

}
