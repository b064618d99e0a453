/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a second bound AudioCacheService for cached downloads. The playlist is either built straight
 * from resource arrays or, when expandable, loaded, expanded and saved as a JSON file by a
 * playlist manager service. The manager reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so most code checks audioService for
 * null. Playback changes arrive through AudioServiceReceiver and the progressUpdater runnable,
 * which refresh the buttons, title and time; context menu entries share tracks, show track info,
 * manage cache entries and set system sounds after permission checks.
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
 * PlaylistAdapter is built in updatePlaylistView with this activity passed as all three of its
 * listeners, so row clicks land in onItemClick and long presses in onCreateItemContextMenu, while
 * the transport buttons route here through onClick.
 */
public class Radio13957
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio13957_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

	/**
	 * Lowercasing the literal "Radio" gives "radio", so the result is always "radio_event".
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private static boolean startupFlag = true;

	/**
	 * -1 marks "not chosen yet"; onCreate replaces it once with StationNames.getDefaultIndex, and
	 * the value is later passed to StationNames.getName for the fallback share text.
	 */
	int defaultColor = -1;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's scroll view; onSaveInstanceState reads it from the
	 * live view, onPrepareDialog reapplies it with a posted scrollTo, and showTrackInfo resets it
	 * to 0 for each new track.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings fill the track info dialog; showTrackInfo sets them, they are kept in the
	 * instance state bundle, and a null or empty value hides that section's heading, divider and
	 * text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; while non-null the progress dialog is pending, and it
	 * is saved as "GettingTrackInfo" so onCreate knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose lookup returned null or empty info; isNewHtml returns
	 * false for it, so onPrepareDialog shows empty info for that stream instead of starting
	 * another StreamInfoTask.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the manager service and its JSON file; it makes onStop
	 * save the playlist and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next updatePlaylistView or service connection with a playlist starts track 0
	 * if the service is free; both paths clear it.
	 */
	private boolean autoExpandPending;
	/**
	 * Set while the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item and whenever that item was removed;
	 * showRefreshAction and hideRefreshAction expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a refresh progress request made before the menu existed; onCreateOptionsMenu replays
	 * it through showRefreshAction, and it is kept in the instance state.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether the options menu keeps its refresh item; it is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Ids for the managed dialogs; the context menu's track info entry calls showDialog(3), which
	 * is DIALOG_GETTING_TRACK_INFO, and that progress dialog's preparation starts the fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so one checker is shared by all instances of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Holds the request code (1 ringtone, 2 notification, 3 alarm) while a permission dialog or
	 * the settings screen is open; -1 means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Despite its name this holds the playlist position whose sound should be set once permission
	 * arrives; -1 means none.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * True while the track info dialog is open; its OK button and cancel clear it, and it is saved
	 * so onCreate can request a zero max age when reloading the playlist.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Replaced in each onStart from PodcastPreferences.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; callers check it for
	 * null directly or through isPlayingCurrentPlaylist.
	 */
	private AudioService audioService;
	private CacheConnection adSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one on screen
	 * rather than queuing behind it.
	 */
	private Toast toast = null;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True between onServiceConnected and the unbind in onStop; playTrack binds again when it is
	 * false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a repeated onStart does not bind twice while the
	 * connection is still pending; onStop clears it with serviceBound.
	 */
	private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
	private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * These flags gate the context menu entries; as set here only share and track info are
	 * offered, and the ringtone entry also needs isPhoneCapable.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on every blink tick; the tick first applies the current value to the time view, so
	 * the view alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Makes the elapsed time blink while paused: it is started on a Paused state and stopped, with
	 * the time view forced visible again, on Playing, Preparing and Stopped.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
	);
	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run there and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Started once the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private int displayRotation = -1;
	/**
	 * Track to start from the "AutoPlayTrack" extra, -1 for none; it is consumed once by whichever
	 * of updatePlaylistView or onServiceConnected first sees both a playlist and the service.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The manager must exist before onStart registers the local receivers and before onStop
		// unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the custom activity title
		setToolbarTitle(R.string.Radio13957_activity_title);

        // The controls stub may be absent from the layout; when present it is inflated with the
        // radio controls layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
		    musicControlsStub.setLayoutResource(R.layout.radio_controls);
		    // With NO_ID the inflated root keeps the id from its own layout instead of taking the
		    // stub's id.
		    musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only when not yet cached and skipped when the layout lacks it;
        // clicks go to onClick.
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

		// Set up the recycler
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not depend on its contents, so changes can skip a full relayout of
		// the RecyclerView.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Only resolved on the first creation of this instance while the field still holds -1.
		if (defaultColor == -1) {
			defaultColor = StationNames.getDefaultIndex(this);
		}
		// Restore the last state
		boolean gettingTrackInfo = false;
		// Restores what onSaveInstanceState wrote; the keys here must match the ones written
		// there, including "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Re-shows the last status line right away, before the service reconnects and updates
			// it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is missing, which disables autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoExpandPending = false;

		// If the manager is not loading or expanding, the playlist is either loaded from the saved
		// file (expandable) or built here from the resource arrays. If it is, playlist is not set
		// here, and PlaylistManagerReceiver sets it when a load or expand broadcast arrives.
		if (!Radio13957_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio13957_track_types, R.array.Radio13957_track_files);
			if (playlistExpandable) {
				// One day is 24*60*60*1000 = 86,400,000 ms; when the info dialog was open or being
				// fetched a max age of 0 is passed instead.
				long diffMillis = showingTrackInfo || gettingTrackInfo ? 0L : 24 * 60 * 60 * 1000;
				// Keeps the refresh item in the menu for expandable playlists.
				needRefreshAction = true;
				loadPlaylist(diffMillis);
			} else {
				// Build the playlist straight from the resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The expander is filled from the four resource arrays, which must stay parallel
				// so file, title, description and type line up per track.
				expander.assetPath = "Radio13957/radio_playlist_13";
				Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
						R.array.Radio13957_track_files, R.array.Radio13957_track_titles,
						R.array.Radio13957_track_descriptions, R.array.Radio13957_track_types);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = currentShuffleMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				// The class name becomes the playlist id, the same id that expandPlaylist gives
				// the playlist it builds.
				loadedExpander.id = this.getClass().getName();
				playlist = loadedExpander.build();
				// The service is not bound yet at this point, so this only attaches the adapter
				// and restores the scroll position.
				updatePlaylistView();
			}
		} else {
			// After a process restart there is no saved state, so whether the playlist is
			// expandable is computed again from the arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio13957_track_types, R.array.Radio13957_track_files);
				needRefreshAction = playlistExpandable;
			}

			// While the manager is expanding, the refresh action shows progress; without a menu
			// yet this only sets progressRunning.
			if (Radio13957_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the content ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Check the current display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The default display can be null, in which case displayRotation stays -1.
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced to show as an action with its own icon; when share is disabled
		// it is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed, and a refresh that started before the menu
		// existed now shows its progress.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True means the item was fully handled here; shuffle items are applied here but still
		// return false, so the superclass also sees them.
		boolean returnVal = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The scroll position is saved first so the expanded playlist can be scrolled back by
			// updatePlaylistView.
			saveScrollPosition();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			returnVal = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			returnVal = false;
			break;
		// Repeat items are only handled when a playlist exists; otherwise they fall through to the
		// superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				returnVal = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				returnVal = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				returnVal = false;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// Builds the share text from the service's now-playing text plus a remote item's URI, else
		// from the local current item, else from the station name. For a remote item playing
		// "Song" the text is the listening_to string for "Song", then a space and the item's URI.
		case R.id.share: {
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String currentTrack = audioService.getNowPlayingText();
				if (currentTrack != null && currentTrack.length() > 0 &&
						!currentTrack.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, currentTrack);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = nowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			break;
		}
		default:
			returnVal = false;
		}
		if (returnVal) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		// Binds once per start; the START action carries the player type extra so the service
		// knows which player is asking.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start; cacheServiceConnection then loads the cache
		// files and starts the sync task.
		bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Receivers are registered here and unregistered in onStop, so broadcasts sent while the
		// activity is stopped are not seen; the playlist receiver stays while the playlist loads.
		if (audioReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Radio13957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13957.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
        }
		// Does nothing until the service connects; onServiceConnected calls it again.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves through the manager only when the playlist is expandable and loaded, and the
		// manager is not saving or expanding it already.
		if (playlistExpandable && playlist != null && !Radio13957_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		// Stops the cache sync loop, which checks isCancelled between playlist items.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets both flags so the next onStart binds again; audioService itself keeps
		// its reference until onDestroy.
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
		// Dropping the cached views makes setTrackTitle and the Stopped handler look them up again
		// after the activity returns.
		trackTitleView = null;
		seekBar = null;
		// Also clears progressRunning, so a new menu does not replay a refresh that was in
		// progress.
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Cancels an info fetch so its callback does not post dialogs for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
        blinkTimer.stop();
		// Unregisters the playlist receiver that onStop keeps while the playlist is still loading.
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
        super.onDestroy();
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the activity re-syncs with the manager: an EXPANDED status runs
		// the expand again and a SAVED status reloads the file with a one day max age (86,400,000
		// ms).
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio13957_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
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
	public void onPause() {
		super.onPause();
		// Persists the first visible row and the playlist's playback state and index to this
		// activity's preferences.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags that the framework is retaining this instance across a configuration change before
		// handing back the superclass result.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// The pending item is only written while an info fetch is under way, so its presence on
		// restore means a fetch was interrupted.
		if (pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		state.putString("LastBad7Html", lastBadHtml);

		// Save the track info dialog state
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, because the field is only updated
		// here and in showTrackInfo.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
			// reach its children.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			Dialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Clearing the flag on OK and on cancel keeps a recreated activity from
					// reopening the dialog.
					showingTrackInfo = false;
				}
			}
			)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}
			).create();
			return dialog;
		case DIALOG_GETTING_TRACK_INFO:
			// Cancelling the progress dialog aborts the fetch, forgets the pending item and
			// removes the dialog, so the next request builds a fresh one.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			);
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each of the five sections follows one rule: a non-empty value shows the heading,
			// divider and text, while null or empty hides all three.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
						getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling earlier would be clamped to the old content height.
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							}
							);
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO: {
			// Live streams use StreamInfoTask unless the URI is the last one that failed; other
			// items use AssetInfoTask for bundled assets or RemoteInfoTask for remote files. Each
			// result ends in showTrackInfo.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackInfo2 info) {
								// A null or empty result records the stream as bad so the next
								// request for it skips the lookup; a good result clears the
								// record.
								if (info == null || info == TrackInfo2.empty()) {
									lastBadHtml = trackItem.uri;
								} else {
									lastBadHtml = null;
								}
								showTrackInfo(trackItem, info);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { trackItem.uri });
					} else {
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					TrackInfoCallback listener = new Radio13957$ShowTrackInfoCallback(this, trackItem);
					if (trackItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							// Assets are opened relative to the playlist folder; with folder
							// "music" and uri "a.mp3" the file opened is "music/a.mp3".
							String fileName = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException e) {
							// When the asset cannot be opened the fetch state is cleared and the
							// dialog is shown with a null result, so only the title and
							// description appear.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(trackItem, null);
									}
								}
								);
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { trackItem.uri });
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed; posting the removal lets the current show finish first.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					);
				}
			}
		}
		break;
		default: {
		}
		break;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean returnVal = super.onPrepareOptionsMenu(menu);
		return returnVal;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the controls background as it is, while the text color is still
		// applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is handed this playlist before the play action so it plays the
					// current index here, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					analyticsEventName();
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
				// When the service is playing this playlist the step goes through the service;
				// otherwise only the local selection moves and the list is redrawn without
				// playing.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// Any mode other than SEQUENTIAL counts as on, so the toggle always moves to the
				// opposite state and persists it.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// A null playlist or repeat mode counts as OFF; the cycle runs OFF to ONE_TRACK to
				// ALL_TRACKS and back to OFF, each step with a toast.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info) and the item id carries the row position, which onContextItemSelected decodes.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneCapable()) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		// The item id is the row position; -1 means the item did not come from the playlist menu
		// and goes to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			// Setting a system sound needs WRITE_SETTINGS first; without it the user is sent to
			// the settings screen and onActivityResult resumes with the stored code and position.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						applySoundWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						applySoundWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						applySoundWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String currentTrack = nowPlayingText(audioItem);
							// nowPlayingText always wraps its text in the listening_to string, so
							// this empty check only catches that string being empty.
							if (currentTrack.length() == 0)  {
								currentTrack = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
							}
							String text = currentTrack;
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The info dialog's preparation reads the pending item and starts the
						// fetch for it.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Downloads the track and plays it when done: a play intent for this position and
			// playlist is wrapped in a PendingIntent that the cache service fires after the
			// download, with a second PendingIntent for the manager's load of the playlist file.
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// The two PendingIntents get different request codes from
						// RequestCodes.next, so the system does not treat them as the same
						// PendingIntent.
						int requestCode = RequestCodes.next();
						Playlist theData = playlist;
						final String title = audioItem.title;
					    Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
					    playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
					    playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
					    if (theData != null) {
						    playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", theData.id);
					    }
					    playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
							    Radio13957_PlaylistManager.getActionPrefix());
					    if (title != null && !title.isEmpty()) {
						    playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
					    }
					    Intent loadIntent =
					    		Radio13957_PlaylistManager.createLoadIntent(this, "Radio13957_playlist.json");
					    playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
							    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					    PendingIntent downloadPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (downloadPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly; otherwise the service is
						// started with a DOWNLOAD intent carrying the same URI and autoplay
						// intent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, downloadPendingIntent);
						} else {
							Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", downloadPendingIntent);
							startService(intent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
				// Queues a download without autoplay, either on the bound service or through a
				// DOWNLOAD intent with AUTOPLAY false.
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the request is dropped.
				case 13:
					if (playlist != null && audioCacheService != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop only act when the row is the current track of the playlist the
				// service is holding.
				case 16:
					if (audioService != null && playlist != null) {
						boolean isCurrentPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrentPosition) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrentPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrentPosition) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Restarts a track from the beginning: for the current track the service position
				// and the cached progress are reset, for other rows only the cached progress, and
				// the list is redrawn when anything changed.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean cacheChanged = false;
						boolean isCurrentPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrentPosition) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								String uri = playlist.getUri(position);
								audioCacheService.setProgress(uri, 0);
							}
							cacheChanged = true;
						} else {
							if (audioCacheService != null) {
								String uri = playlist.getUri(position);
								audioCacheService.setProgress(uri, 0);
								cacheChanged = true;
							}
						}
						if (cacheChanged) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
					break;
				// Deletes the cached copy through the bound service, or by starting it with a
				// DELETE intent.
				case 19:
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The range goes out as the max age in milliseconds; the manager answers with PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long range) {
		Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13957.PlaylistManager.action.LOAD", null, Radio13957.this,
				Radio13957_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13957_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", range);
		startService(intent);
	}

	void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {
		// The fetch state is cleared at once, and the dialog work is posted because this may run
		// from a task callback.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastInfo;
					String titleInfo;
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String lineFeed = System.getProperty("line.separator");
						// With item title "Station" and song title "Song" the title becomes
						// "Station", two line separators, then "Song"; with no song title it is
						// just the item title.
						titleInfo = trackInfo.getSongTitle().length() > 0 ? trackItem.title + lineFeed + lineFeed + trackInfo.getSongTitle() : trackItem.title;
						// A non-zero status is shown as online and zero as offline, followed by
						// one line each for listeners (with unique ones), peak, max and bitrate.
						shoutcastInfo =
								getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed +
										getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
												trackInfo.uniqueListeners) + lineFeed +
										getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineFeed +
										getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineFeed +
										getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						titleInfo = trackItem.title;
						shoutcastInfo = "";
					}
					String albumInfo = "";
					String artistInfo = "";
					String yearInfo = "";
					// Artist, album and year are always left empty here, so those sections stay
					// hidden; the description comes from the playlist item.
					trackInfoTitle = titleInfo;
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = artistInfo;
					trackInfoAlbum = albumInfo;
					trackInfoYear = yearInfo;
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Receives the playlist manager's broadcasts; loaded and expanded playlists are read from the
	 * manager's static current playlist rather than from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226678.Radio13957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced; a service with no playlist counts as
				// playing this one, so it is handed the new playlist.
				boolean is_playing_current_playlist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Radio13957_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The loaded playlist always starts with repeat OFF and the shuffle mode from
					// preferences.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					// The freshly loaded playlist is saved back through the manager straight away.
					savePlaylistFile();
					if (is_playing_current_playlist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// If the service is paused on this playlist the elapsed time starts blinking,
					// as on a Paused broadcast.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev241078.app226678.Radio13957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports the file could not be loaded, the playlist is rebuilt
				// by expanding it from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app226678.Radio13957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Update the player's playlist
				boolean is_playing_current_playlist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Radio13957_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					if (is_playing_current_playlist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress stops whether or not an expanded playlist came back.
				hideRefreshAction();
			} else if ("com.mivorio.dev241078.app226678.Radio13957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev241078.app226678.Radio13957.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus playlistStatus;
				String statusString = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
				// valueOf throws for a status name that is not a PlaylistStatus constant; only
				// ERROR_EXPANDING changes anything here.
				playlistStatus = statusString != null ? PlaylistStatus.valueOf(statusString) : null;
				if (playlistStatus != null) {
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
		}
	}

	// Carries the service's current track and state over to a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Keeps the service on its current track when a new copy of the same playlist arrives. If
		// the service plays index 4 and that item matches, the new copy gets index 4; otherwise it
		// is searched by item and then by URI.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist != newPlaylist) {
					// A different playlist in the service is left alone and the method returns
					// without handing the new one over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							serviceIndex = newPlaylist.indexOf(audioItem);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The new copy takes the service's playback state, and then the service takes the
				// new copy.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Order of preference: the saved PLAYLIST_MODE, the local playlist's mode, the service's mode,
	 * then SEQUENTIAL; valueOf throws if the saved name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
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
	 * Seeds the manager with a playlist holding the modes and id, then sends the resource array
	 * ids and asks it to save after expanding; the result arrives as PLAYLIST_EXPANDED and
	 * progress shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev241078.app226678.Radio13957.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio13957_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetPath = "Radio13957/radio_playlist_13";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio13957_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Radio13957_track_files);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio13957_track_titles);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio13957_track_descriptions);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio13957_track_types);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13957_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void updatePlaylistView() {
		if (playlistView == null) {
			return;
		}
		// The first call creates the adapter with this activity as its listeners; later calls only
		// swap in the new playlist.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_radio13957
					)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		// Autoplay needs both a playlist and the service; without them the flags stay set for
		// onServiceConnected.
		if (playlist == null || audioService == null) {
			return;
		}
		boolean is_playing_current_playlist;
		// Autoplay only starts when the service is stopped or paused on another playlist; with
		// autoPlayTrack 2 and a stopped service, track 2 plays and the request is cleared.
		if (autoPlayTrack >= 0) {
			is_playing_current_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					audioService.isPaused() && !is_playing_current_playlist) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoExpandPending) {
			is_playing_current_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					audioService.isPaused() && !is_playing_current_playlist) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoExpandPending = false;
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", 0);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		// The local variable shadows the field; from here on it is the service's playlist, which
		// may be the same object as the field.
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		// Persisting the mode matters because currentShuffleMode reads PLAYLIST_MODE before
		// anything else.
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service, the local playlist and the preferences each receive the mode, so it holds
		// whether or not the service is bound.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void saveScrollPosition() {
		if (layoutManager == null) {
			return;
		}
		// The first fully visible row is saved, or row 0 when none is fully visible.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					// The playback state name and current index are saved with the row whenever a
					// playlist exists.
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Defaults to the top row when nothing was saved.
			int scrollPosition = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPosition);
			}
		}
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

	private void savePlaylistFile() {
		Intent intent = new Intent(
				"com.mivorio.dev241078.app226678.Radio13957.PlaylistManager.action.SAVE",
				null, this, Radio13957_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13957_playlist.json");
		// The manager saves its static current playlist, so that is set before the service starts.
		Radio13957_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service is playing a different playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or unknown.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
				switch (state) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						// Preparing resets the seek bar and time so the new track starts from
						// 0:00.
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Stopped clears the title unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// Every state change redraws the list so row indicators follow the playback state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
				String position;
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					position = TimeFormatter.format(progress);
					setCurrentTime(position);
				} else {
					int progress = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
					position = TimeFormatter.format(progress);
					setCurrentTime(position);
				}
			} else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string; while stopped, a real title is blanked
				// unless the status already shows that string.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the title line.
				String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * A null URI counts as not new, and the URI that last failed also counts as not new.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void applySoundWithPermission(int requestCode, int position) {
		// The request is stored so that onRequestPermissionsResult, whose request code is the same
		// 1 to 3, can finish it.
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When Android asks for an explanation, a dialog comes first and only its OK button
			// requests the storage permission; the other button and cancel drop the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int buttonId) {
						switch (buttonId) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio13957.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				};
				showPermissionRationale(this.getString(R.string.file_save_permission_request),
						okHandler, cancelHandler);
				return;
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
				return;
			}
		}
		// With storage permission granted the codes map to RingtoneManager types and the pending
		// state is cleared.
		switch (requestCode) {
		case 1:
			setSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setSound(position, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Codes 1 to 3 finish the stored request when the first result is a grant; the pending
		// state is cleared afterwards in every case.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2: {
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3: {
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
		// Both buttons share one handler, which tells them apart by BUTTON_POSITIVE.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okHandler)
				.setNegativeButton(android.R.string.cancel, okHandler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setSound(int position, int ringtoneType) {
		// Checks run in order: storage mounted, a playlist, a valid position, not a live stream,
		// and a phone for ringtones; then SetRingtoneService gets the item, the playlist folder
		// and the type.
		if (isExternalStorageMounted()) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem audioItem = null;
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									soundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
				return;
			}
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						soundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private boolean isPhoneCapable() {
		// Counts as a phone when no TelephonyManager is available; only PHONE_TYPE_NONE says
		// otherwise.
		boolean isPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isPhone;
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before API 23 the permission is granted at install time, so only newer versions need the
		// runtime check.
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Kept apart from the codes 1 to 3 used for the storage permission request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = position;
		DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int buttonId) {
				switch (buttonId) {
				case DialogInterface.BUTTON_POSITIVE: {
					// Opens the system screen where this package can be granted WRITE_SETTINGS;
					// the answer comes back through onActivityResult.
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
				}
					break;
				default:
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		};
		showPermissionRationale(this.getString(R.string.write_settings_permission_request),
				okHandler, cancelHandler);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The permission is checked directly instead of trusting resultCode; when granted, the
		// stored request resumes with its storage permission check.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
					applySoundWithPermission(pendingPermissionRequest, pendingRingtoneType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private String soundTypeName(int ringtoneType) {
		int textRes;
		// Only the three RingtoneManager types have names here; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			textRes = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			textRes = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			textRes = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(textRes);
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so the text still reaches the
		// instance state.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds the share text from title, album, artist and year. With title "Song", album "A" and
	 * year "1999" it gives "Song (A, 1999)", a remote item adds a space and its URI, an item
	 * without a title uses its URI, and the result is wrapped in listening_to.
	 */
	private String nowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				nowPlayingText = audioItem.title;
				boolean albumSet = audioItem.album != null && audioItem.album.length() > 0;
				boolean artistSet = audioItem.artist != null && audioItem.artist.length() > 0;
				boolean yearSet = audioItem.year != null && audioItem.year.length() > 0;
				if (albumSet || artistSet || yearSet) {
					nowPlayingText += " (";
					if (albumSet) {
						nowPlayingText += audioItem.album;
						if (artistSet) {
							nowPlayingText += ", " + audioItem.artist;
						}
						if (yearSet) {
							nowPlayingText += ", " + audioItem.year;
						}
					} else if (artistSet) {
						nowPlayingText += audioItem.artist;
						if (yearSet) {
							nowPlayingText += ", " + audioItem.year;
						}
					} else if (yearSet) {
						nowPlayingText += audioItem.year;
					}
					nowPlayingText += ")";
				}
				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				nowPlayingText = audioItem.uri;
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	private void applyToolbarColor(int color) {
		// -1 takes the text color from the toolbar theme; without a theme style primaryColor keeps
		// its previous value.
		if (color == -1) {
			int styleResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (styleResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		accentColor = primaryColor;
		int styleResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (styleResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleResId), primaryColor);
		}
		ImageView imageView;
		// The play, pause and stop icons are tinted and the title and time text colored with the
		// same primary color.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Empty or null text shows nothing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The current index is set before the service gets the playlist, so the service and
			// the list agree on the track.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (trackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio13957.this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Dropping the cached title view makes updatePlaybackUi set the new now-playing
				// text.
				trackTitleView = null;
				// An unbound service is bound with the play intent; the connection then refreshes
				// the UI, otherwise it is refreshed here.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void updatePlaybackUi() {
		if (audioService == null) {
			return;
		}
		// Only reflects the service when it holds this playlist; the title is only set when the
		// view is not cached yet.
		if (isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int progress = audioService.getPosition();
				// A position of -1 shows as "0:00".
				String position = progress != -1 ? TimeFormatter.format(progress) : "0:00";
				setCurrentTime(position);
				// While playing, progressUpdater is scheduled one second later and keeps
				// rescheduling itself.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause only shows while the service is playing this playlist; exactly one of play and
		// pause is visible.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
        if (playButton != null) {
	    	if (isPlaying) {
	    		playButton.setVisibility(View.GONE);
	    	} else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
        }
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        if (pauseButton != null) {
	    	if (isPlaying) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	} else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
        }
	}

	private void setCurrentTime(String text) {
		// The view is looked up lazily and skipped when the layout lacks it.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceReference.get() can yield null, and the checks below allow for that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service is handed this playlist; when it already holds the same
				// playlist, the activity adopts the service's object so index and state match.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Use the service's copy of the playlist
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A pending autoplay runs when the service is stopped or paused on another
				// playlist, and clears both autoplay flags.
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
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// After binding, the cache service switches to the shared cache file, merges this
			// activity's cache file into it, and a sync task reconciles the entries.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio13957_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio13957.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Only the bound flag is reset on disconnect.
			adSession = null;
		}
	};

	/**
	 * Reconciles cache entries with the files on disk and with playback, off the main thread; the
	 * activity field must be set before execute, and a true result redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio13957 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void[] params) {
			Boolean result = false;
			if (activity.playlist == null || activity.audioCacheService == null) {
				return result;
			}
			boolean cachingEnabled = CachePrefs.isCacheEnabled();
			boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				AudioItem nowPlayingItem;
				boolean samePlaylist;
				String uri;
				samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				nowPlayingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				for (int position = 0; position < count; ++position) {
					if (isCancelled()) {
						break;
					}
					AudioItem audioItem = activity.playlist.getItem(position);
					if (audioItem == null) {
						continue;
					}
					uri = audioItem.uri;
					boolean isNowPlayingItem = audioItem.isSameAs(nowPlayingItem);
					if (activity.audioCacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
						// A complete entry loses its complete flag when caching is off or its file
						// is missing.
						if (cacheItem.complete) {
							// Clear the complete flag when the cached file is gone
							boolean allowed = cachingEnabled;
							if (allowed) {
								if (activity.audioCacheService == null || cacheItem.fileName == null ||
										cacheItem.fileName.length() <= 0 ||
										!new File(activity.audioCacheService.getFilePath(cacheItem.fileName))
												.exists()) {
									allowed = false;
								}
							}
							if (!allowed) {
								activity.audioCacheService.setComplete(uri, false);
								result = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// Check that the file exists
							boolean allowed = cachingEnabled;
							if (allowed) {
								if (activity.audioCacheService == null || cacheItem.fileName == null ||
										cacheItem.fileName.length() <= 0 ||
										!new File(activity.audioCacheService.getFilePath(cacheItem.fileName))
												.exists()) {
									allowed = false;
								}
							}
							if (allowed) {
								activity.audioCacheService.setComplete(uri, true);
							} else {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
							}
							result = true;
						}
						CacheItem.CacheState cacheState = cacheItem.state;
						// Queued downloads start only when auto download is on and the item is
						// cacheable and not live.
						if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								activity.audioCacheService.startDownload(audioItem.uri);
							}
						} else if (cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.STREAMING) {
							if (!samePlaylist || !isNowPlayingItem) {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
					}
					// The current item's entry follows the service: STREAMING or PLAYING while
					// playing, PAUSED when paused; any other state is skipped.
					if (samePlaylist && isNowPlayingItem) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
							} else {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
							}
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
						} else {
							continue;
						}
						result = true;
					}
				}
			} else {
				boolean allowed;
				int count = activity.playlist.size();
				for (int position = 0; position < count; ++position) {
					if (isCancelled()) {
						break;
					}
					AudioItem audioItem = activity.playlist.getItem(position);
					if (audioItem == null) {
						continue;
					}
					String uri = audioItem.uri;
					if (activity.audioCacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
						if (cacheItem.complete) {
							// Clear the complete flag when the cached file is gone
							allowed = cachingEnabled;
							if (allowed) {
								if (activity.audioCacheService == null || cacheItem.fileName == null ||
										cacheItem.fileName.length() <= 0 ||
										!new File(activity.audioCacheService.getFilePath(cacheItem.fileName))
												.exists()) {
									allowed = false;
								}
							}
							if (allowed) {
								continue;
							}
							activity.audioCacheService.setComplete(uri, false);
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// Check that the file exists
							allowed = cachingEnabled;
							if (allowed) {
								if (activity.audioCacheService == null || cacheItem.fileName == null ||
										cacheItem.fileName.length() <= 0 ||
										!new File(activity.audioCacheService.getFilePath(cacheItem.fileName))
												.exists()) {
									allowed = false;
								}
							}
							if (allowed) {
								activity.audioCacheService.setComplete(uri, true);
							} else {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
							}
						} else {
							continue;
						}
						result = true;
					}
				}
			}
			return result;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// The list is only redrawn when something changed and the task was not cancelled.
			if (!isCancelled() && result && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops silently once the service is gone.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					String position = TimeFormatter.format(progress);
					setCurrentTime(position);
				} else {
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}
				// Reschedules itself every 1000 ms while playing, on the seek bar when present and
				// on the time view otherwise.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int progress = audioService.getPosition();
				if (progress != -1) {
					String position = TimeFormatter.format(progress);
					setCurrentTime(position);
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Without the menu item yet, remembers to update it once the menu is created
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	/**
	 * Collapses the refresh action view and forgets any progress waiting for the menu.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}
}
