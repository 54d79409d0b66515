/*
 * Keeps the method and the request target matched to the first line: setMethod and setURI rebuild
 * it, and readPacket parses both back out of a received line. post opens a new socket for each
 * call, with 30-second connect and read timeouts, writes the request and reads the whole response
 * into memory before the socket closes. HTTPServer records the accepting connection's local
 * address and port through setLocal.
 */
package com.dortenia.mediacenter.core.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * A request: built and posted by a client, or read by HTTPServer from a connection.
 */
public class HTTPRequest extends HTTPPacket {
    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 30000;

    private String method = "GET";
    private String uri = "/";
    private String localAddress;
    private int localPort;

    public HTTPRequest() {
        updateFirstLine();
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
        updateFirstLine();
    }

    public boolean isHeadRequest() {
        return "HEAD".equalsIgnoreCase(method);
    }

    public String getURI() {
        return uri;
    }

    /**
     * @param relative true to keep only the path and query of an absolute URL
     */
    public void setURI(String url, boolean relative) {
        if (relative && url.startsWith("http")) {
            URI parsed = URI.create(url);
            url = parsed.getRawPath().isEmpty() ? "/" : parsed.getRawPath();
            if (parsed.getRawQuery() != null) {
                url += "?" + parsed.getRawQuery();
            }
        }
        this.uri = url;
        updateFirstLine();
    }

    /** The path of the request target, without its query. */
    public String getPath() {
        int query = uri.indexOf('?');
        return query < 0 ? uri : uri.substring(0, query);
    }

    public void setHost(String host) {
        setHeader("Host", host);
    }

    public void setConnection(String connection) {
        setHeader("Connection", connection);
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public int getLocalPort() {
        return localPort;
    }

    /**
     * Package-private; HTTPServer calls it after the request has been read.
     */
    void setLocal(String address, int port) {
        this.localAddress = address;
        this.localPort = port;
    }

    @Override
    protected boolean isRequest() {
        return true;
    }

    @Override
    public boolean readPacket(java.io.InputStream in, boolean headOnly) {
        if (!super.readPacket(in, headOnly)) {
            return false;
        }
        // A first line with fewer than two parts separated by spaces, such as a bare method, is
        // rejected. The version part is not checked.
        String[] parts = firstLine.split(" ");
        if (parts.length < 2) {
            return false;
        }
        method = parts[0];
        uri = parts[1];
        return true;
    }

    /** Sends the request to an absolute URL. */
    public HTTPResponse post(String url) {
        // Rewrites the target to the URL's path and query, and takes the host and port from the
        // URL, using port 80 when none is given.
        setURI(url, true);
        return post(HTTP.getHost(url), HTTP.getPort(url), false);
    }

    /**
     * Sends the request and reads the whole response; a connection failure gives status 500.
     */
    public HTTPResponse post(String host, int port, boolean keepAlive) {
        // Host always carries the port, even when it is 80.
        setHost(host + ":" + port);
        setConnection(keepAlive ? "Keep-Alive" : "close");
        HTTPResponse response = new HTTPResponse();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            write(socket.getOutputStream());
            // A HEAD request tells readPacket not to read a body.
            if (!response.readPacket(socket.getInputStream(), isHeadRequest())) {
                return new HTTPResponse(HTTPStatus.INTERNAL_SERVER_ERROR);
            }
            // The body is read now, while the socket is still open. Try-with-resources closes the
            // socket on return, and any stream kept after that could no longer be read.
            response.getContent();
            return response;
        } catch (IOException e) {
            return new HTTPResponse(HTTPStatus.INTERNAL_SERVER_ERROR);
        }
    }

    private void updateFirstLine() {
        firstLine = method + " " + uri + " HTTP/1.1";
    }
}
