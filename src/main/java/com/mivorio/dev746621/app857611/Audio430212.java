/*
 * Drives an Android audio-list screen: it shows a playlist in a RecyclerView, binds to a playback
 * service and a cache service, and turns button, menu and context-menu choices into direct service
 * calls or started-service intents. The playlist is either built at once from resource arrays or
 * loaded and expanded by a playlist manager service. That service's results come back as local
 * broadcasts to PlaylistManagerReceiver and reach the playback service through
 * syncServicePlaylist. Player state returns through AudioServiceReceiver broadcasts and a
 * one-second polling Runnable, which update the seek bar, time labels, title and play/pause
 * buttons. Bindings and receivers are set up in onStart and released in onStop, and audioService
 * and cacheService stay null until their connections arrive, so most uses check them first. Track
 * info uses two managed dialogs: a busy dialog whose onPrepareDialog starts a background lookup,
 * and an info dialog that showTrackInfo fills and shows.
 */
package com.mivorio.dev746621.app857611;

import android.Manifest;
import android.app.AlertDialog;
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
import android.graphics.Color;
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
 * Audio player screen that lists this screen's tracks and controls their playback through {@link AudioService}.
 */

public class Audio430212 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Used to register the receivers for the service broadcasts.
	 */
	private LocalBroadcastManager localBroadcastManager;


	private static boolean ready = true;


	/**
	 * Handles navigation from parent activities
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


	/**
	 * Handles the current playlist.
	 */
	private Playlist currentPlaylist;


	/**
	 * The active color of toolbar items, used for labels that need to be changed between light and dark themes.
	 */
	private int activeColor = 0xDfffffff; // Translucent white until the toolbar colors are known

	/**
	 * The inactive color of toolbar items, used for labels that need to be changed between light and dark themes.
	 */
	private int inactiveColor = 0xDfffffff; // Translucent white until the toolbar colors are known


	/**
	 * The current scroll Y location for the track info popup display. Saved by {@code onSaveInstanceState(Bundle)} and restored by {@code onCreate(Bundle)}.
	 */
	int trackInfoScrollY;


	/**
	 * The track info popup display title. Saved by {@code onSaveInstanceState(Bundle)} and restored by {@code onCreate(Bundle)}.
	 */
	String trackInfoTitle;


	/**
	 * The track info popup display artist. Saved by {@code onSaveInstanceState(Bundle)} and restored by {@code onCreate(Bundle)}.
	 */
	String trackInfoArtist;


	/**
	 * The track info popup display album. Saved by {@code onSaveInstanceState(Bundle)} and restored by {@code onCreate(Bundle)}.
	 */
	String trackInfoAlbum;


	/**
	 * The track info popup display year. Saved by {@code onSaveInstanceState(Bundle)} and restored by {@code onCreate(Bundle)}.
	 */
	String trackInfoYear;


	/**
	 * The track info popup display Shoutcast data, used for streams. Saved by {@code onSaveInstanceState(Bundle)} and restored by {@code onCreate(Bundle)}.
	 */
	String trackInfoShoutcast;


	/**
	 * The track info popup display description. Saved by {@code onSaveInstanceState(Bundle)} and restored by {@code onCreate(Bundle)}.
	 */
	String trackInfoDescription;


	/**
	 * Contains the AudioItem for the track info popup display, used to retrieve the data from the track.
	 */
	AudioItem infoItem;


	/**
	 * The Task used to retrieve the track info data for the track info popup display.
	 */
	TrackInfoTask infoTask;


	/**
	 * While trackInfoPopup is active, contains the UI View that contains the track info lookup results.
	 */
	private View trackInfoView;


	/**
	 * The file name used to save and load the playlist.
	 */
	private static final String playlistFileName = "Audio430212_playlist.json";


	/**
	 * Stream address for which track info lookups are skipped.
	 */
	volatile String lastBadHtml;


	/**
	 * Handles the audio service connection.
	 */
	private AudioService audioService;


	/**
	 * Handles the cache service connection.
	 */
	private AudioCacheService cacheService;

    /**
     * Set true only inside cacheConnection.onServiceConnected and set false on disconnect or after
     * onStop unbinds; onStart binds the cache service again only while this is false.
     */
    private boolean cacheServiceBound;


    /**
     * Created and registered with the local broadcast manager in onStart, then unregistered and
     * set to null in onStop; the null check in onStart keeps a second registration from being made
     * when onStart runs again without an onStop in between.
     */
    private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True when Playlist.isExpandable reports that the track resources need expanding; in that
	 * case the playlist comes from the manager service, is saved in onStop and reloaded in
	 * onRestart, instead of being built directly in onCreate. Saved and restored with the instance
	 * state.
	 */
	private boolean playlistExpandable;

	/**
	 * When true and no autoPlayTrack is set, track 0 is started once both the playlist and the
	 * audio service exist, in onServiceConnected or refreshPlaylistView; either of them clears it
	 * afterwards so playback is not started twice.
	 */
	private boolean autoPlayPending;


	/**
	 * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
	 * change, and reset to false in onPause.
	 */
	private boolean retainingInstance;


	/*
	 * The list of tracks.
	 */
	protected RecyclerView recyclerView;


	/*
	 * The layout manager of the track list, kept for scrolling.
	 */
	protected LinearLayoutManager layoutManager;


	/**
	 * The refresh menu item, or null when the options menu has not been created yet or the refresh
	 * item was removed because refreshNeeded was false.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was asked for while refreshItem was still null;
	 * onCreateOptionsMenu starts the spinner once the item exists, and stopRefreshProgress clears
	 * this flag.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists and survives recreation through the instance state.
	 */
	private boolean refreshNeeded;


	/**
	 * Indicates the action to perform with the track chosen for setting as a ringtone.
	 * Note that this is stored only until permissions are set and ringtone set, so there's no need to save it on exit.
	 */
	private int pendingType = -1;
	/**
	 * Zero-based index of the track waiting for a permission step, or -1 when nothing is pending;
	 * it is read back in onRequestPermissionsResult and onActivityResult, which arrive after the
	 * user answers the system prompt.
	 */
	private int pendingTrack = -1;


	/**
	 * True while the info dialog should be shown; set in showTrackInfo, cleared by the dialog's OK
	 * button or cancel. After recreation it makes onCreate load the playlist with a maximum age of
	 * 0 instead of one day.
	 */
	boolean showingTrackInfo;


	// Which actions the track context menu and the options menu offer
	private boolean allowRingtone = false;
	private boolean allowNotification = false;
	private boolean allowAlarm = false;
	/**
	 * With these defaults the track context menu offers only track info and share, and ringtone
	 * entries additionally need a telephony radio, as isCellular reports.
	 */
	private boolean allowShare = true;
	private boolean shareInMenu = true;

	/**
	 * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultIndex, and the
	 * station name at this index is the fallback share text when no track text could be built.
	 */
	int stationIndex = -1;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerType = PlayerType.STREAM;


	/**
	 * Builds the share text. For example, title "Radio X", no year, artist "Ann" and album
	 * "Live" give "Radio X (Ann, Live)". A space and the uri are added when the uri is shareable.
	 * With no title, the uri alone is used, whether or not it is shareable.
	 */
	private String getNowPlayingText(AudioItem item) {
		// Starts empty, so a null item or one with neither title nor uri yields the listening_to
		// text around an empty string.
		String text = "";
		if (item != null) {
			String station = item.title;
			if (station != null && station.length() > 0) {
				String loc = item.year;
				String art = item.artist;
				String alb = item.album;
				boolean hasLoc = (loc != null && loc.length() > 0);
				boolean hasArt = (art != null && art.length() > 0);
				boolean hasAlb = (alb != null && alb.length() > 0);
				// Location-like fields are joined in the order year, artist, album with ", "
				// between them; for example year "1999" and album "Live" with no artist give
				// "Radio X (1999, Live)".
				if (hasLoc || hasArt || hasAlb) {
					text = station + " (";
					if (hasLoc) {
						text += loc;
						if (hasArt) {
							text += ", " + art;
						}
						if (hasAlb) {
							text += ", " + alb;
						}
					} else if (hasArt) {
						text += art;
						if (hasAlb) {
							text += ", " + alb;
						}
					} else if (hasAlb) {
						text += alb;
					}
					text += ")";
					// The uri is only added when the item reports it as shareable, so a local
					// asset or file path does not appear in shared text.
					if (item.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item.uri;
					}
				} else {
					text = station;
					if (item.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item.uri;
					}
				}
			} else {
				// Without a title the uri stands alone, and hasShareableUri is not consulted on
				// this path.
				String s = item.uri;
				if (s != null && s.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to format, so its length is never zero as
		// long as that format string has text of its own.
		return getString(R.string.listening_to, text);
	}


	/**
	 * Starts the process to set a ringtone. If the application hasn't yet been granted external storage write permission, that will come first.
	 *
	 * @param type  The kind of sound to set: 1 ringtone, 2 notification sound, 3 alarm sound.
	 * @param track The zero-based index of the track to set.
	 */
	private void setRingtoneWithPermission(int type, int track) {
		// The choice is stored first because the storage permission answer arrives later in
		// onRequestPermissionsResult, which reads pendingTrack rather than the arguments.
		pendingType = type;
		pendingTrack = track;
		// Storage permission is checked after the write-settings step in onContextItemSelected, so
		// both permissions are in place before SetRingtoneService is started.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale is shown only when the system says the user denied before; otherwise
			// the permission is requested straight away.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously*
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case AlertDialog.BUTTON_POSITIVE:
								// The type 1, 2 or 3 doubles as the request code, so
								// onRequestPermissionsResult can switch on it to choose ringtone,
								// notification or alarm.
								ActivityCompat.requestPermissions(Audio430212.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case AlertDialog.BUTTON_NEGATIVE:
							default:
								// Declining clears the pending choice so a later permission result
								// or settings return cannot act on it.
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrack = -1;
					}
				};
				showRationale(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
				// app-defined int constant. The callback method gets the result of the request.
			}
		} else {
			// Permission has already been granted
			switch (type) {
				// Maps the menu's 1, 2, 3 to the RingtoneManager types, which getRingtoneLabel and
				// SetRingtoneService expect; any other value does nothing.
				case 1: {
					setRingtoneForTrack(track, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtoneForTrack(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtoneForTrack(track, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			// The choice is cleared here because on this path the ringtone request was made
			// synchronously and nothing waits for a callback.
			pendingType = -1;
			pendingTrack = -1;
		}
	}


	/**
	 * Asks the playlist manager service to load the saved playlist file; maxAge goes into the
	 * max-age extra in milliseconds, for example 24 * 60 * 60 * 1000 = 86,400,000 for one day. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge) {
		// The action string must match the one the manager service handles, and the broadcast
		// actions registered in onStart share the same prefix.
		Intent intent = new Intent("com.mivorio.dev746621.app857611.Audio430212.PlaylistManager.action.LOAD", null, this, Audio430212_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	
	/** Clears the finished lookup. */
	void resetTrackInfo() {
		infoTask = null;
		infoItem = null;
	}

	/** A new track's info starts at the top. */
	void updateTrackInfoViews() {
		// Reset so the info dialog's ScrollView is scrolled back to the top when onPrepareDialog
		// posts scrollTo.
		trackInfoScrollY = 0;
	}

	/** Drops the info dialog so showDialog builds it afresh for the new track. */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Ends a track-info lookup: it is called by the lookup callbacks and may be called off the
	 * main thread, so all dialog and field work is posted to handler, which was created with the
	 * activity on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
		// Cleared at once so that onSaveInstanceState no longer records a lookup in progress and
		// the busy dialog's cancel listener has no task to cancel.
		infoTask = null;
		infoItem = null;
		if (handler != null)
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The busy dialog is removed rather than dismissed so showDialog builds a new one,
				// with a new lookup, the next time info is requested.
				removeDialog(DIALOG_TRACK_INFO_BUSY);
				String shoutcast = "";
				// ShoutcastInfo.empty() is compared by identity and means there is no Shoutcast data.
				if (result != null && result != ShoutcastInfo.empty()) {
					// Uses the platform line separator so the song title sits two lines below the
					// station title.
					String EOL = System.getProperty("line.separator");
					if (result.getSongTitle().length() > 0) {
						// For example a stream titled "Radio X" with song title "Song A" shows
						// "Radio X", an empty line, then "Song A"; an empty song title leaves only
						// the item's own title.
						trackInfoTitle = item.title + EOL + EOL + result.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					// A non-zero status reads as online and zero as offline; listener counts and
					// bitrate each take a line of their own.
					shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + EOL +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + EOL +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + EOL +
							getString(R.string.metadata_max_listeners, result.maxListeners) + EOL +
							getString(R.string.metadata_bitrate, result.bitrate);
				} else {
					shoutcast = "";
					trackInfoTitle = item.title;
				}
				trackInfoShoutcast = shoutcast;
				// Artist, album and year are blanked on this path, so onPrepareDialog hides those
				// three rows and shows only title, Shoutcast data and description.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				// showDialog reuses or creates the info dialog and then calls onPrepareDialog,
				// which copies the trackInfo fields set above into its views.
				showDialog(DIALOG_TRACK_INFO);
				isNewHtml(item.uri);
			}
		});
	}


	/**
	 * Sets the shuffle mode.
	 *
	 * @param mode The new shuffle mode.
	 * @param msg  The message to display (if desired).
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		// The mode is applied to the activity's playlist first, then to the service's, then
		// persisted, so icons and the saved preference agree even when no service is bound.
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service shares the activity's playlist object, or already holds the
				// same order, hasSameOrder is true and the service playlist is not shuffled a
				// second time; with no local playlist it is always shuffled.
				boolean shuffle = currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true;
				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// Stored under PLAYLIST_MODE, the key getSavedShuffleMode reads; commit writes
		// synchronously so a following read sees the new mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) showToast(msg);
	}


	/**
	 * Sets the repeat mode.
	 *
	 * @param mode The new repeat mode.
	 * @param msg  The message to display (if desired).
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		// The service is told through setRepeatMode while the local playlist's field is set
		// directly; the mode is then stored under REPEAT_MODE for getSavedRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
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
		if (msg != null && msg.length() > 0) showToast(msg);
	}


	/**
	 * Both buttons share one click listener, which tells them apart by the button constant it
	 * receives; dismissing with back goes to cancelListener instead, and the callers clear the
	 * pending choice in both of those paths.
	 */
	private void showRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create(); // Create the AlertDialog object and return it
		dialog.show();
	}


	/**
	 * Exactly one of play and pause is visible when both buttons exist: pause shows only when
	 * pauseAvailable is true and the service is playing this screen's playlist. The buttons are
	 * looked up lazily and cached in their fields.
	 */
	private void updatePlayPauseButtons(boolean pauseAvailable) {
		boolean playPauseEnabled = pauseAvailable && isPlayingPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playPauseEnabled) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playPauseEnabled) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * True for any non-null uri other than lastBadHtml; after a stream has failed with no page or
	 * no status page, its uri stops the network lookup and onPrepareDialog shows the info dialog
	 * with empty Shoutcast data instead.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}


	/**
	 * From API 23 changing system settings needs a grant in a system screen; the positive button
	 * opens ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50, which
	 * onActivityResult checks before resuming with the stored pendingType and pendingTrack.
	 */
	private void requestWriteSettingsPermission(int type, int track) {
		pendingType = type;
		pendingTrack = track;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case AlertDialog.BUTTON_POSITIVE: {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev746621.app857611"));
						startActivityForResult(intent, 50);
						break;
					}
					case AlertDialog.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrack = -1;
			}
		};
		showRationale(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}



	private Toast toast = null;


	/**
	 * One Toast is reused, so quick repeated taps replace the text of the visible toast rather
	 * than queueing several.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}


	/**
	 * Set true in onServiceConnected and cleared by onServiceDisconnected or onStop; onStart binds
	 * only while both flags are false.
	 */
	private boolean serviceConnected = false;
	/**
	 * Set before bindService in onStart and playTrack so a second bind is not made while the first
	 * connection is still on its way; onStop clears it after unbinding.
	 */
	private boolean serviceBindPending = false;


	/**
	 * Receives the audio service once it is connected and hands it the current playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// The binder is expected to be this app's ServiceBinder; the service is taken from its
		// serviceRef, and the null checks below cover the case where that yields null.
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceConnected = true;
			// The display is brought up to date with the service's state before the playlists are
			// compared.
			updateTrackDisplay();
			if (audioService != null) {
				// If the service is already paused on this screen's playlist, the current-time
				// label starts blinking straight away.
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			}

			Playlist servicePlaylist;
			if (currentPlaylist != null && audioService != null) {
				servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one receives this screen's playlist;
				// otherwise the activity adopts the service's object only when isSame says it is
				// the same playlist, so both share one object and index or shuffle changes show on
				// both sides.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.errorCount = 0;
					audioService.setResumeRequested(false);
				} else {
					if (currentPlaylist.isSame(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setResumeRequested(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A track requested by the launch intent is played once here and then cleared, so
				// later reconnections do not restart it; autoPlayPending falls back to track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons follow the saved preferences rather than the service's playlist, matching what
			// the menus show.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}


		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceConnected = false;
		}
	};


	/**
	 * Receives the cache service once it is connected.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// cacheServiceBound is set only now, after the connection has arrived.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio430212_cache.dat");
			// Brings the cache records in step with the files and the player.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio430212.this;
			cacheSyncTask.execute();
		}


		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// cacheService itself is not cleared here, so code that runs later may still call it.
			cacheHandle = null;
		}
	};


	private CacheHandle cacheHandle;


	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Each run flips the current-time label between visible and invisible, so the position flashes
	 * while playback is paused; stopBlink leaves the label visible.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * Created during construction on the main thread, so Runnables posted from lookup callbacks
	 * run on the main thread where dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Polls the service once a second and reposts itself only while it is still playing, so
	 * polling stops on its own after pause or stop; updateTrackDisplay posts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position; the label then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};


	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as the -1 a RecyclerView gives for an unbound row, are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}


	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each menu item's group id names the action and its item id carries the track position,
		// which onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
		// share.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a phone radio as well as the allow flag, so it is absent on
			// devices where isCellular is false.
			if (allowRingtone && isCellular()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}


	private boolean canWriteSettings() {
		// Below API 23 the write-settings permission is granted at install, so no runtime check is
		// made.
		return Build.VERSION.SDK_INT < 23
				? true
				: Settings.System.canWrite(this);
	}


	/**
	 * Checks whether the device has telephony.
	 *
	 * @return true if this device has a cellular network card.
	 */
	private boolean isCellular() {
		// Defaults to true when no TelephonyManager is available; otherwise any phone type other
		// than PHONE_TYPE_NONE counts as cellular.
		boolean cellular = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			cellular = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return cellular;
	}


	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, then for ringtones only, a telephony radio. Each failure shows its own long toast;
	 * if all pass, SetRingtoneService is started with the item, the playlist folder and the type.
	 */
	private void setRingtoneForTrack(int track, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (currentPlaylist != null) {
				AudioItem item = (currentPlaylist.isValidIndex(track))
						? currentPlaylist.getItem(track)
						: null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
					} else if (isCellular() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev746621.app857611.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivorio.dev746621.app857611.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						serviceIntent.putExtra("com.mivorio.dev746621.app857611.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Registered in onStart and unregistered in onStop through the local broadcast manager, for
	 * the RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither result is acted on.
			if ("com.mivorio.dev746621.app857611.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev746621.app857611.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	
	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
	 * so callers must pass the RingtoneManager constants, not the menu's 1, 2, 3.
	 */
	private String getRingtoneLabel(int type) {
		int labelType = 0;
		switch (type) {
			case RingtoneManager.TYPE_ALARM: {
				labelType = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				labelType = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				labelType = R.string.ringtone;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(labelType);
	}


	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track position and the group id selects the action, as set up by
		// onCreateTrackContextMenu; an id of -1 or an unknown group is left to super.
		int trackIndex = menuItem.getItemId();
		if (trackIndex != -1) {
			switch (menuItem.getGroupId()) {
				case 1: {
					if (allowRingtone) {
						// Write settings are settled first; requestWriteSettingsPermission returns
						// through onActivityResult, which then enters setRingtoneWithPermission
						// for the storage step.
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				}
				case 2: {
					if (allowNotification) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				}
				case 3: {
					if (allowAlarm) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				}
				case 4: {
					if (allowShare) {
						Intent intent = null;
						if (currentPlaylist != null) {
							AudioItem item = currentPlaylist.getItem(trackIndex);
							if (item != null) {
								// Builds text from the selected row, not from what the service is
								// playing.
								String text = getNowPlayingText(item);
								if (text.length() == 0)  {
									text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 6: {
				if (currentPlaylist != null) {
					AudioItem item = currentPlaylist.getItem(trackIndex);
					if (item != null) {
						// The item is stored before showDialog because onPrepareDialog for the
						// busy dialog reads infoItem to start the lookup.
						infoItem = item;
						showDialog(DIALOG_TRACK_INFO_BUSY);
					}
				}
					break;
				}
				case 11: {
				if (currentPlaylist != null) {
					AudioItem item = currentPlaylist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
						// Download then play: a PLAY intent for AudioService with the track index,
						// playlist id, manager action prefix and title is wrapped in a
						// PendingIntent that the cache service fires when the download ends.
						int requestCode = IdGenerator.next();
						Playlist playlist = currentPlaylist;
						String title = item.title;
						Intent resultIntent = new Intent("com.mivorio.dev746621.app857611.audio.action.PLAY", null, this, AudioService.class);
						resultIntent.putExtra("com.mivorio.dev746621.app857611.extra.TRACK_INDEX", trackIndex);
						resultIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							resultIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYLIST_ID", playlist.id);
						}
						resultIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYLIST_MANAGER_PREFIX", Audio430212_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							resultIntent.putExtra("com.mivorio.dev746621.app857611.extra.TITLE", title);
						}
						Intent loadIntent = Audio430212_PlaylistManager.createLoadIntent(this, playlistFileName);
						// Fresh request codes from IdGenerator keep these PendingIntents from
						// matching earlier ones, since PendingIntent matching ignores extras and
						// would otherwise reuse an older intent.
						resultIntent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent onCacheEndIntent = PendingIntent.getService(this, requestCode, resultIntent, 0);
						if (onCacheEndIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent with the autoplay extras.
							if (cacheService != null) {
								cacheService.download(item.uri, false, true, onCacheEndIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev746621.app857611.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY_INTENT", onCacheEndIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
					break;
				}
				case 12: {
				if (currentPlaylist != null) {
					AudioItem item = currentPlaylist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
						// Download only: a bound cache service is called directly, otherwise a
						// DOWNLOAD intent with AUTOPLAY false is started.
						if (cacheService != null) {
							cacheService.downloadFile(item.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev746621.app857611.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
					break;
				}
				case 13: {
				// Cancelling needs a bound cache service; without one nothing happens.
				if (currentPlaylist != null && cacheService != null) {
					AudioItem item = currentPlaylist.getItem(trackIndex);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
					break;
				}
				case 14: {
				playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
				playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
				if (audioService != null && currentPlaylist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					// Pause and stop act only when the service is playing this screen's playlist
					// and the chosen row is its current track.
					if (currentPlaylist.isSame(audioServicePlaylist) && currentPlaylist.isCurrentIndex(trackIndex)) {
						audioService.errorCount = 0;
						audioService.setResumeRequested(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
					break;
				}
				case 17: {
				if (audioService != null && currentPlaylist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (currentPlaylist.isSame(audioServicePlaylist) && currentPlaylist.isCurrentIndex(trackIndex)) {
						audioService.errorCount = 0;
						audioService.setResumeRequested(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
					break;
				}
				case 18: {
				if (audioService != null && currentPlaylist != null) {
					boolean refresh = false;
					Playlist audioServicePlaylist = audioService.getPlaylist();
					// Restart: the current track is sought to 0; for another track only its cached
					// progress is reset. Either change redraws the list so rows show the reset
					// progress.
					if (currentPlaylist.isSame(audioServicePlaylist) && currentPlaylist.isCurrentIndex(trackIndex)) {
						audioService.errorCount = 0;
						audioService.setResumeRequested(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(currentPlaylist.getItemUri(trackIndex), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(currentPlaylist.getItemUri(trackIndex), 0);
						refresh = true;                        
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
					break;
				}
				case 19: {
				if (currentPlaylist != null) {
					AudioItem item = currentPlaylist.getItem(trackIndex);
					if (item != null) {
						// Deleting uses the bound cache service when there is one, otherwise a
						// DELETE intent carrying the uri.
						if (cacheService != null) {
							cacheService.deleteItem(item.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev746621.app857611.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
					break;
				}
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
			// Every listed group reports the item as handled, including when its allow flag kept
			// it from acting.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}


	/**
	 * Returns the analytics event name for this activity type.
	 */
	private static String getEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns an application-specific override to handle the custom window color.
	 *
	 * @return true to handle the custom window color within the activity.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio430212_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected boolean isParentReachable() {
		// Uses the shared static parentChecker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}


	/**
	 * Get the SharedPreferences that manages the settings of com.mivorio.dev746621.app857611.AudioActivity.
	 *
	 * @return the SharedPreferences manager.
	 */
	private SharedPreferences getPrefs() {
		// Holds the shuffle and repeat modes, which are kept apart from the per-activity
		// preferences used by saveListState for list position and player state.
		return getSharedPreferences("com.mivorio.dev746621.app857611.AudioActivity", Context.MODE_PRIVATE);
	}


	/**
	 * Gets the repeat mode from the saved settings. If for any reason the mode can't be retrieved, return the default (repeat off).
	 *
	 * @return the retrieved repeat mode.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Enum valueOf throws for a name it does not know instead of returning null, so the
			// fallbacks below are reached only when no preferences object is returned.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			// Fallback order: the local playlist's mode, then the service's, then OFF.
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}


	/**
	 * Gets the shuffle mode from the saved settings. If for any reason the mode can't be retrieved, return the default (sequential).
	 *
	 * @return the retrieved shuffle mode.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// As with the repeat mode, a stored name that is no longer a ShuffleMode throws; the
			// fallbacks apply only when there are no preferences.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}


	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, stored as 0; refreshPlaylistView later scrolls
			// back to this index.
			int vis = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (vis == -1) {
				vis = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", vis);
					if (currentPlaylist != null) {
						// The player state and current track are written only when a playlist
						// exists.
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	/**
	 * True only when the service is bound and holds a playlist that isSame reports as this
	 * screen's; many controls and every AudioServiceReceiver broadcast are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		boolean playing = false;
		if (audioService != null && currentPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			playing = currentPlaylist.isSame(servicePlaylist);
		}
		return playing;
	}


	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			// OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon
			// in the active color, ALL_TRACKS the plain icon in the active color.
			switch (mode) {
				case OFF: {
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}


	private CacheSyncTask cacheSyncTask;


	@Override
	public void onClick(View v) {
		// Play hands the screen's playlist to the service, resets its error count and starts PLAY
		// at the current index, or 0 with no playlist.
		if (v == null) return;
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.errorCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev746621.app857611.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// When the service is playing this playlist, prev and next go to the service;
			// otherwise only the local current index moves and the list is redrawn, so the
			// highlight moves without starting playback.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
			// playlist's field.
			Playlist.ShuffleMode mode = getSavedShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getSavedRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
			switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio430212_activity_title);
		// The controls are inflated from a ViewStub; an inflated id of NO_ID lets the inflated
		// layout keep its own id, which onToolbarSwatchReady looks up as R.id.music_controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// Set the layout and inflate it
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only after the stub is inflated, because they live in the inflated
		// controls layout.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; the field is used without null checks in several
		// places.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}
		boolean rotationPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			rotationPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was interrupted by recreation also counts as pending, so the playlist
			// is reloaded with a maximum age of 0.
			rotationPending = infoItem != null
					? true
					: rotationPending;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			rotationPending = false;
		}
		Intent intent = getIntent();
		// The auto-play request is read only on a fresh launch; after recreation the extra is not
		// applied again.
		if ((intent != null) && (savedInstanceState == null)) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If no load is running: an expandable playlist is loaded from file, with the result
		// arriving as a broadcast; otherwise it is built at once from the four resource arrays and
		// shown.
		if (!Audio430212_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio430212_track_types, R.array.Audio430212_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// For example, with no pending dialog the age is 24 * 60 * 60 * 1000 = 86,400,000
				// milliseconds, one day; with one pending it is 0.
				long maxAge = (showingTrackInfo || rotationPending) ? 0 : 24 * 60 * 60 * 1000;
				startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio430212/playlist_857611_746621_430212";
				builder = builder.addTracks(this, R.array.Audio430212_track_files, R.array.Audio430212_track_titles, R.array.Audio430212_track_descriptions, R.array.Audio430212_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.ownerClassName = getClass().getName();
				currentPlaylist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// A load is already running, as after recreation during a load; only the flags and
			// spinner are restored and the result reaches PlaylistManagerReceiver once onStart
			// registers it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio430212_track_types, R.array.Audio430212_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio430212_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 is the int value of Color.WHITE, 0xFFFFFFFF, so applyToolbarColors takes its colors
		// from the toolbar theme until onToolbarSwatchReady supplies real ones.
		applyToolbarColors(-1);
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
		// runs before each show and does the filling and the lookup start.
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				android.support.v7.app.AlertDialog dialog = builder.create();
				return dialog;
			}
			case DIALOG_TRACK_INFO_BUSY: {
				ProgressDialog bar = new ProgressDialog(this);
				bar.setMessage(getString(R.string.getting_track_info));
				bar.setIndeterminate(true);
				// Backing out of the busy dialog cancels a running lookup and removes the dialog,
				// so the next request builds a fresh dialog and starts a new lookup.
				bar.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							infoItem = null;
							removeDialog(DIALOG_TRACK_INFO_BUSY);
						}
					}
				});
				return bar;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With shareInMenu true the share item keeps its place and gets its icon; otherwise it is
		// removed from the menu.
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for playlists that need refreshing; a spinner requested
		// before the menu existed is started now that refreshItem is set.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	
	@Override
	protected void onDestroy() {
		// A running lookup is cancelled so its callback does not arrive for a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;
		audioService = null;
        super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				handled = true;
				// The list position is saved first because the expanded playlist is shown by
				// refreshPlaylistView, which scrolls back to the saved index.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.shuffle_mode_on: {
				// handled stays false for shuffle items, so they also reach
				// super.onOptionsItemSelected.
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_all: {
				handled = false;
				// Repeat choices are applied only when a playlist exists; otherwise the item goes
				// to super.
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				handled = false;
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				handled = false;
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.share: {
				handled = true;
				String text = "";
				// With a prepared service, the text comes from what it is playing, skipping the
				// no_track placeholder, plus the current item's uri when shareable; otherwise it
				// comes from the playlist's current row.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else {
					if (currentPlaylist != null) {
						if (currentPlaylist.getCurrentIndex() != -1) {
							text = getNowPlayingText(currentPlaylist.getCurrentItem());
						}
					}
				}
				// With nothing built, for example no service and no current index, the station
				// name from stationIndex is shared.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			return handled;
		}
		return true;
	}


	@Override
	protected void onPause() {
        super.onPause();
		// The first fully visible row is saved here so a return to the screen scrolls back to it.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The info views are filled only while showingTrackInfo is true, so a dialog
				// restored after the user closed it shows whatever its views held before.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView;
						textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							// An empty or missing title shows the track_has_no_title text instead.
							String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
							textView.setText(text);
						}
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// Artist, album, year, Shoutcast and description rows follow one rule:
						// heading, divider and text are visible only when the value is non-empty,
						// otherwise all three are GONE.
						boolean visible = trackInfoArtist != null && trackInfoArtist.length() > 0;
						if (visible) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						visible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
						if (visible) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						visible = trackInfoYear != null && trackInfoYear.length() > 0;
						if (visible) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						visible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
						if (visible) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						visible = trackInfoDescription != null && trackInfoDescription.length() > 0;
						if (visible) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Scrolling is posted so it runs after layout has measured the
									// text; scrolling earlier could stop short because the content
									// would not yet be tall enough.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			case DIALOG_TRACK_INFO_BUSY: {
				// The lookup starts here, on each preparation of the busy dialog, using the item
				// stored by the context menu or restored in onCreate.
				AudioItem item = infoItem;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						// Live streams query their status page with StreamInfoTask unless this uri
						// failed before, in which case the info dialog shows at once with empty
						// Shoutcast data.
						if (isNewHtml(item.uri)) {
							final AudioItem itemFinal = item;
							infoItem = itemFinal;
							StreamInfoTask.DownloadCallback callback = new TrackInfoDownloadCallback(this, itemFinal);
							StreamInfoTask metadataTask = new StreamInfoTask(callback);
							// The task is stored so the busy dialog's cancel listener and
							// onDestroy can cancel it.
							infoTask = metadataTask;
							metadataTask.execute(item.uri);
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						final AudioItem itemFinal = item;
						infoItem = item;
						// For files and assets the tags come with the title and description.
						TrackInfoCallback callback = new TrackInfoListener(this, itemFinal);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							infoTask = assetTask;
							try {
								String url = item.uri;
								String folder = currentPlaylist.folder;
								// Asset paths are relative to the playlist folder; for example
								// folder "audio" and uri "a.mp3" open "audio/a.mp3", while an
								// empty folder leaves the uri unchanged.
								if (folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}
								AssetFileDescriptor afd = getAssets().openFd(url);
								assetTask.execute(afd);
							} catch (IOException ex) {
								ex.printStackTrace();
								// The dialog switch is posted so it runs after onPrepareDialog
								// returns, not during it. It shows the title and description.
								if (handler != null)
								handler.post(new ShowTrackInfoTask(this, itemFinal));
							}
						} else {
							// Any item that is neither a live stream nor an asset is read as a
							// file path by FileMetadataTask.
							FileMetadataTask fileTask = new FileMetadataTask(callback);
							infoTask = fileTask;
							fileTask.execute(item.uri);
						}
					}
				} else {
					// With no item to look up, the progress closes and the user is told.
					if (handler != null)
					handler.post(new TrackInfoErrorTask(this));
				}

			}

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The radio item matching the saved shuffle mode is checked, SEQUENTIAL checking
		// shuffle_mode_off and anything else shuffle_mode_on.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int idToCheck = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on; 
				MenuItem checkItem = shuffleMenu.findItem(idToCheck);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Defaults to the off item so an unmatched mode still checks one entry.
				int idToCheck = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: {
						idToCheck = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						idToCheck = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						idToCheck = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem checkItem = repeatMenu.findItem(idToCheck);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the type passed by setRingtoneWithPermission; a grant resumes with
		// the stored pendingTrack, while a denial does nothing further.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending choice is cleared whatever the outcome, so a later result cannot reuse it.
		pendingType = -1;
		pendingTrack = -1;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission; the settings screen
		// reports no grant result, so canWriteSettings is asked again here.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrack != -1) {
					// Continues to the storage permission step with the choice saved before
					// leaving for the settings screen.
					setRingtoneWithPermission(pendingType, pendingTrack);
				}
			} else {
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are rechecked: an EXPANDED status expands again, a SAVED
		// status reloads with a one-day age, and other statuses change nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio430212_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}


	/**
	 * Track index from the AutoPlayTrack extra of a fresh launch, -1 for none; consumed by
	 * whichever of onServiceConnected and refreshPlaylistView first has both playlist and service.
	 */
	int autoPlayTrack = -1;


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is going through a configuration change; onPause resets the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// A lookup in progress is saved so onCreate restores infoItem and treats the rotation as
		// pending.
		if (infoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", infoItem);
		}
		// The keys here must match those read in onCreate, including "LastBad7Html" and
		// "GettingTrackInfo".
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live ScrollView only while the dialog is showing;
		// otherwise the field's last value is saved.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	
	@Override
	protected void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
		// The player type extra is 0 here, as in every intent this screen sends to AudioService.
		if (!serviceConnected && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev746621.app857611.audio.action.START", null, this, AudioService.class);
			int podcastId = 0;
			intent.putExtra("com.mivorio.dev746621.app857611.extra.PLAYER_TYPE", podcastId);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound again whenever it is not connected, because cacheServiceBound
		// turns true only on connection.
		if (!cacheServiceBound) {
			bindService(new Intent("com.mivorio.dev746621.app857611.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// The receivers are registered through the local broadcast manager, so only broadcasts
		// sent through it inside this app arrive; the null checks keep each from being registered
		// twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app857611.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev746621.app857611.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev746621.app857611.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev746621.app857611.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev746621.app857611.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app857611.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev746621.app857611.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app857611.Audio430212.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev746621.app857611.Audio430212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev746621.app857611.Audio430212.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev746621.app857611.Audio430212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev746621.app857611.Audio430212.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// The display is refreshed at once; it falls back to the idle state if the service is not
		// yet connected.
		updateTrackDisplay();
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving one.
		if (playlistExpandable && !Audio430212_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// The sync task is cancelled so it stops between tracks and onPostExecute does not redraw
		// the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still waiting for its connection is released too. The flags are reset so the next
		// onStart binds again.
		if (serviceConnected || serviceBindPending) {
			unbindService(playerConnection);
			serviceConnected = false;
			serviceBindPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title view and seek bar are dropped so updateTrackDisplay looks them up again
		// on the next start.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

    /**
     * Applies the toolbar colors to the music controls.
     *
     * @param windowTint the toolbar background color, or -1 if there is none.
     * @param foreTint   the color for the controls, or -1 to take it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int windowTint, final int foreTint) {
        // Color.WHITE is 0xFFFFFFFF, the int -1, so the "-1 if there is none" case skips this
        // block and a white toolbar leaves the controls' background unchanged.
        if (windowTint != Color.WHITE) {
            toolbarColor = windowTint; // To use for controls layout
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foreTint);
    }

    private int toolbarColor;

    /**
     * Sets the active and inactive colors and applies them to the music controls.
     *
     * @param foreTint the active color, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int foreTint) {
        // A foreTint of -1 equals Color.WHITE, so the text color of the toolbar theme is used; if
        // the theme attribute does not resolve, the colors keep their previous values.
        if (foreTint == Color.WHITE) {
			int tb = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (tb != 0) {
				inactiveColor = activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tb));
			}
		} else {
			activeColor = foreTint;
		}
		// The inactive color is derived from the active one through the toolbar theme; without
		// that theme both colors are the same.
		int tb = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tb != 0) {
			int base = activeColor;
			int inactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, tb), base);
			inactiveColor = inactive;
		} else {
			inactiveColor = activeColor;
		}
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
		// Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
		// tint them by mode afterwards.
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }


	@Override
	protected void onUserLeaveHint() {
	}

	private String statusText;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Runs in the background to bring cache records in line with the files on disk and the
	 * player's state, then redraws the list once if any record changed. It reads the activity's
	 * fields from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {


		Audio430212 activity;


		@Override
		protected Object doInBackground(Object... dummy) {
			boolean needToRefresh = false;
			if (activity.currentPlaylist != null && activity.cacheService != null) {
				boolean permitCaching = CacheSettings.isCachingEnabled();
				// Both settings are read once per run, so a change during the run applies only to
				// the next one.
				boolean keepQueued = CacheSettings.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.currentPlaylist.isSame(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() stands in for the
					// current item so isSameTrack has something to compare with.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = activity.currentPlaylist.size();
					// The loop checks isCancelled between tracks, so onStop's cancel stops it
					// before the next track.
					for (int j = 0; j < numTracks && !isCancelled(); j++) {
						AudioItem item = activity.currentPlaylist.getItem(j);
						if (item != null) {
							String fileName = item.uri;
							boolean same = item.isSameTrack(currentItem);
							if (activity.cacheService.isTracked(fileName)) {
								CacheItem cacheItem = activity.cacheService.getItem(fileName);
								if (cacheItem.downloaded) {
									// A file counts as present only while caching is enabled and
									// the record has a file name whose path exists; for example
									// with caching disabled the downloaded flag is cleared even
									// though the file is still there.
									boolean fileExists = (permitCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
									if (!fileExists) {
										activity.cacheService.setItemFlag(fileName, false);
										needToRefresh = true;
									}
								} else {
									// A record in state DOWNLOADED without the flag gets the flag
									// back when its file exists, or is reset to NONE when it does
									// not.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = (permitCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
										if (fileExists) {
											activity.cacheService.setItemFlag(fileName, true);
										} else {
											activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
										}
										needToRefresh = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are requeued while downloads are allowed, live
								// streams and non-downloadable items excepted.
								if (keepQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}                                            
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A record left as playing or streaming is set to STOPPED when
									// the service is on another playlist or another track.
									if (!playingPlaylist || !same) {
										activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
										needToRefresh = true;
									}
								}
							}
							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playingPlaylist && same) {
								// Currently playing or paused item
								if (activity.audioService.isPlaying()) {
									activity.cacheService.setItemStatus(fileName, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									needToRefresh = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
									needToRefresh = true;
								}
							}
						}
					}
				} else {
					// No audioService
					int numTracks = activity.currentPlaylist.size();
					for (int j = 0; j < numTracks && !isCancelled(); j++) {
						AudioItem item = activity.currentPlaylist.getItem(j);
						if (item != null) {
							String fileName = item.uri;
							if (activity.cacheService.isTracked(fileName)) {
								CacheItem cacheItem = activity.cacheService.getItem(fileName);
								if (cacheItem.downloaded) {
									boolean fileExists = (permitCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
									if (!fileExists) {
										activity.cacheService.setItemFlag(fileName, false);
										needToRefresh = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = (permitCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
										if (fileExists) {
											activity.cacheService.setItemFlag(fileName, true);
										} else {
											activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
										}
										needToRefresh = true;
									}
								}
							}
						}
					}
				}
			}
			return needToRefresh;
		}


		@Override
		protected void onCancelled() {
		}


		@Override
		protected void onPostExecute(Object result) {
			Boolean needToRefresh = (Boolean) result;
			// The list is redrawn on the main thread, and only when some record changed and the
			// task was not cancelled.
			if (!isCancelled() && needToRefresh) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The label is looked up lazily and cached; missing views are skipped silently.
	 */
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


	private void setTrackTitle(String trackTitle) {
		// statusText is recorded even when the view is missing; it is saved with the instance
		// state and compared with the no_track text elsewhere.
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}


	/**
	 * The index is set on the local playlist, and the item is checked through the adapter;
	 * playback starts only when that item exists and the service reference is set.
	 */
	private void playTrack(final int newIndex) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(newIndex);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(newIndex) : null;
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.errorCount = 0;
				audioService.setResumeRequested(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev746621.app857611.extra.TRACK_INDEX", newIndex);
				startService(intent);
				// The title view is dropped so the next update looks it up again.
				titleView = null;
				// If the connection has dropped, the service is bound again with the same intent;
				// otherwise the display is updated at once.
				if (!serviceConnected) {
					serviceBindPending = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateTrackDisplay();
				}
			}
		}
	}


	/**
	 * Ids of the two managed dialogs, shared by onCreateDialog, onPrepareDialog, showDialog and
	 * removeDialog calls.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_BUSY = 3;


	private void updateTrackDisplay() {
		// The seek bar is looked up each time, since onStop drops the cached one.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When the service is not playing this playlist the controls go to an idle state: bar
			// disabled at 0, times 0:00, no_track title, no blinking, list redrawn, then the
			// method returns.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when none is shown yet or it is the
				// placeholder, so a title set by a broadcast is not overwritten.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				String time;
				// -1 means unknown position or duration and is shown as 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					time = TimeFormat.format(position);
				} else {
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTime(time);
				String totalTime;
				int duration = audioService.getDuration();
				if (duration != -1) {
					totalTime = TimeFormat.format(duration);
				} else {
					totalTime = "0:00";
				}
				setTotalTime(totalTime);
				// Polling is started only while playing; progressRunnable then keeps itself going.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}


				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}


				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only on this playlist; the time label follows the
					// thumb even when no seek is made.
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.format(progress));
					}
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}


	private void stopBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service is not playing this screen's playlist,
			// including while it is unbound.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev746621.app857611.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.STATE");
				intent.getIntExtra("com.mivorio.dev746621.app857611.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or unknown.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					case Playing: {
						updateTrackDisplay();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// On stop the title is blanked unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					default: {
						break;
					}
				}
				// After any state change the list is redrawn so row states match the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev746621.app857611.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev746621.app857611.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev746621.app857611.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the placeholder; a stopped player with a real title shown
				// blanks it instead.
				if (s != null && s.length() != 0) {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlayerState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								s = "";
							}
						}
					}
				} else {
					s = getString(R.string.no_track);
				}
				setTrackTitle(s);
			} else if ("com.mivorio.dev746621.app857611.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev746621.app857611.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.ERROR_MESSAGE");
				if (text != null) {
					// The error text replaces the track title; a missing message leaves the title
					// alone.
					setTrackTitle(text);
				}
			}
		}
	}

	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Currently, nothing is done here.
		}
	}


	/**
	 * Carries the service's current track and player state over to a newly loaded playlist
	 * and hands that playlist to the service.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service is on some other playlist that isSame does not match to the new
				// one, the method returns and the service keeps its playlist.
				Playlist.beginComparison();
				if (!servicePlaylist.matches(currentPlaylist)) {
					if (!servicePlaylist.isSame(playlist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service playlist's index is kept when its item there is the service's
					// current item; otherwise the current item is searched in the new playlist,
					// first as an item, then by uri.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// Find the track the service is playing in the new playlist
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = playlist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = playlist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index not found, -1, leaves the new playlist's current index unchanged.
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied so rows in the new list show playing or paused
				// correctly.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev746621.app857611.Audio430212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// preserveCurrent is computed before currentPlaylist is replaced, so it compares
				// the service's playlist with the old one.
				boolean preserveCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(currentPlaylist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				final Playlist newPlaylist = Audio430212_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					// The saved modes replace those read from file, so the preferences stay
					// authoritative.
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// The loaded playlist is saved back once it has been synced and shown.
					savePlaylist();
					if (preserveCurrent) {
						audioService.setPlaylist(currentPlaylist);
						audioService.errorCount = 0;
					}
					updateTrackDisplay();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev746621.app857611.Audio430212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no usable saved file exists, the playlist is rebuilt from the resources.
				expandPlaylist();
			} else if ("com.mivorio.dev746621.app857611.Audio430212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean preserveCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(currentPlaylist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				final Playlist newPlaylist = Audio430212_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// No save is sent here; the expand intent already asks the manager to save
					// after expanding.
					if (preserveCurrent) {
						audioService.setPlaylist(currentPlaylist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev746621.app857611.Audio430212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev746621.app857611.Audio430212.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for an unknown status name; only an expanding error stops the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev746621.app857611.Audio430212.PlaylistManager.action.SAVE", null, this, Audio430212_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME", playlistFileName);
		// The intent carries only the file name, so the playlist is handed to the manager through
		// its static setLoadedPlaylist before the service starts.
		Audio430212_PlaylistManager.setLoadedPlaylist(currentPlaylist);
		startService(intent);
	}


	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev746621.app857611.Audio430212.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio430212_PlaylistManager.class);
		// An empty template playlist with path, modes and owner is stashed in the manager, which
		// fills it from the four resource arrays passed by id.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio430212/playlist_857611_746621_430212";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio430212_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILES_RES_ID", R.array.Audio430212_track_files);
		intent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio430212_track_titles);
		intent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio430212_track_descriptions);
		intent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio430212_track_types);
		intent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.mivorio.dev746621.app857611.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshProgress();
	}


	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					// SHUFFLE only changes the tint and keeps the drawable the button already
					// shows.
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}


	/**
	 * Creates the list adapter if there is none, otherwise updates it,
	 * then restores the list position and starts any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			// The activity serves as click and context-menu listener for the rows.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio430212));
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(currentPlaylist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row saved by saveListState, 0 when none was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// A stopped service starts the requested track; a paused one is restarted only
				// when it is on another playlist, so a paused track of this playlist is not
				// replaced; a playing one is left alone. The request is cleared in each of these
				// cases.
				boolean preserveCurrent = currentPlaylist.isSame(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused()) {
					if (!preserveCurrent) {
						playTrack(autoPlayTrack);
					}
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean preserveCurrent = currentPlaylist.isSame(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused()) {
					if (!preserveCurrent) {
						playTrack(0);
					}
				}
				autoPlayPending = false;
			}
		}
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Starts the refresh progress on the refresh menu item, or marks it pending until that item exists.
	 */
	private void startRefreshProgress() {
		// progressPending records a request made before refreshItem exists, and is false once the
		// spinner is shown.
		progressPending = refreshItem == null;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}


	/*
	 * Stops the refresh progress and clears the flag for waiting for it.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * On error, a stream with no page or no status page keeps its URL in lastBadHtml. Other codes are ignored.
	 */
	final class TrackInfoDownloadCallback implements StreamInfoTask.DownloadCallback {
		private final Audio430212 audio;
		private final AudioItem item;

		TrackInfoDownloadCallback( final Audio430212 audio, final AudioItem item ) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onResult( final ShoutcastInfo extra ) {
			// Forwards the result to showTrackInfo, which posts the dialog switch to the main
			// thread.
			audio.showTrackInfo(item, extra);
		}

		@Override
		public final void onFailure( final String url, final int responseCode ) {
			// Only NOT_A_STATUS_PAGE and NO_PAGE mark the url, so a temporary failure with another
			// code allows a later retry.
			switch ( responseCode ) {
			case StreamInfoTask.NOT_A_STATUS_PAGE:
			case StreamInfoTask.NO_PAGE:
				this.audio.lastBadHtml = url;
				break;
			default:
				break;
			}
		}
	}


	/**
	 * Closes the progress dialog and tells the user that the track info could not be obtained.
	 */
	final class TrackInfoErrorTask implements Runnable {
		private final Audio430212 audio;

		TrackInfoErrorTask( final Audio430212 audio ) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// The progress dialog is removed first, then a long toast tells the user the info is unavailable.
			this.audio.removeDialog( DIALOG_TRACK_INFO_BUSY );
			Toast.makeText( this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
		}
	}
}
