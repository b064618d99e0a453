/*
 * Runs a radio playlist screen. The screen shows a playlist in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and turns button, menu and
 * context-menu actions into intents started on those services. The playlist is either built at
 * once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded through
 * Shoutcastradio_1599840463_77c8f9a0c3_PlaylistManager, whose result comes back as a local
 * broadcast that PlaylistManagerReceiver picks up with getCurrentPlaylist. Service bindings and
 * receivers are set up in onStart and released in onStop, and audio-service broadcasts drive the
 * title, time text, play/pause buttons and the blinking time shown while paused. Track details are
 * fetched by background tasks behind dialog 3 and shown in dialog 2. The pendingRequestType and
 * pendingRequestTrack fields carry a ringtone request across permission prompts, with -1 meaning
 * no request is pending.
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
 * The activity is itself the click listener for the control buttons and the item-click and
 * context-menu listener of PlaylistAdapter. The adapter created in updatePlaylistView therefore
 * reports row clicks to onItemClick and row context menus to onCreateItemContextMenu.
 */
@SuppressWarnings("ResourceType")
public class Shoutcastradio_1599840463_77c8f9a0c3 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity because it is static. isParentReachable asks it,
     * with HIDE_DETAIL_NAV_KEY, whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * These codes are passed as the type in setAudioWithPermission and also serve as the storage
     * permission request code. onRequestPermissionsResult and the switch in setAudioWithPermission
     * map 1 to the ringtone, 2 to the notification sound and 3 to the alarm sound.
     */
    private static final int REQUEST_CODE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_CODE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_STORAGE_ALARM = 3;
    /**
     * The request code for the system write-settings screen. When onActivityResult sees this code,
     * it resumes the ringtone request that was saved before the screen was opened.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context menu group ids. onCreateItemContextMenu uses them as the group and the row position
     * as the item id. onContextItemSelected switches on the group to pick the action and reads the
     * row back from the item id.
     */
    private static final int CONTEXT_MENU_CATEGORY_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CATEGORY_RINGTONE = 1;
    private static final int CONTEXT_MENU_CATEGORY_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_CATEGORY_ALARM = 3;
    private static final int CONTEXT_MENU_CATEGORY_SHARE = 4;
    /**
     * Group ids for the cache actions. Each is handled in onContextItemSelected, which calls
     * either AudioCacheService or AudioService for the row given as the item id.
     */
    private static final int CONTEXT_MENU_CATEGORY_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CATEGORY_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CATEGORY_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_CATEGORY_CACHE_PLAY = 14;
    private static final int CONTEXT_MENU_CATEGORY_CACHE_AUTOPLAY = 15;
    private static final int CONTEXT_MENU_CATEGORY_CACHE_PAUSE = 16;
    private static final int CONTEXT_MENU_CATEGORY_CACHE_STOP = 17;
    private static final int CONTEXT_MENU_CATEGORY_CACHE_RESTART = 18;
    private static final int CONTEXT_MENU_CATEGORY_CACHE_DELETE = 19;
    private static final String HIDE_DETAIL_NAV_KEY = "material";
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and nulled
     * when unregistered. This keeps at most one registration of each receiver alive at a time.
     */
    private Shoutcastradio_1599840463_77c8f9a0c3.AudioServiceReceiver audioReceiver;
    private Shoutcastradio_1599840463_77c8f9a0c3.SetRingtoneReceiver ringtoneReceiver;
    private Shoutcastradio_1599840463_77c8f9a0c3.PlaylistManagerReceiver playlistReceiver;
    private Shoutcastradio_1599840463_77c8f9a0c3.CacheSyncTask cacheSyncTask;
    /**
     * The track whose details are being fetched for dialog 3. It is saved as a Parcelable across
     * recreation so that onCreate can tell a lookup was running. It is cleared when the lookup
     * finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled on each showDialog by onPrepareDialog.
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * An index handed to StationNames.getName for share text when no track text is available. -1
     * means not chosen yet, so onCreate fills it from StationNames.getDefaultIndex.
     */
    int fallbackTitleId = -1;
    /**
     * Text for the track info dialog. These fields are set by the lookup callbacks or by
     * showTrackInfo and saved in onSaveInstanceState. onPrepareDialog hides any row whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A ringtone request waiting on a permission. The type is one of the REQUEST_CODE_STORAGE_*
     * values and the track is a playlist position. Both are -1 when nothing waits, and every path
     * that ends the request resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Read fresh from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * It decides whether onRestart refreshes the list and whether onStop saves it. It is saved
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next updatePlaylistView or audio service connection plays track 0 and then
     * clears the flag. onCreate sets it to false.
     */
    private boolean autoPlayFirst;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept only while the refresh action is in the menu. beginRefreshAnimation and
     * endRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed, so that onCreateOptionsMenu
     * starts the spinner once the item is found. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. It is true only for expandable playlists and is
     * saved across recreation.
     */
    private boolean refreshActionNeeded;
    /**
     * The playlist shown in the list. When it matches the service's playlist it is replaced by the
     * service's own instance, so the list and the player share current index and state.
     */
    private Playlist playlist;
    private CacheConnection cacheHandle;
    /**
     * One Toast is made lazily and reused by showToast. A new message replaces the text of the
     * previous one instead of creating another Toast.
     */
    private Toast toast = null;
    private int accentColor = 0xdfffffff;
    private int controlColor = 0xdfffffff;
    private int controlsBackgroundColor;
    /**
     * Set by the audio connection callback. onStop unbinds only when this is true.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, so a second onStart does not bind again while
     * the first bind has not connected yet.
     */
    private boolean bindPending = false;
    /**
     * Set when the cache connection arrives. onStop unbinds the cache service only then.
     */
    private boolean cacheBound;
    /**
     * Feature switches for the track context menu. Each entry is added, and its selection acted
     * on, only when its switch is true. The ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True while dialog 2 is showing. It is cleared by the dialog's OK and cancel listeners and
     * saved across recreation. It also changes the max age onCreate passes when loading.
     */
    boolean trackInfoShowing;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The last text put in the title view, kept even while the view is null so that it can be
     * saved and restored. The Stopped state and the now-playing handler compare it with the
     * no_track string.
     */
    private String statusText;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * The visibility the next blink tick applies to the time view.
     */
    private boolean blinkVisible = false;

    // Toggles the visibility of the current time view while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies the stored visibility and then flips it, so the time alternates
        // between shown and hidden. Nothing happens until currentTimeView has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity, on the thread that runs its lifecycle. Runnables posted to it run
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    int trackInfoScrollY; // Used when restoring after rotating
    /**
     * The lookup currently running for dialog 3. It is cancelled in onDestroy and when the
     * progress dialog is cancelled, and nulled when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URL of the last stream whose metadata lookup reported an error. It is saved across
     * recreation. A request for the same URL skips the lookup and shows only the item's own text.
     * volatile makes a write seen by any thread that reads it.
     */
    volatile String lastBadUrl;
    /**
     * The track index from the AutoPlayTrack intent extra, where -1 means none. It is used once,
     * by updatePlaylistView or the audio service connection, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The display rotation recorded in onCreate. It stays -1 when no default display is returned.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599840463_77c8f9a0c3_activity_title);
    }

    /**
     * Lowercases the fixed type name and appends a suffix, giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared helper, with the fixed key, whether the parent screen can be navigated to.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, HIDE_DETAIL_NAV_KEY);
    }

    /**
     * The saved Bundle is read in onCreate instead, so this only calls super.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen. It inflates the radio controls, sets up the list, restores saved fields
     * and then either starts a playlist request or builds the playlist from resources. A request
     * already running in the manager is left alone, and only the spinner is shown if it is
     * expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All receivers of this activity register with this local manager, so they only see
        // broadcasts sent inside the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599840463_77c8f9a0c3_activity_title);

        // The stub's layout is swapped for the radio controls before inflating. With NO_ID as the
        // inflated id, the inflated root keeps the id from its own layout. If inflation yields no
        // view, the stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set. Each gets this activity as its click
        // listener, so onClick tells them apart by view id.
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

        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so the default station index is taken on first creation.
        if( fallbackTitleId == -1 ) {
            fallbackTitleId = StationNames.getDefaultIndex(this);
        }

        boolean restartingTrackInfo = false;
        // Reads back what onSaveInstanceState wrote. A saved pendingTrackItem means a track info
        // lookup was running. restartingTrackInfo records that so the playlist load below is given
        // a max age of 0.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restartingTrackInfo = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put back into the title view at once.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A non-negative AutoPlayTrack extra asks for that track to start once both the playlist
        // and the service are available.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play of the first track is off for this activity. Only an AutoPlayTrack extra
        // triggers playback on its own.
        autoPlayFirst = false;

        // While the manager is busy (loading or expanding), no second request is started.
        // Only the flags are recomputed on a fresh start, and the spinner is shown if an expansion
        // is running.
        if (!Shoutcastradio_1599840463_77c8f9a0c3_PlaylistManager.isLoadingOrExpanding(this)) {
            // The track types and files arrays decide whether the playlist must go through the
            // manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840463_77c8f9a0c3_track_types,
                    R.array.Shoutcastradio_1599840463_77c8f9a0c3_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;

                // A normal start passes 86400000 ms, that is 24 hours, as the max age. If track
                // info is showing or was being fetched, 0 is passed instead. The outcome arrives
                // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, and
                // PLAYLIST_NOT_LOADED leads to expandPlaylist.
                final long milliseconds = (!trackInfoShowing && !restartingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(milliseconds);
            } else {
                // A non-expandable playlist is built here from the resource arrays and shown
                // without any service round trip. It uses automatic expand mode, the saved or
                // default shuffle mode and repeat off.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.assetPath = "Shoutcastradio_1599840463_77c8f9a0c3/radio_playlist_40";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Shoutcastradio_1599840463_77c8f9a0c3_track_files,
                        R.array.Shoutcastradio_1599840463_77c8f9a0c3_track_titles,
                        R.array.Shoutcastradio_1599840463_77c8f9a0c3_track_descriptions,
                        R.array.Shoutcastradio_1599840463_77c8f9a0c3_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id. expandPlaylist uses the same id, so playlists
                // from either path carry the same id.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                updatePlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags. After recreation the flags restored from
            // the Bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840463_77c8f9a0c3_track_types,
                        R.array.Shoutcastradio_1599840463_77c8f9a0c3_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            if (Shoutcastradio_1599840463_77c8f9a0c3_PlaylistManager.isExpanding(this)) {
                beginRefreshAnimation();
            }
        }

        // While this screen is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The rotation is read only when the window manager returns a default display.
        final Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyThemeColor to take the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads the content ad again into the same layout when the base activity reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Binds both services and registers the three receivers, then refreshes the playback UI.
     * Everything bound or registered here is released in onStop, except a playlist receiver that
     * is still waiting for its playlist.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is re-read on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with a START action and player type 3, the same value this
        // activity puts on its play requests. bindPending prevents a second bind before the first
        // has connected.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            final Intent serviceIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start. Its connection sets cacheBound, and onStop
        // unbinds the service only if that flag is set.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            // The audio receiver listens for the service's state, text, position, track and error
            // broadcasts. Its onReceive ignores all of them unless the service holds this
            // activity's playlist.
            final IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Shoutcastradio_1599840463_77c8f9a0c3.AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }

        // The ringtone receiver listens for the result and error broadcasts of SetRingtoneService.
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Shoutcastradio_1599840463_77c8f9a0c3.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // Registered only when onStop left no receiver, which happens when the playlist had not
        // arrived yet.
        if (playlistReceiver == null) {
            final IntentFilter plmIntentFilter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840463_77c8f9a0c3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plmIntentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840463_77c8f9a0c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plmIntentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840463_77c8f9a0c3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plmIntentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840463_77c8f9a0c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plmIntentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840463_77c8f9a0c3.PlaylistManager.broadcast.ERROR");
            plmIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, plmIntentFilter);
            }
        }

        // Refreshes the title, time and buttons from the service when it is already known. While
        // audioService is null this does nothing, and the connection callback calls it again.
        updatePlaybackUi();
    }

    /**
     * Saves the list's scroll position and playback fields to preferences every time the screen
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    /**
     * Sets retainingInstance, which onPause clears.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return to an expandable playlist, the manager's stored status picks the step. EXPANDED
     * runs the expansion again, and SAVED reloads with a 24 hour max age. Any other status leaves
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Shoutcastradio_1599840463_77c8f9a0c3_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Releases in turn the playlist save, the cache sync task, both service bindings, the
     * receivers and the cached views, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Store playlist in file...
        if (playlistExpandable && playlist != null && !Shoutcastradio_1599840463_77c8f9a0c3_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding, so a second
            // write of the playlist file does not overlap a running one.
            savePlaylistState();
        }

        // The sync task reads this activity's fields on a worker thread, so it is cancelled here.
        // Its loop stops at the next item once isCancelled is true.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing bindPending together with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and nulled, so a stopped activity ignores broadcasts and
        // onStart registers fresh ones. The playlist receiver waits for a playlist.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Kept registered while the playlist is still loading, so its result is not missed.
        if (playlistReceiver != null && playlist != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references makes the next updatePlaybackUi, setTrackTitle or Stopped
        // broadcast look the views up again. updatePlaybackUi sets the title only when
        // trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner if the menu item exists and clears progressPending either way.
        endRefreshAnimation();
    }

    /**
     * Cancels any running track info lookup, drops the service reference, stops the blinker and
     * unregisters a playlist receiver that onStop kept, before calling super.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // The binding itself was already released in onStop. Here only the reference is cleared.
        audioService = null;

        // Stops the paused-time blinking so no more ticks reach the views after destruction.
        blinker.stop();
        // This catches the receiver onStop left registered because the playlist had not loaded.
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Saves the fields onCreate reads back, under the same keys. The track info texts are saved
     * even when the dialog is closed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup runs. onCreate treats its presence as a lookup in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog view so that onPrepareDialog can scroll
        // back to it after recreation.
        if (trackInfoShowing && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        // The menu and spinner flags are saved so the recreated menu again shows the refresh item
        // and, if needed, the spinner.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * A background of -1 means no colour, so the controls keep their current background. The
     * foreground goes to applyThemeColor, where -1 again means the theme colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColor(foregroundColor);
    }

    /**
     * Runs on return from the system write-settings screen. If the permission is now granted, the
     * request saved by requestWriteSettingsPermission continues into the storage permission step.
     * Otherwise the request is dropped. super is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    this.setAudioWithPermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the type that setAudioWithPermission passed to requestPermissions, so
     * each code maps to a RingtoneManager type, and the track comes from pendingRequestTrack. A
     * denial or an empty result simply drops the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_STORAGE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Both pending fields are reset after every code, including codes handed to super, so a
        // request is tried at most once per permission answer.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Inflates the radio menu and then keeps or removes the share and refresh items according to
     * the flags, before handing the menu to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown in the toolbar with the share
        // icon. Otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item is kept only while the refresh action is wanted. A spinner asked for
        // before the menu existed starts now that the item is found.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                beginRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar and overflow items. handled starts as true, and the shuffle items, the
     * repeat items without a playlist and any unknown id set it to false so that super also sees
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // No current-track lookup is done here. The item only shows a long toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            // Saves the scroll position and then starts a new expansion. The spinner runs until
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Share text is chosen in order. First comes the service's now-playing text, followed
            // by the uri when the current item is remote. Next comes the selected playlist item
            // through buildNowPlayingText, and last the station name. Example: now-playing "Song
            // A" on a remote item with uri U gives listening_to("Song A"), a space, then U.
            case R.id.share:
                String msg = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlayingTitle);
                    } else {
                        msg = "";
                    }

                    final AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A current index of -1 means nothing is selected, so the station name
                    // fallback below is used.
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                } else {
                    msg = "";
                }

                // An empty message falls back to listening_to with the name that StationNames
                // gives for fallbackTitleId.
                if ( msg.length() == 0 ) {
                    msg = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleId));
                }

                final Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);

                break;

            // After setting the mode, handled stays false so the item also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat modes are set only when a playlist exists. Without one the item goes on to
            // super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        // Anything not handled here falls through to the base activity.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control clicks by view id. Every service call is guarded by audioService, so
     * clicks do nothing before the service connects.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            // Play hands this activity's playlist to the service and asks it to play the
            // playlist's current index, or index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getAnalyticsEvent();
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
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Plays the tapped row. Negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // This is called by the click listener in the RecyclerView.Adapter
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id and a category as its group, and
     * onContextItemSelected reads both back. Nothing is added for an invalid position. The
     * ringtone entry appears only when hasTelephony reports a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_CATEGORY_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_CATEGORY_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_CATEGORY_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_CATEGORY_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_CATEGORY_SHARE, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * The item id is the row position and the group picks the action. Every handled group returns
     * true. An unknown group, or an id of -1, goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                // Sets the track and opens the progress dialog. onPrepareDialog for dialog 3 then
                // starts the lookup for pendingTrackItem.
                case CONTEXT_MENU_CATEGORY_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Ringtone, notification and alarm share one path. With write-settings access the
                // storage step runs at once. Otherwise the user is first sent to the system
                // settings screen, and onActivityResult resumes the request.
                case CONTEXT_MENU_CATEGORY_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(REQUEST_CODE_STORAGE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_STORAGE_RINGTONE, position);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_CATEGORY_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(REQUEST_CODE_STORAGE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_STORAGE_NOTIFICATION, position);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_CATEGORY_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(REQUEST_CODE_STORAGE_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_STORAGE_ALARM, position);
                        }
                    }
                    break;
                }

                // Shares the chosen row's text. Without a playlist or without the row, a toast is
                // shown and no intent is sent.
                case CONTEXT_MENU_CATEGORY_SHARE: {
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String msg = buildNowPlayingText(audioItem);

                                if ( msg.length() == 0 ) {
                                    msg = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleId));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                // Download-and-play applies only to downloadable items that are not live streams.
                // The play request for this row is wrapped in a PendingIntent and handed, together
                // with the uri, to the cache service. When that service is not bound, the same
                // request goes as a DOWNLOAD start intent.
                case CONTEXT_MENU_CATEGORY_CACHE_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Both PendingIntents get their own code from RequestCodes.next(), so
                            // the play intent and the manager's load intent are kept as two
                            // separate PendingIntents.
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;

                            final String title = audioItem.title;

                            final Intent actionIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
                            actionIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
                            actionIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                actionIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            actionIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840463_77c8f9a0c3_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                actionIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                            }

                            final Intent loadIntent = Shoutcastradio_1599840463_77c8f9a0c3_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599840463_77c8f9a0c3_playlist.json");
                            actionIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // Flag 0 keeps the default PendingIntent behaviour for the play
                            // request built above.
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);

                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Use start service vs. bound service
                                    final Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Plain download of downloadable, non-stream items. It calls the bound service
                // directly, or starts the cache service with AUTOPLAY false when the service is
                // not bound.
                case CONTEXT_MENU_CATEGORY_CACHE_DOWNLOAD: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            final Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs the bound cache service. Without it nothing happens.
                case CONTEXT_MENU_CATEGORY_CACHE_CANCEL: {
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_CATEGORY_CACHE_PLAY: {
                    playTrack(position);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }

                case CONTEXT_MENU_CATEGORY_CACHE_AUTOPLAY: {
                    playTrack(position);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when this row is the current track of the playlist the
                // service holds. Auto play is switched off first.
                case CONTEXT_MENU_CATEGORY_CACHE_PAUSE: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_CATEGORY_CACHE_STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }

                    break;
                }

                // For the current track, the service position is reset and the saved cache
                // progress is set to 0. For any other row only the cache progress is reset. The
                // list redraws if either happened.
                case CONTEXT_MENU_CATEGORY_CACHE_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);

                            changed = true;
                        }

                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }

                    break;
                }

                // Deletes the row's cache entry through the bound service, or through a DELETE
                // start intent when the service is not bound.
                case CONTEXT_MENU_CATEGORY_CACHE_DELETE: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                final Intent deleteCacheIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteCacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                                startService(deleteCacheIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            // We handled it so prevent further processing
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Creates the managed dialogs. Dialog 2 shows track info, and dialog 3 is the indeterminate
     * progress shown during a lookup. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The view is inflated once per created dialog and kept in trackInfoView so that
            // onPrepareDialog can fill it. OK and cancel both mark the dialog as closed.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            // Cancelling the progress dialog stops the lookup and forgets the track.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // builds a fresh one.
                            removeDialog(3);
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
     * Runs on every showDialog. For dialog 2 it copies the trackInfo fields into the view. For
     * dialog 3 it starts the lookup for pendingTrackItem, choosing a stream, asset or remote task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

         if (id == 2) {
            // Each detail block, made of heading, divider and text, is shown only when its field
            // is non-empty and hidden otherwise. The title instead falls back to the
            // track_has_no_title string.
            if (trackInfoShowing && trackInfoView != null) {
                TextView tv;
                View view;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    tv.setText(title);
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                final View artistBottomLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (artistBottomLine != null) artistBottomLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (artistBottomLine != null) artistBottomLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                final View albumBottomLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (albumBottomLine != null) albumBottomLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (albumBottomLine != null) albumBottomLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                final View yearBottomLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (yearBottomLine != null) yearBottomLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (yearBottomLine != null) yearBottomLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastBottomLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (shoutcastBottomLine != null)
                        shoutcastBottomLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (shoutcastBottomLine != null) shoutcastBottomLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionBottomLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (descriptionBottomLine != null)
                        descriptionBottomLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out. It
                        // restores trackInfoScrollY, which onSaveInstanceState captured and
                        // showTrackInfo resets to 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (view != null) view.setVisibility(View.GONE);
                    if (descriptionBottomLine != null)
                        descriptionBottomLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Without a pending item, the else branch below removes the progress dialog and shows
            // an error toast.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A stream: fetch the metadata unless this URL is the one that last failed
                    if (isDifferentLastBad(trackItem.uri)) {
                        pendingTrackItem = trackItem;

                        StreamInfoTask.ResultListener onCompletionListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackInfo2 trackResult) {
                                showTrackInfo(trackItem, trackResult);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Recording the failed URL makes the next request for the same
                                // stream skip the lookup.
                                lastBadUrl = url;
                            }
                        };

                        final StreamInfoTask streamInfoTask = new StreamInfoTask(onCompletionListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.uri});
                    } else {
                        // For the URL that last failed, only the item's own title and description
                        // are shown.
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                } else {
                    // Files and remote tracks share one callback, which fills the fields, closes
                    // the progress dialog and opens dialog 2.
                    pendingTrackItem = trackItem;

                    final TrackInfoCallback onCompletionListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            if (trackInfo != null) {
                                // An empty or missing title from the lookup falls back to the
                                // playlist item's own title.
                                trackInfoTitle = (trackInfo.title != null && trackInfo.title.length() > 0) ? trackInfo.title : trackItem.title;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoArtist = trackInfo.artist;
                                trackInfoYear = trackInfo.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                            } else {
                                trackInfoTitle = trackItem.title;
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                            }

                            // The progress dialog is removed and the lookup state cleared before
                            // trackInfoShowing is set and dialog 2 is shown, so onPrepareDialog(2)
                            // sees the new values.
                            removeDialog(3);
                            pendingTrackItem = null;
                            trackInfoTask = null;
                            trackInfoShowing = true;

                            showDialog(2);
                        }

                        // On failure dialog 2 still opens, with only the playlist item's title and
                        // description.
                        public void onTaskFailed(int errorCode, String errorMessage) {
                            trackInfoTitle = trackItem.title;
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;

                            removeDialog(3);
                            pendingTrackItem = null;
                            trackInfoTask = null;
                            trackInfoShowing = true;

                            showDialog(2);
                        }
                    };

                    // Assets are opened by path, with the playlist folder in front when one is
                    // set. Example: folder "radio" and uri "a.mp3" open "radio/a.mp3".
                    if (trackItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(onCompletionListener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String fileName = trackItem.uri;
                            final String audioFolder = (playlist != null) ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        trackInfoTitle = trackItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;

                                        Toast.makeText(Shoutcastradio_1599840463_77c8f9a0c3.this, R.string.error_getting_local_audio_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any item that is neither a live stream nor an asset is looked up by its
                        // uri.
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(onCompletionListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);

                            Toast.makeText(Shoutcastradio_1599840463_77c8f9a0c3.this, R.string.error_unexpected_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" and leaves out empty parts. It adds the uri after a
     * space for remote items, uses the uri alone when there is no title, and wraps the result in
     * the listening_to string. Example: title "Song", album "Best", year "1999" and no artist give
     * "Song (Best, 1999)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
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
                    title = details + ")";
                }

                // A remote item gets its uri after the title and a space. A local item keeps the
                // title alone.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * A colour of -1 means the text colour of the toolbar theme is used. If the theme attribute is
     * not found, accentColor keeps its previous value. controlColor is derived from the theme's
     * accent, with accentColor as fallback, while the views below are all tinted with accentColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        controlColor = accentColor;
        final int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            controlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN paints the icon's opaque pixels in the given colour and keeps its shape.
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * is valid, that the item is not a live stream and, for ringtones, that the device has
     * telephony. Each failure shows a toast naming the sound type. On success SetRingtoneService
     * is started with the item, the folder and the type.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    // getRingtoneTypeName is called only with the three RingtoneManager types
                    // passed in by callers, so it does not throw on these paths.
                    if ( audioItem.type.isLiveStream() ) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily, because onCreate does not fetch it and the view may be
     * absent in this layout.
     */
    private void setTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist's current index and hands the playlist to the service. It then starts
     * play at this position with auto play off. The adapter item is read only to check that the
     * row exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Nulling the view makes updatePlaybackUi set the title again from the service's
            // now-playing text.
            trackTitleView = null;

            // When the service is not bound yet, the play intent is also used to bind. The
            // connection callback then updates the UI.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The text is stored in statusText even when no view is found, so it is still saved and
     * restored.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stores the request, then asks for storage permission when it is missing. An explanation
     * dialog comes first when the platform suggests one. It then returns and waits for
     * onRequestPermissionsResult. With the permission already granted, it sets the sound now and
     * clears the request. The type doubles as the permission request code.
     */
    private void setAudioWithPermission(int type, int position) {
        this.pendingRequestType = type;
        this.pendingRequestTrack = position;

        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1599840463_77c8f9a0c3.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            // Don't do anything, the result will come back in onRequestPermissionResult
            return;
        }

        // The type is one of the three REQUEST_CODE_STORAGE_* values, which map to the three
        // RingtoneManager types.
        switch (type) {
            case REQUEST_CODE_STORAGE_RINGTONE:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_STORAGE_NOTIFICATION:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_STORAGE_ALARM:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        // All done
        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * Stores the request and asks the user. OK opens the system write-settings screen for this
     * package, and the answer arrives in onActivityResult with REQUEST_WRITE_SETTINGS. Cancel,
     * dismissal or any other button clears the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingRequestType = type;
        this.pendingRequestTrack = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * Clears the lookup state at once. Then, on the handler, it removes dialog 3 and fills the
     * fields from a stream result before showing dialog 2. For a null or empty result only the
     * item's title and description are shown, and artist, album and year are always blank for
     * streams.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackResult) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (trackResult != null && trackResult != TrackInfo2.empty()) {
                        // Any non-zero status counts as online.
                        final int messageId = trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        final String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title goes below the item title, after two line
                        // separators. Example: item "Station" and song "X" give "Station", a blank
                        // line, then "X".
                        trackInfoTitle = (trackResult.getSongTitle().length() > 0) ? trackItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle() : trackItem.title;
                        trackInfoShoutcast = getString(messageId) + lineSeparator +
                                getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackResult.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A new result starts the dialog at the top, not at a scroll offset left from
                    // a previous dialog.
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;

                    showDialog(2);

                    isDifferentLastBad(trackItem.uri);
                }
            });
        }
    }

    /**
     * Returns true when the URL is non-null and differs from lastBadUrl. A null URL gives false,
     * and with no failure recorded any non-null URL gives true.
     */
    private boolean isDifferentLastBad(final String urlAttempted) {
        boolean different = false;

        if (urlAttempted != null) {
            if (lastBadUrl == null || !urlAttempted.equals(lastBadUrl)) {
                different = true;
            }
        }

        return different;
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value. Back or an
     * outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Before Android M there is no runtime write-settings check, so access is taken as granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony. A null manager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Play and pause are shown as alternatives. Pause is visible only when active is true and the
     * service holds this playlist, and play is visible otherwise. The stop button is not touched.
     */
    private void updatePlaybackControls(final boolean active) {
        final boolean playing = (active && isPlaylistActive());

        {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                if (playing) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist. While playing, it schedules
     * progressUpdater one second ahead to keep the time moving.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int currentPosition = audioService.getPosition();
                // The service reports -1 when it has no position, which shows as "0:00".
                final String positionText = (currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00";
                setTimeText(positionText);

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlaybackControls(audioService.isPlaying());
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist matches
     * it. Most service commands here are gated on this check.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Expands the refresh item's action view to show progress. When the menu item is not there
     * yet, it records the request in progressPending so onCreateOptionsMenu can start it.
     */
    private void beginRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            progressPending = false;
        } else {
            // Couldn't do this right now, so we need to wait for it...
            progressPending = true;
        }
    }

    /**
     * Collapses the spinner if the item exists. progressPending is cleared either way, so a stale
     * request does not restart it.
     */
    private void endRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is started, so
     * the slot already holds it when the service handles the intent.
     */
    private void savePlaylistState() {
        final Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840463_77c8f9a0c3.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599840463_77c8f9a0c3_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840463_77c8f9a0c3_playlist.json");
        Shoutcastradio_1599840463_77c8f9a0c3_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the top fully visible row, the playback state name and the current track in this
     * activity's private preferences, which restoreScrollPosition reads. commit writes them before
     * returning.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, and it is stored as row 0.
            if (topPosition == -1) {
                topPosition = 0;
            }
            final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // finishes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The first call creates the adapter, with this activity as item-click and context-menu
     * listener. Later calls swap the playlist in. It then restores the scroll position and handles
     * any pending auto play once both playlist and service exist.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599840463_77c8f9a0c3));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean playlistActive;
            // A pending AutoPlayTrack index plays when the service is stopped, or when it is
            // paused on another playlist. It is used up either way. autoPlayFirst works the same
            // way with track 0.
            if (autoPlayTrack >= 0) {
                playlistActive = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                playlistActive = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * The saved preference wins. Otherwise the playlist's mode is used, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode value = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (value == null) {
            if (playlist != null) {
                value = playlist.shuffleMode;
            } else if (audioService != null) {
                value = audioService.getShuffleMode();
            } else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return value;
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE. Only
     * a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object. It stores the mode under PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }

        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
        }

        final SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A preferences file shared by name, as opposed to the per-activity preferences used for the
     * scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Empty or null messages are skipped.
     */
    private void showToast(final String message) {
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
     * Places a playlist with the same asset path, id and modes as onCreate's in the manager's
     * static slot, built without the resource arrays. It then starts EXPAND with the resource
     * array ids and the playlist file name. The spinner starts here and stops on PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent expanderIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840463_77c8f9a0c3.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1599840463_77c8f9a0c3_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Shoutcastradio_1599840463_77c8f9a0c3/radio_playlist_40";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Shoutcastradio_1599840463_77c8f9a0c3_PlaylistManager.setCurrentPlaylist(expander.build());

        expanderIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840463_77c8f9a0c3_track_files);
        expanderIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840463_77c8f9a0c3_track_titles);
        expanderIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840463_77c8f9a0c3_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840463_77c8f9a0c3_track_types);

        expanderIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840463_77c8f9a0c3_playlist.json");
        // Asks the manager to write the playlist file after expanding, so a later loadPlaylist can
        // find it.
        expanderIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expanderIntent);

        beginRefreshAnimation();
    }

    /**
     * Starts the manager's LOAD action for the playlist file with the given max age. The outcome
     * is broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        final Intent loadIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840463_77c8f9a0c3.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599840463_77c8f9a0c3_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840463_77c8f9a0c3_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    // Brings a newly loaded playlist in line with the one the audio service is playing
    private void syncServicePlaylist(final Playlist loadedList) {
        // When the service holds another instance of the same playlist, the playing item is
        // located in the loaded list, and a valid index is copied over. A playlist that is not the
        // same leaves the service untouched. Otherwise the loaded list takes the service's state
        // and becomes its playlist.
        if (audioService != null && loadedList != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != loadedList) {
                    if (!servicePlaylist.isSamePlaylist(loadedList)) {
                        return;
                    }

                    // The service's own index is trusted only while it still names the playing
                    // item. Otherwise the item is looked up in the loaded list, first by item and
                    // then by uri, and -1 means it was not found.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        final AudioItem nowPlayingTrack = audioService.getCurrentItem();
                        if (nowPlayingTrack != null) {
                            currentTrack = loadedList.indexOf(nowPlayingTrack);
                            if (currentTrack == -1) {
                                currentTrack = loadedList.indexOfUri(nowPlayingTrack.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (loadedList.isValidIndex(currentTrack)) {
                        loadedList.setCurrentIndex(currentTrack);
                    }
                }

                // Copies the service's playback state into the list, so the loaded list reflects
                // whether the player is playing, paused or stopped.
                loadedList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedList);
            audioService.playerType = 3;
        }
    }

    /**
     * Reposts itself every 1000 ms while the service plays. It updates the seek bar when there is
     * one, and the time text, where a position of -1 shows "0:00". Rescheduling stops once
     * isPlaying is false.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    seekBar.setProgress(currentPosition);
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Only the MEDIA_MOUNTED state counts as mounted, so a read-only mount does not count.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Scrolls to the top row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        // Get the scroll position
        final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            final int index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Turns audio service broadcasts into UI updates. STATE_CHANGED drives controls, time text,
     * seek bar and blinking, then redraws the list. POSITION_CHANGED moves the seek bar and time
     * text. NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen only follows its own
            // playback.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);

                // A missing or unknown state name makes valueOf throw.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackControls(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    }

                    case Playing: {
                        updatePlaybackUi();

                        updatePlaybackControls(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // While paused, the play button returns and the time text starts blinking.
                    case Paused: {
                        updatePlaybackControls(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }

                    // The seek bar is looked up here because onStop nulls it. The title is cleared
                    // unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlaybackControls(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A title showing no_track is left as it is. Any other text is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                // The list redraws after every state change, so row indicators follow playback.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * Takes the service from the binder's weak reference and switches it to the shared cache file.
     * It then merges this screen's own cache file into it and starts CacheSyncTask to check the
     * entries against the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service binder contains a weak reference to the AudioCacheService
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The file is switched before the merge, so this screen's entries are merged into the
            // shared cache file.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599840463_77c8f9a0c3_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1599840463_77c8f9a0c3.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flags are cleared here. audioCacheService keeps its reference.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * After binding, it refreshes the UI and starts blinking if the service is paused on this
     * playlist. It then reconciles playlists and finally runs any pending auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service binder contains a weak reference to the AudioService
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Update playlist from service
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        // Adopting the service's instance means the list and the player share the
                        // current index and state.
                        playlist = serviceList;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending AutoPlayTrack plays only when the service is stopped, or paused on
                // another playlist, and is used up either way. autoPlayFirst plays track 0 without
                // that check.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);

                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only serviceBound is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the manager's results. A loaded or expanded playlist replaces the current one and
     * is synced with the service. A missing one triggers expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840463_77c8f9a0c3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds one matching the old list, and in that case the service gets
                // the new list below.
                boolean activeAtStart = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Every loaded list has repeat forced off and shuffle taken from getShuffleMode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedList = Shoutcastradio_1599840463_77c8f9a0c3_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    // The loaded list is written back through the manager at once.
                    savePlaylistState();

                    if (activeAtStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840463_77c8f9a0c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so one is built by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840463_77c8f9a0c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean activeAtStart = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedList = Shoutcastradio_1599840463_77c8f9a0c3_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    if (activeAtStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                endRefreshAnimation();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840463_77c8f9a0c3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840463_77c8f9a0c3.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner. Other statuses are ignored, and an
                // unknown status name makes valueOf throw.
                final String statusString = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            endRefreshAnimation();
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

            } else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * A background pass over the playlist that reconciles cache entries with the files on disk and
     * with what the service is playing. It returns whether anything changed, and onPostExecute
     * redraws the list if so.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute. doInBackground reads this activity's fields through it on the worker
         * thread.
         */
        Shoutcastradio_1599840463_77c8f9a0c3 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(final Object[] args) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // With the availability check off, every complete or DOWNLOADED entry is treated
                // as having no file.
                final boolean availableCheckActive = CachePrefs.isCacheEnabled();
                final boolean autoDownloadActive = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isActiveList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, nowPlayingTrack is
                    // AudioItem.empty(), which isSameAs compares against.
                    AudioItem nowPlayingTrack = isActiveList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;

                            final boolean isNowPlaying = audioItem.isSameAs(nowPlayingTrack);

                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A complete entry stays complete only when the check is on and
                                // its file name is non-empty and names an existing file. Otherwise
                                // it is marked incomplete.
                                if (cacheItem.complete) {
                                    boolean trackExists = availableCheckActive;
                                    if (trackExists && activity.audioCacheService != null) {
                                        final String fileName = cacheItem.fileName;
                                        if (fileName == null || fileName.length() == 0) {
                                            trackExists = false;
                                        } else {
                                            final String filePath = activity.audioCacheService.getFilePath(fileName);
                                            final File file = new File(filePath);
                                            if (!file.exists()) {
                                                trackExists = false;
                                            }
                                        }
                                    } else {
                                        trackExists = false;
                                    }

                                    if (!trackExists) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean trackExists = availableCheckActive;
                                    if (trackExists && activity.audioCacheService != null) {
                                        final String fileName = cacheItem.fileName;
                                        if (fileName == null || fileName.length() == 0) {
                                            trackExists = false;
                                        } else {
                                            final String filePath = activity.audioCacheService.getFilePath(fileName);
                                            final File file = new File(filePath);
                                            if (!file.exists()) {
                                                trackExists = false;
                                            }
                                        }
                                    } else {
                                        trackExists = false;
                                    }

                                    if (!trackExists) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setComplete(uri, true);
                                    }

                                    changed = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto download on, QUEUED items that are downloadable and
                                // not live streams start downloading. PLAYING or STREAMING entries
                                // that are not the current track of the active playlist are set to
                                // STOPPED.
                                if (autoDownloadActive && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isActiveList || !isNowPlaying) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The current track of the active playlist gets STREAMING, PLAYING or
                            // PAUSED from the service. In any other service state, continue skips
                            // setting changed.
                            if (isActiveList && isNowPlaying) {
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

                                changed = true;
                            }
                        }
                    }
                } else {

                    // Without a bound audio service, only the file checks run and no playing
                    // states are touched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.complete) {
                                    boolean trackExists = availableCheckActive;
                                    if (trackExists && activity.audioCacheService != null) {
                                        final String fileName = cacheItem.fileName;
                                        if (fileName == null || fileName.length() == 0) {
                                            trackExists = false;
                                        } else {
                                            final String filePath = activity.audioCacheService.getFilePath(fileName);
                                            final File file = new File(filePath);
                                            if (!file.exists()) {
                                                trackExists = false;
                                            }
                                        }
                                    } else {
                                        trackExists = false;
                                    }

                                    if (!trackExists) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean trackExists = availableCheckActive;
                                    if (trackExists && activity.audioCacheService != null) {
                                        final String fileName = cacheItem.fileName;
                                        if (fileName == null || fileName.length() == 0) {
                                            trackExists = false;
                                        } else {
                                            final String filePath = activity.audioCacheService.getFilePath(fileName);
                                            final File file = new File(filePath);
                                            if (!file.exists()) {
                                                trackExists = false;
                                            }
                                        }
                                    } else {
                                        trackExists = false;
                                    }

                                    if (!trackExists) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setComplete(uri, true);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The result is the Boolean returned by doInBackground. A cancelled task, or a missing
            // list, skips the redraw.
            final Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
