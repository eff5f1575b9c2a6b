/*
 * Reads the tags of a track stored in the assets into a TrackInfo and hands the result to the
 * callback given at construction. The descriptor is closed and the retriever released whether
 * reading succeeds or fails. Any failure reaches the callback as null.
 */
package com.mivorio.dev746621.app857611;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track in the app's assets. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read, and try-with-resources closes it on every path. An
        // empty array or a null descriptor raises a RuntimeException, which the catch below turns
        // into null.
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return FileMetadataTask.tags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // This runs after the return value has been computed, so the retriever is released on
            // success and on failure alike.
            FileMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
