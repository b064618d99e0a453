/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in the
 * status field and in SharedPreferences, so the static helpers can read it from any component
 * without a reference to the service. The static currentPlaylist links the steps: a successful
 * load sets it, expand reads and replaces it, and save writes it out. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the request and cancels any loader or expander
 * still in flight.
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

public class Shoutcastradio_1599840950_147a497c33_PlaylistManager extends IntentService {
    /**
     * Request actions, dispatched in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent back to receivers through the LocalBroadcastManager.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the SharedPreferences file where setStatus persists the status under KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives any single service instance and can be reached by other classes
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the loader or expander currently in use, so onStartCommand and onDestroy can cancel it
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent. It is checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Shoutcastradio_1599840950_147a497c33_PlaylistManager() {
        super("Shoutcastradio_1599840950_147a497c33_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599840950_147a497c33_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, str);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither fails nor is cancelled and the saved copy is
     * young enough. In every other case it returns null. The status explains why: STALE, NOT_FOUND
     * or ERROR_LOADING. It stays at LOADING when the loader fails or is cancelled without
     * throwing.
     */
    private Playlist loadPlaylist(String str, long j) {
        Playlist playlist = null;
        this.fileStore = new Playlist.PlaylistLoader();
        if (this.fileStore != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.fileStore.load(this, str);
                if (!this.fileStore.isCancelled() && !this.fileStore.hasFailed()) {
                    // Age of the saved copy. For example, with j = 3600000 and a timestamp two
                    // hours old, j2 = 7200000 > j, so the status becomes STALE. A timestamp in the
                    // future gives a negative age and is also stale.
                    long j2 = currentTimeMillis - this.fileStore.timestamp;
                    // A max age of zero or less accepts the saved playlist at any age.
                    if (j <= 0 || (j2 >= 0 && j2 <= j)) {
                        playlist = this.fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when nothing has been stored yet. The stored
     * string must be a PlaylistStatus name, since valueOf throws for any other.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        return (sharedPreferences == null || !sharedPreferences.contains(KEY_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Every ACTION_ constant begins with this string. The EXTRA_ keys and PREFS_NAME do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String str) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && str != null && !"".equals(str)) {
            setStatus(PlaylistStatus.SAVING);
            this.fileStore = new Playlist.PlaylistLoader(playlist);
            if (this.fileStore != null) {
                try {
                    this.fileStore.save(this, str);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(str);
                    // Returning here keeps a successful save from reaching the error status and
                    // broadcast below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(str, null);
    }

    /**
     * Keeps the in-memory status and the stored copy the same, so readStatus callers see each
     * transition.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(KEY_STATUS, playlistStatus);
    }

    private void broadcastPlaylistSaved(String str) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, str);
        this.broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String str, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(str, playlistStatus.name());
                // commit writes synchronously, so the value is stored before any broadcast sent
                // after this call.
                edit.commit();
            }
        }
    }

    /**
     * The current status name is always included. The filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (str != null) {
            intent.putExtra(EXTRA_FILENAME, str);
        }
        if (str2 != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, str2);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, not an instance field, so they need only a Context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast goes through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only while it is pending or running, and never while the
        // status is SAVING.
        if (this.status != PlaylistStatus.SAVING && this.fileStore != null && (this.fileStore.isPending() || this.fileStore.isRunning())) {
            this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so status checks see the request as active
                // at once.
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is 86400000 ms, which is 24 hours.
                // createLoadIntent always sets 0.
                long longExtra = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(stringExtra, longExtra);
                // Cancellation is tested first, so a cancelled request reports CANCELLED_LOADING
                // even when a playlist was returned.
                if (this.cancelled || ((this.fileStore != null && this.fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                } else if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver can call getCurrentPlaylist
                        // right away.
                        currentPlaylist = loadPlaylist;
                        intent2.putExtra(EXTRA_FILENAME, stringExtra);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, loadPlaylist.id);
                        this.broadcaster.sendBroadcast(intent2);
                    }
                } else {
                    Intent intent3 = new Intent();
                    intent3.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intent3.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status so a receiver can tell a STALE copy from NOT_FOUND or
                    // ERROR_LOADING.
                    intent3.putExtra(EXTRA_STATUS, this.status.name());
                    intent3.putExtra(EXTRA_FILENAME, stringExtra);
                    this.broadcaster.sendBroadcast(intent3);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist loaded or set earlier. Without one, the request
                // ends in ERROR_EXPANDING with no id.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String str = playlist.id;
                    // Resource ids of the four string arrays. Each must name a string array, since
                    // getStringArray looks it up directly.
                    int intExtra = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int intExtra2 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int intExtra3 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int intExtra4 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String stringExtra2 = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off save-after-expanding. A null one does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean booleanExtra = "".equals(stringExtra2) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist2 = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] stringArray = resources.getStringArray(intExtra);
                                String[] stringArray2 = resources.getStringArray(intExtra2);
                                String[] stringArray3 = resources.getStringArray(intExtra3);
                                String[] stringArray4 = resources.getStringArray(intExtra4);
                                // Metadata is copied onto the expander so the built playlist keeps
                                // it.
                                this.expander.author = playlist.author;
                                this.expander.album = playlist.album;
                                this.expander.genre = playlist.genre;
                                this.expander.imageUrl = playlist.imageUrl;
                                // The arrays go in the order files, titles, descriptions, track
                                // types.
                                playlist2 = this.expander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                            }
                        }
                    }
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, str);
                    } else if (playlist2 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist read at the start of this branch.
                        // currentPlaylist is replaced with the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist2 != null) {
                            Intent intent4 = new Intent();
                            intent4.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent4.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist2;
                            intent4.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
                            this.broadcaster.sendBroadcast(intent4);
                        }
                        if (booleanExtra) {
                            // Runs only after the EXPANDED broadcast, so receivers see
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED.
                            savePlaylist(playlist2, stringExtra2);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, str);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING
                // and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // A cancel intent still reaches the queue, but onStartCommand has already acted on
                // it, so nothing more happens here.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        // This runs on the main thread, before the intent is queued, so a cancel takes effect
        // while the worker is busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileStore != null) {
                this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // Every intent, cancel included, is still passed on to be queued for onHandleIntent.
        return super.onStartCommand(intent, i, i2);
    }
}
