/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is caught earlier in onStartCommand on the main thread. Each request
 * moves a PlaylistStatus through setStatus, which keeps it in a field and also commits it to
 * private SharedPreferences, so other components can poll it through readStatus and the status
 * helpers. Results go out as local broadcasts: a loaded, expanded or saved notice on success, or
 * an error or not-loaded notice carrying the status name. A successful load or expand stores its
 * result in the static currentPlaylist, which a later expand or save reads as its input; with none
 * set, both report an error.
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

public class Radio13982_PlaylistManager extends IntentService
{
	public static String getActionPrefix()
	{
		return "com.mivorio.dev241078.app226678.Radio13982.PlaylistManager.";
	}

	/**
	 * Action and broadcast names are all built on getActionPrefix(), while the extra keys below
	 * use their own fixed prefix.
	 */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The action prefix without its trailing dot:
	 * "com.mivorio.dev241078.app226678.Radio13982.PlaylistManager".
	 */
	static final String PREFERENCES_NAME = getActionPrefix().substring(0, getActionPrefix().lastIndexOf("."));

	// Keys to PlaylistManager SharedPreferences
	public static final String KEY_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
	 * main thread; it mirrors the value last committed under KEY_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a cancel request and read by the worker between steps; it is only
	 * ever set to true.
	 */
	private volatile boolean cancelRequested;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Replaced for each load or save; volatile so onStartCommand and onDestroy on the main thread
	 * see the one the worker is using and can cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is; without this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio13982_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public Radio13982_PlaylistManager()
	{
		super("Radio13982_PlaylistManager");
	}

	/**
	 * Returns the loaded playlist, or null when the loader was cancelled or failed, or the file is
	 * stale, missing or unreadable; in the stale, missing and unreadable cases the reason is left
	 * in status for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long lastModified = loader.timestamp;

					long age = now - lastModified;

					// Example: maxAgeMillis 86400000 and a file written two days ago give an age
					// of 172800000, which exceeds the limit, so the status becomes STALE and null
					// is returned; a timestamp in the future gives a negative age and is treated
					// as stale too.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Runs on the single worker thread, one intent at a time in arrival order, so a load, expand
	 * and save never overlap one another.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// An empty or missing filename fails at once without creating a loader.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading, so a cancel during the load reports CANCELLED_LOADING
					// instead of a loaded or not-loaded result.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// The not-loaded broadcast carries whatever status loadPlaylist left, such
						// as STALE or NOT_FOUND, so receivers can tell the cases apart.
						if (playlist == null)
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else if (playlist != null)
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast is sent, so a
							// receiver calling getCurrentPlaylist sees it.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist != null)
				{
					String currentPlaylistId = originalPlaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a missing filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts ends the request here, before
					// any resources are read.
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					else if (originalPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null)
							{
								// The four string arrays come from the resource IDs in the request
								// and are handed to the expander together with the metadata copied
								// from the original playlist.
								final String[] expandedFiles = resources.getStringArray(filesResId);
								final String[] expandedTitles = resources.getStringArray(titlesResId);
								final String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
								final String[] expandedTypes = resources.getStringArray(trackTypesResId);

								expander.author = originalPlaylist.author;
								expander.album = originalPlaylist.album;
								expander.genre = originalPlaylist.genre;
								expander.imageUrl = originalPlaylist.imageUrl;

								playlist = expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTypes).build();
							}
						}
					}

					// Checked again because a cancel can reach the expander from the main thread
					// while expand runs.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, currentPlaylistId);
					}
					else
					{
						if (null != playlist)
						{
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(originalPlaylist);

							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// Saving runs only after the expanded playlist is current and
							// broadcast, and it writes the expanded playlist.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor a playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getCurrentPlaylist();

				// Saves whichever playlist is current, which may be one produced by an earlier
				// expand.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * A missing playlist or filename, or an IOException from the loader, ends in ERROR_SAVING and
	 * an error broadcast; only a completed save reaches SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The loader wraps the playlist to write it and is kept in the field, where onDestroy
			// finds it but leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

					saved = true;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every status change is committed to preferences at once, so readStatus in another component
	 * sees it without waiting for a broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		saveStatus(KEY_STATUS, status);
	}

	/**
	 * The status extra is taken from the current status, so the failure status must be set before
	 * this is called, as each caller here does.
	 */
	private void broadcastError(String filename, String currentPlaylistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (currentPlaylistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step or broadcast.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created here because onCreate runs before any intent reaches onHandleIntent, which sends
		// its broadcasts through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is parsed
	 * back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(KEY_STATUS))
			{
				status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * This and the next two helpers read the stored status rather than the field, so they work
	 * from any component without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
	 * loader or expander the worker is still running; the cancel intent is then queued by the
	 * superclass and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelRequested = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which runs its own cancellation of any
				// pending or running work.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
