/*
 * Wraps one UPnP Action so that subclasses can expose its arguments through named getters and
 * setters.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request;

import com.dortenia.mediacenter.core.upnp.Action;

/** Typed access to the arguments of an action. */
public abstract class AbstractRequest {
    private final Action action;

    public AbstractRequest(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    protected String getArgumentValue(String name) {
        // Values come back as strings, exactly as the action holds them.
        return action.getArgumentValue(name);
    }
}
