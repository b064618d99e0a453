/*
 * Loads, expands and saves playlists on the IntentService worker thread, which handles queued
 * intents one at a time. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, and results go out as local broadcasts. A load or an expand replaces the
 * static currentPlaylist, which expand uses as its template and save writes out. So an expand or a
 * save only has something to work on after a successful load or a setCurrentPlaylist call. Cancel
 * intents are handled at once in onStartCommand on the main thread, which flips the volatile flags
 * and cancels the loader or expander that onHandleIntent is using.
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

public class Radio13956_PlaylistManager extends IntentService {

	private static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";

	// extras use a prefix without the radio component name
	private static final String EXTRA_PREFIX =
			"com.mivorio.dev241078.app226678.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Receivers read EXTRA_STATUS on this broadcast to tell which step failed or was cancelled.
	 */
	static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Static, so the playlist outlives each service instance and can be read through
	 * getCurrentPlaylist by other code in the package.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private static final String PREFS_NAME =
			"com.mivorio.dev241078.app226678.Radio13956.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio13956_PlaylistManager() {
		super("Radio13956_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, overriding the one-day default
	 * used when the extra is absent.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio13956_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless the file loads, is not cancelled or failed, and is fresh enough. In
	 * those null cases the status is left at STALE, NOT_FOUND, ERROR_LOADING or whatever it
	 * already was. The start time is taken before load, so the load's own duration does not count
	 * toward the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;

					// Example: max age 86,400,000 ms with a file timestamp two days old gives an
					// age of 172,800,000, which is above the limit, so the result is stale. A
					// negative age means the timestamp is later than the start time, and that also
					// counts as stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// it's stale
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before the caller sets currentPlaylist and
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
		}

		return playlist;
	}

	/**
	 * Static so other components can check progress through the shared preferences file without
	 * binding to the service. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app226678.Radio13956.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}

	/**
	 * Wraps the playlist in a loader only to reuse its save routine. A null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast
	 * that carries the filename, which may be null.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);

			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the status extras in broadcasts; the stored copy feeds readStatus in other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void broadcastSaved(String filename) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(bcastIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Needs broadcastManager from onCreate. The filename and playlist id extras are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);

		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this, so they are only usable after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// A loader running a save is left alone so the save can finish. Only a running load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && loader.isRunning()) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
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
				// 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long max = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);  // one day
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, max);

					// if we got cancelled, report it instead of the result
					if (cancelled ||
							loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null)
						{
							// put out a broadcast to let the world know the playlist was loaded
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = pl;
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					} else {
						// put out a broadcast to let the world know the playlist was not loaded
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status holds whatever loadPlaylist left, for example STALE or NOT_FOUND,
						// so receivers can tell why nothing loaded.
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(bcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the rest of this branch uses one template even though
				// the static field is replaced on success.
				Playlist template = currentPlaylist;
				Playlist pl = null;

				if (template != null) {
					String id = template.id;

					// All four resource ids must name string arrays, because each one is passed to
					// getStringArray below.
					int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int track_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int track_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With a null filename this is true whenever the extra is set, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						// we've a cancel intent, so don't start expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					} else if (template != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander gets the template's id and title; the other metadata is
							// copied below, and the tracks come from the four parallel string
							// arrays.
							expander =
									new Playlist.PlaylistExpander(template.id, template.title);
							if (expander != null) {
								String[] names = res.getStringArray(files);

								String[] trackTitles = res.getStringArray(track_titles);
								String[] trackDescriptions =
										res.getStringArray(track_descriptions);
								String[] trtypes = res.getStringArray(track_types);
								expander.author = template.author;
								expander.album = template.album;
								expander.description = template.description;

								// set the expander image
								expander.imageUrl = template.imageUrl;

								pl = expander.expand(names, trackTitles,
										trackDescriptions, trtypes)
										.build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						// we've been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The template, not the newly built playlist, is passed here, before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(template);
						// put out a broadcast to let the world know the playlist was expanded
						if (pl != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

							broadcastManager.sendBroadcast(bcastIntent);
						}

						if (saveAfter) {
							// Runs after the expanded broadcast, so receivers see EXPANDED and
							// then SAVED or an error.
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// With no current playlist there is no id to report, so both extras are left
					// out.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; this call makes the status visible to
				// readStatus before the filename is read.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int inId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent, because the worker thread is busy with
			// earlier intents and would see the cancel only after they finish.
			if (ACTION_CANCEL.equals(action)) {
				// cancel the loader and the expander
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels any loader or expander still running.
				stopSelf();
			}
		}

		// The intent is still queued, so a cancel intent also reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, inId);
	}
}
