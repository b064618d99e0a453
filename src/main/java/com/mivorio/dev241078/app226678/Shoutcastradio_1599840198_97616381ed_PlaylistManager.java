/*
 * Loads, expands and saves playlists on an IntentService worker thread, handling one queued intent
 * at a time, and reports each outcome through local broadcasts. The current status lives in a
 * volatile field and is also written to private shared preferences, so other components can query
 * it through getStatus and the isX helpers without talking to the service. A loaded or expanded
 * playlist is kept in a static field read through getCurrentPlaylist. Expand and save requests
 * work from that field, so a load or setCurrentPlaylist must have filled it first. Cancel intents
 * are caught in onStartCommand on the main thread, which sets flags and cancels the active loader
 * or expander so the worker notices.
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

public class Shoutcastradio_1599840198_97616381ed_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = 
			"com.mivorio.dev241078.app226678.Shoutcastradio_1599840198_97616381ed.PlaylistManager.";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is used only when a load intent lacks the max-age
	 * extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
	/**
	 * A max age of zero turns off the staleness check in loadPlaylist, because that check requires
	 * a positive limit.
	 */
	private static final long ZERO_PLAYLIST_MAX_AGE_MILLISECS = 0;
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
			ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The fields below are volatile because onStartCommand and onDestroy write or read them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	private static final String PREFERENCES_NAME = 
			"com.mivorio.dev241078.app226678.Shoutcastradio_1599840198_97616381ed.PlaylistManager";
	
	// Key of the status in the shared preferences
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	public Shoutcastradio_1599840198_97616381ed_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super(Shoutcastradio_1599840198_97616381ed_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Always sends a zero max age, so a stored playlist is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599840198_97616381ed_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, ZERO_PLAYLIST_MAX_AGE_MILLISECS);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored enum name
	 * back with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, 
				MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(SHARED_PREF_STATUS)) {
				String statusName = prefs.getString(
						SHARED_PREF_STATUS, 
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Takes the time before loading, then computes age = now - loader timestamp. For example, with
	 * the 86,400,000 ms default, a playlist stamped 25 hours earlier has an age of 90,000,000 ms,
	 * so it is marked STALE and null is returned. If the loader is cancelled or fails without
	 * throwing, failStatus stays null and the status remains LOADING.
	 */
	private Playlist loadPlaylist(String filename, long playlistMaxAgeMilliSecs) {
		Playlist playlist = null;
		PlaylistStatus failStatus = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
	            playlistLoader.load(this, filename);
	            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
	            	long playlistAge = now - playlistLoader.timestamp;
	            	// A negative age means the timestamp lies in the future, and that also counts
	            	// as stale.
	            	if (playlistMaxAgeMilliSecs > 0 && 
	            			(playlistAge < 0 || playlistAge > playlistMaxAgeMilliSecs)) {
		            	// Playlist is stale so don't use it
		            	failStatus = PlaylistStatus.STALE;
		            } else {
		            	playlist = playlistLoader.getPlaylist(this);
		            	// FRESH is stored before AudioService is notified, so anything that checks
		            	// the status during the callback already sees the load as finished.
		            	setStatus(PlaylistStatus.FRESH);
		            	AudioService.onPlaylistLoaded(playlist);
		            }
	            }
			} catch (FileNotFoundException e) {
				failStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
		} 
		
		if (failStatus != null) {
			setStatus(failStatus);
		}
		
		return playlist;
	}
	
	/**
	 * Success means only that save returned without an IOException. A null playlist, or a null or
	 * empty target, skips the save and produces ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String targetFile) {
		boolean success = false;
		if (playlist != null && targetFile != null && !"".equals(targetFile)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, targetFile);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(targetFile);
				} catch (IOException e) {
					e.printStackTrace();
				}		
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(targetFile, null);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Both broadcast helpers and onHandleIntent rely on this manager, so it has to be set up
		// before any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone, so destroying the service does not cancel a
		// write in progress.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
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
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as a cancel arrived is thrown away and reported as
					// CANCELLED_LOADING.
					if (cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bCast = new Intent();
							bCast.setAction(BROADCAST_PLAYLIST_LOADED);
							bCast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast goes out, so receivers
							// that call getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							bCast.putExtra(EXTRA_FILENAME, filename);
							bCast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bCast);
						}
					} else {
						Intent bCast = new Intent();
						bCast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bCast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader was cancelled or failed
						// without throwing.
						bCast.putExtra(EXTRA_STATUS, status.name());
						bCast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bCast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each missing resource id comes back as 0, and that 0 is then passed to
					// getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String targetFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null target gives !"".equals(null) = true, so the boolean extra alone
					// decides. savePlaylist then rejects the null target and reports ERROR_SAVING.
					boolean savePlaylistAfterExpanding = !"".equals(targetFile) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Nothing in this class sets cancelled back to false, so once a cancel arrives
					// it applies to every later intent handled by this instance.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
				        if (res != null) {
				        	// The expander takes the id, title and other metadata from the current
				        	// playlist, so the expanded playlist keeps the same identity.
				        	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				        	if (playlistExpander != null) {
				        		String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
				        		playlistExpander.description = playlist.description;
				        		playlistExpander.imageUrl = playlist.imageUrl;
				        		playlistExpander.author = playlist.author;
				        		playlistExpander.link = playlist.link;
		        			    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
				        	}
				        }
					}
					
					// As with loading, a cancel wins over a successful expansion.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent bCast = new Intent();
							bCast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bCast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// and any follow-up save also uses it.
							currentPlaylist = expandedPlaylist;
							bCast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(bCast);
						}
						
						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpanding) {
							savePlaylist(expandedPlaylist, targetFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String targetFile = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, targetFile);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Updates the field and the preferences together. commit() writes synchronously, so getStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(SHARED_PREF_STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_NAME, 
				MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so the failure status must be set before this is called, and
	 * each caller here does set it first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bCast = new Intent();
		bCast.setAction(BROADCAST_ERROR);
		bCast.addCategory(Intent.CATEGORY_DEFAULT);
		bCast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bCast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bCast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bCast);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent bCast = new Intent();
		bCast.setAction(BROADCAST_PLAYLIST_SAVED);
		bCast.addCategory(Intent.CATEGORY_DEFAULT);
		bCast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bCast);
	}
	
}
