/*
 * Loads, expands and saves a playlist on an IntentService worker thread, reporting each outcome as
 * a local broadcast and keeping a status in shared preferences that other components query through
 * the static read helpers. onHandleIntent dispatches on the intent action: load goes through
 * loadPlaylist, expand builds a new playlist from string-array resources over the shared playlist,
 * and save writes the shared playlist through savePlaylist. The static sharedPlaylist carries the
 * loaded or expanded playlist between requests, while broadcasts carry only its id. Cancel
 * requests are caught in onStartCommand on the main thread and set flags that the worker checks
 * after its long steps.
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

public class Radio83699_PlaylistManager extends IntentService {
	
	/**
	 * Every action string is the shared prefix plus a suffix, so it is built by calling
	 * getActionPrefix during static initialisation.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Used only when a load intent has no max-age extra: 24*60*60*1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L*60*60*1000;	// 24 hours
	
	/**
	 * Drops the trailing dot of the prefix, so the preferences file is named
	 * "...Radio83699.PlaylistManager".
	 */
	private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);		// Remove final .
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by the worker and cancelled from the main thread in onStartCommand and onDestroy, hence
	 * volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives this service instance and is read by receivers through
	 * getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	public Radio83699_PlaylistManager() {
		super("Radio83699_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app226678.Radio83699.PlaylistManager.";
	}
	
	/**
	 * EXPANDING counts as loading here as well as in isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call right after setStatus sees the new value.
	 */
	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when the max
	 * age is above 0.
	 */
	static Intent createLoadIntent(Context context, String filenameToLoad) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio83699_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filenameToLoad);
		intent.putExtra(Radio83699_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);	// Load it regardless of how old it is
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader holds the playlist being written, so it is not cancelled; the
		// expander is cancelled in every case.
		if (status == PlaylistStatus.SAVING) {
			// A playlist that is being saved is left to finish.
		} else {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader and expander while the worker is still busy with an earlier intent; the
		// queued CANCEL intent itself does nothing later.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// An empty or missing filename fails at once with ERROR_LOADING and an error
				// broadcast.
				if (filenameToLoad == null || "".equals(filenameToLoad)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameToLoad, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filenameToLoad, maxAgeMillisecs);
					// A cancel during loading takes precedence over the load result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameToLoad, null);
					} else {
						// The shared playlist is replaced before the broadcast is sent, so a
						// receiver can fetch it by the id it gets.
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
			                	Intent sendIntent = new Intent();
			                	sendIntent.setAction(ACTION_PLAYLIST_LOADED);
			                	sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                	Radio83699_PlaylistManager.setSharedPlaylist(loadedPlaylist);
			                	sendIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
			                	sendIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			                	broadcastManager.sendBroadcast(sendIntent);
			                }
						} else {
							// EXTRA_STATUS tells the receiver why nothing was loaded, for example
							// STALE or NOT_FOUND as set in loadPlaylist.
							Intent sendIntent = new Intent();
		                	sendIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		                	sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	sendIntent.putExtra(EXTRA_STATUS, status.name());
		                	sendIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
							broadcastManager.sendBroadcast(sendIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on whatever playlist the last load or expand left in
				// sharedPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Radio83699_PlaylistManager.getSharedPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					// A missing resource id extra reads as 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
					// The save runs only when the filename is not empty and the save flag is set.
					final boolean saveAfterExpanding = !"".equals(filenameToSave)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion started returns without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander copies the metadata of the shared playlist, and
							// expand receives the four resource arrays in a fixed order: files,
							// titles, descriptions, track types.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlist != null && expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.copyright = playlist.copyright;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during expand takes precedence over its result, as it does for
					// loading.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							
							if (expandedPlaylist != null) {
			                	Intent sendIntent = new Intent();
			                	sendIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			                	sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                	// The expanded playlist replaces the shared one before the
			                	// broadcast, so receivers read the new version.
			                	Radio83699_PlaylistManager.setSharedPlaylist(expandedPlaylist);
			                	sendIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			                	broadcastManager.sendBroadcast(sendIntent);
			                }
							// Saving happens after the EXPANDED broadcast, so receivers get that
							// broadcast before any SAVED or error broadcast from the save.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filenameToSave);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, filenameToSave);
			}
		}
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws, and setStatus records
	 * the reason in each case except a cancel or a failure without an exception. The current time
	 * is taken before loading, so the age counts from the start of the request. Example: with a
	 * max age of 86,400,000 ms, a file stamped 25 hours earlier gives an age of 90,000,000 ms and
	 * is marked STALE; a timestamp in the future gives a negative age and is stale as well.
	 */
	private Playlist loadPlaylist(String filenameToLoad, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		} else {
			Playlist playlist = null;
			try {
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filenameToLoad);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				} else {
					final long fileAgeMillisecs = currentTime - loader.timestamp;
					if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException ffe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
	}
	
	/**
	 * Rejects a null playlist or an empty filename with ERROR_SAVING. Otherwise it replaces the
	 * loader with one wrapping the playlist, so a cancel during the save targets this loader,
	 * while onDestroy leaves it running because the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filenameToSave) {
		if (playlist == null || filenameToSave == null || "".equals(filenameToSave)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSave, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filenameToSave);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filenameToSave);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filenameToSave, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the in-memory field and the persisted copy in step, so readStatus in other components
	 * matches the status carried in broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, this.status);
	}
	
	private void broadcastSaved(String filenameToSave) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filenameToSave);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status extra tells receivers which error occurred; the filename and playlist id are
	 * added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Not synchronized: it is written on the worker thread and read from other components.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
}
