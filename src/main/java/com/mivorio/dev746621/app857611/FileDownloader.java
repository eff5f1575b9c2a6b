/*
 * Downloads one URI per queued intent to a file or directory and reports each stage as a local
 * broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. onHandleIntent runs one
 * intent at a time on the IntentService worker thread and calls downloadFile. downloadFile holds a
 * Wi-Fi lock and streams the body through HttpDownloadHelper, with a ProgressReporter as the
 * callback. CANCEL intents are handled in onStartCommand on the main thread and never queued. A
 * cancel either flags the running download through the volatile fields, or stores a queued URI in
 * cancelledUris so that onHandleIntent skips it later.
 */
package com.mivorio.dev746621.app857611;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast method can use
     * it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download and read from the main thread, so a cancel can reach the reporter
     * of the download in progress.
     */
    volatile ProgressReporter progressReporter;

    /**
     * Together with timestamp, this names the intent being handled, so onStartCommand can tell
     * whether a cancel targets it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /** Queued downloads cancelled before they started. */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns the target file after a download, or the existing file when overwrite is false.
     * Returns null when either argument is null, or after an IOException that has already been
     * broadcast as ERROR. Throws IllegalArgumentException when a directory target gives no file
     * name.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

        File file = null;

        if ((fromUri != null) && (toPath != null)) {
            file = new File(toPath);

            // For a directory, the name comes from the URI. For example, a URI ending in
            // /report.pdf with toPath "/sdcard/dl" gives /sdcard/dl/report.pdf.
            if (file.isDirectory()) {
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);
            }
        }

        if (file == null) {
            return null;
        }

        // This skips the network and the DOWNLOADING broadcast, but onHandleIntent still
        // broadcasts DOWNLOADED for the existing file.
        if (!overwrite && file.exists()) {
            return file;
        }

        final WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Appkit-FileDownloader");

        try {
            if (lock != null) {
                // Without reference counting, one release frees the lock however often it was
                // acquired. If acquire fails, the error is logged and the download goes on without
                // the lock.
                lock.setReferenceCounted(false);

                try {
                    lock.acquire();
                }
                catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }

            final String finalOutputPath = file.getAbsolutePath();

            {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev746621.app857611.FileDownloader.broadcast.DOWNLOADING");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    progressIntent.putExtras(originalIntent.getExtras());
                }
                progressIntent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.mivorio.dev746621.app857611.extra.TO_PATH", finalOutputPath);
                broadcastManager.sendBroadcast(progressIntent);
            }

            try {
                // The local copy keeps this download bound to its own reporter, even if the field
                // is read elsewhere.
                progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
                final ProgressReporter reporter = progressReporter;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                final HttpURLConnection connection = HttpDownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // The rejection is thrown as FileNotFoundException, an IOException, so it
                    // takes the same path as network errors: an ERROR broadcast and a null return.
                    if ((unacceptableMimeTypes != null) && HttpDownloadHelper.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloadHelper.download(connection, file, reporter);
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                broadcastError(fromUri, ioe.getMessage(), originalIntent);
                return null;
            }
        }
        finally {
            // Runs on every exit, including the early return from the catch block and unchecked
            // exceptions such as the IllegalArgumentException above.
            if ((lock != null) && (lock.isHeld())) lock.release();
        }

        return file;
    }

    /**
     * putExtras(Intent) copies all extras of the original intent, then the URI extra is set on top
     * of them.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.mivorio.dev746621.app857611.FileDownloader.broadcast.CANCELLED");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            progressIntent.putExtras(originalIntent);
        }
        progressIntent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(progressIntent);
    }

    /**
     * The message comes from the exception and may be null. Listeners get the original extras plus
     * FROM_URI and ERROR_MESSAGE.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev746621.app857611.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            errorIntent.putExtras(originalIntent);
        }
        errorIntent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev746621.app857611.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active reporter, so a download still running stops
        // broadcasting progress and sees the cancel at its next progress callback.
        cancelled = true;

        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev746621.app857611.extra.TIMESTAMP", 0);
        // remove both reports and consumes a cancel recorded while this URI was queued, so a later
        // request for the same URI is not skipped.
        cancelled = cancelledUris.remove(fromUri);

        final String destPath = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev746621.app857611.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, an existing file is downloaded again and overwritten.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev746621.app857611.extra.OVERWRITE", true);

        if ((fromUri == null) || (destPath == null)) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
        else {
            // A URI cancelled while queued is not downloaded. The flag is checked again
            // afterwards, because a cancel can arrive during the download.
            final File file = cancelled ? null : downloadFile(fromUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // A cancel during the download yields CANCELLED instead of DOWNLOADED, even if
            // downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            }
            else if (file != null) {
                Intent completeIntent = new Intent();
                completeIntent.setAction("com.mivorio.dev746621.app857611.FileDownloader.broadcast.DOWNLOADED");
                completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    completeIntent.putExtras(intent.getExtras());
                }
                completeIntent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", fromUri);
                completeIntent.putExtra("com.mivorio.dev746621.app857611.extra.TO_PATH", file.getAbsolutePath());
                broadcastManager.sendBroadcast(completeIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)) {
            final String action = intent.getAction();
            if ((action != null) && action.equals("com.mivorio.dev746621.app857611.FileDownloader.action.CANCEL")) {
                final String fileUri = intent.getStringExtra("com.mivorio.dev746621.app857611.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.mivorio.dev746621.app857611.extra.TIMESTAMP", 0);

                // A request older than the running download does not cancel it; a missing URI cancels regardless.
                final boolean isCurrent = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);

                // A null URI cancels the running download, and an empty URI cancels nothing. The
                // same URI with an older timestamp is ignored and not queued: for example, a
                // running download at 200 and a cancel at 150. The same URI with a timestamp of 0
                // or 250 cancels it.
                if ((fileUri == null) || ((fileUri.length() > 0) && fileUri.equals(this.fromUri) && isCurrent)) {
                    cancelled = true;

                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // onHandleIntent reports CANCELLED once the running download returns.
                }
                else if ((fileUri.length() > 0) && !fileUri.equals(this.fromUri)) {
                    // This entry is removed when the matching intent reaches onHandleIntent, which
                    // then broadcasts CANCELLED without downloading.
                    cancelledUris.add(fileUri);
                }
                // A cancel is not queued as a download.
                return START_NOT_STICKY;
            }
        }

        // Every intent that is not a cancel goes into the normal IntentService queue and is
        // handled in order by onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The HttpDownloadHelper callback for one download. It broadcasts progress, and it passes the
     * cancel flag back through the return value of onProgress.
     */
    private final class ProgressReporter implements HttpDownloadHelper.ProgressCallback {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressInterval() {
            // Takes the larger of 5% of the total and 2097152 bytes. For example, 104857600 total
            // bytes give 5242880. 10485760 bytes give 524288, so 2097152 is used. Before
            // setTotalBytes runs, the total is 0, so this returns 2097152.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and true is returned to the
            // helper.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev746621.app857611.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    progressIntent.putExtras(originalIntent.getExtras());
                }
                progressIntent.putExtra("com.mivorio.dev746621.app857611.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.mivorio.dev746621.app857611.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("com.mivorio.dev746621.app857611.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // The stored total sets the progress interval and is sent as TOTAL_BYTES in each
            // progress broadcast.
            this.totalBytes = totalBytes;
        }
    };
}
