/*
 * Lets a media browser list UPnP media servers on the network and browse their ContentDirectory.
 * The registry listener adds and removes servers. `addDevice` records each one both as a bundle in
 * `mediaServers` and under its absolute control URL in `devicesByUri`, then notifies observers of
 * `contentUri`. A query with an empty path returns that list; if it is empty, it instead binds the
 * UPnP service or starts a new search and returns null, leaving results to arrive through later
 * change notifications. Any other path goes to `browseDirectory`, which sends one synchronous
 * Browse action for a single page and turns the DIDL result into folder and item bundles.
 */
package com.belbefen.apps.chrome.providers;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.belbefen.apps.chrome.activities.providers.UpnpServiceConnection;
import com.belbefen.apps.chrome.utils.Logger;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.control.IncomingActionResponseMessage;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.protocol.sync.SendingAction;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class UpnpMediaProvider extends AllScreenProvider {
	public String contentUri = "content://com.belbefen.apps.chrome.providers.upnp";
	public AndroidUpnpService upnpService;
	public ArrayList<Bundle> mediaServers = new ArrayList<>();
	/**
	 * Keyed by the control URL string, the same string that becomes path segment 0 of each server
	 * id.
	 */
	public Hashtable<String, RemoteDevice> devicesByUri = new Hashtable<>();
	public MediaServerListener registryListener = new MediaServerListener();
	public ServiceConnection serviceConnection = new UpnpServiceConnection(this);

	public class MediaServerListener extends DefaultRegistryListener {
		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
			// Only devices whose type matches the MediaServer namespace and name are added; the
			// type version is not checked.
			if(device.getType().getNamespace().equals("schemas-upnp-org") && device.getType().getType().equals("MediaServer")){
				addDevice(device);
			}
		}

		/** A server that goes away leaves the list. */
		@Override
		public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
			RemoteService cds = device.findService(new UDAServiceType("ContentDirectory"));
			// Normalized the same way as in addDevice so the key matches the one stored there.
			String serviceUri = cds == null ? null : device.normalizeURI(cds.getControlURI()).toString();
			if (serviceUri != null && devicesByUri.remove(serviceUri) != null) {
				String serverUri = Uri.parse(contentUri).buildUpon().appendPath(serviceUri).toString();
				// Iterates over a copy so removing from `mediaServers` does not disturb the loop.
				for (Bundle server : new ArrayList<>(mediaServers)) {
					if (serverUri.equals(server.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))) {
						mediaServers.remove(server);
					}
				}
				// Observers are notified only when a tracked server was actually removed.
				getContext().getContentResolver().notifyChange(Uri.parse(contentUri), null);
			}
		}
	}

	@Override
	public Bundle processBundle(Bundle media) {
		// Every bundle is marked with "SERACHABLE" set to false.
		media.putBoolean("SERACHABLE", false);

		return media;
	}

	@Override
	public List<Bundle> queryBundles(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		if(TextUtils.isEmpty(uri.getPath())){
			if(mediaServers.size() > 0){
				// Returns the live list itself, not a copy.
				return mediaServers;
			}else if(upnpService == null){
				// With no service yet, binding is started and null is returned; servers show up
				// later through addDevice's change notification.
				getContext().bindService(new Intent(getContext(), AndroidUpnpServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE);
			}else{
				upnpService.getControlPoint().search();
			}

			return null;
		}else {
			return browseDirectory(uri);
		}
	}

	private List<Bundle> browseDirectory(Uri directoryUri){
		String baseUri;
		String pageSize;
		String page;
		URL descriptorUrl;
		RemoteDevice mediaServer;
		RemoteService contentDirectory;
		ActionInvocation browse;

		// baseUri keeps the scheme and authority of the request URI, with both path and query removed.
		baseUri = directoryUri.toString().replace(directoryUri.getEncodedPath(), "");
		baseUri = baseUri.substring(0, baseUri.indexOf("?"));
		// Both page parameters must be present, since they are passed to Long.parseLong below.
		pageSize = directoryUri.getQueryParameter("android.media.browse.extra.PAGE_SIZE");
		page = directoryUri.getQueryParameter("android.media.browse.extra.PAGE");
		// Path segment 0 is the decoded control URL stored by addDevice.
		mediaServer = devicesByUri.get(directoryUri.getPathSegments().get(0));

		// An unknown server is logged and gives an empty list.
		if (mediaServer==null) {
			Logger.log(directoryUri.toString()); return new ArrayList<>();
		}

		contentDirectory = mediaServer.findService(new UDAServiceType("ContentDirectory"));
		descriptorUrl = null;

		try {
			// If normalizing throws, `descriptorUrl` stays null and is passed on as is.
			descriptorUrl = contentDirectory.getDevice().normalizeURI(contentDirectory.getControlURI());
		} catch (IllegalArgumentException e) {
			// the control URL stays null
		}

		browse = new ActionInvocation<>(contentDirectory.getAction("Browse"));

		// A path holding only the server segment browses the root object "0"; ".../<server>/64"
		// browses object "64".
		if (directoryUri.getLastPathSegment().equals(directoryUri.getPathSegments().get(0))) {
			browse.setInput("ObjectID", String.valueOf(0));
		}else{
			browse.setInput("ObjectID", directoryUri.getLastPathSegment());
		}

		browse.setInput("BrowseFlag", BrowseFlag.DIRECT_CHILDREN.toString());
		browse.setInput("Filter", "*");
		// The first index is page times page size, e.g. page 2 with size 20 starts at 40.
		browse.setInput("StartingIndex", new UnsignedIntegerFourBytes(Long.parseLong(page) * Long.parseLong(pageSize)));
		browse.setInput("RequestedCount", new UnsignedIntegerFourBytes(Long.parseLong(pageSize)));
		browse.setInput("SortCriteria", new SortCriterion(true, "dc:title").toString());

		final SendingAction sendingAction = upnpService.getControlPoint().getProtocolFactory().createSendingAction(browse, descriptorUrl);
		// Runs the action on the calling thread and blocks until the server answers or the send
		// fails.
		sendingAction.run();

		UpnpMessage message = sendingAction.getOutputMessage();
		IncomingActionResponseMessage response = (message == null) ? null : (IncomingActionResponseMessage) message;
		ArrayList<Bundle> medias = new ArrayList<>();
		
		// No response or a failed operation gives an empty list.
		if (response==null || response.getOperation().isFailed()) {
			return medias;
		}

		// The sending action filled the invocation's output arguments, which are read back here.
		BrowseResult result = new BrowseResult(
				browse.getOutput("Result").getValue().toString(),
				(UnsignedIntegerFourBytes) browse.getOutput("NumberReturned").getValue(),
				(UnsignedIntegerFourBytes) browse.getOutput("TotalMatches").getValue(),
				(UnsignedIntegerFourBytes) browse.getOutput("UpdateID").getValue()
		);

		try {
			// A page that returns zero entries gives an empty list without parsing.
			if (result.getCountLong() > 0) {
				DIDLParser parser;
				DIDLContent content;

				parser = new DIDLParser();

				content = parser.parse(result.getResult());

				for (Container container : content.getContainers()) {
					Bundle folder;
					String id;

					folder = new Bundle();
					// Folder ids are built as baseUri/serverKey/containerId, so browsing a folder
					// passes its container id as the last segment.
					id = Uri.parse(baseUri).buildUpon().appendPath(directoryUri.getPathSegments().get(0)).appendPath(container.getId()).toString();
					folder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, container.getTitle());
					folder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "folder");
					// Folders carry the provider's own contentUri as media URI, not a playable
					// address.
					folder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, contentUri);
					folder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id);

					medias.add(folder);
				}

				for (Item item : content.getItems()){
					Bundle media;
					String artUri;

					media = new Bundle();
					// Stays null when the item has no album-art property.
					artUri = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class)==null ? null : item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class).toString();

					try {
						// Throws when the item has no first resource, so such items are logged and
						// skipped.
						item.getFirstResource().getValue();

						media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getResources().get(0).getProtocolInfo().getContentFormatMimeType().toString());
						media.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, item.getFirstResource().getValue());
						media.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, artUri);
						media.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.getTitle());
						// A random UUID under the folder path makes each item id unique, but the
						// ids differ on every browse of the same folder.
						media.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(baseUri).buildUpon().appendPath(directoryUri.getPathSegments().get(0)).appendPath(directoryUri.getLastPathSegment()).appendPath(UUID.randomUUID().toString()).toString());
						media.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, parseDuration(item.getResources().get(0).getDuration()));

						medias.add(media);
					} catch (Exception e) {
						Logger.log(e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			// A DIDL parse failure is logged, and the bundles built before it are still returned.
			Logger.logException(e);
		}

		return medias;
	}

	/**
	 * Servers without a ContentDirectory service are ignored.
	 */
	public void addDevice(RemoteDevice mediaServer){
		Bundle server;
		RemoteService cds;
		
		server = new Bundle();
		cds = mediaServer.findService(new UDAServiceType("ContentDirectory"));

		if (cds == null) {
			return;
		}

		String albumArt;

		try {
			// No icons gives a null art URI, while an error reading the first icon gives an empty
			// string.
			albumArt = mediaServer.hasIcons() ? mediaServer.normalizeURI(mediaServer.getIcons()[0].getUri()).toString() : null;
		} catch (Exception e) {
			Logger.logException(e);
			albumArt = "";
		}

		String serviceUri;
		Uri serverUri;

		serviceUri = mediaServer.normalizeURI(cds.getControlURI()).toString();
		// The absolute control URL, which tells apart servers that share a control path, becomes a
		// single encoded path segment, which queryBundles later reads back as path segment 0.
		serverUri = Uri.parse(this.contentUri).buildUpon().appendPath(serviceUri).build();
		server.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, serverUri.toString());
		server.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mediaServer.getDetails().getFriendlyName());
		server.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, serverUri.toString());
		server.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, albumArt);
		// A server re-added with the same control URL replaces its table entry but adds another
		// bundle to the list.
		devicesByUri.put(serviceUri, mediaServer);
		mediaServers.add(server);

		getContext().getContentResolver().notifyChange(Uri.parse(this.contentUri), null);
	}

	/**
	 * Parsed as a UTC time of day, so the result is the duration in milliseconds, e.g.
	 * "00:03:25.000" gives 205000. Null or any other format, such as one without milliseconds,
	 * gives 0.
	 */
	private long parseDuration(String formattedTime){
		SimpleDateFormat sdf;
		Date date;
		
		sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
			date = sdf.parse(formattedTime);

			System.out.println("in milliseconds: " + date.getTime());

			return date.getTime();
		} catch (Exception ignored) {
			return 0L;
		}
	}
}
