/*
 * Drives the Radio83700 screen through StationHarness. Each test gets a fresh harness and opens
 * the station from the launcher, and the harness is closed afterwards so the screen's and the
 * cache service's receivers do not answer later tests. The one test registers an album tag for a
 * remote track with Robolectric's metadata shadow and asks for track info through the context
 * menu. It waits until the screen reports the dialog showing, checks the dialog's text and the
 * wake lock, then closes the dialog with its positive button and checks that both are released.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/**
 * Station Radio83700 hands a remote file's tags to its ShowTrackInfoCallback and keeps a wake lock while
 * the info dialog is open. The live stream's status is in StationTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio83700TrackInfoTest {
    private StationHarness harness;
    private Radio83700 screen;

    /**
     * Runs once per class; the harness returns at once when a server already answers on its port,
     * so every test class can call it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StationHarness.startServer();
    }

    @Before
    public void open() throws Exception {
        harness = StationHarness.create();
        screen = (Radio83700) harness.openFromLauncher("Radio83700");
    }

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void remoteFileTagsShowWhileTheWakeLockIsHeld() throws Exception {
        AudioItem item = harness.audioService.getPlaylist().getItem(1);
        // The shadow keys metadata by this data source, the URI plus an empty header map, so only
        // a retriever opened the same way sees the album tag.
        DataSource source = DataSource.toDataSource(item.uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet Songs");
        // The item id is the playlist position asked about, and the group selects the action; the
        // wait below shows it leads to the track info dialog.
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        // The tags are read off the main thread, so the test sleeps and settles until the screen's
        // flag turns true, for at most ten seconds.
        harness.settleUntil(() -> screen.showingTrackInfo);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(item.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Quiet Songs", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        // The latest wake lock is the last one any code created; the test takes it to be the
        // screen's.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling runs the work the click posted, so the dismissal reaches the screen before the
        // flag and the lock are checked.
        harness.settle();
        assertFalse(screen.showingTrackInfo);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
