/*
 * Drives a music player screen: it shows one playlist in a RecyclerView above a control bar, and
 * it sends play, pause, seek and mode changes to a bound AudioService. The playlist arrives in one
 * of two ways: built directly from resource arrays in onCreate, or loaded or expanded by the
 * Audio430207_PlaylistManager service and announced by local broadcasts that
 * PlaylistManagerReceiver adopts and syncs into the player service. AudioServiceReceiver mirrors
 * the player's state, position and title onto the bar. PlaylistCacheTask reconciles the
 * AudioCacheService records with the files and the player once the cache service connects. onStart
 * binds both services and registers the receivers; onStop saves, unbinds and unregisters, so each
 * bind and registration is paired.
 */
package com.mivorio.dev746621.app857611;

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
 * Activity that owns the track list and player bar; it also handles row clicks and row context
 * menus that PlaylistAdapter calls back into, and the bar's buttons through onClick.
 */
public class Audio430207 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it, with this activity and
     * the "material" key, whether the parent screen can be navigated to.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Keys in the getPrefs file; the values are enum names written with name() and read back with
     * valueOf, so renaming an enum constant makes a stored value unreadable.
     */
    private static final String PREFS_PARAM_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_PARAM_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys in the activity-private getPreferences store that savePlaybackState writes;
     * refreshPlaylistView reads listIndex back to restore the list scroll position.
     */
    private static final String PREFS_PARAM_LIST_INDEX = "listIndex";
    private static final String PREFS_PARAM_CURRENT_TRACK = "currentTrack";
    /**
     * Intent extras read only in onCreate on a fresh start; an auto-play index of -1 means no
     * track is to be started automatically.
     */
    protected static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    protected static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Twenty-four hours in milliseconds (24 × 60 × 60 × 1000), passed as the playlist manager's
     * maximum age by onCreate and onRestart; onCreate passes 0 instead while a track info dialog
     * is being restored.
     */
    private static final long ONE_DAY = 86400000L;

    // region Context menu

    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Context menu group ids: each menu entry carries one of these as its group and the track
     * index as its item id, and onContextItemSelected switches on the group and reads the index
     * back. The first three values equal the request codes 1, 2 and 3 used by the ringtone
     * permission flow.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Ids for the managed dialogs: the progress dialog runs while track info is fetched, and the
     * info dialog shows the result.
     */
    static final int DIALOG_PROGRESS = 3;
    static final int DIALOG_TRACK_INFO = 2;

    // endregion

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track placeholder to decide whether a title may
     * be replaced or cleared.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True only between the cache connection's connect and disconnect callbacks, or until onStop
     * unbinds; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass started by each cache service connection; onStop cancels it.
     */
    private PlaylistCacheTask infoTask;
    private View infoView;
    /**
     * Scroll offset of the info dialog's scroll view, saved in onSaveInstanceState and reapplied
     * when the dialog is prepared; zeroed for each new track.
     */
    int infoScrollY;
    /**
     * Texts shown in the track info dialog, filled by showTrackInfo or the info load callbacks,
     * read by onPrepareDialog and carried across recreation in the saved state bundle.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched: set before the progress dialog is shown, read when that
     * dialog is prepared, cleared when the fetch finishes or is cancelled, and saved so a
     * recreated activity can resume the fetch.
     */
    AudioItem pendingItem;
    /**
     * Fetch task for the open progress dialog; cancelling the dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask runningTask;
    /**
     * Value compared against a track uri by isNewInfoHtml; volatile because background info tasks
     * and the main thread both touch this field.
     */
    volatile String lastInfoHtml;
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service are available;
     * consumed by onServiceConnected or refreshPlaylistView.
     */
    private boolean autoPlayPending;
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can apply it later; also saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh entry; true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be open; onPrepareDialog fills its views only
     * when this is set, and the dialog's OK and cancel actions clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHandle cacheItemLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index into the station names; it starts at -1 and onCreate replaces it with the default
     * index. The share actions use it for their fallback text.
     */
    int accentColor = -1;
    /**
     * Sound type code (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission or settings round trip; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; applyToolbarColors overwrites both from the toolbar
     * theme or swatch before the icons are tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop; serviceBinding is
     * true from bindService until onStop. onStart binds only when both are false, which keeps a
     * second bind from starting while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context menu entries and their handlers; each entry is added, and its action
     * honoured, only while its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Visibility the next blink tick applies to the current-time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, on the main thread; background info callbacks post
     * their UI work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent, or -1. An explicit index takes priority over
     * autoPlayPending, and it is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Player service connection: it adopts the service, reconciles the two playlists, runs any
     * pending auto-play and redraws the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands back the service through a reference object whose get() can yield
            // null, which is why every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            // A paused service that is playing this screen's list restarts the blinking time
            // display, as a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            // Whenever we connect to the service we check to see if the playlist
            // has been updated, and update the service as well.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty or missing service list is replaced by this screen's list, with the
                // error count and resume request reset so playback starts cleanly.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeRequested(false);
                } else {
                    // When isSame reports that the service already holds this list, the activity
                    // switches to the service's instance so both sides share one object, and
                    // points the adapter at it so the rows show the service's current state.
                    if (playlist.isSame(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.errorCount = 0;
                        audioService.setResumeRequested(false);
                        // Force the UI to update the list because we may have lost the
                        // state from the activity/adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // An explicit auto-play index wins over the pending first-track request. Both are
                // cleared so that a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are redrawn from the stored preferences after binding, since the service
            // may have supplied a different playlist object.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection: it selects the cache data files and starts the reconciliation
     * pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current file is set before loadAndMerge, so the records merged from this
            // screen's own file land in the shared cache file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio430207_cache.dat");
            // Brings the cache records in step with the files and the player.
            infoTask = new PlaylistCacheTask();
            infoTask.activity = Audio430207.this;
            infoTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheItemLoader = null;
        }
    };

    /**
     * Tick action for the blinking time display. For example, with blinkVisible false the first
     * tick hides the time and sets the flag, so the next tick shows it again. BlinkController
     * decides when the ticks run; stopBlinking ends them and leaves the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visible;
                if (blinkVisible) {
                    visible = View.VISIBLE;
                } else {
                    visible = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visible);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling progress update: every 1000 ms it copies the service position into the
     * seek bar and time text. It stops once the service is no longer playing, or once onStop has
     * nulled seekBar.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the time text then shows
                    // 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Formats a nice string for user consumption that describes a currently
     * playing item. This could be a live stream or something played from disk.
     *
     * @return A user-focused string describing what's currently playing.
     */
    private String buildNowPlayingText(AudioItem item) {
        // The text is built as title, then details in brackets, then an optional shareable uri,
        // and the result is wrapped in the listening_to string. Example: title "Song", artist "A",
        // no album, year "1999" gives "Song (A, 1999)". With no artist, album or year it is the
        // bare title; with an empty title it is the uri alone.
        String rVal = "";
        if (item != null) {
            String itemName = item.title;
            if (itemName != null && itemName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean withArtist = artist != null && artist.length() > 0;
                boolean withAlbum = album != null && album.length() > 0;
                boolean withYear = year != null && year.length() > 0;
                if (withArtist || withAlbum || withYear) {
                    // Title with details
                    rVal = itemName + " (";
                    // Figure out which bits we actually have
                    if (withArtist) {
                        // Artist
                        rVal += artist;
                        if (withAlbum) {
                            // Artist, album
                            rVal += ", " + album;
                            if (withYear) {
                                // Artist, album, year
                                rVal += ", " + year;
                            }
                        } else {
                            if (withYear) {
                                // Artist, year
                                rVal += ", " + year;
                            }
                        }
                    } else {
                        if (withAlbum) {
                            // Album
                            rVal += album;
                            if (withYear) {
                                // Album, year
                                rVal += ", " + year;
                            }
                        } else {
                            if (withYear) {
                                // Year
                                rVal += year;
                            }
                        }
                    }
                    rVal += ")";
                } else {
                    rVal = itemName;
                }
                // The shareable uri is appended only in the titled branch; an untitled item
                // already uses its uri as the whole text.
                if (item.hasShareableUri()) {
                    if (rVal.length() > 0) {
                        rVal += " ";
                    }
                    rVal += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    rVal = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, rVal);
    }

    /**
     * Resolve a setting request. This method checks for the needed permissions
     * to write to external storage. If the needed permission doesn't exist a
     * rationale is shown if needed or a permission request is issued. When the
     * response comes back the {@link #onRequestPermissionsResult(int, String[],
     * int[])} method will be called and it'll set the sound.
     *
     * @param requestCode The type of sound to set.
     * @param trackIndex The track to set the sound from.
     */
    private void requestSetRingtone(final int requestCode,
                                   final int trackIndex) {
        // The arguments are stored first, because the rationale dialog and
        // onRequestPermissionsResult both run later and read these fields rather than the
        // arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permission =
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks through a confirm dialog first. OK issues the system request
            // with the stored code; any other button, or a cancel, forgets the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio430207.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // The request code goes back to onRequestPermissionsResult, which maps codes 1, 2
                // and 3 to the ringtone, notification and alarm types.
                ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        } else {
            // Permission granted
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex,
                               RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing a
     * maximum age. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second leads PlaylistManagerReceiver into expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent(
            "com.mivorio.dev746621.app857611.Audio430207.PlaylistManager.action.LOAD",
            null, this, Audio430207_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME",
                                "Audio430207_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                maxAgeMillis);
        startService(playlistIntent);
    }

    /** Clears the finished lookup, so onSaveInstanceState no longer records a fetch in progress. */
    void resetTrackInfo() {
        runningTask = null;
        pendingItem = null;
    }

    /** A new track's info starts at the top. */
    void updateTrackInfoViews() {
        infoScrollY = 0;
    }

    /** Drops the info dialog so showDialog builds it afresh for the new track. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Runs its body through the handler, so a callback from a background fetch updates the dialogs
     * on the main thread. It removes the progress dialog and builds the stream status text, then
     * opens the info dialog; onPrepareDialog copies the fields into the views.
     */
    void showTrackInfo(final ShoutcastInfo info, final AudioItem item) {
        runningTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcastInfo = "";
                    // Only a real result, not the shared empty instance, adds the stream block.
                    // Example: song title "Track" makes the title the item title, two line breaks,
                    // then "Track", followed by online or offline status, listener, peak, maximum
                    // and bitrate lines.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl =
                            System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            infoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        shoutcastInfo = getString(
                            info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                                   info.currentListeners, info.uniqueListeners)
                                         + nl;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item.title;
                    }
                    infoShoutcast = shoutcastInfo;
                    // A stream result carries no tag data, so artist, album and year are emptied
                    // and their sections stay hidden.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    Audio430207.this.showDialog(DIALOG_TRACK_INFO);
                    isNewInfoHtml(item.uri);
                }
            });
        }
    }

    // region Shuffle

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and tints it with the active colour; SEQUENTIAL and
        // any other mode reset the drawable and use the inactive colour. It does nothing when the
        // layout has no shuffle button.
        ImageButton button =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, redraws the icon, stores
     * the mode name and optionally shows a toast. Turning shuffle on reorders the activity list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String changeMessage) {
        // Change the current playlist if we have one
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // And the current media service playlist if appropriate
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            // If shuffle is being turned on, and the service playlist is a
            // different one than we're using for the UI, then shuffle the
            // service's playlist as well.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when it is not in the same order as the
                // activity's list according to hasSameOrder, or when the activity has no list.
                if ((playlist == null) || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        // Then update the displayed icon/tinting
        updateShuffleIcon(mode);

        // commit writes synchronously, so the next getShuffleMode call, such as one from
        // onPrepareOptionsMenu, already reads the new mode.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_PARAM_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu-driven changes pass null and stay silent; the icon tap passes a message and shows
        // it.
        if (changeMessage != null && changeMessage.length() > 0) {
            showToast(changeMessage);
        }
    }

    // endregion


    // region Repeat

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF uses the plain repeat drawable in the inactive colour; ONE_TRACK switches to the
        // repeat-one drawable and ALL_TRACKS to the plain one, both in the active colour. It does
        // nothing without the indicator view.
        ImageView indicatorImageView =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorImageView != null) {
            switch (mode) {
                case OFF:
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service first, then to the activity list, the icon and the preferences,
     * so the service, the list and the stored value all carry the same mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String changeMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_PARAM_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (changeMessage != null && changeMessage.length() > 0) {
            showToast(changeMessage);
        }
    }

    // endregion

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener yesNoListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument; the
        // cancel listener covers the back key and touches outside the dialog.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, yesNoListener)
            .setNegativeButton(android.R.string.cancel, yesNoListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Pause is visible only when the argument is true and this screen's list is the one the
     * service holds; in every other case play is shown. Both buttons are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean andInvalidate) {
        boolean playing;
        if (andInvalidate && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Called from the cache task's worker thread. It is false without the cache service or with a
     * null or empty name; otherwise it checks the resolved cache path on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only for a non-null value that differs from lastInfoHtml. For example, with
     * lastInfoHtml null, a uri of "x" gives true and a null uri gives false.
     */
    private boolean isNewInfoHtml(String html) {
        if (html != null && !html.equals(lastInfoHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system write-settings screen for
     * this app with request code 50, and onActivityResult picks up from there; any other choice,
     * or a cancel, forgets the pending request.
     */
    private void requestWriteSettings(final int requestCode,
                                      final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev746621.app857611"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Hands the freshly loaded playlist to the service, keeping the current
     * track position where the service is already playing the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns early, leaving the service list and its error count untouched, when the service
        // list neither matches the activity's current list nor isSame as the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // Starts a comparison pass. Keep this call ahead of the matches call that follows.
                Playlist.beginComparison();
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // by item and then by uri. Example: the service plays uri u and the new list
                    // holds u at position 5, so the new current index becomes 5.
                    int current = svcPlaylist.getCurrentIndex();
                    if (current == -1
                            || !AudioItem.areSame(svcPlaylist.getItem(current),
                                audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            current = newPlaylist.indexOf(svcItem);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(svcItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // A lookup that fails (-1) leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The player state is copied whenever the service had a list, so savePlaybackState
                // later stores the service's state with this list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Empty messages are dropped. A single Toast is reused, so a new message replaces the previous
     * one's text rather than queueing behind it.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Gate for most UI updates from the service: they apply only when the service holds this
        // screen's list, according to isSame.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a user grant; earlier versions allow it
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager =
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // A device without a telephony manager is treated as having a radio; only an explicit
        // PHONE_TYPE_NONE counts as no phone. The ringtone entry and the ringtone action depend on
        // this.
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettings. The result code is
        // ignored and the grant is checked again. If it is now granted, the stored request moves
        // on to the storage permission step; otherwise it is forgotten.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The seek bar is looked up again on each call, because onStop nulls the cached reference.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only while the service plays this screen's list; otherwise
            // everything resets to a disabled bar, 0:00 times and the no_track title.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when nothing meaningful is shown
                    // yet: no title view, no status text, or the no_track placeholder. An error
                    // message set by the receiver survives this refresh.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    String seekPosText;
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        seekPosText = TimeFormat.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        seekPosText = "0:00";
                    }
                    setCurrentTime(seekPosText);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1
                                      ? TimeFormat.format(duration)
                                      : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress updates; the ticker stops
                        // rescheduling itself when playback stops.
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this list; the time text follows
                // the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so no row keeps showing a playing or paused state once the
                // service no longer plays this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is recorded before the view lookup, so the title survives recreation even if
        // the view is missing.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentPos) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentPos);
        }
    }

    /**
     * Does nothing until the time view has been found; afterwards it forces the view visible,
     * because the blink may have stopped on a hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // Ensure visibility on interruption.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the manager an empty playlist with this screen's path and stored modes, then sends
     * EXPAND with the resource arrays that list the track files, titles, descriptions and types.
     * The manager expands them, saves the result to the playlist file, and answers with
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.mivorio.dev746621.app857611.Audio430207.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio430207_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder =
            new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio430207/playlist_857611_746621_430207";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio430207_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio430207_track_files);
        expandIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio430207_track_titles);
        expandIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio430207_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio430207_track_types);
        expandIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME",
                              "Audio430207_playlist.json");
        expandIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Puts the progress view in place of the refresh action until showRefreshAction runs.
        hideRefreshAction();
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     * Every caller in this class passes one of the three handled types.
     */
    private String getSoundTypeName(int soundType) {
        int res;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "
                                                       + soundType);
        }
        return getString(res);
    }

    /**
     * Creates the adapter on the first call and only swaps its list later. It then restores the
     * saved scroll position and runs any pending auto-play; it does nothing without a
     * RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio430207));
        } else {
            // All we can do is tell the adapter we changed the list.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFS_PARAM_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Whenever the playlist loads/changes, check for autoplay.
        if (playlist != null && audioService != null) {
            // An explicit index plays only when the service is stopped, or paused on another list;
            // it is cleared either way. Example: autoPlayTrack 2 with the service paused on this
            // same list plays nothing but still resets the index to -1.
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistMatch = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistMatch)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request the method ends here. Without a service both requests
                // are kept for onServiceConnected.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file for the repeat and shuffle modes; it is separate from the
     * activity-private store used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev746621.app857611.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Publishes the activity's list as the manager's current playlist before sending SAVE, because
     * the manager saves that list. The PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
            "com.mivorio.dev746621.app857611.Audio430207.PlaylistManager.action.SAVE",
            null,
            this,
            Audio430207_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME",
                            "Audio430207_playlist.json");
        Audio430207_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The stored name wins, with OFF as the default; valueOf throws IllegalArgumentException for
     * an unknown stored name. The list, service and OFF fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode mode = null;
        if (settings != null) {
            String repeatModeStr =
                settings.getString(PREFS_PARAM_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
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
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (settings != null) {
            String playlistModeStr =
                settings.getString(PREFS_PARAM_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playlistModeStr);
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

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as with an empty list, becomes
            // row 0. The player state and current track are saved only when a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_PARAM_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt(PREFS_PARAM_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Swaps the refresh action for the progress layout. When the menu is not built yet, it only
     * sets progressRunning, and onCreateOptionsMenu calls this again once refreshItem exists.
     */
    private void hideRefreshAction() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            // The menu isn't there yet; do it once it has been created.
            startWhenReady = true;
        }
        progressRunning = startWhenReady;
    }

    /**
     * Restores the plain refresh action and clears the deferred spinner request.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * Reconciles cache records with the files on disk and with the player, off the main thread. It
     * returns true when any record changed, and onPostExecute then redraws the rows.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Audio430207 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateUi = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAccess = CacheSettings.isCachingEnabled();
                boolean canDownload = CacheSettings.isDownloadAllowed();
                // With the service present, the pass also keeps playing and streaming states in
                // line with the service's current item. Without it, only the downloaded flags are
                // checked.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service holds another list, a placeholder item stands in; the
                    // current-item update below also requires isCurrentPlaylist, so no row is
                    // marked playing then.
                    AudioItem svcItem = isCurrentPlaylist
                                        ? activity.audioService.getCurrentItem()
                                        : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(svcItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged as downloaded keeps the flag only while caching
                                // is enabled and its file exists; otherwise the flag is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(storageAccess && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAccess && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed,
                                // the item is downloadable and it is not a live stream.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                           && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }
                            // Always update currently playing item.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                updateUi = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Without the service, a flagged record whose file is present
                                // needs no change. Unflagged records are touched only when their
                                // state is DOWNLOADED.
                                if (cacheItem.downloaded) {
                                    if (storageAccess && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAccess && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    }
                                }
                                updateUi = true;
                            }
                        }
                    }
                }
            }
            return updateUi;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean built above. A cancelled task, or one that changed
            // nothing, leaves the list alone.
            boolean doUpdate = (Boolean)result;
            if (!isCancelled() && doUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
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
     * Applies the playlist manager's broadcasts: a loaded or expanded list is adopted and pushed
     * to the player, a missing file triggers an expansion, and an expansion error restores the
     * refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev746621.app857611.Audio430207.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the list is replaced, so it compares the service with the
                // previous list: true when the service has no list or holds the one this screen
                // showed.
                boolean playing =
                    audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes the loaded list through its static current playlist. The
                // repeat and shuffle modes come from the preferences, not from the file.
                Playlist managedList = Audio430207_PlaylistManager.getCurrentPlaylist();
                if (managedList != null) {
                    playlist = managedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing, redrawing, saving and pushing the list happen in this order. When
                    // the service was playing this screen's list, it gets the new list again after
                    // the sync, whatever the sync decided.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev746621.app857611.Audio430207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the list is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev746621.app857611.Audio430207.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playing =
                    audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managedList = Audio430207_PlaylistManager.getCurrentPlaylist();
                if (managedList != null) {
                    playlist = managedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner shown by expandPlaylist ends here, whether or not a list came back.
                showRefreshAction();
            } else if ("com.mivorio.dev746621.app857611.Audio430207.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev746621.app857611.Audio430207.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Only an
                    // expansion error needs the refresh action back.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            showRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts onto the bar; every broadcast is ignored while the service is
     * playing some other list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev746621.app857611.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.STATE");
                intent.getIntExtra("com.mivorio.dev746621.app857611.extra.PLAYER_TYPE", 0);
                // Playing refreshes the whole bar and stops the blink. Paused swaps to the play
                // button and starts blinking. Preparing shows the new title and resets the
                // position. Stopped resets the position and clears any real title.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // After any state change the rows are redrawn so they show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev746621.app857611.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev746621.app857611.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev746621.app857611.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. A real text arriving after the service
                // stopped is blanked instead, unless the placeholder is already showing.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the title because the service has stopped.
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev746621.app857611.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev746621.app857611.broadcast.ERROR".equals(action)) {
                // Errors take the title's place; a broadcast without a message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public final void onTrackClick(int groupPosition) {
        // Negative positions, such as a click with no valid row, are ignored.
        if (groupPosition < 0) {
            return;
        }
        playTrack(groupPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the activity list's cursor, then starts playback only if the adapter has an item at
     * that position and the service is connected. It pushes the list to the service, starts it
     * with the track index, and binds if needed.
     */
    private void playTrack(int groupPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(groupPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(groupPosition);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setResumeRequested(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                intent.putExtra("com.mivorio.dev746621.app857611.extra.TRACK_INDEX", groupPosition);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // An unbound service is bound with the same play intent, and the connection
                // callback refreshes the bar; a bound one is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Each entry uses its action constant as the group and the track index as the item id, which
     * onContextItemSelected relies on. Invalid indexes get no menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int groupPosition) {
        if (playlist == null) {
            return;
        }
        // Set the context menu for the specified track.
        if (!playlist.isValidIndex(groupPosition)) {
            return;
        }
        AudioItem item = playlist.getItem(groupPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, groupPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio; notification and alarm entries depend only
        // on their flags.
        if (ringtoneAllowed) {
            if (hasPhoneRadio()) {
                menu.add(CONTEXT_MENU_RINGTONE,
                         groupPosition,
                         0,
                         R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND,
                     groupPosition,
                     0,
                     R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_MENU_ALARM_SOUND,
                     groupPosition,
                     0,
                     R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_MENU_SHARE,
                     groupPosition,
                     0,
                     R.string.audio_context_menu_share);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio430207_activity_title);
    }

    // region Life cycle override methods

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // endregion

    // region Colors

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // -1 means the swatch has no primary colour, which leaves the control bar background
        // unchanged; the secondary value is passed on as the tint.
        if (primary != -1) {
            this.toolbarColor = primary;
            LinearLayout mcv = (LinearLayout)findViewById(R.id.music_controls);
            if (mcv != null) {
                mcv.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(secondary);
    }

    /**
     * The active colour comes from the tint, or for -1 from the toolbar theme's text colour; with
     * no theme it keeps its previous value. The inactive colour is the theme's inactive variant of
     * it. Shuffle and repeat get the inactive tint here; their update methods retint the active
     * mode later.
     */
    private void applyToolbarColors(int tint) {
        if (tint == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                this.primaryColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            this.primaryColor = tint;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            this.secondaryColor = ThemeUtils.getInactiveColor(toolbarContext, this.primaryColor);
        }
        ImageView iv;
        TextView tv;
        iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    // endregion

    private void setAsSound(int trackIndex, int soundType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and a phone radio for ringtones. The first failure shows a toast and stops.
        // Otherwise SetRingtoneService is started with the item, the playlist folder and the sound
        // type.
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                             getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }

        if (item != null) {
            if (item.trackType.isLiveStream()) {
                Toast.makeText(this,
                               getString(R.string.unable_to_set_live_stream,
                                   getSoundTypeName(soundType)),
                               Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
                return;
            }

            Intent setRingtoneIntent = new Intent(this,
                SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.mivorio.dev746621.app857611.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.mivorio.dev746621.app857611.SetRingtoneService.AUDIO_FOLDER",
                                       playlist.folder);
            setRingtoneIntent.putExtra("com.mivorio.dev746621.app857611.SetRingtoneService.RINGTONE_TYPE",
                                       soundType);
            startService(setRingtoneIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
        }
    }

    // region Life cycle

    @Override
    protected Dialog onCreateDialog(int id) {
        // The progress dialog is indeterminate; cancelling it cancels the running fetch and
        // removes the dialog, so the next showDialog builds a fresh one.
        ProgressDialog dialog;
        switch (id) {
            case DIALOG_PROGRESS:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface i) {
                            if (runningTask != null) {
                                runningTask.cancel(true);
                                runningTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    });
                return dialog;

            case DIALOG_TRACK_INFO:
                // infoView keeps the inflated layout so onPrepareDialog and onSaveInstanceState
                // can reach its views.
                infoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int button) {
                                    // Closing the dialog by OK or cancel clears the flag, so a
                                    // recreated activity does not reopen it.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Runs each time the progress dialog is shown and picks a fetcher for pendingItem. A
            // live stream with a new uri gets a StreamInfoTask; one seen before skips the fetch
            // and shows plain info. Assets get AssetInfoTask, and other items get
            // FileMetadataTask. runningTask is set so cancellation reaches the task.
            case DIALOG_PROGRESS:
                final AudioItem pi = pendingItem;
                if (pi != null) {
                    if (pi.trackType.isLiveStream()) {
                        if (isNewInfoHtml(pi.uri)) {
                            pendingItem = pi;

                            StreamInfoTask.DownloadCallback callback = new Audio430207_TrackInfoDownloadCallback(this, pi);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            runningTask = task;
                            task.execute(pi.uri);
                            return;
                        }
                        showTrackInfo(ShoutcastInfo.empty(), pi);
                        return;
                    }
                    pendingItem = pi;
                    // File tags fill artist, album and year beside the track's own title and
                    // description.
                    final TrackInfoCallback callback = new Audio430207_TrackInfoLoadCallback(this, pi);
                    if (pi.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        runningTask = task;
                        try {
                            String uri = pi.uri;
                            String folder = playlist.folder;
                            // Assets live under playlist.folder when it is set: folder "audio" and
                            // uri "a.mp3" open "audio/a.mp3". If openFd throws, the info dialog
                            // shows the track's own title and description.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            task.execute(getAssets().openFd(uri));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (handler != null) {
                                handler.post(new Audio430207_TrackInfoFallbackTask(this, pi));
                            }
                            return;
                        }
                    }
                    FileMetadataTask task = new FileMetadataTask(callback);
                    runningTask = task;
                    task.execute(pi.uri);
                    return;
                }
                // No pending item means nothing to fetch, so the progress dialog is dismissed and
                // the user told.
                if (handler != null) {
                    // The error task is posted, so it runs after this preparation returns.
                    handler.post(new Audio430207_TrackInfoErrorTask(this));
                }
                break;

            // Fills the info dialog from the info fields. Each section shows its heading, divider
            // and text only when its value is non-empty, and hides all three otherwise.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && infoView != null) {
                    TextView tv = (TextView)
                                      infoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String ti = infoTitle;
                        // A null or empty title falls back to the track_has_no_title string.
                        if (ti == null || ti.length() <= 0) {
                            ti = getString(R.string.track_has_no_title);
                        }
                        tv.setText(ti);
                    }

                    View header =
                        infoView.findViewById(R.id.artist_heading);
                    View line =
                        infoView.findViewById(R.id.artist_line);
                    tv = (TextView)infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    header = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    tv = (TextView)infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    header = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    tv = (TextView)infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // The stream section holds the status lines built in showTrackInfo; it stays
                    // hidden for files and assets.
                    header = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    header = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    tv = (TextView)infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView sv =
                                (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The saved offset is applied in a post, after the description
                                // text has been laid out, so there is content to scroll.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio430207_activity_title);

        // The control bar is a ViewStub; NO_ID leaves the inflated root with the id from its own
        // layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // Hide the stub if nothing was inflated.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Find the controls described in the layout
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev =
            (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next =
            (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The RecyclerView is required: it is dereferenced without a null check here and in
        // several later methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor is -1 at this point on every new instance, so the default station index is
        // always taken.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState stored, under the same keys. A saved pending item
        // means an info fetch was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so a recreation after rotation does not
        // auto-play again.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack =
                intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its file with a one-day
        // limit, or 0 while track info is being restored; a plain list is built from the resource
        // arrays and shown at once. When the manager is busy, its broadcast will deliver the list.
        if (!Audio430207_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio430207_track_types,
                                            R.array.Audio430207_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = ONE_DAY;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder =
                    new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio430207/playlist_857611_746621_430207";
                playlistBuilder = playlistBuilder
                    .addTracks(this,
                        R.array.Audio430207_track_files,
                        R.array.Audio430207_track_titles,
                        R.array.Audio430207_track_descriptions,
                        R.array.Audio430207_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio430207_track_types,
                                                R.array.Audio430207_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion still running keeps the spinner on the refresh action.
            if (Audio430207_PlaylistManager.isExpanding(this)) {
                hideRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        applyToolbarColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its callback from updating an activity that is going away.
        if (runningTask != null) {
            runningTask.cancel(true);
            runningTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds the player once per start; the serviceBinding flag blocks a second bind while one
        // is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev746621.app857611.audio.action.START",
                null,
                this,
                AudioService.class);
            playIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev746621.app857611.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so every start registers one of each.
        if (audioReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev746621.app857611.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev746621.app857611.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev746621.app857611.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev746621.app857611.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev746621.app857611.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev746621.app857611.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev746621.app857611.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev746621.app857611.Audio430207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev746621.app857611.Audio430207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev746621.app857611.Audio430207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev746621.app857611.Audio430207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev746621.app857611.Audio430207.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the bar with whatever is known. If the service connects later, onServiceConnected
        // draws it again.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable
                && !Audio430207_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // A bind still waiting for its connection is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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
        // Nulling the seek bar also ends the progress ticker, which skips updates when seekBar is
        // null.
        trackTitleView = null;
        seekBar = null;

        showRefreshAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing records the list scroll position and the playback state.
        savePlaybackState();
        retained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react to a restart: an expanded status expands again, and a saved
        // status reloads the file with a one-day limit.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status =
                Audio430207_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    // endregion Life cycle

    // region Callbacks

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is always shown as an action with its icon when enabled; otherwise it is
        // removed.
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

        // The refresh entry exists only for expandable lists; a spinner requested before the menu
        // existed is applied now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                hideRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check marks come from the stored modes: any shuffle mode other than SEQUENTIAL
        // checks "on", and the repeat mode picks its matching entry.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int itemId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
            // scroll back to it.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.repeat_mode_all) {
            // Repeat entries act only when a list exists; otherwise the item goes to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.share) {
            // The share text prefers the service's now-playing text, plus the current item's
            // shareable uri, when the service is prepared. Without it, the text is built from the
            // list's current item, and the station name is the last fallback. Example: a prepared
            // service playing "Song" with no shareable uri shares the listening_to text for
            // "Song".
            String listeningTo = "";
            if (audioService != null && audioService.isPrepared()) {
                String mediaTitle = audioService.getNowPlayingText();
                if (mediaTitle != null
                        && mediaTitle.length() > 0
                        && !mediaTitle.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, mediaTitle);
                }
                AudioItem file = audioService.getCurrentItem();
                if (file != null && file.hasShareableUri()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += file.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningTo = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (listeningTo.length() == 0) {
                listeningTo =
                    getString(R.string.listening_to, StationNames.getName(this,
                            accentColor));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(sendIntent);
        } else if (itemId == R.id.shuffle_mode_off) {
            // Shuffle entries change the mode and still report unhandled, so the superclass also
            // sees them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else {
            handled = false;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Every key here is read back in onCreate. The info scroll offset is taken from the live
     * dialog when it is open; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View sv = infoView.findViewById(R.id.scrollview);
            if (sv != null) {
                infoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v) {
        // Play pushes the activity's list to the service and starts it at the list's current
        // index, or at 0 without a list.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent =
                    new Intent(audioService.getPlayAction(),
                        null,
                        Audio430207.this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev746621.app857611.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getPauseAction(), (Uri)null, Audio430207.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(), (Uri)null, Audio430207.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, prev and next go to the service. Otherwise only
            // the list's cursor moves and the rows are redrawn. With no list, an error toast is
            // shown.
            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                    new Intent(audioService.getPreviousAction(), (Uri)null, Audio430207.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                    new Intent(audioService.getNextAction(), (Uri)null, Audio430207.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the change.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    /**
     * Handles a selected context menu item.
     *
     * @param item A menu item with the group id and item id describing the
     *             selected item.
     * @return True if the event is consumed, false to continue propagating the
     *         event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items with item id -1 carry no track index and go straight to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Track info stores the item and opens the progress dialog; onPrepareDialog starts the
            // fetch.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        Audio430207.this.showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    // Setting a sound needs the write-settings grant first, then the storage
                    // permission; requestWriteSettings resumes the chain through onActivityResult.
                    if (canWriteSettings()) {
                        requestSetRingtone(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningTo = buildNowPlayingText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo =
                                    getString(R.string.listening_to,
                                        StationNames.getName(this,
                                            accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only downloadable, non-live items qualify. The play intent carries the track
                    // index, playlist id, manager prefix and title, plus a PendingIntent that
                    // reloads the playlist file. The cache service fires the wrapped play intent
                    // once the download is done.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // intents that differ only in extras are not merged into one.
                        int autoIntent = IdGenerator.next();
                        Playlist baseList = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev746621.app857611.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev746621.app857611.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYER_TYPE", 0);
                        if (baseList != null) {
                            playIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYLIST_ID", baseList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio430207_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev746621.app857611.extra.TITLE", title);
                        }
                        // The playlist is reloaded before the play intent runs.
                        Intent loadIntent = Audio430207_PlaylistManager.createLoadIntent(this,
                            "Audio430207_playlist.json");
                        playIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playAfterCaching =
                            PendingIntent.getService(this, autoIntent, playIntent, 0);
                        if (playAfterCaching != null) {
                            // A connected cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same uri and autoplay intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playAfterCaching);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev746621.app857611.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY_INTENT", playAfterCaching);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev746621.app857611.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_NOW:
            case CONTEXT_MENU_PLAY:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only on the current track of the list the service holds; any
                // other row falls through without action.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setResumeRequested(false);
                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(),
                            (Uri)null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setResumeRequested(false);
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                            (Uri)null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case CONTEXT_MENU_RESTART:
                // For the current track, the service seeks to 0 and the stored progress is reset;
                // for any other row only the stored progress is reset, which needs the cache
                // service. Rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // A connected cache service deletes the item directly; otherwise a
                            // DELETE intent carries the uri.
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent =
                            new Intent("com.mivorio.dev746621.app857611.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Recognised groups that did nothing still count as consumed; only unknown groups reach
        // the superclass.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestSetRingtone and set the matching sound for the stored
        // track when the first result is a grant. The pending request is cleared after every
        // result, including codes meant for the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // endregion
}
