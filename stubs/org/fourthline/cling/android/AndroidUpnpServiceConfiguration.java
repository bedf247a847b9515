/*
 * createStreamClient and createStreamServer give jUPnP the two nested transports. jUPnP calls init
 * with a bind address and its router before run starts the JDK server, and getPort reads back the
 * port the system picked.
 */
package org.fourthline.cling.android;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.model.message.Connection;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamClientConfiguration;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

/**
 * Small replacement for Cling's Android configuration (Cling is not served): jUPnP's defaults
 * with a transport that needs no Jetty. HTTP requests go out through OkHttp; the HTTP server is
 * the JDK's com.sun.net.httpserver, fed to jUPnP's own HttpExchangeUpnpStream. Ports are chosen
 * by the system, and loopback interfaces and addresses are used too, so that devices on this
 * machine are found.
 */
public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    public AndroidUpnpServiceConfiguration() {
        // jUPnP refuses its plain configuration on Android unless the runtime check is off.
        super(0, 0, false);
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
            @Override
            protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                return iface.isUp() && (iface.isLoopback() || super.isUsableNetworkInterface(iface));
            }

            @Override
            protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                return address instanceof Inet4Address && (address.isLoopbackAddress() || super.isUsableAddress(iface, address));
            }
        };
    }

    @Override
    public StreamClient createStreamClient() {
        return new OkHttpStreamClient(new AbstractStreamClientConfiguration(getSyncProtocolExecutorService()) { });
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return new JdkStreamServer(networkAddressFactory.getStreamListenPort());
    }

    /** Sends jUPnP's HTTP requests (descriptors, SOAP actions, GENA) with OkHttp. */
    static class OkHttpStreamClient implements StreamClient<StreamClientConfiguration> {
        final StreamClientConfiguration configuration;
        final OkHttpClient client;

        OkHttpStreamClient(StreamClientConfiguration configuration) {
            this.configuration = configuration;
            int timeout = configuration.getTimeoutSeconds();
            client = new OkHttpClient.Builder().connectTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS).build();
        }

        @Override
        public StreamResponseMessage sendRequest(StreamRequestMessage message) {
            Request.Builder builder = new Request.Builder().url(message.getOperation().getURI().toString());
            for (Map.Entry<String, List<String>> header : message.getHeaders().entrySet()) {
                for (String value : header.getValue()) {
                    builder.addHeader(header.getKey(), value);
                }
            }
            if (!message.getHeaders().containsKey("User-Agent")) {
                builder.header("User-Agent", configuration.getUserAgentValue(message.getUdaMajorVersion(), message.getUdaMinorVersion()));
            }
            RequestBody body = null;
            try {
                if (message.hasBody()) {
                    byte[] bytes = message.getBodyType() == UpnpMessage.BodyType.STRING
                            ? message.getBodyString().getBytes(message.getContentTypeCharset() != null ? message.getContentTypeCharset() : "UTF-8")
                            : message.getBodyBytes();
                    body = RequestBody.create(null, bytes);
                } else if ("POST".equals(message.getOperation().getHttpMethodName())) {
                    body = RequestBody.create(null, new byte[0]);
                }
                builder.method(message.getOperation().getHttpMethodName(), body);
                try (Response response = client.newCall(builder.build()).execute()) {
                    StreamResponseMessage result = new StreamResponseMessage(new UpnpResponse(response.code(), response.message()));
                    result.setHeaders(new UpnpHeaders(response.headers().toMultimap()));
                    ResponseBody responseBody = response.body();
                    byte[] bytes = responseBody != null ? responseBody.bytes() : new byte[0];
                    if (bytes.length > 0) {
                        if (result.isContentTypeMissingOrText()) {
                            result.setBodyCharacters(bytes);
                        } else {
                            result.setBody(UpnpMessage.BodyType.BYTES, bytes);
                        }
                    }
                    return result;
                }
            } catch (IOException e) {
                // jUPnP treats a missing response as a failed request.
                return null;
            }
        }

        @Override
        public void stop() {
            client.dispatcher().executorService().shutdown();
        }

        @Override
        public StreamClientConfiguration getConfiguration() {
            return configuration;
        }
    }

    /** Serves jUPnP's HTTP side (descriptors, control, events) with the JDK's HTTP server. */
    static class JdkStreamServer implements StreamServer<StreamServerConfiguration> {
        final StreamServerConfiguration configuration;
        HttpServer server;

        JdkStreamServer(int listenPort) {
            configuration = () -> listenPort;
        }

        @Override
        public synchronized void init(InetAddress bindAddress, Router router) throws InitializationException {
            try {
                server = HttpServer.create(new InetSocketAddress(bindAddress, configuration.getListenPort()), 0);
            } catch (IOException e) {
                throw new InitializationException("Could not start the HTTP server on " + bindAddress, e);
            }
            server.createContext("/", exchange -> router.received(new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
                @Override
                protected Connection createConnection() {
                    return new Connection() {
                        @Override
                        public boolean isOpen() {
                            // isOpen always answers true, whatever state the exchange is in.
                            return true;
                        }

                        @Override
                        public InetAddress getRemoteAddress() {
                            return exchange.getRemoteAddress().getAddress();
                        }

                        @Override
                        public InetAddress getLocalAddress() {
                            return exchange.getLocalAddress().getAddress();
                        }
                    };
                }
            }));
        }

        @Override
        public synchronized int getPort() {
            return server.getAddress().getPort();
        }

        @Override
        public synchronized void run() {
            // No executor is set on the server, so the JDK handles requests one at a time on the
            // thread that start creates, unlike the Jetty server in Cling, which handles them
            // concurrently.
            server.start();
        }

        @Override
        public synchronized void stop() {
            if (server != null) {
                server.stop(0);
            }
        }

        @Override
        public StreamServerConfiguration getConfiguration() {
            return configuration;
        }
    }
}
