/*
 * Runs playlist requests one at a time on the IntentService worker thread: it loads a playlist
 * from a file, expands the loaded playlist from string-array resources, and saves a playlist back
 * to a file, and it reports each outcome as a local broadcast. The static loadedPlaylist carries
 * the result of a load into later expand and save requests, and receivers read it through
 * getLoadedPlaylist. Every status change is stored in the volatile status field and also written
 * to SharedPreferences, so the static queries can read it from any ContextWrapper. ACTION_CANCEL
 * is handled in onStartCommand on the main thread, where it raises flags that the worker checks
 * after loading or expanding. An expand request succeeds only after a playlist has been loaded or
 * set with setLoadedPlaylist.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Radio13946_PlaylistManager extends IntentService {
    /**
     * Request actions are built from getActionPrefix; onStartCommand reacts to ACTION_CANCEL
     * before the request is queued.
     */
    static final String ACTION_LOAD = Radio13946_PlaylistManager.getActionPrefix() + "action.LOAD";
    static final String ACTION_SAVE = Radio13946_PlaylistManager.getActionPrefix() + "action.SAVE";
    static final String ACTION_EXPAND = Radio13946_PlaylistManager.getActionPrefix() + "action.EXPAND";
    static final String ACTION_CANCEL = Radio13946_PlaylistManager.getActionPrefix() + "action.CANCEL";

    /**
     * Outgoing broadcast actions. NOT_LOADED and ERROR carry the status name in EXTRA_STATUS, so a
     * receiver can tell STALE, NOT_FOUND or CANCELLED_LOADING apart.
     */
    static final String BROADCAST_PLAYLIST_LOADED = Radio13946_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio13946_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = Radio13946_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = Radio13946_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = Radio13946_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * When this extra is absent, onHandleIntent uses 86400000 ms, which is 24 hours;
     * createLoadIntent always sets it to 0.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * setStatus writes the status name under PREFS_STATUS in this preferences file, and readStatus
     * parses it back with valueOf.
     */
    private static final String PREFS_NAME = "com.mivorio.dev241078.app226678.Radio13946.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread. loader is also reused as the serializer in
     * savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ACTION_CANCEL sets this and the shown code never clears it, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * This is static, so it outlives the service instance and is shared with every caller of
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Returns an Intent that loads the playlist stored in the given file.
     *
     * @param context    the Context calling the IntentService
     * @param filename  the name of the playlist file
     * @return the completed Intent, ready to be started by startService(Intent)
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means only this service receives the request.
        Intent i = new Intent(ACTION_LOAD, null, context, Radio13946_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    /**
     * The string names the worker thread on which onHandleIntent runs.
     */
    public Radio13946_PlaylistManager() {
        super("Radio13946_PlaylistManager");
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Save a reference to the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a loader
        // or expander that is busy on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio13946_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels the loader and expander again if they
                // are still pending or running.
                stopSelf();
            }
        }
        // Cancel intents still go through super, so they are queued and reach the empty
        // ACTION_CANCEL branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // If the service is stopped while the loader or expander is still running, tell them to stop
        if (status != PlaylistStatus.SAVING && loader != null && (!loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (!expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives a 24-hour limit, while createLoadIntent passes 0, which
                // turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename ends the request with ERROR_LOADING. A null name is
                // left out of the broadcast, and an empty name is included.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked after loading finishes, so a playlist that loaded
                // successfully is still dropped and loadedPlaylist keeps its old value. An
                // expander cancelled during an earlier expand also counts here.
                if (cancelled
                        ||
                        (loader != null && loader.isCancelled())
                        ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (playlist != null) {
                    // Don't mess with the status - it's already been set by the loader
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        // This is must for broadcasts
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is assigned before broadcastManager.sendBroadcast is called, so a
                        // receiver calling getLoadedPlaylist sees the new playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                    // It stays LOADING if the loader reported a failure without throwing.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    // This is must for broadcasts
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps a single playlist in use for the whole expansion, even if
                // setLoadedPlaylist is called from another thread.
                Playlist loadedPlaylistLocal = loadedPlaylist;
                if (loadedPlaylistLocal != null) {
                    String playlistId = loadedPlaylistLocal.id;
                    Playlist expandedPlaylist = null;

                    // Each ID defaults to 0 when the extra is absent, and it is passed unchanged
                    // to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. If the flag is true,
                    // savePlaylist then receives null and ends with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion begins skips the resource reads
                    // completely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, loadedPlaylistLocal.id);
                        return;
                    } else if (loadedPlaylistLocal != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field so that onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(loadedPlaylistLocal.id, loadedPlaylistLocal.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descsStrings = res.getStringArray(descrResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expanded playlist inherits author, image URL, album and
                                // genre from the loaded one. The id and title come through the
                                // constructor.
                                expander.author = loadedPlaylistLocal.author;
                                expander.imageUrl = loadedPlaylistLocal.imageUrl;
                                expander.album = loadedPlaylistLocal.album;
                                expander.genre = loadedPlaylistLocal.genre;
                                expandedPlaylist = expander.expand(files, titles, descsStrings, trackTypes).build();
                            }
                        }
                    }

                    // A null expander counts as not cancelled, so the result depends only on
                    // whether expandedPlaylist was built.
                    if (expander == null ? true : !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is passed the playlist as it was before expansion,
                            // while loadedPlaylist is replaced just below.
                            AudioService.onPlaylistExpanded(loadedPlaylistLocal);

                            if (expandedPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                // This is must for broadcasts
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // As in the load path, the field is assigned before sending, so
                                // receivers calling getLoadedPlaylist see the expanded playlist.
                                loadedPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // Saving runs on this same worker thread, so status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // Nothing has been loaded yet, so the error broadcast carries neither filename
                    // nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If loadedPlaylist is null or the filename is null or empty, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist with status FRESH, or null with status STALE, NOT_FOUND, ERROR_LOADING,
     * or LOADING left unchanged when the loader failed or was cancelled without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The time is taken before load, so age is measured from when the load began
                // rather than from when it ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of 0 or less disables the check. A negative age, meaning the
                    // timestamp is later than now, counts as stale. For example, with maxAge
                    // 86400000 a file written 25 hours ago has age 90000000, so it is STALE and
                    // its playlist is not used.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // File is too old, don't use it
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // FRESH is set only after load() has returned without throwing.
                    Playlist playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return null;
    }

    /**
     * Reports SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast when the
     * inputs are missing or save throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Create a new serializer for the playlist
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // This is reached for null input and after an IOException, because only the success path
        // returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /*
     * Private helper methods
     */

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        // This is must for broadcasts
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The EXTRA_STATUS value is whatever setStatus stored last, so callers set the status before
     * calling this.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        // This is must for broadcasts
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /*
     * Status queries
     */

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        // These queries read the persisted status, so they show the last state written by any
        // instance, even after the service has stopped. For example, after a finished expansion
        // the stored EXPANDED makes this return false.
        PlaylistStatus s = readStatus(wrapper);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus s = readStatus(wrapper);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus s = readStatus(wrapper);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * This may be null until a load succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * Both the action and broadcast constants depend on this prefix, so changing it changes every
     * action string.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app226678.Radio13946.PlaylistManager.";
    }

    /*
     * Preferences
     */

    private void putStatus(String k, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(k, value.name());
                // commit writes synchronously, so readStatus on another thread sees the new value
                // once this returns.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // UNKNOWN is returned when the key has never been written. valueOf throws
        // IllegalArgumentException if the stored name matches no constant.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFS_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

}
