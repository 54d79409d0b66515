/*
 * Answers ExportResource with the source or destination faults, or with a TransferID out argument,
 * and keeps the service's transfer state variables in step.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory.ExportResourceRequest;
import com.dortenia.mediacenter.core.dlna.protocols.response.AbstractResponse;

public class ExportResourceResponse extends AbstractResponse {
    public ExportResourceResponse(ExportResourceRequest request) {
        super(request);
    }

    public boolean returnNoSuchSourceResource() {
        // Returns false after setting code 714; the destination case uses 718.
        return returnError(714, "No such source resource");
    }

    public boolean returnNoSuchDestinationResource() {
        return returnError(718, "No such destination resource");
    }

    public void setTransferID(int transferID) {
        setArgumentValue("TransferID", String.valueOf(transferID));
    }

    /**
     * Copies whatever the TransferID argument holds at call time, so call it after setTransferID;
     * e.g. setTransferID(3) and then this method gives A_ARG_TYPE_TransferID "3".
     */
    public void setTransferIDStateVarFromArgument() {
        setStateVariable("A_ARG_TYPE_TransferID", getArgumentValue("TransferID"));
    }

    /**
     * Null when the service has no TransferIDs variable.
     */
    public String getTransferIDs() {
        return getStateVariable("TransferIDs");
    }

    public void setTransferIDs(String transferIDs) {
        setStateVariable("TransferIDs", transferIDs);
    }

    public void setSystemUpdateID(int systemUpdateID) {
        setStateVariable("SystemUpdateID", String.valueOf(systemUpdateID));
    }
}
