package com.dortenia.mediacenter.core.util;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.format.Header;
import com.dortenia.mediacenter.core.http.HTTP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies a stream into a file and tells a listener how it ended. */
public class MonitorFileUtil {
    public interface Listener {
        void onStop(long size, boolean successful);
    }

    public static String getSuffix(String name) {
        return Header.getSuffix(name);
    }

    /**
     * Copies total bytes, or everything where the stream is chunked or its length unknown, and
     * reports the bytes written.
     */
    public static void copyWithChunk(InputStream in, long total, File file, Listener listener, boolean chunked,
            boolean append) throws IOException {
        // Measured before opening, since opening without append truncates; size then counts only
        // this call's bytes, e.g. 1000 before and 1500 after gives 500.
        long before = append && file.exists() ? file.length() : 0;
        try (OutputStream out = new FileOutputStream(file, append)) {
            HTTP.copy(in, out, chunked ? -1 : total);
        }
        long size = file.length() - before;
        if (listener != null) {
            // With no expected length, any finish counts as success.
            listener.onStop(size, chunked || total < 0 || size == total);
        }
    }
}
