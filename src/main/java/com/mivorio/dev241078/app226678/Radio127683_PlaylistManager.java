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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. The current status
 * is mirrored into shared preferences so other components can query it through the static helpers.
 */
public class Radio127683_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.mivorio.dev241078.app226678.Radio127683.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226678.PlaylistManager";
	
	// Actions
	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	
	// Extras
			
	/**
	 * File name of the serialized playlist
	 * <p>
	 * Used by {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} and {@link #ACTION_SAVE}
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	
	/**
	 * Resource id of the files list
	 * <p>
	 * Used by {@link #ACTION_EXPAND}
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	
	/**
	 * Resource id of the titles list
	 * <p>
	 * Used by {@link #ACTION_EXPAND}
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	
	/**
	 * Resource id of the descriptions list
	 * <p>
	 * Used by {@link #ACTION_EXPAND}
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Resource id of the track types list
	 * <p>
	 * Used by {@link #ACTION_EXPAND}
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Flag that indicates whether (true) or not (false, default) 
	 * the expand operation should be followed by a save operation.
	 * <p>
	 * Used by {@link #ACTION_EXPAND}
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING"; 

	/**
	 * Maximum age of rough playlist (in milliseconds).
	 * <p>
	 * PlaylistManager ignores rough playlists older than this age.
	 * <p>
	 * Used by {@link #ACTION_LOAD}
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	// Broadcast intents
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
	
	/**
	 * Shared with other components through the static accessors. It is replaced after a successful
	 * load and again after a successful expand.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	public static String getPrefix() {
		return PREFIX + ".";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio127683_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Gets the playlist status stored in the shared preferences of the specified context.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			// Returns UNKNOWN when no status was ever stored. valueOf throws if the stored name
			// matches no PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null, 
				context, 
				Radio127683_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 turns off the age check in loadPlaylist. Without this extra, the one-day
		// default would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	public Radio127683_PlaylistManager() {
		super("Radio127683_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// Cancel has to be handled here, on the main thread. onHandleIntent only sees queued
			// intents after the current one finishes, so it would never stop a running load or
			// expand.
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a pending or running load is cancelled.
		if(status != PlaylistStatus.SAVING 
				// Only cancel loader if the playlist manager status is not SAVING
				// (meaning a save operation is in progress)
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Loads and "expands" the rough playlist file and saves the "expanded" playlist.
	 * <p>
	 * The expanded playlist is also exposed as a static property of {@link Radio127683_PlaylistManager}.
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction(); 
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename != null && !"".equals(filename)) { 
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is reported even if a playlist was produced, so listeners get
					// an ERROR broadcast with status CANCELLED_LOADING.
					if(cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String)null);
					}
					else if(playlist != null) {
						// Broadcast the Playlist object
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so receivers can fetch
							// it with getCurrentPlaylist. Only its id travels in the intent.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Let listeners know that no playlist could be loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the read failed without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}        
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so a later setCurrentPlaylist cannot change the
				// playlist in the middle of this expand.
				Playlist playlist = currentPlaylist;
				if(playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					
					// Get the various string resource arrays
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is allowed only with a non-empty filename. A null filename passes
					// this test but then makes savePlaylist report ERROR_SAVING.
					boolean save = !"".equals(filename) 
							? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) 
							: false;
							
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlist.id);
						return;
					}
					else {
						Resources resources = getResources();
						if(resources != null) {
							String[] files = null, titles = null, descriptions = null, types = null;
							
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null) {
								files = resources.getStringArray(filesId);
								titles = resources.getStringArray(titlesId);
								descriptions = resources.getStringArray(descriptionsId);
								types = resources.getStringArray(typesId);  
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								expander.copyright = playlist.copyright;
								expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
							}        
						}
					}   
					
					// A cancel can arrive from onStartCommand while build() runs. In that case
					// nothing is broadcast as expanded and nothing is saved.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
						return;
					}
					
					if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						// Broadcast the Playlist object
						if(expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// so receivers read the new one.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Listeners first get PLAYLIST_EXPANDED, then PLAYLIST_SAVED or ERROR from
						// the save.
						if(save) {
							// Save the expanded playlist
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds when this intent is handled. If it is null,
				// the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The field feeds the broadcasts, and the stored copy feeds getStatus. Both are updated
	 * together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Loads the rough playlist.
	 *    
	 * @param filename Filename of the rough playlist
	 * @param maxAgeMillisecs Maximum age of the rough playlist in milliseconds. Rough playlists
	 * older than this value (in milliseconds) will be ignored. Set to 0 (or a negative 
	 * value) to ignore maximum age.
	 * @return the loaded playlist, or null if the rough playlist could not be loaded or is too old
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before the read. Example: timestamp 1,000, now 90,000,000, max
				// 86,400,000 gives an age of 89,999,000, which is over the max, so the status
				// becomes STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age means a timestamp in the future. It counts as stale unless
					// the age check is off.
					if(maxAgeMillisecs <= 0
							|| ((age >= 0) && (age <= maxAgeMillisecs))) {
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the loader is replaced so onDestroy will not cancel this write.
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so onDestroy and the cancel action can reach it.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				}
				catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcasts a message indicating that an error occurred while loading, expanding or saving a playlist.
	 * <p>
	 * Null values of filename or playlistId are left out of the message.
	 *  
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that setStatus stored just before each call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				prefsEditor.commit();
			}
		}	  	
	}
}
