/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, driven by the LOAD, EXPAND, SAVE and CANCEL actions. Each step records its progress
 * through setStatus, which updates a volatile field and persists the status name to private
 * SharedPreferences, so other components can poll it with readStatus and the is… helpers. Results
 * and failures go out as local broadcasts carrying filename, playlist id and status extras. A
 * loaded or expanded playlist is kept in a static field that later EXPAND and SAVE requests read.
 * Cancellation bypasses the queue in onStartCommand and flags the running loader or expander.
 */
package com.mivorio.dev241078.app226678;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio13936_PlaylistManager extends IntentService {
    private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226678.PlaylistManager.extra.";
    private static final String ACTION_PREFIX = "com.mivorio.dev241078.app226678.Radio13936.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * Static, so it outlives this service instance. It is replaced just before the loaded and
     * expanded broadcasts and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is used only when a LOAD intent lacks the max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
	private static final String STATUS_PREF_NAME = "com.mivorio.dev241078.app226678.Radio13936.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance's life.
     */
    private volatile boolean cancelRequested;
    
	/*
     * Static convenience methods
     */
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN ;
        SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age, because its check
	 * passes whenever maxAge <= 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio13936_PlaylistManager.class);
		result.putExtra(FILENAME_EXTRA, filename);
		result.putExtra(MAX_AGE_MILLISECS_EXTRA, 0l);
		return result;
	}
	
	/*
	 * Implementation
	 */
	
	public Radio13936_PlaylistManager() {
		super("Radio13936_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here so that every broadcast helper called later from onHandleIntent has a
		// manager to send through.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Handles cancel requests as soon as they arrive, before queued Intents are processed.
	 */
	@Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can interrupt a request
        // already running on the worker thread. Afterwards, super still queues the CANCEL intent,
        // and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called when the Service is being destroyed.
     */
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save in progress can finish writing its
		// file.
		if (status != PlaylistStatus.SAVING) {
			// If we were saving a playlist, we'll allow this thread to continue
			// until it's completed.
			if (playlistLoader != null && playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to handle.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(FILENAME_EXTRA);
        	long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
        			DEFAULT_MAX_AGE_MILLISECS);
        	// The error broadcast carries the filename only when it is non-null, so an empty name
        	// is reported but a null one is not.
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	Playlist playlist = loadPlaylist(filename, maxAge);
        	// Cancellation is checked after loading and overrides the result. A playlist that did
        	// load is discarded and reported as CANCELLED_LOADING.
        	if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
        			|| (playlistExpander != null && playlistExpander.isCancelled())) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
        		return;
        	}
        	// A null result covers NOT_FOUND, STALE and ERROR_LOADING. It also covers a loader
        	// that failed or was cancelled without throwing, which leaves the status at LOADING in
        	// the not-loaded broadcast.
        	if (playlist != null) {
        		broadcastPlaylistLoaded(filename, playlist);
        	} else {
        		broadcastPlaylistNotLoaded(filename);
        	}
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Works from a snapshot, so a playlist replaced while expanding does not change which
            // one is expanded.
            Playlist originalPlaylist = currentPlaylist;
        	if (originalPlaylist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	// The four ids default to 0. getStringArray throws Resources.NotFoundException for id
        	// 0, so a caller must supply all four.
        	int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
        	int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
        	int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
        	String targetFilename = intent.getStringExtra(FILENAME_EXTRA);
        	// A null filename passes this test when the flag is set. savePlaylist then rejects it
        	// and reports ERROR_SAVING after the EXPANDED broadcast.
        	boolean saveAfterwards = !"".equals(targetFilename) &&
        			intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
        	if (cancelRequested) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, originalPlaylist.id);
        		return;
        	} else {
        		Resources resources = this.getResources();
        		if (resources != null) {
        			// Kept in a field so onStartCommand and onDestroy can cancel it while expand
        			// is running.
        			playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
        			if (playlistExpander != null) {
        				String[] files = resources.getStringArray(filesResId);
        				String[] titles = resources.getStringArray(titlesResId);
        				String[] descriptions = resources.getStringArray(descriptionsResId);
        				String[] trackTypes = resources.getStringArray(trackTypesResId);
        				// The expanded playlist keeps the original playlist's details.
        				playlistExpander.author = originalPlaylist.author;
        				playlistExpander.album = originalPlaylist.album;
        				playlistExpander.genre = originalPlaylist.genre;
        				playlistExpander.imageUrl = originalPlaylist.imageUrl;
        				playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
        			}
        		}
        	}
        	// Cancellation takes priority over a built playlist, just as it does for loading.
        	if (playlistExpander != null && playlistExpander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, originalPlaylist.id);
        	} else if (playlist != null) {
        		setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the original playlist, while the broadcast and
                // currentPlaylist get the expanded one.
                AudioService.onPlaylistExpanded(originalPlaylist);
        		broadcastPlaylistExpanded(playlist);
        		// Saving runs on this same worker thread, so the status moves from EXPANDED to
        		// SAVING and then to SAVED or ERROR_SAVING.
        		if (saveAfterwards) {
        			savePlaylist(playlist, targetFilename);
        		}
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, originalPlaylist.id);
        	}
        } else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Saves whatever playlist the static field holds. A null playlist or an empty filename
        	// ends in ERROR_SAVING.
        	savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand so that it takes effect
        	// even while another Intent is being processed.
        }
    }

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so onDestroy can see it, and onDestroy skips cancelling it
		// while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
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

	/**
	 * Creates a loader and reads the file. It returns the playlist only when loading succeeds and
	 * the file is young enough, and otherwise returns null with the reason recorded in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
                // The time is taken before load so that slow reading does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // && binds tighter than ||, so maxAge <= 0 accepts any age. Example: maxAge is
                    // 86,400,000 and the timestamp is 2 h old, so age is 7,200,000 and the
                    // playlist is FRESH. A timestamp in the future gives a negative age, which is
                    // STALE.
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return result;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change reaches both the in-memory field and the preferences, so readStatus
		// in other components sees the same value.
		persistStatus(STATUS_KEY, status);
	}

	private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the following
                // broadcast is sent.
                editor.commit();
            }
        }    
    }
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
            Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Updated before sending, so a receiver calling getCurrentPlaylist sees the playlist
            // this broadcast announces.
            setCurrentPlaylist(playlist);
			intent.putExtra(FILENAME_EXTRA, filename);
			intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
            Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
			intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn from this extra why nothing was loaded, for example NOT_FOUND or STALE.
		intent.putExtra(STATUS_EXTRA, status.name());
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Carries the current status, so one error action serves loading, expanding, saving and
	 * cancellation. The filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
