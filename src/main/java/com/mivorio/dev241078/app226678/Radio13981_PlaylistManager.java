/*
 * Runs playlist load, expand and save jobs on the background worker of an IntentService and
 * reports each outcome to the app through LocalBroadcastManager broadcasts. Each job records its
 * progress through setStatus, which keeps the status both in an instance field and in a private
 * SharedPreferences file, so the static getStatus, isLoading, isExpanding and isSaving queries can
 * read it from any ContextWrapper. A successful load or expand stores its result in the static
 * currentPlaylist, which later expand and save jobs read. Cancel intents are caught in
 * onStartCommand before they are queued, so they can flag the job that is already running.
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

public class Radio13981_PlaylistManager extends IntentService {

	/**
	 * Prefix for the action strings of both the intents this service accepts and the broadcasts it
	 * sends, and the value getActionPrefix returns.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev241078.app226678.Radio13981.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226678.PlaylistManager.";
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev241078.app226678.Radio13981.PlaylistManager";
	/**
	 * Preference key under which setStatus stores the enum constant name of the latest status.
	 */
	private static final String SHARED_PREFS_KEY_STATUS_NUM = "STATUS";

	private static final String
			BROADCAST_PLAYLIST_LOADED =
					ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String
			BROADCAST_PLAYLIST_NOT_LOADED =
					ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String
			BROADCAST_PLAYLIST_EXPANDED =
					ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String
			BROADCAST_PLAYLIST_SAVED =
					ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String
			EXTRA_FILENAME =
					EXTRA_PREFIX + "extra.FILENAME";
	private static final String
			EXTRA_PLAYLIST_ID =
					EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String
			EXTRA_STATUS =
					EXTRA_PREFIX + "extra.STATUS";
	private static final String
			EXTRA_SAVE_AFTER_EXPANDING =
					EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String
			EXTRA_FILES_RES_ID =
					EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String
			EXTRA_TITLES_RES_ID =
					EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String
			EXTRA_DESCRIPTIONS_RES_ID =
					EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String
			EXTRA_TRACK_TYPES_RES_ID =
					EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String
			EXTRA_MAX_AGE_MILLISECS =
					EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String
			ACTION_LOAD =
					ACTION_PREFIX + "action.LOAD";
	private static final String
			EXPAND_INTENT_ACTION =
					ACTION_PREFIX + "action.EXPAND";
	private static final String
			SAVE_INTENT_ACTION =
					ACTION_PREFIX + "action.SAVE";
	private static final String
			CANCEL_INTENT_ACTION =
					ACTION_PREFIX + "action.CANCEL";
	/**
	 * Used only when a load intent carries no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms,
	 * which still fits in an int before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000; // 1 day
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, so it must be volatile for the worker to see it.
	 */
	private volatile boolean cancelled;

	/**
	 * Starts as UNKNOWN for each new service instance; getStatus reads the persisted copy instead,
	 * which outlives the instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by every instance and by callers of setCurrentPlaylist and
	 * getCurrentPlaylist; expand and save jobs work on whatever it holds when they start.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader or expander from the latest job, kept in fields so that onStartCommand and
	 * onDestroy can cancel it from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Puts a max age of 0, so loadPlaylist accepts the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(Radio13981_PlaylistManager.ACTION_LOAD, null, context, Radio13981_PlaylistManager.class);
		intent.putExtra(Radio13981_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio13981_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
	 * file is fresh enough; in every other case it returns null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				long timeStarted = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the loader's timestamp to the moment loading began.
					long age = timeStarted - loader.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp two hours before the start,
					// age is 7,200,000, so the file is FRESH. A timestamp later than the start
					// gives a negative age and marks the file STALE.
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Passes the playlist to AudioService before onHandleIntent stores it or
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException exception) {
				// A missing file is not printed and is kept apart from other I/O errors, so
				// listeners can tell the two cases apart by status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads only the persisted value, so it reflects the latest status written by any instance,
	 * and gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				Radio13981_PlaylistManager.SHARED_PREFS_NAME,
				Context.MODE_PRIVATE
		);
		if (prefs != null) {
			if (prefs.contains(Radio13981_PlaylistManager.SHARED_PREFS_KEY_STATUS_NUM)) {
				String statusStr = prefs.getString(
						Radio13981_PlaylistManager.SHARED_PREFS_KEY_STATUS_NUM,
						PlaylistStatus.UNKNOWN.name()
				);
				// valueOf throws IllegalArgumentException if the stored string does not match a
				// PlaylistStatus constant name.
				result = PlaylistStatus.valueOf(statusStr);
			}
		}
		return result;
	}

	public static String getActionPrefix() {

		return Radio13981_PlaylistManager.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {

		Radio13981_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty fileName skips the write and goes straight to
	 * ERROR_SAVING, and an error broadcast is sent.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				// saved becomes true only if save returns without throwing; an IOException leaves
				// it false and leads to the error path below.
				loader.save(this, fileName);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(fileName);
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(fileName, null);
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored copy change together.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		saveStatus(SHARED_PREFS_KEY_STATUS_NUM, status);
	}

	private void sendPlaylistSaved(String fileName) {

		Intent intent = new Intent();
		intent.setAction(Radio13981_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio13981_PlaylistManager.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(
				Radio13981_PlaylistManager.SHARED_PREFS_NAME,
				Context.MODE_PRIVATE
		);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling worker thread, so getStatus sees the
				// new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name so receivers can tell which step failed; a
	 * null filename or playlist id is left out of the intent.
	 */
	private void sendError(String fileName, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(Radio13981_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio13981_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(Radio13981_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(Radio13981_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public Radio13981_PlaylistManager() {
		super("Radio13981_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// Must run before any job, since every broadcast is sent through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel request reaches a job
	 * already running in onHandleIntent instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_INTENT_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Sets the loader state directly, while the expander is stopped through its
					// cancel method.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed on to IntentService for queuing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the worker thread, one intent at a time, in the order they arrived.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(Radio13981_PlaylistManager.EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						Radio13981_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						Radio13981_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS
				);
				// An empty or missing filename fails at once with ERROR_LOADING and never reaches
				// the loader.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after the load returns, so a cancel request wins
					// even if the load itself succeeded.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(
										Radio13981_PlaylistManager.EXTRA_FILENAME,
										fileName
								);
								loadedIntent.putExtra(
										Radio13981_PlaylistManager.EXTRA_PLAYLIST_ID,
										playlist.id
								);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// A null playlist without cancellation means NOT_FOUND, STALE,
							// ERROR_LOADING or a failed loader, and the status extra tells
							// receivers which.
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra(
									Radio13981_PlaylistManager.EXTRA_STATUS,
									status.name()
							);
							loadedIntent.putExtra(
									Radio13981_PlaylistManager.EXTRA_FILENAME,
									fileName
							);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			} else if (EXPAND_INTENT_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist the last load, expand or setCurrentPlaylist left, and
				// fails with ERROR_EXPANDING if there is none.
				final Playlist toExpand = Radio13981_PlaylistManager.currentPlaylist;
				String playlistId = null;
				Playlist expanded = null;
				if (toExpand != null) {
					playlistId = toExpand.id;
					// Each resource id defaults to 0 when the extra is absent, and
					// Resources.getStringArray throws Resources.NotFoundException for an id that
					// does not exist.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID,
							0
					);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID,
							0
					);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0
					);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0
					);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the extra asks for it and the filename is not
                    // empty; savePlaylist does further checks on the name.
                    final boolean saveAfterExpanding = (
                            !"".equals(fileName) && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false
                            )
                    );
					// A cancel that arrives before expansion starts ends the job here with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, toExpand.id);
						return;
					} else if (toExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									toExpand.id,
									toExpand.title
							);
							if (expander != null) {
								String[]
										urls =
										resources.getStringArray(
												filesResId
										);
								String[]
										titles =
										resources.getStringArray(
												titlesResId
										);
								String[]
										descriptions =
										resources.getStringArray(
												descriptionsResId
										);
								String[]
										trackTypesStr =
										resources.getStringArray(
												trackTypesResId
										);
								// Copies the source playlist's metadata onto the expander so the
								// built playlist keeps it.
								expander.album = toExpand.album;
								expander.imageUrl = toExpand.imageUrl;
								expander.author = toExpand.author;
								expander.assetPath = toExpand.folder;
								expanded =
										expander.expand(urls, titles, descriptions, trackTypesStr).
												build();
							}
						}
					}
					// This check runs after expand, so a cancel during expansion is reported
					// even if tracks were added.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the playlist before expansion, while
							// currentPlaylist and the broadcast get the expanded one.
							AudioService.onPlaylistExpanded(toExpand);
							if (expanded != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(
										BROADCAST_PLAYLIST_EXPANDED
								);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								expandedIntent.putExtra(
										Radio13981_PlaylistManager.EXTRA_PLAYLIST_ID,
										expanded.id
								);
								broadcastManager.sendBroadcast(expandedIntent);
							}
                            // The save uses the expanded playlist and sends its own saved or error
                            // broadcast after the expanded one.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, fileName);
                            }
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			} else if (SAVE_INTENT_ACTION.equals(action)) {
				// Saves currentPlaylist as it stands; savePlaylist sets SAVING again and then
				// SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist toSave = Radio13981_PlaylistManager.currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(toSave, fileName);
			} else if (CANCEL_INTENT_ACTION.equals(action)) {

			}
		}
	}

	static Playlist getCurrentPlaylist() {

		return Radio13981_PlaylistManager.currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it can be called from outside the service.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {

		boolean result = false;
		PlaylistStatus status = getStatus(wrapper);
		result = (status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isLoading(ContextWrapper wrapper) {

		boolean result = false;
		PlaylistStatus status = getStatus(wrapper);
		// An EXPANDING status also counts as loading.
		result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isSaving(ContextWrapper wrapper) {

		boolean result = false;
		PlaylistStatus status = getStatus(wrapper);
		// An EXPANDING status also counts as saving here.
		result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return result;
	}

	@Override
	public void onDestroy() {

		// A loader that is still pending or running is cancelled when the service is destroyed,
		// unless a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
