/*
 * Reads the out arguments of a Browse or Search answer from the action and keeps an object that
 * the caller passed in with the request.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.request.AbstractRequest;
import com.dortenia.mediacenter.core.dlna.protocols.response.AbstractResponse;

/** The answer of a Browse (and of a Search, which has the same out arguments). */
public class BrowseResponse extends AbstractResponse {
    /**
     * Held and handed back unchanged; SearchResponse passes null.
     */
    private final Object requestUserData;

    public BrowseResponse(AbstractRequest request, Object requestUserData) {
        super(request);
        this.requestUserData = requestUserData;
    }

    /** The DIDL-Lite document. */
    public String getResult() {
        return getArgumentValue("Result");
    }

    public int getNumberReturned() {
        // Integer.parseInt throws NumberFormatException when the argument is missing or is not a
        // decimal number; TotalMatches behaves the same.
        return Integer.parseInt(getArgumentValue("NumberReturned"));
    }

    public int getTotalMatches() {
        return Integer.parseInt(getArgumentValue("TotalMatches"));
    }

    public String getUpdateID() {
        return getArgumentValue("UpdateID");
    }

    public Object getRequestUserData() {
        return requestUserData;
    }
}
