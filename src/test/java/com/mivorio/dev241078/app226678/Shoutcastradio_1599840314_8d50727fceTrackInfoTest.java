/*
 * Tests the track info flow of the Shoutcastradio_1599840314_8d50727fce screen. Each test opens
 * the station from the launcher with a fresh harness, then either registers tags for a remote file
 * or points the live item at a closed or silent local port. askTrackInfo only sends the context
 * menu selection; trackInfo also waits for the screen's showingTrackInfo flag and returns the
 * newest dialog. The tests then check the dialog's rows, or the screen's infoTask and lastBadHtml
 * fields.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The first station's track info dialog for a remote file, for a live stream whose server is down,
 * and the cancelled fetch. The live stream's status from the stand-in server is in StationTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Shoutcastradio_1599840314_8d50727fceTrackInfoTest {
    private StationHarness harness;
    private Shoutcastradio_1599840314_8d50727fce screen;

    @BeforeClass
    public static void startServer() throws Exception {
        StationHarness.startServer();
    }

    @Before
    public void openStation() throws Exception {
        harness = StationHarness.create();
        screen = (Shoutcastradio_1599840314_8d50727fce) harness.openFromLauncher("Shoutcastradio_1599840314_8d50727fce");
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        // Tags are keyed by the URI with no headers, so only a retriever opened that way sees
        // them.
        DataSource source = DataSource.toDataSource(item(1).uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Jingle");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Dialog dialog = trackInfo(1);
        assertEquals("Jingle", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        // No album tag was registered, so the album row is hidden rather than shown empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void remoteFileWithoutTagsShowsTitleAndDescription() throws Exception {
        // With nothing registered for the URI, the dialog falls back to the playlist item's own
        // title and description.
        Dialog dialog = trackInfo(1);
        assertEquals(item(1).title, text(dialog, R.id.title_text));
        assertEquals(item(1).description, text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void serverDownShowsTitleAndDescriptionAndIsRemembered() throws Exception {
        // Binding and then closing a socket leaves a port nothing listens on, so the connection is
        // refused.
        ServerSocket closed = loopback();
        closed.close();
        item(0).uri = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        Dialog dialog = trackInfo(0);
        assertEquals(item(0).title, text(dialog, R.id.title_text));
        assertEquals(item(0).description, text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // lastBadHtml must hold the URI whose fetch failed.
        assertEquals(item(0).uri, screen.lastBadHtml);
    }

    /**
     * A server that takes the connection and never answers keeps the fetch running.
     */
    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // The socket queues the connection in its backlog of one but never reads it, so the HTTP
        // request hangs; the try block closes it after the asserts.
        try (ServerSocket silent = loopback()) {
            item(0).uri = "http://127.0.0.1:" + silent.getLocalPort() + "/stream";
            askTrackInfo(0);
            // Taken before cancelling, since the screen clears infoTask once the cancel is
            // handled.
            TrackInfoTask task = screen.infoTask;
            // The latest dialog at this point is the progress dialog shown while the fetch runs.
            ShadowDialog.getLatestDialog().cancel();
            harness.settle();
            assertTrue(task.isCancelled());
            assertNull(screen.infoTask);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    private static ServerSocket loopback() throws Exception {
        // Binds a free port on the loopback address with a backlog of one.
        return new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    private AudioItem item(int position) {
        return harness.audioService.getPlaylist().getItem(position);
    }

    private void askTrackInfo(int position) {
        // The menu item's id carries the playlist position and the group selects the track info
        // action.
        RoboMenuItem info = new RoboMenuItem(position);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
    }

    private Dialog trackInfo(int position) throws Exception {
        askTrackInfo(position);
        // Waits at most ten seconds; if the flag never turns true, the dialog returned is
        // whichever one was shown last.
        harness.settleUntil(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
