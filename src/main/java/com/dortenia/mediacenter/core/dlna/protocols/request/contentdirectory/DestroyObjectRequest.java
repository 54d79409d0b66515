/*
 * Reads the ObjectID argument of an incoming DestroyObject action; each subclass decides in
 * actionControlReceived what the service does with that object.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.request.AbstractRequest;
import com.dortenia.mediacenter.core.dlna.service.IServiceControl;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;

/** The DestroyObject action as the ContentDirectory received it. */
public abstract class DestroyObjectRequest extends AbstractRequest {
    public DestroyObjectRequest(Action action) {
        super(action);
    }

    public String getObjectID() {
        // The value comes from the argument list of the wrapped action, looked up by name.
        return getArgumentValue("ObjectID");
    }

    /**
     * The boolean is what the service's dispatcher hands back for the action.
     */
    public abstract boolean actionControlReceived(ActionRequest actionRequest, IServiceControl serviceControl);
}
