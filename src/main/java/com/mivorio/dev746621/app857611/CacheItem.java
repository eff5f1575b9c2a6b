/*
 * Holds one cached track's file name, download flag, state and saved play position as plain public
 * fields that callers read and write directly.
 */
package com.mivorio.dev746621.app857611;

/** The cache's record of one track, keyed by the track's uri in an AudioCacheMap. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Where the downloaded file is kept. */
    public String fileName;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /** The saved play position, in milliseconds. */
    public int progress;

    /** A record for a track the cache does not know. */
    public static CacheItem empty() {
        // A fresh record has state NONE, is not downloaded, has progress 0 and has no file name.
        return new CacheItem();
    }
}
