/*
 * Opens a MediaMetadataRetriever on the given path or URL in the background and copies artist,
 * album and year into a TrackInfo. It always releases the retriever, then hands the result to the
 * callback on the main thread, or null if reading failed.
 */
package com.mivorio.dev746621.app857611;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track in a file or at an http(s) address. */
public class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    static TrackInfo tags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the source lacks, so any of these fields may be
        // null.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Release also runs from the finally block after a failed setDataSource, so its failures
        // are swallowed here.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing was held
        }
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                // Network sources go through the overload that takes request headers; the empty
                // map sends none.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return tags(retriever);
        } catch (RuntimeException e) {
            // A source that can't be opened or read throws at runtime, and the callback then gets
            // null instead of a TrackInfo.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
