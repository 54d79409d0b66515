/*
 * Maps a UPnP class to audio, video or image by prefix and gives that type's default mime type;
 * isImageType works on a mime type instead.
 */
package com.dortenia.mediacenter.core.dlna.enumeration;

/** The media classes of DIDL-Lite items, with a default mime type each. */
public enum MediaClassType {
    AUDIO("object.item.audioItem", "audio/mpeg"),
    VIDEO("object.item.videoItem", "video/mp4"),
    IMAGE("object.item.imageItem", "image/jpeg");

    private final String upnpClass;
    private final String defaultMime;

    MediaClassType(String upnpClass, String defaultMime) {
        this.upnpClass = upnpClass;
        this.defaultMime = defaultMime;
    }

    public String getDefaultMime() {
        return defaultMime;
    }

    public static MediaClassType getMediaClassTypeByClass(String upnpClass) {
        for (MediaClassType type : values()) {
            // This is a prefix match, so subclasses count: "object.item.audioItem.musicTrack"
            // gives AUDIO, while null or any other class gives null.
            if (upnpClass != null && upnpClass.startsWith(type.upnpClass)) {
                return type;
            }
        }
        return null;
    }

    public static String getDefaultMime(String upnpClass) {
        MediaClassType type = getMediaClassTypeByClass(upnpClass);
        // Null for a class that no type matches.
        return type == null ? null : type.getDefaultMime();
    }

    public static boolean isImageType(String mime) {
        // Any mime type under image/ counts, whatever its subtype.
        return mime != null && mime.startsWith("image/");
    }
}
