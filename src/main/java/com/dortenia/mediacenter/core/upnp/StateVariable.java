/*
 * Holds one state variable read from an SCPD serviceStateTable entry: its name, whether it is
 * evented, an optional range built from the maximum, and a value that starts at defaultValue or
 * "". Setting a changed value on an evented variable calls back into its Service, which sends the
 * change to subscribers.
 */
package com.dortenia.mediacenter.core.upnp;

import com.dortenia.mediacenter.core.upnp.control.StateVariableEventListener;
import com.dortenia.mediacenter.core.xml.Node;

public class StateVariable {
    private final Service service;
    private final String name;
    private final boolean sendEvents;
    private final AllowedValueRange allowedValueRange;
    private String value;
    private StateVariableEventListener eventListener;

    StateVariable(Service service, Node node) {
        this.service = service;
        this.name = node.getNodeValue("name");
        // Only the exact attribute value "yes" turns on eventing; a missing attribute reads as ""
        // and means no events.
        this.sendEvents = "yes".equals(node.getAttributeValue("sendEvents"));
        Node range = node.getNode("allowedValueRange");
        this.allowedValueRange = range == null ? null : new AllowedValueRange(range.getNodeValue("maximum"));
        this.value = node.getNodeValue("defaultValue");
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** An evented variable whose value changes notifies the service's subscribers. */
    public void setValue(String value) {
        String old = this.value;
        // Null is stored as "", and no event is sent when the value does not change. For example,
        // setting "5" while the value is already "5" sends nothing.
        this.value = value == null ? "" : value;
        if (sendEvents && !this.value.equals(old)) {
            service.notifySubscribers(this);
        }
    }

    public boolean isSendEvents() {
        return sendEvents;
    }

    public AllowedValueRange getAllowedValueRange() {
        return allowedValueRange;
    }

    public StateVariableEventListener getEventListener() {
        return eventListener;
    }

    public void setEventListener(StateVariableEventListener eventListener) {
        this.eventListener = eventListener;
    }
}
