/*
 * Runs every test once for each of five screens, named by the parameter, and drives each through
 * Screen. A MediaHost is started on its fixed port before each test and stopped after it. Expected
 * rows and types come from the screen's own string arrays, looked up by name, with a playlist
 * entry standing for the three tracks the media host lists. Tests check what a user sees, such as
 * rows, toolbar, toasts, dialogs and shared text, and the AudioService reached through the
 * screen's Host.
 */
package com.mivorio.dev746621.app857611;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import mediahost.MediaHost;

/** Each screen driven as a user does, from opening it to its cache records, with the stand-in media host serving its remote tracks. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    private MediaHost mediaHost;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each name is the class name of the screen's activity under Host.P and the prefix of its
        // resource names.
        return Arrays.asList(new Object[][] { { "Audio430207" }, { "Audio430208" }, { "Audio430210" }, { "Audio430211" }, { "Audio430212" } });
    }

    private final String name;
    private Screen screen;

    public ScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void startMediaHost() throws Exception {
        mediaHost = new MediaHost(MediaHost.PORT);
    }

    @After
    public void stopMediaHost() {
        mediaHost.stop();
    }

    private Screen open(Intent launch) throws Exception {
        // Keeps the latest Screen, which array and the dialog helpers read. Opening again replaces
        // it.
        screen = new Screen(name, launch);
        return screen;
    }

    private Screen open() throws Exception {
        return open(new Intent());
    }

    private String[] array(String kind) {
        Context context = screen.host.app;
        // Resources are found by name; for example, Audio430208 with titles gives the array
        // Audio430208_track_titles. A missing array makes getIdentifier return 0, and
        // getStringArray then throws.
        return context.getResources().getStringArray(
                context.getResources().getIdentifier(name + "_track_" + kind, "array", context.getPackageName()));
    }

    /** The screen's entries, a remote list standing for the stand-in host's three tracks. */
    private List<String> expectedRows() {
        List<String> rows = new ArrayList<>();
        String[] titles = array("titles");
        String[] types = array("types");
        // Titles and types are parallel arrays. A playlist entry expands to the three titles of
        // the media host's list, and any other type stays a single row.
        for (int i = 0; i < titles.length; i++) {
            if (types[i].equals("playlist")) {
                rows.addAll(Arrays.asList("Mivorio Live", "Harbour Bells", "Night Train"));
            } else {
                rows.add(titles[i]);
            }
        }
        return rows;
    }

    private boolean expandable() {
        // Only screens with a playlist entry have a remote list to refresh.
        return Arrays.asList(array("types")).contains("playlist");
    }

    private boolean visible(int id) {
        return screen.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) screen.activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog with a title_text view counts as the info dialog, so any other
        // dialog, or one closed since, gives null.
        return ((dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null)) ? dialog : null;
    }

    private String infoText(int id) {
        TextView text = infoDialog().findViewById(id);
        // A hidden text view reads as empty, so a test can tell an absent section from its
        // content.
        return (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : "";
    }

    /**
     * OK closes the dialog. Robolectric prepares a managed dialog only when it creates it, where
     * Android prepares it on every showDialog: the dialog is dropped so the next one is prepared.
     */
    private void closeInfoDialog() {
        ((AlertDialog) infoDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.activity.removeDialog(2);
    }

    private String sharedText() {
        // Takes the next intent the activity started off the shadow's queue, so each share must be
        // read once and in order.
        return shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsListAndIdleControls() throws Exception {
        open();
        // The rows must match the arrays exactly, including the expanded remote list, before
        // anything is tapped.
        assertEquals(expectedRows(), screen.rows());
        // The toolbar title is the string resource named after the screen, such as
        // Audio430208_activity_title.
        assertEquals(screen.activity.getString(screen.activity.getResources().getIdentifier(name + "_activity_title",
                "string", screen.activity.getPackageName())), screen.toolbarTitle());
        // With nothing played yet, the title is the placeholder, both times read 0:00, and only
        // play is shown.
        assertEquals("No track", screen.text(R.id.track_title));
        assertEquals("0:00 0:00", screen.text(R.id.time_current) + " " + screen.text(R.id.time_total));
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
    }

    @Test
    public void aTapOrAnAutoPlayLaunchPlaysTheTrack() throws Exception {
        open();
        screen.tapRow(1);
        AudioService player = screen.player();
        assertTrue(player.isPlaying());
        assertEquals(expectedRows().get(1), player.getCurrentItem().title);
        assertEquals(expectedRows().get(1), screen.text(R.id.track_title));
        // Row 1's track runs one minute, so the total reads 1:00 and the seek bar's maximum is
        // 60000 milliseconds.
        assertEquals("1:00", screen.text(R.id.time_total));
        assertEquals(60000, ((SeekBar) screen.activity.findViewById(R.id.seekbar)).getMax());
        // The playing row carries the play mark, and pause replaces play.
        assertEquals("▶ " + expectedRows().get(1), screen.rows().get(1));
        assertTrue(!visible(R.id.play) && visible(R.id.pause));
        // The player's notification reopens this screen.
        Intent reopen = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Host.P + name, reopen.getComponent().getClassName());

        // A second launch with AutoPlayTrack 2 starts that row without a tap. The player is
        // reached again through the new screen's host.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals(expectedRows().get(2), screen.player().getCurrentItem().title);
        assertTrue(screen.player().isPlaying());
        // A rotation goes on with the track instead of starting it again.
        int position = screen.player().getCurrentPosition();
        screen.rotate();
        assertTrue(screen.player().getCurrentPosition() > position + 2000);
    }

    @Test
    public void pauseBlinksStopEndsAndPrevNextFollowThePlayerOrTheCursor() throws Exception {
        open();
        // Gives the player an unrelated empty playlist so the buttons move only the screen's
        // cursor. Two next clicks put the cursor mark on row 1 while the player stays stopped.
        screen.player().setPlaylist(new Playlist("Other/list", null, new ArrayList<AudioItem>()));
        screen.click(R.id.next);
        screen.click(R.id.next);
        assertEquals("• " + expectedRows().get(1), screen.rows().get(1));
        assertTrue(screen.player().isStopped());

        // Once row 0 plays, next and previous move the player itself through the screen's list.
        screen.tapRow(0);
        screen.click(R.id.next);
        assertEquals(expectedRows().get(1), screen.player().getCurrentItem().title);
        screen.click(R.id.prev);
        assertEquals(expectedRows().get(0), screen.player().getCurrentItem().title);

        screen.click(R.id.pause);
        assertTrue(screen.player().isPaused());
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        // While paused, the current time blinks: after 500 ms of clock its visibility is the
        // opposite of what it was, whichever state the check began in.
        boolean shown = visible(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(!shown, visible(R.id.time_current));

        // Stop ends playback and leaves the current time shown.
        screen.menu(R.id.stop);
        assertTrue(screen.player().isStopped());
        assertTrue(visible(R.id.time_current));
    }

    @Test
    public void theSeekBarSeeksWhileThisListPlays() throws Exception {
        open();
        screen.tapRow(0);
        SeekBar seekBar = screen.activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag does, then idles the looper so
        // the seek and the view updates run.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The position may move a little past 1500 while the looper runs, hence the 100 ms
        // tolerance. 1500 ms shows as 0:01.
        assertTrue(Math.abs(screen.player().getCurrentPosition() - 1500) < 100);
        assertEquals(1500, seekBar.getProgress());
        assertEquals("0:01", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleTogglesWithAToastAndTheMenuSetsIt() throws Exception {
        open();
        screen.tapRow(0);
        screen.click(R.id.indicator_shuffle);
        // The indicator toggles the mode, shows a toast and stores the enum name under
        // PLAYLIST_MODE in the AudioActivity preferences.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player().getShuffleMode());
        assertEquals("SHUFFLE", screen.activity.getSharedPreferences(Host.P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));

        // Counts toasts before the menu change, so the check proves that setting the mode from the
        // menu shows no toast.
        int toasts = ShadowToast.shownToastCount();
        screen.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.player().getShuffleMode());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void repeatCyclesWithToastsAndPlaybackFollowsIt() throws Exception {
        open();
        List<String> toasts = new ArrayList<>();
        // Three clicks from the starting mode cycle through one track, all tracks and off, with
        // one toast each.
        for (int i = 0; i < 3; i++) {
            screen.click(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList("Repeating the current track", "Repeating all tracks", "Repeat is off"), toasts);

        // With ALL_TRACKS set, the last row plays. 60.1 s of clock runs past its one-minute track,
        // so playback wraps to row 0.
        screen.menu(R.id.repeat_mode_all);
        int last = expectedRows().size() - 1;
        screen.tapRow(last);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player().getRepeatMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60100));
        assertEquals(expectedRows().get(0), screen.player().getCurrentItem().title);
        assertEquals("ALL_TRACKS", screen.activity.getSharedPreferences(Host.P + "AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsWhatPlaysOrTheStationAndARowSharesItsTrack() throws Exception {
        open();
        // With nothing playing, share sends the station; after a tap it sends the playing title,
        // and a row's context item shares that row's title.
        screen.menu(R.id.share);
        assertEquals("Listening to Mivorio Live", sharedText());

        screen.tapRow(0);
        screen.menu(R.id.share);
        assertEquals("Listening to " + expectedRows().get(0), sharedText());

        screen.contextItem(1, R.string.audio_context_menu_share);
        assertEquals("Listening to " + expectedRows().get(1), sharedText());
    }

    @Test
    public void trackInfoShowsTagsOrTheStationAndCancelStopsIt() throws Exception {
        open();
        // The first ASSET row's info dialog shows the item's own title and description.
        int asset = screen.rowOf(AudioItem.TrackType.ASSET);
        screen.contextItem(asset, R.string.audio_context_menu_track_info);
        assertEquals(screen.item(asset).title, infoText(R.id.title_text));
        assertEquals(screen.item(asset).description, infoText(R.id.description_text));
        closeInfoDialog();

        int stream = screen.rowOf(AudioItem.TrackType.STREAM);
        screen.contextItem(stream, R.string.audio_context_menu_track_info);
        // For a stream, the title is the station and the media host's song joined by a blank line,
        // and the status section reports the station online at 64 kbps.
        assertEquals("Mivorio Live\n\n" + MediaHost.SONG, infoText(R.id.title_text));
        assertTrue(infoText(R.id.shoutcast_text).startsWith("Station is online"));
        assertTrue(infoText(R.id.shoutcast_text).contains("64 kbps"));
        closeInfoDialog();

        // Cancelling instead of pressing OK also closes the dialog once the screen settles.
        screen.contextItem(stream, R.string.audio_context_menu_track_info);
        ShadowDialog.getLatestDialog().cancel();
        screen.settle();
        assertNull(infoDialog());
    }

    @Test
    public void aStreamWithNoStatusPageIsRemembered() throws Exception {
        open();
        int stream = screen.rowOf(AudioItem.TrackType.STREAM);
        // With the media host stopped, the status page cannot be fetched and the section is empty.
        // The finally restarts the host, so @After can stop it even if a check fails.
        mediaHost.stop();
        try {
            screen.contextItem(stream, R.string.audio_context_menu_track_info);
            assertEquals("", infoText(R.id.shoutcast_text));
            closeInfoDialog();
        } finally {
            mediaHost = new MediaHost(MediaHost.PORT);
        }
        // Once the host is back, the same stream still shows no status, so the failed fetch is
        // kept rather than tried again.
        screen.contextItem(stream, R.string.audio_context_menu_track_info);
        assertEquals("", infoText(R.id.shoutcast_text));
    }

    @Test
    public void refreshExpandsTheListAgainWithProgressOnTheItem() throws Exception {
        open();
        if (!expandable()) {
            assertNull(menuItem(R.id.refresh));
            return;
        }
        MenuItem refresh = menuItem(R.id.refresh);
        // The refresh item carries an action view only while the refresh runs.
        // performIdentifierAction is called without settle, so that running state can be seen
        // before settle clears it.
        assertNull(refresh.getActionView());
        ((Toolbar) screen.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        screen.settle();
        assertNull(refresh.getActionView());
        assertEquals(expectedRows(), screen.rows());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        open();
        screen.menu(R.id.goto_current_track);
        // Nothing has played, so the item only reports that there is no current track.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheInfoDialogTheTitleAndTheList() throws Exception {
        open();
        screen.tapRow(0);
        int asset = screen.rowOf(AudioItem.TrackType.ASSET);
        screen.contextItem(asset, R.string.audio_context_menu_track_info);

        screen.rotate();

        // The new activity still shows the asset's info dialog, the playing title and the row's
        // play mark.
        assertEquals(screen.item(asset).title, infoText(R.id.title_text));
        assertEquals(expectedRows().get(0), screen.text(R.id.track_title));
        assertEquals("▶ " + expectedRows().get(0), screen.rows().get(0));
    }

    @Test
    public void theCacheRecordsFollowTheFilesAndThePlayer() throws Exception {
        // Registers a map under the cache file's name so the test can seed and read its records.
        // The finally clears the registration even when a check fails.
        AudioCacheMap records = new AudioCacheMap(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", records);
        try {
            open();
            String asset = screen.item(0).uri;
            String file = screen.item(screen.rowOf(AudioItem.TrackType.URL)).uri;
            // The asset is marked PLAYING though nothing plays, and the URL track is flagged
            // cached at the path gone.wav.
            records.setState(asset, CacheItem.CacheState.PLAYING);
            records.setFlag(file, true);
            records.setPath(file, "gone.wav");

            screen.leaveAndReturn();

            // After leaving and returning, the asset's state is back to STOPPED and the URL track
            // is no longer reported cached.
            assertEquals(CacheItem.CacheState.STOPPED, records.getState(asset));
            assertFalse(records.isCached(file));
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }
}
