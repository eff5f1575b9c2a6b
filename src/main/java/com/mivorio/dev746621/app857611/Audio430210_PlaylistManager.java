/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one intent at a
 * time and choosing the work by action string. Each step stores a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus, isLoading, isExpanding and isSaving without a running service. Results go out as
 * local broadcasts that carry filename, playlist id or status extras. The static lastPlaylist
 * links the actions: a load or an expand sets it, and expand and save read it. Cancel requests
 * arrive through onStartCommand on the main thread, which flags the running loader or expander,
 * and onHandleIntent checks those flags after each step.
 */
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

public class Audio430210_PlaylistManager extends IntentService {		

	public Audio430210_PlaylistManager() {
		super("Audio430210_PlaylistManager");
	}
	
	/**
	 * Written by setStatus on the worker thread and read by onDestroy and broadcastError; volatile
	 * so the main thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy can reach the loader or
	 * expander that is running and mark it cancelled.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a single service instance; it is the playlist that the EXPAND and
	 * SAVE actions work on.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a cached file of any age is
	 * accepted. Without this extra, onHandleIntent uses the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audio430210_PlaylistManager.ACTION_LOAD, 
				null,
				context,
				Audio430210_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Load and build playlist
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel the status is left as the caller set it, and onHandleIntent decides
				// what to report. A failure stores ERROR_LOADING.
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
					return playlist;
				long age = now - loader.timestamp;
				// The check runs only when maxAgeMilliseconds is positive. Example: with a limit
				// of 86,400,000 ms and a timestamp 25 hours old, age is 90,000,000, which exceeds
				// the limit, so the status is STALE and null is returned. A negative age, meaning
				// a timestamp in the future, is also treated as stale.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.getPlaylist(this);			
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told before onHandleIntent sends the LOADED broadcast.
				AudioService.playlistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;	
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
			String strStatus = prefs.getString(PLAYLIST_STATUS, status.name());
			status = PlaylistStatus.valueOf(strStatus);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev746621.app857611.Audio430210.PlaylistManager.";
	}
	
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";    

    private static final String EXTRA_FILENAME = "com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev746621.app857611.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev746621.app857611.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev746621.app857611.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev746621.app857611.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev746621.app857611.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev746621.app857611.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev746621.app857611.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev746621.app857611.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.mivorio.dev746621.app857611.Audio430210.PlaylistManager";
    private static final String PLAYLIST_STATUS = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which still fits in int arithmetic before it
     * is widened to long.
     */
    private static final long CACHE_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast call in onHandleIntent can use
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader is left to finish. Otherwise a loader that is still loading or
		// saving is marked CANCELLED, and a running or pending expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
    
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast,
		// which carries the filename only when it is non-null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces any loader left from an earlier load, so a cancel now targets this save.
		loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast state update
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return (
				status == PlaylistStatus.EXPANDING
				);
	}
	
	/**
	 * EXPANDING also counts as loading here and, in isSaving, as saving, because an expand may end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return (
				status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING
				);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (
				status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING
				);
	}
	
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS, status.name());
				// commit writes synchronously, so a receiver that calls readStatus after the next
				// broadcast sees this value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers set the error status before calling this; receivers
		// learn from it which failure happened.
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is validated, so an empty name briefly
				// shows LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, CACHE_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				
        		// Checked after the load, so a cancel wins even when a playlist was built: the
        		// status becomes CANCELLED_LOADING and an error broadcast goes out in place of
        		// LOADED.
        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
        			return;
        		}	
        		
        		if (playlist != null) {
        			if (playlist != null) {
        				                				
        				// Broadcast state update
        				Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// Stored before the broadcast, so a receiver that calls getLastPlaylist
                		// gets this playlist.
                		lastPlaylist = playlist;
            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        				broadcaster.sendBroadcast(broadcastIntent);
        			}
        		}
        		else {
        			// Broadcast state update
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// Here status is STALE, NOT_FOUND or ERROR_LOADING.
            		broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    				broadcaster.sendBroadcast(broadcastIntent);
        		}
        		return;
	        }

            if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
            	
				// With no previous playlist there is nothing to expand, and the code falls through
				// to ERROR_EXPANDING with neither id nor filename.
				Playlist oldPlaylist = getLastPlaylist();
				if (oldPlaylist != null) {
					
            		String playlistId = oldPlaylist.id;
            		Playlist playlist = null;
            						
					// Expand and save playlist
            		
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new expander keeps the old id and name; it is stored in the
							// field so onStartCommand can cancel it during build.
							expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								
								// Copies the old artist, album, artwork and genre to the expanded
								// playlist.
								expander.artist = oldPlaylist.artist;
								expander.album = oldPlaylist.album;
								expander.artwork = oldPlaylist.artwork;
								expander.genre = oldPlaylist.genre;
								
								// Expand playlist from resources
								playlist = expander
								.addTracks(files, titles, descriptions, types)
								.build();
							}
						}
					}

					// A cancel that arrives while tracks are being added makes the expand report
					// CANCELLED_EXPANDING and discard any result.
					if (expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            			return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (oldPlaylist != null) {
							AudioService.playlistExpanded(oldPlaylist);
						}
						if (playlist != null) {
							
							// Broadcast state update
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded list keeps its owner screen.
							playlist.ownerClassName = oldPlaylist.ownerClassName;
							// The expanded playlist replaces lastPlaylist before the broadcast and
							// before the optional save, so both see it.
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast; the status then moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
	        }
            
            if (ACTION_SAVE.equals(action)) {
            	// Set before the null checks in savePlaylist, which turn it into ERROR_SAVING when
            	// there is no last playlist or no filename.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = Audio430210_PlaylistManager.getLastPlaylist();
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            	return;
            }
            
            if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            	return;
            }
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy. The CANCEL intent is still passed on to super and
		// later reaches onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
