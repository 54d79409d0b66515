/*
 * Builds an action from its SCPD node, taking each argument's name, direction and related state
 * variable, and holds the argument values and a UPnP status. As a client, post serializes the in
 * arguments into a SOAP envelope, sends it to the control URL and copies the response elements
 * back into arguments by local name. As a host, Device parses the request with getBodyElement,
 * fills the arguments and answers with toSOAP(true) or with a fault built from the status.
 */
package com.dortenia.mediacenter.core.upnp;

import com.dortenia.mediacenter.core.http.HTTPRequest;
import com.dortenia.mediacenter.core.http.HTTPResponse;
import com.dortenia.mediacenter.core.http.HTTPStatus;
import com.dortenia.mediacenter.core.xml.Node;
import com.dortenia.mediacenter.core.xml.ParserException;
import com.dortenia.mediacenter.core.xml.XML;

import java.util.ArrayList;
import java.util.List;

/**
 * An action of a service with its arguments; a hosted service fills it from a SOAP request, a
 * control point posts it to the service's control URL.
 */
public class Action {
    private final Service service;
    private final String name;
    private final List<Argument> arguments = new ArrayList<Argument>();
    /**
     * Stays 0 until setStatus is called. Device treats 0 after a failed handler call as fault 401.
     */
    private int statusCode;
    private String statusDescription;

    Action(Service service, Node node) {
        this.service = service;
        this.name = node.getNodeValue("name");
        Node argumentList = node.getNode("argumentList");
        // A missing argumentList gives an action with no arguments.
        for (int i = 0; argumentList != null && i < argumentList.getNNodes(); i++) {
            Node argument = argumentList.getNode(i);
            // Any direction other than exactly in, including a missing one, makes the argument an
            // out argument.
            arguments.add(new Argument(argument.getNodeValue("name"), "in".equals(argument.getNodeValue("direction")),
                    argument.getNodeValue("relatedStateVariable")));
        }
    }

    public String getName() {
        return name;
    }

    public Service getService() {
        return service;
    }

    /**
     * Linear search by exact, case-sensitive name; when names repeat, the first one wins.
     */
    public Argument getArgument(String name) {
        for (Argument argument : arguments) {
            if (argument.getName().equals(name)) {
                return argument;
            }
        }
        return null;
    }

    public String getArgumentValue(String name) {
        Argument argument = getArgument(name);
        return argument == null ? null : argument.getValue();
    }

    /**
     * Names that are not in the argument list are ignored, so response elements unknown to the
     * SCPD are dropped.
     */
    public void setArgumentValue(String name, String value) {
        Argument argument = getArgument(name);
        if (argument != null) {
            argument.setValue(value);
        }
    }

    public void setArgumentValue(String name, int value) {
        setArgumentValue(name, String.valueOf(value));
    }

    /** Copies the value of the argument's related state variable into it. */
    public boolean setArgumentValueFromRelatedStateVariable(String name) {
        Argument argument = getArgument(name);
        if (argument == null) {
            return false;
        }
        // Returns false when the argument is unknown or when the service has no state variable of
        // that name.
        StateVariable stateVariable = service.getStateVariable(argument.getRelatedStateVariableName());
        if (stateVariable == null) {
            return false;
        }
        argument.setValue(stateVariable.getValue());
        return true;
    }

    public void setStatus(int code, String description) {
        this.statusCode = code;
        this.statusDescription = description;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    /** The SOAP body of a request (in arguments) or of a response (out arguments). */
    String toSOAP(boolean response) {
        // isInDirection() != response picks the in arguments for a request and the out arguments
        // for a response. Play with the in argument InstanceID 0 gives <u:Play
        // xmlns:u="type"><InstanceID>0</InstanceID></u:Play>.
        StringBuilder body = new StringBuilder("<u:").append(name).append(response ? "Response" : "")
                .append(" xmlns:u=\"").append(service.getServiceType()).append("\">");
        for (Argument argument : arguments) {
            if (argument.isInDirection() != response) {
                String value = argument.getValue();
                body.append('<').append(argument.getName()).append('>').append(XML.escapeXMLChars(value))
                        .append("</").append(argument.getName()).append('>');
            }
        }
        return envelope(body.append("</u:").append(name).append(response ? "Response>" : ">").toString());
    }

    static String envelope(String body) {
        // The declaration names utf-8, which matches the UTF-8 bytes that setContent(String)
        // writes.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body
                + "</s:Body></s:Envelope>";
    }

    /** The first element in the SOAP body. */
    static Node getBodyElement(String soap) throws ParserException {
        // The whole document is parsed, and the Body is looked up with getNodeEndsWith so that a
        // prefixed name such as s:Body can match. A missing or empty Body gives null.
        Node body = UPnP.getXMLParser().parse(soap).getNodeEndsWith("Body");
        return body == null || body.getNNodes() == 0 ? null : body.getNode(0);
    }

    static String localName(String name) {
        // Drops a namespace prefix: u:PlayResponse gives PlayResponse. A name without a colon is
        // returned whole, because indexOf gives -1.
        return name.substring(name.indexOf(':') + 1);
    }

    /**
     * Calls the action on the remote service: true with the out arguments filled, or false with
     * the UPnP error (or the HTTP status) as the action's status.
     */
    public boolean post() {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("POST");
        request.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
        // The header value is the service type and the action name joined by #, inside double
        // quotes.
        request.setHeader("SOAPACTION", "\"" + service.getServiceType() + "#" + name + "\"");
        request.setContent(toSOAP(false));
        // The control URL is resolved against the description location, and post(url) then cuts it
        // back to a path and takes the host and port from it.
        HTTPResponse response = request.post(service.getDevice().getAbsoluteURL(service.getControlURL()));
        try {
            Node element = getBodyElement(response.getContentString());
            // Success needs both a 2xx status and a body element. The children of that element are
            // matched to arguments by their local names.
            if (HTTPStatus.isSuccessful(response.getStatusCode()) && element != null) {
                for (int i = 0; i < element.getNNodes(); i++) {
                    setArgumentValue(localName(element.getNode(i).getName()), element.getNode(i).getValue());
                }
                return true;
            }
            // errorCode and errorDescription are looked up under the first body element, which is
            // s:Fault when the service answered with a fault.
            Node errorCode = element == null ? null : element.getNodeEndsWith("errorCode");
            if (errorCode != null) {
                Node description = element.getNodeEndsWith("errorDescription");
                // A non-numeric errorCode throws NumberFormatException, and the method falls
                // through to the HTTP status below.
                setStatus(Integer.parseInt(errorCode.getValue()), description == null ? "" : description.getValue());
                return false;
            }
        } catch (ParserException | NumberFormatException e) {
        }
        // Unparseable XML, a fault without an errorCode and a failed connection (status 500 from
        // HTTPRequest.post) all end here, with the HTTP status used as the code.
        setStatus(response.getStatusCode(), "HTTP error");
        return false;
    }
}
