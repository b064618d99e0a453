/*
 * An Android activity that shows a radio playlist in a RecyclerView, drives playback through a
 * bound AudioService and keeps cached downloads in step through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Shoutcastradio_1599840950_147a497c33_PlaylistManager service, whose results arrive as local
 * broadcasts. onStart binds both services and registers the receivers, and onStop unbinds and
 * unregisters them. Because binding is asynchronous, the playlist, audioService and
 * audioCacheService fields may each be null at any moment, and most methods check them first. A
 * per-row context menu offers track info fetched in a dialog, sharing, setting a ringtone behind
 * permission prompts, cache actions and playback control.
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
import android.support.v4.view.MenuItemCompat;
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

public class Shoutcastradio_1599840950_147a497c33 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Starts at -1. onCreate replaces it with StationNames.getDefaultIndex when it is still -1,
	 * and the share actions pass it to StationNames.getName to build fallback text.
	 */
	int defaultColor = -1;

	/**
	 * Ids for managed dialogs. onCreateDialog and onPrepareDialog switch on these ids, and
	 * showDialog and removeDialog use them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it so a pending
	 * sound request can go on to the storage permission step.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). It is passed as the maximum age
	 * when loading the saved playlist.
	 */
	private static final long MILLIS_PER_DAY = 86400000L;

	/**
	 * Codes passed to requestPermissions and kept in pendingPermissionRequest.
	 * onRequestPermissionsResult and applyWithStoragePermission map each one back to the matching
	 * TYPE_ value.
	 */
	private static final int RINGTONE_REQUEST_SET_RINGTONE = 1;
	private static final int RINGTONE_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int RINGTONE_REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Sound types sent to SetRingtoneService under the RINGTONE_TYPE extra. getSoundTypeName
	 * accepts only these three values.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;

	/**
	 * Group ids for the row context menu. onCreateItemContextMenu adds entries only for track
	 * info, ringtone, notification, alarm and share. onContextItemSelected also handles the cache,
	 * playback and progress groups.
	 */
	private static final int CONTEXT_CAT_RINGTONE = 1;
	private static final int CONTEXT_CAT_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_CAT_ALARM_SOUND = 3;
	private static final int CONTEXT_CAT_SHARE = 4;
	private static final int CONTEXT_CAT_TRACK_INFO = 6;
	private static final int CONTEXT_CAT_CACHE_START = 11;
	private static final int CONTEXT_CAT_CACHE_DOWNLOAD = 12;
	private static final int CONTEXT_CAT_CACHE_CANCEL = 13;
	private static final int CONTEXT_CAT_PLAY = 14;
	private static final int CONTEXT_CAT_PLAY_FROM_SAVED_SPOT = 15;
	private static final int CONTEXT_CAT_CONTROL_PAUSE = 16;
	private static final int CONTEXT_CAT_CONTROL_STOP = 17;
	private static final int CONTEXT_CAT_SET_PROGRESS_TO_START = 18;
	private static final int CONTEXT_CAT_CACHE_DELETE = 19;

	/**
	 * Reconciles the cache service's records with the playlist and with the files on disk, off the
	 * main thread. The caller must set activity before execute, as cacheServiceConnection does.
	 * The task returns true when any record was changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Shoutcastradio_1599840950_147a497c33 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean result = false;
			// Until both the playlist and the cache service are present there is nothing to
			// reconcile, and the result stays false.
			if (playlist != null && activity.audioCacheService != null) {
				boolean keepCache = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				// With the audio service bound, the task also mirrors playback state onto the
				// record of the item being played. Without it, only completion and file presence
				// are checked.
				if (activity.audioService != null) {
					// When the service holds a different playlist, the item to compare against is
					// AudioItem.empty(). The state-mirroring block below also requires
					// isSamePlaylist, so it is skipped in that case.
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem audioItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop checks isCancelled on each pass, so cancelling the task in onStop
					// ends it early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem nextAudioItem = activity.playlist.getItem(i);
						if (nextAudioItem != null) {
							String nextItemUri = nextAudioItem.uri;
							boolean isSameItem = nextAudioItem.isSameAs(audioItem);
							if (activity.audioCacheService.hasItem(nextItemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(nextItemUri);
								// A record marked complete stays complete only while caching is
								// enabled and its file exists. If caching is turned off or the
								// file was removed, the record is marked incomplete.
								if (cacheItem.complete) {
									if (!(keepCache && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setComplete(nextItemUri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setComplete(nextItemUri, true);
									} else {
										activity.audioCacheService.setState(nextItemUri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued records start downloading only when auto-download is on
								// and the item is cacheable and not a live stream. A record shown
								// as PLAYING or STREAMING that is not the service's current item
								// of this playlist is set to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (nextAudioItem.isCacheable() && !nextAudioItem.type.isLiveStream()) {
										activity.audioCacheService.startDownload(nextAudioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isSamePlaylist || !isSameItem)) {
									activity.audioCacheService.setState(nextItemUri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// Runs whether or not the cache has a record for this uri. The
							// service's current item gets STREAMING or PLAYING while playing and
							// PAUSED while paused. Any other service state leaves the record
							// alone.
							if (isSamePlaylist && isSameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(nextItemUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(nextItemUri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(nextItemUri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Same completion checks as above, without playback state. The continue
					// statements skip records that are still valid and incomplete records that are
					// not DOWNLOADED, so only real changes set the result.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem nextAudioItem = activity.playlist.getItem(i);
						if (nextAudioItem != null) {
							String nextItemUri = nextAudioItem.uri;
							if (activity.audioCacheService.hasItem(nextItemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(nextItemUri);
								if (cacheItem.complete) {
									if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setComplete(nextItemUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setComplete(nextItemUri, true);
									} else {
										activity.audioCacheService.setState(nextItemUri, CacheItem.CacheState.NONE);
									}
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
		protected final void onPostExecute(Object result) {
			// The background result is a Boolean. The list is redrawn only when something changed
			// and the task was not cancelled in between.
			if (!isCancelled() && ((Boolean) result) && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
			// Nothing to do
		}
	}

	private static boolean startupFlag = true;
	/**
	 * Static, so one checker is shared by every instance of this activity. isParentReachable
	 * queries it with "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private LocalBroadcastManager broadcastManager;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set from the context menu and saved across
	 * recreation. showTrackInfo and the cancel path clear it. Lookup callbacks compare their item
	 * with it by identity to drop stale results.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info lookup returned nothing. It is compared in
	 * isNewBadHtml to skip a repeat request for that stream, and it is saved under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	private CacheConnection adSession;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Whether the resource arrays describe a playlist that must be expanded. It decides reloading
	 * in onRestart, saving in onStop and, through needRefreshAction, whether the refresh menu item
	 * is kept.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played as soon as both the playlist and the service are ready.
	 * onCreate sets it false, and each consumer clears it after use.
	 */
	private boolean autoExpandPending;

	private boolean retainingInstance;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	private Playlist playlist;
	private AudioService audioService;
	/**
	 * Set by the connection callbacks and read by onStop to decide whether unbindService must be
	 * called.
	 */
	private boolean serviceBound;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Last text given to setTitleText, kept even before the title view exists. It is saved and
	 * restored with instance state. Comparing it with the no_track string decides whether the
	 * title is cleared on stop.
	 */
	private String statusText;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private int toolbarColor;
	/**
	 * Both colors are overwritten by applyToolbarColor, which onCreate calls with -1 and
	 * onToolbarSwatchReady calls with the swatch's light color.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	private boolean blinkVisible = false;

	/**
	 * Started when playback pauses and stopped on Preparing, Playing, Stopped and in onDestroy.
	 * Each time it stops, the time view is forced back to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// blinkVisible starts false, so the first tick hides the time and flips the flag to
			// true. The next tick shows it again, and so on.
			if (currentTimeView != null) {
				// Blink the elapsed time
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. The
	 * service connection or refreshPlaylistView consumes it, whichever finds both the playlist and
	 * the service first, and then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Builds the share text "title (artist, album, year)", including only the parts that are
	 * present, and wraps it in the listening_to string. A null item gives listening_to with an
	 * empty argument.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String version = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: title "Morning", no artist, album "Live", year "1999" gives "Morning
				// (Live, 1999)". With only a year the result is "Morning (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += (", " + album);
							if (hasYear) {
								title += (", " + year);
							}
						} else if (hasYear) {
							title += (", " + year);
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += (", " + year);
							}
						} else if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}
				version = title;
				// For remote items the uri follows the title after one space, so the shared text
				// carries the stream address.
				if (audioItem.isRemote()) {
					if (version.length() > 0) {
						version += " ";
					}
					version += audioItem.uri;
				}
			} else {
				// An item without a title falls back to its uri alone. An empty uri leaves the
				// argument empty.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					version = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, version);
	}

	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;

	/**
	 * The request and position are stored first so that the dialog, the permission result and the
	 * activity result can finish the job later. With the permission already granted, the sound is
	 * set at once and the pending values are cleared.
	 */
	private void applyWithStoragePermission(final int permissionRequest, final int position) {
		pendingPermissionRequest = permissionRequest;
		pendingRingtoneType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system wants a rationale, a confirm dialog asks first. Only the positive
			// button requests the permission, and any other button or a cancel drops the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Shoutcastradio_1599840950_147a497c33.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				// Without a rationale the permission is requested directly. The answer arrives in
				// onRequestPermissionsResult with the same request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
			}
		} else {
			switch (permissionRequest) {
				case RINGTONE_REQUEST_SET_RINGTONE:
					setAsSound(position, TYPE_RINGTONE);
					break;
				case RINGTONE_REQUEST_SET_NOTIFICATION_SOUND:
					setAsSound(position, TYPE_NOTIFICATION);
					break;
				case RINGTONE_REQUEST_SET_ALARM_SOUND:
					setAsSound(position, TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Maps the request code back to a sound type and uses the position stored before the request.
	 * A denial or an empty grantResults array sets nothing. The pending values are cleared for
	 * every code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, TYPE_RINGTONE);
				}
				break;
			case RINGTONE_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, TYPE_NOTIFICATION);
				}
				break;
			case RINGTONE_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, TYPE_ALARM);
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
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and for ringtones a phone radio. Each failed check shows its own toast. When all pass,
	 * SetRingtoneService is started with the item, the playlist folder and the type.
	 */
	private void setAsSound(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Shoutcastradio_1599840950_147a497c33.this,
							getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
							Toast.LENGTH_LONG)
							.show();
						return;
					}
					// hasCellularPhone also returns true when no TelephonyManager is available, so
					// only a device that reports PHONE_TYPE_NONE is refused a ringtone.
					if (!hasCellularPhone() && type == TYPE_RINGTONE) {
						Toast.makeText(Shoutcastradio_1599840950_147a497c33.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Shoutcastradio_1599840950_147a497c33.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra(
						"com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(Shoutcastradio_1599840950_147a497c33.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			} else {
				Toast.makeText(Shoutcastradio_1599840950_147a497c33.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Shoutcastradio_1599840950_147a497c33.this,
				getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
				Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Gives the display name used in the failure toasts. For any value other than the three TYPE_
	 * constants it throws, for example "Invalid type: 3".
	 */
	private String getSoundTypeName(int type) {
		int nameResId;
		switch (type) {
			case TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(nameResId);
	}

	/**
	 * Reads the service's position, shows it on the seek bar and as text, and posts itself again
	 * after 1000 ms while the service is playing. The chain therefore ends on its own once
	 * playback stops. A position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Asks the playlist manager service to LOAD the saved JSON file, passing a maximum age in
	 * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * which PlaylistManagerReceiver handles.
	 */
	private void startLoadPlaylist(long maxAge) {
		Intent PlaylistManagerIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.action.LOAD", null, Shoutcastradio_1599840950_147a497c33.this, Shoutcastradio_1599840950_147a497c33_PlaylistManager.class);
		PlaylistManagerIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840950_147a497c33_playlist.json");
		PlaylistManagerIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(PlaylistManagerIntent);
	}

	/**
	 * Receives the audio service's local broadcasts and updates the controls, time and title.
	 * Every broadcast is ignored while the service holds another playlist, so one station's screen
	 * does not show another's playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws if the state extra is missing or names no constant,
				// so the service must always send a valid state name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// After a stop, the title is blanked unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					default:
						break;
				}

				// Update list
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				// Redraws the rows after any state change so that per-row indicators follow the
				// service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While the service is stopped and the
				// title is not already no_track, the text is replaced by "" so the title stays
				// blank after a stop, as in the Stopped case above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTitleText(nowPlaying);
			} else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
				// A broadcast error message replaces the title. A missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the field, is
	 * synced to the service, and is shown. Errors only stop the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares against the
				// previous playlist. It is true when the service is bound and either has no
				// playlist or has this one. It is false when the service plays another playlist,
				// so that playback is not taken over.
				boolean setOnService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(
					playlist)));
				// Repeat is reset to OFF on every load. Shuffle comes from the saved preference
				// through getCurrentShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
				// update the playlist
				Playlist playlist = Shoutcastradio_1599840950_147a497c33_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Shoutcastradio_1599840950_147a497c33.this.playlist = playlist;
					Shoutcastradio_1599840950_147a497c33.this.playlist.repeatMode = repeatMode;
					Shoutcastradio_1599840950_147a497c33.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Shoutcastradio_1599840950_147a497c33.this.playlist);
					// refresh the display
					refreshPlaylistView();
					// save it
					savePlaylistToFile();
					// set it for the audio service, if necessary
					if (setOnService) {
						audioService.setPlaylist(Shoutcastradio_1599840950_147a497c33.this.playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, the playlist is expanded from the resource
				// arrays. That also shows the refresh progress.
				startPlaylistExpand();
			} else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, but without saving here, because the expand request asks
				// the manager to save afterwards. There is also no playback UI refresh.
				boolean setOnService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(
					playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
				// update the playlist
				Playlist playlist = Shoutcastradio_1599840950_147a497c33_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Shoutcastradio_1599840950_147a497c33.this.playlist = playlist;
					Shoutcastradio_1599840950_147a497c33.this.playlist.repeatMode = repeatMode;
					Shoutcastradio_1599840950_147a497c33.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Shoutcastradio_1599840950_147a497c33.this.playlist);
					// refresh the display
					refreshPlaylistView();
					// set it for the audio service, if necessary
					if (setOnService) {
						audioService.setPlaylist(Shoutcastradio_1599840950_147a497c33.this.playlist);
						audioService.playerType = 3;
					}
				}
				// Progress stops after an expansion even when the manager returned no playlist.
				stopRefreshProgress();
			} else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string is parsed with PlaylistStatus.valueOf, which throws on a name
				// that is not a constant. Only ERROR_EXPANDING changes anything: it stops the
				// progress.
				String status = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called before comparing playlists, whatever the branch taken.
				Playlist.prepare();
				// When the service already holds this very object, no index lookup is needed. Only
				// the playback state is copied below.
				if (servicePlaylist != playlist) {
					// A service playlist with another identity belongs to different content, so
					// nothing is handed over and the service keeps its own playlist.
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's index is kept when its item matches the service's current
					// item. Otherwise the current item is searched in the new playlist, first by
					// item and then by uri. Example: the index points elsewhere, the item is not
					// equal but its uri is at 3, so 3 is selected.
					int selectIndex = servicePlaylist.getCurrentIndex();
					if (selectIndex == -1 || !AudioItem.areSame(
						servicePlaylist.getItem(selectIndex),
						audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							selectIndex = playlist.indexOf(currentItem);
							if (selectIndex == -1) {
								selectIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							selectIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index as it was.
					if (playlist.isValidIndex(selectIndex)) {
						playlist.setCurrentIndex(selectIndex);
					}
				}
				// Copying the state lets the playlist report playing or paused as the service
				// does.
				playlist.playbackState = audioService.getState();
			}
			// Reached as well when the service had no playlist at all. In that case the new one is
			// handed over without index matching.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds a reference to the service whose get() may yield null. The steps
			// below check audioService again before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// A non-empty service playlist with the same identity replaces the activity's own, so
			// both share one instance with its index and state, and the adapter is pointed at it.
			// An empty or absent service playlist is replaced by the activity's playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Reached only when the service has no usable playlist. A service busy with
					// another station's playlist is left untouched by the branch above.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Play a track requested by the launching intent
				if (autoPlayTrack >= 0) {
					// The launch request plays only when the service is stopped, or paused on
					// another playlist. Ongoing playback is never interrupted. The early return
					// also cancels any pending auto-expand play.
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoExpandPending = false;
					return;
				}
				if (autoExpandPending) {
					playTrackAt(0);
					autoExpandPending = false;
				}
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The service switches to the common cache file first and then merges this activity's
			// saved records. The sync task starts only after both steps, so it sees the merged
			// records.
			audioCacheService.switchToFile("audio_cache.dat");
			// Load the previous info for the current file
			audioCacheService.loadAndMerge("Shoutcastradio_1599840950_147a497c33_cache.dat");
			// A new task per connection. onStop cancels it, and it keeps its own reference to the
			// activity.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Shoutcastradio_1599840950_147a497c33.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			adSession = null;
		}
	};

	/**
	 * False for a null or empty name or when the cache service is not bound. Otherwise the name is
	 * resolved through the service's getFilePath before checking on disk.
	 */
	private boolean cacheFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getFilePath(path)).exists();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(Shoutcastradio_1599840950_147a497c33.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1599840950_147a497c33_activity_title);
	}

	/**
	 * Shows the refresh action view expanded. It is called from onCreate before any menu exists,
	 * from startPlaylistExpand, and again from onCreateOptionsMenu, where refreshMenuItem is set
	 * so the flag ends false.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		// Without a menu item yet, start the progress once the menu is created
		progressRunning = refreshMenuItem == null;
	}

	/**
	 * Clears the flag in every case, so a recreated menu does not restart the progress.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * Saved as "StartProgressWhenActionReady" and restored in onCreate. onCreateOptionsMenu reads
	 * it to start progress once the refresh item exists.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh item. It is true when the playlist is expandable
	 * and is saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the info dialog is shown and saved across recreation. When set at recreation,
	 * onCreate loads the playlist with a maximum age of 0 instead of one day.
	 */
	boolean showingTrackInfo;

	/**
	 * Blocks a second bindService in onStart while an earlier bind has not yet connected. onStop
	 * clears it after unbinding.
	 */
	private boolean serviceBindRequested;

	/**
	 * True when the service is bound, a playlist exists and the service's playlist is this one per
	 * isSamePlaylist. The service need not be playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Does nothing until the service holds this playlist. It refreshes the time, starts the
	 * one-second progress updates while playing, and sets the buttons.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is written only when the view is not cached yet. playTrackAt and
				// onStop set trackTitleView to null to force a refresh here.
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInActionBar = true;

	/**
	 * Order of sources: the saved "PLAYLIST_MODE" preference, the playlist's mode, the service's
	 * mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getCurrentShuffleMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// valueOf throws if the saved name is not a ShuffleMode constant.
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The intent carries only the file name. The playlist to save travels through the manager's
	 * static current playlist, which must be set before the service starts.
	 */
	private void savePlaylistToFile() {
		Intent PlaylistManagerIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.action.SAVE", null, Shoutcastradio_1599840950_147a497c33.this, Shoutcastradio_1599840950_147a497c33_PlaylistManager.class);
		PlaylistManagerIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840950_147a497c33_playlist.json");
		Shoutcastradio_1599840950_147a497c33_PlaylistManager.setCurrentPlaylist(playlist);
		startService(PlaylistManagerIntent);
	}

	/**
	 * Reads the activity-private preferences, not the file from getPrefs, and scrolls to the saved
	 * "listIndex", or to 0 when none is saved.
	 */
	private void restoreListPosition() {
		SharedPreferences savedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (savedPreferences != null) {
			int listIndex = savedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Named preferences holding "PLAYLIST_MODE" and "REPEAT_MODE".
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0. When a
	 * playlist exists it also stores its playback state name and current index. commit writes
	 * synchronously.
	 */
	private void saveListPosition() {
		// Save the list position
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyToolbarColor(int newColor) {
		// -1 asks for the theme's toolbar text color. If the theme has no toolbar attribute,
		// primaryColor keeps its previous value.
		if (newColor == -1) {
			final int toolbarAttrResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarAttrResId != 0) {
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarAttrResId);
				newColor = primaryColor = ThemeUtils.getTextColor(toolbarContext);
			}
		} else {
			primaryColor = newColor;
		}
		// The accent defaults to the primary color and is derived from the toolbar theme only when
		// that attribute exists.
		accentColor = primaryColor;
		final int toolbarAttrResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarAttrResId != 0) {
			accentColor = ThemeUtils.getAccentColor(
				ThemeUtils.getThemedContext(
					this,
					toolbarAttrResId),
				primaryColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A -1 default color leaves the controls background as it is. The light color goes on to
	 * applyToolbarColor, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int defaultColor, int lightColor) {
		if (defaultColor != -1) {
			toolbarColor = defaultColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(lightColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The order matters: the controls stub is inflated before the buttons are looked up, the
	 * RecyclerView gets its layout manager before any playlist is shown, and saved state is
	 * restored before choosing how to build the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1599840950_147a497c33_activity_title);
		// The controls layout is swapped into the stub. If inflation yields nothing, the stub is
		// hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(-1);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		// Only the first creation of this instance fetches the default index. A value already set
		// is kept.
		if (defaultColor == -1) {
			defaultColor = StationNames.getDefaultIndex(this);
		}
		boolean trackInfoPending;
		// trackInfoPending is true when the info dialog was open or a lookup was running. The
		// restored fields let onPrepareDialog refill the dialog or restart the lookup.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested. Any other value is consumed once the playlist and
			// the service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoExpandPending = false;
		// While the manager is not loading or expanding, expandable tracks are loaded from the saved
		// JSON (a failed load triggers expansion through the receiver). Otherwise the playlist is
		// built at once from the resource arrays.
		if (!Shoutcastradio_1599840950_147a497c33_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Shoutcastradio_1599840950_147a497c33_track_types,
				R.array.Shoutcastradio_1599840950_147a497c33_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A one-day maximum age is used normally. 0 is passed when track info was showing
				// or pending at recreation.
				startLoadPlaylist(!showingTrackInfo && !trackInfoPending ? MILLIS_PER_DAY : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and the asset path, then shown at once without the manager.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.assetPath = "Shoutcastradio_1599840950_147a497c33/radio_playlist_57";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
					R.array.Shoutcastradio_1599840950_147a497c33_track_files,
					R.array.Shoutcastradio_1599840950_147a497c33_track_titles,
					R.array.Shoutcastradio_1599840950_147a497c33_track_descriptions,
					R.array.Shoutcastradio_1599840950_147a497c33_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getCurrentShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				// The playlist id is this activity's class name.
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, a fresh start recomputes the expandable flag, and a
			// recreation keeps the restored value. The pending result arrives through
			// PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1599840950_147a497c33_track_types,
					R.array.Shoutcastradio_1599840950_147a497c33_track_files);
			}
			// An expansion already in progress shows the refresh progress again. It stops when
			// PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
			if (Shoutcastradio_1599840950_147a497c33_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		applyToolbarColor(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keep the item whose track info is being fetched
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown. Otherwise no
		// offset is saved and the restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

	/**
	 * Saving here keeps the scroll position and current track even if the activity is not resumed
	 * again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Save the current position
		saveListPosition();
		retainingInstance = false;
	}

	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		// Bind to view
		if (playlistView.getAdapter() == null) {
			// The first call creates the adapter, with this activity as all three listeners. Later
			// calls only swap its playlist.
			PlaylistAdapter adapter = new PlaylistAdapter(
				Shoutcastradio_1599840950_147a497c33.this,
				Shoutcastradio_1599840950_147a497c33.this,
				Shoutcastradio_1599840950_147a497c33.this,
				playlist,
				R.layout.audio_list_row_shoutcastradio_1599840950_147a497c33);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter =
				(PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// With both the playlist and the service present, a launch request or a pending
		// auto-expand is consumed here. Example: autoPlayTrack 2 while the service is paused on
		// this same playlist plays nothing, but the request is still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// There's an auto play request. Play that track.
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Parsed as isStopped() || (isPaused() && !isSamePlaylist).
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no request pending, the function returns here and autoExpandPending is left
				// as it is.
				if (!autoExpandPending) {
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(0);
				}
			}
			autoExpandPending = false;
		}
	}

	/**
	 * Only expandable playlists are refreshed on return. An EXPANDED status expands again, SAVED
	 * loads with a one-day maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Shoutcastradio_1599840950_147a497c33_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				startLoadPlaylist(MILLIS_PER_DAY);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(Shoutcastradio_1599840950_147a497c33.this);
		// The audio service is bound once per start. The START intent carries the player type
		// extra.
		if ((!serviceBound) && (!serviceBindRequested)) {
			serviceBindRequested = true;
			Intent viewIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, Shoutcastradio_1599840950_147a497c33.this, AudioService.class);
			viewIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
			bindService(viewIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start. onStop unbinds it only when the connection
		// has set cacheBound.
		bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only if the field is null. playlistReceiver can survive
		// onStop, so it is not registered twice.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (playlistExpandable && playlist != null && (!Shoutcastradio_1599840950_147a497c33_PlaylistManager.isSavingOrExpanding(
			this))) {
			// Save the playlist to file so it can be loaded and expanded later
			savePlaylistToFile();
		}
		// Cancelling stops the sync loop at its next check, and onPostExecute is then skipped.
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
		// Dropping the cached views makes setTitleText and the Stopped handler look them up again
		// after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Clearing the pending item makes any late lookup callback fail its identity check and
		// return.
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
	 * The share item is pinned to the action bar when shareInActionBar is set, and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is set. A progress request
	 * made before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items that are not consumed fall through to super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(Shoutcastradio_1599840950_147a497c33.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Shoutcastradio_1599840950_147a497c33.this, audioService.getClass()));
				}
			}
			break;

			case R.id.refresh: {
				saveListPosition();
				startPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case R.id.share: {
				String nowPlaying = "";
				// With a track in the service, the title is wrapped in listening_to unless it is
				// empty or the no_track text, and a remote item's uri is appended. Otherwise the
				// playlist's current item is used, and finally the station name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && (!title.equals(
						getString(R.string.no_track)))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						nowPlaying +=
							((nowPlaying.length() >
								0) ? (" " + audioItem.uri) : audioItem.uri);
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying =
						getString(R.string.listening_to, StationNames.getName(this, defaultColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
			}
			break;

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
			}
			break;

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
			}
			break;

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					consumed = false;
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					consumed = false;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					consumed = false;
				}
			}
			break;
			default: {
				consumed = false;
			}
			break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * One Toast is reused, so quick successive messages replace each other instead of queueing.
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		// Show a message
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Shoutcastradio_1599840950_147a497c33.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	private void setShuffleMode(
		Playlist.ShuffleMode shuffleMode, String shuffleModeMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		// The service's playlist may be a separate object, so both are updated. The preference
		// written below is what getCurrentShuffleMode reads first.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (shuffleModeMessage != null && shuffleModeMessage.length() > 0) {
			showToast(shuffleModeMessage);
		}
	}

	/**
	 * Applies the mode to the service, to the playlist and to the "REPEAT_MODE" preference. A
	 * message is toasted only when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (repeatModeMessage != null && repeatModeMessage.length() > 0) {
			showToast(repeatModeMessage);
		}
	}

	/**
	 * Pause is visible only when playing and the service holds this playlist. In every other case
	 * play is visible. The buttons are looked up lazily if onCreate did not find them.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The time view is looked up lazily, so this works after onStop has cleared the cached views
	 * or before they exist.
	 */
	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTitleText(String titleText) {
		statusText = titleText;  // Do this even if we don't have a title yet.
		// A missing title view leaves only statusText updated. The next call or a restore shows
		// it.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Asks the manager to EXPAND the playlist from the four resource arrays and to save it to the
	 * JSON file afterwards. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void startPlaylistExpand() {
		Intent PlaylistManagerIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840950_147a497c33.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1599840950_147a497c33_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.assetPath = "Shoutcastradio_1599840950_147a497c33/radio_playlist_57";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getCurrentShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		// The expander's freshly built playlist becomes the manager's current playlist before the
		// service starts. The intent carries only resource ids and the file name.
		Shoutcastradio_1599840950_147a497c33_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		PlaylistManagerIntent.putExtra(
			"com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
			R.array.Shoutcastradio_1599840950_147a497c33_track_files);
		PlaylistManagerIntent.putExtra(
			"com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Shoutcastradio_1599840950_147a497c33_track_titles);
		PlaylistManagerIntent.putExtra(
			"com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Shoutcastradio_1599840950_147a497c33_track_descriptions);
		PlaylistManagerIntent.putExtra(
			"com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Shoutcastradio_1599840950_147a497c33_track_types);
		PlaylistManagerIntent.putExtra(
			"com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
			"Shoutcastradio_1599840950_147a497c33_playlist.json");
		PlaylistManagerIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(PlaylistManagerIntent);
		startRefreshProgress();
	}

	/**
	 * After the system write-settings screen, a granted permission moves a pending request, with
	 * both values set, on to the storage permission step. A refusal drops it. super is always
	 * called.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
						applyWithStoragePermission(pendingPermissionRequest, pendingRingtoneType);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M no write-settings permission exists, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(
			Shoutcastradio_1599840950_147a497c33.this) : true);
	}

	/**
	 * A missing TelephonyManager is treated as a phone. Only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Negative positions, such as a row no longer in the adapter, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the index on the playlist, takes the item from the adapter, gives the playlist to the
	 * service and sends the play action with TRACK_INDEX. With no adapter item or no service
	 * nothing is started.
	 */
	private void playTrackAt(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem audioItem;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		} else {
			audioItem = null;
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false); // Do this before the intent is handled
			Intent intent = new Intent(audioService.getPlayAction(), null, Shoutcastradio_1599840950_147a497c33.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
			startService(intent);
			// Forces updatePlaybackUi to write the new title.
			trackTitleView = null;
			// A service not yet bound is bound with the same play intent. The connection callback
			// refreshes the UI, and otherwise it is refreshed at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.prev:
				// While the service holds this playlist, previous and next go through it.
				// Otherwise only the local index moves and the rows are redrawn, and nothing
				// plays.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Shoutcastradio_1599840950_147a497c33.this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Shoutcastradio_1599840950_147a497c33.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Shoutcastradio_1599840950_147a497c33.this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Shoutcastradio_1599840950_147a497c33.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, Shoutcastradio_1599840950_147a497c33.this, audioService.getClass());
					// The current index is sent, or 0 when there is no playlist.
					intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Shoutcastradio_1599840950_147a497c33.this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Shoutcastradio_1599840950_147a497c33.this, audioService.getClass()));
				}
				break;
			// Toggles between SEQUENTIAL and SHUFFLE based on getCurrentShuffleMode, so the saved
			// preference wins over the playlist's own mode.
			case R.id.indicator_shuffle:
				if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode
				// counts as OFF, so the first tap gives ONE_TRACK.
				Playlist.RepeatMode repeatMode =
					playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * True for any non-null uri other than the one whose last lookup failed. Null gives false.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null && (!html.equals(lastBadHtml)));
	}

	/**
	 * Stores the request, then asks for confirmation. The positive button opens the system
	 * write-settings screen for this package, and onActivityResult continues from there. Any other
	 * choice drops the request.
	 */
	private void requestWriteSettingsThenApply(final int requestType, final int position) {
		pendingPermissionRequest = requestType;
		pendingRingtoneType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
						Shoutcastradio_1599840950_147a497c33.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by the button code. Cancelling by back
	 * or by touching outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener pl, DialogInterface.OnCancelListener cl) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, pl)
			.setNegativeButton(android.R.string.cancel, pl)
			.setOnCancelListener(cl)
			.create()
			.show();
	}

	/**
	 * Clears the task and the pending item at once, then posts the dialog work to the handler so
	 * it runs on the main thread, whichever thread the lookup callback used.
	 */
	void showTrackInfo(
		final AudioItem audioItem, final TrackInfo2 trackInfo) {

		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The != test compares by reference with what TrackInfo2.empty() returns. A
					// null or empty result shows only the item's title, with an empty status
					// section.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String separator = System.getProperty("line.separator");
						// A song title is placed under the item title after a blank line, for
						// example "Station A", an empty line, then "Song B".
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + separator +
								separator +
								trackInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A non-zero status means online. The listener counts and bitrate follow,
						// one per line.
						trackInfoShoutcast =
							getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								separator +
								getString(
									R.string.metadata_current_listeners,
									trackInfo.currentListeners,
									trackInfo.uniqueListeners) +
								separator +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
								separator +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
								separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// their sections. The description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Managed dialogs are created once per id until removeDialog is called. The track info view is
	 * therefore inflated once and reused, and onPrepareDialog refills it on each show.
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
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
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
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog cancels the lookup, clears the
							// pending item and removes the dialog, so the next request creates it
							// again.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
			}
			break;
			default:
				dialog =
					super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The info dialog fills each section and hides its heading, line and text when the value is
	 * empty. Showing the progress dialog is what starts a lookup, including after recreation with
	 * a restored pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(
						trackInfoTitle != null &&
							trackInfoTitle.length() > 0 ? trackInfoTitle : getString(
							R.string.track_has_no_title));
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Restore the scroll position once the dialog is laid out
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Posting delays the scroll until the dialog has laid out its text.
						// Scrolling earlier would have nothing to move.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The lookup type depends on the item: StreamInfoTask for live streams, AssetInfoTask
			// for bundled assets and RemoteInfoTask for other uris.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					final String trackHtml = trackItem.uri;
					// A stream whose last lookup failed is not asked again. It shows at once with
					// empty info.
					if (isNewBadHtml(trackHtml)) {
						pendingTrackItem = trackItem;
						StreamInfoTask.ResultListener infoListener = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackInfo2 result) {
								// A result for an item that is no longer pending, because it was
								// cancelled or replaced, is dropped.
								if (trackItem != pendingTrackItem) {
									return;
								}
								if (result == null || result == TrackInfo2.empty()) {
									// A result without info records this uri as failed, which
									// suppresses the next request for it.
									lastBadHtml = trackHtml;
								}
								showTrackInfo(trackItem, result);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{trackHtml});
					} else {
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					TrackInfoCallback infoListener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo result) {
							if (trackItem != pendingTrackItem) {
								return;
							}
							// The result is handed to
							// Shoutcastradio_1599840950_147a497c33$ShowTrackInfoCallback together
							// with the item.
							new Shoutcastradio_1599840950_147a497c33$ShowTrackInfoCallback(Shoutcastradio_1599840950_147a497c33.this, trackItem).onTrackInfo(result);
						}
					};
					if (trackItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetInfoTask;
						try {
							String filenameString = trackItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// Assets are opened relative to the playlist folder. Folder "music"
							// and uri "a.mp3" give "music/a.mp3", and a null or empty folder uses
							// "a.mp3" as is.
							if (audioFolder != null && !"".equals(audioFolder)) {
								filenameString = audioFolder + "/" + filenameString;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filenameString)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(
									new Runnable() {
										@Override
										public void run() {
											showTrackInfo(trackItem, TrackInfo2.empty());
										}
									});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{trackItem.uri});
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed right after showing.
				if (handler != null) {
					handler.post(
						new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist position given in onCreateItemContextMenu, and the group
		// id picks the action; -1 is left to the base class.
		int optionId = item.getItemId();
		if (optionId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info stores the item and shows the progress dialog, which starts the lookup from
		// onPrepareDialog.
		if (groupId == CONTEXT_CAT_TRACK_INFO) {
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(optionId);
				if (item1 != null) {
					pendingTrackItem = item1;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		Intent sendIntent;
		switch (groupId) {
			// Each sound option is gated by its allow flag. Write-settings permission is asked
			// first when needed, then storage permission, and the choice and position travel
			// through the pending fields.
			case CONTEXT_CAT_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						applyWithStoragePermission(RINGTONE_REQUEST_SET_RINGTONE, optionId);
					} else {
						requestWriteSettingsThenApply(RINGTONE_REQUEST_SET_RINGTONE, optionId);
					}
				}
				break;
			case CONTEXT_CAT_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						applyWithStoragePermission(RINGTONE_REQUEST_SET_NOTIFICATION_SOUND, optionId);
					} else {
						requestWriteSettingsThenApply(RINGTONE_REQUEST_SET_NOTIFICATION_SOUND, optionId);
					}
				}
				break;
			case CONTEXT_CAT_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						applyWithStoragePermission(RINGTONE_REQUEST_SET_ALARM_SOUND, optionId);
					} else {
						requestWriteSettingsThenApply(RINGTONE_REQUEST_SET_ALARM_SOUND, optionId);
					}
				}
				break;
			// The text falls back to the station name when buildNowPlayingText returns an empty
			// string.
			case CONTEXT_CAT_SHARE:
				if (shareAllowed) {
					sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(optionId);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying =
									getString(R.string.listening_to, StationNames.getName(this, defaultColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(
								Shoutcastradio_1599840950_147a497c33.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG)
								.show();
						}
					} else {
						Toast.makeText(
							Shoutcastradio_1599840950_147a497c33.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			// Downloads a cacheable, non-live item and plays it when the download ends. The play
			// PendingIntent carries the track index, playlist id, manager prefix and title, plus a
			// nested PendingIntent that reloads the saved playlist.
			case CONTEXT_CAT_CACHE_START: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(optionId);
					if (audioItem != null && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
						// Each PendingIntent takes its own code from RequestCodes.next(), so the
						// play and load intents do not replace each other.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String audioItemTitle = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, Shoutcastradio_1599840950_147a497c33.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", optionId);
						playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra(
								"com.mivorio.dev241078.app226678.extra.PLAYLIST_ID",
								currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840950_147a497c33_PlaylistManager.getActionPrefix());
						if (audioItemTitle != null && (!audioItemTitle.isEmpty())) {
							playIntent.putExtra(
								"com.mivorio.dev241078.app226678.extra.TITLE",
								audioItemTitle);
						}
						Intent loadIntent = Shoutcastradio_1599840950_147a497c33_PlaylistManager.createLoadIntent(
							this,
							"Shoutcastradio_1599840950_147a497c33_playlist.json");
						playIntent.putExtra(
							"com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service downloads directly. Otherwise a DOWNLOAD
							// intent carries the uri, autoplay true and the play PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent cacheServiceIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
								cacheServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
								cacheServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheServiceIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
								Shoutcastradio_1599840950_147a497c33.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
			// Same as above without autoplay: either directly through the bound service or through
			// a DOWNLOAD intent with autoplay false.
			case CONTEXT_CAT_CACHE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(optionId);
					if (audioItem != null && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
						if (audioCacheService == null) {
							Intent cacheServiceIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
							cacheServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						} else {
							audioCacheService.startDownload(audioItem.uri);
						}
					}
				}
			}
			break;
			// A cancel needs the bound service and has no fallback intent.
			case CONTEXT_CAT_CACHE_CANCEL: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(optionId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
			// A bound service deletes directly. Otherwise a DELETE intent with the uri is sent.
			case CONTEXT_CAT_CACHE_DELETE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(optionId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							sendIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							sendIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
							startService(sendIntent);
						}
					}
				}
			}
			break;
			case CONTEXT_CAT_SET_PROGRESS_TO_START: {
				if (audioService != null && playlist != null) {
					boolean progressReset = false;
					// For the item the service is on, its playback position is reset, along with
					// the cached progress. For any other item only the cached progress is reset,
					// and only when the cache service is bound. The rows are redrawn when
					// something was reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(optionId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(optionId), 0);
						}
						progressReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(optionId), 0);
						progressReset = true;
					}
					if (progressReset) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			// Both play options call playTrackAt in the same way.
			case CONTEXT_CAT_PLAY:
			case CONTEXT_CAT_PLAY_FROM_SAVED_SPOT:
				playTrackAt(optionId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_CAT_CONTROL_PAUSE:
				// Pause and stop act only on the service's own playlist and on its current entry.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(optionId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						sendIntent = new Intent(audioService.getPauseAction(), null, Shoutcastradio_1599840950_147a497c33.this, audioService.getClass());
						startService(sendIntent);
					}
				}
				break;
			// Sends the stop action only when the row is the current index of the service's own
			// playlist.
			case CONTEXT_CAT_CONTROL_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(optionId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						sendIntent = new Intent(audioService.getStopAction(), null, Shoutcastradio_1599840950_147a497c33.this, audioService.getClass());
						startService(sendIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Every entry uses the row position as its item id, which onContextItemSelected reads back.
	 * Track info is offered only when the row has an item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_CAT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a phone radio. The notification, alarm and share
			// entries depend only on their flags.
			if (ringtoneAllowed) {
				if (hasCellularPhone()) {
					menu.add(CONTEXT_CAT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_CAT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_CAT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_CAT_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
}
