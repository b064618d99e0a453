/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file, expanding the shared current playlist from string-array resources, and saving it.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so static
 * helpers can query progress without a service instance. Results go out as local broadcasts that
 * carry the filename, playlist id or status name. A CANCEL intent is caught in onStartCommand on
 * the main thread, where it flags and cancels the active loader or expander while the worker
 * thread may still be inside a job.
 */
package com.mivorio.dev241078.app226678;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev241078.app226678.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app226678.Playlist.PlaylistLoader;
import com.mivorio.dev241078.app226678.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio13979_PlaylistManager extends IntentService
{

    /**
     * Keys for intent and broadcast extras; unlike the action names below, they do not start with
     * the string returned by getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_CANCEL = "com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.action.SAVE";
    /**
     * Broadcast actions go through LocalBroadcastManager, so only receivers in this app process
     * see them.
     */
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_MANAGER_SPREF_NAME = "com.mivorio.dev241078.app226678.Radio13979.PlaylistManager";

    /**
     * The preference value is a PlaylistStatus name, written by saveStatus and parsed back by
     * getStatus.
     */
    private static final String SPREFS_PLAYLIST_MANAGER_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy read or change these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
    /**
     * Set by a successful LOAD and replaced by a successful EXPAND; read as the input for EXPAND
     * and SAVE.
     */
    private static Playlist currentPlaylist; //Only one current playlist, shared by all instances
    private volatile boolean cancelled; //cancellation of loading or expanding of the playlists
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
     * name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
	
    public Radio13979_PlaylistManager() 
    {
        super("Radio13979_PlaylistManager");
    }
	
    /**
     * Sets a max age of 0, which makes loadPlaylist accept the file however old it is; the one-day
     * default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context ctx, String playlistFilename)
    {  
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio13979_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent; 
    }
	
	/**
	 * Returns a playlist only when it loads and passes the age check; on cancel, failure, stale
	 * file, missing file or I/O error it returns null, leaving the reason in status.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
    {
        playlistLoader = new PlaylistLoader();
        
        if (playlistLoader == null)
        {
            return null;
        }
        
        Playlist playlist = null;
        
        try
        {
            // Sampled before loading, so the age is measured from when the load began rather than
            // from when it ended.
            long currentTimeMillisecs = System.currentTimeMillis();
            playlistLoader.load(this, playlistFilename);
            // When the loader reports cancelled or failed without throwing, status is not changed
            // here and stays at whatever the caller set, LOADING for the load action.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
            {
                long timeSinceCreationMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
                // Since && binds tighter, this reads as maxAge <= 0 || (0 <= age <= maxAge). For
                // example, a file stamped at 1,000 ms and now 5,000 ms gives an age of 4,000, which a
                // one-day limit of 86,400,000 accepts. A negative age (file time in the
                // future) counts as stale.
                if ((maxAgeMillisecs <= 0L) || (timeSinceCreationMillisecs >= 0L) && (timeSinceCreationMillisecs <= maxAgeMillisecs))
                {
                    playlist = playlistLoader.getPlaylist(this);
                    // FRESH is stored before AudioService is told about the playlist.
                    this.setStatus(PlaylistStatus.FRESH);
        			AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    this.setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException ex) 
        {
            // FileNotFoundException is a subclass of IOException, so this catch must come first
            // for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }

    /**
     * Loads the playlist status from the shared preferences.
     * @return loaded value from the shared preferences
     * or PlaylistStatus.UNKNOWN if no value was stored
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_SPREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
           if (prefs.contains(SPREFS_PLAYLIST_MANAGER_STATUS))
           {
               // valueOf throws IllegalArgumentException if the stored string is not the name of a
               // PlaylistStatus constant.
               resultStatus = PlaylistStatus.valueOf(prefs.getString(SPREFS_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));    
           }
        }
        
        return resultStatus;
    }

	/**
	 * Every ACTION_ constant above begins with this string, trailing dot included.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) 
	{
		Radio13979_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reports ERROR_SAVING with a broadcast for a null playlist, or a null or empty filename;
	 * otherwise moves through SAVING to SAVED or ERROR_SAVING. While status is SAVING, onDestroy
	 * leaves this loader running.
	 */
	private void savePlaylist(Playlist playlistToSave, String playlistNewFilename)
    {
        if ((playlistToSave == null) || (playlistNewFilename == null) || (playlistNewFilename.equals("")))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistNewFilename, null);
            return;
        }
        
        this.setStatus(PlaylistStatus.SAVING);

        playlistLoader = new PlaylistLoader(playlistToSave);
        
        if (playlistLoader == null)
        {
            return;
        }
        
        try 
        {
            playlistLoader.save(this, playlistNewFilename);
            this.setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistNewFilename);
        }
        catch (IOException ex) 
        {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistNewFilename, null);
        }
    }
	
	/**
	 * Because saveStatus commits synchronously, getStatus in any other component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(SPREFS_PLAYLIST_MANAGER_STATUS, newStatus);
    }

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx)
    {
        return Radio13979_PlaylistManager.getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
	

	/**
	 * True for EXPANDING as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper ctx)
    {
		PlaylistStatus status = Radio13979_PlaylistManager.getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
	
	static boolean isSaving(ContextWrapper ctx)
    {
		PlaylistStatus status = Radio13979_PlaylistManager.getStatus(ctx);
		// True for EXPANDING as well as SAVING.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
	
	@Override
    public void onCreate()
    {
        super.onCreate();
        // Used by every broadcast in this class, so the broadcasts depend on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not interrupted, but a running load is stopped by setting the
        // loader state to CANCELLED directly.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && playlistLoader.isRunning())
            {
                playlistLoader.state = LoaderState.CANCELLED;
            }
        }
        
        // The expander is cancelled while it is pending or running, whatever the status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null)
		{
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is persisted before the filename is validated, so a bad intent briefly shows
			// LOADING before ERROR_LOADING.
			this.setStatus(PlaylistStatus.LOADING);
			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if ((playlistFilename == null) || (playlistFilename.equals("")))
            {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
			
			Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);
			// The flag or cancelled state may have been set from the main thread by onStartCommand
			// while loadPlaylist was running.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
	                (playlistExpander != null && playlistExpander.isCancelled())) 
	        {
	            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	            broadcastError(playlistFilename, null);
	            return;
	        }
			
	        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, with
	        // LOADING left when the loader failed without throwing.
	        if (loadedPlaylist == null)
	        {
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
	            broadcastManager.sendBroadcast(broadcastIntent);
	            return;
	        }
	        
	        //broadcast new playlist
			if (loadedPlaylist != null)
	        {
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // Stored before the broadcast, so a receiver that calls getCurrentPlaylist gets
	            // the new playlist.
	            currentPlaylist = loadedPlaylist;
	            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
	            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	            broadcastManager.sendBroadcast(broadcastIntent);
	        }
		}
		else if (ACTION_EXPAND.equals(action))
		{
			this.setStatus(PlaylistStatus.EXPANDING);

            // This local copy shadows the static field of the same name.
            Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null)
            {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String currentPlaylistId = currentPlaylist.id;

            // Each missing extra gives 0, which is not a valid resource id, so the matching
            // getStringArray call below would throw Resources.NotFoundException.
            final int arrFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int arrDisplayNamesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int arrDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int arrTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes this check: for example, with no filename extra and the flag
            // true, this is true and savePlaylist then reports ERROR_SAVING for the null name.
            final boolean performSaveAfterExpanding = !("".equals(playlistFilename)) && 
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            // proceed only if this playlist has not been cancelled
            if (cancelled)
            {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }
            else if (currentPlaylist != null)
            {
                Resources res = this.getResources();
                if (res != null)
                {
                    // The expander starts from the current playlist's id and title and gets the
                    // other metadata copied before expand and build produce the new playlist.
                    playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (playlistExpander != null)
                    {
                        String[] arrFiles = res.getStringArray(arrFilesResId);
                        String[] arrDisplayNames = res.getStringArray(arrDisplayNamesResId);
                        String[] arrDescriptions = res.getStringArray(arrDescriptionsResId);
                        String[] arrTrackTypesStrs = res.getStringArray(arrTrackTypes);

                        // Author, album, genre and image carry over from the source playlist.
                        playlistExpander.author = currentPlaylist.author;
                        playlistExpander.album = currentPlaylist.album;
                        playlistExpander.genre = currentPlaylist.genre;
                        playlistExpander.imageUrl = currentPlaylist.imageUrl;

                        expandedPlaylist = playlistExpander.expand(arrFiles, arrDisplayNames, arrDescriptions, arrTrackTypesStrs).build();
                    }
                }
            }

            //discard the expanded playlist if this expansion has been cancelled
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
            else
            {
                if (expandedPlaylist != null)
                {
                    // EXPANDED is stored before AudioService is notified and before the broadcast.
                    this.setStatus(PlaylistStatus.EXPANDED);
          			AudioService.onPlaylistExpanded(currentPlaylist);
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                
                if (expandedPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the shared current playlist before receivers
                    // are told its id.
                    Radio13979_PlaylistManager.currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                
                // Saving comes after the expanded broadcast, so status moves on from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (performSaveAfterExpanding)
                {
                    savePlaylist(expandedPlaylist, playlistFilename);
                }
                
                return;
            }
		}
		else if (ACTION_SAVE.equals(action))
		{
			this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current at the time this intent reaches the worker
            // thread; savePlaylist sets SAVING again after its checks.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            return;
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * IntentService queues each intent for onHandleIntent from here on the main thread, so
	 * handling CANCEL before the call to super lets it reach a job that is already running. The
	 * CANCEL intent is still queued and then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (playlistLoader != null)
				{
					playlistLoader.state = LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// Requests that the service stop, which leads to onDestroy and its own
				// cancellation of any loader or expander still running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void saveStatus(String name, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SPREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                // The enum's name is stored so that getStatus can turn it back into a constant
                // with valueOf.
                edit.putString(name, status.name());
                edit.commit(); //commit the data right now in the current thread
            }
        }
    }
	
	private void broadcastPlaylistSaved(String playlistSavedFilename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistSavedFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
	
	/**
	 * Sends the current status field, so callers set the status first. The filename and playlist
	 * id extras are added only when they are not null.
	 */
	private void broadcastError(String currentFilename, String currentPlaylistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (currentFilename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, currentFilename);
        }
        if (currentPlaylistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
