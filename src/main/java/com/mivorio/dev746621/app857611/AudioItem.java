/*
 * Value type for one playlist entry. It holds the uri, the text fields and a TrackType. Two
 * entries count as the same track when both uri and type match. The Parcelable implementation
 * writes and reads all seven fields in a fixed order. TrackType.parse turns a type name from a
 * screen's array into the enum.
 */
package com.mivorio.dev746621.app857611;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist: its text, where it is found and what kind of source it is. */
public class AudioItem implements Parcelable {

    /** The kinds of track, named in lower case in a screen's track types array. */
    public enum TrackType {
        /** A file in the APK's assets, under the playlist's folder. */
        ASSET,
        /** A local file. */
        FILE,
        /** A remote file that can be downloaded into the cache. */
        URL,
        /** A live stream. */
        STREAM,
        /** A remote list that the playlist manager expands into tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            // Example: null or "" gives ASSET, and " stream " gives STREAM. An unknown name, or
            // one made only of spaces (trimmed to ""), makes valueOf throw
            // IllegalArgumentException.
            return (name == null) || name.isEmpty() ? ASSET : valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * EMPTY has a null uri, so isSameTrack is false for it against any item. areSame(EMPTY, EMPTY)
     * is still true, through ==.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** A placeholder that is the same track as no other. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Example: areSame(null, null) is true, and areSame(null, x) is false. Two items with the
        // same uri but different types are false. Titles and other text are ignored.
        return (a == b) || ((a != null) && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other) {
        // An item with a null uri never matches, not even itself.
        return (other != null) && (uri != null) && uri.equals(other.uri) && (trackType == other.trackType);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A remote file, not a live stream, can be downloaded into the cache. */
    public boolean isDownloadable() {
        return trackType == TrackType.URL;
    }

    /** An http(s) location is worth passing on with the track. */
    public boolean hasShareableUri() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields are written as uri, title, description, type name, artist, album and year,
        // and createFromParcel reads them in that order. trackType must not be null here.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the three reads pick up uri,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
