/*
 * Parses and writes the HTTP/1.1 wire format shared by requests and responses. readPacket fills
 * the first line and the ordered header list, then either decodes a chunked body into memory or
 * keeps the stream for later. write sends the header block and then the in-memory bytes or a
 * length-bounded copy of the stream. content and contentInputStream are alternative sources:
 * getContent drains the stream into the byte array on first use. setContent and setContentLength
 * keep contentLength in step with the Content-Length header, and HTTPRequest overrides isRequest
 * to change how a body without a length is treated.
 */
package com.dortenia.mediacenter.core.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What requests and responses share: the first line, the header lines and the content, which is
 * either held in memory or read from a stream of a known length.
 */
public class HTTPPacket {
    /**
     * Request line or status line without its CRLF; the subclasses assign it directly and
     * readPacket overwrites it.
     */
    protected String firstLine = "";
    /**
     * Name and value pairs in arrival order. Names are compared without regard to case, and
     * readPacket may add the same name more than once.
     */
    private List<String[]> headers = new ArrayList<String[]>();
    private byte[] content;
    private InputStream contentInputStream;
    /**
     * A value of -1 means unknown: getContent then reads to the end of the stream, and HTTP.copy
     * copies to the end.
     */
    private long contentLength = -1;

    public String getHeaderValue(String name) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    /**
     * Updates the first header whose name matches in any case and keeps its original spelling;
     * otherwise it appends a new header.
     */
    public void setHeader(String name, String value) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                header[1] = value;
                return;
            }
        }
        headers.add(new String[]{name, value});
    }

    /**
     * Drops any pending stream so that write and getContent use these bytes, and sets
     * Content-Length to their count.
     */
    public void setContent(byte[] content) {
        this.content = content;
        this.contentInputStream = null;
        setContentLength(content.length);
    }

    public void setContent(String content) {
        setContent(content.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the whole content into memory, from the stream where there is one. */
    public byte[] getContent() {
        // With a known length, exactly that many bytes are read, or fewer if the stream ends
        // first, and anything after the body stays in the stream. An IOException leaves the
        // content empty. Clearing the stream afterwards makes later calls return the cached bytes.
        if (content == null && contentInputStream != null) {
            try {
                content = contentLength >= 0 ? contentInputStream.readNBytes((int) contentLength)
                        : contentInputStream.readAllBytes();
            } catch (IOException e) {
                content = new byte[0];
            }
            contentInputStream = null;
        }
        return content == null ? new byte[0] : content;
    }

    public String getContentString() {
        return new String(getContent(), StandardCharsets.UTF_8);
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
        setHeader("Content-Length", String.valueOf(contentLength));
    }

    public InputStream getContentInputStream() {
        // With no stream present, this wraps the in-memory bytes, so callers can always read the
        // body as a stream.
        return contentInputStream != null ? contentInputStream : new ByteArrayInputStream(getContent());
    }

    /**
     * contentLength is left unchanged, and write copies that many bytes. If it is -1, write copies
     * to the end of the stream.
     */
    public void setContentInputStream(InputStream contentInputStream) {
        this.contentInputStream = contentInputStream;
        this.content = null;
    }

    public String getHeader() {
        // Ends with the CRLF after the last header but without the blank line. write and
        // Device.send add the blank line.
        StringBuilder header = new StringBuilder(firstLine).append(HTTP.CRLF);
        for (String[] line : headers) {
            header.append(line[0]).append(": ").append(line[1]).append(HTTP.CRLF);
        }
        return header.toString();
    }

    /**
     * Reads the first line and the headers; the content stays in the stream (Content-Length, or
     * to its end) unless it is chunked, which is read whole.
     */
    public boolean readPacket(InputStream in, boolean headOnly) {
        try {
            firstLine = readLine(in);
            if (firstLine == null) {
                return false;
            }
            // Header lines are read until the first empty line or the end of the stream. A line
            // with no colon, or with a colon in the first position, is skipped.
            for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.add(new String[]{line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
                }
            }
            String length = getHeaderValue("Content-Length");
            // A non-numeric Content-Length throws NumberFormatException, and the whole read then
            // returns false.
            contentLength = length != null ? Long.parseLong(length) : -1;
            // HEAD responses and SSDP datagrams are read with headOnly, so no body is taken even
            // when Content-Length is present.
            if (headOnly) {
                content = new byte[0];
            } else if ("chunked".equalsIgnoreCase(getHeaderValue("Transfer-Encoding"))) {
                // contentLength becomes the decoded size, for example 26 for a single chunk of
                // size 1a; the Content-Length header is not changed.
                content = readChunks(in);
                contentLength = content.length;
            } else if (contentLength >= 0 || !isRequest()) {
                contentInputStream = in;
            }
            return true;
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }

    /**
     * Only HTTPRequest returns true. readPacket uses this to decide whether a body without
     * Content-Length is expected.
     */
    protected boolean isRequest() {
        return false;
    }

    /** Writes the header lines, a blank line and the content. */
    public void write(OutputStream out) throws IOException {
        out.write((getHeader() + HTTP.CRLF).getBytes(StandardCharsets.UTF_8));
        // A stream body is copied up to contentLength bytes and then closed, so the stream's bytes
        // are sent only once.
        if (contentInputStream != null) {
            HTTP.copy(contentInputStream, out, contentLength);
            contentInputStream.close();
        } else if (content != null) {
            out.write(content);
        }
        out.flush();
    }

    /**
     * Each chunk is a hex size line (anything after a semicolon is ignored), then that many bytes,
     * then a line break that is skipped. Size 0 ends the body, and one more line is consumed after
     * it. A size that is not hex throws NumberFormatException, which makes readPacket fail.
     */
    private static byte[] readChunks(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String size = readLine(in); size != null; size = readLine(in)) {
            int length = Integer.parseInt(size.split(";")[0].trim(), 16);
            if (length == 0) {
                readLine(in);
                break;
            }
            out.write(in.readNBytes(length));
            readLine(in);
        }
        return out.toByteArray();
    }

    /**
     * Reads bytes up to a line feed and drops every CR. Each byte becomes one char, so bytes above
     * 127 are not decoded as UTF-8. Returns null only when the stream is already at its end; a
     * last line with no line feed is returned as it is.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }
}
