/*
 * Keeps the Context given at construction for subclasses, and an ImageCache that stays null until
 * setImageCache is called.
 */
package com.lordavia.lru;

import android.content.Context;

/**
 * Loads images through its ImageCache.
 */
public class ImageWorker {
    protected final Context context;
    private ImageCache imageCache;

    protected ImageWorker(Context context) {
        this.context = context;
    }

    public void setImageCache(ImageCache imageCache) {
        this.imageCache = imageCache;
    }
}
