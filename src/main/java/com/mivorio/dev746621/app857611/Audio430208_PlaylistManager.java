/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, where the static helpers can read it from any
 * component. The playlist being worked on lives in a static field: LOAD and EXPAND replace it,
 * SAVE and EXPAND read it, and other classes reach it through getPlaylist and setPlaylist. EXPAND
 * therefore needs a playlist already placed there by a load or by setPlaylist. A CANCEL intent is
 * acted on in onStartCommand on the main thread, marking the current loader and expander as
 * cancelled so the worker's later checks take their cancelled branches.
 */
package com.mivorio.dev746621.app857611;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio430208_PlaylistManager extends IntentService
{
    /**
     * Created in onCreate, so every broadcast helper depends on onCreate having run before any
     * intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the expander of the current EXPAND so that onStartCommand and onDestroy can cancel it
     * from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced by each load and each save, so a cancel marks whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so the playlist outlives this service instance and is shared with whatever calls
     * getPlaylist or setPlaylist.
     */
    private static Playlist sPlaylist;
    /**
     * In-memory copy of the last status; broadcastError reads this field, so setStatus must be
     * called before it.
     */
    private volatile PlaylistStatus status;

    /**
     * The name goes to IntentService for its worker thread; UNKNOWN is kept only in memory until
     * the first setStatus writes preferences.
     */
    public Audio430208_PlaylistManager() {
        super("Audio430208_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets the maximum age to 0, unlike the one-day default that onHandleIntent applies when the
     * extra is missing, so a load started from this intent is never reported as STALE.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.action.LOAD", null, context, Audio430208_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled or fails, the file is missing, an I/O error occurs
     * or the file is stale. A cancelled read leaves the status the caller set; a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the read, so the time spent loading does not count toward the
                // file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // A failed read records ERROR_LOADING here, while a cancelled one leaves LOADING
                // in place for onHandleIntent to replace.
                if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    return null;
                }
                // Example: with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds
                // maxAge and STALE is returned; a timestamp later than now gives a negative age
                // and is also stale.
                final long age = currentTimeMillis - this.loader.timestamp;
                // a non-positive maximum age accepts any saved playlist
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist here, before onHandleIntent stores
                // it in sPlaylist and sends PLAYLIST_LOADED.
                AudioService.playlistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // can tell the two apart.
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            return playlist;
        }
        return playlist;
    }

    /**
     * Reads the status from the same preferences file setStatus writes, falling back to UNKNOWN
     * when nothing was stored; a stored string must be a PlaylistStatus name, or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus valueOf = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return valueOf;
    }

    public static String getPreferencesName() {
        return "com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.";
    }

    /**
     * Lets other code place a playlist for a later EXPAND or SAVE without loading a file.
     */
    static void setPlaylist(final Playlist sPlaylist) {
        Audio430208_PlaylistManager.sPlaylist = sPlaylist;
    }

    /**
     * A null playlist or a null or empty file name skips the write and goes straight to
     * ERROR_SAVING with an error broadcast carrying the given name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader is replaced by one wrapping the playlist, so a cancel arriving now
            // targets the save rather than an earlier load.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME", fileName);
                    // On success receivers get PLAYLIST_SAVED with the file name; an IOException
                    // instead yields ERROR_SAVING and the ERROR broadcast.
                    this.broadcastManager.sendBroadcast(intent);
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(fileName, null);
                    return;
                }
            }
            return;
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a readStatus call made right after this returns already
        // sees the new value.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Either identifier may be null and is then left out; the STATUS extra tells receivers which
     * failure or cancellation happened.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return Audio430208_PlaylistManager.sPlaylist;
    }

    /**
     * These predicates read the persisted status rather than the field, so they work from any
     * component without a reference to the running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a loader still loading or saving while the
        // status is something other than SAVING is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is pending or running is cancelled so the work of a destroyed service
        // is not left active.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The status goes to LOADING before the file name is checked, so even a bad request is
            // visible as loading until the error status replaces it.
            if ("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is 86400000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist loaded = this.loadPlaylist(fileName, maxAge);
                    // Any cancel flag wins over a result: even a successfully read playlist is
                    // then dropped and CANCELLED_LOADING is reported.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (loaded != null) {
                            if (loaded != null) {
                                final Intent loadedBroadcast = new Intent();
                                loadedBroadcast.setAction("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedBroadcast.addCategory("android.intent.category.DEFAULT");
                                // sPlaylist is replaced only on success, so a stale, missing or
                                // failed file leaves the previous playlist in place.
                                Audio430208_PlaylistManager.sPlaylist = loaded;
                                loadedBroadcast.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME", fileName);
                                loadedBroadcast.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                                this.broadcastManager.sendBroadcast(loadedBroadcast);
                            }
                            return;
                        }
                        // The status extra says why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent notLoadedBroadcast = new Intent();
                        notLoadedBroadcast.setAction("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedBroadcast.addCategory("android.intent.category.DEFAULT");
                        notLoadedBroadcast.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedBroadcast.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedBroadcast);
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                }
                else {
                    // A null or empty file name is reported as ERROR_LOADING without trying to
                    // read anything.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            }
            else if ("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist already held in sPlaylist; with none, the
                // request ends at once with ERROR_EXPANDING and no ids.
                final Playlist current = Audio430208_PlaylistManager.sPlaylist;
                if (current != null) {
                    final String playlistId = current.id;
                    // Each of the four resource ids defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // An empty file name turns saving off, whereas a null one still reads the flag
                    // and leaves savePlaylist to report ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    else {
                        saveAfterExpanding = false;
                    }
                    Playlist expanded;
                    // A cancel received before this point ends the request before any resources
                    // are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        String cancelledId;
                        if (current != null) {
                            cancelledId = current.id;
                        }
                        else {
                            cancelledId = null;
                        }
                        this.broadcastError(null, cancelledId);
                        return;
                    }
                    else if (current != null) {
                        final Resources resources = this.getResources();
                        expanded = null;
                        if (resources != null) {
                            // The expander keeps the current id and name and copies the artist,
                            // album, artwork and genre. Tracks come from the four parallel
                            // arrays.
                            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.expander;
                                expander.artist = current.artist;
                                expander.album = current.album;
                                expander.artwork = current.artwork;
                                expander.genre = current.genre;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    else {
                        expanded = null;
                    }
                    // The expander's cancelled state is checked first, so a cancel arriving during
                    // the build discards even a finished result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the playlist from before expansion, and
                        // only then does sPlaylist take the expanded one.
                        AudioService.playlistExpanded(current);
                        if (expanded != null) {
                            final Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                            // The expanded list keeps its owner screen.
                            expanded.ownerClassName = current.ownerClassName;
                            Audio430208_PlaylistManager.sPlaylist = expanded;
                            expandedBroadcast.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedBroadcast);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs after PLAYLIST_EXPANDED is sent, on the same worker
                            // thread, so the expanded broadcast always comes before any save
                            // result.
                            this.savePlaylist(expanded, fileName);
                        }
                    }
                    else {
                        // Reached when no Resources object was available, leaving expanded null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.action.SAVE".equals(action)) {
                // Uses whatever sPlaylist currently holds; savePlaylist sets SAVING again and then
                // reports the result.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio430208_PlaylistManager.sPlaylist, intent.getStringExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // cancellation is handled here so it is not queued behind running work
        if (intent != null && "com.mivorio.dev746621.app857611.Audio430208.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flags are set here on the main thread because the worker thread handles one
            // intent at a time and would reach CANCEL only after the running job ends.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // The CANCEL intent is still passed to super below, so it joins the queue after any
            // pending requests.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
