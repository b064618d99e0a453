/*
 * Runs playlist work as an IntentService: LOAD reads a playlist file, EXPAND builds a fuller
 * playlist from the current one using four string-array resources, and SAVE writes the current
 * playlist to a file, each handled one at a time on the service's worker thread. Each step records
 * a PlaylistStatus both in the status field and in private SharedPreferences, which the static
 * isLoading, isExpanding and isSavingOrExpanding helpers read from other components. Results go
 * out as local broadcasts whose actions start with getActionPrefix(), and a loaded or expanded
 * playlist is kept in the static currentPlaylist as the input for later EXPAND and SAVE requests.
 * CANCEL is caught in onStartCommand on the main thread so it can reach work already in progress.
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

public class Radio13945_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value written to preferences; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast put its name in the STATUS extra, so it must be set before they are sent. Volatile
	 * because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private final static String ACTION_LOAD_PLAYLIST_FILENAME = "com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.action.LOAD";
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread replaces loader and expander while onStartCommand and
	 * onDestroy read them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and checked by the LOAD and EXPAND handlers on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	// current playlist
	private static Playlist currentPlaylist;

	public Radio13945_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio13945_PlaylistManager");
	}
	
	/**
	 * Builds an explicit LOAD intent for this service. Max age is set to 0, which makes
	 * loadPlaylist skip its staleness check, so any file read without error is accepted; the
	 * one-day default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST_FILENAME, null,
				context, Radio13945_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist or null. A cancelled or failed load returns null without
	 * touching the status, which the caller left at LOADING; otherwise the status becomes FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING. Only a FRESH result is passed to AudioService before it
	 * is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus newStatus;

        loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load( this, filename);
				// cancelled or failed: no status change, nothing loaded
				if(loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// now is taken before the file is read. A negative age, where the timestamp is
				// after now, also counts as stale. Example: max age 86400000 and a file written 25
				// h ago gives age 90000000, so the status is STALE and null is returned.
				long age = now - loader.timestamp;
				// A max age of 0 or less turns the check off, so the file's timestamp is ignored
				// and the playlist is taken.
				if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					// playlist is not new enough
					newStatus = PlaylistStatus.STALE;
				} else {
					// take the loaded playlist
					playlist = loader.getPlaylist( this);
					setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded( playlist);
					return playlist;
				}
			} catch(FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file becomes NOT_FOUND rather than ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch(IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}
    
    /**
     * Reads the status stored by writeStatus, so any component with a context can call it, not
     * only the running service. Returns UNKNOWN when nothing is stored; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( "com.mivorio.dev241078.app226678.Radio13945.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
    	    if(prefs.contains("STATUS")) {
   				status = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	    }
    	}
        return status;
    }
 	
	/**
	 * Every broadcast action here is this prefix plus a suffix such as broadcast.PLAYLIST_LOADED
	 * or broadcast.ERROR.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an ERROR
	 * broadcast; otherwise the status moves to SAVING, then to SAVED with a PLAYLIST_SAVED
	 * broadcast, or to ERROR_SAVING on an IOException. The loader field is replaced, so a later
	 * CANCEL or onDestroy targets the saving loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			// missing parameters
			setStatus( PlaylistStatus.ERROR_SAVING);
			broadcastError( filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader( playlist);
			if(loader != null) {
				try {
					loader.save( this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved( filename);
				} catch(IOException e) {
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING);
					broadcastError( filename, null);
				}
			}
		}
	}

	/**
	 * Every status change goes through here so the field and the stored preference hold the same
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast( intent);
	}

	/**
	 * commit() writes synchronously, so the status is stored before the broadcast that callers
	 * send next, and readers such as isLoading already see it.
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app226678.Radio13945.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
			    editor.putString(key, value.name());
			    editor.commit();
            }
        }
	}

	/**
	 * The STATUS extra carries the current status field, which is why callers set the error status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(getActionPrefix() + "broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS", status.name());
    	if(filename != null)
    		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast( intent);
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		if(readStatus(context) == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }
		return loading;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		return saving;
	}

	@Override
    public void onCreate() {
    	super.onCreate();
    	// Created before any intent is handled; all broadcasts in this class go through it, so
    	// they stay inside the app's process.
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled when the service is destroyed.
		if(status != PlaylistStatus.SAVING) {
            if(loader != null && loader.isRunning()) {
			    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST_FILENAME.equals(action)) {
				// LOADING is stored before the filename is checked, so readers see the request as
				// started even if it fails straight away.
				PlaylistStatus newStatus = PlaylistStatus.LOADING;
				setStatus(newStatus);
				final String filename = intent
						.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME");
				// default maximum age is one day
				final long maxAgeMillis = intent
						.getLongExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes precedence over a result: a set cancelled flag gives
					// CANCELLED_LOADING even when loadPlaylist returned a playlist.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						newStatus = PlaylistStatus.CANCELLED_LOADING;
						setStatus(newStatus);
						broadcastError(filename, null);
					} else if(playlist != null) {
				    	Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers calling getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast( broadcastIntent);
					} else {
				    	Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left, such as STALE or NOT_FOUND, or
						// still LOADING when the loader failed without an exception.
						broadcastIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast( broadcastIntent);
					}
				} else {
					// missing parameters
					newStatus = PlaylistStatus.ERROR_LOADING;
					setStatus(newStatus);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.action.EXPAND"
					.equals(action)) {
				PlaylistStatus newStatus = PlaylistStatus.EXPANDING;
				setStatus(newStatus);
				// EXPAND always works on the static current playlist; the intent supplies only
				// resource ids, the filename and the save flag.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if(playlist != null) {
					playlistId = playlist.id;
					Resources resources;
					boolean saveAfterExpanding;
					int locationsResId, titlesResId, descriptionsResId, typesResId;
					String filename;
					// Each id defaults to 0, which names no resource, and Resources.getStringArray
					// throws NotFoundException for it, so callers must supply all four.
					locationsResId = intent.getIntExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId = intent.getIntExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					if("".equals(filename)) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist expandedPlaylist;
					// A CANCEL received earlier ends the request here with CANCELLED_EXPANDING
					// before any resource is read.
					if(cancelled) {
						newStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else if(playlist == null) {
						expandedPlaylist = null;
					} else if((resources = getResources()) == null) {
						expandedPlaylist = null;
					} else {
						expander = new Playlist.PlaylistExpander( playlist.id, playlist.title);
						if(expander == null) {
							expandedPlaylist = null;
						} else {
							String[] locations = resources.getStringArray(locationsResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);
							// The expander constructor takes only the id and title, so the rest of
							// the metadata is copied here.
							expander.title = playlist.title;
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expandedPlaylist = expander.expand( locations, titles, descriptions, types).build();
						}
					}
					// A cancel that arrives while expand runs is caught here and takes precedence
					// over a built playlist.
					if(expander != null && expander.isCancelled()) {
						newStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						newStatus = PlaylistStatus.EXPANDED;
						setStatus(newStatus);
						// AudioService receives the playlist that was expanded; currentPlaylist
						// switches to the result only after this call, and before the broadcast so
						// receivers read the new one.
						AudioService.onPlaylistExpanded(playlist);
				    	Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast( broadcastIntent);
						// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an ERROR broadcast.
						if(saveAfterExpanding) {
							savePlaylist( expandedPlaylist, filename);
						}
					} else {
						newStatus = PlaylistStatus.ERROR_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, playlistId);
					}
				} else {
					// no current playlist
					newStatus = PlaylistStatus.ERROR_EXPANDING;
					setStatus(newStatus);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.action.SAVE"
					.equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME");
				Playlist playlist = currentPlaylist;
				// SAVE takes currentPlaylist as it is; if none was loaded or expanded,
				// savePlaylist ends with ERROR_SAVING.
				PlaylistStatus newStatus = PlaylistStatus.SAVING;
				setStatus(newStatus);
				savePlaylist( playlist, filename);
			} else if ("com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// ignore
			}
		}
	}

	/**
	 * Runs on the main thread, unlike onHandleIntent, so a CANCEL can reach a load or expansion
	 * already running on the worker thread. The intent is still passed to super, which queues it,
	 * and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev241078.app226678.Radio13945.PlaylistManager.action.CANCEL"
					.equals(action)) {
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
}
