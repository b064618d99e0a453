/*
 * Runs playlist jobs in an IntentService: LOAD reads a saved playlist, EXPAND builds a full
 * playlist from string-array resources, SAVE writes it, and CANCEL stops work in progress.
 * onHandleIntent handles LOAD, EXPAND and SAVE one at a time on the worker thread and reports each
 * outcome as a local broadcast. CANCEL is caught in onStartCommand on the main thread, so it can
 * flag running work before the queue reaches it. Each status change goes through setStatus, which
 * keeps it in a volatile field and in shared preferences, where static helpers such as readStatus
 * can read it. The loaded or expanded playlist lives in a static field, so EXPAND and SAVE depend
 * on an earlier LOAD or setCurrentPlaylist.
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

public class Shoutcastradio_1599840861_2dea3dff3f_PlaylistManager extends IntentService {

	/**
	 * Action names share getPrefix(), and onHandleIntent and onStartCommand match them with
	 * equals, so senders must use these constants exactly.
	 */
	static class Action {
		static private final String PREFIX = getPrefix();
		static final String LOAD = PREFIX + "action.LOAD";
		static final String SAVE = PREFIX + "action.SAVE";
		static final String EXPAND = PREFIX + "action.EXPAND";
		static final String CANCEL = PREFIX + "action.CANCEL";
	};
	
	static class Broadcast {
		static private final String PREFIX = getPrefix();
		
		static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
		static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
		static final String ERROR = PREFIX + "broadcast.ERROR";
	};

	/**
	 * Extras use their own prefix, which differs from the one that Action and Broadcast names use.
	 */
	static class Extra {
		static private final String PREFIX = "com.mivorio.dev241078.app226678.PlaylistManager.";	
		static final String FILENAME = PREFIX + "extra.FILENAME";
		static final String MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
		static final String SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";
		static final String FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
		static final String TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
		static final String PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
		static final String STATUS = PREFIX + "extra.STATUS";
	};
	
	static class Pref {
		static final String NAME = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840861_2dea3dff3f.PlaylistManager";
		
		static final String STATUS = "STATUS";
	};
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives one service instance, since an IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile so that onStartCommand and onDestroy on the main thread see the loader and expander
	 * that the worker created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager; // Local broadcast
	
	/**
	 * Set only by a CANCEL intent. LOAD checks it after loading and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	public Shoutcastradio_1599840861_2dea3dff3f_PlaylistManager() {
		super("Shoutcastradio_1599840861_2dea3dff3f_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist (it needs maxAge > 0), so a
	 * saved file of any age is accepted. Without this extra, onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Action.LOAD, null, context, Shoutcastradio_1599840861_2dea3dff3f_PlaylistManager.class);
        intent.putExtra(Extra.FILENAME, filename);
        intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
        return intent;
	}
		
	/**
	 * Returns null when the load is stale, cancelled, failed, not found or raises an IOException,
	 * and the status records which. With maxAge 86400000 and a file stamped two days before now,
	 * age is 172800000, which is more than maxAge, so the status is STALE and nothing is returned.
	 * A negative age, from a timestamp in the future, is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();		
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(Pref.NAME, 0);
		if (preferences != null) {
			String statusKey = Pref.STATUS;
			if (preferences.contains(statusKey)) {
				status = PlaylistStatus.valueOf(preferences.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.dev241078.app226678.Shoutcastradio_1599840861_2dea3dff3f.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Only a successful save returns early. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);		
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first, then the value is committed to preferences, so readStatus in another
	 * component sees the new status once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(Pref.STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Broadcast.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	// Save status in shared preferences
	private void putStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(Pref.NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, which is acceptable here because callers run on the
				// worker thread.
				editor.commit();
			}
		}
	}	

	/**
	 * The STATUS extra carries the current status field, so callers call setStatus first to report
	 * the right failure.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(Broadcast.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.STATUS, status.name());
		if (filename != null)
			intent.putExtra(Extra.FILENAME, filename);
		if (id != null)
			intent.putExtra(Extra.PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the stored status rather than the field, so they work from any component
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override	
    public void onDestroy() {
		// Cancel the loader unless we're saving; always cancel a running expander
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// The loader state is set directly, the same way onStartCommand cancels it.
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
			if (Action.LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a bad request briefly shows
				// LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Extra.FILENAME);
				long maxAge = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 
						86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after the load, so a playlist that loaded successfully
				// is still dropped if a cancel came in meanwhile. The expander test also catches a
				// cancel from an earlier EXPAND in this instance.
				if (cancelled || (loader != null && loader.isCancelled()) 				|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(Broadcast.PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only when a playlist was actually loaded.
						currentPlaylist = playlist;
						broadcast.putExtra(Extra.FILENAME, filename);
						broadcast.putExtra(Extra.PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				}
				// Reached when the file was stale, not found or failed to load, and the STATUS
				// extra tells receivers which.
				Intent broadcast = new Intent();
				broadcast.setAction(Broadcast.PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Extra.STATUS, status.name());
				broadcast.putExtra(Extra.FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			else if (Action.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist result = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					
					// Missing ids default to 0, and getStringArray throws
					// Resources.NotFoundException for id 0, so senders must supply all four.
					int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Extra.FILENAME);
					
					// A null filename still gives true here, because "".equals(null) is false, and
					// savePlaylist then rejects it with ERROR_SAVING. An empty filename gives
					// false.
					boolean save = (!"".equals(filename) && 
							intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false));
					
					// Only expand if no cancel was requested
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.imageUrl = playlist.imageUrl;
								expander.assetPath = playlist.folder;
								expander.description = playlist.description;
								expander.id = playlist.id;
								// The expander copies the source playlist's fields and then builds
								// a new playlist from the four parallel resource arrays.
								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is called before playlist is reassigned to result, so it
						// receives the playlist taken from currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						playlist = result;
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Broadcast.PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(Extra.PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, and savePlaylist sends its own
						// PLAYLIST_SAVED or ERROR broadcast.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);		
						broadcastError(null, playlistId);						
					}
				}
				else {
					// Reached when EXPAND arrives before any playlist is current.
					setStatus(PlaylistStatus.ERROR_EXPANDING);		
					broadcastError(null, null);
				}		
			}
			else if (Action.SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reports success or failure itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(Extra.FILENAME));
			}
			else if (Action.CANCEL.equals(action)) {
				// Cancel event is handled via onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Action.CANCEL.equals(action)) {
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

}
