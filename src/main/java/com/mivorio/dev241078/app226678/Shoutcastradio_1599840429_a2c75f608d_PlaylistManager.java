/*
 * Loads a playlist from a file, expands the current playlist from string-array resources, and
 * saves it, reporting each outcome as a local broadcast. Load, expand and save intents run one at
 * a time on the worker thread in onHandleIntent. A cancel intent is caught earlier, in
 * onStartCommand, so it can flag the loader or expander that is already running. Progress lives in
 * a volatile status field that is mirrored into private shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from any context. The most recently
 * loaded or expanded playlist sits in a static field that later expand and save actions read.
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
 * An {@link IntentService} for loading and saving information about a playlist.
 * Interested parties should register a receiver to receive broadcast intents.
 *
 * Intents are sent using {@link android.support.v4.content.LocalBroadcastManager}.
 *
 */
public class Shoutcastradio_1599840429_a2c75f608d_PlaylistManager extends IntentService {

	/**
	 * Returns a prefix without the "action." segment, so it differs from ACTION_PREFIX, which the
	 * action constants below are built from.
	 */
	public static String getActionPrefix() {
        return "com.mivorio.dev241078.app226678.Shoutcastradio_1599840429_a2c75f608d.PlaylistManager.";
    }

	private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226678.PlaylistManager.extra.";
	private static final String ACTION_PREFIX = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840429_a2c75f608d.PlaylistManager.action.";
	private static final String A_CANCEL    = ACTION_PREFIX + "CANCEL";
	private static final String A_LOAD      = ACTION_PREFIX + "LOAD";
	private static final String E_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String A_SAVE      = ACTION_PREFIX + "SAVE";
    private static final String A_EXPAND    = ACTION_PREFIX + "EXPAND";
	private static final String E_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String E_FILES_RES_ID      = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String E_TITLES_RES_ID     = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String E_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String E_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String E_PLAYLIST_ID       = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String E_STATUS            = EXTRA_PREFIX + "STATUS";
	private static final String E_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840429_a2c75f608d.PlaylistManager.broadcast.";
	private static final String B_ERROR             = BROADCAST_PREFIX + "ERROR";
	private static final String B_PLAYLIST_LOADED   = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String B_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String B_PLAYLIST_SAVED     = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String B_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";


	private static final String PREFS_NAME = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840429_a2c75f608d.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing here resets it, so once set it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Starts as UNKNOWN; its name is sent as the status extra in error and not-loaded broadcasts,
	 * so setStatus must run before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it outlives any one service instance; load and expand replace it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion both
     * checks return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	public Shoutcastradio_1599840429_a2c75f608d_PlaylistManager() {
		super("Shoutcastradio_1599840429_a2c75f608d_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here, before any intent reaches onHandleIntent, because every broadcast method
		// uses this field.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Creates an Intent to start loading the playlist which can then be used with {@link #startService(android.content.Intent)}.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(A_LOAD, null, context, Shoutcastradio_1599840429_a2c75f608d_PlaylistManager.class);
		intent.putExtra(E_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted; without this extra, onHandleIntent would apply a 24-hour default.
		intent.putExtra(E_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, so an in-progress save is not marked
		// cancelled; a load is cancelled and so is any expansion.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect even while
		// another job is busy on the worker thread. The intent is still passed to super and later
		// reaches onHandleIntent, which does nothing with it.
		if (intent != null) {
			final String action = intent.getAction();
			if (A_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (A_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(E_FILENAME);
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAgeInMilliSecs = intent.getLongExtra(E_MAX_AGE_MILLISECS, 24 * 3600000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// do the loading
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					// The expander check can reflect an earlier expand job, because the expander
					// field is not cleared after that job ends.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// broadcast the playlist
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(B_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(E_FILENAME, filename);
							broadcastIntent.putExtra(E_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// report that the playlist was not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(B_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It
						// is still LOADING when the loader reported failure and returned early.
						broadcastIntent.putExtra(E_STATUS, status.name());
						broadcastIntent.putExtra(E_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (A_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so the whole expansion works on one playlist even if another
				// thread replaces the static field.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = sourcePlaylist.id;
					// Callers must supply all four resource IDs; a missing extra becomes 0, and
					// getStringArray cannot resolve that ID.
					final int filesResId = intent.getIntExtra(E_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(E_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(E_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(E_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(E_FILENAME);
					// An empty filename disables saving, but a null filename passes this check.
					// For example, null with the flag true reaches savePlaylist, which reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(E_SAVE_AFTER_EXPANDING, false);
					Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
						// Returns right after the cancel broadcast, leaving status at
						// CANCELLED_EXPANDING.
						return;
					} else {
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String[] fileNames = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.author = sourcePlaylist.author;
									expander.album = sourcePlaylist.album;
									expander.imageUrl = sourcePlaylist.imageUrl;
									expander.genre = sourcePlaylist.genre;

									// The expanded playlist keeps the source's id and title plus
									// the four metadata fields copied above, with tracks built
									// from the parallel resource arrays.
									playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// Checked before success, so a cancel that arrives during expand wins even
					// when a playlist was built.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							// broadcast success
							Intent broadcast = new Intent();
							broadcast.setAction(B_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(E_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast, so receivers get
							// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
							savePlaylist(playlist, filename);
						}
					} else {
						// report that the playlist was not expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (A_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist currently holds; a null playlist or missing
				// filename yields ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(E_FILENAME));
			} else if (A_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus called from another component sees the new
		// value once this returns.
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		// broadcast success
		Intent broadcast = new Intent();
		broadcast.setAction(B_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(E_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(B_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status current at call time, which is why each caller sets status first.
		intent.putExtra(E_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(E_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(E_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IOException. The last
	 * three set a matching status; cancel and failure leave it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before load, so the time spent loading is not counted in the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) return null;
				// a saved playlist older than the maximum age (or dated in the future) is stale
				long age = now - loader.timestamp;
				// Example: now 10,000,000, timestamp 9,000,000, max 86,400,000 gives age
				// 1,000,000, which is fresh. A timestamp of 11,000,000 gives a negative age, which
				// is STALE.
				if (maxAgeInMilliSecs > 0 && (age < 0 || age>maxAgeInMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent checks for cancellation
				// and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
}
