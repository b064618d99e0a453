package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * Runs a station as the app joins it under Robolectric: the stand-in stream server of stubs/ on
 * this machine, the launcher, the bound AudioService, and the services the screen starts.
 */
final class StationHarness {
    static final int SERVER_PORT = 8000;
    private static Process server;

    final Application app = RuntimeEnvironment.getApplication();
    AudioService audioService;

    private StationHarness() {
    }

    /**
     * Starts the stand-in server once for the test run, unless one already answers on its port;
     * it stops with the JVM.
     */
    static synchronized void startServer() throws Exception {
        if (server != null) {
            return;
        }
        try {
            new java.net.Socket("127.0.0.1", SERVER_PORT).close();
            return;
        } catch (java.io.IOException notRunning) {
            // start one below
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/server/StreamServer.java", String.valueOf(SERVER_PORT))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.startsWith("StreamServer:")) {
            throw new IllegalStateException("stand-in server did not start: " + line);
        }
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.destroy();
            }
        });
    }

    /**
     * The host gives every data source the player opens a minute of media.
     */
    static StationHarness create() {
        StationHarness harness = new StationHarness();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        harness.audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(harness.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, harness.app, AudioService.class),
                new ComponentName(harness.app, AudioService.class), harness.audioService.onBind(null));
        return harness;
    }

    /**
     * Picks the station in the launcher's list and opens the screen the launcher starts.
     */
    Activity openFromLauncher(String station) throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] stations = app.getResources().getStringArray(R.array.activity_000_classes);
        int position = java.util.Arrays.asList(stations).indexOf(station);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(app.getPackageName() + "." + station, started.getComponent().getClassName());
        Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, started).setup().get();
        settle();
        return activity;
    }

    /**
     * Runs what the app started (PlaylistManager jobs on their worker, AudioService commands) and
     * the main thread's pending work, until nothing more is started.
     */
    void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(service)) {
                IntentService worker = (IntentService) Robolectric.buildService(
                        service.asSubclass(IntentService.class), intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits for background work (an AsyncTask's fetch) to post its result and runs it.
     */
    void settleUntil(java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            settle();
        }
    }
}
