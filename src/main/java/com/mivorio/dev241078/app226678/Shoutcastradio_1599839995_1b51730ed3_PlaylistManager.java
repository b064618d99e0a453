/*
 * Runs playlist loading, expanding and saving as queued background jobs, one at a time, and
 * reports each outcome as an in-app broadcast. Each job records its progress in a status value
 * that is kept both in a field and in private shared preferences, so the static query helpers can
 * read it without a service instance. A loaded or expanded playlist is stored in a static field
 * that callers read and write directly. Expanding works on that stored playlist, and saving writes
 * it out, so a load or an explicit set must come first. A cancel request bypasses the queue and
 * flags the running loader or expander.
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

public class Shoutcastradio_1599839995_1b51730ed3_PlaylistManager extends IntentService {
    
    /**
     * Public through getActionPrefix so callers can match the broadcast actions below, all of
     * which begin with this prefix.
     */
    private static final String ACTION_PREFIX =
        "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager.";
    private static final String ACTION_LOAD =
        "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager.action.CANCEL";
    
    /**
     * Result broadcasts sent through LocalBroadcastManager, so only receivers registered inside
     * this app process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
        "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
        "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
        "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
        "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the shared preferences file that holds the status; setStatus writes it and getStatus
     * reads it.
     */
    private static final String MANAGER_ID =
        "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager";
    private static final String STATUS_PREF_NAME = "STATUS";
    /**
     * One day in milliseconds, used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
    
    /**
     * The loader and expander are written on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set by a cancel request on the main thread and checked by the worker between steps.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last status set, read when building broadcasts; getStatus reads the
     * persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Assigned in onCreate; every broadcast method relies on it.
     */
    private LocalBroadcastManager broadcaster;
    
    public Shoutcastradio_1599839995_1b51730ed3_PlaylistManager() {
        super("Shoutcastradio_1599839995_1b51730ed3_PlaylistManager");
        
    }
    
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * True for EXPANDING as well as LOADING, because expanding is treated as a later stage of
     * getting a playlist ready.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * Shared by the service and its callers: set after a successful load or expand and read by the
     * expand and save jobs.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Max age is set to 0, which turns off the staleness check in loadPlaylist, so a stored
     * playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
            Shoutcastradio_1599839995_1b51730ed3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    /**
     * Falls back to UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(MANAGER_ID, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_NAME)) {
            result = PlaylistStatus.valueOf(
                prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    

    
    
    @Override public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    /**
     * IntentService calls this on a single worker thread, one intent at a time, so the jobs never
     * overlap within this service.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                
                setStatus(PlaylistStatus.LOADING);
                
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                
                // Example: with no extra the limit is 86,400,000 ms, so a playlist saved 25 hours
                // (90,000,000 ms) earlier is rejected as STALE.
                final long
                    maxAgePlayList = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS)
                ;
                
                // An empty or missing name ends the job before any loader is created, leaving
                // status ERROR_LOADING.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                final Playlist playlist = loadPlaylist(fileName, maxAgePlayList);
                
                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING even when loadPlaylist returned null.
                if (cancelled || loader != null && loader.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    
                } else if (playlist == null) {
                    
                    // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING. It is still LOADING when the loader failed without throwing.
                    Intent intx = new Intent();
                    intx.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intx.addCategory(Intent.CATEGORY_DEFAULT);
                    intx.putExtra(EXTRA_STATUS, status.name());
                    intx.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(intx);
                    
                } else {
                    
                    if (playlist != null) {
                        
                        final Intent intx = new Intent();
                        intx.setAction(ACTION_PLAYLIST_LOADED);
                        intx.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so receivers can fetch the
                        // playlist through getCurrentPlaylist by the time they react.
                        currentPlaylist = playlist;
                        intx.putExtra(EXTRA_FILENAME, fileName);
                        intx.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intx);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expanding needs a playlist from an earlier load or setCurrentPlaylist; without
                // one the job ends with ERROR_EXPANDING.
                final Playlist playlistToExpand = getCurrentPlaylist();
                
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                Playlist result = null;
                
                final String playlistId = playlistToExpand.id;
                
                // Each array resource id defaults to 0 when absent. Resources.getStringArray
                // throws Resources.NotFoundException for an id that does not exist.
                final int
                    res_filenames = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                    res_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                    res_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                    res_trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0)
                ;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                
                // A null file name passes the empty-string test, so saving can still be requested;
                // savePlaylist then rejects the null name and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) 
                &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                ;
                
                if (cancelled) {
                    
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                    
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field rather than a local so a cancel arriving on the main
                        // thread can reach it while expand runs.
                        expander = new Playlist.PlaylistExpander(
                            playlistToExpand.id, playlistToExpand.title
                        );
                        if (expander != null) {
                            final String
                                filenames[] = resources.getStringArray(res_filenames),
                                titles[] = resources.getStringArray(res_titles),
                                descriptions[] = resources.getStringArray(res_descriptions),
                                trackTypes[] = resources.getStringArray(res_trackTypes)
                            ;
                            
                            // Metadata is copied from the source playlist so the expanded result
                            // keeps its description, author, image and folder.
                            expander.description = playlistToExpand.description;
                            expander.author = playlistToExpand.author;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.assetPath = playlistToExpand.folder;
                            
                            result = expander
                            .expand(filenames, titles, descriptions, trackTypes)
                            .build();
                            
                        }
                    }
                }
                // Checked after expand returns because cancel may arrive during the expansion
                // itself.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    
                    // Receives the playlist as it was before expanding; currentPlaylist is
                    // replaced with the expanded result just below.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    
                    if (result != null) {
                        
                        final Intent intx = new Intent();
                        intx.setAction(ACTION_PLAYLIST_EXPANDED);
                        intx.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        
                        intx.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(intx);
                    }
                    
                    // Runs only after the expanded broadcast, and savePlaylist stores the result
                    // under the file name given with the expand request.
                    if (saveAfterExpanding) {
                        
                        savePlaylist(result, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                
                // Saves whatever getCurrentPlaylist holds at this moment; with no playlist or no
                // name, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    
    
    /**
     * Runs on the main thread as soon as an intent arrives, so a cancel takes effect while the
     * worker is still busy with an earlier job.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                
                cancelled = true;
                
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy. The cancel intent is still
                // passed to super and queued, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        // Passing every intent to super is what queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    @Override public void onDestroy() {
        // A running save is left to finish: the loader is not cancelled while status is SAVING.
        // The expander is cancelled regardless of status.
        boolean canCancel = status != PlaylistStatus.SAVING;
        if (canCancel && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    
    /**
     * The field and the preference are both updated, keeping broadcasts and getStatus consistent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF_NAME, status);
    }
    /**
     * Returns null when the stored playlist is stale, missing, unreadable or cancelled. On success
     * it sets FRESH and informs AudioService before returning.
     */
    private Playlist loadPlaylist(String fileName, long maxAgePlayList) {
        Playlist playlist = null;
        
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before loading, so the time spent reading the file
                // does not count toward the playlist's age.
                long millis = System.currentTimeMillis();
                
                loader.load(this, fileName);
                
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A negative difference means the stored timestamp is later than now; it is
                    // rejected as STALE just like a playlist older than the limit.
                    final long diff = millis - loader.timestamp;
                    // a stored playlist older than the allowed age is not used
                    if (maxAgePlayList > 0 &&
                        (diff < 0 || diff > maxAgePlayList)) {
                        
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    
                    playlist = loader.getPlaylist(this);
                    
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                
                // A missing file is reported apart from other read errors, so receivers can tell
                // NOT_FOUND from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Returns early only on success after broadcasting SAVED. Every other path, including a null
     * playlist, an empty name or an IOException, ends at ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && (fileName != null && !"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the loader field, so a later cancel or onDestroy acts on this saving
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader == null) {
                return;
            }
                
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return ;
            } catch (IOException e) {
                e.printStackTrace();
                
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    private void broadcastPlaylistSaved(String fileName) {
        Intent intx = new Intent();
        intx.setAction(ACTION_PLAYLIST_SAVED);
        intx.addCategory(Intent.CATEGORY_DEFAULT);
        intx.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intx);
    }
    /**
     * The status name is always attached; the file name and playlist id are added only when known,
     * so receivers must allow for either to be missing.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intx = new Intent();
        intx.setAction(ACTION_ERROR);
        intx.addCategory(Intent.CATEGORY_DEFAULT);
        intx.putExtra(EXTRA_STATUS, status.name());
        
        if (fileName != null) {
            intx.putExtra(EXTRA_FILENAME, 
                fileName);
        }
        if (playlistId != null) {
            intx.putExtra(EXTRA_PLAYLIST_ID, 
            playlistId);
        }
        
        broadcaster.sendBroadcast(intx);
    }
    
    /**
     * commit writes synchronously, so a getStatus call made right after setStatus returns sees the
     * new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(MANAGER_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
