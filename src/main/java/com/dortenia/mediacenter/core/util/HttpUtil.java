/*
 * Builds plain-HTTP clients and reads the query parameters out of URIs. Each call to
 * getDefaultHttpClient returns a separate client with its own single-connection manager, so
 * clients share no connections.
 */
package com.dortenia.mediacenter.core.util;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class HttpUtil {
    /**
     * In milliseconds, giving 30 seconds for both the connect timeout and the socket read timeout.
     */
    private static final int TIMEOUT = 30000;

    /**
     * A new plain-HTTP client with connect and read timeouts; its caller shuts it down. Its own
     * connection manager keeps the builder off the SSL classes, which Android's copies lack.
     */
    public static HttpClient getDefaultHttpClient() {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build();
        // Only the http scheme is registered, so this client has no socket factory for https URLs.
        BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        return HttpClientBuilder.create().setConnectionManager(connectionManager).setDefaultRequestConfig(config).build();
    }

    /** The decoded query parameters of a URI. */
    public static ParameterList getParameterList(String uri) {
        ParameterList parameters = new ParameterList();
        try {
            // URI.create throws IllegalArgumentException on a malformed URI; that is caught and
            // the list comes back empty. For example, "/a?x=1&y=%20" gives x="1" and y=" ".
            parameters.addAll(URLEncodedUtils.parse(URI.create(uri), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
        }
        return parameters;
    }

    public static class ParameterList extends ArrayList<NameValuePair> {
        /**
         * Matches names exactly, including case, and returns the first pair's value, so a later
         * pair with the same name is never seen; returns null when no pair matches.
         */
        public String getValue(String name) {
            for (NameValuePair pair : this) {
                if (pair.getName().equals(name)) {
                    return pair.getValue();
                }
            }
            return null;
        }
    }
}
