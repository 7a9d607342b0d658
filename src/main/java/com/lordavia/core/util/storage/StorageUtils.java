package com.lordavia.core.util.storage;

import android.content.Context;

import java.io.File;

public class StorageUtils {
    /**
     * The app's private directory of that name, created when missing.
     */
    public static File getDir(Context context, String name) {
        return context.getDir(name, Context.MODE_PRIVATE);
    }
}
