/*
 * Reads the ContainerID and Elements arguments of a received CreateObject action; each subclass
 * handles the action in actionControlReceived and returns a boolean result.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.request.AbstractRequest;
import com.dortenia.mediacenter.core.dlna.service.IServiceControl;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;

/** The CreateObject action as the ContentDirectory received it. */
public abstract class CreateObjectRequest extends AbstractRequest {
    public CreateObjectRequest(Action action) {
        super(action);
    }

    public String getContainerID() {
        return getArgumentValue("ContainerID");
    }

    /**
     * Elements carries the DIDL-Lite description of the object to create, as ContentDirectory
     * defines it.
     */
    public String getElements() {
        return getArgumentValue("Elements");
    }

    public abstract boolean actionControlReceived(ActionRequest actionRequest, IServiceControl serviceControl);
}
