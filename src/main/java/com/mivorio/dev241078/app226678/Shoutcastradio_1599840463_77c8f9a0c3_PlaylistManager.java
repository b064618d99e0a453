/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: load a
 * playlist file, expand the current playlist from string-array resources, or save it to a file.
 * Each step sets a status that is kept in the volatile field and also written to shared
 * preferences, so the static is* helpers can read it from any component. The loaded or expanded
 * playlist is kept in the static currentPlaylist; EXPAND and SAVE work on it, so a successful LOAD
 * must come first. Results go out as local broadcasts. A CANCEL intent takes effect in
 * onStartCommand on the main thread, where it flags the loader and the expander that the worker
 * thread checks.
 */
package com.mivorio.dev241078.app226678;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev241078.app226678.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app226678.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1599840463_77c8f9a0c3_PlaylistManager extends IntentService
{
	// Defined Intent action and extra keys
	
	static final String ACTION_PREFIX = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840463_77c8f9a0c3.PlaylistManager.";
	
	/**
	 * These actions are handled in onHandleIntent. ACTION_CANCEL is acted on earlier, in
	 * onStartCommand, so it can stop work that is already running.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * EXTRA_FILENAME is the source file for LOAD and the destination file for SAVE and EXPAND.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
	
	// Defined broadcast action keys
	
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// BROADCAST_PLAYLIST_LOADED includes EXTRA_FILENAME and EXTRA_PLAYLIST_ID
	// BROADCAST_PLAYLIST_NOT_LOADED includes EXTRA_STATUS and EXTRA_FILENAME
	// BROADCAST_PLAYLIST_EXPANDED includes EXTRA_PLAYLIST_ID of the expanded playlist
	// BROADCAST_PLAYLIST_SAVED includes EXTRA_FILENAME from ACTION_SAVE intent
	// BROADCAST_ERROR includes EXTRA_STATUS and MAYBE include EXTRA_FILENAME and/or EXTRA_PLAYLIST_ID
	
	private static final String PREFS_ID = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840463_77c8f9a0c3.PlaylistManager";
	/**
	 * The status is kept under this key in the PREFS_ID preferences. Because of this, readStatus
	 * works without a running service instance.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// one day
	private static final long DEFAULT_MAX_FILE_AGE_MILLISECS = 86400000L;
	
	/**
	 * Written on the worker thread through setStatus and read by onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader fileLoader;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Shoutcastradio_1599840463_77c8f9a0c3_PlaylistManager() {
		super("Shoutcastradio_1599840463_77c8f9a0c3_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599840463_77c8f9a0c3_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename); // name of file to load
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			Playlist playlist = null;
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, a file older than one day counts as stale.
			final long maxFileAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_FILE_AGE_MILLISECS);
			
			// Check if there is anything to load
			if (filename == null || "".equals(filename)) {
				// show error
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
			} else {
				// Cancellation is checked only after loading ends. A cancelled load therefore
				// never replaces currentPlaylist, even if it returned a playlist.
				playlist = loadPlaylist(filename, maxFileAgeMillis);
				
				// Stop if cancelled
				if (cancelled || (fileLoader != null && fileLoader.isCancelled())
					|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					sendErrorBroadcast(filename, null);
				} else {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// currentPlaylist is replaced only when the load succeeds and was not
						// cancelled.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						// The status extra holds whatever loadPlaylist left, for example STALE or
						// NOT_FOUND. If the loader failed without an exception, it stays LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Takes a local copy of the static field, so a concurrent setCurrentPlaylist cannot
			// change the playlist part way through.
			final Playlist currPlaylist = currentPlaylist;
			if (currPlaylist == null) {
				// report error and stop
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			
			final String playlistId = currPlaylist.id;
			
			// A missing extra gives resource id 0, which getStringArray rejects with
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String destFile = intent.getStringExtra(EXTRA_FILENAME);
			// A null destFile passes the empty-string test. savePlaylist then refuses it and
			// reports ERROR_SAVING.
			final boolean saveResultsAfterExpanding = !"".equals(destFile) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
			Playlist expandedPlaylist = null;
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, currPlaylist.id);
				return;
			} else {
				// Expand the playlist from the resource arrays
				final Resources resources = getResources();
				if (resources != null)
				{						
					// Kept in a field so that onStartCommand and onDestroy can cancel it while
					// expand runs.
					expander = new PlaylistExpander(currPlaylist.id, currPlaylist.title);
					if (expander != null)
					{ 
						final String[] arrFiles = resources.getStringArray(filesResId);
						final String[] arrTitles = resources.getStringArray(titlesResId);
						final String[] arrDescs = resources.getStringArray(descsResId);
						final String[] arrTrackTypes = resources.getStringArray(trackTypesResId);
						expander.author = currPlaylist.author;
						expander.imageUrl = currPlaylist.imageUrl;
						expander.album = currPlaylist.album;
						expander.genre = currPlaylist.genre;
						expandedPlaylist = expander.expand(arrFiles, arrTitles, arrDescs, arrTrackTypes).build();
					}
				}
			}
			// Checked again after expand returns, because a CANCEL can arrive while it is running.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			} else {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told about the playlist as it was before expansion, before
					// currentPlaylist is replaced two steps later.
					AudioService.onPlaylistExpanded(currPlaylist);
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					
					broadcaster.sendBroadcast(broadcastIntent);
					
					// The save runs only after the EXPANDED broadcast has gone out. It sends its
					// own SAVED or ERROR broadcast.
					if (saveResultsAfterExpanding) {
						savePlaylist(expandedPlaylist, destFile);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever playlist is current. If none has been loaded, savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls this on the main thread even while onHandleIntent is busy. That is
		// why a cancel can reach a load or expand that is already running.
		final String action = (intent != null) ? intent.getAction() : null;
		
		if (intent != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			
			if (fileLoader != null) {
				fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The CANCEL intent is still passed to super below and queued, and onHandleIntent then
			// ignores it.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
// declared public in Service
@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write can finish. An expansion is
		// cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null &&
				(fileLoader.isPending() || fileLoader.isRunning()))
			{
				fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private Playlist loadPlaylist(String filename, long maxFileAgeMillis)
	{
		Playlist playlist = null;
		
		fileLoader = new PlaylistLoader();
		if (fileLoader != null) {
			
			try {
				// The age is measured from the moment the load was requested, not from when it
				// finished.
				final long now = System.currentTimeMillis();
				fileLoader.load(this, filename);

				if (!(fileLoader.isCancelled() || fileLoader.hasFailed())) {
				
					final long playlistAgeMillis = now - fileLoader.timestamp;

					// Example: with a one-day max (86400000) and a file timestamp two days old,
					// the age is 172800000, so the file is STALE and null is returned. A timestamp
					// in the future gives a negative age and is also stale.
					if (maxFileAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxFileAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Read the playlist from the opened file
						playlist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Playlist file not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// A FileNotFoundException is caught first, so only other I/O failures end up here.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String toFilename)
	{	
		// A null playlist, a null filename or an empty filename skips the save and goes straight
		// to the error report at the end.
		if (playlist != null && toFilename != null && !"".equals(toFilename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new PlaylistLoader(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, toFilename);
				setStatus(PlaylistStatus.SAVED);
				
				sendSavedBroadcast(toFilename);
				return;
			} catch (IOException e) {
				e.printStackTrace();		
			}
		}
		// Reached only when the save was skipped or threw an IOException. A successful save
		// returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(toFilename, null);
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
		// Reads the current status. Every caller therefore calls setStatus before this method, so
		// the broadcast carries the new state.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void sendSavedBroadcast(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void putStatus(String prefKey, PlaylistStatus statusValue) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_ID, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, statusValue.name());
				// commit writes synchronously, so a readStatus call made afterwards sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREF_STATUS, status);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_ID, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// The stored value is always an enum name written by setStatus, so valueOf can map it
			// back.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		// Reads the persisted status, so the result reflects the last state any service instance
		// wrote.
		boolean result = (status == PlaylistStatus.LOADING
							|| status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		boolean result = (status == PlaylistStatus.SAVING
							|| status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		boolean result = (status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
