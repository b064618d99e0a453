/*
 * Screens start it with intents such as createLoadIntent. onStartCommand intercepts CANCEL, and
 * IntentService queues every other intent to onHandleIntent, which dispatches to handleLoad,
 * handleExpand or savePlaylist. Every job goes through setStatus, which updates a volatile field
 * and commits the name to preferences, and ends with one broadcast. The static currentPlaylist
 * carries playlists in and out of jobs, while the loader and expander fields let the main thread
 * cancel the job running on the worker thread.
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

/**
 * Runs the screen's LOAD, EXPAND and SAVE jobs one at a time on its worker thread; CANCEL is
 * handled in onStartCommand so it reaches a running job. Each status is kept in its preferences
 * for readStatus(), and each result goes out as a local broadcast.
 */
public class Shoutcastradio_1599840979_a1498be7b0_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix, which getActionPrefix hands out.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840979_a1498be7b0.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These keys are used both on request intents and on the outgoing broadcasts, for example
	 * FILENAME and PLAYLIST_ID.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226678.PlaylistManager.extra.";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Holds a PlaylistStatus name() string; PlaylistStatus.valueOf turns it back into the enum.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * A long. A value of 0 or less accepts a file of any age, and when the extra is missing
	 * onHandleIntent uses 24 hours, 86,400,000 ms.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String PREFS_NAME = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840979_a1498be7b0.PlaylistManager";
	/**
	 * The status is stored under this key as its enum name, so it outlives the service instance.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Hands playlists between the screen and the jobs: the screen sets it before EXPAND and SAVE,
	 * a job sets it before its LOADED or EXPANDED broadcast.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the last setStatus. It is written on the worker thread and read by onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and every save; onStartCommand and onDestroy reach the running one
	 * from the main thread to mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and cleared nowhere in this class, so every later LOAD or EXPAND handled by
	 * the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Shoutcastradio_1599840979_a1498be7b0_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Shoutcastradio_1599840979_a1498be7b0_PlaylistManager.class.getSimpleName());
	}

	static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A LOAD of the file that takes it whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Shoutcastradio_1599840979_a1498be7b0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the value is shared by every instance and outlives the service that set it.
		currentPlaylist = playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key reads as UNKNOWN; a stored string that is no PlaylistStatus name makes
		// valueOf throw IllegalArgumentException.
		return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Reads the committed preference, so any component can ask without a reference to the
		// running service.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so a readStatus made on receipt of the following
		// broadcast already sees the new status.
		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(PREF_STATUS, newStatus.name()).commit();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is left to finish; a pending or running load or expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here, before the intent is queued, because onHandleIntent may still be busy with
		// the current job; super still queues the CANCEL intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() ends the service, so jobs queued behind the running one are dropped
			// rather than run.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			handleLoad(intent.getStringExtra(EXTRA_FILENAME),
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000));
		} else if (ACTION_EXPAND.equals(action)) {
			handleExpand(intent);
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set even when savePlaylist then finds no playlist or file name and goes
			// straight to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		// CANCEL was handled in onStartCommand.
	}

	private void handleLoad(String filename, long maxAgeMillis) {
		// LOADING is committed before the name is checked, so an empty name passes LOADING on its
		// way to ERROR_LOADING.
		setStatus(PlaylistStatus.LOADING);
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		// loader is never null here because loadPlaylist assigns it first. A cancel wins even when
		// a playlist was read, and that playlist is then dropped.
		if (cancelled || loader.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		} else if (playlist != null) {
			// Set before the broadcast so a receiver can fetch it with getCurrentPlaylist.
			currentPlaylist = playlist;
			Intent broadcast = newBroadcast(BROADCAST_PLAYLIST_LOADED);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		} else {
			// The status (STALE, NOT_FOUND or ERROR_LOADING) tells why no playlist came back.
			Intent broadcast = newBroadcast(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Returns the playlist only when the file loaded and is no older than maxAgeMillis (any age
	 * when maxAgeMillis is 0 or less); sets FRESH, STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			// The age is measured from this moment, before the load, against the loader's
			// timestamp. Example: maxAgeMillis 86,400,000 and a timestamp 3,600,000 ms earlier
			// give an age of 3,600,000, so FRESH. A timestamp after started gives a negative age,
			// so STALE.
			long started = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = started - loader.timestamp;
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about a fresh playlist; for a stale file
					// getPlaylist is not even called.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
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
	 * Fills a copy of the playlist the screen set with the tracks of the four resource arrays,
	 * expanding playlist entries, and saves it when SAVE_AFTER_EXPANDING asks for it.
	 */
	private void handleExpand(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);
		// Read once into a local, so a setCurrentPlaylist during the expansion does not change the
		// source.
		Playlist source = currentPlaylist;
		if (source == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		// Checked before the expander exists, so a CANCEL that came first ends the job without
		// reading any resources.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, source.id);
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A missing extra gives null, and !"".equals(null) is true. With the flag set, that
		// reaches savePlaylist and ends in ERROR_SAVING after the EXPANDED broadcast.
		boolean saveAfterExpanding = !"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		Resources res = getResources();
		// The expander is given the source's id, title and every setting before expand runs.
		expander = new Playlist.PlaylistExpander(source.id, source.title);
		expander.assetPath = source.folder;
		expander.author = source.author;
		expander.album = source.album;
		expander.genre = source.genre;
		expander.imageUrl = source.imageUrl;
		expander.expandMode = source.expandMode;
		expander.shuffleMode = source.shuffleMode;
		expander.repeatMode = source.repeatMode;
		// All four resource ids are required: a missing one defaults to 0, and getStringArray(0)
		// throws Resources.NotFoundException.
		Playlist expanded = expander.expand(
				res.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0)),
				res.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)),
				res.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)),
				res.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0))).build();
		// Cancellation is checked first, so a cancelled expansion reports CANCELLED_EXPANDING even
		// when build returned a playlist.
		if (expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, source.id);
		} else if (expanded == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, source.id);
		} else {
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is told with the source playlist, and only after that does
			// currentPlaylist move to the expanded one.
			AudioService.onPlaylistExpanded(source);
			currentPlaylist = expanded;
			Intent broadcast = newBroadcast(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			broadcastManager.sendBroadcast(broadcast);
			// The save runs on the same worker thread after the EXPANDED broadcast, so receivers
			// get EXPANDED before the SAVED or error broadcast.
			if (saveAfterExpanding) {
				savePlaylist(expanded, filename);
			}
		}
	}

	/**
	 * Ends in SAVED and a saved broadcast, or in ERROR_SAVING and an error broadcast when there is
	 * no playlist or file name or the file cannot be written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader here is what onDestroy's SAVING check relies on.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = newBroadcast(BROADCAST_PLAYLIST_SAVED);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input and after a caught IOException; a successful save returns
		// above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private static Intent newBroadcast(String action) {
		Intent broadcast = new Intent(action);
		// An IntentFilter matches only if it lists every category of the intent, so receivers must
		// include CATEGORY_DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcast;
	}

	/**
	 * Carries the current status, and the file name and playlist id when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = newBroadcast(BROADCAST_ERROR);
		// The status is the one set just before, for example CANCELLED_LOADING or ERROR_SAVING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
