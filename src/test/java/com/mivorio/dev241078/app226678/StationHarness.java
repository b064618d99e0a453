package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs a station as the app joins it under Robolectric: the stand-in stream server of stubs/ on
 * this machine, the launcher, the bound AudioService, and the services the screen starts.
 */
final class StationHarness {
    static final int SERVER_PORT = 8000;
    private static Process server;
    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    final Application app = RuntimeEnvironment.getApplication();
    AudioService audioService;
    private ActivityController<? extends Activity> screen;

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
     * Cuts the app off from every server, as when the station's server is down: connections go to
     * a port nobody listens on. Undone with false.
     */
    static void cutOffServers(boolean cut) throws Exception {
        if (!cut) {
            ProxySelector.setDefault(DIRECT);
            return;
        }
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        closed.close();
        final Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(nowhere);
            }

            @Override
            public void connectFailed(URI uri, java.net.SocketAddress address, java.io.IOException e) {
            }
        });
    }

    /**
     * The host gives every data source the player opens a minute of media. Each test has its own
     * application, so the support library's LocalBroadcastManager, kept in a static, starts anew.
     */
    static StationHarness create() throws Exception {
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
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
        this.screen = Robolectric.buildActivity(screen, started).setup();
        settle();
        return this.screen.get();
    }

    /**
     * Leaves the screen opened last, as the user does when the app goes away.
     */
    void closeScreen() throws Exception {
        screen.pause().stop().destroy();
        settle();
    }

    /**
     * The broadcasts the station's PlaylistManager sends from now on, by name after "broadcast.",
     * each with ":" and the status it carries, if any.
     */
    List<String> recordPlaylistBroadcasts(String station) {
        final String prefix = app.getPackageName() + "." + station + ".PlaylistManager.broadcast.";
        final List<String> names = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(app.getPackageName() + ".PlaylistManager.extra.STATUS");
                names.add(intent.getAction().substring(prefix.length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
        return names;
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
