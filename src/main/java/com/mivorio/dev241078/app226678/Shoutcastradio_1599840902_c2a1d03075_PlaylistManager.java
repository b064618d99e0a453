/*
 * Runs playlist loading, expanding and saving as queued work on one background worker, reporting
 * each outcome through local broadcasts. Load, expand and save requests arrive as intents and are
 * handled one at a time by onHandleIntent. A cancel request is handled immediately on arrival in
 * onStartCommand, so it can interrupt whatever is running. The result is kept in a static current
 * playlist that later expand and save requests read. Each step's status is written both to a
 * volatile field and to shared preferences, so other components can poll it through readStatus.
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

public class Shoutcastradio_1599840902_c2a1d03075_PlaylistManager extends IntentService {
    // actions
    private static final String ACTION_LOAD = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.action.SAVE";
    
    // extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226678.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
	// broadcasts
    private static final String BROADCAST_PREFIX = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    private static final String NAME_PREFIX = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840902_c2a1d03075.PlaylistManager.";
    
	public static String getExtraPrefix() {
		return NAME_PREFIX;
	}
	
	/**
	 * Fallback age limit used when a load intent carries no max-age extra: 24 * 60 * 60 * 1000 =
	 * 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
	/**
	 * Drops the trailing dot from NAME_PREFIX to form the preferences file name.
	 */
	private static final String PREFERENCES_KEY = NAME_PREFIX.substring(0, NAME_PREFIX.length() - 1);
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance and is shared by every request and by
     * callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile so that a cancel arriving on the main thread sees the loader or expander that the
     * worker is currently using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    
    public Shoutcastradio_1599840902_c2a1d03075_PlaylistManager() {
        super("Shoutcastradio_1599840902_c2a1d03075_PlaylistManager");
    }
    
    /**
     * Sets max age to 0, which turns off the staleness check in loadPlaylist, so a file of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null,
                ctx, Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
    }
    
	/**
	 * Returns null when the load is cancelled, has failed, is stale, is missing or hits an I/O
	 * error; only a fresh load returns a playlist.
	 */
	private Playlist loadPlaylist(String key, long maxAgeMillis) {
        loader =  new Playlist.PlaylistLoader(); 

		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, key);
		        
		        // A cancel from onStartCommand sets the loader state, so the load can end early
		        // here without reading the playlist.
		        if (loader.isCancelled() || loader.hasFailed())
		        	return null;
		        
		        long fileTime = loader.timestamp;
		        long fileAge = currentTime - fileTime;
		        
		        // A non-positive limit skips the check. A future timestamp (negative age) also
		        // counts as stale: with a 24 h limit, a 25 h old file becomes STALE and the method
		        // returns null.
		        if (maxAgeMillis > 0  && (fileAge < 0 || fileAge > maxAgeMillis)) {
		        	this.setStatus(PlaylistStatus.STALE);
		        } else {
			        Playlist list = loader.getPlaylist(this);
		        	this.setStatus(PlaylistStatus.FRESH);
			        // The audio service is told about the new playlist before the caller
			        // broadcasts it.
			        AudioService.onPlaylistLoaded(list);
			        return list;
		        }
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        
        return null;
	}
	
    /**
     * Returns UNKNOWN if no status was ever stored; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs =
			ctx.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
			ret = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return ret;
    	
    }
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
    static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename by going straight to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist list, String filename) {
		if (list != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(list); 
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Returns here so that the error handling below runs only when saving was
					// skipped or threw.
					broadcastPlaylistSaved(filename);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the in-memory status and the persisted one in step; callers broadcast only after this,
	 * so receivers that read preferences see the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus(PREFS_KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
			this.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor ed =  prefs.edit();
			
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step runs
				// on the worker.
				ed.commit();
			}
		}
	}
    
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Carries the current status name so receivers can tell which stage failed, for example
        // ERROR_SAVING versus CANCELLED_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        if (playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    @Override
    public void onCreate() {
         super.onCreate();
         broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while earlier
     * work is still running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			// Only this line assigns the flag, so it stays true for the rest of this service
    			// instance and makes later load and expand requests end as cancelled.
    			this.cancelled = true;
    			
    			if (loader != null)
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (expander != null)
        			expander.cancel();
    			this.stopSelf();
    		}
    	}
    	
        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent,flags,startId);
    }
    
    /**
     * Cancels a pending or running load or expansion when the service goes down, but leaves the
     * loader alone while status is SAVING so a save can finish.
     */
    @Override
    public void onDestroy() {
    	// don't stop saving
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();
    	
    	super.onDestroy();
    }
    
    /**
     * Dispatches on the intent action; each branch sets a start status, does the work, then sets a
     * final status and sends exactly one result or error broadcast, except that an expand followed
     * by a save also sends the save's broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// An absent extra uses the one-day default, while createLoadIntent passes 0 to
            	// disable the age check.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		            
		            // Checked before the result so a cancelled load reports CANCELLED_LOADING even
		            // if it produced a playlist.
		            if (cancelled || 
		            		(loader != null && loader.isCancelled()) || 
		            		(expander != null && expander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            	return;
		            }
		            
		            if (playlist != null) {
			            if (playlist != null) {
			            	Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                
			                // Stored before broadcasting so a receiver reacting to the broadcast
			                // already finds the new playlist.
			                Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.currentPlaylist = playlist;
			                
			                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
			                broadcastManager.sendBroadcast(broadcastIntent);
			            }
		            } else {
			            Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                
		                // The status set inside loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
		                // tells receivers why nothing was loaded.
		                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		                broadcastManager.sendBroadcast(broadcastIntent);
		            }
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist list = null;
            	// Expansion needs a previously loaded playlist; without one the request fails with
            	// ERROR_EXPANDING.
            	Playlist clone = Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.currentPlaylist;
            	
            	if (clone == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	} else {
		            String playlistId = clone.id;
		            // Each resource id extra defaults to 0 when absent.
		            int filesResId = 
		            	intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesResId = 
		            	intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsResId =
		            	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesResId =
		            	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
		            // An empty filename disables the follow-up save; a null filename with the flag
		            // set still reaches savePlaylist, which ends in ERROR_SAVING.
		            final boolean saveAfterExpand = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            
		            // expand the playlist from the resource arrays
		            if (cancelled) {
		            	// A cancel received before this request started stops it before any
		            	// resources are read.
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            	return;
		            } else {
		            	if (clone != null) {
							Resources res = this.getResources();
							
							if (res != null) {
					            expander = new Playlist.PlaylistExpander(clone.id, clone.title);
					            
					            if (expander != null) {
						            String[] files = res.getStringArray(filesResId);
						            String[] titles = res.getStringArray(titlesResId);
						            String[] descriptions = res.getStringArray(descriptionsResId);
						            String[] trackTypes = res.getStringArray(trackTypesResId);
						            
						            expander.author = clone.author;
						            expander.imageUrl = clone.imageUrl;
						            expander.album = clone.album;
						            expander.genre = clone.genre;
					            	// The four string arrays come from the resource ids in the
					            	// intent; metadata is copied from the loaded playlist so the
					            	// expanded one keeps it.
					            	list = expander.expand(files, titles, descriptions, trackTypes).build();
					            }
							}
		            	}
		            }
		            
		            // A cancel during expand() reports CANCELLED_EXPANDING and leaves
		            // currentPlaylist unchanged.
		            if (expander != null && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            	return;
		            }
		            
		            if (list != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	// The audio service receives the playlist as it was before expansion,
		            	// since currentPlaylist is replaced only below.
		            	AudioService.onPlaylistExpanded(clone);
			            if (list != null) {
			            	Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                
			                Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.currentPlaylist = list;
			                
			                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);

			                broadcastManager.sendBroadcast(broadcastIntent);
			            }
			            
			            // Runs on the same worker right after expansion, so the save sees the
			            // expanded list and sends its own saved or error broadcast.
			            if (saveAfterExpand)
			            	savePlaylist(list, saveFilename);
		            } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// Saves whatever playlist a previous load or expand left in currentPlaylist; null
            	// yields ERROR_SAVING.
            	savePlaylist(Shoutcastradio_1599840902_c2a1d03075_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled above in onStartCommand()
            }
        }
    }
}
