package com.dortenia.mediacenter.core.http;

import java.net.URI;

public class HTTP {
    public static final String CRLF = "\r\n";

    private static final int CHUNK_SIZE = 8 * 1024;

    public static String getHost(String url) {
        return URI.create(url).getHost();
    }

    public static int getPort(String url) {
        int port = URI.create(url).getPort();
        return port == -1 ? 80 : port;
    }

    public static int getChunkSize() {
        return CHUNK_SIZE;
    }
}
