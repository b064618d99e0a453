/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file with
 * Playlist.PlaylistLoader and keeps the result only if it is no older than the requested max age.
 * An expand builds a larger playlist from four string-array resources with
 * Playlist.PlaylistExpander, and a save writes a playlist back to a file. The static
 * currentPlaylist links these steps: load and expand store their result there, and expand and save
 * start from it. Each status change is also written to SharedPreferences so that the static
 * queries can read it, and a cancel intent is acted on at once in onStartCommand.
 */
package com.mivorio.dev241078.app226678;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio13957_PlaylistManager extends IntentService {

    /**
     * Used only when a load intent has no max-age extra; Long.parseLong turns it into 86400000
     * milliseconds, which is 24 hours.
     */
    private static final String DEFAULT_MAX_AGE = "86400000";

    /**
     * Static, so it outlives any one service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read these to
     * cancel work that the worker thread started.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status set. broadcastError and the not-loaded broadcast read this
     * field, while the static queries read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent and checked by the worker after loading and before expanding. Once
     * true, it stays true for the life of this instance.
     */
    private volatile boolean cancelled;

    public Radio13957_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio13957_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio13957_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a playlist of any age, so the default in
        // DEFAULT_MAX_AGE never applies to intents built here.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the loaded playlist only when the loader finished without being cancelled or failing
     * and the age test passes. Along the way it sets FRESH, STALE, NOT_FOUND or ERROR_LOADING as
     * the outcome.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {

                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // a max age of zero or less accepts a playlist of any age
                    long age = now - loader.timestamp;
                    // Example: with maxAge 1000 and loader.timestamp 1500 ms before now, age is
                    // 1500, so the result is STALE and null is returned. A timestamp later than
                    // now gives a negative age, which also counts as stale unless maxAge is 0 or
                    // less.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {

                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {

                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {

                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first or missing files would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null covers cancelled, failed, stale and exception cases. The caller tells them apart
        // through status.
        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a context can query it without a reference
     * to the running service. Falls back to UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            // Only putStatus writes this key, and it stores an enum name, so valueOf finds a
            // matching constant.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components install the playlist that a later expand or save starts from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename up front. The success path returns
     * early, so any failure, including an IOException, falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Keeping the loader in the field lets onDestroy see it. While status is SAVING,
            // onDestroy leaves this loader alone.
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

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first, then persists it. editor.commit writes synchronously, so a static
     * query made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends this.status as the status extra, so callers must call setStatus before this. Filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three queries read the persisted status, not the field, so they reflect the last value
     * written by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // onCreate runs before any intent is handled, so broadcaster is set before the broadcast
        // helpers need it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread while the worker may be busy, so a cancel takes effect at once
        // instead of waiting in the queue behind other intents.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed to super, which queues it. onHandleIntent later sees
        // ACTION_CANCEL and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // stop work that is still in progress when the service is destroyed
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to DEFAULT_MAX_AGE. An explicit 0, as set by
                // createLoadIntent, accepts any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Long.parseLong(DEFAULT_MAX_AGE));

                // An empty name is rejected before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after loadPlaylist returns, so a cancel during loading overrides
                // whatever status loadPlaylist set.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is updated before sending, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                } else {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist. If the
                    // loader reported failure without throwing, it is still LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already in currentPlaylist, from an earlier load or
                // setCurrentPlaylist. Without one, the else branch reports ERROR_EXPANDING with no
                // id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {

                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Each of the four ids defaults to 0 when absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ?
                            false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Catches a cancel that arrived before expanding began.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else if (playlist != null) {

                        Resources resources = this.getResources();
                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {

                                // Each id must name a string-array resource, since
                                // Resources.getStringArray throws Resources.NotFoundException for
                                // an unknown id.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata that the expander constructor does not take is copied
                                // over before expand runs.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand or build is seen only here, after build returns.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expanding. The
                        // expanded one goes into currentPlaylist and the broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, for the same reason as in the load path.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Runs after EXPANDED is set and broadcast. savePlaylist then moves the
                        // status on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                } else {

                    // Reached when currentPlaylist was null at the start of the expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever is in currentPlaylist at the time this intent is handled.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The trailing dot lets the action and broadcast names below be built by appending to it.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev241078.app226678.Radio13957.PlaylistManager.";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use their own full names and are not built from ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * ACTION_PREFIX without its trailing dot, used as the SharedPreferences file name.
     */
    private static final String PREFERENCES_TAG =
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * The single preferences key under which the status enum name is stored.
     */
    private static final String STATUS_KEY = "STATUS";
}
