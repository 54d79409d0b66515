/*
 * Sets the status line from a code and its reason phrase, and reads the code back as the second
 * token separated by spaces, giving 0 when that token is missing or not a number.
 */
package com.dortenia.mediacenter.core.http;

public class HTTPResponse extends HTTPPacket {
    public HTTPResponse() {
        setStatusCode(HTTPStatus.OK);
    }

    public HTTPResponse(int statusCode) {
        setStatusCode(statusCode);
    }

    public void setStatusCode(int statusCode) {
        firstLine = "HTTP/1.1 " + statusCode + " " + HTTPStatus.getReason(statusCode);
    }

    public int getStatusCode() {
        String[] parts = firstLine.split(" ");
        try {
            return Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
