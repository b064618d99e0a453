/*
 * Checks two failure paths of the Shoutcastradio_1599840542_6a9d6ccd2c screen. Each test creates
 * its own harness before opening the station, and the harness is closed afterwards. One test asks
 * for info on a remote file with no tags and waits for a toast. The other sends every connection
 * to a dead proxy while asking for the live stream's info.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * This station answers a remote file without tags with an error toast naming the track, where
 * the other stations open the dialog with its title and description.
 */
@RunWith(RobolectricTestRunner.class)
public class Shoutcastradio_1599840542_6a9d6ccd2cTrackInfoTest {
    private StationHarness harness;

    @BeforeClass
    public static void startServer() throws Exception {
        StationHarness.startServer();
    }

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void remoteFileWithoutTagsShowsErrorToast() throws Exception {
        harness = StationHarness.create();
        final Shoutcastradio_1599840542_6a9d6ccd2c screen = (Shoutcastradio_1599840542_6a9d6ccd2c)
                harness.openFromLauncher("Shoutcastradio_1599840542_6a9d6ccd2c");
        AudioItem item = harness.audioService.getPlaylist().getItem(1);
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        // Waits for any toast at all; the text check follows, so a different toast fails the
        // assertion rather than the wait.
        harness.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The expected text is built from the app's own format string with the track's title.
        assertEquals(screen.getString(R.string.error_getting_track_info, item.title),
                ShadowToast.getTextOfLatestToast());
        // After the failed load the task field must be cleared and the dialog flag must stay
        // false.
        assertNull(screen.infoLoadTask);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void liveStreamWhoseServerIsDownIsRemembered() throws Exception {
        harness = StationHarness.create();
        final Shoutcastradio_1599840542_6a9d6ccd2c screen = (Shoutcastradio_1599840542_6a9d6ccd2c)
                harness.openFromLauncher("Shoutcastradio_1599840542_6a9d6ccd2c");
        AudioItem item = harness.audioService.getPlaylist().getItem(0);
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        // From here connections fail through a proxy port nobody listens on; the finally block
        // restores the default selector even when the wait throws, so later tests reach the server
        // again.
        StationHarness.cutOffServers(true);
        try {
            screen.onContextItemSelected(info);
            harness.settleUntil(() -> screen.showingTrackInfo);
        } finally {
            StationHarness.cutOffServers(false);
        }
        // lastBadHtml must hold the URI of the stream whose fetch failed.
        assertEquals(item.uri, screen.lastBadHtml);
    }
}
