/*
 * Works on the whole body in memory through getContent. It searches the text for the first
 * boundary, then the blank line that ends that part's headers, then the next boundary preceded by
 * CRLF.
 */
package com.dortenia.mediacenter.core.http.interceptor;

import com.dortenia.mediacenter.core.http.HTTPRequest;
import com.dortenia.mediacenter.core.http.HTTPRequestInterceptor;

import java.nio.charset.StandardCharsets;

/**
 * Makes the first part of a multipart/form-data request the request's content and type.
 */
public class MultiPartRequestInterceptor implements HTTPRequestInterceptor {
    public void process(HTTPRequest request) {
        String type = request.getHeaderValue("Content-Type");
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data") || !type.contains("boundary=")) {
            return;
        }
        // Quotes and any later parameters are removed: boundary="abc"; x=y gives --abc.
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        // one byte a char, so indexes in the text are indexes in the bytes
        String body = new String(request.getContent(), StandardCharsets.ISO_8859_1);
        // When start is -1, the following searches begin at 0. The check below catches any marker
        // that is missing.
        int start = body.indexOf(boundary);
        int headersEnd = body.indexOf("\r\n\r\n", start);
        int end = body.indexOf("\r\n" + boundary, headersEnd);
        // If any of the three markers is missing, the request is left as it was.
        if (start < 0 || headersEnd < 0 || end < 0) {
            return;
        }
        String partType = "application/octet-stream";
        for (String header : body.substring(start + boundary.length(), headersEnd).split("\r\n")) {
            if (header.toLowerCase().startsWith("content-type:")) {
                // 13 is the length of content-type:. When a part has several Content-Type lines,
                // the last one wins.
                partType = header.substring(13).trim();
            }
        }
        request.setHeader("Content-Type", partType);
        request.setContent(body.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
    }
}
