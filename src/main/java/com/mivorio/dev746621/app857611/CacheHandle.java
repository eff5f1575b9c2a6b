/*
 * Declares only the listener through which a cache holder reports each record's new state, keyed
 * by the track's uri.
 */
package com.mivorio.dev746621.app857611;

/** What holds the cache's records; AudioCacheService is one. */
public interface CacheHandle {

    /** Told of every change to a record. */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }
}
