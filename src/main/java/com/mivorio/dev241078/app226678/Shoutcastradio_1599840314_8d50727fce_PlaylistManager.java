/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * shared playlist with tracks taken from string-array resources, and saving a playlist to a file.
 * Callers start it with intents built from the action and extra constants here, onHandleIntent
 * handles one request at a time, and each outcome goes out as a local broadcast. Every step stores
 * a PlaylistStatus in private shared preferences, so the static is* helpers can report progress to
 * other components. A loaded or expanded playlist is kept in a static field that later expand and
 * save requests read, so expanding needs an earlier load or setSharedPlaylist call. Cancel
 * requests are handled in onStartCommand on the main thread, where they flag the running loader or
 * expander.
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

public class Shoutcastradio_1599840314_8d50727fce_PlaylistManager extends IntentService {


	/*package*/ static final String ACTION_LOAD = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager.action.LOAD";
	/*package*/ static final String ACTION_EXPAND = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager.action.EXPAND";
	/*package*/ static final String ACTION_SAVE = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager.action.SAVE";
	
	/*package*/ static final String ACTION_CANCEL = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager.action.CANCEL";
	
	public static String getExtraPrefix() {
		return "com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager.";
	}
	/*package*/ static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager."
			+ "extra.FILES_RES_ID";
	/*package*/ static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager."
			+ "extra.TITLES_RES_ID";
	/*package*/ static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager."
			+ "extra.DESCRIPTIONS_RES_ID";
	/*package*/ static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager."
			+ "extra.TRACK_TYPES_RES_ID";
	/*package*/ static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager."
			+ "extra.FILENAME";
	/*package*/ static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager."
			+ "extra.PLAYLIST_ID";
			
	private static final String PREFS_NAME = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840314_8d50727fce.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String BROADCAST_PREFIX = getExtraPrefix()
			+ "broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager."
			+ "extra.STATUS";

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager."
			+ "extra.SAVE_AFTER_EXPANDING";
			
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager."
			+ "extra.MAX_AGE_MILLISECS";

	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Static so it outlives the service instance, which an IntentService stops once its queue is
	 * empty; it carries the playlist from a load request to later expand and save requests.
	 */
	private static Playlist sharedPlaylist;

	public Shoutcastradio_1599840314_8d50727fce_PlaylistManager() {
		super(Shoutcastradio_1599840314_8d50727fce_PlaylistManager.class.getSimpleName());
	}

	/*package*/ static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the freshness check in loadPlaylist, so a file loaded through
		// this intent is accepted however old it is; the 24-hour default in onHandleIntent applies
		// only when the extra is absent.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Shoutcastradio_1599840314_8d50727fce_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				(long) 0);
		return intent;
	}
	/*package*/ static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	/*package*/ static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/*package*/ static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN until setStatus has stored a value; statuses are stored by enum name and
		// read back with valueOf, so stored strings must match a PlaylistStatus constant.
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				newStatus = PlaylistStatus.valueOf(prefs.getString(
						PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return newStatus;		
	}
	
	/*package*/ static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/*package*/ static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/*package*/ static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Returns a playlist only when the load succeeded and the file is fresh enough; in every other
	 * case it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long timeLoadingStarted = System.currentTimeMillis();
				// Loading can take a while, and onStartCommand or onDestroy may mark the loader
				// cancelled meanwhile, so its state is checked only after load returns.
				this.loader.load(this, filename);
				// Playlist can change status while we're loading it
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Example: with maxAgeMillis 86,400,000 and a loader timestamp one hour before
					// loading began, the difference is 3,600,000, so the playlist is FRESH; a
					// timestamp later than the start gives a negative difference and STALE unless
					// maxAgeMillis is 0 or less.
					long timeDifference = timeLoadingStarted
							- this.loader.timestamp;
					// If no limit specified or file time comparison results
					// are garbage assume it's fresh
					if ((maxAgeMillis <= 0)
							|| (timeDifference >= 0 && timeDifference <= maxAgeMillis)) {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist reaches AudioService; a stale one sets STALE and
						// the method returns null.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Silent failure if file isn't found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// commit writes synchronously, so a readStatus call from another component sees the new
		// status as soon as this returns.
		saveStatus(PREF_STATUS, this.status);
	}
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor playlistManagerPrefs = prefs.edit();
			if (playlistManagerPrefs != null) {
				playlistManagerPrefs.putString(key, status.name());
				playlistManagerPrefs.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left to finish when the service is destroyed, while any pending
		// or running load or expansion is cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so even a request with a
				// missing filename passes through LOADING on its way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from onStartCommand may arrive during loadPlaylist, so this check
					// comes after it and turns any cancellation into CANCELLED_LOADING with an
					// error broadcast instead of a result.
					if (!this.cancelled
							&& (this.loader == null || !this.loader.isCancelled())
							&& (this.expander == null || !this.expander
									.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								this.broadcastManager
										.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status extra tells receivers why nothing was loaded, such as
							// STALE, NOT_FOUND or ERROR_LOADING; a loader that failed without
							// throwing leaves it at LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,
									this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager
									.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last load, expand or setSharedPlaylist
				// left here; with none, the request ends in ERROR_EXPANDING.
				Playlist playlistToExpand = sharedPlaylist;
				String inputPlaylistId = null;
				if (playlistToExpand != null) {
					inputPlaylistId = playlistToExpand.id;
					Playlist newPlaylist = null;
					int filesArrayId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag and a filename other than the empty
					// string; a null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion started stops here, before any
					// resources are read.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							Resources res = getResources();
							if (res != null) {
								this.expander = new Playlist.PlaylistExpander(
										playlistToExpand.id,
										playlistToExpand.title);
								if (this.expander != null) {
									// Each array id defaults to 0 when its extra is absent, so the
									// caller must supply ids of existing string-array resources
									// for all four.
									String[] files = res
											.getStringArray(filesArrayId);
									String[] titles = res
											.getStringArray(titlesArrayId);
									String[] descriptions = res
											.getStringArray(descriptionsArrayId);
									String[] trackTypes = res
											.getStringArray(trackTypesArrayId);
									// Metadata not passed to the expander's constructor is copied
									// from the source playlist so the expanded playlist keeps it.
									this.expander.author = playlistToExpand.author;
									this.expander.album = playlistToExpand.album;
									this.expander.genre = playlistToExpand.genre;
									this.expander.imageUrl = playlistToExpand.imageUrl;
									newPlaylist = this.expander.expand(
											files, titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}
					// After expanding or possibly cancelling check if cancelling
					// so we don't broadcast we expanded ok.
					if (this.expander == null || !this.expander.isCancelled()) {
						// The expander is checked for cancellation first, so a cancelled expansion
						// reports CANCELLED_EXPANDING even if it produced a playlist.
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the playlist as it was before expansion; the
							// expanded one replaces sharedPlaylist below.
							AudioService.onPlaylistExpanded(playlistToExpand);
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										newPlaylist.id);
								this.broadcastManager
										.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, inputPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,inputPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the current shared playlist; if none is set or the filename is missing,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs onStartCommand on the main thread before queuing the intent, so a
		// cancel takes effect here while onHandleIntent may still be busy with an earlier request.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Set a cancelled flag so we don't continue on after loading
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as true so that a null playlist, a null or empty filename, or an IOException all
		// end in ERROR_SAVING.
		boolean savingErrorOccurred = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader means a later cancel or onDestroy sees this saving loader
			// rather than the one used to load.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					savingErrorOccurred = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (savingErrorOccurred) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * Every error broadcast carries the current status; the filename and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String inputPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (inputPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, inputPlaylistId);
		}
		this.broadcastManager
				.sendBroadcast(broadcastIntent);
	}
	/**
	 * Sent only after save has returned without an exception, with the filename so receivers can
	 * match it to their request.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager
				.sendBroadcast(broadcastIntent);
	}
}
