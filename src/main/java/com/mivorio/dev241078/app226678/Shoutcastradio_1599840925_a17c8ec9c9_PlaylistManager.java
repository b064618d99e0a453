/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. Each
 * request is started by an intent whose action picks the branch in onHandleIntent. setStatus
 * records progress both in a volatile field and in a shared preferences file, so other components
 * can query it through readStatus and the helpers built on it. Each outcome is announced with a
 * local broadcast carrying the filename, playlist id or status name. The loaded or expanded
 * playlist lives in a static field that load and expand replace and that expand and save read,
 * while cancel intents are caught in onStartCommand on the main thread so they can flag the
 * running request.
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

public class Shoutcastradio_1599840925_a17c8ec9c9_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD="com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND="com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE="com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL="com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.action.CANCEL";
	
	private static final String PLAYLIST_LOADED_BROADCAST="com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST="com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST="com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST="com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST="com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME="com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RESOURCE_ID="com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID="com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID="com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID="com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS="com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID="com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS="com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
	
	private static final String PREFERENCES_FILENAME="com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager";
	private static final String PREFERENCES_STATUS="STATUS";
	
	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy and onStartCommand
	 * run on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent on the main thread and checked by the load and expand branches after
	 * their work returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared with other classes through the accessors below and outlives any
	 * single service instance; replaced when a loaded or expanded playlist is broadcast.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the helper of the request in progress so that main-thread code can cancel it; loader
	 * is also reused for saving.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander; 

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Shoutcastradio_1599840925_a17c8ec9c9_PlaylistManager()
	{
		super("Shoutcastradio_1599840925_a17c8ec9c9_PlaylistManager");
	}
	
	/**
	 * The action and broadcast names above begin with this string; the extra keys do not.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.";
	}

	/*
	 * Helper to generate an intent to load a playlist
	 */
	static Intent createLoadIntent(Context c,String filename)
	{
		// Build intent to load the specified file
		Intent loadIntent=new Intent(ACTION_LOAD,null,c,Shoutcastradio_1599840925_a17c8ec9c9_PlaylistManager.class);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through
		// this intent is accepted however old it is.
		loadIntent.putExtra(EXTRA_FILENAME,filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		
		return loadIntent;
	}

	/*
	 * Helper to read the last manager-reported status
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw)
	{
		PlaylistStatus savedStatus=PlaylistStatus.UNKNOWN;
		
		// Reads the value that writeStatus stores under the same key and file, so callers
		// elsewhere see what the worker last reported, or UNKNOWN if nothing was written yet.
		final SharedPreferences prefs=cw.getSharedPreferences(PREFERENCES_FILENAME,0);
		if (prefs!=null&&prefs.contains(PREFERENCES_STATUS))
		{
			// valueOf throws IllegalArgumentException for a string that is not a constant name;
			// writeStatus only stores name() values.
			savedStatus=PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS,PlaylistStatus.UNKNOWN.name()));
		}
		
		return savedStatus;
	}
	
	/*
	 * Helper to see if playlist is currently expanding
	 */
	static boolean isExpanding(final ContextWrapper cw)
	{
		return readStatus(cw)==PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Helper to see if playlist is currently loading or expanding
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper cw)
	{
		final PlaylistStatus status=readStatus(cw);
		
		if(status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING)
		{
			return true;
		}
		
		return false;
	}

	/*
	 * Helper to see if playlist is currently saving or expanding
	 */
	static boolean isSavingOrExpanding(final ContextWrapper cw)
	{
		final PlaylistStatus status=readStatus(cw);
		
		if(status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING)
		{
			return true;
		}
		
		return false;
	}

	/*
	 * Accessor for most recently loaded playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/*
	 * Helper to set current playlist
	 */
	static void setCurrentPlaylist(final Playlist p)
	{
		currentPlaylist=p;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Broadcasts sent through this manager stay within the app's process, and every broadcast
		// helper below uses it.
		broadcastManager=android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// Cancel any current loading or expanding operation
		// (loading is left alone while saving)
		if(status!=PlaylistStatus.SAVING&&loader!=null&&(loader.isPending()||loader.isRunning()))
		{
			loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander!=null&&(expander.isPending()||expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent!=null)
		{
			final String action=intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent the limit is one day, 1000*60*60*24 = 86,400,000 ms;
				// createLoadIntent supplies 0 instead.
				final long maxAgeMillisecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,1000*60*60*24);
				Playlist p=null;
				// A null or empty filename fails at once with ERROR_LOADING and an error
				// broadcast, without creating a loader.
				if(filename!=null&&!"".equals(filename))
				{
					p=loadPlaylist(filename,maxAgeMillisecs);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}
				
				// If able to, and operation was not cancelled, broadcast playlist loaded
				if(cancelled||(loader!=null&&loader.isCancelled())||(expander!=null&&expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					return;
				}
				if(p!=null)
				{
					broadcastPlaylistLoaded(p,filename);
				}
				else
				{
					// Reached for STALE, NOT_FOUND, ERROR_LOADING, or a failed load that threw
					// nothing and so leaves status at LOADING; the broadcast carries that status.
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p=null;
				if(currentPlaylist!=null)
				{
					// Captured now because broadcastPlaylistExpanded replaces currentPlaylist, and
					// the error broadcasts below must name the playlist that was being expanded.
					String playlistId=currentPlaylist.id;
					// Missing resource extras default to 0, for which Resources.getStringArray
					// throws Resources.NotFoundException.
					final int filesResId=intent.getIntExtra(EXTRA_FILES_RESOURCE_ID,0);
					final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID,0);
					final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID,0);
					final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID,0);
					final String filename=intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag plus a filename that is not empty; a null filename
					// passes this test and is then turned down by savePlaylist, which reports
					// ERROR_SAVING.
					final boolean save=!"".equals(filename)&&(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
	
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,currentPlaylist.id);
						return;
					}
					else if(currentPlaylist!=null)
					{
						final Resources r=getResources();
						if(r!=null)
						{
							expander=new Playlist.PlaylistExpander(currentPlaylist.id,currentPlaylist.title);
							if(expander!=null)
							{
								// Expand the playlist using requested resources
								final String[] files=r.getStringArray(filesResId);
								final String[] titles=r.getStringArray(titlesResId);
								final String[] descriptions=r.getStringArray(descriptionsResId);
								final String[] trackTypes=r.getStringArray(trackTypesResId);
								expander.description=currentPlaylist.description;
								expander.copyright=currentPlaylist.copyright;
								expander.author=currentPlaylist.author;
								expander.imageUrl=currentPlaylist.imageUrl;
								// The four arrays are passed in parallel order, along with the
								// metadata copied from the current playlist above, and build()
								// produces the new playlist.
								p=expander.expand(files,titles,descriptions,trackTypes).build();
							}
						}
					}
					
					// If cancelled, bails immediately
					if(expander!=null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
						return;
					}

					if(p!=null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// currentPlaylist still holds the unexpanded playlist here;
						// broadcastPlaylistExpanded replaces it with p on the next step.
						AudioService.onPlaylistExpanded(currentPlaylist);
						
						// Broadcast playlist expanded
						broadcastPlaylistExpanded(p);

						// Save to storage if necessary
						if(save)
						{
							// Runs on the same worker thread after the expanded broadcast, so
							// status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(p,filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist was last loaded or expanded; a null playlist or a null
				// or empty filename ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist,filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}	
	
	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
	 * can reach a request the worker is still running. The cancel intent is still queued by super
	 * and ignored in onHandleIntent, and stopSelf leads to onDestroy, which checks the helpers
	 * again.
	 */
	@Override
	public int onStartCommand(final Intent intent,final int flags,final int startId) 
	{
		if(intent!=null)
		{
			final String action=intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Cancel current request
				cancelled=true;
				if(loader!=null)
				{
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander!=null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename,final long shelfLifeMillisecs)
	{
		Playlist p=null;
		
		// Stored in the field before loading starts, so a concurrent cancel can mark this loader.
		loader=new Playlist.PlaylistLoader();
		if(loader!=null)
		{
			try
			{
				// Note the time
				final long timeMillisecs=System.currentTimeMillis();

				// Try to load it
				loader.load(this,filename);
				if(!loader.isCancelled()&&!loader.hasFailed())
				{
					// Check if needs updating
					boolean needsUpdating=shelfLifeMillisecs>0;
					if(needsUpdating)
					{
						// For example, with a limit of 86,400,000 ms and a file stamped 90,000,000
						// ms before the start time, fileAge exceeds the limit and the result is
						// STALE with no playlist. A negative age, from a timestamp in the future,
						// also counts as stale.
						final long fileAge=timeMillisecs-loader.timestamp;
						if(fileAge<0||fileAge>shelfLifeMillisecs)
						{
							setStatus(PlaylistStatus.STALE);
							return p;
						}
					}

					// Load it
					p=loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);

					// Within this method, AudioService is told only about a fresh playlist; stale,
					// missing and failed loads return null without notifying it.
					AudioService.onPlaylistLoaded(p);
				}
			}
			// Filename not found - non-fatal, so don't return
			// an ERROR status.
			catch(final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			// Other IOExceptions -something went wrong!
			catch(final IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	private void savePlaylist(final Playlist playlist,final String filename)
	{
		if(playlist!=null&&filename!=null&&!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so after a save loader refers to this saving helper rather than
			// the last load.
			loader=new Playlist.PlaylistLoader(playlist);
			if(loader==null)
			{
				return;
			}
			try
			{
				loader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast saved
				broadcastSaved(filename);
				
				return;
			}
			// IOExceptions -something went wrong!
			catch(final IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or an IOException from save; a
		// successful save returns before this.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	/**
	 * The status field is assigned nowhere else, so the in-memory value and the persisted copy
	 * change together.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status=newStatus;
		writeStatus(PREFERENCES_STATUS,newStatus);
	}
	
	private void broadcastPlaylistExpanded(final Playlist p)
	{
		if(p!=null)
		{
			final Intent broadcastIntent=new Intent(PLAYLIST_EXPANDED_BROADCAST);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced only when a playlist is broadcast, so getCurrentPlaylist
			// returns the one named in the intent.
			currentPlaylist=p;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,p.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistLoaded(final Playlist p,final String filename)
	{
		if(p!=null)
		{
			final Intent broadcastIntent=new Intent(PLAYLIST_LOADED_BROADCAST);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist=p;
			broadcastIntent.putExtra(EXTRA_FILENAME,filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,p.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(final String filename)
	{
		// Broadcast load failure
		final Intent broadcastIntent=new Intent(PLAYLIST_NOT_LOADED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use the status name to tell why no playlist arrived, for example STALE or
		// NOT_FOUND.
		broadcastIntent.putExtra(EXTRA_STATUS,status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(final String filename)
	{
		final Intent broadcastIntent=new Intent(PLAYLIST_SAVED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String filename,final String playlistId)
	{
		final Intent broadcastIntent=new Intent(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are added only when known, so receivers must allow for either
		// extra being absent.
		broadcastIntent.putExtra(EXTRA_STATUS,status.name());
		if(filename!=null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME,filename);
		}
		if(playlistId!=null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void writeStatus(final String preferenceId,final PlaylistStatus value)
	{
		final SharedPreferences prefs=getSharedPreferences(PREFERENCES_FILENAME,0);
		if(prefs!=null)
		{
			final SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null)
			{
				editor.putString(preferenceId,value.name());
				// commit writes synchronously, so the status is persisted before setStatus returns
				// and before any broadcast that follows it.
				editor.commit();
			}
		}
	}
}
