/*
 * Answers DestroyObject with one of three faults (701, 711, 713), each set on the action with a
 * false return.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory.DestroyObjectRequest;
import com.dortenia.mediacenter.core.dlna.protocols.response.AbstractResponse;

public class DestroyObjectResponse extends AbstractResponse {
    public DestroyObjectResponse(DestroyObjectRequest request) {
        super(request);
    }

    /**
     * Return this value from the handler so that the action ends as a fault.
     */
    public boolean returnNoSuchObject() {
        return returnError(701, "No such object");
    }

    public boolean returnRestrictedObject() {
        return returnError(711, "Restricted object");
    }

    public boolean returnRestrictedParentObject() {
        return returnError(713, "Restricted parent object");
    }
}
