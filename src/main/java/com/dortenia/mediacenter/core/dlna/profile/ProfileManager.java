package com.dortenia.mediacenter.core.dlna.profile;

import java.util.HashMap;
import java.util.Map;

/** DLNA media format profiles (DLNA.ORG_PN) and their mime types. */
public class ProfileManager {
    /**
     * Filled once in the static block; nothing writes to it afterwards.
     */
    private static final Map<String, String> profiles = new HashMap<String, String>();

    static {
        // Pairs of profile name and mime type. Several profiles share a mime type, so the map only
        // goes from profile to mime type.
        String[] table = {"MP3", "audio/mpeg", "MP3X", "audio/mpeg", "AAC_ISO", "audio/mp4", "AAC_ISO_320", "audio/mp4",
                "LPCM", "audio/L16", "WMABASE", "audio/x-ms-wma", "WMAFULL", "audio/x-ms-wma",
                "JPEG_SM", "image/jpeg", "JPEG_MED", "image/jpeg", "JPEG_LRG", "image/jpeg", "JPEG_TN", "image/jpeg",
                "PNG_LRG", "image/png", "PNG_TN", "image/png", "MPEG_PS_PAL", "video/mpeg", "MPEG_PS_NTSC", "video/mpeg",
                "AVC_MP4_BL_CIF15_AAC_520", "video/mp4", "AVC_MP4_MP_SD_AAC_MULT5", "video/mp4"};
        for (int i = 0; i < table.length; i += 2) {
            profiles.put(table[i], table[i + 1]);
        }
    }

    /** The mime type of the profile, null if the profile is unknown. */
    public static String getProfilesMimeTypeByPn(String pn) {
        // Exact, case-sensitive match on the name.
        return profiles.get(pn);
    }
}
