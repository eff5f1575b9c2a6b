/*
 * Shows one album's tracks in a list with play, pause, seek, shuffle and repeat controls, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * The playlist is either built at once from four parallel resource arrays, or loaded and expanded
 * by the Audio430210_PlaylistManager service, whose results come back as local broadcasts that
 * replace the playlist and hand it to the player. onStart binds both services and registers three
 * receivers; onStop saves the playlist, unbinds and unregisters them, so the service fields are
 * current only between those two calls. Shuffle and repeat modes persist in a named preferences
 * file, while the list scroll position goes to the activity's own preferences. Track info runs
 * through a progress dialog that starts a lookup task, whose result reaches showTrackInfo and
 * opens the info dialog; setting a ringtone runs through write-settings and storage permission
 * steps before SetRingtoneService is started.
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
 * Acts as click listener for every transport button and as both row listeners of PlaylistAdapter;
 * updateList passes this activity in all three roles when it creates the adapter.
 */
public class Audio430210 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    // Member variables
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    private static boolean autoRestore = true;
    /**
     * Created with the activity, so it posts to the thread that constructed it; track-info results
     * and fallbacks are posted here so the dialogs are shown from that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the transport buttons, title and time labels; applyToolbarColors sets it from the
     * toolbar theme or the swatch title color, and the indicators use it when shuffle or repeat is
     * on.
     */
    private int activeColor;
    /**
     * Tint for the shuffle and repeat indicators in their off state; derived from activeColor
     * through the theme, or equal to it when the theme has no toolbar style.
     */
    private int inactiveColor;
    /**
     * Background of the music controls, taken from the toolbar swatch; never reset when the swatch
     * is -1.
     */
    private int swatchColor;
    /**
     * True from a bindService call until onStop; it is not cleared in onServiceConnected, so
     * onStart's check relies on onStop clearing both flags.
     */
    private boolean serviceBinding;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack
     * rebinds when this is false.
     */
    private boolean serviceBound;
    /**
     * Taken from the binder in onServiceConnected and nulled only in onDestroy, so every use
     * checks for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set from the cache binder; null until the first connection, and the context-menu actions
     * fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Non-null exactly while registered: onStart creates and registers each receiver, onStop
     * unregisters it and nulls the field so the next onStart registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    private CacheHandle cacheHandle;
    /**
     * The list the adapter shows; it may be replaced by the service's own instance in
     * onServiceConnected, or by the manager's last playlist when a load or expand broadcast
     * arrives.
     */
    private Playlist playlist;
    /**
     * Runs while the cache connection is fresh; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Last text given to setTrackTitle; saved in the bundle and compared against the no_track
     * string to tell a real title from the placeholder.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggles the current-time label while playback is paused; started on Paused states and
     * stopped by stopBlink.
     */
    private BlinkController blinker;
    /**
     * One Toast reused by showToast, so quick repeated indicator taps replace the message rather
     * than queueing several.
     */
    private Toast toast;
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means no station chosen yet; onCreate then takes StationNames' default, used for the
     * share text fallback.
     */
    int stationIndex = -1;
    private int lastRotation;
    /**
     * Flipped by each blinker tick; its value decides the visibility set on that tick.
     */
    private boolean blinkOn;
    private boolean showShareAction;
    private boolean shareAllowed;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds; the constructor allows only
     * sharing.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    /**
     * Pending sound request kept across the explanation dialog, the permission prompt and the
     * system settings screen: 1 ringtone, 2 notification, 3 alarm, -1 none. The same numbers are
     * the context-menu group ids and the permission request codes.
     */
    private int permissionType;
    /**
     * Playlist index for the pending sound request; -1 when nothing is pending.
     */
    private int permissionTrack;
    /**
     * Track index from the launching intent, played once the list and the service are both ready
     * by updateList or onServiceConnected, then reset to -1 so it runs once.
     */
    private int autoPlayTrack;

    // Variables for track info
    View trackInfoView;
    /**
     * Texts shown in the track info dialog; fillTrackInfo writes them and the bundle carries them
     * across recreation. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description, restored by a posted scrollTo after the dialog is
     * prepared; reset to 0 for every new track.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog should show; onPrepareDialog fills the dialog only when it is
     * set, and OK or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched; saved in the bundle, and its presence on restore makes
     * onCreate request the playlist load with age 0 instead of 24 hours.
     */
    AudioItem gettingTrackInfo;
    /**
     * Stream uri for which isNewHtml returns false, so onPrepareDialog shows empty stream info
     * instead of starting another query; declared volatile so a write from any thread is seen by
     * the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays call for expansion by the playlist manager; decides whether
     * onStop saves and onRestart reloads or expands the list.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once both the list and the service are ready; onCreate clears it,
     * and updateList and onServiceConnected clear it after starting playback.
     */
    private boolean startPlaybackOnLoad;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when refresh is removed;
     * startProgress puts the spinner on it.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it;
     * saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the menu; true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent screen can be reached, keyed by the "material"
        // string.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title is the same string resource used for the toolbar title in onCreate.
        return getString(R.string.Audio430210_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected void setContentView() {
        // Uses audio_main, which holds the recycler, the music_controls stub and the content-ad
        // layout that onCreate looks up by id.
        setContentView(R.layout.audio_main);
    }

    // Constructor
    public Audio430210() {
        // Sets every pending marker to -1, meaning nothing pending, before any lifecycle call can
        // read them.
        showShareAction = true;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        blinkOn = false;
        permissionType = -1;
        permissionTrack = -1;
        lastRotation = -1;
        autoPlayTrack = -1;
        // Both colors start with the same value; applyToolbarColors(-1) at the end of onCreate
        // replaces them with theme colors.
        activeColor = ~0x20000000;
        inactiveColor = ~0x20000000;
        toast = null;

        // Default until onStart reads the stored player type.
        playerType = PlayerType.STREAM;

        serviceBound = false;
        serviceBinding = false;
        // Each tick sets the time label's visibility from blinkOn and then flips it, so starting
        // from false the first tick hides the label and the next shows it; the null check covers
        // ticks before the label has been looked up.
        blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
    }

    private static String getEventName() {
        // Lowercases the type string, giving "audio_event"; callers do not use the result.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row under "listIndex" in this activity's own preferences,
     * using 0 when no row is fully visible and the layout manager returns -1. With a playlist it
     * also stores the player state name and current index. Nothing is saved before onCreate has
     * made the layout manager; commit writes synchronously, so the values exist before the
     * activity stops.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            final int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int index = visiblePosition == -1 ? 0 : visiblePosition;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds the current playlist to the recycler, creating the adapter on the first call and
     * swapping its list afterwards, then scrolls back to the saved "listIndex". Returns early
     * before onCreate has set the recycler.
     */
    private void updateList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio430210);
            recycler.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay only runs once the service is connected; otherwise onServiceConnected performs
        // the same start later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean match = playlist.isSame(audioService.getPlaylist());
                // Starts the requested track only when the service is stopped, or paused on
                // another list. Example: service paused on this same list, so match is true and
                // the paused session is kept; autoPlayTrack is cleared either way so it is tried
                // once.
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackOnLoad) {
                boolean match = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
            } else {
                // With neither autoplay nor start-on-load there is nothing pending, so the reset
                // below is skipped.
                return;
            }
            startPlaybackOnLoad = false;
        }
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts only reach receivers in this process; onStart registers all three
        // receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio430210_activity_title);

        // The controls live in a stub that is inflated here; -1 equals View.NO_ID, so the inflated
        // root keeps the id from its own layout file, and the stub is hidden if inflation yields
        // nothing.
        final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            final View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; updatePlayPauseButtons repeats the same lazy
        // lookup.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is used without a null check here, so the layout must contain it; fixed
        // size lets item changes skip a full relayout.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Get station index
        if (stationIndex == -1) stationIndex = StationNames.getDefaultIndex(this);

        // Restore previous instance from bundle
        boolean showInfo = false;
        if (savedInstanceState != null) {
            // Keys read here must match those written in onSaveInstanceState, including the
            // spelling of "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                // A lookup was running when the activity was destroyed, so the playlist is
                // requested with age 0 below.
                showInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last shown title back on screen before the service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get info on what track to autoplay, if any
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity after
        // rotation does not restart the track.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackOnLoad = false;
        // When the manager is not already loading, this decides between asking the manager for the
        // playlist and building it here from the resource arrays.
        if (!Audio430210_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio430210_track_types,
                    R.array.Audio430210_track_files);
            if (playlistExpandable) {
                // Show the refresh action
                needRefreshAction = true;
                // Refresh every 24 hours unless track info is being shown
                startPlaylistLoad(showingTrackInfo || showInfo ? 0 : (24L * 60L * 60L * 1000L));
            } else {

                // Create the playlist from the album definition
                final String playlistName = "Audio430210/playlist_" + 857611 + "_" + 746621 + "_" + 430210;
                final Playlist.PlaylistBuilder instantiation = new Playlist.PlaylistBuilder(this);
                instantiation.path = playlistName;
                // addTracks reads the files, titles, descriptions and types arrays, which are used
                // index by index together.
                final Playlist.PlaylistBuilder builder = instantiation.addTracks(this,
                        R.array.Audio430210_track_files,
                        R.array.Audio430210_track_titles,
                        R.array.Audio430210_track_descriptions,
                        R.array.Audio430210_track_types);
                // Modes come from the stored preferences, so a rebuilt list keeps the user's
                // shuffle and repeat choice.
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // The list is ready now, so it is shown at once and any autoplay is tried.
                updateList();
            }
        } else {
            // A load is already under way; the expandable flag is computed only on a fresh start,
            // otherwise the bundle's value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio430210_track_types,
                        R.array.Audio430210_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Brings the spinner back for an expansion that outlived the previous activity
            // instance.
            if (Audio430210_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Hardware volume keys then change the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation at creation is recorded in lastRotation.
            lastRotation = display.getRotation();
        }
        // -1 asks for the theme's toolbar text color instead of a swatch color.
        applyToolbarColors(-1);
    }

    /**
     * From API 23 writing system settings needs a separate user grant, checked with
     * Settings.System.canWrite; older versions need no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which value;
        // cancelListener covers the back key or a touch outside, which neither button reports.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Managed dialogs: id 2 is the info dialog and id 3 the progress dialog. Each is created once
     * and cached until removeDialog, while onPrepareDialog runs before every show.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children after creation.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing the flag on OK and on cancel stops a later prepare or
                                // save from treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // Indeterminate spinner shown while a lookup runs; the lookup itself is started in
                // onPrepareDialog.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel stops the task and clears the pending item; removing dialog 3
                        // makes the next showDialog(3) create and prepare a new one.
                        if (trackInfoTask != null) {
                            // Cancel the query
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            // Remove the dialog so it will be recreated.
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For id 2 fills the prepared info dialog from the trackInfo fields; for id 3 starts the
     * lookup for gettingTrackInfo, because showDialog(3) is the trigger for every lookup.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        boolean displayInfo;
        TextView tv;
        if (id == 2) {
            // Nothing is filled if the dialog is shown without the flag set or before its view
            // exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            // The track info dialog is being shown
            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                String title = trackInfoTitle;
                // A null or empty title shows the track_has_no_title string.
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                tv.setText(title);
            }
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section shows heading, divider and text together when the value is non-empty
            // and hides all three otherwise. Example: fillTrackInfo sets artist to "", so the
            // artist heading, line and text all become GONE.
            displayInfo = trackInfoArtist != null && trackInfoArtist.length() > 0;
            if (displayInfo) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            displayInfo = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
            if (displayInfo) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            displayInfo = trackInfoYear != null && trackInfoYear.length() > 0;
            if (displayInfo) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            displayInfo = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
            if (displayInfo) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            // The description also restores its scroll position, so it is handled apart from the
            // shorter sections.
            displayInfo = trackInfoDescription != null && trackInfoDescription.length() > 0;
            if (displayInfo) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the saved scroll position
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

        } else if (id == 3) {
            // Live streams are queried over the network, files are read for tags; with no pending
            // item the error task is posted instead.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml skips the network and shows empty
                    // stream info directly.
                    if (isNewHtml(audioItem.uri)) {
                        // Start a task to get stream info
                        gettingTrackInfo = audioItem;
                        // A stream with no usable status page is remembered so it is not queried
                        // again.
                        final StreamInfoTask.DownloadCallback listener = new Audio430210_TrackInfoDownloadCallback(this, audioItem);
                        // The task's result goes to the download callback, which is given this
                        // activity and the item.
                        final StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                        return;
                    }
                    // The stream did not return any useful info before
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                // Not a live stream, get info from the file.
                gettingTrackInfo = audioItem;
                // Files have no stream status: the tags come with the track's title and description.
                final TrackInfoCallback listener = new Audio430210_TrackInfoLoadCallback(this, audioItem);
                // Asset tracks are opened through the asset manager, other tracks are handed to
                // FileMetadataTask by uri.
                if (audioItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        // Get file descriptor of asset.
                        String assetPath = audioItem.uri;
                        String dir = playlist.folder;
                        // Asset paths are relative to the playlist folder. Example: folder "music"
                        // and uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves the
                        // uri unchanged.
                        if (dir != null && !"".equals(dir)) {
                            // Assets are relative to the audio folder
                            assetPath = dir + "/" + assetPath;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(assetPath);
                        assetTask.execute(fd);
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened the fallback task is posted rather than
                        // leaving the progress dialog up.
                        e.printStackTrace();
                        if (handler != null) {
                            handler.post(new Audio430210_TrackInfoFallbackTask(this, audioItem));
                        }
                        return;
                    }
                }
                final FileMetadataTask fileTask = new FileMetadataTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(audioItem.uri);
                return;
            }
            // No track selected yet, just get rid of the progress bar and tell the user
            if (handler != null) {
                handler.post(new Audio430210_TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. Example: lastBadHtml null and uri "x"
     * give true; a null uri always gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * color -1 takes the active color from the toolbar theme's text color; any other value is used
     * directly. The inactive color is derived from it through the same theme and stays equal to it
     * when the theme has no toolbar style, which resolveResourceId reports as 0.
     */
    private void applyToolbarColors(int color) {

        TextView tv;
        ImageView iv;

        if (color == -1) {
            final int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarId));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        final int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarId), activeColor);
        }

        // Need to change color on the music controls
        iv = (ImageView) findViewById(R.id.play);
        // Transport buttons and time labels get the active tint; SRC_IN recolors the icon while
        // keeping its shape.
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Also need to set color on indicators
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * A toolbar color of -1 leaves the controls' background as it was; the title color is always
     * passed on, and -1 there means the theme color.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            swatchColor = toolbarColor;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    /**
     * Inflates the options menu, adjusts the share and refresh entries, then delegates to the base
     * class's three-argument overload.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is always shown as a toolbar action with its own icon, or removed from the menu
        // when sharing is off.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share option if the activity does not support it.
            menu.removeItem(R.id.share);
        }

        // Capturing refreshItem lets startProgress attach the spinner; a spinner requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each menu display, so the radio checks always reflect the stored shuffle and
     * repeat modes rather than the last tap.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check shuffle and repeat modes
        final MenuItem shuffleSub = menu.findItem(R.id.shuffle_mode);
        if (shuffleSub != null) {
            final Menu shuffleMenu = shuffleSub.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                final int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                final MenuItem shuffleItem = shuffleMenu.findItem(shuffleItemId);
                if (shuffleItem != null) shuffleItem.setChecked(true);
            }
        }
        final MenuItem repeatSub = menu.findItem(R.id.repeat_mode);
        if (repeatSub != null) {
            final Menu repeatMenu = repeatSub.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the off item, so a mode without a case of its own still checks "off".
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                }
                final MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
                if (repeatItem != null) repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true; others, including the shuffle items which leave handled
     * false, also reach the base class.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only ever shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop request goes to the service as an intent through startService
                    // rather than as a direct call.
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first, because expansion replaces the list and
                // updateList scrolls back to the saved row.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // With a prepared player the message uses the service's now-playing text, skipped
                // when it is the no_track placeholder, plus the current item's uri when shareable.
                // Example: text "Song" and a shareable item give the listening_to string around
                // "Song", a space, then the uri.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else {
                    // Without a prepared player, the list's current track is formatted instead;
                    // with no current track the station name fallback below applies.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands this list to the service, zeroes its error count and starts the play
                // action at the list's current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // errorCount is zeroed on every user-started play, here as well as in
                    // playTrack and the context menu actions.
                    audioService.errorCount = 0;
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev746621.app857611.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list it moves itself; otherwise only the local
                // selection moves and the rows redraw, without starting playback.
                if (isPlayingThisList()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisList()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                switch (getRepeatMode()) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Function to start playing a particular track
    private void playTrack(final int index) {
        // Update the playlist
        if (playlist != null) {
            // Setting the index first lets the adapter mark the row even when the service cannot
            // be reached.
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // The item comes from the adapter; without an item or a service nothing is started.
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Start service
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            // A fresh user-started play clears any resume request so the service starts the chosen
            // track.
            audioService.setResumeRequested(false);
            int trackIndex = index;
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev746621.app857611.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // After a lost connection the same play intent is used to rebind; when still bound the
            // controls are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onTrackClick(final int index) {
        // Negative indices, which the adapter may report for a row without a position, are
        // ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        int i = index;
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also requires a phone radio, since a device without one has no ringtone to
            // replace.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        int itemId = item.getGroupId();
        switch (itemId) {
            case 1: {
                if (ringtoneAllowed) {
                    // Writing settings is checked first; when it is missing,
                    // requestSettingsPermission keeps the request and onActivityResult resumes it
                    // through setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                return true;
            }
            case 4: {
                if (shareAllowed) {
                    String message = "";
                    Intent intent = null;
                    if (playlist != null) {
                        // Share builds the formatted text for the pressed row, not for the track
                        // now playing.
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Use the current item
                            message = formatNowPlaying(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            }
            case 6: {
                // track info
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Storing the item and showing dialog 3 is all that is needed here;
                        // onPrepareDialog starts the lookup.
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Download-then-play only applies to downloadable files, never to live
                    // streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // The play and reload PendingIntents each take a new request code, so
                        // neither is matched to an earlier PendingIntent that would otherwise be
                        // reused.
                        int requestId = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        String title = audioItem.title;
                        // Play the downloaded track
                        int trackNumber = position;
                        Intent audioIntent = new Intent("com.mivorio.dev746621.app857611.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev746621.app857611.extra.TRACK_INDEX", trackNumber);
                        audioIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            audioIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio430210_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev746621.app857611.extra.TITLE", title);
                        }
                        String filename = "Audio430210_playlist.json";
                        // The nested load intent reloads the saved playlist file; the play intent
                        // carries it along with the playlist id and manager prefix.
                        Intent loadIntent = Audio430210_PlaylistManager.createLoadIntent(this, filename);
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                0);
                        audioIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        int flags = 0;
                        PendingIntent pi = PendingIntent.getService(this, requestId, audioIntent, flags);
                        if (pi != null) {
                            // A bound cache service is told directly; otherwise a DOWNLOAD intent
                            // with autoplay starts it with the same play PendingIntent.
                            if (cacheService != null) {
                                // Tell audio cache service to download the track and start it when ready
                                cacheService.download(audioItem.uri, false, true, pi);
                            } else {
                                // Start audio cache service to download the track and start it when ready
                                Intent downloadIntent = new Intent("com.mivorio.dev746621.app857611.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // break leads to the analytics calls after the switch; returning true
                        // inside the if would skip them.
                        break;
                    }
                }
                return true;
            }
            case 12: {
                // Download track
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Download without playing: the bound service is called directly,
                        // otherwise the cache service is started with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev746621.app857611.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY", false);
                            // Start audio cache service to download the track
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound service; without it the request is dropped.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                playTrack(position);
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Pause only applies when the service is on this list and the pressed row is
                    // its current track.
                    if (playlist.isSame(servicePlaylist) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumeRequested(false);
                        final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Stop follows the same rule: this list must be the service's and the row must
                    // be current.
                    if (playlist.isSame(servicePlaylist)) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setResumeRequested(false);
                            final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;
                }
                return true;
            }
            case 18: {
                boolean dataSetChanged = false;
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Restart seeks the current track to 0 and zeroes its stored progress; for any
                    // other row only the stored progress is zeroed. Rows redraw only when
                    // something changed.
                    if (playlist.isSame(servicePlaylist) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        dataSetChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        dataSetChanged = true;
                    }
                    if (dataSetChanged) {
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            case 19: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deletes through the bound cache service, or starts it with a DELETE
                            // intent for the track's uri.
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev746621.app857611.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", audioItem.uri);
                            // Tell audio cache service to delete the track
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Reached only by cases that break: download-then-play after handing off the request, and
        // plays from groups 14 and 15.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Maps the three RingtoneManager types to their labels for messages; any other value throws
     * IllegalArgumentException, and the callers pass only these three.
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
     * Checks in order: external storage mounted, a playlist, a valid index, a non-stream track,
     * and a phone for the ringtone type; each failure toasts and returns. The request then goes to
     * SetRingtoneService with the item, folder and type.
     */
    private void startSetSound(final int index, final int type) {
        final String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        final Playlist pl = playlist;
        if (pl == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        // An invalid index leaves audioItem null and takes the could-not-get-item path.
        if (pl.isValidIndex(index)) audioItem = pl.getItem(index);
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } else if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Make the request to have the setRingtone service set this item
        final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.mivorio.dev746621.app857611.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("com.mivorio.dev746621.app857611.SetRingtoneService.AUDIO_FOLDER", pl.folder);
        ringtoneIntent.putExtra("com.mivorio.dev746621.app857611.SetRingtoneService.RINGTONE_TYPE", type);
        startService(ringtoneIntent);
    }

    private boolean isPhoneAvailable() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, a device without
        // phone radio, gives false.
        final boolean available = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return available;
    }

    /**
     * Keeps the request in the pending fields, then either asks for storage permission and
     * returns, or, when already granted, maps type 1, 2 or 3 to the RingtoneManager type and
     * clears the pending fields.
     */
    private void setSoundWithPermission(int type, int index) {
        permissionType = type;
        permissionTrack = index;

        // Has WRITE EXTERNAL STORAGE permission been granted?
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The explanation dialog asks again only on OK; the request code is read from
                // permissionType when the button is pressed, not when the dialog is built.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio430210.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative or any other button drops the pending request,
                                        // as does cancelling the dialog.
                                        permissionType = -1;
                                        permissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionType = -1;
                                permissionTrack = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type);
            }
            // permissionType and permissionTrack will be reset after the permission request completes
            return;
        }

        // Types outside 1 to 3 start nothing but still clear the pending request below.
        switch (type) {
            case 1:
                startSetSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionType = -1;
        permissionTrack = -1;
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed from setSoundWithPermission; the track
        // comes from permissionTrack, set before the prompt. A denial starts nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the outcome, including codes passed to the base
        // class.
        permissionType = -1;
        permissionTrack = -1;
    }

    /**
     * Keeps the request, explains, and on OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles.
     */
    private void requestSettingsPermission(int type, int index) {
        permissionType = type;
        permissionTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev746621.app857611"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionType = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionType = -1;
                        permissionTrack = -1;
                    }
                });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check if this is the result of the write setting intent
        if (requestCode == 50) {
            // The decision rests on canWriteSettings, not on resultCode. On success it re-enters
            // setSoundWithPermission, which may still ask for storage permission.
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionTrack != -1) {
                    setSoundWithPermission(permissionType, permissionTrack);
                }
            } else {
                permissionType = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    protected void onStart() {
        super.onStart();

        // Get player type streaming vs. cached file
        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped while a bind is still in progress or active; onStop clears both flags, so each
        // start after a stop binds again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev746621.app857611.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while not bound; its connection then starts the
        // cache update task.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev746621.app857611.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, so two starts
        // without a stop do not register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app857611.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev746621.app857611.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev746621.app857611.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev746621.app857611.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev746621.app857611.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app857611.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev746621.app857611.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app857611.Audio430210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev746621.app857611.Audio430210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev746621.app857611.Audio430210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev746621.app857611.Audio430210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev746621.app857611.Audio430210.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls with whatever service reference is held; onServiceConnected
        // refreshes again once the connection completes.
        updatePlaybackUi();
    }

    protected void onRestart() {
        super.onRestart();

        // Only a manager-built list is refreshed on restart: an expanded status expands again, a
        // saved one is reloaded when over a day old.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio430210_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload saved playlist if over 24 hours old
                startPlaylistLoad(24L * 60L * 60L * 1000L);
            }

        }

    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
        // Saving here also covers the case where the activity is killed after pausing.
        savePreferences();
        retaining = false;
    }

    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving, so two saves do not run together.
        if (playlistExpandable && !Audio430210_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        // Stop cache update task if running
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A bind still waiting for its connection, or one whose service was lost, is released too.
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind that never connected; both flags are cleared so onStart
            // binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart; a null seek bar also
        // ends the progressUpdater chain on its next run.
        titleView = null;
        seekBar = null;
        // Also clears any deferred spinner request.
        stopProgress();
    }

    protected void onDestroy() {
        // Stop track info task, if any
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Mirrors the keys read in onCreate; the scroll position is read from the live dialog only
     * while it is showing, otherwise the stored field is saved as it is.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                int scrollY = v.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onUserLeaveHint() {
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout as onCreate once the delayed load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present and a space plus the uri
     * when the item's uri is shareable. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". Without a title only the uri is used; the result is always wrapped
     * in listening_to, even for a null item.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (item.hasShareableUri()) {
                    final String broadcast = item.uri;
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += broadcast;
                }
            } else {
                String broadcast = item.uri;
                if (broadcast != null && broadcast.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcast;
        // Compared by reference against empty(); with real stream info the title gets the song
        // title after two line separators, and a status block lists online state, listeners, peak,
        // maximum and bitrate.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            final String newline = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? item.title + newline + newline + shoutcastInfo.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always set to "", so those sections are hidden whenever this
        // method fills the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Clears the finished lookup. */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /** A new track's info starts at the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops the info dialog so showDialog builds it afresh for the new track. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Clears the pending lookup at once and posts the dialog work. The flag is set before
     * showDialog(2) because onPrepareDialog fills the dialog only when it is set; dialog 3 is
     * removed first so it is rebuilt for the next lookup.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the plain shuffle icon with the inactive tint; SHUFFLE keeps the icon and
     * uses the active tint; any other value gets the plain icon and inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tint = ~0x20000000;
            switch (mode) {
                case SEQUENTIAL:
                    // Turn shuffle off
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    break;
                case SHUFFLE:
                    // Turn shuffle on
                    tint = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local list and shuffles it when turning shuffle on. The service list
     * gets the same mode and is reshuffled only when its order differs from the local one, so a
     * shared instance, as after onServiceConnected, is shuffled once. The mode is then stored and
     * shown.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        Playlist pl = null;
        if (playlist != null) {
            pl = playlist;
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local list the service list is always reshuffled.
                boolean reshuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE" in the named file; getShuffleMode reads it back by
                // enum name.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, OFF and ALL_TRACKS the plain repeat icon; only OFF and
     * unknown values use the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint = ~0x20000000;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the service's mode first, then the local list's, updates the indicator and stores the
     * mode under "REPEAT_MODE"; a message is toasted only when given, so the menu path stays
     * silent.
     */
    private void applyRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A file shared by the shuffle and repeat readers and writers, separate from the activity
     * preferences that savePreferences uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev746621.app857611.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * With preferences present the stored name is returned, or SEQUENTIAL when none is stored;
     * valueOf throws IllegalArgumentException on an unknown name. The list, service and default
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }

        } else {
            return mode;
        }
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }

        } else {
            return mode;
        }
    }

    /**
     * The single toast is created with empty text and updated through setText, so a new message
     * replaces the one on screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Start with mutable string that can be changed later.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Pause is visible only when show is true and the service is on this list; otherwise play is
     * visible. Example: show true but the service on another list shows play.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean forThis = false;
        if (show) {
            if (isPlayingThisList()) {
                forThis = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when either side is missing; otherwise the result of Playlist.isSame.
     */
    private boolean isPlayingThisList() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Each setter looks its view up once and caches it; with no view the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // Resets both bar and label, as used when the service reports Stopped.
        setCurrentTimeText("0:00");
    }

    /**
     * Visibility is restored because a blink tick may have left the label hidden.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so saved state and placeholder
        // checks still see it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Puts a progress layout in the refresh item's place; before the menu exists the request is
     * recorded and started by onCreateOptionsMenu.
     */
    private void startProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /////////////////////////////
    // AudioService connection //
    /////////////////////////////

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the controls and blinks the time when
        // paused on this list. It then reconciles the playlists, runs any pending autoplay and
        // syncs the indicators.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; the service reference is read from it once per
            // connection.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisList()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks takes this list; a service on the same list is adopted,
                // so both share one instance and its current index; a service on another list is
                // left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeRequested(false);
                } else if (playlist.isSame(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setResumeRequested(false);
                    // The adapter is pointed at the adopted instance so row highlights follow the
                    // service's index.
                    final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay here covers the case where updateList ran before the service connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its old reference, and playTrack
            // rebinds because serviceBound is false.
            serviceBound = false;
        }
    };

    /**
     * Looks the seek bar up again each call. With the service on this list it enables the bar and,
     * once prepared, sets max to the duration, the position and both time labels. Otherwise it
     * shows the idle state and redraws the rows.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisList()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int total = audioService.getDuration();
                    seekBar.setMax(total);
                    // The service title is taken only when no title view is cached, no text is
                    // set, or the placeholder shows, so a title already on screen is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        final String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int current = audioService.getCurrentPosition();
                    String currentText;
                    // -1 means no known position, shown as 0 and "0:00".
                    if (current != -1) {
                        seekBar.setProgress(current);
                        currentText = TimeFormat.format(current);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTimeText(currentText);
                    currentText = "0:00";
                    total = audioService.getDuration();
                    if (total != -1) {
                        currentText = TimeFormat.format(total);
                    }
                    setTotalTimeText(currentText);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater while playing; each call of this method
                        // can start another chain.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar bar, int value, boolean byUser) {
                        // Only user drags seek, and only while the service is on this list; the
                        // label follows the drag either way.
                        if (byUser && audioService != null) {
                            if (isPlayingThisList()) {
                                audioService.seekTo(value);
                            }
                            setCurrentTimeText(TimeFormat.format(value));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                boolean playingAudio = audioService.isPlaying();
                updatePlayPauseButtons(playingAudio);
            } else {
                // Idle state: disabled bar, play button, zero times, placeholder title and no
                // blinking.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                boolean playingAudio = false;
                updatePlayPauseButtons(playingAudio);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service reports playing; the chain ends when
     * playback stops, the seek bar is null, or the service reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int progress = audioService.getCurrentPosition();
                String progressText;
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    progressText = TimeFormat.format(progress);
                    setCurrentTimeText(progressText);
                } else {
                    seekBar.setProgress(progress);
                    progressText = "0:00";
                    setCurrentTimeText(progressText);
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    ///////////////////////////
    // AudioCacheService connection stuff
    ///////////////////////////

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Keeps the service, points it at the shared cache file and merges this activity's
            // cache file into it. The update task then brings each track's cache record in line
            // with the files and the player.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio430210_cache.dat");
            // Brings the cache records in step with the files and the player.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio430210.this;
            cacheUpdateTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so the next onStart binds again.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Registered in onStart for the ringtone-set and error actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev746621.app857611.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev746621.app857611.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this list, so another
            // screen's playback does not change these controls.
            if (!isPlayingThisList()) {
                // The message is not intended for us
                return;
            }
            if ("com.mivorio.dev746621.app857611.broadcast.STATE_CHANGED".equals(action)) {
                final String playerStateString = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.STATE");
                intent.getIntExtra("com.mivorio.dev746621.app857611.extra.PLAYER_TYPE", 0);
                // valueOf throws on an unknown name or a missing state extra; each state sets the
                // buttons, blink and title to match.
                switch (AudioService.PlayerState.valueOf(playerStateString)) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stopped player clears a real title but leaves the no_track placeholder
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            final String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so the playing marker follows the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev746621.app857611.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in the broadcast, so the bar updates without querying the
                // service.
                if (seekBar != null) {
                    int trackPos = intent.getIntExtra("com.mivorio.dev746621.app857611.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPos);
                    setCurrentTimeText(TimeFormat.format(trackPos));
                }
            } else if ("com.mivorio.dev746621.app857611.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set status text in track title
                final String nowPlayingText = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.NOW_PLAYING_TEXT");
                String textToSet;
                // An empty text shows the placeholder; a non-empty text is blanked when the
                // service is stopped and a real title is showing, matching the Stopped handling
                // above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    textToSet = getString(R.string.no_track);
                } else {
                    textToSet = nowPlayingText;
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        textToSet = "";
                    }
                }
                setTrackTitle(textToSet);
            } else if ("com.mivorio.dev746621.app857611.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev746621.app857611.broadcast.ERROR".equals(action)) {
                // Set status text in track title
                final String statusText = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Keeps the service on its track when the list changes. Example: the service has
                // index -1 and current item U, found at 5 in the new list, so the new list selects
                // 5.
                Playlist.beginComparison();
                if (!servicePlaylist.matches(playlist)) {
                    // A list that is not the service's is not handed over.
                    if (!servicePlaylist.isSame(list)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at its current item;
                    // otherwise the item is searched in the new list, first as an item and then by
                    // uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = list.indexOf(currentItem);
                            if (index == -1) {
                                index = list.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Select the same track in the new list
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // Copies the player state so the new list reports the same state as the service.
                list.playerState = audioService.getState();
            }
            // Reached also when the service has no playlist; the new list is handed over and the
            // error count reset.
            audioService.setPlaylist(list);
            audioService.errorCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev746621.app857611.Audio430210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service is bound and
                // either has no playlist or is on the old local list; false when no service is
                // bound.
                boolean playlistMatch = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio430210_PlaylistManager.getLastPlaylist();
                if (list != null) {
                    // The manager's last playlist replaces the local one, with the stored modes
                    // applied before it is synced, shown and saved.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistState();

                    // playlistMatch implies the service is non-null, so the direct calls here need
                    // no check.
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisList()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev746621.app857611.Audio430210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev746621.app857611.Audio430210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without saving here, since the expand intent asked
                // the manager to save; the spinner is stopped whether or not a list came back.
                boolean playlistMatch = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio430210_PlaylistManager.getLastPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopProgress();
            } else if ("com.mivorio.dev746621.app857611.Audio430210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed
            } else if ("com.mivorio.dev746621.app857611.Audio430210.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws on an unknown status name; only an expansion error removes
                    // the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Remove the progress spinner
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void savePlaylistState() {
        // The playlist reaches the manager through its static setLastPlaylist, not through the
        // intent, which carries only the file name; it is set before the service is started.
        final Intent serviceIntent = new Intent("com.mivorio.dev746621.app857611.Audio430210.PlaylistManager.action.SAVE", null, this, Audio430210_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME", "Audio430210_playlist.json");
        Audio430210_PlaylistManager.setLastPlaylist(playlist);
        startService(serviceIntent);
    }

    // Asks the playlist manager to load the saved playlist if it is not older than the given age.
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        // The intent carries the file name and the maximum age in milliseconds.
        final Intent serviceIntent = new Intent("com.mivorio.dev746621.app857611.Audio430210.PlaylistManager.action.LOAD", null, this, Audio430210_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME", "Audio430210_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    // Function to expand the playlist in the current playlist manager.
    private void expandPlaylist() {
        // Stages a playlist with only path, modes and owner through setLastPlaylist, and passes
        // the four array resource ids so the manager builds the tracks. The application context is
        // used for the intent.
        final String playlistName = "Audio430210/playlist_" + 857611 + "_" + 746621 + "_" + 430210;
        final Intent serviceIntent = new Intent("com.mivorio.dev746621.app857611.Audio430210.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio430210_PlaylistManager.class);
        final Playlist.PlaylistBuilder instantiation = new Playlist.PlaylistBuilder(this);
        instantiation.path = playlistName;
        instantiation.expandMode = Playlist.ExpandMode.AUTOMATIC;
        instantiation.shuffleMode = getShuffleMode();
        instantiation.repeatMode = getRepeatMode();
        instantiation.ownerClassName = getClass().getName();
        Audio430210_PlaylistManager.setLastPlaylist(instantiation.build());
        serviceIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILES_RES_ID", R.array.Audio430210_track_files);
        serviceIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio430210_track_titles);
        serviceIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio430210_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio430210_track_types);
        serviceIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME", "Audio430210_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not save.
        serviceIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast, or onStop, stops it.
        startProgress();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Compares each track's cache record with the files on disk and the player on a worker thread,
     * returning whether any record changed so onPostExecute redraws the rows once. The activity
     * field must be set before execute.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio430210 activity;

        protected final Object doInBackground(Object[] args) {
            boolean needRefresh = false;
            if (activity.playlist != null && activity.cacheService != null) {

                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadQueued = CacheSettings.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingThisList = false;
                    isPlayingThisList = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // isCurrentTrack is acted on only together with isPlayingThisList, so the
                    // value used for another list never marks a track as current.
                    AudioItem currentTrack = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();

                    // Each iteration checks isCancelled, so onStop's cancel ends the scan early.
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);
                            if (activity.cacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    // File existence is checked only with caching enabled; with
                                    // caching off a downloaded record is always marked not
                                    // downloaded.
                                    if (cachingEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(key, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cachingEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (exists) {
                                        // Set the UI state to downloaded.
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        // Set the UI state properly.
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when automatic download is
                                // allowed and the track is a downloadable file, not a stream.
                                if (autoDownloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Automatic track download from queue
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.trackType.isLiveStream()) {
                                            activity.cacheService.downloadFile(audioItem.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming state left on a track the service is
                                    // not playing is reset to STOPPED.
                                    if (!isPlayingThisList || !isCurrentTrack) {
                                        // Remove playing state from cache
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            if (isPlayingThisList && isCurrentTrack) {
                                // Keep cache state up to date
                                CacheItem.CacheState cacheState = null;
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Neither playing nor paused, so the record is left as it is.
                                    continue;
                                }
                                activity.cacheService.setItemStatus(key, cacheState);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file checks run; play states are left
                    // unchanged.
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (activity.cacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (cachingEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(key, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cachingEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (exists) {
                                        // Set the UI state to downloaded.
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        // Set the UI state properly.
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return needRefresh;
        }

        protected final void onCancelled() {

        }

        /**
         * Runs on the main thread; the result is a Boolean from doInBackground, and rows redraw
         * only when a record changed and the task was not cancelled.
         */
        protected final void onPostExecute(Object obj) {
            Boolean needRefresh = (Boolean) obj;
            if (!isCancelled()) {
                // Refresh the display if necessary
                if (needRefresh && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
