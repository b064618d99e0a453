/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * driven by intents whose actions and extras are defined here. onHandleIntent dispatches on the
 * action and does the work through Playlist.PlaylistLoader or Playlist.PlaylistExpander. Each step
 * is recorded as a PlaylistStatus in a private SharedPreferences file, and each outcome is
 * reported through LocalBroadcastManager. A static field holds the playlist from the last
 * successful load or expansion, so EXPAND and SAVE requests work on what an earlier request
 * produced. CANCEL intents are caught in onStartCommand on the main thread, where they set a
 * volatile flag and cancel the current loader and expander; the worker checks these after its long
 * calls.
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

public class Shoutcastradio_1599840812_a50d9fc3c8_PlaylistManager extends IntentService {
	/**
	 * Request actions handled by onHandleIntent, except CANCEL, which onStartCommand acts on
	 * before the intent is queued, so it can reach a request that is still running.
	 */
	private static final String LOAD_ACTION = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions; these and the request actions all begin with the string
	 * getActionPrefix returns.
	 */
	private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.broadcast.ERROR";

	private static final String FILENAME_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * setStatus writes the status to this preferences file under this key, so readStatus can see
	 * it from any ContextWrapper, even when the service is not running.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader fileLoader;
	/**
	 * Static so it outlives each service instance. Within this class it is set only by the loaded
	 * and expanded broadcasts, and it is read by the EXPAND and SAVE requests.
	 */
	static private Playlist loadedPlaylist; // The last successfully loaded or expanded playlist.
	
	private volatile boolean cancelled;
	/**
	 * Kept equal to the last value passed to setStatus; the error and not-loaded broadcasts copy
	 * its name into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Shoutcastradio_1599840812_a50d9fc3c8_PlaylistManager(){
		super("Shoutcastradio_1599840812_a50d9fc3c8_PlaylistManager"); // Sets the worker thread's name
	}
	
	@Override
	public void onCreate() {
 		super.onCreate();
    	// Must be set before any request is handled, since every broadcast method sends through
    	// it.
    	broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override 
    public void onDestroy() {
		// Unless a playlist is being saved, cancel any running load, and cancel any running expansion.
		if(status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())){
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		super.onDestroy();

    }  
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Allow the service to be cancelled.
    	if (intent != null) {
    	    final String action = intent.getAction();
    	    // The cancelled flag is never cleared within this service instance. The CANCEL intent
    	    // still goes to super and is queued, but onHandleIntent matches none of its branches
    	    // for it.
    	    if (CANCEL_ACTION.equals(action)) {
    	        cancelled = true;
    			if(fileLoader != null){
    				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if(expander != null){
    				expander.cancel();
    			}
        		
    			// Stopping the service leads to onDestroy, which repeats the cancellation checks.
    			stopSelf();
    		}	
    	}
        return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// One day by default.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
				if(filename == null || "".equals(filename)){
					// Filename not specified so can't do anything!! - But lets still update the status.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself. All three
				// cancellation sources are checked because a CANCEL marks both the loader and the
				// expander.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// Note: loadPlaylist sets the audio service playlist so no need to do it here.
					if(playlist != null){
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// A null playlist means stale, not found or failed; the broadcast carries
						// the status name so a receiver can tell these apart.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// This local copy hides the static field for the rest of the branch.
				final Playlist loadedPlaylist = getLoadedPlaylist();
				if(loadedPlaylist == null){
					// Nothing has been loaded so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				
				final String id = loadedPlaylist.id;
				
				// Missing resource ids default to 0.
				final int filesArrayId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titlesArrayId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptionsArrayId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesArrayId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				boolean saveDownloads = false;
				// For a null filename the save flag is still read, and savePlaylist then rejects
				// the null name with ERROR_SAVING; only an empty name skips the flag.
				if("".equals(filename) == false){
					// By default don't save.
					saveDownloads = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				}
				
				// Checks the flag before any resources are read, so a CANCEL that arrived earlier
				// skips the expansion.
				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else {
					if(loadedPlaylist != null){
						final Resources resources = getResources();
						if(resources != null){
							
							// The expander is stored in the field before expand runs, so a CANCEL
							// handled on the main thread meanwhile can reach it.
							this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if(expander != null){
								// The four arrays are passed to expand in this order: files,
								// titles, descriptions, track types.
								final String[] files = resources.getStringArray(filesArrayId);
								final String[] titles = resources.getStringArray(titlesArrayId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								
								// Copy the remaining playlist properties to the expander.
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.album = loadedPlaylist.album;
								
								// expand returns an object whose build() yields the new playlist;
								// without build() nothing would be assigned.
								expandedPlaylist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}
				
				// Cancellation wins even when a playlist was built, so a cancelled expansion never
				// reaches AudioService or the expanded broadcast.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if(expandedPlaylist != null){
						// AudioService is told before the broadcast, and broadcastPlaylistExpanded
						// then replaces the static loaded playlist with the expanded one.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
					}
					
					// Saving runs within this same request, so the status moves on from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if(saveDownloads){
						// Save the expanded playlist with the existing filename (writing over the existing file).
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// Saves the static loaded playlist; if nothing is loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = getLoadedPlaylist();
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);
			}
		}
	}
	
	/**
	 * 
	 * @param filename The playlist file to load.
	 * @param maxAgeMillis The maximum age for a downloaded file. Set to 0 to ignore the age. 
	 * @return The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		fileLoader = new Playlist.PlaylistLoader();
		if(fileLoader != null){
			try {

				// The time is taken before loading, so age is measured from the start of the
				// request and not from when the load finished.
				final long now = System.currentTimeMillis();
				
				fileLoader.load(this, filename);
				
				// The result stays null here, and the status stays LOADING, until onHandleIntent
				// reports either the cancellation or the not-loaded broadcast.
				if(fileLoader.isCancelled() || fileLoader.hasFailed()){
					// Operation has been cancelled or failed. Do nothing.
				} else {
				
					final long downloadTime = fileLoader.timestamp;
					final long age = (now - downloadTime);
					
					// Example: with a maxAgeMillis of 86400000 and a timestamp 90000000 ms before
					// now, the age is 90000000, which exceeds the limit, so the status is STALE
					// and null is returned. A timestamp in the future gives a negative age and is
					// also stale. A maxAgeMillis of 0 accepts any age.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)){
						// Maximum age set and the playlist is too old to bother updating.
						setStatus(PlaylistStatus.STALE);
					} else {
						// No maximum age or the playlist is recent enough, so use it.
						result = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get the NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename){
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing fileLoader with a loader for this playlist means onDestroy's SAVING check
			// sees the loader that is writing.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if(fileLoader != null){
				try {
					fileLoader.save(this, filename);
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

	
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if(playlist != null){
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is set before sending, so receivers that call getLoadedPlaylist
			// get this playlist.
			setLoadedPlaylist(playlist);
			intent.putExtra(FILENAME_EXTRA, filename);
			intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(intent);
	}
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if(playlist != null){
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(playlist);
			intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(intent);
	}
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed, for example CANCELLED_LOADING or
		// ERROR_SAVING; the filename and id extras are added only when known.
		intent.putExtra(STATUS_EXTRA, status.name());
		if(filename != null){
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if(playlistId != null){
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	// ---------------------------------
	// ---------------------------------
	// Status manipulation
	// ---------------------------------
	// ---------------------------------
	
	private void setStatus(final PlaylistStatus newStatus){
		status = newStatus;
		
		// The field and the stored value are updated together, so broadcasts and readStatus report
		// the same state.
		writeStatus(STATUS_KEY, newStatus);
	}
	
	/**
	 * Writes the status under the given key to the manager's shared preferences.
	 * 
	 * @param key
	 * @param newStatus
	 */
	private void writeStatus(final String key, final PlaylistStatus newStatus){
		final SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if(sp != null){
			final SharedPreferences.Editor e = sp.edit();
			if(e != null){
				e.putString(key, newStatus.name());
				// commit writes synchronously on the worker thread, so the new status is stored by
				// the time setStatus returns and before the broadcast that follows.
				e.commit();
			}
		}
	}
	
	// ---------------------------------
	// ---------------------------------
	// Static methods
	// ---------------------------------
	// ---------------------------------
	
	/**
	 * 
	 * @return The prefix used for this manager's actions. 
	 */
	static public String getActionPrefix(){
		// Matches the start of every action string above, but not the extra keys, which use a
		// shorter prefix.
		return "com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.";
	}
	/**
	 * 
	 * @return An intent that loads the given playlist file without an age limit. 
	 */
	static Intent createLoadIntent(final Context c, final String filename){
		Intent result = null;
		
		// An explicit component intent, so only this service receives it.
		result = new Intent(LOAD_ACTION, null, c, Shoutcastradio_1599840812_a50d9fc3c8_PlaylistManager.class);
		result.putExtra(FILENAME_EXTRA, filename);
		// A maximum age of 0 disables the age check. 
		final long maxAgeMillis = 0;
		result.putExtra(MAX_AGE_MILLISECS_EXTRA, maxAgeMillis);
		
		return result;
	}
	
	static void setLoadedPlaylist(Playlist playlist){
		Shoutcastradio_1599840812_a50d9fc3c8_PlaylistManager.loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		
		// With no stored status, UNKNOWN is returned.
		if(sp != null && sp.contains(STATUS_KEY)){
			final String statusStr = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// writeStatus stores name(), so valueOf maps the string back to the same constant.
			result = PlaylistStatus.valueOf(statusStr);
		}
		
		return result;
	}
	
	/**
	 * These helpers read the stored value, which stays as it is until the next setStatus, even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw){
		final PlaylistStatus status = readStatus(cw);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper cw){
		final PlaylistStatus status = readStatus(cw);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper cw){
		final PlaylistStatus status = readStatus(cw);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
}
