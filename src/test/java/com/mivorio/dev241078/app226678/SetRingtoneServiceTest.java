/*
 * Runs SetRingtoneService end to end against a local HTTP server that serves 1000 bytes as audio.
 * The test registers a local-broadcast receiver for the service's result actions and runs
 * onHandleIntent on a thread of its own. It then does the system's part: it waits for the download
 * intent the service starts, runs FileDownloader on that intent synchronously, and idles the main
 * looper until the worker thread ends. Finally it reads the system ringtone setting back and
 * compares the stored bytes with the bytes served.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A remote track set as ringtone: fetched through FileDownloader, saved in the MediaStore and
 * made the default ringtone. Needs --add-opens java.base/java.io=ALL-UNNAMED (Robolectric's
 * MediaStore hands out file descriptors).
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extras and broadcast actions; the receiver strips it, so
     * answers hold only the tail of each action, such as RINGTONE_SET.
     */
    private static final String SERVICE = "com.mivorio.dev241078.app226678.SetRingtoneService.";

    @Test
    public void setsARemoteTrackAsRingtone() throws Exception {
        // Setting the first byte lets the final comparison tell the served content apart from a
        // zero-filled file of the same length.
        final byte[] bell = new byte[1000];
        bell[0] = 42;
        // Port 0 lets the system pick a free port, read back through getAddress when the item's
        // URI is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bell.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The length is sent up front, so the client knows the body ends after 1000 bytes.
                exchange.sendResponseHeaders(200, bell.length);
                exchange.getResponseBody().write(bell);
                exchange.close();
            }
        });
        server.start();
        // Reported as mounted, so code that checks the external storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application application = RuntimeEnvironment.getApplication();
        final List<String> answers = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // A filter with categories only matches intents whose categories it all lists; adding the
        // default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
        final Intent intent = new Intent(application, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/bell.mp3",
                "Bell", "", AudioItem.Type.REMOTE));
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "sounds");
        intent.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // The service waits on its worker thread for FileDownloader, which the test runs here
        final SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
        // Running onHandleIntent on the test thread would block it, leaving nothing free to run
        // the download the service waits for.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onHandleIntent(intent);
            }
        });
        worker.start();
        Intent download = null;
        // Polls every 25 ms, up to 200 times or about five seconds; if the service never starts
        // FileDownloader, download stays null and the next line fails.
        for (int i = 0; download == null && i < 200; i++) {
            Thread.sleep(25);
            download = shadowOf(application).getNextStartedService();
        }
        // The download runs synchronously on the test thread with the very intent the service
        // sent.
        Robolectric.buildIntentService(FileDownloader.class, download).create().get().onHandleIntent(download);
        // Idling delivers what the download posted to the main thread while the worker waits; the
        // worker gets about five seconds to end.
        for (int i = 0; worker.isAlive() && i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(25);
        }
        // One last idle delivers a result broadcast the worker may have posted just before it
        // ended.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);

        // Exactly one answer, and not ERROR, shows the service went through once.
        assertEquals("[RINGTONE_SET]", answers.toString());
        // The setting holds a content URI; reading it through the resolver shows the MediaStore
        // entry points at the downloaded bytes.
        Uri ringtone = Uri.parse(Settings.System.getString(application.getContentResolver(), Settings.System.RINGTONE));
        InputStream in = application.getContentResolver().openInputStream(ringtone);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            saved.write(b);
        }
        in.close();
        assertArrayEquals(bell, saved.toByteArray());
    }
}
