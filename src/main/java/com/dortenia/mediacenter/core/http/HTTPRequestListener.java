/*
 * A callback that turns a received request into the response to send back.
 */
package com.dortenia.mediacenter.core.http;

public interface HTTPRequestListener {
    HTTPResponse httpRequestRecieved(HTTPRequest request);
}
