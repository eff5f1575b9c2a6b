/*
 * Keeps one CacheItem per track uri, in the order the uris were first seen. Setters create a
 * record on first use and report every change to the status listener. Getters are synchronized,
 * and for an unknown uri they return a shared empty item rather than null. The map is saved and
 * loaded whole as a binary stream: a format version, a count, and then one fixed-layout entry per
 * record.
 */
package com.mivorio.dev746621.app857611;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's records, keyed by each track's uri, and the folder that holds the downloaded files.
 * Screens read and change it from background tasks, so every access is synchronized. It is written
 * and read whole, in the one format that AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * share.
 */
public class AudioCacheMap {

    interface MapListener {
        void onDeleteResult(String fromUri, String path, boolean deleted);
    }

    /**
     * A shared map with no records and no map listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Written first by write and checked first by read; a stream holding any other value is
     * refused.
     */
    private static final int FORMAT_VERSION = 1;

    volatile CacheHandle.StatusListener statusListener;
    volatile MapListener mapListener;
    /**
     * LinkedHashMap keeps insertion order, so write emits records in the order they were first
     * added, and read rebuilds that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /** The app's own folder on shared storage. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev746621.app857611/files/audio_cache").getAbsolutePath();
    }

    /** A file under the folder, named after the uri's last segment and told apart by the uri's hash. */
    String buildFilePath(String uri) {
        // Example: a uri ending in "/a b.mp3" gives the name "a_b.mp3". A uri with no '/' is kept
        // whole, because lastIndexOf returns -1. A uri ending in '/' gives an empty name.
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash of the whole uri goes in front, so two uris that end in the same segment
        // get different files. For example, the result looks like "<hash>_a_b.mp3" inside the
        // cache folder.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * The file of a record, given its uri, or the file a record names, given that name: a bare
     * name lies in the folder. "" when there is neither.
     */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Example: an untracked key "song.mp3" resolves to the folder plus "song.mp3". An
        // untracked key containing "://" gives null, and so returns "". A tracked uri whose
        // fileName is null or empty also returns "".
        String name = (item != null) ? item.fileName : ((key != null) && !key.contains("://") ? key : null);
        if ((name == null) || name.isEmpty()) {
            return "";
        }
        // An absolute stored name is returned as it stands; a relative one is resolved against the
        // cache folder.
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getAbsolutePath();
    }

    synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.downloaded;
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Callers never get null: an untracked uri yields CacheItem.empty(), and getState reads
        // its state.
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * Creates and inserts the record on first use. Because this is synchronized, two setters
     * racing on a new uri end up sharing one record.
     */
    private synchronized CacheItem record(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem item) {
        // The volatile listener is read once into a local, so it cannot become null between the
        // check and the call.
        CacheHandle.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, item.state);
        }
    }

    void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = record(uri);
        item.state = state;
        changed(uri, item);
    }

    void setPath(String uri, String path) {
        CacheItem item = record(uri);
        item.fileName = path;
        changed(uri, item);
    }

    void setFlag(String uri, boolean downloaded) {
        CacheItem item = record(uri);
        item.downloaded = downloaded;
        changed(uri, item);
    }

    void setProgress(String uri, int progress) {
        CacheItem item = record(uri);
        item.progress = progress;
        changed(uri, item);
    }

    /** Takes the other map's records; where both hold a uri, the other map's record wins. */
    void mergeFrom(AudioCacheMap other) {
        // The other map's records are copied under its own lock and then put under this one. The
        // two locks are never held together, so two maps merging into each other cannot deadlock.
        // The CacheItem objects themselves end up shared by both maps, and the status listener is
        // not called.
        Map<String, CacheItem> merged;
        synchronized (other) {
            merged = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(merged);
        }
    }

    /**
     * Each record is written as uri, file name, downloaded flag, state name and progress. read
     * must consume exactly the same order.
     */
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes,
            // which fails the whole write.
            out.writeUTF(entry.getKey());
            // A null file name is written as "". It reads back as "", which getFilePath treats as
            // no file.
            out.writeUTF((item.fileName != null) ? item.fileName : "");
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        // The stream is only flushed here; closing it is left to the caller.
        out.flush();
    }

    static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache index format");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less gives an empty map. A stream that ends early throws
        // EOFException, which is an IOException.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                // An unknown state name is turned into an IOException, so callers handle a single
                // kind of failure.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = in.readInt();
            // If a uri appears twice in the stream, the later entry replaces the earlier one.
            map.items.put(uri, item);
        }
        return map;
    }
}
