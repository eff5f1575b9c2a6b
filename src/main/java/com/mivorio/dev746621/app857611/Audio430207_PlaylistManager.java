/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Loading reads a file through
 * Playlist.PlaylistLoader, rejects it when older than a maximum age, and stores the result in the
 * static currentPlaylist. Expanding builds a new playlist from currentPlaylist plus string-array
 * resources named by id extras, then can save it; saving writes currentPlaylist to a file. Each
 * status change is also written to SharedPreferences, so the static helpers can read it from any
 * context once the service has stopped. Cancel intents are caught in onStartCommand on the main
 * thread and set flags that the worker checks between steps.
 */
package com.mivorio.dev746621.app857611;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio430207_PlaylistManager extends IntentService
{
    /**
     * This prefix ends with a dot and forms the actions and broadcast names. SETTINGS_PREFIX is
     * the same text without the dot and names the preferences file.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev746621.app857611.Audio430207.PlaylistManager.";
    private static final String SETTINGS_PREFIX = "com.mivorio.dev746621.app857611.Audio430207.PlaylistManager";
    private static final String PREFERENCE_LAST_STATUS = "STATUS";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use a different prefix from the actions, so senders and receivers must use these
     * constants rather than build names from ACTION_PREFIX.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev746621.app857611.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev746621.app857611.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev746621.app857611.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev746621.app857611.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev746621.app857611.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev746621.app857611.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev746621.app857611.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev746621.app857611.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static, so it is shared across service instances and outlives each one. Loading and
     * expanding replace it; expanding and saving read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and never cleared here. Load or expand intents that this instance
     * handles afterwards end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; setStatus keeps it equal to the value stored in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio430207_PlaylistManager()
    {
        super("Audio430207_PlaylistManager");
    }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio430207_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, cancelled, failed, missing or unreadable. Each case
	 * except cancellation sets its own status for the NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

		// Stored in the field rather than a local, so onStartCommand and onDestroy can mark this
		// load as cancelled while it runs.
		playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Load from file
                long current_time = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                // A cancelled load returns null and leaves the status as the caller set it; a
                // failed one returns null with ERROR_LOADING.
                if (! (playlistLoader.isCancelled() || playlistLoader.isFailed()))
                {
                    // Check age
                    long age = current_time - playlistLoader.timestamp;
                    // Expiry applies only when maxAge > 0. A timestamp in the future (negative
                    // age) also counts as stale. For example, with a one-day limit of 86400000 ms,
                    // an age of 90000000 ms is stale.
                    if ( (maxAge > 0) && ( (age < 0) || (age > maxAge) ) )
                    {
                        // Expired - Ignore
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

					// AudioService is told before onHandleIntent publishes the playlist as current
					// and broadcasts it.
					AudioService.playlistLoaded(playlist);
                }
                else if (playlistLoader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value, not the field, so it works without a running instance. valueOf
     * would throw on a string that is not an enum name; setStatus only writes name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        // Make sure that if the service has been killed we can still retrieve a valid status by loading from preferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(SETTINGS_PREFIX, Service.MODE_PRIVATE);
        // With no stored entry the result stays UNKNOWN.
        if ( (sp != null) && sp.contains(PREFERENCE_LAST_STATUS) )
            status = PlaylistStatus.valueOf(sp.getString(PREFERENCE_LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks report the last status written. That value stays LOADING, SAVING or EXPANDING
     * if the process ends before the operation completes.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // An empty or null filename is rejected before any loader is created. Status is set first
        // so the error broadcast carries ERROR_SAVING.
        if ( (playlist == null) || (filename == null) || ("".equals(filename)) )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

		// Replaces any loader left from an earlier load, so a cancel now targets this save.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null)
        {
            try
            {
                // Save to file
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio430207_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio430207_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The field is updated before the preference. commit writes synchronously on the worker
     * thread, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences sp = getSharedPreferences(SETTINGS_PREFIX, Service.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString(PREFERENCE_LAST_STATUS, status.name());
                spe.commit();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled here, but a load still running is marked cancelled.
        if ( (status != PlaylistStatus.SAVING) && (playlistLoader != null) )
        {
            if ( playlistLoader.isLoading() || playlistLoader.isSaving() )
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ( (playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()) )
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * The broadcast carries the current status, so each caller sets the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio430207_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio430207_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(Audio430207_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(Audio430207_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            Playlist playlist;
            final String action = intent.getAction();
            String filename;

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the limit is 86400000 ms; createLoadIntent always passes
                // 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default of 1 day
                playlist = null;
                if ( (filename != null) && (!"".equals(filename)) )
                    playlist = loadPlaylist(filename, maxAge);
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after loading and takes precedence over a null result,
                // so a cancelled load sends ERROR with CANCELLED_LOADING rather than NOT_LOADED.
                if ( (cancelled) || ( (playlistLoader != null) && playlistLoader.isCancelled() ) || ( (playlistExpander != null) && playlistExpander.isCancelled() ) )
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status extra tells receivers why, such as STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio430207_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio430207_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audio430207_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio430207_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before broadcasting so a receiver that calls getCurrentPlaylist on the
                // broadcast gets the new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(Audio430207_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(Audio430207_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null)
                {
                    // Playlist as it was before expanding
                    Playlist sourcePlaylist = playlist;
                    playlistId = playlist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so saving is still attempted and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before any resources are read, so a cancel that came earlier skips
					// the expansion entirely.
					if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
					else if (playlist != null)
                    {
						Resources resources = getResources();
                        if (resources == null)
                        {
                            playlist = null;
                        }
                        else
                        {
                            // The new expander keeps the source playlist's id and name and copies
                            // its artist, album, artwork and genre below.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);

                                String[] titles = resources.getStringArray(titlesResId);

                                String[] descriptions = resources.getStringArray(descriptionsResId);

                                String[] types = resources.getStringArray(trackTypesResId);

								playlistExpander.artist = playlist.artist;
                                playlistExpander.album = playlist.album;
                                playlistExpander.artwork = playlist.artwork;
								playlistExpander.genre = playlist.genre;

                                // The four arrays are passed in a fixed order: files, titles,
                                // descriptions and track types, each from its matching resource id
                                // extra.
                                Playlist.PlaylistExpander expander = playlistExpander.addTracks(files, titles, descriptions, types);
                                playlist = expander.build();
                            }
                            else
                                playlist = null;
                        }
                    }

					// A cancel from the main thread can land while tracks are added or built, so
					// the expander is checked again afterwards.
					if ( (playlistExpander != null) && playlistExpander.isCancelled() )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;

                    }

					if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist as it was before expanding, not the
						// built one.
						AudioService.playlistExpanded(sourcePlaylist);

						if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio430207_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, for the same reason as after loading.
                            // The expanded list keeps its owner screen.
                            playlist.ownerClassName = sourcePlaylist.ownerClassName;
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio430207_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

						// Saving follows the EXPANDED broadcast; savePlaylist then moves the
						// status through SAVING to SAVED or ERROR_SAVING.
						if (save)
                        {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                else
                {
                    // Expanding needs a current playlist from an earlier load or
                    // setCurrentPlaylist; without one neither a filename nor a playlist id goes in
                    // the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                playlist = currentPlaylist;
                savePlaylist(playlist, filename);
                return;
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the intent arrives, so a cancel reaches a loader
        // or expander while the worker is still busy with an earlier intent. The intent is still
        // passed to super and later returns early in onHandleIntent.
        if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) )
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Asks the service to stop; onDestroy then cancels any loader or expander still
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
