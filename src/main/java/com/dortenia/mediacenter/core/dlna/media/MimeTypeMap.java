/*
 * Holds a fixed table of extensions and mime types in one shared instance, and answers whether an
 * extension is known and which extension belongs to a mime type, both without regard to case.
 */
package com.dortenia.mediacenter.core.dlna.media;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** File extensions of the media types the media center handles. */
public class MimeTypeMap {
    private static final MimeTypeMap singleton = new MimeTypeMap();

    private final Set<String> extensions = new HashSet<String>();
    private final Map<String, String> mimeToExtension = new HashMap<String, String>();

    private MimeTypeMap() {
        // The table holds pairs of extension then mime type; wav appears twice so that both
        // audio/wav and audio/x-wav map back to it.
        String[] table = {"mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/wav",
                "wav", "audio/x-wav", "ogg", "audio/ogg", "flac", "audio/flac", "wma", "audio/x-ms-wma",
                "mp4", "video/mp4", "mpg", "video/mpeg", "avi", "video/x-msvideo", "mkv", "video/x-matroska",
                "wmv", "video/x-ms-wmv", "3gp", "video/3gpp", "ts", "video/mp2t", "jpg", "image/jpeg",
                "png", "image/png", "gif", "image/gif", "bmp", "image/bmp", "m3u", "audio/x-mpegurl"};
        for (int i = 0; i < table.length; i += 2) {
            extensions.add(table[i]);
            // The set drops the repeated wav; a mime type listed twice would keep its last
            // extension.
            mimeToExtension.put(table[i + 1], table[i]);
        }
    }

    public static MimeTypeMap getSingleton() {
        return singleton;
    }

    public boolean hasExtension(String extension) {
        return extension != null && extensions.contains(extension.toLowerCase(Locale.ROOT));
    }

    public String getExtensionFromMimeType(String mimeType) {
        // "Audio/MPEG" gives "mp3"; an unknown or null type gives null.
        return mimeType == null ? null : mimeToExtension.get(mimeType.toLowerCase(Locale.ROOT));
    }
}
