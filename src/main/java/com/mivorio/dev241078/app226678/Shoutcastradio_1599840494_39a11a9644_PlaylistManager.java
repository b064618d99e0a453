/*
 * Runs playlist loading, expanding and saving as queued background work, one request at a time,
 * and reports each outcome through local broadcasts. Each step writes a status to a private
 * SharedPreferences file, which the static readStatus, isLoading, isSaving and isExpanding helpers
 * read back for callers that do not hold the service. The active playlist sits in a static field
 * shared by every instance: a successful load or expand replaces it, and expand and save read it.
 * A cancel request is handled on arrival in onStartCommand, not in the queue, and flags the loader
 * and expander that the worker is using.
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
 * IntentService hands each intent to onHandleIntent on a single worker thread, one at a time,
 * while onStartCommand, onCreate and onDestroy run on the main thread.
 */
public class Shoutcastradio_1599840494_39a11a9644_PlaylistManager extends IntentService {
	private static final String PRODUCT = "Shoutcastradio_1599840494_39a11a9644";
	private static final String BASE_ACTION = "com.mivorio.dev241078.app226678." + PRODUCT + ".PlaylistManager.action.";
	private static final String BASE_BROADCAST = "com.mivorio.dev241078.app226678." + PRODUCT + ".PlaylistManager.broadcast.";
	private static final String ACTION_LOAD = BASE_ACTION + "LOAD";
	private static final String ACTION_SAVE = BASE_ACTION + "SAVE";
	private static final String ACTION_EXPAND = BASE_ACTION + "EXPAND";
	private static final String ACTION_CANCEL = BASE_ACTION + "CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = BASE_BROADCAST + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BASE_BROADCAST + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BASE_BROADCAST + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BASE_BROADCAST + "ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Names the SharedPreferences file that holds the status, and getPrefix appends a dot to it.
	 */
	private static final String BASE_PREF = "com.mivorio.dev241078.app226678." + PRODUCT + ".PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread; setStatus keeps it equal to the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand on a cancel request; no code shown here clears it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;

	public Shoutcastradio_1599840494_39a11a9644_PlaylistManager() {
		super("Shoutcastradio_1599840494_39a11a9644_PlaylistManager");
	}

	public static String getPrefix() {
		return BASE_PREF + ".";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null whenever the playlist is not accepted: cancelled, failed, stale, missing or
	 * unreadable. Each case except cancelled or failed also records its own status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age counts from when the request began.
				final long t = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed loader sets no status here, so the status stays LOADING
				// and onHandleIntent sorts out the outcome.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A positive maxAgeMillis rejects playlists saved longer ago (or in the future)
					final long age = t - loader.timestamp;
					// With 0, as createLoadIntent sends, any age is accepted; with 86400000 and a
					// playlist saved 90000000 ms earlier, age exceeds the limit, so STALE is set
					// and null returned.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the stored status rather than a live field, so it works from any context. It gives
	 * UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = c.getSharedPreferences(BASE_PREF, 0);
		if (pref != null) {
			if (pref.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * commit writes synchronously, so once this returns, readStatus on another thread sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void writeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences pref = getSharedPreferences(BASE_PREF, 0);
		if (pref != null) {
			final SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; only a completed save broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field; while the status is SAVING, onDestroy leaves this
			// loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastPlaylistSaved(filename);
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The current status name rides along so receivers can tell which failure occurred; filename
	 * and playlist id are added only when given.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * A max age of 0 turns off the age check; a load intent without this extra gets 86400000
	 * instead.
	 */
	static Intent createLoadIntent(final Context c, final String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, c, Shoutcastradio_1599840494_39a11a9644_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return i;
	}

	static boolean isExpanding(final ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is only flagged cancelled when no save is in progress, so a write under way
		// is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty name moves from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a loaded playlist; a cancel that arrived during
					// loading still yields CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					else {
						// Reached for stale, missing or unreadable files, or a failed loader; the
						// status extra tells these apart.
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}

				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the current static playlist, not from one named in
				// the intent.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expanded = null;
					// Each resource id defaults to 0 when the extra is absent.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string turns saving off; a null filename with the flag set
					// still gives save true, and savePlaylist then ends in ERROR_SAVING.
					final boolean save = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Checked before any resources are read, so a cancel that came in earlier
					// skips the work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descsId);
								final String[] types = res.getStringArray(typesId);
								// The author, album, genre and image are copied so the expanded playlist
								// keeps the details of the source playlist.
								expander.author = playlist.author;
								expander.album = playlist.album;
								expander.genre = playlist.genre;
								expander.imageUrl = playlist.imageUrl;
								expanded = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Checked again after expand, since a cancel can arrive on the main thread
					// during expansion.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Swapped in before the broadcast, just as after a load.
							currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(i);
						}
						// Saving follows the broadcast, so the status goes from EXPANDED to
						// SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Stored even when savePlaylist goes on to reject its input, so the status briefly
				// reads SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)){
				// Do nothing
			}
		}
	}

	@Override 
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy and its own cancel checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
