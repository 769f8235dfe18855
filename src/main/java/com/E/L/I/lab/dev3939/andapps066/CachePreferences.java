package com.E.L.I.lab.dev3939.andapps066;

import android.os.Environment;

/**
 * Whether cached files can be kept: the cache lives on external storage.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    public static boolean isCacheEnabled() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only turns the cache off.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
