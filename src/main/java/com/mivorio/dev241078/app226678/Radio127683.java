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

public class Radio127683 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean startupFlag = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it with the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private int toolbarColor;
	private String statusText;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;
	/**
	 * Starting tint, kept only when applyToolbarColor gets -1 and the theme has no toolbar_theme
	 * attribute; in every other case that method overwrites it.
	 */
	private int primaryColor = -536870913;
	/**
	 * Overwritten on each applyToolbarColor call, first with the primary colour and then with the
	 * theme's accent when a toolbar theme exists.
	 */
	private int accentColor = -536870913;
	/**
	 * These four flags gate both the entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on a chosen entry; the ringtone entry also requires hasPhone.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
	 * or removed from the menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Visibility the blink timer applies on its next tick; it flips after every tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * Whichever of onServiceConnected or refreshPlaylistView first sees both a playlist and a
	 * service consumes it once, then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private PlayerType playMode = PlayerType.STREAM;
	private AdManager adSession;
	/**
	 * Index passed to StationNames for the share text; -1 means unset, and onCreate then fills in
	 * StationNames.getDefaultIndex.
	 */
	int appNameResId = -1;

	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is asked for, so onStart and playTrack do not bind a second time while
	 * the first connection is still pending; onStop clears it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;

	// Callback for when the connection to the audio service is established.
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance comes from the binder's serviceReference. It may be null, so
			// every later use below checks audioService first.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Update UI to reflect the service's state.
			updateNowPlaying();
			// Resumes the blinking time display when the service is paused on this playlist,
			// matching what AudioServiceReceiver does on a Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the activity has a playlist and so does the audio service, check if they're the same.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases. If the service holds a non-empty playlist that isSamePlaylist
				// accepts, the activity adopts the service's instance so both work on one object.
				// If the service holds nothing or an empty list, ours is handed over. A different
				// non-empty playlist is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Update the playlist display.
						PlaylistAdapter a = (PlaylistAdapter) playlistView.getAdapter();
						if (a != null) {
							a.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An auto-play request only starts playback when the service is stopped, or paused
				// on some other playlist, so it never interrupts this playlist's own session. It
				// is cleared either way, so it fires at most once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoExpandPending = false;
				} else if (autoExpandPending) {
					playTrack(0);
					autoExpandPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference, and null checks
			// elsewhere do not catch a lost connection.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	// Callback for when the connection to the audio cache service is established.
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Once connected, the cache service switches to "audio_cache.dat" and then merges this
			// screen's own "Radio127683_cache.dat" into it. Only after that does CacheSyncTask
			// start, so it reconciles against the merged data. The task receives this activity
			// through its radio field, because it reads the playlist and both services from its
			// background thread.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio127683_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.radio = Radio127683.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The ad session is dropped along with the cache connection.
			adSession = null;
		}
	};

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private SharedPreferences getSettingsPrefs() {
		// Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE; scroll position and
		// track state go to getPreferences instead.
		return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reads the service position, shows it on the seek bar and as text, and reposts itself
			// after 1000 ms only while the service reports playing, so the loop ends by itself
			// once playback stops or pauses. A position of -1 is shown as "0:00", though the seek
			// bar is still set to -1.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// When no seek bar has been found, the text time is still updated and the next
					// tick is posted on the time view instead.
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void saveScrollPosition() {
		// Save the current scroll position.
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is fully visible
			// (findFirstCompletelyVisibleItemPosition returns -1, for example on an empty list).
			// Playback state and current index are stored too when a playlist exists. commit
			// writes synchronously, so the values are on disk before onPause returns.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		// Before Android M the WRITE_SETTINGS permission is granted at install time, so no runtime
		// check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasPhone() {
		// Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having
		// one.
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			switch (phoneType) {
				case TelephonyManager.PHONE_TYPE_NONE:
					// No phone.
					return false;
				default:
					// Possible phone.
					return true;
			}
		}
		return true;
	}

	private static boolean isStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state, such as
		// removed or read-only, reports false.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// -1 means no toolbar colour was found, and the controls bar then keeps its background.
		// The accent is always passed on, and applyToolbarColor treats -1 as a cue to use the
		// theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(accentColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio127683_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private void playTrack(int cardNumber) {
		// Moves the playlist's current index first, then plays only if the adapter returns an item
		// at that position and a service is bound. The service is re-pointed at this playlist
		// before the play intent goes out with the index in its TRACK_INDEX extra.
		if (playlist != null) {
			// Update the playlist to use the new track.
			playlist.setCurrentIndex(cardNumber);
		}
		PlaylistAdapter a = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = null;
		if (a != null) {
			item = (AudioItem) a.getItem(cardNumber);
		}
		if (item != null) {
			if (audioService != null) {
				// Make sure we're using the audio service and the current playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				// Start the audio service.
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio127683.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", cardNumber);
				startService(intent);
				// Force the track title to be refreshed from the service.
				statusView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is kept apart from the view so onSaveInstanceState can store the title even
		// after onStop has dropped statusView.
		statusText = trackTitle;
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.track_title);
		}
		if (statusView != null) {
			statusView.setText(trackTitle);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private String nowPlayingText(AudioItem item) {
		// Builds "title (artist, album, year)" from whichever parts are non-empty. For example,
		// title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", while only an
		// album "B" gives "Song (B)". Remote items get a space and the uri appended. An item
		// without a title falls back to its uri. The result is always wrapped in the listening_to
		// string, even when empty.
		String nowPlaying = "";
		if (item != null) {
			String recordLabel = item.title;
			if (recordLabel != null && recordLabel.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistExists = false;
				boolean albumExists = false;
				boolean yearExists = false;
				if (artist != null && artist.length() > 0) {
					artistExists = true;
				}
				if (album != null && album.length() > 0) {
					albumExists = true;
				}
				if (year != null && year.length() > 0) {
					yearExists = true;
				}
				if (artistExists || albumExists || yearExists) {
					recordLabel += " (";
					if (artistExists) {
						recordLabel += artist;
						if (albumExists) {
							recordLabel += ", " + album;
							if (yearExists) {
								recordLabel += ", " + year;
							}
						} else {
							if (yearExists) {
								recordLabel += ", " + year;
							}
						}
					} else {
						if (albumExists) {
							recordLabel += album;
							if (yearExists) {
								recordLabel += ", " + year;
							}
						} else {
							if (yearExists) {
								recordLabel += year;
							}
						}
					}
					recordLabel += ")";
				}
				nowPlaying = item.isRemote() ? recordLabel + (recordLabel.length() > 0 ? " " : "") + item.uri : recordLabel;
			} else {
				String trackLabel = item.uri;
				if (trackLabel != null && trackLabel.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	private void setSoundFromTrack(int trackIndex, int soundType) {
		Intent intent;
		// Checks are made in order: storage mounted, a playlist present, a valid index, not a live
		// stream, and no ringtone on a device without a phone. Each failure shows a toast and
		// stops. When all pass, SetRingtoneService is started with the item, the playlist folder
		// and the RingtoneManager type.
		if (isStorageMounted()) {
			// Get the item.
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					// Start the ringtone service.
					intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private String getSoundTypeName(int soundType) {
		// Maps RingtoneManager sound types to display names and throws for anything else. Callers
		// here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
		int resource;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resource = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resource = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resource = R.string.alarm_sound;
				break;

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(resource);
	}

	private void updateNowPlaying() {
		// Does nothing unless the service holds this playlist. The title is fetched only when
		// statusView is null, which is the state after playTrack, onStop or a fresh start. The
		// one-second progress loop is started only while playing, and the buttons always follow
		// the service state.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (statusView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				// Start the progress updater.
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private static String analyticsEventName() {
		// Always yields "radio_event".
		return new StringBuilder().append("Radio").toString().toLowerCase() + "_event";
	}

	/**
	 * True when the track list must go through Radio127683_PlaylistManager rather than being built
	 * from resources. It controls saving in onStop and reloading in onRestart, and survives
	 * recreation under the "PlaylistIsExpandable" key.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once playlist and service are both present. onServiceConnected and
	 * refreshPlaylistView clear it after acting on it.
	 */
	private boolean autoExpandPending;
	/**
	 * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
	 */
	private boolean configRetained;
	// Track info dialog contents; they need to survive configuration changes.
	int scrollY;
	String title;
	String album;
	String artist;
	String year;
	String shoutcast;
	String description;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info lookup failed. isNewBadHtml uses it to skip asking
	 * again. It is volatile so a write from the stream-info task's error callback is seen by later
	 * reads, and it survives recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	boolean showingTrackInfo;
	private Playlist playlist;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private void savePlaylist() {
		// Save the current playlist contents.
		Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio127683.PlaylistManager.action.SAVE", null, Radio127683.this, Radio127683_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio127683_playlist.json");
		Radio127683_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long loadMaxAge) {
		// Start up an intent service to load the playlist.
		Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio127683.PlaylistManager.action.LOAD", null, Radio127683.this, Radio127683_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio127683_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", loadMaxAge);
		startService(intent);
	}

	private void expandPlaylist() {

		// Start up an intent service to expand the playlist.
		Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio127683.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio127683_PlaylistManager.class);

		// A base playlist carrying the asset path, shuffle preference, repeat OFF and this class
		// name as id is parked with the manager. The resource array ids then tell the service
		// where the files, titles, descriptions and types come from. SAVE_AFTER_EXPANDING makes
		// the manager write the result, so the PLAYLIST_EXPANDED handler does not save again. The
		// refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.assetPath = "Radio127683/radio_playlist_26";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		Radio127683_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Radio127683_track_files);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio127683_track_titles);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio127683_track_descriptions);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio127683_track_types);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio127683_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Order of precedence: the saved PLAYLIST_MODE name, then the activity's playlist, then
		// the service's mode, then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the
		// stored name matches no ShuffleMode.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSettingsPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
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

	private static Playlist.RepeatMode repeatModeOff() {
		return Playlist.RepeatMode.OFF;
	}

	private void restoreScrollPosition() {

		// Restore the scroll position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row saved by saveScrollPosition, or to row 0 when nothing was saved.
			int savedPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedPosition);
			}
		}
	}

	private void refreshPlaylistView() {
		// The adapter is created on the first call, with this activity as its click and
		// context-menu listeners, and later calls only swap in the new playlist. Auto-play is then
		// handled exactly as in onServiceConnected. If no service is bound yet, nothing happens
		// here and the connection callback takes care of it instead.
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(Radio127683.this, Radio127683.this, Radio127683.this, playlist, R.layout.audio_list_row_radio127683));
		} else {
			PlaylistAdapter a = (PlaylistAdapter) playlistView.getAdapter();
			if (a != null) {
				// Refresh the adapter's playlist reference.
				a.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean inService = playlist.isSamePlaylist(audioService.getPlaylist());
				// Start playing if stopped, or if paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !inService)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoExpandPending) {
				boolean inService = playlist.isSamePlaylist(audioService.getPlaylist());
				// Start playing if stopped, or if paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !inService)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, the early return leaves both auto-play fields untouched.
				return;
			}
			autoExpandPending = false;
		}
	}

	// Syncs the current track of a new playlist with the one the audio service is playing.
	private void applyTrackIndex(Playlist newPlaylist) {
		// Only acts when a service exists. If the service already holds this very object, only the
		// playback state is copied. If it holds an equal playlist under another instance, the
		// current index is carried over. It comes from the service playlist's index when that item
		// matches the service's current item. Otherwise the current item is searched in the new
		// list by identity, then by uri. If isSamePlaylist says no, the method returns before
		// touching the service. If the service has no playlist, the new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Stuff to handle context menu listening.

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry's group id encodes the action (6 track info, 1 ringtone, 2 notification, 3
		// alarm, 4 share), and its item id carries the row index, so onContextItemSelected can
		// recover both from the MenuItem alone.
		if (playlist != null) {
			// Set up the context menu.
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed && hasPhone()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the track index, and -1 marks entries that are not tied to a row.
		// onCreateItemContextMenu adds only groups 1, 2, 3, 4 and 6; groups 11 to 19 are handled
		// in the inner switch for items that carry those ids.
		int cardNumber = item.getItemId();
		if (cardNumber == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group) {
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(cardNumber);
					if (selectedItem != null) {
						// Only the item is stored here. Showing the progress dialog triggers
						// onPrepareDialog, which reads pendingTrackItem and starts the actual
						// lookup.
						pendingTrackItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_ID);
					}
				}
				break;
			case 1:
				if (ringtoneAllowed) {
					// Setting a sound needs two grants. WRITE_SETTINGS comes first, through the
					// system screen in requestWriteSettings, and storage permission second, inside
					// setSoundWithPermission. The group number is reused as the request type and
					// the permission request code.
					if (canWriteSettings()) {
						setSoundWithPermission(1, cardNumber);
					} else {
						requestWriteSettings(1, cardNumber);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, cardNumber);
					} else {
						requestWriteSettings(2, cardNumber);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, cardNumber);
					} else {
						requestWriteSettings(3, cardNumber);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(cardNumber);
						if (selectedItem != null) {
							String msg = nowPlayingText(selectedItem);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, StationNames.getName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast toast = Toast.makeText(Radio127683.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			default:
				// Check group for cache and playback values.
				switch (group) {
					// Download, then play. The play intent for AudioService is wrapped in a
					// PendingIntent that the cache service fires once the file is ready. It
					// carries the track index, playlist id, manager prefix, optional title and a
					// nested PendingIntent that reloads the saved playlist file. Separate
					// RequestCodes.next() values keep the two PendingIntents from being merged. A
					// bound cache service is called directly; otherwise a DOWNLOAD intent starts
					// it.
					case 11:
						// Download the track and play it once downloaded.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(cardNumber);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String trackTitle = audioItem.title;
								Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", cardNumber);
								playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Radio127683_PlaylistManager.getPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", trackTitle);
								}
								Intent loadIntent = Radio127683_PlaylistManager.createLoadIntent(this, "Radio127683_playlist.json");
								playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (autoPlayPendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
									} else {
										Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
										// Start the service to auto play the song once downloaded.
										startService(intent);
									}
									analyticsEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast toast = Toast.makeText(Radio127683.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
									toast.show();
								}
							}
						}
						return true;
					// Download only. The same filters as group 11 apply: the item must exist, be
					// downloadable and not be a live stream.
					case 12:
						// Download the track.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(cardNumber);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService == null) {
									Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
									// Start the service to download.
									startService(intent);
								} else {
									audioCacheService.startDownload(audioItem.uri);
								}
							}
						}
						return true;
					// Cancelling needs a bound cache service; without one the request is ignored.
					case 13:
						// Cancel the download.
						if (playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(cardNumber);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						return true;
					case 14:
					case 15:
						playTrack(cardNumber);
						analyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					// Pause and stop (group 17) act only when the service holds this playlist and
					// the chosen row is its current track, so a menu on any other row does
					// nothing.
					case 16:
						// Pause the current track.
						if (audioService != null && playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(cardNumber)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, Radio127683.this, audioService.getClass());
								startService(intent);
							}
						}
						return true;
					case 17:
						// Stop the current track.
						if (audioService != null && playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(cardNumber)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, Radio127683.this, audioService.getClass());
								startService(intent);
							}
						}
						return true;
					// Resets progress to 0. For the current track of this playlist in the service,
					// the playback position is reset too. For any other row only the cache
					// progress changes, which needs the cache service. The list is redrawn
					// whenever something changed.
					case 18:
						if (audioService != null && playlist != null) {
							boolean updated = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(cardNumber)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.resetPosition();
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(cardNumber), 0);
								}
								updated = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(cardNumber), 0);
								updated = true;
							}
							if (updated) {
								// Update the playlist display.
								RecyclerView.Adapter a = playlistView.getAdapter();
								if (a != null) {
									a.notifyDataSetChanged();
								}
							}
						}
						return true;
					// Deletes the cached file directly when the cache service is bound, otherwise
					// by starting it with the DELETE action.
					case 19:
						// Delete the cached file.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(cardNumber);
							if (audioItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCache(audioItem.uri);
								} else {
									Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
									startService(intent);
								}
							}
						}
						return true;
					default:
						return super.onContextItemSelected(item);
				}
		}
		// Reached by groups 1, 2, 3, 4 and 6.
		return true;
	}

	// Stuff to handle clicks.

	@Override
	public final void onItemClick(int cardNumber) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (cardNumber < 0) {
			return;
		}
		playTrack(cardNumber);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Playback counts only when the service holds this playlist. Exactly one of the two
		// buttons ends up visible: pause while playing, play otherwise.
		boolean lit = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (lit) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (lit) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the service's playlist matches this one, whatever its playing state; the
		// play and pause states are checked separately by callers.
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Forces the time view visible after stopping, so a blink cannot leave it hidden. Nothing
		// is stopped if the time view was never found.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// Looks up the seek bar lazily, because onStop clears the field.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			// The view id selects the control. Play re-sends this playlist to the service and
			// starts its current index, or 0 when there is no playlist.
			int cardNumber = v.getId();
			if (cardNumber == R.id.play) {
				if (audioService != null) {
					// Update the audio service with the current playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio127683.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (cardNumber == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio127683.this, audioService.getClass());
					startService(intent);
				}
			} else if (cardNumber == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio127683.this, audioService.getClass());
					startService(intent);
				}
			} else if (cardNumber == R.id.indicator_shuffle) {
				// Toggle shuffle mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (cardNumber == R.id.indicator_repeat) {
				// Toggle repeat mode.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatModeOff();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
				// playlist or mode as OFF.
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
			} else if (cardNumber == R.id.prev) {
				// Check whether the active playlist is this one.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Radio127683.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter a = playlistView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (cardNumber == R.id.next) {
				// Check whether the active playlist is this one.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Radio127683.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter a = playlistView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applied to the service, the playlist and the REPEAT_MODE preference. The load and expand
		// handlers in PlaylistManagerReceiver set OFF on each new playlist, so a reload starts
		// with repeat off.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Both the activity's playlist and the service's playlist get the mode, since they may be
		// different objects. PLAYLIST_MODE is persisted, which getShuffleMode reads before
		// anything else.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		// One Toast is reused, so repeated toggles replace the text on screen instead of queueing
		// a new toast per click.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Records that a refresh animation was requested before the menu item existed;
	 * onCreateOptionsMenu starts it once the item is available. It survives recreation as
	 * "StartProgressWhenActionReady".
	 */
	private boolean progressRunning;
	/**
	 * Keeps the refresh menu entry. It is set only for playlists that go through the manager.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	@Override
	protected void onUserLeaveHint() {
	}

	private void startRefreshAnimation() {
		// Expanding the refresh item's action view is the animation. Without a menu yet, only the
		// flag is set for onCreateOptionsMenu to act on.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private void setSoundWithPermission(int requestType, int trackIndex) {
		// The request type and row are stored first, because the permission result arrives later
		// through a callback that gets neither. The type doubles as the permission request code
		// that onRequestPermissionsResult switches on. When storage permission is already granted,
		// the sound is set right away and the pending fields are cleared.
		pendingPermissionRequest = requestType;
		pendingTrackIndex = trackIndex;
		// Check permissions before starting the intent.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission not granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show a dialog explaining why we need the permission.

				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Yes button clicked.
								ActivityCompat.requestPermissions(Radio127683.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							// The negative button falls through to the default case, so refusing
							// clears the pending request just as cancelling does.
							case DialogInterface.BUTTON_NEGATIVE:
								// No button clicked.
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			switch (requestType) {
				case 1:
					setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettings(int requestType, int trackIndex) {
		// The pending fields stay set while the system screen is open. onActivityResult picks them
		// up, or clears them if the grant was not given.
		pendingPermissionRequest = requestType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Yes button clicked.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings page for this app's package, with the result
						// matched by REQUEST_CODE_WRITE_SETTINGS.
						intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked.
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With WRITE_SETTINGS granted, the flow re-enters setSoundWithPermission, which goes on to
		// the storage-permission step using the saved request type and row.
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					// We have permission. Try to set the sound.
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the request types passed by setSoundWithPermission. An empty
		// grant array means the request was cancelled. The pending fields are cleared after every
		// result, including codes passed to super.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted. Try to set the ringtone.
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted. Try to set the notification sound.
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted. Try to set the alarm sound.
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	private void applyToolbarColor(int color) {
		// A colour of -1 means derive the tint from the toolbar theme's text colour. The accent
		// then comes from that theme, falling back to the primary colour. Play, pause and stop
		// icons get a SRC_IN tint, and the title and time texts the same colour.
		int primarySwatch = primaryColor;
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primarySwatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primarySwatch = color;
		}
		primaryColor = primarySwatch;
		accentColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		// Set the color on our own built-in UI elements.
		final ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView iv2 = (ImageView)findViewById(R.id.pause);
		if (iv2 != null) {
			iv2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		final TextView tv2 = (TextView)findViewById(R.id.time_current);
		if (tv2 != null) {
			tv2.setTextColor(primaryColor);
		}
		final ImageView iv3 = (ImageView)findViewById(R.id.stop);
		if (iv3 != null) {
			iv3.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean isNewBadHtml(String newHtml) {
		// True only for a non-null uri that differs from the last failed lookup. With lastBadHtml
		// "u1", "u1" gives false and "u2" gives true; null always gives false.
		if (newHtml != null) {
			if (newHtml.equals(lastBadHtml)) {
				// We've already seen this.
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
		// Task and pending item are cleared at once, while the dialog work is posted to the
		// handler so it runs on the main thread even when called from a task callback. With stream
		// info, the title becomes the item title, two line separators and the song title, and the
		// shoutcast block lists status, listeners, peak, maximum and bitrate. Artist, album and
		// year are blanked because streams do not fill them.
		trackInfoTask = null;
		pendingTrackItem = null;
		// Show the result on the UI thread.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_ID);
					String shoutcastInfo = "";
					// TrackInfo2.empty() is compared by identity, so only that exact instance
					// counts as having no stream data.
					if (info != null && info != TrackInfo2.empty()) {
						String lineBreak = System.getProperty("line.separator");
						title = info.getSongTitle().length() > 0 ? audioItem.title + lineBreak + lineBreak + info.getSongTitle() : audioItem.title;
						shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						title = audioItem.title;
					}
					shoutcast = shoutcastInfo;
					artist = "";
					album = "";
					year = "";
					description = audioItem.description;
					scrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_ID:
				ProgressDialog pDialog = new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_ID);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (artist != null && artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (album != null && album.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(album);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (year != null && year.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(year);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (shoutcast != null && shoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(shoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (description != null && description.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(description);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, scrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_ID) {
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// Live streams are looked up with StreamInfoTask unless their uri is the one that
				// failed last, in which case the dialog shows empty stream info without retrying.
				// A failure only records the uri, and onResult is not called.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackInfo2 info) {
								showTrackInfo(audioItem, info);
							}

							@Override
							public void onError(String url, int errorCode) {
								lastBadHtml = url;
							}
						});
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, TrackInfo2.empty());
					return;
				}
				pendingTrackItem = audioItem;
				// Shared by the asset and remote lookups. It falls back to the playlist item's
				// title when no tag title was found, and to empty artist, album and year when info
				// is null.
				TrackInfoCallback tagListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_ID);
									title = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
									artist = info != null ? info.artist : "";
									album = info != null ? info.album : "";
									year = info != null ? info.year : "";
									shoutcast = "";
									description = audioItem.description;
									scrollY = 0;

									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO_ID);
								}
							});
						}
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask assetTagTask = new AssetInfoTask(tagListener);
					trackInfoTask = assetTagTask;
					try {
						String fileName = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are joined with the playlist folder. For example, folder
						// "sounds" and uri "a.mp3" give "sounds/a.mp3", while a null or empty
						// folder leaves the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTagTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the dialog is still shown with the item's
						// own title and description.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(audioItem, null);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask urlTagTask = new RemoteInfoTask(tagListener);
				trackInfoTask = urlTagTask;
				urlTagTask.execute(new String[]{audioItem.uri});
				return;
			}
			// Without a pending item there is nothing to look up, so the progress dialog is simply
			// removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_ID);
					}
				});
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio127683_activity_title);
		// The controls stub is given the radio controls layout. NO_ID keeps the stub's own id off
		// the inflated view, so later findViewById(R.id.music_controls) calls return the controls
		// layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		if (appNameResId == -1) {
			appNameResId = StationNames.getDefaultIndex(this);
		}
		boolean trackInfoActive;
		// Restores the track-info dialog fields and the title. A pending lookup item also counts
		// as track info being active, which changes the max age passed to loadPlaylist below.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoActive = true;
			}
			title = savedInstanceState.getString("TrackInfoTitle");
			album = savedInstanceState.getString("TrackInfoAlbum");
			artist = savedInstanceState.getString("TrackInfoArtist");
			year = savedInstanceState.getString("TrackInfoYear");
			shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			description = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoExpandPending = false;
		// If the manager is already busy, the activity waits for its broadcast. Otherwise an
		// expandable playlist is loaded from the saved file, and a plain one is built from the
		// resource arrays at once and shown.
		if (!Radio127683_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio127683_track_types, R.array.Radio127683_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. 0 is passed while track info is
				// showing or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.assetPath = "Radio127683/radio_playlist_26";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Radio127683_track_files,
						R.array.Radio127683_track_titles, R.array.Radio127683_track_descriptions, R.array.Radio127683_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation the restored flags are kept. On a fresh start they are recomputed
			// so the refresh item still appears while the manager works.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio127683_track_types, R.array.Radio127683_track_files);
			}
			if (Radio127683_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// Starts with theme-derived colours until onToolbarSwatchReady delivers real ones.
		applyToolbarColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the toolbar with its icon, or removed entirely.
		if (showShareAction) {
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
		// The refresh item is kept only while needRefreshAction is set, and an animation requested
		// earlier starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Also unregisters the playlist receiver, which onStop keeps registered while no playlist
		// has arrived yet.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position is saved before re-expanding, so refreshPlaylistView can restore
			// it once the expanded list arrives.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				// The share text is built from the first source available: the service's
				// now-playing text, with the uri appended for remote items; else the playlist's
				// current item; else a "listening to" line with the station name.
				String msg = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (msg.length() > 0) {
							msg = msg + " ";
						}
						msg = msg + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = nowPlayingText(playlist.getCurrentItem());
				}
				String shareText = msg.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, appNameResId)) : msg;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			// Both shuffle entries leave handled false, so super.onOptionsItemSelected also
			// receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		configRetained = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, an expandable playlist is refreshed according to the manager's
		// status: EXPANDED triggers a new expand, and SAVED a load with a one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio127683_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match the reads in onCreate. The scroll offset is taken from the live dialog only
		// while it is showing; otherwise the key is skipped and onCreate defaults it to 0.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", title);
		outState.putString("TrackInfoAlbum", album);
		outState.putString("TrackInfoArtist", artist);
		outState.putString("TrackInfoYear", year);
		outState.putString("TrackInfoShoutcast", shoutcast);
		outState.putString("TrackInfoDescription", description);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playMode = PodcastPreferences.getPlayerType(this);
		// The audio service is bound at most once per start/stop cycle, using the START action.
		// The cache service is bound on every start, and onStop unbinds it when cacheBound is set.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only if its field is null. This matters for the playlist
		// receiver, which can survive onStop while a load is pending.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Radio127683.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev241078.app226678.Radio127683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app226678.Radio127683.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app226678.Radio127683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app226678.Radio127683.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Has no effect until the service connection arrives; onServiceConnected repeats the call
		// then.
		updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is written back unless the manager is already saving or
		// expanding.
		if (playlistExpandable && playlist != null && !Radio127683_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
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
		// Dropping these views makes the next updateNowPlaying re-read the title and findViewById
		// look the seek bar up again.
		statusView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Id of the managed track-info dialog filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO_ID = 2;
	/**
	 * Dialog shown while getting track info.
	 */
	static final int DIALOG_GETTING_TRACK_ID = 3;

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, but acts on neither.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226678.Radio127683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The playlist has loaded using saved track data.
				boolean inService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = repeatModeOff();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio127683_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyTrackIndex(playlist);
					// Update the playlist display.
					refreshPlaylistView();
					// Save our updated version of the playlist.
					savePlaylist();
					if (inService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Update play/pause button and title.
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev241078.app226678.Radio127683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist.
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app226678.Radio127683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist has expanded using the resource file.
				boolean inService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = repeatModeOff();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio127683_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyTrackIndex(playlist);
					// Update the playlist display.
					refreshPlaylistView();
					if (inService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev241078.app226678.Radio127683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev241078.app226678.Radio127683.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name. Only ERROR_EXPANDING has a handler, which
				// stops the refresh animation; other statuses are ignored.
				String statusString = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
					intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
					// Preparing and Playing light the pause button and stop blinking. Stopped
					// resets progress and clears the title unless it already shows "no track".
					// Paused starts the blinking time. After any state change the list is redrawn
					// so rows show the current track state.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Show that we're loading something.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// Reset the progress to 'stopped'.
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateNowPlaying();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						// Show that we're paused.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Update the playlist display to show the current track state.
					RecyclerView.Adapter a = playlistView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Positions missing from the intent read as 0.
						int pos = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						int pos = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
						setCurrentTime(TimeFormatter.format(pos));
					}
				} else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the "no track" string. While the service is stopped,
					// other text blanks the title instead, matching the Stopped handling above.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do.
				} else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

		Radio127683 radio;

		@Override
		protected Boolean doInBackground(Object[] params) {
			Playlist playlist = radio.playlist;
			boolean hadCachedData = false;
			String url;

			if (playlist != null && radio.audioCacheService != null) {

				// Check the cache status of all items.
				boolean autoVerify = CachePrefs.isCacheEnabled();
				boolean enableAutoDownload = CachePrefs.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					boolean playingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem audioItem;
					// When the service plays another playlist, a placeholder item stands in. Every
					// PLAYING or STREAMING entry is then set to STOPPED, because the check below
					// needs both the playlist and the item to match.
					if (playingThisPlaylist) {
						audioItem = radio.audioService.getCurrentItem();
					} else {
						audioItem = AudioItem.empty();
					}
					int count = radio.playlist.size();
					for (int i = 0; i < count; i += 1) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							CacheItem.CacheState cacheState;
							url = item.uri;
							boolean currentItem = item.isSameAs(audioItem);
							if (radio.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
								// A complete entry whose file cannot be confirmed is marked
								// incomplete. A DOWNLOADED entry becomes complete if its file
								// exists, or goes back to NONE otherwise.
								if (cacheItem.complete) {
									// Check for deleted files that cause the complete flag to be wrong.
									boolean fileExists = autoVerify && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileExists) {
										radio.audioCacheService.setComplete(url, false);
										hadCachedData = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = autoVerify && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (fileExists) {
										radio.audioCacheService.setComplete(url, true);
									} else {
										radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									hadCachedData = true;
								}
								cacheState = cacheItem.state;

								// Queued entries start downloading only when auto-download is
								// enabled, and only for downloadable items that are not live
								// streams.
								if (enableAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											radio.audioCacheService.startDownload(item.uri);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (!playingThisPlaylist || !currentItem) {
										radio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
										hadCachedData = true;
									}
								}
							}
							// Keep the cache state of the current item in line with the player.
							if (playingThisPlaylist && currentItem) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										radio.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
									hadCachedData = true;
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									hadCachedData = true;
								}
							}
						}
					}
				} else {
					// With no audio service, only file existence is reconciled; playback states
					// and queued downloads are left as they are.
					int count = radio.playlist.size();
					for (int i = 0; i < count; i += 1) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							url = item.uri;
							if (radio.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
								if (cacheItem.complete) {
									// Check for deleted files that cause the complete flag to be wrong.
									boolean fileExists = autoVerify && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileExists) {
										radio.audioCacheService.setComplete(url, false);
										hadCachedData = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = autoVerify && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (fileExists) {
										radio.audioCacheService.setComplete(url, true);
									} else {
										radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									hadCachedData = true;
								}
							}
						}
					}
				}

			} else if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}

			return hadCachedData;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task or one that changed nothing skips the redraw.
			if (!isCancelled() && result) {
				if (radio.playlistView != null) {
					// Update the playlist display.
					RecyclerView.Adapter a = radio.playlistView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
