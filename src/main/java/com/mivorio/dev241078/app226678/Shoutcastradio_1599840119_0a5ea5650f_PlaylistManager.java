/*
 * Background queue service that loads, expands and saves a Playlist, one request intent at a time
 * on the IntentService worker thread, and reports each outcome through a local broadcast. Every
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * static helpers such as isLoadingOrExpanding can check progress from any ContextWrapper. The
 * loaded or expanded playlist is kept in a static field that EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist must come first. A CANCEL intent takes effect in onStartCommand on the main
 * thread, where it flags the running loader and expander.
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

public class Shoutcastradio_1599840119_0a5ea5650f_PlaylistManager extends IntentService
{
	/**
	 * Shared prefix for action and broadcast names; receivers must match the full string, for
	 * example this prefix followed by broadcast.PLAYLIST_LOADED.
	 */
	public static String actionPrefix()
	{
		return "com.mivorio.dev241078.app226678.Shoutcastradio_1599840119_0a5ea5650f.PlaylistManager.";
	}
	/**
	 * Name of the preferences file that holds the persisted status under STATUS_KEY.
	 */
	private final static String STATUS_SHARED_PREFS_TAG = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840119_0a5ea5650f.PlaylistManager";
	// Extras use a shorter prefix than actions and broadcasts
	private final static String EXTRA_PREFIX = "com.mivorio.dev241078.app226678.PlaylistManager.";

	private final static String STATUS_KEY = "STATUS";
	private final static String ACTION_LOAD = actionPrefix() + "action.LOAD";
	private final static String ACTION_SAVE = actionPrefix() + "action.SAVE";
	private final static String ACTION_EXPAND = actionPrefix() + "action.EXPAND";
	private final static String ACTION_CANCEL = actionPrefix() + "action.CANCEL";
	private final static String BROADCAST_PLAYLIST_LOADED = actionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = actionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = actionPrefix() + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = actionPrefix() + "broadcast.ERROR";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * The loader and expander are volatile because onStartCommand and onDestroy cancel them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status; error and not-loaded broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class, so it stays set for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a service instance and is shared with the static getter and setter
	 * below.
	 */
	private static Playlist currentPlaylist;

	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	public Shoutcastradio_1599840119_0a5ea5650f_PlaylistManager()
	{
		super("Shoutcastradio_1599840119_0a5ea5650f_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is in progress the loader is left alone; otherwise a load that is running
		// or pending is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Wraps pl in a new PlaylistLoader and saves it under fileName, then broadcasts
	 * PLAYLIST_SAVED. A null playlist, a null or empty name, or an IOException all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String fileName)
	{
		boolean saved = false;
		if (pl != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so a CANCEL can reach it; onDestroy skips it while status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(fileName);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		}
	}

	/**
	 * Returns the playlist only when the file loads and is fresh enough. Otherwise it returns null
	 * with the reason left in status (STALE, NOT_FOUND or ERROR_LOADING), or with status unchanged
	 * when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMilliseconds)
	{
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before the load, so the time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filePath);
				if (loader.isCancelled()) {
					return null;
				}
				if (loader.hasFailed()) {
					return null;
				}
				// Example: with the default 86,400,000 ms, a file stamped two hours before now has
				// an age of 7,200,000 and is fresh. A timestamp later than now gives a negative
				// age and is stale. A max age of zero or less accepts any age.
				long age = now - loader.timestamp;
				if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
					pl = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the new playlist before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(pl);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to one day; createLoadIntent sends 0, which turns the age
			// check off.
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename != null && !"".equals(filename)) {
				Playlist pl = loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation wins over a loaded result: any of the three flags sends
				// CANCELLED_LOADING as an error, even when pl is non-null.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else if (pl != null) {
					sendLoadedBroadcast(pl, filename);
				}
				else {
					// Neither cancelled nor loaded: receivers learn the reason from EXTRA_STATUS,
					// which holds whatever status loadPlaylist left.
					final Intent outIntent = new Intent();
					outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					outIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					outIntent.putExtra(EXTRA_STATUS, status.name());
					outIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(outIntent);
				}
			}
			else {
				// A null or empty file name is reported as an error without any load attempt.
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the static current playlist, so a playlist must have been
			// loaded, expanded or set beforehand.
			final Playlist srcPlaylist = this.currentPlaylist;
			if (srcPlaylist != null) {
				final String srcPlaylistId = srcPlaylist.id;
				// Each missing id extra defaults to 0 and is passed unchanged to
				// Resources.getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns saving off here. A null name does not, and savePlaylist then
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = ! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// A CANCEL that arrived before this request started stops it before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, srcPlaylist.id);
					return;
				}
				else {
					if (srcPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander copies the id, title and other metadata from the source
							// and builds a new playlist from the four string arrays.
							expander = new Playlist.PlaylistExpander(
								srcPlaylist.id,
								srcPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(trackTypesResId);
								expander.description = srcPlaylist.description;
								expander.album = srcPlaylist.album;
								expander.author = srcPlaylist.author;
								expander.imageUrl = srcPlaylist.imageUrl;
								expandedPlaylist = expander.
									expand(files, titles, descriptions, types).
									build();
							}
						}
					}
				}
				// The expander may have been cancelled from onStartCommand during expand; that
				// case reports CANCELLED_EXPANDING instead of using the result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, srcPlaylistId);
				}
				else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist; the static current playlist
						// is replaced by the expanded one only after that call.
						AudioService.onPlaylistExpanded(srcPlaylist);
						if (expandedPlaylist != null) {
							final Intent outIntent = new Intent();
							outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							outIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							this.currentPlaylist = expandedPlaylist;
							outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(outIntent);
						}
						// Saving reuses savePlaylist, so the status moves on from EXPANDED to
						// SAVED or ERROR_SAVING and a second broadcast follows.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, srcPlaylistId);
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current; when there is none, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = this.currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
	 * work already running in onHandleIntent through the volatile fields.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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

		// The cancel intent is still handed to super, so it is queued like any other and
		// onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the persisted status and falls back to UNKNOWN when nothing is stored. Enum.valueOf
	 * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.
			getSharedPreferences(STATUS_SHARED_PREFS_TAG, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.
					valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * commit returns only after the write has finished; here that write runs on the worker thread.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(STATUS_SHARED_PREFS_TAG, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored copy stay equal.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Error broadcasts always carry the current status name; the file name and playlist id are
	 * added only when non-null.
	 */
	private void sendErrorBroadcast(String fileName, String playlistId)
	{
		final Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_ERROR);
		outIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			outIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(outIntent);
	}

	private void sendLoadedBroadcast(Playlist playlist, String fileName)
	{
		if (playlist != null) {
			final Intent outIntent = new Intent();
			outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			outIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes the static current playlist before listeners are told.
			this.currentPlaylist = playlist;
			outIntent.putExtra(EXTRA_FILENAME, fileName);
			outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(outIntent);
		}
	}

	private void sendSavedBroadcast(String fileName)
	{
		final Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		outIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(outIntent);
	}

	/**
	 * Builds an explicit LOAD intent for this service; a max age of 0 makes loadPlaylist accept
	 * the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Shoutcastradio_1599840119_0a5ea5650f_PlaylistManager.class
		);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
