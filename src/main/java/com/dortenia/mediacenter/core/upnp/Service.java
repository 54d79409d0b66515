/*
 * Holds one service of a device as read from its description element, loads its SCPD into an
 * action list and state variables, and on the hosting side answers event SUBSCRIBE and UNSUBSCRIBE
 * requests. The constructor reads only the URLs, so getAction and getStateVariable find nothing
 * until loadSCPD has run. A new subscription gets a random uuid SID, its callback URL and an
 * expiry, and at once receives one event listing every evented variable. After that,
 * StateVariable.setValue calls notifySubscribers, which sends the changed variable to each live
 * subscriber and drops expired ones. The sid field is separate: it holds a control point's own
 * subscription to a remote service.
 */
package com.dortenia.mediacenter.core.upnp;

import com.dortenia.mediacenter.core.dlna.service.IServiceControl;
import com.dortenia.mediacenter.core.http.HTTPRequest;
import com.dortenia.mediacenter.core.http.HTTPResponse;
import com.dortenia.mediacenter.core.http.HTTPStatus;
import com.dortenia.mediacenter.core.upnp.device.InvalidDescriptionException;
import com.dortenia.mediacenter.core.xml.Node;
import com.dortenia.mediacenter.core.xml.ParserException;
import com.dortenia.mediacenter.core.xml.XML;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A service of a device: its URLs, its SCPD (actions and state variables) and, on a hosted
 * device, its control and its event subscribers.
 */
public class Service {
    private final Device device;
    private final String serviceType;
    private final String scpdURL;
    private final String controlURL;
    private final String eventSubURL;
    /**
     * Raw SCPD text, set only after it has parsed.
     */
    private String scpd;
    /**
     * Null before loadSCPD or when the SCPD has no actionList, in which case getAction returns
     * null for every name.
     */
    private Node actionList;
    private final List<StateVariable> stateVariables = new ArrayList<StateVariable>();
    private IServiceControl serviceControl;
    /**
     * Copy-on-write, so each loop runs over a snapshot: notifySubscribers can remove entries while
     * iterating, and concurrent subscribe and unsubscribe calls do not disturb a loop in progress.
     */
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<Subscriber>();
    private String sid;

    /**
     * getNodeValue gives "" for a missing child, so a missing URL or type is stored as "", not
     * null.
     */
    Service(Device device, Node node) {
        this.device = device;
        this.serviceType = node.getNodeValue("serviceType");
        this.scpdURL = node.getNodeValue("SCPDURL");
        this.controlURL = node.getNodeValue("controlURL");
        this.eventSubURL = node.getNodeValue("eventSubURL");
    }

    public void loadSCPD(String scpd) throws InvalidDescriptionException {
        Node root;
        try {
            // Parsing comes before any field is assigned, so an SCPD that fails to parse leaves
            // the previously loaded actions and variables in place.
            root = UPnP.getXMLParser().parse(scpd);
        } catch (ParserException e) {
            throw new InvalidDescriptionException("Invalid SCPD of " + serviceType, e);
        }
        this.scpd = scpd;
        this.actionList = root.getNode("actionList");
        // Cleared so that loading a second SCPD replaces the variables instead of appending
        // duplicates.
        stateVariables.clear();
        Node table = root.getNode("serviceStateTable");
        // A missing serviceStateTable leaves the service with no state variables.
        for (int i = 0; table != null && i < table.getNNodes(); i++) {
            stateVariables.add(new StateVariable(this, table.getNode(i)));
        }
    }

    /** A new Action for each call, so that concurrent requests keep their own arguments. */
    public Action getAction(String name) {
        for (int i = 0; actionList != null && i < actionList.getNNodes(); i++) {
            if (name.equals(actionList.getNode(i).getNodeValue("name"))) {
                return new Action(this, actionList.getNode(i));
            }
        }
        return null;
    }

    public StateVariable getStateVariable(String name) {
        for (StateVariable stateVariable : stateVariables) {
            if (stateVariable.getName().equals(name)) {
                return stateVariable;
            }
        }
        return null;
    }

    public List<StateVariable> getStateVariables() {
        // Returns the list itself, not a copy, and loadSCPD clears and refills that same list.
        return stateVariables;
    }

    public Device getDevice() {
        return device;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getSCPDURL() {
        return scpdURL;
    }

    public String getControlURL() {
        return controlURL;
    }

    public String getEventSubURL() {
        return eventSubURL;
    }

    String getSCPD() {
        return scpd;
    }

    public IServiceControl getServiceControl() {
        return serviceControl;
    }

    public void setServiceControl(IServiceControl serviceControl) throws InvalidDescriptionException {
        // The field is set before initialize runs, so initialize can already reach it through
        // getServiceControl; if initialize throws, the field stays set.
        this.serviceControl = serviceControl;
        serviceControl.initialize(this);
    }

    /** The subscription id a control point holds for this remote service, or null. */
    public String getSID() {
        return sid;
    }

    public void setSID(String sid) {
        this.sid = sid;
    }

    HTTPResponse subscribe(HTTPRequest request) {
        // A missing or unparsable TIMEOUT header falls back to 1800 seconds.
        long timeout = parseTimeout(request.getHeaderValue("TIMEOUT"));
        String sid = request.getHeaderValue("SID");
        // A SID header marks a renewal, which only pushes the expiry forward; an unknown SID is
        // answered with 412.
        if (sid != null) {
            Subscriber subscriber = findSubscriber(sid);
            if (subscriber == null) {
                return new HTTPResponse(HTTPStatus.PRECONDITION_FAILED);
            }
            // For example, "Second-300" gives an expiry 300000 ms after now.
            subscriber.expiry = System.currentTimeMillis() + timeout * 1000;
            return subscribed(sid, timeout);
        }
        String callback = request.getHeaderValue("CALLBACK");
        // A new subscription needs both a CALLBACK header and NT equal to "upnp:event".
        if (callback == null || !"upnp:event".equals(request.getHeaderValue("NT"))) {
            return new HTTPResponse(HTTPStatus.PRECONDITION_FAILED);
        }
        int end = callback.indexOf('>');
        Subscriber subscriber = new Subscriber("uuid:" + UUID.randomUUID(),
                callback.substring(callback.indexOf('<') + 1, end < 0 ? callback.length() : end),
                System.currentTimeMillis() + timeout * 1000);
        // The listeners run before the subscriber is added, so a value they set through setValue
        // goes only to existing subscribers and reaches the new one through the initial event.
        List<StateVariable> evented = new ArrayList<StateVariable>();
        for (StateVariable stateVariable : stateVariables) {
            if (stateVariable.isSendEvents()) {
                if (stateVariable.getEventListener() != null) {
                    stateVariable.getEventListener().eventNewSubscriptionRecieved(stateVariable);
                }
                evented.add(stateVariable);
            }
        }
        subscribers.add(subscriber);
        // The initial event carries all evented variables at their current values.
        notify(subscriber, evented);
        return subscribed(subscriber.sid, timeout);
    }

    HTTPResponse unsubscribe(HTTPRequest request) {
        // A request without SID gives null here, matches no subscriber and gets 412.
        Subscriber subscriber = findSubscriber(request.getHeaderValue("SID"));
        if (subscriber == null) {
            return new HTTPResponse(HTTPStatus.PRECONDITION_FAILED);
        }
        subscribers.remove(subscriber);
        return new HTTPResponse(HTTPStatus.OK);
    }

    void notifySubscribers(StateVariable stateVariable) {
        List<StateVariable> changed = new ArrayList<StateVariable>();
        changed.add(stateVariable);
        for (Subscriber subscriber : subscribers) {
            // Expired subscribers are removed only when a later change is sent, not by a timer.
            if (subscriber.expiry < System.currentTimeMillis()) {
                subscribers.remove(subscriber);
            } else {
                notify(subscriber, changed);
            }
        }
    }

    private void notify(final Subscriber subscriber, List<StateVariable> stateVariables) {
        // The body is built now, so the event carries the values at this moment even though the
        // POST runs later.
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?>"
                + "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
        for (StateVariable stateVariable : stateVariables) {
            body.append("<e:property><").append(stateVariable.getName()).append('>')
                    .append(XML.escapeXMLChars(stateVariable.getValue()))
                    .append("</").append(stateVariable.getName()).append("></e:property>");
        }
        body.append("</e:propertyset>");
        final HTTPRequest request = new HTTPRequest();
        request.setMethod("NOTIFY");
        request.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
        request.setHeader("NT", "upnp:event");
        request.setHeader("NTS", "upnp:propchange");
        request.setHeader("SID", subscriber.sid);
        // Post-increment: a subscriber's first event has SEQ 0, the next 1, and so on.
        request.setHeader("SEQ", String.valueOf(subscriber.seq++));
        request.setContent(body.toString());
        // Only the POST to the callback URL runs inside the Runnable given to the device.
        device.schedule(new Runnable() {
            public void run() {
                request.post(subscriber.callback);
            }
        });
    }

    private Subscriber findSubscriber(String sid) {
        for (Subscriber subscriber : subscribers) {
            if (subscriber.sid.equals(sid)) {
                return subscriber;
            }
        }
        return null;
    }

    private static HTTPResponse subscribed(String sid, long timeout) {
        HTTPResponse response = new HTTPResponse(HTTPStatus.OK);
        response.setHeader("SID", sid);
        response.setHeader("TIMEOUT", "Second-" + timeout);
        return response;
    }

    private static long parseTimeout(String value) {
        try {
            // "Second-300" has its first seven characters dropped and parses to 300. A null value,
            // or a value such as "Second-infinite", throws and gives 1800.
            return Long.parseLong(value.substring("Second-".length()));
        } catch (RuntimeException e) {
            return 1800;
        }
    }

    /**
     * One subscription: its SID, callback URL, expiry in epoch milliseconds, and the SEQ its next
     * event will carry.
     */
    private static class Subscriber {
        final String sid;
        final String callback;
        long expiry;
        long seq;

        Subscriber(String sid, String callback, long expiry) {
            this.sid = sid;
            this.callback = callback;
            this.expiry = expiry;
        }
    }
}
