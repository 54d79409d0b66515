/*
 * Stores bitmaps as PNG files on disk, one file per string key, inside a ".cache" folder under a
 * base directory. Every operation turns the key into a file path through getCacheFile, which
 * hashes the key into a file name. The base directory is resolved lazily: if neither setter is
 * called first, the context's temp storage path is used and then kept. Write errors are only
 * logged, and a missing entry reads back as null.
 */
package com.dortenia.mediacenter.plugins.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dortenia.mediacenter.common.logging.Log;
import com.dortenia.mediacenter.common.logging.LogFactory;
import com.dortenia.mediacenter.core.util.LocalStorageProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class LocalBitmapCache implements IImageCache<String> {

    private Log logger = LogFactory.getLog(LocalBitmapCache.class);
    private static final String cacheFolderName = ".cache";
    /**
     * Base directory without the ".cache" suffix; for example "/tmp" yields files under
     * "/tmp/.cache".
     */
    private String cacheDirectory;
    private Context context;



    public LocalBitmapCache(Context context) {
        this.context = context;
    }

    public void setCacheDirectory(String cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    public void setCacheDirectory(File cacheDirectory) {
        this.cacheDirectory = cacheDirectory.getPath();
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        File cacheFile = getCacheFile(key);

        // The parent is the ".cache" folder; mkdirs also creates any missing ancestors so the file
        // can be created.
        if (!cacheFile.getParentFile().exists()) {
            cacheFile.getParentFile().mkdirs();
        }

        try {
            if (cacheFile.exists() == false) {
                cacheFile.createNewFile();
            }

            // Try-with-resources closes the stream even if compress throws; FileOutputStream
            // truncates any previous entry for the same key.
            try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
        } catch (IOException e) {
            // The caller gets no signal of the failure, so a later getBitmap may return null.
            logger.debug("Save cache error. key: " + key);
        }
    }

    @Override
    public Bitmap getBitmap(String key) {
        File cacheFile = getCacheFile(key);
        if (cacheFile.exists()) {
            // decodeFile returns null for an unreadable file, so callers cannot tell a corrupt
            // entry from a missing one.
            return BitmapFactory.decodeFile(cacheFile.getPath());
        }

        return null;
    }

    @Override
    public void remove(String key) {
        File cacheFile = getCacheFile(key);
        if (cacheFile.exists()) {
            cacheFile.delete();
            logger.debug("remove cache. key: " + key);
        }
    }

    @Override
    public void clear() {
        File cacheDir = new File(getRealCacheDirectory());
        if (cacheDir.exists()) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Only direct children are removed; File.delete fails on a non-empty
                    // subdirectory.
                    file.delete();
                }
            }
        }
    }

    public String getRealCacheDirectory() {
        if (cacheDirectory == null) {
            cacheDirectory = LocalStorageProvider.getTempStoragePath(context);
        }
        return cacheDirectory + File.separator + cacheFolderName;
    }

    private File getCacheFile(String key) {
        String hashKey = getKeyHash(key);
        String cacheDirectory = getRealCacheDirectory();
        return new File(cacheDirectory + File.separator + hashKey);
    }

    // File name: the key's MD5 digest turned into a name-based UUID string
    private String getKeyHash(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            // getBytes uses the platform default charset, so the same key maps to the same file
            // only under one charset.
            digest.update(key.getBytes());
            return UUID.nameUUIDFromBytes(digest.digest()).toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

    }
}
