/*
 * IntentService that loads one saved cache index per request from the app's private files. It
 * reads the index with AudioCacheMap.read and registers the result with AudioCacheService under
 * the file name. It then sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or
 * ERROR. The broadcast carries back the request's file name and MERGE_AND_DELETE flag.
 */
package com.mivorio.dev746621.app857611;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index from the app's files, one request at a time, and registers the map under
 * the file's name before it reports LOADED.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Prefix shared by the extra names and the broadcast actions.
     */
    private static final String P = "com.mivorio.dev746621.app857611.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(P + "extra.FILENAME");
        String result;
        try (InputStream in = openFileInput(fileName)) {
            // Registration happens only after the whole index has been read, so a failed read
            // registers nothing.
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(in));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(P + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P + "extra.FILENAME", fileName);
        // An absent flag is passed on as false.
        broadcast.putExtra(P + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
