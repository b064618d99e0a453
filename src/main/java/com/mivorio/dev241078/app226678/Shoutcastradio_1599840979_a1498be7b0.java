/*
 * Presents a radio station playlist as a scrolling list with play, pause and stop controls.
 * Playback runs through a bound AudioService, while a bound AudioCacheService keeps a download and
 * play state for each item. The playlist is either built straight from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by the PlaylistManager service. The manager's
 * results come back as local broadcasts, which PlaylistManagerReceiver adopts and passes on to the
 * audio service. onStart binds both services and registers the receivers; onStop saves the
 * playlist, unbinds and unregisters, so service calls check for a null service first. Track
 * details come from background info tasks shown in managed dialogs, and setting a track as a sound
 * goes through write-settings and storage permission steps before SetRingtoneService is started.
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
 * Handles its own button clicks, plus row clicks and row context-menu requests from
 * PlaylistAdapter. refreshPlaylistView creates that adapter with this activity passed for its
 * first three arguments.
 */
public class Shoutcastradio_1599840979_a1498be7b0 extends com.mivorio.dev241078.app226678.MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstStart = true;
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable asks
     * it about the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means no station index yet. onCreate replaces it with StationNames.getDefaultIndex, and
     * share texts fall back to StationNames.getName for this value.
     */
    int themeColor = -1;
    private static final String EVENT_TYPE = "Radio";
    /**
     * Player type sent with the bind and play intents. It is also written to
     * audioService.playerType each time this activity hands its playlist to the service.
     */
    private static final int RADIO_PLAYER = 3;
    /**
     * 86,400,000 ms is 24 hours. It is used as the maximum age of a playlist load on a normal
     * start and after a saved status on restart; onCreate passes 0 instead when track info state
     * is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    /**
     * One file name shared by load, save, expand and the pending reload intent built for
     * download-and-play, so all of them address the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Shoutcastradio_1599840979_a1498be7b0_playlist.json";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private String statusText;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private MenuItem refreshMenuItem;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Ringtone request that is waiting on a permission step: the request code (1 to 3) and the row
     * index. Both are -1 when nothing is pending, and they are reset on every denial, cancel or
     * finished request.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerSource = PlayerType.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Tint for the controls and texts. applyToolbarTheme overwrites both colours from the toolbar
     * theme or from the toolbar swatch.
     */
    private int playingColor = -536870913;
    private int accentColor = -536870913;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is set by the connection callback. bindPending marks a bind that has already
     * been asked for, so onStart does not bind twice before the callback arrives; onStop resets
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Background check of cache states. It is started once the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags gate both the context menu entries and the actions taken on selection. A
     * selection whose flag is false does nothing, even if its item exists.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private View trackInfoView;
    /**
     * Track info dialog state. These fields are written to the saved state bundle and read back in
     * onCreate, so the dialog text and scroll position survive recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null while the progress dialog runs.
     * onPrepareDialog reads it to start the fetch, and a restored non-null value makes onCreate
     * load the playlist with maximum age 0.
     */
    AudioItem pendingTrack;
    /**
     * Running info task, kept so that onDestroy or cancelling the progress dialog can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Row to start playing, taken from the AutoPlayTrack intent extra; -1 means none. It is used
     * once, by whichever of the service connection or refreshPlaylistView first sees both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Flipped on each blink tick, so the elapsed time shows and hides in turn.
     */
    private boolean blinkVisible = false;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the playlist goes through the PlaylistManager service. It decides whether
     * onRestart reloads and onStop saves, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Each tick flips the visibility of the elapsed-time view. The timer starts when our playlist
     * is paused and stops on prepare, play and stop broadcasts and in onDestroy; stopBlinking also
     * forces the view back to visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Runs once the audio service is bound. It stores the service, refreshes the controls, matches
     * the service's playlist against ours and then applies any pending autoplay. Until this runs,
     * audioService may be null everywhere else.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The reference may give null, which is why the steps below check audioService again.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Does nothing unless the service already holds a playlist with our id, for example
            // one still playing from an earlier visit.
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if(audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // A service with no playlist, or an empty one, gets ours. If the service holds a
            // playlist with the same id, our copy is replaced by the service's instance, so the
            // list shows the service's current index and state. A different playlist is left
            // playing as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = RADIO_PLAYER;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The requested row is played only when the service is stopped, or is paused on
                // another playlist, so ongoing playback is not cut off. Example: AutoPlayTrack 2
                // while the service plays our list leaves it playing, and the request is still
                // cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected (ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * Once bound, the cache service switches to the shared cache file, then loads and merges this
     * activity's own cache file, and then CacheSyncTask starts. The task reads the service through
     * the activity, so it is created only after audioCacheService is set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599840979_a1498be7b0_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1599840979_a1498be7b0.this;
            cacheSyncTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingLoader = null;
        }
    };
    /**
     * When true, the refresh menu item is kept and can show progress; when false,
     * onCreateOptionsMenu removes it. It is set for expandable playlists and restored from saved
     * state.
     */
    private boolean needRefreshAction;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Scrolls to the row that saveListPosition stored under "listIndex" in the activity's own
     * preferences, or to 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, as when the list is empty or no row is
     * fully visible, is stored as 0. The playlist's playback state name and current index go into
     * the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION)
                firstItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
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
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected void onUserLeaveHint() { }

    /**
     * True when the service holds a playlist with our id, whether or not audio is playing. Most UI
     * updates driven by the service are limited to this case.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE preference, then our playlist's mode, then the
     * service's, then SEQUENTIAL. Example: no saved value, no playlist yet and a service in
     * SHUFFLE give SHUFFLE. A saved name that matches no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599840979_a1498be7b0_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the controls and the list and restores saved track info state. It then either asks
     * the PlaylistManager to load the playlist or builds the playlist directly from resource
     * arrays. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599840979_a1498be7b0_activity_title);

        ViewStub music_controls = (ViewStub)findViewById(R.id.music_controls);
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id given in the radio_controls layout
            // instead of taking the stub's id; a failed inflate hides the stub.
            music_controls.setInflatedId(View.NO_ID);
            View inflated = music_controls.inflate();
            if (inflated == null)
                music_controls.setVisibility(View.GONE);
        }

        // Each button is looked up only if not already set, and its clicks go to onClick below.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        // needRestart becomes true when the saved state shows the track info dialog or an info
        // fetch under way. The playlist load then uses maximum age 0 instead of 24 hours.
        boolean needRestart = false;

        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needRestart = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item marks an info fetch that was under way when the state was saved.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrack != null) {
                needRestart = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is absent, which means no autoplay row.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager service is already loading or expanding, no new request is made here;
        // its broadcast result is awaited instead.
        if (!Shoutcastradio_1599840979_a1498be7b0_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840979_a1498be7b0_track_types, R.array.Shoutcastradio_1599840979_a1498be7b0_track_files);
            // Expandable playlists are fetched from the stored file. The usual 24-hour age limit
            // drops to 0 when track info state was restored.
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !needRestart ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                // Non-expandable playlists are built here from the files, titles, descriptions and
                // types arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Shoutcastradio_1599840979_a1498be7b0/radio_playlist_58";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Shoutcastradio_1599840979_a1498be7b0_track_files, R.array.Shoutcastradio_1599840979_a1498be7b0_track_titles, R.array.Shoutcastradio_1599840979_a1498be7b0_track_descriptions, R.array.Shoutcastradio_1599840979_a1498be7b0_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle comes from the preference chain in getPlaylistMode; repeat always starts
                // OFF.
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // isSamePlaylist compares this id, so matching the service's playlist to ours depends
                // on it being the class name.
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh start during a running load still decides whether the refresh action is
            // needed. After recreation, the saved flags are kept instead.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840979_a1498be7b0_track_types, R.array.Shoutcastradio_1599840979_a1498be7b0_track_files);

            // A running expansion shows the refresh progress now, or defers it until the menu
            // exists.
            if (Shoutcastradio_1599840979_a1498be7b0_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation is stored in displayRotation; it stays -1 when no display is returned.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no swatch colour yet, so the controls take the toolbar theme's text colour
        // until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the two services and registers the three receivers that onStop releases again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player source preference is read again on each start.
        playerSource = PodcastPreferences.getPlayerType(this);
        // The audio service is bound only when it is neither bound nor already being bound. The
        // START action and the RADIO_PLAYER type travel in the bind intent.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", RADIO_PLAYER);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and its connection callback starts
        // CacheSyncTask.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field (the playlist receiver once a playlist is set), so none is registered
        // twice.
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track and error broadcasts from the
            // audio service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // Loaded, not-loaded, saved, expanded and error broadcasts from this activity's
            // PlaylistManager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840979_a1498be7b0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840979_a1498be7b0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840979_a1498be7b0.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840979_a1498be7b0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840979_a1498be7b0.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings the controls up to date if the service is already connected; otherwise the
        // connection callback does it.
        updatePlaybackUi();
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's status. EXPANDED triggers a new expansion, SAVED triggers a load with the 24-hour
     * limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1599840979_a1498be7b0_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean retainingConfig;
    /**
     * Set when the activity is kept across a configuration change, and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the same keys that onCreate reads back. The dialog's scroll offset is taken from the
     * live view only while the track info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is running, so a restored bundle without it means
        // no fetch was under way.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The list position is saved on every pause, so the list reopens at the same row when
     * refreshPlaylistView restores it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is not saved while it is still loading or the manager is busy saving or
        // expanding.
        if (playlistExpandable && playlist != null && !Shoutcastradio_1599840979_a1498be7b0_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads the services through the activity, so it is stopped before they are
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Clearing bindPending lets the next onStart bind again.
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (playlistReceiver != null && playlist != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the title view makes the next updatePlaybackUi reload the now-playing text from
        // the service. The seek bar is looked up again by resetSeekBar.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears any deferred start.
        hideRefreshAction();
    }

    /**
     * The refresh item may not exist yet when onCreate asks for progress. The deferred request
     * kept in startProgressWhenReady is carried out here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when needRefreshAction is set. It is stored so that
        // showRefreshAction and hideRefreshAction can expand or collapse it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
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
     * Items handled here return true. The rest, and any case that leaves didHandle false, go on to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didHandle = false;
        switch (item.getItemId()) {
            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didHandle = true;
                break;
            // Saves the scroll position first, since the expanded playlist replaces the list
            // through refreshPlaylistView, which restores that position.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                didHandle = true;
                break;
            // Repeat changes need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didHandle = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didHandle = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didHandle = true;
                }
                break;
            // The shuffle cases leave didHandle false, so the base class also receives the item
            // after the mode has changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Share text order: the service's now-playing text plus the uri for a remote item,
            // then our playlist's current row, then the station name. Example: now playing "Song"
            // on a remote item gives listening_to formatted with "Song", then a space and the
            // item's uri.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder text is never used as share text.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                        shareText += (shareText.length() > 0 ? " " : "") + currentItem.uri;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                didHandle = true;
                break;
            // Stop is sent as a start intent carrying the service's stop action; nothing is sent
            // while no service is connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                didHandle = true;
                break;
        }
        return didHandle || super.onOptionsItemSelected(item);
    }

    /**
     * A row tap starts that row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sends each control button to its action by view id. Play, pause and stop go to the service
     * as start intents. Next and previous move within the service when it holds our playlist;
     * otherwise only the local selection moves and the list is redrawn.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            // Play first gives the service our playlist, then asks it to play the current index,
            // or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = RADIO_PLAYER;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", RADIO_PLAYER);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, with a
            // toast saying which mode is now on.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
            // playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * Each entry uses its action as the group id and the row position as the item id, and
     * onContextItemSelected reads them back that way. Nothing is added for an invalid row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed) {
                // A ringtone needs a phone radio, so devices without one do not see this entry.
                if (hasCellularRadio()) {
                    menu.add(MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(MENU_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads back the entries built above: the item id is the row and the group id is the action.
     * Every listed group returns true even when its guard skipped the work. Unknown groups and
     * item id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // pendingTrack must be set before showDialog, because onPrepareDialog
                            // reads it to decide what to fetch.
                            pendingTrack = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_SET_AS_RINGTONE:
                    // Write-settings access is asked for first when it is missing. Its result path
                    // then goes on to the storage permission step.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            requestStorageThenSetRingtone(REQUEST_CODE_SET_RINGTONE, position);
                        else
                            requestSettingsThenSetRingtone(REQUEST_CODE_SET_RINGTONE, position);
                    }
                    break;
                case MENU_SET_AS_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestStorageThenSetRingtone(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                        else
                            requestSettingsThenSetRingtone(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    }
                    break;
                case MENU_SET_AS_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestStorageThenSetRingtone(REQUEST_CODE_SET_ALARM_SOUND, position);
                        else
                            requestSettingsThenSetRingtone(REQUEST_CODE_SET_ALARM_SOUND, position);
                    }
                    break;
                // Shares the row's label, or the station name when the label is empty. A toast
                // reports a missing item or playlist.
                case MENU_SHARE_TRACK:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String text = formatTrackLabel(item);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                break;
                // Queues a download whose completion fires a prepared play intent for this row.
                // The play intent carries the playlist id, the manager's action prefix, the title
                // and a pending load intent for PLAYLIST_FILENAME built by the manager.
                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Two fresh request codes keep the load and play PendingIntents apart
                            // from each other and from earlier ones.
                            int RC_START_CACHE_INTENT = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = item.title;
                            Intent play = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
                            play.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
                            play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", RADIO_PLAYER);
                            if (currentPlaylist != null)
                                play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", currentPlaylist.id);
                            play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840979_a1498be7b0_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                play.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", trackTitle);

                            Intent loadIntent = Shoutcastradio_1599840979_a1498be7b0_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, RC_START_CACHE_INTENT, play, 0);
                            if (pendingPlayIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise a DOWNLOAD start intent carries the uri, the
                                // autoplay flag and the same play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent service = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri);
                                    service.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                    service.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(service);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                break;
                case MENU_DOWNLOAD:
                    // Live streams and items that are not downloadable are skipped.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                            audioCacheService.cancelDownload(item.uri);
                    }
                    break;
                case MENU_START_PLAYING_TRACK:
                case MENU_START_PLAYING_EPISODE:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_PAUSE_TRACK:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = RADIO_PLAYER;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = RADIO_PLAYER;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_RESET_TRACK:
                    // Rewinds saved progress to 0. If the row is the track being played, the
                    // player is taken back to its start first. The reset needs the cache service, and
                    // the rows are redrawn only when a reset took place.
                    if (audioService != null && playlist != null) {
                        boolean positionReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = RADIO_PLAYER;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            positionReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case MENU_DELETE_DOWNLOAD:
                    // Deletes the cached copy, either through the bound service or through a
                    // DELETE start intent.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Installs or updates the adapter for the current playlist and restores the scroll position.
     * It then applies a pending autoplay by the same rule as the service connection: play only
     * when the service is stopped, or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as its listeners; later calls swap
        // the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599840979_a1498be7b0));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Returns early, leaving autoPlayPending as it is, when nothing is pending.
                if (!autoPlayPending)
                    return;
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Selects a row and asks the service to play it. Nothing is sent when the adapter has no item
     * at that index or no service is connected, though the playlist's current index still moves.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                // The service always gets our playlist before the play action, so TRACK_INDEX
                // refers to rows of this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = RADIO_PLAYER;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // A null title view makes updatePlaybackUi fetch the new now-playing text.
                trackTitleView = null;

                // If the connection was lost, the same play intent is used to bind again, and the
                // connection callback then refreshes the UI.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else
                    updatePlaybackUi();
            }
        }
    }

    /**
     * Copies the service state into the controls when the service holds our playlist: the title if
     * not yet shown, the elapsed time and the play or pause button. While playing,
     * progressRunnable is scheduled one second ahead and then keeps itself going.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    // Position -1 shows "0:00".
                    setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    // The tick is posted on the time view, so no loop starts when that view was
                    // not found.
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null)
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds our playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the view up on first use; if it is missing, the text is skipped.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Ticks once a second while the service is playing. It moves the seek bar when one is set, or
     * else updates only the time text; position -1 shows "0:00". Once playback stops, the next
     * tick does not reschedule, which ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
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
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Also stores the text in statusText, which is saved and restored with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void startBlinking() {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Blinking stops only when the time view exists, and the view is then left visible.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up on first use, and the time text resets to "0:00" even without one.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Builds a track label: the title, any of bitrate, sample rate and channel text in brackets,
     * and the uri for remote items, wrapped in the listening_to string. Example: title "Jazz",
     * bitrate "128k", no sample rate, channel "stereo" and remote uri "u" give "Jazz (128k,
     * stereo) u". Without a title the uri alone is used, and a null item gives listening_to with
     * an empty string.
     */
    private String formatTrackLabel(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String label = item.title;
            if (label != null && label.length() > 0) {
                String bitrate = item.bitrate;
                String sampleRate = item.sampleRate;
                String channelText = item.channelText;
                boolean hasBitrate = bitrate != null && bitrate.length() > 0;
                boolean hasSampleRate = sampleRate != null && sampleRate.length() > 0;
                boolean hasChannelText = channelText != null && channelText.length() > 0;
                if (hasBitrate || hasSampleRate || hasChannelText) {
                    label += " (";
                    if (hasBitrate) {
                        label += bitrate;
                        if (hasSampleRate)
                            label += ", " + sampleRate;
                        if (hasChannelText)
                            label += ", " + channelText;
                    } else if (hasSampleRate) {
                        label += sampleRate;
                        if (hasChannelText)
                            label += ", " + channelText;
                    } else if (hasChannelText)
                        label += channelText;
                    label += ")";
                }
                if (item.isRemote())
                    label = (label.length() > 0 ? label + " " : label) + item.uri;
                nowPlaying = label;
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Group ids of the row context menu; the row position travels as the item id.
     */
    private static final int MENU_SET_AS_RINGTONE = 1;
    private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_SHARE_TRACK = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_START_PLAYING_TRACK = 14;
    private static final int MENU_START_PLAYING_EPISODE = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_RESET_TRACK = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * Ids of the managed dialogs opened with showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes 1 to 3 name the sound type and double as the storage permission request codes.
     * 50 marks the return from the write-settings screen.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * A bgColor of -1 leaves the controls background alone. The title colour is always passed on
     * to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(titleColor);
    }

    /**
     * A titleColor of -1 takes the toolbar theme's text colour, and playingColor keeps its old
     * value if the theme attribute is missing. The accent colour comes from the same theme, with
     * playingColor as the fallback. The play, pause and stop icons are tinted, and the title and
     * time texts recoloured.
     */
    private void applyToolbarTheme(int titleColor) {
        if (titleColor == -1) {
            int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                playingColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
            }
        } else {
            playingColor = titleColor;
        }
        accentColor = playingColor;
        int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), playingColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(playingColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(playingColor);

        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return EVENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * Cancels any info fetch, drops the service reference, stops the blink timer and unregisters
     * the playlist receiver that onStop kept while a load was pending.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        blinkController.stop();
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        // TrackInfo2.empty() is compared by identity and counts as "no info", just like null.
        // Example: item "Station" with song "Song" gives the title "Station", two line breaks,
        // then "Song". A non-zero status shows as online.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + newLine + newLine + trackInfo.getSongTitle() : item.title;
            int statusRes = (trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
            // Status text lines: online or offline, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, joined by the platform line separator.
            shoutcastText = getString(statusRes) + newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year stay empty here, so onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends an info fetch. The task and pending item are cleared first, and the dialog work is
     * posted to the handler so it runs on the UI thread wherever the result comes from.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * For the track info dialog, fills each section and hides any section whose text is empty. For
     * the progress dialog, starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Acts only once onCreateDialog has inflated trackInfoView and the dialog is marked as
            // showing.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View byLine = trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (byLine != null)
                        byLine.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (byLine != null)
                        byLine.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                byLine = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (byLine != null)
                        byLine.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (byLine != null)
                        byLine.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                byLine = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (byLine != null)
                        byLine.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (byLine != null)
                        byLine.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                byLine = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (byLine != null)
                        byLine.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (byLine != null)
                        byLine.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                byLine = trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (byLine != null)
                        byLine.setVisibility(View.VISIBLE);
                    if (valueText != null) {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (byLine != null)
                        byLine.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Three paths. Live streams are queried with StreamInfoTask unless the url is
            // lastBadHtml, in which case empty info is shown at once. Asset items read tags
            // through AssetInfoTask, and other items go through RemoteInfoTask.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentHtml(item.uri)) {
                        pendingTrack = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo) {
                                // remember the stream whose status page could not be read, so it is not fetched again
                                if (trackInfo == null || trackInfo == TrackInfo2.empty())
                                    lastBadHtml = item.uri;
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else
                        showTrackInfo(item, TrackInfo2.empty());
                } else {
                    pendingTrack = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // A missing or empty tag title falls back to the item's
                                        // title.
                                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // For the asset path, the playlist folder is added in front when it is set and
                    // not empty. Example: folder "radio" and uri "a.mp3" open "radio/a.mp3", while
                    // a null folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String location = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String locationToOpen = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(locationToOpen)});
                        } catch (IOException e1) {
                            // An asset that cannot be opened still ends in the info dialog,
                            // showing only the title and description.
                            e1.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        fillTrackInfo(item, TrackInfo2.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else
                if (handler != null) {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // just removed.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
        }
    }

    /**
     * Creates the managed dialogs. trackInfoView is kept so that onPrepareDialog and
     * onSaveInstanceState can reach its views. OK or cancel clears showingTrackInfo, so the dialog
     * is no longer saved as showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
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
            case DIALOG_GETTING_TRACK_INFO:
                String message = getString(R.string.getting_track_info);
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(message);
                ((ProgressDialog)dialog).setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and forgets the pending
                // item.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Set when refresh progress was requested before the menu existed; onCreateOptionsMenu then
     * shows it.
     */
    private boolean startProgressWhenReady;

    /**
     * Expands the refresh item's action view if the menu is built; otherwise it defers by setting
     * startProgressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        startProgressWhenReady = refreshMenuItem == null;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME if it is no older than maxAge. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and not-loaded leads to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent i = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840979_a1498be7b0.PlaylistManager.action.LOAD", null, Shoutcastradio_1599840979_a1498be7b0.this, Shoutcastradio_1599840979_a1498be7b0_PlaylistManager.class);
        i.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Gives the manager a fresh playlist with this activity's id and modes, together with the
     * resource array ids, and asks it to expand and then save to PLAYLIST_FILENAME. The result
     * comes back as PLAYLIST_EXPANDED, and refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840979_a1498be7b0.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1599840979_a1498be7b0_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Shoutcastradio_1599840979_a1498be7b0/radio_playlist_58";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Same id as the playlist built in onCreate, so isSamePlaylist keeps matching the
        // service's copy.
        expander.id = this.getClass().getName();
        Shoutcastradio_1599840979_a1498be7b0_PlaylistManager.setCurrentPlaylist(expander.build());

        i.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840979_a1498be7b0_track_files);
        i.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840979_a1498be7b0_track_titles);
        i.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840979_a1498be7b0_track_descriptions);
        i.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840979_a1498be7b0_track_types);
        i.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshAction();
    }

    private int displayRotation = -1;

    /**
     * Our playlist is set as the manager's current playlist before the save request is sent.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840979_a1498be7b0.PlaylistManager.action.SAVE", null, Shoutcastradio_1599840979_a1498be7b0.this, Shoutcastradio_1599840979_a1498be7b0_PlaylistManager.class);
        i.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Shoutcastradio_1599840979_a1498be7b0_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    // Keeps the service's playlist in step with a freshly loaded or expanded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service playlist with another id is left alone, and the new one is not handed over.
        // When the ids match but the instances differ, the service's current item is found in the
        // new list. Whenever the service has a playlist, the new list takes its playback state;
        // with none, the new list is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (current != newPlaylist) {
                    if (!current.isSamePlaylist(newPlaylist))
                        return;
                    // The old index is kept when its item is still the one playing. Otherwise the
                    // playing item is searched for in the new list, first as an item and then by
                    // uri. Example: index 4 no longer matches but the playing item is at 6 in the
                    // new list, so 6 becomes current; if it is not found, the index stays
                    // unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_PLAYER;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private CacheConnection pendingLoader;

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Stores the pending request, then asks the user to allow changes to system settings. OK opens
     * the system write-settings screen for this app with code 50, and onActivityResult continues
     * from there. Cancel, back or any other button clears the pending request.
     */
    private void requestSettingsThenSetRingtone(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    break;
                default:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Second step. With storage permission granted, the sound is set at once. Otherwise a
     * rationale dialog or the system prompt asks for it with requestCode, and
     * onRequestPermissionsResult finishes using the stored track index.
     */
    private void requestStorageThenSetRingtone(int requestCode, int trackIndex) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1599840979_a1498be7b0.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                         permissionRequestCode = -1;
                         permissionTrackIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                setRingtoneAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                setRingtoneAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                setRingtoneAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Back from the write-settings screen: if access was granted and a request is still pending,
     * go on to the storage step; otherwise drop the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    requestStorageThenSetRingtone(permissionRequestCode, permissionTrackIndex);
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 set the stored row as the matching sound when the first permission was granted.
     * The pending request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case REQUEST_CODE_SET_RINGTONE:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneAs(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneAs(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneAs(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and for ringtones a phone radio. Each failed check shows a toast; otherwise
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setRingtoneAs(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the three RingtoneManager types are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * One listener serves both buttons, and the which value tells them apart.
     */
    private void showPermissionDialog(String reason, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(reason)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * A missing telephony service counts as having a radio, so ringtone options stay available in
     * that case.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * Before Android M there is no runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Shared file for the playback mode preferences, separate from the activity preferences that
     * hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to our playlist and to the service's, then saves it under PLAYLIST_MODE,
     * which getPlaylistMode reads before anything else. The toast is skipped when feedback is null
     * or empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String feedback) {
        if (playlist != null)
            playlist.shuffleMode = shuffle;

        Playlist previous = audioService != null ? audioService.getPlaylist() : null;
        if (previous != null)
            previous.shuffleMode = shuffle;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffle.name());
                edit.commit();
            }
        }

        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    /**
     * Applies the repeat mode to the service and to our playlist, and stores its name under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String feedback) {
        if (audioService != null)
            audioService.setRepeatMode(repeat);

        if (playlist != null)
            playlist.repeatMode = repeat;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeat.name());
                edit.commit();
            }
        }

        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    /**
     * Reuses one Toast, so quick taps replace the message instead of queueing new toasts.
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
     * Url of the last stream whose info could not be read. It is volatile, so a write from any
     * thread is seen by the next read.
     */
    private volatile String lastBadHtml;

    /**
     * False for a null url or for the last bad url, so that stream is not queried again. Example:
     * after "u" failed, "u" gives false and "v" gives true.
     */
    private boolean isDifferentHtml(String url) {
        boolean isDifferent = (url != null && !url.equals(lastBadHtml));
        return isDifferent;
    }

    /**
     * Reacts to audio service broadcasts only while the service holds our playlist. State changes
     * update the buttons, the blinking and the title, and every state change redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name makes it throw IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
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
                    }
                    break;
                    // On stop, the title is cleared unless it already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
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
                    int pos = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text that arrives while stopped blanks the title,
                // unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (extra != null)
                    setTrackTitle(extra);
            }
        }
    }

    /**
     * Takes playlists produced by the manager service. LOADED and EXPANDED adopt the manager's
     * current playlist with repeat OFF and the saved shuffle mode, sync it with the service and
     * redraw; only LOADED also saves it. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840979_a1498be7b0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is left out when it is missing or holds a different playlist, so the
                // later audioService calls guarded by updateService only run with a connected
                // service.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Shoutcastradio_1599840979_a1498be7b0_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER;
                    }
                    updatePlaybackUi();
                    // Brings the blinking time back when the service is paused on this playlist.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840979_a1498be7b0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840979_a1498be7b0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Shoutcastradio_1599840979_a1498be7b0_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER;
                    }
                }
                // Expansion ends the refresh progress whether or not a playlist came back.
                hideRefreshAction();
                return;
            }
            // Only the ERROR action passes this test, and an ERROR_EXPANDING status ends the
            // refresh progress.
            if (!"com.mivorio.dev241078.app226678.Shoutcastradio_1599840979_a1498be7b0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226678.Shoutcastradio_1599840979_a1498be7b0.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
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
     * Created on the main thread together with the activity, so posted runnables run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since the task reads the playlist and both services through
         * it.
         */
        Shoutcastradio_1599840979_a1498be7b0 activity;

        /**
         * Runs off the UI thread and returns whether any cache state changed. With a connected
         * audio service it also starts queued downloads, clears stale PLAYING or STREAMING marks
         * and marks the current item. Without one, it only checks finished downloads against the
         * files on disk.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReadable = CachePrefs.isCacheEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrentPlaylist is false, so the
                    // current-item update below is skipped for every row.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                                // A complete entry whose file is gone, or for which caching is
                                // disabled, loses its complete flag. A DOWNLOADED entry is marked
                                // complete when its file exists and is reset to NONE otherwise.
                                if (cacheItem.complete) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(location, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(location, true);
                                    } else {
                                        activity.audioCacheService.setState(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream. PLAYING or
                                // STREAMING marks on any item that is not the service's current
                                // one become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setState(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item follows the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and left as it is when stopped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(location, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same completeness checks as above, with no player state involved.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            if (activity.audioCacheService.hasItem(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                                if (cacheItem.complete) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(location, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(location, true);
                                    } else {
                                        activity.audioCacheService.setState(location, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list on the UI thread only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Removes dialog 3, the same id as DIALOG_GETTING_TRACK_INFO, and shows a long toast; duration
     * 1 is Toast.LENGTH_LONG.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Shoutcastradio_1599840979_a1498be7b0 owner;

        TrackInfoErrorRunnable(Shoutcastradio_1599840979_a1498be7b0 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
        }
    }

    /**
     * Passes a stream info result to showTrackInfo for the given item, and records failing urls in
     * lastBadHtml.
     */
    static final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
        final Shoutcastradio_1599840979_a1498be7b0 owner;
        final AudioItem item;

        TrackInfoResultListener(Shoutcastradio_1599840979_a1498be7b0 owner, AudioItem audioItem) {
            this.owner = owner;
            this.item = audioItem;
        }

        @Override
        public final void onResult(TrackInfo2 fetchedTrackInfo) {
            this.owner.showTrackInfo(this.item, fetchedTrackInfo);
        }

        @Override
        public final void onError(String str, int i) {
            // Only error codes -3 and -1 keep the stream's url; other codes are ignored.
            if (i == -3 || i == -1) {
                this.owner.lastBadHtml = str;
            }
        }
    }
}
