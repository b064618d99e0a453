/*
 * Shows one radio station's playlist on an Android screen, with play, pause and stop controls kept
 * in step with a bound audio playback service and a bound audio cache service. The playlist is
 * either built at once from resource arrays or loaded and expanded by a playlist manager service,
 * whose results return as local broadcasts to PlaylistManagerReceiver. Playback changes reach
 * AudioServiceReceiver the same way. Binding and receiver registration happen in onStart and are
 * undone in onStop, and each cache connection runs a CacheSyncTask. Menu actions show track info,
 * share text, start downloads and set a track as a ringtone after permission checks.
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

/**
 * Serves as click listener for the player buttons and as item-click and context-menu listener for
 * PlaylistAdapter; refreshPlaylistAdapter passes this activity into the adapter for those roles.
 */
public class Shoutcastradio_1599840812_a50d9fc3c8
	extends MivorioActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * The three ringtone request codes double as the value kept in pendingPermissionRequest and as
	 * the runtime permission request code, so onRequestPermissionsResult can map the answer
	 * straight back to a RingtoneManager type.
	 */
	private static final int SETTINGS_PERMISSION_REQUEST_RINGTONE = 1;
	private static final int SETTINGS_PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int SETTINGS_PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsAccess;
	 * onActivityResult matches it to resume or drop the stored ringtone request.
	 */
	private static final int SETTINGS_ACTIVITY_REQUEST = 50;

	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet set; onCreate fills it from StationNames.getDefaultIndex, and the share
	 * actions pass it to StationNames.getName for the fallback text.
	 */
	int themeColor = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Kind of ringtone request (1, 2 or 3) waiting on a permission, and the playlist position it
	 * was made for; -1 means none. Both are set together by requestRingtoneAccess and
	 * requestWriteSettingsAccess, and onActivityResult resumes only when both differ from -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	// Last argument to onRetainCustomNonConfigurationInstance()
	private boolean retainingConfig;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a new message replaces the text of the visible one rather
	 * than queueing another.
	 */
	private Toast statusToast = null;

	/**
	 * Background of the music controls, set by onToolbarSwatchReady whenever it receives a colour
	 * other than -1.
	 */
	private int toolbarSwatchColor;
	/**
	 * Starting values only; applyToolbarTint, which onCreate calls, overwrites both before the
	 * controls are tinted.
	 */
	private int toolbarAccentColor = -536870913;
	private int secondaryAccentColor = -536870913;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. It is saved under
	 * "StatusText" and shown again in onCreate, and the Stopped handling compares it with the
	 * no_track string.
	 */
	private String statusText;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * serviceBound is true between onServiceConnected and unbind. bindPending stops onStart from
	 * binding a second time while the first bind has not yet connected; onStop resets both.
	 */
	private boolean serviceBound = false;

	private boolean bindPending = false;

	private LocalBroadcastManager broadcastManager;

	private Playlist playlist;
	/**
	 * When true at service connection or in refreshPlaylistAdapter and no autoPlayTrack is set,
	 * track 0 is played. onCreate clears it.
	 */
	private boolean refreshPending;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them. With these starting values the ringtone, notification
	 * and alarm entries are left out and the share entries stay.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * cacheBound tracks whether cacheConnection must be unbound in onStop. cacheTask is created on
	 * each cache connection and cancelled in onStop.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheConnection pendingConnectionRequest;
	private CacheSyncTask cacheTask;

	/**
	 * Toggled on every blink tick, so the time label alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean labelBlinkVisible = false;
	/**
	 * Created with the activity and used to post dialog changes from task callbacks, so
	 * removeDialog and showDialog run on the handler's thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is consumed once, by
	 * the audio connection or by refreshPlaylistAdapter, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * playlistExpandable is true when the resource arrays must be expanded by the playlist manager
	 * rather than built in place. needRefreshAction decides whether onCreateOptionsMenu keeps the
	 * refresh item. Both survive recreation through the saved state.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;

	/**
	 * showRefreshAction can run before the menu exists; it then sets progressStartPending, and
	 * onCreateOptionsMenu expands the refresh action once refreshMenuItem is found.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressStartPending;

	// Fields to save state of TrackInfo dialog
	private View trackInfoView;
	/**
	 * URL whose stream-info fetch last failed. isNewHtml returns false for it, so asking again for
	 * the same station skips the fetch and shows only the item's own title and description.
	 */
	volatile String lastBadHtml;
	/**
	 * Task fetching track info and the item it is for; both are non-null only while the progress
	 * dialog (id 3) is waiting for a result.
	 */
	TrackInfoTask pendingTask;
	AudioItem pendingItem;
	/**
	 * Text shown by the track info dialog (id 2). It is saved in onSaveInstanceState and read back
	 * in onCreate, so the dialog shows the same content after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog is meant to be visible; its OK button and cancel both clear
	 * it, and onPrepareDialog fills the views only when it is set.
	 */
	boolean showingTrackInfo;


	public Shoutcastradio_1599840812_a50d9fc3c8() {
	}

	/**
	 * Task that keeps track of which tracks are cached, being cached, or playing.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute(); cacheConnection assigns it. Every field the task reads is
		 * taken through this reference.
		 */
		Shoutcastradio_1599840812_a50d9fc3c8 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Walks the playlist and brings each cache record in line with the files on disk and with
		 * what the audio service is doing, and returns true if any record was changed. With an
		 * audio service bound it also starts queued downloads and marks playing, streaming, paused
		 * or stopped items. Without one it only reconciles the complete and downloaded flags. The
		 * loops stop early once the task is cancelled.
		 */
		@Override
		protected final Boolean doInBackground(Void... args) {
			boolean changed = false;
			Playlist localPlaylist = activity.playlist;
			if (localPlaylist != null && activity.cacheService != null) {
				boolean enableCaching = CachePrefs.isCacheEnabled();
				boolean enableQueue = CachePrefs.isAutoDownloadEnabled();
				// The first branch is taken only when the audio service is bound, because it needs
				// the service's playlist, current item and state.
				if (activity.audioService != null) {
					boolean usingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, current is AudioItem.empty(), so
					// isSameAs finds no match in this list and no item here is treated as playing.
					AudioItem currentItem = usingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i=0; i<size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean thisItemPlaying = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A record marked complete whose file is gone, or any complete
								// record while caching is disabled, is set back to incomplete. For
								// example, with caching turned off every complete record in the
								// list is reset.
								if (cacheItem.complete) {
									boolean cached = enableCaching && activity.cachedFileExists(cacheItem.fileName);
									if (!cached) {
										activity.cacheService.setComplete(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = enableCaching && activity.cachedFileExists(cacheItem.fileName);
									if (cached) {
										activity.cacheService.setComplete(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when auto download is
								// enabled in CachePrefs and the item is downloadable and not a
								// live stream.
								if (enableQueue && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!usingThisPlaylist || !thisItemPlaying) {
										activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item is marked even when the cache service has no record
							// for its URL yet: STREAMING or PLAYING while the service plays,
							// depending on isStreaming, or PAUSED while paused. A stopped current
							// item gets no mark here.
							if (usingThisPlaylist && thisItemPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					for (int i=0; i<size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.complete) {
									boolean cached = enableCaching && activity.cachedFileExists(cacheItem.fileName);
									if (cached) {
										continue;
									}
									activity.cacheService.setComplete(url, false);
									changed = true;
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cached = enableCaching && activity.cachedFileExists(cacheItem.fileName);
										if (cached) {
											activity.cacheService.setComplete(url, true);
										} else {
											activity.cacheService.setState(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService localCacheService = activity.cacheService;
			}
			// The boxed result reaches onPostExecute on the UI thread.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed.booleanValue()) {
				RecyclerView recyclerView = activity.recyclerView;
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance comes through the weak-style reference held by ServiceBinder
			// and may be null, so every use below checks it first.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist is handed over, so the controls reflect the service's
			// current state at once.
			updatePlaybackState();
			if (audioService != null) {
				// Start blinking the time label while paused
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// A service with no playlist, or an empty one, gets this activity's list. A
				// service already holding a list keeps it, and this activity adopts the service's
				// object only when it is the same playlist.
				if (p == null || p.size() == 0) {
					// Service doesn't have a playlist yet, so give it this one
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// Service already has a playlist, so update our interface
					// to match it
					if (playlist.isSamePlaylist(p)) {
						// Adopting the service's object means the screen and the service share one
						// current index and playback state, and the adapter is pointed at it.
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				// The auto-play track starts only if the service is stopped, or paused on a
				// different playlist, so a paused track of this list is not restarted. For
				// example, AutoPlayTrack=2 with the service stopped calls playTrack(2). The index
				// is cleared either way, so it fires once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache service loads its shared cache file and then merges this activity's own
			// cache file. Only after that does the sync task start, because it reads cacheService.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.switchToFile("audio_cache.dat");
			cacheService.loadAndMerge("Shoutcastradio_1599840812_a50d9fc3c8_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Shoutcastradio_1599840812_a50d9fc3c8.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Clears the pending request so nothing waits on a connection that no longer exists.
			pendingConnectionRequest = null;
		}
	};

	/**
	 * Each tick of BlinkTimer flips the time label between visible and invisible; startBlinking
	 * and stopBlinking drive it from the paused and playing states.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(labelBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				labelBlinkVisible = !labelBlinkVisible;
			}
		}
	});

	/**
	 * Shows the playback position and posts itself again 1000 ms later for as long as the service
	 * reports playing, so the clock stops updating once playback stops or pauses. A position of -1
	 * is shown as "0:00".
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A seek bar, when present, also gets the position; without one only the time
					// label is updated and used for reposting.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTask, 1000);
					}
				} else {

					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressTask, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Returning from the write-settings screen resumes the stored ringtone request if the
        // permission is now granted; if it is still denied, the request is dropped.
        switch (requestCode)
        {
            case SETTINGS_ACTIVITY_REQUEST :
                if (canWriteSystemSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        requestRingtoneAccess(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        // Passed on in every case, so request codes not handled here still reach the base class.
        super.onActivityResult(requestCode, resultCode, intent);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1599840812_a50d9fc3c8_activity_title);
	}

	/**
	 * Returns "radio_event": "Radio" lower-cased to "radio", then "_event" appended.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected void onToolbarSwatchReady(final int toolbarColor, final int toolbarAccentColor) {
		// -1 means no swatch colour, so the controls keep their background; the accent tint is
		// applied in every case.
		if (toolbarColor != -1) {
			this.toolbarSwatchColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		applyToolbarTint(toolbarAccentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Shoutcastradio_1599840812_a50d9fc3c8_activity_title);

		// The controls stub is replaced by the radio_controls layout. With NO_ID the inflated root
		// keeps the id given in that layout, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after inflation because they belong to the inflated controls,
		// and each one is wired to onClick.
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

		// playTrack, onClick and the receivers call recyclerView without a null check, so this
		// layout has to provide it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = StationNames.getDefaultIndex(this);
		}

		boolean displayingDialog = false;
		// Restores the track info state and refresh flags. displayingDialog is true when either
		// the info dialog was open or a fetch was in progress, and it changes the load age passed
		// below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			displayingDialog = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) displayingDialog = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// autoPlayTrack comes from the launching intent and is -1 when the extra is missing.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// When the manager is not already loading or expanding, a playlist is started now;
		// otherwise the result of the running work arrives later through playlistReceiver,
		// registered in onStart.
		if (!Shoutcastradio_1599840812_a50d9fc3c8_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840812_a50d9fc3c8_track_types, R.array.Shoutcastradio_1599840812_a50d9fc3c8_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Asks the manager to load the saved playlist with a maximum age of 86,400,000 ms
				// (86400 × 1000, one day), or 0 when a track info dialog is being restored.
				loadPlaylistFile(!showingTrackInfo && !displayingDialog ? 86400 * 1000L : 0L);
			} else {
				// A non-expandable playlist is built at once from the resource arrays, using the
				// saved shuffle mode, repeat off and the class name as id, and shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.assetPath = "Shoutcastradio_1599840812_a50d9fc3c8/radio_playlist_52";
				expander = expander.fromResources(
						this,
						R.array.Shoutcastradio_1599840812_a50d9fc3c8_track_files,
						R.array.Shoutcastradio_1599840812_a50d9fc3c8_track_titles,
						R.array.Shoutcastradio_1599840812_a50d9fc3c8_track_descriptions,
						R.array.Shoutcastradio_1599840812_a50d9fc3c8_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start during a running load the flags are recomputed; after recreation
			// the saved values are kept. The spinner shows only while expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840812_a50d9fc3c8_track_types, R.array.Shoutcastradio_1599840812_a50d9fc3c8_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Shoutcastradio_1599840812_a50d9fc3c8_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save current rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarTint derive the accent colour from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarTint(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear showingTrackInfo, so a closed dialog is
								// not shown again after recreation.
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
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and forgets the item.
						// removeDialog drops the dialog, so the next showDialog(3) builds it
						// afresh.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					View view;
					TextView tv;

					view = trackInfoView.findViewById(R.id.title_text);
					tv = (view == null) ? null : (TextView) view;
					if (tv != null) {
						// An empty or missing title falls back to the track_has_no_title string.
						// Artist, album, year, stream status and description each hide their
						// heading, line and text when empty.
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved scroll offset is applied after the dialog
								// has laid out its content; scrolling earlier would have nothing
								// to scroll.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			case 3 : {
				// A null pendingItem, as after cancelling, leads to the last branch, which only
				// removes the progress dialog.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Only a URL that has not already failed is fetched. A repeat request for
						// a failed station skips the network and shows the item's own title and
						// description through TrackInfo2.empty().
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							final StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
								@Override
								public final void onResult(TrackInfo2 metadata) {
									showTrackInfoFor(item, metadata);
								}

								@Override
								public final void onError(String url, int errorCode) {
									// Remembered so later requests for the same URL skip the
									// fetch. The value survives recreation under LastBad7Html.
									// onResult follows with TrackInfo2.empty() and shows the
									// item's own title and description.
									lastBadHtml = item.uri;
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(streamListener);
							pendingTask = streamTask;
							streamTask.execute(item.uri);
						} else {
							showTrackInfoFor(item, TrackInfo2.empty());
						}
					} else {
						pendingItem = item;
						final TrackInfoCallback iml = new TrackInfoCallback() {
							@Override
							public final void onTrackInfo(final TrackInfo info) {
								// A file whose tags cannot be read gives null.
								if (info == null) {
									// A null result, including the one posted after an IOException
									// below, falls back to the item's own details through
									// showTrackInfoFor.
									assetInfoFailure();
									return;
								}
								pendingItem = null;
								pendingTask = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											// An empty title from the file falls back to the
											// playlist item's own value, the description is the
											// item's own, and the stream status section is cleared.
											trackInfoTitle = (info.title != null && info.title.length() > 0) ? info.title : item.title;
											trackInfoArtist = info.artist;
											trackInfoAlbum = info.album;
											trackInfoYear = info.year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}

							public final void assetInfoFailure() {
								showTrackInfoFor(item, TrackInfo2.empty());
							}
						};
						// Asset tracks are read from the APK assets, with the playlist folder
						// prefixed when set; for example folder "music" and uri "a.mp3" open
						// "music/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(iml);
							pendingTask = assetTask;
							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && ! "".equals(folder)) {
									uri = folder + "/" + uri;
								}
								assetTask.execute(getAssets().openFd(uri));
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											iml.onTrackInfo(null);
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(iml);
							pendingTask = remoteTask;
							remoteTask.execute(item.uri);
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
			default:
				break;
		}
	}

	private boolean isNewHtml(String url) {
		// False for a null URL or the last URL whose fetch failed.
		return url != null && ! url.equals(lastBadHtml);
	}

	/**
	 * Clears the pending fetch, then on the handler replaces the progress dialog with the info
	 * dialog. Real metadata, checked by identity against TrackInfo2.empty(), adds the song under
	 * the station title and builds the stream status text; otherwise only the item's title is
	 * used. Artist, album and year are cleared in both cases.
	 */
	void showTrackInfoFor(final AudioItem item, final TrackInfo2 metadata) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcastText = "";
					if (metadata != null && metadata != TrackInfo2.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						// The song title goes under the station title after two line separators;
						// for example title "Jazz" and song "Blue" give "Jazz", a blank line, then
						// "Blue". With an empty song title only the item's title is used.
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
						// Status is online for any non-zero status, followed by current and unique
						// listeners, the peak, the maximum and the bitrate, each on its own line.
						shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean rval = super.onPrepareOptionsMenu(menu);
		return rval;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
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
			if (progressStartPending) {
				showRefreshAction();
			}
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

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

			switch (item.getItemId())
			{
				// Saves the scroll position before expanding, so the replaced list can scroll back
				// to the same row.
				case R.id.refresh :
					saveScrollPosition();
					expandPlaylist();
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				// The shuffle items leave handled false, so after changing the mode the item is
				// also passed to the base class.
				case R.id.shuffle_mode_on:
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					break;

				case R.id.shuffle_mode_off:
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					break;

				case R.id.repeat_mode_off:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.OFF, null);
						handled = true;
					}
					break;

				case R.id.repeat_mode_single:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
						handled = true;
					}
					break;

				case R.id.repeat_mode_all:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
						handled = true;
					}
					break;

				// The stop request is sent as an intent to the service's own class, whose stop
				// action the service provides.
				case R.id.stop :
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					handled = true;
					break;

				// Share text comes from the service's now-playing text plus the URI of a remote
				// current item; if the service has no track, from the playlist's current item;
				// failing both, from the station name wrapped in listening_to.
				case R.id.share :
					String text = "";

					if (audioService != null && audioService.hasTrack()) {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, title);
						}
						AudioItem current = audioService.getCurrentItem();
						if (current != null && current.isRemote()) {
							if (text.length() > 0) text += " ";
							text += current.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						final AudioItem item2 = playlist.getCurrentItem();
						text = describeItem(item2);
					}

					// Without track details, fall back to a generic share message
					if (text.length() == 0) {
						final String defaultText = StationNames.getName(this, themeColor);
						text = getString(R.string.listening_to, defaultText);
					}

					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(i);
					handled = true;
					break;

				case R.id.goto_current_track :
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
					break;

				default :
					break;
			}


		if (!handled) {
			// If we didn't handle the selected option, pass it to the
			// superclass to see if it can handle it
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is re-read on every start, so changes made in preferences elsewhere
		// apply when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound at most once per start cycle; bindPending covers the time
		// before onServiceConnected arrives.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start; onServiceConnected then starts a fresh
		// CacheSyncTask.
		bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered once per start; onStop unregisters it and sets the field
		// back to null (the playlist one once there is a playlist).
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls from a service kept from an earlier connection, if any; a new
		// connection refreshes them again itself.
		updatePlaybackState();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is already saving, or expanding (which saves afterwards), so
		// no second save request is made.
		if (playlistExpandable && playlist != null && ! Shoutcastradio_1599840812_a50d9fc3c8_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		// The sync task is cancelled before unbinding, so it stops reading the cache service once
		// the binding ends.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);

			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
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

		// Kept registered while the playlist is still loading, so its result is not missed.
		if (playlistReceiver != null && playlist != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached view references are dropped, so setTrackTitle and resetTimeDisplay look the
		// views up again next time.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears the pending flag, so it is not expanded by a
		// later menu creation.
		hideRefreshAction();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row is saved on each pause, and refreshPlaylistAdapter scrolls
		// back to it.
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After a restart an expandable playlist follows the manager's stored status: EXPANDED
		// triggers a new expansion, and SAVED reloads the file with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Shoutcastradio_1599840812_a50d9fc3c8_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The keys written here are the ones onCreate reads back, and the dialog's scroll offset
		// is taken from its view at this moment.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// A running track info fetch is cancelled so its callback cannot post dialog changes to a
		// destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTask.stop();
		// The playlist receiver may still be registered here because onStop keeps it while no
		// playlist has arrived.
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null) {
			int id = v.getId();
			// Play hands this playlist to the service and asks it to play the playlist's current
			// index, or index 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service when it holds this playlist. Otherwise
				// only the local current index moves and the list is redrawn, with nothing played.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
				// saved mode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					final String toastMsg = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMsg);
				} else {
					final String toastMsg = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMsg);
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with
				// no playlist or a null mode, OFF is assumed, so the next mode is ONE_TRACK.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as an adapter's no-position value, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || ! playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires a device with telephony, as reported by isPhoneCapable.
		if (ringtoneEnabled && isPhoneCapable())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareItemEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem mi) {
		final int position = mi.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(mi);
		}
		final int groupId = mi.getGroupId();
		if (groupId != 6) {
			Intent intent = null;
			switch (groupId) {
				case 1: {
					// Each sound type first needs the system write-settings permission. Without it
					// the settings screen is requested and the work resumes in onActivityResult;
					// with it, the storage permission check follows.
					if (ringtoneEnabled) {
						if (canWriteSystemSettings()) {
							requestRingtoneAccess(SETTINGS_PERMISSION_REQUEST_RINGTONE, position);
						} else {
							requestWriteSettingsAccess(SETTINGS_PERMISSION_REQUEST_RINGTONE, position);
						}
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSystemSettings()) {
							requestRingtoneAccess(SETTINGS_PERMISSION_REQUEST_NOTIFICATION, position);
						} else {
							requestWriteSettingsAccess(SETTINGS_PERMISSION_REQUEST_NOTIFICATION, position);
						}
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSystemSettings()) {
							requestRingtoneAccess(SETTINGS_PERMISSION_REQUEST_ALARM, position);
						} else {
							requestWriteSettingsAccess(SETTINGS_PERMISSION_REQUEST_ALARM, position);
						}
					}
					break;
				}
				case 4: {
					if (shareItemEnabled) {
						if (playlist != null) {
							final AudioItem item = playlist.getItem(position);
							if (item != null) {
								// Get a description of the current track info to use when sharing
								final String shareText;
								// The item's description wrapped in the listening_to string
								// becomes the share text, with the station name used as a
								// fallback.
								String title = describeItem(item);
								if (title.length() == 0) {
									final String defaultText = StationNames.getName(this, themeColor);
									shareText = getString(R.string.listening_to, defaultText);
								} else {
									shareText = title;
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								int messageId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}
						} else {
							int messageId = R.string.error_no_playlist;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Downloads the track and then plays it. The play intent carries the index,
				// playlist id, manager prefix, title and a second PendingIntent that reloads the
				// saved playlist JSON, each with its own code from RequestCodes.next(). The bound
				// cache service is called directly, or else a DOWNLOAD intent starts it.
				case 11: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
							final int requestCode = RequestCodes.next();
							final Playlist playlist2 = playlist;
							final String itemText = item.title;
							Intent play = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
							play.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
							play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
							if (playlist2 != null) play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", playlist2.id);
							play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840812_a50d9fc3c8_PlaylistManager.getActionPrefix());
							if (itemText != null && ! itemText.isEmpty()) play.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", itemText);
							// Lets the cache service reload the saved playlist before playing
							final Intent playlistLoad = Shoutcastradio_1599840812_a50d9fc3c8_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599840812_a50d9fc3c8_playlist.json");
							play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoad, 0));
							final PendingIntent resultPendingIntent = PendingIntent.getService(this, requestCode, play, 0);
							if (resultPendingIntent != null) {
								if (cacheService != null) {
									cacheService.download(item.uri, false, true, resultPendingIntent);
								} else {
									startService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
											.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri)
											.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true)
											.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", resultPendingIntent));
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Download without playing, for downloadable items that are not live streams, sent
				// directly or by intent depending on whether the cache service is bound.
				case 12: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
							if (cacheService == null) {
								startService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
										.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri)
										.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false)
								);
							} else {
								cacheService.startDownload(item.uri);
							}
						}
					}
					break;
				}
				// Cancelling is possible only while the cache service is bound; otherwise nothing
				// happens.
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				}
				case 14:
				case 15: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause (16) and stop (17) act only when the chosen row is the current item of the
				// playlist the service holds.
				case 16: {
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				// Resets the saved progress of the item to 0. For the service's current item the
				// playback position is reset too, and the list is redrawn when anything changed.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean redraw = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (cacheService != null) cacheService.setProgress(playlist.getUri(position), 0);
							redraw = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							redraw = true;
						}
						if (redraw) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached file, directly or through a DELETE intent when the cache
				// service is not bound.
				case 19: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							if (cacheService == null) {
								startService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class)
										.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri)
								);
							} else {
								cacheService.deleteCache(item.uri);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(mi);
			}
		} else {
			// Remembering the item before showDialog(3) matters, because onPrepareDialog for the
			// progress dialog reads pendingItem to start the fetch.
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					pendingItem = item;
					showDialog(3);
				}
			}
		}

		return true;
	}

	/**
	 * Stores the request, then checks external storage write permission. Without it, either a
	 * rationale dialog or a direct request is shown, with the request type as request code; with
	 * it, the ringtone is set at once and the pending values are cleared.
	 */
	private void requestRingtoneAccess(int howSetPermission, int position) {
		pendingPermissionRequest = howSetPermission;
		pendingPermissionTrack = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Shoutcastradio_1599840812_a50d9fc3c8.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, howSetPermission);
			}
		} else {
			switch (howSetPermission) {
				case SETTINGS_PERMISSION_REQUEST_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case SETTINGS_PERMISSION_REQUEST_NOTIFICATION:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SETTINGS_PERMISSION_REQUEST_ALARM:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SETTINGS_PERMISSION_REQUEST_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SETTINGS_PERMISSION_REQUEST_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SETTINGS_PERMISSION_REQUEST_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Refuses with a toast when external storage is not mounted, there is no playlist or valid
	 * item, the item is a live stream, or a ringtone is asked for on a device without telephony.
	 * Otherwise SetRingtoneService is started with the item, the playlist folder and the type.
	 */
	private void setRingtone(int position, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeLabel = getRingtoneTypeLabel(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, typeLabel);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (! isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						startService(new Intent(this, SetRingtoneService.class)
								.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item)
								.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
								.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", ringtoneType)
						);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeLabel = getRingtoneTypeLabel(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here have a label; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(final int ringtoneType) {
		final int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		String typeLabel = getString(resId);
		return typeLabel;
	}

	/**
	 * Moves the playlist index first, then takes the item from the adapter and acts only when both
	 * the item and the service exist. Clearing trackTitleView makes updatePlaybackState load the
	 * new title.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			// When not bound, the play intent also binds the service and the method returns;
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackState();
		}
	}

	/**
	 * Hands a seed playlist to the manager through setLoadedPlaylist before starting the EXPAND
	 * service with the resource array ids and the JSON file name, asking it to save afterwards.
	 * The spinner shows until the PLAYLIST_EXPANDED or ERROR broadcast arrives.
	 */
	private void expandPlaylist() {
        Intent manager = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1599840812_a50d9fc3c8_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Shoutcastradio_1599840812_a50d9fc3c8/radio_playlist_52";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Shoutcastradio_1599840812_a50d9fc3c8_PlaylistManager.setLoadedPlaylist(expander.build());
        manager.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840812_a50d9fc3c8_track_files);
        manager.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840812_a50d9fc3c8_track_titles);
        manager.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840812_a50d9fc3c8_track_descriptions);
        manager.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840812_a50d9fc3c8_track_types);
		manager.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840812_a50d9fc3c8_playlist.json");
		manager.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(manager);

		showRefreshAction();
	}

	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599840812_a50d9fc3c8_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840812_a50d9fc3c8_playlist.json");
		// The playlist is handed over before the service starts, so the SAVE action finds it in
		// the manager.
		Shoutcastradio_1599840812_a50d9fc3c8_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and swaps in the new playlist afterwards, then restores the
	 * saved scroll row. A pending auto-play track or refresh then plays, under the same
	 * stopped-or-paused-elsewhere rule as the connection.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599840812_a50d9fc3c8);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist p = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(p);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (refreshPending) {
				Playlist p = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(p);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// With neither an auto-play track nor a pending refresh there is nothing to play,
				// so refreshPending is left as it is.
				return;
			}
			refreshPending = false;
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Unless the service holds the loaded list object itself, a service list that is not
				// the same playlist as the loaded one is left alone.
				if (servicePlaylist != loaded) {
					if (!servicePlaylist.isSamePlaylist(loaded)) {
						return;
					}
					// If the service list's current index no longer points at the item the service
					// is playing, that item is searched in the loaded list, first by identity,
					// then by URI. For example, a playing item found at index 4 in the new list
					// makes 4 the loaded list's current index.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentTrack = loaded.indexOf(item);
							if (currentTrack == -1) {
								currentTrack = loaded.indexOfUri(item.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (loaded.isValidIndex(currentTrack)) {
						loaded.setCurrentIndex(currentTrack);
					}
				}
				// The loaded list takes the service's playback state, so rows show the right play
				// or pause state.
				loaded.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}

	/**
	 * Holds the shuffle and repeat modes under "PLAYLIST_MODE" and "REPEAT_MODE"; this file is
	 * separate from the activity preferences used for scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sets the mode on this list and on the service's list, which may be different objects, saves
	 * the enum name and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist p = audioService == null ? null : audioService.getPlaylist();
		if (p != null) {
			p.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * The repeat mode reaches the service through its setter and this playlist directly, then is
	 * saved by name.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * A saved name wins; without one the mode comes from this playlist, then from the service,
	 * then defaults to SEQUENTIAL. A saved name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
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

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand the playlist instead.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent loadList = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599840812_a50d9fc3c8_PlaylistManager.class);
		loadList.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840812_a50d9fc3c8_playlist.json");
		loadList.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadList);
	}

	private boolean canWriteSystemSettings() {
		// Below Android 6.0 (API 23) no separate grant exists, so this is true there.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Stores the request and asks the user to open the system screen for this package; the answer
	 * arrives in onActivityResult under SETTINGS_ACTIVITY_REQUEST. Declining or cancelling clears
	 * the pending values.
	 */
	private void requestWriteSettingsAccess(final int howSetPermission, int position) {
		pendingPermissionRequest = howSetPermission;
		pendingPermissionTrack = position;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
						startActivityForResult(intent, SETTINGS_ACTIVITY_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						}
		);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// When the service is playing this playlist the pause button is shown and play hidden; in
		// every other case play is shown and pause hidden.
		boolean showPlay = playing && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A colour of -1 means the accent is taken from the text colour of the toolbar theme, when one
	 * is set. The secondary accent is derived from it, then play, pause, stop and both labels are
	 * tinted with the accent.
	 */
	private void applyToolbarTint(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarAccentColor = color;
			}
		} else {
			toolbarAccentColor = color;
		}
		secondaryAccentColor = toolbarAccentColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarAccentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarAccentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarAccentColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds the same playlist, whether playing, paused or stopped.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Acts only for this playlist: shows the title when the label has not yet been set, shows the
	 * position or "0:00", and starts the progress updates 1000 ms later while playing.
	 */
	private void updatePlaybackState() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String s = "0:00";
					if (position != -1) {
						s = TimeFormatter.format(position);
					}
					setTimeText(s);
					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							timeCurrentView.postDelayed(progressTask, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void stopBlinking() {
		// The label is made visible again after stopping, since a blink may have left it hidden.
		if (blinkTask != null && timeCurrentView != null) {
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetTimeDisplay() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * False for a missing cache service or an empty name; otherwise the name is resolved to a full
	 * path by the cache service and checked on disk.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the spinner now if the menu exists; otherwise records the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state name and current index.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is saved and shown after
	 * recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Builds the title with any non-empty artist, album and year in brackets, adds the URI for
	 * remote items, and wraps the result in listening_to. For example "Song", artist "A", no album
	 * and year "1999" give "Song (A, 1999)". Without a title the URI alone is used.
	 */
	private String describeItem(AudioItem item) {
		final String result;
		String title;
		if (item != null && item.title != null && item.title.length() > 0) {
			title = item.title;
			final String[] additionalInfo = {
					item.artist,
					item.album,
					item.year
			};

			boolean sawAny = false;
			for (String info : additionalInfo) {
				boolean present = info != null && info.length() > 0;
				if (present) {
					sawAny = true;
				}
			}
			if (sawAny) {
				boolean start = true;
				title += " (";
				for (String info : additionalInfo) {
					boolean present = info != null && info.length() > 0;
					if (present) {
						if (!start) {
							title += ", ";
						} else {
							start = false;
						}
						title += info;
					}
				}
				title += ")";
			}
			if (item.isRemote()) {
				if (title.length() > 0) title += ' ';
				final String URL = item.uri;
				title += URL;
			}
			result = title;
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			result = item.uri;
		} else {
			result = "";
		}
		final String localizedTitle = getString(R.string.listening_to, result);
		return localizedTitle;
	}

	/**
	 * Turns audio service broadcasts into control updates: state changes set buttons, blinking and
	 * the clock and redraw the list, position broadcasts move the clock, and text and error
	 * broadcasts replace the title. Broadcasts about other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only react to broadcasts about this activity's playlist
			if (! isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name; a missing or unknown name makes valueOf
				// throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
				switch (state) {
					case Playing: {
						updatePlaybackState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					// Stopping resets the clock and seek bar and clears a shown title, leaving the
					// no_track text in place.
					case Stopped: {
						resetTimeDisplay();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
				String text = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// Once playback is stopped, keep the track title cleared
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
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
	 * Applies playlist manager results. A loaded or expanded list replaces the current one with
	 * repeat off and the saved shuffle mode, syncs the service and refreshes the list. Only a
	 * loaded list is saved back, since expansion was asked to save by itself. A failed load starts
	 * an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because it compares the service's list
				// with the old playlist.
				boolean savedTrackIsActive =
						audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist loaded = Shoutcastradio_1599840812_a50d9fc3c8_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					savePlaylistFile();

					if (savedTrackIsActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackState();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
				}
			} else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean savedTrackIsActive =
						audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist loaded = Shoutcastradio_1599840812_a50d9fc3c8_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (savedTrackIsActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840812_a50d9fc3c8.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorEnumName = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
				if (errorEnumName != null) {
					// Only ERROR_EXPANDING needs handling, which hides the spinner; valueOf throws
					// for a name not in PlaylistStatus.
					PlaylistStatus pmError = PlaylistStatus.valueOf(errorEnumName);
					switch (pmError) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * False only when telephony reports PHONE_TYPE_NONE; when no TelephonyManager is returned the
	 * device is treated as phone-capable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}
}
