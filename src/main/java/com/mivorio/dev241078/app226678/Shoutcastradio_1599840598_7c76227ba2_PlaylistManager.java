/*
 * Loads, expands and saves playlists one request at a time on an IntentService worker thread, and
 * reports each outcome through local broadcasts. Cancel requests are caught in onStartCommand on
 * the main thread, so they can reach a loader or expander that is still running. The static
 * currentPlaylist links the actions. A successful load or expand stores its playlist there, and
 * expand and save read it, so a load or setCurrentPlaylist must come first. Each status change is
 * also written to private shared preferences, so other components can query progress through the
 * static helpers, even after the service stops.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1599840598_7c76227ba2_PlaylistManager extends IntentService
{
	private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
	private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
	private static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
	private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

	/**
	 * LOAD_EXTRA, SAVE_EXTRA and FILENAME_EXTRA hold the same key string, so a filename put under
	 * any of them is read back by the others.
	 */
	private static final String LOAD_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	private static final String SAVE_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	private static final String EXPAND_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String FILENAME_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String STATUS_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Used when a load intent carries no max-age extra: 86400000 ms is 24 × 60 × 60 × 1000, one
	 * day.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000L;
	
	/**
	 * Last status set by this instance; broadcastPlaylistNotLoaded and broadcastError copy its
	 * name into their intents, so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
	 * cancel the job that onHandleIntent is running on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;

    public Shoutcastradio_1599840598_7c76227ba2_PlaylistManager()
    {
        super("Shoutcastradio_1599840598_7c76227ba2_PlaylistManager");
    }
    
    /**
     * Builds an explicit intent for this service; omitting the max-age extra here would make the
     * load fall back to DEFAULT_MAX_AGE instead.
     */
    static Intent loadIntent(Context context, String filename)
    {
        Intent intent = new Intent(context, Shoutcastradio_1599840598_7c76227ba2_PlaylistManager.class);
        intent.setAction(LOAD_ACTION);
        intent.putExtra(LOAD_EXTRA, filename);
        // if the max age is zero, the playlist will always be loaded
        // otherwise, it will only be loaded if not older than the max age
        // which is specified in milliseconds
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    public static String getActionPrefix()
    {
    	return "com.mivorio.dev241078.app226678.Shoutcastradio_1599840598_7c76227ba2.PlaylistManager.";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
    	// effect while an earlier intent is still being handled.
    	if (intent != null)
		{
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		} 

    	// A cancel intent is still queued by super and reaches onHandleIntent, where it does
    	// nothing.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(LOAD_EXTRA);
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_AGE);
				Playlist playlist;
				// A null or empty filename skips loading and reports ERROR_LOADING at once.
				if (filename != null && ! "".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading, so a cancel that arrives during the load is reported as
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null)
				{
					broadcastPlaylist(playlist, filename);
				} else
				{
					// The not-loaded broadcast carries whatever status loadPlaylist left, such as
					// STALE, NOT_FOUND or ERROR_LOADING.
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				Playlist playlist = currentPlaylist;
				Resources res = null;
				String playlistId = null;
				if (playlist != null)
				{
					playlistId = playlist.id;
					// Missing resource ids default to 0 and are passed to getStringArray
					// unchanged.
					int fileArrayResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titleArrayResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descArrayResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypeArrayResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String fileName = intent.getStringExtra(SAVE_EXTRA);
					// An empty filename turns off saving. A null filename does not, so with the
					// flag set savePlaylist(pl, null) runs and reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(fileName) ? false :
						intent.getBooleanExtra(EXPAND_EXTRA, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						res = getResources();
						if (res != null)
						{
							// Assigned to the field before expanding so a cancel arriving on the
							// main thread can stop it through expander.cancel().
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(fileArrayResID);
								String[] titles = res.getStringArray(titleArrayResID);
								String[] descs = res.getStringArray(descArrayResID);
								String[] trackTypes = res.getStringArray(trackTypeArrayResID);
								expander.author = playlist.author;
								expander.album = playlist.album;
								expander.imageUrl = playlist.imageUrl;
								expander.genre = playlist.genre;
								pl = expander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}
					
					// Checked after expanding, so a cancelled expansion is reported as cancelled
					// rather than as an error or success.
					if ((expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} 
					if (pl == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast. broadcastPlaylistExpanded
						// then replaces currentPlaylist with the expanded playlist, so a later
						// save writes pl.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(pl);
						if (saveAfterExpanding)
						{
							savePlaylist(pl, fileName);
						}
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(SAVE_EXTRA);
				// A null currentPlaylist is handled inside savePlaylist, which reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, fileName);
			} else if (CANCEL_ACTION.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// Stored in the field so cancellation can reach it. When maxAgeMillisecs is 0 or negative,
		// the age check below is skipped.
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// calculate age for determining staleness
				long started = System.currentTimeMillis();
				// The start time is taken before loading, so the age is measured from when the
				// request began.
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// no playlist is returned if loading was cancelled or failed
					return null;
				}
				// if the max age is zero, the playlist will always be loaded
				// otherwise, it will only be loaded if not older than the max age
				// which is specified in milliseconds
				long age = started - loader.timestamp;
				if (maxAgeMillisecs > 0)
				{
					// Example: max age 86400000 and a timestamp two days before the start give an
					// age of 172800000, which is STALE and returns null. A timestamp later than
					// the start gives a negative age, which is also treated as stale.
					if (age < 0 || age > maxAgeMillisecs)
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && ! "".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// save playlist
			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// broadcast saved playlist
					broadcastPlaylistSaved(fileName);
					return;
				} catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		// Reached on a null playlist, a null or empty name, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The status is persisted under the key "STATUS". commit writes synchronously, so
		// readStatus in another component sees the new value once this returns.
		writeStatus("STATUS", status);
	}

	private void writeStatus(final String status, final PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app226678.Shoutcastradio_1599840598_7c76227ba2.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(status, value.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Returns UNKNOWN when nothing has been written yet. valueOf throws
		// IllegalArgumentException if the stored name matches no PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev241078.app226678.Shoutcastradio_1599840598_7c76227ba2.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String statusName = prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Needed before any broadcast; onCreate runs before onHandleIntent, so the broadcast
		// methods can use it without a null check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left to finish, but a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	private void broadcastPlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is only replaced on a successful load, so a failed load keeps the
			// previous playlist for expand and save.
			currentPlaylist = playlist;
			intent.putExtra(FILENAME_EXTRA, fileName);
			intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		intent.putExtra(FILENAME_EXTRA, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Makes the expanded playlist the current one and broadcasts its id.
	 */
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			intent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		// The filename and playlist id are added only when non-null, so receivers must expect
		// either extra to be absent.
		if (fileName != null)
		{
			intent.putExtra(FILENAME_EXTRA, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets callers supply the playlist that the expand and save actions use, without loading it
	 * first.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Reads the persisted status rather than the field, so it answers from the last value
		// written even if no service instance is running.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

}
