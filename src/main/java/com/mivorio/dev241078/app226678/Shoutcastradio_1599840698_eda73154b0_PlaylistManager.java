/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can poll it through the static helpers
 * without binding to the service. The static currentPlaylist is shared state: successful loads and
 * expands publish into it, and expand and save read from it, so a playlist must be loaded or set
 * before those actions are useful. Cancel intents are handled on the main thread in
 * onStartCommand, which flags the loader or expander that the worker checks after its work.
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

public class Shoutcastradio_1599840698_eda73154b0_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent dispatches on these actions; ACTION_CANCEL takes effect in onStartCommand
	 * before the intent is queued.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them; the error
	 * and not-loaded broadcasts carry the status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.broadcast.ERROR";
	/**
	 * Only returned by getKeyPrefix; the preferences file used below is named with this string
	 * minus the trailing dot.
	 */
	private static final String KEY_PREFIX = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager.";
	
	/**
	 * setStatus stores the status name under this key, and readStatus reads it back.
	 */
	private static final String KEY_STATUS = "STATUS";

	public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used when a load intent has no max-age extra.
	 */
	public static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives each service instance and is reachable from the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL and not cleared in this class, so it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;

	public Shoutcastradio_1599840698_eda73154b0_PlaylistManager() {
		super("Shoutcastradio_1599840698_eda73154b0_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599840698_eda73154b0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed; if the loader
	 * reports cancel or failure, the status set by the caller is left in place.
	 */
	private Playlist loadPlaylist(String filename, long ageLimit) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load(), so time spent opening does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with the default limit and a file saved two hours ago, age is
					// 7,200,000, which passes; a timestamp in the future gives a negative age,
					// which counts as stale unless ageLimit <= 0.
					if (ageLimit <= 0 || (age >= 0 && age <= ageLimit)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored; valueOf throws if the stored text is not a
	 * constant name, but persistStatus only writes name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
			if (sharedPrefs.contains(KEY_STATUS)) {
				String sstatus = sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(sstatus);
			}
		return status;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Shoutcastradio_1599840698_eda73154b0_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean result = false;
		if (playlist == null || filename == null || "".equals(filename))
			result = false;
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader matters to onDestroy, which leaves the loader alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			else {
				try {
					loader.save(this, filename);
					result = true;
				}
				catch (IOException ex) {
					result = false;
					ex.printStackTrace();
				}
			}
		}
		if (result) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds the broadcasts' EXTRA_STATUS; the persisted copy feeds readStatus in other
	 * components.
	 */
	private void setStatus(PlaylistStatus status2) {
		this.status = status2;
		persistStatus(KEY_STATUS, status2);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bintent = new Intent();
		bintent.setAction(BROADCAST_PLAYLIST_SAVED);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bintent);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs = this.getSharedPreferences("com.mivorio.dev241078.app226678.Shoutcastradio_1599840698_eda73154b0.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, which is acceptable here because this runs on the
				// worker thread and the value is stored before the broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the status before calling.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bintent = new Intent();
		bintent.setAction(BROADCAST_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bintent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bintent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These queries read the persisted status, so they work without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers rely on this being set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is never interrupted; a pending or running load or expand is
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day.
				long ageLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, ageLimit);
				// Checked before the result, so a playlist that finished loading just as a cancel
				// came in is discarded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null)
					broadcastPlaylistLoaded(filename, playlist);
				else {
					// The status explains the reason, for example STALE or NOT_FOUND.
					Intent bintent = new Intent();
					bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra(EXTRA_STATUS, status.name());
					bintent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bintent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local copy, because the broadcast helpers may replace the static field during
				// this run.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistToExpandId = playlistToExpand.id;
				// The four array resource ids default to 0, and getStringArray throws
				// Resources.NotFoundException for an id it cannot find, so callers pass all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null one still passes here, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources res = this.getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlistToExpand.description;
							expander.imageUrl = playlistToExpand.imageUrl;
							expander.author = playlistToExpand.author;
							expander.link = playlistToExpand.link;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
	
				// A cancel that arrives during expand discards the expanded playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpandId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
	
					// AudioService receives the playlist as it was before expansion, while the
					// broadcast below publishes the expanded one.
					AudioService.onPlaylistExpanded(playlistToExpand);
	
					if (playlist != null)
						broadcastPlaylistExpanded(playlist);
	
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpandId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is recorded before savePlaylist checks its arguments.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent bintent = new Intent();
		bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		// Publishing before sending means receivers that call getCurrentPlaylist see the new
		// playlist.
		currentPlaylist = playlist;
		bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(bintent);
	}

	/**
	 * Same order as the expanded broadcast: currentPlaylist is updated first, then receivers are
	 * told the filename and id.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent bintent = new Intent();
		bintent.setAction(BROADCAST_PLAYLIST_LOADED);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		bintent.putExtra(EXTRA_FILENAME, filename);
		bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(bintent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
