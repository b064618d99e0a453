/*
 * Shows a radio playlist as a list, drives playback in a bound AudioService by sending it intents,
 * and reflects its broadcasts in play/pause buttons, a title line and an elapsed-time label that
 * blinks while paused. The playlist is either built straight from resource arrays in onCreate or,
 * when those arrays mark it expandable, loaded, expanded and saved by Radio13979_PlaylistManager,
 * which reports back through local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * the audio and cache services and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters, so the service fields are only dependable between those two calls. Binding the
 * cache service starts CacheSyncTask, which brings each track's cache record in line with the
 * files on disk and the player state. Context-menu actions fetch track details into dialogs, share
 * text, manage cached downloads, or set a track as ringtone, notification or alarm sound after
 * permission prompts.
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
import android.text.SpannedString;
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
 * The activity registers itself as the click listener for the transport buttons and as both the
 * item-click and context-menu listener of the PlaylistAdapter, so list taps and long presses
 * arrive in onItemClick and onCreateItemContextMenu below.
 */
public class Radio13979 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them. Showing the progress dialog is what starts a track-info fetch, and the fetch result
     * then opens the info dialog.
     */
    private static final int TRACKINFO_DIALOG_ID = 2;
    private static final int TRACKINFO_PROGRESS_DIALOG_ID = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so each key has to
     * stay identical in both places. GETTING_TRACKINFO_KEY holds the AudioItem parcelable and is
     * only written while a fetch is still pending.
     */
    private static final String GETTING_TRACKINFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACKINFO_KEY = "ShowingTrackInfo";
    private static final String TRACKINFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACKINFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as the value kept in
     * pendingRequestCode; onRequestPermissionsResult and setSoundWithPermission map each one to a
     * RingtoneManager type.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
    private static final int SET_ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen. Because it differs from 1 to 3,
     * onActivityResult can tell the settings return apart from the sound-type codes.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Group ids of the track context menu. Each entry's item id carries the track index and its
     * group id carries the action, which is how onContextItemSelected recovers both from a single
     * MenuItem.
     */
    private static final int AUDIO_MENU_GROUP_RINGTONE = 1;
    private static final int AUDIO_MENU_GROUP_NOTIFICATION = 2;
    private static final int AUDIO_MENU_GROUP_ALARM = 3;
    private static final int AUDIO_MENU_GROUP_SHARE = 4;
    private static final int AUDIO_MENU_GROUP_TRACKINFO = 6;

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * The playlist shown on this screen. It is replaced wholesale when the manager broadcasts a
     * loaded or expanded playlist, and when the audio service connects holding a matching
     * playlist, in which case the service's own instance is adopted so both sides share one
     * object.
     */
    private Playlist playlist;

    private AudioCacheLoader cacheLoader;

    /**
     * Station index from StationNames, set in onCreate only while still -1; share text falls back
     * to this station's name when no track description is available.
     */
    int themeId = -1;

    private int toolbarColor;
    /**
     * Remember which sound action and which track are waiting on a permission prompt or the
     * settings screen; -1 in both means nothing is pending. Every path that ends the wait (grant,
     * denial, cancel or settings return) resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colour values; applyThemeColor replaces primaryColor when a colour is passed or
     * when the toolbar theme attribute resolves, and always recomputes accentColor from it.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Set from the binder in onServiceConnected. Callers must check for null, since until the
     * connection arrives there is no service to talk to.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds. bindRequested stops
     * onStart from issuing a second bindService while a bind from onStart or playTrack is still
     * pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored. Several handlers compare it with the no_track string to decide whether
     * to clear the title.
     */
    private String statusText;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Gate the context-menu entries and their handlers. With the starting values shown,
     * onCreateItemContextMenu adds only the track-info and share entries.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    private Radio13979.CacheSyncTask syncTask;
    /**
     * Blink phase: true means the next BlinkTimer tick shows the time label, false that it hides
     * it.
     */
    private boolean blinkVisible = false;

    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Contents of the info dialog, filled before showDialog(TRACKINFO_DIALOG_ID) and saved across
     * recreation so a dialog that was showing reopens with the same text. A null or empty field
     * hides that section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is set before the progress dialog is shown,
     * cleared when a result arrives or the fetch is cancelled, and if it is still present when
     * state is restored, onCreate treats a fetch as pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task, cancelled in onDestroy and when the user cancels the progress dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the stream-info error callback and read by isNewHtml. When the URL it reports
     * matches an item's uri, later info requests for that stream skip the network lookup and show
     * the dialog with empty stream info. volatile makes a write from another thread visible to the
     * UI thread.
     */
    volatile String lastFetchedHtml;

    /**
     * True when the resource arrays say the playlist has to be expanded through the manager; it
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * When set, the next connected service together with a loaded playlist starts track 0, either
     * in onServiceConnected or in updateTrackList.
     */
    private boolean pendingRefresh;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu. refreshing records a request to show
     * the refresh animation before the item exists, and needRefreshAction decides whether the
     * refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshing;
    private boolean needRefreshAction;

    /**
     * A Handler built without arguments uses the Looper of the thread constructing the activity,
     * the main thread, so runnables posted from fetch callbacks touch views on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra. It is used once, the
     * first time a connected service and a loaded playlist meet, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * True while the info dialog is up; its OK button and cancel clear it. It is saved with the
     * instance state, and onCreate uses it to request the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    private ImageButton stopButton;
    private TextView trackTitleView;

    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    // Service connections
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceReference.get(); the code below checks
            // audioService for null before relying on it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and buttons straight away instead of waiting for the next
            // broadcast from the service.
            updateNowPlaying();
            // Playback paused on this playlist gets the blinking time label at once rather than
            // after the next STATE_CHANGED broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSamePlaylist matches, the activity adopts the service's instance and gives it to
            // the adapter, so current index and state come from playback. If the service has no
            // playlist or an empty one, it is handed this screen's playlist. A non-matching
            // service playlist is left alone, so playback from another screen continues.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every place where this screen hands a playlist to the service sets
                        // playerType to 3 and turns auto-play off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Plays the launch track only when the service is stopped, or paused on a
                // different playlist, so it never interrupts playback of this playlist. For
                // example, with the service paused on this same playlist the track is skipped, but
                // autoPlayTrack is still reset to -1 so the request fires at most once. The return
                // also skips the pendingRefresh branch after clearing it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                    return;
                }
                // A pending refresh with no launch track starts the first track of the list.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at the shared cache file and merges this screen's own cache
            // file into it, then starts a fresh CacheSyncTask that reads this activity's fields
            // through its activity reference.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio13979_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio13979.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Drops the flag so onStop does not unbind a connection that is already gone.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the elapsed time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached, using the "material"
        // key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio13979_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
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
        // Sets up views, restores saved state, then obtains the playlist in one of three ways
        // before applying colours; the services are bound later, in onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio13979_activity_title);

        // The controls stub is replaced with radio_controls; with NO_ID as inflated id the
        // inflated root keeps the id its own layout gives it. findViewById returns null once the
        // stub has been inflated, so this only runs while the stub is still in the layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View sub = viewStub.inflate();
            if (sub == null) viewStub.setVisibility(View.GONE);
        }

        // The buttons are looked up only if not already cached, the same lazy pattern
        // updatePlayButtons uses, and each one routes its clicks to onClick.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list size does not change with its contents, which lets RecyclerView skip a full
        // relayout when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) themeId = StationNames.getDefaultIndex(this);

        // True when the saved state shows an info dialog open or a fetch pending; onCreate then
        // requests the saved playlist with a maximum age of 0 instead of one day.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACKINFO_KEY);
            gettingTrackInfo = showingTrackInfo;
            lastFetchedHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACKINFO_KEY);
            if (pendingTrackInfoItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restores the title line from the saved status text; setTrackTitle also stores it
            // back into statusText.
            if (statusText != null) setTrackTitle(statusText);
            // Restored so onCreateOptionsMenu can restart the refresh animation once the refresh
            // item exists.
            refreshing = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Starts every creation with no pending refresh.
        pendingRefresh = false;

        // If the manager is already loading, this instance waits for its broadcast. The expandable
        // flag is computed only when nothing was saved, because the restored value is used
        // otherwise, and the refresh animation resumes only while the manager is expanding.
        if (Radio13979_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio13979_track_types, R.array.Radio13979_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio13979_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else if (playlistExpandable = Playlist.isExpandable(this, R.array.Radio13979_track_types, R.array.Radio13979_track_files)) {
            needRefreshAction = true;
            long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 24L * 60L * 60L * 1000L : 0L;
            loadPlaylist(maxAge);
        } else {
            // A playlist that is not expandable is built directly from the four resource arrays
            // (files, titles, descriptions, types) under the radio_playlist_16 asset path. Its id
            // is the class name, the same id expandPlaylist uses, so directly built and expanded
            // playlists carry one id.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.assetPath = "Radio13979/radio_playlist_16";
            Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio13979_track_files,
                    R.array.Radio13979_track_titles, R.array.Radio13979_track_descriptions,
                    R.array.Radio13979_track_types);
            withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
            withTracks.shuffleMode = getPlaybackOrder();
            withTracks.repeatMode = Playlist.RepeatMode.OFF;
            withTracks.id = getClass().getName();
            playlist = withTracks.build();
            // Creates the adapter for the new playlist; with no service bound yet, its autoplay
            // branch waits for onServiceConnected.
            updateTrackList();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies the toolbar theme's text colour before any toolbar swatch is known.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinker.stop();
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_REQUEST_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_REQUEST_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Reset pending state
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Hands the playlist to the manager through its static setCurrentPlaylist, then starts the
     * manager with the SAVE action and the playlist file name; loadPlaylist and the download
     * intents use the same name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.action.SAVE", null, this,
                Radio13979_PlaylistManager.class);
        String filename = "Radio13979_playlist.json";
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
        Radio13979_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist from resources. maxAge is in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.action.LOAD", null, this,
                Radio13979_PlaylistManager.class);
        String filename = "Radio13979_playlist.json";
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public final void onItemClick(int index) {

        // A negative index, for example RecyclerView.NO_POSITION (-1), is ignored.
        if (index < 0) return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's item id is the track index and its group id the action. An invalid index
        // yields an empty menu; a track with no item gets the generic title and no track-info
        // entry, but the other allowed entries are still added. The ringtone entry also needs a
        // device with a phone radio.
        int itemId = trackIndex;
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_MENU_GROUP_TRACKINFO, itemId, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(AUDIO_MENU_GROUP_RINGTONE, itemId, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(AUDIO_MENU_GROUP_NOTIFICATION, itemId, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(AUDIO_MENU_GROUP_ALARM, itemId, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(AUDIO_MENU_GROUP_SHARE, itemId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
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
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click switches to SEQUENTIAL.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or a null repeat mode is treated as OFF, so the first click then
            // selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode
                    : Playlist.RepeatMode.OFF;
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
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id the action; -1 is not one of these
        // entries and goes to the superclass. Groups 11 to 19 are handled here by literal number.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case AUDIO_MENU_GROUP_TRACKINFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(TRACKINFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;
            }
            // The sound actions need the system write-settings permission on API 23 and later
            // first; without it the user is sent to the settings screen, and onActivityResult
            // resumes with the storage-permission step on return.
            case AUDIO_MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_RINGTONE_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettings(SET_RINGTONE_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            case AUDIO_MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_NOTIFICATION_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            case AUDIO_MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_ALARM_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettings(SET_ALARM_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            case AUDIO_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    int toastTextResId = 0;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem anItem = playlist.getItem(trackIndex);
                        if (anItem != null) {
                            // Falls back to the station name only when describeTrack yields empty
                            // text.
                            String trackDescription = describeTrack(anItem);
                            if (trackDescription.length() == 0)
                                trackDescription = getString(R.string.listening_to, StationNames.getName(this, themeId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            toastTextResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        toastTextResId = R.string.error_no_playlist;
                    }
                    if (toastTextResId != 0) {
                        Toast.makeText(this, toastTextResId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Once the download finishes, the cache service fires a PendingIntent that starts
            // AudioService with PLAY for this track, carrying the playlist id, the manager's
            // action prefix, the title and a pending load intent for the saved playlist file. Each
            // PendingIntent gets a fresh code from RequestCodes.next(), because intents that
            // differ only in extras would otherwise match an existing PendingIntent. Live streams
            // and non-cacheable items are skipped without a message.
            case 11: // download to the cache, then play
                if (playlist != null) {
                    AudioItem asset = playlist.getItem(trackIndex);
                    if ((asset != null) && asset.isCacheable() && !asset.type.isLiveStream()) {
                        int playRequestCode = RequestCodes.next();
                        String title = asset.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio13979_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);

                        Intent loadIntent = Radio13979_PlaylistManager.createLoadIntent(this, "Radio13979_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingPlay = PendingIntent.getService(this, playRequestCode, playIntent, 0);

                        if (pendingPlay != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the cache service is started with the same URI and
                            // auto-play intent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(asset.uri, false, true, pendingPlay);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", asset.uri);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same cacheable and non-live checks as above, but without auto-play: a bound cache
            // service is called directly, otherwise it is started with the URI.
            case 12: // download to the cache
                if (playlist != null) {
                    AudioItem asset = playlist.getItem(trackIndex);
                    if ((asset != null) && asset.isCacheable() && !asset.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", asset.uri);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(asset.uri);
                        }
                    }
                }
                break;
            case 13: // cancel the download
                // Cancelling needs the bound cache service; when it is not bound nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem asset = playlist.getItem(trackIndex);
                    if (asset != null) audioCacheService.cancelDownload(asset.uri);
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when the service is playing this playlist and the chosen
                // track is its current one; any other track is ignored.
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // stop
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18: {
                // Resets the playback position. For the track now playing here, the service
                // position is reset and the cached progress set to 0; for any other track only the
                // cached progress is set to 0, and only with a bound cache service. The list is
                // redrawn only if something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: // delete the downloaded file
                // Deleting a cached file goes through the bound cache service, or through a DELETE
                // intent when it is not bound.
                if (playlist != null) {
                    AudioItem asset = playlist.getItem(trackIndex);
                    if (asset != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", asset.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(asset.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // The pending pair is recorded first so the permission callbacks can find the track later.
        // If write access to external storage is missing, the user sees a rationale dialog or the
        // system prompt and the work continues in onRequestPermissionsResult; if it is granted,
        // the sound is applied at once and the pair cleared. A code other than 1 to 3 with
        // permission granted does nothing.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationaleDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which holds the same
                                        // value as requestCode, so the result arrives under the
                                        // sound-type code.
                                        ActivityCompat.requestPermissions(Radio13979.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case SET_RINGTONE_REQUEST_CODE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION_REQUEST_CODE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM_REQUEST_CODE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettings(int requestCode, int trackIndex) {
        // Explains the request, then opens the system write-settings screen for this package; the
        // answer arrives in onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showRationaleDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showRationaleDialog(String message, DialogInterface.OnClickListener okHandler,
                                     DialogInterface.OnCancelListener cancelHandler) {
        // OK and Cancel share okHandler, which tells them apart by the button code; dismissing the
        // dialog by back or an outside touch goes to cancelHandler.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is bound, a playlist exists and the service's playlist matches
        // it.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateNowPlaying() {
        // Does nothing unless the service is playing this playlist. The title is reloaded only
        // while trackTitleView is null, which is the case after playTrack or onStop cleared it. A
        // position of -1 is shown as 0:00, and while playing the progress runnable is scheduled
        // one second later.
        if ((audioService == null) || (!isPlayingThisPlaylist())) return;
        if (audioService.hasTrack()) {
            if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
            int totalTime = audioService.getPosition();
            String totalTimeText = "0:00";
            if (totalTime != -1) totalTimeText = TimeFormatter.format(totalTime);
            setTimeText(totalTimeText);
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so the check
        // only applies from API 23 on.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularRadio() {
        // A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only devices, counts as none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation() {
        // Before the menu exists, only refreshing is set so onCreateOptionsMenu can start the
        // animation later; once the item exists it is expanded and the flag cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears refreshing even without a menu item, so a later menu creation does not restart
        // the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping only happens once the time label has been found, and it leaves the label
        // visible whatever phase the blinker was in.
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Finds the seek bar lazily, because onStop clears the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                        break;
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateTrackList() {
        // The first call creates the adapter, with this activity as all three listeners; later
        // calls only swap in the new playlist. The saved scroll position is then restored. The
        // launch-track and pending-refresh rules of onServiceConnected are applied here when the
        // service is already connected; otherwise onServiceConnected applies them.
        final Radio13979 activity = this;
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(activity, activity, activity, playlist,
                    R.layout.audio_list_row_radio13979));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean servicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingRefresh = false;
            } else if (pendingRefresh) {
                boolean servicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Sets the current index even when no adapter or service is available. Playback is requested
     * only when the adapter returns an item for the index and a service reference exists. Clearing
     * trackTitleView makes updateNowPlaying reload the title. If the service is no longer bound,
     * it is bound again with the same play intent and onServiceConnected refreshes the display.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to whatever playlist the service holds, which
     * may belong to another screen, then stores its name under PLAYLIST_MODE with a synchronous
     * commit. The toast appears only for a non-empty message; the options-menu callers pass null.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist playlistCopy = null;
        if (audioService != null) {
            playlistCopy = audioService.getPlaylist();
        }
        if (playlistCopy != null) {
            playlistCopy.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
    }

    /**
     * A stored preference takes priority; otherwise the mode comes from this playlist, then from
     * the service, then SEQUENTIAL. A stored name must match a ShuffleMode constant, because
     * valueOf throws IllegalArgumentException for any other text.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        SharedPreferences prefs = getPlayerPreferences();
        String modeName = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = (modeName != null) ? Playlist.ShuffleMode.valueOf(modeName) : null;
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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Same pattern as setPlaybackOrder: the service, this playlist and the REPEAT_MODE
        // preference all receive the new mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
    }

    private void showToast(String message) {
        // Reuses a single Toast, so rapid mode changes replace the visible text instead of
        // queueing several toasts.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Builds an expander with the same settings onCreate uses but no tracks, publishes it as
        // the manager's current playlist, then starts the manager with the EXPAND action and the
        // ids of the four resource arrays. SAVE_AFTER_EXPANDING has the manager write the result
        // to the playlist file. The refresh animation runs until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio13979_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Radio13979/radio_playlist_16";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio13979_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio13979_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio13979_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio13979_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio13979_track_types);
        String filename = "Radio13979_playlist.json";
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private SharedPreferences getPlayerPreferences() {
        // Shuffle and repeat preferences live in this named file, apart from getPreferences, which
        // holds the list position.
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Shows details of a live stream. Since it may be called off the UI thread, the dialog
        // work is posted to uiHandler. With a null or empty TrackInfo2 only the item title is
        // shown; otherwise a blank line and the song title are appended, for example "Station",
        // blank line, "Song", and a five-line status block fills the stream section. Artist, album
        // and year are cleared, so those sections stay hidden.
        trackInfoTask = null;

        // Acknowledge that track info is no longer pending
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACKINFO_PROGRESS_DIALOG_ID);
                    String shoutcast = "";
                    if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += sep + sep + trackInfo.getSongTitle();
                        }
                        // A non-zero status reads as online and 0 as offline.
                        String status = getString((trackInfo.status != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        shoutcast = status
                                + sep + currentListeners
                                + sep + peakListeners
                                + sep + maxListeners
                                + sep + bitrate;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACKINFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Runs once a second while the service plays: it reads the position, updates the time label
     * and, when present, the seek bar, then posts itself again on that view. Rescheduling stops as
     * soon as the service is no longer playing. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playingPosition = audioService.getPosition();
                    String timeText = "0:00";
                    if (playingPosition != -1) {
                        timeText = TimeFormatter.format(playingPosition);
                        seekBar.setProgress(playingPosition);
                        setTimeText(timeText);
                    } else {
                        seekBar.setProgress(playingPosition);
                        setTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int playingPosition = audioService.getPosition();
                    String timeText = "0:00";
                    if (playingPosition != -1) {
                        timeText = TimeFormatter.format(playingPosition);
                        setTimeText(timeText);
                    } else {
                        setTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void applyThemeColor(int color) {
        // -1 asks for the text colour of the toolbar theme; any other value is used as given. When
        // the theme attribute does not resolve, the -1 path keeps the previous primaryColor. The
        // play, pause and stop icons and the title and time texts are then tinted with
        // primaryColor.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTimeText(String timeText) {
        // Finds the label lazily; onStop does not clear this field, so it is looked up once per
        // activity.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only while the service is playing and the playing playlist is
        // this one; in every other case the play button shows. Exactly one of the two is visible
        // once both have been found.
        boolean servicePlaying = playing;
        if (servicePlaying && isPlayingThisPlaylist()) {
            servicePlaying = true;
        } else {
            servicePlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (servicePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (servicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view cannot be found, so the text still survives
        // recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // Refuses, with a toast, when external storage is not mounted, the index has no item, the
        // item is a live stream, or a ringtone is requested on a device without a phone radio.
        // Otherwise SetRingtoneService is started with the item, the playlist folder and the sound
        // type, and its outcome is broadcast to SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            String message = null;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item == null) {
                    message = getString(R.string.error_could_not_get_selected_item);
                } else {
                    if (item.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, soundTypeLabel(ringtoneType));
                    } else if ((!hasCellularRadio()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                message = getString(R.string.error_no_playlist);
            }
            if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    private String describeTrack(AudioItem item) {
        // Builds "title (album, artist, year)" from whichever parts are non-empty; for example
        // title "Song", album "A", no artist and year "1999" gives "Song (A, 1999)". Remote items
        // append a space and their uri. Without a title only the uri is used, and the result is
        // always wrapped in the listening_to string.
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                trackDescription = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackDescription = item.uri;
                }
            }
        }
        String description = getString(R.string.listening_to, trackDescription);
        return description;
    }

    private String soundTypeLabel(int ringtoneType) {
        // Every caller passes one of the three RingtoneManager types, the only ones this switch
        // accepts.
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resourceId);
    }

    // Brings the service in line with a freshly loaded playlist, keeping the current track where possible
    private void syncServicePlaylist(Playlist refreshedPlaylist) {
        // Does nothing without a service or a new playlist. If the service holds a different
        // object for the same playlist, the playing track is located in the new one: the service's
        // own index is kept when its item is the service's current item, otherwise the current
        // item is searched by identity and then by uri. The service's playback state is copied
        // over, and the new playlist is then handed to the service. A service playlist for another
        // playlist makes it return early.
        if ((audioService != null) && (refreshedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != refreshedPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(refreshedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = refreshedPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = refreshedPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (refreshedPlaylist.isValidIndex(index)) {
                        refreshedPlaylist.setCurrentIndex(index);
                    }
                }
                refreshedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(refreshedPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change; onPause clears the
        // mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuResId;
        menuResId = R.menu.radio_list_options_menu;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuResId, menu);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.share: {
                // Prefers the service's now-playing text, even when it comes from another
                // playlist, unless it is the no_track placeholder, and adds the uri of a remote
                // item. Without a service track it describes this playlist's current item, and
                // with no text at all it falls back to the station name.
                String trackDescription = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String playingTitle = audioService.getNowPlayingText();
                    if ((playingTitle != null) && (playingTitle.length() > 0)
                            && !playingTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, playingTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if ((playingItem != null) && playingItem.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription = trackDescription + playingItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem anItem = playlist.getCurrentItem();
                    trackDescription = describeTrack(anItem);
                }
                if (trackDescription.length() == 0)
                    trackDescription = getString(R.string.listening_to, StationNames.getName(this, themeId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default:
                handled = false;
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position, playback state and current index are written on every pause, so they
        // survive even if the process is killed afterwards.
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio13979_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist for the next time
        if (playlistExpandable && playlist != null && !Radio13979_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop any pending sync task
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from AudioService
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (playlistManagerReceiver != null && playlist != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        if (pendingTrackInfoItem != null) {
            saveState.putParcelable(GETTING_TRACKINFO_KEY, pendingTrackInfoItem);
        }
        saveState.putString(LAST_BAD7_HTML_KEY, lastFetchedHtml);
        saveState.putBoolean(SHOWING_TRACKINFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt(TRACKINFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        saveState.putString(TRACKINFO_TITLE_KEY, trackInfoTitle);
        saveState.putString(TRACKINFO_ALBUM_KEY, trackInfoAlbum);
        saveState.putString(TRACKINFO_ARTIST_KEY, trackInfoArtist);
        saveState.putString(TRACKINFO_YEAR_KEY, trackInfoYear);
        saveState.putString(TRACKINFO_SHOUTCAST_KEY, trackInfoShoutcast);
        saveState.putString(TRACKINFO_DESCRIPTION_KEY, trackInfoDescription);
        saveState.putBoolean(START_PROGRESS_KEY, refreshing);
        saveState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        saveState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        saveState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            case TRACKINFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case TRACKINFO_PROGRESS_DIALOG_ID:
                ProgressDialog pendingTrackInfoDialog = new ProgressDialog(this);
                dialog = pendingTrackInfoDialog;
                pendingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                pendingTrackInfoDialog.setIndeterminate(true);
                pendingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACKINFO_PROGRESS_DIALOG_ID);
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

        if (id == TRACKINFO_DIALOG_ID) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String displayTitle = trackInfoTitle;
                    if ((displayTitle == null) || (displayTitle.length() == 0))
                        displayTitle = getString(R.string.track_has_no_title);
                    title.setText(displayTitle);
                }
                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artist_heading != null) artist_heading.setVisibility(View.VISIBLE);
                    if (artist_line != null) artist_line.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_heading != null) artist_heading.setVisibility(View.GONE);
                    if (artist_line != null) artist_line.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }
                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (album_heading != null) album_heading.setVisibility(View.VISIBLE);
                    if (album_line != null) album_line.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album_heading != null) album_heading.setVisibility(View.GONE);
                    if (album_line != null) album_line.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }
                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (year_heading != null) year_heading.setVisibility(View.VISIBLE);
                    if (year_line != null) year_line.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year_heading != null) year_heading.setVisibility(View.GONE);
                    if (year_line != null) year_line.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }
                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.VISIBLE);
                    if (shoutcast_line != null) shoutcast_line.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.GONE);
                    if (shoutcast_line != null) shoutcast_line.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }
                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (description_heading != null) description_heading.setVisibility(View.VISIBLE);
                    if (description_line != null) description_line.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout, when the scroll view knows
                        // its content height; otherwise scrollTo could be clamped to 0.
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
                    if (description_heading != null) description_heading.setVisibility(View.GONE);
                    if (description_line != null) description_line.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACKINFO_PROGRESS_DIALOG_ID) {
            // A live stream is looked up with StreamInfoTask unless its uri matches the URL of the
            // last failed lookup, in which case the dialog opens with empty info. Other items use
            // a TrackInfoCallback whose result is posted to the UI thread; a null result shows an
            // error toast. Asset tracks are read through an asset file descriptor and remote ones
            // by uri.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                boolean isLive = audioItem.type.isLiveStream();
                if (isLive) {
                    boolean isNewHtml = isNewHtml(audioItem.uri);
                    if (isNewHtml) {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask.ResultListener listener =
                                new StreamInfoTask.ResultListener() {
                                    @Override
                                    public void onResult(TrackInfo2 trackInfo) {
                                        showTrackInfo(audioItem, trackInfo);
                                    }

                                    @Override
                                    public void onError(String url, int errorCode) {
                                        lastFetchedHtml = url;
                                    }
                                };
                        StreamInfoTask streamInfo = new StreamInfoTask(listener);
                        trackInfoTask = streamInfo;
                        String uri = audioItem.uri;
                        streamInfo.execute(uri);
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {

                            trackInfoTask = null;

                            // Acknowledge that track info is no longer pending
                            pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACKINFO_PROGRESS_DIALOG_ID);

                                        if (trackInfo == null) {
                                            Toast.makeText(Radio13979.this,
                                                    R.string.error_getting_music_information,
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            trackInfoTitle = audioItem.title;
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoYear = trackInfo.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(TRACKINFO_DIALOG_ID);
                                        }
                                    }
                                });
                            }
                        }
                    };
                    boolean isAsset = audioItem.isAsset();
                    if (isAsset) {
                        AssetInfoTask afLoader = new AssetInfoTask(listener);
                        trackInfoTask = afLoader;
                        try {
                            String file = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder/file, for example folder "music" and file
                            // "a.mp3" give "music/a.mp3"; a missing or empty folder leaves just
                            // the file name.
                            if ((folder != null) && !"".equals(folder))
                                folder = folder + '/' + file;
                            else
                                folder = file;
                            AssetFileDescriptor afd = getAssets().openFd(folder);
                            afLoader.execute(afd);
                        } catch (IOException ioej) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // progress dialog removed, so the user sees an error toast instead of
                            // a spinner that never ends.
                            ioej.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACKINFO_PROGRESS_DIALOG_ID);
                                        Toast.makeText(Radio13979.this,
                                                R.string.error_getting_music_information,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask ucfLoader = new RemoteInfoTask(listener);
                        trackInfoTask = ucfLoader;
                        ucfLoader.execute(audioItem.uri);
                    }
                }
            } else if (uiHandler != null) {
                // Without a pending item there is nothing to fetch, so only an error toast is
                // shown.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Radio13979.this,
                                R.string.error_getting_music_information,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private boolean isNewHtml(String html) {
        // A null uri counts as not new, so it leads to the empty-info dialog rather than a lookup.
        return (html != null) && !html.equals(lastFetchedHtml);
    }

    private boolean isCachedFile(String path) {
        // Needs a bound cache service and a non-empty name; the name is resolved to a full path by
        // the cache service before the file's existence is checked.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void restoreListPosition() {
        // Reads the row index from this activity's private preferences; the default of 0 scrolls
        // to the top when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Brings the cache state of every track in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio13979 activity;

        @Override
        protected final Boolean doInBackground(Void... param) {
            Playlist playlist = this.activity.playlist;
            boolean notifyCacheChange = false;
            if ((playlist != null) && (this.activity.audioCacheService != null)) {
                boolean persistCaches = CachePrefs.isCacheEnabled();
                boolean autocache = CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isPlayingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is playing another playlist, a placeholder item stands in
                    // for the current item. isSameAs is then never handed a null.
                    AudioItem playingItem = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int pos = 0; (pos < count) && !this.isCancelled(); pos += 1) {
                        AudioItem item = this.activity.playlist.getItem(pos);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isPlayingItem = item.isSameAs(playingItem);
                        if (this.activity.audioCacheService.hasItem(uri)) {
                            CacheItem cache = this.activity.audioCacheService.getCacheItem(uri);
                            if (cache.complete) {
                                // A complete record stays complete only while caching is enabled
                                // and its file still exists on disk.
                                if (!(persistCaches && this.activity.isCachedFile(cache.fileName))) {
                                    this.activity.audioCacheService.setComplete(uri, false);
                                    notifyCacheChange = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                if (persistCaches && this.activity.isCachedFile(cache.fileName)) {
                                    this.activity.audioCacheService.setComplete(uri, true);
                                } else {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                notifyCacheChange = true;
                            }

                            CacheItem.CacheState cacheState = cache.state;
                            // Queued records restart only when auto-download is enabled, and only
                            // for cacheable tracks that are not live streams.
                            if (autocache && (cacheState == CacheItem.CacheState.QUEUED)) {
                                // Restart autocache
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    this.activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!isPlayingThisPlaylist || !isPlayingItem)) {
                                this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                notifyCacheChange = true;
                            }
                        }

                        if (isPlayingThisPlaylist && isPlayingItem) {
                            CacheItem.CacheState stateToSave;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    stateToSave = CacheItem.CacheState.STREAMING;
                                } else {
                                    stateToSave = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // When the service is neither playing nor paused, the playing
                                // track's record is left unchanged.
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                stateToSave = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.audioCacheService.setState(uri, stateToSave);
                            notifyCacheChange = true;
                        }
                    }
                } else {
                    // Without a service only the disk check runs: complete records with a present
                    // file and enabled caching are skipped, records that are not complete and not
                    // DOWNLOADED are untouched, and every changed record sets the change flag.
                    int count = this.activity.playlist.size();
                    for (int pos = 0; (pos < count) && !this.isCancelled(); pos += 1) {
                        AudioItem item = this.activity.playlist.getItem(pos);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (this.activity.audioCacheService.hasItem(uri)) {
                            CacheItem cache = this.activity.audioCacheService.getCacheItem(uri);
                            if (cache.complete) {
                                if (persistCaches && this.activity.isCachedFile(cache.fileName)) {
                                    continue;
                                }
                                this.activity.audioCacheService.setComplete(uri, false);
                            } else {
                                if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (persistCaches && this.activity.isCachedFile(cache.fileName)) {
                                    this.activity.audioCacheService.setComplete(uri, true);
                                } else {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            notifyCacheChange = true;
                        }
                    }
                }
            }
            // True when any record changed, which tells onPostExecute to redraw the list.
            return notifyCacheChange;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // view still exists.
            if (!this.isCancelled() && result && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    // ***** Local broadcast receivers *****

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean servicePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Radio13979_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    savePlaylist();
                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Radio13979_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.Radio13979.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant for valueOf; only
                // ERROR_EXPANDING changes the screen, by stopping the refresh animation.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String timeText = "0:00";
                        setTimeText(timeText);
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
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
                    // A missing position extra reads as 0 and is shown as that time.
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(position);
                    setTimeText(timeString);
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text while the service is
                // stopped clears the title instead, unless the title already shows that
                // placeholder.
                if ((text == null) || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(
                                getString(R.string.no_track))) {
                            // Stopped: clear the title instead of showing stale text
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                // A playback error is shown in the title line; an intent without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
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
}
