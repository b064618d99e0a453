/*
 * Tests the Shoutcastradio_1599840979_a1498be7b0 station: the broadcasts its playlist manager
 * sends on a first and a later start, and the info dialog built from a remote file's tags. A fresh
 * harness for each test supplies the bound services and is closed afterwards.
 * recordPlaylistBroadcasts must be called before the screen opens, or the receiver misses the
 * broadcasts sent while the screen opens.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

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
 * Station Shoutcastradio_1599840979_a1498be7b0 has a PlaylistManager of its own and reads a remote
 * file's tags through its own callback; the live stream's status is in StationTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Shoutcastradio_1599840979_a1498be7b0Test {
    /**
     * Used both as the launcher entry and as the part of the action names the harness listens for.
     */
    private static final String STATION = "Shoutcastradio_1599840979_a1498be7b0";

    private StationHarness harness;

    @BeforeClass
    public static void startServer() throws Exception {
        StationHarness.startServer();
    }

    @Before
    public void open() throws Exception {
        harness = StationHarness.create();
    }

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void firstStartExpandsAndSavesAndALaterStartLoadsTheSavedPlaylist() throws Exception {
        List<String> broadcasts = harness.recordPlaylistBroadcasts(STATION);
        harness.openFromLauncher(STATION);
        // On a first start no saved playlist is found, so the manager reports NOT_FOUND, then
        // expands the playlist and saves it, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        // Closing and settling ends the first start, so the next open builds a new screen that has
        // to load what was saved.
        harness.closeScreen();

        // The same list keeps recording; clearing it leaves only the second start's broadcasts.
        broadcasts.clear();
        Shoutcastradio_1599840979_a1498be7b0 screen = (Shoutcastradio_1599840979_a1498be7b0) harness.openFromLauncher(STATION);
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, Shoutcastradio_1599840979_a1498be7b0_PlaylistManager.readStatus(screen));
        // Position 2 of the loaded playlist must point at the local server's stream on port 8000.
        assertEquals("http://127.0.0.1:8000/stream", harness.audioService.getPlaylist().getItem(2).uri);
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        Shoutcastradio_1599840979_a1498be7b0 screen = (Shoutcastradio_1599840979_a1498be7b0) harness.openFromLauncher(STATION);
        AudioItem item = harness.audioService.getPlaylist().getItem(1);
        DataSource source = DataSource.toDataSource(item.uri, new HashMap<String, String>());
        // Artist and year are registered and album is not, so the album row must be hidden.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        harness.settleUntil(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No title tag was registered, so the title row shows the playlist item's title.
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
