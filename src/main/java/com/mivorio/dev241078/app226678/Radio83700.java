/*
 * Runs one radio station screen around three collaborators: the bound AudioService that plays, the
 * Radio83700_PlaylistManager service that loads, expands and saves the playlist file and answers
 * with local broadcasts, and the bound AudioCacheService that keeps downloaded copies. The
 * playlist is built in onCreate or arrives through PlaylistManagerReceiver, is handed to the
 * player when it connects, and is written back in onStop. AudioServiceReceiver and a one-second
 * progress runnable keep the controls in step with the player while the screen is visible. Track
 * info flows from the context menu, through dialog 3's fetch tasks and their callbacks in the
 * Radio83700$ classes, to dialog 2.
 */
package com.mivorio.dev241078.app226678;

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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Station screen: lists the station's playlist (loaded by its PlaylistManager from the saved file,
 * or expanded from the resource arrays), drives the bound AudioService through start intents and
 * shows a track's info in dialog 2 after the progress dialog 3.
 */
public class Radio83700 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * This prefix starts every manager action sent here and every manager broadcast filtered in
	 * onStart, so the two must stay in step.
	 */
	private static final String MANAGER = "com.mivorio.dev241078.app226678.Radio83700.PlaylistManager.";
	/**
	 * Prefix of every extra sent to the manager or read from its broadcasts.
	 */
	private static final String EXTRA = "com.mivorio.dev241078.app226678.PlaylistManager.extra.";
	/**
	 * The manager loads this file and saves to it; the same name also goes into the load intent
	 * carried by createPlayIntent.
	 */
	private static final String PLAYLIST_FILE = "Radio83700_playlist.json";
	/**
	 * One day, the maximum age of the saved playlist file.
	 */
	private static final long MAX_AGE = 86400000L;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted to it run
	 * there.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private RecyclerView recyclerView;
	private Playlist playlist;
	/**
	 * True when the resource arrays can be expanded. In that case the playlist comes from the
	 * saved file or from a manager expansion instead of directly from resources.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	/**
	 * Set when the refresh progress is requested before the options menu exists;
	 * onCreateOptionsMenu applies it.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;

	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Keeps onStart from binding the player a second time while a bind is pending; onStop clears
	 * both flags after unbinding.
	 */
	private boolean serviceBinding;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * The cache sync started on each cache connection; onStop cancels it.
	 */
	private CacheSyncTask expandTask;

	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * True while dialog 2 is open. It is saved with the trackInfo strings so the dialog's text
	 * survives a restart.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info dialog 3 is fetching. onPrepareDialog reads it, and every end of the
	 * fetch clears it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The fetch in flight, kept so that cancelling dialog 3 or onDestroy can stop it.
	 */
	TrackInfoTask infoTask;
	/**
	 * The last stream uri whose status page could not be read (ShowTrackInfoResultListener writes it from the task
	 * callback); its status is not asked for again.
	 */
	volatile String lastErrorHtml;
	/**
	 * The content view of dialog 2, set when onCreateDialog builds it; it stays null until then.
	 */
	private View trackInfoView;
	private PowerManager.WakeLock wakeLock;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio83700_activity_title);

		// The controls layout is inflated into the stub only while the stub is still in the
		// layout; with -1 (NO_ID) as the inflated id, the inflated view keeps its own id.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(-1);
			controlsStub.inflate();
		}
		// Buttons missing from the layout are skipped.
		int[] buttons = {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next};
		for (int id : buttons) {
			View button = findViewById(id);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}

		currentTimeView = (TextView) findViewById(R.id.time_current);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Only the info dialog's state is restored here; the playlist is rebuilt or reloaded
		// below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastErrorHtml");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		}

		playlistExpandable = Playlist.isExpandable(this, R.array.Radio83700_track_types, R.array.Radio83700_track_files);
		// The refresh action is offered only for an expandable playlist.
		needRefreshAction = playlistExpandable;
		// While the manager is already loading or expanding, its result arrives through
		// PlaylistManagerReceiver.
		if (Radio83700_PlaylistManager.isLoading(this)) {
			if (Radio83700_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		} else if (playlistExpandable) {
			// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
			// the receiver expand the playlist from resources.
			loadPlaylistFile(MAX_AGE);
		} else {
			// Without expansion, the list is built at once from the four resource arrays and
			// shown.
			playlist = newPlaylistBuilder().fromResources(this, R.array.Radio83700_track_files,
					R.array.Radio83700_track_titles, R.array.Radio83700_track_descriptions,
					R.array.Radio83700_track_types).build();
			refreshPlaylistView();
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs on every return to the screen, so the player is bound only when it is
		// neither bound nor binding.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, and each connection then runs a new cache
		// sync.
		bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are registered only once; the null checks keep a later onStart from adding
		// duplicates.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioReceiver, filter);
		}
		// The playlist receiver may still be registered from an earlier stop that happened while
		// the playlist was loading.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(MANAGER + "broadcast.PLAYLIST_LOADED");
			filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
			filter.addAction(MANAGER + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Brings the controls up to date with whatever the player did while the screen was hidden.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is written back only when it is expandable, has been built, and the manager
		// is not already saving or expanding.
		if (playlistExpandable && playlist != null && !Radio83700_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling ends the cache sync loop, which checks isCancelled before each item.
		if (expandTask != null) {
			expandTask.cancel(true);
			expandTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		// While the playlist is still loading, the receiver stays registered so the result is not missed.
		if (playlistReceiver != null && playlist != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Stops the progress and blink loops, the screen lock and the refresh progress, so none of
		// them runs while the screen is hidden.
		handler.removeCallbacks(progressUpdater);
		timeBlinker.stop();
		disableWakelock();
		collapseRefreshAction();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			// An EXPANDED status starts a new expansion and SAVED reloads the saved file; any
			// other status does nothing here.
			switch (Radio83700_PlaylistManager.getStatus(this)) {
				case EXPANDED:
					expandPlaylist();
					break;
				case SAVED:
					loadPlaylistFile(MAX_AGE);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onDestroy() {
		// A fetch still running is cancelled before the screen goes away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;
		disableWakelock();
		audioService = null;
		// Removes the playlist receiver that onStop left registered while the playlist was
		// loading.
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same keys that onCreate reads.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		outState.putString("LastErrorHtml", lastErrorHtml);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio83700_activity_title);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// ---- playback ----

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// The check also covers a null from the binder's reference.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A player with no playlist, or an empty one, takes this screen's playlist with
				// player type 3.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// The screen adopts the service's playlist, so both share its current index.
					playlist = servicePlaylist;
					((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
				}
			}
			// When the player holds another playlist, nothing is swapped, and refreshPlaybackUi
			// shows nothing from it.
			refreshPlaybackUi();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean isServiceUsingPlaylist() {
		// Every control update goes through this check, so playback of another playlist is never
		// shown on this screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void refreshPlaybackUi() {
		if (isServiceUsingPlaylist()) {
			// The title changes only when the player has a track, so a player without one leaves
			// the old title.
			if (audioService.hasTrack()) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			updatePlayPauseButtons(audioService.isPlaying());
			updateTime(audioService.getState());
		}
	}

	/**
	 * Shows the service's position on the time text and the seek bar ("0:00" without a started
	 * track), again every second while it plays.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int position = audioService.getPosition();
			seekBar.setProgress(position);
			currentTimeView.setText(TimeFormatter.format(position));
			if (audioService.isPlaying()) {
				// It schedules itself again only while playing, so a pause or stop ends the chain
				// after one last update.
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * While paused, the time text blinks.
	 */
	private final BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time text between visible and invisible.
			currentTimeView.setVisibility(currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		}
	});

	private void updateTime(AudioService.PlaybackState state) {
		// Removing any pending run first keeps a single chain; otherwise each state change would
		// add another one-second loop.
		handler.removeCallbacks(progressUpdater);
		progressUpdater.run();
		// Paused makes the time blink; any other state shows it steadily.
		if (state == AudioService.PlaybackState.Paused) {
			timeBlinker.start();
		} else {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when the player is playing this playlist; while another station plays,
		// Play shows here.
		boolean showPause = playing && isServiceUsingPlaylist();
		View play = findViewById(R.id.play);
		View pause = findViewById(R.id.pause);
		if (play != null) {
			play.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pause != null) {
			pause.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void setTrackTitle(String title) {
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}

	private void startAudioService(String action, int position) {
		// The intent targets the bound service's class, so audioService must be set before this is
		// called.
		Intent intent = new Intent(action, null, this, audioService.getClass());
		// A negative position sends the action alone, as pause, stop, previous and next do; a
		// position adds the track index and player type 3.
		if (position >= 0) {
			intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
			intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
		}
		startService(intent);
	}

	private void playTrack(int position) {
		if (playlist == null || audioService == null || playlist.getItem(position) == null) {
			return;
		}
		// The index is set and the playlist handed over before the play action goes out, so the
		// player starts from the chosen item.
		playlist.setCurrentIndex(position);
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		startAudioService(audioService.getPlayAction(), position);
		refreshPlaybackUi();
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * The shuffle and repeat indicators work without the service too; the other controls need it.
	 */
	@Override
	public void onClick(View v) {
		if (audioService == null && v.getId() != R.id.indicator_shuffle && v.getId() != R.id.indicator_repeat) {
			return;
		}
		switch (v.getId()) {
			case R.id.play:
				// Play resumes from the current index, or from 0 when none is set; for example, an
				// index of -1 plays the first item.
				playTrack(playlist != null && playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0);
				break;
			case R.id.pause:
				startAudioService(audioService.getPauseAction(), -1);
				break;
			case R.id.stop:
				startAudioService(audioService.getStopAction(), -1);
				break;
			case R.id.prev:
				// When the player holds another playlist, Previous and Next only move this list's
				// index and redraw it, without starting playback.
				if (isServiceUsingPlaylist()) {
					startAudioService(audioService.getPreviousAction(), -1);
				} else if (playlist != null) {
					playlist.previous();
					recyclerView.getAdapter().notifyDataSetChanged();
				}
				break;
			case R.id.next:
				if (isServiceUsingPlaylist()) {
					startAudioService(audioService.getNextAction(), -1);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					recyclerView.getAdapter().notifyDataSetChanged();
				}
				break;
			case R.id.indicator_shuffle:
				// A missing playlist counts as sequential, so the first press turns shuffle on.
				if (playlist == null || playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlayOrder(Playlist.ShuffleMode.SHUFFLE, R.string.audio_shuffle_is_on);
				} else {
					setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, R.string.audio_shuffle_is_off);
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
				// counts as OFF.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song);
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
						break;
					default:
						setRepeatMode(Playlist.RepeatMode.OFF, R.string.repeat_is_off);
						break;
				}
				break;
			default:
				break;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the player holds this screen's playlist.
			if (!isServiceUsingPlaylist()) {
				return;
			}
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
				// The state arrives as the name of an AudioService.PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
						intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE"));
				// While preparing, Pause is shown, so buffering can be interrupted.
				updatePlayPauseButtons(state == AudioService.PlaybackState.Playing
						|| state == AudioService.PlaybackState.Preparing);
				updateTime(state);
				// Stopped clears the title; every other state keeps it.
				if (state == AudioService.PlaybackState.Stopped) {
					setTrackTitle("");
				}
				recyclerView.getAdapter().notifyDataSetChanged();
			} else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows the no_track string instead.
				setTrackTitle(text == null || text.length() == 0 ? getString(R.string.no_track) : text);
			} else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
				// An error without a message leaves the title as it was.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// ---- options menu ----

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
		// Share is never offered on this screen.
		menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// A progress request made before the menu existed is applied now.
			if (startProgressWhenReady) {
				expandRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startAudioService(audioService.getStopAction(), -1);
				}
				return true;
			case R.id.refresh:
				expandPlaylist();
				return true;
			case R.id.goto_current_track:
				if (isServiceUsingPlaylist() && audioService.hasTrack()) {
					recyclerView.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.shuffle_mode_on:
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE, 0);
				return true;
			case R.id.shuffle_mode_off:
				setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, 0);
				return true;
			case R.id.repeat_mode_all:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 0);
				return true;
			case R.id.repeat_mode_single:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 0);
				return true;
			case R.id.repeat_mode_off:
				setRepeatMode(Playlist.RepeatMode.OFF, 0);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The screen's playlist and the service's take the same shuffle mode; a message id other than 0
	 * is shown as a toast.
	 */
	private void setPlayOrder(Playlist.ShuffleMode mode, int messageId) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null && audioService.getPlaylist() != null) {
			audioService.getPlaylist().shuffleMode = mode;
		}
		if (messageId != 0) {
			Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, int messageId) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Menu entries pass 0 and the indicator passes a message, so only indicator taps show a
		// toast.
		if (messageId != 0) {
			Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Before the menu exists the request is remembered for onCreateOptionsMenu.
	 */
	private void expandRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			// The pending request is cleared once the view is expanded, so onCreateOptionsMenu
			// doesn't expand it again.
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void collapseRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// A pending request is dropped even when the menu doesn't exist yet.
		startProgressWhenReady = false;
	}

	// ---- playlist ----

	private Playlist.PlaylistExpander newPlaylistBuilder() {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// Every call returns a fresh template with automatic expansion and no repeat. Its id, the
		// activity's class name, also goes out as PLAYLIST_ID in createPlayIntent.
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		return builder;
	}

	private void refreshPlaylistView() {
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter is created only once; later calls just give it the new playlist.
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio83700));
		} else {
			adapter.setPlaylist(playlist);
		}
	}

	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Radio83700_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		// The age limit is given in milliseconds; onCreate and onRestart pass MAX_AGE.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The manager expands the template playlist left in its static slot from the resource arrays
	 * and saves the result; the refresh progress runs until PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Radio83700_PlaylistManager.class);
		// The template is put into the slot before the intent is sent.
		Radio83700_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio83700_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio83700_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio83700_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio83700_track_types);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		expandRefreshAction();
	}

	private void savePlaylist() {
		Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Radio83700_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		// The manager takes the playlist from its static slot, so it is placed there before the
		// intent goes out; a later expansion or save replaces it.
		Radio83700_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Takes the manager's playlist. When the service plays this station, it gets the new playlist
	 * with the index of the item it is playing.
	 */
	private void takeManagerPlaylist() {
		Playlist loaded = Radio83700_PlaylistManager.getCurrentPlaylist();
		if (loaded == null) {
			return;
		}
		// This is decided before the playlist is replaced, because it compares the player's
		// playlist with the old one. The player is updated when it has no playlist or holds this
		// screen's list.
		boolean serviceUpdate = audioService != null
				&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
		playlist = loaded;
		// The loaded playlist always starts with repeat off.
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		if (serviceUpdate) {
			AudioItem current = audioService.getCurrentItem();
			// The current item is found by uri. For example, a stream at index 4 in the old list
			// and at index 2 in the loaded one becomes index 2; when the uri gives no valid index,
			// the loaded index stays.
			if (current != null && playlist.isValidIndex(playlist.indexOfUri(current.uri))) {
				playlist.setCurrentIndex(playlist.indexOfUri(current.uri));
			}
			// The player's state is copied onto the new playlist before the playlist is handed
			// over.
			playlist.playbackState = audioService.getState();
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
		refreshPlaylistView();
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
				takeManagerPlaylist();
				// Saving at once renews the file against the one-day maximum age.
				savePlaylist();
				refreshPlaybackUi();
			} else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// When no usable file was loaded, the playlist is expanded from resources, and the
				// expansion saves the file afterwards.
				expandPlaylist();
			} else if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				// Expansion finished: the result is taken and the refresh progress ends.
				takeManagerPlaylist();
				collapseRefreshAction();
			} else if ((MANAGER + "broadcast.ERROR").equals(action)) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Only an expansion error ends the progress; any other error status leaves it
				// running.
				if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
					collapseRefreshAction();
				}
			}
		}
	}

	// ---- track info ----

	/**
	 * Group 6 is the track info entry; its item id is the track position.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Group 6 shows the track info; the cache groups of PlaylistAdapter download and then play
	 * (11), download (12), cancel a download (13) and delete the cached file (19).
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
		// Live streams are never downloaded, even when the item reports itself as downloadable.
		boolean downloadable = audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream();
		switch (item.getGroupId()) {
			case 6:
				if (audioItem != null) {
					// The item is parked before showDialog(3), because onPrepareDialog reads it to
					// start the fetch.
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
				return true;
			case 11:
				if (downloadable) {
					// The request code comes from RequestCodes.next(), which keeps this pending
					// intent apart from others whose intents differ only in their extras.
					PendingIntent play = PendingIntent.getService(this, RequestCodes.next(), createPlayIntent(audioItem, position), 0);
					if (cacheService != null) {
						// With the service bound, the call goes straight to it; otherwise
						// startCacheService sends the same request as an intent.
						cacheService.download(audioItem.uri, false, true, play);
					} else {
						startCacheService("DOWNLOAD", audioItem.uri, play);
					}
				}
				return true;
			case 12:
				if (downloadable) {
					if (cacheService != null) {
						cacheService.startDownload(audioItem.uri);
					} else {
						startCacheService("DOWNLOAD", audioItem.uri, null);
					}
				}
				return true;
			case 13:
				// Cancelling needs the bound service; without it nothing happens.
				if (audioItem != null && cacheService != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
				return true;
			case 19:
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCache(audioItem.uri);
					} else {
						startCacheService("DELETE", audioItem.uri, null);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Plays the track once its download is done; the manager's load intent lets the service load
	 * this playlist when it holds another.
	 */
	private Intent createPlayIntent(AudioItem audioItem, int position) {
		Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
		intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
		intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
		// playlist must be non-null here; onContextItemSelected calls this only for an item taken
		// from it.
		intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Radio83700_PlaylistManager.getActionPrefix());
		// A null or empty title sends no TITLE extra.
		if (audioItem.title != null && !audioItem.title.isEmpty()) {
			intent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", audioItem.title);
		}
		// A second pending intent that starts the manager's load of PLAYLIST_FILE.
		intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
				RequestCodes.next(), Radio83700_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE), 0));
		return intent;
	}

	/**
	 * Without the bound cache service, a cache action goes to it as a start intent; a play intent
	 * makes the download start playback when done.
	 */
	private void startCacheService(String action, String uri, PendingIntent play) {
		Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action." + action, null, getApplicationContext(), AudioCacheService.class);
		intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", uri);
		// AUTOPLAY is true exactly when a play intent is given; the callers use the DOWNLOAD and
		// DELETE actions.
		intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", play != null);
		intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", play);
		startService(intent);
	}

	private boolean isNewHtml(String uri) {
		// Returns false for a null uri or for the uri that failed last. For example, after a fetch
		// error on uri A, asking for A again shows the item alone, while uri B is still fetched.
		return uri != null && !uri.equals(lastErrorHtml);
	}

	/**
	 * A live stream's status (ShowTrackInfoResultListener). Without a status only the item's title and description show;
	 * otherwise the song title follows the item title after a blank line, and the shoutcast
	 * section holds the status lines.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// These are cleared at once because the result has arrived. The dialog work is posted to
		// the handler so it runs on the UI thread, whichever thread calls this.
		infoTask = null;
		pendingTrackInfoItem = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				disableWakelock();
				String newLine = System.getProperty("line.separator");
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// TrackInfo2.empty() is compared by identity; onPrepareDialog passes it for a uri
				// that failed before.
				if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
					if (trackInfo.getSongTitle().length() > 0) {
						// Example: item title "Station" and song "Song" give "Station", then a
						// blank line, then "Song".
						trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
					}
					// A non-zero status reads online and zero reads offline; the listeners, peak,
					// maximum and bitrate lines follow, one per line.
					trackInfoShoutcast = getString(trackInfo.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
							+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
							+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
							+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
							+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
				}
				// Streams carry no artist, album or year, so those sections are hidden.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				setTrackInfoText();
				showingTrackInfo = true;
				enableWakeLock();
				showDialog(2);
			}
		});
	}

	/**
	 * Fills the info dialog's view from the trackInfo fields; a section whose text is empty is
	 * hidden with its heading and line.
	 */
	void setTrackInfoText() {
		// Before dialog 2 is first built there is no view to fill; onPrepareDialog for dialog 2
		// calls this again once the view exists.
		if (trackInfoView == null) {
			return;
		}
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
				trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		// The title always shows, using the track_has_no_title text when it is empty; each other
		// section goes through setSection.
		setSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		setSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		setSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		setSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		setSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
	}

	private void setSection(int headingId, int lineId, int textId, String text) {
		// Null and empty text both hide the heading, the line view and the text.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * Keeps the screen on while the info dialog is open.
	 */
	void enableWakeLock() {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Radio83700:TrackInfo");
			// Because the lock isn't reference-counted, one release undoes any number of acquire
			// calls, which disableWakelock relies on.
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	void disableWakelock() {
		// The lock is released only while held, so calling this when it was never taken, or is
		// already released, does nothing.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	private final DialogInterface.OnCancelListener trackInfoClosed = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Both back-cancel and the OK button come here, so the flag is cleared and the lock
			// released either way.
			showingTrackInfo = false;
			disableWakelock();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress stops the running fetch and forgets its item;
						// with no task running, nothing happens.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			case 2:
				// A new view is inflated each time the dialog is built, and setTrackInfoText
				// writes to this latest one.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								trackInfoClosed.onCancel(dialog);
							}
						})
						.setOnCancelListener(trackInfoClosed)
						.create();
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Showing dialog 3 starts the fetch: a live stream's status page through ShowTrackInfoResultListener (unless that uri
	 * failed before), otherwise the tags of the asset or remote file through ShowTrackInfoCallback; ShowTrackInfoRunnable shows the
	 * item alone when its asset cannot be opened, and UnableToGetTrackInfoRunnable reports that there is no item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			setTrackInfoText();
		} else if (id == 3) {
			AudioItem item = pendingTrackInfoItem;
			if (item == null) {
				// Posted to the handler so that removing dialog 3 happens after showDialog(3) has
				// returned.
				handler.post(new Radio83700$UnableToGetTrackInfoRunnable(this));
			} else if (item.type.isLiveStream()) {
				if (isNewHtml(item.uri)) {
					StreamInfoTask task = new StreamInfoTask(new Radio83700$ShowTrackInfoResultListener(this, item));
					infoTask = task;
					task.execute(item.uri);
				} else {
					// A uri that failed before is shown without a new fetch.
					showTrackInfo(item, TrackInfo2.empty());
				}
			} else if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(new Radio83700$ShowTrackInfoCallback(this, item));
				infoTask = task;
				try {
					// Assets under a playlist folder are opened at folder/uri; for example, folder
					// "radio" and uri "a.mp3" give "radio/a.mp3". An empty or null folder uses the
					// uri alone.
					String path = playlist != null && playlist.folder != null && !"".equals(playlist.folder)
							? playlist.folder + "/" + item.uri : item.uri;
					AssetFileDescriptor afd = getAssets().openFd(path);
					task.execute(afd);
				} catch (IOException e) {
					// When the asset can't be opened, the task never starts, and the item is shown
					// alone instead.
					e.printStackTrace();
					infoTask = null;
					pendingTrackInfoItem = null;
					handler.post(new Radio83700$ShowTrackInfoRunnable(this, item));
				}
			} else {
				// The tags of any other item are read from its uri.
				RemoteInfoTask task = new RemoteInfoTask(new Radio83700$ShowTrackInfoCallback(this, item));
				infoTask = task;
				task.execute(item.uri);
			}
		}
	}

	// ---- cache ----

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// switchToFile comes before loadAndMerge, and both come before the sync task, so the
			// sync sees the merged entries.
			cacheService.switchToFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio83700_cache.dat");
			// A new sync runs on every connection; onStop cancels it.
			expandTask = new CacheSyncTask();
			expandTask.activity = Radio83700.this;
			expandTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
		}
	};

	/**
	 * Reconciles each playlist item's cache entry with its file on disk and with the player, off
	 * the UI thread; the list is redrawn when an entry changed.
	 */
	static final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio83700 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			// The activity's playlist and services are read once at the start; with no playlist or
			// cache service, nothing is checked and false is returned.
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService player = activity.audioService;
			if (playlist == null || cache == null) {
				return false;
			}
			boolean changed = false;
			boolean cacheEnabled = CachePrefs.isCacheEnabled();
			// A current item counts only when the player holds this playlist.
			boolean playingHere = player != null && playlist.isSamePlaylist(player.getPlaylist());
			AudioItem current = playingHere ? player.getCurrentItem() : null;
			// The loop stops early when cancelled, and the result then covers only the items
			// already checked.
			for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
				AudioItem item = playlist.getItem(i);
				String uri = item.uri;
				if (cache.hasItem(uri)) {
					CacheItem entry = cache.getCacheItem(uri);
					// A file counts only when caching is on, the entry names a file and that file
					// exists, so with caching off every complete entry is marked incomplete.
					boolean haveFile = cacheEnabled && entry.fileName != null && entry.fileName.length() > 0
							&& new File(cache.getFilePath(entry.fileName)).exists();
					// A complete entry without a file becomes incomplete. A DOWNLOADED entry that
					// isn't yet complete becomes complete when its file exists, and goes back to
					// NONE when it doesn't.
					if (entry.complete && !haveFile) {
						cache.setComplete(uri, false);
						changed = true;
					} else if (!entry.complete && entry.state == CacheItem.CacheState.DOWNLOADED) {
						if (haveFile) {
							cache.setComplete(uri, true);
						} else {
							cache.setState(uri, CacheItem.CacheState.NONE);
						}
						changed = true;
					}
					// With a player and auto download on, a queued entry for a downloadable,
					// non-live item starts downloading; this branch does not set changed.
					if (player != null && CachePrefs.isAutoDownloadEnabled() && entry.state == CacheItem.CacheState.QUEUED) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							cache.startDownload(uri);
						}
					} else if (player != null && (entry.state == CacheItem.CacheState.PLAYING
							|| entry.state == CacheItem.CacheState.STREAMING) && !item.isSameAs(current)) {
						// An entry still marked PLAYING or STREAMING that isn't the player's
						// current item is set to STOPPED.
						cache.setState(uri, CacheItem.CacheState.STOPPED);
						changed = true;
					}
				}
				// This runs even for items without a cache entry. The player's current item gets
				// STREAMING or PLAYING while playing and PAUSED while paused; any other player
				// state leaves it unchanged.
				if (current != null && item.isSameAs(current)) {
					if (player.isPlaying()) {
						cache.setState(uri, player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
						changed = true;
					} else if (player.isPaused()) {
						cache.setState(uri, CacheItem.CacheState.PAUSED);
						changed = true;
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// onPostExecute runs on the UI thread, so the list redraws there, and only when an
			// entry changed.
			if (changed && activity.recyclerView.getAdapter() != null) {
				activity.recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}
}
