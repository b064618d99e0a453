/*
 * Runs playlist work one intent at a time on an IntentService worker thread: it loads a playlist
 * from a file, expands the current playlist from string-array resources, or saves it to a file.
 * Each step records a PlaylistStatus both in the status field and in private SharedPreferences, so
 * static helpers such as readStatus can query progress from any ContextWrapper without a service
 * instance. Results go out as local broadcasts, and a loaded or expanded playlist is kept in the
 * static loadedPlaylist, which EXPAND and SAVE read. A CANCEL intent is handled in onStartCommand
 * on the main thread, which sets flags the worker checks.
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

public class Radio13954_PlaylistManager extends IntentService {
	private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
    /**
     * One day in milliseconds (1000 * 60 * 60 * 24 = 86,400,000), used as the max age when a load
     * intent has no MAX_AGE_EXTRA.
     */
    private static final long PLAYLIST_CONTENT_MAX_AGE_MILLISECS = (1000L * 60 * 60 * 24); // 1 Day
    private static final String PREFS_NAME = "com.mivorio.dev241078.app226678.Radio13954.PlaylistManager";
	private static final String LOAD_ACTION = "com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.action.LOAD";
	private static final String KEY_STATUS = "STATUS";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST_ACTION = "com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.broadcast.ERROR";
	private static final String EXPAND_ACTION = "com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String SAVE_ACTION = "com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.action.SAVE";
	private static final String EXTRA_SAVE_AFTER = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String CANCEL_ACTION = "com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.action.CANCEL";
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Static, so it outlives this service instance; it is written by setCurrentPlaylist and by
     * successful load and expand broadcasts, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent; no shown code clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
	private static final String MAX_AGE_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so stored content is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent(LOAD_ACTION, null, context, Radio13954_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(MAX_AGE_EXTRA, 0L);
		return i;
	}

	public Radio13954_PlaylistManager() {
		super("Radio13954_PlaylistManager");
	}

	/**
	 * Keeps the new loader in playlistLoader so a cancel can reach it, and returns null on cancel,
	 * failure, stale content or I/O error. Content is stale only when maxContentAge > 0 and the
	 * stored timestamp is either in the future or older than the limit; for example, a limit of
	 * 86,400,000 and a timestamp 90,000,000 ms before now gives STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxContentAge) {
	    Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
                // Taken before the read, so the age is measured from the start of the load.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
            		result = null;
				} else {
                    final long ageMillis = now - playlistLoader.timestamp;
	                if ((maxContentAge > 0) && ((ageMillis < 0) || (ageMillis > maxContentAge))) {
	                    setStatus(PlaylistStatus.STALE);
	                    result = null;
	                } else {
    					result = playlistLoader.getPlaylist(this);
    		            setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(result);
	                }
				}
           	} catch (final FileNotFoundException e) {
				// A missing file maps to NOT_FOUND and any other I/O error to ERROR_LOADING; both
				// leave the result null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// Note: this function can be used to query the status of the
		// Playlist Manager without creating a PlaylistManager instance
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getPreferencesName() {
		// The trailing dot makes this name differ from PREFS_NAME, which holds the status.
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		loadedPlaylist = currentPlaylist;
	}

  	/**
  	 * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
  	 * with an error broadcast. On success the status becomes SAVED and a saved broadcast carries
  	 * the filename.
  	 */
  	private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
		}
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}
    
    /**
     * Keeps the in-memory status, which broadcasts and onDestroy read, in step with the persisted
     * one, which the static queries read. Call it before broadcasting so that EXTRA_STATUS carries
     * the new value.
     */
    private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

    /**
     * The status extra comes from the current status field, so callers set the failure status
     * first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well as LOADING.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
    	// Marks an unfinished loader cancelled when the service goes away, except while saving, so
    	// a save in progress is not interrupted.
    	if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        String filename;
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to the one-day limit only when the extra is absent; intents from
                // createLoadIntent pass 0.
                final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, PLAYLIST_CONTENT_MAX_AGE_MILLISECS);
                if ((filename != null) && !"".equals(filename)) {
        			playlist = loadPlaylist(filename, maxAge);
        			// Checked after the read because a CANCEL can arrive from the main thread
        			// during it; cancellation wins over any result, and the playlist is discarded.
        			if (cancelled || 
                        ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				playlist = null;
                        broadcastError(filename, null);
        			} else if (playlist != null) {
        				broadcastPlaylistLoaded(playlist, filename);
        			} else {
    					broadcastPlaylistNotLoaded(filename);
        			}
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through expanding.
				final Playlist methodPlaylist = loadedPlaylist;
				if (methodPlaylist != null) {
    				final String playlistId = methodPlaylist.id;
    				// Each resource id defaults to 0 when its extra is missing, so the caller must
    				// supply all four array ids for getStringArray to succeed.
    				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				filename = intent.getStringExtra(EXTRA_FILENAME);
    				boolean saveAfterExpanding = false;;
                    // Saving after expansion is refused only for the empty string; a null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
                    }
    				playlist = null;
    				if (cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, methodPlaylist.id);
    					return;
    				} else if (methodPlaylist != null) {
        				final Resources resources = getResources();
        			    if (resources != null) {
               				// The expander takes the current playlist's id and title, plus the
               				// author, genre, album and image URL copied below; expand takes the
               				// four arrays, and build yields the new playlist.
               				playlistExpander = new Playlist.PlaylistExpander(methodPlaylist.id, methodPlaylist.title);
        					if (playlistExpander != null) {
        					    final String[] files = resources.getStringArray(filesId);
        					    final String[] titles = resources.getStringArray(titlesId);
                				final String[] descriptions = resources.getStringArray(descriptionsId);
                				final String[] trackTypes = resources.getStringArray(trackTypesId);
                                playlistExpander.author = methodPlaylist.author;
                                playlistExpander.genre = methodPlaylist.genre;
                                playlistExpander.album = methodPlaylist.album;
                                playlistExpander.imageUrl = methodPlaylist.imageUrl;
                				playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
        					}
        				}
        			}
    				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
    					playlist = null;
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
    				} else if (playlist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
        				// AudioService gets the playlist as it was before expanding, while
        				// broadcastPlaylistExpanded stores and announces the newly built one.
        				AudioService.onPlaylistExpanded(methodPlaylist);
        				broadcastPlaylistExpanded(playlist);
        				if (saveAfterExpanding) {
        					savePlaylist(playlist, filename);
        				}
    				} else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistId);
    				}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is in the static field at this moment; if nothing has been
				// loaded, that is null and the result is ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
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

	private void broadcastPlaylistLoaded(final Playlist result,
			final String filename) {
		// Stores the playlist in the static field before announcing it, so receivers can fetch it
		// with getCurrentPlaylist.
		if (result != null) {
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = result;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(PLAYLIST_ID_EXTRA, result.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or ERROR_LOADING
		// as set by loadPlaylist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist result) {
		if (result != null) {
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the expanded playlist becomes the current one before receivers hear
			// of it.
			loadedPlaylist = result;
			intent.putExtra(PLAYLIST_ID_EXTRA, result.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
