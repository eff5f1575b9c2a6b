/*
 * Both checks read the shared storage state, so caching and downloading switch on and off
 * together.
 */
package com.mivorio.dev746621.app857611;

import android.os.Environment;

/** The cache keeps its files on shared storage: it works while that storage is mounted. */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Cached files can be used. */
    public static boolean isCachingEnabled() {
        // MEDIA_MOUNTED means mounted for reading and writing, so read-only or absent storage
        // turns caching off.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Files can be downloaded into the cache, or deleted from it. */
    public static boolean isDownloadAllowed() {
        return isCachingEnabled();
    }
}
