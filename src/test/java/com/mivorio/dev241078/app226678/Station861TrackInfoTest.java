package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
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
import org.robolectric.shadows.util.DataSource;

/**
 * Station Shoutcastradio_1599840861_2dea3dff3f shows a remote file's tags through its own
 * Shoutcastradio_1599840861_2dea3dff3f$16 callback; the live stream's status is in StationTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Station861TrackInfoTest {
    private StationHarness harness;
    private Shoutcastradio_1599840861_2dea3dff3f screen;

    @BeforeClass
    public static void startServer() throws Exception {
        StationHarness.startServer();
    }

    @Before
    public void open() throws Exception {
        harness = StationHarness.create();
        screen = (Shoutcastradio_1599840861_2dea3dff3f) harness.openFromLauncher("Shoutcastradio_1599840861_2dea3dff3f");
    }

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        AudioItem item = harness.audioService.getPlaylist().getItem(1);
        DataSource source = DataSource.toDataSource(item.uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        harness.settleUntil(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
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
