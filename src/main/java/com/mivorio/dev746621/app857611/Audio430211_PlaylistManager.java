package com.mivorio.dev746621.app857611;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev746621.app857611.Playlist.PlaylistExpander;
import com.mivorio.dev746621.app857611.Playlist.PlaylistLoader;
import com.mivorio.dev746621.app857611.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * This service handles playlist operations in a separate thread.
 * </p>
 * <p>
 * This service handles requests to load, expand, save, or cancel
 * these operations. These commands are sent to the service using
 * {@link Context#startService(android.content.Intent)}.
 * </p>
 * <p>
 * Within the service, multiple loads, expansions, or saves are executed
 * serially, where each request is carried out in the order it was received.
 * A cancel request takes effect upon receipt and cancels the running
 * load or expansion.
 * </p>
 * <p>
 * When each action has completed, a local broadcast is sent whose action starts with
 * {@link #getActionPrefix()}, e.g. {@code broadcast.PLAYLIST_LOADED},
 * {@code broadcast.PLAYLIST_EXPANDED}, {@code broadcast.PLAYLIST_SAVED},
 * {@code broadcast.PLAYLIST_NOT_LOADED} or {@code broadcast.ERROR}.
 * </p>
 * <p>
 * The last status is also kept in the shared preferences and can be read with
 * {@link #getStatus(ContextWrapper)}.
 * </p>
 */
public class Audio430211_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service and kept while the process lives. Load and expand
     * replace it only on success; expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    private static final String PREFIX = "com.mivorio.dev746621.app857611.Audio430211.PlaylistManager";

    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";

    /**
     * Whether the expanded playlist is saved to {@link #EXTRA_FILENAME} afterwards; defaults to false.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev746621.app857611.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * String array resource ids used to expand a playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev746621.app857611.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev746621.app857611.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev746621.app857611.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev746621.app857611.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * This extra holds the maximum age of a playlist, in milliseconds, used when
     * performing a LOAD. It defaults to one day; zero or less disables the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev746621.app857611.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Holds the name of the source or destination playlist file.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME";

    /**
     * Identifier for playlist
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev746621.app857611.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Status for a playlist
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev746621.app857611.PlaylistManager.extra.STATUS";

    private static final String KEY_STATUS = "STATUS";

    /**
     * These are volatile because onStartCommand runs on the main thread and writes them while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /*
     * Set this boolean to true on cancel requests.
     */
    private volatile boolean cancelRequested;

    /**
     * Creates an intent that makes this service load a playlist from a file.
     * <p>The maximum age is set to zero, so the playlist is loaded whatever its age.</p>
     * @param context base context for service startup
     * @param filename required name of the file from which to load playlist
     * @return an intent already configured
    */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent( ACTION_LOAD, null, context, Audio430211_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        // Zero switches off the age check. Without this extra, a LOAD uses the one-day default
        // from onHandleIntent.
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    /**
     * Creates the service; the name is used for the worker thread.
     */
    public Audio430211_PlaylistManager() {
        super( "Audio430211_PlaylistManager" );
    }

    /**
     * Load a playlist from a file
     @param context the source context for a file load
     @param filename the filename to load
     @param maxAgeMilliSecs maximum age of a playlist, used if have to check for it and/or reject it
     @return a loaded playlist, if any
     */
    private Playlist loadPlaylist( final Context context, final String filename, final long maxAgeMilliSecs ) {
        Playlist localPlaylist = null;

        this.loader = new PlaylistLoader();
        if ( this.loader == null ) {
            return localPlaylist;
        }
        try {
            // The time is read before loading, so the time spent loading does not count toward the
            // playlist's age.
            final long current = System.currentTimeMillis();
            this.loader.load( context, filename );
            // On cancel the status is left as the caller set it. The caller decides what to
            // broadcast. A failure stores ERROR_LOADING.
            if ( this.loader.isFailed() ) {
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
            if ( this.loader.isCancelled() || this.loader.isFailed() ) {
                return localPlaylist;
            }
            final long delta = current - this.loader.timestamp;
            // A timestamp later than now (negative delta) also counts as stale. With maxAge
            // 86400000 and a file saved 90000000 ms ago, delta is greater than maxAge, so STALE.
            if ( maxAgeMilliSecs > 0 && ( delta < 0 || delta > maxAgeMilliSecs ) ) {
                setStatus( PlaylistStatus.STALE );
                return localPlaylist;
            }
            localPlaylist = this.loader.getPlaylist( context );
            setStatus( PlaylistStatus.FRESH );
            // AudioService is told before onHandleIntent stores the playlist in currentPlaylist.
            AudioService.playlistLoaded( localPlaylist );
        }
        catch (final FileNotFoundException e) {
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch (final IOException e) {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }
        return localPlaylist;
    }

    /**
     * Get the current status of the service, if it has been saved.
     * @param context the current application context
     * @return the last saved status of the service
     */
    static PlaylistStatus getStatus( final ContextWrapper context ) {
        PlaylistStatus local = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if ( prefs != null && prefs.contains( KEY_STATUS ) ) {
            final String status = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no constant, so
            // renaming a PlaylistStatus constant breaks reading older stored values.
            local = PlaylistStatus.valueOf( status );
        }
        return local;
    }

    /**
     * Gets the prefix for actions used internally by this service
     @return the prefix for actions, ending with a dot
     */
    public static String getActionPrefix() {
        // The trailing dot lets receivers match broadcast actions such as
        // "broadcast.PLAYLIST_SAVED" by prefix.
        return PREFIX + ".";
    }

    //.............................. supporting routines ....................................
    
    /**
     * Save a playlist to filesystem.
     @param playlist the playlist to save
     @param filename the filename to which the playlist should be saved
     */
    private void savePlaylist( final Playlist playlist, final String filename ) {
        // A missing playlist or a null or empty filename ends as ERROR_SAVING with an error
        // broadcast, and nothing is written.
        if ( playlist == null || filename == null || "".equals( filename ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }
        setStatus( PlaylistStatus.SAVING );
        // The loader field now holds the save. onDestroy leaves it running while the status is
        // SAVING.
        this.loader = new PlaylistLoader( playlist );
        if ( this.loader == null ) {
            return;
        }
        try {
            this.loader.save( this, filename );
            setStatus( PlaylistStatus.SAVED );
            final Intent intent = new Intent();
            intent.setAction( PREFIX + ".broadcast.PLAYLIST_SAVED" );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra( EXTRA_FILENAME, filename );
            this.broadcastManager.sendBroadcast(intent);
        }
        catch (final IOException e) {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * Set the current status of the service; save it for future reference.
     * @param status the current status
     */
    private void setStatus( final PlaylistStatus status ) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if ( prefs == null ) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if ( editor == null ) {
            return;
        }
        editor.putString( KEY_STATUS, status.name() );
        // commit writes synchronously, so the status is stored before the broadcast that follows
        // and before getStatus is next read.
        editor.commit();
    }

    /**
     * The status is sent from the field, so callers must call setStatus before this.
     */
    private void broadcastError( final String filename, final String playlistId ) {
        final Intent intent = new Intent();
        intent.setAction( PREFIX + ".broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, this.status.name() );
        if ( filename != null ) {
            intent.putExtra( EXTRA_FILENAME, filename );
        }
        if ( playlistId != null ) {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        this.broadcastManager.sendBroadcast(intent);        
    }

    static Playlist getCurrentPlaylist() {
        return Audio430211_PlaylistManager.currentPlaylist;
    }

    /**
     * Sets the playlist that later expand and save requests work on.
     @param playlist the new current playlist
     */
    static void setCurrentPlaylist( final Playlist playlist ) {
        Audio430211_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These read the stored status, not the field, so they work without a running service. The
     * stored value can outlive the service.
     */
    static boolean isExpanding( final ContextWrapper context ) {
        return getStatus( context ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading( final ContextWrapper context ) {
        final PlaylistStatus status = getStatus( context );
        // An expansion counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving( final ContextWrapper context ) {
        final PlaylistStatus status = getStatus( context );
        // An expansion counts as saving too, since it may save when it ends.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so nothing may be sent before onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled, but a save is allowed to finish.
        if ( this.status != PlaylistStatus.SAVING && this.loader != null && ( this.loader.isLoading() || this.loader.isSaving() ) ) {
            this.loader.state = LoaderState.CANCELLED;
        }
        if ( this.expander != null && ( this.expander.isRunning() || this.expander.isPending() ) ) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {
        if ( intent == null ) {
            return;
        }
        final String action = intent.getAction();
        if ( ACTION_LOAD.equals( action ) ) { // handle action
            this.setStatus( PlaylistStatus.LOADING );
            final String filename = intent.getStringExtra( EXTRA_FILENAME );
            // Used only when the extra is absent. Zero or less disables the age check.
            final long maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L ); // one day
            Playlist newPlaylist = null;
            if ( filename == null || "".equals( filename ) ) {
                this.setStatus( PlaylistStatus.ERROR_LOADING );
                this.broadcastError( filename, null );
                return;
            }
            newPlaylist = this.loadPlaylist( this, filename, maxAgeMilliSecs );
            // A cancel that came in during the load wins over its result, even over a loaded
            // playlist.
            if ( this.cancelRequested || ( this.loader != null && this.loader.isCancelled() ) || ( this.expander != null && this.expander.isCancelled() ) ) { // check for cancellation
                this.setStatus( PlaylistStatus.CANCELLED_LOADING );
                this.broadcastError( filename, null );
                return;
            }
            // This covers not found, stale, failed and loader-cancelled loads. The status extra
            // tells them apart.
            if ( newPlaylist == null ) {
                final Intent broadcast = new Intent();
                broadcast.setAction( PREFIX + ".broadcast.PLAYLIST_NOT_LOADED" );
                broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                broadcast.putExtra( EXTRA_STATUS, this.status.name() );            
                broadcast.putExtra( EXTRA_FILENAME, filename );            
                this.broadcastManager.sendBroadcast(broadcast);
            }
            else {
                if ( newPlaylist != null ) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction( PREFIX + ".broadcast.PLAYLIST_LOADED" );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    // The current playlist is replaced before the broadcast, so receivers can read
                    // it at once.
                    Audio430211_PlaylistManager.currentPlaylist = newPlaylist;
                    broadcast.putExtra( EXTRA_FILENAME, filename );            
                    broadcast.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            }
        }

        else if ( ACTION_EXPAND.equals( action ) ) { // handle action
            this.setStatus( PlaylistStatus.EXPANDING );
            Playlist localPlaylist = null;
            Playlist playlist = Audio430211_PlaylistManager.currentPlaylist;
            if ( playlist == null ) {
                this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                this.broadcastError( null, null );
                return;
            }
            final String playlistId = playlist.id;
            // A missing extra gives id 0, and getStringArray rejects that with
            // Resources.NotFoundException.
            final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
            final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
            final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
            final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
            final String filename = intent.getStringExtra( EXTRA_FILENAME );        
            // Only an empty string turns saving off. A null filename with the flag set still goes
            // on to savePlaylist, which reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
            if ( this.cancelRequested ) { // check for cancellation
                this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                this.broadcastError( null, playlist.id );
                return;
            }
            else if ( playlist != null ) { // original playlist must not be null
                final Resources resources = this.getResources();
                if ( resources != null ) {
                    this.expander = new PlaylistExpander( playlist.id, playlist.name );
                    if ( this.expander != null ) {
                        final String[] files = resources.getStringArray( filesResId );
                        final String[] titles = resources.getStringArray( titlesResId );
                        final String[] descriptions = resources.getStringArray( descriptionsResId );
                        final String[] trackTypes = resources.getStringArray( trackTypesResId );
                        this.expander.artist = playlist.artist;
                        this.expander.album = playlist.album;
                        this.expander.artwork = playlist.artwork;
                        this.expander.genre = playlist.genre;
                        localPlaylist = this.expander.addTracks( files, titles, descriptions, trackTypes ).build();
                    }
                }
            }
            // The expander's own cancel flag is checked after expanding. A cancel during expansion
            // discards the result.
            if ( this.expander != null && this.expander.isCancelled() ) { // check for cancellation
                this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                this.broadcastError( null, playlistId );
            }
            else {
                if ( localPlaylist != null ) { // expanded successfully
                    this.setStatus( PlaylistStatus.EXPANDED );
                    // AudioService receives the playlist as it was before expansion.
                    // currentPlaylist is replaced just below.
                    AudioService.playlistExpanded( playlist );
                    if ( localPlaylist != null ) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction( PREFIX + ".broadcast.PLAYLIST_EXPANDED" );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                        // The expanded list keeps its owner screen.
                        localPlaylist.ownerClassName = playlist.ownerClassName;
                        Audio430211_PlaylistManager.currentPlaylist = localPlaylist;
                        broadcast.putExtra( EXTRA_PLAYLIST_ID, localPlaylist.id );
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save happens after the EXPANDED broadcast, so the status then moves on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if ( saveAfterExpanding ) {
                        this.savePlaylist( localPlaylist, filename );
                    }
                }
                else { // expansion failed
                    this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                    this.broadcastError( null, playlistId );
                }
            }
        }
        else if ( ACTION_SAVE.equals( action ) ) { // handle action
            this.setStatus( PlaylistStatus.SAVING );
            final String filename = intent.getStringExtra( EXTRA_FILENAME );        
            final Playlist playlist = Audio430211_PlaylistManager.currentPlaylist;
            this.savePlaylist( playlist, filename );
        }
        else if ( ACTION_CANCEL.equals( action ) ) { // handle action
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals( action ) ) { // handle action
                this.cancelRequested = true;
                if ( this.loader != null ) {
                    this.loader.state = LoaderState.CANCELLED;
                }
                if ( this.expander != null ) {
                    this.expander.cancel();
                }
                // When the service is destroyed, its worker stops, and queued requests that have
                // not started are dropped.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
