/*
 * Static helpers: a URL's host and port read with java.net.URI, and a stream copy done in 8 KiB
 * chunks and bounded by a byte count.
 */
package com.dortenia.mediacenter.core.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

    /** Copies the given number of bytes, or to the end of the stream where it is negative. */
    public static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[CHUNK_SIZE];
        int read;
        // Each read asks for at most the bytes still owed, and the loop stops when length reaches
        // zero or the stream ends. With length 20000 the reads ask for 8192, 8192, then 3616.
        while (length != 0 && (read = in.read(buffer, 0,
                (int) (length < 0 ? buffer.length : Math.min(buffer.length, length)))) > 0) {
            out.write(buffer, 0, read);
            length -= read;
        }
    }
}
