/*
 * Bound and started Service that plays tracks of the Playlist it is given, using one MediaPlayer
 * at a time. Commands arrive in onStartCommand as PLAY, PAUSE, STOP, NEXT and PREVIOUS intents.
 * MediaPlayer callbacks do the rest: preparing starts playback, completion advances with the
 * list's next, and errors skip ahead until every track has failed. Every change goes out as a
 * local broadcast, and the service stays in the foreground while preparing or playing. A PLAY that
 * carries a load intent waits until a playlist manager calls playlistLoaded with the matching
 * list.
 */
package com.mivorio.dev746621.app857611;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player every screen plays through, started and bound. It plays the current track of its
 * playlist with MediaPlayer, advances by the list's repeat and shuffle modes at a track's end, and
 * reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * The state is copied into the playlist and broadcast by its name, so renaming a constant
     * changes the STATE extra.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefix shared by the action, broadcast and extra names.
     */
    private static final String P = "com.mivorio.dev746621.app857611.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 430200;

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService running;

    /** Consecutive tracks that failed; a track that fails moves on only while this is below the list's size. */
    int errorCount;

    /**
     * The handler is bound to the main looper. Manager hooks called from worker threads post their
     * changes here, so the list and the wait flag are only touched on the main thread, where
     * onStartCommand runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * The repeat mode used while no playlist is set.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** A PLAY waits for this list to be loaded, then plays pendingTrackIndex. */
    private boolean resumeRequested;
    /**
     * Identifies the list a waiting PLAY needs; pendingTrackIndex is the track to start once it
     * arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /** A manager loaded a list on its worker thread: a PLAY waiting for it plays now. */
    static void playlistLoaded(final Playlist playlist) {
        // The running service is read once. With no service alive, the call does nothing.
        final AudioService service = running;
        if ((service != null) && (playlist != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The wait flag is checked again on the main thread, because
                    // setResumeRequested(false) or playlistExpanded may have run since the post. A
                    // list whose id is null never starts a waiting PLAY.
                    if (service.resumeRequested && (playlist.id != null) && playlist.id.equals(service.pendingPlaylistId)) {
                        service.resumeRequested = false;
                        service.setPlaylist(playlist);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * A manager rebuilt this list from its arrays: the track index a PLAY is waiting with no longer
     * names the same track, so the wait ends.
     */
    static void playlistExpanded(final Playlist previous) {
        final AudioService service = running;
        if ((service != null) && (previous != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // This does not check resumeRequested, since clearing a flag that is already
                    // false changes nothing.
                    if ((previous.id != null) && previous.id.equals(service.pendingPlaylistId)) {
                        service.resumeRequested = false;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set so the static hooks can reach this instance.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26, so earlier versions skip this step.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer instance may already have replaced this one, so the field is cleared only while
        // it still points here.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action, and nothing happens.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // An index of -1 means the list's current track (see play).
            int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
            PendingIntent loadIntent = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                // The list is loaded first; playlistLoaded plays it.
                pendingPlaylistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
                pendingTrackIndex = index;
                resumeRequested = true;
                try {
                    // If the PendingIntent has been cancelled, the wait is dropped and the message
                    // is broadcast as an error.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    resumeRequested = false;
                    sendError(e.getMessage());
                }
            } else if ((state == PlayerState.Paused) && (playlist != null)
                    && AudioItem.areSame(playlist.getItem(index < 0 ? playlist.getCurrentIndex() : index), currentItem)) {
                // Play on the paused track resumes it.
                player.start();
                setState(PlayerState.Playing);
            } else {
                // Any other PLAY builds a new MediaPlayer. Example: paused on track 2, a PLAY with
                // -1 or 2 resumes above, while a PLAY with 5 restarts here at 5. A PLAY while
                // already playing also restarts.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored unless the player is playing, including while it is still
            // preparing.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next or previous returns false, the list has nowhere to move and the current
            // track keeps playing.
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // The service is not restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    /** Plays the list's track at index; a negative index plays its current track, or the first. */
    private void play(int index) {
        // With no list, or an empty one, nothing happens and the state stays as it was.
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        // Example: index -1 with a valid current index of 3 plays track 3; with no valid current
        // index it plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The old player is released before the new one is made, so at most one MediaPlayer exists
        // at a time.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // The title is shown, or the uri when the title is null or empty.
        setNowPlayingText((currentItem.title != null) && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri);
        // TRACK_CHANGED is sent before preparing, so receivers see the new item even if it then
        // fails.
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        try {
            if (currentItem.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor is closed as soon as setDataSource has returned.
                descriptor.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            setState(PlayerState.Preparing);
            // prepareAsync returns at once; onPrepared starts playback later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failing to open or set the source is handled like a playback error, so the list
            // moves on.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // stopSelf ends the started service, but while clients are bound it stays alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A track that plays to its end resets the failure count to zero.
        errorCount = 0;
        // When next returns false, playback stops and the service ends.
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.TRACK_END)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** Reports the track and moves past it, until every track of the list has failed in a row. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        errorCount++;
        sendError(getString(R.string.error_playing_track, nowPlayingText));
        // Example: in a list of 3 where every track fails, errors 1 and 2 skip ahead. The third
        // error (count 3, not below 3) stops playback.
        if ((playlist != null) && (errorCount < playlist.size()) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Intent intent = new Intent(P + "broadcast.POSITION_CHANGED");
        // The position reached by the seek, in milliseconds.
        intent.putExtra(P + "extra.SEEK_POSITION", mediaPlayer.getCurrentPosition());
        broadcast(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the playlist so that anything holding the list can read
            // it.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(P + "broadcast.STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", newState.name());
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        broadcast(intent);
        // The notification stays while paused, because stopForeground(false) keeps it. It is
        // removed only on Stopped.
        if ((newState == PlayerState.Playing) || (newState == PlayerState.Preparing)) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlayerState.Stopped);
        }
    }

    /** Reopens the list's owner screen, or the app's launcher screen for a list with no owner. */
    private Notification buildNotification() {
        Intent open;
        if ((playlist != null) && (playlist.ownerClassName != null)) {
            // The owner screen is opened by its class name.
            open = new Intent().setClassName(this, playlist.ownerClassName);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        // SINGLE_TOP reuses the screen if it is already on top. Request code 0 with
        // FLAG_UPDATE_CURRENT replaces the extras of any earlier PendingIntent of this kind.
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void setNowPlayingText(String text) {
        // Null becomes "", so the broadcast extra and the notification title are never null.
        nowPlayingText = (text != null) ? text : "";
        Intent intent = new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(P + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(P + "broadcast.ERROR");
        intent.putExtra(P + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False drops a PLAY that is still waiting for its list. */
    public void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is loaded: playing or paused. */
    public boolean isPrepared() {
        // Preparing does not count as loaded, so position and duration return -1 and seekTo is
        // ignored until onPrepared.
        return (state == PlayerState.Playing) || (state == PlayerState.Paused);
    }

    /** The current track plays from the network. */
    public boolean isStreaming() {
        // This is true for URL, STREAM and PLAYLIST items, and false when there is no current
        // item.
        return (currentItem != null) && !currentItem.isAsset() && (currentItem.trackType != AudioItem.TrackType.FILE);
    }

    public int getCurrentPosition() {
        // Returns -1 while nothing is loaded.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int milliseconds) {
        if (isPrepared()) {
            player.seekTo(milliseconds);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The list's mode; the one last set while there is no list. */
    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    /**
     * The mode is stored on the service as well, so it still applies while there is no list.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no list, the mode is SEQUENTIAL.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // The action strings are exposed so that clients can build command intents for
        // onStartCommand.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
