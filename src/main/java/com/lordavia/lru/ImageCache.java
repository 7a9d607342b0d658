/*
 * Holds bitmaps in an LruCache whose capacity, counted in KB, is a share of the VM's maximum
 * memory; CacheParams carries that share and whether a disk cache folder under the app's cache dir
 * gets created.
 */
package com.lordavia.lru;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;

/**
 * A memory cache of bitmaps sized as a share of the VM's memory, with an optional disk cache
 * folder in the app's cache dir.
 */
public class ImageCache {
    private final LruCache<String, Bitmap> memoryCache;

    public static class CacheParams {
        private final File diskCacheDir;
        private boolean diskCacheEnabled = true;
        private float memCacheSizePercent = 0.1f;

        public CacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        public void setDiskCacheEnabled(boolean diskCacheEnabled) {
            this.diskCacheEnabled = diskCacheEnabled;
        }

        public void setMemCacheSizePercent(float percent) {
            memCacheSizePercent = percent;
        }
    }

    private ImageCache(CacheParams params) {
        // Divides to KB before scaling: a 256 MB heap with the default 0.1 gives 262144 * 0.1, so
        // 26214 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 * params.memCacheSizePercent);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes count in KB like the capacity, so a bitmap under 1 KB counts as 0.
                return bitmap.getByteCount() / 1024;
            }
        };
        if (params.diskCacheEnabled) {
            params.diskCacheDir.mkdirs();
        }
    }

    public static ImageCache create(CacheParams params) {
        return new ImageCache(params);
    }
}
