/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * through local broadcasts. Callers start it with a LOAD, EXPAND, SAVE or CANCEL action intent.
 * onStartCommand handles CANCEL at once by flagging the running loader or expander, while
 * onHandleIntent processes the other actions one at a time on the worker thread. Every status
 * change goes into a volatile field and into private shared preferences, so static helpers such as
 * isLoading can report progress without a service instance. The static current playlist is
 * replaced when a load or expansion succeeds, and it is the input to EXPAND and SAVE.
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

public class Shoutcastradio_1599840521_658d48cf34_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840521_658d48cf34.PlaylistManager."; //$NON-NLS-1$

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$
		
	private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226678.PlaylistManager."; //$NON-NLS-1$
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; //$NON-NLS-1$
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; //$NON-NLS-1$
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; //$NON-NLS-1$
	
	private static final String BROADCAST_PREFIX = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840521_658d48cf34.PlaylistManager.broadcast."; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$	
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; //$NON-NLS-1$
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; //$NON-NLS-1$
	
	private static final String PREF_NAME = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840521_658d48cf34.PlaylistManager"; //$NON-NLS-1$
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which stays within int range before widening to long;
	 * it is used when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // one day	

	private static final String PREF_KEY_STATUS = "STATUS"; //$NON-NLS-1$

	/**
	 * Written by the worker thread and read or cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile; savePlaylist also stores its saving loader here.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Mirrors the last status written to preferences; broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static so it outlives each service instance; other classes reach it through the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;

	public Shoutcastradio_1599840521_658d48cf34_PlaylistManager() {
		super("Shoutcastradio_1599840521_658d48cf34_PlaylistManager"); //$NON-NLS-1$
	}

	static Intent createLoadIntent(Context context, String playlistFilename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599840521_658d48cf34_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 switches off the freshness check in handleActionLoad, so a playlist of
		// any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 

		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null when the load was cancelled, failed without an
	 * exception, was stale, or threw. Only the stale and exception cases set a status here; the
	 * others leave the caller's LOADING in place.
	 */
	private Playlist handleActionLoad(String filename, long maxAgeMilliSecs) {

		Playlist playlist = null;

		loadTask = new Playlist.PlaylistLoader();

		if (loadTask != null) {

			try {

				// The time is taken before loading, so the load's own duration does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				
				loadTask.load(this, filename);

				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {

					long age = now - loadTask.timestamp;

					// A negative age means a timestamp in the future, and it is also treated as
					// stale. Example: with the one-day default of 86,400,000 ms and a timestamp
					// 90,000,000 ms before now, the age exceeds the limit, so STALE is set and
					// null is returned.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {

						setStatus(PlaylistStatus.STALE);

					} else {

						playlist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notifies the audio service before the caller broadcasts and before
						// onHandleIntent assigns currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				
				// FileNotFoundException is caught before its parent IOException so that a missing
				// file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any context even when no service is running; it
	 * returns UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty filename skips straight to the error path below.
		if (playlist != null && filename != null && !"".equals(filename)) { //$NON-NLS-1$

			setStatus(PlaylistStatus.SAVING);

			// Wraps the playlist in a loader only to write it, reusing the loadTask field;
			// onDestroy leaves this loader alone while the status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);

			if (loadTask != null) {

				try {

					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here keeps the success path from reaching the error status below;
					// an IOException falls through to it.
					return;

				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	private void setStatus(PlaylistStatus status) {
		// The field is set first, so a broadcast sent right after this call reports the new
		// status.
		this.status = status;
		persistStatus(PREF_KEY_STATUS, status);
	}
	private void broadcastSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}
	private void persistStatus(String key, PlaylistStatus value) {

		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can tell which phase failed from this status, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING counts as loading here, and isSaving below also counts it as saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The broadcaster must exist before onHandleIntent runs, because every branch there may
		// broadcast through it.
		broadcaster = LocalBroadcastManager.getInstance(
				Shoutcastradio_1599840521_658d48cf34_PlaylistManager.this);
	}
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// A loader running during SAVING is a save and is left to finish. A pending or running
		// load is marked cancelled directly through its state field.
		if (this.status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		Playlist playlist;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			String playlistId = null;
			// A missing extra falls back to the one-day default, while createLoadIntent sends 0 to
			// disable the age check.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) { //$NON-NLS-1$

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, playlistId);
				return;
			}
			
			playlist = handleActionLoad(filename, maxAgeMilliSecs);
			
			// Cancellation takes precedence over the result: even a non-null playlist is discarded
			// and reported as CANCELLED_LOADING.
			if (cancelled || (loadTask != null && loadTask.isCancelled()) || 
					(expandTask != null && expandTask.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, playlistId);
				return;
			}
			
			if (playlist != null) {
				
				if (playlist != null) {
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before broadcasting, so receivers that call
					// getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
			} else {
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Status here holds whatever handleActionLoad last set, such as STALE or
				// NOT_FOUND, or it is still LOADING when the loader reported failure without
				// throwing.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcaster.sendBroadcast(broadcastIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion starts from the playlist that a previous load or expansion left in
			// currentPlaylist; without one it fails at once.
			Playlist current = getCurrentPlaylist();
			
			if (current == null) {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = current.id;
			
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving follows only when the extra asks for it and the filename is not empty. A null
			// filename passes this test and is then rejected inside savePlaylist with
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && //$NON-NLS-1$
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 

			playlist = null;
			
			if (cancelled) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			
			} else {
			
				Resources res = getResources();
				
				if (res != null) {
				
					// Only the id and title are passed in; the fields set below copy author,
					// album, image URL and genre from the current playlist.
					expandTask = new Playlist.PlaylistExpander(current.id, current.title);
	
					if (expandTask != null) {
							
						// The four resource ids come from the intent's extras and default to 0
						// when absent; the arrays are passed to expand in this order.
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						
						expandTask.author = current.author;
						expandTask.album = current.album;
						expandTask.imageUrl = current.imageUrl;
						expandTask.genre = current.genre;
	
						playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Checked after expansion, so a cancel that arrives while expanding discards the
			// result.
			if (expandTask != null && expandTask.isCancelled()) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {

				setStatus(PlaylistStatus.EXPANDED);

				// The audio service gets the playlist as it was before expansion, because
				// currentPlaylist is replaced only a few lines below.
				AudioService.onPlaylistExpanded(current);

				if (playlist != null) {
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
				if (saveAfterExpanding) {
				
					// Saving runs in the same worker call, so a SAVED or error broadcast follows
					// the EXPANDED one.
					savePlaylist(playlist, filename);
				}

			} else {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}			

		} else if (ACTION_SAVE.equals(action)) {
			
			// savePlaylist sets SAVING again and does all the reporting.
			setStatus(PlaylistStatus.SAVING);
					
			// SAVE always writes the static current playlist; the intent supplies only the
			// filename.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			
		} else if (ACTION_CANCEL.equals(action)) {
			
			// do nothing
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread before the intent is queued, so a cancel is acted on here
		// instead of waiting in onHandleIntent behind the work it should stop.
		final String action = intent == null ? null : intent.getAction();
		
		if (intent != null && ACTION_CANCEL.equals(action)) {
		
			cancelled = true;
			
			if (loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expandTask != null) {
				expandTask.cancel();
			}
			
			stopSelf();
		}
		
		// Every intent, CANCEL included, is still handed to IntentService to queue; onHandleIntent
		// does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}	
}
