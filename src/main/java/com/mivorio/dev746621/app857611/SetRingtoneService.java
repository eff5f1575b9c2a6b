/*
 * Handles one intent at a time on the IntentService worker thread. It reads the track, folder and
 * sound type from extras and opens the source. It then writes the copy and a media-store row, in
 * an order that depends on the Android version, and makes that row the default. Any IOException or
 * RuntimeException swaps the success intent for an ERROR one, and exactly one local broadcast is
 * sent at the end.
 */
package com.mivorio.dev746621.app857611;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification or alarm sound: the track (an asset under
 * the playlist's folder, or a file) is copied to shared storage, registered with the media store
 * as that kind of sound and made the default. Reports RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the extras keys and the result actions; senders and receivers must use the same
     * one.
     */
    private static final String PREFIX = "com.mivorio.dev746621.app857611.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Copies in 8 KB chunks until read returns -1, so a 20000-byte source is written as 8192, 8192
     * and 3616 bytes. The output is closed even on failure; the input is left to the caller.
     */
    private static void copy(InputStream in, OutputStream stream) throws IOException {
        try (OutputStream out = stream) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type given, the ringtone is used; any type other than alarm or notification also
        // goes to the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        // A null item or a missing asset fails in this resource expression and is still caught
        // below as ERROR; a file track's uri is used as a plain path.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new FileInputStream(item.uri)) {
            String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one kind flag is true for the three known types, and for any other type all
            // three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri sound;
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store names the file and hands out a stream to write it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // Places the file under the chosen standard folder, for example Ringtones/ for a
                // ringtone.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound == null) {
                    throw new IOException("The media store refused " + name);
                }
                // A null stream from openOutputStream makes copy throw NullPointerException, which
                // the catch reports.
                copy(in, getContentResolver().openOutputStream(sound));
            } else {
                // Before API 29 the file is written first; mkdirs's result is unchecked, so a
                // folder that cannot be made shows up as the FileOutputStream's exception.
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                target.getParentFile().mkdirs();
                copy(in, new FileOutputStream(target));
                // DATA points the media store at the file already written; the table is chosen
                // from that path.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (sound == null) {
                    throw new IOException("The media store refused " + target);
                }
            }
            // Reached only after both the copy and the insert succeed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            // String.valueOf gives the text "null" for an exception without a message, so the
            // extra is always set.
            result = new Intent(PREFIX + "ERROR").putExtra("com.mivorio.dev746621.app857611.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
