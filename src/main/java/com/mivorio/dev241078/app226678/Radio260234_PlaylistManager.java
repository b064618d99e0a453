/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each phase also persists a status name to private
 * shared preferences, so the static query helpers can read it from any component. A load reads a
 * file through PlaylistLoader, rejects it as stale when it is older than the allowed age, and
 * keeps the result in the static loadedPlaylist. A later expand reads that stored playlist, builds
 * a full one with PlaylistExpander from four string-array resources, replaces the stored playlist
 * and can save it. Cancel requests are caught in onStartCommand on the main thread, which sets
 * flags the worker checks.
 */
package com.mivorio.dev241078.app226678;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev241078.app226678.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app226678.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService loads, expands and saves playlists in the background.
 */
public class Radio260234_PlaylistManager extends IntentService {
	
	private static final String extraPrefix = "com.mivorio.dev241078.app226678.PlaylistManager.extra.";
	/**
	 * Static fields initialize in textual order, so essPrefix must come before broadcastPrefix and
	 * the ACTION_ constants that are built on it.
	 */
	private static final String essPrefix = getActionPrefix();
	private static final String broadcastPrefix = essPrefix + "broadcast.";
	
	protected static final String ACTION_LOAD = essPrefix + "action.LOAD";
	protected static final String ACTION_EXPAND = essPrefix + "action.EXPAND";
	protected static final String ACTION_CANCEL = essPrefix + "action.CANCEL";
	protected static final String ACTION_SAVE = essPrefix + "action.SAVE";
	
	public static final String EXTRA_FILENAME  = extraPrefix + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS  = extraPrefix + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS  = extraPrefix + "STATUS";
	public static final String EXTRA_PLAYLIST_ID  = extraPrefix + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID  = extraPrefix + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR = broadcastPrefix + "ERROR";

	/**
	 * Preferences file holding the single "STATUS" key, written by storeStatus and read by
	 * readStatus.
	 */
	private static final String PROPS_NAME = "com.mivorio.dev241078.app226678.Radio260234.PlaylistManager";

	/**
	 * Static, so it lives beyond one service instance: an EXPAND or SAVE handled by a later
	 * instance still finds the playlist stored here by an earlier LOAD or by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader fileLoader;
	private volatile PlaylistExpander expander;
	/**
	 * Assigned in onCreate; every broadcast method relies on it being set before any intent is
	 * handled.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app226678.Radio260234.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check, so this load accepts the file whatever its
	 * timestamp; an intent without the extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Radio260234_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader failed or was
	 * cancelled; in the last two cases no status is set here, so the LOADING status set by the
	 * caller remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		fileLoader = new PlaylistLoader();
		
		if (fileLoader != null) {
			try {
				// The time is taken before loading, so the file's age is measured from the start
				// of the request.
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if ( ! fileLoader.hasFailed() && ! fileLoader.isCancelled()) {
					
					//
					// A file older than the allowed age is not used;
					// a non-positive age disables this check.
					//
					long elapsedTime = now - fileLoader.timestamp;
					// Example: with maxAge 86,400,000 ms and a file timestamp 90,000,000 ms before
					// now, the elapsed time exceeds the limit and the result is STALE with no
					// playlist; a timestamp in the future gives a negative elapsed time and is
					// also STALE.
					if (maxAgeMilliseconds > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						//
						// Parse, but unexpanded.
						//
						playlist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						//
						// Notify AudioService that a new playlist has been loaded.
						//
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException iox) {
				//
				// Log exception and return null.
				//
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // if fileloader != null
	
		return playlist;
	}
	
	

	/**
	 * Get the current status of the playlist manager.
	 * @param context	Context through which to retrieve.
	 * @return			The PlaylistStatus value. If this can't be determined,
	 * 					returns PlaylistStatus.UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Reads only the persisted value, so it works from any context even while no service
		// instance exists; an absent key gives UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences props = context.getSharedPreferences(
				PROPS_NAME, Radio260234_PlaylistManager.MODE_PRIVATE);
		if (props != null) {
			if (props.contains("STATUS")) {
				String statusString = props.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	
	/**
	 * Seeds the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * On success, status becomes SAVED and a saved broadcast goes out, and the early return skips
	 * the error tail; a null playlist, an empty filename or an IOException all end in ERROR_SAVING
	 * plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		//
		// There should be a playlist and a file to save it to.
		//
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);

			//
			// Note that we do not expand the playlist at this point.
			//
			fileLoader = new PlaylistLoader(playlist);
			
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				
				//
				// This was successful, so we don't need to report an error.
				//
				return;
			}
			catch (IOException iox) {
				//
				// Log and fall thru to send error broadcast.
				//
				iox.printStackTrace();
			}
		} // if filename ok
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	} // savePlaylist()
	
	/**
	 * Keeps the field, which broadcasts report in EXTRA_STATUS, and the stored preference, which
	 * readStatus sees, in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	/**
	 * The current status name tells receivers which phase ended in this error, for example
	 * CANCELLED_LOADING or ERROR_SAVING.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent notification = new Intent();
		notification.setAction(ACTION_ERROR);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra(EXTRA_STATUS, status.name());
		
		// could be null
		if (filename != null)
			notification.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(notification);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent notification = new Intent();
		notification.setAction(ACTION_PLAYLIST_SAVED);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notification);
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences props = getSharedPreferences(
					PROPS_NAME, MODE_PRIVATE);
		if (props != null) {
			SharedPreferences.Editor editor = props.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the following broadcast is sent.
				editor.commit();
			}
		}
	}

	public Radio260234_PlaylistManager() {
		// The name is used for the worker thread that runs onHandleIntent.
		super("Radio260234_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//
		// Cancel anything that is still running, unless a save is in progress.
		//
		if (status != PlaylistStatus.SAVING && 
			fileLoader != null && fileLoader.isRunning())
			fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}
	
	/**
	 * Main entry point for Service executed on its own thread.
	 * 
	 * The approach we're taking here is that this single thread
	 * manages all phases of loading, expanding and saving.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are queued and handled one after another on a single thread, so a LOAD queued
		// before an EXPAND finishes and stores its playlist before the expand starts.
		String filename;
		String savePlaylistFilename;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else {
					Playlist loaded = loadPlaylist(filename, maxAge);
					
					// The cancel check comes first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist came back.
					if (cancelled 
							|| (fileLoader != null && fileLoader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (loaded != null) {
						
						//
						// Manager maintains a reference to the these loaded (but unexpanded)
						// playlists for when they are to be expanded.
						//
						if (loaded != null) {
							Intent notification = new Intent();
							notification.setAction(ACTION_PLAYLIST_LOADED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = loaded;
							notification.putExtra(EXTRA_FILENAME, filename);
							notification.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
							
							broadcastManager.sendBroadcast(notification);
						}
					}
					else {
						// Broadcast that the playlist was not loaded, with the current status.
						Intent outputIntent = new Intent();
						outputIntent.setAction(Radio260234_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the loader reported failure.
						outputIntent.putExtra(EXTRA_STATUS, status.name());
						outputIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(outputIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Local snapshot of the static field, used for the rest of this expand pass.
				Playlist loadedPlaylist = Radio260234_PlaylistManager.loadedPlaylist;
				String playlistId = null;
				
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// Saving after expansion happens only when the extra asks for it and the
					// filename is not empty.
					if ( ! "".equals(savePlaylistFilename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
					else if (loadedPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand is running.
							this.expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResourceId);
								String[] titles = r.getStringArray(titlesResourceId);
								String[] descriptions = r.getStringArray(descriptionsResourceId);
								String[] types = r.getStringArray(typesResourceId);
								// The expander gets both the loaded playlist's details and the
								// resource arrays passed to expand.
								expander.assetPath = loadedPlaylist.folder;
								expander.author = loadedPlaylist.author;
								expander.album = loadedPlaylist.album;
								expander.genre = loadedPlaylist.genre;

								playlist = expander.expand(files,  titles, descriptions, types).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						//
						// Notify AudioService that the playlist has been expanded.
						//
						AudioService.onPlaylistExpanded(loadedPlaylist);

						// Publish the expanded playlist.
						if (playlist != null) {
							Intent notification = new Intent();
							notification.setAction(ACTION_PLAYLIST_EXPANDED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the stored unexpanded playlist, so getLoadedPlaylist and a
							// later SAVE see the expanded one.
							Radio260234_PlaylistManager.loadedPlaylist = playlist;
							notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(notification);
						}

						if (save) {
							// The save runs on this same pass, so its SAVED or ERROR_SAVING status
							// replaces EXPANDED.
							savePlaylist(playlist, savePlaylistFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId); 
					}
				}
				else {
					// Nothing was loaded, so the error broadcast carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds: the expanded playlist if an expand has
				// run, otherwise the loaded one.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				//
				// This is a no-op at this point.
				//
			}
		}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (fileLoader != null)
					fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				//
				// Signalling Android that the Service should stop.
				//
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Get the Playlist that was most recently published.
	 * This may be a loaded or an expanded list.
	 * @return the most recently published playlist, or null if there is none.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last phase stored, even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	
}
