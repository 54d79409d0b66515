/*
 * Writes the transfer length, total and status into the service's state variables.
 * GetTransferProgress later copies these into its out arguments.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.request.AbstractRequest;
import com.dortenia.mediacenter.core.dlna.protocols.response.AbstractResponse;

/** The transfer state variables that GetTransferProgress answers from. */
public class GetTransferProgressResponse extends AbstractResponse {
    public GetTransferProgressResponse(AbstractRequest request) {
        super(request);
    }

    public void setTransferLengthStateVar(long length) {
        // Stored as decimal text: 1048576 becomes "1048576".
        setStateVariable("A_ARG_TYPE_TransferLength", String.valueOf(length));
    }

    public void setTransferTotalStateVar(long total) {
        setStateVariable("A_ARG_TYPE_TransferTotal", String.valueOf(total));
    }

    public void setTransferStatusStateVar(String status) {
        setStateVariable("A_ARG_TYPE_TransferStatus", status);
    }

    public String getTransferStatusStateVar() {
        // Null when the service declares no such variable or it holds no value.
        return getStateVariable("A_ARG_TYPE_TransferStatus");
    }
}
