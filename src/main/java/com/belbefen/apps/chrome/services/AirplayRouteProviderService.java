/*
 * Finds AirPlay receivers on the local network with JmDNS and publishes each one as a
 * remote-playback media route. An active discovery request carrying the ALLSCREEN category starts
 * startScan(). It acquires a Wi-Fi multicast lock on a background task, creates JmDNS and
 * registers the listener. Discovered services are resolved, stored in routes by their key, and
 * each resolution republishes the whole provider descriptor through the provider's handler. A
 * route controller is built from the stored event, and whether its text contains "All Screen"
 * picks the controller type. jmDns, multicastLock, discoveryListener and routes are service fields
 * shared by the provider, and cleanup() tears down JmDNS and the lock on its own background task.
 */
package com.belbefen.apps.chrome.services;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteProviderService;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import android.text.TextUtils;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.utils.Logger;
import com.belbefen.apps.chrome.utils.NetworkUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Hashtable;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class AirplayRouteProviderService extends MediaRouteProviderService {
    final String tag = "AirplayRouteProviderService";

    private static final String remotePlaybackCategory = "android.media.intent.category.REMOTE_PLAYBACK";
    private static final String airplayServiceType = "_airplay._tcp.local.";
    private static final MediaRouteSelector routeSelector = new MediaRouteSelector.Builder().addControlCategory(remotePlaybackCategory).build();
    /**
     * Created by the provider's constructor, registered in startScan() and removed in cleanup();
     * null before a provider exists or after cleanup.
     */
    private AirplayMediaRouteProvider.AirplayServiceListener discoveryListener;
    private JmDNS jmDns;
    private IntentFilter discoveryFilter;
    private WifiManager.MulticastLock multicastLock;
    /**
     * Holds the single scan task; startScan() replaces it only when it has finished without
     * leaving a JmDNS instance.
     */
    private AsyncTask<Void, Void, Void> scanTask;
    private Hashtable routes;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both categories become the control filter of every published AirPlay route, so a client
        // selecting on either category matches these routes.
        discoveryFilter = new IntentFilter ();
        discoveryFilter.addCategory("com.belbefen.cast.category.ALLSCREEN");
        discoveryFilter.addCategory(remotePlaybackCategory);
    }

    @Override
    public void onDestroy() {
        // Teardown is handed to cleanup(), which returns before the background work has run.
        cleanup();
    }

    @Override
    public MediaRouteProvider onCreateMediaRouteProvider() {
        return new AirplayMediaRouteProvider (this);
    }

    public void cleanup() {
        // The teardown runs on a background task, so the log line after execute() is written
        // before JmDNS is closed or the lock released.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The multicast lock is released whether or not JmDNS.create succeeded.
                if (jmDns != null) {

                    // The listener is detached before the instance is closed so no further add,
                    // resolve or remove callbacks reach the routes table.
                    if (discoveryListener != null) {
                        jmDns.removeServiceListener(airplayServiceType, discoveryListener);
                        discoveryListener = null;
                    }
                    jmDns.unregisterAllServices();
                    try {
                        jmDns.close();
                    } catch (IOException e) {
                        Logger.logException(e);
                    }
                    // Clearing jmDns lets a later startScan() see a finished task with no JmDNS
                    // and start a fresh scan.
                    jmDns = null;
                }
                if (multicastLock != null) {
                    Logger.debug(tag, "Releasing Mutlicast Lock...");
                    multicastLock.release();
                    multicastLock = null;
                }
                return null;
            }
        }.execute();

        Logger.log("cleanup", "AirplayRouteProviderService onDestroy");
    }


    public class AirplayMediaRouteProvider extends MediaRouteProvider {

        /**
         * Creates a media route provider.
         *
         * @param context The context of the application
         */
        private AirplayMediaRouteProvider(Context context) {
            super(context);

            // Keyed by the service's id string from info.getInfo().getKey(). Each value is the last
            // ServiceEvent resolved for that id.
            routes = new Hashtable();
            // Building the listener here means it exists before any discovery request can reach
            // startScan().
            discoveryListener = new AirplayServiceListener();
        }

        @Override
        @Nullable
        public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
            // Events are stored under info.getInfo().getKey(), the same string used as the
            // published route id, so the id handed in here finds its event; unknown ids go to the
            // base implementation.
            ServiceEvent event = (ServiceEvent) routes.get(routeId);
            if (event == null) {
                return super.onCreateRouteController(routeId);
            }
            AirplayRouteInfo routeInfo = createRouteInfo(event);

            // Uses the same "All Screen" test on the TXT text as buildRouteDescriptor(), so a
            // route shown with the All Screen icon also gets the All Screen controller.
            if (!TextUtils.isEmpty(routeInfo.getDetails()) && routeInfo.getDetails().contains("All Screen")) {

                return new AllScreenRouteController (getContext(), routeInfo);
            } else {
                return new AirplayRouteController(getContext(), event, routeInfo);
            }

        }

        @Override
        public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
            // Only starts scanning; a passive, null or non-ALLSCREEN request leaves any running
            // scan and JmDNS untouched.
            if (wantsAllScreen(request)) {
                startScan();
            }
        }

        boolean wantsAllScreen(MediaRouteDiscoveryRequest request) {
            // For example, an active scan whose selector holds only REMOTE_PLAYBACK returns false,
            // as does any passive request.
            return request != null && request.isActiveScan() && request.getSelector().hasControlCategory("com.belbefen.cast.category.ALLSCREEN");
        }

        /**
         * At most one scan task exists. A running or pending task makes repeat calls no-ops, as
         * does a finished one whose JmDNS still listens; a finished one that made none is
         * discarded and a fresh scan started.
         */
        private void startScan() {
            if (scanTask == null) {
                scanTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        String myIpString = null;

                        try {
                            WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            // Each scan creates a new lock object and stores it in the shared
                            // field that cleanup() releases.
                            multicastLock = wifiMgr.createMulticastLock(this.getClass().getName());
                            multicastLock.setReferenceCounted(true);
                            // The lock is held while JmDNS runs because Wi-Fi drops incoming
                            // multicast packets, which mDNS relies on, unless an app holds a
                            // multicast lock.
                            multicastLock.acquire();

                            // The device's IP string serves both as the address JmDNS binds to and
                            // as the JmDNS instance name.
                            myIpString = NetworkUtils.getIpAddress(getContext());
                            InetAddress address = InetAddress.getByName(myIpString);
                            jmDns = JmDNS.create(address, myIpString);
                            jmDns.addServiceListener(airplayServiceType, discoveryListener);
                            Logger.debug(tag, "create");
                        } catch (Exception e) {
                            if (!TextUtils.isEmpty(myIpString)) {
                                Logger.logMessage(myIpString);
                            }

                            Logger.logException(e);
                        }

                        return null;
                    }
                };

                scanTask.execute();
                Logger.debug(tag, "Scanning...");
            } else {
                if (scanTask.getStatus() == AsyncTask.Status.FINISHED && jmDns == null) {
                    scanTask.cancel(true);
                    scanTask = null;
                    startScan();
                }
            }
        }

        private AirplayRouteInfo createRouteInfo(ServiceEvent info) {
            Logger.debug(tag, "Checking route " + info.getName());

            AirplayRouteInfo routeInfo = new AirplayRouteInfo();
            routeInfo.setName(info.getInfo().getName());
            routeInfo.setDetails(info.getInfo().getNiceTextString());
            // The key becomes the route id, matching the key the event is stored under in routes.
            routeInfo.setId(info.getInfo().getKey());
            routeInfo.setDescription(info.getInfo().getQualifiedName());

            if (info.getInfo().getInetAddresses().length > 0) {
                routeInfo.setUrl("http://" + info.getInfo().getInetAddresses()[0].getHostAddress() + ":" +
                        info.getInfo().getPort());
            }

            Logger.logMessage(info.getName());
            return routeInfo;
        }

        void publishDescriptor() {
            // A fresh builder is filled from every entry in routes, so each publish replaces the
            // whole descriptor rather than adding to it.
            final MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();
            for (ServiceEvent route : (Collection<ServiceEvent>) routes.values()) {
                builder.addRoute(buildRouteDescriptor(route).build());
            }
            // The descriptor is built on the caller's thread, which may be a JmDNS callback
            // thread, and is set on the provider's handler thread.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    setDescriptor(builder.build());
                }
            });
        }


        void appendRoute(final MediaRouteDescriptor.Builder routeBuilder) {
            // Does nothing until a descriptor has been published; otherwise it copies the current
            // descriptor and adds one route.
            if (getDescriptor() == null) return;
            final MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder(getDescriptor());
            builder.addRoute(routeBuilder.build());
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    setDescriptor(builder.build());
                }
            });
        }

        MediaRouteDescriptor.Builder buildRouteDescriptor(ServiceEvent info) {
            Bundle subTitle = new Bundle ();

            // The route id is the service key, so it lines up with routes and
            // onCreateRouteController(); volume is fixed, so clients get no volume control.
            MediaRouteDescriptor.Builder builder = new MediaRouteDescriptor.Builder(info.getInfo().getKey(), info.getInfo().getName())
                    .addControlFilter(discoveryFilter)
                    .setPlaybackStream(AudioManager.STREAM_MUSIC)
                    .setDescription(info.getInfo().getQualifiedName())
                    .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED)
                    .setEnabled(true)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE);

            // Receivers whose TXT text contains "All Screen" get SUBTITLE_AVAILABLE=true and the
            // airsharing icon; all others get false and the AirPlay icon.
            if (!TextUtils.isEmpty(info.getInfo().getNiceTextString()) && info.getInfo().getNiceTextString().contains("All Screen")) {
                subTitle.putBoolean("SUBTITLE_AVAILABLE", true);
                builder.setIconUri(Uri.parse("android.resource://com.belbefen.apps.chrome/" + R.drawable.airsharing3)).setExtras(subTitle);
            } else {
                subTitle.putBoolean("SUBTITLE_AVAILABLE", false);
                builder.setIconUri(Uri.parse("android.resource://com.belbefen.apps.chrome/" + R.drawable.airplaylogotuch)).setExtras(subTitle);
            }

            return builder;
        }

        class AirplayServiceListener implements ServiceListener {
            @Override
            public void serviceAdded(ServiceEvent event) {
                Logger.debug(tag, "Discovered...");
                // Discovery alone gives no host or port. This asks JmDNS to resolve the service,
                // and the result arrives in serviceResolved().
                jmDns.requestServiceInfo(event.getType(), event.getName());
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                // Only drops the stored event; no descriptor is published here, so the route stays
                // listed until the next resolution republishes.
                if (routes.containsKey(event.getInfo().getKey())) {
                    routes.remove(event.getInfo().getKey());
                }
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                // put() replaces any earlier event with the same key, so a re-resolved receiver
                // updates its entry instead of adding a duplicate.
                routes.put(event.getInfo().getKey(), event);
                publishDescriptor();
            }
        }

    }
}
