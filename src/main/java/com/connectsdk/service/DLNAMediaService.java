/*
 * Represents a UPnP media server and talks to its ContentDirectory service with SOAP over HTTP.
 * From the device description, updateControlURL derives two URLs, at construction and again
 * whenever the description is replaced. These are a shared base URL, used for icons, and the
 * ContentDirectory control URL. browse builds a SOAP envelope with getMessageXml and POSTs it to
 * that control URL, returning the response body on status 200 and an empty string otherwise.
 */
package com.connectsdk.service;

import android.content.Context;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.provider.ssdp.Icon;
import com.connectsdk.discovery.provider.ssdp.Service;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.upnp.DLNAHttpServer;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DLNAMediaService extends DeviceService {
    public static final String  ID                       = "DLNAMediaService";
    public static final String  CONTENT_DIRECTORY_URN    = "urn:schemas-upnp-org:service:ContentDirectory:1";

    /**
     * Joined from the ContentDirectory service's base and control URLs; it stays null when no
     * listed service has that type.
     */
    public String               contentDirectoryURL;
    /**
     * Base URL of the last service in the description, always ending in "/"; icon paths are
     * resolved against it.
     */
    public String               baseURL;

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "urn:schemas-upnp-org:device:MediaServer:1");
    }

    public DLNAMediaService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        // Delegates with no context or HTTP server.
        this(serviceDescription, serviceConfig, null, null);
    }

    public DLNAMediaService(ServiceDescription serviceDescription, ServiceConfig serviceConfig, Context context, DLNAHttpServer httpServer) {
        super(serviceDescription, serviceConfig);

        updateControlURL();
    }

    @Override
    public void setServiceDescription(ServiceDescription serviceDescription) {
        super.setServiceDescription(serviceDescription);

        // Recomputing here keeps both URLs in step with the replaced description.
        updateControlURL();
    }

    public String getControlUrl() {
        return contentDirectoryURL;
    }

   private List<Icon> getIconList() {
       return this.serviceDescription.getIconList();
   }

    public String getIconUrl() {
        // An empty string, not null, means the device lists no icons.
        if (getIconList() == null || getIconList().size() <= 0) {
            return "";
        }

        return makeControlURL(baseURL, getIconList().get(0).url);
    }

    private void updateControlURL() {
        List<Service> services = this.serviceDescription.getServiceList();
        if (services != null) {
            for (int i = 0; i < services.size(); i++) {

                // The slash is appended in place on the description's own Service objects, so
                // every later join through makeControlURL yields exactly one slash.
                if (!services.get(i).baseURL.endsWith("/")) {
                    services.get(i).baseURL += "/";
                }

                // Overwritten on each pass, so the last listed service decides the shared base.
                baseURL = services.get(i).baseURL;

                // A substring match, so a service type that merely contains the URN also counts.
                if (services.get(i).serviceType.contains(CONTENT_DIRECTORY_URN)) {
                    contentDirectoryURL = makeControlURL(services.get(i).baseURL, services.get(i).controlURL);
                }
            }
        }
    }

    private String makeControlURL(String url, String endpoint) {
        if (url != null && endpoint != null) {
            if (endpoint.startsWith("/"))
                return url + endpoint.substring(1);
            else
                return url + endpoint;
        }
        return null;
    }

    private String xmlToString(Node node, boolean keepHeader) throws TransformerException {
        Source source = new DOMSource(node);
        StringWriter stringWriter = new StringWriter();
        Result result = new StreamResult(stringWriter);
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();

        // Only callers passing false lose the XML declaration; getMessageXml passes true and keeps
        // it.
        if (!keepHeader)
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

        transformer.transform(source, result);
        return stringWriter.toString();
    }

    public String browse(String actionName, Map<String, String> params) {
	    // The next line removes ObjectID from the caller's params map, changing that map, so the
	    // argument loop in getMessageXml does not emit it a second time.
	    String urn = CONTENT_DIRECTORY_URN;
        // The object id leads the request only for the "Browse" action, as its first argument.
        String messageXml = getMessageXml(urn, actionName, params.remove("ObjectID"), params);
        String url = contentDirectoryURL;

        try {
            HttpConnection connection = HttpConnection.newInstance(URI.create(url));
            connection.setHeader("Content-Type", "text/xml; charset=utf-8");
            // The header value is quoted "urn#action", e.g.
            // "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"".
            connection.setHeader("SOAPAction", String.format("\"%s#%s\"", urn, actionName));
            connection.setMethod(HttpConnection.Method.POST);
            connection.setPayload(messageXml);
            connection.execute();

            int statusCode = connection.getResponseCode();

            // Any other status, like an IOException, yields "", so callers cannot tell a failure
            // from an empty reply.
            if (statusCode == 200) {
                return connection.getResponseString();
            }
        } catch (IOException e) {
            return "";
        }

        return "";
    }

    private String getMessageXml(String urn, String actionName, String objectId, Map<String, String> arguments) {
        String result = null;

        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            doc.setXmlStandalone(true);
            doc.setXmlVersion("1.0");

            Element rootElement = doc.createElement("s:Envelope");
            Element body = doc.createElement("s:Body");
            // The action element lives in the service URN namespace with the "u" prefix, inside
            // s:Envelope and s:Body.
            Element action = doc.createElementNS(urn, "u:" + actionName);
            Element objectIdElement = doc.createElement("ObjectID");

            rootElement.setAttribute("s:encodingStyle",
                    "http://schemas.xmlsoap.org/soap/encoding/");
            rootElement.setAttribute("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/");

            doc.appendChild(rootElement);
            rootElement.appendChild(body);
            body.appendChild(action);

            // For any other action the removed object id is not written to the envelope.
            if (objectId != null && actionName.equals("Browse")) {
                objectIdElement.setTextContent(objectId);
                action.appendChild(objectIdElement);
            }

            if (arguments != null) {
                // Each remaining parameter becomes a child element with its key as the tag and its
                // value as text, in the map's iteration order.
                for (Map.Entry<String, String> entry : arguments.entrySet()) {
                    String name = entry.getKey();
                    String value = entry.getValue();
                    Element element = doc.createElement(name);
                    element.setTextContent(value);
                    action.appendChild(element);
                }
            }

            result = xmlToString(doc, true);

        } catch (Exception pce) {
            // Any failure while building or serialising the document yields null instead of XML.
            return null;
        }
        return result;
    }
}
