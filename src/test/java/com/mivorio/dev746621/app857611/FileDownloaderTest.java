/*
 * Tests the file download service against a local test server that serves a 3 MiB audio body, an
 * HTML page and a slow audio stream. Each download is a start command carrying the source URL, the
 * target path, an Accept header, a timestamp and the refused MIME types. The command returns at
 * once, and results are read from the service's broadcasts as recorded by BroadcastLog. Cancels
 * name a download only by its source URL.
 */
package com.mivorio.dev746621.app857611;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.mivorio.dev746621.app857611.";
    private static final String BROADCAST = P + "FileDownloader.broadcast.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * 3 × 1024 × 1024 = 3145728 bytes, all set to 7, so the written file can be compared byte for
     * byte.
     */
    private final byte[] audio = new byte[3 * 1024 * 1024];
    private TestServer server;
    private BroadcastLog log;
    private FileDownloader downloader;
    private int startId;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(audio, (byte) 7);
        server = new TestServer()
                .serve("/track.mp3", "audio/mpeg", audio)
                .serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes())
                .serveSlowly("/slow.mp3", "audio/mpeg");
        // Created only for its side effects: it resets the broadcast manager before the log
        // registers and sets up storage.
        new Host();
        log = new BroadcastLog(context, BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
                BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private File download(String path, String name) {
        File target = new File(context.getCacheDir(), name);
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", server.url(path));
        intent.putExtra(P + "extra.TO_PATH", target.getAbsolutePath());
        intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        // text/html is refused, which is why the page download ends in an error.
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        downloader.onStartCommand(intent, 0, ++startId);
        return target;
    }

    private void cancel(String path) {
        Intent intent = new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", server.url(path));
        intent.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        downloader.onStartCommand(intent, 0, ++startId);
    }

    @Test
    public void downloadReportsProgressAndWritesTheServedBytes() throws Exception {
        File target = download("/track.mp3", "track.mp3");

        Intent done = log.await(BROADCAST + "DOWNLOADED");
        // The expected order is one DOWNLOADING, two PROGRESS and one DOWNLOADED; the second
        // PROGRESS carries the full total of 3145728 bytes.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), log.actions());
        assertEquals(target.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(audio.length, log.all(BROADCAST + "PROGRESS").get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertArrayEquals(audio, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void unacceptableContentTypeEndsInError() {
        File target = download("/page", "page.mp3");

        Intent error = log.await(BROADCAST + "ERROR");
        assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A refused content type is expected to leave no file at the target path.
        assertFalse(target.exists());
    }

    @Test
    public void aRequestWithNoExtrasEndsInError() {
        downloader.onStartCommand(new Intent(context, FileDownloader.class), 0, ++startId);

        assertEquals("Invalid parameters.", log.await(BROADCAST + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningAndAQueuedDownloadOnly() {
        // Starts the slow download, queues the track and the page behind it, and waits for the
        // first progress so that the slow one is the running one.
        File slow = download("/slow.mp3", "slow.mp3");
        File queued = download("/track.mp3", "queued.mp3");
        download("/page", "page.mp3");
        log.await(BROADCAST + "PROGRESS");

        cancel("/track.mp3");
        cancel("/slow.mp3");

        log.await(BROADCAST + "ERROR");
        // The running download's cancel is expected to be reported before the queued one's, even
        // though the queued one was cancelled first. The page then runs and fails on its type, and
        // no file or completion remains.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "CANCELLED", "CANCELLED", "DOWNLOADING", "ERROR"), log.actions());
        assertEquals(server.url("/slow.mp3"), log.all(BROADCAST + "CANCELLED").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(server.url("/track.mp3"), log.all(BROADCAST + "CANCELLED").get(1).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(slow.exists());
        assertFalse(queued.exists());
        assertTrue(log.all(BROADCAST + "DOWNLOADED").isEmpty());
    }
}
