/*
 * Runs the same playlist manager tests for five screens, each with its own manager class found by
 * name, its own action prefix, file and preferences. The manager's current list is reached through
 * the first static method of a given shape: a void setter taking a Playlist, and a getter with no
 * arguments returning one. Intents are mostly handed to onHandleIntent on the test thread. The
 * cancel test uses onStartCommand instead, so that the expand runs on the worker while the cancel
 * arrives. Results come from the manager's local broadcasts and the STATUS it stores in
 * preferences.
 */
package com.mivorio.dev746621.app857611;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Each screen's playlist manager, driven by the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev746621.app857611.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * A live entry (duration -1) and a 3 s entry with a relative path; the expand test expects
     * them as "Live" (STREAM) and "Bells" (URL), with the path resolved against the server.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:-1,Live\nstream\n#EXTINF:3,Bells\nfiles/bells.wav\n";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] { { "Audio430207" }, { "Audio430208" }, { "Audio430210" },
                { "Audio430211" }, { "Audio430212" } });
    }

    private final String screen;
    private final Context context = RuntimeEnvironment.getApplication();
    private Class<? extends IntentService> managerClass;
    private IntentService manager;
    private BroadcastLog log;
    private String prefix;
    private String file;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        new Host();
        // The manager class name is the screen name plus "_PlaylistManager".
        managerClass = (Class<? extends IntentService>) Class.forName(P + screen + "_PlaylistManager");
        manager = Robolectric.buildService(managerClass).create().get();
        prefix = P + screen + ".PlaylistManager.";
        file = screen + "_playlist.json";
        log = new BroadcastLog(context, prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @After
    public void tearDown() throws Exception {
        // The list is held in a static, so it would outlive this test instance; clearing it lets
        // the next run start empty.
        setList(null);
    }

    /**
     * Matches on static, exact return type and exact parameter types, returns the first match and
     * fails if none exists.
     */
    private Method staticMethod(Class<?> returned, Class<?>... parameters) {
        for (Method method : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returned
                    && Arrays.equals(method.getParameterTypes(), parameters)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no such method");
    }

    private void setList(Playlist playlist) throws Exception {
        staticMethod(void.class, Playlist.class).invoke(null, playlist);
    }

    private Playlist currentList() throws Exception {
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, context, managerClass).putExtra(EXTRA + "FILENAME", file);
    }

    /**
     * onHandleIntent is protected on IntentService and this test lives in another package, so it
     * is reached through reflection.
     */
    private void handle(Intent intent) throws Exception {
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
    }

    /**
     * Reads STATUS from the screen's own preferences file; null if nothing has been stored.
     */
    private String storedStatus() {
        return context.getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** Expands the arrays of Audio430207: two assets and the remote list. */
    private Intent expandIntent() {
        // Saving after expanding means a single expand also yields PLAYLIST_SAVED and the stored
        // status SAVED.
        return intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio430207_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio430207_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio430207_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio430207_track_types);
    }

    /**
     * A list with only a path and an owner; the expand test expects the path to become the list's
     * id.
     */
    private Playlist shell() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = screen + "/playlist";
        builder.ownerClassName = P + screen;
        return builder.build();
    }

    @Test
    public void saveThenLoadFreshStaleAndMissing() throws Exception {
        Playlist saved = new Playlist.PlaylistBuilder(context).addTracks(context, R.array.Audio430208_track_files,
                R.array.Audio430208_track_titles, R.array.Audio430208_track_descriptions, R.array.Audio430208_track_types).build();
        saved.id = screen + "/playlist";
        saved.name = "Mine";
        saved.genre = "Tones";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.setCurrentIndex(2);
        saved.shuffle();
        setList(saved);
        handle(intent("SAVE"));
        log.await(prefix + "broadcast.PLAYLIST_SAVED");
        setList(null);

        handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals(saved.id, log.await(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", storedStatus());
        Playlist loaded = currentList();
        assertTrue(loaded.matches(saved) && loaded.hasSameOrder(saved));
        assertEquals(Arrays.asList("Mine", "Tones", Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE, 2, "A low F at nightfall.", AudioItem.TrackType.STREAM),
                Arrays.asList(loaded.name, loaded.genre, loaded.repeatMode, loaded.shuffleMode, loaded.getCurrentIndex(),
                        loaded.getItem(1).description, loaded.getItem(2).trackType));

        // 5 ms of sleep makes sure the saved file is older than the 1 ms limit used next, so the
        // load is STALE.
        Thread.sleep(5);
        handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", log.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        context.deleteFile(file);
        handle(intent("LOAD"));
        // n = 2, because the STALE broadcast was the first not-loaded broadcast.
        assertEquals("NOT_FOUND", log.await(prefix + "broadcast.PLAYLIST_NOT_LOADED", 2).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesTheRemoteListThenSavesIt() throws Exception {
        // The port must match the URI asserted below. handle runs synchronously, so the fetch is
        // done before the server closes.
        try (TestServer server = new TestServer(8746).serve("/playlist.m3u", "audio/x-mpegurl", M3U.getBytes(StandardCharsets.UTF_8))) {
            setList(shell());
            handle(expandIntent());
        }
        log.await(prefix + "broadcast.PLAYLIST_EXPANDED");
        log.await(prefix + "broadcast.PLAYLIST_SAVED");
        assertEquals("SAVED", storedStatus());
        Playlist expanded = currentList();
        assertEquals(screen + "/playlist", expanded.id);
        assertEquals(P + screen, expanded.ownerClassName);
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Live", "Bells"), Arrays.asList(expanded.getItem(0).title,
                expanded.getItem(1).title, expanded.getItem(2).title, expanded.getItem(3).title));
        assertEquals(Arrays.asList(AudioItem.TrackType.ASSET, AudioItem.TrackType.STREAM, AudioItem.TrackType.URL),
                Arrays.asList(expanded.getItem(1).trackType, expanded.getItem(2).trackType, expanded.getItem(3).trackType));
        // The relative path from the remote list is resolved against the server's address.
        assertEquals("http://localhost:8746/files/bells.wav", expanded.getItem(3).uri);

        setList(null);
        // A LOAD without an age limit reads back what the expand saved.
        handle(intent("LOAD"));
        assertTrue(currentList().matches(expanded));
    }

    @Test
    public void cancelEndsARunningOrAQueuedExpandWithOneErrorEach() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        try (TestServer server = new TestServer(8746).handle("/playlist.m3u", exchange -> {
            // A response length of 0 makes the server send a chunked body of open length, so the
            // client keeps reading.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                requested.countDown();
                // The JVM's connection ends its read only here; Android's ends it on cancel.
                Thread.sleep(2000);
            } catch (Exception e) {
                // cancelled
            }
        })) {
            setList(shell());
            // onStartCommand hands the expand to the IntentService's worker, so the test thread
            // stays free to send the cancel.
            manager.onStartCommand(expandIntent(), 0, 1);
            // Waits up to 10 s for the first line to be sent, so the cancel arrives while the
            // expand is reading.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            manager.onStartCommand(intent("CANCEL"), 0, 2);
            assertEquals("CANCELLED_EXPANDING", log.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

            // An expand that comes after the cancel ends the same way.
            handle(expandIntent());
        }
        assertEquals("CANCELLED_EXPANDING", log.await(prefix + "broadcast.ERROR", 2).getStringExtra(EXTRA + "STATUS"));
        // The pause and recheck confirm that the first expand, once its read ends, adds no third
        // error.
        Thread.sleep(200);
        log.await(prefix + "broadcast.ERROR");
        assertEquals(2, log.all(prefix + "broadcast.ERROR").size());
        assertTrue(log.all(prefix + "broadcast.PLAYLIST_EXPANDED").isEmpty());
        // The stored status is expected to stay CANCELLED_EXPANDING, and no expanded list should
        // be broadcast.
        assertEquals("CANCELLED_EXPANDING", storedStatus());
    }
}
