/*
 * Loads, expands and saves a playlist on the IntentService worker thread, which handles queued
 * intents one at a time. All three paths share the static current playlist, record each step's
 * status in SharedPreferences through setStatus, and report outcomes as local broadcasts. Loading
 * reads a file through a PlaylistLoader and checks its age. Expanding starts from the current
 * playlist and feeds four resource string arrays to a PlaylistExpander, optionally saving the
 * result. Cancel requests are caught in onStartCommand on the main thread and set volatile flags
 * that the worker checks after each long step.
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

public class Radio13959_PlaylistManager extends IntentService {
	/**
	 * Actions matched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.action.LOAD";	
	private static final String ACTION_EXPAND = "com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.action.CANCEL";
		
	/**
	 * Sent only through LocalBroadcastManager, so only receivers in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extra keys serve both incoming intents and outgoing broadcasts; their prefix lacks the
	 * Radio13959 segment, so receivers must use these exact strings.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
	
	private static final String PREF_NAME = "com.mivorio.dev241078.app226678.Radio13959.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives a single service instance and other classes can read it
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing here clears this, so once a cancel arrives it holds for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio13959_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
		// maxAge > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
	}
	
	public static String getActionPrefix() {
		// Returns the preferences name followed by a dot, for use as a prefix.
		return PREF_NAME + '.';
	}

	public Radio13959_PlaylistManager() {
		super("Radio13959_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this, so it must be set before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the max age defaults to one day (86400000 ms).
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				
				// A null filename leaves the filename extra off the error broadcast, while an
				// empty one is sent as "".
				if (filename == null || "".equals(filename)) {
					// error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// load the playlist
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Any of three cancel signals counts, including the cancelled flag set by a CANCEL
				// intent and an expander left over from an earlier expansion in this instance.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);					
					broadcastError(filename, null);
				} else if (playlist == null) {
					// not loaded: report the status and the file
					Intent broadcastIntent = new Intent();
					// The status tells receivers why the load failed: STALE, NOT_FOUND or
					// ERROR_LOADING from loadPlaylist, or still LOADING if the loader was
					// cancelled or failed without throwing.
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} else {
					// loaded: make it the current playlist and report it
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is replaced before broadcasting, so receivers that call
					// getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot into a local, so a concurrent setCurrentPlaylist cannot swap the source
				// mid-expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String id = sourcePlaylist.id; // need to retain after expanding completes
					// A missing extra defaults to ID 0, and getStringArray throws
					// Resources.NotFoundException for an invalid ID, so all four must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME); // used only if save after expanding
					// A null filename passes the empty check, so the boolean flag alone decides;
					// savePlaylist then rejects the null and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy the playlist's settings, so the expanded playlist keeps its
								// folder and modes.
								playlistExpander.assetPath = sourcePlaylist.folder;
								playlistExpander.repeatMode = sourcePlaylist.repeatMode;
								playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
								playlistExpander.expandMode = sourcePlaylist.expandMode;
								playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Only the expander's own cancel flag is checked here; a cancel that arrived
					// before the expander was created was caught above through the cancelled
					// field.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, id);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);						
						// AudioService is handed the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so the status moves on
							// to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);						
					}
				} else {
					// There is no current playlist to expand, so the error carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);				
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds at this moment; a null playlist or a
				// missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// cancel any load still in progress unless we are busy saving,
		// and any expansion still in progress
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending()
						|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so cancelling does not wait
		// behind the worker's queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf() without a start id stops the service even if later start requests are
			// pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		PlaylistStatus statusOverride = null;
		if (playlistLoader != null) {
			try {
				// The clock is read before loading. For example, with a maxAge of 86400000 and a
				// file stamped 90000000 ms before now, the age exceeds maxAge and the file is
				// reported STALE. A timestamp in the future gives a negative age, which is treated
				// as stale too.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader was cancelled or failed without throwing, the method returns null
				// and the status stays LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				statusOverride = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				statusOverride = PlaylistStatus.ERROR_LOADING;
			}
			if (statusOverride != null) {
				setStatus(statusOverride);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the playlistLoader field, which is why onDestroy skips cancelling the
			// loader while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ioe) {					
					ioe.printStackTrace();
				}
			}
		}
		// Every path that fails to save reaches here: a null playlist, a null or empty filename,
		// or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is written to preferences on every change, so the static readers in other
		// components can see the worker's progress.
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit() writes synchronously, so the stored status is current before the
				// broadcast that follows.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that was just set, so receivers can tell a cancel from an error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN; 
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if
			// the stored text is not a constant name.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		// EXPANDING counts as loading as well as LOADING.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		// EXPANDING counts as saving too, because an expansion may end with a save.
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
}
