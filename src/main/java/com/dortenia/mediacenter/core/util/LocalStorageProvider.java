package com.dortenia.mediacenter.core.util;

import android.content.Context;
import android.media.MediaScannerConnection;

public class LocalStorageProvider {
    /** Tells the media scanner about a new or changed file. */
    public static void scanMediaFile(Context context, String path) {
        // No MIME type and no callback, so nothing reports when the scan ends.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static String getTempStoragePath(Context context) {
        return context.getCacheDir().getPath();
    }
}
