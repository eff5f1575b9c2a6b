/*
 * IntentService that records one finished download in a named cache index. It uses the map
 * registered with AudioCacheService, or else reads the file, and a missing file starts a new empty
 * map. It sets the key's path, downloaded flag and DOWNLOADED state, then saves the map through
 * AudioCacheSaver.save. The broadcast carries SAVED or ERROR together with every extra of the
 * request. The static notification method also supplies AudioCacheSaver's foreground notice.
 */
package com.mivorio.dev746621.app857611;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache index other than the current one: the registered map, or
 * else the one in its file, is updated and saved.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String P = "com.mivorio.dev746621.app857611.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** The notice the cache's foreground workers show on AudioCacheService's channel. */
    static Notification notification(Context context) {
        // The channel id "audio_caches" is never created here; the notice uses it as given.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.status_updating_cache))
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground in onCreate, before onHandleIntent runs on the worker
        // thread.
        startForeground(R.id.audio_cache_update_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A registered map is changed in place, so after the save the map in memory and
                // the file agree. A map read from the file here is not registered.
                try (InputStream in = openFileInput(fileName)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new index holding only this key.
                    map = new AudioCacheMap(null);
                }
            }
            // Each setter notifies the map's status listener, so a registered map with a listener
            // hears three changes, the last one carrying DOWNLOADED. Maps read or created here
            // have no listener.
            map.setPath(key, intent.getStringExtra(P + "extra.PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // A corrupt index or a failed save leaves the result at ERROR.
            AudioCacheSaver.save(this, fileName, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The request's extras travel back, AUTOPLAY and AUTOPLAY_INTENT among them.
        Intent broadcast = new Intent(P + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
