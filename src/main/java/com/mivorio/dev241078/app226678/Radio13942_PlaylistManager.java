/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static helpers can
 * check progress without binding to the service. The loaded or expanded playlist is kept in a
 * static field that later expand and save requests read. Cancel requests are acted on in
 * onStartCommand on the main thread, setting flags and loader or expander state that the worker
 * checks after loading and around expanding.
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

public class Radio13942_PlaylistManager extends IntentService {
    static final String ACTION_CANCEL = "com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.action.SAVE";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Broadcast actions sent back through LocalBroadcastManager, as opposed to the request actions
     * above, which are sent to the service.
     */
    static final String ACTION_ERROR = "com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.broadcast.ERROR";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String LOG_CLASS_NAME = Radio13942_PlaylistManager.class.getSimpleName();
    /**
     * 86,400,000 ms is 24 hours, used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final String SHARED_PREF_NAME = "com.mivorio.dev241078.app226678.Radio13942.PlaylistManager";
    private static final String STATUS_PREF_NAME = "STATUS";
    /**
     * Static, so it outlives a single service run and is shared with any code calling
     * getCurrentPlaylist or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a cancel request in onStartCommand; nothing shown here clears it.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager = null;

    public Radio13942_PlaylistManager() {
        super(LOG_CLASS_NAME);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file from this intent is
     * used however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio13942_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns a playlist only when the loader finishes neither cancelled nor failed and the saved
     * timestamp is within the allowed age; otherwise it returns null and the status explains why,
     * except on cancel or failure, where the status is left unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load so the time spent reading does not count toward the age; a
                // maxAge of 86,400,000 and a timestamp 90,000,000 ms before now gives STALE.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // A positive max age marks older saved playlists as stale instead of reading them
                    if (maxAgeMillisec <= 0 || !(age < 0 || age > maxAgeMillisec)) {
                        result = this.loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
     * constant makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
        if (prefs == null || !prefs.contains(STATUS_PREF_NAME)) {
            return result;
        }
        return Enum.valueOf(PlaylistStatus.class, prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Returns the preferences name with a dot appended; the status itself is stored under the name
     * without the dot.
     */
    public static String getPrefsName() {
        return SHARED_PREF_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING for a null playlist or a null or empty filename; the error broadcast
     * then carries whatever filename was passed, possibly none.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // The field is replaced so that a cancel request or onDestroy sees the loader doing the
        // save.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, (String) null);
            }
        }
    }

    /**
     * Writes both the in-memory status used by broadcasts and the persisted copy read by the
     * static helpers.
     */
    private void updateStatus(PlaylistStatus status2) {
        this.status = status2;
        putStatusPref(STATUS_PREF_NAME, status2);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(i);
    }

    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus call right
                // after updateStatus already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes into every error broadcast so receivers can tell which step
     * failed; file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, which stays in preferences after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status2 = readStatus(context);
        return status2 == PlaylistStatus.LOADING || status2 == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status2 = readStatus(context);
        return status2 == PlaylistStatus.SAVING || status2 == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless the status is SAVING, so a save
        // in progress is not marked; a pending or running expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always sends 0.
                long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (fileName == null || "".equals(fileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, (String) null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisec);
                    // Cancellation wins even when a playlist was returned, so a load cancelled
                    // during reading reports CANCELLED_LOADING rather than the result.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, (String) null);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast so receivers calling
                        // getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        i.putExtra(EXTRA_FILENAME, fileName);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(i);
                    } else {
                        Intent i2 = new Intent();
                        i2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
                        // failed without throwing.
                        i2.putExtra(EXTRA_STATUS, this.status.name());
                        i2.putExtra(EXTRA_FILENAME, fileName);
                        this.broadcastManager.sendBroadcast(i2);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Copied once so a concurrent setCurrentPlaylist cannot change the playlist
                // partway through expanding.
                Playlist playlistToExpand = currentPlaylist;
                Playlist playlist2 = null;
                if (playlistToExpand != null) {
                    String playlistIdBefore = playlistToExpand.id;
                    // Absent extras give resource ID 0, for which getStringArray throws
                    // Resources.NotFoundException; nothing here catches it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outputFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check because "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(outputFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before building, so a cancel that arrived earlier skips the expander
                    // entirely.
                    if (this.cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Author, image, description and genre are copied onto the
                                // expander so the built playlist keeps the original metadata; id
                                // and title go through its constructor.
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.genre = playlistToExpand.genre;
                                playlist2 = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A null expander, when resources are null, falls through to the null-result
                    // branch and reports ERROR_EXPANDING rather than a cancel.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist2 != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expanding, not
                            // playlist2.
                            AudioService.onPlaylistExpanded(playlistToExpand);
                            if (playlist2 != null) {
                                Intent i3 = new Intent();
                                i3.setAction(ACTION_PLAYLIST_EXPANDED);
                                i3.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist2);
                                i3.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
                                this.broadcastManager.sendBroadcast(i3);
                            }
                            // Saving runs after the expanded broadcast, moving the status from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(playlist2, outputFileName);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null, playlistIdBefore);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistIdBefore);
                    }
                } else {
                    // No current playlist means nothing has been loaded or set, so there is
                    // nothing to expand.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, savePlaylist overrides this SAVING
                // status with ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service also runs onDestroy, which cancels any loader or expander still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
