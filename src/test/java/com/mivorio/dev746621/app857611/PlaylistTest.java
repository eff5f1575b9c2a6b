/*
 * Checks Playlist's navigation, shuffle and comparison rules on lists built from the app's
 * string-array resources, with no screen involved. Each test builds fresh playlists through the
 * list helpers, so no state carries over between tests. The context comes from Robolectric's
 * application.
 */
package com.mivorio.dev746621.app857611;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Playlist rules the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Audio430208's four tracks. */
    private Playlist list(String path, int files, int titles, int descriptions, int types) {
        // The four resource ids are parallel arrays read through the builder. The path is set on
        // the builder before build(), so the built list carries it; the isSame checks below
        // compare lists built this way.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).addTracks(context, files, titles, descriptions, types);
        builder.path = path;
        return builder.build();
    }

    /**
     * Defaults to the Audio430208 arrays, so a test that passes only a path always gets the same
     * four tracks.
     */
    private Playlist list(String path) {
        return list(path, R.array.Audio430208_track_files, R.array.Audio430208_track_titles,
                R.array.Audio430208_track_descriptions, R.array.Audio430208_track_types);
    }

    @Test
    public void advanceAtTheEndsFollowsTheRepeatMode() {
        Playlist playlist = list("Audio430208/list");
        // Index 3 is the last of the four tracks, so next has nowhere to go.
        playlist.setCurrentIndex(3);

        // With the repeat mode as built, neither a track end nor a manual skip moves past the end.
        // Both report false and leave the index alone.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());

        // ONE_TRACK repeats only on a track end: the index stays at 3, and a manual next is still
        // refused.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(3, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

        // ALL_TRACKS wraps both ways: from index 3 the next track is 0, and previous from 0 goes
        // back to 3.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());

        // With repeat off, previous at index 0 fails and keeps the index.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceFromTheCurrentOneAndKeepsTheRows() {
        Playlist playlist = list("Audio430208/list");
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        // Records the starting index and every index reached by track-end advances until next
        // returns false.
        List<Integer> played = new ArrayList<>(Arrays.asList(playlist.getCurrentIndex()));
        while (playlist.next(Playlist.AdvanceReason.TRACK_END)) {
            played.add(playlist.getCurrentIndex());
        }
        // The first played index is the starting one, the set of played indexes is exactly 0 to 3,
        // and the count is four, so no track repeats and none is skipped.
        assertEquals(2, (int) played.get(0));
        assertEquals(Arrays.asList(0, 1, 2, 3), new ArrayList<>(new java.util.TreeSet<>(played)));
        assertEquals(4, played.size());
        // Shuffling changes only the play order: row 0 still holds the same item, so the rows keep
        // their positions.
        assertEquals("Chime", playlist.getItem(0).title);

        // Back in SEQUENTIAL, next from index 1 goes to row 2, so the shuffled order no longer
        // applies.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void comparisonsTellTheSameListItsTracksAndItsOrder() {
        Playlist playlist = list("Audio430208/list");
        Playlist copy = list("Audio430208/list");
        Playlist otherTracks = list("Audio430208/list", R.array.Audio430211_track_files, R.array.Audio430211_track_titles,
                R.array.Audio430211_track_descriptions, R.array.Audio430211_track_types);

        // A list with the same path but other track arrays is still isSame, yet fails matches. A
        // different path or null is never the same.
        assertTrue(playlist.isSame(copy) && playlist.matches(copy) && playlist.hasSameOrder(copy));
        assertTrue(playlist.isSame(otherTracks));
        assertFalse(playlist.matches(otherTracks));
        assertFalse(playlist.isSame(list("Audio430211/list")));
        assertFalse(playlist.isSame(null));
        // indexOf finds an equal item taken from another list built from the same arrays, and
        // indexOfUri looks a row up by its URI. An empty item gives -1.
        assertEquals(2, playlist.indexOf(copy.getItem(2)));
        assertEquals(3, playlist.indexOfUri("http://localhost:8746/files/harbour.wav"));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));

        // Four tracks have 24 orders, so a single shuffle can land on the original one. Fifty
        // tries make a run that never changes the order too unlikely to pass by chance.
        for (int i = 0; (i < 50) && playlist.hasSameOrder(copy); i++) {
            playlist.shuffle();
        }
        assertFalse(playlist.hasSameOrder(copy));
    }
}
