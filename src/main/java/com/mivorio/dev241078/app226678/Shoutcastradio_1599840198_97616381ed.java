/*
 * Runs a radio playlist screen. It builds or loads a playlist and shows it in a RecyclerView. It
 * sends play, pause, stop, track-change, download and cache commands to AudioService and
 * AudioCacheService, through bound connections or started intents. The playlist manager service
 * loads, expands and saves the list and answers with local broadcasts; PlaylistManagerReceiver
 * then swaps the new list into the activity, the adapter and the audio service. Playback changes
 * come back the same way through AudioServiceReceiver, which updates the title, time text, seek
 * bar, play/pause buttons and blinking. onStart binds the services and registers the receivers and
 * onStop undoes this, while the ringtone path chains a write-settings check and a storage
 * permission request through pendingPermissionRequest and pendingRingtoneType.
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
 * The activity is its own click, item-click and item-context-menu listener, so refreshRecycler
 * passes this same object to PlaylistAdapter for all three roles.
 */
public class Shoutcastradio_1599840198_97616381ed extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Intent extras for auto-playing a track when this activity is launched
	private static final String AUTOPLAY_EXTRA 			        = "AutoPlayTrack";
	private static final String LIVE_FROM_NOTIFICATION_EXTRA 	= "fromNotification";

	private static boolean startupFlag = true;

	// State Variables
	private String statusText;

	// Audio Service and hook from activity
	private AudioService audioService;
	private CacheConnection adSession;

	// Audio service and UI control
	private AudioServiceReceiver audioReceiver;

	// Audio Cache service and hook from activity by binding
	private boolean cacheBound;
	/**
	 * Set when cacheServiceConnection connects and null until then. Most callers below check it
	 * and either fall back to a started AudioCacheService intent or skip the action.
	 */
	private AudioCacheService audioCacheService;

	// Set Ringtone Service receiver and hook from activity
	private SetRingtoneReceiver ringtoneReceiver;

	// Checks whether the parent activity can be reached
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Playlist manager and this hook from activity
	private PlaylistManagerReceiver playlistReceiver;

	// Broadcast Manager
	private LocalBroadcastManager broadcastManager;

	// Miscellaneous tasks
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated only when the track info dialog is created. onPrepareDialog fills its child views,
	 * and onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical offset of the track info scroll view. It is saved with the instance state, restored
	 * in onCreate and applied by a posted scrollTo in onPrepareDialog. showTrackInfo resets it to
	 * 0 so fresh info opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * These track info strings are filled by fillTrackInfo, saved and restored with the instance
	 * state, and read by onPrepareDialog. A null or empty value hides that section's heading,
	 * divider line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the loading dialog is fetching. A non-null value restored in onCreate counts
	 * as a pending info request. It is cleared when the fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task. It is kept so that onDestroy and the loading dialog's cancel listener
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds only one URI, so a second stream that fails replaces the first, and the earlier one
	 * becomes eligible for fetching again.
	 */
	volatile String lastBadHtml;

	/**
	 * Primary color handed in by onToolbarSwatchReady and painted as the background of the
	 * controls bar.
	 */
	private int toolbarColor;
	// Keep track of whether playlist is expandable
	private boolean playlistExpandable;
	/**
	 * When set, onServiceConnected starts track 0, and refreshRecycler does so only if the service
	 * is stopped, or paused on another playlist. onCreate clears it, and both places clear it
	 * after acting.
	 */
	private boolean autoExpandPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	// UI variables
	protected RecyclerView playlistView;
	/**
	 * savePlaybackState reads the first fully visible position from it and restoreScrollPosition
	 * scrolls back to that position, so both depend on onCreate having created it.
	 */
	protected LinearLayoutManager layoutManager;

	// Toolbar
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was requested before refreshMenuItem existed.
	 * onCreateOptionsMenu starts the animation once the item is found. The flag is saved and
	 * restored with the instance state.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
	 * is found to be expandable.
	 */
	private boolean needRefreshAction;

	// Track Info Dialog
	boolean showingTrackInfo;

	// Playlist and player mode
	private Playlist playlist;
	/**
	 * Looked up lazily by resetProgress and set to null in onStop. Position updates skip the bar
	 * until it is looked up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Index from StationNames.getDefaultIndex, passed to StationNames.getName to get the fallback
	 * share text. -1 means onCreate has not resolved it yet.
	 */
	int defaultColor = -1;
	private int pendingPermissionRequest = -1;
	/**
	 * pendingPermissionRequest holds the request code and pendingRingtoneType holds the playlist
	 * position of the chosen item, which setAsRingtone takes as its first argument. -1 in either
	 * means nothing is pending. Each completed, denied or cancelled flow resets both.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	// Toast and custom colors
	private Toast toast = null;
	/**
	 * Replaced by applyToolbarColor. This starting value stays only if no color is passed in and
	 * no toolbar theme is found.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private boolean serviceBound = false;
	/**
	 * serviceBindRequested stops onStart from binding a second time while a bind is in flight.
	 * serviceBound becomes true only in onServiceConnected. onStop clears both after unbinding.
	 */
	private boolean serviceBindRequested = false;

	/// Flags for whether a given operation is allowed
	private boolean ringtoneAllowed = false;
	/**
	 * onCreateItemContextMenu adds each action only when its allow-flag is set, and
	 * onContextItemSelected checks the same flag again before acting.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
	 * from the menu.
	 */
	private boolean shareMenuVisible = false;
	/**
	 * Each blink tick applies this value to the time view and then flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * The Handler is bound to the looper of the thread that constructs the activity, the main
	 * thread. So the dialog changes posted to it run there.
	 */
	private final Handler handler = new Handler();

	// Rotation of the display when the activity was created
	private int displayRotation = -1;
	/**
	 * Track index taken from AUTOPLAY_EXTRA; -1 means none. Whichever of onServiceConnected or
	 * refreshRecycler first sees both a playlist and the service uses it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	////////////////
	// Lifecycle methods
	////////////////

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1599840198_97616381ed_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds "title (album, artist, year)" from only the non-empty parts, appends the URI for
	 * remote items and wraps the result in the listening_to string. Example: title "A", empty
	 * album, artist "B", year "1999" gives "A (B, 1999)". With no title only the URI is used. A
	 * null item leaves the track part empty but still goes through the wrapper.
	 */
	private String nowPlayingText (AudioItem item) {
		String track = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// Build common now playing string
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					track = title + " (";
					if (hasAlbum) {
						track += album;
						if (hasArtist) {
							track += ", " + artist;
						}
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasArtist) {
						track += artist;
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasYear) {
						track += year;
					}
					track += ")";
				} else {
					track = title;
				}
				// Append the URI if it should be shared
				if (item.isRemote()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.uri;
				}
			} else {
				// Only the URI
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					track = item.uri;
				}
			}
		}

		// The wrapper is applied in every branch, including the null-item case where track is
		// still empty. The share callers check the final length to decide on the station-name
		// fallback.
		track = getString(R.string.listening_to, track);
		return track;
	}

	/**
	 * Stores the request code and position first, so that the rationale dialog or the permission
	 * result can finish the job later. Without storage permission it either shows a rationale
	 * dialog whose OK button issues the real request, or requests directly, and then returns. With
	 * permission already held it sets the sound at once.
	 */
	private void requestRingtonePermission(int actionId, int ringtoneType) {
		// Save to figure out later what to do
		pendingPermissionRequest = actionId;
		pendingRingtoneType = ringtoneType;

		// Check for permission to write to storage in case we need to do that
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Determine whether rationale should be provided
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain and initiate request
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field, not the argument, so
								// the value used is the one pending when OK is pressed.
								ActivityCompat.requestPermissions(Shoutcastradio_1599840198_97616381ed.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							// Cancel, and any button other than OK, drop the pending request so
							// that a later result is not acted on.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// Request directly
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionId);
			}
			// After a direct request the pending fields stay set; onRequestPermissionsResult uses
			// and clears them.
			return;
		}
		// Permission is granted
		switch (actionId) {
			// The request code chooses the sound type: MENU1 is ringtone, MENU2 is notification
			// and MENU3 is alarm. ringtoneType actually carries the playlist position.
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MENU1:
				setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MENU2:
				setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MENU3:
				setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				// Do nothing
				break;
		}

		// Reset variables
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Finishes a storage request started by requestRingtonePermission, using the position saved in
	 * pendingRingtoneType. A denied result, or an empty grantResults array when the request was
	 * interrupted, does nothing except clear both pending fields. Unknown codes go to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MENU1:
				// Is this permission already granted to the app?
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MENU2:
				// Is this permission already granted to the app?
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MENU3:
				// Is this permission already granted to the app?
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset variables
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
	 * result. onActivityResult then re-checks the permission and, if it is now held, continues
	 * into requestRingtonePermission with the saved request code and position.
	 */
	private void requestWriteSettingsPermission(int actionId, int ringtoneType) {
		// Save to figure out later what to do
		pendingPermissionRequest = actionId;
		pendingRingtoneType = ringtoneType;

		// Explain and initiate request
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI chooses which app the settings screen shows. It is a
						// fixed literal rather than the runtime package name.
						intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * resultCode is ignored; the grant is judged by calling canWriteSettings again. If the
	 * permission is still missing, the pending request is dropped. Every request code is also
	 * passed to the superclass afterwards.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check the request code to see if this is something we need to respond to
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				// Just see if this method indicates that the permissions has been granted now
				if (canWriteSettings()) {
					// Both fields must still be set, because a cancel on the earlier dialog resets
					// them to -1.
					if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
						requestRingtonePermission(pendingPermissionRequest, pendingRingtoneType);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Inflates the controls stub, wires any buttons present and sets up the RecyclerView. It then
	 * restores dialog and toolbar state from the bundle and gets a playlist in one of three ways.
	 * It starts a manager load when the track list is expandable, or builds a static playlist from
	 * resource arrays at once, or, if the manager is already loading or expanding, waits for its
	 * broadcast. The receiver for that broadcast is registered in onStart, after this method
	 * returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Create lifecycle objects
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set activity title for use in actionbar or status message in controls
		setToolbarTitle(R.string.Shoutcastradio_1599840198_97616381ed_activity_title);

		// Inflate controls layout. If it can't be inflated, hide it
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id given in radio_controls instead of taking
			// the stub's id.
			vs.setInflatedId(View.NO_ID);
			View stubView = vs.inflate();
			if (stubView == null) {
				vs.setVisibility(View.GONE);
			}
		}

		// Grab some optional controls if available
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		//Cache UI Views
		playlistView = (RecyclerView) this.findViewById(R.id.recycler);
		// Declares that adapter changes never resize the RecyclerView itself, so it can skip
		// relayout of its parent when items change.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Resolved once; -1 marks it as not yet set.
		if (defaultColor == -1) defaultColor = StationNames.getDefaultIndex(this);

		// Grab saved variables from bundle
		boolean trackInfoRequested;
		if (savedInstanceState != null) {
			// Settings for flow of current activity
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			// The key must match the one written in onSaveInstanceState character for character.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress also counts as a track info request, so the age limit
			// on the saved playlist below is lifted in that case too.
			if (pendingTrackItem != null) trackInfoRequested = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Going through setTrackTitle also stores the text back in statusText and shows it if
			// the title view exists.
			if (statusText != null) setTrackTitle(statusText);
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// Track down whether playlist is expandable
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoRequested = false;
		}

		/// Load playlist
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_EXTRA, -1);
			intent.getBooleanExtra(LIVE_FROM_NOTIFICATION_EXTRA, false);
		}

		autoExpandPending = false;
		// When the manager already reports a load or expansion, a second one is not started, and
		// the result comes later through PlaylistManagerReceiver.
		if (!Shoutcastradio_1599840198_97616381ed_PlaylistManager.isLoadingOrExpanding(this)) {
			// Not loading or currently doing anything
			// Now, determine if playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840198_97616381ed_track_types, R.array.Shoutcastradio_1599840198_97616381ed_track_files);

			if (playlistExpandable) {
				// An expandable playlist keeps the refresh menu item, so the user can expand it
				// again.
				needRefreshAction = true;

				// Load the saved playlist if it is at most a day old, or regardless of age when track info is involved
				long ageInMillis = (!showingTrackInfo && !trackInfoRequested) ? 24*60*60*1000L : 0L;
				// This only asks the manager to load. If it answers PLAYLIST_NOT_LOADED, the
				// receiver falls back to expandPlaylist.
				startPlaylistLoad(ageInMillis);
			} else {
				// Not expandable
				// So build playlist with expander
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// This is the same folder expandPlaylist uses, so the static build and the expanded
				// build carry one folder.
				expander.assetPath = "Shoutcastradio_1599840198_97616381ed/radio_playlist_31";

				// fromResources returns the expander to use, so the result is reassigned and the
				// remaining settings go on the returned instance.
				expander = expander.fromResources(this,
						R.array.Shoutcastradio_1599840198_97616381ed_track_files,
						R.array.Shoutcastradio_1599840198_97616381ed_track_titles,
						R.array.Shoutcastradio_1599840198_97616381ed_track_descriptions,
						R.array.Shoutcastradio_1599840198_97616381ed_track_types);	// Adds static items

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Shuffle comes from the saved preference through getPlaylistMode, while repeat
				// starts OFF.
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				// expandPlaylist sets the same id, so the static build and the expanded build
				// share one id.
				expander.id = getClass().getName();
				playlist = expander.build();

				// Creates or updates the adapter, scrolls back to the saved row and handles any
				// pending auto-play.
				refreshRecycler();
			}
		} else {
			// After a recreation the restored bundle already holds these flags, so only a fresh
			// start computes them again.
			if (savedInstanceState == null) {
				// Know if playlist is expandable by looking for dynamic track types
				playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840198_97616381ed_track_types, R.array.Shoutcastradio_1599840198_97616381ed_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Update progress indicator if needed
			if (Shoutcastradio_1599840198_97616381ed_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// Set stream to default to music
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save starting rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// Change color of play/pause/stop/time display/title to match toolbar
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this , (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Mirrors onStop. It binds the audio and cache services and registers the three local
	 * receivers, each registration guarded by a null check so a second onStart does not register
	 * twice. The audio bind is guarded by serviceBound and serviceBindRequested.
	 * updateNowPlayingUi does nothing until the audio service connects, and onServiceConnected
	 * calls it again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Check for preferred player mode
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
			// Player type 3 is the same value this class assigns to audioService.playerType at
			// each place where it sets it.
			startIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Create broadcast receiver for hearing about updates from Audio Service
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Create broadcast receiver for hearing about progress to being setting ringtones
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Create broadcast receiver for hearing about load/expand/save from the playlist manager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840198_97616381ed.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840198_97616381ed.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840198_97616381ed.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840198_97616381ed.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840198_97616381ed.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Set current title
		updateNowPlayingUi();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the full menu, then removes share or refresh when they do not apply.
	 * refreshMenuItem is captured here because startRefreshAnimation can only expand the item once
	 * it exists. A progressRunning flag left by an earlier request is acted on now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show share icon if it's allowed
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Otherwise remove it from the options menu
			menu.removeItem(R.id.share);
		}

		// Also for refresh
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The item id is the playlist position and the group id selects the action.
	 * onCreateItemContextMenu adds groups 6 and 1 to 4 this way. A handled group returns true even
	 * when a guard stops the action. Id -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			// Setting pendingTrackItem before showDialog matters, because preparing the loading
			// dialog is what starts the info fetch for that item.
			case 6:
				// Show track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 1:
				// Set as ringtone
				if (ringtoneAllowed) {
					// The write-settings check runs first. When the permission is missing, the
					// settings request runs, and onActivityResult continues with the storage step
					// afterwards.
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MENU1, position);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MENU1, position);
					}
				}
				break;
			case 2:
				// Set as notification
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MENU2, position);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MENU2, position);
					}
				}
				break;
			case 3:
				// Set as alarm
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MENU3, position);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MENU3, position);
					}
				}
				break;
			case 4:
				// Share
				if (shareAllowed) {
					// Builds the same kind of text as the toolbar share, but from the long-pressed
					// item rather than the playing one, with the station name as the fallback.
					Intent shareIntent = null;
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						// Item selected
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem == null) {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else {
							// Get now playing text
							String track = nowPlayingText(audioItem);

							// Use default name otherwise
							if (track.length() == 0) {
								String name = StationNames.getName(this, defaultColor);
								track = getString(R.string.listening_to, name);
							}

							// Switch to share activity for current track
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, track);
						}
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Builds a PendingIntent that asks AudioService to play this position of this
			// playlist, and hands it to the cache download as its autoplay intent. It also carries
			// a PendingIntent that loads the saved playlist json. Live streams and items that
			// cannot be downloaded are skipped. The bound cache service is used when connected;
			// otherwise the same data goes in a started DOWNLOAD intent.
			case 11: {
					// Download and play when downloaded
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// A fresh request code per download matters because PendingIntent
							// matching ignores extras. With a fixed code and flags 0, a later
							// track would get back the first PendingIntent with its old
							// TRACK_INDEX.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840198_97616381ed_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
							}
							Intent loadIntent = Shoutcastradio_1599840198_97616381ed_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599840198_97616381ed_playlist.json");
							// The load PendingIntent gets its own request code from
							// RequestCodes.next for the same reason.
							playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Queues a download with AUTOPLAY false, behind the same downloadable and not-live
			// guards as the download-and-play case.
			case 12: {
					// Download without playing
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								audioCacheService.startDownload(audioItem.uri);
							}
						}
					}
				}
				break;

			// Cancelling works only through the bound cache service; without it, nothing is sent.
			case 13: {
					// Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			// Both groups start the track at once through playTrack.
			case 14:
			case 15:
				// Play or Queue
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause is sent only when the service is on this playlist and this position is its
			// current index. Auto-play is switched off first.
			case 16: 
				// Pause
				if (audioService != null && playlist != null) {
					boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (currentTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null) {
					boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (currentTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// For the current track the service position is reset too. For any track, the cache's
			// saved progress for the URI becomes 0 when the cache service is bound. The list is
			// redrawn only when something was changed.
			case 18:
				// Stop and reset
				if (audioService != null && playlist != null) {
					boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					boolean doUpdate = false;
					if (currentTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						doUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						doUpdate = true;
					}
					if (doUpdate) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			// Removes the item's cache entry, through the bound service when connected and
			// otherwise through a started DELETE intent.
			case 19:
				// Delete from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Returns true where handled is set. The shuffle items apply the mode but leave handled false,
	 * so the superclass also receives them. The repeat items count as handled only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
					// Turn shuffle mode on for current playlist
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
					// Turn shuffle mode off for current playlist
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
					// Turn repeat mode to single track for current playlist
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
						handled = true;
					}
				break;
			case R.id.repeat_mode_all:
					// Turn repeat mode to repeating all tracks for current playlist
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
						handled = true;
					}
				break;
			case R.id.repeat_mode_off:		
					// Turn repeat mode off for current playlist
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.OFF, null);
						handled = true;
					}
				break;
			// Prefers the service's now-playing text, skipping the no_track placeholder, and adds
			// the URI of a remote current item. Otherwise it uses the activity playlist's current
			// item through nowPlayingText, and otherwise the station name. Example: the service
			// reports no_track for a remote stream, so track starts empty and ends up as just the
			// URI.
			case R.id.share:
					// Switch to share activity for current track
					String track = "";
					if (audioService != null && audioService.hasTrack()) {
						// Use current track otherwise
						String name = audioService.getNowPlayingText();
						// Only if not "no track"
						if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
							track = getString(R.string.listening_to, name);
						}

						// Append the URI if it should be shared
						AudioItem item2 = audioService.getCurrentItem();
						if (item2 != null && item2.isRemote()) {
							if (track.length() > 0) {
								track += " ";
							}
							track += item2.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						// Get now playing text
						AudioItem item2 = playlist.getCurrentItem();
						track = nowPlayingText(item2);
					}

					// Use default name otherwise
					if (track.length() == 0) {
						String name = StationNames.getName(this, defaultColor);
						track = getString(R.string.listening_to, name);
					}

					// Switch to share activity for current track
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, track);
					startActivity(shareIntent);
					handled = true;
				break;
			case R.id.stop:
					// Stop music
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					handled = true;
				break;
			case R.id.goto_current_track:
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				break;
			// The scroll row and current track are saved before the expansion replaces the
			// playlist, so refreshRecycler can scroll back when the new list arrives.
			case R.id.refresh:
				// Refresh tracks
				{
					// Save scroll position, etc.
					savePlaybackState();
					// Start the expander
					expandPlaylist();

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					// We're handling it
					handled = true;
				}
				break;
			default:
				// The default 'up' behavior is fine
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Routes the control buttons. Play hands the activity's playlist to the service and starts at
	 * its current index, or at 0 with no playlist. Prev and next go through the service when it is
	 * on this playlist; otherwise they only move the local cursor and redraw the list, without
	 * starting playback. The shuffle indicator treats anything other than SEQUENTIAL as on and
	 * switches it off.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			// Check for control clicks
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Set mode and start service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					// Going to previous track
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					// Just change track
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					// Going to next track
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					// Just change track
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Change shuffle mode for current playlist
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// Turn shuffle mode on for current playlist
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// Turn shuffle mode off for current playlist
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Change repeat mode for current playlist
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it starts
				// from OFF, so that press requests ONE_TRACK.
				switch (mode) {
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
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes everything onCreate reads back, under the same keys. pendingTrackItem is stored only
	 * when non-null, so a missing key restores as null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is refreshed from the live view only while the dialog is showing. Otherwise
		// the key is left out and onCreate falls back to 0.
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

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the scroll row and current track to this activity's preferences each time it leaves
	 * the foreground, for refreshRecycler to restore later.
	 */
	@Override
	public void onPause() {
		// Save playback state
		super.onPause();
		savePlaybackState();

		retainingInstance = false;
	}


	/**
	 * Undoes onStart. It saves an expandable playlist when the manager is not saving or expanding,
	 * cancels the cache sync, unbinds both services and unregisters the audio and ringtone
	 * receivers. Cached views are dropped so they are looked up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist if it is expandable, loaded and the playlist manager is not busy with it
		if (playlistExpandable && playlist != null && !Shoutcastradio_1599840198_97616381ed_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stop any running tasks
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Stop broadcast listeners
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
		// With trackTitleView null, updateNowPlayingUi writes the title again on the next start,
		// since it sets the title only in that case.
		trackTitleView = null;
		seekBar = null;

		// Stop any spinning progress indicator
		stopRefreshAnimation();
	}

	/**
	 * Marks that a configuration change is carrying state over; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any info fetch and stops the blink timer. It also unregisters the playlist receiver
	 * when onStop kept it because no playlist had arrived yet.
	 */
	@Override
	public void onDestroy() {
		// Clean up any running tasks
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
	protected void onUserLeaveHint() {
	}

	/**
	 * Applies only to expandable playlists. Status EXPANDED runs the expansion again, and SAVED
	 * reloads the saved list if it is at most a day old. Any other status leaves the current
	 * playlist in place.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Restore playlist display if changed
		if (playlistExpandable) {
			AdManager.refresh();

			// What is playlist status?
			PlaylistStatus status = Shoutcastradio_1599840198_97616381ed_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Re-expand
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Load the list
				long ageInMillis = 24*60*60*1000L;
				startPlaylistLoad(ageInMillis);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means no primary color, so the controls keep their background. The foreground is applied
	 * either way, and a -1 there makes applyToolbarColor use the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorForeground) {
		if (colorPrimary != -1) {
			// Set color of playback controls
			toolbarColor = colorPrimary;
			LinearLayout player = (LinearLayout)findViewById(R.id.music_controls);
			if (player != null) {
				player.setBackgroundColor(toolbarColor);
			}
		}

		// Change color of play/pause/stop/time display/title to match toolbar
		applyToolbarColor(colorForeground);
	}

	////////////////
	// Ringtone Methods
	////////////////

	@SuppressWarnings("deprecation")
	private boolean canWriteSettings() {
		// Below API 23 the setting is granted at install, so it counts as held. From 23 on,
		// Settings.System.canWrite gives the current answer.
		boolean canWrite = false;
		if (Build.VERSION.SDK_INT < 23) {
			canWrite = true;
		} else {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException, so callers must pass only those types.
	 */
	private String getRingtoneTypeName(int type) {
		String name = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return name;
	}

	/**
	 * Assumes a phone when TelephonyManager is unavailable. Otherwise PHONE_TYPE_NONE, as on a
	 * Wi-Fi-only tablet, means no telephony.
	 */
	private boolean hasTelephony() {
		boolean telephone = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			telephone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return telephone;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so a read-only mount returns false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid position, not a live stream, and
	 * telephony for ringtones. Each failure shows a toast. The work itself goes to
	 * SetRingtoneService with the item, the playlist folder and the type, and its results reach
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// Is this an item that can be set as a ringtone
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					if (audioItem.type.isLiveStream()) {
						String ringtoneTypeName = getRingtoneTypeName(type);
						String text = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Let the ringtone service handle it
						Intent startIntent = new Intent(this, SetRingtoneService.class);
						startIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", audioItem);
						startIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						startIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
						startService(startIntent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneTypeName = getRingtoneTypeName(type);
			String text = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	////////////////
	// Dialog Builders
	////////////////

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 is the loading spinner. As managed dialogs, each
		// is created once and reused until removeDialog, while onPrepareDialog runs on every show.
		Dialog dialog;
		switch (id) {
			case 2: // Track Info
				// The view is kept so that onPrepareDialog and onSaveInstanceState can reach its
				// children later.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// Closing the dialog clears showingTrackInfo. onPrepareDialog then
							// stops filling it and the saved state no longer marks it as shown.
							@Override
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;
			case 3: // Track Loading
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the spinner cancels the fetch and forgets the item. removeDialog
				// discards the instance, so the next request builds a new spinner.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clean up any running tasks
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For dialog 2, each optional section shows its heading, divider and text when its string is
	 * non-empty and hides all three otherwise. For dialog 3, preparing the spinner starts the
	 * fetch. Live streams use StreamInfoTask, asset items use AssetInfoTask on an opened
	 * descriptor, and other items use RemoteInfoTask.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Populate track info dialog
				if (showingTrackInfo && trackInfoView != null) {
					TextView texts = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (texts != null) {
						// An empty title falls back to the track_has_no_title string instead of
						// hiding the field.
						texts.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View gap = trackInfoView.findViewById(R.id.artist_line);

					texts = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (gap != null) gap.setVisibility(View.VISIBLE);
						if (texts != null) {
							texts.setText(trackInfoArtist);
							texts.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (gap != null) gap.setVisibility(View.GONE);
						if (texts != null) texts.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					gap = trackInfoView.findViewById(R.id.album_line);

					texts = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (gap != null) gap.setVisibility(View.VISIBLE);
						if (texts != null) {
							texts.setText(trackInfoAlbum);
							texts.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (gap != null) gap.setVisibility(View.GONE);
						if (texts != null) texts.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					gap = trackInfoView.findViewById(R.id.year_line);

					texts = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (gap != null) gap.setVisibility(View.VISIBLE);
						if (texts != null) {
							texts.setText(trackInfoYear);
							texts.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (gap != null) gap.setVisibility(View.GONE);
						if (texts != null) texts.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					gap = trackInfoView.findViewById(R.id.shoutcast_line);

					texts = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (gap != null) gap.setVisibility(View.VISIBLE);
						if (texts != null) {
							texts.setText(trackInfoShoutcast);
							texts.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (gap != null) gap.setVisibility(View.GONE);
						if (texts != null) texts.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					gap = trackInfoView.findViewById(R.id.description_line);

					texts = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (gap != null) gap.setVisibility(View.VISIBLE);
						if (texts != null) {
							texts.setText(trackInfoDescription);
							texts.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout has measured the
								// text; an earlier scrollTo would be clamped against content with
								// no height yet.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (gap != null) gap.setVisibility(View.GONE);
						if (texts != null) texts.setVisibility(View.GONE);
					}
				}
			}
			break;
			case 3:
				// Start getting track info
				if (pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;

					// A stream whose fetch failed last time is not fetched again; the dialog opens
					// with empty info instead.
					if (item.type.isLiveStream()) {
						// Get stream info unless we've already failed on this stream
						if (isNewTrackUrl(item.uri)) {
							pendingTrackItem = item;
							StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
								@Override
								public void onResult(TrackInfo2 result) {
									showTrackInfo(item, result);
								}

								@Override
								public void onError(String url, int errorCode) {
									// The failed stream URI is remembered so isNewTrackUrl skips
									// fetching it again. It is also saved across recreation under
									// "LastBad7Html". onResult follows with the empty info.
									lastBadHtml = item.uri;
								}
							};
							// Kept in trackInfoTask so that cancelling the spinner or onDestroy
							// can stop it.
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingTrackItem = item;
						TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo result) {
								new Shoutcastradio_1599840198_97616381ed$ShowTrackInfoCallback(Shoutcastradio_1599840198_97616381ed.this, item).onTrackInfo(result);
							}

							// Not called: TrackInfoCallback has no error method, and a file that
							// cannot be read reaches onTrackInfo with null.
							public void onTaskFailed(String errorText) {
								// Give up
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Shoutcastradio_1599840198_97616381ed.this.removeDialog(3);
										}
									});
								}
							}
						};
						// Asset items are opened inside the playlist folder when one is set, else
						// by bare name. Example: folder "radio" and uri "a.mp3" open
						// "radio/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String filename = item.uri;
								String dir = playlist != null ? playlist.folder : null;
								String path = (dir != null && !"".equals(dir)) ? dir + "/" + filename : filename;
								// openFd throws for a missing asset or one stored compressed; the
								// catch below then shows the dialog with empty info.
								assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								// Posting defers removing the spinner and showing the info dialog
								// until the current onPrepareDialog and showDialog calls have
								// returned.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											// No track info
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[] {item.uri});
						}
					}
				} else if (handler != null) {
					// Nothing to get info for
					handler.post(new Runnable() {
						@Override
						public void run() {
							// With no item there is nothing to fetch, so the spinner removes
							// itself once the current message finishes.
							removeDialog(3);
						}
					});
				}
				break;
			default:
				// Do nothing
				break;
		}
	}

	/**
	 * Reuses one Toast, so rapid mode changes replace the visible text instead of queueing one
	 * toast per press. Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	////////////////
	// Button Handlers
	////////////////

	private void updatePlayPauseButtons(boolean isActiveTrack) {
		// Pause is visible and play hidden only when the argument is true and the service is on
		// this playlist; otherwise the reverse. Example: a Paused broadcast passes false, so play
		// becomes visible.
		boolean resumable = isActiveTrack && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (resumable) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (resumable) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for null and for the single URI stored in lastBadHtml; any other URI counts as new.
	 */
	private boolean isNewTrackUrl(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True whenever the bound service holds a playlist matching this one, whatever its playback
	 * state. The receivers and controls use it to decide whether the service is on this activity's
	 * list.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Does nothing until the service is bound and on this playlist. It sets the title only while
	 * trackTitleView is null, writes the time, and starts the once-a-second progressUpdater while
	 * playing. A position of -1 shows 0:00.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Get current time display
				int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					// Each run of the updater reposts itself only while the service plays, so the
					// loop stops by itself after pause or stop.
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Refreshes the seek bar and time text from the service each second, posting through the view
	 * it used. The seek bar is preferred and the time view is the fallback.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Get seekbar position
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						// Passing -1 is harmless because setProgress clamps it to the bar's
						// minimum.
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// Get current time display
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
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

	// Toggles the visibility of the current time display while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// The tick applies the current value and then flips it, so the time text
				// alternates between shown and hidden at the timer's rate.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Leaves the time view visible after stopping, so a blink that ended in its hidden phase does
	 * not keep it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Also looks up the seek bar that onStop cleared, so later position updates find it again.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * If the menu item exists, its action view is expanded now and progressRunning cleared.
	 * Otherwise only progressRunning is set, and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		// Start the indicator now, or once the menu item is ready
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	/**
	 * progressRunning is cleared in both cases, so a later menu rebuild does not restart the
	 * spinner.
	 */
	private void stopRefreshAnimation() {
		// Stop indicator
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * Negative positions such as RecyclerView.NO_POSITION are ignored; any other position plays at
	 * once.
	 */
	@Override
	public void onItemClick(int holderPosition) {
		if (holderPosition < 0) return;
		playTrack(holderPosition);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Adds entries whose group id names the action and whose item id is the position, for
	 * onContextItemSelected to decode. The ringtone entry also needs telephony. A missing playlist
	 * or invalid position leaves the menu empty.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			// Item selected
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Actions
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	////////////////
	// Local Utility Methods
	////////////////

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Sends the saved file name and the age limit; the answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED on PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeInMillis) {
		Intent startIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840198_97616381ed.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599840198_97616381ed_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840198_97616381ed_playlist.json");
		startIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(startIntent);
	}

	/**
	 * statusText is updated even when the view is missing, so the title still goes into the saved
	 * state and is restored in onCreate.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The view is looked up lazily, because onCreate may call this before any control has used it.
	 */
	private void setTimeText(String time) {
		// Update display to show current song time
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * -1 means resolve the text color from the toolbar_theme attribute; with no such theme the
	 * previous primaryColor is kept. accentColor starts equal to primaryColor and becomes the
	 * theme's accent when a theme exists. Play, pause, stop, title and time are all tinted with
	 * primaryColor.
	 */
	private void applyToolbarColor(int themeTextColor) {
		// Resolve the foreground color from the toolbar theme when none is given
		if (themeTextColor == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, com.mivorio.dev241078.app226678.R.attr.toolbar_theme);
			if (theme != 0) {
				themeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				this.primaryColor = themeTextColor;
			}
		} else {
			this.primaryColor = themeTextColor;
		}
		this.accentColor = this.primaryColor;

		int theme = ThemeUtils.getAttributeResourceId(this, com.mivorio.dev241078.app226678.R.attr.toolbar_theme);
		if (theme != 0) {
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
		}
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackView = (TextView) findViewById(R.id.track_title);
		if (trackView != null) {
			trackView.setTextColor(primaryColor);
		}

		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}

		view = (ImageView)findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Whether the cached file with the given name exists
	private boolean isCachedFilePresent(String fileName) {
		// The path comes from the cache service's getFilePath. The result is false without the
		// service or for a null or empty name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	////////////////
	// Service Connection used to hook up and control an Audio Service
	////////////////

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// The binder is cast to ServiceBinder, which only works while the service runs in this
		// process. After updating the UI and starting the pause blink, it reconciles playlists. A
		// matching, non-empty service playlist replaces the activity's copy so both share one
		// object; otherwise the service receives the activity's list.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Initialize activity UI
			updateNowPlayingUi();

			// Notify user if current track is paused
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Sync the playlist with the service
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Check if this playlist is the same
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the playlist copy from the service
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// No playlist in service so use the copy from this activity
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// If a track number was supplied to this activity on create, play that track after binding to the service
				if (autoPlayTrack >= 0) {
					// The requested track plays only if the service is stopped, or paused on
					// another playlist. Either way the request is used up, and the early return
					// skips the autoExpandPending start.
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoExpandPending = false;
					return;
				}
				if (autoExpandPending) {
					playTrack(0);
					autoExpandPending = false;
				}
			}
		}

		// Only serviceBound changes here; audioService keeps its reference until onDestroy clears
		// it.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

	};

	////////////////
	// Service Connection used to hook up an Audio Cache Service
	////////////////

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// Switches the cache service to the shared audio_cache.dat and merges this activity's own
		// cache file into it. It then starts CacheSyncTask to bring cache states in line with the
		// files and the playing track; onStop cancels the task.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Initialize active cache
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Shoutcastradio_1599840198_97616381ed_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Shoutcastradio_1599840198_97616381ed.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			adSession = null;
		}
	};

	////////////////
	// Broadcast receivers
	////////////////

	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Both ringtone results are received, and neither changes anything in the activity.
		 */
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
	 * BroadcastReceiver that listens for when service notifies UI activity of state changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Drops every broadcast unless the service is on this playlist. STATE_CHANGED updates the
		 * title, buttons, seek bar and blinking, then redraws the list. POSITION_CHANGED moves the
		 * bar and time text. NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows its message as
		 * the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Always ignore updates to audio service if it is not currently playing this playlist
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
				// Handle state change
				String stateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState name. valueOf throws
				// IllegalArgumentException for an unknown name and NullPointerException for a
				// missing one.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing: 
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Let updateNowPlayingUi update title and timer
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Passing false shows the play button, and the time display starts blinking
					// until the next state change.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Update playlist display
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

			} else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
				// Update UI when playing position changes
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
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped and the title shows something other than no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null 
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);

			} else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * BroadcastReceiver that listens for when the audio cache service notifies UI activity of state changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED both swap in the manager's
	 * current playlist, sync it with the service and redraw. LOADED then saves it and refreshes
	 * the now-playing UI, while EXPANDED stops the spinner. NOT_LOADED falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840198_97616381ed.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only update the service if it has no playlist or already uses this one
				boolean updateService = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				// The new list gets repeat OFF and the saved shuffle mode, not the values of the
				// list it replaces.
				Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffle = getPlaylistMode();

				// updateService was computed from the list being replaced. It is true when a
				// service exists and either has no playlist or has one matching the old list.
				Playlist loadedPlaylist = Shoutcastradio_1599840198_97616381ed_PlaylistManager.getCurrentPlaylist();

				// Switch if there's a playlist
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Apply stored properties
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;

					// Carries the service's current index and playback state over to the new list
					// before it is displayed.
					syncServicePlaylist(playlist);

					// Display loaded playlist and update adapter
					refreshRecycler();

					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update UI for now playing
					updateNowPlayingUi();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840198_97616381ed.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist. This will kick off a save intent.
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840198_97616381ed.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only update the service if it has no playlist or already uses this one
				boolean updateService = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffle = getPlaylistMode();

				final Playlist loadedPlaylist = Shoutcastradio_1599840198_97616381ed_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Apply stored properties
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;

					syncServicePlaylist(playlist);

					// Display loaded playlist and update adapter
					refreshRecycler();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840198_97616381ed.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			} else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840198_97616381ed.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Get status to see what's going on
				String statusString = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for an unknown status name. Only ERROR_EXPANDING has an
					// effect, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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

	/**
	 * Reconciles the cache service's per-URI records with the files on disk and with what the
	 * audio service is playing, in the background. It redraws the list on the UI thread if any
	 * record changed. It reads the activity's fields directly, so activity must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Shoutcastradio_1599840198_97616381ed activity;

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean changedOne = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Get cache settings
				boolean cacheFiles = CachePrefs.isCacheEnabled();
				// With caching turned off, cached is false for every item, so complete records
				// become incomplete and downloaded ones go back to NONE.
				boolean downloadFiles = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Whether the service is playing this activity's playlist
					boolean currentService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, currentTrack does not matter,
					// because each later use of it also depends on currentService.
					AudioItem currentItem = currentService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// Update complete state if needed
								if (cacheItem.complete) {
									boolean cached = cacheFiles && activity.isCachedFilePresent(cacheItem.fileName);
									if (!cached) {
										activity.audioCacheService.setComplete(uri, false);
										changedOne = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Recheck filesystem for download
									boolean cached = cacheFiles && activity.isCachedFilePresent(cacheItem.fileName);
									if (cached) {
										activity.audioCacheService.setComplete(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changedOne = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// A PLAYING or STREAMING record becomes STOPPED when the service
								// is on another playlist or on another track.
								if (downloadFiles && state == CacheItem.CacheState.QUEUED) {
									// Start downloading a queued item that can be cached
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!currentService || !currentTrack)) {
									// Track is no longer playing
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changedOne = true;
								}
							}

							// The service's current track then takes its state from the live
							// service: STREAMING or PLAYING while playing, PAUSED while paused. A
							// stopped service leaves the record as it is.
							if (currentService && currentTrack) {
								// This track is selected in the current playlist
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changedOne = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changedOne = true;
								}
							}
						}
					}
				} else {
					// Without the service, only check cached files
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.complete) {
									boolean cached = cacheFiles && activity.isCachedFilePresent(cacheItem.fileName);
									if (!cached) {
										activity.audioCacheService.setComplete(uri, false);
										changedOne = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = cacheFiles && activity.isCachedFilePresent(cacheItem.fileName);
									if (cached) {
										activity.audioCacheService.setComplete(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changedOne = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				// Nothing to sync without the cache service
			}
			return changedOne;
		}

		/**
		 * Runs on the UI thread and redraws only when a record changed and the task was not
		 * cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled() && result) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * One listener serves both buttons, so it must branch on its which argument. Back or an
	 * outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The playlist reaches the manager through setCurrentPlaylist, not the intent, so it must be
	 * set before the SAVE request starts.
	 */
	private void savePlaylist() {
		Intent startIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840198_97616381ed.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599840198_97616381ed_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840198_97616381ed_playlist.json");
		Shoutcastradio_1599840198_97616381ed_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible. With a playlist it also
	 * stores the playback state name and current index. commit writes synchronously to this
	 * activity's own preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

	/**
	 * Reads back the row saved by savePlaybackState, defaulting to 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)  {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Seeds the manager with a playlist built without the resource items, carrying the same
	 * folder, modes and id as the static build. It then passes the resource array ids to expand
	 * from and asks for a save afterwards. The spinner starts here; PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840198_97616381ed.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1599840198_97616381ed_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetPath = "Shoutcastradio_1599840198_97616381ed/radio_playlist_31";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Shoutcastradio_1599840198_97616381ed_PlaylistManager.setCurrentPlaylist(expander.build());
		startIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840198_97616381ed_track_files);
		startIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840198_97616381ed_track_titles);
		startIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840198_97616381ed_track_descriptions);
		startIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840198_97616381ed_track_types);
		startIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840198_97616381ed_playlist.json");
		startIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		startRefreshAnimation();
	}

	////////////////
	// Adapter for Playlist display
	////////////////

	private void refreshRecycler() {
		// Creates the adapter on first use and afterwards only swaps its playlist, then scrolls
		// back to the saved row. With both a playlist and the service, it uses a pending
		// autoPlayTrack, or else a pending autoExpandPending start of track 0. Each plays only
		// when the service is stopped, or paused on another playlist.
		if (playlistView == null) return;

		// Display the current playlist and set up listener to handle user track selection cases
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599840198_97616381ed));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Restore current scroll position
		restoreScrollPosition();

		// If a track number was supplied to this activity on create, play that track
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean currentService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentService)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (autoExpandPending) {
					boolean currentService = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !currentService)) {
						playTrack(0);
					}
				} else {
					return;
				}
			}
			autoExpandPending = false;
		}
	}

	// Keeps the position and state of the service's playlist when it matches the given one, then hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a different object that does not match, nothing is handed over. For
		// a matching one, the new list takes the service's index, or the index of the service's
		// current item found by item and then by URI. It also takes the service's playback state
		// before being handed to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int pos = servicePlaylist.getCurrentIndex();
					// The service's stored index is trusted only while its item is still the
					// service's current item; otherwise the new list is searched.
					if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
						// Use service's current track
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							pos = newPlaylist.indexOf(currentItem);
							if (pos == -1) {
								pos = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							pos = -1;
						}
					}
					// Retain current position
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Moves this playlist's cursor, then reads the item through the adapter, so nothing plays
	 * before refreshRecycler has created one. If the service reference exists but is no longer
	 * bound, it binds again with the play intent and skips the UI refresh, which
	 * onServiceConnected then does.
	 */
	private void playTrack(int holderPosition) {
		//Change playlist
		if (playlist != null) {
			playlist.setCurrentIndex(holderPosition);
		}

		// Start playback of new track
		PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(holderPosition) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", holderPosition);
			startService(playIntent);

			// Clearing the cached view makes updateNowPlayingUi write the new track's title.
			trackTitleView = null;

			// If this activity is not already bound to the service, do so now
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			// Initialize activity UI
			updateNowPlayingUi();
		}
	}

	/**
	 * Order of choice: the saved preference, then the activity's playlist, then the service, then
	 * SEQUENTIAL. The stored text must be a ShuffleMode name, because valueOf throws otherwise.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		// Use the saved shuffle mode if there is one
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString(SHUFFLE_MODE_KEY, null) : null;
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			// Use current mode
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				// Default playlist mode
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Named preferences shared across the app, separate from the per-activity getPreferences file
	 * used for the scroll row.
	 */
	private SharedPreferences getPrefs() {
		return  this.getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sets the mode on both the activity's and the service's playlist and saves it, so
	 * getPlaylistMode returns it for later builds and loads.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffle, String message) {
		// Change value for current playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
		}

		// Also change it for the service's playlist
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = shuffle;
			}
		}

		// Save shuffle mode in preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(SHUFFLE_MODE_KEY, shuffle.name());
				ed.commit();
			}
		}

		// Display message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The mode is saved under REPEAT_MODE_KEY, but the builds and loads in this class set repeat
	 * to OFF instead of reading it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		// Update service
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}

		// Update current playlist
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		// Save current repeat mode in preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(REPEAT_MODE_KEY, repeat.name());
				ed.commit();
			}
		}

		// Display message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Clears the task and the pending item at once. Then, on the handler, it replaces the spinner
	 * with the info dialog filled by fillTrackInfo, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackResult) {
		// Task is done
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, trackResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// Show it
					showDialog(2);
					isNewTrackUrl(item.uri);
				}
			});
		}
	}

	/**
	 * With real stream info, the title gets the current song after a blank line, and the server
	 * section lists status, listeners, peak, maximum and bitrate, one per line. Status 0 shows
	 * offline and any other value online. Artist, album and year are always blanked, and the
	 * description comes from the item. Example: item "Station A" with song "Song B" gives "Station
	 * A", a blank line, then "Song B".
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackResult) {
		String shoutcastInfo;
		// A null result, or the TrackInfo2.empty() object itself, yields just the item title and
		// a blank server section.
		if (trackResult != null && trackResult != TrackInfo2.empty()) {
			String lineBreak = System.getProperty("line.separator");
			trackInfoTitle = trackResult.getSongTitle().length() > 0
					? item.title + lineBreak + lineBreak + trackResult.getSongTitle()
					: item.title;
			String connectionStatus = getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastInfo = connectionStatus + lineBreak
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners)) + lineBreak
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(trackResult.peakListeners)) + lineBreak
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(trackResult.maxListeners)) + lineBreak
					+ getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	public static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * These request codes also select the sound type in requestRingtonePermission and
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MENU1 = 1;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MENU2 = 2;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MENU3 = 3;
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Both keys live in the getPrefs file, and their values are enum names.
	 */
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
}
