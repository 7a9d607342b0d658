/*
 * An ImageWorker that adds nothing beyond passing on its Context.
 */
package com.lordavia.lru;

import android.content.Context;

public class ImageFetcher extends ImageWorker {
    public ImageFetcher(Context context) {
        super(context);
    }
}
