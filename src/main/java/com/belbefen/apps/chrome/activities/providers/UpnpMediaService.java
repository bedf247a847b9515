/*
 * Keeps a list of UPnP media servers found on the network and persists it. onStartCommand binds to
 * the Cling AndroidUpnpServiceImpl through serviceConnection when the intent has a non-empty
 * action, and onDestroy unbinds once upnpService has been set. UpnpDeviceListener, created in
 * onCreate, turns each added MediaServer that has a ContentDirectory service into a Bundle in
 * mediaItems, and removes matching bundles when the device leaves. After each change, the whole
 * list is serialized into the "upnp" shared preferences and observers of this service's URI are
 * notified.
 */
package com.belbefen.apps.chrome.activities.providers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.belbefen.apps.chrome.utils.MediaFileUtils;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

public class UpnpMediaService extends AllScreenMediaService {

    public AndroidUpnpService upnpService;
    public UpnpDeviceListener registryListener;
    /**
     * One Bundle per listed server, keyed by MediaMetadataCompat keys. The listener's add and
     * remove paths share it, and getMediaItems returns it as is.
     */
    public List<Bundle> mediaItems = new ArrayList<>();

    public UpnpMediaService() {
        super(Uri.parse("content://com.belbefen.apps.chrome.providers.upnp"));
    }

    /**
     * Built with this service so the connection's callbacks can reach it.
     */
    public ServiceConnection serviceConnection = new UpnpServiceConnection(this);

    @Override
    public void onCreate() {
        super.onCreate();
        // getRegistryListener returns null until onCreate has run.
        registryListener = new UpnpDeviceListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The unbind is gated on a upnpService having been stored, not on whether bindService was
        // called.
        if (serviceConnection != null && upnpService != null) {
            unbindService(serviceConnection);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            Intent upnpServiceIntent = new Intent(this, AndroidUpnpServiceImpl.class);
            bindService(upnpServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
        return Service.START_STICKY;
    }


    /**
     * Passes on only devices whose type is in the schemas-upnp-org namespace with type
     * MediaServer; all others are ignored on both add and remove.
     */
    public class UpnpDeviceListener extends DefaultRegistryListener {
        /**
         * Each added bundle gets this prefix with "0" appended as its media URI, ending in
         * "upnp/0".
         */
        public String mediaUriPrefix = "content://com.belbefen.apps.chrome.providers.upnp/";

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            if (device.getType().getNamespace().equals("schemas-upnp-org")) {
                if (device.getType().getType().equals("MediaServer")) {
                    addDeviceBundle(device);
                }
            }
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            if (device.getType().getNamespace().equals("schemas-upnp-org")) {
                if (device.getType().getType().equals("MediaServer")) {
                    removeDeviceBundle(device);
                }
            }
        }

        /**
         * The media ID is the ContentDirectory control URI resolved against the device, and
         * removeDeviceBundle matches on it. Adding the same device twice gives two bundles,
         * because no existing ID is checked.
         */
        public void addDeviceBundle(RemoteDevice device) {
            Bundle deviceData = new Bundle();
            // A device without a ContentDirectory service is not listed; one without icons has no
            // art.
            if (device.findService(new UDAServiceType("ContentDirectory")) == null) {
                return;
            }
            // Only the first icon is used, and normalizeURI resolves its path against the device.
            String iconPath = device.hasIcons() ? device.normalizeURI(device.getIcons()[0].getUri()).toString() : null;
            deviceData.putString(MediaMetadataCompat.METADATA_KEY_TITLE, device.getDetails().getFriendlyName());
            deviceData.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mediaUriPrefix + 0);
            deviceData.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, device.normalizeURI(device.findService(new UDAServiceType("ContentDirectory")).getControlURI()).toString());
            deviceData.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, iconPath);
            getMediaItems().add(deviceData);
            saveDevices();
        }

        /** Drops a device that left, saves the list and notifies watchers. */
        public void removeDeviceBundle(RemoteDevice device) {
            // A device is matched by the same normalized control URI that served as its media ID
            // when it was added. A device without ContentDirectory was never added, so it returns
            // before anything is saved.
            RemoteService contentDirectory = device.findService(new UDAServiceType("ContentDirectory"));
            if (contentDirectory == null) {
                return;
            }
            String id = device.normalizeURI(contentDirectory.getControlURI()).toString();
            // Iterating over a copy lets bundles be removed from mediaItems during the loop
            // without a ConcurrentModificationException. Every bundle with this ID is removed,
            // duplicates included.
            for (Bundle deviceData : new ArrayList<>(mediaItems)) {
                if (id.equals(deviceData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
                    mediaItems.remove(deviceData);
                }
            }
            // Saves and notifies even when no bundle matched.
            saveDevices();
        }

        private void saveDevices() {
            // The whole list is rewritten under DEFAULT_DATA each time, and apply() writes it to
            // disk asynchronously.
            getSharedPreferences("upnp", Context.MODE_PRIVATE).edit().putString("DEFAULT_DATA", MediaFileUtils.serializeBundles(getMediaItems()).toString()).apply();
            getContentResolver().notifyChange(getUri(), null);
        }
    }


    /**
     * Returns the live list, not a copy, so a caller's changes show up in what saveDevices writes
     * next.
     */
    public List getMediaItems() {
        return mediaItems;
    }

    public AndroidUpnpService getUpnpService() {
        return upnpService;
    }

    /**
     * Stores and returns the same instance, so a caller can assign and use it in one expression.
     */
    public AndroidUpnpService setUpnpService(AndroidUpnpService upnpService) {
        this.upnpService = upnpService;
        return upnpService;
    }

    public UpnpDeviceListener getRegistryListener() {
        return registryListener;
    }
}
