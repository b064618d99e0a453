/*
 * Runs the same cache tests once for each of four stations, with the station name passed in
 * through the constructor from the parameter list. Before each test a fresh harness opens the
 * station, and the track's URI is looked up at index TRACK in the resource array named after the
 * station plus _track_files. Tests pick context menu groups through choose, then settle so the
 * services that were started run. They then check the cache service's state, the file on disk and
 * what the player opened.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/**
 * A station's remote track and the cache, through the row's context menu: downloaded from the
 * stand-in server, played from the cache, a download cancelled, a cached file deleted.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationCacheTest {
    /**
     * Playlist position of the remote track every test works on; used both as the menu item id and
     * as the index into the track files array.
     */
    private static final int TRACK = 1;

    /**
     * The name pattern puts the station name in each test's display name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {
                {"Shoutcastradio_1599840314_8d50727fce"},
                {"Radio83700"},
                {"Shoutcastradio_1599840119_0a5ea5650f"},
                {"Shoutcastradio_1599840570_cab0b90d6b"},
        });
    }

    private final String station;

    private StationHarness harness;
    private Activity screen;
    private String uri;

    @BeforeClass
    public static void startServer() throws Exception {
        StationHarness.startServer();
    }

    public StationCacheTest(String station) {
        this.station = station;
    }

    @Before
    public void open() throws Exception {
        harness = StationHarness.create();
        screen = harness.openFromLauncher(station);
        // The array is found by name at run time, since each station has its own; a missing name
        // gives id 0, and getStringArray then throws.
        uri = screen.getResources().getStringArray(screen.getResources().getIdentifier(
                station + "_track_files", "array", screen.getPackageName()))[TRACK];
    }

    @After
    public void close() {
        harness.close();
    }

    /**
     * The menu item's id is the track position and its group selects the action.
     */
    private void choose(int group) {
        RoboMenuItem item = new RoboMenuItem(TRACK);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private void tapTrack() throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A view holder exists only for a row that has been laid out, so the track must be in the
        // visible part of the list.
        list.findViewHolderForAdapterPosition(TRACK).itemView.performClick();
        harness.settle();
    }

    @Test
    public void downloadsTheTrackIntoTheCache() throws Exception {
        choose(12);
        harness.settle();

        assertTrue(harness.cacheService.isCached(uri));
        // The bytes are fetched again from the server and compared with the cached file, so a
        // partial or altered download fails.
        InputStream served = new URL(uri).openStream();
        try {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(new File(harness.cacheService.getFilePath(uri)).toPath()));
        } finally {
            served.close();
        }
    }

    @Test
    public void downloadsAndPlaysFromTheCache() throws Exception {
        choose(11);
        harness.settle();

        assertTrue(harness.audioService.isPlaying());
        // Playing without streaming shows the player took a local file; playedFrom confirms it is
        // the cache's path.
        assertFalse(harness.audioService.isStreaming());
        assertEquals(DataSource.toDataSource(harness.cacheService.getFilePath(uri)), harness.playedFrom);

        // Back from the background, the screen's cache sync marks the track as playing from the cache
        harness.screen.pause().stop().restart().start().resume();
        // The state changes through work posted while the screen resumes, so the test polls for up
        // to ten seconds before asserting it.
        harness.settleUntil(() -> harness.cacheService.getCacheItem(uri).state == CacheItem.CacheState.PLAYING);
        assertEquals(CacheItem.CacheState.PLAYING, harness.cacheService.getCacheItem(uri).state);
    }

    @Test
    public void cancelsAQueuedDownload() throws Exception {
        // Both choices are made before settling; since settle delivers every pending start before
        // it runs any job, the cancel reaches the download while it is still queued.
        choose(12);
        choose(13);
        harness.settle();

        assertEquals(CacheItem.CacheState.CANCELLED, harness.cacheService.getCacheItem(uri).state);
        // A cancelled download must leave no file at its path.
        assertFalse(new File(harness.cacheService.getFilePath(uri)).exists());
    }

    @Test
    public void deletesTheCachedFileAndStreamsAgain() throws Exception {
        choose(12);
        harness.settle();
        File cached = new File(harness.cacheService.getFilePath(uri));
        assertTrue(cached.exists());

        choose(19);
        // The deletion may finish later, so the test waits for isCached to turn false.
        harness.settleUntil(() -> !harness.cacheService.isCached(uri));
        assertFalse(cached.exists());

        // With the file gone, tapping the row must play the remote URI again.
        tapTrack();
        assertTrue(harness.audioService.isStreaming());
        assertEquals(DataSource.toDataSource(uri), harness.playedFrom);
    }
}
