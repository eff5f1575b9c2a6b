/*
 * Callers open a connection with openConnection, which sends the request and rejects error
 * statuses. They may then test the served type with isUnacceptableContentType, and pass the same
 * connection to download, which copies the body and always disconnects it. Progress flows out
 * through ProgressCallback: the total once, then running byte counts at the interval the callback
 * gives, and each answer can stop the copy. A file under the target name appears only by rename
 * after a full copy.
 */
package com.mivorio.dev746621.app857611;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP plumbing for FileDownloader: opens a GET, checks the served content type and streams the
 * body to a file, reporting progress to a callback that can abort the transfer.
 */
final class HttpDownloadHelper {

    interface ProgressCallback {
        /**
         * The number of bytes between progress reports; it is read again after each report, so it
         * may change while a download runs.
         */
        int getProgressInterval();

        /** Returns true to abort the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloadHelper() {
    }

    /** Opens a GET that follows redirects; an HTTP error status throws, so the result is never null. */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request, so a returned connection is live and its headers can
        // be read.
        final int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            // The connection is dropped before throwing, so a caller owns a connection only when
            // one is returned.
            throw new FileNotFoundException(url + ": HTTP " + status);
        }
        return connection;
    }

    /** True when the response's mime type (without parameters) is one of the listed types. */
    static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        final String contentType = connection.getContentType();
        // A response without a Content-Type header is never rejected.
        if (contentType == null) {
            return false;
        }
        // Parameters and case are dropped first, so "Text/HTML; charset=UTF-8" becomes "text/html"
        // before the comparison.
        final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String unacceptable : mimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the body to a temporary file beside the target and renames it once complete, so an
     * aborted or failed transfer never leaves a partial file under the target's name. Returns
     * false when the callback aborted it.
     */
    static boolean download(HttpURLConnection connection, File file, ProgressCallback callback)
            throws IOException {
        final File partial = new File(file.getPath() + ".part");
        boolean complete = false;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(partial)) {
            // getContentLength gives -1 when the server sends no length, so the callback must
            // accept an unknown total.
            callback.setTotalBytes(connection.getContentLength());
            final byte[] buffer = new byte[8192];
            long done = 0;
            long nextReport = callback.getProgressInterval();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                // With an interval of 65536, a report fires at the first read that reaches 65536
                // bytes and the next at that count plus 65536, so reports follow reads rather than
                // exact multiples.
                if (done >= nextReport) {
                    if (callback.onProgress(done)) {
                        // Returning from inside the try still runs the finally block, which
                        // disconnects and deletes the partial file.
                        return false;
                    }
                    nextReport = done + callback.getProgressInterval();
                }
            }
            // One last report with the full count lets the callback see the finished total.
            complete = !callback.onProgress(done);
        }
        finally {
            connection.disconnect();
            if (!complete) {
                partial.delete();
            }
        }
        // An old target is deleted first, since renameTo onto an existing file can fail.
        if (file.exists() && !file.delete() || !partial.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
        return true;
    }
}
