/*
 * An IntentService that does playlist work on its worker thread, one intent at a time. ACTION_LOAD
 * reads a playlist file through a PlaylistLoader and checks its age. ACTION_EXPAND builds a new
 * playlist from the loaded one plus four string-array resources through a PlaylistExpander.
 * ACTION_SAVE writes the loaded playlist through a loader. Results go out as local broadcasts.
 * Every status change is kept in a volatile field and also in private SharedPreferences, so other
 * components can query it through the static helpers. The static loadedPlaylist is the input to
 * expand and save, so a load or setLoadedPlaylist must come first.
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

// A service that loads, expands or saves playlist-files
// Can be instructed using intents; results are communicated back using broadcasts.
public class Radio13955_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance of the service. It is written by setLoadedPlaylist and by the
	 * loaded and expanded broadcasts, and read by the expand and save branches.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this field on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and not cleared anywhere in this class.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every load and save, so a cancel or onDestroy acts on whichever loader is
	 * current.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	static final public String ACTION_PREFIX = "com.mivorio.dev241078.app226678.Radio13955.PlaylistManager.";
    
    /**
     * A max age of 0 turns off the age check in loadPlaylistFile, so a file is accepted whatever
     * its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(Radio13955_PlaylistManager.ACTION_LOAD, null, context, Radio13955_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Reads the persisted status, or UNKNOWN when none was stored. Values are written with name(),
     * so valueOf gets back the same constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper target) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	final SharedPreferences sharedPreferences = target.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (sharedPreferences != null) {
    		if (sharedPreferences.contains(PREF_STATUS))
    			result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }
    
	static boolean isLoadingOrExpanding(final ContextWrapper target) {
		final PlaylistStatus status = getStatus(target);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper target) {
		final PlaylistStatus status = getStatus(target);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper target) {
		final PlaylistStatus status = getStatus(target);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
	static public String getActionPrefix() {
		return ACTION_PREFIX;			
	}
	
	/**
	 * Lets callers supply the playlist that later expand and save intents will work on.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	public Radio13955_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super(TAG_NAME);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must exist before onHandleIntent runs;
		// onCreate guarantees that.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a write in progress is not cut short. The
		// loader field is reused for saving, which is why the status decides this.
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader, if any
			if (loader != null && loader.isRunning())
				loader.state = PlaylistLoader.LoaderState.CANCELLED; 
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD handles the missing-filename case and then the cancelled, loaded and not-loaded
			// outcomes.
			if (ACTION_LOAD.equals(action)) {
				// Load a file into a Playlist-object and return a message about whether it succeeded.
				// Receives FILENAME and MAX_AGE_MILLISECS as input (as Intent extras)
				setStatus(PlaylistStatus.LOADING);					
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the maximum age defaults to one day. createLoadIntent
				// always sets 0.
				final long allowedAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					// loadPlaylistFile sets the status itself (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING) and returns null for anything but FRESH. The not-loaded
					// broadcast then carries that status.
					final Playlist result = loadPlaylistFile(filename, allowedAge);
					// Cancellation is checked before the result, so a cancel is reported as
					// CANCELLED_LOADING even when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result != null) {
						if (result != null)
							broadcastLoaded(result, filename);
					}
					else
						broadcastNotLoaded(filename);
				}
				else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expand the loaded Playlist-object with the files, titles, descriptions and track types
				// from the given string-array resources. Then return a message about whether it succeeded.
				int filesResourceId,
					titlesResourceId,
					descriptionsResourceId,
					trackTypesResourceId;
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// A local copy, so a concurrent setLoadedPlaylist cannot change the base during
				// the expansion.
				final Playlist basePlaylist = loadedPlaylist;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					// A missing extra defaults to 0, which is not a valid resource id.
					// getStringArray then throws Resources.NotFoundException.
					filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string disables saving. A null filename with the flag set
					// still gives true, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist result;
					// A cancel that arrived before any work ends the intent at once with
					// CANCELLED_EXPANDING.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						result = null;
						return;
					}
					else if (basePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the base playlist's id and title, so the
							// expanded playlist keeps that id.
							this.expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResourceId),
										titles = resources.getStringArray(titlesResourceId),
										descriptions = resources.getStringArray(descriptionsResourceId),
										types = resources.getStringArray(trackTypesResourceId);
								// Seed the expander with the loaded playlist's author, album, genre
								// and image before expanding with the resource arrays.
								expander.author = basePlaylist.author;
								expander.album = basePlaylist.album;
								expander.genre = basePlaylist.genre;
								expander.imageUrl = basePlaylist.imageUrl;
								result = expander.expand(files, titles, descriptions, types).build();
							}
							else
								result = null;
						}
						else
							result = null;
					}
					else
						result = null;
					
					// Cancellation during expansion takes precedence over any result that was
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the base playlist. broadcastExpanded then replaces
						// loadedPlaylist with the expanded result, and the save writes that
						// result.
						AudioService.onPlaylistExpanded(basePlaylist);
						
						if (result != null)
							broadcastExpanded(result);

						if (saveAfterExpanding) 
							savePlaylist(result, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Save the loaded Playlist-object to the given filename.
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist handles a null playlist or filename by broadcasting ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);					
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}			
	}

	/**
	 * The loader is stored in the field before loading so onStartCommand can cancel it mid-load.
	 */
	private Playlist loadPlaylistFile(final String filename, final long allowedAge) {
		Playlist result = null;
		PlaylistStatus errorStatus = null;
		this.loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load sets no status here. The status stays LOADING and the
				// result stays null.
				if (loader.isCancelled())
					;
				else if (loader.hasFailed())
					;
				else {
					// Check the age
					final long elapsed = now - loader.timestamp;
					// An allowedAge of 0 or less disables the check, and a negative elapsed counts
					// as stale. Example: allowedAge 86400000 with timestamp 25 hours ago gives
					// elapsed 90000000, so the status is STALE.
					if (allowedAge > 0 && (elapsed < 0 || elapsed > allowedAge)) {
						result = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}					
				}
			}
			catch(FileNotFoundException nfe) {
				// Caught before IOException because FileNotFoundException is its subclass, so a
				// missing file gets its own status.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null)
				setStatus(errorStatus);
		}
		return result;
	}
	
	/**
	 * Success returns early. A null playlist, a null or empty filename, or an IOException all fall
	 * through to an ERROR_SAVING error broadcast. The loader field is reused, so a cancel during
	 * the save marks this loader CANCELLED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Each status is kept in memory for the broadcasts and persisted for the static getStatus
	 * helpers.
	 */
	private void setStatus(final PlaylistStatus updatedStatus) {
		status = updatedStatus;								
		storeStatus(PREF_STATUS, updatedStatus); 
	}

	private void storeStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before the broadcast that follows.
				editor.commit();
			}						
		}
	}	
	
	static final public String TAG_NAME = "Radio13955_PlaylistManager";
	static final public String PREFS_NAME = "com.mivorio.dev241078.app226678.Radio13955.PlaylistManager";
	static final public String PREF_STATUS = "STATUS";
	/**
	 * Extras use this prefix, which differs from ACTION_PREFIX, so receivers must use these
	 * constants rather than build the keys.
	 */
	static final private String EXTRA_PREFIX = "com.mivorio.dev241078.app226678.PlaylistManager.";
	static final public String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final public String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final public String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final public String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final public String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final public String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final public String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final public String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final public String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final public String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final public String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final public String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final public String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final public String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final public String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final public String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final public String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final public String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private void broadcastLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(Radio13955_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// loadedPlaylist is set before sending, so a receiver that calls getLoadedPlaylist
			// sees the new playlist.
			loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(Radio13955_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Radio13955_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status at send time, such as CANCELLED_LOADING or ERROR_EXPANDING, to
		// tell which step failed.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastNotLoaded(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Radio13955_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This can be STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
		// an exception.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Radio13955_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

}
