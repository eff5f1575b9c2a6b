/*
 * Tests the background tasks that fetch a stream's status page and read asset or file tags, along
 * with SetRingtoneService, under Robolectric. Callbacks append to the shared results list, and
 * each test waits with Host.until for the count it expects, so entries appear in the order the
 * callbacks ran. Tags come from ShadowMediaMetadataRetriever entries registered before the tasks
 * run. Status pages come from local TestServer instances closed at the end of each test.
 */
package com.mivorio.dev746621.app857611;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The track-info tasks the screens' dialog fetches through, and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    /**
     * Collects callback values in arrival order: status info, failure strings made of the URL and
     * code, and tag objects.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
    }

    private StreamInfoTask.DownloadCallback streamCallback() {
        return new StreamInfoTask.DownloadCallback() {
            @Override
            public void onResult(ShoutcastInfo info) {
                results.add(info);
            }

            @Override
            public void onFailure(String url, int code) {
                // Joins the URL and code into one string so a test can check both.
                results.add(url + " " + code);
            }
        };
    }

    @Test
    public void streamTaskReadsTheStatusPageOrReportsWhyNot() throws Exception {
        // Both servers answer /7.html, the status page fetched for a /stream URL. The first
        // returns a comma list; the second returns a page with none.
        try (TestServer station = new TestServer().serve("/7.html", "text/html",
                "<html><body>3,1,5,100,4,128,Band - Song, live</body></html>".getBytes(StandardCharsets.UTF_8));
             TestServer noPage = new TestServer().serve("/7.html", "text/html", "<html>Welcome</html>".getBytes(StandardCharsets.UTF_8))) {
            new StreamInfoTask(streamCallback()).execute(station.url("/stream"));
            Host.until(() -> results.size() == 1);
            ShoutcastInfo info = (ShoutcastInfo) results.get(0);
            // The seven fields map in order to current listeners, status, peak, max, unique,
            // bitrate and song. The song keeps its own comma, so the split stops after the sixth
            // field.
            assertEquals("3 1 5 100 4 128 Band - Song, live", info.currentListeners + " " + info.status + " " + info.peakListeners
                    + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getSongTitle());

            results.clear();
            new StreamInfoTask(streamCallback()).execute(noPage.url("/stream"));
            Host.until(() -> results.size() == 2);
            // A page without the fields gives a failure with code -3, then a result holding the
            // shared empty ShoutcastInfo, compared by identity.
            assertEquals(noPage.url("/stream") + " -3", results.get(0));
            assertSame(ShoutcastInfo.empty(), results.get(1));

            results.clear();
            // Nothing listens on port 1, so the connection fails with code -1, again followed by a
            // second callback.
            new StreamInfoTask(streamCallback()).execute("http://localhost:1/stream");
            Host.until(() -> results.size() == 2);
            assertTrue(((String) results.get(0)).endsWith(" -1"));
        }
    }

    @Test
    public void assetAndFileTasksReadTheTags() throws Exception {
        AssetFileDescriptor asset = host.app.getAssets().openFd("Audio430207/morning.wav");
        // An asset is read through its file descriptor at its offset and length, so the shadow's
        // metadata is keyed by that same data source.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        // The registered exception makes reading broken.mp3 fail, and the file task then reports
        // null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Music/broken.mp3"), new IllegalArgumentException());
        TrackInfoCallback callback = info -> results.add(info);

        new AssetInfoTask(callback).execute(asset);
        // Each task is awaited before the next starts, so results 0, 1 and 2 belong to the asset,
        // song.mp3 and broken.mp3.
        Host.until(() -> results.size() == 1);
        new FileMetadataTask(callback).execute("/sdcard/Music/song.mp3");
        Host.until(() -> results.size() == 2);
        new FileMetadataTask(callback).execute("/sdcard/Music/broken.mp3");
        Host.until(() -> results.size() == 3);

        TrackInfo assetTags = (TrackInfo) results.get(0);
        assertEquals("Mivorio 2026", assetTags.artist + " " + assetTags.year);
        assertEquals("Tones", ((TrackInfo) results.get(1)).album);
        assertNull(results.get(2));
    }

    @Test
    public void aCancelledTaskReportsNothing() throws Exception {
        try (TestServer slow = new TestServer().handle("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                Thread.sleep(1500);
                out.write("1,1,1,1,1,1,x".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // cancelled
            }
        })) {
            // The page takes 1.5 s to answer and the task is cancelled at once. After 2 s and an
            // idle main looper, neither callback has run.
            StreamInfoTask task = new StreamInfoTask(streamCallback());
            task.execute(slow.url("/stream"));
            task.cancel(true);
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(results.isEmpty());
        }
    }

    @Test
    public void setRingtoneServiceMakesAnAssetTheDefaultSound() throws Exception {
        // Records the service's success and error broadcasts, so await can wait on either.
        BroadcastLog log = new BroadcastLog(host.app, Host.P + "SetRingtoneService.RINGTONE_SET", Host.P + "SetRingtoneService.ERROR");
        AudioItem chime = new AudioItem("chime.wav", "Chime", "", AudioItem.TrackType.ASSET);
        Intent intent = new Intent(host.app, SetRingtoneService.class)
                .putExtra(Host.P + "SetRingtoneService.AUDIO_ITEM", chime)
                .putExtra(Host.P + "SetRingtoneService.AUDIO_FOLDER", "Audio430208")
                .putExtra(Host.P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // The success broadcast is awaited before the system setting is read, so the new default
        // is in place.
        host.deliver(intent);

        log.await(Host.P + "SetRingtoneService.RINGTONE_SET");
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        // The default notification URI now opens a copy of the asset, checked by its byte length.
        // Its media row is flagged as a notification under Notifications/.
        try (InputStream copy = host.app.getContentResolver().openInputStream(sound)) {
            assertEquals(16044, copy.readAllBytes().length);
        }
        try (Cursor row = host.app.getContentResolver().query(sound, new String[] { MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals("Notifications/", row.getString(1));
        }

        // The same intent with the asset gone.wav produces the error broadcast, whose message is
        // not empty.
        host.deliver(intent.putExtra(Host.P + "SetRingtoneService.AUDIO_ITEM", new AudioItem("gone.wav", "Gone", "", AudioItem.TrackType.ASSET)));
        assertFalse(log.await(Host.P + "SetRingtoneService.ERROR").getStringExtra(Host.P + "extra.ERROR_MESSAGE").isEmpty());
    }
}
