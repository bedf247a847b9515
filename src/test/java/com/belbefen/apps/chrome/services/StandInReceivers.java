package com.belbefen.apps.chrome.services;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in receivers on this machine for the route tests (no TV can be had here). Each records
 * what it was told in the same words: "play LINK", "subtitle LINK", "pause", "resume",
 * "seek MS", "stop", "volume N".
 */
public class StandInReceivers {
    /** This run's mark on each stand-in's name: another run's stand-ins on the same network are not taken for these. */
    public static final String RUN = " " + UUID.randomUUID().toString().substring(0, 8);

    /** A started jUPnP stack on loopback only: a device found on two addresses is dropped and found again as it moves. */
    public static UpnpService loopback() {
        // The property is set only while startup builds the network layer, then cleared so that it
        // does not apply to stacks started later.
        System.setProperty("org.jupnp.network.useAddresses", "127.0.0.1");
        UpnpService upnp = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        upnp.startup();
        System.clearProperty("org.jupnp.network.useAddresses");
        return upnp;
    }

    /** Hosts a UPnP device with jUPnP, found by discovery like one on the network. */
    public static UpnpService host(String name, String manufacturer, DeviceType type, LocalService<?>... services) throws Exception {
        UpnpService upnp = loopback();
        // A random UDN per host makes each device new to the registry, even when the same name was
        // hosted before.
        upnp.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())), type,
                new DeviceDetails(name + RUN, new ManufacturerDetails(manufacturer)), services));
        return upnp;
    }

    @SuppressWarnings("unchecked")
    public static <T> LocalService<T> service(T instance) {
        // getClass is typed Class<? extends T>, hence the unchecked cast.
        Class<T> type = (Class<T>) instance.getClass();
        // Builds the service description from the UPnP annotations on the instance's class
        // hierarchy.
        LocalService<T> service = new AnnotationLocalServiceBinder().read(type);
        // Action calls are handed to this very instance, whose told list and state the test reads,
        // rather than to a new one made by reflection.
        service.setManager(new DefaultServiceManager<T>(service, type) {
            @Override
            protected T createServiceInstance() {
                return instance;
            }
        });
        return service;
    }

    /** A UPnP media renderer: AVTransport plays what it is given, at a position it keeps. */
    public static class Renderer extends AbstractAVTransportService {
        /**
         * A copy-on-write list, because jUPnP's threads append to it while the test thread reads
         * it.
         */
        public final List<String> told = new CopyOnWriteArrayList<>();
        public TransportState state = TransportState.NO_MEDIA_PRESENT;
        public String uri = "";
        /**
         * Current position in whole seconds, reported back through getPositionInfo.
         */
        public long seconds;

        public UpnpService host() throws Exception {
            return StandInReceivers.host("Stand-in renderer", "Stand-in", new DeviceType("schemas-upnp-org", "MediaRenderer", 1),
                    service(this), service(new Volume(told)));
        }

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes id, String uri, String metadata) {
            told.add("play " + uri);
            this.uri = uri;
            seconds = 0;
            // A new URI rewinds to zero and leaves the renderer stopped until play arrives.
            state = TransportState.STOPPED;
        }

        @Override
        public void play(UnsignedIntegerFourBytes id, String speed) {
            // Only a play after a pause counts as "resume". The first play after a new URI is
            // recorded as "started", which castTo does not check for.
            told.add(state == TransportState.PAUSED_PLAYBACK ? "resume" : "started");
            state = TransportState.PLAYING;
        }

        @Override
        public void pause(UnsignedIntegerFourBytes id) {
            told.add("pause");
            state = TransportState.PAUSED_PLAYBACK;
        }

        @Override
        public void seek(UnsignedIntegerFourBytes id, String unit, String target) {
            // The target is a time string parsed to seconds; a target of 30 s becomes seconds 30
            // and is told as "seek 30000".
            seconds = ModelUtil.fromTimeString(target);
            told.add("seek " + seconds * 1000);
        }

        @Override
        public void stop(UnsignedIntegerFourBytes id) {
            told.add("stop");
            state = TransportState.STOPPED;
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) { return new TransportInfo(state); }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) {
            // Track 1 lasts one minute, and both relative and absolute time give the kept
            // position, so after a seek to 30 s the app reads 30 s back.
            return new PositionInfo(1, "00:01:00", uri, ModelUtil.toTimeString(seconds), ModelUtil.toTimeString(seconds));
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) { return null; }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String uri, String metadata) { }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) { return null; }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) { return null; }

        @Override
        public void record(UnsignedIntegerFourBytes id) { }

        @Override
        public void next(UnsignedIntegerFourBytes id) { }

        @Override
        public void previous(UnsignedIntegerFourBytes id) { }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes id, String mode) { }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes id, String mode) { }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
            // Every transport action is reported as available.
            return TransportAction.values();
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            // One transport instance, id 0.
            return new UnsignedIntegerFourBytes[]{new UnsignedIntegerFourBytes(0)};
        }
    }

    /** The renderer's RenderingControl: its volume, 0 to 100. */
    public static class Volume extends AbstractAudioRenderingControl {
        public final List<String> told;
        /**
         * Starts at 50 until the app sets it.
         */
        public long volume = 50;

        public Volume(List<String> told) {
            this.told = told;
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes id, String channel, UnsignedIntegerTwoBytes volume) {
            // With setVolume called for 70, this stores 70 and records "volume 70".
            this.volume = volume.getValue();
            told.add("volume " + this.volume);
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channel) {
            return new UnsignedIntegerTwoBytes(volume);
        }

        @Override
        public boolean getMute(UnsignedIntegerFourBytes id, String channel) { return false; }

        @Override
        public void setMute(UnsignedIntegerFourBytes id, String channel, boolean mute) { }

        /**
         * Only the master channel is offered.
         */
        @Override
        protected Channel[] getCurrentChannels() { return new Channel[]{Channel.Master}; }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{new UnsignedIntegerFourBytes(0)};
        }
    }

    /**
     * A Roku: found over UPnP (maker "Roku"), it answers ECP on port 8060 for the All Screen
     * channel and tells its playback to the app's reverse server (the "host" it was given).
     */
    public static class Roku extends NanoHTTPD {
        public final List<String> told = new CopyOnWriteArrayList<>();
        public final UpnpService upnp;
        public String host;
        public String mime;
        public int rate;
        public long position;

        public Roku() throws Exception {
            // Listens on the fixed ECP port rather than a free one.
            super(8060);
            // The HTTP server is started before the UPnP device is published, so ECP already
            // answers when discovery finds the Roku.
            start();
            upnp = host("Stand-in Roku", "Roku", new DeviceType("roku-com", "player", 1));
        }

        @Override
        public Response serve(IHTTPSession session) {
            // The service asks for http://host:8060//input?…
            String uri = session.getUri().replaceAll("^/+", "/");
            Map<String, String> query = session.getParms();
            if (uri.equals("/query/apps")) {
                // An empty app list.
                return newFixedLengthResponse("<apps></apps>");
            } else if (uri.equals("/input") && query.containsKey("mediaPath")) {
                // The host parameter is where report sends the Roku's playback status.
                host = query.get("host");
                mime = query.get("mediaMime");
                rate = 1;
                told.add("play " + query.get("mediaPath"));
                told.add("subtitle " + query.get("subtitleUrl"));
            } else if (uri.equals("/keypress/Play")) {
                // Each Play keypress flips the rate between 1 and 0: from 1 it becomes 0 and
                // records "pause", from 0 it becomes 1 and records "resume".
                rate = 1 - rate;
                told.add(rate == 0 ? "pause" : "resume");
            } else if (uri.equals("/input") && query.containsKey("seek")) {
                position = Long.parseLong(query.get("seek"));
                told.add("seek " + position);
            } else if ("stop".equals(query.get("action"))) {
                told.add("stop");
                return newFixedLengthResponse("ok");
            } else {
                // Any other path, the launch request included, is recorded as it came and not
                // reported.
                told.add(uri);
                return newFixedLengthResponse("ok");
            }
            // Play, the Play keypress and seek each push the new state to the app.
            report();
            return newFixedLengthResponse("ok");
        }

        private void report() {
            try {
                // After a seek to 30000 while playing, this requests host plus
                // "/statusPlayback?position=30000&rate=1&mediaMime=" followed by the stored type.
                HttpURLConnection connection = (HttpURLConnection) new URL(host + "/statusPlayback?position=" + position
                        + "&rate=" + rate + "&mediaMime=" + mime).openConnection();
                // Reading the response code is what actually sends the request.
                connection.getResponseCode();
                connection.disconnect();
            } catch (IOException e) {
                // Failures are recorded in told rather than thrown, so they show up among the
                // commands.
                told.add("unreported " + e);
            }
        }

        public void close() {
            stop();
            upnp.shutdown();
        }
    }

    /** A receiver's HTTP server, announced over mDNS as an AirPlay service with the model in its text. */
    public abstract static class Announced extends NanoHTTPD {
        public final List<String> told = new CopyOnWriteArrayList<>();
        public final JmDNS mdns;

        public Announced(String address, String name, String model) throws IOException {
            // Port 0 lets the server pick a free port; once the server is started,
            // getListeningPort gives the port actually bound, which is the one announced.
            super(0);
            start();
            mdns = JmDNS.create(InetAddress.getByName(address));
            // Both kinds announce as AirPlay services with weight and priority 0; the model entry
            // in the text record tells them apart.
            mdns.registerService(ServiceInfo.create("_airplay._tcp.local.", name + RUN, getListeningPort(), 0, 0,
                    Collections.singletonMap("model", model)));
        }

        public void close() throws IOException {
            // Stops serving first, then unregisters and closes, so the service's removal is
            // announced before JmDNS shuts down.
            stop();
            mdns.unregisterAllServices();
            mdns.close();
        }
    }

    /** An AirPlay receiver: its video calls take seconds. */
    public static class Airplay extends Announced {
        /**
         * Minus one means nothing is loaded.
         */
        public double position = -1;

        public Airplay(String address) throws IOException {
            super(address, "Stand-in AirPlay", "AppleTV");
        }

        @Override
        public Response serve(IHTTPSession session) {
            Map<String, String> query = session.getParms();
            if (session.getUri().equals("/play")) {
                Map<String, String> body = new HashMap<>();
                try {
                    // For a body that is not a form, NanoHTTPD puts the raw text under "postData".
                    session.parseBody(body);
                } catch (Exception e) {
                    told.add("unread " + e);
                }
                String text = body.get("postData");
                told.add("play " + text.substring(text.indexOf("Content-Location: ") + 18, text.indexOf("\n")));
                position = 0;
            } else if (session.getUri().equals("/rate")) {
                // A rate of 0 means pause; any other value means resume.
                told.add(Double.parseDouble(query.get("value")) == 0 ? "pause" : "resume");
            } else if (session.getUri().equals("/scrub") && query.containsKey("position")) {
                position = Double.parseDouble(query.get("position"));
                // Positions arrive in seconds: 30.0 is recorded as "seek 30000".
                told.add("seek " + Math.round(position * 1000));
            } else if (session.getUri().equals("/scrub")) {
                // A scrub with no position is a status query. Duration is 60.0 once something is
                // loaded and 0 before, and the position never goes below 0.
                return newFixedLengthResponse("duration: " + (position < 0 ? 0 : 60.0) + "\nposition: " + Math.max(0, position));
            } else {
                // Other paths, such as "/stop", unload the media and are recorded without their
                // leading slash, giving "stop".
                position = -1;
                told.add(session.getUri().substring(1));
            }
            return newFixedLengthResponse("");
        }
    }

    /** An All Screen receiver, answering AllScreenRouteService's HTTP calls. */
    public static class AllScreen extends Announced {
        /**
         * Minus one means stopped or nothing loaded; otherwise 1 for playing and 0 for paused.
         */
        public int rate = -1;
        public long position;

        public AllScreen(String address) throws IOException {
            super(address, "Stand-in TV", "All Screen");
        }

        @Override
        public Response serve(IHTTPSession session) {
            // Commands arrive in headers, whose names NanoHTTPD lowercases, hence keys such as
            // "mediaurlpath".
            Map<String, String> headers = session.getHeaders();
            switch (session.getUri()) {
                case "/play":
                    rate = 1;
                    position = 0;
                    told.add("play " + headers.get("mediaurlpath"));
                    told.add("subtitle " + headers.get("subtitleurl"));
                    break;
                case "/rate":
                    rate = Integer.parseInt(headers.get("value"));
                    // A rate of 0 means pause; any other value means resume.
                    told.add(rate == 0 ? "pause" : "resume");
                    break;
                case "/scrub":
                    position = Long.parseLong(headers.get("position"));
                    told.add("seek " + position);
                    break;
                case "/stop":
                    rate = -1;
                    told.add("stop");
                    break;
                case "/playback-info":
                    // While stopped this answers a bare "ok". Otherwise it answers JSON; after a
                    // seek to 30000 while playing, that is
                    // {"duration":60000,"position":30000,"rate":1}.
                    return newFixedLengthResponse(rate < 0 ? "ok"
                            : "{\"duration\":60000,\"position\":" + position + ",\"rate\":" + rate + "}");
                default:
                    // Unknown paths are recorded with their slash and still answered "ok".
                    told.add(session.getUri());
            }
            return newFixedLengthResponse("ok");
        }
    }
}
