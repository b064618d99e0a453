/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread, reports each outcome through local broadcasts, and records progress as a PlaylistStatus
 * name in shared preferences. A load reads a file through PlaylistLoader, rejects it as stale past
 * a given age, and caches the result in a static field. An expand builds a larger playlist from
 * four string-array resources, starting from that cached playlist, and can chain into a save; a
 * save writes the cached playlist. Cancel requests are caught in onStartCommand on the main
 * thread, so the worker sees them through volatile fields after its current step.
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

// Does the work of loading, expanding and saving playlists, in the background
public class Shoutcastradio_1599840759_8c5776eaff_PlaylistManager extends IntentService
{
	/**
	 * Name of the preferences file that holds the status; also the base of KEY_PREFIX.
	 */
	final private static String SHARED_PREFS_KEY="com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager";
	final private static String KEY_STATUS="STATUS";
	/**
	 * The preferences name plus a dot, handed out by getKeyPrefix.
	 */
	final private static String KEY_PREFIX=SHARED_PREFS_KEY+".";

	final private static String ACTION_LOAD="com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.action.LOAD";
	final private static String ACTION_EXPAND="com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.action.EXPAND";
	final private static String ACTION_SAVE="com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.action.SAVE";
	final private static String ACTION_CANCEL="com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.action.CANCEL";

	final private static String BROADCAST_PLAYLIST_LOADED="com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final private static String BROADCAST_PLAYLIST_NOT_LOADED="com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final private static String BROADCAST_PLAYLIST_EXPANDED="com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final private static String BROADCAST_PLAYLIST_SAVED="com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final private static String BROADCAST_ERROR="com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.broadcast.ERROR";

	final private static String EXTRA_FILENAME="com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	final private static String EXTRA_MAX_AGE_MILLISECS="com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final private static String EXTRA_STATUS="com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
	final private static String EXTRA_PLAYLIST_ID="com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
	final private static String EXTRA_FILES_RES_ID="com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
	final private static String EXTRA_TITLES_RES_ID="com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
	final private static String EXTRA_DESCRIPTIONS_RES_ID="com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final private static String EXTRA_TRACK_TYPES_RES_ID="com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Saving after an expand happens only when this flag is true and the filename extra is not
	 * empty.
	 */
	final private static String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// The status of the current playlist
	volatile private PlaylistStatus status=PlaylistStatus.UNKNOWN;

	// Used to broadcast messages to clients
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Used to cache the current playlist
	private static Playlist currentPlaylist;
	
	// Used to cancel loading
	volatile private PlaylistLoader playlistStore;
	// Used to cancel expanding
	volatile private PlaylistExpander playlistExpander;
	// Used to cancel processing of commands
	volatile private boolean cancelled;

    /**
     * The name given to the superclass names the worker thread that runs onHandleIntent.
     */
    public Shoutcastradio_1599840759_8c5776eaff_PlaylistManager()
	{
        super("Shoutcastradio_1599840759_8c5776eaff_PlaylistManager");
    }
	
	/**
	 * Builds an explicit LOAD intent. A max age of 0 turns off the staleness check, because
	 * loadPlaylist tests it only when the age is above zero; a LOAD intent without this extra gets
	 * one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i=new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599840759_8c5776eaff_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // Don't check for stale playlist
		return i;
	}

    @Override
    public void onCreate()
	{
        super.onCreate();
		// Every broadcast helper uses this manager, so it must be set here before any intent is
		// handled.
		broadcastManager=android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
		{
            final String action=intent.getAction();
            if (ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before validation, so every later path overwrites it or
				// leaves it as the final status.
				setStatus(PlaylistStatus.LOADING);

				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000*3600*24 = 86,400,000 ms, that is, one day.
				final long maxAgeMillisecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l*3600l*24l);

				// A missing or empty filename ends the request with ERROR_LOADING. The error
				// broadcast then carries no filename when it was null.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist records FRESH, STALE, NOT_FOUND or ERROR_LOADING itself. When the
				// loader reports failure without throwing, the status stays LOADING.
				final Playlist playlist=loadPlaylist(filename, maxAgeMillisecs);

				// If this service was stopped while in this method, broadcast that loading was cancelled...
				if (cancelled || ((playlistStore != null) && playlistStore.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled()))
				{
					// The expander is checked as well, so a cancel that reached only the expander
					// also ends loading as cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist == null)
				{
					// A null playlist means stale, not found or failed. The status goes out with
					// the broadcast so receivers can tell which case it was.
					final Intent broadcastIntent=new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name()); // Send the current status out
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				if (playlist != null)
				{
					final Intent broadcastIntent=new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The cache is updated before the broadcast, so a receiver calling
					// getCurrentPlaylist gets this playlist.
					currentPlaylist=playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Works from a local copy of the static cache, so a setCurrentPlaylist call during
				// the expand does not change what is expanded.
				final Playlist playlistToExpand=currentPlaylist;
				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId=playlistToExpand.id;
				// Four string-array resource IDs, each read with a default of 0.
				final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename=intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, because "".equals(null) is false; savePlaylist
				// then rejects it with ERROR_SAVING.
				final boolean savePlaylist=(!"".equals(saveFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Returns null when the service was cancelled before starting or when no resources
				// are available.
				final Playlist expandedPlaylist=expandPlaylist(playlistToExpand, filesResId, titlesResId,
						descriptionsResId, trackTypesResId);

				// If expanding was cancelled before or while in this method, broadcast that expanding was cancelled...
				if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the playlist as it was before expanding, not the
					// expanded one.
					AudioService.onPlaylistExpanded(playlistToExpand);

					if (expandedPlaylist != null)
					{
						final Intent broadcastIntent=new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the cached one before receivers are told.
						currentPlaylist=expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The chained save sets its own status and sends its own saved or error
					// broadcast.
					if (savePlaylist)
						savePlaylist(expandedPlaylist, saveFilename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever is cached. With nothing cached, savePlaylist records
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist=currentPlaylist;
				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in "onStartCommand()", so there is nothing left to do here
				;
			}
        }
    }

	/**
	 * Runs on the main thread for each start, before the intent is queued, so a cancel takes
	 * effect while the worker is busy. The cancelled flag is never set back to false, so every
	 * later LOAD or EXPAND handled by this instance ends as cancelled. The CANCEL intent is still
	 * queued through the superclass and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If the intent was to cancel a request, deal with that immediately...
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled=true;

			// The loader is cancelled by setting its state field directly; the expander through
			// its cancel method.
			if (playlistStore != null)
				playlistStore.state=PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();

			stopSelf();
		}

		return (super.onStartCommand(intent, flags, startId));
	}

	/**
	 * Keeps the new loader in playlistStore so onStartCommand and onDestroy can reach and cancel
	 * it while load runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist=null;
		if ((playlistStore=new PlaylistLoader()) != null)
		{
			try
			{
				// The current time is read before loading, so time spent loading does not count
				// toward the age.
				final long currentTimeMillisecs=System.currentTimeMillis();
				playlistStore.load(this, filename);

				if (playlistStore.isCancelled() || playlistStore.hasFailed())
					; // Loading was cancelled or failed anyway
				else
				{
					// Check for a stale playlist
					final long elapsedTimeMillisecs=(currentTimeMillisecs - playlistStore.timestamp);
					// Example: with a one-day max age and a playlist saved 36 hours ago, elapsed
					// is 129,600,000 ms, above 86,400,000, so the result is STALE and null. A
					// timestamp in the future gives a negative elapsed time and is also stale.
					if ((maxAgeMillisecs > 0l)
							&& ((elapsedTimeMillisecs < 0l) || (elapsedTimeMillisecs > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
						return (playlist);
					}

					playlist=playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// A missing file returns null without an error broadcast; onHandleIntent then
				// sends NOT_LOADED with status NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
				return (playlist);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return (playlist);
			}

		}

		return (playlist);
	}

	/**
	 * Writes both the field and the preferences, so readStatus in other components sees the same
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status=status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs=getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
        if (prefs != null)
		{
            final SharedPreferences.Editor editor=prefs.edit();
            if (editor != null)
			{
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before the caller sends
                // its next broadcast.
                editor.commit();
            }
        }
	}

	/**
	 * Copies the source playlist's metadata onto a new expander and feeds it the four resource
	 * arrays. The expander is kept in a field so a cancel can reach it.
	 */
	private Playlist expandPlaylist(Playlist playlistToExpand, int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId)
	{
		Playlist expandedPlaylist=null;

		// Check for cancellation
		if (cancelled)
		{
			return (expandedPlaylist);
		}

		if (playlistToExpand == null)
			return (expandedPlaylist);

		final Resources resources=getResources();
		if (resources != null)
		{
			if ((playlistExpander=new PlaylistExpander(playlistToExpand.id, playlistToExpand.title)) != null)
			{
				// All four arrays are read before expansion starts.
				final String[] expandedFiles=resources.getStringArray(filesResId);
				final String[] expandedTitles=resources.getStringArray(titlesResId);
				final String[] expandedDescriptions=resources.getStringArray(descriptionsResId);
				final String[] expandedTrackTypes=resources.getStringArray(trackTypesResId);
				playlistExpander.description=playlistToExpand.description;
				playlistExpander.link=playlistToExpand.link;
				playlistExpander.author=playlistToExpand.author;
				playlistExpander.imageUrl=playlistToExpand.imageUrl;
				final PlaylistExpander expanded=playlistExpander.expand(expandedFiles, expandedTitles, expandedDescriptions,
						expandedTrackTypes);

				expandedPlaylist=expanded.build();
			}
		}

		return (expandedPlaylist);
	}

	/**
	 * Replaces playlistStore with a loader wrapping the playlist. The SAVING status makes
	 * onDestroy leave this save uncancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		if ((playlistStore=new PlaylistLoader(playlist)) == null)
			return;

		try
		{
			playlistStore.save(this, filename);

			// SAVED and its broadcast follow only a normal return. An IOException falls through to
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs=context.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS))
			status=PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return (status);
	}

	/**
	 * Reads the stored status, so it reflects the last setStatus from any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status=readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status=readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while a save or an expand is recorded. A chained save also passes through this state.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status=readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	// Broadcast event over local loop, so other activities/fragments around the application can respond
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent=new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// Broadcast event over local loop, so other activities/fragments around the application can respond
	private void broadcastError(String filename, String playlistId)
	{
		// The broadcast carries the status name, and the filename and playlist id only when they
		// are non-null.
		final Intent intent=new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name()); // Send the current status out
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	public static String getKeyPrefix()
	{
		return (KEY_PREFIX);
	}

	/**
	 * The cache is static, so it outlives service instances and is shared with every caller of
	 * these accessors.
	 */
	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Shoutcastradio_1599840759_8c5776eaff_PlaylistManager.currentPlaylist=currentPlaylist;
	}

    /**
     * A store operation is left running while the status is SAVING, so a save can finish. A
     * pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy()
	{
		// Cancel any store operation still in progress, unless the playlist is being saved
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
				&& (playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state=PlaylistLoader.LoaderState.CANCELLED;

		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

        super.onDestroy();
    }
}
