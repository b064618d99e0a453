/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every phase change goes through setStatus,
 * which keeps the status in a field and in shared preferences. The static isLoading-style queries
 * can therefore read it from any context without a service instance. The latest loaded or expanded
 * playlist sits in a static field that later expand and save requests work on, so a load or
 * setCurrentPlaylist must come first. Cancel requests are acted on in onStartCommand, flagging the
 * running loader or expander instead of waiting in the queue.
 */
package com.mivorio.dev241078.app226678;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1599840225_9dd2bd2b01_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
     private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226678.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String PREFS = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance; set by a successful load or expand and by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD,
								   null,
								   context,
								   Shoutcastradio_1599840225_9dd2bd2b01_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check in loadPlaylist, so a load started through this
		// intent accepts a playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

     static boolean isExpanding(ContextWrapper context)
	{
		boolean expanding = false;
		// Reads the persisted status, so the answer reflects the last status saved and holds even
		// after the service has stopped.
		expanding = (readStatus(context) == PlaylistStatus.EXPANDING);
		return expanding;
	}

	static boolean isLoading(ContextWrapper context)
	{
		boolean loading = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here.
		loading = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		return loading;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(context);
		savingOrExpanding = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		return savingOrExpanding;
	}

	public Shoutcastradio_1599840225_9dd2bd2b01_PlaylistManager()
	{
		super("Shoutcastradio_1599840225_9dd2bd2b01_PlaylistManager");
	}

	/**
	 * Returns null when the loader reports cancelled or failed, when the playlist is stale,
	 * missing or unreadable. Only the last three set a status here; the first two leave it at
	 * LOADING for the caller to sort out.
	 */
	private Playlist loadPlaylist(String filename,
								  long userMaxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long start = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: start 10000 and timestamp 4000 give age 6000; with userMaxAge 5000
					// that is STALE. A timestamp later than start gives a negative age, which is
					// also STALE.
					long age = (start - loader.timestamp);
					if (userMaxAge > 0)
					{
						if ((age < 0) || (age > userMaxAge))
						{
							// Playlist too old
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
			lastPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean goOn = true;

		// A null playlist or a null or empty filename skips the save and goes straight to
		// ERROR_SAVING with an error broadcast.
		if (playlist == null) goOn = false;
		else if ((filename == null) || "".equals(filename)) goOn = false;

		if (goOn)
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel request flags this save loader;
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					goOn = false;
				}
			}
		}

		if (!goOn)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * The field is set first because sendErrorBroadcast reads it right after some calls.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, this.status);
	}

	private void sendSavedBroadcast(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made afterwards sees the new
				// value.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled on destroy; a load or expand that is still pending
		// or running is.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) &&
			(expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status is current, so each caller sets the failure status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return lastPlaylist;
	}

	/**
	 * Handles the load, expand and save requests on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a playlist older than one day counts as stale.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
			Playlist playlist = null;
			if ((filename != null) && (!"".equals(filename)))
			{
				playlist = loadPlaylist(filename, maxAge);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			// The cancel check comes first, so a cancelled load reports CANCELLED_LOADING even if
			// a playlist came back.
			if (cancelled || ((loader != null) && loader.isCancelled()) ||
				((expander != null) && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
			}
			else if (playlist != null)
			{
				if (playlist != null)
				{
					// Save playlist for later
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers that call getCurrentPlaylist get
					// this playlist.
					lastPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else
			{
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist already loaded or set through setCurrentPlaylist.
			if (lastPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			// Kept apart because lastPlaylist is replaced once expansion succeeds, and the failure
			// broadcasts below still need the old id.
			String lastPlaylistId = lastPlaylist.id;
			Playlist playlist = null;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off whatever the boolean extra says.
			boolean saveAfterExpanding = ((!"".equals(filename)) &&
										  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, lastPlaylist.id);
				return;
			}
			else if (lastPlaylist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// The expander takes id and title from the current playlist and copies its
					// author, image, description and genre; the tracks come from four string
					// arrays named by resource ids.
					expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
					if (expander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions= resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.author = lastPlaylist.author;
						expander.imageUrl = lastPlaylist.imageUrl;
						expander.description = lastPlaylist.description;
						expander.genre = lastPlaylist.genre;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			if ((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, lastPlaylistId);
			}
			else if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);

				// Receives the playlist as it was before expansion, because lastPlaylist is only
				// replaced below.
				AudioService.onPlaylistExpanded(lastPlaylist);

				if (playlist != null)
				{
					// Save playlist for later
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					lastPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (saveAfterExpanding)
				{
					// Runs on the same worker thread straight after, moving the status from
					// EXPANDED through SAVING to SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, lastPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist the static field holds; savePlaylist sets SAVING again
			// itself.
			savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Don't do anything here; instead, handle in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Handled here because this runs before the intent is queued, so running work is
			// flagged at once; the cancel intent is still passed to super and then ignored by
			// onHandleIntent.
			if (ACTION_CANCEL.equals(action))
			{
				// Nothing in this class clears the flag, so it stays set for the rest of this
				// service instance.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stops the service, and onDestroy then flags any loader or expander still pending
				// or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
