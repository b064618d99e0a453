/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist from string-array resources, and saving a playlist to a file. Each request
 * moves through PlaylistStatus values via setStatus, which keeps the status in a volatile field
 * and also commits it to private SharedPreferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can query it from any Context. The result is kept in the static
 * currentPlaylist, which a load or expand replaces and a save reads, and each outcome is reported
 * through LocalBroadcastManager. A CANCEL intent is handled in onStartCommand on the calling
 * thread, flagging and cancelling the loader and expander that the worker thread may be using.
 */
package com.mivorio.dev241078.app226678;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev241078.app226678.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app226678.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1599839600_aadc906594_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file that holds the stored status under PREF_KEY_STATUS.
     */
    private static final String PREF_NAME = "com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager.action.CANCEL";

    private static final String BASE_NAME_PREFIX = "com.mivorio.dev241078.app226678.PlaylistManager.";
    private static final String EXTRA_FILENAME = BASE_NAME_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = BASE_NAME_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = BASE_NAME_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = BASE_NAME_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = BASE_NAME_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_NAME_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = BASE_NAME_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = BASE_NAME_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_NAME_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Actions of the local broadcasts sent for each outcome; ERROR and PLAYLIST_NOT_LOADED also
     * carry the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives the service instance; a successful load or expand sets it, and EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and checked by the LOAD and EXPAND paths.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Shoutcastradio_1599839600_aadc906594_PlaylistManager() {
        super("Shoutcastradio_1599839600_aadc906594_PlaylistManager");
    }

    /**
     * The maximum age of 0 makes loadPlaylist skip the staleness check; a load intent without this
     * extra would get the one-day default instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent ret = new Intent(ACTION_LOAD, null, ctx, Shoutcastradio_1599839600_aadc906594_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    /**
     * Returns null when the loader fails or is cancelled while loading, when the data is stale,
     * or on an I/O error. The status records which of these happened. nowMillis is taken before
     * load, so time spent loading does not add to the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A failed or cancelled load returns without setting a status, so the LOADING
                // status set by the caller stays in place.
                if (playlistLoader.hasFailed() || playlistLoader.isCancelled()) {
                    return null;
                }
                // Example: with a maximum age of 86400000 ms, a file stamped two days before now
                // has age 172800000 and is STALE; a timestamp later than now gives a negative age
                // and is STALE too.
                long age = nowMillis - playlistLoader.timestamp;
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the playlist here, before onHandleIntent decides whether
                // to report it or treat the load as cancelled.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getExtraPrefix() { return PREF_NAME + "."; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Every status change goes through here, so the in-memory field and the stored copy read by
     * readStatus hold the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            // commit() writes synchronously on the calling thread, so the new status is stored
            // before the request moves on.
            editor.commit();
        }
    }

    /**
     * Receivers learn the cause from EXTRA_STATUS, which is the status at the moment of sending,
     * so callers set the error status first.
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
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the stored status rather than the field, so they work from any Context
     * even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, since every result path sends a broadcast through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is marked cancelled unless a save is in progress; a running expander is
        // cancelled in either case.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning()) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Playlist source;
        String action;
        String[] files;
        String[] titles;
        String[] descriptions;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        String[] trackTypes;
        long maxAgeMillis;
        String filename;
        Resources res;
        Intent broadcast;
        boolean saveAfterExpanding;
        String playlistId;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a null or empty name moves
                // straight on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel request or a cancelled loader or expander wins over a successful
                    // read: the result is reported as CANCELLED_LOADING and the playlist is
                    // discarded.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here means a missing, stale, failed or unreadable file;
                        // the NOT_LOADED broadcast carries the status loadPlaylist left, so
                        // receivers can tell which.
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the playlist last stored by a load or expand; with none, it ends
                // in ERROR_EXPANDING and sends no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                source = getCurrentPlaylist();
                if (source != null) {
                    playlistId = source.id;
                    // Resource ids of the string arrays handed to expand; a missing extra gives 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still turns saving on when the flag is set, and savePlaylist
                    // then reports ERROR_SAVING; only an empty string turns saving off.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlist = null;
                    // A cancel that arrived before this point ends the request before anything is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so a CANCEL
                            // handled on the main thread can reach it.
                            playlistExpander = new PlaylistExpander(source.id, source.title);
                            if (playlistExpander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                PlaylistExpander expander = playlistExpander;
                                // The expander takes over the source playlist's author, album,
                                // genre and image before the resource arrays are passed to expand.
                                expander.author = source.author;
                                expander.album = source.album;
                                expander.genre = source.genre;
                                expander.imageUrl = source.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander is reported as CANCELLED_EXPANDING even when build()
                    // returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(source);
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save uses the expanded playlist and sends its own SAVED or error
                        // broadcast after the EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // SAVE writes whatever currentPlaylist holds; when that is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Inputs are checked before SAVING is set, so bad input goes straight from the previous status
     * to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader wrapping the playlist replaces the field, so onDestroy sees this loader while
        // the status is SAVING and leaves it running.
        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                // stopSelf() asks the service to stop, and its onDestroy then cancels any loader
                // or expander still running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to the superclass and queued, where onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
