/*
 * For each listed station, opens its screen and registers artist and year tags for playlist item
 * 1's URI in ShadowMediaMetadataRetriever. It then selects the track info context item for that
 * item and waits until the dialog has filled. The dialog must show the item's title and both tags,
 * and hide the album and live-status rows.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Stations whose screens hand a remote file's tags from their own fetch listener to their own tag
 * callback (ShowTrackInfoCallback, or TrackInfoLoadCallback) show them in the track info dialog; the live stream's
 * status is in StationTest.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTagInfoTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {
                {"Shoutcastradio_1599840630_fa3eae9645"},
                {"Shoutcastradio_1599840674_c75342a4d6"},
                {"Shoutcastradio_1599840861_2dea3dff3f"},
        });
    }

    private final String station;
    private StationHarness harness;

    public StationTagInfoTest(String station) {
        this.station = station;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StationHarness.startServer();
    }

    @After
    public void close() {
        // Runs after each test; the harness is created inside the test, not in a @Before method.
        harness.close();
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        harness = StationHarness.create();
        Activity screen = harness.openFromLauncher(station);
        AudioItem item = harness.audioService.getPlaylist().getItem(1);
        // The tags are registered under this data source built from the item's URI and an empty
        // header map; the lookup must use the same key to find them.
        DataSource source = DataSource.toDataSource(item.uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Item id 1 goes with getItem(1) above, as StationTest pairs id 0 with the first row;
        // group id 6 is the one both tests send.
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        // The tags arrive asynchronously, so the wait is for a dialog that already holds
        // artist_text, not just for any dialog.
        harness.settleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        // No album tag was registered, and the live-status row is only for the stream, so both
        // rows stay hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
