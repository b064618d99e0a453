/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by the ACTION_* intents, and reports each outcome through LocalBroadcastManager with the
 * BROADCAST_* intents. Every step records a PlaylistStatus both in the status field and in shared
 * preferences, so other components can poll readStatus and the is* helpers without binding to the
 * service. The static currentPlaylist is shared state: a successful load or expand replaces it
 * just before broadcasting, an expand reads it as input, and ACTION_SAVE writes it out.
 * Cancellation arrives on the main thread through onStartCommand, which flags the running loader
 * or expander; onHandleIntent checks those flags after the work returns.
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

public class Radio13941_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_LOADED = "com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_EXPANDED = "com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.broadcast.ERROR";

    /**
     * FILES, TITLES, DESCRIPTIONS and TRACK_TYPES carry resource ids of string arrays that
     * expandPlaylist reads; MAX_AGE_MILLISECS is a long read only by the load branch.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding only the last status, under the key STATUS_VALUE, stored as the
     * enum constant's name.
     */
    private static final String PREFS_FILE = "com.mivorio.dev241078.app226678.Radio13941.PlaylistManager";
    private static final String STATUS_VALUE = "STATUS";

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * loader and expander are volatile because onStartCommand and onDestroy run on the main thread
     * and mark them cancelled while onHandleIntent uses them on the worker thread. The loader
     * field is reused by savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by ACTION_CANCEL in onStartCommand, read by the load branch after loading and by the
     * expand branch before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives each service instance; outside this class it is reached
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio13941_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 makes loadPlaylist accept a saved playlist of any age; without this extra
        // the load branch would fall back to one day.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * The is* helpers read the persisted status rather than the field, so any ContextWrapper can
     * call them whether or not the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent. Values come only from saveStatus, which stores enum
     * names, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
        if (prefs != null && prefs.contains(STATUS_VALUE)) {
            String statusValue = prefs.getString(STATUS_VALUE, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusValue);
        }

        return status;
    }

    public Radio13941_PlaylistManager() {
        super("Radio13941_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every send* method goes through it and it needs the service
        // context.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish. Only a running loader is
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An expander that is pending but not yet running is left alone; any other existing
        // expander is cancelled.
        if (expander != null && (expander.isRunning() || !expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because IntentService queues intents for onHandleIntent one at a
        // time, so a cancel handled there would wait for the job it means to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf with no start id stops the service even if other intents are queued, so
            // onDestroy follows. The cancel intent is still passed to super and queued, and
            // onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole job.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends the job with ERROR_LOADING before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Any of the three cancel flags turns the result into CANCELLED_LOADING,
                // overriding whatever status loadPlaylist set, and no playlist is broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // A null playlist covers stale, missing, failed or unreadable files; the
                // not-loaded broadcast carries whichever status loadPlaylist left.
                if (playlist != null) {
                    sendLoadedBroadcast(filename, playlist);
                } else {
                    sendNotLoadedBroadcast(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The input is the shared playlist, so an expand needs a load or
                // setCurrentPlaylist first; without one it ends with ERROR_EXPANDING.
                final Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String playlistId = original.id;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean needToSave =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, original.id);
                    playlist = null;
                    return;
                } else {
                    playlist = expandPlaylist(original, intent);
                }
                // Checked after expandPlaylist returns, since onStartCommand can cancel the
                // expander while expand runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // Order matters: AudioService gets the original playlist, then
                    // sendExpandedBroadcast replaces currentPlaylist, and only then is the
                    // expanded playlist saved, so receivers hear of the expansion before the save
                    // finishes.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(original);
                    sendExpandedBroadcast(playlist);
                    if (needToSave) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the save starts so onDestroy leaves the loader running.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Copies folder and modes from the original onto a new expander and builds the result from
     * four parallel string arrays. The expander is stored in the field before expand runs so a
     * cancel can reach it; a null Resources yields null and the caller reports ERROR_EXPANDING.
     */
    private Playlist expandPlaylist(Playlist original, Intent intent) {
        Playlist playlist = null;

        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        Resources res = getResources();
        if (res != null) {
            expander = new Playlist.PlaylistExpander(
                    original.id,
                    original.title
            );

            if (expander != null) {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] tracktypes = res.getStringArray(tracktypesResId);
                expander.assetPath = original.folder;
                expander.shuffleMode = original.shuffleMode;
                expander.repeatMode = original.repeatMode;
                expander.expandMode = original.expandMode;
                playlist = expander.expand(files, titles, descriptions, tracktypes).build();
            }
        }

        return playlist;
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending so receivers that call getCurrentPlaylist see the expanded
            // playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void sendLoadedBroadcast(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void sendNotLoadedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the reason from the status name, for example STALE or NOT_FOUND.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Filename and playlist id are added only when known; expand errors pass no filename and load
     * errors pass no id.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the loading time does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled or failed loader returns null without setting a status, leaving
                // LOADING for the caller to check.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // maxAge of 0 or less accepts any age. For example, maxAge 86400000 with
                    // timestamp two hours earlier gives age 7200000, which is fresh. A timestamp
                    // later than now gives a negative age, which counts as stale.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before sendLoadedBroadcast updates currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException notfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Success sets SAVED, broadcasts and returns early; a null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, so a cancel or onDestroy
            // during the save acts on this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                }
                catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * The field is set before the preference, so onDestroy sees the new status even while the
     * write is in progress.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_VALUE, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so once setStatus returns, readStatus from another
                // thread sees the new value.
                editor.commit();
            }
        }
    }
}
