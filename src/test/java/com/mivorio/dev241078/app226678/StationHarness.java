/*
 * Sets up and tears down the Robolectric world that one station test needs. startServer runs the
 * local stream server once per JVM. create resets the local broadcast manager, hooks the media
 * player and binds AudioService and AudioCacheService instances to their start intents.
 * openFromLauncher then opens a screen by clicking the launcher, settle and settleUntil do the
 * work of Android's service scheduling and background threads, and close tears the screen and the
 * cache service down. The static server process and proxy selector are shared by all harnesses,
 * while the instance fields belong to one test, which reads them directly.
 */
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a station as the app joins it under Robolectric: the stand-in stream server of stubs/ on
 * this machine, the launcher, the bound AudioService and AudioCacheService, and the services the
 * screen starts.
 */
final class StationHarness {
    static final int SERVER_PORT = 8000;
    /**
     * Set only when this JVM started the server; it stays null when another process already serves
     * the port.
     */
    private static Process server;
    /**
     * Captured when the class loads, before cutOffServers can replace it, so that
     * cutOffServers(false) can put it back.
     */
    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    /**
     * Robolectric gives each test a new application, so this field ties the harness to the current
     * test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * Kept so that close can take the cache service through destroy.
     */
    private ServiceController<AudioCacheService> cacheServiceController;
    /**
     * What the player last opened.
     */
    DataSource playedFrom;
    /**
     * The screen the launcher opened, to take it through its life cycle.
     */
    ActivityController<? extends Activity> screen;

    private StationHarness() {
    }

    /**
     * Starts the stand-in server once for the test run, unless one already answers on its port;
     * it stops with the JVM.
     */
    static synchronized void startServer() throws Exception {
        // Once this JVM has started the server, later calls from other test classes return at
        // once.
        if (server != null) {
            return;
        }
        try {
            // A successful connect means something already listens, so no second server is
            // started; a refused connection lands in the catch.
            new java.net.Socket("127.0.0.1", SERVER_PORT).close();
            return;
        } catch (java.io.IOException notRunning) {
            // start one below
        }
        // Uses the running JVM's own java launcher, so the server runs under the same Java as the
        // tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The path is relative, so the tests must run from the directory that holds stubs.
        server = new ProcessBuilder(java, "stubs/server/StreamServer.java", String.valueOf(SERVER_PORT))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its first line, so no test connects before it is up;
        // standard error is merged in, so a startup error ends up in the exception message.
        String line = out.readLine();
        if (line == null || !line.startsWith("StreamServer:")) {
            throw new IllegalStateException("stand-in server did not start: " + line);
        }
        // The hook stops the child process when the JVM exits.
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
        // Binding and closing leaves a loopback port that nothing listens on.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        closed.close();
        // With an HTTP proxy at that port, every URL connection that consults the default selector
        // fails to connect.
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
     * application, so the support library's LocalBroadcastManager, kept in a static, starts anew,
     * and no cache map is left registered from an earlier test.
     */
    static StationHarness create() throws Exception {
        // The support library's singleton is cleared by reflection, so the next getInstance builds
        // one on the new application and drops the receivers of earlier tests.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        final StationHarness harness = new StationHarness();
        // The provider also stores each data source in playedFrom, so tests see what the player
        // opened last; the media needs no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            harness.playedFrom = dataSource;
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        // The service is created directly rather than bound, so the harness holds the very
        // instance the screen reaches.
        harness.audioService = Robolectric.buildService(AudioService.class).create().get();
        // Robolectric answers bindService for an intent equal to this one with the given binder,
        // so the screen's bind connects to audioService.
        shadowOf(harness.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, harness.app, AudioService.class),
                new ComponentName(harness.app, AudioService.class), harness.audioService.onBind(null));
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        harness.cacheServiceController = Robolectric.buildService(AudioCacheService.class).create();
        harness.cacheService = harness.cacheServiceController.get();
        shadowOf(harness.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, harness.app, AudioCacheService.class),
                new ComponentName(harness.app, AudioCacheService.class), harness.cacheService.onBind(null));
        return harness;
    }

    /**
     * The app closes: the screen goes and the cache service ends, so their receivers on the
     * process's LocalBroadcastManager do not answer the broadcasts of later tests, and the cache
     * map goes with the process.
     */
    void close() {
        // screen is null when no station was opened or closeScreen has already run.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        cacheServiceController.destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /**
     * Picks the station in the launcher's list and opens the screen the launcher starts.
     */
    Activity openFromLauncher(String station) throws Exception {
        // A new launcher on each call; setup takes it through create, start and resume.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The station list is the content view's first child.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] stations = app.getResources().getStringArray(R.array.activity_000_classes);
        // The station's index in the class array is the row clicked; a name missing from the array
        // gives -1 and the open fails.
        int position = java.util.Arrays.asList(stations).indexOf(station);
        // performItemClick runs the list's click listener, which starts the station's activity.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // The launcher must have started the activity class named after the station in the app's
        // package.
        assertEquals(app.getPackageName() + "." + station, started.getComponent().getClassName());
        Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        // Built from the intent the launcher sent, so the screen sees the same action and extras.
        this.screen = Robolectric.buildActivity(screen, started).setup();
        // Settling runs the services and posted work the screen starts while opening, before the
        // test looks at it.
        settle();
        return this.screen.get();
    }

    /**
     * Leaves the screen opened last, as the user does when the app goes away.
     */
    void closeScreen() throws Exception {
        // Throws when no screen is open, since screen is null then.
        screen.pause().stop().destroy();
        screen = null;
        settle();
    }

    /**
     * The broadcasts the station's PlaylistManager sends from now on, by name after "broadcast.",
     * each with ":" and the status it carries, if any.
     */
    List<String> recordPlaylistBroadcasts(String station) {
        // Each action is the package, the station, .PlaylistManager.broadcast. and the name; an
        // action ending in broadcast.PLAYLIST_SAVED is recorded as PLAYLIST_SAVED.
        final String prefix = app.getPackageName() + "." + station + ".PlaylistManager.broadcast.";
        final List<String> names = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        // Broadcasts that carry the default category only match a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unlike the actions, the status extra's key does not contain the station name.
                String status = intent.getStringExtra(app.getPackageName() + ".PlaylistManager.extra.STATUS");
                // PLAYLIST_NOT_LOADED with status NOT_FOUND is recorded as
                // PLAYLIST_NOT_LOADED:NOT_FOUND, while a broadcast without a status keeps its bare
                // name.
                names.add(intent.getAction().substring(prefix.length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
        // The list fills on the main thread as broadcasts are delivered, so it keeps growing after
        // it is returned.
        return names;
    }

    /**
     * Runs what the app started (AudioService commands, IntentService jobs) and the main thread's
     * pending work, until nothing more is started. As on Android, one instance of an IntentService
     * takes each start in onStartCommand (where a cancel reaches a queued or running job) and works
     * its queue in order; its jobs run here, once every pending start is delivered, in place of
     * its own worker thread.
     */
    void settle() throws Exception {
        // One instance per IntentService class, kept only for this call; the next settle builds
        // new ones.
        Map<Class<?>, IntentService> workers = new HashMap<Class<?>, IntentService>();
        List<Intent> jobs = new ArrayList<Intent>();
        // onHandleIntent is protected, so it is called by reflection.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // mServiceLooper is the looper of the service's own worker thread.
        Field workerLooper = IntentService.class.getDeclaredField("mServiceLooper");
        workerLooper.setAccessible(true);
        // Runs pending main thread work first, so starts posted from it are picked up below.
        shadowOf(Looper.getMainLooper()).idle();
        while (true) {
            Intent intent = shadowOf(app).getNextStartedService();
            // Returns only when no start is pending and no job is queued.
            if (intent == null && jobs.isEmpty()) {
                return;
            }
            // Jobs run only once no start is pending, oldest first; starts a job makes are
            // delivered before the next job runs.
            if (intent == null) {
                intent = jobs.remove(0);
                handle.invoke(workers.get(Class.forName(intent.getComponent().getClassName())), intent);
            } else {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                // AudioService commands go to the instance from create, the same object the screen
                // is bound to.
                if (service == AudioService.class) {
                    audioService.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(service)) {
                    IntentService worker = workers.get(service);
                    if (worker == null) {
                        // The new service's own looper is quit at once, so its thread never runs a
                        // job, and jobs run only through the queue here.
                        worker = Robolectric.buildService(service.asSubclass(IntentService.class), intent).create().get();
                        ((Looper) workerLooper.get(worker)).quit();
                        workers.put(service, worker);
                    }
                    // onStartCommand runs first, as on Android, so the service sees a cancel
                    // before the job it targets runs; the intent is then queued as a job.
                    worker.onStartCommand(intent, 0, 1);
                    jobs.add(intent);
                }
            }
            // Idling after each step delivers what a command or job posted to the main thread
            // before the next start is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits for background work (an AsyncTask's fetch) to post its result and runs it.
     */
    void settleUntil(java.util.function.BooleanSupplier done) throws Exception {
        // Ten-second deadline; on timeout the method returns quietly, and the caller's assertions
        // report the failure.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The sleep gives the background thread time to finish, and settle then idles the main
            // looper to run the result it posted.
            Thread.sleep(20);
            settle();
        }
    }
}
