/*
 * Tests the station's playlist jobs through StationHarness, which opens the station screen,
 * records the PlaylistManager broadcasts in order and settles queued services and the looper. Each
 * test reads the outcome three ways: the broadcast list, the status the manager stored, and the
 * rows or refresh item on screen. The server is started once for the class, and a test that needs
 * it down cuts it off and always restores it.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The first station's playlist jobs as the app joins them: the screen, its PlaylistManager and the
 * stand-in server that serves the station's .pls file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    private static final String STATION = "Shoutcastradio_1599840314_8d50727fce";
    private static final String FILE = STATION + "_playlist.json";
    /**
     * Title expected in row 2, the entry that the saved playlist holds as a live stream.
     */
    private static final String RELAY_TITLE = "Station 1599840314 relay";

    private StationHarness harness;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is static and started once for the class, before any harness is created.
        StationHarness.startServer();
    }

    @Before
    public void setUp() throws Exception {
        harness = StationHarness.create();
    }

    @Test
    public void firstStartExpandsThePlaylistFileAndSavesTheResult() throws Exception {
        List<String> broadcasts = harness.recordPlaylistBroadcasts(STATION);
        Activity screen = harness.openFromLauncher(STATION);

        // With nothing saved yet, the load reports NOT_FOUND, and the playlist is then expanded
        // and saved, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, Shoutcastradio_1599840314_8d50727fce_PlaylistManager.readStatus(harness.app));
        assertEquals(RELAY_TITLE, rowTitle(screen, 2));
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(harness.app, FILE);
        // Index 2 is read back from the saved file, so the check covers what was written to disk
        // and not only what the screen shows.
        AudioItem relay = saved.getPlaylist(harness.app).getItem(2);
        assertEquals("http://127.0.0.1:8000/stream", relay.uri);
        assertEquals(AudioItem.Type.LIVE_STREAM, relay.type);
        // The refresh item's action view shows progress, and it must be collapsed once the first
        // start has settled.
        assertFalse(refreshItem(screen).isActionViewExpanded());
    }

    @Test
    public void laterStartLoadsTheSavedPlaylistUntilItIsOlderThanADay() throws Exception {
        harness.openFromLauncher(STATION);
        // The first opening saves the playlist, so the next opening has a file to load.
        harness.closeScreen();

        List<String> broadcasts = harness.recordPlaylistBroadcasts(STATION);
        Activity restarted = harness.openFromLauncher(STATION);
        // A fresh saved playlist is loaded instead of expanded, and is still saved afterwards.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(RELAY_TITLE, rowTitle(restarted, 2));
        harness.closeScreen();

        File file = new File(harness.app.getFilesDir(), FILE);
        // 25 hours back puts the file past the one-day limit, so the load reports STALE and
        // expansion runs again.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        // The recorder list is cleared but keeps recording, so only the third opening's broadcasts
        // are compared.
        broadcasts.clear();
        harness.openFromLauncher(STATION);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
    }

    @Test
    public void stoppedWhileItsSavedPlaylistLoadsShowsItWhenStartedAgain() throws Exception {
        harness.openFromLauncher(STATION);
        harness.closeScreen();

        // Built by hand rather than through the harness, so the screen can be paused and stopped
        // at chosen points.
        ActivityController<Shoutcastradio_1599840314_8d50727fce> screen = Robolectric.buildActivity(
                Shoutcastradio_1599840314_8d50727fce.class,
                new Intent(harness.app, Shoutcastradio_1599840314_8d50727fce.class)).setup().pause();
        // The load ends while the screen is paused; its result reaches the screen only after it stops.
        Intent load = shadowOf(harness.app).getNextStartedService();
        // The first service the paused screen started is the load of the saved playlist.
        assertEquals(Shoutcastradio_1599840314_8d50727fce_PlaylistManager.ACTION_LOAD, load.getAction());
        // Runs the load synchronously on this thread while the screen is still only paused.
        Robolectric.buildService(Shoutcastradio_1599840314_8d50727fce_PlaylistManager.class, load).create().get()
                .onHandleIntent(load);
        screen.stop();
        harness.settle();
        // Restarting and resuming must bring the loaded playlist to the screen. The settles before
        // and after let the queued work finish.
        screen.restart().resume();
        harness.settle();

        assertEquals(RELAY_TITLE, rowTitle(screen.get(), 2));
    }

    @Test
    public void refreshExpandsAgainWithItsProgressShown() throws Exception {
        // Recording starts after the first opening, so only the refresh's broadcasts are listed.
        Activity screen = harness.openFromLauncher(STATION);
        List<String> broadcasts = harness.recordPlaylistBroadcasts(STATION);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The progress view is expanded as soon as the click is handled, before any job has run.
        assertTrue(refreshItem(screen).isActionViewExpanded());
        harness.settle();

        assertFalse(refreshItem(screen).isActionViewExpanded());
        // A refresh skips loading and goes straight to expanding and saving.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(RELAY_TITLE, rowTitle(screen, 2));
    }

    @Test
    public void serverDownEndsInErrorExpandingAndStopsTheProgress() throws Exception {
        Activity screen = harness.openFromLauncher(STATION);
        List<String> broadcasts = harness.recordPlaylistBroadcasts(STATION);

        // Cutting off inside try with finally restores the server even if the refresh throws, so
        // later tests still reach it.
        StationHarness.cutOffServers(true);
        try {
            shadowOf(screen).clickMenuItem(R.id.refresh);
            harness.settle();
        } finally {
            StationHarness.cutOffServers(false);
        }

        // Only an error broadcast comes, with no PLAYLIST_SAVED after it.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), broadcasts);
        assertEquals(PlaylistStatus.ERROR_EXPANDING,
                Shoutcastradio_1599840314_8d50727fce_PlaylistManager.readStatus(harness.app));
        // The progress must stop after a failure too.
        assertFalse(refreshItem(screen).isActionViewExpanded());
    }

    private static MenuItem refreshItem(Activity screen) {
        // The refresh item is looked up in the toolbar's own menu.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static String rowTitle(Activity screen, int position) {
        // A view holder exists only for a row that has been laid out, so position 2 must be on
        // screen or the lookup returns null and this throws.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title_text))
                .getText().toString();
    }
}
