/*
 * Loads, expands and saves playlists on the IntentService worker thread, writing each step's
 * status to shared preferences and reporting outcomes through local broadcasts. onHandleIntent
 * dispatches the LOAD, EXPAND and SAVE actions, while CANCEL is acted on earlier in onStartCommand
 * by setting a flag and cancelling the current loader or expander. The static currentPlaylist is
 * shared state: a successful load or expand broadcast replaces it, and expand and save read it.
 * Other components query readStatus and the is... helpers instead of the service instance, because
 * every setStatus call persists the status.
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

public class Shoutcastradio_1599840542_6a9d6ccd2c_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840542_6a9d6ccd2c.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226678.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String SHARED_PREFS_FILENAME = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840542_6a9d6ccd2c.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 86400000 ms is 24 hours. It is the maximum age used when a LOAD intent has no max-age extra;
	 * createLoadIntent always sets 0 instead.
	 */
	private static final long DEFAULT_LOAD_IF_MODIFIED_MILLISECS = 86400000L;
	/**
	 * Static, so it outlives each service instance and can be read through getCurrentPlaylist by
	 * other components.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader, expander, cancelled flag and status are volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Shoutcastradio_1599840542_6a9d6ccd2c_PlaylistManager() {
		super("Shoutcastradio_1599840542_6a9d6ccd2c_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String 
filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599840542_6a9d6ccd2c_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist (maxAgeMillis <= 0), so the file is
		// accepted however old it is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// using local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while SAVING, because savePlaylist has then replaced loader with the loader that
		// writes the file.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null
				&& (expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOAD_IF_MODIFIED_MILLISECS);
				// A null or empty filename is an error, and no load is attempted.
				boolean error = ( filename == null || ( "".equals (filename) ) );
				Playlist loadedPlaylist = null;
				if (!error) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				}
				if (error) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else if (this.cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist == null) {
					broadcastPlaylistNotLoaded(filename);
				} else if (loadedPlaylist != null) {
					broadcastPlaylistLoaded(filename, loadedPlaylist);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Relies on an earlier LOAD or expand broadcast having set the static playlist.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String errorPlaylistId = playlist.id;
					boolean saveAfterExpanding = false;
					// All four resource ids default to 0, so callers must supply every one of them
					// for getStringArray to find the arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					// Only an empty filename blocks saving. A missing (null) filename still sets
					// saveAfterExpanding, and savePlaylist then rejects it with ERROR_SAVING.
					boolean error = ("".equals(intent.getStringExtra(EXTRA_FILENAME)));
					if (!error) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel received before this point ends the intent before any expansion
					// work is done.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (this.expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								this.expander.author = playlist.author;
								this.expander.album = playlist.album;
								this.expander.genre = playlist.genre;
								this.expander.imageUrl = playlist.imageUrl;

								expandedPlaylist = this.expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand() takes priority over any playlist it returned.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the unexpanded playlist, not the expanded
						// one.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							// broadcastPlaylistExpanded also replaces currentPlaylist with the
							// expanded playlist before any save.
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						if (!saveAfterExpanding) {
							// do nothing
						} else {
							// Moves the status through SAVING to SAVED or ERROR_SAVING, so
							// EXPANDED is overwritten when saving is requested.
							savePlaylist(expandedPlaylist, intent
									.getStringExtra(EXTRA_FILENAME));
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errorPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so no playlist id is
					// sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field so that onStartCommand and onDestroy can cancel this load from the
		// main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load(), so the time spent opening does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				// can throw IOException
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed() ) {
					// Example: a timestamp 1000 ms before now gives fileAge 1000, which passes a
					// 86400000 limit. A timestamp in the future gives a negative age and is
					// treated as STALE.
					long fileAge = now - loader.timestamp;
					if (maxAgeMillis <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillis) ) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent runs intents one at a time, and a CANCEL queued
			// there would wait behind the running load or expand. The cancelled flag is never
			// reset in this instance.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service leads to onDestroy, which checks the loader and expander
				// again.
				this.stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Error when there is no playlist or when the filename is null or empty; the error branch
		// then sets ERROR_SAVING and broadcasts the failure.
		boolean error = playlist == null || filename == null || ("".equals(filename));
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy skips cancelling the loader while
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// broadcast intent
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status name so receivers can tell which kind of failure or
		// cancellation occurred.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		// broadcast intent
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replacing currentPlaylist here is how an expansion becomes the current playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,	playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			// broadcast intent
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// A successful load publishes the loaded playlist as current before receivers are
			// told.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,	playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		// broadcast intent
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status that loadPlaylist left, such as STALE or NOT_FOUND.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		// broadcast intent
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String prefName, PlaylistStatus prefValue) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, prefValue.name());
				// commit() writes synchronously, so the status is stored before the broadcast that
				// follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Updates both the in-memory field used by the broadcasts and the persisted value read by
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(PREF_STATUS, value);
	}
}
