/*
 * Runs a screen that lists radio streams and tracks, plays them through a bound AudioService, and
 * keeps a bound AudioCacheService in step with the list. The list is either built at once from
 * resource arrays or, when expandable, loaded and expanded by the PlaylistManager service, whose
 * result arrives as a local broadcast and replaces the playlist field. The service connections,
 * broadcast receivers, dialogs and menus all read and write shared fields of the activity:
 * playlist, audioService, audioCacheService and pendingTrackItem. Bindings and receivers are set
 * up in onStart and released in onStop, so service calls elsewhere must allow for a null service.
 * Track info is fetched by background tasks started when the progress dialog is prepared, and
 * results are dropped if another item was chosen meanwhile.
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
import android.support.v7.app.AlertDialog;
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
 * Activity for one radio playlist; it is its own click, item-click and context-menu listener for
 * the controls and the adapter, so every callback works on the same fields below.
 */
public class Shoutcastradio_1599839995_1b51730ed3 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Playlist file name passed to the PlaylistManager for load, save and expand requests, so all
	 * three use one stored file.
	 */
	private static final String PLAYLIST_FILENAME = "Shoutcastradio_1599839995_1b51730ed3_playlist.json";
	/**
	 * Cache file merged into the cache service each time it connects, after the service switches
	 * to its own default file.
	 */
	private static final String CACHE_FILENAME = "Shoutcastradio_1599839995_1b51730ed3_cache.dat";
	/**
	 * Used as assetPath on every PlaylistExpander this activity builds, both when expanding and
	 * when building from resources.
	 */
	private static final String PLAYLIST_KEY = "Shoutcastradio_1599839995_1b51730ed3/radio_playlist_28";

	/**
	 * Stored with getPreferences, which is private to this activity, while shuffle and repeat
	 * modes go to the shared file from getPrefs.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * The key text differs from the constant name; the value stored under it is a ShuffleMode name
	 * that currentShuffleMode reads back with valueOf.
	 */
	private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate; GETTING_TRACK_INFO holds
	 * the parcelable item whose info was still being fetched.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Actions sent to the PlaylistManager service; the BROADCAST_PLAYLIST_* values come back
	 * through LocalBroadcastManager to PlaylistManagerReceiver.
	 */
	private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev241078.app226678.Shoutcastradio_1599839995_1b51730ed3.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras for PlaylistManager intents; the *_RES_ID extras carry array resource ids, not the
	 * arrays themselves.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";

	/**
	 * Actions and extras for the audio service; the BROADCAST_* values below are the ones
	 * AudioServiceReceiver listens for.
	 */
	private static final String ACTION_AUDIO_START = "com.mivorio.dev241078.app226678.audio.action.START";
	private static final String ACTION_AUDIO_PLAY = "com.mivorio.dev241078.app226678.audio.action.PLAY";
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev241078.app226678.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev241078.app226678.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.mivorio.dev241078.app226678.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.mivorio.dev241078.app226678.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev241078.app226678.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev241078.app226678.broadcast.ERROR";

	/**
	 * Cache service actions used only when the cache service is not bound, so a started service
	 * carries out the request instead of a direct call.
	 */
	private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.mivorio.dev241078.app226678.AudioCache.action.DELETE";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev241078.app226678.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev241078.app226678.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT";

	/**
	 * Broadcast actions and extras of SetRingtoneService; setItemAs sends the item, folder and
	 * type, and SetRingtoneReceiver is registered for the two actions.
	 */
	private static final String ACTION_RINGTONE_SET = "com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR";
	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE";

	// Player type handed to the audio service for this activity.
	private static final int AUDIO_PLAYER_TYPE = 3;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog; the
	 * value 50 is the request code for the write-settings screen.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * These values are stored in pendingPermissionRequest, used as the permission request code,
	 * and matched again in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;

	/**
	 * Accepted by typeName and sent to SetRingtoneService; typeName throws for any other value.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Context menu group ids; onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6, and each
	 * entry's item id is the playlist index, which onContextItemSelected reads back.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_AUTOPLAY = 11;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CACHE_STOP_DOWNLOAD = 13;
	private static final int MENU_GROUP_CACHE_PLAY = 14;
	private static final int MENU_GROUP_CACHE_PLAY_AS_STREAM = 15;
	private static final int MENU_GROUP_CACHE_PAUSE = 16;
	private static final int MENU_GROUP_CACHE_STOP = 17;
	private static final int MENU_GROUP_CACHE_SEEK_ZERO = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	private static boolean startupFlag = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Track info text filled by applyTrackInfo, shown by onPrepareDialog and carried across
	 * recreation through the bundle keys above.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; result callbacks compare against it by reference and
	 * drop results for an item no longer pending.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info fetch gave a null or empty result; onPrepareDialog
	 * skips a new fetch for that uri.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When set, refreshPlaylistView and onServiceConnected play track 0 once list and service are
	 * both ready, then clear it.
	 */
	private boolean autoExpandPending;
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
	 * then expands the item.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether the options menu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AdManager adSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Stays -1 until onCreate sets it from StationNames.getDefaultIndex; it is then passed to
	 * StationNames.getName for the fallback share text.
	 */
	int defaultColor = -1;
	/**
	 * -1 means no request is waiting. pendingRingtoneType holds the playlist index of the chosen
	 * item, which is later passed to setItemAs as itemIndex.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound is set by the connection callback, and serviceBindRequested stops a second
	 * bindService before the first connects; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * The ringtone, notification and alarm context menu entries, and their handlers, act only when
	 * the matching flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * A Handler built with no arguments uses the looper of the thread that constructs the
	 * activity; task callbacks post dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 when absent; it is used once, by
	 * whichever of onServiceConnected or refreshPlaylistView first has both a list and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, the service's playlist replaces ours only when isSamePlaylist, so the list
	 * and the service work on one object. A service with a null or empty playlist gets ours. A
	 * service holding some other non-empty playlist is kept, but a pending auto-play below still
	 * goes through playTrack, which hands ours over.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// serviceReference.get() may give null, which is why audioService is checked before
			// each use below.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist exchange, so the UI reflects the service's state only if
			// the service already plays a playlist isSamePlaylist with ours.
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);
				}
				// Plays only when the service is stopped, or paused on another playlist, so it
				// does not interrupt this list's playback; for example, AutoPlayTrack 2 with a
				// stopped service calls playTrack(2). The index is cleared either way, and the
				// return skips the auto-expand step.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoExpandPending = false;
					return;
				}
				if (autoExpandPending) {
					playTrack(0); // Play the first track
					autoExpandPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The cache service switches to its own file before merging this activity's cache
			// file, then CacheSyncTask reconciles cache entries with the list in the background.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadAndMerge(CACHE_FILENAME);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Shoutcastradio_1599839995_1b51730ed3.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			adSession = null;
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible; startBlinking and
	 * stopBlinking drive it while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Redraws the seek bar and time text from the service position and reposts itself every 1000
	 * ms while playing, so it stops on its own when playback stops; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1)
					setTimeText(TimeFormatter.format(currentPosition));
				else
					setTimeText("0:00");
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. With title "Song", artist "A", album "B" and year "1999"
	 * the note is "Song (A, B, 1999)"; with only a year it is "Song (1999)". When the item is
	 * remote, its uri follows after a space. Without a title the uri alone is used, and a null
	 * item gives an empty note. The note is always wrapped in R.string.listening_to.
	 */
	private String describeItem(AudioItem audioItem) {
		String note = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = hasAlbum ? details + artist + ", " + album : details + artist;
						if (hasYear)
							details = details + ", " + year;
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				// Remote items add their uri after a space, so a remote item titled "Song" gives
				// "Song http…"; local items give only the title text.
				if (audioItem.isRemote())
					note = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				else
					note = title;
			} else {
				// An item with no title falls back to its uri; with no uri either, the note stays
				// empty but is still wrapped in the listening_to string.
				String fileName = audioItem.uri;
				if (fileName != null && fileName.length() > 0)
					note = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, note);
	}

	/**
	 * Records which request and which item index are pending before any dialog, so the dialog
	 * buttons and onRequestPermissionsResult can read them later. When storage permission is
	 * already granted, it calls setItemAs at once with ringtoneType as the item index and clears
	 * the pending values.
	 */
	private void checkStoragePermission(int which, int ringtoneType) {
		pendingPermissionRequest = which;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system wants a rationale, a confirm dialog comes first; OK requests the
			// permission with the pending request code, and Cancel or back clears both pending
			// values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Shoutcastradio_1599839995_1b51730ed3.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
			} else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
		} else {
			switch (which) {
				case PERMISSION_REQUEST_SET_RINGTONE:
					setItemAs(ringtoneType, RINGTONE_TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_SET_NOTIFICATION:
					setItemAs(ringtoneType, RINGTONE_TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_SET_ALARM:
					setItemAs(ringtoneType, RINGTONE_TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1; // No longer needed.
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the PlaylistManager to load the saved playlist file with the given maximum age; the
	 * answer comes back as a LOADED or NOT_LOADED broadcast, and NOT_LOADED starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD,
				null,
				this, Shoutcastradio_1599839995_1b51730ed3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the task and pending item at once, then posts to the handler so the progress dialog
	 * is removed and the info dialog shown on the handler's thread. The scroll position resets to
	 * 0 for each new dialog.
	 */
	void showTrackInfo(final AudioItem pendingItem, final TrackInfo2 trackInfo2) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyTrackInfo(pendingItem, trackInfo2);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO); // Always show the track info, even if it is empty.
					isNewBadHtml(pendingItem.uri);
				}
			});
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's playlist, since they may be
	 * different objects, and stores the enum name with a synchronous commit; a null or empty
	 * message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null)
			playlist.shuffleMode = newMode;
		Playlist p;
		if (audioService != null)
			p = audioService.getPlaylist();
		else
			p = null;
		if (p != null)
			p.shuffleMode = newMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE, newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service gets the mode through setRepeatMode rather than a direct field write; the
	 * activity's playlist and the preference file are updated as well.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.repeatMode = newMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Treats null and the TrackInfo2.empty() value, compared by reference, as no info. With info,
	 * the song title follows the title after a blank line, e.g. "Station\n\nSong". The Shoutcast text
	 * then has five lines: online state (status != 0), current and unique listeners, peak, maximum
	 * and bitrate. Artist, album and year are always blanked, so those sections stay hidden.
	 */
	private void applyTrackInfo(AudioItem pendingItem, TrackInfo2 trackInfo2) {
		if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
			// Uses the platform line separator, so the title and Shoutcast lines break the same
			// way as other system text.
			String newline = System.getProperty("line.separator");
			if (trackInfo2.getSongTitle().length() > 0)
				trackInfoTitle = pendingItem.title + newline + newline + trackInfo2.getSongTitle();
			else
				trackInfoTitle = pendingItem.title;
			trackInfoShoutcast = "" // The Shoutcast metadata. Live stream information.
					+ getString(trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, trackInfo2.bitrate);
		} else {
			trackInfoTitle = pendingItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = pendingItem.description;
	}

	/**
	 * One listener serves both buttons and tells them apart by the button argument; the cancel
	 * listener covers back and outside touches, which press neither button.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play or pause is visible; pause shows only when the argument is true and the
	 * service plays this playlist, so playback of another list shows play here.
	 */
	private void updatePlayPauseButtons(boolean AudioService_PlaybackState_Playing) {
		boolean playing = AudioService_PlaybackState_Playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (!playing)
				pauseButton.setVisibility(View.GONE);
			else
				pauseButton.setVisibility(View.VISIBLE);
		}
	}

	// Whether a cached file with the given path exists on disk.
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * True when the uri is non-null and differs from the last failed uri; while lastBadHtml is
	 * null, any non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String trackUri) {
		return trackUri != null && !trackUri.equals(lastBadHtml);
	}

	/**
	 * OK opens the system write-settings screen for this package; its result reaches
	 * onActivityResult, which resumes with checkStoragePermission using the pending values stored
	 * here.
	 */
	private void showWriteSettingsRequest(final int which, int ringtoneType) {
		pendingPermissionRequest = which;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
								startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Hands the activity's playlist to the service while keeping the service's idea of the current
	 * track. If the service holds a playlist that is not isSamePlaylist, the method returns
	 * without calling setPlaylist, so playback of another playlist is left alone. If the service
	 * has no playlist, ours is set as it is.
	 */
	private void syncPlaylistWithService(Playlist activityPlaylist) {
		if (audioService != null && activityPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Everything from here to the end of the block needs a non-null service playlist;
				// the playback state copied at the end comes from the service.
				Playlist.prepare();
				// Unless the service holds this very playlist object, its index is carried over.
				if (servicePlaylist != activityPlaylist) {
					if (!servicePlaylist.isSamePlaylist(activityPlaylist))
						return;
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it is valid and points at the
					// service's current item. Otherwise the current item is found in our list,
					// first by identity and then by uri; for example, a current item with uri "x"
					// at position 5 of our list gives index 5.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = activityPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = activityPlaylist.indexOfUri(currentItem.uri);
						} else
							currentIndex = -1;
					}
					// An index that is not found (-1) or out of range leaves our current index as
					// it was.
					if (activityPlaylist.isValidIndex(currentIndex))
						activityPlaylist.setCurrentIndex(currentIndex);
				}
				activityPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(activityPlaylist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
		}
	}

	/**
	 * Keeps one Toast and changes its text, so each new message replaces the previous one instead
	 * of creating another toast; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means take the color from the toolbar theme. If the theme attribute is missing,
	 * primaryColor keeps its previous value. The accent is the theme's accent color, or the
	 * primary color itself.
	 */
	private void applyToolbarColor(int defaultColorInt) {
		if (defaultColorInt == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				defaultColorInt = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				primaryColor = defaultColorInt;
			}
		} else
			primaryColor = defaultColorInt;
		// The accent falls back to the primary color when no toolbar theme attribute exists.
		accentColor = primaryColor;
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}
		// Tints the play, pause and stop icons and colors the title and time text with the primary
		// color, skipping any view the layout lacks.
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(primaryColor);
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(primaryColor);
		image = (ImageView) findViewById(R.id.stop);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and for ringtones the phone check. Only then is SetRingtoneService started with the
	 * item, the playlist folder and the type; each failed check shows its own long toast.
	 */
	private void setItemAs(int itemIndex, int ringtoneType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				// isPhoneIdle is false only for a device reporting PHONE_TYPE_NONE, and this check
				// applies to the ringtone type only.
				if (!isPhoneIdle() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra(EXTRA_AUDIO_ITEM, item);
				intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
				intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
				startService(intent);
			} else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Sets the current index even when nothing can be played, then needs both an adapter item at
	 * the position and a service. The service is started with the play action and the index, so it
	 * keeps running after unbinding; if not yet bound, it binds and leaves the UI update to
	 * onServiceConnected.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
			audioService.setAutoPlay(false);
			// Start the service so it will run even if the activity is only bound, not started.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);
			// updatePlaybackUi writes the now-playing title only while trackTitleView is null, so
			// clearing the cached view makes it show the new track.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * statusText is saved in the bundle and compared with the no_track string by the receiver, so
	 * it must change together with the view.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private String typeName(int ringtoneType) {
		switch (ringtoneType) {
			case RINGTONE_TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RINGTONE_TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RINGTONE_TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
	}

	/**
	 * Gives "radio_event".
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds an expander playlist with the current shuffle mode, repeat OFF and this class name as
	 * id, and puts it in the PlaylistManager's static slot before starting the service. The track
	 * arrays go as resource ids, with save-after-expanding on. The refresh action stays expanded
	 * until an EXPANDED broadcast or an ERROR_EXPANDING status hides it.
	 */
	private void startPlaylistExpansion() {
		Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null,
				getApplicationContext(), Shoutcastradio_1599839995_1b51730ed3_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetPath = PLAYLIST_KEY;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Shoutcastradio_1599839995_1b51730ed3_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(EXTRA_FILES_RES_ID, R.array.Shoutcastradio_1599839995_1b51730ed3_track_files);
		intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Shoutcastradio_1599839995_1b51730ed3_track_titles);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Shoutcastradio_1599839995_1b51730ed3_track_descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Shoutcastradio_1599839995_1b51730ed3_track_types);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and afterwards swaps the playlist into it, then restores
	 * the saved scroll position. Auto-play uses the same stopped-or-paused-elsewhere test as
	 * onServiceConnected; the && binds tighter than ||, so a paused service counts only when it
	 * holds another list.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null)
			return;
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599839995_1b51730ed3));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListIndex();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistsSame) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending auto-play or auto-expand there is nothing to start, and the
				// flag stays as it is.
				if (!autoExpandPending)
					return;
				boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistsSame) {
					playTrack(0);
				}
			}
			autoExpandPending = false;
		}
	}

	/**
	 * A named preference file holding the shuffle and repeat modes, separate from the
	 * activity-private preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. Without one, the mode comes from our playlist, then from the
	 * service, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name matches
	 * no ShuffleMode.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString(SHUFFLE_MODE, null) : null;
		if (savedMode != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		if (shuffleMode == null) {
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
	 * Scrolls to the saved first visible row, or to row 0 when nothing was saved.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (-1), plus the
	 * playlist's playback state name and current index. Nothing is saved before the layout manager
	 * exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Leaves the time text visible after stopping, so it cannot stay hidden halfway through a
	 * blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Write-settings access is a runtime grant only from Android 6.0 (M); earlier versions always
	 * report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	// True when the device has telephony or its telephony state is unknown.
	private boolean isPhoneIdle() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu item does not exist yet, progressRunning is set so onCreateOptionsMenu expands
	 * it later; it is also saved across recreation.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else
			pending = true;
		progressRunning = pending;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressRunning = false;
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Does nothing unless the service plays this playlist. A loaded track shows its time, and
	 * while playing the progress updater is scheduled; without a track the time reads "0:00". The
	 * buttons are updated in both cases.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000L);
			} else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The PlaylistManager's static slot is set to our playlist before the save request starts, so
	 * the save works on the list shown here.
	 */
	private void savePlaylistFile() {
		// Asks the playlist manager to save the current list of tracks.
		Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Shoutcastradio_1599839995_1b51730ed3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		Shoutcastradio_1599839995_1b51730ed3_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions are ignored; any other position goes to playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the playlist index, and its group selects the action in
	 * onContextItemSelected; the track info entry is added only for a non-null item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneIdle()) {
				menu.add(MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1599839995_1b51730ed3_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the write-settings screen: if the permission is now held and both pending values
	 * are set, the storage check runs next; otherwise the pending request is dropped. super is
	 * called in every case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1)
					checkStoragePermission(pendingPermissionRequest, pendingRingtoneType);
			} else {
				pendingPermissionRequest = -1; // No longer needed.
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the playlist's current index, or 0 with no playlist. Prev and next go through the
	 * service only when it plays this list; otherwise they move our list's current index and
	 * redraw it. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, treating a null mode
	 * as OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
						// Start the service so it will run even if the activity is only bound, not started.
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
						startService(intent);
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev: {
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
				case R.id.next: {
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
				case R.id.indicator_shuffle: {
					if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				}
				case R.id.indicator_repeat: {
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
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
		}
	}

	/**
	 * An item id of -1 carries no playlist index and goes to super. Track info only records the
	 * item and shows the progress dialog; onPrepareDialog starts the fetch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		AudioItem audioItem;
		Intent intent;
		if (groupId == MENU_GROUP_TRACK_INFO) {
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			case MENU_GROUP_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings())
						checkStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, index);
					else
						showWriteSettingsRequest(PERMISSION_REQUEST_SET_RINGTONE, index);
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings())
						checkStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
					else
						showWriteSettingsRequest(PERMISSION_REQUEST_SET_NOTIFICATION, index);
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings())
						checkStoragePermission(PERMISSION_REQUEST_SET_ALARM, index);
					else
						showWriteSettingsRequest(PERMISSION_REQUEST_SET_ALARM, index);
				}
				break;
			case MENU_GROUP_SHARE: {
				if (shareAllowed) {
					intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = describeItem(audioItem);
							// Falls back to the station name when the item description gives empty
							// text.
							if (text.length() == 0)
								text = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			// Builds a PendingIntent for AudioService PLAY with the index, player type, playlist
			// id, manager prefix, title and a nested PendingIntent that reloads the playlist file.
			// Each PendingIntent gets a fresh request code from RequestCodes.next, so they do not
			// match earlier ones with equal intents. It goes to the bound cache service with the
			// download, or to a started cache service when none is bound.
			case MENU_GROUP_CACHE_DOWNLOAD_AND_AUTOPLAY:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent args = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
						args.putExtra(EXTRA_TRACK_INDEX, index);
						args.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
						if (currentPlaylist != null) {
							args.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						}
						args.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Shoutcastradio_1599839995_1b51730ed3_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							args.putExtra(EXTRA_TITLE, title);
						}
						Intent loadIntent = Shoutcastradio_1599839995_1b51730ed3_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						args.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, args, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							else {
								// Send an intent to start the audio cache service.
								intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, true);
								intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						} else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Download without auto-play; cacheable, non-live items only, started directly when
			// the cache service is bound and through a started service otherwise.
			case MENU_GROUP_CACHE_DOWNLOAD:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						} else
							audioCacheService.startDownload(audioItem.uri);
					}
				}
				break;
			case MENU_GROUP_CACHE_STOP_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			case MENU_GROUP_CACHE_PLAY:
			case MENU_GROUP_CACHE_PLAY_AS_STREAM:
				playTrack(index);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_CACHE_PAUSE:
				// Pause and stop act only when the service plays this playlist and the index is
				// the current one.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_GROUP_CACHE_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// For the service's current item, resets the player position and the cache progress.
			// For any other item, only the cache progress is reset, which needs the cache service.
			// The list is redrawn only if something changed.
			case MENU_GROUP_CACHE_SEEK_ZERO:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the item's cache entry directly when the cache service is bound, otherwise
			// through a started service with ACTION_CACHE_DELETE.
			case MENU_GROUP_CACHE_DELETE:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService == null) {
							intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							startService(intent);
						} else
							audioCacheService.deleteCache(audioItem.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1599839995_1b51730ed3_activity_title);
		// With an inflated id of View.NO_ID the inflated controls keep the id from their own
		// layout; a failed inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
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
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (defaultColor == -1)
			defaultColor = StationNames.getDefaultIndex(this);
		boolean trackInfoActive;
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A restored pending item means a fetch was under way, which counts as an active
			// track-info dialog for the load below.
			if (pendingTrackItem != null)
				trackInfoActive = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			progressRunning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else
			trackInfoActive = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoExpandPending = false;
		// If the PlaylistManager is already loading, no new request is made; the receiver
		// registered in onStart gets the result.
		if (!Shoutcastradio_1599839995_1b51730ed3_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1599839995_1b51730ed3_track_types,
					R.array.Shoutcastradio_1599839995_1b51730ed3_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is one day (86400000 ms) normally, and 0 when a track-info
				// dialog or fetch was active before recreation.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			} else {
				// A list that cannot be expanded is built at once from the resource arrays and
				// shown without any service round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.assetPath = PLAYLIST_KEY;
				Playlist.PlaylistExpander tracks = expander.fromResources(this,
						R.array.Shoutcastradio_1599839995_1b51730ed3_track_files,
						R.array.Shoutcastradio_1599839995_1b51730ed3_track_titles,
						R.array.Shoutcastradio_1599839995_1b51730ed3_track_descriptions,
						R.array.Shoutcastradio_1599839995_1b51730ed3_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = currentShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// With saved state, the flags were already restored from the bundle; only a fresh
			// start works them out here.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Shoutcastradio_1599839995_1b51730ed3_track_types,
						R.array.Shoutcastradio_1599839995_1b51730ed3_track_files);
			}
			if (Shoutcastradio_1599839995_1b51730ed3_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		applyToolbarColor(-1);
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it; OK and
	 * cancel clear showingTrackInfo so it is not restored after rotation. Cancelling the progress
	 * dialog cancels a running fetch and drops the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is pinned to the action bar or removed. The refresh item is kept only for expandable
	 * lists, and if progress was requested before the menu existed it is expanded now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The playlist receiver is unregistered here because onStop keeps it while no playlist has
	 * arrived.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinkTimer.stop();
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Unhandled items fall through to super. Refresh saves the list position before expanding.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				saveListState();
				startPlaylistExpansion();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else
					handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else
					handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else
					handled = false;
				break;
			}
			// With a loaded service track, the text uses the service's now-playing title, skipping
			// the no_track placeholder, plus the uri for remote items. Otherwise it describes our
			// current item, and finally falls back to the station name.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Runs on each showDialog. For track info, every section is shown only when its text is
	 * non-empty, and the saved scroll offset is applied after layout through post. For the
	 * progress dialog, it starts one fetch for the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null && trackInfoArtist.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null && trackInfoYear.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null && trackInfoDescription.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem pendingItem = pendingTrackItem;
			if (pendingItem != null) {
				// Live streams use StreamInfoTask unless this uri failed last time; in that case
				// an empty info dialog is shown at once without a new fetch.
				if (pendingItem.type.isLiveStream()) {
					if (isNewBadHtml(pendingItem.uri)) {
						pendingTrackItem = pendingItem;
						StreamInfoTask.ResultListener options = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(final TrackInfo2 info) {
								// A null or empty result (the fetch failed) records the uri in
								// lastBadHtml, which survives rotation through LAST_BAD_HTML.
								if (info == null || info == TrackInfo2.empty())
									lastBadHtml = pendingItem.uri;
								if (pendingItem == pendingTrackItem) {
									// Only show if user has not selected a different track in the meantime
									showTrackInfo(pendingItem, info != null ? info : TrackInfo2.empty());
								}
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(options);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{pendingItem.uri});
						return;
					}
					// Already tried recently and got bad html, don't re-try
					showTrackInfo(pendingItem, TrackInfo2.empty());
					return;
				}
				pendingTrackItem = pendingItem;
				TrackInfoCallback options = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						if (pendingItem == pendingTrackItem) // Updated only if no other track selected
							new Shoutcastradio_1599839995_1b51730ed3$ShowTrackInfoCallback(Shoutcastradio_1599839995_1b51730ed3.this, pendingItem).onTrackInfo(info);
					}
				};
				// Asset items are read through a file descriptor by AssetInfoTask; any other item
				// goes to RemoteInfoTask with its uri.
				if (pendingItem.isAsset()) { // Uri points to an asset file?
					AssetInfoTask assetInfoTask = new AssetInfoTask(options);
					trackInfoTask = assetInfoTask;
					try {
						String path = pendingItem.uri;
						// Asset paths are relative to the playlist folder when one is set: folder
						// "radio" and uri "a.mp3" open "radio/a.mp3". Without a playlist the uri
						// is used as is.
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							path = folder + "/" + path;
						// openFd throws IOException when the asset cannot be opened as a
						// descriptor; the catch then clears the pending state and shows an empty
						// info dialog.
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									showTrackInfo(pendingItem, TrackInfo2.empty());
								}
							});
						return;
					}
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(options);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[]{pendingItem.uri});
				return;
			}
			// No pending item, for example after the fetch was cancelled: the progress dialog is
			// simply removed.
			if (handler != null)
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only the first grant result is read; an empty result array does nothing. pendingRingtoneType
	 * holds the item index passed to setItemAs. Pending values are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAs(pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAs(pendingRingtoneType, RINGTONE_TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAs(pendingRingtoneType, RINGTONE_TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1; // No longer needed since this method was called.
		pendingRingtoneType = -1;
	}

	/**
	 * Only for expandable lists: an EXPANDED status starts a new expansion, and SAVED reloads the
	 * file; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Shoutcastradio_1599839995_1b51730ed3_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpansion();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000L); // One day in milliseconds
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll offset is read live from its scroll view only while the info dialog is
	 * showing; otherwise the last stored trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressRunning);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * The audio service is bound only once until onStop clears the flags; the cache service is
	 * bound on every start. Receivers are registered only when null, because onStop nulls them and
	 * the playlist receiver may still be registered.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
			filter.addAction(ACTION_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is saving or expanding. Then it cancels the
	 * cache sync, unbinds both services and unregisters the receivers. Cached views are cleared so
	 * they are looked up again after restart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && playlist != null && !Shoutcastradio_1599839995_1b51730ed3_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		// While the playlist is still loading, the receiver stays registered so the result is not missed.
		if (playlistReceiver != null && playlist != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A background of -1 leaves the controls' color alone; the text color always goes through
	 * applyToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int toolbarTextColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!ACTION_RINGTONE_SET.equals(action)) {
				ACTION_RINGTONE_ERROR.equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both replace the playlist with the manager's, reset repeat to OFF, take
	 * shuffle from preferences, sync with the service and redraw. Only LOADED writes the file back
	 * and refreshes the playback UI. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status
	 * hides the refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// playlistThatWasPlaying is computed before the field is replaced. It is true when the
			// service is connected and either holds no playlist or holds one isSamePlaylist with the old list;
			// a null service gives false.
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				boolean playlistThatWasPlaying = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist p = Shoutcastradio_1599839995_1b51730ed3_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					savePlaylistFile();
					if (playlistThatWasPlaying) {
						// Set the playlist again so it will be able to pick up the changes and know track positions and status.
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				startPlaylistExpansion();
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				boolean playlistThatWasPlaying = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist p = Shoutcastradio_1599839995_1b51730ed3_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					if (playlistThatWasPlaying) {
						// Set the playlist again so it will be able to pick up the changes and know track positions and status.
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}
				}
				hideRefreshAction();
			} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
			} else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
				String statusString = intent.getStringExtra(EXTRA_STATUS);
				if (statusString != null) {
					// valueOf throws IllegalArgumentException if the status text matches no
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Drops every broadcast unless the service plays this playlist. State changes set the buttons,
	 * blinking and title, then redraw the list so rows show the new state. Position broadcasts
	 * move the seek bar and time. Error messages replace the title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return; // Ignore broadcasts from the service for other playlists
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String stateString = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is cleared, unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String trackTitle = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// An empty title shows no_track. A non-empty title that arrives while the service
				// is stopped is blanked unless the status already reads no_track.
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					trackTitle = "";
				setTrackTitle(trackTitle);
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
			} else if (BROADCAST_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Runs off the main thread over the activity's playlist and returns true when any cache entry
	 * changed; onPostExecute then redraws the list. onStop cancels it, and both loops stop as soon
	 * as isCancelled is true.
	 */
	final class CacheSyncTask extends AsyncTask {
		Shoutcastradio_1599839995_1b51730ed3 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepCached = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() takes the place of
					// the current item in the isSameAs tests.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String id = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(id)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
								// A complete entry loses its flag unless caching is on and its
								// file exists. A DOWNLOADED entry is either marked complete (kept
								// and present) or reset to NONE. For example, with caching off, a
								// complete entry becomes incomplete.
								if (cacheItem.complete) {
									// Remove the completion flag if the file is not kept.
									if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setComplete(id, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setComplete(id, true);
									else
										activity.audioCacheService.setState(id, CacheItem.CacheState.NONE);
									result = true;
								}
								CacheItem.CacheState oldState = cacheItem.state;
								// A QUEUED entry starts downloading when auto-download is on.
								// Starting it does not set result, since the entry itself is not
								// changed here.
								if (autoDownload && oldState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.startDownload(item.uri);
								} else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setState(id, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other state it is skipped.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else {
									if (!activity.audioService.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setState(id, newState);
								result = true;
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String id = item.uri;
							if (activity.audioCacheService.hasItem(id)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
								if (cacheItem.complete) {
									if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
										continue;
									activity.audioCacheService.setComplete(id, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setComplete(id, true);
									else
										activity.audioCacheService.setState(id, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object resultObject) {
			// Cancellation or a missing list view skips the redraw even when entries changed.
			Boolean result = (Boolean) resultObject;
			if (!isCancelled() && result && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
