/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as an in-app local broadcast. The current status is kept in a field and
 * mirrored into shared preferences, so the static status helpers can answer from any component
 * without a reference to the service. A LOAD reads a file through a Playlist.PlaylistLoader and
 * keeps the result in the static loadedPlaylist. EXPAND and SAVE work on that stored playlist, so
 * a successful load or setLoadedPlaylist must come first. CANCEL is caught in onStartCommand on
 * the main thread, where it flags the running loader and expander and stops the service.
 */
package com.mivorio.dev241078.app226678;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the background.
 */
public class Shoutcastradio_1599840402_9f20751b16_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run;
     * LocalBroadcastManager delivers only to receivers inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a single service instance; LOAD and EXPAND replace it on success,
     * while SAVE and EXPAND read it as their input.
     */
    private static Playlist loadedPlaylist;

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; broadcastError copies its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader ioTask;
    /**
     * Set only from onStartCommand and never cleared, so once set it stays set for this service
     * instance and every later LOAD or EXPAND in the queue reports a cancellation.
     */
    private volatile boolean cancelled;

    public Shoutcastradio_1599840402_9f20751b16_PlaylistManager() {
        super("Shoutcastradio_1599840402_9f20751b16_PlaylistManager");
    }

    public static String getPrefix() {
        return "com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.";
    }

    /**
     * The result goes to startService; because the max age is 0, loadPlaylist skips the freshness
     * test and accepts any file age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(
                "com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.action.LOAD",
                null,
                context,
                Shoutcastradio_1599840402_9f20751b16_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", fileName);

        // A max age of 0 skips the staleness check.
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Counts EXPANDING as loading, so the UI sees one busy state through a load and the expansion
     * that follows it.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true while EXPANDING, because an expansion may end by saving the result when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted copy rather than the field, so it works with no running service; it
     * returns UNKNOWN when nothing has been stored. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager",
                MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is left alone, so the file write is not interrupted; only a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (ioTask != null && (ioTask.isPending() || ioTask.isRunning())) {
                ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onHandleIntent runs queued intents one after another, so a CANCEL waiting in that queue
        // would only run after the work it should stop; checking here on the main thread flags the
        // work in progress straight away.
        if (intent != null
                && "com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;

            if (ioTask != null) {
                ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // Persisted before any I/O so getStatus reports LOADING while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(
                        "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME");
                // An intent without this extra gets a one-day limit; createLoadIntent always sends
                // 0, which turns the limit off.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty file name skips the loader and goes straight to ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is thrown away and loadedPlaylist keeps its old value.
                    if (cancelled ||
                            (ioTask != null && ioTask.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver can call
                            // getLoadedPlaylist and match the PLAYLIST_ID extra.
                            loadedPlaylist = playlist;
                            localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                                    fileName);
                            localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the STATUS
                        // extra is then STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
                        // loader failed without throwing.
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", fileName);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // Unlike the other failures, this reports through the ERROR broadcast, not
                    // PLAYLIST_NOT_LOADED.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion starts from whatever LOAD or setLoadedPlaylist left here; with nothing
                // loaded the outer else reports ERROR_EXPANDING with no playlist id.
                Playlist expanded = loadedPlaylist;

                String playlistId = null;

                if (expanded != null) {
                    playlistId = expanded.id;

                    // Each of the four ids defaults to 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers must supply
                    // all four arrays.
                    final int filesResId = intent.getIntExtra(
                            "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
                            0);

                    final int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
                            0);

                    final int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);

                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);

                    final String fileName = intent.getStringExtra(
                            "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME");

                    // Only a non-empty name disables this flag; a missing (null) name still passes
                    // this test, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(fileName)
                                    && intent.getBooleanExtra(
                                    "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // Checked before any resources are read, so a CANCEL that arrived while this
                    // intent waited in the queue ends it early.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expanded.id);
                        return;
                    } else if (expanded != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel this
                            // expansion from the main thread.
                            expander = new Playlist.PlaylistExpander(expanded.id, expanded.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander playlistExpander = expander;
                                // Metadata is copied from the loaded playlist, so the expanded
                                // playlist keeps its description, image, author and asset folder;
                                // only the tracks come from the four arrays.
                                playlistExpander.description = expanded.description;
                                playlistExpander.imageUrl = expanded.imageUrl;
                                playlistExpander.author = expanded.author;
                                playlistExpander.assetPath = expanded.folder;

                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during expand() wins over a built result, and the result is
                    // discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // loadedPlaylist is replaced with the expanded one only afterwards.
                        AudioService.onPlaylistExpanded(expanded);

                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // The save runs on this same worker thread, after PLAYLIST_EXPANDED has
                        // been sent, so receivers get the expanded playlist before any
                        // PLAYLIST_SAVED or save error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // A null loadedPlaylist or a missing file name ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null for a cancelled or failed loader, a stale file or an I/O error, having set the
     * matching status first; only a fresh file produces a playlist.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Starts true so that a non-positive max age accepts the file without a timestamp check.
        boolean freshEnough = true;
        ioTask = new Playlist.PlaylistLoader();

        if (ioTask != null) {
            try {
                // Taken before the load, so the time spent reading does not count toward the
                // file's age.
                final long startTime = System.currentTimeMillis();
                ioTask.load(this, fileName);

                if (!ioTask.isCancelled() && !ioTask.hasFailed()) {
                    long lastModifiedTime = ioTask.timestamp;

                    if (maxAgeMillis > 0) {
                        // Example: a start of 1,000,000,000 ms and a timestamp of 900,000,000 ms
                        // give an elapsed time of 100,000,000 ms, which is over the one-day
                        // 86,400,000 ms, so the file is STALE. A timestamp later than the start
                        // gives a negative elapsed time, which also counts as stale.
                        final long elapsed = startTime - lastModifiedTime;

                        freshEnough = elapsed <= maxAgeMillis && elapsed >= 0;

                        if (!freshEnough) {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }

                    if (freshEnough) {
                        playlist = ioTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException notFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every path that does not reach SAVED ends below with ERROR_SAVING and an ERROR broadcast
     * carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saveError = true;

        if (playlist == null || fileName == null || "".equals(fileName)) {
            // Error, nothing has been saved
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so a load loader held there is no longer reachable for
            // cancellation; while the status is SAVING, onDestroy leaves this loader running.
            ioTask = new Playlist.PlaylistLoader(playlist);

            if (ioTask == null) {
                return;
            }

            try {
                ioTask.save(this, fileName);
                saveError = false;

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        if (saveError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void saveStatus(String setting, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager",
                MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(setting, status.name());
                // commit writes synchronously, so getStatus called right after setStatus returns
                // the new value.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated before the write because broadcastError reads it; each caller runs
        // setStatus before broadcastError.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Either identifier may be null and is then left out, so receivers must check which extra is
     * present; the load paths pass a file name and the expand paths a playlist id.
     */
    private void broadcastError(String fileName, String expandPlaylistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840402_9f20751b16.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", fileName);
        }

        if (expandPlaylistId != null) {
            localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID", expandPlaylistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }
}
