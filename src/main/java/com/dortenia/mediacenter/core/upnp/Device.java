/*
 * A device is filled in one of two ways. loadDescription parses a description into a type, name,
 * UDN and one Service per serviceList child, either from a fetched document or from the
 * deviceDescription template with a fresh random UDN. start opens the HTTP server on a free port
 * of the interface address and builds the location from that port. It then starts each service's
 * control, opens the SSDP sockets, runs a listener thread for searches and announces ssdp:alive.
 * stop sends ssdp:byebye and then closes the sockets, the service controls, the server and the
 * executor. httpRequestRecieved routes requests by path and method.
 */
package com.dortenia.mediacenter.core.upnp;

import com.dortenia.mediacenter.core.config.TemplateApplicator;
import com.dortenia.mediacenter.core.http.HTTPRequest;
import com.dortenia.mediacenter.core.http.HTTPRequestListener;
import com.dortenia.mediacenter.core.http.HTTPResponse;
import com.dortenia.mediacenter.core.http.HTTPServer;
import com.dortenia.mediacenter.core.http.HTTPStatus;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.upnp.device.InvalidDescriptionException;
import com.dortenia.mediacenter.core.xml.Node;
import com.dortenia.mediacenter.core.xml.ParserException;
import com.dortenia.mediacenter.core.xml.XML;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A UPnP root device. A control point builds one from a fetched description; a hosted device
 * (start/stop) serves its description, SCPDs, SOAP control and GENA events over HTTP on its
 * interface address and answers SSDP searches there.
 */
public class Device implements HTTPRequestListener {
    public static final String DESCRIPTION_PATH = "/description.xml";

    /**
     * The raw description XML, served unchanged at DESCRIPTION_PATH.
     */
    private String description;
    /**
     * Where the description lives: the fetch location for a control point, or the URL that start
     * builds for a hosted device. Relative service URLs are resolved against it.
     */
    private String location;
    private String deviceType;
    private String friendlyName;
    private String udn;
    private final List<Service> services = new ArrayList<Service>();
    /**
     * Must be set before start. The HTTP server and the SSDP sockets bind to it, and it forms the
     * location.
     */
    private String interfaceAddress;
    /**
     * Set while running; isRunning tests only this field.
     */
    private HTTPServer httpServer;
    private MulticastSocket ssdpGroupSocket;
    private MulticastSocket ssdpUnicastSocket;
    /**
     * A single thread, so scheduled tasks run one at a time in the order they were submitted.
     */
    private ExecutorService executor;

    public void loadDescription(String description, String location) throws InvalidDescriptionException {
        Node device;
        try {
            // The direct device child of the parsed root is used. A parse error or a missing
            // device element becomes InvalidDescriptionException, with the location in the
            // message.
            device = UPnP.getXMLParser().parse(description).getNode("device");
        } catch (ParserException e) {
            throw new InvalidDescriptionException("Invalid description at " + location, e);
        }
        if (device == null) {
            throw new InvalidDescriptionException("No device at " + location, null);
        }
        // The fields are assigned only after the device element has been found, so a failed load
        // leaves them unchanged.
        this.description = description;
        this.location = location;
        this.deviceType = device.getNodeValue("deviceType");
        this.friendlyName = device.getNodeValue("friendlyName");
        this.udn = device.getNodeValue("UDN");
        Node serviceList = device.getNode("serviceList");
        // Each serviceList child becomes a Service, whatever its element name.
        for (int i = 0; serviceList != null && i < serviceList.getNNodes(); i++) {
            services.add(new Service(this, serviceList.getNode(i)));
        }
    }

    /**
     * Loads a hosted device's description from the template; the services are given as pairs of
     * service type and the name that their URLs start with.
     */
    protected void loadDescription(String deviceType, String friendlyName, String dlnaDoc, String... services)
            throws InvalidDescriptionException {
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("deviceType", deviceType);
        model.put("friendlyName", friendlyName);
        // A new random UDN is made on each load, so every build of the description gives the
        // device a different identity.
        model.put("udn", "uuid:" + UUID.randomUUID());
        model.put("dlnaDoc", dlnaDoc);
        List<Map<String, String>> serviceList = new ArrayList<Map<String, String>>();
        // services must hold an even count: typeA, nameA, typeB, nameB gives two entries. With an
        // odd count, services[i + 1] reads past the end of the array.
        for (int i = 0; i < services.length; i += 2) {
            Map<String, String> service = new HashMap<String, String>();
            service.put("type", services[i]);
            service.put("name", services[i + 1]);
            serviceList.add(service);
        }
        model.put("services", serviceList);
        // A null location is passed here; start sets the real location later.
        loadDescription(TemplateApplicator.applyTemplate(TemplateApplicator.CONFIG_PATH + "deviceDescription.ftl", model), null);
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getUDN() {
        return udn;
    }

    public String getLocation() {
        return location;
    }

    public List<Service> getServiceList() {
        return services;
    }

    public Service getService(String serviceType) {
        for (Service service : services) {
            if (service.getServiceType().equals(serviceType)) {
                return service;
            }
        }
        return null;
    }

    /** Resolves a URL of the description against its location. */
    public String getAbsoluteURL(String url) {
        try {
            return new URL(new URL(location), url).toString();
        } catch (IOException e) {
            return url;
        }
    }

    public void setInterfaceAddress(String interfaceAddress) {
        this.interfaceAddress = interfaceAddress;
    }

    public synchronized boolean isRunning() {
        return httpServer != null;
    }

    public synchronized boolean start() {
        // Calling start again while running does nothing more and returns true.
        if (isRunning()) {
            return true;
        }
        try {
            executor = Executors.newSingleThreadExecutor();
            httpServer = new HTTPServer(this);
            // Port 0 lets the system choose a port. That port goes into the location, which the
            // announcements and search answers carry.
            httpServer.open(interfaceAddress, 0);
            location = "http://" + interfaceAddress + ":" + httpServer.getPort() + DESCRIPTION_PATH;
            for (Service service : services) {
                // Only services that have a ServiceControl are started.
                if (service.getServiceControl() != null) {
                    service.getServiceControl().start();
                }
            }
            // The unicast socket sends every answer and announcement; the group socket is only
            // used to receive searches.
            ssdpUnicastSocket = SSDP.openUnicastSocket(interfaceAddress);
            ssdpGroupSocket = SSDP.openGroupSocket(interfaceAddress);
            Thread listener = new Thread(new Runnable() {
                public void run() {
                    listenSSDP(ssdpGroupSocket);
                }
            }, "SSDP " + friendlyName);
            listener.setDaemon(true);
            listener.start();
            // The alive announcement goes out after the location is set and the listener is
            // running, so a client that is notified can fetch the description.
            announce("ssdp:alive");
            return true;
        } catch (IOException e) {
            // Any failure rolls back whatever was opened. stop copes with the fields that are
            // still null, and start returns false.
            stop();
            return false;
        }
    }

    public synchronized boolean stop() {
        if (ssdpUnicastSocket != null) {
            // byebye is sent before the unicast socket closes, because send needs that socket.
            announce("ssdp:byebye");
            ssdpUnicastSocket.close();
            ssdpUnicastSocket = null;
        }
        if (ssdpGroupSocket != null) {
            // Closing the group socket makes receive throw, and that ends listenSSDP.
            ssdpGroupSocket.close();
            ssdpGroupSocket = null;
        }
        for (Service service : services) {
            if (service.getServiceControl() != null) {
                service.getServiceControl().stop();
            }
        }
        if (httpServer != null) {
            httpServer.close();
            httpServer = null;
        }
        if (executor != null) {
            // shutdown lets tasks already queued finish but accepts no new ones. With executor
            // null, schedule does nothing.
            executor.shutdown();
            executor = null;
        }
        return true;
    }

    /** Runs a task (an event notification) in order on the device's own thread. */
    synchronized void schedule(Runnable task) {
        // Tasks scheduled while the device is stopped are dropped.
        if (executor != null) {
            executor.execute(task);
        }
    }

    public HTTPResponse httpRequestRecieved(HTTPRequest request) {
        // Routing ignores the query string, because getPath removes it.
        String path = request.getPath();
        String method = request.getMethod();
        // Services are checked in order. An SCPD URL answers any method, a control URL only POST,
        // and an event URL only SUBSCRIBE or UNSUBSCRIBE. The first match wins, and anything else
        // gets 404.
        if (DESCRIPTION_PATH.equals(path)) {
            return xml(description);
        }
        for (Service service : services) {
            if (path.equals(service.getSCPDURL())) {
                return xml(service.getSCPD());
            }
            if (path.equals(service.getControlURL()) && "POST".equals(method)) {
                return control(service, request);
            }
            if (path.equals(service.getEventSubURL()) && "SUBSCRIBE".equals(method)) {
                return service.subscribe(request);
            }
            if (path.equals(service.getEventSubURL()) && "UNSUBSCRIBE".equals(method)) {
                return service.unsubscribe(request);
            }
        }
        return new HTTPResponse(HTTPStatus.NOT_FOUND);
    }

    private HTTPResponse control(Service service, HTTPRequest request) {
        Action action = null;
        try {
            // The first element in the body names the action by its local name, so u:Play gives
            // Play. Its children are copied to arguments under their element names as they stand.
            Node element = Action.getBodyElement(request.getContentString());
            if (element != null) {
                action = service.getAction(Action.localName(element.getName()));
            }
            if (action != null) {
                for (int i = 0; i < element.getNNodes(); i++) {
                    action.setArgumentValue(element.getNode(i).getName(), element.getNode(i).getValue());
                }
            }
        } catch (ParserException e) {
            // Unparseable XML is answered the same way as an unknown action.
            action = null;
        }
        // A known action on a service without a ServiceControl also gets fault 401.
        if (action == null || service.getServiceControl() == null) {
            return fault(401, "Invalid Action");
        }
        ActionRequest actionRequest = new ActionRequest(request);
        // A false result from the handler becomes a fault: the status the handler set, or 401 when
        // it set none.
        if (!service.getServiceControl().actionControlReceived(actionRequest, action)) {
            return action.getStatusCode() == 0 ? fault(401, "Invalid Action")
                    : fault(action.getStatusCode(), action.getStatusDescription());
        }
        // The body is built before actionControlResponsed runs, so changes that callback makes to
        // the arguments are not sent.
        HTTPResponse response = xml(action.toSOAP(true));
        service.getServiceControl().actionControlResponsed(actionRequest, action);
        return response;
    }

    private static HTTPResponse fault(int code, String description) {
        HTTPResponse response = xml(Action.envelope("<s:Fault><faultcode>s:Client</faultcode>"
                + "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                + "<errorCode>" + code + "</errorCode><errorDescription>"
                + XML.escapeXMLChars(description)
                + "</errorDescription></UPnPError></detail></s:Fault>"));
        // xml sets status 200, and this replaces it with 500 for the fault. Code 402, for example,
        // ends up as <errorCode>402</errorCode> inside UPnPError.
        response.setStatusCode(HTTPStatus.INTERNAL_SERVER_ERROR);
        return response;
    }

    private static HTTPResponse xml(String content) {
        HTTPResponse response = new HTTPResponse(HTTPStatus.OK);
        response.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
        // setContent encodes the text as UTF-8 and sets Content-Length to the byte count, which
        // HTTPServer then keeps.
        response.setContent(content);
        return response;
    }

    private List<String> getSearchTargets() {
        // The order is root device, UDN, device type, then each service type. With two services,
        // an ssdp:all search gets five answers and each announcement sends five messages.
        List<String> targets = new ArrayList<String>();
        targets.add("upnp:rootdevice");
        targets.add(udn);
        targets.add(deviceType);
        for (Service service : services) {
            targets.add(service.getServiceType());
        }
        return targets;
    }

    private String getUSN(String target) {
        // For the UDN target the USN is the bare UDN; any other target gives UDN::target, such as
        // uuid:x::upnp:rootdevice.
        return target.equals(udn) ? udn : udn + "::" + target;
    }

    private void listenSSDP(MulticastSocket socket) {
        // A datagram longer than 2048 bytes is cut off at the buffer's end.
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                // A new packet for each receive resets the length to the full buffer.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                HTTPRequest search = new HTTPRequest();
                // The message is parsed head-only, so any bytes after the headers are ignored.
                // Only M-SEARCH is answered; NOTIFY messages from other devices are not.
                if (search.readPacket(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()), true)
                        && "M-SEARCH".equals(search.getMethod())) {
                    answerSearch(search.getHeaderValue("ST"), packet.getSocketAddress());
                }
            } catch (IOException e) {
                // Any IOException ends listening: receive after stop has closed the socket, or a
                // failed reply.
                return;
            }
        }
    }

    /**
     * Synchronized with stop, so a reply never uses a socket while it is being closed. The null
     * check skips replies once stop has run.
     */
    private synchronized void answerSearch(String searchTarget, SocketAddress from) throws IOException {
        for (String target : getSearchTargets()) {
            // ssdp:all matches every target; otherwise only an exact, case-sensitive match counts,
            // so a search without an ST header gets no answer.
            if (ssdpUnicastSocket != null && ("ssdp:all".equals(searchTarget) || target.equals(searchTarget))) {
                HTTPResponse response = new HTTPResponse(HTTPStatus.OK);
                response.setHeader("CACHE-CONTROL", "max-age=1800");
                response.setHeader("EXT", "");
                response.setHeader("LOCATION", location);
                response.setHeader("SERVER", "Android UPnP/1.0 MediaCenter/1.0");
                response.setHeader("ST", target);
                response.setHeader("USN", getUSN(target));
                // Only the header block is passed, and send adds the blank line that ends it.
                send(response.getHeader(), from);
            }
        }
    }

    private void announce(String nts) {
        for (String target : getSearchTargets()) {
            HTTPRequest notify = new HTTPRequest();
            notify.setMethod("NOTIFY");
            // NOTIFY targets *, and relative is false so that * is kept as it is.
            notify.setURI("*", false);
            notify.setHost(SSDP.ADDRESS + ":" + SSDP.PORT);
            notify.setHeader("CACHE-CONTROL", "max-age=1800");
            notify.setHeader("LOCATION", location);
            notify.setHeader("NT", target);
            notify.setHeader("NTS", nts);
            notify.setHeader("SERVER", "Android UPnP/1.0 MediaCenter/1.0");
            notify.setHeader("USN", getUSN(target));
            try {
                // A failed send for one target is ignored, and the remaining targets are still
                // sent.
                send(notify.getHeader(), SSDP.getGroup());
            } catch (IOException e) {
            }
        }
    }

    private void send(String header, SocketAddress to) throws IOException {
        // The extra CRLF is the blank line that ends the header block; these messages carry no
        // body.
        byte[] message = (header + "\r\n").getBytes(StandardCharsets.UTF_8);
        // Answers and announcements both leave from the unicast socket, so they share that
        // socket's source port.
        ssdpUnicastSocket.send(new DatagramPacket(message, message.length, to));
    }
}
