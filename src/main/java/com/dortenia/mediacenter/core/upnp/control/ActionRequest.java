package com.dortenia.mediacenter.core.upnp.control;

import com.dortenia.mediacenter.core.http.HTTPRequest;

/**
 * The SOAP control request as the hosted device received it.
 */
public class ActionRequest {
    /**
     * The local address and port that received the request are all it exposes.
     */
    private final HTTPRequest request;

    public ActionRequest(HTTPRequest request) {
        this.request = request;
    }

    public String getLocalAddress() {
        return request.getLocalAddress();
    }

    public int getLocalPort() {
        return request.getLocalPort();
    }
}
