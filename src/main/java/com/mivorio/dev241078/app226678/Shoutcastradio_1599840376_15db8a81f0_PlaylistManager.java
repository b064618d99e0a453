/*
 * Loads, expands and saves a playlist on a background worker, keeping the current one in a static
 * field that other components read and replace. Each request arrives as an intent. LOAD reads a
 * saved file and checks its age, EXPAND rebuilds the loaded playlist from four string-array
 * resources and can save the result, and SAVE writes the loaded playlist to a file. Every state
 * change goes both to an in-memory field and to private shared preferences, so static helpers can
 * query progress without a service instance. Outcomes are reported through local broadcasts that
 * carry the status name, filename or playlist id.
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

public class Shoutcastradio_1599840376_15db8a81f0_PlaylistManager extends IntentService {
    /**
     * Extra keys use a prefix without the class-name segment, so they do not start with
     * getActionPrefix(), unlike the action and broadcast names.
     */
    private static final String extra_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
    private static final String extra_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extra_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
    private static final String extra_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extra_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
    private static final String extra_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extra_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extra_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extra_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String action_LOAD = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.action.LOAD";
    private static final String action_EXPAND = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.action.EXPAND";
    private static final String action_SAVE = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.action.SAVE";
    private static final String action_CANCEL = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.action.CANCEL";
    private static final String broadcast_PLAYLIST_LOADED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String broadcast_PLAYLIST_SAVED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String broadcast_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcast_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String broadcast_ERROR = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager.broadcast.ERROR";

    /**
     * Doubles as the preferences file name and as the common prefix of every action and broadcast
     * string above.
     */
    private static final String STATUS_PREFERENCE_KEY = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840376_15db8a81f0.PlaylistManager";
    private static final String STATUS_PREFERENCE_ID = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker, and both sides read or replace these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives the service instance. LOAD and EXPAND replace it, SAVE and
	 * EXPAND read it, and outside callers use the getter and setter.
	 */
	private static Playlist loadedPlaylist;

    public Shoutcastradio_1599840376_15db8a81f0_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Shoutcastradio_1599840376_15db8a81f0_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. A max age of 0 turns off the staleness check in
     * loadPlaylist, so any readable saved playlist counts as fresh.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent result = new Intent(action_LOAD, null, context, Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.class);
        result.putExtra(extra_FILENAME, filename);
        result.putExtra(extra_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Reads the persisted status rather than the in-memory field, so any component can call it. It
     * returns UNKNOWN when nothing has been stored yet. A stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_PREFERENCE_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_PREFERENCE_ID)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREFERENCE_ID, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Returns the shared prefix of the action and broadcast strings, which receivers can match
     * against.
     */
    public static String getActionPrefix() {
        return STATUS_PREFERENCE_KEY + ".";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * These helpers each call readStatus, so they reflect the last status committed by setStatus,
     * even from another instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context)==PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled unless a save is in progress, so a running save is not
        // interrupted when the service is destroyed.
        if (status!=PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The LOAD status chain runs LOADING first, then loadPlaylist replaces it with FRESH,
            // STALE, NOT_FOUND or ERROR_LOADING. A loader that reports failure leaves LOADING in
            // place.
            if (action_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(extra_FILENAME);
                long maxAgeMillis = intent.getLongExtra(extra_MAX_AGE_MILLISECS, 86400000L);
                if (filename!=null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel flag set by onStartCommand, a cancelled loader, or a cancelled
                    // expander kept from an earlier EXPAND all route here, ahead of checking the
                    // result.
                    if (cancelled || (loader!=null && loader.isCancelled() || expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // A null playlist that was not cancelled ends here, with the status name
                        // set by loadPlaylist telling receivers why, for example STALE or
                        // NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(broadcast_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(extra_STATUS, status.name());
                        broadcastIntent.putExtra(extra_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (action_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.loadedPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist;
                    String playlistId = playlist.id;
                    // A missing id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four array ids.
                    int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(extra_FILENAME);
                    // Saving needs a non-empty filename and the flag set. A null filename passes
                    // this test, but savePlaylist then reports ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename) ? intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false) : false;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        // This returns without building anything, so loadedPlaylist keeps the
                        // unexpanded playlist.
                        return;
                    } else if (playlist!=null){
                        Resources resources = getResources();
                        if (resources!=null) {
                            // The expander is stored in the field before it runs, so a CANCEL
                            // handled on the main thread can reach it mid-expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.album = playlist.album;
                                expander.imageUrl = playlist.imageUrl;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel that arrives during expand() takes priority over any playlist it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the original playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcast_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is replaced before sending, so a receiver calling
                            // getLoadedPlaylist sees the expanded playlist.
                            Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(extra_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs only after the EXPANDED broadcast, so receivers hear of
                        // the expansion first and then get a separate SAVED or ERROR broadcast.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no loaded playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (action_SAVE.equals(action)) {
                // The SAVING status is set before savePlaylist runs, so onDestroy leaves the
                // loader alone even while the save is still being checked.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(extra_FILENAME);
                savePlaylist(Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.loadedPlaylist, filename);
            } else if (action_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * CANCEL is acted on here because onStartCommand runs at once on the main thread, while
     * onHandleIntent handles queued intents one by one. A cancel queued behind a long load would
     * otherwise wait for that load to finish.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action_CANCEL.equals(action)) {
                // The flag is checked by onHandleIntent after a load, or before an expansion
                // starts. Nothing here clears it.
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
        // The CANCEL intent is still queued by super, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // began, not from when it finished.
                long startLoading = System.currentTimeMillis();
				loader.load(Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.this, filename);
                // A cancelled or failed load returns null and sets no status here.
                if (loader.isCancelled() || loader.hasFailed()) {
                    //cancelled or unable to load
                } else {
                    // Example: startLoading 1,000,000 and timestamp 400,000 give an age of
                    // 600,000 ms, which is fresh under the 86,400,000 default. A negative age,
                    // meaning a timestamp after the load started, also counts as stale.
                    long playlistAgeMillis = startLoading - loader.timestamp;
                    // A maxAgeMillis of 0 or less, as set by buildLoadIntent, skips the age test
                    // so any timestamp passes.
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        //playlist exists but is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is built, stored as the result and passed to
                        // AudioService.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as a save error without
        // touching any file.
        if (playlist == null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved, so a later cancel or onDestroy
            // check acts on this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The in-memory copy feeds the status extra in broadcasts, and the persisted copy serves
     * readStatus. Callers therefore set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREFERENCE_ID, status);
    }

    private void saveStatus(String preferenceId, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFERENCE_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(preferenceId, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcast_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extra_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The broadcast reports whatever status was last set, so each caller sets the error or cancel
     * status first. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcast_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extra_STATUS, status.name());
        if (filename!=null) {
            broadcastIntent.putExtra(extra_FILENAME, filename);
        }
        if (playlistId!=null) {
            broadcastIntent.putExtra(extra_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcast_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static is set before the broadcast goes out, so receivers can read the loaded
        // playlist through getLoadedPlaylist.
        Shoutcastradio_1599840376_15db8a81f0_PlaylistManager.loadedPlaylist = playlist;
        broadcastIntent.putExtra(extra_FILENAME, filename);
        broadcastIntent.putExtra(extra_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
