/*
 * Drives a real AudioCacheService, reached through its binder under Robolectric, against a local
 * TestServer that serves a 40000-byte tone and a slow file. A BroadcastLog records the service's
 * local broadcasts. setUp points the cache at audio_cache.dat and settles the host before any test
 * step. tearDown closes the server and unregisters that file's map with null. Each test checks
 * results through the cache's queries, broadcast extras, files on disk and the foreground
 * notification.
 */
package com.mivorio.dev746621.app857611;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The audio cache through its binder and intents, its workers run as Android would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = Host.P;
    private static final String BROADCAST = P + "AudioCache.broadcast.";

    /**
     * Filled with the byte 3 in setUp so the downloaded file can be compared byte for byte.
     */
    private final byte[] audio = new byte[40000];
    private Host host;
    private AudioCacheService cache;
    private TestServer server;
    private BroadcastLog log;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(audio, (byte) 3);
        host = new Host();
        server = new TestServer().serve("/tone.wav", "audio/wav", audio)
                .serveSlowly("/slow.wav", "audio/wav");
        // Listens for all seven result actions, so a test can await any of them or count repeats.
        log = new BroadcastLog(host.app, BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
                BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR", BROADCAST + "DOWNLOADING");
        Intent bind = new Intent(P + "AudioCache.action.START", null, host.app, AudioCacheService.class);
        // Reached as a client would reach it, through the ServiceBinder's weak reference.
        cache = (AudioCacheService) ((ServiceBinder<?>) host.service(AudioCacheService.class).onBind(bind)).serviceRef.get();
        cache.setCurrentFile("audio_cache.dat");
        host.settle();
    }

    @After
    public void tearDown() {
        server.close();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /**
     * Handed to download; autoplays counts how often its test.AUTOPLAY broadcast was sent.
     */
    private PendingIntent autoplay() {
        return PendingIntent.getBroadcast(host.app, 1, new Intent("test.AUTOPLAY"), 0);
    }

    private int autoplays() {
        int count = 0;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            count += "test.AUTOPLAY".equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void downloadKeepsTheFileAndItsRecordThenPlays() throws Exception {
        String uri = server.url("/tone.wav");
        assertTrue(cache.download(uri, false, true, autoplay()));
        // The notification is attached while the download runs and detached once it ends, which
        // the last assertion checks.
        assertTrue(shadowOf(cache).isLastForegroundNotificationAttached());
        host.settle();

        Intent done = log.await(BROADCAST + "DOWNLOADED");
        String path = done.getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = cache.getItem(uri);
        assertTrue(item.downloaded && cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(path, cache.getFilePath(uri));
        // The same path is found both by uri and by the item's file name.
        assertEquals(path, cache.getFilePath(item.fileName));
        assertEquals(1, autoplays());
        assertFalse(shadowOf(cache).isLastForegroundNotificationAttached());
    }

    @Test
    public void aFileInTheCacheIsAnsweredAtOnceAndARefusedRequestLeavesNoNotice() {
        String uri = server.url("/tone.wav");
        // The first download, without autoplay, fills the cache; the second is answered from it
        // and still fires autoplay exactly once.
        cache.download(uri, false, false, null);
        host.settle();

        assertTrue(cache.download(uri, false, true, autoplay()));
        assertEquals(uri, log.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(1, autoplays());
        // An empty uri is refused with false, leaving no notification and no second DOWNLOADED.
        assertFalse(cache.download("", false, false, null));
        assertFalse(shadowOf(cache).isLastForegroundNotificationAttached());
        assertEquals(1, log.all(BROADCAST + "DOWNLOADED").size());
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = server.url("/tone.wav");
        cache.download(uri, false, false, null);
        host.settle();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        assertTrue(cache.deleteItem(uri));
        host.settle();

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // The item stays known, but in state READY, and DELETED carries the removed file's
        // absolute path.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        assertEquals(file.getAbsolutePath(), log.await(BROADCAST + "DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void cancelStopsARunningDownloadAndReportsItsError() throws Exception {
        String uri = server.url("/slow.wav");
        cache.download(uri, false, false, null);
        // The download service is started by hand so the slow request is under way, confirmed by
        // DOWNLOADING, before the cancel.
        Intent download = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(download, 0, 1);
        log.await(BROADCAST + "DOWNLOADING");

        cache.cancelDownload(uri);
        host.settle();
        // Cancellation finishes on another thread, so the test settles repeatedly for up to 10 s;
        // the assertion after the loop reports a timeout.
        long end = System.currentTimeMillis() + 10000;
        while ((cache.getItem(uri).state != CacheItem.CacheState.CANCELLED) && (System.currentTimeMillis() < end)) {
            host.settle();
        }

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        // The cancelled download leaves no partial file behind.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(shadowOf(cache).isLastForegroundNotificationAttached());

        // A missing file answers 404; the second ERROR is awaited because the cancelled download
        // caused the first.
        cache.download(server.url("/missing.wav"), false, false, null);
        host.settle();
        Intent error = log.await(BROADCAST + "ERROR", 2);
        assertEquals(server.url("/missing.wav"), error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void theIndexIsSavedAndLoadedBack() {
        // A state, a downloaded flag and a progress value are set, and all three must survive a
        // save and a load.
        cache.setItemStatus("http://localhost:8746/stream", CacheItem.CacheState.STREAMING);
        cache.setItemFlag("http://localhost:8746/files/harbour.wav", true);
        cache.setItemProgress("http://localhost:8746/files/harbour.wav", 1500);
        // ONLY_IF_CHANGED still saves, since the calls above changed the index.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        host.settle();
        log.await(BROADCAST + "SAVED");

        // Unregistering means the restarted service does not find the map registered in memory.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setCurrentFile("audio_cache.dat");
        host.settle();

        log.await(BROADCAST + "LOADED");
        assertEquals(CacheItem.CacheState.STREAMING, restarted.getItem("http://localhost:8746/stream").state);
        CacheItem file = restarted.getItem("http://localhost:8746/files/harbour.wav");
        assertTrue(file.downloaded);
        assertEquals(1500, file.progress);
    }

    @Test
    public void aScreensOldIndexIsMergedInAndRemoved() throws Exception {
        // The old index is saved under a screen's file name with a QUEUED entry, while the live
        // cache holds a PAUSED stream.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState("http://localhost:8746/files/night-train.wav", CacheItem.CacheState.QUEUED);
        AudioCacheSaver.save(host.app, "Audio430211_cache.dat", old);
        cache.setItemStatus("http://localhost:8746/stream", CacheItem.CacheState.PAUSED);

        cache.loadAndMerge("Audio430211_cache.dat");
        host.settle();

        // After the merge both entries are present and the old file is gone.
        assertEquals("Audio430211_cache.dat", log.await(BROADCAST + "LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("http://localhost:8746/files/night-train.wav").state);
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItem("http://localhost:8746/stream").state);
        assertFalse(host.app.getFileStreamPath("Audio430211_cache.dat").exists());

        // Merging the deleted file again starts no service.
        cache.loadAndMerge("Audio430211_cache.dat");
        assertEquals(null, shadowOf(host.app).getNextStartedService());
    }
}
