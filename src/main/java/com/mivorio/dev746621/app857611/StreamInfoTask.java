/*
 * doInBackground runs off the main thread and fetches the page from the stream's host. It records
 * the outcome in the failure field. onPostExecute reads that field on the main thread; AsyncTask
 * runs it only after doInBackground returns.
 */
package com.mivorio.dev746621.app857611;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, the 7.html at the root of the stream's server. A stream with
 * no usable page is reported to onFailure first; onResult then gets ShoutcastInfo.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** The page could not be read. */
    static final int NO_PAGE = -1;
    /** The page is not a status page. */
    static final int NOT_A_STATUS_PAGE = -3;

    public interface DownloadCallback {
        void onResult(ShoutcastInfo info);

        /** The stream's uri, and NO_PAGE, NOT_A_STATUS_PAGE or the HTTP status the page had. */
        void onFailure(String url, int code);
    }

    private final DownloadCallback callback;
    private String streamUri;
    private int failure;

    public StreamInfoTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        streamUri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast answers other clients with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200, such as 404, is passed on as the code.
                    failure = connection.getResponseCode();
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    ShoutcastInfo info = ShoutcastInfo.parse(Playlist.readText(in));
                    // Zero means success; the code is reported only when info is null.
                    failure = (info == null) ? NOT_A_STATUS_PAGE : 0;
                    return info;
                }
            } finally {
                // Runs after the body stream is closed or after an error status.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers malformed URLs, failed connections and 15-second timeouts, all of which are
            // IOExceptions.
            failure = NO_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // onFailure comes before onResult, so a callback can note the error before it handles the
        // empty result.
        if (info == null) {
            callback.onFailure(streamUri, failure);
        }
        callback.onResult((info != null) ? info : ShoutcastInfo.empty());
    }
}
