/*
 * Starts the stream server from stubs/server as a child JVM and runs StreamInfoTask against its
 * URL. A real HTTP listener stays connected during the test so the server counts one listener. The
 * parsed TrackInfo2 must carry the settings passed on the command line, including a title full of
 * commas.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * StreamInfoTask against the stand-in stream server of stubs/server, started here as its own
 * process (JDK single-file launch) on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    private static Process server;
    private static String streamUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The arguments are port 0 for a free port, the server directory, then key=value settings
        // for the title, bitrate and listener limit the task must read back.
        server = new ProcessBuilder(java, "stubs/server/StreamServer.java", "0", "stubs/server",
                "title=Night Tune, Take 2, Live", "bitrate=64", "maxlisteners=5")
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        // Blocks until the server prints its first line, which holds the URL; it is null if the
        // process exits first.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8")).readLine();
        assertNotNull("the stand-in server did not start", line);
        streamUrl = line.substring(line.indexOf("http://"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void liveStreamGetsTheServersListenersBitrateAndSongTitle() throws Exception {
        HttpURLConnection listener = (HttpURLConnection) new URL(streamUrl).openConnection();
        InputStream audio = listener.getInputStream();
        // Reading one chunk makes this connection a live listener, which is why all three listener
        // counts below are 1.
        audio.read(new byte[4096]);
        try {
            final TrackInfo2[] received = new TrackInfo2[1];
            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                @Override
                public void onResult(TrackInfo2 trackInfo) {
                    received[0] = trackInfo;
                }
            });
            task.execute(streamUrl);
            // Waits up to ten seconds for the background fetch; the result goes through the main
            // looper, so idle must run before received[0] is read.
            task.get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();

            TrackInfo2 info = received[0];
            assertEquals(1, info.status);
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.peakListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(5, info.maxListeners);
            assertEquals(64, info.bitrate);
            assertEquals("Night Tune, Take 2, Live", info.getSongTitle());
        } finally {
            listener.disconnect();
        }
    }
}
