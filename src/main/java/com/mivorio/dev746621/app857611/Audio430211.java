/*
 * Shows a playlist screen: a RecyclerView of tracks plus a control bar with play, pause, previous,
 * next, shuffle, repeat and a seek bar. It drives a bound AudioService and keeps download records
 * in sync through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or, when expandable, loaded, expanded and saved by Audio430211_PlaylistManager, which
 * answers through local broadcasts caught by PlaylistManagerReceiver. onStart binds both services
 * and registers the receivers; onStop saves, cancels the cache task, unbinds and unregisters them.
 * Most callbacks can therefore run while service, cacheService or playlist is still null.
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
 * Serves as click listener for its own control buttons, and as both the track click listener and
 * the track context menu listener of the PlaylistAdapter that refreshTrackList creates with this
 * activity in those roles.
 */
public class Audio430211 extends MivorioActivity implements View.OnClickListener,
						    PlaylistAdapter.TrackClickListener,
						    PlaylistAdapter.TrackContextMenuListener {
    /**
     * Applies the player's local broadcasts to the controls. Every broadcast is dropped unless the
     * service's playlist is this screen's playlist, so playback started from another screen never
     * moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if (!isPlayingThisPlaylist()) return;
	    if ("com.mivorio.dev746621.app857611.broadcast.STATE_CHANGED".equals(action)) {
		String stateString = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.STATE");
		intent.getIntExtra("com.mivorio.dev746621.app857611.extra.PLAYER_TYPE", 0);
		// valueOf throws IllegalArgumentException for a name that is not an
		// AudioService.PlayerState constant, and NullPointerException when the STATE extra is
		// missing.
		switch (AudioService.PlayerState.valueOf(stateString)) {
		// A new track is starting: show the service's text, the pause button, a steady time label
		// and a zeroed position.
		case Preparing:
		    if (service != null) {
			setTrackTitle(service.getNowPlayingText());
		    }
		    updatePlayPauseButtons(true);
		    resetBlinker();
		    if (seekBar != null) {
			seekBar.setProgress(0);
		    }
		    setCurrentTime("0:00");
		    break;
		case Stopped:
		    // The seek bar is looked up again here because onStop clears the cached reference.
		    if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		    }
		    if (seekBar != null) {
			seekBar.setProgress(0);
		    }
		    setCurrentTime("0:00");
		    updatePlayPauseButtons(false);
		    resetBlinker();
		    // The title is blanked only when it is not already the no-track text, so that
		    // placeholder survives a stop.
		    if ((statusText != null) &&
			!statusText.equals(getString(R.string.no_track))) {
			setTrackTitle("");
		    }
		    break;
		// updatePlayerUi reloads duration, position and title and, while playing, starts the
		// once-a-second progressUpdater.
		case Playing:
		    updatePlayerUi();
		    updatePlayPauseButtons(true);
		    resetBlinker();
		    break;
		// Paused keeps the position and starts the blinker, which flips the current time label on
		// each tick until resetBlinker stops it.
		case Paused:
		    updatePlayPauseButtons(false);
		    if (blinker != null) {
			blinker.start();
		    }
		    break;
		default:
		    break;
		}
		// The list is redrawn after every state change, whichever state arrived.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    } else if ("com.mivorio.dev746621.app857611.broadcast.POSITION_CHANGED".equals(action)) {
		// The position goes straight to the seek bar, whose maximum updatePlayerUi set from
		// getDuration, and is formatted by TimeFormat for the label; a missing extra reads as 0.
		if (seekBar != null) {
		    int position = intent.getIntExtra("com.mivorio.dev746621.app857611.extra.SEEK_POSITION", 0);
		    seekBar.setProgress(position);
		    setCurrentTime(TimeFormat.format(position));
		}
	    } else if ("com.mivorio.dev746621.app857611.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		String text = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.NOW_PLAYING_TEXT");
		// Missing or empty text falls back to the no-track string. Otherwise, while the service is
		// stopped and the title shows something other than the no-track text, the incoming text is
		// replaced by an empty title.
		if ((text == null) || (text.length() == 0)) {
		    text = getString(R.string.no_track);
		} else {
		    if ((service != null) &&
			(service.getState() == AudioService.PlayerState.Stopped) &&
			(statusText != null) &&
			!statusText.equals(getString(R.string.no_track))) {
			text = "";
		    }
		}
		setTrackTitle(text);
	    } else if ("com.mivorio.dev746621.app857611.broadcast.TRACK_CHANGED".equals(action)) {

	    } else if ("com.mivorio.dev746621.app857611.broadcast.ERROR".equals(action)) {
		String text = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.ERROR_MESSAGE");
		// A missing error message leaves the current title in place.
		if (text != null) {
		    setTrackTitle(text);
		}
	    }
	}
    };
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context context, Intent intent) {
	}
    };
    public class SetRingtoneReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if ("com.mivorio.dev746621.app857611.SetRingtoneService.RINGTONE_SET".equals(action)) {

	    } else if ("com.mivorio.dev746621.app857611.SetRingtoneService.ERROR".equals(action)) {

	    }
	}
    };
    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the field but
     * keeps the shuffle and repeat modes from preferences, a missing saved playlist starts an
     * expansion, and an expansion error only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if ("com.mivorio.dev746621.app857611.Audio430211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		// Decided before the field is replaced: the service takes the new playlist outright only
		// if it has none or is playing the playlist about to be swapped out.
		boolean updateServicePlaylist = ((service != null) &&
						 ((service.getPlaylist() == null) || service.getPlaylist().isSame(playlist)));
		// Modes come from preferences, not from the loaded playlist, so a reload never overrides
		// the user's shuffle and repeat choice.
		Playlist.RepeatMode repeatMode = getRepeatMode();
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		// The manager hands the playlist over through its static current-playlist slot, not
		// through the broadcast; a null there leaves the screen unchanged.
		Playlist newPlaylist = Audio430211_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null) {
		    playlist = newPlaylist;
		    playlist.repeatMode = repeatMode;
		    playlist.shuffleMode = shuffleMode;
		    updateServicePlaylist(playlist);
		    refreshTrackList();
		    updateShuffleIcon(getShuffleMode());
		    updateRepeatIcon(getRepeatMode());
		    // Asks the manager to write back the playlist just installed, with the modes applied
		    // above.
		    savePlaylist();
		    if (updateServicePlaylist) {
			service.setPlaylist(playlist);
			service.errorCount = 0;
		    }
		    updatePlayerUi();
		    // A paused track of this playlist keeps blinking after the reload, as
		    // onServiceConnected also does.
		    if ((service != null) && isPlayingThisPlaylist() &&
			(service.getState() == AudioService.PlayerState.Paused)) {
			if (blinker != null) {
			    blinker.start();
			}
		    }
		}
	    } else if ("com.mivorio.dev746621.app857611.Audio430211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		// expandPlaylist asks the manager to rebuild the playlist from the resource arrays and
		// shows the refresh spinner.
		expandPlaylist();
	    } else if ("com.mivorio.dev746621.app857611.Audio430211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		// Same install as PLAYLIST_LOADED without the save, since the expand request already asks
		// the manager to save after expanding. The spinner is hidden whether or not a playlist
		// arrived.
		boolean updateServicePlaylist = ((service != null) &&
						 ((service.getPlaylist() == null) || service.getPlaylist().isSame(playlist)));
		Playlist.RepeatMode repeatMode = getRepeatMode();
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		Playlist newPlaylist = Audio430211_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null) {
		    playlist = newPlaylist;
		    playlist.repeatMode = repeatMode;
		    playlist.shuffleMode = shuffleMode;
		    updateServicePlaylist(playlist);
		    refreshTrackList();
		    updateShuffleIcon(getShuffleMode());
		    updateRepeatIcon(getRepeatMode());
		    if (updateServicePlaylist) {
			service.setPlaylist(playlist);
			service.errorCount = 0;
		    }
		}
		hideRefreshProgress();
	    } else if ("com.mivorio.dev746621.app857611.Audio430211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

	    } else if ("com.mivorio.dev746621.app857611.Audio430211.PlaylistManager.broadcast.ERROR".equals(action)) {
		// The status extra names a PlaylistStatus constant; only an expansion failure needs UI
		// work, to stop the spinner.
		String statusString = intent.getStringExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.STATUS");
		if (statusString != null) {
		    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
		    switch (status) {
		    case ERROR_SAVING:
		    case ERROR_LOADING:
			break;
		    case ERROR_EXPANDING:
			hideRefreshProgress();
			break;
		    default:
			break;
		    }
		}
	    }
	}
    };
    /**
     * Runs in the background after the cache service connects. It reconciles each track's cache
     * record with the files on disk and with what the player is doing now. It returns true when
     * any record changed, so onPostExecute redraws the list once.
     */
    final class PlaylistCacheTask extends AsyncTask {
	/**
	 * Set by the creator before execute. The task reads the activity's playlist, service and
	 * cacheService fields directly, so it sees whatever they hold as it runs.
	 */
	Audio430211 owner;
	@Override protected final Object doInBackground(Object[] params) {
	    boolean updateUi = false;
	    if ((owner.playlist != null) && (owner.cacheService != null)) {
		// Read once per run so every track is judged against the same settings.
		boolean prefsCacheEnabled = CacheSettings.isCachingEnabled();
		boolean prefsAutoDownload = CacheSettings.isDownloadAllowed();
		if (owner.service != null) {
		    // The active item matters only when the service is on this playlist; otherwise
		    // AudioItem.empty() is compared instead.
		    boolean isPlayingThisPlaylist = owner.playlist.isSame(owner.service.getPlaylist());
		    AudioItem activeItem = isPlayingThisPlaylist ? owner.service.getCurrentItem() : AudioItem.empty();
		    int trackCount = owner.playlist.size();
		    // isCancelled is checked per track so the cancel in onStop ends the pass early.
		    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
			AudioItem item = owner.playlist.getItem(trackIndex);
			if (item != null) {
			    String uri = item.uri;
			    boolean isActiveTrack = item.isSameTrack(activeItem);
			    if (owner.cacheService.isTracked(uri)) {
				CacheItem cacheItem = owner.cacheService.getItem(uri);
				// A record marked downloaded keeps that flag only while caching is enabled and its
				// named file exists; a file removed from storage, or caching turned off, clears
				// the flag.
				if (cacheItem.downloaded) {
				    boolean isCachedFileAccessible =
					(prefsCacheEnabled &&
					 (owner.cacheService != null) &&
					 (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
					 (new File(owner.cacheService.
						   getFilePath(cacheItem.fileName)).exists())
					 );
				    if (!isCachedFileAccessible) {
					owner.cacheService.setItemFlag(uri, false);
					updateUi = true;
				    }
				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				    boolean isCachedFileAccessible =
					(prefsCacheEnabled &&
					 (owner.cacheService != null) &&
					 (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
					 (new File(owner.cacheService.
						   getFilePath(cacheItem.fileName)).exists())
					 );
				    if (isCachedFileAccessible) {
					owner.cacheService.setItemFlag(uri, true);
				    } else {
					owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
				    }
				    updateUi = true;
				}
				CacheItem.CacheState state = cacheItem.state;
				// With auto download on, queued tracks start downloading, except live streams and
				// items that are not downloadable.
				if (prefsAutoDownload && (state == CacheItem.CacheState.QUEUED)) {
				    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
					owner.cacheService.downloadFile(item.uri);
				    }
				} else if (((state == CacheItem.CacheState.PLAYING) ||
					    (state == CacheItem.CacheState.STREAMING)) &&
					   (!isPlayingThisPlaylist || !isActiveTrack)) {
				    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
				    updateUi = true;
				}
			    }
			    // The active track's record is then set from the live player: STREAMING or PLAYING
			    // while playing, PAUSED while paused, untouched otherwise. This runs even for a
			    // uri the cache does not track.
			    if (isPlayingThisPlaylist && isActiveTrack) {
				if (owner.service.isPlaying()) {
				    if (owner.service.isStreaming()) {
					owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
				    } else {
					owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
				    }
				    updateUi = true;
				} else if (owner.service.isPaused()) {
				    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
				    updateUi = true;
				}
			    }
			}
		    }
		} else {
		    // Without the player service only the file checks run, and the playing states are left
		    // as they are.
		    int trackCount = owner.playlist.size();
		    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
			AudioItem item = owner.playlist.getItem(trackIndex);
			if (item != null) {
			    String uri = item.uri;
			    if (owner.cacheService.isTracked(uri)) {
				CacheItem cacheItem = owner.cacheService.getItem(uri);
				if (cacheItem.downloaded) {
				    boolean isCachedFileAccessible =
					(prefsCacheEnabled &&
					 (owner.cacheService != null) &&
					 (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
					 (new File(owner.cacheService.
						   getFilePath(cacheItem.fileName)).exists())
					 );
				    if (!isCachedFileAccessible) {
					owner.cacheService.setItemFlag(uri, false);
					updateUi = true;
				    }
				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				    boolean isCachedFileAccessible =
					(prefsCacheEnabled &&
					 (owner.cacheService != null) &&
					 (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
					 (new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists())
					 );
				    if (isCachedFileAccessible) {
					owner.cacheService.setItemFlag(uri, true);
				    } else {
					owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
				    }
				    updateUi = true;
				}
			    }
			}
		    }
		}
	    }
	    // Boxed into the Object result and unboxed in onPostExecute.
	    return updateUi;
	}
	@Override protected final void onCancelled() {}
	/**
	 * Runs on the main thread; a cancelled task or an unchanged cache leaves the list as it is.
	 */
	@Override protected final void onPostExecute(Object result) {
	    Boolean updateUi = (Boolean) result;
	    if (!isCancelled() && updateUi) {
		if (owner.recyclerView != null) {
		    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
		    if (adapter != null) {
			adapter.notifyDataSetChanged();
		    }
		}
	    }
	}
    };
    /**
     * Index for StationNames, replaced by the default in onCreate while still -1. Its name fills
     * the share text when no track text is available.
     */
    int stationId = -1;
    /**
     * Ringtone type code: 1 ringtone, 2 notification, 3 alarm, matching the context menu groups
     * and the permission request codes; -1 means nothing pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index for the pending ringtone action, -1 when none. It is kept across the
     * write-settings screen and the permission dialog.
     */
    private int pendingTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tints for the control bar; applyToolbarColors replaces both from the toolbar theme or the
     * swatch colour.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested is set when bindService is
     * called, so onStart does not bind a second time before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager. The
     * playlist is then loaded, expanded and saved through that service instead of being built in
     * place.
     */
    private boolean playlistExpandable;
    /**
     * Decide which context menu entries are offered. With these starting values only share appears
     * among them, plus track info for a non-null item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean autoPlayPending;
    /**
     * Taken from the launching intent's AutoPlayTrack extra on a fresh start, -1 for none. The
     * first of onServiceConnected or refreshTrackList to have both service and playlist uses it
     * and resets it.
     */
    private int autoPlayTrack = -1;
    private boolean shareMenuEnabled = true;
    /**
     * Cached views looked up on first use. titleView and seekBar are cleared in onStop, and
     * titleView also in playTrack, so the next update finds them again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Visibility the blinker applies on its next tick; flipped each time.
     */
    private boolean blinkVisible = false;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Content of the track info dialog (id 2), filled by showTrackInfo and the info callbacks. It
     * is saved in the instance state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching, and the running task, so cancelling
     * and onDestroy can stop it.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    private View trackInfoView;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    /**
     * Uri compared by isNewHtml; saved and restored under the LastBad7Html key.
     */
    volatile String lastHtml;
    private AudioService service;
    private AudioCacheService cacheService;
    private CacheHandle cacheHandle;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable()  {
	@Override public final void run() {
	    if (currentTimeView != null) {
		currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
		blinkVisible = !blinkVisible;
	    }
	} 
    });
    /**
     * The playlist this screen shows. onServiceConnected may replace it with the service's own
     * instance when both are the same playlist, so changes such as the current index are shared
     * with the player.
     */
    private Playlist playlist;
    private boolean retainingInstance;
    /**
     * Refresh menu item, null before the menu is built or when refresh is not offered.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request made while refreshItem was null; onCreateOptionsMenu applies it.
     */
    private boolean progressShowing;
    /**
     * Whether the refresh item stays in the menu; set only for an expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is up; cleared by its OK and cancel handlers. In onCreate it
     * forces a playlist load with a zero max age.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private int rotation = -1;
    private PlaylistCacheTask cacheTask;
    @Override protected String getActivityTypeForAnalytics() {
	return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
	return getString(R.string.Audio430211_activity_title);
    }

    @Override protected boolean getHandleCustomWindowColor() {
	return false;
    }

    @Override protected boolean isDetailActivity() { return false; }

    @Override protected boolean isToolbarEnabled() { return true; }

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable queries it with the material key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Builds the share line for one item: its title, then album, artist and year in parentheses,
     * each only if non-empty, then its uri when shareable. An untitled item uses its uri alone,
     * and a null item gives empty text. For title T, artist A and year Y the inner text is "T (A,
     * Y)", which is then wrapped by the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
	String text = "";
	if (item == null) {
	} else if ((item.title != null) && (item.title.length() > 0)) {
	    text = item.title;
	    boolean hasAlbum = ((item.album != null) && (item.album).length() > 0);
	    boolean hasArtist = ((item.artist != null) && (item.artist).length() > 0);
	    boolean hasYear = ((item.year != null) && (item.year).length() > 0);
	    if (hasAlbum || hasArtist || hasYear) {
		text += " (";
		if (hasAlbum) {
		    text += item.album;
		    if (hasArtist) text += ", " + item.artist;
		    if (hasYear) text += ", " + item.year;
		} else if (hasArtist) {
		    text += item.artist;
		    if (hasYear) text += ", " + item.year;
		} else if (hasYear) {
		    text += item.year;
		}
		text += ")";
	    }
	    if (item.hasShareableUri()) {
		if (text.length() > 0) {
		    text += " ";
		}
		text += item.uri;
	    }
	} else if ((item.uri != null) && (item.uri).length() > 0) {
	    text = item.uri;
	}
	return getString(R.string.listening_to, text);
    }

    /**
     * Asks Audio430211_PlaylistManager to load the saved playlist file. maxAge, in milliseconds,
     * is passed through, and PlaylistManagerReceiver handles the reply.
     */
    private void loadPlaylist(long maxAge) {
	Intent executeIntent = new Intent("com.mivorio.dev746621.app857611.Audio430211.PlaylistManager.action.LOAD", null,
					  this, Audio430211_PlaylistManager.class);
	executeIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME", "Audio430211_playlist.json");
	executeIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	startService(executeIntent);
    }

    /**
     * Makes trackIndex current, hands the playlist to the service and starts its play action at
     * that index. Nothing happens when the adapter has no item there or no service is held.
     * Clearing titleView makes updatePlayerUi take the title from the service again.
     */
    private void playTrack(int trackIndex) {
	if (playlist != null) {
	    playlist.setCurrentIndex(trackIndex);
	}
	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
	if (item != null) {
	    if (service != null) {
		service.setPlaylist(playlist);
		service.errorCount = 0;
		service.setResumeRequested(false);
		Intent startIntent = new Intent(service.getPlayAction(), null, this,
						service.getClass());
		startIntent.putExtra("com.mivorio.dev746621.app857611.extra.TRACK_INDEX", trackIndex);
		startService(startIntent);
		titleView = null;
		// When the connection is not up, bind with the same intent; bindRequested keeps onStart
		// from binding a second time before onServiceConnected arrives.
		if (!serviceBound) {
		    bindRequested = true;
		    bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
		} else {
		    updatePlayerUi();
		}
	    }
	}
    }

    /** Clears the finished lookup. */
    void resetTrackInfo() {
	pendingTask = null;
	pendingItem = null;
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
     * Fills the dialog fields from a stream's ShoutcastInfo and shows the info dialog on the main
     * thread. Artist, album and year are emptied because no tags are read for this path. Clearing
     * pendingTask and pendingItem first marks the fetch as done.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
	pendingTask = null;
	pendingItem = null;
	if (handler != null) {
	    handler.post(new Runnable() {
		    @Override public void run() {
			// Removes the progress dialog so a later fetch builds a new one.
			removeDialog(3);
			// The empty ShoutcastInfo is compared by reference and means no stream data, so only
			// the item title is shown.
			if ((info != null) && (info != ShoutcastInfo.empty())) {
			    final String nl = System.getProperty("line.separator");
			    // With a song title, the text is the item title, a blank line, then the song
			    // title.
			    if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + info.getSongTitle();
			    } else {
				trackInfoTitle = item.title;
			    }
			    // Status lines: online or offline by whether status is non-zero, then current and
			    // unique listeners, peak, maximum and bitrate, one per line.
			    trackInfoShoutcast =
				getString(info.status != 0 ? R.string.metadata_status_online :
					  R.string.metadata_status_offline) + nl +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
				getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
				getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
				getString(R.string.metadata_bitrate, info.bitrate);
			} else {
			    trackInfoTitle = item.title;
			    trackInfoShoutcast = "";
			}
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = item.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			// showDialog calls onPrepareDialog, which reads these fields, so they must be set
			// first.
			showDialog(2);
			isNewHtml(item.uri);
		    }
		});
	}
    }

    /**
     * SHUFFLE keeps the current drawable with the active tint; every other mode resets to the
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
	ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
	if (button != null) {
	    switch (mode) {
	    case SEQUENTIAL:
		button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		break;
	    case SHUFFLE:
		button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		break;
	    default:
		button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		break;
	    }
	}
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, saves it as
     * PLAYLIST_MODE and shows the feedback text if any. The service's playlist is reshuffled only
     * when this playlist is null or hasSameOrder is false for the pair.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedbackText) {
	if (playlist != null) {
	    playlist.shuffleMode = mode;
	    if (mode == Playlist.ShuffleMode.SHUFFLE) {
		playlist.shuffle();
	    }
	}
	Playlist servicePlaylist = (service != null) ? service.getPlaylist() : null;
	if (servicePlaylist != null) {
	    servicePlaylist.shuffleMode = mode;
	    if (mode == Playlist.ShuffleMode.SHUFFLE) {
		if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
		    servicePlaylist.shuffle();
		}
	    }
	}
	updateShuffleIcon(mode);
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString("PLAYLIST_MODE", mode.name());
		// commit writes before returning, so the saved mode is on disk when the toast shows.
		editor.commit();
	    }
	}
	if ((feedbackText != null) && (feedbackText.length() > 0)) {
	    showToast(feedbackText);
	}
    }

    /**
     * OFF uses the inactive tint; ALL_TRACKS and ONE_TRACK use the active tint, ONE_TRACK with the
     * repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
	ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
	if (iconView != null) {
	    switch (mode) {
	    case OFF:
		iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		iconView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		break;
	    case ALL_TRACKS:
		iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
		iconView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		break;
	    case ONE_TRACK:
		iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		iconView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		break;
	    default:
		iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		iconView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		break;
	    }
	}
    }

    /**
     * Sets repeat on the service, this playlist, the icon and the REPEAT_MODE preference that
     * getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedbackText) {
	if (service != null) {
	    service.setRepeatMode(mode);
	}
	if (playlist != null) {
	    playlist.repeatMode = mode;
	}
	updateRepeatIcon(mode);
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString("REPEAT_MODE", mode.name());
		editor.commit();
	    }
	}
	if ((feedbackText != null) && (feedbackText.length() > 0)) {
	    showToast(feedbackText);
	}
    }

    /**
     * Both buttons go to the same listener, which tells them apart by its which argument; back or
     * an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
				   DialogInterface.OnCancelListener cancelListener) {
	new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
	    .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when asked and the service is on this playlist. For
     * example, a service playing another screen's playlist still leaves play showing here.
     */
    private void updatePlayPauseButtons(boolean enableActionMode) {
	boolean actionAllowed = enableActionMode && isPlayingThisPlaylist();
	if (playButton == null) {
	    playButton = (ImageButton) findViewById(R.id.play);
	}
	if (playButton != null) {
	    if (actionAllowed) {
		playButton.setVisibility(View.GONE);
	    } else {
		playButton.setVisibility(View.VISIBLE);
	    }
	}
	if (pauseButton == null) {
	    pauseButton = (ImageButton) findViewById(R.id.pause);
	}
	if (pauseButton != null) {
	    if (actionAllowed) {
		pauseButton.setVisibility(View.VISIBLE);
	    } else {
		pauseButton.setVisibility(View.GONE);
	    }
	}
    }

    /**
     * Request 50 returns from the system write-settings screen. With the grant, the pending
     * ringtone request goes on to the storage permission step; without it, the pending request is
     * dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
	case 50:
	    if (canWriteSettings()) {
		if ((pendingRequestCode != -1) && (pendingTrack != -1)) {
		    requestRingtonePermission(pendingRequestCode, pendingTrack);
		}
	    } else {
		pendingRequestCode = -1;
		pendingTrack = -1;
	    }
	    break;
	default:
	    break;
	}
	super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types set by requestRingtonePermission, and a
     * grant applies that type to pendingTrack. An empty result array counts as a denial. The
     * pending values are cleared for every code, including ones passed to the superclass.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	switch(requestCode) {
	case 1:
	{
	    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
		setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
	    }
	}
	break;
	case 2:
	{
	    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
		setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
	    }
	}
	break;
	case 3:
	{
	    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
		setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
	    }
	}
	break;
	default:
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    break;
	}
	pendingRequestCode = -1;
	pendingTrack = -1;
    }

    /**
     * Keeps the share item with its icon when enabled, and the refresh item only when
     * refreshNeeded. A spinner requested before the menu existed is applied once refreshItem is
     * found.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.audio_list_options_menu, menu);
	if (shareMenuEnabled) {
	    MenuItem item = menu.findItem(R.id.share);
	    if (item != null) {
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		if (item != null) {
		    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		    item.setIcon(R.drawable.ic_share_black_24dp);
		}
	    }
	} else {
	    menu.removeItem(R.id.share);
	}
	if (refreshNeeded) {
	    refreshItem = menu.findItem(R.id.refresh);
	    if (progressShowing) {
		showRefreshProgress();
	    }
	} else {
	    refreshItem = null;
	    menu.removeItem(R.id.refresh);
	}
	return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
	int nameResId = 0;
	switch (type) {
	case RingtoneManager.TYPE_ALARM:
	    nameResId = R.string.alarm_sound;
	    break;
	case RingtoneManager.TYPE_NOTIFICATION:
	    nameResId = R.string.notification_sound;
	    break;
	case RingtoneManager.TYPE_RINGTONE:
	    nameResId = R.string.ringtone;
	    break;
	default:
	    throw new IllegalArgumentException("Invalid type: " + type);
	}
	return getString(nameResId);
    }

    /**
     * From API 23 (M), writing system settings needs a grant checked with
     * Settings.System.canWrite; earlier versions need no runtime check here.
     */
    private boolean canWriteSettings() {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    return Settings.System.canWrite(this);
	} else {
	    return true;
	}
    }

    /**
     * False only when the telephony manager reports no phone type; a missing manager counts as a
     * phone. It hides and refuses the ringtone option on devices without telephony.
     */
    private boolean hasPhone() {
	TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	if (tm != null) {
	    return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	} else {
	    return true;
	}
    }

    /**
     * Second step for a ringtone action: records the type and track, then asks for external
     * storage write permission. A rationale dialog is shown first when the system says one is due.
     * If permission is already granted, the ringtone is set at once. The type doubles as the
     * permission request code, so onRequestPermissionsResult knows which type to apply.
     */
    private void requestRingtonePermission(int type, int track) {
	pendingRequestCode = type;
	pendingTrack = track;
	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
	    PackageManager.PERMISSION_GRANTED) {
	    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		DialogInterface.OnClickListener listener = new
		    DialogInterface.OnClickListener() {
			@Override public final void onClick(DialogInterface dialog, int which) {
			    switch (which) {
			    case DialogInterface.BUTTON_POSITIVE:
				ActivityCompat.requestPermissions(Audio430211.this,
								  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
								  pendingRequestCode);
				break;
			    case DialogInterface.BUTTON_NEGATIVE:
			    default:
				pendingRequestCode = -1;
				pendingTrack = -1;
				break;
			    }
			}
		    };
		DialogInterface.OnCancelListener cancelListener = new
		    DialogInterface.OnCancelListener() {
			@Override public final void onCancel(DialogInterface dialog) {
			    pendingRequestCode = -1;
			    pendingTrack = -1;
			}
		    };
		showConfirmDialog(getString(R.string.file_save_permission_request),
				  listener, cancelListener);
	    } else {
		ActivityCompat.requestPermissions(this,
						  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						  type);
	    }
	} else {
	    // Type 1, 2 and 3 map to ringtone, notification and alarm, the same mapping
	    // onRequestPermissionsResult uses.
	    switch (type) {
	    case 1:
		setRingtone(track, RingtoneManager.TYPE_RINGTONE);
		break;
	    case 2:
		setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
		break;
	    case 3:
		setRingtone(track, RingtoneManager.TYPE_ALARM);
		break;
	    default:
		break;
	    }
	    pendingRequestCode = -1;
	    pendingTrack = -1;
	}
    }

    /**
     * Explains the need in a dialog. OK opens the system write-settings page for this package with
     * request code 50, which onActivityResult handles; any other choice, or a cancel, drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
	pendingRequestCode = type;
	pendingTrack = track;
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override public final void onClick(DialogInterface dialog, int which) {
		    switch (which) {
		    case DialogInterface.BUTTON_POSITIVE:
		    {
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:com.mivorio.dev746621.app857611"));
			startActivityForResult(intent, 50);
		    }
		    break;
		    case DialogInterface.BUTTON_NEGATIVE:
		    default:
			pendingRequestCode = -1;
			pendingTrack = -1;
			break;
		    }
		}
	    };
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override public final void onCancel(DialogInterface dialog) {
		    pendingRequestCode = -1;
		    pendingTrack = -1;
		}
	    };
	showConfirmDialog(getString(R.string.write_settings_permission_request),
			  listener, cancelListener);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone has a phone. Each failure shows a long toast
     * naming the reason. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
	boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	if (externalStorageAvailable) {
	    AudioItem item = null;
	    if (playlist != null) {
		if (playlist.isValidIndex(trackIndex)) {
		    item = playlist.getItem(trackIndex);
		}
		if (item != null) {
		    if (item.trackType.isLiveStream()) {
			String text =
			    getString(R.string.unable_to_set_live_stream,
				      getRingtoneTypeName(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		    } else {
			if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
			    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					   Toast.LENGTH_LONG).show();
			} else {
			    Intent intent = new Intent(this, SetRingtoneService.class);
			    intent.putExtra("com.mivorio.dev746621.app857611.SetRingtoneService.AUDIO_ITEM", item);
			    intent.putExtra("com.mivorio.dev746621.app857611.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			    intent.putExtra("com.mivorio.dev746621.app857611.SetRingtoneService.RINGTONE_TYPE", type);
			    startService(intent);
			}
		    }
		} else {
		    Toast.makeText(this, R.string.error_could_not_get_selected_item,
				   Toast.LENGTH_LONG).show();
		}
	    } else {
		Toast.makeText(this, R.string.error_no_playlist,
			       Toast.LENGTH_LONG).show();
	    }
	} else {
	    String text = getString(R.string.unable_to_set_no_external_storage,
				    getRingtoneTypeName(type));
	    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
    }

    @Override public void onBackPressed() {
	super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play hands this playlist to the service and starts at its
     * current index, so pressing play here takes over from any other playlist. Pause and stop go
     * to the service without checking which playlist it plays.
     */
    @Override public void onClick(View view) {
	if (view == null) return;
	int viewId = view.getId();
	if (viewId == R.id.play) {
	    if (service != null) {
		service.setPlaylist(playlist);
		service.errorCount = 0;
		Intent startIntent = new Intent(
						service.getPlayAction(), null,
						this, service.getClass());
		// With no playlist the index sent is 0.
		int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
		startIntent.putExtra("com.mivorio.dev746621.app857611.extra.TRACK_INDEX", trackIndex);
		startIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYER_TYPE", 0);
		startService(startIntent);
		eventAction();
		getActivityTitleForAnalytics();
	    }
	} else if (viewId == R.id.pause) {
	    if (service != null) {
		startService(
			     new Intent(
					service.getPauseAction(), null,
					this, service.getClass()));
	    }
	} else if (viewId == R.id.stop) {
	    if (service != null) {
		startService(
			     new Intent(
					service.getStopAction(), null,
					this, service.getClass()));
	    }
	} else if (viewId == R.id.prev) {
	    // When the service plays this playlist, the service moves. Otherwise only this playlist's
	    // current index moves and the list redraws, so the next play starts from there.
	    if (isPlayingThisPlaylist()) {
		startService(
			     new Intent(
					service.getPreviousAction(), null,
					this, service.getClass()));
	    } else {
		if (playlist != null) {
		    playlist.previous();
		    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    if (adapter != null) {
			adapter.notifyDataSetChanged();
		    }
		} else {
		    Toast.makeText(this, R.string.error_no_playlist,
				   Toast.LENGTH_LONG).show();
		}
	    }
	} else if (viewId == R.id.next) {
	    // Mirrors previous; the local move uses AdvanceReason.MANUAL.
	    if (isPlayingThisPlaylist()) {
		startService(
			     new Intent(service.getNextAction(), null,
					this, service.getClass()));
	    } else {
		if (playlist != null) {
		    playlist.next(Playlist.AdvanceReason.MANUAL);
		    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    if (adapter != null) {
			adapter.notifyDataSetChanged();
		    }
		} else {
		    Toast.makeText(this, R.string.error_no_playlist,
				   Toast.LENGTH_LONG).show();
		}
	    }
	} else if (viewId == R.id.indicator_shuffle) {
	    // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from preferences.
	    Playlist.ShuffleMode mode = getShuffleMode();
	    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    } else {
		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    }
	} else if (viewId == R.id.indicator_repeat) {
	    Playlist.RepeatMode mode = getRepeatMode();
	    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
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
     * Wires the controls and the list and restores the track info and title state. It then builds
     * the playlist in place from resource arrays or requests it from the playlist manager. A load
     * that is already running is left to deliver the playlist through its broadcast.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	broadcastManager = LocalBroadcastManager.getInstance(this);
	setToolbarTitle(R.string.Audio430211_activity_title);
	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	if (stub != null) {
	    stub.setLayoutResource(R.layout.music_controls);
	    // -1 is View.NO_ID, so the inflated view keeps the id from its own layout instead of
	    // taking one from the stub.
	    stub.setInflatedId(-1);
	    View controlsView = stub.inflate();
	    if (controlsView == null) {
		stub.setVisibility(View.GONE);
	    }
	}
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

	ImageButton button = (ImageButton) findViewById(R.id.prev);
	if (button != null) {
	    button.setOnClickListener(this);
	}
	button = (ImageButton) findViewById(R.id.next);
	if (button != null) {
	    button.setOnClickListener(this);
	}
	button = (ImageButton) findViewById(R.id.indicator_shuffle);
	if (button != null) {
	    button.setOnClickListener(this);
	}
	button = (ImageButton) findViewById(R.id.indicator_repeat);
	if (button != null) {
	    button.setOnClickListener(this);
	}

	recyclerView = (RecyclerView) findViewById(R.id.recycler);
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);
	
	// Only a still-unset station index gets the default.
	if (stationId == -1) {
	    stationId = StationNames.getDefaultIndex(this);
	}

	// The keys match onSaveInstanceState. The saved title is shown again before the player reports
	// anything.
	if (savedInstanceState != null) {
	    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    lastHtml = savedInstanceState.getString("LastBad7Html");
	    pendingItem =
		(AudioItem)
		savedInstanceState.getParcelable("GettingTrackInfo");
	    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    statusText = savedInstanceState.getString("StatusText");
	    if (statusText != null) {
		setTrackTitle(statusText);
	    }
	    progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
	    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}
	Intent intent = getIntent();
	// The auto-play index is read only on a fresh start, so recreation does not replay the track.
	if ((intent != null) && (savedInstanceState == null)) {
	    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    intent.getBooleanExtra("fromNotification", false);
	}
	
	autoPlayPending = false;
	// No new request is made while a manager load is already in flight.
	if (!Audio430211_PlaylistManager.isLoading(this)) {
	    playlistExpandable = Playlist.isExpandable(this,
						       R.array.Audio430211_track_types,
						       R.array.Audio430211_track_files);
	    if (playlistExpandable) {
		refreshNeeded = playlistExpandable;
		// Max age is 0 when track info was showing or pending, otherwise 24 hours in milliseconds:
		// 24 × 3600 × 1000 = 86,400,000.
		loadPlaylist(showingTrackInfo || (pendingItem != null) ? 0 : 24 * 3600 * 1000);
	    } else {
		// Without expansion, the playlist is built at once from the track resource arrays with the
		// saved modes, and the list is filled.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio430211/playlist_857611_746621_430211";
		builder = builder.addTracks(this,
						R.array.Audio430211_track_files,
						R.array.Audio430211_track_titles,
						R.array.Audio430211_track_descriptions,
						R.array.Audio430211_track_types);
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		playlist = builder.build();
		refreshTrackList();
	    }
	} else {
	    // On a fresh start during a load, whether refresh is offered is worked out here; after
	    // recreation it came from the saved state.
	    if (savedInstanceState == null) {
		refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
									   R.array.Audio430211_track_types,
									   R.array.Audio430211_track_files);
	    }
	    // If the job in flight is an expansion, the spinner is requested; with no menu yet,
	    // progressShowing keeps that request.
	    if (Audio430211_PlaylistManager.isExpanding(this)) {
		showRefreshProgress();
	    }
	}
	// Hardware volume keys adjust the music stream while this screen is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	LinearLayout contentAdLayout =
	    (LinearLayout) findViewById(R.id.contentAdLayout);
	AdManager.loadContentAd(this, contentAdLayout);
	WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	Display display = windowManager.getDefaultDisplay();
	if (display != null) {
	    rotation = display.getRotation();
	}
	// -1 means no swatch colour yet, so the tints come from the toolbar theme.
	applyToolbarColors(-1);
    }

    /**
     * Two managed dialogs: id 2 shows the track info layout, and id 3 an indeterminate progress
     * dialog while the info is fetched. Closing the info dialog either way clears
     * showingTrackInfo, so onPrepareDialog and onSaveInstanceState stop treating it as open.
     */
    @Override protected Dialog onCreateDialog(int id) {
	switch (id) {
	case 2:
	    trackInfoView =
		LayoutInflater.from(this).inflate(R.layout.audio_track_info,
						  null);
	    return new AlertDialog.Builder(this)
		.setTitle(R.string.audio_context_menu_track_info)
		.setView(trackInfoView)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
			    showingTrackInfo = false;
			}
		    })
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
			    showingTrackInfo = false;
			}
		    })
		.create();
	case 3:
	    ProgressDialog progressDialog = new ProgressDialog(this);
	    progressDialog.setMessage(getString(R.string.getting_track_info));
	    progressDialog.setIndeterminate(true);
	    // Cancelling stops the running fetch and removes the dialog so a later request builds a
	    // fresh one.
	    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override public final void onCancel(DialogInterface dialog) {
			if (pendingTask != null) {
			    pendingTask.cancel(true);
			    pendingTask = null;
			    pendingItem = null;
			    removeDialog(3);
			}
		    }
		});
	    return progressDialog;
	default:
	    return super.onCreateDialog(id);
	}
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it fills each section from the trackInfo
     * fields, hiding a section's heading, rule and text when its field is empty. For id 3 it
     * starts the fetch for pendingItem.
     */
    @Override protected void onPrepareDialog(final int id, final Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	if (id == 2) {
	    if (showingTrackInfo && (trackInfoView != null)) {
		TextView textView =
		    (TextView) trackInfoView.findViewById(R.id.title_text);
		if (textView != null) {
		    // A null or empty title shows the track_has_no_title text.
		    textView.setText(
				     (trackInfoTitle != null) &&
				     (trackInfoTitle.length() > 0) ?
				     trackInfoTitle :
				     getString(R.string.track_has_no_title));
		}
		final View artistHeading =
		    trackInfoView.findViewById(R.id.artist_heading);
		final View artistLine =
		    trackInfoView.findViewById(R.id.artist_line);
		final TextView artistText =
		    (TextView) trackInfoView.findViewById(R.id.artist_text);
		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
		    if (artistHeading != null) {
			artistHeading.setVisibility(View.VISIBLE);
		    }
		    if (artistLine != null) {
			artistLine.setVisibility(View.VISIBLE);
		    }
		    if (artistText != null) {
			artistText.setText(trackInfoArtist);
			artistText.setVisibility(View.VISIBLE);
		    }
		} else {
		    if (artistHeading != null) {
			artistHeading.setVisibility(View.GONE);
		    }
		    if (artistLine != null) {
			artistLine.setVisibility(View.GONE);
		    }
		    if (artistText != null) {
			artistText.setVisibility(View.GONE);
		    }
		}
		final View albumHeading =
		    trackInfoView.findViewById(R.id.album_heading);
		final View albumLine =
		    trackInfoView.findViewById(R.id.album_line);
		final TextView albumText =
		    (TextView) trackInfoView.findViewById(R.id.album_text);
		if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
		    if (albumHeading != null) {
			albumHeading.setVisibility(View.VISIBLE);
		    }
		    if (albumLine != null) {
			albumLine.setVisibility(View.VISIBLE);
		    }
		    if (albumText != null) {
			albumText.setText(trackInfoAlbum);
			albumText.setVisibility(View.VISIBLE);
		    }
		} else {
		    if (albumHeading != null) {
			albumHeading.setVisibility(View.GONE);
		    }
		    if (albumLine != null) {
			albumLine.setVisibility(View.GONE);
		    }
		    if (albumText != null) {
			albumText.setVisibility(View.GONE);
		    }
		}
		final View yearHeading =
		    trackInfoView.findViewById(R.id.year_heading);
		final View yearLine =
		    trackInfoView.findViewById(R.id.year_line);
		final TextView yearText =
		    (TextView) trackInfoView.findViewById(R.id.year_text);
		if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
		    if (yearHeading != null) {
			yearHeading.setVisibility(View.VISIBLE);
		    }
		    if (yearLine != null) {
			yearLine.setVisibility(View.VISIBLE);
		    }
		    if (yearText != null) {
			yearText.setText(trackInfoYear);
			yearText.setVisibility(View.VISIBLE);
		    }
		} else {
		    if (yearHeading != null) {
			yearHeading.setVisibility(View.GONE);
		    }
		    if (yearLine != null) {
			yearLine.setVisibility(View.GONE);
		    }
		    if (yearText != null) {
			yearText.setVisibility(View.GONE);
		    }
		}
		final View shoutcastHeading =
		    trackInfoView.findViewById(R.id.shoutcast_heading);
		final View shoutcastLine =
		    trackInfoView.findViewById(R.id.shoutcast_line);
		final TextView shoutcastText =
		    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		if ((trackInfoShoutcast != null) &&
		    (trackInfoShoutcast.length() > 0)) {
		    if (shoutcastHeading != null) {
			shoutcastHeading.setVisibility(View.VISIBLE);
		    }
		    if (shoutcastLine != null) {
			shoutcastLine.setVisibility(View.VISIBLE);
		    }
		    if (shoutcastText != null) {
			shoutcastText.setText(trackInfoShoutcast);
			shoutcastText.setVisibility(View.VISIBLE);
		    }
		} else {
		    if (shoutcastHeading != null) {
			shoutcastHeading.setVisibility(View.GONE);
		    }
		    if (shoutcastLine != null) {
			shoutcastLine.setVisibility(View.GONE);
		    }
		    if (shoutcastText != null) {
			shoutcastText.setVisibility(View.GONE);
		    }
		}
		final View descriptionHeading =
		    trackInfoView.findViewById(R.id.description_heading);
		final View descriptionLine =
		    trackInfoView.findViewById(R.id.description_line);
		final TextView descriptionText =
		    (TextView) trackInfoView.findViewById(R.id.description_text);
		if ((trackInfoDescription != null) &&
		    (trackInfoDescription.length() > 0)) {
		    if (descriptionHeading != null) {
			descriptionHeading.setVisibility(View.VISIBLE);
		    }
		    if (descriptionLine != null) {
			descriptionLine.setVisibility(View.VISIBLE);
		    }
		    if (descriptionText != null) {
			descriptionText.setText(trackInfoDescription);
			descriptionText.setVisibility(View.VISIBLE);
			final ScrollView scrollView =
			    (ScrollView)
			    trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
			    // Posted so the scroll runs after the text is laid out, letting the restored
			    // offset take effect.
			    scrollView.post(new Runnable() {
				    @Override public void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				    }
				});
			}
		    }
		} else {
		    if (descriptionHeading != null) {
			descriptionHeading.setVisibility(View.GONE);
		    }
		    if (descriptionLine != null) {
			descriptionLine.setVisibility(View.GONE);
		    }
		    if (descriptionText != null) {
			descriptionText.setVisibility(View.GONE);
		    }
		}
	    }
	} else if (id == 3) {
	    final AudioItem item = pendingItem;
	    if (item != null) {
		if (item.trackType.isLiveStream()) {
		    // Stream info is fetched only when isNewHtml reports the uri as different from
		    // lastHtml; otherwise the dialog shows without it. A stream with no usable status page
		    // is remembered in lastHtml.
		    if (isNewHtml(item.uri)) {
			pendingItem = item;
			// The callback receives the stream status for this item; the task runs against the
			// stream uri.
			StreamInfoTask.DownloadCallback callbacks = new TrackInfoDownloadCallback(this, item);
			StreamInfoTask task = new StreamInfoTask(callbacks);
			pendingTask = task;
			task.execute(item.uri);
		    } else {
			showTrackInfo(item, ShoutcastInfo.empty());
		    }
		} else {
		    pendingItem = item;
		    // The tags come back on the main thread with the track's own title and description.
		    TrackInfoCallback result = new TrackInfoLoadCallback(this, item);
		    // Asset tracks are opened through an AssetFileDescriptor under the playlist folder, so
		    // folder F and uri a.mp3 open F/a.mp3; other tracks are read from their uri.
		    if (item.isAsset()) {
			AssetInfoTask task = new AssetInfoTask(result);
			pendingTask = task;
			try {
			    String path = item.uri;
			    String baseDirectory = playlist.folder;
			    if ((baseDirectory != null) && (!"".equals(baseDirectory))) {
				path = baseDirectory + "/" + path;
			    }
			    AssetFileDescriptor afd =
				getAssets().openFd(path);
			    task.execute(afd);
			} catch (IOException e) {
			    e.printStackTrace();
			    if (handler != null) {
				handler.post(new TrackInfoFallbackTask(this, item));
			    }
			}
		    } else {
			FileMetadataTask task = new FileMetadataTask(result);
			pendingTask = task;
			task.execute(item.uri);
		    }
		}
	    } else {
		// With no item to fetch for, the progress dialog is removed after this prepare call
		// returns, and the user told.
		if (handler != null) {
		    handler.post(new TrackInfoErrorTask(this));
		}
	    }
	}
    }

    /**
     * Cancels any info fetch still running and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override protected void onDestroy() {
	if (pendingTask != null) {
	    pendingTask.cancel(true);
	    pendingTask = null;
	}
	pendingItem = null;
	service = null;
	super.onDestroy();
    }

    /**
     * Each item's group id is the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and its item id is the track index, which onContextItemSelected reads back. Nothing is added
     * for an invalid index.
     */
    @Override public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
	boolean isRingtoneAllowed = ringtoneAllowed;
	boolean isShareAllowed = shareAllowed;
	if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
	    AudioItem item = playlist.getItem(trackIndex);
	    if (item != null) {
		menu.setHeaderTitle(item.title);
		menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
	    } else {
		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }
	    if (isRingtoneAllowed && hasPhone()) {
		menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
	    }
	    if (notificationAllowed) {
		menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
	    }
	    if (alarmAllowed) {
		menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
	    }
	    if (isShareAllowed) {
		menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
	    }
	}
    }

    /**
     * Decodes the group as the action and the item id as the track. Group 6 opens info through the
     * progress dialog, groups 1 to 3 start the ringtone permission steps, and 4 shares the track's
     * text. Groups 11 to 19 drive downloads and playback, and anything else, or item id -1, goes
     * to the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
	AudioItem track;
	int trackIndex = item.getItemId();
	if (trackIndex != -1) {
	    int groupId = item.getGroupId();
	    if (groupId != 6) {
		Intent shareIntent = null;
		boolean listChanged = false;
		// Labelled so the nested cases can leave both switches and reach the final return true
		// without logging an event.
		outer:
		switch (groupId) {
		case 1:
		    if (ringtoneAllowed) {
			// Without the settings grant, the write-settings screen comes first; onActivityResult
			// then carries on to the storage permission step.
			if (canWriteSettings()) {
			    requestRingtonePermission(1, trackIndex);
			} else {
			    requestWriteSettingsPermission(1, trackIndex);
			}
			return true;
		    }
		    break;
		case 2:
		    if (notificationAllowed) {
			if (canWriteSettings()) {
			    requestRingtonePermission(2, trackIndex);
			} else {
			    requestWriteSettingsPermission(2, trackIndex);
			}
			return true;
		    }
		    break;
		case 3:
		    if (alarmAllowed) {
			if (canWriteSettings()) {
			    requestRingtonePermission(3, trackIndex);
			} else {
			    requestWriteSettingsPermission(3, trackIndex);
			}
			return true;
		    }
		    break;
		case 4:
		    if (shareAllowed) {
			if (playlist != null) {
			    track = playlist.getItem(trackIndex);
			    if (track != null) {
				String actionText = buildNowPlayingText(track);
				// Empty text falls back to "listening to" the station name.
				if (actionText.length() == 0) {
				    actionText = getString(R.string.listening_to,
							   StationNames.getName(this, stationId));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, actionText);
			    } else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					       Toast.LENGTH_LONG).show();
			    }
			} else {
			    Toast.makeText(this, R.string.error_no_playlist,
					   Toast.LENGTH_LONG).show();
			}
			if (shareIntent != null) {
			    startActivity(shareIntent);
			    return true;
			}
		    }
		    break;
		default:
		    switch (groupId) {
		    // Download, then play: builds a PendingIntent that will start AudioService's play
		    // action for this track and playlist, carrying a second PendingIntent that reloads the
		    // saved playlist. It goes to the cache service directly if bound, otherwise through a
		    // DOWNLOAD intent with AUTOPLAY set.
		    case 11:
			if (playlist != null) {
			    track = playlist.getItem(trackIndex);
			    if ((track != null) && track.isDownloadable() && !track.trackType.isLiveStream()) {
				// Fresh request codes keep each PendingIntent distinct, since intents differing
				// only in extras would otherwise share one.
				int requestId = IdGenerator.next();
				Playlist aPlaylist = playlist;
				String title = track.title;
				Intent serviceIntent =
				    new Intent("com.mivorio.dev746621.app857611.audio.action.PLAY",
					       null, this, AudioService.class);
				serviceIntent.putExtra("com.mivorio.dev746621.app857611.extra.TRACK_INDEX",
						       trackIndex);
				serviceIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYER_TYPE", 0);
				if (aPlaylist != null) {
				    serviceIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYLIST_ID",
							   aPlaylist.id);
				}
				serviceIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYLIST_MANAGER_PREFIX",
						       Audio430211_PlaylistManager.getActionPrefix());
				if ((title != null) && !title.isEmpty()) {
				    serviceIntent.putExtra("com.mivorio.dev746621.app857611.extra.TITLE", title);
				}
				Intent loadIntent =
				    Audio430211_PlaylistManager.
				    createLoadIntent(this,
						     "Audio430211_playlist.json");
				serviceIntent.
				    putExtra("com.mivorio.dev746621.app857611.extra.PLAYLIST_LOAD_INTENT",
					     PendingIntent
					     .getService(this,
							 IdGenerator.next(),
							 loadIntent,
							 0));
				PendingIntent playIntent =
				    PendingIntent.getService(
							     this,
							     requestId,
							     serviceIntent,
							     0);
				if (playIntent != null) {
				    if (cacheService != null) {
					cacheService.download(track.uri, false, true, playIntent);
					break;
				    }
				    Intent intent =
					new Intent("com.mivorio.dev746621.app857611.AudioCache.action.DOWNLOAD", null,
						   getApplicationContext(),
						   AudioCacheService.class);
				    intent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", track.uri);
				    intent.putExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY", true);
				    intent.putExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY_INTENT", playIntent);
				    startService(intent);
				    break;
				}
				// Reached only when PendingIntent.getService returned null.
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				return true;
			    }
			}
			break outer;
		    // Download without autoplay, directly if the cache service is bound, else by intent.
		    case 12:
			if (playlist != null) {
			    track = playlist.getItem(trackIndex);
			    if ((track != null) && track.isDownloadable() && !track.trackType.isLiveStream()) {
				if (cacheService != null) {
				    cacheService.downloadFile(track.uri);
				    return true;
				}
				Intent intent = new Intent("com.mivorio.dev746621.app857611.AudioCache.action.DOWNLOAD", null,
							   getApplicationContext(),
							   AudioCacheService.class);
				intent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", track.uri);
				intent.putExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY", false);
				startService(intent);
				return true;
			    }
			}
			break outer;
		    // Cancelling a download needs the bound cache service; otherwise nothing happens.
		    case 13:
			if ((playlist != null) && (cacheService != null)) {
			    track = playlist.getItem(trackIndex);
			    if (track != null) {
				cacheService.cancelDownload(track.uri);
				return true;
			    }
			}
			break outer;
		    // The plain break here leads to the event logging below.
		    case 14:
		    case 15:
			playTrack(trackIndex);
			break;
		    // Pauses only when the track is the current track of the playlist the service is
		    // playing.
		    case 16:
			if ((service != null) && (playlist != null) &&
			    playlist.isSame(service.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
			    service.errorCount = 0;
			    service.setResumeRequested(false);
			    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
			    return true;
			}
			break outer;
		    case 17:
			if ((service != null) && (playlist != null) &&
			    playlist.isSame(service.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
			    service.errorCount = 0;
			    service.setResumeRequested(false);
			    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			    return true;
			}
			break outer;
		    // Rewind: the service's current track seeks to 0 and its cache progress resets;
		    // another track only has its saved progress reset. The method returns true here only
		    // when something changed and an adapter exists.
		    case 18:
			if ((service != null) && (playlist != null)) {
			    if (playlist.isSame(service.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				service.errorCount = 0;
				service.setResumeRequested(false);
				service.seekTo(0);
				if (cacheService != null) {
				    cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
				}
				listChanged = true;
			    } else if (cacheService != null) {
				cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
				listChanged = true;
			    }
			    if (listChanged) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
				    adapter.notifyDataSetChanged();
				    return true;
				}
			    }
			}
			break outer;
		    // Deletes the cached copy, directly if bound, else through a DELETE intent.
		    case 19:
			if (playlist != null) {
			    track = playlist.getItem(trackIndex);
			    if (track != null) {
				if (cacheService != null) {
				    cacheService.deleteItem(track.uri);
				    return true;
				}
				Intent intent = new Intent("com.mivorio.dev746621.app857611.AudioCache.action.DELETE", null,
							   getApplicationContext(),
							   AudioCacheService.class);
				intent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", track.uri);
				startService(intent);
				return true;
			    }
			}
			break outer;
		    default:
			return super.onContextItemSelected(item);
		    }
		    // Only the plain breaks from group 11 and groups 14 and 15 reach here.
		    eventAction();
		    getActivityTitleForAnalytics();
		    return true;
		}
	    } else if (playlist != null) {
		track = playlist.getItem(trackIndex);
		if (track != null) {
		    pendingItem = track;
		    showDialog(3);
		}
	    }
	    return true;
	}
	return super.onContextItemSelected(item);
    }

    @Override public final void onTrackClick(int trackIndex) {
	// A negative index, such as a row with no position, is ignored.
	if (trackIndex < 0) return;
	playTrack(trackIndex);
	eventAction();
	getActivityTitleForAnalytics();
    }

    @Override protected void onPause() {
	super.onPause();
	// Saves the list position and current track on every pause.
	savePlaylistState();
	retainingInstance = false;
    }

    @Override protected void onResume() {
	super.onResume();
    }

    @Override protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True for a non-null uri that differs from lastHtml; a null lastHtml makes every non-null uri
     * new.
     */
    private boolean isNewHtml(String html) {
	return (html != null) && !html.equals(lastHtml);
    }

    /**
     * Always yields audio_event.
     */
    private static String eventAction() {
	return "Audio".toLowerCase() + "_event";
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
	retainingInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The info dialog's scroll offset is read from its scroll
     * view only while the dialog shows; otherwise the key is absent and onCreate reads 0.
     */
    @Override public void onSaveInstanceState(final Bundle savedInstanceState) {
	super.onSaveInstanceState(savedInstanceState);
	AudioItem item = pendingItem;
	if (item != null) {
	    savedInstanceState.putParcelable("GettingTrackInfo", item);
	}
	savedInstanceState.putString("LastBad7Html", lastHtml);
	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	if (showingTrackInfo && (trackInfoView != null)) {
	    View scrollView = trackInfoView.findViewById(R.id.scrollview);
	    if (scrollView != null) {
		trackInfoScrollY = scrollView.getScrollY();
		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    }
	}
	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
	savedInstanceState.putBoolean("StartProgressWhenActionReady", progressShowing);
	savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Attaches or updates the adapter for the current playlist, and scrolls to the row saved by
     * savePlaylistState. Once the service is held, it then carries out a pending auto-play.
     */
    private void refreshTrackList() {
	if (recyclerView == null) return;
	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	if (adapter == null) {
	    adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio430211);
	    recyclerView.setAdapter(adapter);
	} else {
	    PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
	    if (playlistAdapter != null) {
		playlistAdapter.setPlaylist(playlist);
	    }
	}
	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	if (preferences != null) {
	    int listIndex = preferences.getInt("listIndex", 0);
	    if (layoutManager != null) {
		layoutManager.scrollToPosition(listIndex);
	    }
	}
	if ((playlist != null) && (service != null)) {
	    if (autoPlayTrack >= 0) {
		boolean isCurrentPlaylist = playlist.isSame(service.getPlaylist());
 		// && binds tighter than ||, so this plays when the service is stopped, or when it is
 		// paused on another playlist; a playing service is never interrupted.
 		boolean shouldPlay =
		    service.isStopped() ||
		    service.isPaused() &&
		    !isCurrentPlaylist;
		if (shouldPlay) {
		    playTrack(autoPlayTrack);
		}
		// The request is used up even when skipped, so it fires at most once.
		autoPlayTrack = -1;
		autoPlayPending = false;
	    } else {
		if (autoPlayPending) {
		    boolean isCurrentPlaylist = playlist.isSame(service.getPlaylist());
		    boolean shouldPlay =
			service.isStopped() ||
			service.isPaused() &&
			!isCurrentPlaylist;
		    if (shouldPlay) {
			playTrack(0);
		    }
		    autoPlayPending = false;
		}
	    }
	}
    }
    
    @Override protected boolean isParentReachable() {
	return parentChecker.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
	return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reloads the content ad into the same layout when the base class signals.
     */
    @Override public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	LinearLayout contentAdLayout =
	    (LinearLayout) findViewById(R.id.contentAdLayout);
	AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Preference file for the shuffle and repeat modes, separate from the getPreferences file that
     * holds the list position.
     */
    private SharedPreferences getPrefs() {
	return getSharedPreferences("com.mivorio.dev746621.app857611.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. The playlist, service and SEQUENTIAL
     * fallbacks apply only when getPrefs returns null; a stored name that is not a constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
	SharedPreferences prefs = getPrefs();
	Playlist.ShuffleMode mode = null;
	if (prefs != null) {
	    mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}
	if (mode == null) {
	    if (playlist != null) {
		mode = playlist.shuffleMode;
	    } else {
		if (service != null) {
		    mode = service.getShuffleMode();
		} else {
		    mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
	    }
	}
	return mode;
    }

    /**
     * Same as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
	SharedPreferences prefs = getPrefs();
	Playlist.RepeatMode mode = null;
	if (prefs != null) {
	    mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}
	if (mode == null) {
	    if (playlist != null) {
		mode = playlist.repeatMode;
	    } else {
		if (service != null) {
		    mode = service.getRepeatMode();
		} else {
		    mode = Playlist.RepeatMode.OFF;
		}
	    }
	}
	return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index, in the activity's own preferences; refreshTrackList scrolls back to that row.
     */
    private void savePlaylistState() {
	if (layoutManager != null) {
	    int listIndex =
		layoutManager.findFirstCompletelyVisibleItemPosition();
	    if (listIndex == -1) listIndex = 0;
	    SharedPreferences preferences =
		getPreferences(Context.MODE_PRIVATE);
	    if (preferences != null) {
		SharedPreferences.Editor editor =
		    preferences.edit();
		if (editor != null) {
		    editor.putInt("listIndex", listIndex);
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
     * True when the held service's playlist is the same playlist by isSame, whether or not
     * anything is playing.
     */
    private boolean isPlayingThisPlaylist() {
	boolean isPlayingThis = (service != null) && (playlist != null) && playlist.isSame(service.getPlaylist());
	return isPlayingThis;
    }

    /**
     * Stops blinking and leaves the time label visible, so a stop mid-blink never leaves it
     * hidden.
     */
    private void resetBlinker() {
	if ((blinker != null) && (currentTimeView != null)) {
	    blinker.stop();
	    currentTimeView.setVisibility(View.VISIBLE);
	}
    }

    /**
     * For an expandable playlist, the manager's status decides the next step: EXPANDED starts a
     * new expansion, SAVED reloads the file with a 24-hour max age, and any other status leaves
     * the list alone.
     */
    @Override protected void onRestart() {
	super.onRestart();
	if (playlistExpandable) {
	    AdManager.onActivityRestart();
	    PlaylistStatus status = Audio430211_PlaylistManager.getStatus(this);
	    if (status == PlaylistStatus.EXPANDED) {
		expandPlaylist();
	    } else if (status == PlaylistStatus.SAVED) {
		loadPlaylist(24 * 3600 * 1000);
	    }
	}
    }

    /**
     * Binds the player with a START action and the cache service, unless already bound or binding,
     * and registers the three receivers. onStop undoes each step, so this setup runs once per
     * visible period.
     */
    @Override protected void onStart() {
	super.onStart();
	playerType = PodcastPreferences.getPlayerType(this);
	if (!serviceBound && !bindRequested) {
	    bindRequested = true;
	    Intent startIntent = new Intent("com.mivorio.dev746621.app857611.audio.action.START", null,
					    this, AudioService.class
					    );
	    startIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYER_TYPE", 0);
	    bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
	}
	if (!cacheBound) {
	    bindService(new Intent("com.mivorio.dev746621.app857611.AudioCache.action.START", null, this,
				   AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
	}
	if (serviceReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app857611.broadcast.STATE_CHANGED");
	    filter.addAction("com.mivorio.dev746621.app857611.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    filter.addAction("com.mivorio.dev746621.app857611.broadcast.POSITION_CHANGED");
	    filter.addAction("com.mivorio.dev746621.app857611.broadcast.TRACK_CHANGED");
	    filter.addAction("com.mivorio.dev746621.app857611.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    serviceReceiver = new AudioServiceReceiver();
	    if (serviceReceiver != null) {
		broadcastManager.registerReceiver(serviceReceiver, filter);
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
	    IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app857611.Audio430211.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    filter.addAction("com.mivorio.dev746621.app857611.Audio430211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    filter.addAction("com.mivorio.dev746621.app857611.Audio430211.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    filter.addAction("com.mivorio.dev746621.app857611.Audio430211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    filter.addAction("com.mivorio.dev746621.app857611.Audio430211.PlaylistManager.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    playlistReceiver = new PlaylistManagerReceiver();
	    if (playlistReceiver != null) {
		broadcastManager.registerReceiver(playlistReceiver, filter);
	    }
	}
	
	// Syncs the controls with whatever service is held now; with none, the no-track state shows.
	updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task, and
     * releases the bindings and receivers.
     */
    @Override protected void onStop() {
	super.onStop();
	if (playlistExpandable && !Audio430211_PlaylistManager.isSaving(this)) {
	    savePlaylist();
	}
	if (cacheTask != null) {
	    cacheTask.cancel(true);
	    cacheTask = null;
	}

	// A bind still waiting for its connection is released too. Unbinding resets both flags so
	// onStart binds again.
	if (serviceBound || bindRequested) {
	    unbindService(serviceConnection);
	    serviceBound = false;
	    bindRequested = false;
	}
	if (cacheBound) {
	    unbindService(cacheServiceConnection);
	    cacheBound = false;
	}
	if (serviceReceiver != null) {
	    broadcastManager.unregisterReceiver(serviceReceiver);
	    serviceReceiver = null;
	}
	if (ringtoneReceiver != null) {
	    broadcastManager.unregisterReceiver(ringtoneReceiver);
	    ringtoneReceiver = null;
	}
	if (playlistReceiver != null) {
	    broadcastManager.unregisterReceiver(playlistReceiver);
	    playlistReceiver = null;
	}
	// Cached views are dropped so they are looked up again after a restart.
	titleView = null;
	seekBar = null;
	hideRefreshProgress();
    }

    /**
     * Seeds the manager with a playlist built without tracks, carrying the path, modes and owner
     * class. It then asks the manager to fill that playlist from the four resource arrays and save
     * it to the playlist file. The local variable shadows the field, so this screen's playlist
     * changes only when the expanded broadcast arrives.
     */
    private void expandPlaylist() {
	Intent executeIntent = new Intent("com.mivorio.dev746621.app857611.Audio430211.PlaylistManager.action.EXPAND", null,
					  getApplicationContext(), Audio430211_PlaylistManager.class);
	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	builder.path = "Audio430211/playlist_857611_746621_430211";
	builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
	builder.shuffleMode = getShuffleMode();
	builder.repeatMode = getRepeatMode();
	builder.ownerClassName = getClass().getName();
	Playlist playlist = builder.build();
	Audio430211_PlaylistManager.setCurrentPlaylist(playlist);
	executeIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILES_RES_ID", R.array.Audio430211_track_files);
	executeIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio430211_track_titles);
	executeIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio430211_track_descriptions);
	executeIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio430211_track_types);
	executeIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME", "Audio430211_playlist.json");
	executeIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(executeIntent);
	showRefreshProgress();
    }

    /**
     * Puts the spinner in the refresh item's action view; with no item yet, progressShowing
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
	if (refreshItem != null) {
	    MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	    progressShowing = false;
	} else {
	    progressShowing = true;
	}
    }

    private void hideRefreshProgress() {
	if (refreshItem != null) {
	    MenuItemCompat.setActionView(refreshItem, (View) null);
	}
	progressShowing = false;
    }

    /**
     * Refresh saves the list position and re-expands. The shuffle items leave itemSelected false,
     * so they also go on to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
	boolean itemSelected = false;
	switch (item.getItemId()) {
	case R.id.refresh:
	    savePlaylistState();
	    expandPlaylist();
	    eventAction();
	    getActivityTitleForAnalytics();
	    itemSelected = true;
	    break;
	case R.id.goto_current_track:
	    Toast.makeText(this, R.string.no_current_track,
			   Toast.LENGTH_LONG).show();
	    itemSelected = true;
	    break;
	case R.id.shuffle_mode_on:
	    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    break;
	case R.id.shuffle_mode_off:
	    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    break;
	case R.id.repeat_mode_off:
	    if (playlist != null) {
		setRepeatMode(Playlist.RepeatMode.OFF, null);
		itemSelected = true;
	    }
	    break;
	case R.id.repeat_mode_single:
	    if (playlist != null) {
		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		itemSelected = true;
	    }
	    break;
	case R.id.repeat_mode_all:
	    if (playlist != null) {
		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		itemSelected = true;
	    }
	    break;
	case R.id.share:
	{
	    String actionText = "";
	    boolean done = false;
	    if ((service != null) && service.isPrepared()) {
		{
		    String text = service.getNowPlayingText();
		    if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track))) {
			actionText = getString(R.string.listening_to, text);
		    }
		}
		{
		    AudioItem currentItem = service.getCurrentItem();
		    if ((currentItem != null) && currentItem.hasShareableUri()) {
			String text = currentItem.uri;
			if (actionText.length() > 0) {
			    actionText += " ";
			}
			actionText += text;
		    }
		}
		done = true;
	    }
	    if ((!done) && (playlist != null)) {
		int trackIndex = playlist.getCurrentIndex();
		if (trackIndex != -1) {
		    done = true;
		    AudioItem currentItem = playlist.getCurrentItem();
		    actionText = buildNowPlayingText(currentItem);
		}
	    }
	    if (actionText.length() == 0) {
		actionText = getString(R.string.listening_to,
				       StationNames.getName(this, stationId));
	    }
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    shareIntent.putExtra(Intent.EXTRA_TEXT, actionText);
	    startActivity(shareIntent);
	}
	itemSelected = true;
	break;
	case R.id.stop:
	    if (service != null) {
		startService(new Intent(service.getStopAction(), null,
					this, service.getClass()));
	    }
	    itemSelected = true;
	    break;
	default:
	    break;
	}
	if (!itemSelected) {
	    return super.onOptionsItemSelected(item);
	} else {
	    return true;
	}
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
	MenuItem mode = menu.findItem(R.id.shuffle_mode);
	if (mode != null) {
	    SubMenu submenu = mode.getSubMenu();
	    if (submenu != null) {
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		MenuItem selectedItem =
		    submenu.
		    findItem(shuffleMode == Playlist.ShuffleMode
			     .SEQUENTIAL ?
			     R.id.shuffle_mode_off :
			     R.id.shuffle_mode_on);
		if (selectedItem != null) {
		    selectedItem.setChecked(true);
		}
	    }
	}
	mode = menu.findItem(R.id.repeat_mode);
	if (mode != null) {
	    SubMenu submenu = mode.getSubMenu();
	    if (submenu != null) {
		Playlist.RepeatMode repeatMode = getRepeatMode();
		int itemId = R.id.repeat_mode_off;
		switch (repeatMode) {
		case ONE_TRACK:
		    itemId = R.id.repeat_mode_single;
		    break;
		case ALL_TRACKS:
		    itemId = R.id.repeat_mode_all;
		    break;
		default:
		    break;
		}
		MenuItem selectedItem = submenu.findItem(itemId);
		if (selectedItem != null) {
		    selectedItem.setChecked(true);
		}
	    }
	}
	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reuses one Toast so quick toggles replace the last message instead of queueing.
     */
    private void showToast(String text) {
	if ((text != null) && (text.length() > 0)) {
	    if (toast == null) {
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    }
	    if (toast != null) {
		toast.setText(text);
		toast.show();
	    }
	}
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void updateServicePlaylist(Playlist newPlaylist) {
	if ((service != null) && (newPlaylist != null)) {
	    Playlist servicePlaylist = service.getPlaylist();
	    if (servicePlaylist != null) {
		Playlist.beginComparison();
		// If the service's playlist matches the outgoing one, no index work is done. Otherwise it
		// must be the same playlist as the new one, or this returns without touching the service.
		if (!servicePlaylist.matches(playlist)) {
		    if (!servicePlaylist.isSame(newPlaylist)) {
			return;
		    }
		    // The service's index is kept while it still points at the item being played.
		    // Otherwise the played item is looked up in the new playlist, by item and then by uri;
		    // a track that moved from 3 to 5 is found at 5.
		    int trackIndex = servicePlaylist.getCurrentIndex();
		    if ((trackIndex == -1) ||
			!AudioItem.areSame(servicePlaylist.getItem(trackIndex), service.getCurrentItem())) {
			AudioItem track = service.getCurrentItem();
			if (track != null) {
			    trackIndex = newPlaylist.indexOf(track);
			    if (trackIndex == -1) {
				trackIndex = newPlaylist.indexOfUri(track.uri);
			    }
			} else {
			    trackIndex = -1;
			}
		    }
		    if (newPlaylist.isValidIndex(trackIndex)) {
			newPlaylist.setCurrentIndex(trackIndex);
		    }
		}
		// The new playlist takes on the player's current state.
		newPlaylist.playerState = service.getState();
	    }
	    service.setPlaylist(newPlaylist);
	    service.errorCount = 0;
	}
    }

    /**
     * On connect, adopts the service's playlist when it is the same one and not empty, so both
     * share one object; a missing or empty service playlist is given this screen's instead. Any
     * auto-play request is then carried out and the mode icons are set.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
	@Override public final void onServiceConnected(ComponentName className, IBinder binder) {
	    // If the binder's serviceRef yields null, service stays null and the playlist steps below
	    // are skipped.
	    service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
	    serviceBound = true;
	    updatePlayerUi();
	    if ((service != null) && isPlayingThisPlaylist() && (service.getState() == AudioService.PlayerState.Paused)) {
		if (blinker != null) {
		    blinker.start();
		}
	    }
	    if ((playlist != null) && (service != null)) {
		Playlist servicePlaylist = service.getPlaylist();
		if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
		    if (playlist.isSame(servicePlaylist)) {
			playlist = servicePlaylist;
			service.errorCount = 0;
			service.setResumeRequested(false);
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
			    playlistAdapter.setPlaylist(servicePlaylist);
			}
		    }
		} else {
		    service.setPlaylist(playlist);
		    service.errorCount = 0;
		    service.setResumeRequested(false);
		}
		// Unlike refreshTrackList, this path plays without checking whether the service is busy.
		if (autoPlayTrack >= 0) {
		    playTrack(autoPlayTrack);
		    autoPlayTrack = -1;
		    autoPlayPending = false;
		} else {
		    if (autoPlayPending) {
			playTrack(0);
			autoPlayPending = false;
		    }
		}
	    }
	    updateShuffleIcon(getShuffleMode());
	    updateRepeatIcon(getRepeatMode());
	}
	@Override public final void onServiceDisconnected(ComponentName className) {
	    serviceBound = false;
	}
    };

    /**
     * Loads the shared cache file and merges this screen's cache file into it, then starts
     * PlaylistCacheTask to reconcile the records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	    @Override public final void onServiceConnected(ComponentName className, IBinder binder) {
		cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
		cacheBound = true;
		cacheService.setCurrentFile("audio_cache.dat");
		cacheService.loadAndMerge("Audio430211_cache.dat");
		// Brings the cache records in step with the files and the player.
		cacheTask = new PlaylistCacheTask();
		cacheTask.owner = Audio430211.this;
		cacheTask.execute();
	    }
	    @Override public final void onServiceDisconnected(ComponentName className) {
		cacheBound = false;
		cacheHandle = null;
	    }
	};

    /**
     * Rebuilds the control bar from the service. When the service is on this playlist, the seek
     * bar is enabled and, once prepared, scaled to the duration, with the position, both time
     * labels and a seek listener. Otherwise everything resets to the no-track state and the list
     * redraws.
     */
    private void updatePlayerUi() {
	seekBar = (SeekBar) findViewById(R.id.seekbar);
	if (seekBar != null) {
	    if ((service != null) && isPlayingThisPlaylist()) {
		seekBar.setEnabled(true);
		if (service.isPrepared()) {
		    seekBar.setMax(service.getDuration());
		    // The title comes from the service only when no title view is cached, there is no
		    // status text, or the text is the no-track string, so a title set by a broadcast
		    // stays.
		    if ((titleView == null) ||
			(statusText == null) ||
			statusText.equals(getString(R.string.no_track))) {
			setTrackTitle(service.getNowPlayingText());
		    }
		    {
			String currentTime = "0:00";
			int currentPosition = service.getCurrentPosition();
			// -1 from getCurrentPosition or getDuration means unknown and shows as 0:00.
			if (currentPosition != -1) {
			    seekBar.setProgress(currentPosition);
			    currentTime = TimeFormat.format(currentPosition);
			} else {
			    seekBar.setProgress(0);
			}
			setCurrentTime(currentTime);
		    }			
		    {
			String totalTime = "0:00";
			int totalTimeMillisecs = service.getDuration();
			if (totalTimeMillisecs != -1) {
			    totalTime = TimeFormat.format(totalTimeMillisecs);
			}
			setTotalTime(totalTime);
		    }
		    // progressUpdater moves the labels only while playing.
		    if (service.isPlaying()) {
			seekBar.postDelayed(progressUpdater, 1000);
		    }
		} else {
		    seekBar.setProgress(0);
		}
		// Each call replaces the listener. Only user drags seek, and only while this playlist is
		// the service's.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			    if (fromUser) {
				if (service != null) {
				    if (isPlayingThisPlaylist()) {
					service.seekTo(progress);
				    }
				    setCurrentTime(TimeFormat.format(progress));
				}
			    }
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		    });
		updatePlayPauseButtons(service.isPlaying());
	    } else {
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		resetBlinker();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    }
	}
    }

    /**
     * Puts the playlist in the manager's static slot, then asks the manager to save it to the
     * playlist file.
     */
    private void savePlaylist() {
	Intent executeIntent =
	    new Intent("com.mivorio.dev746621.app857611.Audio430211.PlaylistManager.action.SAVE", null,
		       this, Audio430211_PlaylistManager.class);
	executeIntent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME",
			       "Audio430211_playlist.json");
	Audio430211_PlaylistManager.setCurrentPlaylist(playlist);
	startService(executeIntent);
    }

    // Refreshes the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
	    @Override
	    public void run() {
		if (service != null) {
		    if (seekBar != null) {
			{
			    String currentTime = "0:00";
			    int currentPosition = service.getCurrentPosition();
			    if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				currentTime = TimeFormat.format(currentPosition);
			    } else {
				seekBar.setProgress(currentPosition);
			    }
			    setCurrentTime(currentTime);
			}
			// Reposts itself a second later while playing, and stops once the service pauses or
			// stops.
			if (service.isPlaying()) {
			    seekBar.postDelayed(progressUpdater, 1000);
			}
		    }
		}
	    }
	};

    @Override protected void onUserLeaveHint() {}

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String trackTitle) {
	statusText = trackTitle;
	if (titleView == null) {
	    titleView = (TextView) findViewById(R.id.track_title);
	}
	if (titleView != null) {
	    titleView.setText(trackTitle);
	}
    }

    private void setCurrentTime(String currentTime) {
	if (currentTimeView == null) {
	    currentTimeView = (TextView) findViewById(R.id.time_current);
	}
	if (currentTimeView != null) {
	    currentTimeView.setText(currentTime);
	}
    }

    private void setTotalTime(String totalTime) {
	if (totalTimeView == null) {
	    totalTimeView = (TextView) findViewById(R.id.time_total);
	}
	if (totalTimeView != null) {
	    totalTimeView.setText(totalTime);
	}
    }

    /**
     * textColor -1 takes the toolbar theme's text colour, keeping the previous tint when the theme
     * attribute is absent. The inactive tint is derived from the active one through the theme, or
     * equals it without a theme. Shuffle and repeat start inactive until updateShuffleIcon and
     * updateRepeatIcon apply the mode tints.
     */
    private void applyToolbarColors(int textColor) {
	if (textColor == -1) {
	    int toolbarTheme =
		ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	    if (toolbarTheme != 0) {
		textColor =
		    ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		activeTint = textColor;
	    }
	} else {
	    activeTint = textColor;
	}
	inactiveTint = activeTint;
	int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	if (toolbarTheme != 0) {
	    inactiveTint =
		ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					    activeTint);
	}
	ImageView playButton =
	    (ImageView) findViewById(R.id.play);
	if (playButton != null) {
	    playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	}
	ImageView pauseButton =
	    (ImageView) findViewById(R.id.pause);
	if (pauseButton != null) {
	    pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	}
	TextView titleView =
	    (TextView) findViewById(R.id.track_title);
	if (titleView != null) {
	    titleView.setTextColor(activeTint);
	}
	TextView currentTimeView =
	    (TextView) findViewById(R.id.time_current);
	if (currentTimeView != null) {
	    currentTimeView.setTextColor(activeTint);
	}
	ImageView prevView =
	    (ImageView) findViewById(R.id.prev);
	if (prevView != null) {
	    prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	}
	ImageView nextView =
	    (ImageView) findViewById(R.id.next);
	if (nextView != null) {
	    nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	}
	ImageView shuffleView =
	    (ImageView) findViewById(R.id.indicator_shuffle);
	if (shuffleView != null) {
	    shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	}
	ImageView repeatView =
	    (ImageView) findViewById(R.id.indicator_repeat);
	if (repeatView != null) {
	    repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	}
	TextView totalTimeView =
	    (TextView) findViewById(R.id.time_total);
	if (totalTimeView != null) {
	    totalTimeView.setTextColor(activeTint);
	}
    }

    /**
     * A background of -1 means no swatch colour, so the controls keep their background; the text
     * colour is passed on either way, and -1 falls back to the theme.
     */
    @Override protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	if (backgroundColor != -1) {
	    toolbarColor = backgroundColor;
	    LinearLayout controlsView =
		(LinearLayout) findViewById(R.id.music_controls);
	    if (controlsView != null) {
		controlsView.setBackgroundColor(toolbarColor);
	    }
	}
	applyToolbarColors(textColor);
    }

}
