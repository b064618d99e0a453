/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued request at a
 * time. Progress is written as a status name to shared preferences, and results go out as local
 * broadcasts. ACTION_CANCEL is caught in onStartCommand on the main thread so it can flag the
 * loader or expander that is running. The playlist from a successful load or expand is kept in
 * static currentPlaylist. Expand and save read that field, so either a load or setCurrentPlaylist
 * must come before them, and static helpers let other components read the stored status.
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

public class Radio13944_PlaylistManager extends IntentService {
	static final String ACTION_LOAD = "com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the status that setStatus also persists under "STATUS"; error and
	 * not-loaded broadcasts report this field's value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is visible to callers through
	 * getCurrentPlaylist; it is replaced after each successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread after load and
	 * before expand, hence volatile.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Held as fields so that onStartCommand and onDestroy can reach the operation in progress and
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio13944_PlaylistManager() {
		super("Radio13944_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the saved file however old it is, unlike the
	 * one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio13944_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Wraps the playlist in a PlaylistLoader, which does the writing. Only a successful write
	 * returns early with SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or a caught IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);
	}

	/**
	 * Reads the persisted status rather than an instance field, so it reflects the last value any
	 * instance wrote, and it counts EXPANDING as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// The non-short-circuit | on two booleans gives the same result as ||.
		return status == PlaylistStatus.SAVING | status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getPrefsName() {
		return "com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.";
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right afterwards from another
	 * component sees the new enum name.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev241078.app226678.Radio13944.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN when nothing has been stored yet; otherwise the stored name is turned back
	 * into the enum constant with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev241078.app226678.Radio13944.PlaylistManager",
                Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
		return status;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * EXTRA_STATUS carries the current status field, so callers set the specific failure status
	 * first. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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
	 * Returns null for a stale file, a missing file, an IOException, or a loader that is cancelled
	 * or failed. In the last two cases the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus status;
		// Stored in the field before load starts so that a cancel arriving meanwhile can mark this
		// loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				Playlist.PlaylistLoader loader2 = loader;
				Context context = this;
				loader2.load(context, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age runs from the loader's saved timestamp to the start of this load. With a
					// max of 86400000 and a file saved two days earlier, age is 172800000 and the
					// file is STALE; a timestamp in the future gives a negative age, which is also
					// stale.
					long age = start - loader.timestamp;
					// A non-positive maximum age means the saved playlist never goes stale
					if (maxAgeMillisecs > 0 & (age < 0 | age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.getPlaylist(context);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
			}
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
			}
		}
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	 
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so its write is not cut short; a running load is
		// marked cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null && loader.isRunning()) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
		super.onDestroy();
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as soon as the intent arrives, while onHandleIntent may be busy
    	// on the worker thread. This is what lets a cancel take effect during a load or expand;
    	// the cancel intent is still queued through super and ignored later.
    	if (intent != null) {
    		String action = intent.getAction();
    		if (action != null) {
    			if (ACTION_CANCEL.equals(action)) {
    				cancelRequested = true;
    				if (loader != null) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
    				if (expander != null) {
                        expander.cancel();
                    }
    				stopSelf();
    			}
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so isLoading reports true for the whole load, including the
                // validation failure path below.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, a saved playlist older than 86400000 ms (one day)
                // counts as stale.
                long maxMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxMillisecs);
                // Any of the three cancel signals overrides whatever status loadPlaylist set, so a
                // cancelled load always ends as CANCELLED_LOADING.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers can fetch the playlist through
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here may be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                    // when the loader itself failed or was cancelled.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
			if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works from the playlist left by an earlier load or expand; without one
                // it fails at once with ERROR_EXPANDING.
                Playlist playlistSource = currentPlaylist;
                if (playlistSource == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                String playlistId = playlistSource.id;
                // The four array resources are read as parallel lists; an absent id extra defaults
                // to 0.
                int filesResId = intent.getIntExtra(Radio13944_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Radio13944_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Radio13944_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Radio13944_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this check, so the save flag is still read; savePlaylist
                // later rejects the null name with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistSource.id);
                    return;
                } else if (playlistSource != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistSource.id, playlistSource.title);
                        if (expander != null) {
                            String[] tempFileNames = resources.getStringArray(filesResId);
                            String[] tempTitles = resources.getStringArray(titlesResId);
                            String[] tempDescriptions = resources.getStringArray(descriptionsResId);
                            String[] tempTrackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist inherits folder, author, album and genre from
                            // the source playlist.
                            expander.assetPath = playlistSource.folder;
                            expander.author = playlistSource.author;
                            expander.album = playlistSource.album;
                            expander.genre = playlistSource.genre;
                            playlist = expander.expand(tempFileNames, tempTitles, tempDescriptions, tempTrackTypes).build();
                        }
                    }
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistSource.id);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, not the newly built one.
                    AudioService.onPlaylistExpanded(playlistSource);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source, so a later ACTION_SAVE writes
                        // the expanded version.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, overwriting EXPANDED, and sends its own broadcast.
                        savePlaylist(playlist, filename);
                    }
                    return;
                }

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, playlistId);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at that moment, which may be null and then
                // ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
		}
	}
	
}
