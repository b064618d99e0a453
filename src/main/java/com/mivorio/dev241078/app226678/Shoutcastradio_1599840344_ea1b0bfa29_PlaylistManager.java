/*
 * Runs playlist loading, expansion and saving as queued background work, one request at a time on
 * the IntentService worker thread, and reports each outcome through local broadcasts that carry
 * the file name, playlist id or status name. Each step is recorded with setStatus, which keeps the
 * status in a volatile field for broadcasts and also commits it to private SharedPreferences so
 * the static readStatus, isLoading, isExpanding and isSavingOrExpanding helpers can query it from
 * other components. The loaded or expanded playlist is kept in a static field shared through
 * getCurrentPlaylist and setCurrentPlaylist, and expansion and saving work on whatever that field
 * holds. Cancel requests are handled in onStartCommand on the main thread, which sets the volatile
 * flags and loader or expander state that the worker checks after each step.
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

public class Shoutcastradio_1599840344_ea1b0bfa29_PlaylistManager extends IntentService {
    /**
     * Action strings pick the branch in onHandleIntent and broadcast strings name the local
     * broadcasts sent back; all of them share the prefix returned by getActionPrefix.
     */
    static final String ACTION_LOAD = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries Playlist.id in loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Preference file and key under which setStatus persists the status enum name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager";
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and touch
     * them while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives each service instance; set after a successful load or expand or by
     * setCurrentPlaylist, and read by the expand and save branches.
     */
    private static Playlist currentPlaylist;

    public Shoutcastradio_1599840344_ea1b0bfa29_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Shoutcastradio_1599840344_ea1b0bfa29_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Shoutcastradio_1599840344_ea1b0bfa29_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 makes loadPlaylist accept the cached copy however old it is; without this
        // extra onHandleIntent would apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load finished, was neither cancelled nor failed, and
     * passed the age check; a stale copy sets STALE and returns null, a cancelled or failed load
     * returns null with the status left as the caller set it, and exceptions map to NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxCacheAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus loaderStatus;
            try {
                // Age is measured from the moment before loading starts, so time spent loading
                // does not count against the cache.
                long timePlaylistLoadStarted = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long downloadedAt = loader.timestamp;
                    long cacheAgeMillisecs = timePlaylistLoadStarted - downloadedAt;
                    // With the one-day default of 86,400,000 ms, a copy timestamped 3,600,000 ms
                    // before the start has age 3,600,000 and is fresh; a timestamp later than the
                    // start gives a negative age, which counts as stale unless the max age is 0 or
                    // below.
                    if (maxCacheAgeMillisecs <= 0
                            || (cacheAgeMillisecs >= 0 && cacheAgeMillisecs <= maxCacheAgeMillisecs)) {
                        // Cache is fresh
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Cache is stale
                        loaderStatus = PlaylistStatus.STALE;
                        setStatus(loaderStatus);
                    }
                }
                // Returning here skips the setStatus below, which is reached only after an
                // exception was caught.
                return playlist;
            } catch (FileNotFoundException e) {
                loaderStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loaderStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(loaderStatus);
        }
        return null;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty arguments set ERROR_SAVING and send an error broadcast without writing
     * anything; otherwise a new loader wrapping the playlist writes it and SAVED or ERROR_SAVING
     * is reported.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // Save the playlist
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    // The status is set before broadcasting so receivers that call readStatus
                    // already see SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates both copies; broadcastError reads the field, so it must be called after this.
     */
    private void setStatus(PlaylistStatus status2) {
        this.status = status2;
        saveStatus(KEY_STATUS, status2);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status2) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status2.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the failure status first; a null file
     * name or id is left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, while SAVING does not.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the LocalBroadcastManager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running load unless saving
        if (status != PlaylistStatus.SAVING) {
            // Only a loader still running or pending is marked, by setting its state directly.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel expanding
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is set first so isLoading reports true for the whole request, including the
            // file name check.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String settingFileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the cache may be up to one day old; createLoadIntent
                // passes 0 to accept any age.
                long maxCacheAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000l * 60l * 60l * 24l); // 1 day

                if (settingFileName != null && !("").equals(settingFileName)) {
                    Playlist newPlaylist = loadPlaylist(settingFileName, maxCacheAgeMillisecs);
                    // Cancellation is checked before the result, so a load that finished just as
                    // cancel arrived is still discarded and reported as CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null
                            && expander.isCancelled()) {
                        // Was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(settingFileName, null);
                        return;
                    }
                    if (newPlaylist != null) {
                        // Broadcast playlist
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, settingFileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        // Couldn't load playlist - broadcast error
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING when the loader failed without an exception.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, settingFileName);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                } else {
                    // A null or empty file name is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(settingFileName, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field; the later this.currentPlaylist assignment
                // still writes the static field.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    Playlist newPlaylist = null;
                    // Each array id is 0 when its extra is missing.
                    int resIdForFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resIdForTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resIdForDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resIdForTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String settingFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check, since only the empty string is excluded;
                    // savePlaylist then reports ERROR_SAVING for it.
                    boolean saveAfterExpanding = !"".equals(settingFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the current id and title, and the remaining
                            // metadata is copied across so the built playlist keeps it.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(resIdForFiles);
                                String[] titles = resources.getStringArray(resIdForTitles);
                                String[] descriptions = resources
                                        .getStringArray(resIdForDescriptions);
                                String[] trackTypes = resources.getStringArray(resIdForTrackTypes);
                                expander.description = currentPlaylist.description;
                                expander.copyright = currentPlaylist.copyright;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                newPlaylist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Expanding was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while the
                        // static field is switched to the expanded one below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            this.currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the expanded broadcast on the same worker thread, and
                        // its outcome arrives as a separate saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, settingFileName);
                        }
                        return;
                    } else {
                        // Couldn't expand playlist - broadcast error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the playlist
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and turns a null current playlist or an empty
                // name into ERROR_SAVING.
                String settingFileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, settingFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for each startService() call
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread even while onHandleIntent is busy, so cancellation
            // takes effect here instead of waiting in the queue.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the work running in onHandleIntent and shut down this
                // service
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued for onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
