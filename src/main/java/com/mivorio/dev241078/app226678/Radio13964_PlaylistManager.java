/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports
 * progress through a status kept both in a field and in shared preferences, and reports results
 * through local broadcasts. onStartCommand runs on the main thread and acts on CANCEL at once by
 * flagging the loader and expander, while onHandleIntent runs queued LOAD, EXPAND and SAVE intents
 * one at a time. A loaded or expanded playlist becomes the static current playlist, which EXPAND
 * and SAVE read as their source, so one must be loaded or set first.
 */
package com.mivorio.dev241078.app226678;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio13964_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME_PREFIX = "com.mivorio.dev241078.app226678.";
	/**
	 * Shared preferences file written by putStatus and read by readStatus; both must use the same
	 * name, or readers see only UNKNOWN.
	 */
	private static final String PREFS_FILE_NAME_BASE = "com.mivorio.dev241078.app226678.Radio13964.PlaylistManager";
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the persisted status; the error and not-loaded broadcasts send its name,
	 * so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelRequested;
	/**
	 * Static, so the current playlist outlives each service instance and is shared by every intent
	 * in the process.
	 */
	private static Playlist currentPlaylist;
	
	public Radio13964_PlaylistManager() {
		super("Radio13964_PlaylistManager");
	}

	public static String getActionPrefix() {
		return PACKAGE_NAME_PREFIX + "Radio13964.PlaylistManager.";
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here rather than in onHandleIntent, because queued work would
		// otherwise delay it until the running intent finished.
		if (intent != null){
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.action.CANCEL".equals(action)) {
				// Never reset within this instance, so a later LOAD or EXPAND queued on the same
				// instance takes its cancelled path.
				cancelRequested = true;
				// cancel the loader
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// cancel the expander 
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels again anything still running or
				// pending.
				stopSelf();
			}
		}
		// The super call still queues every intent, CANCEL included; onHandleIntent matches no
		// branch for CANCEL and simply returns.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null){
			return;
		}
		
		String action = intent.getAction();
		
		// handle load playlist action 
		if ("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.action.LOAD".equals(action)) {
			
			// Persisted first so isLoadingOrExpanding reports the load while it runs.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME");
			// get the max age allowed for the playlist 
			long maxAge = intent.getLongExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			// A missing or empty filename skips loading and sends ERROR without a filename extra
			// when it is null.
			if (filename == null || "".equals(filename)) {
				// return an error 
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
			} else {
				// load the playlist
				Playlist playlist = loadPlaylist(filename, maxAge); 
				
				// exit immediately if cancel has been requested
				if (cancelRequested || 
						(playlistLoader != null && playlistLoader.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					
					return;
				}
				
				// if the playlist has been loaded okay, broadcast the loaded event 
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
				
			}
		
		} else 
		
		// handle expand playlist action
		if ("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			
			String playlistId = null;
			
			// get the expander
			Playlist playlist = null;
			// Read once into a local so a concurrent setCurrentPlaylist cannot swap the source
			// partway through.
			Playlist sourcePlaylist = currentPlaylist; 
			if (sourcePlaylist != null) {
				playlistId = sourcePlaylist.id;

				// The four resource ids default to 0, which is not a valid resource id, so callers
				// must supply all four for getStringArray to succeed.
				int playlistDataFilesResId = intent.getIntExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", 0);
				int playlistDataTitlesResId = intent.getIntExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",0);
				int playlistDataDescriptionsResId = intent.getIntExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int playlistDataTrackTypesResId = intent.getIntExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveFileName = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a non-empty filename; a null filename still passes
				// this test, but savePlaylist then rejects it and reports ERROR_SAVING.
				boolean saveOnComplete = !"".equals(saveFileName) && intent.getBooleanExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// Checked before the expander exists, because a cancel that arrived earlier could
				// not reach it.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastErrorPlaylistId(playlistId);
					return;
				} else {
					Resources res = sourcePlaylist != null ? getResources() : null;

					if (res != null) {
						// Stored in the field so onStartCommand and onDestroy can cancel it during
						// expand.
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (playlistExpander != null) {
							// get the string arrays from the resource bundle
							String[] dataFiles = res.getStringArray(playlistDataFilesResId);
							String[] dataTitles = res.getStringArray(playlistDataTitlesResId);
							String[] dataDescriptions = res.getStringArray(playlistDataDescriptionsResId);
							String[] trackTypes = res.getStringArray(playlistDataTrackTypesResId);
							// copy the source playlist details to the expander
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.link = sourcePlaylist.link;
							playlistExpander.imageUrl = sourcePlaylist.imageUrl;
							playlistExpander.author = sourcePlaylist.author;
							// expand the playlist
							playlist = playlistExpander.expand(dataFiles, dataTitles, dataDescriptions, trackTypes).build();
						}
					}
				}
				
				
				// exit immediately if cancel has been requested
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastErrorPlaylistId(playlistId);
					
					return;
				}
				
				// if the playlist has been expanded okay, broadcast an expanded event
				if (playlist != null) {
					// The persisted status ends as SAVED rather than EXPANDED when saveOnComplete
					// is true, because savePlaylist overwrites it.
					setStatus(PlaylistStatus.EXPANDED);
					
					// hand the source playlist to the audio service
					AudioService.onPlaylistExpanded(sourcePlaylist);
					
					// Sent before saving, so receivers learn of the expansion even if the save
					// later fails; this also makes the expanded playlist current.
					broadcastPlaylistExpanded(playlist);
				
					if (saveOnComplete) {
						// save the expanded playlist for future reuse over app restarts
						savePlaylist(playlist, saveFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastErrorPlaylistId(playlistId);
				}
			} else {
				// With no current playlist there is no id to report, so the error carries only the
				// status.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastErrorPlaylistId(null);
			}
		
		} else
			
		// handle save playlist action 
		if ("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME");
			// A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
			savePlaylist(currentPlaylist, filename);
		} 
	
	}
	
	/**
	 * Reads the persisted status rather than the field, so callers without an instance see the
	 * last status set, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.LOADING ||
		status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.SAVING ||
		status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.action.LOAD", null, context, Radio13964_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when it loaded and is fresh enough; every other outcome returns
	 * null, and where a status is set it records the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAge){
		// attempt load the playlist
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
		try {
			// Taken before load so the time spent loading is not counted in the age.
			long currentTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// check if cancelled or interrupted - if so exit immediately 
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				return null;
			}
			// get the age of the playlist in milliseconds
			long age = currentTime - playlistLoader.timestamp;
			// For example, with maxAge one day (86,400,000 ms) and a timestamp 90,000,000 ms old,
			// age exceeds maxAge and the result is STALE; a timestamp in the future gives a
			// negative age, also STALE unless maxAge is 0 or less.
			if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
				// loaded okay
				Playlist playlist = playlistLoader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			}
			setStatus(PlaylistStatus.STALE);
			return null;
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		}
		return null;
	}
	
	/**
	 * Saving reuses the playlistLoader field by wrapping the playlist in a new loader; onDestroy
	 * skips cancelling it while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached for null or empty input or an IOException, since success returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// cancel any loading (unless saving) or expanding that is still running
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// expanding
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	private void putStatus(String key,PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME_BASE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key,playlistStatus.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME_BASE, Context.MODE_PRIVATE);
		// UNKNOWN is returned when no status has ever been stored.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	private void setStatus(PlaylistStatus playlistStatus) {
		// Field and preferences are kept in step; broadcasts read the field and static readers
		// read the preferences.
		status = playlistStatus;
		putStatus("STATUS",status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	private void broadcastPlaylistSaved(String filename) {
		Intent bcast = new Intent();
		bcast.setAction("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.broadcast.PLAYLIST_SAVED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(bcast);	
	}

	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both extras
	 * as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bcast.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bcast.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(bcast);	
	}
	
	
	/**
	 * Same ERROR broadcast as broadcastError, but keyed by playlist id only, for expand failures
	 * where no filename applies.
	 */
	private void broadcastErrorPlaylistId(String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS", status.name());
		if (playlistId != null) {
			bcast.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(bcast);	
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent bcast = new Intent();
			bcast.setAction("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.broadcast.PLAYLIST_LOADED");
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			// set the current playlist
			setCurrentPlaylist(playlist);
			bcast.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
			bcast.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(bcast);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
			Intent bcast = new Intent();
			bcast.setAction("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries the status set by loadPlaylist so receivers can tell why nothing loaded.
			bcast.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS", status.name());
			bcast.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(bcast);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent bcast = new Intent();
			bcast.setAction("com.mivorio.dev241078.app226678.Radio13964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			// set the current playlist
			setCurrentPlaylist(playlist);
			bcast.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(bcast);
		}
	}
	
}
