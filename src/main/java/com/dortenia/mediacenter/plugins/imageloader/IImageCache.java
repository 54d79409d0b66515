/*
 * A bitmap cache keyed by K, with store, lookup, single removal and clearing.
 */
package com.dortenia.mediacenter.plugins.imageloader;

import android.graphics.Bitmap;

public interface IImageCache<K> {
    void putBitmap(K key, Bitmap bitmap);

    Bitmap getBitmap(K key);

    void remove(K key);

    void clear();
}
