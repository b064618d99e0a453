/*
 * Checks how FileDownloader fails. A local HTTP server offers an HTML page and a slow track that
 * stalls midway, and a receiver records every error, cancel and downloaded broadcast as the last
 * word of its action plus the error message. The error cases run one after another on the test
 * thread. The cancel case runs the download on a worker thread, waits on a latch until part of the
 * body is sent, then sends the cancel through onStartCommand as a second command. Both tests end
 * by checking that the target folder is empty.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How FileDownloader ends a download that cannot finish: each way answers ERROR or CANCELLED and
 * leaves no file behind.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String EXTRA = "com.mivorio.dev241078.app226678.extra.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * Each entry reads "ACTION message", for example "CANCELLED null" when the broadcast has no
     * error message.
     */
    private final List<String> answers = new ArrayList<String>();
    /**
     * requested opens once the slow handler has flushed 2 MiB, so the cancel cannot be sent before
     * the download is under way. release holds back the last MiB until the test lets it go.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private FileDownloader downloader;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // An HTML body served with a text/html type, which a request can list as
                // unacceptable.
                byte[] body = "<html></html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        // Sends 3 MiB, but only the first 2 MiB until the test lets the rest go
        server.createContext("/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A fixed length of 3 MiB is promised, so the client sees the body as unfinished
                // until the last MiB arrives.
                exchange.sendResponseHeaders(200, 3 * 1024 * 1024);
                OutputStream out = exchange.getResponseBody();
                try {
                    out.write(new byte[2 * 1024 * 1024]);
                    out.flush();
                    requested.countDown();
                    release.await();
                    out.write(new byte[1024 * 1024]);
                } catch (InterruptedException e) {
                    // An interruption while waiting becomes an IOException, which handle is
                    // allowed to throw.
                    throw new IOException(e);
                } catch (IOException e) {
                    // the downloader hung up
                }
                // The exchange is closed whether the body finished or the client left.
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Listens for all three outcomes, DOWNLOADED included, so a download that finished where
        // it should not would show up in answers.
        IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.FileDownloader.broadcast.ERROR");
        filter.addAction("com.mivorio.dev241078.app226678.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.mivorio.dev241078.app226678.FileDownloader.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps only the text after the last dot of the action, for example ERROR out of
                // the full action string.
                answers.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
        // The service is created but never fed through its queue. The tests call onHandleIntent
        // and onStartCommand on it directly.
        downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a handler still waiting on it finish, so it is not left
        // blocked when the server stops.
        release.countDown();
        server.stop(0);
    }

    private Intent request(String path, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", base + path);
        intent.putExtra(EXTRA + "TO_PATH", to.getPath());
        return intent;
    }

    private void assertNothingLeftIn(File dir) {
        // An empty list means that neither a finished file nor a partial one stayed behind.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void failedDownloadsAnswerErrorAndLeaveNoFile() throws IOException {
        File dir = folder.newFolder();
        // The first request lacks TO_PATH. The second asks for a path the server has no context
        // for, so the server answers 404. The third gets HTML while text/html is listed as
        // unacceptable.
        Intent noTarget = request("/track.mp3", dir);
        noTarget.removeExtra(EXTRA + "TO_PATH");
        downloader.onHandleIntent(noTarget);
        downloader.onHandleIntent(request("/missing.mp3", new File(dir, "missing.mp3")));
        Intent html = request("/page.mp3", new File(dir, "page.mp3"));
        ArrayList<String> bogusTypes = new ArrayList<String>();
        bogusTypes.add("text/html");
        html.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", bogusTypes);
        downloader.onHandleIntent(html);
        // The answers are local broadcasts, delivered only when the main looper idles, so all
        // three arrive here in request order.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, answers.size());
        assertEquals("ERROR Invalid parameters.", answers.get(0));
        assertEquals("ERROR HTTP 404 for " + base + "/missing.mp3", answers.get(1));
        assertEquals("ERROR Unacceptable content-type.", answers.get(2));
        assertNothingLeftIn(dir);
    }

    @Test
    public void aCancelledDownloadAnswersCancelledAndLeavesNoFile() throws Exception {
        File dir = folder.newFolder();
        // Only the downloader call runs on the worker, which keeps the test thread free to send
        // the cancel while the download blocks.
        final Intent intent = request("/slow.mp3", new File(dir, "slow.mp3"));
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                downloader.onHandleIntent(intent);
            }
        });
        worker.start();
        // Blocks until 2 MiB has been flushed, so the cancel lands while the download is in
        // progress.
        requested.await();

        Intent cancel = new Intent("com.mivorio.dev241078.app226678.FileDownloader.action.CANCEL");
        cancel.putExtra(EXTRA + "FROM_URI", base + "/slow.mp3");
        // The cancel names the same FROM_URI as the running download, and start id 2 marks it as a
        // second command.
        downloader.onStartCommand(cancel, 0, 2);
        // Letting the last MiB go ensures the worker can end even if it is still reading.
        release.countDown();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        // At least one answer must arrive, and every answer must be CANCELLED with no message, so
        // no ERROR or DOWNLOADED may slip in.
        assertFalse(answers.isEmpty());
        for (String answer : answers) {
            assertEquals("CANCELLED null", answer);
        }
        assertNothingLeftIn(dir);
    }
}
