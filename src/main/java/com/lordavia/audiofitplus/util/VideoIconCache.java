/*
 * Keeps one lazily created image fetcher, backed by a disk cache in a directory named
 * "VideoIconDir" and a memory cache share of 0.3, and hands it out through getInstance.
 */
package com.lordavia.audiofitplus.util;

import com.lordavia.common.MyApp;
import com.lordavia.lru.ImageCache;
import com.lordavia.lru.ImageFetcher;
import com.lordavia.lru.ImageWorker;

public class VideoIconCache {


    private ImageFetcher cache;
    private static VideoIconCache instance;

    private VideoIconCache() {
        ImageCache.CacheParams params = new ImageCache.CacheParams(MyApp.getAppContext(), "VideoIconDir");
        params.setDiskCacheEnabled(true);
        params.setMemCacheSizePercent(0.3f);

        cache = new ImageFetcher(MyApp.getAppContext());
        cache.setImageCache(ImageCache.create(params));
    }

    /**
     * synchronized ensures that concurrent first calls create only one instance.
     */
    public synchronized static VideoIconCache getInstance() {
        if (instance == null)
            instance = new VideoIconCache();
        return instance;
    }

    public ImageWorker getCache() {
        return cache;
    }
}
