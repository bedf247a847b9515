package com.connectsdk.discovery.provider;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.provider.ssdp.Icon;
import com.connectsdk.discovery.provider.ssdp.Service;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Small replacement for the Connect SDK (not served): finds devices with SSDP. It sends an
 * M-SEARCH for each filter's search target over UDP multicast (239.255.255.250:1900) on every
 * interface that is up, loopback included, again every few seconds, and listens to the answers
 * and to the devices' NOTIFY announcements. For each new device it reads the description XML at
 * its LOCATION over HTTP. A device is lost when it says byebye or its max-age runs out.
 */
public class SSDPDiscoveryProvider {
    /** Told, on discovery threads, of services found and lost. */
    public interface Listener {
        void onServiceAdded(ServiceDescription description);

        void onServiceRemoved(ServiceDescription description);

        void onDiscoveryFailed(ServiceCommandError error);
    }

    private static final String ADDRESS = "239.255.255.250";
    private static final int PORT = 1900;
    private static final long SEARCH_INTERVAL = 10;

    private final List<DiscoveryFilter> filters = new CopyOnWriteArrayList<>();
    /** Services by "uuid|service id": those read, when each expires, those being read. */
    private final Map<String, ServiceDescription> found = new ConcurrentHashMap<>();
    private final Map<String, Long> expiry = new ConcurrentHashMap<>();
    private final Set<String> reading = ConcurrentHashMap.newKeySet();
    private Listener listener;
    private InetAddress group;
    private MulticastSocket notifySocket;
    private MulticastSocket searchSocket;
    private ScheduledExecutorService executor;

    /**
     * This stub holds one listener, and each call replaces the one before. The Connect SDK's
     * providers keep a list of listeners through addListener.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void addDeviceFilter(DiscoveryFilter filter) {
        for (DiscoveryFilter known : filters) {
            if (known.getServiceId().equals(filter.getServiceId())) {
                return;
            }
        }
        filters.add(filter);
    }

    /** Opens the sockets and searches, or searches again when already running. */
    public synchronized void start() {
        if (executor != null) {
            executor.execute(this::search);
            return;
        }
        try {
            group = InetAddress.getByName(ADDRESS);
            notifySocket = new MulticastSocket(PORT);
            for (NetworkInterface iface : interfaces()) {
                try {
                    notifySocket.joinGroup(new InetSocketAddress(group, PORT), iface);
                } catch (IOException e) {
                    // this interface takes no multicast
                }
            }
            searchSocket = new MulticastSocket();
            searchSocket.setTimeToLive(4);
        } catch (IOException e) {
            if (notifySocket != null) {
                notifySocket.close();
            }
            listener.onDiscoveryFailed(new ServiceCommandError(0, e.getMessage(), null));
            return;
        }
        executor = Executors.newScheduledThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "SSDPDiscoveryProvider");
            thread.setDaemon(true);
            return thread;
        });
        executor.execute(() -> receive(notifySocket));
        executor.execute(() -> receive(searchSocket));
        executor.scheduleWithFixedDelay(this::search, 0, SEARCH_INTERVAL, TimeUnit.SECONDS);
    }

    private static List<NetworkInterface> interfaces() {
        List<NetworkInterface> result = new ArrayList<>();
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (iface.isUp() && (iface.isLoopback() || iface.supportsMulticast())) {
                    for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            result.add(iface);
                            break;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // no interfaces to list
        }
        return result;
    }

    private synchronized void search() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : expiry.entrySet()) {
            if (entry.getValue() < now) {
                lose(entry.getKey());
            }
        }
        for (DiscoveryFilter filter : filters) {
            byte[] message = ("M-SEARCH * HTTP/1.1\r\nHOST: " + ADDRESS + ":" + PORT + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: "
                    + filter.getServiceFilter() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            for (NetworkInterface iface : interfaces()) {
                try {
                    searchSocket.setNetworkInterface(iface);
                    searchSocket.send(new DatagramPacket(message, message.length, group, PORT));
                } catch (IOException e) {
                    // this interface sends no multicast
                }
            }
        }
    }

    private void receive(DatagramSocket socket) {
        byte[] buffer = new byte[8192];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            handle(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        }
    }

    /** Reads a search answer or a NOTIFY; other messages (searches by others) are ignored. */
    private void handle(String message) {
        String[] lines = message.split("\r?\n");
        boolean notify = lines[0].startsWith("NOTIFY");
        if (!notify && !lines[0].matches("HTTP/1\\.\\d 200.*")) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toUpperCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        String target = headers.get(notify ? "NT" : "ST");
        String usn = headers.get("USN");
        String location = headers.get("LOCATION");
        if (target == null || usn == null) {
            return;
        }
        String uuid = usn.split("::")[0].replaceFirst("^uuid:", "");
        for (DiscoveryFilter filter : filters) {
            if (!target.equals(filter.getServiceFilter())) {
                continue;
            }
            String key = uuid + "|" + filter.getServiceId();
            if ("ssdp:byebye".equals(headers.get("NTS"))) {
                lose(key);
            } else if (location != null) {
                expiry.put(key, System.currentTimeMillis() + maxAge(headers.get("CACHE-CONTROL")) * 1000L);
                if (!found.containsKey(key) && reading.add(key)) {
                    executor.execute(() -> {
                        try {
                            read(key, uuid, filter, location);
                        } finally {
                            reading.remove(key);
                        }
                    });
                }
            }
        }
    }

    private static long maxAge(String cacheControl) {
        if (cacheControl != null) {
            for (String part : cacheControl.split(",")) {
                String[] pair = part.trim().split("=");
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("max-age")) {
                    try {
                        return Long.parseLong(pair[1].trim());
                    } catch (NumberFormatException e) {
                        break;
                    }
                }
            }
        }
        return 1800;
    }

    private void lose(String key) {
        expiry.remove(key);
        ServiceDescription description = found.remove(key);
        if (description != null) {
            listener.onServiceRemoved(description);
        }
    }

    /** Reads the device description at location; a failure is tried again at the next answer. */
    private void read(String key, String uuid, DiscoveryFilter filter, String location) {
        try {
            URI uri = URI.create(location);
            HttpConnection connection = HttpConnection.newInstance(uri);
            connection.execute();
            if (connection.getResponseCode() != 200) {
                return;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // parser does not support these features
            }
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(connection.getResponseString())));
            Element root = document.getDocumentElement();
            String base = text(root, "URLBase");
            if (base.isEmpty()) {
                base = uri.getScheme() + "://" + uri.getRawAuthority();
            }

            ServiceDescription description = new ServiceDescription(filter.getServiceId(), uuid, uri.getHost());
            description.setPort(uri.getPort() < 0 ? 80 : uri.getPort());
            description.setFriendlyName(text(root, "friendlyName"));
            List<Service> services = new ArrayList<>();
            NodeList nodes = root.getElementsByTagName("service");
            for (int i = 0; i < nodes.getLength(); i++) {
                Service service = new Service();
                service.baseURL = base;
                service.serviceType = text((Element) nodes.item(i), "serviceType");
                service.controlURL = text((Element) nodes.item(i), "controlURL");
                services.add(service);
            }
            description.setServiceList(services);
            List<Icon> icons = new ArrayList<>();
            nodes = root.getElementsByTagName("icon");
            for (int i = 0; i < nodes.getLength(); i++) {
                Icon icon = new Icon();
                icon.url = text((Element) nodes.item(i), "url");
                icons.add(icon);
            }
            description.setIconList(icons);

            // A byebye that came while reading drops the device.
            if (expiry.containsKey(key)) {
                found.put(key, description);
                listener.onServiceAdded(description);
            }
        } catch (Exception e) {
            // unreachable or unreadable description
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }
}
