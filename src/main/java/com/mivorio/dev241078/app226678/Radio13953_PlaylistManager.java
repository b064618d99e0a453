/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent branches on the intent action:
 * a load reads a file through a PlaylistLoader, an expand builds a fuller playlist from four
 * string-array resources, and a save writes the current playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in a private SharedPreferences file, so the static
 * isLoading, isSaving and isExpanding checks can read progress from any context. A load or expand
 * result is kept in the static loadedPlaylist, which later expand and save requests read. A cancel
 * request is acted on in onStartCommand on the main thread, where it flags the loader and expander
 * in use.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio13953_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the latest status under PREF_KEY_STATUS; setStatus writes it and
     * readStatus reads it, so both must use the same name.
     */
    private static final String PREF_FILE = "com.mivorio.dev241078.app226678.Radio13953.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.action.SAVE";
    /**
     * Handled in onStartCommand before queuing, so it takes effect while another request is
     * running; onHandleIntent has no branch for it.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
    /**
     * When a load intent lacks this extra, one day is used; zero or a negative value turns off the
     * age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every result broadcast adds CATEGORY_DEFAULT, and IntentFilter matching requires each intent
     * category to be in the filter, so receiver filters must list that category.
     */
    private static final String ACTION_BROADCAST = "com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_BROADCAST + ".ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST + ".PLAYLIST_EXPANDED";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
     * these while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a cancel request, and nothing in this class clears it, so any later request
     * handled by the same instance also sees it.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and is shared by every instance in
     * the process.
     */
    private static Playlist loadedPlaylist = null;

    public Radio13953_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super(Radio13953_PlaylistManager.class.getSimpleName());
    }


    /**
     * Every ACTION_ constant and ACTION_BROADCAST begin with this prefix, so callers can match all
     * of them by prefix.
     */
    public static String getActionPrefix(){
        return "com.mivorio.dev241078.app226678.Radio13953.PlaylistManager.";
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio13953_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a file of any age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * for a string that is not a constant name; only setStatus writes this key, and it stores
     * name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                readStatus = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return readStatus;
    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise the status
     * goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast if
     * the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Playlist savedPlaylist = playlist;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                // Clearing the local copy is how the failure reaches the check below.
                savedPlaylist = null;
            }
        }
        if (savedPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist only when the load is neither cancelled nor failed and the file is
     * fresh enough, and sets FRESH. Otherwise it returns null and sets STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves LOADING when the loader reports cancelled or failed without
     * throwing. The local shadows the static field; the caller stores the result.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so load time does not add to the age. For example, with
                // timestamp 1000, now 5000 and max age 3600000, badTime is 4000 and the playlist
                // is fresh. A timestamp later than now gives a negative badTime and counts as
                // stale.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long badTime = now - loader.timestamp;
                    if (maxAgeMilliseconds <= 0l || (badTime >= 0l && badTime <= maxAgeMilliseconds)) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving because an expand request can end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The field serves this instance and the stored copy serves other readers. Every error
     * broadcast reads the field, so setStatus must run before broadcastError.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_KEY_STATUS, newStatus);
    }
    
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);    
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status can be read
                // before any following broadcast goes out.
                editor.commit();
            }
        }
    }
    
    /**
     * The error kind is carried only by EXTRA_STATUS, taken from the current status; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);        
    }


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because all broadcasts depend on it, and the service lifecycle runs onCreate
        // before any onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader doing a save is left alone; a running loader in any other case is marked
        // cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (!expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service ends its worker looper, so requests still queued are not
                // handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoading reports true for the whole load, including the early
                // error return.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);
                // Checked after the load, so a cancel that arrives mid-load reports
                // CANCELLED_LOADING even if a playlist came back. An expander cancelled by an
                // earlier request also matches.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting so receivers that call getLoadedPlaylist see the
                    // new playlist.
                    setLoadedPlaylist(loadedPlaylist);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here comes from loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader ended cancelled or failed without an exception.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                // Expanding needs a playlist already held from a load or an earlier expand.
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = loadedPlaylist.id;
                boolean saveAfterExpanding;
                // Each of these extras is read as a string-array resource id and passed to
                // getStringArray below.
                int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving. A null filename passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so a cancel or onDestroy on the main thread can reach
                        // it.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesArrayId);
                            String[] titles = resources.getStringArray(titlesArrayId);
                            String[] descriptions = resources.getStringArray(descriptionsArrayId);
                            String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                            // Copies the playlist's details so the expanded playlist keeps them.
                            expander.author = loadedPlaylist.author;
                            expander.album = loadedPlaylist.album;
                            expander.genre = loadedPlaylist.genre;
                            expander.imageUrl = loadedPlaylist.imageUrl;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Catches a cancel that arrived while expand was running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist held before expansion, not the expanded
                    // one.
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist means a later save request writes the
                        // expanded version.
                        setLoadedPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the expanded broadcast, so the status moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever playlist is currently shared; if none has been loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                return;
            }       
        }
    }
}
