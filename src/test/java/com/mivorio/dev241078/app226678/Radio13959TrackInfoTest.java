/*
 * Opens station Radio13959 through StationHarness and asks for track info the way the context menu
 * would, with a menu item in group 6 whose id is the track position. Tags for a remote file come
 * from metadata registered with Robolectric's retriever for the track's uri. A dead stream is made
 * by binding a local port and closing it. Each request waits until the screen reports that a
 * dialog is shown.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.After;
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
 * Station Radio13959 hands a remote file's tags to its ShowTrackInfoCallback, and its ShowTrackInfoResultListener keeps a
 * live stream whose server is down, which the next request then shows without fetching. The live
 * stream's status is in StationTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio13959TrackInfoTest {
    private StationHarness harness;
    private Radio13959 screen;

    @BeforeClass
    public static void startServer() throws Exception {
        StationHarness.startServer();
    }

    @Before
    public void open() throws Exception {
        harness = StationHarness.create();
        screen = (Radio13959) harness.openFromLauncher("Radio13959");
    }

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        AudioItem item = harness.audioService.getPlaylist().getItem(1);
        // The data source must equal the one the fetch uses, the uri with no headers, for the
        // registered album to be returned.
        DataSource source = DataSource.toDataSource(item.uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet Songs");
        Dialog dialog = trackInfo(1);
        // The title comes from the playlist item because no title tag was registered, and the
        // artist row, which has no tag, is hidden.
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals("Quiet Songs", text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void serverDownIsRememberedAndNotFetchedAgain() throws Exception {
        // Binding to port 0 and closing at once leaves a local port with nothing listening, so a
        // connection to it fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        AudioItem item = harness.audioService.getPlaylist().getItem(0);
        item.uri = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        Dialog dialog = trackInfo(0);
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // The screen remembers the failing uri in lastBadHtml.
        assertEquals(item.uri, screen.lastBadHtml);

        // Cleared so that the wait below sees the second dialog and not the first.
        screen.showingTrackInfo = false;
        askTrackInfo(0);
        // No task is started for the remembered uri, yet the dialog still appears.
        assertNull(screen.trackInfoTask);
        harness.settleUntil(() -> screen.showingTrackInfo);
    }

    private void askTrackInfo(int position) {
        RoboMenuItem info = new RoboMenuItem(position);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
    }

    private Dialog trackInfo(int position) throws Exception {
        askTrackInfo(position);
        // Waits on showingTrackInfo, which the screen sets once the dialog is up, then takes the
        // latest dialog shown.
        harness.settleUntil(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
