/*
 * Keeps a per-file map of cached audio downloads and drives the helper services that download,
 * load, save and update it, reacting to their local broadcasts. A call to download marks an item
 * QUEUED, picks its target path, starts FileDownloader and puts the service in the foreground.
 * FileDownloaderReceiver and AudioCacheUpdaterReceiver then move the item through its states,
 * lower activeDownloads, save the map and leave the foreground when the count reaches 0. Maps are
 * handed between this service and the loader and saver through the static cacheMaps registry,
 * keyed by file name. Every status change stamps lastChangeTime, and a SAVED answer from the saver
 * stamps lastSaveTime; comparing the two decides whether a save is needed.
 */
package com.mivorio.dev746621.app857611;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements CacheHandle {
    /**
     * Registry shared by every instance and by any class that calls getCacheMap; it is created on
     * the first registration. ConcurrentHashMap rejects null keys and values, so registerCacheMap
     * turns a null map into a removal and skips null or empty names.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file whose map is cacheMap. Broadcasts carry it as AUDIO_CACHE_FILENAME, and the
     * receivers compare it with the name they get back to decide whether a result belongs to the
     * map in use.
     */
    private String currentFile = "";
    /**
     * Downloads started by download() that have not yet ended in DOWNLOADED, CANCELLED or ERROR.
     * Each receiver that lowers it clamps it at 0.
     */
    private int activeDownloads;
    /**
     * Set by statusListener on every state change, and by the loader receiver after a load or
     * merge. Together with lastSaveTime it drives hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Set when the saver reports SAVED for savingFile; a save of any other name leaves it
     * unchanged.
     */
    private long lastSaveTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File a save is running for. startSaver will not start a second save with the same name, and
     * the saver receiver ignores results for any other name and clears it to "" when a result
     * arrives.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File a plain load is running for. It keeps startLoader from starting the same load twice,
     * and the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR results against it.
     */
    private String loadingFile;
    /**
     * Uris whose downloads this instance counted in activeDownloads. The set is created on first
     * use and set back to null whenever it becomes empty, so isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * File to load once the current save ends; the saver receiver starts its loader and
     * startLoader clears it when that file is loaded.
     */
    private String pendingFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private CacheHandle.StatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Assigned in onCreate. Every send method and every receiver registration uses it, so none of
     * them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Adds, replaces or removes the entry for fileName: a null map removes it. A null or empty
     * name does nothing, and the registry is created lazily on the first valid call.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when no map is registered
     * under that name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Records a "notfound_" flag for fileName in the private "AudioCacheService" preferences,
     * which loadAndMerge reads to skip that file from then on. apply() writes to disk
     * asynchronously, and a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast whose
     * message is the formatted unable_to_delete_file string with the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDeleteResult(String fromUri, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.sendDeletedBroadcast(fromUri, path);
            } else {
                AudioCacheService.this.sendErrorBroadcastWithMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built with the instance and given no status listener here; onCreate attaches statusListener
     * to it or replaces it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Each state change makes hasUnsavedChanges true until the next successful save. The listener
     * then broadcasts STATUS_CHANGE and forwards the change to listener when one is set.
     */
    private CacheHandle.StatusListener statusListener = new CacheHandle.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.sendStatusChangeBroadcast(fromUri, state);
            if (listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    };

    /**
     * The saver receives only the file name, so the map is registered under that name first so the
     * saver can look it up. A null or empty name, a null map, or a name already being saved starts
     * nothing. It uses ContextCompat.startForegroundService, which picks startForegroundService on
     * API 26+ and startService below.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0) && (map != null) && (!fileName.equals(savingFile))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(fileName, map);
            intent.putExtra("com.mivorio.dev746621.app857611.extra.FILENAME", fileName);
            savingFile = fileName;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves whatever map is current under fileName, which need not be currentFile; setCurrentFile
     * uses this to store the old map under the old name.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * When nothing is registered under fileName, a fresh empty map is created, registered and
     * filled by a loader, and the previous map is dropped without merging. Otherwise the
     * registered map is reused, its listeners point at this service, and with merge set the
     * current map's items are folded in. Example: current map A holds downloads and B is
     * registered for "x"; switchToFile("x", true) runs B.mergeFrom(A) and makes B current. Either
     * way currentFile ends as fileName.
     */
    private void switchToFile(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            if ((merge) && (cacheMap != null) && (map != cacheMap)) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = fileName;
    }

    /**
     * Saves under currentFile only when a status change came after the last successful save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();

            saveFile(currentFile);
        }
    }

    /**
     * An empty name is ignored and the same name returns at once. Example: currentFile is "a" and
     * setCurrentFile("b") is called; the map is registered and saved as "a", then "b" is switched
     * to without merging. With no current file yet, the switch merges, so items gathered before
     * any file was chosen carry over. A null fileName throws on length().
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    registerCacheMap(currentFile, cacheMap);
                    saveFile(currentFile);
                } else {
                    switchToFile(fileName, true);
                    return;
                }
            }
            switchToFile(fileName, false);
        }
    }

    /**
     * A name already loading, or a null or empty name, starts nothing. Loading uses plain
     * startService, unlike saving. Starting the load also clears pendingFile when it names this
     * file, so the saver receiver will not load it a second time.
     */
    final void startLoader(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFile))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev746621.app857611.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Both times start at 0, so this is false until the first status change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is created once and reused for every download, so text and progress set by one
     * update stay until overwritten; download() resets the text. Its "audio_cache" channel is
     * created in onCreate on API 26 and later. setOnlyAlertOnce keeps progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; adding a uri that is already present changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null uri, and false when the set has not been created or was reset to null after
     * emptying.
     */
    final boolean isPending(String fromUri) {
        if (pendingDownloads != null) {
            if ((fromUri != null) &&
                    (pendingDownloads.contains(fromUri))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shorthand for download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Reports a finished load or merge under FILENAME, sent from the loader receiver.
     */
    final void sendLoadedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app857611.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev746621.app857611.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that a save or load of fileName was cancelled.
     */
    final void sendCancelledBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app857611.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev746621.app857611.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error report that carries no uri or message in FILE; used for failed saves or loads and for
     * download errors without a message.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app857611.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev746621.app857611.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error report with a readable message; FILE carries the uri or file it concerns.
     */
    final void sendErrorBroadcastWithMessage(String currentUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app857611.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev746621.app857611.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev746621.app857611.extra.FILE", currentUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished download with its source uri and local path.
     */
    final void sendDownloadedBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app857611.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev746621.app857611.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that the local file for fromUri was deleted.
     */
    final void sendDeletedBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app857611.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev746621.app857611.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name(), so receivers have to map it back with
     * CacheState.valueOf.
     */
    void sendStatusChangeBroadcast(String file, CacheItem.CacheState newState) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app857611.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev746621.app857611.extra.STATUS", newState.name());
        intent.putExtra("com.mivorio.dev746621.app857611.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service. onUnbind returns true, so the
        // system calls onRebind on a later bind.
        return new ServiceBinder<>(this);
    }

    /**
     * Order matters: the broadcast manager is fetched first because all receiver registrations use
     * it, and the channel exists before any foreground notification is posted. Each receiver is
     * created and registered once, guarded by a null check, so a second onCreate on the same
     * instance does not register twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService("notification");
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // -1 is Notification.VISIBILITY_SECRET, so the download notification is hidden on a
            // secure lock screen.
            channel.setLockscreenVisibility(-1);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The instance map is replaced when it is missing or is the shared EMPTY sentinel, so
        // statusListener is never attached to the sentinel.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app857611.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev746621.app857611.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev746621.app857611.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev746621.app857611.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev746621.app857611.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app857611.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev746621.app857611.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev746621.app857611.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any save name left from before registration so the first save is not
                // blocked by the duplicate check in startSaver.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app857611.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev746621.app857611.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev746621.app857611.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev746621.app857611.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears any load name for the same reason, so startLoader does not skip the first
                // request.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app857611.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev746621.app857611.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev746621.app857611.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no helper result arrives mid-teardown. Unsaved changes
     * are then handed to the saver, which reads the map from the static registry after this
     * instance lets go of it. Both listeners are detached because a map left in cacheMaps would
     * otherwise keep calling into the destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM do nothing beyond starting the service. For SAVE_CACHE and LOAD_CACHE a
     * missing or empty FILENAME falls back to currentFile; if both are empty, startSaver or
     * startLoader ignores the call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev746621.app857611.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev746621.app857611.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    fileName = currentFile;
                }
            }
            // With ONLY_IF_CHANGED absent or false, the save always runs. With it true, the save
            // runs only if a status change came after the last save.
            if ((!intent.getBooleanExtra("com.mivorio.dev746621.app857611.extra.ONLY_IF_CHANGED", false)) || (hasUnsavedChanges())) {
                saveFile(fileName);
            }
        } else if (action.equals("com.mivorio.dev746621.app857611.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    fileName = currentFile;
                }
            }
            startLoader(fileName);
        } else if (action.equals("com.mivorio.dev746621.app857611.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev746621.app857611.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev746621.app857611.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev746621.app857611.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // 2 is Service.START_NOT_STICKY: if the process is killed, the service is not recreated
        // until a new command arrives.
        return 2;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Returns true if the uri is already pending, if it is already on disk, or if a download was
     * queued. Returns false with no map, an empty uri, or downloads not allowed. Only a started
     * download touches the counter and notification, so repeat requests are not counted twice.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This check comes before the map and uri checks, so a uri still pending returns true even
        // when the map has since been cleared.
        if (isPending(fromUri)) {
            return true;
        }
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // With overwrite set, the cached check is skipped and a new download always starts.
            // Without it, a map entry whose file is gone from disk also falls through to a new
            // download.
            if ((!overwrite) && (cacheMap.isCached(fromUri))) {
                String toPath = cacheMap.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    // Setting READY fires statusListener, so even a cache hit makes
                    // hasUnsavedChanges true.
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev746621.app857611.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev746621.app857611.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(intent);
                    // The file is there already, so a download and play plays it now.
                    if (autoplay && (autoplayIntent != null)) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    return true;
                }
            }
            // When downloads are not allowed, the method returns false and leaves the item's state
            // unchanged.
            if (CacheSettings.isDownloadAllowed()) {
                // QUEUED is set before the path is assigned and the downloader started;
                // cancelDownload checks for QUEUED, so it can cancel from this point on. mkdirs
                // creates any missing parent folders, and its result is ignored when the folder
                // already exists.
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();
                String toPath = cacheMap.buildFilePath (fromUri);
                cacheMap.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", fromUri);
                // The path is read back from the map after setPath, so the downloader writes to
                // whatever the map actually stored.
                intent.putExtra("com.mivorio.dev746621.app857611.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev746621.app857611.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY", autoplay);
                // The downloader returns this name in its broadcasts. FileDownloaderReceiver
                // compares it with currentFile to tell downloads for the current map from those
                // started while another file was current.
                intent.putExtra("com.mivorio.dev746621.app857611.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev746621.app857611.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite parameter only decides
                // whether the cached check above is skipped.
                intent.putExtra("com.mivorio.dev746621.app857611.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev746621.app857611.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Clears the file name left in the shared builder by the previous download's
                // progress updates.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                // Each started download raises activeDownloads. Receivers lower it and drop the
                // foreground state only when it reaches 0.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // The uri is added only after the counter is raised, so every pending uri matches
                // one count that a receiver will later remove.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request; the state is left as it is here and
     * is set to CANCELLED when the downloader's broadcast comes back.
     */
    public final void cancelDownload(String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheState status = cacheMap.getState(fromUri);
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.mivorio.dev746621.app857611.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev746621.app857611.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev746621.app857611.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns false with no map, an empty uri, downloads not allowed, or an item the map does not
     * hold as cached. An empty stored path returns true with nothing changed. The true result
     * comes before a background delete has finished, so callers must wait for the DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cacheMap == null || (fromUri == null) || (fromUri.length() <= 0) || (!CacheSettings.isDownloadAllowed()) || (!cacheMap.isCached(fromUri))) {
            return false;
        }
        final String toPath = cacheMap.getFilePath(fromUri);
        if ((toPath == null) || (toPath.length() <= 0)) {
            return true;
        }
        if (new File(toPath).exists()) {
            // On success the flag is cleared and the state set back to READY, which stamps
            // lastChangeTime so the change will be saved.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteFinished(boolean deleted) {
                    if (deleted) {
                        cacheMap.setFlag(fromUri, false);
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                        sendDeletedBroadcast(fromUri, toPath);
                    } else {
                        sendErrorBroadcastWithMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                    }
                }
            });
            task.execute(toPath);
        } else {
            // With the file already gone, the entry is reset at once and no DELETED broadcast is
            // sent.
            cacheMap.setFlag(fromUri, false);
            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Handles the downloader's broadcasts for each download. A result is acted on when it carries
     * currentFile as its cache name (tracking) or when the current map still knows the uri. Only
     * tracked or pending downloads lower activeDownloads.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.AUDIO_CACHE_FILENAME");
            // A download started under another file name, or with no name, is not tracking.
            boolean tracking = (audioCacheFilename) != null && (audioCacheFilename.equals(currentFile));
            // This branch stands outside the else-if chain below, but each action matches at most
            // one branch. Re-adding a uri that is already pending changes nothing because the set
            // ignores duplicates.
            if ("com.mivorio.dev746621.app857611.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (tracking || cacheMap.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingBroadcast = new Intent();
                    downloadingBroadcast.setAction("com.mivorio.dev746621.app857611.AudioCache.broadcast.DOWNLOADING");
                    downloadingBroadcast.addCategory("android.intent.category.DEFAULT");
                    downloadingBroadcast.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", fromUri);
                    downloadingBroadcast.putExtra("com.mivorio.dev746621.app857611.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingBroadcast);
                }
            }
            String fromUri;
            if ("com.mivorio.dev746621.app857611.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Sets the flag and the DOWNLOADED state before autoplay fires, so a player
                    // started by the PendingIntent sees the item as cached.
                    if (tracking || (cacheMap.isTracked(fromUri))) {
                        String toPath = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.TO_PATH");
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Example: two downloads started give activeDownloads 2. The first
                        // DOWNLOADED lowers it to 1 and the notification stays. The second lowers
                        // it to 0, saves the map if it changed, and stopForeground(true) removes
                        // the notification.
                        if ((tracking) || (isPending(fromUri))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            sendDownloadedBroadcast(fromUri, toPath);
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } else {
                            // Completions this instance did not count are still broadcast but
                            // leave the counter alone.
                            sendDownloadedBroadcast(fromUri, toPath);
                        }
                    }
                    // This runs whenever the cache name differs from currentFile, even when the
                    // current map also tracked the uri, so both files may record the download. An
                    // empty cache name or empty path forwards nothing.
                    if (!tracking) {
                        String toPath = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.TO_PATH");
                        // The download belongs to another cache file: let the updater record it there
                        if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)
                                && (toPath != null) && (toPath.length() > 0)) {
                            Intent sendIntent = new Intent("com.mivorio.dev746621.app857611.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, including
                                // AUTOPLAY and AUTOPLAY_INTENT, so the updater's SAVED answer can
                                // carry them back.
                                sendIntent.putExtras(intent.getExtras());
                            }
                            sendIntent.putExtra("com.mivorio.dev746621.app857611.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            sendIntent.putExtra("com.mivorio.dev746621.app857611.extra.KEY", fromUri);
                            sendIntent.putExtra("com.mivorio.dev746621.app857611.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, sendIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev746621.app857611.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (tracking || cacheMap.isTracked(fromUri))) {
                    long downloaded = intent.getLongExtra("com.mivorio.dev746621.app857611.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev746621.app857611.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.TO_PATH");
                    String path = "";
                    if (toPath != null) {
                        path = toPath;
                        // Keeps only the text after the last '/' or, when there is none, after the
                        // last '\'. Example: "/cache/audio/a.mp3" becomes "a.mp3". A null path
                        // leaves the text empty.
                        int slashIndex = path.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = path.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            path = path.substring(slashIndex+1);
                        }
                    }
                    Notification notification = getNotificationBuilder().setContentText(path).setProgress((int)total, (int)downloaded, false).build();
                    // Reusing the foreground notification's id replaces that notification rather
                    // than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev746621.app857611.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (tracking || cacheMap.isTracked(fromUri))) {
                    // The CANCELLED state is set for any tracked uri; only tracked or pending
                    // downloads also free their count.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if ((tracking) || (isPending(fromUri))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev746621.app857611.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (tracking || cacheMap.isTracked(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.ERROR_MESSAGE");
                    // A non-empty message is passed on with the uri; otherwise the generic error
                    // broadcast goes out without one.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        sendErrorBroadcastWithMessage(fromUri, errorMessage);
                    } else {
                        sendErrorBroadcast();
                    }
                    if ((tracking) || (isPending(fromUri))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's answers for downloads forwarded to another cache file. When the
     * current map did not track the uri, the DOWNLOADED handler leaves its pending entry in place,
     * and these branches clear it and lower the counter. Keys that are no longer pending only
     * produce a DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.mivorio.dev746621.app857611.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.PATH");
                    // AUTOPLAY and AUTOPLAY_INTENT arrive here because the forward copied the
                    // downloader's extras.
                    if (intent.getBooleanExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev746621.app857611.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloadedBroadcast(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloadedBroadcast(key, path);
                    }
                }
            } else if ("com.mivorio.dev746621.app857611.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // A cancelled update ends a pending download without any broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev746621.app857611.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.KEY");
                // An update error ends a pending download without an error broadcast, unlike a
                // download error.
                if ((key != null) && (key.length() > 0) && (isPending(key))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles save results. Any name other than savingFile is ignored, so results of an older or
     * unrelated save do not clear the current one. Each handled result starts the load queued in
     * pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.mivorio.dev746621.app857611.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFile))) {
                    // Stamping the save time makes hasUnsavedChanges false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedBroadcast = new Intent();
                    savedBroadcast.setAction("com.mivorio.dev746621.app857611.AudioCache.broadcast.SAVED");
                    savedBroadcast.addCategory("android.intent.category.DEFAULT");
                    savedBroadcast.putExtra("com.mivorio.dev746621.app857611.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedBroadcast);
                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev746621.app857611.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFile))) {
                    sendCancelledBroadcast(fileName);
                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev746621.app857611.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFile))) {
                    sendErrorBroadcast();
                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles load results. MERGE_AND_DELETE results come from loadAndMerge and merge another file
     * into the current map; plain results come from startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.mivorio.dev746621.app857611.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev746621.app857611.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean mergeSuccessful = false;
                        // Merging the current file into itself is skipped, and no LOADED broadcast
                        // is sent.
                        if ((fileName.length() > 0) && (!fileName.equals(currentFile))) {
                            // The map registered under the loaded name becomes current, after the
                            // old current map's items are merged into it. It is registered under
                            // currentFile, which does nothing when currentFile is empty.
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.mapListener = mapListener;
                                    cacheMap.statusListener = statusListener;
                                    if ((cacheMap != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null)) {
                                        cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;
                                    AudioCacheService.registerCacheMap(currentFile, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files folder. The merged-in file is deleted in the background,
                                // marked not found, and dropped from the registry, so that file is
                                // never merged again.
                                File cacheFile = getFileStreamPath(fileName);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                        @Override
                                        public void onDeleteFinished(boolean result) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(fileName);
                                }
                                mergeSuccessful = true;
                            }
                        }
                        // Stamping the change time makes the next saveIfChanged write the merged
                        // map under currentFile. When no map was registered for the name, nothing
                        // changes and no broadcast goes out.
                        if (mergeSuccessful) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoadedBroadcast(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        // Because the loaded file is current, merging folds items gathered since
                        // the switch into the loaded map, unless the registered map is already the
                        // current object.
                        switchToFile(fileName, true);
                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        sendLoadedBroadcast(fileName);
                        loadingFile = "";
                    } else if (fileName.equals(loadingFile)) {
                        // A load of a file that is not current ends too, so a later request loads it.
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev746621.app857611.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(loadingFile))) {
                    sendCancelledBroadcast(fileName);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev746621.app857611.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is marked not found so loadAndMerge skips it later;
                // in plain mode an error is reported only when it matches the running load.
                fileName = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.FILENAME");
                boolean mergeAndLoad = intent.getBooleanExtra("com.mivorio.dev746621.app857611.extra.MERGE_AND_DELETE", false);
                if (mergeAndLoad) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if ((fileName != null) && (fileName.equals(loadingFile))) {
                    sendErrorBroadcast();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev746621.app857611.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.FILENAME");
                boolean mergeAndLoad = intent.getBooleanExtra("com.mivorio.dev746621.app857611.extra.MERGE_AND_DELETE", false);
                // In merge mode a load error is ignored; the file stays unmarked, so loadAndMerge
                // can try it again.
                if (mergeAndLoad) {
                } else if ((fileName != null) && (fileName.equals(loadingFile))) {
                    sendErrorBroadcast();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Starts a merge load for fileName unless it is empty, marked not found, or already current; a
     * null name throws on length(). It does not set loadingFile, so it neither blocks nor is
     * blocked by startLoader's duplicate check.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean isMarked = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    isMarked = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!isMarked) {
                if (!fileName.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev746621.app857611.extra.FILENAME", fileName);
                    intent.putExtra("com.mivorio.dev746621.app857611.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * False when no map is present, as after onDestroy.
     */
    public final boolean isCached(String file) {
        if (cacheMap != null) {
            return cacheMap.isCached(file);
        }
        return false;
    }

    /**
     * False when no map is present, as after onDestroy.
     */
    public final boolean isTracked(String file) {
        if (cacheMap != null) {
            return cacheMap.isTracked(file);
        }
        return false;
    }

    /**
     * Returns "" rather than null when no map is present.
     */
    public final String getFilePath(String file) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(file);
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is present.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Does nothing when no map is present; otherwise the change goes through the map.
     */
    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, flag);
        }
    }

    /**
     * Does nothing without a map. A change of state fires statusListener, which broadcasts it and
     * marks the cache as changed.
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, status);
        }
    }

    /**
     * Does nothing when no map is present; otherwise the progress is handed to the map.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }
}
