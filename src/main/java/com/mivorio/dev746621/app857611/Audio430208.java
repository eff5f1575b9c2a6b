/*
 * Shows one playlist of audio tracks with a control bar and a seek bar, and drives playback
 * through a bound AudioService and download or cache state through a bound AudioCacheService. The
 * playlist is either built at once from four resource arrays or loaded and expanded by the
 * Audio430208_PlaylistManager service. That service reports back through local broadcasts to
 * PlaylistManagerReceiver, which swaps the new playlist into the adapter and hands it to the
 * player. AudioServiceReceiver copies player state, position, title and errors into the controls,
 * but only while the service is playing this screen's playlist, as isPlaybackCurrent decides.
 * onStart binds both services and registers the three receivers; onStop releases all of them, so
 * each start begins with a fresh binding. The track context menu fetches track info into a dialog,
 * shares a track, sets a ringtone after a chain of permission steps, and starts, cancels or
 * deletes downloads.
 */
package com.mivorio.dev746621.app857611;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter built in refreshAdapter receives this activity as both of its listeners, so row taps
 * arrive in onTrackClick and row long-presses in onCreateTrackContextMenu, next to the control bar
 * clicks handled by onClick.
 */
public class Audio430208
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * Bundle keys for state kept across recreation. onSaveInstanceState writes all of them and
     * onCreate reads them back. KEY_GETTING_TRACKINFO holds the parcelable AudioItem whose info
     * was still being fetched; when it is present, onCreate treats the track info as still
     * showing.
     */
    private static final String KEY_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * The progress and refresh flags are saved too, so a spinner that was requested before the
     * options menu existed is still shown after a rotation.
     */
    private static final String KEY_PROGRESS_STARTED = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Two storage targets use these keys. KEY_SHUFFLE_MODE and KEY_REPEAT_MODE live in the named
     * file returned by getPrefs. KEY_TRACK and KEY_STATE are written by savePlaybackState into the
     * activity-private store returned by getPreferences.
     */
    private static final String KEY_TRACK = "currentTrack";
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_STATE = "playerState";

    /**
     * Context menu group ids. onContextItemSelected switches on getGroupId, while the item id
     * carries the track position. onCreateTrackContextMenu adds groups 6, 1, 2, 3 and 4; every
     * other group listed here has a case in onContextItemSelected.
     */
    private static final int MENU_ITEM_TYPE_RINGTONE = 1;
    private static final int MENU_ITEM_TYPE_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_TYPE_ALARM_SOUND = 3;
    private static final int MENU_ITEM_TYPE_SHARE = 4;
    private static final int MENU_ITEM_TYPE_TRACK_INFO = 6;
    private static final int MENU_ITEM_TYPE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_TYPE_DOWNLOAD = 12;
    private static final int MENU_ITEM_TYPE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_TYPE_DO_PLAY = 14;
    private static final int MENU_ITEM_TYPE_DO_RESUME = 15;
    private static final int MENU_ITEM_TYPE_DO_PAUSE = 16;
    private static final int MENU_ITEM_TYPE_DO_STOP = 17;
    private static final int MENU_ITEM_RESET_PLAY_TIME = 18;
    private static final int MENU_ITEM_TYPE_DELETE = 19;

    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog cycle. Showing
     * DIALOG_GETTING_TRACK_INFO starts a fetch, and showing DIALOG_TRACK_INFO displays its result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These permission request codes also serve as the type argument of requestAndSetRingtone and
     * as the value of pendingPermissionType. They are not RingtoneManager types. TYPE_ALARM is 4
     * while SET_ALARM_SOUND_PERMISSION is 3, so each code has to be mapped before it reaches
     * setRingtoneFromItem or getRingtoneTypeName.
     */
    private static final int SET_RINGTONE_PERMISSION = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int SET_ALARM_SOUND_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * the ringtone flow.
     */
    private static final int REQUEST_GO_TO_SETTINGS = 50;

    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * A value of -1 means not yet chosen, and onCreate then fills it from
     * StationNames.getDefaultIndex. The share paths pass it to StationNames.getName to build the
     * fallback share text.
     */
    int themeColor = -1;
    /**
     * These two fields hold the request that a permission dialog interrupted; -1 means nothing is
     * pending. The permission callback delivers only a request code, so the track index has to
     * survive here. Every outcome of the flow (grant, deny, cancel, settings result) resets both
     * fields to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private String statusText;
    /**
     * applyThemeColors replaces these initial tints. secondaryColor is always recomputed from
     * primaryColor, while primaryColor keeps this value only when no navigation color is passed
     * and the toolbar theme attribute does not resolve.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * Set only by the audio connection callbacks and by onStop. onServiceDisconnected clears this
     * flag but leaves audioService in place.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call that has been issued but may not have connected yet. With it,
     * onStart does not issue a second bind while the first is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Each of these flags gates a context menu entry when the menu is built, and the same case
     * again in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * This is true when expandPlaylist asked for the refresh spinner before refreshItem existed.
     * onCreateOptionsMenu shows the spinner at that point and clears the flag.
     */
    private boolean progressStarted;
    /**
     * Decides whether the refresh item is kept in the options menu. onCreate sets it only for an
     * expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand.
     * onRestart and onStop act on the manager only in that case.
     */
    private boolean playlistExpandable;
    private boolean titleBlinkVisible = false;
    private Audio430208.CacheSyncTask cacheSyncTask;
    private final Handler uiHandler = new Handler();
    private View trackInfoView;
    /**
     * Holds the track info dialog state across recreation. The OK and cancel handlers of the
     * dialog set it back to false.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context menu choice until
     * showTrackInfo, resetTrackInfo or a cancel clears it.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a read in isNewHtml sees the latest value written from any thread.
     * isNewHtml compares stream URIs against it to skip a new fetch.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * onServiceConnected or refreshAdapter plays it, whichever runs first with both a playlist and
     * a service, and then sets it back to -1 so it plays once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in the next
     * onPause.
     */
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * The connection callbacks run on the main thread. They align the service's playlist with this
     * screen's playlist before any auto-play starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef. get() may return null, which is
            // why every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Drawn before the playlist is aligned, so the seek bar and the buttons show the
            // service's state as soon as the bind completes.
            updatePlayerUi();

            // A service that is already paused on this playlist broadcasts nothing new after
            // binding, so the blink that marks pause is started here.
            if (audioService != null && isPlaybackCurrent()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Three cases. If the service holds a non-empty playlist that isSame as ours, the
            // service's instance is adopted so that its current index and state drive the list. If
            // the service holds no playlist or an empty one, ours is handed to it. If it holds a
            // different non-empty playlist, it is left alone, because another screen's playback is
            // in progress.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // Adopting the service's instance means later changes through playlist
                    // (shuffle, index moves) act on the very object the service plays from.
                    if (playlist.isSame(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.errorCount = 0;
                        audioService.setResumeRequested(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // The error count and the resume request are reset whenever a playlist is
                    // handed over, so a failure on an earlier playlist does not carry into this
                    // one.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeRequested(false);
                }

                // An explicit auto-play track wins over the pending flag, which plays track 0.
                // Both are cleared so that a reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are redrawn from the stored preferences rather than from the service, so
            // they match what the user last chose.
            updateShuffleMode(getShuffleMode());
            updateRepeatMode(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is kept here and cleared only in onDestroy. Code that must know the
            // link is live checks serviceBound.
            serviceBound = false;
        }
    };

    /**
     * The cache service reference is valid only between onServiceConnected and onStop. The
     * download and delete paths fall back to startService intents when it is null.
     */
    private AudioCacheService cacheService;
    private CacheHandle cacheHandle;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // This cast relies on the cache service returning the same ServiceBinder type that the
            // audio service returns.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The current record file is set before loadAndMerge runs, so the merged records land
            // in the file the service works from.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio430208_cache.dat");
            // Brings the cache records in step with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio430208.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clearing cacheHandle here leaves cacheService set, so checks that need a live link
            // must test cacheBound.
            cacheHandle = null;
        }
    };

    private SetRingtoneReceiver ringtoneReceiver;

    // Toggles the current-time text on and off while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Each tick flips the flag after applying it, so the time text alternates between
                // shown and hidden on every run. stopTitleBlink forces it back to visible, because
                // a stop can land on a hidden tick.
                titleBlinkVisible = ! titleBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the elapsed time, then reschedules itself one second later for as
     * long as the service reports playing. A pause or stop ends the loop on its next tick;
     * updatePlayerUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // After onDestroy sets audioService to null, a pending tick returns here without
            // rescheduling.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                String timeString = "0:00";
                // A position of -1 means the service has none to report, and the text then stays
                // "0:00". A position of 65000 ms, for example, is passed to TimeFormat.format for
                // display.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    timeString = TimeFormat.format(seekPosition);
                } else {
                    seekBar.setProgress(seekPosition);
                }

                setCurrentTimeText(timeString);
                // Posting on the seek bar ties the callback to that view's queue, and the
                // one-second delay sets the refresh rate.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Lowercasing "Audio" gives "audio", so this returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Both buttons share one listener that switches on which. The cancel listener covers the back
     * key and outside taps, which neither button sees, so pending state is cleared on every way
     * out.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. The button lookups are cached in fields, and
     * onStop does not clear them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playing on another screen's playlist counts as not playing here, so this screen offers
        // play instead of pause.
        playing = playing && isPlaybackCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null is never new. Any other value is new unless it equals lastBadHtml. onPrepareDialog
     * passes a stream URI, so a URI stored in lastBadHtml shows empty info instead of starting
     * another fetch.
     */
    private boolean isNewHtml(String html) {
        return (html != null && ! html.equals(lastBadHtml));
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it checks
     * the disk at the path the cache service maps the name to. It runs on the background thread of
     * CacheSyncTask.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The seek bar is looked up lazily because onStop nulls the field.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered through LocalBroadcastManager in onStart and unregistered in onStop, so it
     * receives only in-process broadcasts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist's playback are dropped, so a different screen's
            // player cannot change this screen's controls or title.
            if (! isPlaybackCurrent()) {
                return;
            }
            // Only the STATE_CHANGED branch redraws the list afterwards. Position, text and error
            // updates touch the controls alone.
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateText = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The extra must name a PlayerState constant. Enum.valueOf throws
                // NullPointerException on null and IllegalArgumentException on an unknown name,
                // and neither is caught here.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                switch (state) {
                    // Preparing shows pause at once, before audio starts, and zeroes the position
                    // for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is blanked on stop unless it already shows the no-track text, so
                    // that message stays visible instead of being replaced by an empty line.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused only starts the blink. The position and title stay as they were so
                    // that resuming continues from them.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change because each row reflects the player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent, which resets the bar and the
                    // text to the start.
                    int position = intent.getIntExtra("com.mivorio.dev746621.app857611.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text that
                // arrives while the player is stopped becomes "" unless the title already reads
                // no-track, which matches how the Stopped case treats the title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                // A broadcast error without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev746621.app857611.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev746621.app857611.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers must convert the SET_*_PERMISSION codes first, as requestAndSetRingtone does.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The first step of the ringtone flow once write-settings access is settled. The request is
     * stored in the pending fields, then WRITE_EXTERNAL_STORAGE is checked. When it is missing, a
     * rationale dialog may come first, and the request code is the type so
     * onRequestPermissionsResult can tell which sound to set.
     */
    private void requestAndSetRingtone(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        // With the permission already granted the work runs at once, and
        // onRequestPermissionsResult is not involved.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale only after an earlier denial. Only the OK button
            // continues to the system prompt; any other answer drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio430208.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // A request with no rationale goes straight to the system prompt. The pending
                // fields stay set until the result callback clears them.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Converts a permission code into a RingtoneManager type. SET_ALARM_SOUND_PERMISSION
            // (3), for example, becomes TYPE_ALARM. Unknown codes fall through and do nothing.
            switch (type) {
                case SET_RINGTONE_PERMISSION:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_PERMISSION:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_PERMISSION:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the direct path so that a later settings or permission result does not
            // repeat this request.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The checks run in order: external storage mounted, a playlist loaded, a valid index, not a
     * live stream, and a phone radio when the type is TYPE_RINGTONE. The first failing check shows
     * its own toast, and the work itself goes to SetRingtoneService. The type is a RingtoneManager
     * type, not a permission code.
     */
    private void setRingtoneFromItem(int track, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    // A live stream has no fixed file to use as a sound, so it is refused with a
                    // message that names the sound type from getRingtoneTypeName.
                    if (item.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else if ( ! hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only a ringtone needs telephony. Notification and alarm sounds skip this
                        // check.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item itself plus the playlist folder, so it can
                        // locate the file without this activity.
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.mivorio.dev746621.app857611.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.mivorio.dev746621.app857611.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.mivorio.dev746621.app857611.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svcIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Action and extra names shared with the audio service's broadcasts. createAudioReceiver
     * subscribes to all five actions.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev746621.app857611.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev746621.app857611.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev746621.app857611.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev746621.app857611.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev746621.app857611.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.mivorio.dev746621.app857611.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev746621.app857611.extra.PLAYER_TYPE";

    /**
     * Redraws the whole control bar from the service. The seek bar is looked up on every call
     * because onStop nulls it. The controls stay live only when the service plays this playlist.
     * Otherwise every control resets to its idle look and the title shows no-track.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // isPlaybackCurrent also requires a loaded playlist, so a bound service with nothing
            // loaded here still gets the idle look.
            if (audioService != null && isPlaybackCurrent()) {
                seekBar.setEnabled(true);
                // Duration, position and the progress loop are read only after the service reports
                // a prepared track, because an unprepared player has no duration to offer.
                boolean hasTrack = audioService.isPrepared();
                if (hasTrack) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no title view yet, no status text,
                    // or the no-track text. An error message or a newer now-playing text set by a
                    // broadcast is kept.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String sofarString = "0:00";
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        sofarString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(sofarString);
                    // A duration of -1 shows "0:00"; for example, 185000 ms goes through
                    // TimeFormat.format.
                    int duration = audioService.getDuration();
                    String durationString = "0:00";
                    if (duration != -1) {
                        durationString = TimeFormat.format(duration);
                    }
                    setTotalTimeText(durationString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act. A drag always moves the time text, but it seeks only while
                // this playlist is the one playing, so dragging on another screen's playback
                // leaves the player alone.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaybackCurrent()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTimeText(TimeFormat.format(i));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play and pause buttons follow the service's playing flag, and
                // updatePlayPauseButtons again requires this playlist to be current.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // The disabled bar also has its progress zeroed so that no stale position remains
                // from an earlier binding.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText records the title even when the view is not found. It is saved across recreation
     * and compared against the no-track string in several places.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist. maxAge is in milliseconds, and
     * onCreate and onRestart pass 86400000 (24 × 60 × 60 × 1000). The outcome comes back as one of
     * the broadcasts that PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent mgrIntent = new Intent("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.action.LOAD", null,
                this, Audio430208_PlaylistManager.class);
        mgrIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME",
                "Audio430208_playlist.json");
        // The age limit travels as a long extra, so callers must pass a long value.
        mgrIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(mgrIntent);
    }

    /**
     * Saves the current playlist to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent mgrIntent = new Intent("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.action.SAVE", null,
                this, Audio430208_PlaylistManager.class);
        mgrIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME",
                "Audio430208_playlist.json");
        // The playlist goes through a static setter rather than the intent, so it must be set
        // before startService, and a later save overwrites it.
        Audio430208_PlaylistManager.setPlaylist(playlist);
        startService(mgrIntent);
    }

    // Hands the given playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // beginComparison is called before matches, so each comparison pass starts from a
                // fresh state.
                Playlist.beginComparison();
                if (! svcPlaylist.matches(playlist)) {
                    // The service is playing something unrelated to both the old and the new
                    // playlist, so it is left untouched and keeps its own playlist.
                    if (! svcPlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The current index of the service is kept when it still points at the item
                    // the service is playing. Otherwise the item is found again in the new list,
                    // first by identity and then by URI. For example, a track at index 3 of the
                    // old list that now sits at 5 gives index 5.
                    int index = svcPlaylist.getCurrentIndex();
                    // An index of -1 means the service had no current position, which forces the
                    // lookup.
                    if (index == -1 ||
                            ! AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that cannot be placed in the new list leaves its current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when matches succeeds, so the new playlist
                // reports the state the service is actually in.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist also receives the new one here, since the null check
            // above guards only the alignment.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the field,
     * keeps the stored shuffle and repeat modes, is aligned with the service and is shown in the
     * list. A load that fails falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This local shadows isPlaybackCurrent() and is computed before playlist is replaced.
            // It is false when the service is unbound or holds a playlist that is not the same as
            // the old one; a service holding no playlist counts as current.
            boolean isPlaybackCurrent = true;
            if ("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                                ! audioService.getPlaylist().isSame(playlist)) {
                    isPlaybackCurrent = false;
                }

                // Modes are read from preferences before the swap, so the loaded playlist takes
                // the user's current choice over whatever was saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio430208_PlaylistManager.getPlaylist();
                if (pl != null) {
                    // A null result from the manager leaves the old playlist and skips every step
                    // below.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Handing the playlist to the service also carries over the track the service
                    // is on.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleMode(getShuffleMode());
                    updateRepeatMode(getRepeatMode());
                    // The loaded playlist is written back at once, with the modes just applied.
                    savePlaylist();

                    // Only when the old playlist was the playing one is the service given the new
                    // one again. A false value also covers an unbound service, so audioService is
                    // not null here.
                    if (isPlaybackCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlaybackCurrent()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays, which
                // shows the refresh spinner again.
                expandPlaylist();
            } else if ("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for a loaded playlist, taken before the swap.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                                ! audioService.getPlaylist().isSame(playlist)) {
                    isPlaybackCurrent = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio430208_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleMode(getShuffleMode());
                    updateRepeatMode(getRepeatMode());

                    if (isPlaybackCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when no playlist came back, so a failed expansion does
                // not leave it running.
                hideRefreshAction();

            } else if ("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field. A status name that is not a
                // PlaylistStatus constant makes valueOf throw.
                String statusText = intent.getStringExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Only an expansion error needs handling, because only expansion shows the
                    // spinner. Load and save errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reconciles the cache service's records for every playlist track with the files on disk and
     * with what the player is doing, off the main thread. The activity field must be set before
     * execute. The result is a Boolean that says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the caller rather than through the constructor; the task dereferences it in both
         * doInBackground and onPostExecute.
         */
        Audio430208 activity;

        /**
         * Each loop checks isCancelled, so onStop's cancel ends the pass between tracks.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // With no playlist or no cache service nothing is checked, and the result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean cleanStale = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    // currentItem is the service's item only when this playlist is the playing
                    // one. Otherwise AudioItem.empty() stands in, which marks every PLAYING or
                    // STREAMING record here as STOPPED.
                    boolean isPlaybackCurrent = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isPlaybackCurrent) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && ! isCancelled(); ++ i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean trackIsCurrent = trackItem.isSameTrack(currentItem);
                            // Only tracks the cache already tracks have their records corrected;
                            // untracked URLs are not added.
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                // A record flagged downloaded loses the flag when caching is off
                                // or its file is gone.
                                if (item.downloaded) {
                                    if (! (keepCached && activity.cachedFileExists(item.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record whose state is DOWNLOADED but whose flag is not set
                                    // gets the flag when the file exists and caching is on.
                                    // Otherwise its state falls back to NONE.
                                    if (keepCached && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched before the
                                // corrections above.
                                CacheItem.CacheState status = item.state;
                                // With downloads allowed, a queued entry is started again, though
                                // only for a downloadable track that is not a live stream.
                                if (cleanStale && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && ! trackItem.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (! isPlaybackCurrent || ! trackIsCurrent)) {
                                    // A record still showing play activity for a track that is not
                                    // the current one of the current playlist is moved to STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record is set from the live player: STREAMING or
                            // PLAYING while it plays, and PAUSED while it is paused.
                            if (isPlaybackCurrent && trackIsCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    cacheService = activity.cacheService;
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused, such as
                                    // a stopped one, keeps its record, and the loop moves on.
                                    if (! activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.cacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service only the downloaded-flag corrections apply; no play
                    // state is touched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && ! isCancelled(); ++ i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                // A downloaded record with caching on and its file present is
                                // already right and is skipped without setting changed.
                                if (item.downloaded) {
                                    if (keepCached && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    // Records that are neither flagged nor DOWNLOADED need no
                                    // correction.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Runs on the main thread after the background pass.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean)o;
            // The list is redrawn only when a record changed and the task was not cancelled.
            if (! isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Both the controller and the view must exist. The text is forced visible because the blink
     * may have stopped on a hidden tick.
     */
    private void stopTitleBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a full playlist expansion in the manager service. An empty builder carrying the path,
     * modes and owner class goes through the static setter, and the intent carries the ids of the
     * four resource arrays for the manager to read. The result returns as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent mgrIntent = new Intent("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio430208_PlaylistManager.class);
        // The builder gets only settings here; the tracks are added by the manager.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio430208/playlist_857611_746621_430208";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // This static hand-off must precede startService, and it replaces any playlist a pending
        // save left there.
        Audio430208_PlaylistManager.setPlaylist(playlistBuilder.build());
        mgrIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio430208_track_files);
        mgrIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio430208_track_titles);
        mgrIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio430208_track_descriptions);
        mgrIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio430208_track_types);
        mgrIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME",
                "Audio430208_playlist.json");
        // Asks the manager to save once it has expanded, so the next start can load the file
        // instead of expanding again.
        mgrIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mgrIntent);
        // The spinner starts here; the PLAYLIST_EXPANDED or ERROR broadcast stops it.
        showRefreshAction();
    }

    /**
     * With the menu built, the spinner is placed on the refresh item at once. Without it,
     * progressStarted records the request, and onCreateOptionsMenu shows the spinner after
     * inflating.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    /**
     * Clearing progressStarted as well keeps a later menu rebuild from restarting a spinner that
     * was already dismissed.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressStarted = false;
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position and then starts
     * any pending auto-play. It returns early when the list view does not exist yet.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as both listeners; later calls only swap
        // its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio430208));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved position comes from savePlaybackState; a first run scrolls to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(Audio430208.KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Auto-play waits for both a playlist and a bound service. When either is missing, the
        // pending values stay for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaybackCurrent = playlist.isSame(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or when it is paused on a
                // different playlist. && binds tighter than ||, so the playlist check applies only
                // to the paused case. autoPlayTrack is cleared whether or not it played.
                if (audioService.isStopped() || audioService.isPaused() && ! isPlaybackCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither a track nor the pending flag there is nothing to start.
                if (! autoPlayPending) {
                    return;
                }
                boolean isPlaybackCurrent = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! isPlaybackCurrent) {
                    playTrack(0);
                }
            }
            // The pending flag is cleared only on the paths that reach here.
            autoPlayPending = false;
        }
    }

    /**
     * Kept in the activity-private preferences by savePlaybackState and read back in
     * refreshAdapter.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Restores saved state first, then builds the playlist at once from resources or asks the
     * manager service for it. A manager already busy from an earlier instance delivers its
     * playlist by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the three receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio430208_activity_title);

        // The control bar is inflated from a stub; if the stub is missing, the lookups below find
        // nothing and the controls stay inert.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            int layoutId = R.layout.music_controls;
            stub.setLayoutResource(layoutId);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout rather than
            // receiving a new one.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play, pause, previous, next, shuffle and repeat views all send clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip relayout of the parent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks an unset theme color, so a value already present is kept.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        // This local copy also becomes true when a fetch item was saved. It sets the maximum age
        // of the load below, while the field takes only the saved flag.
        boolean showingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACKINFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACKINFO);
            // A saved fetch item means the info dialog was on the way, so it counts as showing.
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLL_Y, 0);
            // The saved title is shown at once, before any service reports, so a rotation does not
            // flash the no-track text.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean(KEY_PROGRESS_STARTED);
            refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        } else {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not start the
        // track again.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // This flag has no saved value and starts false on every creation.
        autoPlayPending = false;

        // When the manager is idle, this instance starts the work itself. When it is busy, this is
        // a recreation during an earlier load or expansion, and the result arrives through
        // PlaylistManagerReceiver.
        if (! Audio430208_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable arrays go through the manager, so refreshNeeded keeps the refresh item in
            // the menu.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio430208_track_types,
                    R.array.Audio430208_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // a cached playlist may be up to one day old unless track info is being restored
                long maxAge = (! this.showingTrackInfo && ! showingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A plain resource playlist is built and shown here, with no service round trip
                // and no refresh item.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio430208/playlist_857611_746621_430208";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio430208_track_files,
                        R.array.Audio430208_track_titles,
                        R.array.Audio430208_track_descriptions,
                        R.array.Audio430208_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start with the manager busy there are no saved flags, so they are
            // recomputed from the arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio430208_track_types,
                        R.array.Audio430208_track_files);
                this.refreshNeeded = playlistExpandable;
            }
            // Only an expansion shows the spinner; a running load does not.
            if (Audio430208_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust media volume on this screen, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is stored at creation and stays -1 when no default display is returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme, because no toolbar
        // swatch exists yet.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the state that onCreate restores, including the dialog's live scroll position.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch item is written only while a fetch is pending; its absence restores as null.
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACKINFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACKINFO, showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing. Otherwise the key is absent
        // and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACKINFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // The info strings are saved even when the dialog is closed, so a restored dialog has its
        // text without fetching again.
        outState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_PROGRESS_STARTED, progressStarted);
        outState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(KEY_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * The flag is raised before the instance is handed over for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * cancel(true) can interrupt the info task's worker thread. The fields are cleared so that
     * nothing refers to the pending item after destruction.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The scroll position and playback state are written on every pause, so they survive even if
     * the process ends while in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        activityRetained = false;
    }

    private int displayRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The parent check goes through the static shared checker with the name "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Writes the first fully visible row and, when a playlist exists, its player state and current
     * index to the activity-private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // This returns -1 when no row is fully visible, such as an empty list, and that is
            // stored as 0.
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisibleItemPosition);
                    if (playlist != null) {
                        // State is stored by enum name, so reading it back needs the same
                        // PlayerState constants.
                        editor.putString(KEY_STATE, playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(KEY_TRACK, currentTrack);
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Returns the stored repeat mode; OFF when none was stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeText = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeText);
        }
        // Enum.valueOf never returns null, so this fallback runs only when getPrefs returns null.
        // A stored name that is not a RepeatMode constant throws instead.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default. An unknown stored name throws
     * from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeText = prefs.getString(KEY_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeText);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Before Android 6.0 (API 23) write-settings access is granted at install time, so it counts
     * as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The first step when write-settings access is missing. It keeps the request pending and
     * offers the system settings screen; onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI opens this app's own entry on the
                                // manage-write-settings screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev746621.app857611"));
                                startActivityForResult(intent, REQUEST_GO_TO_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Handles the result of the storage permission request made in requestAndSetRingtone. Each
     * code maps to its RingtoneManager type and uses the stored track index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION:
                // An empty results array, which the platform delivers when a request is
                // interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Let superclass handle unknown request codes
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The settings screen's resultCode is ignored; access is checked again directly. When access
     * was granted, the stored request continues into the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_GO_TO_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set, because a dialog cancel may have cleared them
                // meanwhile.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestAndSetRingtone(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on a device
     * without cellular radio, returns false.
     */
    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return  manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return from the background an expandable playlist is refreshed from the manager's last
     * status. EXPANDED triggers another expansion, SAVED triggers a load with a one-day limit, and
     * any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            // The status is read from the manager, not from this instance, so it reflects work
            // started by an earlier instance too.
            PlaylistStatus status = Audio430208_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // one day
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Each create method subscribes its receiver to the listed actions on the local manager.
     * onStop unregisters them and sets the fields to null, which lets the next onStart create them
     * again.
     */
    private PlaylistManagerReceiver createPlaylistReceiver() {
        IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
        if (receiver != null) {
            // Registration happens inside the create method, so callers must store the result to
            // be able to unregister it.
            broadcastManager.registerReceiver(receiver, filter);
        }
        return receiver;
    }

    private SetRingtoneReceiver createSetRingtoneReceiver() {
        IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app857611.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev746621.app857611.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        SetRingtoneReceiver receiver = new SetRingtoneReceiver();
        if (receiver != null) {
            broadcastManager.registerReceiver(receiver, filter);
        }
        return receiver;
    }

    private AudioServiceReceiver createAudioReceiver() {
        IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
        filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(BROADCAST_POSITION_CHANGED);
        filter.addAction(BROADCAST_TRACK_CHANGED);
        filter.addAction(BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        AudioServiceReceiver receiver = new AudioServiceReceiver();
        if (receiver != null) {
            broadcastManager.registerReceiver(receiver, filter);
        }
        return receiver;
    }

    /**
     * Binds the audio and cache services, registers the receivers and draws the controls. The
     * drawing uses the current audioService, which can still be null here until the bind connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so that a start during a pending bind does not bind twice.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev746621.app857611.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind has no pending flag, so this check relies on cacheBound alone.
        if (! cacheBound) {
            bindService(new Intent("com.mivorio.dev746621.app857611.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are created only when their fields are null, so repeated starts never
        // register twice.
        if (audioReceiver == null) {
            audioReceiver = createAudioReceiver();
        }
        if (ringtoneReceiver == null) {
            ringtoneReceiver = createSetRingtoneReceiver();
        }
        if (playlistReceiver == null) {
            playlistReceiver = createPlaylistReceiver();
        }
        // The controls are drawn from current fields before the connection callback redraws them.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist, stops the cache pass, releases both bindings and receivers,
     * and drops cached views so they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, because the
        // expansion was started with its own save request.
        if (playlistExpandable && ! Audio430208_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling here ends the background pass before the cache binding it reads is released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection is released too. bindRequested is reset with
        // serviceBound, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unbinding the cache service leaves cacheService set, so later checks of cacheService
        // alone can still see it.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The title view and seek bar are set to null so that their next use looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A named preferences file, which other components can open by the same name, unlike the
     * activity-private store returned by getPreferences. Shuffle and repeat modes live here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev746621.app857611.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Makes trackIndex current and asks the service to play it. The playlist is handed over first,
     * so the service plays this screen's list. Without an adapter item or a bound service, only
     * the local index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter, so a track missing from the adapter plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        // Playing resets the service's error count and resume flag, so an earlier failure or
        // resume does not affect this track.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumeRequested(false);
            // startService keeps the service running beyond the binding, and the intent carries
            // the track index to play.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev746621.app857611.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The title view is set to null so that updatePlayerUi looks it up again for the new
            // track.
            titleView = null;
            // When not bound, the same intent is used to bind, and onServiceConnected then draws
            // the controls.
            if (serviceBound) {
                updatePlayerUi();
            } else {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Handles the control bar buttons. Play, pause and stop send intents to the service. Previous
     * and next go to the service only when this playlist is playing; otherwise they move the local
     * cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the playlist's current index with the intent, and 0 when no playlist is
            // loaded.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev746621.app857611.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaybackCurrent()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without current playback, previous and next only move the playlist's cursor
                    // and redraw rows; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int resId = R.string.error_no_playlist;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int resId = R.string.error_no_playlist;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, redraws the icon,
     * stores the mode and shows the message. A null or empty message, as the menu items pass,
     * shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the list at once; switching back to SEQUENTIAL only
            // changes the field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        // The service's playlist gets the same mode even when it belongs to another screen.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle;
                // The service's list is shuffled only when hasSameOrder reports that its order
                // differs from the local one. When it reports the same order, the service list is
                // left as it is. With no local playlist it is always shuffled.
                if (playlist != null) {
                    shuffle = ! svcPlaylist.hasSameOrder(playlist);
                } else {
                    shuffle = true;
                }
                if (shuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }
        // The preference is written after both lists, so getShuffleMode returns the new mode from
        // here on.
        updateShuffleMode(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleMode(Playlist.ShuffleMode shuffleMode) {
        setShuffleModeIcon(shuffleMode);
    }

    /**
     * SHUFFLE changes only the tint to primaryColor and keeps the current drawable. The other
     * modes set the shuffle drawable with the dimmer secondary tint.
     */
    private void setShuffleModeIcon(Playlist.ShuffleMode shuffleMode) {
        Resources resources = getResources();
        ImageButton shuffleModeIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleModeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // This relies on the drawable set in the layout or by an earlier SEQUENTIAL pass.
                case SHUFFLE:
                    shuffleModeIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleModeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatMode(Playlist.RepeatMode repeatMode) {
        setRepeatModeIcon(repeatMode);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the plain drawable and
     * differ only in tint, primary versus secondary.
     */
    private void setRepeatModeIcon(Playlist.RepeatMode repeatMode) {
        Resources resources = getResources();
        ImageView repeatModeIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatModeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // One track uses its own drawable, so it can be told apart from all tracks even
                // though both share the primary tint.
                case ONE_TRACK:
                    repeatModeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatModeIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setShuffleMode, the service gets the mode through its own setter rather than through
     * its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatMode(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Keeps a single Toast and replaces its text, so quick repeated taps reuse it instead of
     * stacking new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created with empty text on first use; the real message is set just below.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when a service is bound, a playlist is loaded, and that playlist isSame as the
     * service's. Controls, receivers and menu actions all use it to decide whether they act on the
     * live player.
     */
    private boolean isPlaybackCurrent() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Fills the info dialog fields from an item and optional stream info. With info, the song
     * title is appended to the title and a five-line status block is built. Artist, album and year
     * are always set to empty, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastStatus;
        // Compared by reference: only the very instance returned by ShoutcastInfo.empty() counts
        // as no info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // With a song title, item title "A" and song "B" give "A", two line separators, then
            // "B". Without one, the title is the item's alone.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            // A nonzero status means online. The lines then give current and unique listeners,
            // peak, maximum and bitrate.
            sb.append(getString((info.status != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(newline);
            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners)).append(newline);
            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(newline);
            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).
                    append(newline);
            sb.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcastStatus = sb.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastStatus = "";
        }
        trackInfoShoutcast = shoutcastStatus;
        // Cleared so that values from an earlier track never appear in this track's dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Clears the finished lookup. */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A new track's info starts at the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops the info dialog so showDialog builds it afresh for the new track. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Ends a fetch and shows its result. The fetch fields are cleared at once, on the calling
     * thread; the dialog work is posted to uiHandler, so it runs on the thread that created the
     * activity.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared before the post, so a rotation in between saves no pending item and nothing is
        // fetched again.
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            // The progress dialog is removed before the info dialog is shown, and the scroll
            // resets so a new track starts at the top.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio430208_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Sets primaryColor and secondaryColor and tints the control bar. -1 asks for the toolbar
     * theme's text color; any other value is used directly. Play, pause, previous, next, title and
     * both times take the primary color, and shuffle and repeat take the dimmer secondary one.
     */
    private void applyThemeColors(int navColor) {
        // When the theme attribute does not resolve, primaryColor keeps its previous value.
        if (navColor == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                navColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                primaryColor = navColor;
            }
        } else {
            primaryColor = navColor;
        }
        // secondaryColor starts equal to primaryColor and becomes the theme's inactive variant of
        // it when the attribute resolves.
        secondaryColor = primaryColor;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeAttr), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode icons start with the secondary tint; setShuffleModeIcon and setRepeatModeIcon
        // switch the active mode to primary afterwards.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Called with the toolbar's colors once they are known. The raw color paints the control bar
     * background and the swatch becomes the primary tint.
     */
    @Override
    protected void onToolbarSwatchReady(int rawColor, int swatchColor) {
        // A raw color of -1 means none is available, and the background keeps its current color.
        if (rawColor != -1) {
            toolbarColor = rawColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // A swatch of -1 falls back to the toolbar theme color inside applyThemeColors.
        applyThemeColors(swatchColor);
    }

    /**
     * Builds the options menu. The share item is kept and shown as an icon when shareVisible is
     * true. The refresh item exists only when refreshNeeded is true, and refreshItem is stored so
     * the spinner methods can reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without refreshNeeded, refreshItem is set to null so the spinner methods only record the
        // flag.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (progressStarted) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This delegates to a three-argument overload in MivorioActivity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Handled items return true. Items left unprocessed, including both
     * shuffle items after they take effect, go to the superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // This item shows only a message and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // The scroll position is saved before the expansion replaces the playlist, so
            // refreshAdapter can restore it afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            // Share text prefers the service's prepared track: "listening to" with its now-playing
            // text, plus its URI when shareable. It falls back to the playlist's current item,
            // then to the station name.
            case R.id.share:
                String name = "";
                // The no-track string is not shared as a title; only the URI is added in that
                // case.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            ! trackTitle.equals(getString(R.string.no_track))) {
                        name = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // The URI is appended after a space only when the item allows sharing it.
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (name.length() > 0) {
                            name += " ";
                        }
                        name += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item supplies the text
                    // through buildNowPlayingText.
                    name = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty result from both sources falls back to the station name for themeColor.
                if (name.length() == 0) {
                    name = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, name);
                startActivity(shareIntent);
                processed = true;
                break;
            // The shuffle items leave processed false after setting the mode.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            default:
                break;
        }
        // The superclass is asked only for items not handled above.
        if (! processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Builds share text as title, then artist, album and year in parentheses, then the URI when
     * shareable, all wrapped in the listening_to string. For example, title "Song", artist "X",
     * year "1999" and no album gives "Song (X, 1999)". With no title, the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of the three fields is non-empty,
                // joined by ", " in the order artist, album, year.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URI is added after a space only for items that allow sharing it.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // With no title, a non-empty URI becomes the whole text; otherwise the text stays
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The listening_to format is applied even to empty text, so the result is never empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks the submenu items that match the stored modes each time the menu opens, so they
     * reflect changes made with the control bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                shuffleItem = shuffleSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Off is the default check, and any repeat mode other than ALL_TRACKS or ONE_TRACK
                // leaves it.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                repeatItem = repeatSubMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates each dialog once; onPrepareDialog fills it before every show. removeDialog elsewhere
     * discards an instance so that the next showDialog creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog, since the fetch tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // A cancel stops the running fetch and clears its fields. The dialog is removed
                // only when a task existed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            case DIALOG_TRACK_INFO:
                LayoutInflater vi = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = vi.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or cancel clears the flag, so a rotation after
                                // closing does not restore the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts a fetch for the getting-info
     * dialog. The fetch picks its method by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                break;
            case DIALOG_TRACK_INFO:
                // The fields are written only while showingTrackInfo is true, so a closed dialog
                // is not refilled.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or null title shows the no-title string.
                            CharSequence text = trackInfoTitle;
                            if (text == null || text.length() <= 0) {
                                text = getString(R.string.track_has_no_title);
                            }
                            textView.setText(text);
                        }
                        View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                        View artistDelimiter = trackInfoView.findViewById(R.id.artist_line);
                        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each section has a heading, a divider line and a value. All three are
                        // shown only for a non-empty value and hidden with GONE otherwise, so
                        // empty sections take no space.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistLabel != null) {
                                artistLabel.setVisibility(View.VISIBLE);
                            }
                            if (artistDelimiter != null) {
                                artistDelimiter.setVisibility(View.VISIBLE);
                            }
                            if (artist != null) {
                                artist.setText(trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistLabel != null) {
                                artistLabel.setVisibility(View.GONE);
                            }
                            if (artistDelimiter != null) {
                                artistDelimiter.setVisibility(View.GONE);
                            }
                            if (artist != null) {
                                artist.setVisibility(View.GONE);
                            }
                        }
                        View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                        View albumDelimiter = trackInfoView.findViewById(R.id.album_line);
                        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumLabel != null) {
                                albumLabel.setVisibility(View.VISIBLE);
                            }
                            if (albumDelimiter != null) {
                                albumDelimiter.setVisibility(View.VISIBLE);
                            }
                            if (album != null) {
                                album.setText(trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumLabel != null) {
                                albumLabel.setVisibility(View.GONE);
                            }
                            if (albumDelimiter != null) {
                                albumDelimiter.setVisibility(View.GONE);
                            }
                            if (album != null) {
                                album.setVisibility(View.GONE);
                            }
                        }
                        View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                        View yearDelimiter = trackInfoView.findViewById(R.id.year_line);
                        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearLabel != null) {
                                yearLabel.setVisibility(View.VISIBLE);
                            }
                            if (yearDelimiter != null) {
                                yearDelimiter.setVisibility(View.VISIBLE);
                            }
                            if (year != null) {
                                year.setText(trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearLabel != null) {
                                yearLabel.setVisibility(View.GONE);
                            }
                            if (yearDelimiter != null) {
                                yearDelimiter.setVisibility(View.GONE);
                            }
                            if (year != null) {
                                year.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastDelimiter = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastValue = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastLabel != null) {
                                shoutcastLabel.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastDelimiter != null) {
                                shoutcastDelimiter.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastValue != null) {
                                shoutcastValue.setText(trackInfoShoutcast);
                                shoutcastValue.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastLabel != null) {
                                shoutcastLabel.setVisibility(View.GONE);
                            }
                            if (shoutcastDelimiter != null) {
                                shoutcastDelimiter.setVisibility(View.GONE);
                            }
                            if (shoutcastValue != null) {
                                shoutcastValue.setVisibility(View.GONE);
                            }
                        }
                        View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionDelimiter = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionValue = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionLabel != null) {
                                descriptionLabel.setVisibility(View.VISIBLE);
                            }
                            if (descriptionDelimiter != null) {
                                descriptionDelimiter.setVisibility(View.VISIBLE);
                            }
                            if (descriptionValue != null) {
                                descriptionValue.setText(trackInfoDescription);
                                descriptionValue.setVisibility(View.VISIBLE);
                                // Scroll restore is tied to the description being present, since
                                // this is the only section that sets it.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so that it runs after the dialog lays
                                    // out its content; an earlier scrollTo would have no height to
                                    // scroll within.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionLabel != null) {
                                descriptionLabel.setVisibility(View.GONE);
                            }
                            if (descriptionDelimiter != null) {
                                descriptionDelimiter.setVisibility(View.GONE);
                            }
                            if (descriptionValue != null) {
                                descriptionValue.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Reads the item chosen from the context menu. It must be set before showDialog,
                // as onContextItemSelected does.
                final AudioItem item = trackInfoItem;
                // With no item, the progress dialog is removed through a post, so the removal runs
                // after the current showDialog call has returned, and the user is told.
                if (item == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Audio430208_TrackInfoErrorTask(this));
                    }
                } else {
                    // Live streams fetch stream info from their URI. Other items read tag data,
                    // from an asset file descriptor for bundled assets and from the URI otherwise.
                    if (item.trackType.isLiveStream()) {
                        // A stream URI equal to lastBadHtml skips the network fetch, and the
                        // dialog opens with empty stream info.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            Audio430208_TrackInfoDownloadCallback callback = new Audio430208_TrackInfoDownloadCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // showTrackInfo clears the fetch fields, so nothing remains pending.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Set again before the task starts, so a rotation during the fetch saves
                        // the item.
                        trackInfoItem = item;
                        Audio430208_TrackInfoLoadCallback callback = new Audio430208_TrackInfoLoadCallback(this, item);
                        // The callback reports back into this activity for both the asset and the
                        // file tasks.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String url = item.uri;
                                String folder = playlist.folder;
                                // The asset path puts the playlist folder in front of the URI.
                                // Folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
                                // empty folder leaves "a.mp3".
                                String path = folder != null && ! "".equals(folder) ? folder + "/" + url : url;
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the item's own info is shown on the UI thread.
                                e.printStackTrace();
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio430208_TrackInfoFallbackTask(Audio430208.this, item));
                                }
                            }
                        } else {
                            // For non-asset items the URI itself is handed to the metadata task.
                            FileMetadataTask task = new FileMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
        }
    }

    /**
     * Called by the adapter for a row tap. Negative positions are ignored; any other position
     * plays that track.
     */
    @Override
    public final void onTrackClick(int position) {
        // A negative value is what RecyclerView reports for a row without a position, such as one
        // being removed.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one row. Each entry's group id names the action and its item id is the
     * row position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty, so no header or entries appear.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; the generic header is used
                // otherwise.
                menu.add(MENU_ITEM_TYPE_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry also needs a phone radio, matching the check in
            // setRingtoneFromItem.
            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(MENU_ITEM_TYPE_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_ITEM_TYPE_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ITEM_TYPE_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_ITEM_TYPE_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu. An id of -1 marks an
        // item that did not come from the track menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id chooses the action; see the MENU_ITEM_* constants.
        int type = item.getGroupId();
        switch (type) {
            // Each sound type first needs write-settings access and then storage access. A missing
            // write-settings grant goes through the settings screen; otherwise the storage
            // permission step runs at once.
            case MENU_ITEM_TYPE_RINGTONE:
                if (ringtoneAllowed) {
                    // Checking write settings first means the storage prompt only appears once the
                    // system setting is allowed.
                    if (canWriteSettings()) {
                        requestAndSetRingtone(SET_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSION, position);
                    }
                    return true;
                }
                break;
            case MENU_ITEM_TYPE_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(SET_NOTIFICATION_SOUND_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION, position);
                    }
                    return true;
                }
                break;
            case MENU_ITEM_TYPE_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(SET_ALARM_SOUND_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION, position);
                    }
                    return true;
                }
                break;
            // Shares one row's track rather than the playing one. A missing playlist or item shows
            // a toast and starts no share.
            case MENU_ITEM_TYPE_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // buildNowPlayingText always wraps its text in listening_to, so this
                            // fallback applies only if that string itself comes out empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // The chosen item is stored for onPrepareDialog, which starts the fetch when the
            // progress dialog is shown.
            case MENU_ITEM_TYPE_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // A null item shows nothing, so no empty progress dialog appears.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads the track and plays it once the download finishes. A PendingIntent for the
            // play action, carrying the track index, playlist id, manager preferences name, title
            // and a PendingIntent to reload the playlist, is handed to the cache service. Live
            // streams and tracks that cannot be downloaded are skipped.
            case MENU_ITEM_TYPE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(position);
                    if (mediaItem != null &&
                            mediaItem.isDownloadable() &&
                            ! mediaItem.trackType.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct. PendingIntents
                        // whose intents differ only in extras and share a request code are treated
                        // as one, so the extras of one track could be replaced by another's.
                        int reqId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String mediaTitle = mediaItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev746621.app857611.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev746621.app857611.extra.TRACK_INDEX", position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        // The playlist id is included only when a playlist exists; the title only
                        // when it is non-empty.
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio430208_PlaylistManager.getPreferencesName());
                        if (mediaTitle != null && ! mediaTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev746621.app857611.extra.TITLE", mediaTitle);
                        }
                        // The reload intent lets the play request rebuild the playlist from the
                        // saved file if it is no longer loaded.
                        Intent loadIntent = Audio430208_PlaylistManager.createLoadIntent(this,
                                "Audio430208_playlist.json");
                        playIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 create a new PendingIntent or return an existing matching one;
                        // the distinct request code makes the second case unlikely.
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, reqId,
                                playIntent, 0);
                        // When the cache service is bound it takes the request directly; otherwise
                        // a DOWNLOAD intent with the same extras starts it.
                        if (pendingPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(mediaItem.uri, false,
                                        true, pendingPlayIntent);
                            } else {
                                // The application context is used so the service request does not
                                // tie itself to this activity instance.
                                Intent cacheIntent = new Intent("com.mivorio.dev746621.app857611.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", mediaItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent shows a failure message but still reports the item
                        // as handled.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Plain download without autoplay, with the same live-stream and downloadable checks
            // as above.
            case MENU_ITEM_TYPE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(position);
                    if (mediaItem != null &&
                            mediaItem.isDownloadable() &&
                            ! mediaItem.trackType.isLiveStream()) {
                        // The bound service downloads directly; otherwise the DOWNLOAD intent with
                        // AUTOPLAY set to false starts the service.
                        if (cacheService != null) {
                            cacheService.downloadFile(mediaItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev746621.app857611.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", mediaItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case MENU_ITEM_TYPE_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem mediaItem = playlist.getItem(position);
                    if (mediaItem != null) {
                        cacheService.cancelDownload(mediaItem.uri);
                        return true;
                    }
                }
                break;
            // Play and resume share one path: playTrack makes the row current and starts it from
            // the service's side.
            case MENU_ITEM_TYPE_DO_PLAY:
            case MENU_ITEM_TYPE_DO_RESUME:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row that is the current track of the playing
            // playlist; any other row falls through to the final return.
            case MENU_ITEM_TYPE_DO_PAUSE:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSame(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setResumeRequested(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case MENU_ITEM_TYPE_DO_STOP:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSame(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setResumeRequested(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // For the playing track, the player seeks to 0 and the cache progress is zeroed. For
            // any other row only the stored progress is zeroed, which needs a bound cache service.
            case MENU_ITEM_RESET_PLAY_TIME:
                if (audioService != null && playlist != null) {
                    boolean resetSvcPos = false;
                    // Both the playlist match and the current index are required before the live
                    // player is moved.
                    if (playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        resetSvcPos = true;
                    } else if (cacheService != null) {
                        // Without a bound cache service the progress of a non-current row stays
                        // unchanged.
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        resetSvcPos = true;
                    }
                    // The rows are redrawn so the reset progress appears at once.
                    if (resetSvcPos) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy of the row's track through the bound service, or through a
            // DELETE intent when it is not bound.
            case MENU_ITEM_TYPE_DELETE:
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(position);
                    if (mediaItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(mediaItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev746621.app857611.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", mediaItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            // Unknown groups are handed to the superclass and its answer is returned.
            default:
                return super.onContextItemSelected(item);
        }
        // Any case that ends in break reaches this line, so a known group reports the item as
        // consumed even when its checks prevented the action.
        return true;
    }
}
