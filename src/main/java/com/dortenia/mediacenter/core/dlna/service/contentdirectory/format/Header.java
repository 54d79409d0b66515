package com.dortenia.mediacenter.core.dlna.service.contentdirectory.format;

public class Header {
    /** The extension of a file name, without its dot; null where there is none. */
    public static String getSuffix(String name) {
        // The last dot counts: "a.tar.gz" gives "gz", "name." gives "", and null gives null.
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }
}
