package com.dortenia.mediacenter.core.http;

/** Finds the handler for a request path on the control point's HTTP server. */
public interface HttpRequestHandlerResolver {
    /** @return the handler, or null where none serves the path */
    HTTPRequestListener lookup(String path);
}
