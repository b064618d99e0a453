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

/**
 * Playlist service class to manage loading, saving, expanding of playlists.
 */
public class Radio13980_PlaylistManager extends IntentService {
	/**
	 * The prefix comes from a static method rather than a field, so these constants do not depend
	 * on the order of static initialisation.
	 */
	public static final String ACTION_LOAD = getPrefix()+"action.LOAD";
	public static final String ACTION_EXPAND = getPrefix()+"action.EXPAND";
	public static final String ACTION_SAVE = getPrefix()+"action.SAVE";
	public static final String ACTION_CANCEL = getPrefix()+"action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix()+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix()+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getPrefix()+"broadcast.ERROR";
	
	/* Extra keys for load intent. */
	public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	/**
	 * This key is private, so only createLoadIntent sets it. An intent that lacks it falls back to
	 * the one-day default in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/* Constants. */
	public static final String SHARED_PREFS_NAME = "com.mivorio.dev241078.app226678.Radio13980.PlaylistManager"; 
	public static final String SHARED_PREFS_STATUS_KEY = "STATUS";
	
	/* Extra keys for expand intent. */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/* Extra keys for broadcast intent. */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
	
	/* Playlist manipulated by the service. */
	private static Playlist currentPlaylist;

	// Loading and expanding are handled by these objects.
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * CANCEL sets this on the main thread in onStartCommand, and the worker thread reads it in
	 * onHandleIntent. It is only ever set to true, so once cancelled, later LOAD and EXPAND
	 * intents on this instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError sends status.name(), so setStatus must run before every broadcastError call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio13980_PlaylistManager() {
		super("Radio13980_PlaylistManager");
	}
	
	/** Returns playlist as it exists now, or null if not yet loaded or if there was an error loading it. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** Returns true if expanding. */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/** Returns true if loading or expanding. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Returns true if saving or expanding. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
     * Creates a start intent (with action LOAD). Creates intent object but does not start the service.
     * 
     * @param context Context to create intent in.
     * @param filename Name of file to load playlist from.
     * @return Start intent as specified. 
     */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context,	Radio13980_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	
    	// A value of 0 turns off the staleness check in loadPlaylist, which only applies when
    	// maxAge > 0. A playlist loaded through this intent is therefore never reported STALE.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

	/**
	 * Used by activities to read the status of the manager.
	 * @param context
	 * @return status of manager, or "unknown" if not available.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// retrieve Status saved by service as a String representing the "name" of a PlaylistStatus.
		// to convert back to status, uses "valueOf"
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (sharedPrefs != null) {
			// valueOf throws IllegalArgumentException for a stored name that matches no constant.
			// Renaming a PlaylistStatus constant breaks reading any status already saved under the
			// old name.
			if (sharedPrefs.contains(SHARED_PREFS_STATUS_KEY))
				status = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Prefix to use for actions and broadcasts.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev241078.app226678.Radio13980.PlaylistManager.";
	}
	
	/**
     * Sets the playlist that will be manipulated by the service.
     * 
	 * @param playlist 
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Loads the playlist from <code>filename</code>.
     * 
     * @param filename Name of file to load playlist from.
     * @param maxAge Maximum age of cached playlist.
     * @return the loaded playlist, or null if it is stale, missing or could not be loaded.
     * */
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

    	loader = new PlaylistLoader();
    	if (loader == null) {
    		return playlist;
    	}
		try {
			// now is taken before the load. A negative age means the file's timestamp is later
			// than now, and that also counts as stale.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// returns a playlist object if successful
				long age = now - loader.timestamp;
				// For example, with maxAge 86400000 and timestamp 90000000 ms before now, age
				// is 90000000 > maxAge. The status becomes STALE and null is returned without
				// reading.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);; // too old
				}
				else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent replaces currentPlaylist and
					// broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
    }
    
    /**
     * Saves the playlist to <code>filename</code>.
     * Broadcasts an appropriate Intent action upon completion.
     * 
	 * @param playlist 
     * @param filename Name of file to save playlist to.
     * */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename, or no playlist, is reported as ERROR_SAVING. broadcastError
		// then carries that status.
		if (playlist == null || filename == null || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return ;
		}
		
		// While the status is SAVING, onDestroy leaves the loader running, so the save can finish.
		setStatus(PlaylistStatus.SAVING);
		// set playlist the loader will save
		loader = new PlaylistLoader(playlist);
    	if (loader == null) {
    		return ;
    	}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
     * Broadcasts that playlist saved.
     * 
     * @param filename Name of file the playlist was saved to.
     * */
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }
    
	/**
     * Broadcasts that there was an error.
     * 
     * @param filename Name of file being loaded from or saved to, null if expanding.
     * @param playlistId Playlist ID if known, otherwise null. 
     * */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// EXTRA_STATUS reflects the last setStatus call, so it is only meaningful if the caller
    	// set the error status first.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sets Status of manager.
     * @param status
     */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// save to prefs for retrieval by other activities
		saveStatus(SHARED_PREFS_STATUS_KEY, status);
	}

	/**
	 * Saves the status to prefs for retrieval by other activities.
	 * <br>Stores the "name" String for the PlaylistStatus of the current request.</br>
	 * @param key Preference key to store the status under.
	 * @param newStatus Status of current request.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		// commit writes synchronously on the worker thread, so a readStatus call made after
		// setStatus returns sees the new value. Mode 0 is MODE_PRIVATE.
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
     * Expands the current playlist with the tracks of the given resources.
     * 
	 * @param filesResId string array resource ID for local files
	 * @param titlesResId string array resource ID for file titles
	 * @param descriptionsResId string array resource ID for file descriptions
	 * @param trackTypesResId string array resource ID for file track types
	 * @param filename Name of file to save playlist to.
	 * @param savePlaylist Whether to save the playlist after expanding.
     */
	private void expandPlaylist(int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId, String filename, boolean savePlaylist) {
		Playlist source = getCurrentPlaylist();
		// Expanding needs a playlist already loaded or set; without one, no playlist ID can be
		// sent.
		if (source == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return ;
		}

		Playlist playlist = null;
		String playlistId = source.id;
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, source.id);
			return ;
		}
		else {
			// None of the four resource IDs may be 0, which is the default when an extra is
			// missing; getStringArray throws Resources.NotFoundException for an ID that does not
			// exist.
			Resources res = getResources();
			if (res != null) {
				expander = new PlaylistExpander(source.id, source.title);
				if (expander != null) {
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					// The expander starts from the source playlist's author, album, genre and
					// image, and expand then adds the resource tracks.
					expander.author = source.author;
					expander.album = source.album;
					expander.genre = source.genre;
					expander.imageUrl = source.imageUrl;
					playlist = expander.expand(files, titles, descriptions, trackTypes)
									.build();
				}
			}
		}
			
		if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return ; 
		}

		// playlist may be null
		if (playlist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			
			// AudioService receives the source playlist. currentPlaylist is replaced by the
			// expanded one only afterwards.
			AudioService.onPlaylistExpanded(source);
			// announce that expansion was successful
			if (playlist != null) {
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(intent);
			}

			// Saving runs after the EXPANDED broadcast and overwrites the status with SAVING, then
			// SAVED or ERROR_SAVING.
			if (savePlaylist)
				savePlaylist(playlist, filename);
		}
		else { // error while expanding...
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return ; 
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels pending loading and expanding, unless a playlist is being saved.
	 */
	@Override
	public void onDestroy() {
		// An active save is not cancelled. Loading, and any pending or active expansion, are
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && loader.isRunning())
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService handles one intent at a time on a worker thread, so LOAD, EXPAND and SAVE
		// never overlap within an instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !filename.equals("")) {
					Playlist playlist = null;
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading, so a load cancelled midway reports
					// CANCELLED_LOADING even if a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// send an intent back to the activity via a broadcast receiver
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(result);
						}
						else { // error while loading...
							// send an intent back to the activity via a broadcast receiver
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// status holds whatever loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(result);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// An empty filename turns off saving. A null filename still reaches savePlaylist,
				// which reports ERROR_SAVING.
				if ("".equals(filename))
					savePlaylist = false;
				expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, 
								filename, savePlaylist);
			}
			else if (ACTION_SAVE.equals(action)) { // need to save playlist at specified file name
				// SAVING is set before any checks, so readers see it immediately. savePlaylist
				// then replaces it with the outcome.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while the worker is still busy. The CANCEL intent still reaches
			// onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
