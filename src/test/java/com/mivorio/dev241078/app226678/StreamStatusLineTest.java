/*
 * Calls StreamInfoTask.parseStatusLine directly and runs the full task against loopback endpoints
 * that are dead, answer 404, or answer with a page that is no status line. serve starts a one-shot
 * socket server on a daemon thread, and run collects every listener callback in order. The field
 * server is closed after each test.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SHOUTcast v1 status line StreamInfoTask parses, and what its listener gets when the page
 * cannot be fetched (-1) or parsed (-3): the error first, then TrackInfo2.empty().
 */
@RunWith(RobolectricTestRunner.class)
public class StreamStatusLineTest {
    /**
     * Set only by serve; tests that never call serve leave it null, hence the check in
     * closeServer.
     */
    private ServerSocket server;

    @After
    public void closeServer() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void fieldsComeInServerOrderAndTheTitleKeepsItsCommas() {
        // Fields are read in server order: current 7, status 1, peak 12, max 100, unique 5,
        // bitrate 128; everything after the sixth comma is the title, commas included.
        TrackInfo2 info = StreamInfoTask.parseStatusLine(
                "<html><body>7,1,12,100,5,128,Artist, The - Song (Live, 1999)</body></html>");

        assertEquals(7, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(12, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist, The - Song (Live, 1999)", info.getSongTitle());
    }

    @Test
    public void lineWithMissingFieldsIsNotParsed() {
        // Only five fields, short of the six numbers and title, so the result is null.
        assertNull(StreamInfoTask.parseStatusLine("<html><body>7,1,12,100,5</body></html>"));
    }

    @Test
    public void lineWithTextWhereANumberBelongsIsNotParsed() {
        // "seven" cannot be read as a number, so the whole line is rejected with null.
        assertNull(StreamInfoTask.parseStatusLine("<html><body>seven,1,12,100,5,128,Song</body></html>"));
    }

    @Test
    public void serverDownGivesErrorMinusOneThenEmpty() throws Exception {
        // Binding port 0 picks a free port; closing it straight away leaves nothing listening, so
        // the fetch fails to connect and gives -1.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String url = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();

        assertEquals(Arrays.asList("error -1 " + url, "result empty"), run(url));
    }

    @Test
    public void httpErrorGivesErrorMinusOneThenEmpty() throws Exception {
        // A 404 answer counts as a failed fetch, error -1, the same as a dead server.
        String url = serve("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n");

        assertEquals(Arrays.asList("error -1 " + url, "result empty"), run(url));
    }

    @Test
    public void pageThatIsNoStatusLineGivesErrorMinusThreeThenEmpty() throws Exception {
        // A page that loads but holds no status line counts as a parse failure, error -3.
        String url = serve("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n"
                + "<html><body>Stream is up</body></html>");

        assertEquals(Arrays.asList("error -3 " + url, "result empty"), run(url));
    }

    /**
     * Answers one request on a free loopback port with the given response; returns a stream URL
     * on that port.
     */
    private String serve(final String response) throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // accept blocks until the task connects; try-with-resources closes the socket once
                // the reply is written.
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[4096];
                    // Reads the request before replying, so the client's request write is taken
                    // off the socket before the answer arrives.
                    in.read(buffer);
                    OutputStream out = socket.getOutputStream();
                    out.write(response.getBytes("UTF-8"));
                    out.flush();
                } catch (Exception e) {
                    // the test ended
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if no client ever connects.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/stream";
    }

    private static List<String> run(String url) throws Exception {
        final List<String> calls = new ArrayList<String>();
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
            @Override
            public void onResult(TrackInfo2 trackInfo) {
                // Compares by identity, so "result empty" is logged only when the listener gets
                // the very instance TrackInfo2.empty() returns.
                calls.add(trackInfo == TrackInfo2.empty() ? "result empty" : "result");
            }

            @Override
            public void onError(String errorUrl, int errorCode) {
                calls.add("error " + errorCode + " " + errorUrl);
            }
        });
        task.execute(url);
        task.get(10, TimeUnit.SECONDS);
        // Callbacks run on the main looper, so it is idled after get before the list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }
}
