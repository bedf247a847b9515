/*
 * Exposes DLNA media servers on the local network as content-provider rows, each row a Bundle
 * keyed by MediaMetadataCompat constants. A query on the bare base URI returns the device rows
 * that DeviceListener has gathered, and starts SSDP discovery through Connect SDK while there are
 * none. Each added or removed device updates devices and mediaItems and notifies observers of the
 * base URI. A query whose first path segment is a device's control URL sends a UPnP Browse or
 * Search request to that device. The SOAP reply and the DIDL-Lite inside it are parsed with the
 * XPath expressions compiled in the constructor: containers become folder rows and items become
 * playable rows.
 */
package com.belbefen.apps.chrome.providers;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.DLNAMediaService;
import com.connectsdk.service.command.ServiceCommandError;
import com.belbefen.apps.chrome.utils.Logger;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;

public class DlnaMediaProvider extends AllScreenProvider {
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the DLNA service control URL; the first path segment of a browse URI is looked up
     * here.
     */
    public Hashtable<String, ConnectableDevice> devices = new Hashtable<>();
    /**
     * One row per discovered device, in discovery order, returned as it stands for the root query.
     */
    public ArrayList<Bundle> mediaItems = new ArrayList<>();
    /**
     * Device rows append their control URL to this root, and change notifications are sent to it.
     */
    public String baseUri = "content://com.belbefen.apps.chrome.providers.dlna";
    public DeviceListener listener = new DeviceListener();
    /**
     * Expressions beginning with "/" run against a whole document; the relative ones run against a
     * single container or item node. local-name() matches elements whatever their namespace
     * prefix.
     */
    public XPathExpression containerExpr;
    public XPathExpression itemExpr;
    public XPathExpression resExpr;
    public XPathExpression titleExpr;
    public XPathExpression seriesTitleExpr;
    public XPathExpression browseResultExpr;
    public XPathExpression albumArtExpr;

    public DocumentBuilder documentBuilder;

    /**
     * If any step fails, the exception is only printed and the parser and expressions after it
     * stay null.
     */
    public DlnaMediaProvider() {
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Turns off resolution of external entities where the parser supports it; a parser
                // without these features keeps its defaults and construction continues.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // parser does not support these features
            }
            documentBuilder = factory.newDocumentBuilder();
            // ---- DIDL-Lite schema ----
            containerExpr = xpath.compile("/*[local-name()='DIDL-Lite']/*[local-name()='container']");
            itemExpr = xpath.compile("/*[local-name()='DIDL-Lite']/*[local-name()='item']");
            titleExpr = xpath.compile("*[local-name()='title']");
            resExpr = xpath.compile("*[local-name()='res']");
            seriesTitleExpr = xpath.compile("*[local-name()='seriesTitle']");
            browseResultExpr = xpath.compile("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='BrowseResponse']/Result");
            albumArtExpr = xpath.compile("*[local-name()='albumArtURI']");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the trimmed text begins with "&lt;", the escaped form of "<"; strings shorter than
     * four characters are rejected before trimming.
     */
    private boolean isEscapedXml(String content) {
        if (content == null || content.length() < 4)
            return false;
        return content.trim().substring(0, 4).equals("&lt;");
    }


    @Override
    public Bundle processBundle(Bundle params) {
        // Sets the SERACHABLE flag to false on the incoming bundle and returns that same bundle.
        params.putBoolean("SERACHABLE", false);
        return params;
    }

    @Override
    public List<Bundle> queryBundles(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // While no device has been found, every root query runs the discovery setup again and
        // returns null; rows arrive later through the notifyChange calls in DeviceListener.
        if (TextUtils.isEmpty(uri.getPath())) {
            if (mediaItems.size() > 0) {
                return mediaItems;
            } else {
                DiscoveryManager.init(getContext().getApplicationContext());
                DiscoveryManager.getInstance().registerDeviceService(DLNAMediaService.class, SSDPDiscoveryProvider.class);
                // PairingLevel OFF lets devices be reported without a pairing step.
                DiscoveryManager.getInstance().setPairingLevel(DiscoveryManager.PairingLevel.OFF);
                DiscoveryManager.getInstance().addListener(listener);
                DiscoveryManager.getInstance().start();

                handler.postDelayed(() -> {


                }, 15000);

            }
        } else {
            return browseDevice(uri, selection, selectionArgs);
        }
        return null;
    }

    private List<Bundle> browseDevice(Uri uri, String selection, String[] selectionArgs) {

        String baseUri = uri.toString().replace(uri.getEncodedPath(), "");
        baseUri = baseUri.substring(0, baseUri.indexOf("?"));

        // Both values are parsed as longs below; page 2 with size 30 gives StartingIndex 60 and
        // RequestedCount 30.
        String pageSize = uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE_SIZE);
        String page = uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE);
        ArrayList<Bundle> items = new ArrayList<>();
        // appendPath encoded the whole control URL as one segment, so getPathSegments decodes it
        // back to the key stored in devices.
        ConnectableDevice device = devices.get(uri.getPathSegments().get(0));
        if (device == null) {
            Logger.log(uri.toString());
            return items;
        }

        DLNAMediaService dlnaMediaService = (DLNAMediaService) device.getServiceByName("DLNAMediaService");
        Map<String, String> params = new LinkedHashMap<>();
        String result = "";
        // Only the presence of a first selection argument matters: it switches to a Search with
        // fixed criteria for album containers; otherwise the direct children are browsed.
        if (selectionArgs != null && selectionArgs[0] != null) {
            // When the last segment equals the first, the URI names only the device, so root
            // object id 0 is used.
            if (uri.getLastPathSegment().equals(uri.getPathSegments().get(0))) {
                params.put("ContainerID", String.valueOf(0));
            } else {
                params.put("ContainerID", uri.getLastPathSegment());
            }
            params.put("SearchCriteria", "(upnp:class derivedfrom \"object.container.album\")");
            params.put("Filter", "*");
            params.put("StartingIndex", String.valueOf(Long.parseLong(page) * (Long.parseLong(pageSize))));
            params.put("RequestedCount", String.valueOf((Long.parseLong(pageSize))));
            // The char and the string concatenate to "+dc:title", which sorts ascending by title.
            params.put("SortCriteria", '+' + "dc:title");
            result = dlnaMediaService.browse("Search", params);
        } else {
            if (uri.getLastPathSegment().equals(uri.getPathSegments().get(0))) {
                params.put("ObjectID", String.valueOf(0));
            } else {
                params.put("ObjectID", uri.getLastPathSegment());
            }
            params.put("BrowseFlag", "BrowseDirectChildren");
            params.put("Filter", "*");
            params.put("StartingIndex", String.valueOf(Long.parseLong(page) * (Long.parseLong(pageSize))));
            params.put("RequestedCount", String.valueOf((Long.parseLong(pageSize))));
            params.put("SortCriteria", '+' + "dc:title");
            result = dlnaMediaService.browse("Browse", params);
        }


        // NumberReturned gates parsing; an empty or missing value, as a failed browse gives, counts
        // as none.
        String returned = getXmlText(result, "NumberReturned");
        int total = TextUtils.isEmpty(returned) ? 0 : Integer.parseInt(returned);
        if (total > 0) {
            try {

                // Two parses are needed: the first reads the SOAP envelope, and the Result
                // element's text, unescaped by the XPath string value, is parsed again as the
                // DIDL-Lite document.
                Document document = documentBuilder.parse(new InputSource(new StringReader(result)));

                document = documentBuilder.parse(new InputSource(new StringReader(browseResultExpr.evaluate(document))));

                NodeList containerNodes = (NodeList) containerExpr.evaluate(document, XPathConstants.NODESET);
                NodeList itemNodes = (NodeList) itemExpr.evaluate(document, XPathConstants.NODESET);

                for (int i = 0; i < containerNodes.getLength(); i++) {
                    Node nodeItem = containerNodes.item(i);
                    Bundle bundle = new Bundle();
                    // The folder id is base URI, device and container id, so browsing it later
                    // sends that container id as ObjectID.
                    Uri mediaId = android.net.Uri.parse(baseUri).buildUpon().appendPath(uri.getPathSegments().get(0)).appendPath(nodeItem.getAttributes().getNamedItem("id").getNodeValue()).build();

                    bundle.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, titleExpr.evaluate(nodeItem));
                    bundle.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "folder");
                    bundle.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, seriesTitleExpr.evaluate(nodeItem));
                    bundle.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, this.baseUri);
                    bundle.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId.toString());

                    items.add(bundle);
                }

                for (int k = 0; k < itemNodes.getLength(); k++) {
                    try {
                        Node nodeItem = itemNodes.item(k);

                        // Resources are tried in this order: video, then image, then audio. An
                        // item with none of them is skipped, and a text resource, if present, is
                        // stored as lyrics under the compilation key.
                        Node resNode = findResource(nodeItem, "video/");
                        if (resNode == null) {
                            resNode = findResource(nodeItem, "image/");
                        }
                        if (resNode == null) {
                            resNode = findResource(nodeItem, "audio/");
                        }
                        if (resNode != null) {
                            String lyrics = null;
                            Node lyricsNode = findResource(nodeItem, "text/");
                            if (lyricsNode != null) {
                                lyrics = lyricsNode.getTextContent();
                            }

                            Bundle bundle = new Bundle();
                            // Uses the third colon-separated field of protocolInfo, so
                            // "http-get:*:video/mp4:*" gives "video/mp4".
                            bundle.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, resNode.getAttributes().getNamedItem("protocolInfo").getNodeValue().split("\\:")[2]);
                            bundle.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, resNode.getTextContent());
                            bundle.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, albumArtExpr.evaluate(nodeItem));
                            bundle.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, titleExpr.evaluate(nodeItem));
                            bundle.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, seriesTitleExpr.evaluate(nodeItem));
                            // The item id is the current browse URI plus a random UUID, so it
                            // changes on every query and the server's own item id is not kept.
                            bundle.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, android.net.Uri.parse(baseUri).buildUpon().appendPath(uri.getPathSegments().get(0)).appendPath(uri.getLastPathSegment()).appendPath(UUID.randomUUID().toString()).build().toString());
                            bundle.putString(MediaMetadataCompat.METADATA_KEY_COMPILATION, lyrics);
                            if (resNode.getAttributes().getNamedItem("duration") != null) {
                                bundle.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, parseDuration(resNode.getAttributes().getNamedItem("duration").getNodeValue()));
                            }
                            items.add(bundle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Returns the first res child whose protocolInfo's third colon field starts with the given
     * prefix, or null if none matches.
     */
    private Node findResource(Node nodeItem, String mimetype) throws XPathExpressionException {
        Node resultNode = null;
        NodeList resNodes = (NodeList) resExpr.evaluate(nodeItem, XPathConstants.NODESET);
        for (int j = 0; j < resNodes.getLength(); j++) {
            String info = resNodes.item(j).getAttributes().getNamedItem("protocolInfo").getNodeValue();

            if (!TextUtils.isEmpty(info)) {
                String[] splitString = info.split("\\:");
                if (splitString.length >= 3) {
                    if (splitString[2].startsWith(mimetype)) {
                        resultNode = resNodes.item(j);
                        break;
                    }
                }
            }
        }
        return resultNode;
    }

    /**
     * Unescapes the text first if it is escaped XML, then returns the first text event after a
     * start tag named key. Returns "" when nothing matches or parsing fails.
     */
    private String getXmlText(String xml, String key) {
        String result = "";
        boolean isValueFlag = false;
        if (isEscapedXml(xml)) {
            xml = Html.fromHtml(xml).toString();
        }
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new StringReader(xml));
            int eventType = xmlPullParser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (key.equals(xmlPullParser.getName())) {
                            isValueFlag = true;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (isValueFlag) {
                            result = xmlPullParser.getText();
                            return result;
                        }
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads durations such as "0:03:25.500" as milliseconds (205500); the UTC zone keeps the epoch
     * offset at zero. Text without the millisecond part, or that fails to parse, gives 0.
     */
    private long parseDuration(String string) {

        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        long duration = 0;
        Date time;
        try {
            time = format.parse(string);
            duration = time.getTime();
        } catch (Exception e) {
        }

        return duration;
    }

    /**
     * Keeps devices, mediaItems and observers of the base URI in step with discovery events.
     */
    public class DeviceListener implements DiscoveryManagerListener {
        @Override
        public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
            addDevice(device);
        }

        /**
         * Skips devices that lack a DLNAMediaService with a control URL. A row is added once per
         * control URL; an update replaces the stored device but leaves the existing row unchanged.
         * Every accepted call notifies the base URI.
         */
        private void addDevice(ConnectableDevice device) {
            DLNAMediaService dlnaService = (DLNAMediaService) device.getServiceByName("DLNAMediaService");
            if (dlnaService == null || dlnaService.getControlUrl() == null) {
                return;
            }
            Bundle bundle = new Bundle();

            Uri browseUri = Uri.parse(baseUri).buildUpon().appendPath(dlnaService.getControlUrl()).build();
            bundle.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, browseUri.toString());
            bundle.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, device.getIpAddress());
            bundle.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, device.getFriendlyName());
            bundle.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, browseUri.toString());
            bundle.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, dlnaService.getIconUrl());
            if (!devices.containsKey(dlnaService.getControlUrl())) {
                mediaItems.add(bundle);
            }
            devices.put(
                    dlnaService.getControlUrl(),
                    device);
            getContext().getContentResolver().notifyChange(Uri.parse(baseUri), null);
    }

        @Override
        public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            addDevice(device);
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            Log.e("server", "0");
            // A device that goes away leaves the list, and its folders are no longer browsed.
            for (String controlUrl : new ArrayList<>(devices.keySet())) {
                if (devices.get(controlUrl) == device) {
                    devices.remove(controlUrl);
                    String browseUri = Uri.parse(baseUri).buildUpon().appendPath(controlUrl).build().toString();
                    for (Bundle bundle : new ArrayList<>(mediaItems)) {
                        if (browseUri.equals(bundle.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
                            mediaItems.remove(bundle);
                        }
                    }
                    getContext().getContentResolver().notifyChange(Uri.parse(baseUri), null);
                }
            }
        }

        /**
         * Failures are not handled; root queries keep returning null until a device appears.
         */
        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
        }
    }
}
