/*
 * Checks that the bitmap cache stores a bitmap on disk, reads back both its size and its pixels,
 * keeps each entry as one file directly inside a folder under the app cache directory, and empties
 * that folder on remove and clear.
 */
package com.dortenia.mediacenter.plugins.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LocalBitmapCacheTest {
    @Test
    public void storesReadsAndRemovesBitmaps() {
        LocalBitmapCache cache = new LocalBitmapCache(RuntimeEnvironment.getApplication());
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(1, 1, Color.RED);
        // The key holds slashes, a "..", a query string and a backslash, so the checks below show
        // that such a key still maps to a single file in the cache folder and not to subfolders.
        String key = "http://host/a/../b?c=d&e=/f\\g";
        cache.putBitmap(key, bitmap);
        Bitmap read = cache.getBitmap(key);
        assertEquals(3, read.getWidth());
        assertEquals(Color.RED, read.getPixel(1, 1));
        // The pixel that was never set is expected to read back as 0, so pixel data must survive
        // the round trip and not just the width.
        assertEquals(0, read.getPixel(0, 0));

        File folder = new File(cache.getRealCacheDirectory());
        assertTrue(folder.getPath().startsWith(RuntimeEnvironment.getApplication().getCacheDir().getPath()));
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // The entry's parent must be the cache folder itself, so no characters in the key may turn
        // into a nested path.
        assertEquals(folder, files[0].getParentFile());

        cache.remove(key);
        assertNull(cache.getBitmap(key));
        cache.putBitmap("one", bitmap);
        cache.putBitmap("two", bitmap);
        // Clear must delete every entry, including both files written just before it.
        cache.clear();
        assertEquals(0, folder.listFiles().length);
    }
}
