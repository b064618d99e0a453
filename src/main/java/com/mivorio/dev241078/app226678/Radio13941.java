/*
 * Shows a list of radio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with a second bound AudioCacheService that tracks download and cache state per
 * item. The playlist is either built on the spot from resource arrays or loaded and expanded by
 * the Radio13941_PlaylistManager service. The manager's results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps in the new list, reconciles it with the service's list and
 * rebinds the adapter. Playback commands go out as startService intents, and the service's state
 * comes back as broadcasts to AudioServiceReceiver, which updates the buttons, title, time text
 * and blinking. onStart binds and registers, onStop saves, unbinds and unregisters, and most
 * methods share the `playlist`, `audioService` and adapter fields, so the order of these callbacks
 * matters.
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
 * The activity is its own button click listener and the adapter's item-click and context-menu
 * listener; refreshAdapter passes `this` three times to PlaylistAdapter for exactly these roles.
 */
public class Radio13941 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // ----- Private constants ----------------------------------------------------------

    private static final int REQUEST_RINGTONE = 1;
    /**
     * Request codes 1 to 3 serve both as the permission request codes given to
     * ActivityCompat.requestPermissions and as the keys that requestRingtonePermission and
     * onRequestPermissionsResult map to the RingtoneManager ringtone, notification and alarm
     * types.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Passed to startActivityForResult when the system write-settings screen is opened;
     * onActivityResult matches on it to resume the ringtone flow with the request code and index
     * saved earlier.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The nested helper classes
     * call removeDialog(3) and showDialog(2) with literal values, so renumbering these constants
     * means changing those calls too.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Written into audioService.playerType and sent as the PLAYER_TYPE extra whenever this
     * activity hands a playlist to the service or starts playback.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Bundle key under which lastBadHtml is saved in onSaveInstanceState and read back in
     * onCreate, so the "skip this stream" memory survives recreation.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";

    /**
     * PLAYLIST_STORAGE_KEY becomes the expander's assetPath in both places that build a playlist
     * (onCreate and expandPlaylist), so both produce lists with the same storage key and id.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Radio13941/radio_playlist_4";
    /**
     * The file the playlist manager is told to load, save and expand into; the same name is also
     * baked into the load intent attached to the cached-play PendingIntent.
     */
    private static final String PLAYLIST_FILENAME = "Radio13941_playlist.json";
    /**
     * Maximum age passed to loadPlaylist as MAX_AGE_MILLISECS: 86,400,000 ms is 24 × 60 × 60 ×
     * 1000, one day. onCreate passes 0 instead when a track info dialog was showing or pending.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    // ----- Position saving ------------------------------------------------------------

    private static final String LIST_INDEX = "listIndex";
    /**
     * Keys in the activity's own preferences, all written together by saveListPosition;
     * restoreListPosition reads LIST_INDEX to scroll the list back.
     */
    private static final String PLAYER_STATE_NAME = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    // ----- Instance variables ---------------------------------------------------------

    private static boolean sFirstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * -1 means no station index chosen yet; onCreate fills it from StationNames.getDefaultIndex,
     * and the share actions use it to name the station when no track text is available.
     */
    int defaultTheme = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;

    /**
     * The trackInfo fields hold the contents of the track info dialog. They are saved in
     * onSaveInstanceState and restored in onCreate, so onPrepareDialog can rebuild the dialog
     * after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS), read by
     * onPrepareDialog to start the fetch, cleared when a result, failure or cancel arrives, and
     * saved as "GettingTrackInfo" so a pending request is known after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared by isDifferentBadHtml. The stream-info listener in onPrepareDialog stores the
     * stream URI here when the result is empty, and TrackLoadListener.onError stores the response
     * text for two error codes, so a stream that gave nothing is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it, and
     * result paths set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onSaveInstanceState reads the scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Null until onCreateOptionsMenu finds the refresh item. It is also null when the refresh
     * action is removed, in which case showRefresh defers the progress display through
     * progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefresh runs before the menu exists; onCreateOptionsMenu then starts the
     * refresh display. Saved in the bundle, so an expansion in progress across a rotation still
     * shows progress.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or service connection starts track 0 and clears the flag;
     * onCreate clears it on every creation.
     */
    private boolean refreshPending;
    private View trackInfoView;
    private boolean retainingInstance;

    /**
     * pendingPermissionRequestCode keeps one of the REQUEST_ codes while a dialog, permission
     * prompt or system settings screen is open. pendingRingtoneType keeps the playlist item index,
     * not a RingtoneManager type. Both go back to -1 after each outcome.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    // ----- Variables that don't need to be saved --------------------------------------

    private AudioService audioService;
    /**
     * Set in cacheServiceConnection; while it is null, the context-menu cache actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private CacheConnection audioCacheHelper;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list shown in the RecyclerView. It can be replaced by the service's own instance when
     * the two match, or by the manager's result, and it stays null while an expandable list is
     * still loading.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These views are looked up lazily; onStop nulls seekBar and trackTitleView, so they are
     * looked up again, and for trackTitleView the next updatePlaybackUi rewrites the title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved and
     * re-shown in onCreate, and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * A single Toast reused by showToast, so rapid shuffle or repeat toggles replace the message
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Starting colours only; applyToolbarColor overwrites themeColor when the toolbar theme
     * attribute resolves or an explicit colour is passed, and derives themeColorDark from it.
     */
    private int themeColor = -536870913;
    private int themeColorDark = -536870913;
    private int toolbarColor;

    /**
     * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected.
     * bindPending stops onStart from binding again while an earlier bind is still connecting, and
     * onStop clears it after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;

    /**
     * Ringtone, notification and alarm start false, so onCreateItemContextMenu leaves those
     * entries out and onContextItemSelected ignores their groups; share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    private boolean textBlinkState = false;
    /**
     * Created while the activity is being constructed, so its Runnables run on that thread; the
     * track info callbacks post dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheTask;

    private int displayRotation = -1;
    /**
     * Read from the "AutoPlayTrack" extra; -1 means none. Either the service connection or
     * refreshAdapter uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, reconciles the activity's list with whatever the service already holds before
     * any auto-play, so an existing playback of a matching list is adopted rather than restarted.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the app's ServiceBinder and the service taken from its
            // reference; the null checks below cover the case where that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs first so the title, time and buttons reflect the service as soon as it is
            // reachable, since broadcasts sent while unbound were not received.
            updatePlaybackUi();

            // A Paused broadcast may have arrived while unbound, so the blinking time display is
            // restarted here when this list is paused.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service list with items wins when it matches ours: the activity adopts that
                // very instance, so later index or mode changes act on what the service plays. A
                // non-matching list is left untouched, and an absent or empty one is replaced with
                // ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Service already has a playlist; use it if it matches ours.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }

                // Auto-play only starts when the service is stopped, or paused on a different
                // list, so a running playback is not interrupted. autoPlayTrack and refreshPending
                // are cleared, and the return skips the refresh start, so only one track is
                // started.
                if (autoPlayTrack >= 0) {
                    // Start up on a specific track
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Order matters: the cache file is switched and the saved cache merged in before CacheSyncTask
     * starts, so the sync sees the merged entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio13941_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the activity's playlist and services directly from its background
            // thread through this reference.
            cacheTask.activity = Radio13941.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flags are reset; audioCacheService keeps its old reference.
            cacheBound = false;
            audioCacheHelper = null;
        }
    };

    // Toggles the visibility of the time display while paused.
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        // Each tick flips the time view: textBlinkState starts false, so the first tick hides the
        // text, the second shows it, and so on, until stopBlinking forces it visible.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (textBlinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                textBlinkState = !textBlinkState;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while isPlaying is true, so
     * a pause or stop ends the loop without any explicit removal. A position of -1 means no
     * position and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int value = audioService.getPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setTimeText(TimeFormatter.format(value));
                    } else {
                        seekBar.setProgress(value);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text changes, and the repost goes through
                // timeCurrentView instead.
                final int value = audioService.getPosition();
                if (value != -1) {
                    setTimeText(TimeFormatter.format(value));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver in onStart and onStop is registered and removed through this local
        // manager, so it must exist before onStart runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // --- Title bar ----------------------------------------------------------------

        setToolbarTitle(R.string.Radio13941_activity_title);

        // --- AudioItem controls -------------------------------------------------------

        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout. With an inflated id of NO_ID the
        // inflated root keeps its own id, so later lookups use the ids declared in that layout.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            final View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // --- Playlist controls --------------------------------------------------------

        if (playButton == null) {
            // Buttons are looked up only if not already known; updatePlayPauseButtons repeats the
            // same lookup, so either place can be first.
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

        // --- Playlist Recycler --------------------------------------------------------

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate of an instance picks a station index; the -1 check keeps an
        // already chosen value.
        if (defaultTheme == -1) {
            defaultTheme = StationNames.getDefaultIndex(this);
        }

        // --- Restore saved state ------------------------------------------------------

        boolean hasPendingGetTrackInfo = false;
        // hasPendingGetTrackInfo records that a track info request was in flight when the previous
        // instance died. Together with showingTrackInfo, it makes the playlist load below use a
        // maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                hasPendingGetTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back at once; later broadcasts or updatePlaybackUi replace
            // it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // --- Parse incoming Intent ----------------------------------------------------

        final Intent intent = getIntent();
        // autoPlayTrack is consumed later by the service connection or refreshAdapter, whichever
        // runs with both a playlist and a service present.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the manager is already loading or expanding, no new request is started; the activity
        // waits for the manager's broadcast instead, which reaches PlaylistManagerReceiver after
        // onStart registers it.
        final boolean isLoading = Radio13941_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoading) {
            // A playlist entry in the arrays makes the list expandable. It is then loaded through
            // the playlist manager, and the refresh action is offered.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio13941_track_types,
                    R.array.Radio13941_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Passes 0 when a track info dialog was showing or pending, otherwise
                // PLAYLIST_MAX_AGE; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(showingTrackInfo || hasPendingGetTrackInfo ?
                        0L :
                        PLAYLIST_MAX_AGE);
            } else {
                // Without a playlist entry, one is built right here from the resource arrays, with
                // the same storage key, modes and id that expandPlaylist uses.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // fromResources returns an expander filled from the four arrays. The modes and id
                // are set on that returned object, and build produces the list that refreshAdapter
                // then gives to the adapter.
                expander.assetPath = PLAYLIST_STORAGE_KEY;
                final Playlist.PlaylistExpander withTracks = expander.fromResources(this,
                        R.array.Radio13941_track_files,
                        R.array.Radio13941_track_titles,
                        R.array.Radio13941_track_descriptions,
                        R.array.Radio13941_track_types
                );
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id here and in expandPlaylist, so lists
                // made either way carry the same id when syncWithServicePlaylist compares them.
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshAdapter();
            }
        } else {
            // With a saved bundle, playlistExpandable and needRefreshAction were already restored
            // above, so they are only recomputed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio13941_track_types,
                        R.array.Radio13941_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Expansion already running: the refresh progress is shown now, or deferred through
            // progressWhenReady until the menu exists.
            if (Radio13941_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // --- The volume buttons control the audio stream ------------------------------

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // --- Show contentAdLayout ads, if enabled ---------------------------------------

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is recorded.
        final Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // Passing -1 makes applyToolbarColor take the text colour from the toolbar theme;
        // onToolbarSwatchReady may later apply a colour from the swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio13941_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Reachability of the parent screen is decided by the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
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

    // ----- Change text indicators based on state changes ------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless this activity's playlist matches the service's, so a
         * service playing some other list leaves this screen alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                // Message is not for us.
                return;
            }

            // STATE_CHANGED carries the state as the name of a PlaybackState constant;
            // Enum.valueOf throws on a null or unknown name, so the sender must always include a
            // valid one.
            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);

                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: shows the pause button early and resets the position display to
                    // the start of the new track.
                    case Preparing:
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

                    // Stopped: the title is blanked unless it currently shows the no_track text,
                    // which is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            final String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Playing: updatePlaybackUi also restarts progress polling, which stops itself
                    // whenever playback is not running.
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
                // The list is refreshed after every state change so the row indicators follow the
                // player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0.
                if (seekBar != null) {
                    final int value = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setTimeText(TimeFormatter.format(value));
                } else {
                    final int value = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(value));
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text becomes no_track. Example: stopped, statusText "Song A", new
                // text "Song B" → title "". Stopped with statusText equal to no_track → "Song B"
                // is shown as given.
                String title = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");

                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        final AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                final String noTrack = getString(R.string.no_track);
                                if (!statusText.equals(noTrack)) {
                                    title = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(title);
            } else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a broadcast without a message changes
                // nothing.
                final String message = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED adopts the saved list and writes it back, NOT_LOADED starts an expansion from the
     * resource arrays, EXPANDED adopts the new list and hides the refresh progress, and ERROR
     * hides that progress only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, because the match must be checked
                // against the old list. A service with no playlist also counts as ours, so the new
                // list is handed over below.
                final boolean weArePlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes the list through a static slot rather than the intent; a null
                // slot leaves the current list and UI untouched.
                final Playlist currentPlaylist = Radio13941_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Whatever modes the saved list had, repeat is forced OFF and shuffle comes
                    // from the stored preference.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before refreshAdapter lets the adapter see the current index carried
                    // over from the service.
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    savePlaylist();       // force it back to the file

                    if (weArePlaying) {
                        // Rebind.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    // As in onServiceConnected, the UI and blinking are redone because the list
                    // object just changed.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the list
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except there is no savePlaylist call here;
                // expandPlaylist already asked the manager to save after expanding.
                final boolean weArePlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist currentPlaylist = Radio13941_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    if (weArePlaying) {
                        // Rebind.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // Runs even when the manager delivered no list, so the progress display never
                // stays stuck after an expansion ends.
                hideRefresh();
            } else if ("com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name, for the same reason as
                // the playback state above.
                final String status = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, carrying over the service's current track.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. When the service has no list at
        // all, the new list is simply handed over at the end.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Reset playlist pointers so that next/previous isn't off.
                Playlist.prepare();

                // If the service already holds this very playlist, its current index is left
                // alone. Otherwise the service playlist has to carry the new one's id, or nothing is
                // handed over and the service keeps playing its own list.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. If not, that item is looked up in the new playlist,
                    // first as an item and then by its URI, because the new list may order or
                    // rebuild items differently.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 3 but the service is actually playing the item
                    // the new list holds at 5; indexOf (or, failing that, indexOfUri) returns 5
                    // and the new list is set to 5. If neither lookup finds the item, -1 fails
                    // isValidIndex and the new list keeps its own index.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Find the item first by itself, then by location.
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's playback state, so the rows show the right
                // state after rebinding.
                newPlaylist.playbackState = audioService.getState();
            }

            // Rebind.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    // ----- Audio control events -------------------------------------------------------

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Ids not listed here fall through without any action.
        switch (view.getId()) {
            case R.id.play:
            {
                // Play hands over this activity's list even if the service was playing another
                // one, then starts the current index (0 when there is no list).
                if (audioService != null) {
                    // Set the playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;

                    // Start playing
                    final Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this, audioService.getClass());
                    final int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

            case R.id.pause:
                if (audioService != null) {
                    // Start pausing
                    final Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Start stopping
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When this list is playing, the service moves to the previous track. Otherwise only
            // the local pointer moves and the highlighted row is redrawn, without starting
            // playback.
            case R.id.prev:
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Same as previous, with MANUAL as the advance mode for the local pointer.
            case R.id.next:
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // The toggle reads the stored preference, not the playlist; any mode other than
            // SEQUENTIAL switches back to SEQUENTIAL.
            case R.id.indicator_shuffle:
                // Toggle shuffle mode
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist or a null mode, the
            // cycle starts from OFF.
            case R.id.indicator_repeat:
                // Toggle repeat modes
                final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    // ----- Recycler list support -------------------------------------------------------

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (Menu.NONE is 0, so groups 1, 2, 3, 4 and 6) and the
        // item id carries the row position; onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.NONE + 6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; hasPhone answers yes when the
            // TelephonyManager cannot be obtained.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // ----- App menu action handling ---------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // ----- Main App menu creation -----------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the action bar with its icon when shareInMenu is set,
        // otherwise it is removed.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here for showRefresh and hideRefresh; a showRefresh that ran
        // before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call the superclass to generate additional menu items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // ----- Menu and context menu item selection ---------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only ids that set handledByUs to false are passed to the superclass; handled items
        // return true directly.
        boolean handledByUs = true;

        final Intent intent;

        switch (item.getItemId()) {
            // Text priority: the service's now-playing text, plus the URI of a remote current
            // item; otherwise the playlist's current item; and if the result is still empty, the
            // station name from defaultTheme.
            case R.id.share: {
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        final String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            s = getString(R.string.listening_to, title);
                        }
                    }
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (s.length() == 0) {
                    s = getString(R.string.listening_to, StationNames.getName(this, defaultTheme));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
            }
            break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handledByUs = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handledByUs = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handledByUs = false;
                }
                break;

            // handledByUs stays false for both shuffle items, so after the mode is set the
            // superclass also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledByUs = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledByUs = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Start stopping
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The list position is saved first, so the restoreListPosition in refreshAdapter
            // returns the list to the same rows after the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handledByUs = false;
                break;
        }

        return handledByUs || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 means there is no row position, so the item belongs to the superclass.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int menuId = item.getGroupId();
        Intent intent;
        switch (menuId) {
            // Ringtone, notification and alarm follow the same chain: the system write-settings
            // grant first, then the storage permission, then setAsRingtoneOrSound with the row
            // index.
            case Menu.NONE + 1:
                // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                    }
                }
                break;

            case Menu.NONE + 2:
                // Notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                    }
                }
                break;

            case Menu.NONE + 3:
                // Alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, index);
                    }
                }
                break;

            // Shares the tapped row's text rather than the playing track; a missing item or
            // playlist shows an error toast and no share intent.
            case Menu.NONE + 4:
                // Share
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String s = buildNowPlayingText(item2);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, StationNames.getName(this, defaultTheme));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // pendingTrackInfoItem must be set before showDialog, because the DIALOG_PROGRESS case
            // of onPrepareDialog reads it to start the fetch.
            case Menu.NONE + 6: {
                // Track Info
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        pendingTrackInfoItem = item2;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
            }
            break;

            case Menu.NONE + 11: {
                // Play Cached
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, so the play
                        // and load PendingIntents do not replace each other or earlier ones.
                        final int requestCode = RequestCodes.next();

                        final Playlist list = playlist;

                        final String title = item2.title;

                        // The play intent names the track index, player type, playlist id and
                        // manager action prefix, so the service can resume this list once the
                        // download finishes.
                        final Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio13941_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                        }

                        // Stash the load playlist intent so the service can restore the saved playlist.
                        final Intent loadIntent =
                                Radio13941_PlaylistManager.createLoadIntent(
                                        this, PLAYLIST_FILENAME);
                        // The nested load intent lets the service ask the manager to reload
                        // PLAYLIST_FILENAME before it plays.
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent,
                                0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent reaches the
                            // same service.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true,
                                        pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Downloads only non-live items that are downloadable, without auto-play, through the
            // bound service or a DOWNLOAD intent with AUTOPLAY false.
            case Menu.NONE + 12: {
                // Download
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item2.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // Cancelling needs the bound cache service; there is no intent fallback here.
            case Menu.NONE + 13: {
                // Cancel
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
            }
            break;

            case Menu.NONE + 14:
            case Menu.NONE + 15:
                // Play
                playTrack(index);

                buildEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when this list is the service's and the row is the current
            // track, so a menu on another row does nothing.
            case Menu.NONE + 16: {
                // Pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);

                    // Start pausing
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case Menu.NONE + 17: {
                // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);

                    // Start stopping
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // Resets the stored progress. On the current row of this list it also resets the
            // service's position; on any other row only the cache progress is cleared, and only
            // when the cache service is bound.
            case Menu.NONE + 18: {
                // Reset
                boolean doUpdate = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        doUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        doUpdate = true;
                    }

                    if (doUpdate) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the cached copy of the row through the bound service or a DELETE intent.
            case Menu.NONE + 19: {
                // Delete
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item2.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ----- App controls ----------------------------------------------------------------

    private void savePlaylist() {
        // The list goes through the manager's static slot before the SAVE intent is started, so
        // the manager finds it when it handles the intent.
        final Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.action.SAVE",
                null, this, Radio13941_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Radio13941_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's slot with a list built with the same storage key, modes and id as in
     * onCreate, but without the resource arrays. The arrays travel as resource ids in the intent,
     * and SAVE_AFTER_EXPANDING makes the manager write the result to PLAYLIST_FILENAME.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio13941_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = PLAYLIST_STORAGE_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio13941_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio13941_track_files);
        intent.putExtra(
                "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio13941_track_titles);
        intent.putExtra(
                "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio13941_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio13941_track_types);
        intent.putExtra(
                "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefresh();
    }

    /**
     * Expands the refresh item's action view as a progress indicator; with no menu item yet,
     * progressWhenReady asks onCreateOptionsMenu to do it later.
     */
    private void showRefresh() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Show it once the menu item exists.
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void hideRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // ----- Preference access ------------------------------------------------

    private SharedPreferences getPrefs() {
        // Preferences shared under a fixed name, separate from the activity's own preferences used
        // for list position.
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: stored PLAYLIST_MODE, then the playlist's mode, then the service's, then
     * SEQUENTIAL. A stored value that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final SharedPreferences prefs = getPrefs();
        final String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on both the local list and the service's list (which may be the same object),
     * then persists it with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to the local list directly, and
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        // With nothing saved, the list scrolls to row 0.
        final int listIndex = prefs.getInt(LIST_INDEX, 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first completely visible row; when no row is fully visible the result is
            // NO_POSITION, which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Update position and player status
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor == null) {
                    return;
                }
                editor.putInt(LIST_INDEX, listIndex);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE_NAME, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // ----- Player control support -------------------------------------------------------

    private void updatePlaybackUi() {
        // Acts only while the service plays this list. The title is written only when
        // trackTitleView is not yet known, which playTrack and onStop arrange by nulling it.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                // Starts the one-second progress loop; progressUpdater keeps it going only while
                // playing.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only when playing and this list is the service's; otherwise the play
     * button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPause = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The two playlists are compared with matches, not by identity, so a reloaded copy of the same
     * list still counts as playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The index is set on the list even when no adapter or service exists, so a later play uses
     * it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter and the adapter's list is the same `playlist`; a null
        // item means nothing is sent to the service.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // Set the playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);

            // Start playing
            final Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;
            // When the service is not bound yet, the play intent itself is used to bind;
            // onServiceConnected then updates the UI, so updatePlaybackUi is skipped here.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Stopping needs the time view; the view is then forced visible so it is not left hidden
     * mid-blink.
     */
    private void stopBlinking() {
        if (blinkHandler != null && timeCurrentView != null) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also the only place that looks up the seek bar; the lookup is repeated after onStop clears
     * the field.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" → "Song (A, 1999)". Album "B" and
     * year only → "Song (B, 1999)". Year only → "Song (1999)". A remote item gets a space and its
     * URI appended, and an item without a title uses the URI alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    text = details + ")";
                }
                s = item.isRemote() ? (text.length() > 0 ? text + " " : text) + item.uri : text;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // Even an empty part is formatted into listening_to.
        return getString(R.string.listening_to, s);
    }

    @Override
    public void onStart() {
        // The player type preference is reread on each start.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound only when no bind is done or pending. The cache service is
        // bound on every start and unbound in onStop when cacheBound is set.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            final Intent intent = new Intent(
                    "com.mivorio.dev241078.app226678.audio.action.START",
                    null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // --- Set up event receivers ---------------------------------------------------

        if (audioServiceReceiver == null) {
            // Each receiver is registered once per start and unregistered in onStop (the playlist
            // receiver only once there is a playlist). Broadcasts sent while stopped are missed and
            // are made up for by updatePlaybackUi and onServiceConnected.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // The ringtone receiver listens for the result and error broadcasts of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Still registered from a previous start when onStop kept it while the playlist was null;
        // the null check then prevents a second registration.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the UI up to date for a service that may already be connected.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable list: an EXPANDED status starts another expansion, and a
        // SAVED status reloads the file with the normal maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Radio13941_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only when the manager is neither saving nor expanding, so an expansion result is
        // not overwritten by the older list.
        if (playlistExpandable && playlist != null && !Radio13941_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound; it checks isCancelled
        // between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears bindPending as well, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Kept registered while the playlist is still loading, so its result is not missed.
        if (playlistManagerReceiver != null && playlist != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so they are looked up again after the next start.
        trackTitleView = null;

        seekBar = null;

        hideRefresh();
    }

    @Override
    public void onDestroy() {
        // Cancels any info task and clears the pending item so no dialog is shown after
        // destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        blinkHandler.stop();
        // Unregisters the playlist receiver that onStop kept while the list was still loading.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, not just when the activity stops.
        saveListPosition();

        retainingInstance = false;
    }

    private boolean hasPhone() {
        final TelephonyManager telephonyService =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Assume yes if we can't check ...
        return telephonyService == null ||
                telephonyService.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE;
    }

    // ------- Ringtone support ----------------------------------------------------------

    private static boolean isExternalStorageMounted() {
        // Ringtone files need mounted external storage; setAsRingtoneOrSound checks this first.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * phone present for ringtones. Only then does SetRingtoneService get the item, folder and
     * type.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG
                    ).show();
                } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    final Intent intent = new Intent(
                            this,
                            SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    // Android 6.0 runtime permissions support for ringtones

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no write-settings grant, so the answer is yes.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * The code and index are stored first so the dialog and permission callbacks can pick them up
     * later. With the permission already granted, the work runs at once and the pending values are
     * reset.
     */
    private void requestRingtonePermission(int requestCode, int index) {
        pendingPermissionRequestCode = requestCode;
        pendingRingtoneType = index;
        // Without the permission there are two paths: explain in a dialog and then request, or
        // request directly; either way onRequestPermissionsResult continues.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio13941.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Permission has already been granted
        switch (requestCode) {
            // Maps request codes to RingtoneManager types; any other code does nothing.
            case REQUEST_RINGTONE:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Always explains first. OK opens the system write-settings screen for this package and
     * onActivityResult continues; cancel or back resets the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionRequestCode = requestCode;
        pendingRingtoneType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * The same listener gets both buttons and tells them apart by the `which` argument; back or
     * outside taps reach the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Completing permission request and write settings permission processing.

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                // After the settings screen, the chain continues to the storage permission only if
                // writing is now allowed and a request is still pending; otherwise the pending
                // values are reset.
                if (canWriteSettings()) {
                    if (pendingPermissionRequestCode != -1 && pendingRingtoneType != -1) {
                        requestRingtonePermission(pendingPermissionRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingPermissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted result uses pendingRingtoneType as the row index; after any result, granted
        // or not, both pending values are reset.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the file at
     * the service's path must exist.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute(); the background code reads the activity's playlist and both
         * services through it.
         */
        Radio13941 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist list = activity.playlist;
            boolean itemsChanged = false;

            if (list != null && activity.audioCacheService != null) {
                // Both preferences are read once, so a change during the pass applies only to the
                // next sync.
                final boolean isCachingEnabled = CachePrefs.isCacheEnabled();
                final boolean isQueueEnabled = CachePrefs.isAutoDownloadEnabled();

                // With the audio service present, file checks are combined with the player's
                // state. When the service plays another list, the current item is
                // AudioItem.empty(), which this list's items are compared against.
                if (activity.audioService != null) {
                    final boolean weArePlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = weArePlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    itemsChanged = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean matchesCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A complete entry loses its complete flag when caching is off or
                                // its file is gone. A DOWNLOADED entry becomes complete if its
                                // file is there, otherwise it falls back to NONE.
                                if (cacheItem.complete) {
                                    if (!(isCachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Marked as downloaded: keep it only if the file still exists.
                                    if (isCachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED entries start downloading, but
                                // only for downloadable items that are not live streams.
                                if (isQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!weArePlaying || !matchesCurrentItem)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item of this list is set to STOPPED.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. In any other state the item is
                            // skipped and keeps its state.
                            if (weArePlaying && matchesCurrentItem) {
                                final CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run; entries that are
                    // neither complete nor DOWNLOADED are skipped.
                    final int count = activity.playlist.size();
                    itemsChanged = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (isCachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Don't change the item; it's fine
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Item doesn't need checking
                                        continue;
                                    }
                                    if (isCachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }

            // Reports whether any entry changed, so onPostExecute refreshes the list only when
            // needed.
            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // No refresh after a cancel or when the views are gone.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ----- Control indicator lamps -------------------------------------------------------

    private void setTimeText(String timeText) {
        // The time view is looked up only once; a missing view makes the call do nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is recorded before the view lookup, so it is saved even while the view is
        // missing.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * -1 means take the text colour of the toolbar theme; if that attribute does not resolve,
     * themeColor keeps its previous value. The darker colour is then derived through
     * getAccentColor, and play, pause, stop, title and time are tinted.
     */
    private void applyToolbarColor(int color) {
        // Update the color used for our text
        if (color == -1) {
            // No color given; use the theme's color
            final int resolvedAttr =
                    ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resolvedAttr != 0) {
                color = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, resolvedAttr));
                themeColor = color;
            }
        } else {
            // Use the passed-in color
            themeColor = color;
        }

        // Generate a darker color for the selected list row
        themeColorDark = themeColor;
        final int resolvedAttr =
                ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resolvedAttr != 0) {
            themeColorDark = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, resolvedAttr),
                    themeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbar, int darkToolbar) {
        // A toolbar value of -1 means there is no swatch, so the controls background is left as it
        // is; darkToolbar is still passed on and may itself be -1.
        if (toolbar != -1) {
            toolbarColor = toolbar;

            final LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(darkToolbar);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog, so both cases refresh their content every time their dialog is
        // shown.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // line and text only when its value is non-empty, and is hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        final String noTitle = getString(R.string.track_has_no_title);
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : noTitle);
                    }
                    final View ah = trackInfoView.findViewById(R.id.artist_heading);
                    final View al = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (ah != null) {
                            ah.setVisibility(View.VISIBLE);
                        }
                        if (al != null) {
                            al.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (ah != null) {
                            ah.setVisibility(View.GONE);
                        }
                        if (al != null) {
                            al.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    final View ab = trackInfoView.findViewById(R.id.album_heading);
                    final View bl = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (ab != null) {
                            ab.setVisibility(View.VISIBLE);
                        }
                        if (bl != null) {
                            bl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (ab != null) {
                            ab.setVisibility(View.GONE);
                        }
                        if (bl != null) {
                            bl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    final View ry = trackInfoView.findViewById(R.id.year_heading);
                    final View yl = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (ry != null) {
                            ry.setVisibility(View.VISIBLE);
                        }
                        if (yl != null) {
                            yl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (ry != null) {
                            ry.setVisibility(View.GONE);
                        }
                        if (yl != null) {
                            yl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    final View sh = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View sl = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sh != null) {
                            sh.setVisibility(View.VISIBLE);
                        }
                        if (sl != null) {
                            sl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sh != null) {
                            sh.setVisibility(View.GONE);
                        }
                        if (sl != null) {
                            sl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    final View dh = trackInfoView.findViewById(R.id.description_heading);
                    final View dl = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (dh != null) {
                            dh.setVisibility(View.VISIBLE);
                        }
                        if (dl != null) {
                            dl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, restoring the offset
                            // saved before recreation; a fresh result has already set it to 0.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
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
                        if (dh != null) {
                            dh.setVisibility(View.GONE);
                        }
                        if (dl != null) {
                            dl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            // Every time the progress dialog is shown, a fetch starts for pendingTrackInfoItem.
            // Live streams use StreamInfoTask unless their URI equals lastBadHtml. Remote items
            // use RemoteInfoTask, and assets use AssetInfoTask on an opened file descriptor.
            case DIALOG_PROGRESS: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Skip streams that recently returned bad HTML
                        if (isDifferentBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            final StreamInfoTask.ResultListener processor = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(TrackInfo2 trackResult) {
                                    // A null result is turned into the empty result, and an empty
                                    // result stores the stream URI, so the next request for the
                                    // same stream shows its dialog without querying.
                                    if (trackResult == null) {
                                        trackResult = TrackInfo2.empty();
                                    }

                                    if (trackResult == TrackInfo2.empty()) {
                                        lastBadHtml = item.uri;
                                    }

                                    // Pass along the result to the UI
                                    showTrackInfo(item, trackResult);
                                }
                            };

                            final StreamInfoTask activityTask = new StreamInfoTask(processor);
                            trackInfoTask = activityTask;
                            activityTask.execute(new String[]{item.uri});
                        } else {
                            // It's the same as our last bad HTML; ignore it.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // A non-null result fills the dialog through TrackInfoHandler. A null
                        // result clears the task and pending item, then posts removal of the
                        // progress dialog and a failure toast.
                        final TrackInfoCallback processor = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackResult) {
                                if (trackResult != null) {
                                    // Pass along the result to the UI
                                    new TrackInfoHandler(Radio13941.this, item).onTrackInfo(trackResult);
                                } else {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_PROGRESS);

                                                Toast.makeText(Radio13941.this,
                                                        R.string.err_trackinfo_fail,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        if (!item.isAsset()) {
                            final RemoteInfoTask activityTask = new RemoteInfoTask(processor);
                            trackInfoTask = activityTask;
                            activityTask.execute(new String[]{item.uri});
                        } else {
                            final AssetInfoTask activityTask = new AssetInfoTask(processor);
                            trackInfoTask = activityTask;
                            try {
                                final String linkUri = item.uri;
                                String fileName;
                                // Asset paths are relative to the playlist folder: folder "radio"
                                // and URI "a.mp3" open "radio/a.mp3"; without a folder the URI is
                                // used as is.
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder == null || "".equals(folder)) {
                                    fileName = linkUri;
                                } else {
                                    fileName = folder + "/" + linkUri;
                                }
                                activityTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                // openFd failing ends the request the same way as a null result:
                                // state cleared, progress dialog removed, failure toast.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);

                                            Toast.makeText(Radio13941.this,
                                                    R.string.err_trackinfo_fail,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    // No item to query: only a toast is posted, and the progress dialog stays
                    // until it is cancelled.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Radio13941.this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
            }

            case DIALOG_PROGRESS: {
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and removes the dialog, so the
                // next showDialog creates a fresh one; with no task running, the dialog is only
                // dismissed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progress;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The first call creates the adapter with this activity as its three listeners; later calls
     * swap the list into the existing adapter. The saved scroll position is then restored.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio13941));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Unlike onServiceConnected, auto-play here fires when the service is Preparing or
            // paused on another list. autoPlayTrack is cleared either way, so it is used once.
            if (autoPlayTrack >= 0) {
                final boolean weArePlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.getState() == AudioService.PlaybackState.Preparing || (audioService.isPaused() && !weArePlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    return;
                }
                // The same condition starts track 0 when a refresh is pending; refreshPending is
                // cleared after either branch.
                final boolean weArePlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.getState() == AudioService.PlaybackState.Preparing || (audioService.isPaused() && !weArePlaying)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the maximum age is passed
     * on unchanged.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13941.PlaylistManager.action.LOAD",
                null, this, Radio13941_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    // ----- Track Info -----------------------------------------------------

    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackResult) {
        // The task and pending item are cleared at once. The dialog work is posted to the handler,
        // so it runs on the handler's thread even when the result arrives elsewhere.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, trackResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The result counts as present only when it is non-null and not the very object
     * TrackInfo2.empty() returns. Example: item "Station" with song title "Live set" gives the
     * title "Station", a blank line, then "Live set".
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackResult) {
        final String shoutcast;
        if (trackResult != null && trackResult != TrackInfo2.empty()) {
            final String separator = System.getProperty("line.separator");
            trackInfoTitle = trackResult.getSongTitle().length() > 0 ?
                    item.title + separator + separator + trackResult.getSongTitle() :
                    item.title;
            // The shoutcast section has five lines: online or offline status, current and unique
            // listeners, peak, maximum, and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(trackResult.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackResult.currentListeners),
                            Integer.valueOf(trackResult.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackResult.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackResult.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackResult.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Artist, album and year are blanked, so onPrepareDialog hides those sections for stream
        // results.
        trackInfoDescription = item.description;
    }

    // ----- Error checking -------------------------------------------------------------

    private boolean isDifferentBadHtml(String html) {
        // A null value never counts as different, so a null URI is treated like the last bad one.
        return html != null && !html.equals(lastBadHtml);
    }

/**
 * Removes the progress dialog (3 is DIALOG_PROGRESS) and shows an "unable to get track info"
 * toast.
 */
static final class TrackInfoErrorRunnable implements Runnable {
	final private Radio13941						radio;
	
	TrackInfoErrorRunnable(final Radio13941 radioField) {
		super();
		radio		=	radioField;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info,
							Toast.LENGTH_LONG).
							show();
	}
}

/**
 * Fills the dialog fields from a TrackInfo result using the item's own title and description, then
 * swaps the progress dialog for the info dialog.
 */
static final class TrackInfoHandler implements TrackInfoCallback {
	final private Radio13941						radio;
	final private AudioItem						item;
	
	TrackInfoHandler(final Radio13941 radioField,
										final AudioItem itemField) {
		super();
		radio		=	radioField;
		item		=	itemField;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		// 3 is DIALOG_PROGRESS; the progress dialog is removed before the fields change.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		
		radio.trackInfoTitle	=	item.title;
		if (ti != null) {
			radio.trackInfoArtist	=	ti.artist;
			radio.trackInfoAlbum	=	ti.album;
			radio.trackInfoYear		=	ti.year;
		}
		else {
			radio.trackInfoArtist	=	"";
			radio.trackInfoAlbum	=	"";
			radio.trackInfoYear		=	"";
		}
		radio.trackInfoShoutcast=	"";
		radio.trackInfoDescription	=	item.description;
		
		// The scroll position is reset only after every field is set, and the dialog is shown last.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo	=	true;
		radio.pendingTrackInfoItem = null;
		// 2 is DIALOG_TRACK_INFO; its onPrepareDialog case reads the fields set above.
		radio.showDialog(2);
	}
}

/**
 * Shows the track info dialog from the item's own title and description, with artist, album and
 * year blank. Unlike TrackInfoHandler, it clears pendingTrackInfoItem before the fields are filled.
 */
static final class TrackInfoRunnable implements Runnable {
	final private Radio13941						radio;
	final private AudioItem							item;
	
	TrackInfoRunnable(final Radio13941 radioField,
													final AudioItem itemField) {
		super();
		radio		=	radioField;
		item		=	itemField;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		
		radio.trackInfoTitle	=	item.title;
		radio.trackInfoArtist	=	"";
		radio.trackInfoAlbum	=	"";
		radio.trackInfoYear		=	"";
		radio.trackInfoShoutcast=	"";
		radio.trackInfoDescription	=	item.description;
		
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo	=	true;
		radio.showDialog(2);
	}
}

/**
 * Forwards stream results to showTrackInfo as they are, so a null result reaches fillTrackInfo,
 * which treats it like an empty one. On error, the response text may be kept in lastBadHtml.
 */
static final class TrackLoadListener implements StreamInfoTask.ResultListener {
	final private Radio13941	radio;
	final private AudioItem		item;
	
	
	TrackLoadListener(final Radio13941 triggeredByField,
														final AudioItem playlistItemField) {
		super();
		
		radio		=	triggeredByField;
		item		=	playlistItemField;
	}
	
	@Override
	public final void onResult(final TrackInfo2 ti2) {
		radio.showTrackInfo(item, ti2);
	}
	
	@Override
	public final void onError(final String htmlResp, final int errorCode) {
		// Keep the response only for these error codes
		if ((errorCode == -3) || (errorCode == -1)) {
			radio.lastBadHtml	=	htmlResp;
		}
	}
}
}
