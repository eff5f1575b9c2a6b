/*
 * Has a single method, so a lambda or anonymous class can implement it.
 */
package com.mivorio.dev746621.app857611;

/** Receives a file's or an asset's tags, or null when they could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
