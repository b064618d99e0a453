/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each result
 * to the rest of the app through local broadcasts. Callers start the service with LOAD, EXPAND,
 * SAVE or CANCEL intents. The first three are handled one at a time on the worker thread in
 * onHandleIntent. CANCEL is acted on in onStartCommand on the main thread. Every status change is
 * kept in an instance field and also written to shared preferences, so other components can query
 * progress through the static readStatus helpers. The static currentPlaylist links the steps: a
 * successful load or expansion replaces it, and expand and save read it.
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

public class Shoutcastradio_1599840723_4bf804c685_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.action.EXPAND";
	/**
	 * Unlike the action names, the extra keys leave out the class-specific segment, so
	 * getActionPrefix does not match them.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private final static String STATE_PREFS_NAME = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * The loader, the expander, the status and the cancelled flag are volatile because the worker
	 * thread writes them while onStartCommand and onDestroy read or change them on the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check it.
	 */
	private volatile boolean cancelled;

	public Shoutcastradio_1599840723_4bf804c685_PlaylistManager() {
		super("Shoutcastradio_1599840723_4bf804c685_PlaylistManager");
	}

	/**
	 * Matches the prefix of every action and broadcast constant above, so receivers can filter on
	 * it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.";
	}

	/**
	 * The literals here equal ACTION_LOAD, EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS. A max age
	 * of 0 fails the maxCacheMillis > 0 test in loadPlaylist, so the cached file is used whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(
				"com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.action.LOAD",
				null, ctx,
				Shoutcastradio_1599840723_4bf804c685_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L); // 0 disables the age check
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * Runs on the main thread and cancels running work by changing shared state. A loader that is
	 * saving is left alone, so a write in progress is not interrupted.
	 */
	@Override
	public void onDestroy() {
		// update playlist file state so that an attempt to cancel
		// the load will occur, unless file is being saved
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& playlistFile.isRunning()) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// update playlist builder state so that an attempt to cancel
		// the expansion will occur
		if (playlistBuilder != null
				&& (playlistBuilder.isRunning() || playlistBuilder.isPending()))
			playlistBuilder.cancel();

		super.onDestroy();
	}

	static boolean isSavingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = readStatus(app);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * isLoading below also counts EXPANDING, so a caller cannot start a new load while an
	 * expansion it triggered is still running.
	 */
	static boolean isExpanding(ContextWrapper app) {
		return readStatus(app) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper app) {
		PlaylistStatus status = readStatus(app);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the preference was never written. Otherwise the stored name always
	 * comes from status.name() in writeStatusPref, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper app) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = app.getSharedPreferences(
				STATE_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusString = prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * Returns null when the load is cancelled, fails, finds the file stale or throws. Only the
	 * stale and exception cases change the status. A cancelled or failed load leaves it at LOADING
	 * for the caller to report.
	 */
	private Playlist loadPlaylist(String filename, long maxCacheMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null)
			return playlist;
		try {
			// The time is taken before loading, so a slow read does not add to the measured age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				long age = now - playlistFile.timestamp;
				// A timestamp in the future (age below zero) also counts as stale. Example: with
				// the default of 86,400,000 ms, a file saved 90,000,000 ms before now is STALE and
				// no playlist is returned.
				if (maxCacheMillis > 0 && (age < 0 || age > maxCacheMillis)) {
					updateStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistFile.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				// AudioService is notified only on a fresh, successful load.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. Only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist inputPlaylist, String filename) {
		if (inputPlaylist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(inputPlaylist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field supplies EXTRA_STATUS to broadcasts, and the preference serves readStatus in other
	 * components. Callers therefore update the status before broadcasting.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(PREF_STATUS, status);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a readStatus call right after returns the new value.
	 */
	private void writeStatusPref(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				STATE_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist inputPlaylist) {
		currentPlaylist = inputPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs this on one worker thread for one intent at a time, in the order they
		// arrived.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
				// day. This still fits in an int before it is widened to long.
				long maxCacheMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxCacheMillis);
				// Cancellation is checked after loading, so a playlist that loaded fully is still
				// discarded if a cancel arrived during the load.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistBuilder != null && playlistBuilder
								.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent loadIntent = new Intent();
					loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadIntent.putExtra(EXTRA_STATUS, status.name());
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(loadIntent);
				} else {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					localBroadcastManager.sendBroadcast(loadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist already loaded, so a LOAD must have succeeded
				// earlier.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistId = oldPlaylist.id;
				// Each ID defaults to 0 when absent. The four arrays are read from resources and
				// passed to the expander together.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test. In that case a requested save reaches
				// savePlaylist, which rejects it with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist playlist = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				} else if (oldPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistBuilder = new Playlist.PlaylistExpander(
								oldPlaylist.id, oldPlaylist.title);
						if (playlistBuilder != null) {
							String files[] = res.getStringArray(filesResId);
							String titles[] = res.getStringArray(titlesResId);
							String descriptions[] = res.getStringArray(descriptionsResId);
							String tracktypes[] = res.getStringArray(trackTypesResId);
							// The expander receives only the ID and title through its constructor,
							// so the rest of the metadata is copied onto it here.
							playlistBuilder.imageUrl = oldPlaylist.imageUrl; 
							playlistBuilder.description = oldPlaylist.description; 
							playlistBuilder.genre = oldPlaylist.genre; 
							playlistBuilder.author = oldPlaylist.author; 
							playlist = playlistBuilder.expand(files, titles, descriptions, tracktypes).build();
						}
					}
				}

				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				} else if (playlist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the old playlist before currentPlaylist is replaced by
					// the expanded one.
					AudioService.onPlaylistExpanded(oldPlaylist);
					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						localBroadcastManager.sendBroadcast(expandedIntent);
					}
					// The save runs only after the EXPANDED broadcast has been sent, so receivers
					// see the expanded playlist even if the save then fails.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, and it reports null playlists and
				// filenames as errors.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives and before it joins the queue, so CANCEL
	 * reaches running work at once instead of waiting behind queued intents. The CANCEL intent
	 * still goes to super, and onHandleIntent ignores it there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				// stopSelf leads to onDestroy, which cancels the loader and expander again if they
				// are still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
