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

/** 
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results through local broadcasts.
 */
public class Shoutcastradio_1599840250_d1c017339c_PlaylistManager extends IntentService {
	private static final String PREFERENCES_NAME = 
			"com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/** Load a playlist file action. */
    private static final String ACTION_LOAD = 
    		"com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.action.LOAD";
    /** Expand tracks that refer to playlist files action. */
    private static final String ACTION_EXPAND = 
    		"com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.action.EXPAND";
    /** Save playlist to file action. */
    private static final String ACTION_SAVE = 
    		"com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.action.SAVE";
    /** Cancel current action action. */
    private static final String ACTION_CANCEL = 
    		"com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.action.CANCEL";

	/** Playlist loaded broadcast. */
    private static final String BROADCAST_PLAYLIST_LOADED = 
    		"com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Playlist not loaded broadcast. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		"com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Playlist expanded broadcast. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
    		"com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Playlist saved broadcast. */
    private static final String BROADCAST_PLAYLIST_SAVED = 
    		"com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** An error has occurred. */
    private static final String BROADCAST_ERROR = 
    		"com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts. Senders and receivers must
     * use these same constants.
     */
    private static final String EXTRA_NAME_PREFIX = "com.mivorio.dev241078.app226678.PlaylistManager.";

    /** The filename of the playlist. Extra. */
    private static final String EXTRA_FILENAME = EXTRA_NAME_PREFIX + "extra.FILENAME";
    /** The maximum allowable age of a cached playlist file in milliseconds. Extra. */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAME_PREFIX + "extra.MAX_AGE_MILLISECS";
	/** The id of the playlist. Extra. */ 
	private static final String EXTRA_PLAYLIST_ID = EXTRA_NAME_PREFIX + "extra.PLAYLIST_ID";
	/** The status of the playlist manager. Extra. */ 
    private static final String EXTRA_STATUS = EXTRA_NAME_PREFIX + "extra.STATUS";
	/** The resource Id of the String array of track files. Extra. */ 
	private static final String EXTRA_FILES_RES_ID = EXTRA_NAME_PREFIX + "extra.FILES_RES_ID";
	/** The resource Id of the String array of track titles. Extra. */ 
	private static final String EXTRA_TITLES_RES_ID = EXTRA_NAME_PREFIX + "extra.TITLES_RES_ID";
	/** The resource Id of the String array of track descriptions. Extra. */ 
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_NAME_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/** The resource Id of the String array of track types. Extra. */ 
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_NAME_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/** The flag that indicates that the playlist should be saved after it has been expanded. */ 
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_NAME_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;
	/**
	 * This is static so the playlist outlives this service instance. A later expand or save reads
	 * whatever an earlier load, expand or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy and read on the
	 * worker thread, hence volatile.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	public Shoutcastradio_1599840250_d1c017339c_PlaylistManager() {
        super("Shoutcastradio_1599840250_d1c017339c_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
	/**
	 * This builds an explicit LOAD intent for this service. The outcome arrives as a
	 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR local broadcast.
	 */
	static Intent createLoadIntent(Context context, 
			final String filename) {
        Intent intent = new Intent(ACTION_LOAD, 
        		null, 
        		context, 
        		Shoutcastradio_1599840250_d1c017339c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist. The one-day default in onHandleIntent applies
        // only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
    
	/**
	 * Load the playlist file from the filename specified.
	 * @param filename The name of the playlist file. 
	 * @param maxAgeMillis The maximum time since the playlist file was last modified 
     * to be considered. (If set to 0 then no maximum is enforced.)
	 * @return The new playlist if successful, null otherwise.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		// The loader is kept in the field before loading so a cancel from onStartCommand or
		// onDestroy can reach it.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long timeNow = System.currentTimeMillis(); 	
				playlistStore.load(this, filename);
				// A cancelled or failed load leaves the status unchanged
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long playlistAge = timeNow - playlistStore.timestamp;
					// A playlist modified more than maxAgeMillis ago, or dated in the future
					// (negative age), is STALE and is not returned. Example: maxAgeMillis
					// 86,400,000 and age 90,000,000 gives STALE; maxAgeMillis 0 skips the check.
					if ((maxAgeMillis > 0) && 
							((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Hand the newly loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Do a quick check of the status of the playlist manager. Reads the status 
	 * from shared preferences rather than keeping it in memory.
	 * @return The status of the playlist manager as defined by 
	 * {@link PlaylistStatus} constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences(
			PREFERENCES_NAME, 
    		Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(STATUS_KEY)) {
    			// setStatus stores only enum names, so the stored string maps back through
    			// valueOf. Without a stored key the result stays UNKNOWN.
    			result = PlaylistStatus.valueOf(
    				prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
		return result;
	}

	/**
	 * @return The preferences name prefix.
	 */
	public static String getPrefix() {
		// The returned name ends with '.', so a suffix can be joined directly.
		return PREFERENCES_NAME + '.';
	}

	/**
	 * Assign a new playlist to subsequent playlist manager operations.
	 * @param playlist The playlist to be used.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus manStatus = readStatus(context);
		return ((manStatus == PlaylistStatus.LOADING)
				|| (manStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus manStatus = readStatus(context);
		return (manStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus manStatus = readStatus(context);
		return ((manStatus == PlaylistStatus.SAVING)
				|| (manStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save, playlistStore holds the playlist being written, so it is not cancelled.
		// Only a pending or running load is.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

	/**
     * Handle the service intents asynchronously.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        String filename = null;
	        Playlist playlist = null;
	        if (ACTION_LOAD.equals(action)) {
				// The status is stored before the work starts so isLoadingOrExpanding reports true
				// to other components during the load.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	// A null or empty filename fails without creating a loader.
            	if ((filename != null) && !"".equals(filename)) {
    				playlist = loadPlaylist(filename, maxAge);
				
					// Check whether the action was cancelled meanwhile
					if (cancelled
							|| (playlistStore != null) && playlistStore.isCancelled() 
							|| playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Report back an update
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Report back an update
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
            	} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist basePlaylist = getCurrentPlaylist();
	    		if (basePlaylist != null) {
					// The id is kept for error broadcasts because currentPlaylist is replaced by
					// the expanded playlist on success.
					final String basePlaylistId = basePlaylist.id;
					playlist = null;
					// All four array ids must be supplied. 0 is not a valid resource id, and
					// getStringArray throws for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean reallySave = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
									false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] trackTypes = resources.getStringArray(trackTypeResId);
								playlistExpander.author = basePlaylist.author;
								playlistExpander.imageUrl = basePlaylist.imageUrl;
								playlistExpander.description = basePlaylist.description;
								playlistExpander.album = basePlaylist.album;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
		    		
					// Report back an update unless the expander 
					// cancelled this action
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is given the base playlist, not the expanded one that
						// becomes current below.
						AudioService.onPlaylistExpanded(basePlaylist);
						if (playlist != null) {
							// Report back an update
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
	    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the final stored status is
						// SAVED or ERROR_SAVING rather than EXPANDED.
						if (reallySave) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
            }
        }
    }

	/**
     * Handle cancel requests as soon as they arrive.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
	        if (ACTION_CANCEL.equals(intent.getAction())) {
	        	cancelled = true;
	    		if (playlistStore != null) {
	    			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (playlistExpander != null) {
	    			playlistExpander.cancel();
	    		}
	        	stopSelf();
	        }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Attempt to write the specified playlist tracks to the filename specified. 
	 * Broadcast any errors that occur.
	 * @param playlist The playlist whose tracks are to be saved.
	 * @param filename The name of the playlist file. 
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
    	// A null playlist, as when nothing was loaded before a SAVE, or a null or empty filename
    	// is reported as ERROR_SAVING.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// The loader is rebuilt around the playlist to save, replacing any loader left from a
    		// load.
    		playlistStore = new Playlist.PlaylistLoader(playlist);
    		if (playlistStore != null) {
    			try {
    				playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Report back an update
					broadcastPlaylistSaved(filename);
    			} catch (IOException e) {
    				e.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
    				broadcastError(filename, null);
    			}
    		}
    	} else {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}
	
	/**
	 * Every status change is also persisted so the static is* checks can read it without a service
	 * instance.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		storePreference(STATUS_KEY, status);
	}

	private void storePreference(final String key, final PlaylistStatus value) {
    	final SharedPreferences prefs = getSharedPreferences(
    			PREFERENCES_NAME, 
    			Context.MODE_PRIVATE);
    	if (prefs != null) {
	    	final SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(key, value.name());
	    		// commit writes synchronously, so readStatus called from another component sees
	    		// the new status as soon as setStatus returns.
	    		editor.commit();
	    	}
    	}
	}

	private void broadcastError(String filename, String playlistId) {
		// Report back an update
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS carries the current status, so callers set the error status before calling
		// this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		// Report back an update
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
