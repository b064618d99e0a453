/*
 * Runs a download end to end. A local HTTP server serves a fixed byte track, the service is
 * created under Robolectric, and each IntentService the service starts is run by hand in the order
 * the flow needs. The cache file is switched to and loaded first, then the download is queued and
 * run, and then the saver writes the map. The written map is read back from disk to check what was
 * kept.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A remote track downloaded into the cache through AudioCacheService and FileDownloader, and
 * remembered in the cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 100000 bytes, each set to i cast to byte, so the pattern repeats every 256 bytes and a
     * shifted or cut download would not match.
     */
    private final byte[] track = new byte[100000];
    private HttpServer server;
    private final List<String> downloaded = new ArrayList<String>();

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < track.length; i++) {
            track[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which the test reads back from the server
        // address to build the uri.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The length is sent up front, so the response has a fixed length and holds
                // exactly the track.
                exchange.sendResponseHeaders(200, track.length);
                exchange.getResponseBody().write(track);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Runs the IntentService that the app last started of the given class.
     */
    private void runStarted(Class<? extends android.app.IntentService> type) {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        // Started services are taken off the queue in order, and ones of another class are dropped
        // on the way, so a later call will not see them.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                // handleIntent runs onHandleIntent on this thread. Idling the main looper
                // afterwards runs anything the service posted to the main thread.
                Robolectric.buildIntentService(type, intent).create().handleIntent();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    @Test
    public void downloadsARemoteTrackIntoTheCache() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The default category is added so a broadcast that carries it still matches, because an
        // intent with a category the filter lacks is not delivered.
        IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.AudioCache.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloaded.add(intent.getStringExtra("com.mivorio.dev241078.app226678.extra.TO_PATH"));
            }
        }, filter);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";

        // Switching to a cache file starts AudioCacheLoader, which the next line runs before any
        // download is queued.
        service.switchToFile("audio_cache.dat");
        runStarted(AudioCacheLoader.class);
        // The download is only queued here: FileDownloader has been started but not yet run, hence
        // QUEUED.
        assertTrue(service.download(uri, false, false, null));
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(uri).state);
        // Running FileDownloader fetches the bytes. Once the main looper has idled, the item reads
        // DOWNLOADED and the receiver holds the target path.
        runStarted(FileDownloader.class);

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.complete);
        File file = new File(service.getFilePath(uri));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertEquals("[" + file.getPath() + "]", downloaded.toString());

        // With no download left the service saves the cache file
        runStarted(AudioCacheSaver.class);
        // The written file is loaded into a fresh map of size 10, which shows the entry survived
        // on disk and not only in the service.
        AudioCacheMap saved = AudioCacheMap.load(application.getFileStreamPath("audio_cache.dat"), 10);
        assertTrue(saved.isCached(uri));
        assertEquals(file.getPath(), saved.getFilePath(uri));
    }
}
