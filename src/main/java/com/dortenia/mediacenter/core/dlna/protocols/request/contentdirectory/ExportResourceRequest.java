/*
 * Reads the SourceURI and DestinationURI arguments of an incoming ExportResource action; each
 * subclass carries out the transfer in actionControlReceived.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.request.AbstractRequest;
import com.dortenia.mediacenter.core.dlna.service.IServiceControl;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;

/** The ExportResource action as the ContentDirectory received it. */
public abstract class ExportResourceRequest extends AbstractRequest {
    public ExportResourceRequest(Action action) {
        super(action);
    }

    public String getSourceURI() {
        // Both getters read argument values by name from the wrapped action.
        return getArgumentValue("SourceURI");
    }

    public String getDestinationURI() {
        return getArgumentValue("DestinationURI");
    }

    /**
     * The result is what the service's dispatcher hands back for the action.
     */
    public abstract boolean actionControlReceived(ActionRequest actionRequest, IServiceControl serviceControl);
}
