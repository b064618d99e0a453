/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported twice: as a PlaylistStatus written to private shared preferences, and
 * as a local broadcast. A CANCEL request is caught in onStartCommand on the main thread, which
 * sets the cancelled flag and cancels the loader and expander held in volatile fields; the worker
 * thread checks those after each step. A loaded or expanded playlist goes into a static field that
 * later EXPAND and SAVE requests read, so a LOAD or setCurrentPlaylist call must come first.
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
 * Service that loads, expands and saves the playlist, reporting its progress
 * through local broadcasts and a status kept in the shared preferences.
 */
public class Shoutcastradio_1599840786_72956512ca_PlaylistManager extends IntentService {

    /**
     * Current status of loading, expanding or saving the playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Loads or saves the playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expands the playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set once a cancel request has arrived.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast method sends through it, so nothing may broadcast
     * before onCreate has run.
     */
    private LocalBroadcastManager localBroadcast;


    /**
     * Returns the status of loading, expanding and saving the playlist.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when the preferences hold no STATUS key, for example before the service
        // has ever set a status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The file name must match the one putStatus writes, or every reader would see only
        // UNKNOWN.
        SharedPreferences prefs =
                context.getSharedPreferences("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored string is a constant name written by putStatus; valueOf throws
                // IllegalArgumentException for any string that names no constant.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Is the playlist being expanded at this time?
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist being loaded or expanded at this time?
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus checking = readStatus(context);
        // Any other stored status, error states included, gives false.
        return checking == PlaylistStatus.LOADING || checking == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist being saved or expanded at this time?
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus checking = readStatus(context);
        return checking == PlaylistStatus.SAVING || checking == PlaylistStatus.EXPANDING;
    }

    /**
     * Save the status in the preferences.
     */
    private void putStatus(String key, PlaylistStatus stat) {
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, stat.name());
                // commit writes before it returns, so a readStatus call made after setStatus
                // finishes sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Capture the specified status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds the STATUS extra of the error and not-loaded broadcasts, and the stored
        // copy serves the static readers, so both are updated together.
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    public Shoutcastradio_1599840786_72956512ca_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Shoutcastradio_1599840786_72956512ca_PlaylistManager.class.getSimpleName());
    }

    /**
     * Prefix used for the intents and preferences of this service.
     */
    public static String getActionPrefix() {
        // The trailing dot lets callers append an action or extra name directly.
        return "com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.";
    }

    /**
     * Sets the playlist that later expand or save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so it is shared by every service instance and caller in the process until a load
        // or expand replaces it.
        Shoutcastradio_1599840786_72956512ca_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Create an Intent to load the specified playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
                "com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.action.LOAD",
                null,
                context,
                Shoutcastradio_1599840786_72956512ca_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist accept the file at any age; an intent without this
        // extra would get the one-day default in onHandleIntent.
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Load the specified playlist and return the newly deserialized Playlist
     * instance.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus errorStatus;

            try {
                // Age is start minus the loader's timestamp. With maxAge one day (86,400,000 ms)
                // and a timestamp 1,000 ms before start, age is 1,000 and the playlist counts as
                // FRESH. A timestamp after start gives a negative age, which counts as STALE
                // whenever maxAge is above 0.
                long start = System.currentTimeMillis();
                loader.load(this, filename);

                // On a cancelled or failed load the result stays null and the status is left
                // unchanged, still LOADING. onHandleIntent then reports a cancel, or sends the
                // not-loaded broadcast with status LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long age = start - loader.timestamp;
                        if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the playlist before onHandleIntent
                            // broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                            playlist = null;
                        }
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass; the other order would not compile.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only through one of the two catches, since the try block returns on every
            // other path.
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Save the playlist to the specified filename and broadcast a message
     * indicating whether we succeeded or not.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field. While status is SAVING, onDestroy leaves this loader
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid input or when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcast a message indicating that the playlist has been saved.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast a message indicating that there was an error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        broadcastIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Retrieve the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Called when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // During a save the loader is not marked cancelled, so destroying the service does not
        // stop a write in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            // The expander is cancelled if it is running or no longer pending; one that is still
            // pending is left untouched.
            if (expander.isRunning() || !expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles a load, expand or save request on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and status is left unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME");
                // The one-day default applies only to intents that lack the extra;
                // createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(
                        "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // With no filename there is nothing to load, so the request ends as ERROR_LOADING
                // without calling loadPlaylist.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after load returns, because onStartCommand can set these
                // flags from the main thread at any time. The cancelled field is never cleared in
                // this class, so once it is set, every later LOAD in the same instance ends as
                // CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcast.sendBroadcast(broadcastIntent);
                    }
                    return;
                }

                // A null result that was not cancelled leaves status at STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING after a loader failure; receivers tell these apart by
                // the STATUS extra.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
                localBroadcast.sendBroadcast(broadcastIntent);

            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever an earlier LOAD or setCurrentPlaylist stored.
                final Playlist playlist =
                        currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                // Each resource id defaults to 0. Resources.getStringArray throws
                // Resources.NotFoundException for an id with no array, so callers must supply all
                // four.
                final int filesResId = intent.getIntExtra(
                        "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                        "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String savedFilename = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME");

                // Saving needs SAVE_AFTER_EXPANDING to be true and a filename that is not empty. A
                // null filename passes this test, but savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean save =
                        (!"".equals(savedFilename)) &&
                                intent.getBooleanExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist pl = null;
                // A cancel that arrived before expansion began ends the request without touching
                // resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {

                            // Assigned to the field before expand runs, so a CANCEL handled
                            // meanwhile in onStartCommand can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String files[] = res.getStringArray(filesResId);
                                final String titles[] = res.getStringArray(titlesResId);
                                final String descriptions[] = res.getStringArray(descriptionsResId);
                                final String trackTypes[] = res.getStringArray(trackTypesResId);

                                // The expander takes over the playlist's author, album, genre
                                // and image, and expand then gets the arrays read from resources.
                                expander.author = playlist.author;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                expander.imageUrl = playlist.imageUrl;

                                // expand takes the four arrays in this order, and build turns the
                                // expander into the new Playlist.
                                pl = expander.
                                        expand(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes).
                                        build();
                            }
                        }
                    }
                }

                // A cancel that arrives during expand wins over a result, even one that is not
                // null.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (pl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist the expansion started from, while the
                    // static field below takes the built result.
                    AudioService.onPlaylistExpanded(playlist);

                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the static playlist means a later SAVE request writes the
                        // expanded version.
                        currentPlaylist = pl;
                        broadcastIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                        localBroadcast.sendBroadcast(broadcastIntent);
                    }
                    if (save) {
                        // The save uses the built playlist directly and adds its own SAVED or
                        // ERROR_SAVING status and broadcast after PLAYLIST_EXPANDED.
                        savePlaylist(pl, savedFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when its input is valid; otherwise it replaces
                // this with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }

        }
    }

    /**
     * Called as a result of someone starting this service and passing us a
     * command.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean cancel = false;

        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a CANCEL acts at once
            // instead of waiting behind the request now on the worker thread.
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.action.CANCEL".equals(action)) {
                cancel = true;
            }
        }

        if (cancel) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no id stops the service, and onDestroy then cancels the loader and
            // expander as well.
            stopSelf();
        }

        // The CANCEL intent is still queued here, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
