package com.dortenia.mediacenter.core.http;

/** Rewrites a received request before it is dispatched. */
public interface HTTPRequestInterceptor {
    /**
     * Changes the request in place; its headers and content may be replaced.
     */
    void process(HTTPRequest request);
}
