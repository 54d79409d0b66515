/*
 * Named status codes, a success test and the reason phrases used in status lines.
 */
package com.dortenia.mediacenter.core.http;

public class HTTPStatus {
    public static final int OK = 200;
    public static final int PARTIAL_CONTENT = 206;
    public static final int BAD_REQUEST = 400;
    public static final int NOT_FOUND = 404;
    public static final int PRECONDITION_FAILED = 412;
    public static final int INTERNAL_SERVER_ERROR = 500;

    public static boolean isSuccessful(int statusCode) {
        // Covers every 2xx code, for example 206 for partial content, not only 200.
        return statusCode >= 200 && statusCode < 300;
    }

    public static String getReason(int statusCode) {
        switch (statusCode) {
            case OK: return "OK";
            case PARTIAL_CONTENT: return "Partial Content";
            case BAD_REQUEST: return "Bad Request";
            case NOT_FOUND: return "Not Found";
            case PRECONDITION_FAILED: return "Precondition Failed";
            case INTERNAL_SERVER_ERROR: return "Internal Server Error";
            // A code without a named constant gets the generic phrase Status, so 302 gives the
            // line HTTP/1.1 302 Status.
            default: return "Status";
        }
    }
}
