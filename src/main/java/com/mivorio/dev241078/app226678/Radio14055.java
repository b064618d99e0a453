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
 * The three listener interfaces route input back here: onClick handles the control buttons,
 * onItemClick plays a tapped row, and onCreateItemContextMenu builds the long-press menu whose
 * choices come back through onContextItemSelected.
 */
public class Radio14055 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Filled from the binder in audioServiceConnection and set to null in onDestroy; it stays null
     * until the first bind completes, so every method that uses it checks for null first.
     */
    private AudioService audioService;
    /**
     * Filled when the cache service connects. When it is null, the cache actions in
     * onContextItemSelected fall back to sending DOWNLOAD or DELETE intents to AudioCacheService
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set only in cacheServiceConnection and read by onStop, so unbindService is called for the
     * cache connection only after it has actually connected.
     */
    private boolean cacheServiceBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreate builds it from resources or the manager broadcasts a loaded or expanded
     * playlist. It can be replaced by the manager's playlist or by the service's own copy, and the
     * adapter is pointed at each replacement so rows and playback refer to one object.
     */
    private Playlist playlist;

    /**
     * Held only when onCreateOptionsMenu keeps the refresh item; with it null,
     * startRefreshProgress and stopRefreshProgress can only record the refreshProgressActive flag.
     */
    private MenuItem refreshMenuItem;
    int themeColor = -1;

    private CacheConnection playlistTask;
    /**
     * A new task is created each time the cache service connects, and onStop cancels and drops it
     * so its per-track loop stops at the next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;

    // Preference keys for the saved list position
    private static final String PLAYLIST_INDEX = "listIndex";
    /**
     * saveListPosition writes these two keys beside PLAYLIST_INDEX, while restoreListPosition
     * reads back only the index.
     */
    private static final String PLAYLIST_PLAYER_STATE = "playerState";
    private static final String PLAYLIST_CURRENT_TRACK = "currentTrack";

    /**
     * These values serve both as the requestType chosen from the context menu and as the request
     * code passed to ActivityCompat.requestPermissions, so onRequestPermissionsResult can map the
     * code straight back to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Passed to startActivityForResult when opening the system write-settings screen;
     * onActivityResult matches it to resume the stored ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Both are -1 when nothing is pending. They carry the request type and the chosen track across
     * the write-settings screen and the storage permission dialog; despite its name,
     * pendingRingtoneType holds the track index, which is passed on as setRingtone's first
     * argument. Every outcome resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    /**
     * True when refresh progress was asked for before refreshMenuItem existed; onCreateOptionsMenu
     * starts the progress then. It survives recreation through the saved instance state.
     */
    private boolean refreshProgressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
     * is expandable and is restored from saved state otherwise.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays; when true the playlist
     * goes through the manager, so onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false on every onPause.
     */
    private boolean retainingInstance;

    //////////////////////////////////////////////////////////////////////////////////////////
    // Audio service
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued so a second onStart does not bind again before the
     * connection arrives; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * When true, the next refreshList or service connection plays track 0. onCreate sets it false,
     * and each of those paths sets it false after checking.
     */
    private boolean needsAutoPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * onServiceConnected or refreshList first sees both a playlist and a service consumes it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * These flags control which context menu entries are added: ringtone, notification and alarm
     * start false so those entries are left out, while per-track sharing starts true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the options menu shows share as an always-visible action with an icon; when
     * false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareActionEnabled = true;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Found lazily: onCreate and updateControlButtons both look a button up only when its field is
     * still null, so a reference found once is reused.
     */
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Replaced from PodcastPreferences on every onStart, so a preference changed while the
     * activity was stopped takes effect on return.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private static boolean firstRun = true;
    /**
     * Starts as an ARGB value with alpha 0xdf and is replaced in applyToolbarColor from the
     * toolbar theme or the supplied swatch color.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    private int swatchColor;
    /**
     * Holds the visibility the blinker will apply next; each blinker run applies it and then flips
     * it.
     */
    private boolean titleVisible = false;
    /**
     * Static, so every instance of this activity asks the same checker in isParentReachable.
     */
    private static ParentChecker linkChecker = new ParentChecker();


    ////////////////////////////////////////////////////////////////////////////////////////
    // Metadata
    TrackInfoTask metadataTask;
    /**
     * The track whose metadata is being fetched. It is set before DIALOG_METADATA_PROGRESS is
     * shown, parcelled in onSaveInstanceState so a recreated activity knows a fetch was cut short,
     * and cleared when a result arrives or the progress dialog is cancelled.
     */
    AudioItem pendingAudioItem;
    /**
     * Holds the url of the last stream whose info request reported an error. isNewStatus compares
     * against it, so asking again for that same stream shows the item's own details without
     * starting another StreamInfoTask. It is kept across recreation under its saved-state key.
     */
    volatile String lastStatusHtml;

    /**
     * Content view of DIALOG_TRACK_INFO, inflated in onCreateDialog and filled from the trackInfo
     * fields each time onPrepareDialog runs.
     */
    private View trackInfoView;

    /**
     * True while the track info dialog is open; the OK button and cancel both clear it. When
     * restored as true, onCreate reloads the playlist with a maximum age of 0.
     */
    boolean trackInfoShowing;
    /**
     * Scroll offset of the track info text. onSaveInstanceState reads it from the dialog's scroll
     * view, onPrepareDialog reapplies it, and each new result resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * The dialog text fields. onPrepareDialog hides a section's heading, line and text when its
     * value is null or empty, and shows a placeholder instead when the title is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Ids used with showDialog, onCreateDialog and onPrepareDialog; the progress dialog is removed
     * after each fetch so it is created again next time.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA_PROGRESS = 3;

    ////////////////////////////////////////////////////////////////////////////////////////////

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * LocalBroadcastManager delivers only within this app's process; all three receivers are
     * registered with it in onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Created with the activity on the main thread, so runnables posted from the metadata
     * callbacks run there and can touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Last text passed to setTitleText. It is saved across recreation and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;


    /////////////////////////////////////////////////////////////////////////////////
    // Lifecycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers receivers with it and onDestroy unregisters
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio14055_activity_title);

        // Initialize music controls on layout.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub. setInflatedId with View.NO_ID leaves the
        // inflated root with the id from its own layout, and a null result hides the stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Control buttons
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

        // findViewById is not null-checked here, so audio_main must contain the recycler view; the
        // layout manager set next is also the one saveListPosition and restoreListPosition read.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a metadata fetch was underway at recreation; together with
        // trackInfoShowing it makes the playlist load below ignore its saved copy's age.
        boolean wasShowingMetadata = false;

        // themeColor holds a station index from StationNames, and -1 means it is not yet set. It
        // is passed to StationNames.getName for the share text.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        // These keys must match the ones written in onSaveInstanceState; missing booleans read as
        // false and the scroll offset defaults to 0.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                wasShowingMetadata = true;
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
                // setTitleText stores the text back into statusText as well as showing it.
                setTitleText(statusText);
            }

            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;

        // When the manager is idle, this decides how the list is filled. An expandable playlist is
        // loaded from its saved file with a maximum age of 1000*60*60*24 = 86,400,000 ms, one day,
        // or 0 when track info was showing; otherwise the playlist is built synchronously from
        // resources.
        if (!Radio14055_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio14055_track_types,
                    R.array.Radio14055_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Force reload if track info is or was being shown
                loadPlaylist(trackInfoShowing || wasShowingMetadata ? 0 : 1000*60*60*24);
            }
            else {
                // Build the playlist directly from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same asset path, expand mode, repeat mode and id as expandPlaylist uses, so a
                // list built here and one expanded by the manager carry the class name as the same
                // playlist id.
                expander.assetPath = "Radio14055/radio_playlist_20";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio14055_track_files,
                        R.array.Radio14055_track_titles,
                        R.array.Radio14055_track_descriptions,
                        R.array.Radio14055_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle comes from the saved PLAYLIST_MODE preference via getPlaylistMode, while
                // repeat always starts OFF.
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                // Attaches the adapter, restores the saved scroll position and may start auto-play
                // if the service is already bound.
                refreshList();
            }
        }
        else {
            // The manager is already loading or expanding; with saved state the restored flags are
            // kept, otherwise they are recomputed, and the playlist itself arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio14055_track_types,
                        R.array.Radio14055_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Playlist load or expand is underway
            if (Radio14055_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the color from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a computed color.
        applyToolbarColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        // Runs the same content ad load onCreate does, into the same layout.
        super.onDelayedAdLoad();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Always reload player type in case preference changed.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent carries player type 3, the same value each later hand-off writes to
        // audioService.playerType. The serviceBinding guard keeps repeated starts from binding
        // twice before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            // Start audio service if it isn't running yet.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start; its connection callback loads the cache files
        // and launches CacheSyncTask.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register receivers
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Unlike the others, this receiver may survive onStop when no playlist has arrived, so the
        // null check keeps it from being registered twice.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.Radio14055.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Radio14055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Radio14055.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Radio14055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Radio14055.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update UI if service is running and already playing this playlist.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on restart: an EXPANDED status re-runs the
        // expansion, SAVED reloads with a one-day maximum age, and any other status leaves the
        // list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio14055_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000*60*60*24);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, and for playlists built
        // directly from resources, which are not written to the playlist file.
        if (playlistExpandable && playlist != null && !Radio14055_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the background loop at its next isCancelled check, and onPostExecute
        // then skips the adapter refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is cleared only here, once the bind had completed, which lets the next
        // onStart bind again.
        if (serviceBound) {
            // Disconnect from audio service.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (playlistManagerReceiver != null && playlist != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // updatePlaybackUi sets the title only when trackTitleView is null, so dropping these
        // references makes the next start refresh the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {

        // Cancelling the metadata task means its callback cannot show a dialog on a destroyed
        // activity; the playlist manager receiver is unregistered here when onStop kept it.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        titleBlinker.stop();
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Written on each pause; refreshList reads it back through restoreListPosition after the
        // next load.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending, so on restore the missing key yields null and
        // wasShowingMetadata stays false.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBad7Html", lastStatusHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate reads the default 0.
        if (trackInfoShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
             }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem mi;

        // Share is shown as an always-visible action with its icon when enabled, or removed from
        // the menu entirely.
        if (shareActionEnabled) {
            mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; progress requested before the
        // menu was built starts now that refreshMenuItem is available.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean retVal = super.onPrepareOptionsMenu(menu);

        return retVal;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        // handled stays false for the shuffle cases and for repeat modes when there is no
        // playlist, so those items are also passed to the superclass.
        switch (item.getItemId()) {

            case R.id.goto_current_track : {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on : {
                // Turn shuffle on
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off : {
                // Turn shuffle off
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat is applied to the service, the playlist and the saved preference; the null
            // message means no toast is shown for menu choices.
            case R.id.repeat_mode_single : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            // The list position is saved before expanding so refreshList can scroll back to it
            // when PLAYLIST_EXPANDED arrives.
            case R.id.refresh : {
                saveListPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Share text is chosen in order: the service's now-playing text plus the item uri for
            // remote items, then the playlist's current item, then the station name. For a remote
            // stream titled "Song" the text is the listening_to string with "Song" followed by a
            // space and the uri.
            case R.id.share : {
                String messageText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop : {
                if (audioService != null) {
                    // Use intent to get state broadcast properly
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

        }

        return handled || super.onOptionsItemSelected(item);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Dialog methods

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, so the dialog always reflects the current trackInfo fields
        // and, for the progress dialog, the current pendingAudioItem.
        switch (id) {
            case DIALOG_TRACK_INFO : {
                if (trackInfoShowing && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title text rather than
                        // hiding the title section.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                        else {
                            textView.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section is shown only when its field is non-empty; hiding the heading
                    // and divider too leaves no blank gap in the dialog.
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
                    }
                    else {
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
                    }
                    else {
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
                    }
                    else {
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

                    View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.GONE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);

                            // scrollTo is posted so it runs after the newly set text has been laid
                            // out, restoring the saved offset from trackInfoScrollY.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_METADATA_PROGRESS : {
                // Picks the task that fetches metadata: a live stream uses StreamInfoTask, a
                // bundled asset uses AssetInfoTask on an opened file descriptor, and any other
                // item uses RemoteInfoTask on its uri.
                AudioItem audioItem = pendingAudioItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Get remote metadata
                        if (isNewStatus(audioItem.uri)) {
                            pendingAudioItem = audioItem;

                            StreamInfoTask streamTask = new StreamInfoTask(new ShoutcastInfoCallbackImpl(audioItem));
                            metadataTask = streamTask;
                            streamTask.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingAudioItem = audioItem;

                        TrackMetadataCallbackImpl callback = new TrackMetadataCallbackImpl(audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try {
                                // Get proper path to asset if this audio is in a folder
                                String filename = audioItem.uri;
                                // Assets of a playlist with a folder live under it: folder "music"
                                // with uri "a.mp3" opens "music/a.mp3"; a null or empty folder
                                // opens the uri as is.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(afd);

                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_METADATA_PROGRESS);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Get remote metadata
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            metadataTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_METADATA_PROGRESS);
                        }
                    });
                }
                break;
            }

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_METADATA_PROGRESS : {
                // Cancelling the progress dialog also cancels the running metadata task and
                // removes the dialog, so the next showDialog creates it fresh; nothing happens if
                // no task is running.
                ProgressDialog pdlg = new ProgressDialog(this);
                dialog = pdlg;
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingAudioItem = null;

                            removeDialog(DIALOG_METADATA_PROGRESS);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO : {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated once per dialog creation and kept in trackInfoView for
                // onPrepareDialog; both closing paths only clear trackInfoShowing, so the dialog
                // itself is reused next time.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        });

                dialog = builder.create();
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /////////////////////////////////////////////////////////////////////////////////
    // BroadcastReceivers

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Radio14055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or is on the old one, so it must be switched to the new copy.
                boolean wasCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist always starts with repeat OFF and takes shuffle from the saved
                // preference, the same as a freshly built one.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist pl = Radio14055_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // The service's current track and state are carried over before the list is
                    // redrawn, then the loaded playlist is written back through the manager.
                    remapService(playlist);
                    refreshList();

                    savePlaylist();

                    if (wasCurrent) {
                        // Sync audio service playlist with reloaded playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Start blinking if service is running, playing this playlist, and paused.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app226678.Radio14055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Assume playlist has not been created
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app226678.Radio14055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but it is not saved here because the expand intent asks the
                // manager to save after expanding, and refresh progress stops whether or not a
                // playlist came back.
                boolean wasCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist pl = Radio14055_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    remapService(playlist);
                    refreshList();

                    if (wasCurrent) {
                        // Sync audio service playlist with reloaded playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    stopRefreshProgress();
                }
                else {
                    stopRefreshProgress();
                }
            }
            else if ("com.mivorio.dev241078.app226678.Radio14055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved.
            }
            else if ("com.mivorio.dev241078.app226678.Radio14055.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for a name that is not a constant; only ERROR_EXPANDING
                // stops the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING : {
                            stopRefreshProgress();
                            break;
                        }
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
            if (!"com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Ignore broadcasts if not current playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra is parsed with PlaybackState.valueOf, so the service must send
                // an exact constant name.
                String state = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Playing restarts the progress updater through updatePlaybackUi and stops the
                    // blinker, forcing the time view visible in case a blink left it hidden.
                    case Playing:
                        updatePlaybackUi();
                        updateControlButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blinker, whose runnable toggles
                    // the time view's visibility.
                    case Paused:
                        updateControlButtons(false);
                        // Start title blinking
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // Stopped resets the seek bar and time to zero; the title is blanked unless it
                    // already shows the no_track text, so that placeholder stays visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Preparing shows the service's now-playing text at once and shows the pause
                    // button before playback actually starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    default:
                        break;
                }

                // Update the list adapter since some item states may have changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches update the time text from the same position extra; the seek bar
                // moves only when it has been found.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update current title
                String text =
                        intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Otherwise, if the service is stopped and
                // the title is not that placeholder, the new text is replaced by an empty title,
                // matching what the Stopped state shows.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                // If stopped, clear the title.
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTitleText(text);
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                // Show this in the Now Playing Title
                if (message != null) {
                    // Errors from the service are shown in the title line in place of the track
                    // name; a missing message leaves the title as it was.
                    setTitleText(message);
                }
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////
    // ItemClickListener

    @Override
    public final void onItemClick(int whichTrack) {
        // Negative indexes such as -1 are ignored before playTrack looks the item up.
        if (whichTrack < 0) {
            return;
        }
        playTrack(whichTrack);
        getEventName();
        getActivityTitleForAnalytics();
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // ContextMenuListener


    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int whichTrack) {
        // Each entry uses the row's track index as its item id and a group id that names the
        // action, which onContextItemSelected decodes; nothing is added for an invalid index.
        if (playlist == null || !playlist.isValidIndex(whichTrack)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(whichTrack);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            MenuItem mi = menu.add(6, whichTrack, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, which hasTelephony checks.
        if (ringtoneMenuEnabled && hasTelephony()) {
            MenuItem mi = menu.add(1, whichTrack, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            MenuItem mi = menu.add(2, whichTrack, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            MenuItem mi = menu.add(3, whichTrack, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            MenuItem mi = menu.add(4, whichTrack, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Activity context menu item selected
        int whichTrack = item.getItemId();
        // The item id carries the track index and the group id picks the action.
        // onCreateItemContextMenu adds groups 1 to 4 and 6, with whichTrack as the id. Any other group
        // goes to the superclass.
        if (whichTrack != -1) {
            switch (item.getGroupId()) {

                // Cases 1 to 3 check write-settings access first; when granted,
                // setRingtoneWithPermission goes on to the storage permission, otherwise the
                // write-settings screen is offered with the request stored for onActivityResult.
                case 1 : {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, whichTrack);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, whichTrack);
                        }
                    }
                    break;
                }

                case 2 : {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, whichTrack);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, whichTrack);
                        }
                    }
                    break;
                }

                case 3 : {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_ALARM_SOUND, whichTrack);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, whichTrack);
                        }
                    }
                    break;
                }

                // Shares the selected track's text built by getNowPlayingText, with the station
                // name as fallback; a missing playlist or item shows an error toast instead.
                case 4 : {
                    if (shareMenuEnabled) {
                        String messageText = null;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem =
                                    playlist.getItem(whichTrack);
                            if (selectedItem != null) {
                                messageText = getNowPlayingText(selectedItem);

                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                                }

                                shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Only stores the item and shows the progress dialog; onPrepareDialog starts the
                // metadata task for it.
                case 6 : {
                    // Get and display track metadata
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(whichTrack);
                        if (audioItem != null) {
                            pendingAudioItem = audioItem;
                            showDialog(DIALOG_METADATA_PROGRESS);
                        }
                    }
                    break;
                }

                // Downloads the track and plays it once cached. The PLAY intent carries the track
                // index, playlist id, manager prefix, title and a pending load intent for the
                // playlist file. Each PendingIntent gets its own code from RequestCodes.next() so
                // they are not merged; it goes to the bound cache service, or to AudioCacheService
                // as a DOWNLOAD intent with AUTOPLAY.
                case 11 : {
                    // Download the track and play it once it is cached
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(whichTrack);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", whichTrack);
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio14055_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio14055_PlaylistManager.createLoadIntent(this,
                                    "Radio14055_playlist.json");
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI",
                                            selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Downloads without playing, either directly through the bound service or by a
                // DOWNLOAD intent with AUTOPLAY false; live streams and items that are not
                // downloadable are skipped.
                case 12 : {
                    // Download the track without playing it
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(whichTrack);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                audioCacheService.startDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Cancels only through a bound cache service; with no service bound nothing is
                // sent.
                case 13 : {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(whichTrack);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

                case 14 :
                case 15 : {
                    playTrack(whichTrack);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop in cases 16 and 17 act only when the chosen row is the current
                // track of the playlist the service is playing.
                case 16 : {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(whichTrack)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                }

                case 17 : {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(whichTrack)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                }

                // Resets the playback position of the current track and clears the cached progress
                // of any chosen track; the list is redrawn only when one of these happened.
                case 18 : {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(whichTrack)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(whichTrack), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(whichTrack), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file through the bound service or a DELETE intent.
                case 19 : {
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(whichTrack);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(deleteIntent);
                            }
                            else {
                                audioCacheService.deleteCache(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }

                default :
                    return super.onContextItemSelected(item);
            }
            // Any handled group consumes the selection; item id -1 and unknown groups are passed
            // to the superclass.
            return true;
        }
        return super.onContextItemSelected(item);
    }


    ////////////////////////////////////////////////////////////////////////////////////////
    // Callbacks


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called on return from the system write-settings screen. If access is now granted, the
        // stored request continues into the storage permission step; otherwise the stored request
        // is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // requestCode is the request type stored by setRingtoneWithPermission, so it selects the
        // RingtoneManager type; e.g. code 3 with track 4 granted calls setRingtone(4, TYPE_ALARM).
        // The stored request is cleared afterwards in every case, granted or not.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    ///////////////////////////////////////////////////////////////////////////////

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service's playlist is the same playlist as this one, whether it is
        // playing, paused or stopped.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean retVal = true;
        // Before Android M, write-settings access was not a runtime permission, so it is reported
        // as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE, as on devices
        // without a phone radio, returns false.
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // per-activity preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", MODE_PRIVATE);
    }

    ///////////////////////////////////////////////////////////////////////////////////

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The binder hands the service back through serviceReference.get(), so audioService can still
            // be null here, and every step below checks it before use. serviceBound is set either
            // way, so onStop will unbind.
            audioService = (AudioService) ((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;

            // Initialize UI from service if it is playing this playlist.
            updatePlaybackUi();
            // A paused service on this playlist starts the blinker straight after binding.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // Start title blinking
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                boolean playerPlaying = false;

                Playlist sp = audioService.getPlaylist();
                // An idle service, with no playlist or an empty one, is given this playlist
                // without auto-play so play and the row taps work on it.
                if (sp == null || sp.size() == 0) {
                    // Service is not playing anything.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    playerPlaying = playlist.isSamePlaylist(sp);
                    if (playerPlaying) {
                        // Use the service's copy of this playlist.
                        playlist = sp;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Synchronize the adapter's playlist reference.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                }

                // A requested track plays only when the service is stopped, or paused on a
                // different playlist, so returning to this screen does not interrupt playback; the
                // request is consumed either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName n, IBinder binder) {
            // The cache index is switched to the shared file before this screen's cache file is
            // merged in, and only then does CacheSyncTask run against the merged state.
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio14055_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio14055.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName n) {
            cacheServiceBound = false;
            playlistTask = null;
        }
    };

    private void setRingtoneWithPermission(int requestType, int trackNo) {
        // The request is stored first so the rationale dialog and onRequestPermissionsResult can
        // finish it later. With storage access already granted, the type maps straight to a
        // RingtoneManager type, e.g. type 2 with track 5 calls setRingtone(5, TYPE_NOTIFICATION),
        // and the stored request is cleared.
        pendingPermissionRequest = requestType;
        pendingRingtoneType = trackNo;
        int permissionCheck =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission
                                .WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request goes out only after OK; Cancel, any other
            // button and cancelling the dialog all clear the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE : {
                                        ActivityCompat.requestPermissions(Radio14055.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE : {
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case PERMISSION_REQUEST_RINGTONE: {
                    setRingtone(trackNo, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                    setRingtone(trackNo, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_ALARM_SOUND: {
                    setRingtone(trackNo, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestType, int trackNo) {
        // The stored request survives the trip to the system settings page for this package, which
        // returns through onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
        pendingPermissionRequest = requestType;
        pendingRingtoneType = trackNo;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE : {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE : {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private void setRepeatMode(Playlist.RepeatMode mode,
                               String toastMessage) {
        // The mode is applied to both the service and the local playlist, then saved by enum name
        // under REPEAT_MODE with a synchronous commit.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void savePlaylist() {
        // The playlist is published through the manager's static setter before the SAVE intent is
        // sent, so the manager saves this exact object to the playlist file.
        Intent saveIntent = new Intent("com.mivorio.dev241078.app226678.Radio14055.PlaylistManager.action.SAVE",
                null, this, Radio14055_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio14055_playlist.json");
        Radio14055_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The local playlist and the service's playlist can be separate objects, so both are
        // updated; the enum name saved under PLAYLIST_MODE is what getPlaylistMode reads back.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        // One Toast is reused, with its text replaced on each call, so repeated mode changes
        // update it instead of queueing new toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void applyToolbarColor(int color) {
        // -1 means no swatch color was given; with no toolbar theme attribute (id 0), toolbarColor
        // keeps its previous value.
        if (color == -1) {
            // No swatch color given, so take the color from the toolbar theme.
            int textTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (textTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textTheme));
            }
        }
        else {
            toolbarColor = color;
        }

        // The text color starts as the icon color and is replaced by the theme's accent color when
        // the theme resolves.
        toolbarTextColor = toolbarColor;
        int textTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (textTheme != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, textTheme), toolbarColor);
        }

        // Now apply colors to views and indicators
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

//////////////////////////////////////////////////////////////////////////////////////////////

    private void setRingtone(int whichTrack, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and a phone radio for ringtones only. Each failure shows a toast naming the
        // sound type; success hands item, folder and type to SetRingtoneService.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(whichTrack)) {
                selectedItem =
                        playlist.getItem(whichTrack);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Cannot set ringtone without cellular service
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // The time view is looked up once and cached.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTitleText(String text) {
        // statusText is updated even when the title view is not found, so the text is still saved
        // and compared later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);

        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /** Title blinker task updates visibility of currentTimeView. */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each run applies titleVisible and then flips it: true shows the time and sets false, so
        // the next run hides it.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /** Progress updater task. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater reposts itself every 1000 ms through the seek bar, or the time view when
            // the seek bar is missing, and stops once the service is no longer playing; a position
            // of -1 shows "0:00".
            if (audioService != null) {
                int position;

                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };


    ////////////////////////////////////////////////////////////////////////////////////////

    private void playTrack(int whichTrack) {
        // The index is set on the playlist before the item is looked up through the adapter;
        // without an adapter, an item or a bound service nothing is sent to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(whichTrack);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter == null ? null
                : (AudioItem) adapter.getItem(whichTrack);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Send PLAY intent to service to play track at indicated position.
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", whichTrack);
                startService(intent);

                // Make sure title is updated if service is running, but not displayed.
                trackTitleView = null;

                // When not yet bound, the PLAY intent is reused to bind, and onServiceConnected
                // then refreshes the controls.
                if (!serviceBound) {
                    // Connect to audio service.
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // update controls
                    updatePlaybackUi();
                }
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        // Only the three RingtoneManager types used by the context menu are mapped; any other
        // value throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return result;
    }

    private String getNowPlayingText(AudioItem audioItem) {
        // With a title, the album, artist and year that are present follow it in parentheses, and
        // remote items add their uri. Title "Song", no album, artist "Band", year "1999" gives
        // "Song (Band, 1999)". Without a title only the uri is used, or an empty string, and the
        // result is always wrapped in the listening_to string.
        String messageText = "";
        if (audioItem != null && audioItem.title != null &&
                audioItem.title.length() > 0) {
            boolean hasAlbum = false, hasArtist = false, hasYear = false;
            String album, artist, year;

            album = audioItem.album;
            if (album != null && album.length() > 0) {
                hasAlbum = true;
            }

            artist = audioItem.artist;
            if (artist != null && artist.length() > 0) {
                hasArtist = true;
            }

            year = audioItem.year;
            if (year != null && year.length() > 0) {
                hasYear = true;
            }

            messageText = audioItem.title;
            if (hasAlbum || hasArtist || hasYear) {
                messageText += " (";
                if (hasAlbum) {
                    messageText += album;
                    if (hasArtist) {
                        messageText += ", " + artist;
                    }
                    if (hasYear) {
                        messageText += ", " + year;
                    }
                }
                else if (hasArtist) {
                    messageText += artist;
                    if (hasYear) {
                        messageText += ", " + year;
                    }
                }
                else if (hasYear) {
                    messageText += year;
                }
                messageText += ")";
            }
            boolean extra = audioItem.isRemote();
            if (extra) {
                if (messageText.length() > 0) {
                    messageText += " ";
                }
                messageText += audioItem.uri;
            }
        }
        else {
            // Share URL
            messageText = "";
            if (audioItem != null && audioItem.uri != null &&
                    audioItem.uri.length() > 0) {
                messageText = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, messageText);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved preference wins; an unknown stored name makes valueOf throw. Without one, the
        // mode comes from the playlist, then from the service, then defaults to SEQUENTIAL.
        Playlist.ShuffleMode defaultPlaylistMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            defaultPlaylistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (defaultPlaylistMode == null) {
            if (playlist != null) {
                defaultPlaylistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                defaultPlaylistMode = audioService.getShuffleMode();
            }
            else {
                defaultPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return defaultPlaylistMode;
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service is on this playlist; the title is set only when
        // trackTitleView is still null, and the progress updater is started one second later when
        // playing.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    private void updateControlButtons(boolean playing) {
        // Play is hidden and pause shown only when playing on this playlist; in every other case
        // it is the reverse, and the stop button is not changed.
        boolean current = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (current) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (current) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts at its current index, or at
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int startIndex = playlist != null
                            ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", startIndex);
                    i.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the playlist's own index moves and the list is redrawn to show
                // it.
                if (isCurrentPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a null mode
                // or no playlist treated as OFF.
                switch (playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////

    public Radio14055() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio14055_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        // Lowercases "Radio" and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return linkChecker.isReachable(this, "material");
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

    /** Toolbar color was computed so apply to indicators. */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bestColor) {
        // A swatch color of -1 leaves the controls background unchanged; bestColor is passed on,
        // where -1 again means the theme color.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(bestColor);
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     * @param extra Maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long extra) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the extra is the
        // maximum age in milliseconds of a saved file that may still be used.
        Intent loadIntent =
                new Intent("com.mivorio.dev241078.app226678.Radio14055.PlaylistManager.action.LOAD", null, this,
                        Radio14055_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio14055_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", extra);
        startService(loadIntent);
    }

    /** Carries the service's current track and state over to the given playlist and hands it to the service. */
    private void remapService(Playlist newPlaylist) {
        // When the service has no playlist, the new one is handed over as is. The same object only
        // gets the state copied. For another copy of the same playlist, the service's index is
        // kept if its item still matches the current item; otherwise the item is searched for,
        // then its uri, and a valid index is set. Example: the current item found at 3 in the new
        // list makes 3 current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist isn't the new one itself and isn't the same playlist as
                // it, the method returns without handing anything to the service.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the rows of the new playlist show the
                // same state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void expandPlaylist() {
        // A fresh base playlist is built and published to the manager before the EXPAND intent,
        // which carries the resource array ids and asks the manager to save afterwards; the answer
        // comes as PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent =
                new Intent("com.mivorio.dev241078.app226678.Radio14055.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                        Radio14055_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Radio14055/radio_playlist_20";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // Share playlist with manager.
        Radio14055_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Radio14055_track_files);
        expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio14055_track_titles);
        expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio14055_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio14055_track_types);
        expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio14055_playlist.json");
        expandIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Playlist expand is handled by separate service
        startService(expandIntent);

        startRefreshProgress();
    }

    private void refreshList() {
        // The adapter is created once with this activity as all three listeners and later only has
        // its playlist swapped.
        if (recyclerView == null) {
            return;
        }
        // Create and add adapter to recycler
        if (recyclerView.getAdapter() == null) {
            // No adapter yet.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio14055));
        }
        else {
            // Refresh existing adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore scroll position after updating items.
        restoreListPosition();

        // Auto-play when the service is stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            boolean playerPlaying;

            // A requested track is consumed here: it plays only when the service is stopped or
            // paused on another playlist. Without one, needsAutoPlay plays track 0 under the same
            // test, and the early return leaves needsAutoPlay untouched since it is already false.
            if (autoPlayTrack >= 0) {
                // Check if this playlist is currently playing.
                playerPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playerPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!needsAutoPlay) {
                    return;
                }
                // Check if this playlist is currently playing.
                playerPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playerPlaying)) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    private void restoreListPosition() {
        // Per-activity preferences; with no saved index the list scrolls to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PLAYLIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible, together with
            // the playlist's playback state name and current index.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(PLAYLIST_INDEX, position);
                    if (playlist != null) {
                        edit.putString(PLAYLIST_PLAYER_STATE, playlist.playbackState.name());
                        edit.putInt(PLAYLIST_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void showPermissionDialog(String message,
                                             DialogInterface.OnClickListener onClickListener,
                                             DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons, telling them apart by its which argument;
        // dismissing the dialog reaches only the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private static boolean isStorageMounted() {
        // Only a MEDIA_MOUNTED state counts; read-only and absent storage report false.
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty, before any file
        // check.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void startRefreshProgress() {
        // Expanding the action view shows the refresh progress; without the menu item the request
        // is kept for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        }
        else {
            // Start once the menu item is available.
            refreshProgressActive = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            // Collapsing the action view ends the progress, and the flag is cleared so a later
            // onCreateOptionsMenu does not restart it.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // ShoutCast metadata methods


    private boolean isNewStatus(String statusIn) {
        // A null url returns false, as does a url equal to the last failed one.
        return (statusIn != null && !statusIn.equals(lastStatusHtml));
    }

    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfoIn) {
        // The fetch state is cleared at once, and the dialog work is posted to the main thread. A
        // real result adds the song title two lines below the item title, for example "Station", a
        // blank line and "Song", and fills the status lines; a null result or TrackInfo2.empty()
        // shows only the item's title and description.
        metadataTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_METADATA_PROGRESS);

                    // TrackInfo2.empty() is compared by reference. Both it and null fall back
                    // to the item's own title and description.
                    if (trackInfoIn != null && trackInfoIn != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (trackInfoIn.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline
                                    + newline + trackInfoIn.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoAlbum = ""; // Hide album
                        trackInfoArtist = ""; // Hide artist
                        trackInfoYear = "";
                        // The status reads online when trackInfoIn.status is non-zero, followed by
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(trackInfoIn.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                trackInfoIn.currentListeners, trackInfoIn.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, trackInfoIn.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, trackInfoIn.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, trackInfoIn.bitrate);

                        trackInfoDescription = audioItem.description;
                    } else {
                        trackInfoTitle = audioItem.title;

                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                    }
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(audioItem.uri);
                }
            });
        }
    }


    /**
     * Receives asset or remote metadata for one item. Unlike the stream case, the metadata title
     * comes first and the item title follows it after a blank line.
     */
    private class TrackMetadataCallbackImpl implements TrackInfoCallback {

        private final AudioItem mediaBrowserItem;

        private TrackMetadataCallbackImpl(AudioItem mbItem) {
            mediaBrowserItem = mbItem;
        }

        @Override
        public void onTrackInfo(final TrackInfo trackInfoIn) {
            metadataTask = null;
            pendingAudioItem = null;

            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_METADATA_PROGRESS);

                        // A null result keeps the item's own title and description and hides the
                        // other sections.
                        if (trackInfoIn != null) {
                            String newline = System.getProperty("line.separator");

                            String title = trackInfoIn.title;
                            if (title != null && title.length() > 0) {
                                trackInfoTitle = title + newline + newline
                                        + mediaBrowserItem.title;
                            } else {
                                trackInfoTitle = mediaBrowserItem.title;
                            }

                            trackInfoAlbum = trackInfoIn.album;
                            trackInfoArtist = trackInfoIn.artist;
                            trackInfoYear = trackInfoIn.year;

                            trackInfoShoutcast = ""; // Hide Shoutcast track status

                            trackInfoDescription = mediaBrowserItem.description;
                        } else {
                            trackInfoTitle = mediaBrowserItem.title;

                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = mediaBrowserItem.description;
                        }
                        trackInfoScrollY = 0;
                        trackInfoShowing = true;

                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Forwards stream results to showTrackInfo. An error only records the url in lastStatusHtml,
     * so a later request for the same stream skips the network.
     */
    private class ShoutcastInfoCallbackImpl implements StreamInfoTask.ResultListener {

        private final AudioItem mediaBrowserItem;

        private ShoutcastInfoCallbackImpl(AudioItem mbItem) {
            mediaBrowserItem = mbItem;
        }

        @Override
        public void onResult(TrackInfo2 trackInfoIn) {
            showTrackInfo(mediaBrowserItem, trackInfoIn);
        }

        @Override
        public void onError(String url, int errorCode) {
            lastStatusHtml = url;
        }
    }

    /** Brings the cache state of the playlist's tracks in line with the cached files and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Radio14055 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // With a bound player, each cached track is reconciled: complete items lose that mark
            // when caching is off or the file is gone, DOWNLOADED items become complete or NONE,
            // QUEUED items start downloading when auto-download allows, and PLAYING or STREAMING
            // items that are not current become STOPPED. The current item then takes the player's
            // state, and a stopped player leaves it as is.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePrefs.isCacheEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playerStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, playerStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only completeness is reconciled against the cached
                    // files; playback states are left untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only when something changed and the task was not cancelled in the
            // meantime.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
