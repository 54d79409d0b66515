/*
 * Finds UPnP devices on the local network and tracks them: two SSDP sockets on the context's bind
 * address each get a daemon thread that parses datagrams. Alive or search-response messages for an
 * unknown UDN lead to fetching the device description and the service SCPDs, after which the
 * device enters DeviceCache and the device listeners hear of it. An HTTP server on the same
 * address receives event NOTIFY requests, whose variables go to the event listeners, and passes
 * any other request through the interceptors to a handler chosen by path. setDLNAContext must be
 * called before start, and subscribe and getHTTPURL need the server started.
 */
package com.dortenia.mediacenter.core.dlna;

import com.dortenia.mediacenter.common.logging.Log;
import com.dortenia.mediacenter.common.logging.LogFactory;
import com.dortenia.mediacenter.core.http.HTTPRequest;
import com.dortenia.mediacenter.core.http.HTTPRequestInterceptor;
import com.dortenia.mediacenter.core.http.HTTPRequestListener;
import com.dortenia.mediacenter.core.http.HTTPResponse;
import com.dortenia.mediacenter.core.http.HTTPServer;
import com.dortenia.mediacenter.core.http.HTTPStatus;
import com.dortenia.mediacenter.core.http.HttpRequestHandlerResolver;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.DeviceCache;
import com.dortenia.mediacenter.core.upnp.SSDP;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.UPnP;
import com.dortenia.mediacenter.core.upnp.device.DeviceChangeListener;
import com.dortenia.mediacenter.core.upnp.device.InvalidDescriptionException;
import com.dortenia.mediacenter.core.upnp.event.EventListener;
import com.dortenia.mediacenter.core.xml.Node;
import com.dortenia.mediacenter.core.xml.ParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The control point: finds devices by SSDP on the configured address and keeps them in the
 * DeviceCache, subscribes to their services' events, and runs the HTTP server that receives the
 * events and serves what the handler resolver names.
 */
public class DLNAControlpoint implements HTTPRequestListener {
    private static final Log logger = LogFactory.getLog(DLNAControlpoint.class);
    private static final String EVENT_PATH = "/event";

    private boolean nmprMode;
    private DLNAContext context;
    private HttpRequestHandlerResolver handlerResolver;
    /**
     * Copy-on-write lists let listeners and interceptors be added or removed while the SSDP and
     * HTTP threads iterate over them.
     */
    private final List<HTTPRequestInterceptor> interceptors = new CopyOnWriteArrayList<HTTPRequestInterceptor>();
    private final List<DeviceChangeListener> deviceChangeListeners = new CopyOnWriteArrayList<DeviceChangeListener>();
    private final List<EventListener> eventListeners = new CopyOnWriteArrayList<EventListener>();
    /**
     * Non-null exactly while the control point runs; start and stop set it under the object lock.
     */
    private HTTPServer httpServer;
    private MulticastSocket unicastSocket;
    private MulticastSocket groupSocket;

    /** In NMPR mode only DLNA devices (with X_DLNADOC in their description) are taken. */
    public void setNMPRMode(boolean nmprMode) {
        this.nmprMode = nmprMode;
    }

    public void setDLNAContext(DLNAContext context) {
        this.context = context;
    }

    public void setHandlerResolver(HttpRequestHandlerResolver handlerResolver) {
        this.handlerResolver = handlerResolver;
    }

    public void addRequestInterceptor(HTTPRequestInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        deviceChangeListeners.add(listener);
    }

    public void removeDeviceChangeListener(DeviceChangeListener listener) {
        deviceChangeListeners.remove(listener);
    }

    public void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        eventListeners.remove(listener);
    }

    public synchronized boolean isRunning() {
        return httpServer != null;
    }

    /**
     * A second call while running returns true without reopening anything.
     */
    public synchronized boolean start() {
        if (isRunning()) {
            return true;
        }
        String address = context.getBindAddress();
        try {
            httpServer = new HTTPServer(this);
            // Port 0 is passed, and getHTTPURL reads the port back from the server instead of
            // assuming one.
            httpServer.open(address, 0);
            unicastSocket = SSDP.openUnicastSocket(address);
            groupSocket = SSDP.openGroupSocket(address);
            listen(unicastSocket);
            listen(groupSocket);
            return true;
        } catch (IOException e) {
            logger.error("Control point failed to start on " + address, e);
            // Closes whatever opened before the failure, so a partial start leaves isRunning
            // false.
            stop();
            return false;
        }
    }

    /**
     * Each resource is closed only if it is open, so stop can follow a failed start or run twice.
     * Closing the sockets makes their receive calls throw, which ends the listening threads.
     */
    public synchronized boolean stop() {
        if (unicastSocket != null) {
            unicastSocket.close();
            unicastSocket = null;
        }
        if (groupSocket != null) {
            groupSocket.close();
            groupSocket = null;
        }
        if (httpServer != null) {
            httpServer.close();
            httpServer = null;
        }
        return true;
    }

    /** The base URL of the control point's HTTP server. */
    public String getHTTPURL() {
        return "http://" + context.getBindAddress() + ":" + httpServer.getPort();
    }

    /** Sends an M-SEARCH; the devices that answer are added as their descriptions arrive. */
    public void search(String searchTarget, int mx) {
        HTTPRequest search = new HTTPRequest();
        search.setMethod("M-SEARCH");
        // An SSDP search targets the host as a whole with "*" and names the multicast group in
        // HOST; MX gives devices the number of seconds over which to spread their replies.
        search.setURI("*", false);
        search.setHost(SSDP.ADDRESS + ":" + SSDP.PORT);
        search.setHeader("MAN", "\"ssdp:discover\"");
        search.setHeader("MX", String.valueOf(mx));
        search.setHeader("ST", searchTarget);
        // The header block plus one empty line ends the message, since an M-SEARCH has no body.
        byte[] message = (search.getHeader() + "\r\n").getBytes(StandardCharsets.UTF_8);
        try {
            // Sent from the unicast socket so that device responses come back to it and reach its
            // listening thread.
            unicastSocket.send(new DatagramPacket(message, message.length, SSDP.getGroup()));
        } catch (IOException | NullPointerException e) {
            logger.error("Search failed: " + e);
        }
    }

    private void listen(final MulticastSocket socket) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The buffer is reused for each datagram and parsed only up to the received
                // length; anything beyond 2048 bytes is cut off.
                byte[] buffer = new byte[2048];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        HTTPRequest message = new HTTPRequest();
                        if (message.readPacket(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()), true)) {
                            ssdpMessageReceived(message);
                        }
                    } catch (IOException e) {
                        // receive throws once stop closes the socket, and the thread then ends.
                        return;
                    }
                }
            }
        }, "SSDP control point");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs on the listening thread, so the description fetches in addDevice hold up further
     * datagrams on that socket.
     */
    private void ssdpMessageReceived(HTTPRequest message) {
        String usn = message.getHeaderValue("USN");
        // Searches from other control points, and messages without a USN, carry nothing to track.
        if ("M-SEARCH".equals(message.getMethod()) || usn == null) {
            return;
        }
        // The UDN is the part of the USN before "::":
        // "uuid:abc::urn:schemas-upnp-org:device:MediaServer:1" gives "uuid:abc", and a USN
        // without "::" is used whole.
        String udn = usn.split("::")[0];
        if ("ssdp:byebye".equals(message.getHeaderValue("NTS"))) {
            Device device = DeviceCache.getInstance().removeDevice(udn);
            for (DeviceChangeListener listener : deviceChangeListeners) {
                // Listeners hear of a byebye only for a device that was in the cache.
                if (device != null) {
                    listener.deviceRemoved(device);
                }
            }
        } else if (message.getHeaderValue("LOCATION") != null && DeviceCache.getInstance().getDeviceByUDN(udn) == null) {
            addDevice(message.getHeaderValue("LOCATION"));
        }
    }

    private void addDevice(String location) {
        try {
            String description = new HTTPRequest().post(location).getContentString();
            // The NMPR check looks at the raw text before parsing, so a non-DLNA device costs one
            // fetch and no parsing.
            if (nmprMode && !description.contains("X_DLNADOC")) {
                return;
            }
            Device device = new Device();
            device.loadDescription(description, location);
            for (Service service : device.getServiceList()) {
                // Each service's SCPD URL is resolved against the device before it is fetched.
                service.loadSCPD(new HTTPRequest().post(device.getAbsoluteURL(service.getSCPDURL())).getContentString());
            }
            // Both listening threads can reach this point for the same device, so listeners are
            // told only when the cache reports that it took the device.
            if (DeviceCache.getInstance().addDevice(device)) {
                for (DeviceChangeListener listener : deviceChangeListeners) {
                    listener.deviceAdded(device);
                }
            }
        } catch (InvalidDescriptionException e) {
            // An invalid description leaves the device out of the cache, so a later announcement
            // tries it again.
            logger.warn("Device at " + location + " left out: " + e.getMessage());
        }
    }

    public void subscribe(Service service, long timeout) {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("SUBSCRIBE");
        // The callback URL is this server's base URL plus /event, in angle brackets; a timeout of
        // 1800 gives "Second-1800".
        request.setHeader("CALLBACK", "<" + getHTTPURL() + EVENT_PATH + ">");
        request.setHeader("NT", "upnp:event");
        request.setHeader("TIMEOUT", "Second-" + timeout);
        HTTPResponse response = request.post(service.getDevice().getAbsoluteURL(service.getEventSubURL()));
        // The SID is kept only on a 2xx answer, and it is what isSubscribed and unsubscribe read.
        if (HTTPStatus.isSuccessful(response.getStatusCode())) {
            service.setSID(response.getHeaderValue("SID"));
        }
    }

    public boolean isSubscribed(Service service) {
        return service.getSID() != null;
    }

    public void unsubscribe(Service service) {
        if (service.getSID() != null) {
            HTTPRequest request = new HTTPRequest();
            request.setMethod("UNSUBSCRIBE");
            request.setHeader("SID", service.getSID());
            request.post(service.getDevice().getAbsoluteURL(service.getEventSubURL()));
            // The SID is cleared whatever the device answers.
            service.setSID(null);
        }
    }

    public HTTPResponse httpRequestRecieved(HTTPRequest request) {
        // Event notifications are answered before the interceptors run, so interceptors see only
        // other requests.
        if ("NOTIFY".equals(request.getMethod()) && request.getHeaderValue("SID") != null) {
            return eventReceived(request);
        }
        for (HTTPRequestInterceptor interceptor : interceptors) {
            interceptor.process(request);
        }
        HTTPRequestListener handler = handlerResolver == null ? null : handlerResolver.lookup(request.getPath());
        // With no resolver, or no handler for the path, the answer is 404.
        return handler == null ? new HTTPResponse(HTTPStatus.NOT_FOUND) : handler.httpRequestRecieved(request);
    }

    private HTTPResponse eventReceived(HTTPRequest request) {
        try {
            String sid = request.getHeaderValue("SID");
            // A missing or non-numeric SEQ throws NumberFormatException, which is caught below as
            // a bad request.
            long seq = Long.parseLong(request.getHeaderValue("SEQ"));
            Node propertySet = UPnP.getXMLParser().parse(request.getContentString());
            // Walks propertyset, then property, then variable: a property holding
            // <TransportState>PLAYING</TransportState> calls every listener with (sid, seq,
            // "TransportState", "PLAYING").
            for (int i = 0; i < propertySet.getNNodes(); i++) {
                Node property = propertySet.getNode(i);
                for (int j = 0; j < property.getNNodes(); j++) {
                    for (EventListener listener : eventListeners) {
                        listener.eventNotifyReceived(sid, seq, property.getNode(j).getName(), property.getNode(j).getValue());
                    }
                }
            }
            return new HTTPResponse(HTTPStatus.OK);
        } catch (ParserException | RuntimeException e) {
            return new HTTPResponse(HTTPStatus.BAD_REQUEST);
        }
    }
}
