/*
 * Runs playlist loading, expanding and saving as queued background work, with one request handled
 * at a time on a worker thread. Each step records a PlaylistStatus both in an instance field and
 * in private SharedPreferences, so static helpers can report progress to other components without
 * a reference to the service. The shared static currentPlaylist is the input for expand and save
 * requests, and it is replaced when a load or expand succeeds. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. A cancel request is caught in onStartCommand
 * on the main thread, so it can stop work already running on the worker thread.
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

public class Radio14055_PlaylistManager extends IntentService {
    
    private static final String PACKAGE_STEM = "com.mivorio.dev241078.app226678";
    
    private static final String PREFS_NAME = PACKAGE_STEM + ".Radio14055.PlaylistManager";
    
    /**
     * Static so it outlives the service instance; the loaded and expanded broadcasts set it, and
     * the expand and save requests read it.
     */
    private static Playlist currentPlaylist = null;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile Playlist.PlaylistLoader loader = null;
    
    private volatile Playlist.PlaylistExpander expander = null;
    
    /**
     * Set only by a cancel request and never reset, so every later expand request on the same
     * instance ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled = false;
    
    private LocalBroadcastManager broadcastManager;
    
    public Radio14055_PlaylistManager() {
	super("Radio14055_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age, unlike the one-day
     * default that applies when the extra is missing.
     */
    static Intent createLoadIntent(Context context, final String filename) {
	Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Radio14055_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return intent;
    }

    /**
     * Returns null when the file is missing, too old, unreadable, cancelled or failed, and records
     * a matching status for each case except cancelled or failed. In those two cases the LOADING
     * status set by the caller stays in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	Playlist ret = null;
	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
	    PlaylistStatus status = null;
	    try {
		// Taken before the load, so the time spent reading the file does not count toward the
		// playlist's age.
		final long now = System.currentTimeMillis();
		loader.load(this, filename);
		if (!loader.isCancelled() && !loader.hasFailed()) {
		    // For example, with the default limit of 86,400,000 ms, a timestamp one hour old gives
		    // an age of 3,600,000 and counts as fresh. A timestamp in the future gives a negative
		    // age and counts as stale.
		    final long age = now - loader.timestamp;
		    // A non-positive age limit accepts a playlist of any age.
		    if (!(maxAgeMillisecs > 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
			ret = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(ret);
		    } else {
			status = PlaylistStatus.STALE;
		    }
		}
	    } catch (final FileNotFoundException e) {
		status = PlaylistStatus.NOT_FOUND;
	    } catch (final IOException e) {
		e.printStackTrace();
		status = PlaylistStatus.ERROR_LOADING;
	    }
	    if (status != null) {
		setStatus(status);
	    }
	}
	return ret;
    }
    
    /**
     * Reads the persisted status, so any component with a context can query it. It returns UNKNOWN
     * when no status has ever been stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
	    // valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
	    // constant.
	    ret = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	}
	return ret;
    }

    static boolean isExpanding(final ContextWrapper context) {
	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    public static String getActionPrefix() {
	return ACTION_PREFIX;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
	final PlaylistStatus status = getStatus(context);
	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
	final PlaylistStatus status = getStatus(context);
	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
	currentPlaylist = playlist;
    }

    private static final String ACTION_PREFIX = PACKAGE_STEM + ".Radio14055.PlaylistManager.";
    
    private static final String ACTION_LOAD = "action.LOAD";

    private static final String ACTION_EXPAND = "action.EXPAND";

    private static final String ACTION_SAVE = "action.SAVE";

    private static final String ACTION_CANCEL = "action.CANCEL";

    private static final String EXTRA_FILENAME = PACKAGE_STEM + ".PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_STEM + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = PACKAGE_STEM + ".PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_STEM + ".PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_STEM + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_STEM + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_STEM + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = PACKAGE_STEM + ".PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_STATUS = PACKAGE_STEM + ".PlaylistManager.extra.STATUS";
    
    private static final String BC_ACTION_PREFIX = PACKAGE_STEM + ".Radio14055.PlaylistManager.broadcast.";

    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    
    private static final String BC_PLAYLIST_LOADED = "PLAYLIST_LOADED";

    private static final String BC_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";

    private static final String BC_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    
    private static final String BC_PLAYLIST_SAVED = "PLAYLIST_SAVED";

    private static final String BC_ERROR = "ERROR";
    
    private static final String PREF_KEY_STATUS = "STATUS";
    
    @Override
    public void onCreate() {
	super.onCreate();
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
	// The load is not cancelled during SAVING, because savePlaylist reuses the loader field for
	// the save.
	if ((status != PlaylistStatus.SAVING) && (loader != null)) {
	    if (loader.isPending() || loader.isRunning()) {
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	}
	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
	    expander.cancel();
	}
	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
		// Stored first so isLoadingOrExpanding reports true for the whole load.
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
		if ((filename != null) && !"".equals(filename)) {
		    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		    // Cancellation has priority over any result. A playlist that loaded just before a
		    // cancel is still reported as an error.
		    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			sendErrorBroadcast(filename, null);
		    } else {
			if (playlist != null) {
			    sendPlaylistLoadedBroadcast(filename, playlist);
			} else {
			    // The not-loaded broadcast carries the stored status (STALE, NOT_FOUND,
			    // ERROR_LOADING or LOADING), so receivers can tell why.
			    sendPlaylistNotLoadedBroadcast(filename);
			}
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    sendErrorBroadcast(filename, null);
		}
	    } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		final Playlist playlist = currentPlaylist;
		if (playlist != null) {
		    // Taken before expansion so error broadcasts name the playlist the request started
		    // from.
		    final String errorPlaylistId = playlist.id;
		    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // A null filename still reads the flag, because only the empty string is excluded. A
		    // save with a null filename then ends in ERROR_SAVING.
		    final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
		    final Playlist expandedPlaylist;
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			sendErrorBroadcast(null, playlist.id);
			expandedPlaylist = null;
			return;
		    } else {
			expandedPlaylist = expand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
		    }
		    if ((expander != null) && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			sendErrorBroadcast(null, errorPlaylistId);
		    } else if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist);
			sendPlaylistExpandedBroadcast(expandedPlaylist);
			// The save runs after the expanded broadcast, so listeners see EXPANDED first and then
			// either SAVED or an error.
			if (saveAfterExpanding) {
			    savePlaylist(expandedPlaylist, filename);
			}
		    } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendErrorBroadcast(null, errorPlaylistId);
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    sendErrorBroadcast(null, null);
		}
	    } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
		// savePlaylist sets SAVING again for valid input and ERROR_SAVING otherwise.
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
		// Cancellation is handled in onStartCommand.
	    }
	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
	    // This runs on the main thread, before the intent is queued, so the flag and the cancel
	    // calls reach a loader or expander already working on the worker thread.
	    if ((getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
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
	// The cancel intent is still queued here, but onHandleIntent does nothing for it.
	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Null or empty input and an IOException from the save both fall through to ERROR_SAVING and
     * an error broadcast. Only a successful save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
	    setStatus(PlaylistStatus.SAVING);
	    loader = new Playlist.PlaylistLoader(playlist);
	    if (loader == null) {
		return;
	    }
	    try {
		loader.save(this, filename);
		setStatus(PlaylistStatus.SAVED);
		sendPlaylistSaved(filename);
		return;
	    } catch (final IOException e) {
		e.printStackTrace();
	    }
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	sendErrorBroadcast(filename, null);		
    }
    
    /**
     * The field serves the broadcasts sent by this instance, and the preference serves the static
     * status queries.
     */
    private void setStatus(final PlaylistStatus newStatus) {
	this.status = newStatus;
	putStatus(PREF_KEY_STATUS, newStatus);
    }
    
    private void putStatus(final String key, final PlaylistStatus status) {
	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString(key, status.name());
		// commit writes synchronously, so a getStatus call made after setStatus returns sees the
		// new value.
		editor.commit();
	    }
	}
    }
    
    /**
     * Builds a new playlist from four parallel string-array resources, copying the source
     * playlist's id, title, description, genre, author and image URL into it.
     */
    private Playlist expand(Playlist playlist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
	Playlist ret = null;
	if (playlist != null) {
	    Resources resources = getResources();
	    if (resources != null) {
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		if (expander != null) {
		    final String[] files = resources.getStringArray(filesResId);
		    final String[] titles = resources.getStringArray(titlesResId);
		    final String[] descriptions = resources.getStringArray(descriptionsResId);
		    final String[] trackTypes = resources.getStringArray(trackTypesResId);
		    expander.description = playlist.description;
		    expander.genre = playlist.genre;
		    expander.author = playlist.author;
		    expander.imageUrl = playlist.imageUrl;
		    ret = expander.expand(files, titles, descriptions, trackTypes).build();
		}
	    }
	}
	return ret;
    }
    
    private void sendErrorBroadcast(final String filename, final String playlistId) {
	Intent intent = new Intent();
	intent.setAction(BC_ACTION_PREFIX + BC_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// The status name lets receivers tell a cancellation from a load, expand or save failure.
	intent.putExtra(EXTRA_STATUS, status.name());
	// Null filename and playlist id are left out of the intent rather than sent as null extras.
	if (filename != null) {
	    intent.putExtra(EXTRA_FILENAME, filename);
	}
	if (playlistId != null) {
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	broadcastManager.sendBroadcast(intent);
    }
    
    private void sendPlaylistLoadedBroadcast(final String filename, final Playlist playlist) {
	if (playlist != null) {
	    Intent intent = new Intent();
	    intent.setAction(BC_ACTION_PREFIX + BC_PLAYLIST_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Set before the broadcast, so receivers that call getCurrentPlaylist get the newly loaded
	    // playlist.
	    currentPlaylist = playlist;
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(intent);
	}
    }

    private void sendPlaylistNotLoadedBroadcast(final String filename) {
	Intent intent = new Intent();
	intent.setAction(BC_ACTION_PREFIX + BC_PLAYLIST_NOT_LOADED);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_STATUS, status.name());
	intent.putExtra(EXTRA_FILENAME, filename);
	broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpandedBroadcast(final Playlist playlist) {
	if (playlist != null) {
	    Intent intent = new Intent();
	    intent.setAction(BC_ACTION_PREFIX + BC_PLAYLIST_EXPANDED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The expanded playlist replaces the current one, so a later save request writes the
	    // expanded version.
	    currentPlaylist = playlist;
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(intent);
	}
    }

    private void sendPlaylistSaved(final String filename) {
	Intent intent = new Intent();
	intent.setAction(BC_ACTION_PREFIX + BC_PLAYLIST_SAVED);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_FILENAME, filename);
	broadcastManager.sendBroadcast(intent);
    }

}
