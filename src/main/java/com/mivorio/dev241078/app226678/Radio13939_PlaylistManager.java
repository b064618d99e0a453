/*
 * A background service loads, expands and saves a playlist for callers that send it action
 * intents, and reports each outcome as a local broadcast. Load, expand and save intents run one at
 * a time on the worker thread in onHandleIntent, while a cancel intent is acted on at once in
 * onStartCommand, where it flags the running loader or expander. Every status change goes both
 * into a volatile field and into private SharedPreferences, so static helpers such as readStatus
 * and isLoading can query progress without a service instance. The working playlist lives in a
 * static field: load and expand replace it, and expand and save read it.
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

public class Radio13939_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file where setStatus persists the status under the key "STATUS";
	 * readStatus reads the same file.
	 */
	static final String PREFS_NAME					=	"com.mivorio.dev241078.app226678.Radio13939.PlaylistManager";
	static final String ACTION_PREFIX				= 	"com.mivorio.dev241078.app226678.Radio13939.PlaylistManager.";
	
	/**
	 * Each action is ACTION_PREFIX plus a suffix, so for example ACTION_LOAD ends in
	 * "action.LOAD".
	 */
	static final String ACTION_LOAD					= 	ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND				= 	ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE					= 	ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL				= 	ACTION_PREFIX + "action.CANCEL";

	static final String EXTRA_FILENAME				=	"com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS		= 	"com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_FILES_RES_ID			= 	"com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID			= 	"com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID	= 	"com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID	= 	"com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING	= 	"com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID			= 	"com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS				= 	"com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";

	static final String BROADCAST_PREFIX			= 	"com.mivorio.dev241078.app226678.Radio13939.PlaylistManager.broadcast.";
	static final String BROADCAST_LOADED			= 	BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_NOT_LOADED		= 	BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_EXPANDED			= 	BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_SAVED				= 	BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR				= 	BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Static so the playlist outlives the service instance between intents; getCurrentPlaylist
	 * exposes it to other components.
	 */
	private static Playlist				currentPlaylist;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent;
	 * volatile makes the write visible across threads.
	 */
	private volatile boolean			cancelRequested;
	/**
	 * Holds the last value passed to setStatus; error and not-loaded broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus		status	= PlaylistStatus.UNKNOWN;
	private							android.support.v4.content.LocalBroadcastManager broadcastManager;
			
	/**
	 * Assigned on the worker thread but cancelled from onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander	expander;
	
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(Radio13939_PlaylistManager.ACTION_LOAD,
									null, context, Radio13939_PlaylistManager.class);
		intent.putExtra(Radio13939_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylistFile accept a file of any age, whereas a missing extra
		// defaults to one day.
		intent.putExtra(Radio13939_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; stored values are written by saveStatus
	 * as enum names, so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus		result	=	PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences(Radio13939_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			result	=	PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	/**
	 * Gets prefix for Actions defined by this type.
	 * 
	 * @return Action prefix.
	 */
	public static String getActionPrefix() {
		return	Radio13939_PlaylistManager.ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return	currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Radio13939_PlaylistManager.currentPlaylist	=	playlist;
	}
	
	/**
	 * EXPANDING also counts as loading, so callers see expansion as part of getting a playlist
	 * ready.
	 */
	static boolean isLoading(final ContextWrapper wrapper) {
		PlaylistStatus currentStatus	=	readStatus(wrapper);
		
		return	(((currentStatus == PlaylistStatus.LOADING) ||
				(currentStatus == PlaylistStatus.EXPANDING)));
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		PlaylistStatus currentStatus	=	readStatus(wrapper);
		return	(currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while the service is saving or expanding; both states come only from setStatus in
	 * onHandleIntent and savePlaylist.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus currentStatus	=	readStatus(wrapper);
		
		return	(((currentStatus == PlaylistStatus.SAVING) ||
				  (currentStatus == PlaylistStatus.EXPANDING)));
	}

	public Radio13939_PlaylistManager() {
		super("Radio13939_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager	=	android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running loader is flagged cancelled only when no save is in progress, so an
		// interrupted save is not also marked cancelled; a running expander is always cancelled.
		if (status	!=	PlaylistStatus.SAVING) {
			if ((this.loader != null) && (this.loader.isRunning())) {
				this.loader.state	=	Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((this.expander != null) && (this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
    	String	filename;
    	String	playlistId;
    	
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored first so readers see work in progress; loadPlaylistFile then
            	// overwrites it with FRESH, STALE, NOT_FOUND or ERROR_LOADING.
            	this.setStatus(PlaylistStatus.LOADING);
            	
            	filename		=	intent.getStringExtra(Radio13939_PlaylistManager.EXTRA_FILENAME);
            	// Default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when the caller gives
            	// no max age.
            	long maxAge		=	intent.getLongExtra(Radio13939_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            	Playlist playlist	=	null;
            	
            	if ((filename != null) && (!"".equals(filename))) {
                	playlist	=	this.loadPlaylistFile(filename, maxAge);
                	
                	// Cancellation is checked before the result, so a playlist that finished
                	// loading is still discarded and reported as CANCELLED_LOADING if cancel
                	// arrived.
                	if ((cancelRequested) || (this.loader != null && this.loader.isCancelled())
                		|| (this.expander != null && this.expander.isCancelled())) {
                		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	this.broadcastError(filename, null);
                	}
                	else if (playlist != null) {
                		if (playlist != null) {
                			Intent broadcastIntent	=	new Intent();
    		            	broadcastIntent.setAction(BROADCAST_LOADED);
    		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		            	Radio13939_PlaylistManager.currentPlaylist	=	playlist;
    		        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		        		
    		        		this.broadcastManager.sendBroadcast(broadcastIntent);
                		}
                	}
                	else {
    	            	// Reached when loading produced no playlist without cancellation; the
    	            	// status carried here tells receivers why, e.g. STALE or NOT_FOUND, and
    	            	// stays LOADING if the loader reported failure without throwing.
    	            	Intent broadcastIntent	=	new Intent();
    	            	
    	            	broadcastIntent.setAction(BROADCAST_NOT_LOADED);
    	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	        		
    	        		this.broadcastManager.sendBroadcast(broadcastIntent);
                	}
            	}
            	else {
            		// A null or empty filename is rejected before any file access.
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
                	this.broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	// Expansion builds a new playlist from the currently loaded one plus string-array
            	// resources named by the intent's resource ids.
            	this.setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist	=	null; 
            	Playlist source		=	Radio13939_PlaylistManager.currentPlaylist;
            	Resources resources	=	null;
            	
            	String[] fileReferences;
            	String[] titles;
            	String[] descriptions;
            	String[] trackTypes;
            	
            	boolean saveAfterExpanding;
            	
            	if (source != null) {
            		playlistId			=	source.id;
            		int filesResId		= 	intent.getIntExtra(Radio13939_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            		int titlesResId		= 	intent.getIntExtra(Radio13939_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(Radio13939_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId	= 	intent.getIntExtra(Radio13939_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            		
            		filename			=	intent.getStringExtra(Radio13939_PlaylistManager.EXTRA_FILENAME);
            		// Saving requires a non-empty filename and the flag; a null filename passes
            		// this test, and savePlaylist then rejects it with ERROR_SAVING.
            		saveAfterExpanding	= 	(!"".equals(filename)) && (intent.getBooleanExtra(Radio13939_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

            		// A cancel that arrived before expansion started ends the intent here with no
            		// further work.
            		if (cancelRequested) {
            			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	this.broadcastError(null, source.id);
                    	playlist	=	null;
                    	return;
            		}
            		else if (source != null) {
            			resources		=	this.getResources();
            			if (resources != null) {
            				playlist		=	null;
            				// Stored in the field before expanding so onStartCommand and onDestroy
            				// can cancel it while expand runs.
            				expander	=	new Playlist.PlaylistExpander(source.id, source.title);
	            			if (expander != null) {
	            				fileReferences	=	resources.getStringArray(filesResId);
	            				titles			=	resources.getStringArray(titlesResId);
	            				descriptions	= 	resources.getStringArray(descriptionsResId);
	            				trackTypes		= 	resources.getStringArray(trackTypesResId);
	            				
	            				// Seeds the expander with the source's author, album, genre and image
	            				// before the resource arrays are applied.
	            				expander.author			=	source.author;
	            				expander.album			=	source.album;
	            				expander.genre	=	source.genre;
	            				expander.imageUrl	=	source.imageUrl;

		            			// The four arrays supply file references, titles, descriptions and
		            			// track types for the tracks of the built playlist.
		            			playlist	=	expander.expand(fileReferences,
	            								
	        														titles,
	        														descriptions,
	        														trackTypes).build();
	            			}
            			}
            		}
            		
            		// Checked after expand returns, so a cancel during expansion discards any
            		// built playlist.
            		if ((this.expander != null) && (this.expander.isCancelled())) {
                		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	            	this.broadcastError(null, playlistId);
                	}
                	else if (playlist != null) {
                		this.setStatus(PlaylistStatus.EXPANDED);
                		// AudioService is told about the source playlist, not the newly built one.
                		AudioService.onPlaylistExpanded(source);
                		
                		if (playlist != null) {
                			Intent broadcastIntent	=	new Intent();
    		            	broadcastIntent.setAction(BROADCAST_EXPANDED);
    		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		            	// The expanded playlist replaces the source before broadcasting, so
    		            	// receivers calling getCurrentPlaylist get the new one.
    		            	Radio13939_PlaylistManager.currentPlaylist	=	playlist;
    		        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

    		        		this.broadcastManager.sendBroadcast(broadcastIntent);
                		}
    					
                		if (saveAfterExpanding) {
                			// Runs on the same worker thread, so the status moves on from EXPANDED
                			// to SAVING and then SAVED or ERROR_SAVING.
                			this.savePlaylist(playlist, filename);
                		}
                	}
                	else {
                		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    	            	this.broadcastError(null, playlistId);
                	}
            	}
            	else {
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	this.broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	this.setStatus(PlaylistStatus.SAVING);
            	
            	filename = intent.getStringExtra(Radio13939_PlaylistManager.EXTRA_FILENAME);
            	
            	// Saves whatever playlist is current; if none has been loaded, savePlaylist
            	// reports ERROR_SAVING.
            	this.savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation has to be handled at onStartCommand, so we handle it there
            }
        }
    }
	
	/**
	 * Returns the loaded playlist only when loading neither failed nor was cancelled and the file
	 * is fresh enough; otherwise it returns null with the reason left in the status.
	 */
	private Playlist loadPlaylistFile(final String filename,
			final long maxAge) {
    	Playlist	playlist	=	null;
    	
    	this.loader				=	new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
        		// Taken before load so time spent loading does not count toward the file's age.
        		long now	=	System.currentTimeMillis();
        		
        		loader.load(this, filename);
        		
        		if ((!loader.isCancelled()) && (!loader.hasFailed())) {
		    		long loadedAt	=	loader.timestamp;
		    		long age		=	now - loadedAt;
		    		
		    		// With maxAge 86,400,000 and a timestamp two hours back, age is 7,200,000,
		    		// which is in range, so the result is FRESH; a timestamp later than now gives
		    		// a negative age and STALE.
		    		if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
		    			playlist		=	loader.getPlaylist(this);
		    			this.setStatus(PlaylistStatus.FRESH);
		    			AudioService.onPlaylistLoaded(playlist);
		    		}
		    		else {
		    			this.setStatus(PlaylistStatus.STALE);
		    		}
        		}  
			} catch (FileNotFoundException fnx) {
	    		this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iox) {
				iox.printStackTrace();
	    		this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return	playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Starts as true so a null playlist or a null or empty filename falls straight through to
		// the error path.
		boolean error	=	true;
		
    	if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
    		this.setStatus(PlaylistStatus.SAVING);
    		
	    	// The new loader replaces the field, so a later cancel or onDestroy acts on this save
	    	// loader.
	    	this.loader	=	new Playlist.PlaylistLoader(playlist);
	    	error	=	false;
	    	if (loader != null) {
    			try {
					this.loader.save(this,
									  filename);
		    		this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				} catch (IOException iox) {
					iox.printStackTrace();
					error	=	true;
				}
	    	}
    	}
    	
    	if (error) {
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
    	}
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set before persisting, so broadcasts built on this thread carry the new
		// status.
		this.status	=	newStatus;
		this.saveStatus("STATUS", newStatus);
	}
	
	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(Radio13939_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so once setStatus returns, readStatus on any thread
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // Cancel is handled here because onStartCommand runs on the main thread at once, while
            // onHandleIntent would queue it behind the running work.
            if (ACTION_CANCEL.equals(action)) {
            	cancelRequested	=	true;
            	
            	if (this.loader != null) {
            		// We can call this from a different thread (Main) than that the worker thread
            		// was created on
            		this.loader.state	=	Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	
            	if (this.expander != null) {
            		this.expander.cancel();
            	}
            	
        		// Stopping the service triggers onDestroy, which repeats the cancellation on any
        		// loader or expander still running.
        		this.stopSelf();
            }
        }
        
    	// The cancel intent still goes to super and is queued, but onHandleIntent does nothing for
    	// it.
    	return super.onStartCommand(intent,	flags, startId);
    }

    /**
     * Broadcasts an error carrying the current status.
     */
    private void broadcastError(final String forFile,
    								final String forPlaylistId) {
    	// Filename and playlist id extras are added only when non-null, so receivers must treat
    	// both as optional; the status name is always present.
    	Intent broadcastIntent	=	new Intent();
    	
    	broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (forFile != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, forFile);
		}
		
		if (forPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, forPlaylistId);
		}
		
		this.broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Broadcasts that the playlist was saved to the given file.
     */
    private void broadcastPlaylistSaved(final String filename) {
    	// Sent only after save completes without an IOException and SAVED has been stored.
    	Intent broadcastIntent	=	new Intent();
    	
    	broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}
