/*
 * Gives each response one action, taken from its request, for writing out arguments, a fault
 * status, or state variables of the action's service. Subclasses name the arguments and variables;
 * this base only does the lookups.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response;

import com.dortenia.mediacenter.core.dlna.protocols.request.AbstractRequest;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.StateVariable;

/** Writes the out arguments, the error or the service's state variables of a request's action. */
public abstract class AbstractResponse {
    /**
     * This is the request's own action object, so out arguments written here land on the action
     * the request was read from.
     */
    private final Action action;

    public AbstractResponse(AbstractRequest request) {
        this.action = request.getAction();
    }

    /**
     * Always returns false, so a handler can end with return returnError(...) and the action is
     * answered as a fault.
     */
    protected boolean returnError(int code, String description) {
        action.setStatus(code, description);
        return false;
    }

    protected void setArgumentValue(String name, String value) {
        action.setArgumentValue(name, value);
    }

    protected String getArgumentValue(String name) {
        return action.getArgumentValue(name);
    }

    /**
     * A name the service does not declare is ignored without error.
     */
    protected void setStateVariable(String name, String value) {
        StateVariable stateVariable = action.getService().getStateVariable(name);
        if (stateVariable != null) {
            stateVariable.setValue(value);
        }
    }

    protected String getStateVariable(String name) {
        StateVariable stateVariable = action.getService().getStateVariable(name);
        // Gives null both for an unknown variable and for a variable that holds no value.
        return stateVariable == null ? null : stateVariable.getValue();
    }
}
