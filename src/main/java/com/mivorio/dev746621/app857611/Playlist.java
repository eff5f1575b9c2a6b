/*
 * Keeps tracks as AudioItem rows plus a parallel order array of row indexes. next() and previous()
 * walk that array under SHUFFLE, or an identity order otherwise, and move currentIndex, which
 * always names a row or is -1. PlaylistBuilder makes a list from a screen's resource arrays, and
 * PlaylistExpander makes one from the same arrays after downloading the M3U lists they name.
 * PlaylistLoader writes a list, with its modes, order and current index, to a private JSON file
 * and reads it back.
 */
package com.mivorio.dev746621.app857611;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index. Shuffle gives the list a play order of its own;
 * the rows keep the order they were built in.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, TRACK_END }

    /** The list's key, "folder/name": the folder holds its asset tracks. */
    public String id;
    public String name;
    /** The screen that owns the list, reopened from the player's notification. */
    public String ownerClassName;
    public String folder;
    public String artist;
    public String album;
    public String artwork;
    public String genre;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The player's state lives on the list and starts as Stopped; neither the builder nor the
     * loader sets it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /** The play order: indexes into items. */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex refuses any other value outside the rows.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // The folder is the id up to its last slash, so "rock/best" gives "rock". An id without a
        // slash is its own folder, and a null id leaves the folder null.
        this.folder = (id != null) && id.contains("/") ? id.substring(0, id.lastIndexOf('/')) : id;
        // The rows are copied, so later changes to the caller's list don't reach this one.
        this.items = new ArrayList<>(items);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** True when an entry of the arrays is a remote list that the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        // Only positions present in both arrays are checked, so a shorter files array hides the
        // extra type entries.
        int count = Math.min(types.length, resources.getStringArray(filesArrayRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before the comparisons; they keep no state between calls, so there is nothing to reset. */
    public static void beginComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any other value is ignored silently, leaving the current index as it was.
        if (isValidIndex(index) || (index == -1)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first matching row wins when a track appears twice.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so it gives -1.
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list (the same key), even as another object. */
    public boolean isSame(Playlist other) {
        // Two lists without ids count as the same only when they are one object.
        return (other == this) || ((other != null) && (id != null) && id.equals(other.id));
    }

    /** The same list holding the same tracks in the same order. */
    public boolean matches(Playlist other) {
        // isSame also rejects null, so other is known to be non-null before its size is read.
        if (!isSame(other) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the stored shuffle order even in SEQUENTIAL mode, where next() and previous()
        // don't use it.
        return (other != null) && Arrays.equals(order, other.order);
    }

    /** A new random play order that starts at the current track. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current row is kept out of the draw and put first afterwards, so playback
            // continues from it; with no current track every row is drawn.
            if (i != currentIndex) {
                shuffled.add(i);
            }
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            shuffled.add(0, currentIndex);
        }
        // shuffled holds each row exactly once, so it refills order without changing its length.
        // For example, with rows 0..3 and current row 2, the order could become 2, 0, 3, 1.
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        // A fresh identity order is made on each call, so the stored shuffle order survives a
        // switch to SEQUENTIAL and back.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private int positionInPlayOrder(int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        // -1 when there is no current track, which makes next() start at position 0 and previous()
        // land at -2.
        return -1;
    }

    /**
     * Moves to the next track of the play order. At a track's end ONE_TRACK repeats it; past the
     * last track only ALL_TRACKS goes round again. Returns false where nothing follows.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track leaves the index unchanged and reports success, so the caller
        // replays the same row; a manual skip still moves on.
        if ((reason == AdvanceReason.TRACK_END) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        // Under SHUFFLE with order 2, 0, 3, 1 and current row 3, this gives position 3, which is
        // row 1. From row 1, position 4 is past the end, so only ALL_TRACKS wraps round to row 2.
        int position = positionInPlayOrder(playOrder) + 1;
        if (position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /** Moves to the previous track of the play order; before the first only ALL_TRACKS goes round. */
    public boolean previous() {
        int[] playOrder = playOrder();
        int position = positionInPlayOrder(playOrder) - 1;
        // No current track also lands here: with ALL_TRACKS it goes to the last track of the play
        // order, and an empty list always gives false.
        if (position < 0) {
            if ((repeatMode != RepeatMode.ALL_TRACKS) || items.isEmpty()) {
                return false;
            }
            position = playOrder.length - 1;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /** Builds a screen's list from its four parallel string arrays. */
    public static class PlaylistBuilder {
        public String path;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // titles, descriptions and types must be at least as long as files, or the loop throws
            // ArrayIndexOutOfBoundsException; extra entries are ignored. Each call appends, so
            // several array sets can be chained into one list.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // The path becomes the list's id, and so also its folder; the name is left null.
            Playlist playlist = new Playlist(path, null, items);
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The new list has no current track yet, so shuffling draws every row.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** Reads and writes a list as JSON in the app's private files, with the time it was saved. */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so other threads see the current state and can set CANCELLED, which load
         * checks once the file has been read.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the list was saved, in epoch milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Null until a load succeeds, unless a list was given to the constructor; a failed load
         * keeps the previous list.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** A missing file throws FileNotFoundException; an unreadable one IOException. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                text = readText(in);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // Only another thread can have set CANCELLED during the read; the text is then dropped
            // unparsed and the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                List<AudioItem> tracks = new ArrayList<>();
                JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                            string(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    tracks.add(item);
                }
                Playlist loaded = new Playlist(string(json, "id"), string(json, "name"), tracks);
                loaded.ownerClassName = string(json, "owner");
                loaded.artist = string(json, "artist");
                loaded.album = string(json, "album");
                loaded.artwork = string(json, "artwork");
                loaded.genre = string(json, "genre");
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray order = json.getJSONArray("order");
                // Only as many order entries are copied as both the file and the rows allow; any
                // entries not copied keep their identity values.
                for (int i = 0; (i < order.length()) && (i < loaded.order.length); i++) {
                    loaded.order[i] = order.getInt(i);
                }
                // An index outside the loaded rows is ignored, leaving no current track.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                // The loaded list replaces the held one only after every field has parsed.
                playlist = loaded;
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONObject json = new JSONObject();
                // The save time is kept on the loader as well as in the file.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("owner", playlist.ownerClassName);
                json.put("artist", playlist.artist);
                json.put("album", playlist.album);
                json.put("artwork", playlist.artwork);
                json.put("genre", playlist.genre);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                JSONArray tracks = new JSONArray();
                // order and tracks are written at the same positions, which load relies on when it
                // copies the order back.
                for (int i = 0; i < playlist.items.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    order.put(playlist.order[i]);
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.trackType.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("order", order);
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unable to save playlist " + filename, e);
            }
        }

        private static String string(JSONObject json, String key) {
            // Missing keys and JSON nulls both read as null; JSONObject.put leaves out save's null
            // fields, so nulls come back as null rather than as the text "null".
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // Lines are rejoined with '\n' whatever the file used, so "\r\n" endings come back as
        // "\n".
        for (String line; (line = reader.readLine()) != null; ) {
            text.append(line).append('\n');
        }
        return text.toString();
    }

    /**
     * Builds a list from the four arrays, fetching each PLAYLIST entry (an M3U list) and putting its
     * tracks in its place. Cancelling stops the fetch.
     */
    public static class PlaylistExpander {
        public String artist;
        public String album;
        public String artwork;
        public String genre;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so other threads can poll isPending, isRunning and isCancelled, and cancel()
         * can stop the loop in addTracks, which runs on the calling thread and blocks on the
         * network.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The connection of the fetch in progress, kept so that cancel() can disconnect it from
         * another thread.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // Cancellation is checked before each entry; a fetch already under way is stopped
                // only by the disconnect in cancel().
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                        fetch(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
                    }
                }
            } catch (IOException e) {
                // An error status, a bad address or a disconnect from cancel() ends the whole
                // expansion, and build() then returns null.
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Each location of the list becomes a track: "#EXTINF:length,title" names it, and a
         * negative length marks a live stream.
         */
        private void fetch(String listUri, String title, String description) throws IOException {
            HttpURLConnection fetching = (HttpURLConnection) new URL(listUri).openConnection();
            fetching.setConnectTimeout(30000);
            fetching.setReadTimeout(60000);
            connection = fetching;
            String text;
            // getInputStream throws for an error status, so a missing list fails the expansion
            // instead of giving no tracks.
            try (InputStream in = fetching.getInputStream()) {
                text = readText(in);
            } finally {
                fetching.disconnect();
            }
            String entryTitle = title;
            AudioItem.TrackType type = AudioItem.TrackType.URL;
            for (String line : text.split("\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = (line.indexOf(',') < 0) ? line.length() : line.indexOf(',');
                    // "#EXTINF:-1,Live Radio" gives a STREAM titled "Live Radio", while
                    // "#EXTINF:215" with no comma gives a URL track that keeps the entry's own
                    // title.
                    type = line.substring(8, comma).trim().startsWith("-") ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL;
                    entryTitle = (comma < line.length()) ? line.substring(comma + 1).trim() : title;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    items.add(new AudioItem(new URL(new URL(listUri), line).toString(), entryTitle, description, type));
                    entryTitle = title;
                    type = AudioItem.TrackType.URL;
                }
            }
        }

        /** The expanded list, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // Rows gathered before a failure or a cancel are discarded here.
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, items);
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            return playlist;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** May be called from any thread while the expansion runs; the fetch is dropped on a thread of its own. */
        public void cancel() {
            cancelled = true;
            // The field is read once, so the connection closed is the one present at this moment,
            // even if a later fetch replaces it.
            final HttpURLConnection fetching = connection;
            if (fetching != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fetching.disconnect();
                    }
                }).start();
            }
        }
    }
}
