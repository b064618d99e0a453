/*
 * A background worker service that loads a playlist from a file, expands it with track data from
 * string-array resources, and saves it, with each request queued as an intent and handled in turn
 * on one worker thread. Results go out as in-process local broadcasts carrying the file name, the
 * playlist id or the status name. Each step's status is kept both in a field and in private shared
 * preferences, so the static query helpers can report progress to other components without binding
 * to the service. Expand and save act on the playlist held in the static currentPlaylist field,
 * which a successful load, a successful expand or setCurrentPlaylist fills. Cancel requests skip
 * the queue and flag the active loader and expander directly.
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

public class Radio83700_PlaylistManager extends IntentService {

    /**
     * The action and broadcast names all begin with the string returned by getActionPrefix; the
     * extra keys below use a different prefix, without the Radio83700 segment.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev241078.app226678.Radio83700.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev241078.app226678.Radio83700.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev241078.app226678.Radio83700.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev241078.app226678.Radio83700.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app226678.Radio83700.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226678.Radio83700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226678.Radio83700.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app226678.Radio83700.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_ERROR = "com.mivorio.dev241078.app226678.Radio83700.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so the playlist outlives this service instance and is visible to later requests and
     * to other classes through the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Read by broadcastError and the not-loaded broadcast to fill EXTRA_STATUS, so setStatus must
     * run before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each load or save and read from the main thread in onStartCommand and onDestroy,
     * so the reference is volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Radio83700_PlaylistManager() {

        super("Radio83700_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a load started from this
     * intent accepts a file of any age. Without this extra, onHandleIntent would default to one
     * day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio83700_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * A null playlist or a null or empty file name is reported as ERROR_SAVING without touching
     * any file. On success SAVED is set before the saved broadcast, and an IOException becomes
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null in every outcome except a fresh, successful read. If the loader reports
     * cancelled or failed, no status is set here, so the caller's LOADING stays in place. A found
     * playlist is also handed to AudioService before it is returned.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {

            // The time is taken before loading, so the age is measured against the moment the
            // request began, not the moment reading finished.
            long now = System.currentTimeMillis();

            try {
                playlistLoader.load(this, fileName);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return playlist;
                }
                long playlistAgeMillisecs = now - playlistLoader.timestamp;

                // Worked example: now 10,000, file timestamp 4,000 gives an age of 6,000; with a
                // max age of 5,000 the file is stale. A timestamp later than now gives a negative
                // age, which also counts as stale, and a max age of 0 or less skips the check.
                if (maxAgeMillis > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillis)) {
                    // file is stale
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus from the same preferences file and key. It returns
     * UNKNOWN if nothing has been stored yet. valueOf would throw on a name that is not a
     * constant, but saveStatus only ever stores name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences preferences;
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        preferences = contextWrapper.getSharedPreferences("com.mivorio.dev241078.app226678.Radio83700.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String s = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(s);
            }
        }
        return playlistStatus;
    }

    /**
     * Expanding also counts as loading here, so callers treat both phases as busy.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets receivers build or match the action and broadcast names defined above without access to
     * the private constants.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app226678.Radio83700.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio83700_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this instance, so broadcasts depend on onCreate having run
        // first, which the framework guarantees before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left running; otherwise a pending or running loader is marked
        // cancelled so its work stops when the service is torn down.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 60 * 60 * 24 * 1000);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // The cancel checks come before the null check, so a cancelled load always reports
                // CANCELLED_LOADING through the error broadcast, even if a playlist was read.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The new playlist becomes current before the loaded broadcast goes out,
                        // so receivers that call getCurrentPlaylist see it.
                        currentPlaylist = playlist;

                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or LOADING when the loader failed without throwing.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist importedPlaylist = currentPlaylist;
                if (importedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion so error broadcasts can still name the playlist that
                // was being expanded.
                String cancelledPlaylistId = importedPlaylist.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes the empty check, but then savePlaylist rejects it with
                // ERROR_SAVING. Saving happens only when the caller explicitly sets the boolean
                // extra.
                boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, importedPlaylist.id);
                    playlist = null;
                    return;
                } else {
                    playlist = expandPlaylist(importedPlaylist, trackTypesResId, descriptionsResId, titlesResId, filesResId);
                }

                // The expander can be cancelled from the main thread while expand runs, so its
                // flag is checked after it returns, before any result is used.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, cancelledPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(importedPlaylist);

                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaces the current playlist with the expanded one, so a later save
                        // without a new load writes the expanded version.
                        currentPlaylist = playlist;

                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, cancelledPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or ERROR_SAVING itself; setting it here marks the
                // service busy before the argument checks run.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Updates both the in-memory field used for broadcasts and the persisted copy read by the
     * static getStatus helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Copies the author, album and artwork from the imported playlist, so the
     * expanded playlist keeps them.
     */
    private Playlist expandPlaylist(Playlist importedPlaylist, int trackTypesResId, int descriptionsResId, int titlesResId, int filesResId) {
        Playlist playlist;
        Resources resources = getResources();
        if (resources == null) return null;
        // Stored in the field, not just a local, so onStartCommand and onDestroy can cancel this
        // expander while it runs.
        playlistExpander = new Playlist.PlaylistExpander(importedPlaylist.id, importedPlaylist.title);
        if (playlistExpander != null) {
            // The four arrays are passed to expand in the order files, titles, descriptions,
            // types, which differs from the order of this method's parameters.
            final String[] fileNames = resources.getStringArray(filesResId);
            final String[] songTitles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);

            Playlist.PlaylistExpander expander = this.playlistExpander;
            expander.author = importedPlaylist.author;
            expander.album = importedPlaylist.album;
            expander.imageUrl = importedPlaylist.imageUrl;

            playlist = expander.expand(fileNames, songTitles, descriptions, trackTypes).build();
        } else {
            playlist = null;
        }
        return playlist;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences;
        preferences = this.getSharedPreferences("com.mivorio.dev241078.app226678.Radio83700.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before any broadcast
                // that follows, and a receiver that calls getStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * The file name and playlist id are added only when not null, so receivers must treat both
     * extras as optional; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }
}
