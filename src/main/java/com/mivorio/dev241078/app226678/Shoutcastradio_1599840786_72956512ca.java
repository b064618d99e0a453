/*
 * Runs a radio station list screen. It shows a playlist in a RecyclerView, plays, pauses and stops
 * tracks through a bound AudioService, and manages per-track download caching through
 * AudioCacheService. A context menu offers track info, sharing and set-as-sound actions. The
 * playlist either comes from a playlist manager service, which loads a saved JSON file or expands
 * the resource arrays and answers with local broadcasts, or is built directly from those arrays
 * when they need no expansion. The activity and the service share the playlist object: on
 * connection the activity adopts the service's copy of the same playlist or hands over its own,
 * and the player UI and audio receiver react only while isPlayingOurPlaylist holds. onStart binds
 * both services and registers the receivers, and onStop saves the playlist, cancels the cache sync
 * and releases them.
 */
package com.mivorio.dev241078.app226678;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Shoutcastradio_1599840786_72956512ca extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean startupFlag = true;
	/**
	 * One static instance is shared by every instance of this activity and is consulted by
	 * isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private int toolbarColor;
	private String statusText;


	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the content of the track info dialog (id 2). showTrackInfo fills
	 * them, onPrepareDialog copies them into trackInfoView, and they survive recreation through
	 * onSaveInstanceState and onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up. It is set before showDialog(3), read in
	 * onPrepareDialog, and cleared when the lookup finishes, fails or is cancelled. A non-null
	 * value restored in onCreate also suppresses the day-old cached playlist.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the uri of the last live stream whose info lookup reported an error. isNewBadHtml
	 * compares against it, so a second request for the same stream skips the network lookup and
	 * shows empty info instead.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the manager service has to load or
	 * expand. It decides whether the playlist is saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistView and the service connection start track 0 once both the
	 * playlist and the service are present. Each of those paths clears it afterwards.
	 */
	private boolean autoExpandPending;
	private boolean configChanging;
	/**
	 * Records whether cacheServiceConnection is connected, so onStop unbinds only a live binding.
	 */
	private boolean cacheBound;

	private Playlist playlist;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView, trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was asked to start before the options menu existed.
	 * onCreateOptionsMenu starts the spinner later, and the flag is saved with the instance state.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be on screen. onPrepareDialog fills the dialog only
	 * when it is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 means not yet looked up. onCreate fills it from StationNames.getDefaultIndex, and the share
	 * fallbacks pass it to StationNames.getName.
	 */
	int defaultColor = -1;

	private CacheConnection adSession;
	/**
	 * Both values use -1 for "nothing pending". The request holds 1, 2 or 3 for ringtone,
	 * notification or alarm. Despite its name, pendingRingtoneType holds the playlist position of
	 * the chosen track, and setAsSound receives it as that position.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;

	/**
	 * A single Toast is reused, so a new message replaces the text of the one already showing
	 * instead of queueing a second toast.
	 */
	private Toast toast = null;

	/**
	 * Both colours are replaced by applyColors, which onCreate calls with -1 and
	 * onToolbarSwatchReady calls with the swatch text colour.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * serviceBindRequested stops onStart from binding a second time while a bind is still waiting
	 * for onServiceConnected. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * These flags gate the context menu entries. With the values set here, the ringtone,
	 * notification and alarm entries are not added by onCreateItemContextMenu, and sharing is
	 * offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	private boolean shareVisible = true;

	private boolean blinkVisible = false;
	/**
	 * Each run of the runnable flips the elapsed-time view between visible and invisible, and
	 * blinkVisible records which state the next run applies. startBlinking starts the timer while
	 * playback is paused, and stopBlinking stops it and forces the view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Toggle the elapsed time text so it blinks
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created without a Looper argument, so it posts to the thread that constructs the activity.
	 * The dialog code and showTrackInfo use it to run UI work later on that thread.
	 */
	final private Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * The track index taken from the launching intent's AutoPlayTrack extra, with -1 for none. It
	 * is used once by refreshPlaylistView or onServiceConnected and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds share text for one track, used by the share menu action and by the context menu share
	 * action. A missing item, or an item with neither title nor uri, is formatted with an empty
	 * name.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String result = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			// First try and build the text using the track tags, falling back to the uri.
			if (title != null && title.length() > 0)
			{
				// Start by creating a postfix to go on the end - artist / album / year
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				if (artist != null && artist.length() > 0) hasArtist = true;
				if (album != null && album.length() > 0) hasAlbum = true;
				if (year != null && year.length() > 0) hasYear = true;

				// The parenthesised suffix lists whichever of artist, album and year are present,
				// separated by commas. For example, title "Song" with no artist, album "Live" and
				// year "1999" becomes "Song (Live, 1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String postfix = title + " (";
					if (hasArtist)
					{
						postfix += artist;
						if (hasAlbum)
						{
							postfix += ", " + album;
						}
						if (hasYear)
						{
							postfix += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						postfix += album;
						if (hasYear)
						{
							postfix += ", " + year;
						}
					}
					else if (hasYear)
					{
						postfix += year;
					}
					postfix += ")";
					title = postfix;
				}
				// Remote items also carry their uri, so "Song (Live, 1999)" for a remote track
				// becomes "Song (Live, 1999) " followed by the uri.
				if (audioItem.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += audioItem.uri;
				}
				result = title;
			}
			else
			{
				String filename = audioItem.uri;
				if (filename != null && filename.length() > 0)
				{
					result = audioItem.uri;
				}
			}
		}
		// Every path ends by formatting the result into the listening_to string resource,
		// including an empty result.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Stores the request (1 ringtone, 2 notification, 3 alarm) and the track position before
	 * checking storage write permission. If permission is missing, the platform callback
	 * onRequestPermissionsResult finishes the job using those stored values. If permission is
	 * already granted, it calls setAsSound at once and clears them.
	 */
	private void setSoundWithPermission(int permissionToRequest, int type)
	{
		pendingPermissionRequest = permissionToRequest;
		pendingRingtoneType = type;
		// Check permissions to use storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// When the platform advises a rationale, the user first sees a confirm dialog. Only
			// the positive button goes on to request the permission, while the negative button and
			// cancelling drop the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Yes button clicked
								ActivityCompat.requestPermissions(Shoutcastradio_1599840786_72956512ca.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// No button clicked
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
					dialogClickListener, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Request canceled.
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
						}
					});
				return;
			}

			// Jump directly to permission request
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionToRequest);
			return;
		}
		// Maps request codes to RingtoneManager types: 1 is TYPE_RINGTONE, 2 is TYPE_NOTIFICATION
		// and 3 is TYPE_ALARM. Any other code does nothing.
		switch (permissionToRequest)
		{
			case 1:
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Receives the playlist manager's local broadcasts. A loaded or expanded playlist replaces the
	 * activity's list, a failed load triggers an expansion, and the expansion outcome stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service takes the loaded playlist if it has none or is already using ours
				boolean servicePresent = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					servicePresent = true;
				}
				// The repeat mode always resets to OFF on load, while the shuffle mode comes from
				// the saved preference or the fallbacks in getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Shoutcastradio_1599840786_72956512ca_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track and playback state
					// into the new list, and the refreshed list is written back to the playlist
					// file.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylistFile();
					if (servicePresent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayerUi();
					// If the service was already paused on this list, the elapsed time starts
					// blinking as it does after a pause broadcast.
					if (audioService != null && isPlayingOurPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the saved playlist cannot be loaded, it is rebuilt by expanding the
				// resource arrays, which later answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The service takes the expanded playlist if it has none or is already using ours
				boolean servicePresent = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					servicePresent = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Shoutcastradio_1599840786_72956512ca_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (servicePresent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops after an expansion even when the manager has no current
				// playlist to hand over.
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra must be the name of a PlaylistStatus constant, because
					// valueOf throws IllegalArgumentException for any other string. Only
					// ERROR_EXPANDING has an effect: it stops the spinner started by
					// expandPlaylist.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop for the ringtone service's RINGTONE_SET and
	 * ERROR actions. Neither action changes any state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Runs on a background thread to reconcile the cache service's records for each playlist track
	 * with the files on disk and, when the service is bound, with the player state. It returns
	 * whether any record changed, and onPostExecute then redraws the rows. owner must be set
	 * before execute, and onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Shoutcastradio_1599840786_72956512ca owner;

		@Override
		protected final Object doInBackground(Object[] arguments)
		{
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				// The cache and auto-download settings are read once per run, so a change made
				// while the task runs takes effect on the next sync.
				boolean useCache = CachePrefs.isCacheEnabled();
				boolean useQueue = CachePrefs.isAutoDownloadEnabled();
				if (owner.audioService != null)
				{
					// The service's current item counts only when the service is playing this same
					// playlist. Otherwise isCurrent is compared against AudioItem.empty().
					boolean forService = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem current = (forService) ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(current);

							if (owner.audioCacheService.hasItem(uri))
							{
								CacheItem container = owner.audioCacheService.getCacheItem(uri);
								// A record marked complete whose file is missing, or which stands
								// while caching is off, is reopened so the track can be downloaded
								// again.
								if (container.complete)
								{
									if (!(useCache && owner.hasCacheFile(container.fileName)))
									{
										// If no cache file, set state so item can be redownloaded
										owner.audioCacheService.setComplete(uri, false);
										changed = true;
									}
								}
								else if (container.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (useCache && owner.hasCacheFile(container.fileName))
									{
										owner.audioCacheService.setComplete(uri, true);
									}
									else
									{
										owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = container.state;

								// Queued downloads are restarted only when auto download is on. Live
								// streams and items that cannot be downloaded are never restarted.
								if (useQueue && state == CacheItem.CacheState.QUEUED)
								{
									// Restart queued downloads
									if (audioItem.isDownloadable())
									{
										if (!audioItem.type.isLiveStream())
										{
											owner.audioCacheService.startDownload(audioItem.uri);
										}
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING))
								{
									if (!forService || !isCurrent)
									{
										owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}

							}

							// Keep the current track's cache state in step with the player
							if (forService && isCurrent)
							{
								if (owner.audioService.isPlaying())
								{
									owner.audioCacheService.setState(uri, (owner.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the file checks run and player states
					// are left alone. The continue statements skip records that already agree with
					// the disk, so changed is set only for records actually updated.
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (owner.audioCacheService.hasItem(uri))
							{
								CacheItem container = owner.audioCacheService.getCacheItem(uri);
								if (container.complete)
								{
									if (useCache && owner.hasCacheFile(container.fileName))
									{
										continue;
									}
									// If no cache file, set state so item can be redownloaded
									owner.audioCacheService.setComplete(uri, false);
								}
								else
								{
									if (container.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (useCache && owner.hasCacheFile(container.fileName))
									{
										owner.audioCacheService.setComplete(uri, true);
									}
									else
									{
										owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else
				if (owner.playlist != null)
				{
					AudioCacheService audioCacheService = owner.audioCacheService;
				}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so this cast holds. A cancelled task leaves
			// the list as it is.
			boolean updatePlaylist = ((Boolean)result).booleanValue();
			if (!isCancelled())
			{
				if (updatePlaylist)
				{
					if (owner.playlistView != null)
					{
						RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * The same click listener serves both buttons, so it must tell them apart through the which
	 * argument, while dismissing by back or outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener);
		android.support.v7.app.AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The play and pause buttons are shown exclusively. The requested playing state is honoured
	 * only when the service runs this activity's playlist, so playback of another list shows the
	 * play button. The buttons are looked up once and cached.
	 */
	private void updatePlayControls(boolean playing)
	{
		// Only show as playing when the service runs our playlist
		playing = (playing && isPlayingOurPlaylist());

		ImageButton button = playButton;
		if (button == null)
		{
			button = (ImageButton)findViewById(R.id.play);
			playButton = button;
		}
		if (button != null)
		{
			if (playing)
				button.setVisibility(View.GONE);
			else button.setVisibility(View.VISIBLE);
		}
		button = pauseButton;
		if (button == null)
		{
			button = (ImageButton)findViewById(R.id.pause);
			pauseButton = button;
		}
		if (button != null)
		{
			if (playing)
				button.setVisibility(View.VISIBLE);
			else button.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false when either service or name is missing, or the name is empty. Otherwise it
	 * checks that the path the cache service gives for the name exists on disk.
	 */
	private boolean hasCacheFile(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Returns true for any non-null value that differs from the last failed stream uri. For
	 * example, with lastBadHtml "u1", "u1" gives false and "u2" gives true, while null always
	 * gives false.
	 */
	private boolean isNewBadHtml(String html)
	{
		boolean result = (html != null && !html.equals(lastBadHtml));
		return result;
	}

	/**
	 * Before Android M there is no separate write-settings grant, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Stores the pending request and track position, then asks the user to open the system screen
	 * for this app's write-settings permission. The result comes back to onActivityResult with
	 * request code 50.
	 */
	private void requestWriteSettingsPermission(int permission, int type)
	{
		pendingPermissionRequest = permission;
		pendingRingtoneType = type;

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Launch Settings activity for this app
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// No button clicked
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			dialogClickListener, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Request canceled.
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	/**
	 * Empty or null text is ignored.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * text2 == -1 takes the primary colour from the toolbar theme, and when there is no theme the
	 * current primaryColor is kept. The accent starts as the primary colour and is replaced by the
	 * theme's accent colour. Only primaryColor is applied to the controls.
	 */
	private void applyColors(int text2)
	{
		if (text2 == -1)
		{
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				text2 = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				primaryColor = text2;
			}
		}
		else
		{
			primaryColor = text2;
		}
		accentColor = primaryColor;

		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}

		// Set the colours to the ui
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(primaryColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * position is a playlist index, and soundType is a RingtoneManager type. With external storage
	 * mounted and a valid non-live track, the work is handed to SetRingtoneService with the item,
	 * the playlist folder and the type. Every other case shows a toast and stops.
	 */
	private void setAsSound(int position, int soundType)
	{
		if (isStorageMounted())
		{
			AudioItem ringtoneItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
				{
					ringtoneItem = playlist.getItem(position);
				}
				if (ringtoneItem != null)
				{
					if (ringtoneItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone is refused on devices without telephony, such as Wi-Fi-only
					// tablets. Notification and alarm sounds are still allowed there.
					if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setIntent = new Intent(this, SetRingtoneService.class);
					setIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
					setIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(setIntent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the grant
	 * was given and a request is pending, the flow re-enters setSoundWithPermission, which goes on
	 * to check storage permission. Otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingPermissionRequest != -1 && pendingRingtoneType != -1)
					{
						setSoundWithPermission(pendingPermissionRequest, pendingRingtoneType);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The controls stub is inflated before the buttons are looked up. While the manager is not
	 * loading or expanding, an expandable playlist starts loading and a fixed one is built from the
	 * resource arrays. While it is, the flags are recomputed only on a fresh start.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The local broadcast manager must exist before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Shoutcastradio_1599840786_72956512ca_activity_title);

		// The control bar is a ViewStub that is replaced by the radio_controls layout. Setting the
		// inflated id to -1 (View.NO_ID) lets the inflated root keep its own id. It has to be
		// inflated before the play, pause and stop buttons below can be found.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Set up the buttons.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Track list
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		playlistView.setLayoutManager(layoutManager);

		// Looked up only once per instance. The share fallbacks pass it to StationNames.getName.
		if (defaultColor == -1)
		{
			defaultColor = StationNames.getDefaultIndex(this);
		}

		boolean needUpdate = false;
		if (savedInstanceState != null)
		{
			// The keys read here must match those written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending info lookup or an open info dialog marks this start as a restore, which
			// changes the cache age passed to the load.
			if (pendingTrackItem != null)
			{
				needUpdate = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// The notification flag is read but not kept.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoExpandPending = false;
		// When the manager is idle, the playlist type is decided from the resource arrays. When it
		// is already busy, its pending broadcast will deliver the playlist instead.
		if (!Shoutcastradio_1599840786_72956512ca_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Shoutcastradio_1599840786_72956512ca_track_types,
				R.array.Shoutcastradio_1599840786_72956512ca_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Accept a cached playlist up to a day old, unless restoring track info.
				boolean reloaded = (needUpdate || showingTrackInfo);
				// A fresh start accepts a saved playlist up to 86400000 ms (24 × 60 × 60 × 1000,
				// one day) old. A restore passes 0 instead.
				long ageInMilliSecs = (!reloaded) ? 86400000L : 0L;
				startPlaylistLoad(ageInMilliSecs);
			}
			else
			{
				// Build explicit playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.assetPath = "Shoutcastradio_1599840786_72956512ca/radio_playlist_51";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
					R.array.Shoutcastradio_1599840786_72956512ca_track_files,
					R.array.Shoutcastradio_1599840786_72956512ca_track_titles,
					R.array.Shoutcastradio_1599840786_72956512ca_track_descriptions,
					R.array.Shoutcastradio_1599840786_72956512ca_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// Restored flags are kept on recreation, and only a fresh start recomputes them. A
			// spinner is shown while the manager is expanding.
			if (savedInstanceState == null)
			{
				boolean dynamic = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1599840786_72956512ca_track_types,
					R.array.Shoutcastradio_1599840786_72956512ca_track_files);
				playlistExpandable = dynamic;
				needRefreshAction = dynamic;
			}
			if (Shoutcastradio_1599840786_72956512ca_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Volume keys control the music stream in this activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);


		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);


		// The rotation is recorded when the activity is created.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// Save rotation so can detect changes
			displayRotation = display.getRotation();
		}

		// -1 makes applyColors take the text colour from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch colour.
		applyColors(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The check is delegated to the shared ParentChecker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Reads the parent activity class names from the activity_000_classes string array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String result = getString(R.string.Shoutcastradio_1599840786_72956512ca_activity_title);
		return result;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	private static String getEventName()
	{
		// Evaluates to "radio_event".
		return ("Radio").toLowerCase() + "_event";
	}

	/**
	 * Inflates the radio menu, pins share to the toolbar or removes it, and keeps the refresh item
	 * only when needRefreshAction is set. If a spinner start was deferred while the menu did not
	 * exist, it starts now that refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Keep the share action on the toolbar
		if (shareVisible)
		{
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null)
			{
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null)
				{
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	// This processes options menu items
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// The share text is chosen in order. The service's now-playing text comes first, with
			// the uri added for remote items. Next comes the playlist's current item described by
			// describeTrack. If both give nothing, the default station name is used.
			case R.id.share:
			{
				// Share activity
				String text = "";

				if (audioService != null && audioService.hasTrack())
				{
					String currentTrack = audioService.getNowPlayingText();
					// Now-playing text equal to the no_track placeholder is treated as no track,
					// so it is not shared.
					if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, currentTrack);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					text = describeTrack(audioItem);
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
			}
			break;

			case R.id.refresh:
				// The scroll position is saved first so that refreshPlaylistView can scroll back
				// to it once the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// The shuffle items set handled to false, so after the mode changes the base class
			// also receives the selection.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				// Without a playlist the repeat items fall through to the base class and no mode
				// is stored.
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

					switch (item.getItemId())
					{
						case R.id.repeat_mode_off:
							mode = Playlist.RepeatMode.OFF;
							break;

						case R.id.repeat_mode_single:
							mode = Playlist.RepeatMode.ONE_TRACK;
							break;

						case R.id.repeat_mode_all:
							mode = Playlist.RepeatMode.ALL_TRACKS;
							break;

						default:
							break;
					}
					setRepeatMode(mode, null);
				}
				else
				{
					handled = false;
				}
				break;

			// Sends the service's stop action as a start command. Nothing happens while the
			// service is not bound.
			case R.id.stop:
				if (audioService != null)
				{
					Intent actionIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(actionIntent);
				}
				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * A color of -1 leaves the control bar background as it is. The text colour is always passed
	 * to applyColors, where -1 means the toolbar theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int text)
	{
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null)
			{
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(text);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Handles the track list's context menu
	@Override
	public boolean onContextItemSelected(MenuItem contextItem)
	{
		// The item id holds the track position
		int menuAction = contextItem.getItemId();
		if (menuAction == -1)
		{
			return super.onContextItemSelected(contextItem);
		}
		int position = menuAction;
		int itemGroup = contextItem.getGroupId();
		switch (itemGroup)
		{
			case 1:
				// Each sound type first needs write-settings permission, obtained through the
				// settings screen when missing, and then storage permission in
				// setSoundWithPermission.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4:
				if (shareAllowed)
				{
					Intent audioIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String text = describeTrack(audioItem);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
							}

							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							audioIntent = sendIntent;
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (audioIntent != null)
					{
						startActivity(audioIntent);
					}
				}
				break;

			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// The item is stored before showDialog(3) because onPrepareDialog reads it
						// to start the lookup.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Only downloadable, non-live tracks are handled. A play intent naming the track
			// index, player type, playlist id and manager prefix is wrapped in a PendingIntent
			// that the cache service fires after the download. A second PendingIntent carries a
			// load request, so the player can reload the playlist file if the list is not in
			// memory.
			case 11:
				// Cache, then play when the download completes
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable())
						{
							if (!audioItem.type.isLiveStream())
							{
								// Each PendingIntent gets its own code from RequestCodes.next().
								// The platform treats PendingIntents with the same intent and
								// request code as one, even when their extras differ, so distinct
								// codes keep them apart.
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null,
									Shoutcastradio_1599840786_72956512ca.this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null)
								{
									playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840786_72956512ca_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
								{
									playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
								}
								// Add the intent needed if the playlist isn't loaded
								Intent loadIntent = Shoutcastradio_1599840786_72956512ca_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599840786_72956512ca_playlist.json");
								playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent onFinished = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (onFinished != null)
								{
									// With the cache service bound, the download is asked for
									// directly. Otherwise a DOWNLOAD intent with autoplay and the
									// PendingIntent starts the service.
									if (audioCacheService != null)
									{
										audioCacheService.download(audioItem.uri, false, true, onFinished);
									}
									else
									{
										Intent cacheIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", onFinished);
										startService(cacheIntent);
									}

									getEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;

			case 12:
				// Click to Cache
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable())
						{
							if (!audioItem.type.isLiveStream())
							{
								// This is the same fallback as group 11: a DOWNLOAD intent without
								// autoplay when the cache service is not bound.
								if (audioCacheService == null)
								{
									Intent cacheIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
								else
								{
									audioCacheService.startDownload(audioItem.uri);
								}
							}
						}
					}
				}
				break;

			case 13:
				// Cancel download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				// Play options
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop (group 17) act only if the service is running this playlist and the
			// chosen position is its current track. Otherwise the selection is ignored.
			case 16:
				// Pause if correct track selected
				if (audioService != null)
				{
					Playlist currentPlaylist = playlist;
					if (currentPlaylist != null)
					{
						boolean serviceIsRunningCurrentPlaylist = false;
						if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
						{
							serviceIsRunningCurrentPlaylist = true;
						}
						boolean playingSelectedFile = false;
						if (serviceIsRunningCurrentPlaylist && currentPlaylist.isCurrentIndex(position))
						{
							playingSelectedFile = true;
						}
						if (playingSelectedFile)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent actionIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
							startService(actionIntent);
						}
					}
				}
				break;

			case 17:
				// Stop if correct track selected
				if (audioService != null)
				{
					Playlist currentPlaylist = playlist;
					if (currentPlaylist != null)
					{
						boolean serviceIsRunningCurrentPlaylist = false;
						if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
						{
							serviceIsRunningCurrentPlaylist = true;
						}
						boolean playingSelectedFile = false;
						if (serviceIsRunningCurrentPlaylist && currentPlaylist.isCurrentIndex(position))
						{
							playingSelectedFile = true;
						}
						if (playingSelectedFile)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent actionIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
							startService(actionIntent);
						}
					}
				}
				break;

			// For the current track the player position is also reset. In both cases the cache
			// progress for the track's uri returns to 0 and the rows are redrawn. Nothing happens
			// without a bound audio service.
			case 18:
				// Clear download, taking the track back to its start first if it is the current track
				if (audioService != null)
				{
					Playlist currentPlaylist = playlist;
					if (currentPlaylist != null)
					{
						boolean updatePlaylist = false;
						boolean playingSelectedFile = false;
						boolean serviceIsRunningCurrentPlaylist = false;
						if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
						{
							serviceIsRunningCurrentPlaylist = true;
						}
						if (serviceIsRunningCurrentPlaylist && currentPlaylist.isCurrentIndex(position))
						{
							playingSelectedFile = true;
						}
						if (playingSelectedFile)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							updatePlaylist = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(position), 0);
								updatePlaylist = true;
							}
						}

						if (updatePlaylist)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

			case 19:
				// Remove from cache
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Deletion goes through a DELETE intent when the cache service is not
						// bound.
						if (audioCacheService == null)
						{
							Intent cacheIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
						else
						{
							audioCacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(contextItem);
		}

		// return true because we handled the selection
		return true;
	}

	/**
	 * The audio service is bound at most once per start, using the bind flags. The cache service
	 * is bound on every start, and onStop releases it through cacheBound. Each receiver is
	 * registered only when its field is null, which pairs with onStop and onDestroy nulling the
	 * fields they unregister. The playlist receiver may still be registered from before onStop.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Restore the mode from the settings
		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);


		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver =  new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// If the service is already connected this redraws at once. Otherwise onServiceConnected
		// will do it.
		updatePlayerUi();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The position is written on every pause, so restoreListPosition sees the latest top row.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set only when the activity is torn down for a configuration change, and cleared by
		// onPause.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		// Only expandable playlists are refreshed here. A manager status of EXPANDED triggers a
		// new expansion, and SAVED reloads the file with a one-day age limit. Any other status
		// leaves the list as it is.
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Shoutcastradio_1599840786_72956512ca_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * An expandable, loaded playlist is written out unless the manager is saving or expanding it. The
	 * cache sync is cancelled, and both service bindings and the receivers are released. The
	 * cached title and seek bar views are dropped, so they are looked up again later. A null trackTitleView also makes
	 * updatePlayerUi reload the title from the service.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && playlist != null && !Shoutcastradio_1599840786_72956512ca_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}

		if (cacheSyncTask != null)
		{
			// cancel(true) also interrupts the background thread. onPostExecute of a cancelled
			// task does not redraw.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			// Clearing both flags lets the next onStart bind again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}


		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// While the playlist is still loading, the receiver stays registered so the result is not missed.
		if (playlistReceiver != null && playlist != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These cached views are looked up again when next needed. With trackTitleView null,
		// updatePlayerUi reloads the title from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	public void onDestroy()
	{
		// The info lookup is cancelled and the pending item dropped, so no result posts a dialog
		// to a destroyed activity. The playlist receiver kept alive by onStop while loading is
		// unregistered here.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinkTimer.stop();
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Every value written here is read back in onCreate under the same key. The info dialog's
	 * scroll offset is read from the live view only while the dialog is showing, and otherwise the
	 * last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingTrackItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", progressRunning);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Request codes 1 to 3 come from setSoundWithPermission, and pendingRingtoneType holds the
	 * track position for setAsSound. A denial does nothing, other codes go to the base class, and
	 * the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Id 2 fills the track info dialog from the trackInfo fields, showing or hiding each heading,
	 * rule and text section depending on whether its value is empty. Id 3 starts the background
	 * lookup whose result later opens dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleView != null)
						{
							// An empty title is shown as the track_has_no_title string, so the
							// title row never disappears.
							String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title);
							titleView.setText(title);
						}

						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);

							if (textView != null)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);

							if (textView != null)
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								// Restore the saved scroll position
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									scrollView.post(new Runnable()
										{
											@Override
											public void run()
											{
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										});
								}
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case 3:
			{
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem != null)
				{
					// A live stream gets a StreamInfoTask lookup unless its uri is the last one
					// that failed. In that case the dialog opens at once with TrackInfo2.empty(),
					// which shows only the title and description.
					if (audioItem.type.isLiveStream())
					{
						if (isNewBadHtml(audioItem.uri))
						{
							pendingTrackItem = audioItem;
							StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
								{
									@Override
									public void onResult(TrackInfo2 result)
									{
										showTrackInfo(audioItem, result);
									}

									@Override
									public void onError(String url, int errorCode)
									{
										// Recording the failing url makes isNewBadHtml return
										// false for it next time.
										lastBadHtml = url;
									}
								};
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{ audioItem.uri });
						}
						else
						{
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
					}
					else
					{
						// Set pending track item
						pendingTrackItem = audioItem;
						TrackInfoCallback listener = new TrackInfoCallback()
							{
								@Override
								public void onTrackInfo(TrackInfo result)
								{
									// The result is delegated to the ShowTrackInfoCallback class,
									// together with this activity and the item.
									new Shoutcastradio_1599840786_72956512ca$ShowTrackInfoCallback(Shoutcastradio_1599840786_72956512ca.this, audioItem).onTrackInfo(result);
								}
							};
						// Asset tracks are opened through AssetManager. A non-empty playlist
						// folder is prefixed, so folder "radio" and uri "a.mp3" open
						// "radio/a.mp3".
						if (audioItem.isAsset())
						{
							AssetFileDescriptor afd;
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try
							{
								String track = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									track = folder + "/" + track;
								}
								afd = getAssets().openFd(track);
								assetInfoTask.execute(new AssetFileDescriptor[]{ afd });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												// The asset could not be read; show what is known about the track
												showTrackInfo(audioItem, TrackInfo2.empty());
											}
										});
								}
							}
						}
						else
						{
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{ audioItem.uri });
						}
					}
				}
				else
				{
					// With no pending item there is nothing to look up. The removal is posted so
					// it runs after this preparation returns.
					if (handler != null)
					{
						handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// Nothing to look up
									removeDialog(3);
								}
							});
					}
				}
			}
			break;

			default:
				break;
		}
	}

	/**
	 * Id 2 inflates trackInfoView, which onPrepareDialog and onSaveInstanceState read later. Its
	 * OK button and cancelling both clear showingTrackInfo. Id 3 is an indeterminate progress
	 * dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				int layout = R.layout.audio_track_info ;
				trackInfoView = inflater.inflate(layout, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// User clicked Ok button
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							showingTrackInfo = false;
						}
					});
				android.support.v7.app.AlertDialog alert = builder.create();
				dialog = alert;
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							// Cancelling the progress dialog stops a running lookup, drops the
							// pending item and removes dialog 3 so that it is created fresh next
							// time. If no task is running, nothing is cleared.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								// Already in main thread
								removeDialog(3);
							}

						}
					});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes, which the adapter may report for a position it cannot resolve, are
		// ignored.
		if (index < 0)
		{
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu. Each entry uses the action as its group and the track index as
	 * its item id, which is the layout that onContextItemSelected decodes. The ringtone entry also
	 * requires a telephony-capable device.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int resId = v.getId();

			switch (resId)
			{
				// Play hands this activity's playlist to the service before starting it at the
				// playlist's current index, or at 0 without a playlist. Pressing play therefore
				// takes playback over from any other list.
				case R.id.play:
					// Make sure our own playlist is playing
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Class<?> serviceClass = audioService.getClass();
						Intent intent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
						int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", startIndex);
						intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;


				case R.id.pause:
					if (audioService != null)
					{
						Class<?> serviceClass = audioService.getClass();
						Intent playIntent = new Intent(audioService.getPauseAction(), null, this, serviceClass);
						startService(playIntent);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Class<?> serviceClass = audioService.getClass();
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, serviceClass);
						startService(stopIntent);
					}
					break;

				// While the service plays this list, previous and next are sent to the service.
				// Otherwise only the local current index moves and the rows are redrawn.
				case R.id.prev:
					if (isPlayingOurPlaylist())
					{
						Class<?> serviceClass = audioService.getClass();
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, serviceClass);
						startService(prevIntent);
					}
					else
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					break;

				case R.id.next:
					if (isPlayingOurPlaylist())
					{
						Class<?> serviceClass = audioService.getClass();
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, serviceClass);
						startService(nextIntent);
					}
					else
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceMode.MANUAL);
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					break;

				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
				// saved mode returned by getShuffleMode.
				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode handler = getShuffleMode();
					if (handler == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
				break;

				case R.id.indicator_repeat:
					// The repeat indicator cycles from OFF to ONE_TRACK to ALL_TRACKS and back to
					// OFF, and a missing playlist counts as OFF.
					switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Caches the elapsed-time view after the first lookup. The blink timer and progressUpdater use
	 * the same field.
	 */
	private void setTimeText(String text)
	{
		TextView current = currentTimeView;
		if (current == null)
		{
			current = (TextView)findViewById(R.id.time_current);
			currentTimeView = current;
		}
		if (current != null)
		{
			current.setText(text);
		}
	}

	/**
	 * Selects the index in the playlist, reads the item from the adapter, and, when both the item
	 * and the service exist, hands the playlist to the service and starts play at that index.
	 * trackTitleView is cleared so updatePlayerUi reloads the title. If the service is not bound,
	 * the same intent is used to bind, and the UI updates on connection.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Class<?> serviceClass = audioService.getClass();
			Intent intent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
			intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	/**
	 * The text is also stored in statusText, which onSaveInstanceState keeps and the Stopped
	 * handling compares against.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		TextView titleView = trackTitleView;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
			trackTitleView = titleView;
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Only the three RingtoneManager types have names, and any other value throws
	 * IllegalArgumentException. setAsSound passes only those three.
	 */
	private String getSoundTypeName(int soundType)
	{
		int typeResId = 0;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeResId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(typeResId);
	}

	/**
	 * May be called when a lookup task finishes. The task fields are cleared at once, and the
	 * dialog work is posted to the handler. The title becomes the track title, then two line
	 * separators, then the live song title when there is one. The stream text has five lines:
	 * status, current and unique listeners, peak, max and bitrate. A non-zero status selects
	 * the online wording. Artist, album and year are blanked so those sections stay hidden, and
	 * the scroll position starts at 0.
	 */
	void showTrackInfo(final AudioItem track, final TrackInfo2 result)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);

						String shoutcastText = "";
						if (result != null && result != TrackInfo2.empty())
						{
							String nl = System.getProperty("line.separator");
							String title = track.title;

							String liveTitle = result.getSongTitle();
							if (liveTitle.length() > 0)
							{
								title += nl + nl + liveTitle;
							}

							shoutcastText = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + nl
								+ getString(R.string.metadata_bitrate, result.bitrate);

							trackInfoTitle = title;
						}
						else
						{
							// result is null or empty
							trackInfoTitle = track.title;
						}

						trackInfoShoutcast = shoutcastText;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = track.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						// The fields above must be set before showDialog(2), because
						// onPrepareDialog reads them to fill the dialog.
						showDialog(2);

						isNewBadHtml(track.uri);
					}
				});
		}
	}

	/**
	 * Hands newPlaylist to the service and carries over the service's playback position. If the
	 * service holds some other playlist, not newPlaylist itself and not the same as newPlaylist, it
	 * is left alone and nothing is handed over. Otherwise the service's current track is looked up
	 * in newPlaylist by item, then by uri, and selected there. The player state is copied before
	 * the service takes the new list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				if (serviceList != newPlaylist)
				{
					if (!serviceList.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Keep the service's current track selected in the new playlist
					int serviceTrackIndex = serviceList.getCurrentIndex();
					// The service's index is trusted only if the item there is still the service's
					// current item. For example, if index 3 now holds a different track, the
					// current track is searched in newPlaylist by item and then by uri, giving -1
					// when it is absent. An invalid index leaves the selection of newPlaylist
					// unchanged.
					if (serviceTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null)
						{
							serviceTrackIndex = newPlaylist.indexOf(serviceTrack);
							if (serviceTrackIndex == -1)
							{
								serviceTrackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
							}
						}
						else
						{
							serviceTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(serviceTrackIndex))
					{
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Does nothing unless the service runs this playlist. With a track it shows the title if none
	 * is shown, and the position, with -1 shown as "0:00". While playing it schedules
	 * progressUpdater after 1000 ms. Finally the buttons are set from isPlaying.
	 */
	private void updatePlayerUi()
	{
		if (audioService != null && isPlayingOurPlaylist())
		{
			if (audioService.hasTrack())
			{
				// If the text isn't set, it might need to be
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentTime = audioService.getPosition();
				setTimeText((currentTime != -1) ? TimeFormatter.format(currentTime) : "0:00");

				TextView timeView;
				if (audioService.isPlaying() && (timeView = currentTimeView) != null)
				{
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * The view is made visible when the blinking stops, so a stop can never leave the time hidden.
	 * Without a cached time view the timer keeps running.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Clears the seek bar, finding it first if needed, and the time text. The Stopped broadcast
	 * calls it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Seeds the manager with an empty playlist built with the same settings as onCreate, before
	 * starting the EXPAND action with the resource array ids and the JSON file name.
	 * SAVE_AFTER_EXPANDING asks the manager to write the result. The spinner started here stops on
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Shoutcastradio_1599840786_72956512ca_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetPath = "Shoutcastradio_1599840786_72956512ca/radio_playlist_51";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Shoutcastradio_1599840786_72956512ca_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
			R.array.Shoutcastradio_1599840786_72956512ca_track_files);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Shoutcastradio_1599840786_72956512ca_track_titles);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Shoutcastradio_1599840786_72956512ca_track_descriptions);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Shoutcastradio_1599840786_72956512ca_track_types);

		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840786_72956512ca_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps its playlist, then scrolls to the
	 * saved row. When a service is bound, a pending autoplay index starts only if the service is
	 * stopped, or paused on another list. Once a service is present, the index and
	 * autoExpandPending are both consumed.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView != null)
		{
			if (playlistView.getAdapter() == null)
			{
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599840786_72956512ca));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			restoreListPosition();

			if (playlist != null && audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean matchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !matchesPlaylist ))
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (autoExpandPending)
				{
					boolean matchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !matchesPlaylist ))
					{
						playTrackAt(0);
					}
				}
				autoExpandPending = false;
			}
		}
	}

	private SharedPreferences getAppPrefs()
	{
		// A named file in private mode (0) keeps the shuffle and repeat modes, and getShuffleMode
		// reads them back.
		return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", 0);
	}

	/**
	 * The new mode goes to the local list, to the service's list (which may be another playlist),
	 * and to preferences. commit writes synchronously, so the next getShuffleMode sees it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Set the local playlist
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		// Set the service playlist
		Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The repeat mode goes to the service, to the local list and to preferences under REPEAT_MODE,
	 * and a non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		// Set the local playlist
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The manager reads the static playlist, so setCurrentPlaylist must come before startService.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.action.SAVE",
			null, this, Shoutcastradio_1599840786_72956512ca_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840786_72956512ca_playlist.json");
		Shoutcastradio_1599840786_72956512ca_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True only when the service is bound, a playlist exists and isSamePlaylist matches it with
	 * the service's list.
	 */
	private boolean isPlayingOurPlaylist()
	{
		boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return result;
	}

	/**
	 * The stored preference wins. A stored string that is not a ShuffleMode name makes valueOf
	 * throw. Without a stored value the mode comes from the local playlist, then the service, and
	 * otherwise SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String savedMode = getAppPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode result = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}

		}
		return result;
	}

	private void restoreListPosition()
	{
		// Get the listIndex from the saved state.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so
			// row 0 is stored instead.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1)
				topIndex = 0;
			// Save the current state of the list being displayed.
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", topIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Commit the changes in SharedPreferences.
					editor.commit();
				}
			}
		}
	}

	/**
	 * A device without a TelephonyManager counts as having phone service. Otherwise any phone type
	 * except PHONE_TYPE_NONE counts.
	 */
	private boolean hasPhoneService()
	{
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	/**
	 * True only for MEDIA_MOUNTED, so read-only media counts as unavailable.
	 */
	private static boolean isStorageMounted()
	{
		boolean result = false;
		String storage = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storage))
		{
			result = true;
		}

		return result;
	}

	/**
	 * With a refresh item present its action view is expanded at once. Otherwise progressRunning
	 * asks onCreateOptionsMenu to start it once the item exists.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
		else
		{
			// Start it once the menu is created
			progressRunning = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * Handles player broadcasts. Every broadcast is ignored while the service is not playing this
	 * activity's playlist, so a different playlist's playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingOurPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);

				// STATE must be a PlaybackState name. Preparing and Playing show the pause button
				// and stop blinking, Paused shows play and starts blinking, and Stopped resets the
				// progress and clears the title.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Playing:
						updatePlayerUi();
						updatePlayControls(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayControls(false);
						startBlinking();
						break;

					case Stopped:
						resetProgress();
						updatePlayControls(false);
						stopBlinking();
						// Clear the title once playback stops
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Every state change redraws the rows, so per-track indicators follow the player.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar is updated only while it is cached, and the time text is always
				// updated.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String track = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While stopped, new text is replaced
				// by "" unless the title is empty or already the placeholder. For example, with
				// the title "Song" and the player stopped, an update clears the title.
				if (track == null || track.length() == 0)
				{
					track = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					// Ignore new text while stopped
					if (statusText == null || statusText.equals(getString(R.string.no_track)))
					{
					}
					else track = "";
				}
				setTrackTitle(track);
			}
			else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action))
			{
				// The title follows with the now playing text broadcast
			}
			else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Takes the service instance from the binder's serviceReference. If the service already holds
	 * a non-empty copy of this playlist, the activity adopts that copy so both share one object.
	 * If the service holds no list, or an empty one, the activity hands over its own. A different
	 * non-empty list is left alone, and pending autoplay requests are then served.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();


			if (audioService != null && isPlayingOurPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.isSamePlaylist(serviceList))
					{
						// Use the service's copy of our playlist
						playlist = serviceList;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// Copy our playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0)
				{
					// A pending autoplay index starts only when the service is stopped, or paused
					// on another list. Both pending flags are cleared afterwards.
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoExpandPending = false;
				}
				else if (autoExpandPending)
				{
					playTrackAt(0);
					autoExpandPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Switches the cache service to audio_cache.dat and merges in this activity's own cache file,
	 * then starts the sync task. The merge comes first so the sync sees every record.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Shoutcastradio_1599840786_72956512ca_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Shoutcastradio_1599840786_72956512ca.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			adSession = null;
		}
	};

	/**
	 * Shows the service position, with -1 shown as "0:00" on the time text while the seek bar
	 * still receives -1. It reposts itself every 1000 ms on the seek bar, or on the time view when
	 * there is none, and the chain ends once the service is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentTime = audioService.getPosition();
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setTimeText(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(currentTime);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int currentTime = audioService.getPosition();
					if (currentTime != -1)
					{
						setTimeText(TimeFormatter.format(currentTime));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						TextView textView = currentTimeView;
						textView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than ageInMilliSecs. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long ageInMilliSecs)
	{
		Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840786_72956512ca.PlaylistManager.action.LOAD",
			null, this, Shoutcastradio_1599840786_72956512ca_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840786_72956512ca_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliSecs);
		startService(intent);
	}

}
