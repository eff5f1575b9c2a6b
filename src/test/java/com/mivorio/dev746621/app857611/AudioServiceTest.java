/*
 * Tests the audio playback service by creating it under Robolectric and binding it once to reach
 * the instance behind its binder. It then gives the service a playlist built from resource arrays,
 * sends it start commands and checks the local broadcasts it sends. Each command idles the main
 * looper so that the emulated player's prepare and completion callbacks run before the assertions.
 * The Host built in setUp makes every source last 60000 ms unless its data source is in the
 * failing set. Tests add sources to that set to force errors, and move the clock past a track's
 * length to end it.
 */
package com.mivorio.dev746621.app857611;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Set;

/** The playback service driven through its intents and binder, with Robolectric's player. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev746621.app857611.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The Host's set of sources that get no media info; the tests expect the service to report a
     * track whose source is here as an error.
     */
    private Set<DataSource> failing;
    private AudioService service;
    private BroadcastLog log;
    private Playlist playlist;
    private int startId;

    @Before
    public void setUp() {
        // The Host must come before the BroadcastLog, because the Host clears the local broadcast
        // manager and a receiver registered earlier would be dropped with the old instance.
        failing = new Host().failing;
        log = new BroadcastLog(context, P + "broadcast.STATE_CHANGED", P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR",
                P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "broadcast.POSITION_CHANGED");
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        // The binder from onBind exposes the service through serviceRef; the tests call that
        // instance directly instead of going through a connection.
        service = (AudioService) ((ServiceBinder<?>) created.onBind(bind)).serviceRef.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).addTracks(context, R.array.Audio430208_track_files,
                R.array.Audio430208_track_titles, R.array.Audio430208_track_descriptions, R.array.Audio430208_track_types);
        builder.path = "Audio430208/playlist_857611_746621_430208";
        // The notification test expects the notification's content intent to open this owner
        // class.
        builder.ownerClassName = P + "Audio430208";
        playlist = builder.build();
        service.setPlaylist(playlist);
    }

    /**
     * Sends one start command and adds the track index only when it is zero or more, so -1 means
     * "no index". Idling the main looper afterwards lets callbacks posted by the command run
     * before the caller checks the state.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
    }

    /**
     * Joins the STATE extra of every state broadcast, in arrival order, with single spaces; one
     * play gives "Preparing Playing".
     */
    private String states() {
        StringBuilder states = new StringBuilder();
        for (Intent intent : log.all(P + "broadcast.STATE_CHANGED")) {
            states.append(intent.getStringExtra(P + "extra.STATE")).append(' ');
        }
        return states.toString().trim();
    }

    /**
     * Moves the main looper's clock 100 ms past the 60000 ms that every source lasts, so the
     * emulated player completes the current track.
     */
    private void endTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60100));
    }

    @Test
    public void playAtAnIndexPreparesThenPlaysWithANotification() {
        play(1);

        assertEquals("Preparing Playing", states());
        assertTrue(service.isPlaying() && service.isPrepared());
        assertEquals("Dusk", service.getCurrentItem().title);
        assertEquals("Dusk", log.all(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(1, log.all(P + "broadcast.TRACK_CHANGED").size());
        // 60000 is the duration that the Host's media info gives every source.
        assertEquals(60000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Dusk", shadowOf(notification).getContentTitle());
        // The saved intent behind the notification is expected to name the playlist's owner class
        // and to carry fromNotification set to true.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio430208", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // A seek is expected to broadcast the new position once the looper has run.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, log.await(P + "broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void pauseResumesOnPlayAndStopEndsPlayback() {
        play(0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        play(0);
        // Playing again after a pause is expected to resume without a second Preparing.
        assertEquals("Preparing Playing Paused Playing", states());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After a stop the position is expected to read -1 and the foreground notification to be
        // detached.
        assertEquals(-1, service.getCurrentPosition());
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        play(0);
        send(service.getNextAction(), -1);
        assertEquals("Dusk", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("Chime", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // Index 3 is the last track. With the default repeat mode its end stops playback,
        // ONE_TRACK replays index 3, and ALL_TRACKS wraps 3 to 0 and then moves on to 1.
        play(3);
        endTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(3);
        endTrack();
        assertTrue(service.isPlaying());
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        endTrack();
        assertEquals(0, playlist.getCurrentIndex());
        endTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aFailingTrackIsReportedAndSkippedUntilAllHaveFailed() {
        // When track 2's source fails, the service is expected to broadcast an error naming its
        // title, move on to 3, keep playing and count one error.
        failing.add(DataSource.toDataSource(playlist.getItemUri(2)));
        play(2);
        assertEquals("Unable to play Mivorio Live", log.await(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(1, service.errorCount);

        failing.add(DataSource.toDataSource(playlist.getItemUri(3)));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Resetting the counter keeps the error from the first part out of the second part's
        // count.
        service.errorCount = 0;
        play(2);
        // The log still holds the first part's error, so 1 + 2 new errors (for tracks 2 and 3) =
        // 3; ALL_TRACKS then wraps to index 0.
        assertEquals(3, log.all(P + "broadcast.ERROR").size());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playWithALoadIntentPlaysOnceTheManagerHasLoadedTheList() throws Exception {
        // Writes the list to the file that the manager's LOAD reads, then clears the service's
        // list so that playing has to wait for a load.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio430208_playlist.json");
        service.setPlaylist(null);

        sendPlayAfterLoad(3);
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(P + "Audio430208.PlaylistManager.action.LOAD", load.getAction());
        // With the resume request cleared before the manager runs, the loaded list is expected not
        // to be taken up, so the service's list stays null.
        service.setResumeRequested(false);
        runManager(load);
        assertNull(service.getPlaylist());

        sendPlayAfterLoad(3);
        runManager(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The second round leaves the request in place, so after the load the service holds the
        // same list on track 3 and plays it.
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("Harbour Bells", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    private void sendPlayAfterLoad(int trackIndex) {
        // The PLAY command carries the playlist id, the manager's action prefix and a pending
        // intent that starts the manager's LOAD for the saved file.
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", trackIndex)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio430208.PlaylistManager.")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, ++startId,
                        Audio430208_PlaylistManager.createLoadIntent(context, "Audio430208_playlist.json"), 0));
        service.onStartCommand(play, 0, ++startId);
    }

    /**
     * Runs a fresh manager's onHandleIntent on the calling thread instead of its worker, then
     * idles the looper so that its broadcasts reach the service.
     */
    private void runManager(Intent load) throws Exception {
        Audio430208_PlaylistManager manager = Robolectric.buildService(Audio430208_PlaylistManager.class).create().get();
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
