/*
 * Runs AssetInfoTask and RemoteInfoTask against Robolectric's shadow MediaMetadataRetriever and
 * checks what reaches a TrackInfoCallback. Each test first registers tags, or an exception, in the
 * shadow under a DataSource key. It then executes the task and calls finish, which waits for the
 * background work and drains the main looper, where AsyncTask delivers its result. A source that
 * has no tags, or that throws, is expected to reach the callback as null rather than as an empty
 * TrackInfo.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * AssetInfoTask and RemoteInfoTask read tags through the host's MediaMetadataRetriever; the test
 * gives the host the media's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TagInfoTaskTest {
    private static final String REMOTE = "http://127.0.0.1:8000/files/silence.mp3";

    /**
     * received stays null both when the callback never ran and when it ran with null, so the
     * null-result tests also assert called.
     */
    private TrackInfo received;
    private boolean called;

    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            called = true;
            received = trackInfo;
        }
    };

    @Test
    public void assetTagsReachTheCallback() throws Exception {
        AssetFileDescriptor afd = asset();
        // The shadow looks tags up by DataSource, so this key is built from the same descriptor,
        // offset and length that are handed to the task.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        finish(new AssetInfoTask(callback).execute(afd));

        assertEquals("Morning", received.title);
        assertEquals("The Band", received.artist);
        assertEquals("Days", received.album);
        assertEquals("2001", received.year);
    }

    @Test
    public void unreadableAssetGivesNull() throws Exception {
        AssetFileDescriptor afd = asset();
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                new IllegalArgumentException("not audio"));

        finish(new AssetInfoTask(callback).execute(afd));

        assertTrue(called);
        assertNull(received);
    }

    @Test
    public void remoteTagsReachTheCallback() throws Exception {
        DataSource source = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
        // Only artist and album are registered, so title and year are expected to come back null
        // without failing the whole read.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");

        finish(new RemoteInfoTask(callback).execute(REMOTE));

        assertNull(received.title);
        assertEquals("Remote Artist", received.artist);
        assertEquals("Remote Album", received.album);
        assertNull(received.year);
    }

    @Test
    public void remoteFileWithoutTagsGivesNull() throws Exception {
        // No tags are registered for REMOTE here, and Robolectric resets the shadow's
        // registrations between tests, so those made in remoteTagsReachTheCallback do not carry
        // over.
        finish(new RemoteInfoTask(callback).execute(REMOTE));

        assertTrue(called);
        assertNull(received);
    }

    private static AssetFileDescriptor asset() throws Exception {
        // The temp file is empty, so the descriptor spans offset 0 and length 0; the tags come
        // from the shadow's registrations, not from the file's bytes.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(pfd, 0, file.length());
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Blocks until the background work ends, failing with TimeoutException after 10 seconds,
        // then idles the main looper so the queued result delivery runs before the assertions.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
