/*
 * Runs each test once per station id listed below, opening that station from the launcher through
 * StationHarness and driving the activity under Robolectric. One test checks the playlist rows
 * against the station's title array, plays the first row and reads the track-info dialog. The
 * others check that refresh keeps the playing index and that the shuffle and repeat indicators
 * step the playlist modes. The server starts once for the class, each test creates its own harness
 * in its first line, and close releases it after the test.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collection;

/**
 * Each station in the build, opened from the launcher: its playlist shows, its live stream plays,
 * and the live item's track info comes from the stand-in server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {
    /**
     * The name pattern {0} labels each run with its station id, so a failure report shows which
     * station broke; each row holds one element, matching the single constructor argument.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {
                {"Shoutcastradio_1599840314_8d50727fce"},
                {"Shoutcastradio_1599840429_a2c75f608d"},
                {"Shoutcastradio_1599840902_c2a1d03075"},
                {"Radio13944"},
                {"Shoutcastradio_1599840148_bd7ecc3fb8"},
                {"Radio13952"},
                {"Radio83699"},
                {"Radio13942"},
                {"Shoutcastradio_1599840542_6a9d6ccd2c"},
                {"Shoutcastradio_1599840344_ea1b0bfa29"},
                {"Radio13981"},
                {"Radio13946"},
                {"Radio83702"},
                {"Radio83704"},
                {"Shoutcastradio_1599840494_39a11a9644"},
                {"Shoutcastradio_1599840674_c75342a4d6"},
                {"Radio13957"},
                {"Shoutcastradio_1599840950_147a497c33"},
                {"Shoutcastradio_1599840376_15db8a81f0"},
                {"Shoutcastradio_1599840402_9f20751b16"},
                {"Shoutcastradio_1599840225_9dd2bd2b01"},
                {"Radio13953"},
                {"Shoutcastradio_1599840630_fa3eae9645"},
                {"Shoutcastradio_1599840723_4bf804c685"},
                {"Shoutcastradio_1599840786_72956512ca"},
                {"Shoutcastradio_1599840250_d1c017339c"},
                {"Shoutcastradio_1599839995_1b51730ed3"},
                {"Shoutcastradio_1599840280_fc8418206a"},
                {"Shoutcastradio_1599840979_a1498be7b0"},
                {"Radio14057"},
                {"Radio13945"},
                {"Radio13964"},
                {"Radio13956"},
                {"Radio13955"},
                {"Shoutcastradio_1599840925_a17c8ec9c9"},
                {"Radio260234"},
                {"Shoutcastradio_1599839600_aadc906594"},
                {"Shoutcastradio_1599840812_a50d9fc3c8"},
                {"Shoutcastradio_1599840861_2dea3dff3f"},
                {"Shoutcastradio_1599840463_77c8f9a0c3"},
                {"Radio13936"},
                {"Radio13939"},
                {"Radio13954"},
                {"Shoutcastradio_1599840198_97616381ed"},
                {"Shoutcastradio_1599840759_8c5776eaff"},
                {"Radio13959"},
                {"Shoutcastradio_1599840698_eda73154b0"},
                {"Radio13980"},
                {"Shoutcastradio_1599840521_658d48cf34"},
                {"Radio13979"},
                {"Shoutcastradio_1599840598_7c76227ba2"},
                {"Radio127683"},
                {"Radio14055"},
                {"Radio13941"},
                {"Shoutcastradio_1599840838_4c22f91323"},
                {"Shoutcastradio_1599840570_cab0b90d6b"},
                {"Shoutcastradio_1599840119_0a5ea5650f"},
                {"Radio13982"},
                {"Radio83700"},
        });
    }

    /**
     * Also the prefix of the title string-array resource that the first test looks up by name.
     */
    private final String station;
    /**
     * Assigned at the start of each test and released by close afterwards; JUnit builds a fresh
     * instance per test method, so tests never share a harness.
     */
    private StationHarness harness;

    public StationTest(String station) {
        this.station = station;
    }

    /**
     * Static, so the server is started once before the tests run rather than once per test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StationHarness.startServer();
    }

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void opensPlaysAndShowsLiveTrackInfo() throws Exception {
        harness = StationHarness.create();
        Activity screen = harness.openFromLauncher(station);

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Resolved by name at run time as the station id plus _track_titles. If no such array
        // exists, getIdentifier gives 0 and getStringArray throws, failing the test for that
        // station.
        String[] titles = screen.getResources().getStringArray(
                screen.getResources().getIdentifier(station + "_track_titles", "array", screen.getPackageName()));
        // Only a lower bound: the list may hold more rows than the array has titles, but never
        // fewer.
        assertTrue(list.getAdapter().getItemCount() >= titles.length);
        // findViewHolderForAdapterPosition returns null when the row is not laid out, so this
        // relies on the first row being on screen.
        View firstRow = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(titles[0], ((TextView) firstRow.findViewById(R.id.title_text)).getText().toString());

        // settle runs before the checks so that the service state and the pause button reflect the
        // click.
        firstRow.performClick();
        harness.settle();
        assertTrue(harness.audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // A bare menu item with id 0 and group id 6 goes straight to onContextItemSelected; the
        // test then waits for the dialog that follows.
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        // The wait checks both that a dialog exists and that it already holds shoutcast_text, so
        // the casts and reads below do not meet null.
        harness.settleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // Each check passes status as its message so a failure prints the whole text; the bitrate
        // and listener strings are formatted with 128 and 32 and must appear as substrings.
        assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 32)));
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        // endsWith lets any prefix come before the expected title.
        assertTrue(title, title.endsWith("Stand-in Radio - Quiet Hour, Part 1"));
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackCurrent() throws Exception {
        harness = StationHarness.create();
        Activity screen = harness.openFromLauncher(station);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        harness.settle();

        // Refresh is clicked through the options menu while the first track plays; index 0, the
        // clicked row, must still be current afterwards.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        harness.settle();
        assertEquals(0, harness.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleIndicatorTogglesAndRepeatIndicatorCycles() throws Exception {
        harness = StationHarness.create();
        Activity screen = harness.openFromLauncher(station);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        harness.settle();

        // Shuffle is a two-state toggle: one click gives SHUFFLE, a second gives SEQUENTIAL.
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        shuffle.performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audioService.getPlaylist().shuffleMode);
        shuffle.performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, harness.audioService.getPlaylist().shuffleMode);

        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Three clicks must give ONE_TRACK, ALL_TRACKS and OFF in that order, checked after each
        // click.
        for (Playlist.RepeatMode expected : new Playlist.RepeatMode[] {
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            repeat.performClick();
            assertEquals(expected, harness.audioService.getPlaylist().repeatMode);
        }
    }
}
