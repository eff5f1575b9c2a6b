/*
 * IntentService that writes the cache map registered with AudioCacheService under a file name to
 * that private file. It then broadcasts SAVED or ERROR with the file name. While alive it runs in
 * the foreground, showing the notice built by AudioCacheUpdater. Its static save does the writing
 * for both this service and AudioCacheUpdater.
 */
package com.mivorio.dev746621.app857611;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes the cache map registered under a file's name to that file in the app's files. */
public class AudioCacheSaver extends IntentService {
    private static final String P = "com.mivorio.dev746621.app857611.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going to the foreground in onCreate means this happens before any request is handled. It
        // uses its own notification id.
        startForeground(R.id.audio_cache_save_notification, AudioCacheUpdater.notification(this));
    }

    /** Written beside the file and renamed over it, so a failed write leaves the old index whole. */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        File target = context.getFileStreamPath(fileName);
        // For an index named "cache", the data goes to "cache.part" in the same files folder.
        File partial = new File(target.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(partial)) {
            // The map is written and the stream closed before the rename, so the rename only ever
            // moves a finished file.
            map.write(out);
        }
        // If the rename fails, the target keeps its old contents and an IOException is thrown.
        if (!partial.renameTo(target)) {
            throw new IOException("Unable to write " + target);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(P + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // The result stays ERROR both when no map is registered under the name and when the write
        // fails.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(P + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
