/*
 * Runs one radio playlist screen: a RecyclerView of tracks, a small player bar, and menus for
 * sharing, track info, ringtones and caching. Playback lives in a bound AudioService and cached
 * files in a bound AudioCacheService; both are reached through ServiceConnections set up in
 * onStart and dropped in onStop. The playlist is built straight from resource arrays or, when it
 * holds expandable items, comes from a playlist manager service that loads, expands and saves it
 * and answers through local broadcasts. Service state arrives as broadcasts that the inner
 * receivers turn into button, seek bar and status text updates, but only while the service's
 * playlist is the one shown here. Track info lookups start from onPrepareDialog behind a managed
 * progress dialog and end in a managed track info dialog.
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

/**
 * Serves as its own listener for the player bar buttons, row taps and row long presses;
 * refreshPlaylistView passes this activity into the PlaylistAdapter constructor, so onItemClick
 * and onCreateItemContextMenu are reached from the adapter's rows. Fields are used on the main
 * thread, except that CacheSyncTask reads the playlist and both service references from its
 * background thread.
 */
public class Shoutcastradio_1599840759_8c5776eaff extends MivorioActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener
{
	private static boolean startupFlag = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" key each time.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Ids for the activity's managed dialogs: showDialog creates each one through onCreateDialog
	 * and runs onPrepareDialog on every show, while removeDialog discards the instance so the next
	 * showDialog builds a new one.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_PROGRESS = 3;

	/**
	 * Group ids pick the action in onContextItemSelected, while each menu item's id carries the
	 * playlist position. onCreateItemContextMenu adds only the track info, ringtone, notification,
	 * alarm and share groups; the other groups are still handled when an item with that group id
	 * arrives.
	 */
	private final static int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private final static int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private final static int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private final static int CONTEXT_MENU_GROUP_SHARE_TRACK = 4;
	private final static int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private final static int CONTEXT_MENU_GROUP_ADD_TO_CACHE = 11;
	private final static int CONTEXT_MENU_GROUP_DOWNLOAD_FOR_CACHE = 12;
	private final static int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private final static int CONTEXT_MENU_GROUP_PLAY_NOW = 14;
	private final static int CONTEXT_MENU_GROUP_RESUME = 15;
	private final static int CONTEXT_MENU_GROUP_PAUSE = 16;
	private final static int CONTEXT_MENU_GROUP_STOP = 17;
	private final static int CONTEXT_MENU_GROUP_RESET_CACHE = 18;
	private final static int CONTEXT_MENU_GROUP_DELETE_CACHE = 19;

	/**
	 * Keys in the getAppPreferences file; values are stored as enum names from name(), and
	 * getShuffleMode turns the shuffle one back with valueOf.
	 */
	private final static String SHUFFLE_MODE_PREFERENCE_KEY = "PLAYLIST_MODE";
	private final static String REPEAT_MODE_PREFERENCE_KEY = "REPEAT_MODE";
	
	/**
	 * Last text passed to setStatusText, kept even when the title view is not found, so it
	 * survives in the "StatusText" bundle entry and can be compared with the no_track string by
	 * the receivers.
	 */
	private String statusText;

	/**
	 * Background color of the music controls, updated only when onToolbarSwatchReady receives
	 * something other than -1.
	 */
	private int toolbarColor;
	private boolean cacheBound;
	/**
	 * Set in cacheServiceConnection. While it is null, the cache actions fall back to starting
	 * AudioCacheService with an intent, except cancel download, which then does nothing.
	 */
	private AudioCacheService audioCacheService;
	
	/** Receiver for notifications from audio service. */
	private AudioServiceReceiver audioReceiver;
	/** Receiver for notifications from ringtone service. */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Unlike the other two receivers, this one may stay registered through onStop while no
	 * playlist has arrived, so onDestroy also unregisters it.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	
	/** Local broadcast instance. */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Created anew on every cache service connection and cancelled in onStop; its doInBackground
	 * loops check isCancelled between items.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Track info dialog contents, filled by showTrackInfo, written to the bundle in
	 * onSaveInstanceState and read back in onCreate so a recreated dialog shows the same text and
	 * scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up; set when the track info menu action fires and cleared by
	 * showTrackInfo or a cancel. It is parcelled as "GettingTrackInfo", and a restored value makes
	 * onCreate treat the screen as mid-lookup.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it with
	 * interruption allowed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's URI by isNewHtml; a match makes onPrepareDialog skip the
	 * stream query and show empty info. Marked volatile so a value written on another thread is
	 * seen by the main thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the listing has expandable items; then the playlist comes from the playlist
	 * manager service, is saved in onStop and is reloaded or re-expanded in onRestart. Persisted
	 * as "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * onCreate resets this to false; when true, refreshPlaylistView and the audio service
	 * connection start track 0, and both clear it afterwards.
	 */
	private boolean autoExpandPending;
	
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	
	/** A reference to the RecyclerView displaying the playlist. */
	protected RecyclerView playlistView;
	/** A reference to the RecyclerView's layout manager. */
	protected LinearLayoutManager layoutManager;
	
	/** Reference to the refresh menu item. */
	private MenuItem refreshMenuItem;
	/** True if the progress on the refresh menu item should start once the item is ready. */
	private boolean progressRunning;
	/** True if we need to show the refresh menu option. */
	private boolean needRefreshAction;
	
	/**
	 * True while the track info dialog is meant to be up; its OK and cancel handlers clear it, and
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Holds StationNames.getDefaultIndex, fetched in onCreate while still -1; it is passed to
	 * StationNames.getName to build the fallback share text.
	 */
	int defaultColor = -1;
	/**
	 * Both hold -1 when nothing is pending. pendingPermissionRequest keeps the
	 * PERMISSIONS_REQUEST_* code (1 to 3) and pendingRingtoneType keeps the playlist position, so
	 * the write-settings and storage permission round trips can resume the same request.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	
	/** A Toast object to use for displaying quick messages. It is re-used to ensure messages are overwritten. */
	private Toast toast = null;
	
	/** Playlist object reflecting state of currently displayed listing. */
	private Playlist playlist;
	private CacheConnection adSession;
	
	/** Color applied to the player controls. */
	private int primaryColor = -536870913;
	/** Accent color derived from the toolbar theme. */
	private int accentColor = -536870913;
	
	/**
	 * serviceBindRequested stops onStart from binding again before the connection callback sets
	 * serviceBound; onStop resets both only after a completed bind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	/** Seekbar inside music widget. */
	private SeekBar seekBar;
	/** Text view displaying current track position. */
	private TextView currentTimeView;
	/** Text view displaying track title, station or status info. */
	private TextView trackTitleView;
	/** Play button */
	private ImageButton playButton;
	/** Pause button */
	private ImageButton pauseButton;
	/** Stop button */
	private ImageButton stopButton;
	
	/**
	 * These flags gate both the context menu entries and the matching handlers in
	 * onContextItemSelected; ringtone, notification and alarm start off, sharing starts on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	
	/** Audio Service instance. */
	private AudioService audioService;

	/** Flag to manage visibility of blinking text view. */
	private boolean blinkVisible = false;
	/** Timer to blink the Text view displaying current track position. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time text between visible and invisible, so the blink rate is
			// the timer's period; nothing happens until currentTimeView has been looked up.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created with the no-argument constructor on the thread that builds the activity, so posted
	 * runnables run on that thread's looper, the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation read once in onCreate; stays -1 when the default display is unavailable.
	 */
	private int displayRotation = -1;
	
	/** If not -1, then when the playlist loads we should auto-play the specified track index. */
	private int autoPlayTrack = -1;
	
	/**
	 * Updates the displayed current position and progress. Re-posts itself every second while playing.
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
					// getPosition returns -1 when there is no position; the time text then resets
					// to 0:00.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposts itself one second later only while the service reports playing, so
					// the chain ends by itself after pause or stop; refreshPlaybackUi starts it
					// again.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					// Without a seek bar only the time text is updated, on the same one-second
					// schedule.
					int position = audioService.getPosition();
					if (position != -1)
						setCurrentTimeText(TimeFormatter.format(position));
					else
						setCurrentTimeText("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Builds the listening_to share text. Details follow the title in brackets, joined by ", " in
	 * the order album, artist, year, and a remote item's URI follows after a space. For example, title
	 * "Song", album "Live", no artist, year "1999" and remote uri "u" give "Song (Live, 1999) u" inside the
	 * listening_to string. Without a title only the URI is used, and a null item gives an empty
	 * argument.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Stays empty when neither a title nor a URI is available.
		String title = "";
		if ((item != null) && (item.title != null) && (item.title.length() > 0))
		{
			title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);
			
			// Parts join only when non-empty, and the first present one opens the bracket without
			// a comma. Example: no album, artist "A" and year "2001" turn title "T" into "T (A,
			// 2001)".
			if (hasAlbum || hasArtist || hasYear)
			{
				title += " (";
				if (hasAlbum)
				{
					title += album;
					if (hasArtist)
						title += ", " + artist;
					if (hasYear)
						title += ", " + year;
				}
				else if (hasArtist)
				{
					title += artist;
					if (hasYear)
						title += ", " + year;
				}
				else if (hasYear)
					title += year;
				title += ")";
			}
			if (item.isRemote())
			{
				if (title.length() > 0)
					title += " ";
				title += item.uri;
			}
		}
		else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
			title = item.uri;
		
		return getString(R.string.listening_to, title);
	}
	
	/**
	 * Starts or resumes a ringtone-style assignment. The request code and position are stored
	 * first so every path can finish later: with storage permission granted the code picks a
	 * RingtoneManager type and applyRingtone runs at once; when a rationale is needed a dialog
	 * asks before requesting; otherwise the permission is requested directly with the code as
	 * request code and onRequestPermissionsResult continues from there.
	 */
	private void requestRingtone(int ringtoneType, int position)
	{
		pendingPermissionRequest = ringtoneType;
		pendingRingtoneType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				};

				DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored code as request code, so
								// onRequestPermissionsResult maps it back to the ringtone type.
								ActivityCompat.requestPermissions(Shoutcastradio_1599840759_8c5776eaff.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), okCancelListener, cancelListener);
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
		}
		else
		{
			// Codes match PERMISSIONS_REQUEST_RINGTONE, _NOTIFICATION and _ALARM. Example: code 2
			// with position 5 sets item 5 as the notification sound; any other code does nothing
			// but still clears the pending pair.
			switch (ringtoneType)
			{
				case 1:
					applyRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					applyRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					applyRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Clear properties for pending permission request.
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}	

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing how old a saved
	 * copy may be in milliseconds. The outcome comes back to PlaylistManagerReceiver as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599840759_8c5776eaff_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840759_8c5776eaff_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

    /**
     * Clears the lookup state at once, then on the main thread drops the progress dialog and fills
     * the dialog fields before showDialog, because onPrepareDialog reads those fields to fill the
     * view.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler == null)
		    ;
		else
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS);
					// TrackInfo2.empty() is compared by identity and treated like null: only the
					// item title shows and the stream section stays hidden.
					if ((info != null) && (info != TrackInfo2.empty()))
					{
						String nl = System.getProperty("line.separator");
						// A non-empty song title goes under the item title after a blank line.
						// Example: item "Station" and song "Tune" give "Station", two line
						// separators, then "Tune".
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + nl + nl + info.getSongTitle() : item.title;
						StringBuilder shoutcastInfoBuilder = new StringBuilder();
						// Any non-zero status reads as online; the lines after it give current and
						// unique listeners, peak, maximum and bitrate, one per line.
						shoutcastInfoBuilder = shoutcastInfoBuilder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						trackInfoShoutcast = shoutcastInfoBuilder.append(nl).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(nl).append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(nl).append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(nl).append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared on every path here, so onPrepareDialog
					// hides those sections for dialogs opened through this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The item's URI also becomes the player bar's status text.
					setStatusText(item.uri);
				}
			});
		}

    }

	/**
	 * Set the shuffle mode for the playlist.
	 * @param shuffleMode The shuffle mode to set.
	 * @param messageOrNull Optional message to display using a toast message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageOrNull)
	{
		// The mode goes to the activity's playlist and separately to the service's playlist, since
		// the two may be different objects, then into preferences so getShuffleMode returns it
		// before either playlist exists. commit writes synchronously.
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		if (audioService != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
				servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE_PREFERENCE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if ((messageOrNull != null) && (messageOrNull.length() > 0))
			showMessage(messageOrNull);
	}
	
	/**
	 * A null URI returns false, so it is never queried; otherwise the result is false only when
	 * the URI equals lastBadHtml.
	 */
	private boolean isNewHtml(String html)
	{
		boolean result = false;
		if (html != null)
			result = !html.equals(lastBadHtml);
		return result;
	}

	/**
	 * Unlike setShuffleMode, the service receives the mode through its own setRepeatMode rather
	 * than a field on its playlist. The mode is persisted under REPEAT_MODE as its enum name, and
	 * the toast shows only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageOrNull)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREFERENCE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		
		if ((messageOrNull != null) && (messageOrNull.length() > 0))
			showMessage(messageOrNull);
	}

	// region Permissions

	private final static int PERMISSIONS_REQUEST_RINGTONE = 1;
	/**
	 * Codes 1 to 3 serve both as the ringtone-type selectors in requestRingtone and as permission
	 * request codes; 50 is the activity result code for returning from the system write-settings
	 * screen.
	 */
	private final static int PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private final static int PERMISSIONS_REQUEST_ALARM = 3;
	private final static int ModificationPermissionRequestCode = 50;

	/**
	 * Shows a confirmation before sending the user to the system screen that grants write-settings
	 * access for this package. The pending code and position are stored first; onActivityResult
	 * resumes through requestRingtone if access was granted, and declining or cancelling clears
	 * them.
	 */
	private void showWriteSettingsDialog(int ringtoneType, int position)
	{
		pendingPermissionRequest = ringtoneType;
		pendingRingtoneType = position;
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		};

		DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
						startActivityForResult(intent, ModificationPermissionRequestCode);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), okCancelListener, cancelListener);
	}

	/**
	 * Before Android 6.0 (API 23) the permission needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Both buttons share one listener that branches on the button id; a back press or outside
	 * touch reaches the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okCancelListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, okCancelListener).setNegativeButton(android.R.string.cancel, okCancelListener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	// endregion

    private boolean hasTelephony()
    {
        // A null TelephonyManager counts as telephony present, so only a device reporting
        // PHONE_TYPE_NONE blocks ringtones.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the fully mounted state counts; read-only or absent storage fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
	/**
	 * Update the state of the play and pause buttons.
	 * @param playing True to show pause button, false to show play button.
	 */
	private void updatePlayButtons(boolean playing)
	{
		// Pause shows only when playing and the service's playlist is this screen's. Example: the
		// service playing another playlist leaves the play button visible here. The button fields
		// are filled here if still null.
		boolean currentPlaylistActive = playing && isCurrentPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(currentPlaylistActive ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(currentPlaylistActive ? View.VISIBLE : View.GONE);
	}

	/**
	 * Apply the color to the player controls. A value of -1 takes the color from the toolbar theme.
	 */
	private void applyToolbarColor(int textAndWidgetColor)
	{
		// With -1 the color comes from the toolbar theme's text color; if the theme attribute is
		// missing, primaryColor keeps its earlier value. accentColor starts as primaryColor and is
		// refined from the theme, but only primaryColor is applied to the controls below.
		if (textAndWidgetColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				textAndWidgetColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = textAndWidgetColor;
			}
		}
		else
			primaryColor = textAndWidgetColor;
		accentColor = primaryColor;

		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		
       	// Fresh lookups into locals that shadow the button fields; the fields themselves are not
       	// changed.
       	ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackInfoText = (TextView) findViewById(R.id.track_title);
		if (trackInfoText != null)
			trackInfoText.setTextColor(primaryColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(primaryColor);

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		// -1 means no toolbar color, so the controls keep their background; the text color passes
		// through unchanged, and -1 there makes applyToolbarColor use the theme.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = ((LinearLayout) findViewById(R.id.music_controls));
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}
        applyToolbarColor(textColor);
	}

    /**
     * Called when it is time to apply a ringtone to the selected audio item.
     * @param position The selected item to apply as ringtone etc.
     * @param ringtoneType One of the RingtoneManager.TYPE_* values.
     */
    private void applyRingtone(int position, int ringtoneType)
    {
    	// Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and
    	// for the ringtone type a device with telephony. The first failure shows a long toast;
    	// otherwise SetRingtoneService receives the item, the playlist's folder and the type.
    	// getRingtoneTypeName throws for other types, so callers pass only the three
    	// RingtoneManager constants.
    	if (isExternalStorageMounted())
    	{
    		if (playlist != null)
    		{
    			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    			if (item != null)
    			{
    				if (item.type.isLiveStream())
	    				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    				else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
	    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				else
	    	        {
	    	        	Intent intent = new Intent(this, SetRingtoneService.class);
	    	        	intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
	    	        	intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    	        	intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    	        	startService(intent);
	    	        }	
    			}
    			else
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		}
    		else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
    
	/**
	 * Update the text view for the current track position.
	 * @param text The formatted current track time.   
	 */
	private void setCurrentTimeText(String text)
	{
		// We need to be able to lazily retrieve the Text view from the layout:
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Show a quick toast message to the user.
	 * @param message The message to show.
	 */
	private void showMessage(String message)
	{
		// Empty and null messages are dropped. One Toast is created and reused, so a new message
		// replaces the one on screen instead of queueing behind it.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
    /**
     * Called back when user selects one of the items in the playlist. This starts playing the selected track.
     * @param position The position of the selected item in the playlist.
     */
    @Override
    public final void onItemClick(int position)
    {
    	// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    	if (position < 0)
    		return;
    	
		playTrack(position);    	
		getEventName();
		getActivityTitleForAnalytics();
    }
    
    /**
	 * Called to populate the context menu for individual tracks in the playlist.
	 * 
	 * @param menu
	 *            The menu that will have items added by this call.
	 * @param position
	 *            The position of the item in the playlist for which this menu
	 */
    @Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Every entry's item id is the playlist position and its group id the action, which is how
		// onContextItemSelected recovers both. An invalid position adds nothing; a null item keeps
		// the generic header and drops the track info entry.
		if ((playlist == null) || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// The ringtone entry also needs telephony, matching the check applyRingtone makes later.
		if (ringtoneAllowed && hasTelephony())
			menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		
		if (notificationAllowed)
			menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		
		if (alarmAllowed)
			menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		
		if (shareAllowed)
			menu.add(CONTEXT_MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share) ;
	}
	
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1599840759_8c5776eaff_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false; 
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true; 
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// Only the write-settings return is handled. If access is now granted and a request is
		// pending, requestRingtone runs again and may still ask for the storage permission;
		// otherwise the pending pair is cleared. super receives every result.
		switch (requestCode)
		{
			case ModificationPermissionRequestCode:

				if (canWriteSettings())
				{
					if ((pendingPermissionRequest != -1) && (pendingRingtoneType != -1))
						requestRingtone(pendingPermissionRequest, pendingRingtoneType);
				}
				else
				{
					// Clear properties for pending permission request.
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
    	if (view == null)
    		return;
    	// Null views are ignored; each control is identified by its layout id.
    	switch (view.getId())
    	{
		case R.id.play:
			if (audioService != null)
			{
				// Play hands this screen's playlist to the service, then starts the play action at
				// the playlist's current index, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
				startService(intent);			
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;
		case R.id.prev:
			// When the service is on this playlist, previous and next go to the service; otherwise
			// only the local cursor moves and the list redraws, without starting playback.
			// isCurrentPlaylistActive also guarantees audioService is non-null here.
			if (isCurrentPlaylistActive())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;
		case R.id.next:
			if (isCurrentPlaylistActive())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;
		case R.id.indicator_shuffle:
			// Toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
			// getShuffleMode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			break;
		case R.id.indicator_repeat:
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
			// as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF; 
			switch (repeatMode)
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
    	}
    }
        
	/**
	 * Called when user selects an option from the context menu for a track.
	 * 
	 * @param item
	 *            The item that was selected.
	 * @return True if the item was handled, else false to allow other
	 *         listeners to handle it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids carry playlist positions; -1 marks entries from other menus, which go to super.
		int position = item.getItemId();
		boolean handled = true;
		if (position == -1)
			handled = super.onContextItemSelected(item);
		else
		{
			switch (item.getGroupId())
			{
			case CONTEXT_MENU_GROUP_TRACK_INFO :
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
                        // Only the item is stored here; showing DIALOG_PROGRESS runs
                        // onPrepareDialog, which starts the lookup for it.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_RINGTONE:
				// On Android 6.0 and later the write-settings grant comes first, and
				// requestRingtone then handles storage permission. Each of these cases does
				// nothing unless its allowed flag is set.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						requestRingtone(PERMISSIONS_REQUEST_RINGTONE, position);
					else
						showWriteSettingsDialog(PERMISSIONS_REQUEST_RINGTONE, position);
                }
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						requestRingtone(PERMISSIONS_REQUEST_NOTIFICATION, position);
					else
						showWriteSettingsDialog(PERMISSIONS_REQUEST_NOTIFICATION, position);
                }
				break;
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						requestRingtone(PERMISSIONS_REQUEST_ALARM, position);
					else
						showWriteSettingsDialog(PERMISSIONS_REQUEST_ALARM, position);
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE_TRACK:
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            // Falls back to text built from StationNames.getName with
                            // defaultColor. A missing playlist or item shows a toast and nothing
                            // is shared.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
			case CONTEXT_MENU_GROUP_ADD_TO_CACHE:
				if (playlist != null)
            	{
					AudioItem audioItem = playlist.getItem(position);
					// Only cacheable items that are not live streams are queued; anything else is
					// ignored without a message.
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
					    // Each PendingIntent gets its own request code from RequestCodes.next(),
					    // so it is not matched to an earlier PendingIntent for the same service,
					    // whose old extras would otherwise be reused.
					    int code = RequestCodes.next();

                        Playlist streamingAudioPlaylist = playlist;
                        boolean autoplay = true;
						String title = audioItem.title;
                        // The play intent carries what the audio service needs to start this track
                        // later: index, playlist id, the manager's key prefix, the title when
                        // non-empty and a PendingIntent that reloads the playlist file. It is
                        // wrapped in a PendingIntent and handed to the cache download with
                        // autoplay on.
                        Intent play = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
                        play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
						if (streamingAudioPlaylist != null)
                            play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", streamingAudioPlaylist.id);
						play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840759_8c5776eaff_PlaylistManager.getKeyPrefix());
						if ((title != null) && !title.isEmpty())
                            play.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
						Intent loadIntent = Shoutcastradio_1599840759_8c5776eaff_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599840759_8c5776eaff_playlist.json");
                        play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, code, play, 0);
					    if (playIntent != null)
						{
                            // The bound cache service is called directly; without a binding, the
                            // same request goes out as a DOWNLOAD intent with the URI, autoplay
                            // flag and play PendingIntent.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, autoplay, playIntent);
                            else
                            {
                                Intent download = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", autoplay);
                                download.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", playIntent);
                                startService(download);
                            }
							getEventName();
							getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
            	}
				break;
            case CONTEXT_MENU_GROUP_DOWNLOAD_FOR_CACHE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Same download path without autoplay or a play intent; live streams and
                    // non-cacheable items are skipped.
                    if ((audioItem != null) && audioItem.isCacheable())
                    {
                        if (!audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.startDownload(audioItem.uri);
                            else
                            {
                                Intent download = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                                startService(download);
                            }
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if ((playlist != null) && (audioCacheService != null))
            	{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			case CONTEXT_MENU_GROUP_DELETE_CACHE:
				if (playlist != null)
            	{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
                        // Deletion falls back to a DELETE intent when the cache service is not
                        // bound.
                        if (audioCacheService != null)
                            audioCacheService.deleteCache(audioItem.uri);
                        else
                        {
                            Intent delete = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                    }
            	}
				break;
			// For the service's current track on this playlist, the service position resets and
			// autoplay is turned off, and the cached progress is zeroed if the cache service is
			// bound. For other tracks only the cached progress is zeroed, which needs the cache
			// service. The list redraws only when something changed.
			case CONTEXT_MENU_GROUP_RESET_CACHE:
				if ((audioService != null) && (playlist != null))
            	{
					boolean updated = false;
                	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                	{
    					audioService.playerType = 3;
    					audioService.setAutoPlay(false);
    					audioService.resetPosition();
    					if (audioCacheService != null)
    						audioCacheService.setProgress(playlist.getUri(position), 0);
    					updated = true;
                	}
                	else if (audioCacheService != null)
                	{
    					audioCacheService.setProgress(playlist.getUri(position), 0);
    					updated = true;
                	}
            		if (updated)
            		{
	                	RecyclerView.Adapter adapter = playlistView.getAdapter();
	                	if (adapter != null)
	                		adapter.notifyDataSetChanged();
            		}
            	}
				break;
			case CONTEXT_MENU_GROUP_PAUSE:
				// Pause and stop act only on the track the service is currently on in this
				// playlist; other positions are ignored.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            	{
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_GROUP_STOP:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            	{
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Play now and resume share one path through playTrack.
			case CONTEXT_MENU_GROUP_PLAY_NOW:
			case CONTEXT_MENU_GROUP_RESUME:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			default :
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		return handled;
	}

	/**
	 * Builds the screen in a fixed order: player bar from the view stub, button listeners,
	 * playlist view, restored bundle state, then the playlist itself, either requested from the
	 * manager service or built from resources. The playlist view must exist before
	 * refreshPlaylistView runs in the non-expandable branch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The local broadcast manager must exist before onStart registers the receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Shoutcastradio_1599840759_8c5776eaff_activity_title);
		
	    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
	    if (musicControls != null)
	    {
	    	// radio_controls replaces the stub; NO_ID keeps the id declared in that layout instead
	    	// of assigning a new one, and a null result hides the stub.
	    	musicControls.setLayoutResource(R.layout.radio_controls);
	    	musicControls.setInflatedId(View.NO_ID);
	        View view = musicControls.inflate();
	    	if (view == null)
	    		musicControls.setVisibility(View.GONE);
	    }
        if (playButton == null)
        	playButton = (ImageButton) findViewById(R.id.play);
 		if (playButton != null)
 			playButton.setOnClickListener(this);
        if (pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);
 		if (pauseButton != null)
 			pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Let's get the playlist view inflated:		
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = StationNames.getDefaultIndex(this);
        boolean restoreProgress = false;

        if (savedInstanceState != null)
		{
            // restoreProgress becomes true when the track info dialog was showing or a lookup was
            // pending; it later changes the maximum age passed to the playlist load to 0.
            restoreProgress = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreProgress;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            if (this.pendingTrackItem != null)
            	restoreProgress = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setStatusText(this.statusText);
			this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
    	
        Intent intent = getIntent();
        if (intent != null)
        {
            // Track to play automatically once the playlist is ready, if any.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoExpandPending = false;
        
        // When the manager is already loading or expanding, no second request is sent; its result
        // arrives through PlaylistManagerReceiver.
        if (!Shoutcastradio_1599840759_8c5776eaff_PlaylistManager.isLoadingOrExpanding(this)) 
        {
			// Load the playlist if our listing contains expandable items:
			playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840759_8c5776eaff_track_types, R.array.Shoutcastradio_1599840759_8c5776eaff_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86,400,000 ms is one day, so a saved playlist up to a day old is accepted; a
				// restored track info state passes 0 instead.
				startPlaylistLoad(restoreProgress ? 0L : 86400000L);
			}
			else
			{
                // Create non-expandable playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable listings are built synchronously from the four resource arrays;
                // the expander settings match those in startPlaylistExpand, including the id set
                // to the activity's class name.
                expander.assetPath = "Shoutcastradio_1599840759_8c5776eaff/radio_playlist_50";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(
					this,
					R.array.Shoutcastradio_1599840759_8c5776eaff_track_files,
					R.array.Shoutcastradio_1599840759_8c5776eaff_track_titles,
					R.array.Shoutcastradio_1599840759_8c5776eaff_track_descriptions,
					R.array.Shoutcastradio_1599840759_8c5776eaff_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
        }
    	else
    	{
    		// Only a fresh start recomputes these; on recreation the bundle values read above
    		// stand.
    		if (savedInstanceState == null)
    		{
				needRefreshAction = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840759_8c5776eaff_track_types, R.array.Shoutcastradio_1599840759_8c5776eaff_track_files);
				playlistExpandable = needRefreshAction;
    		}

	        // A running expansion gets the refresh progress indicator now; PLAYLIST_EXPANDED or an
	        // ERROR_EXPANDING status stops it.
	        if (Shoutcastradio_1599840759_8c5776eaff_PlaylistManager.isExpanding(this))
	        	startProgress();
    	}

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
		
		WindowManager wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 takes the player control color from the toolbar theme until onToolbarSwatchReady
		// supplies one.
		this.applyToolbarColor(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
        switch(id)
        {
        	case DIALOG_TRACK_INFO:
				// The view is inflated for each created dialog and kept in trackInfoView;
				// onPrepareDialog fills it on each show.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        		builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
                        showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
        		{
        			@Override
        			public void onCancel(DialogInterface dialog)
        			{
                        showingTrackInfo = false;
        			}
        		});
        		dialog = builder.create();
        		break;	
    		// Indeterminate progress while a lookup runs; the lookup itself starts in
    		// onPrepareDialog.
    		case DIALOG_PROGRESS:
    			ProgressDialog progressDialog = new ProgressDialog(this);
    			progressDialog.setMessage(getString(R.string.getting_track_info));				
    			progressDialog.setIndeterminate(true);
    			
    			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel the async task, so we don't leak it:
						if (trackInfoTask != null)
						{
							// Acts only while a task is recorded: it cancels with interruption
							// allowed, clears the pending item and removes the dialog so the next
							// showDialog creates a new one.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
                            pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
    			dialog = progressDialog;
    			break;
        	default:
        		dialog = super.onCreateDialog(id);
        		break;
        	}
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// With sharing enabled the share item is forced into the toolbar with its icon; otherwise
		// it is removed.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// The refresh item is kept only when needRefreshAction is set. A progress start requested
		// before the menu existed is carried out now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
	        if (progressRunning)
	        	startProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
	public void onDestroy()
	{
		// Cancels a running lookup and drops the service reference. The playlist receiver is
		// unregistered here because onStop leaves it registered while no playlist has arrived.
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

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = false;
    	switch (item.getItemId())
    	{
    	case R.id.refresh: // Load or expand playlist from our listing:
    		// The list scroll position is saved before expanding so refreshPlaylistView can scroll
    		// back once the new playlist arrives.
    		saveListState();
    		startPlaylistExpand();
			getEventName();
			getActivityTitleForAnalytics();
    		handled = true;
    		break;
    	case R.id.shuffle_mode_on:
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    		break;
    	case R.id.shuffle_mode_off:
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;
    	case R.id.repeat_mode_off:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    			handled = true;
    		}
    		break;
    	case R.id.repeat_mode_single:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    			handled = true;
    		}
    		break;
    	case R.id.repeat_mode_all:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    			handled = true;
    		}
    		break;
	    case R.id.stop :
			if (audioService != null)
	            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
	    	break;
		case R.id.share :

            String shareMessageText = "";

            // Share text prefers the service's now-playing text, skipping the no_track
            // placeholder, plus the URI of a remote current item. Without a track it uses
            // buildNowPlayingText for the playlist's current item, and with nothing at all the
            // StationNames fallback.
            if ((audioService != null) && audioService.hasTrack())
            {
	            String shareTitle = audioService.getNowPlayingText();
	            if ((shareTitle != null) && (shareTitle.length() > 0) && !shareTitle.equals(getString(R.string.no_track)))
	                shareMessageText = getString(R.string.listening_to, shareTitle);
	            AudioItem audioItem = audioService.getCurrentItem();
	            if ((audioItem != null) && audioItem.isRemote())
	            {
	                if (shareMessageText.length() > 0)
	                    shareMessageText += " ";
	                shareMessageText += audioItem.uri;
	            }
            }
	        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
	            shareMessageText = buildNowPlayingText(playlist.getCurrentItem());

            if (shareMessageText.length() == 0)
                shareMessageText = getString(R.string.listening_to, StationNames.getName(this, defaultColor));

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareMessageText);
            startActivity(share);
			handled = true;
	    	break;
    	case R.id.goto_current_track:
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		handled = true;
    		break;
    	}
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
		super.onPause();
		// Saves the scroll position and playback cursor each time the screen leaves the
		// foreground.
		saveListState();
		retainingInstance = false;
    }
    
    /**
     * Runs on every showDialog, so the dialog contents are rebuilt from the fields each time a
     * dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
        switch (id)
        {
    		case DIALOG_TRACK_INFO:
    			// Each section below (artist, album, year, stream stats, description) shows its
    			// heading, divider line and text only when its field is non-empty, and hides all
    			// three otherwise.
    			if (showingTrackInfo && (trackInfoView != null))
    			{
    				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
    				if (textView != null)
    	    				textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
    				
    				View header = trackInfoView.findViewById(R.id.artist_heading);
    				View line = trackInfoView.findViewById(R.id.artist_line);
    				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
    				{
    					if (header != null)
    						header.setVisibility(View.VISIBLE);
    					if (line != null)
    						line.setVisibility(View.VISIBLE);
        				if (textView != null)
        				{
        					textView.setText(trackInfoArtist);
        					textView.setVisibility(View.VISIBLE);
        				}
    				}
    				else
    				{
    					if (header != null)
    						header.setVisibility(View.GONE);
    					if (line != null)
    						line.setVisibility(View.GONE);
        				if (textView != null)
        					textView.setVisibility(View.GONE);
    				}
    				
    				header = trackInfoView.findViewById(R.id.album_heading);
    				line = trackInfoView.findViewById(R.id.album_line);
    				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
    				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
    				{
    					if (header != null)
    						header.setVisibility(View.VISIBLE);
    					if (line != null)
    						line.setVisibility(View.VISIBLE);
        				if (textView != null)
        				{
        					textView.setText(trackInfoAlbum);
        					textView.setVisibility(View.VISIBLE);
        				}
    				}
    				else
    				{
    					if (header != null)
    						header.setVisibility(View.GONE);
    					if (line != null)
    						line.setVisibility(View.GONE);
        				if (textView != null)
        					textView.setVisibility(View.GONE);
    				}
    				
    				header = trackInfoView.findViewById(R.id.year_heading);
    				line = trackInfoView.findViewById(R.id.year_line);
    				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
    				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
    				{
    					if (header != null)
    						header.setVisibility(View.VISIBLE);
    					if (line != null)
    						line.setVisibility(View.VISIBLE);
        				if (textView != null)
        				{
        					textView.setText(trackInfoYear);
        					textView.setVisibility(View.VISIBLE);
        				}
    				}
    				else
    				{
    					if (header != null)
    						header.setVisibility(View.GONE);
    					if (line != null)
    						line.setVisibility(View.GONE);
        				if (textView != null)
        					textView.setVisibility(View.GONE);
    				}
    				
    				header = trackInfoView.findViewById(R.id.shoutcast_heading);
    				line = trackInfoView.findViewById(R.id.shoutcast_line);
    				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
    				{
    					if (header != null)
    						header.setVisibility(View.VISIBLE);
    					if (line != null)
    						line.setVisibility(View.VISIBLE);
        				if (textView != null)
        				{
        					textView.setText(trackInfoShoutcast);
        					textView.setVisibility(View.VISIBLE);
        				}
    				}
    				else
    				{
    					if (header != null)
    						header.setVisibility(View.GONE);
    					if (line != null)
    						line.setVisibility(View.GONE);
        				if (textView != null)
        					textView.setVisibility(View.GONE);
    				}
    				
    				header = trackInfoView.findViewById(R.id.description_heading);
    				line = trackInfoView.findViewById(R.id.description_line);
    				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
    				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
    				{
    					if (header != null)
    						header.setVisibility(View.VISIBLE);
    					if (line != null)
    						line.setVisibility(View.VISIBLE);
        				if (textView != null)
        				{
        					textView.setText(trackInfoDescription);
        					textView.setVisibility(View.VISIBLE);
        					// The saved scroll offset is applied in a post so it runs after the
        					// text has been laid out.
        					final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
         					if (sv != null)
         					{
         						// Restore the saved scroll position once the layout is done.
         						sv.post(new Runnable()
         			            {
         			            	@Override
         			            	public void run()
         			                {
         			                    sv.scrollTo(0, trackInfoScrollY);
         			                }
         			            });
         					}

         				}
    				}
    				else
    				{
        		    	if (header != null)
    						header.setVisibility(View.GONE);
    					if (line != null)
    						line.setVisibility(View.GONE);
    					if (textView != null)
    						textView.setVisibility(View.GONE);
    				}
    				
    			} 
    			break;
        }
        
    	switch (id)
    	{
    	    // Each preparation of the progress dialog starts a lookup for pendingTrackItem. Live
    	    // streams query stream metadata, assets read the bundled file through a descriptor,
    	    // and other items go to RemoteInfoTask with the URI. With no pending item the dialog
    	    // is removed in a post.
    	    case DIALOG_PROGRESS:
			    if (pendingTrackItem != null)
			    {
				    final AudioItem item = pendingTrackItem;
				    // A stream whose URI matches lastBadHtml skips the query and shows the dialog
				    // with empty info.
				    if (item.type.isLiveStream())
				    {
				    	// Live streams: query the stream metadata unless this stream is known to give bad HTML.
					    if (isNewHtml(item.uri))
						{
                            pendingTrackItem = item;
						    StreamInfoTask.ResultListener callbacks = new Shoutcastradio_1599840759_8c5776eaff$ShowTrackInfoResultListener(this, item);

			    		    StreamInfoTask streamInfoTask = new StreamInfoTask(callbacks);
					        trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						}
					    else
	                        showTrackInfo(item, TrackInfo2.empty());
				    }
				    else
				    {
	                    pendingTrackItem = item;
	                    TrackInfoCallback callbacks = new Shoutcastradio_1599840759_8c5776eaff$ShowTrackInfoCallback(this, item);

				    	if (item.isAsset())
				    	{
							AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
					        trackInfoTask = assetInfoTask;
							try
							{
								String path = item.uri;
								// Assets are opened relative to the playlist folder when one is
								// set. Example: folder "radio" and URI "a.mp3" open "radio/a.mp3";
								// with no folder, "a.mp3" alone.
								if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder))
									path = playlist.folder + "/" + item.uri;
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// A file that cannot be opened still ends in the info dialog, with
								// empty info, posted to the handler.
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler == null)
								    ;
								else
								{
								    handler.post(new Runnable()
                                    {
                                        @Override
									    public void run()
									    {
                                            showTrackInfo(item, TrackInfo2.empty());
									    }
								    });
								}								
							}
					    }
				    	else
				    	{
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callbacks);
					        trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{item.uri});
				    	}
				    }
                }
			    else
			    {
				    // Posted rather than immediate, so the dialog is removed after this prepare
				    // call returns.
				    if (handler == null)
				        ;
				    else
				    {
				        handler.post(new Runnable()
                        {
                            @Override
						    public void run()
						    {
                                removeDialog(DIALOG_PROGRESS);
						    }
					    });
				    }
			    }
                break;
            default:
                break;
            }
    	}
 
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    
	/**
	 * Callback to handle the response to a request for the storage permission needed to set a ringtone.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code names the ringtone type, and pendingRingtoneType holds the playlist
		// position passed to applyRingtone. Only a first result of granted applies it.
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST_RINGTONE:
			{
				// Request for ringtone.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					applyRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case PERMISSIONS_REQUEST_NOTIFICATION:
			{
				// Request for notification sound.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					applyRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case PERMISSIONS_REQUEST_ALARM:
			{
				// Request for alarm sound.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					applyRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				// Pass any other generic request permission results onto super.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		
		// Clear properties for pending permission request.
		pendingPermissionRequest = -1;
		// The pending pair is cleared after every result, including codes passed on to super.
		pendingRingtoneType = -1;
	}

	/**
	 * For expandable listings the manager's stored status decides the refresh: SAVED triggers a
	 * load accepting a day-old copy, EXPANDED a new expansion, and any other status nothing.
	 */
	@Override
    protected void onRestart()
    {
		super.onRestart();

		// Check on the playlist state. 
		if (playlistExpandable)
        {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Shoutcastradio_1599840759_8c5776eaff_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.SAVED)
            {
				startPlaylistLoad(86400000L);
            }
            else if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
        }
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
    {
		super.onResume();
	}

	/**
	 * Marks that this instance is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);
        // The pending item is saved only when set; onCreate uses its presence to restore the
        // lookup state.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog view only while the dialog is showing;
        // otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
	    {
		    View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
        }
				
		outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);		
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
		playerMode = PodcastPreferences.getPlayerType(this);

		// The audio service is bound once, with the START action and player type extra on the bind
		// intent. The cache service below is bound on every start and unbound in onStop once
		// connected.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		
		// Receivers are registered on the LocalBroadcastManager, so only broadcasts from this
		// process arrive. The null checks keep onStart from registering twice; onStop unregisters
		// and clears them (the playlist receiver once a playlist is set).
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null)
		{
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
        // Updates the player bar from the service's current state; before the first bind
        // audioService is null and this does nothing.
        refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		// Expandable playlists are saved here unless the manager is busy saving or expanding.
		super.onStop();

		// The playlist is saved once loaded, unless the manager is already saving or expanding.
		if (playlistExpandable && (playlist != null) && !Shoutcastradio_1599840759_8c5776eaff_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only after a completed bind; both flags reset so the next onStart binds again.
		if (serviceBound)
		{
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
		if ((playlistReceiver != null) && (playlist != null))
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

        // Clearing the cached title view makes the next refreshPlaybackUi write the now-playing
        // text again, and the seek bar is looked up again when a Stopped state arrives.
        trackTitleView = null;
		seekBar = null;

		stopProgress();
	}

    /**
     * Audio state broadcast receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
    	
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		// Broadcasts are ignored unless the service's playlist is the one shown here, so
    		// playback of another playlist never changes this player bar.
    		if (!isCurrentPlaylistActive())
    			;
    		else if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action))
    		{
    	    	String stateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
    	    	intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
				// for anything else, including null.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing shows pause, starts blinking the time, resets it to 0:00 and puts
					// the service's now-playing text in the status line.
					case Preparing:
						if (audioService != null)
							setStatusText(audioService.getNowPlayingText());
						updatePlayButtons(true);
	                    if ((blinkTimer != null) && (currentTimeView != null))
	                    {
	                        blinkTimer.start();
	                    	currentTimeView.setVisibility(View.VISIBLE);
	                    }
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Playing:
					{
						refreshPlaybackUi();
						updatePlayButtons(true);
	                    if ((blinkTimer != null) && (currentTimeView != null))
	                    {
	                        blinkTimer.start();
	                    	currentTimeView.setVisibility(View.VISIBLE);
	                    }
						break;
					}
					// Stopped resets progress and shows play while the time keeps blinking; a real
					// title is cleared from the status line, but the no_track text is left as is.
					case Stopped :
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
	                    if ((blinkTimer != null) && (currentTimeView != null))
	                    {
	                        blinkTimer.start();
	                    	currentTimeView.setVisibility(View.VISIBLE);
	                    }
	                    // Clear the now playing title when playback stops.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setStatusText("");
						}
						break;
					// Paused only swaps the buttons and stops blinking.
					case Paused:
						updatePlayButtons(false);
	                    if (blinkTimer != null)
	                        blinkTimer.stop();
						break;
					default:
						break;
				}
            	// Every state change redraws the list so the rows are rebound with the new state.
            	RecyclerView.Adapter adapter = playlistView.getAdapter();
            	if (adapter != null)
            		adapter.notifyDataSetChanged();    			
    		}
    		else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action))
    		{
    			if (seekBar != null)
    			{
	    			int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
    			}
    			else
    			{
	    			int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
    			}
    		}
    		else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
    		{
    			// Empty text becomes no_track; a stopped service with a real title on screen
    			// leaves an empty status line.
    			String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
    			if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
    				nowPlayingText = getString(R.string.no_track);
    			else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
    			{
    				// The text relates to the track that was playing before the player stopped:
                	if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                		nowPlayingText = "";
    			}
    			setStatusText(nowPlayingText);
    		}
    		else if (!"com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)
    				&& "com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action))
    		{
    			// TRACK_CHANGED falls through without effect; an ERROR carrying a message replaces
    			// the status line.
    			String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
    			if (errorMessage != null)
    				setStatusText(errorMessage);
    		}
    	}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();
    		if (!"com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action))
    			"com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action);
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
	 * Turns playlist manager results into screen state. Loaded and expanded playlists replace the
	 * activity's playlist with repeat forced to OFF and the stored shuffle mode; a failed load
	 * starts an expansion, and an expansion error stops the progress indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
				// Update the playlist and playlist view:
	    		boolean currentServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)); 
            	// currentServicePlaylist was computed against the old playlist, before the swap
            	// below, so the service follows only if it held the old list or none.
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
			    Playlist expandedPlaylist = Shoutcastradio_1599840759_8c5776eaff_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// preservePlaybackState copies the service's cursor and state into the new
					// playlist before the view redraws with it.
					preservePlaybackState(playlist);
					refreshPlaylistView();

					// Save the loaded playlist.
					savePlaylist();
					
					// If our previous playlist was assigned to audio service, let's assign the new playlist instead:
					if (currentServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
                	
                    refreshPlaybackUi();
			    	if ((audioService != null) && isCurrentPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
			           if (blinkTimer != null)
			                   blinkTimer.stop();
                }
            }
			else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Call the expand function:
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Update the playlist and playlist view:
	    		boolean currentServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)); 
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
			    Playlist expandedPlaylist = Shoutcastradio_1599840759_8c5776eaff_PlaylistManager.getCurrentPlaylist();
                // Same swap as for a load but without saving here; startPlaylistExpand already
                // asked the manager to save after expanding.
                if (expandedPlaylist != null)
                {
                	// Update our playlist with the newly expanded playlist:	
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					preservePlaybackState(playlist);
					refreshPlaylistView();

					// If our previous playlist was assigned to audio service, let's assign the new playlist instead:
					if (currentServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
                }
                
				// The playlist expansion is complete:
                stopProgress();
			}
			else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do...
			}
			else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING has an effect; the STATUS extra must name a PlaylistStatus
				// constant or valueOf throws.
				String statusString = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    	case ERROR_EXPANDING:
                    		stopProgress();
                    		break;

                    	default:
                        	break;
                    }
				}
			}			
		}
	}

	/**
	 * Carries the playback state of the service's playlist over to a newly loaded playlist and assigns it to the
	 * audio service.
	 */
	private void preservePlaybackState(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist. When the service has no playlist,
		// only the assignment at the end runs.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service already holds this very playlist, no index is carried over.
				if (servicePlaylist != newPlaylist)
				{
					// A different playlist on the service is left alone: the method returns before
					// assigning, so the service keeps its own list.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the item the service
					// reports as current; otherwise the current item is searched in the new list
					// by equality and then by URI. Example: service index 4 whose current item now
					// sits at 2 in the new list gives 2; not found gives -1 and the new list's
					// cursor is left as is.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied even when the service already held this very
				// playlist object.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void startPlaylistExpand()
	{
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1599840759_8c5776eaff_PlaylistManager.class);
        // The expander's playlist is handed to the manager through its static setCurrentPlaylist
        // before the EXPAND intent goes out, together with the four resource array ids and the
        // file to save to; the manager is asked to save after expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetPath = "Shoutcastradio_1599840759_8c5776eaff/radio_playlist_50";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Playlist newPlaylist = expander.build();
		Shoutcastradio_1599840759_8c5776eaff_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840759_8c5776eaff_track_files);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840759_8c5776eaff_track_titles);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840759_8c5776eaff_track_descriptions);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840759_8c5776eaff_track_types);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840759_8c5776eaff_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress shows right away or, if the menu is not built yet, once onCreateOptionsMenu
		// runs.
		startProgress();
	}

	/**
	 * (Re)sets the playlist adapter to be for the currently loaded playlist.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;
		
		// The adapter is created on the first call only; later calls swap the playlist inside the
		// existing adapter.
		if (playlistView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599840759_8c5776eaff);
			playlistView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore previous list scroll position:
    	restoreListIndex();
    	
    	// Auto-play needs both a playlist and a service reference; without a service,
    	// onServiceConnected handles autoPlayTrack instead.
    	if (playlist != null)
    	{
	    	if (audioService != null)
	    	{
	    		if (this.autoPlayTrack >= 0)
	    		{
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The requested track starts only while the service is preparing or paused on
                    // a different playlist; either way autoPlayTrack is consumed.
                    if (audioService.getState() == AudioService.PlaybackState.Preparing || (audioService.isPaused() && !samePlaylist))
                    	playTrack(this.autoPlayTrack);
                    this.autoPlayTrack = -1;
	    		}
	    		else if (autoExpandPending)
	    		{
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.getState() == AudioService.PlaybackState.Preparing || (audioService.isPaused() && !samePlaylist))
                    	playTrack(0);
	    		}
	    		else
	    			return;
	    		// Reached after either branch, so autoExpandPending is cleared even when no track
	    		// started; with neither request pending the method returned above.
	    		autoExpandPending = false;
	    	}
    	}
	}
	
    private Playlist.ShuffleMode getShuffleMode()
    {
    	// The saved mode is used first, then the playlist's, the service's, and sequential when none exists.
    	String savedMode = getAppPreferences().getString(SHUFFLE_MODE_PREFERENCE_KEY, null);
    	// The stored string is an enum name written by setShuffleMode; valueOf maps it back.
    	Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
    }
	
    /**
     * A named private preferences file for shuffle and repeat, separate from the activity's own
     * getPreferences file used for list state.
     */
    private SharedPreferences getAppPreferences()
    {
    	return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
    }
    
    // Scroll to last index saved in shared preferences.
    private void restoreListIndex()
    {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
	    	// Defaults to 0, so a first visit starts at the top.
	    	int index = preferences.getInt("listIndex", 0); 
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
    }

	// Stores the list-view state in shared preferences.
    private void saveListState()
    {
		if (layoutManager != null)
		{
			// Uses the first fully visible row; RecyclerView.NO_POSITION, for example in an empty
			// list, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition(); 
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", index);
					if (playlist != null)
					{
						// The playback state and cursor are stored alongside the scroll index in
						// the same commit.
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
    }

    /**
     * Central check used by the receivers, buttons and refreshes: true only when a service
     * reference exists and it holds the same playlist as this screen, as judged by isSamePlaylist.
     */
    private boolean isCurrentPlaylistActive()
    {
    	return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Publishes the playlist through the manager's static setCurrentPlaylist, then sends the SAVE
	 * intent with the file name; the PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist()
	{
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840759_8c5776eaff.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599840759_8c5776eaff_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840759_8c5776eaff_playlist.json");
		Shoutcastradio_1599840759_8c5776eaff_PlaylistManager.setCurrentPlaylist(playlist); 
        startService(intent);
	}
	
    /**
     * Raw AsyncTask that reconciles cache records with files on disk and with the audio service's
     * playback; activity must be set before execute, since doInBackground reads its fields from
     * the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
		Shoutcastradio_1599840759_8c5776eaff activity;

		/**
		 * Iterates through each item in the playlist and brings the cache item states in line with the
		 * cached files and the playback state of the audio service.
		 */
		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean updated = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
        		// A stored file is trusted only when CachePrefs.isCacheEnabled() is true, a file
        		// name is recorded and the file exists.
        		boolean cleanupEnabled = CachePrefs.isCacheEnabled();
        		boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
				    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Tracks are matched against the service's current item only when the service
					// plays this playlist; otherwise the comparison is made with
					// AudioItem.empty().
					AudioItem currentAudioItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = activity.playlist.size();
					for (int i = 0; (i < trackCount) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean track = item.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.hasItem(uri))
                        	{
                        		CacheItem itemRecord = activity.audioCacheService.getCacheItem(uri);
                        		if (itemRecord.complete)
                        		{
    								// Keep the complete flag only while the cached file still exists.
                        			boolean validateAudioFile = cleanupEnabled && 
                        				(activity.audioCacheService != null) && 
                        				(itemRecord.fileName != null) && 
                        				(itemRecord.fileName.length() > 0) &&
                        				new File(activity.audioCacheService.getFilePath(itemRecord.fileName)).exists();
                            		if (!validateAudioFile)
                            		{
                    					activity.audioCacheService.setComplete(uri, false);
                    					updated = true;
                            		}
                        		}
                        		else
                                {
                                    // Incomplete records matter only in the DOWNLOADED state: a
                                    // passing file check marks them complete, a failing one resets
                                    // them to NONE.
                                    if (itemRecord.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean validateAudioFile = cleanupEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (itemRecord.fileName != null) &&
                                            (itemRecord.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(itemRecord.fileName)).exists();
                                        if (validateAudioFile)
                                            activity.audioCacheService.setComplete(uri, true);
                                        else
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        updated = true;
                                    }
                                }

                        		CacheItem.CacheState state = itemRecord.state;
                        		// With auto download on, a QUEUED record starts downloading if the
                        		// item is cacheable and not a live stream.
                        		if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED))
                        		{
                        			if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.startDownload(item.uri);
                                }
                        		else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                        		{
                        			// A PLAYING or STREAMING record for any item other than the
                        			// service's current track here is set to STOPPED.
                        			if (!currentPlaylist || !track)
                        			{
                        				activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                        				updated = true;
                        			}
                        		}
                        	}

							// Reflect the playback state of the current track in the cache state.
							if (currentPlaylist && track)
							{
								// The current track's record follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused, unchanged otherwise.
								if (activity.audioService.isPlaying())
								{
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
                        }
                    }
				} 
				else
				{
					// Without the audio service only the file checks run; no playback states are
					// touched.
					final int trackCount = activity.playlist.size();
					for (int i = 0; (i < trackCount) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri))
                        	{
                        		CacheItem itemRecord = activity.audioCacheService.getCacheItem(uri);
                        		if (itemRecord.complete)
                        		{
                        			// Confirms this file is still in cache location:
									boolean validateAudioFile = cleanupEnabled && 
										(activity.audioCacheService != null) && 
										(itemRecord.fileName != null) && 
										(itemRecord.fileName.length() > 0) &&
										new File(activity.audioCacheService.getFilePath(itemRecord.fileName)).exists();
									if (!validateAudioFile)
									{
	                    				activity.audioCacheService.setComplete(uri, false);
										updated = true;
									}
                        		}
                                else
                                {
                                    if (itemRecord.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean validateAudioFile = cleanupEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (itemRecord.fileName != null) &&
                                            (itemRecord.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(itemRecord.fileName)).exists();
                                        if (validateAudioFile)
                                            activity.audioCacheService.setComplete(uri, true);
                                        else
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        updated = true;
                                    }
                                }
                        	}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// True when any record was changed; onPostExecute uses it to decide on a redraw.
			return updated;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean) result;
			// Runs on the main thread; a cancelled task or an unchanged cache leaves the list
			// alone.
			if (isCancelled())
				; // do nothing
			else
			{
				if (updated)
				{ 
					if (activity.playlistView != null)
					{
	                	RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
	                	if (adapter != null)
	                		adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
			// do nothing
		}
    }
    
    /**
     * Lower-cases the type and appends "_event", giving "radio_event".
     */
    private static String getEventName()
    {
    	return "Radio".toLowerCase() + "_event";
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }    
	    
    /**
     * Connection to the AudioService. Synchronizes the playlist with the service once it is bound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) iBinder;
           	// The service instance comes from the binder's serviceReference. serviceBound is set
           	// before refreshPlaybackUi runs, and blinking stops if the service is paused on this
           	// playlist.
           	audioService = (AudioService) binder.serviceReference.get();
           	serviceBound = true;
           	refreshPlaybackUi();
           	if ((audioService != null) && isCurrentPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
               if (blinkTimer != null)
                       blinkTimer.stop();
           
           	if ((playlist != null) && (audioService != null))
           	{
	        	Playlist servicePlaylist = audioService.getPlaylist();
        		// An empty service takes this screen's playlist; a service holding the same
        		// playlist lends its instance, so this screen and the service share one object and
        		// cursor moves show in both.
        		if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        		{
                   	audioService.setPlaylist(playlist); 
                   	audioService.playerType = 3;
                   	audioService.setAutoPlay(false);
	        	}
        		else if (playlist.isSamePlaylist(servicePlaylist))
        		{
        			// Use the service's instance of the same playlist:
        			playlist = servicePlaylist;
                   	audioService.playerType = 3;	    			
                   	audioService.setAutoPlay(false);
        			
        			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter(); 
        			if (adapter != null)
        				adapter.setPlaylist(servicePlaylist);
        		}
        		
        		if (autoPlayTrack >= 0)
                {
	            	// A requested track plays only if the service is stopped or paused on another
	            	// playlist, and the request is consumed either way; without one, a pending
	            	// auto-expand starts track 0.
	            	if (audioService.isStopped() ||
	            			(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
	            	{
	            		playTrack(autoPlayTrack);
	            	}
	            	autoPlayTrack = -1;
	            	autoExpandPending = false;
                }
	        	else if (autoExpandPending)
                {
	            	playTrack(0);
	            	autoExpandPending = false;
                }
           	}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
    	@Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
           	// The cache file is switched before this screen's own cache file is merged in, then a
           	// new sync task reconciles the records with the playlist.
           	audioCacheService = (AudioCacheService) binder.serviceReference.get();
           	cacheBound = true;
           	audioCacheService.switchToFile("audio_cache.dat");
           	audioCacheService.loadAndMerge("Shoutcastradio_1599840759_8c5776eaff_cache.dat");
           	cacheSyncTask = new CacheSyncTask();
           	cacheSyncTask.activity = Shoutcastradio_1599840759_8c5776eaff.this;
           	cacheSyncTask.execute();
        }

    	@Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            adSession = null;
        }
    };
	
	private void startProgress()
	{
		// progressRunning records a request the menu could not take yet; once the refresh item is
		// expanded the flag is cleared, and onCreateOptionsMenu replays the request if it is still
		// set.
		progressRunning = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
	}

	/**
	 * Collapses the refresh item if present and cancels any deferred start.
	 */
	private void stopProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressRunning = false;
	}

	private void setStatusText(String statusText)
	{
		// The text is stored even when the view is missing, so it can be saved and restored.
		this.statusText = statusText;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}
	
	/**
	 * Refresh the player UI after operations on the audio service. This method will display info
	 * on the current track's position etc.
	 */
	private void refreshPlaybackUi()
	{
		if ((audioService != null) && isCurrentPlaylistActive())
		{
			if (audioService.hasTrack())
			{
				// Title text is written only when the cached title view is null, which happens
				// after onStop or playTrack cleared it; other updates arrive through
				// NOW_PLAYING_TEXT_CHANGED.
				if (trackTitleView == null)
					setStatusText(audioService.getNowPlayingText());
				
				int position = audioService.getPosition();
				if (position != -1)
					setCurrentTimeText(TimeFormatter.format(position));
				else
					setCurrentTimeText("0:00");
				
				// If our audio service is still playing, schedule progress updates:
				if (audioService.isPlaying() && (currentTimeView != null))
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
			else
				setCurrentTimeText("0:00");
			// Buttons are refreshed whether or not a track is loaded.
			updatePlayButtons(audioService.isPlaying());
		}
	}
		
	/**
	 * Moves the playlist cursor, then starts the service only if the adapter has an item at that
	 * index and a service reference exists. Clearing the title view makes the next
	 * refreshPlaybackUi rewrite the title. If the service is not bound, it is bound with the same
	 * play intent and the UI refresh waits for onServiceConnected.
	 */
	private void playTrack(int index)
	{
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem activeItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if ((activeItem != null) && (audioService != null))
		{
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Shoutcastradio_1599840759_8c5776eaff.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            else
            	refreshPlaybackUi();
		}
	}
	
    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId;
        switch (ringtoneType)
        {
	        case RingtoneManager.TYPE_RINGTONE:
	            resourceId = R.string.ringtone;
	            break;
	        case RingtoneManager.TYPE_NOTIFICATION:
	            resourceId = R.string.notification_sound;
	            break;
	        case RingtoneManager.TYPE_ALARM:
	        	resourceId = R.string.alarm_sound;
	        	break;
	        default:
	            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }
}
