/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * which it drives with intents and direct calls. onCreate either builds the playlist from resource
 * arrays or asks Radio13942_PlaylistManager to load or expand it. onStart binds the audio and
 * cache services and registers three local broadcast receivers. The audio connection callback then
 * matches the service's playlist against this one and runs any pending auto-play. Cache state is
 * brought into line with the files on disk and the playback state by CacheSyncTask, and onStop
 * saves the playlist, cancels that task, unbinds and unregisters. The playlist and audioService
 * fields are shared by the click handlers, the receivers and the background task.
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
 * The activity is its own click listener for the play, pause, stop, previous, next, shuffle and
 * repeat controls, and it is also the adapter's item-click and context-menu listener. In the
 * context menu it builds, the item id carries the playlist index and the group id selects the
 * action that onContextItemSelected runs.
 */
public class Radio13942 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private int toolbarColor;
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means "not chosen yet"; onCreate replaces it with StationNames.getDefaultIndex, and the
     * share handlers pass it to StationNames.getName as the fallback text when no track text can
     * be built.
     */
    int accentColor = -1;

    // External stuff/helpers
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheConnection cacheQueryHelper;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created on every cache-service connection; onStop cancels it and clears this
     * field, so at most one task started by this activity is referenced at a time.
     */
    private Radio13942.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it only while the dialog is showing, onCreate restores it (default 0), showTrackInfo resets
     * it to 0 for each new dialog, and onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;

    /**
     * The dialog text fields are filled by showTrackInfo and saved and restored across recreation,
     * so that onPrepareDialog can refill a rebuilt dialog without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is running or about to start. The stream lookup callback
     * compares its own item with this field by reference, so a result that arrives after a cancel
     * or a newer request is dropped.
     */
    AudioItem pendingTrackInfoItem;

    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose stream-info lookup reported an error. isNewHtml compares
     * against it, so asking again for that same stream skips the network and shows title-only info
     * at once. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistIsExpandable;
    /**
     * When true, the first of onServiceConnected or updateTrackList that has both a playlist and a
     * service plays track 0 and then clears this flag. onCreate sets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should be running before the refresh menu item exists;
     * onCreateOptionsMenu replays the start once the item has been found.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The permission request id and the playlist index of the item to use as a sound, kept between
     * the permission dialogs and their callbacks; -1 in both means nothing is pending.
     * pendingRingtoneType actually holds the item index that onContextItemSelected passed in.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    private Toast toast = null;
    /**
     * Initial tint for the controls; applyThemeColors replaces both values from the toolbar theme
     * or from the swatch colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * These two flags together keep onStart from calling bindService again while a bind is pending
     * or active. onStop resets both after unbinding, and playTrack sets bindInProgress when it
     * binds.
     */
    private boolean audioServiceBound = false;
    private boolean bindInProgress = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again, so a selection from a disabled group does nothing. With these initial
     * values only share and track info are offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundMenuEnabled = false;
    private boolean alarmSoundMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * The next blink tick shows the time view if this is true and hides it if false, then flips
     * the flag.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate; -1 until then or if no default display is available.
     */
    private int displayRotation = -1;
    /**
     * The track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once, by whichever of onServiceConnected or updateTrackList first has both the
     * playlist and the service, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    private static boolean initialized = true;

    /**
     * A single static helper shared by all instances; isParentReachable asks it whether the parent
     * screen can be reached, passing "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the audio service bind completes, and matches the service's playlist against
        // this activity's. If the service holds a non-empty playlist with the same id, the
        // activity adopts the service's object, so both share one current index and state. If the
        // service has no playlist or an empty one, it gets this activity's playlist. A different
        // non-empty playlist is left in place.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and get() may give null; the checks
            // that follow handle that case, although audioServiceBound is still set.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            // This refresh runs before the playlist matching, so it only shows anything if the
            // service was already on a playlist with this id.
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The value 3 is the same player type this class sets on every command it
                        // sends to the service; auto-play is turned off on the service so this
                        // activity decides when playback starts.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable playlist, so this activity's list becomes the
                    // service's list without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play from the intent starts only if the service is stopped, or is paused on
                // a different playlist. A track from this playlist that is already playing or
                // paused is not restarted. Example: AutoPlayTrack=2 while the service is paused on
                // this same playlist gives no playTrack call, but the index is still reset to -1.
                // The return skips the autoPlayPending branch, which this path has already
                // cleared.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the audioService reference stays set until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service bind completes. It points the service at "audio_cache.dat",
        // merges "Radio13942_cache.dat" into it, and only then starts a CacheSyncTask, so the task
        // works on the merged entries. A new task starts on every connection; onStop cancels it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio13942_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio13942.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only this activity's flags are cleared here; the audioCacheService reference is left
            // as it was.
            cacheServiceBound = false;
            cacheQueryHelper = null;
        }
    };

    // Toggles the time display while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // If the time view has not been looked up yet, the tick does nothing and the flag is
            // not flipped, so the next tick starts from the same phase.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each tick flips the phase, so two ticks make one hide-and-show cycle.
                // stopBlinking forces the view visible again, whichever phase it stops in.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time display once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // If the service is gone the loop ends without rescheduling. Otherwise the seek bar
            // branch posts on the seek bar and the other branch posts on the time view.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The bar is then set to -1 and
                    // the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The runnable reposts itself every second only while the service reports
                    // playing, so pausing or stopping ends the loop. updateNowPlaying starts it
                    // again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The content ad is loaded again into contentAdLayout after the superclass's delayed load;
     * onCreate makes the same call.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the screen and gets the playlist ready. The controls come from a ViewStub, the
     * buttons and list are wired, saved state is restored, and then one of three paths is taken
     * for the playlist: request a load, build it in place from resources, or wait for a manager
     * operation that is already running. The ad, the volume stream, the rotation and the theme
     * colours are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio13942_activity_title);
        // The stub becomes the radio_controls layout. Setting the inflated id to NO_ID lets the
        // inflated root keep the id from its own layout file. If inflation yields nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if the field is still null and is wired only if found, so
        // a layout without one of them still works.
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
        // The recycler view is used without a null check here and in several later handlers, so
        // the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }
        boolean busyWithTrackInfo;
        // busyWithTrackInfo is true if the track info dialog was showing or a lookup was pending.
        // It makes the load below ask for a maximum age of 0 instead of a day.
        if (savedInstanceState != null) {
            busyWithTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = busyWithTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                busyWithTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back into the title view at once, before any service
            // connection exists.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            busyWithTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // There are three paths. If the manager is idle and the resources describe an expandable
        // playlist, a load is requested and the refresh action is enabled. If the playlist is not
        // expandable, it is built synchronously here. If the manager is already loading or
        // expanding, no new request is made, because its broadcast will deliver the result.
        if (!Radio13942_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio13942_track_types,
                    R.array.Radio13942_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the maximum age passed to the manager for a normal
                // start. 0 is passed instead while track info is showing or being fetched.
                loadPlaylist(!showingTrackInfo && !busyWithTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This id must equal the one in expandPlaylist, because isSamePlaylist matches
                // the service's playlist against it across rebuilds.
                builder.assetPath = "Radio13942/radio_playlist_5";
                // The four resource arrays are parallel: entry i in each describes track i. The id
                // set a few lines below is the class name, the same id expandPlaylist uses, so
                // playlists built either way match in isSamePlaylist.
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Radio13942_track_files,
                        R.array.Radio13942_track_titles,
                        R.array.Radio13942_track_descriptions,
                        R.array.Radio13942_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                updateTrackList();
            }
        } else {
            // The expandable flag is worked out again only on a fresh start; after recreation it
            // comes from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio13942_track_types, R.array.Radio13942_track_files);
            }
            // At this point the options menu does not exist yet, so this only sets
            // startProgressPending, and onCreateOptionsMenu starts the spinner later.
            if (Radio13942_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColors to take the text colour from the toolbar theme rather than
        // from a swatch.
        applyThemeColors(-1);
    }

    /**
     * When the activity comes back after being stopped, an expandable playlist is refreshed from
     * the manager's recorded status. EXPANDED starts a new expansion and SAVED reloads the file
     * with a 24-hour maximum age. Any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio13942_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. If the permission is now granted and a request is still pending, the flow continues
     * with the storage permission step. Otherwise the pending pair is cleared. Other codes go only
     * to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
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

    /**
     * Builds "title (artist, album, year)" from the parts that are non-empty, then appends the URI
     * for remote items. Example: title "Jazz", artist "A", no album, year "1999" gives "Jazz (A,
     * 1999)". If there is no title, the URI alone is used. A null item, or one with neither, gives
     * "". The result is always passed through the listening_to format string, even when it is
     * empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                            if (haveYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // No title, so just show the stream URL.
                nowPlayingText = item.uri;
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * The pair is stored before the permission check so that the dialog callbacks and
     * onRequestPermissionsResult can read it later. The request id is also used as the permission
     * request code, so the switch in onRequestPermissionsResult can map the answer back to a sound
     * type. If storage permission is missing, a rationale dialog or a direct request follows. If
     * it is granted, the sound is set at once.
     */
    private void setRingtoneWithPermission(int permissionRequestId, int ringtoneType) {
        pendingPermissionRequest = permissionRequestId;
        pendingRingtoneType = ringtoneType;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field, not from the
                                        // parameter, so it is whatever is pending when the user
                                        // taps OK.
                                        ActivityCompat.requestPermissions(Radio13942.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestId);
            }
        } else {
            // The id picks the RingtoneManager type. An id outside the three constants sets
            // nothing, but the pending pair is still cleared.
            switch (permissionRequestId) {
                case WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Used when the app may not modify system settings. The confirm dialog opens the system screen
     * for this package with request code 50, and onActivityResult continues from there. Cancelling
     * or declining clears the pending pair.
     */
    private void requestWriteSettingsPermission(int permissionRequestId, int ringtoneType) {
        pendingPermissionRequest = permissionRequestId;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load "Radio13942_playlist.json" if it is no older than
     * maxAgeMillis. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which then starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.action.LOAD",
                null, this, Radio13942_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13942_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by every lookup path when it ends. It clears the task and the pending item first, so
     * the cancel listener and the stream callback's identity check no longer see an active lookup.
     * The dialog work is posted to the handler, which the field initializer ties to the thread
     * that created the activity. The progress dialog is removed, so the next showDialog for it
     * builds it again.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // Show the track info.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcast = "";
                    // Both null and the result returned by TrackInfo2.empty() (compared by
                    // reference) give a title-only dialog with no Shoutcast section.
                    if (trackResult != null && trackResult != TrackInfo2.empty()) {
                        // Example: title "Station" and song title "Song" give "Station", a blank
                        // line, then "Song", using the platform line separator. If the song title
                        // is empty, only the item title is used.
                        String eol = System.getProperty("line.separator");
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status picks the online text. Four more lines follow: current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // each from the result's fields.
                        shoutcast = getString((trackResult.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += eol + getString(R.string.metadata_current_listeners,
                                trackResult.currentListeners, trackResult.uniqueListeners);
                        shoutcast += eol + getString(R.string.metadata_peak_listeners,
                                trackResult.peakListeners);
                        shoutcast += eol + getString(R.string.metadata_max_listeners,
                                trackResult.maxListeners);
                        shoutcast += eol + getString(R.string.metadata_bitrate,
                                trackResult.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Track details are cleared for now.
                    trackInfoArtist = "";
                    // Artist, album and year are always set empty here, so onPrepareDialog hides
                    // those three sections in every dialog opened through this method.
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener handles both buttons; it tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing the dialog goes to the separate cancel
     * listener.
     */
    private void showConfirmDialog(String promptText,
                                   final DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        Dialog dlg = new AlertDialog.Builder(this)
                .setMessage(promptText)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * The pause button is shown only when the service is playing and holds this activity's
     * playlist; otherwise the play button is shown. At any time exactly one of the two is visible,
     * if both exist in the layout.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing) {
            if (isPlayingThisPlaylist()) {
                showPause = true;
            }
        }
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
     * A swatch value of -1 means no swatch, and the controls keep their background. titleRgb is
     * passed on to applyThemeColors, where -1 likewise means "use the theme's text colour".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleRgb) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. Any other position
     * goes straight to playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Usage Analytics
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry added here uses the playlist index as its item id, and onContextItemSelected
     * reads it back. An invalid index gives no menu at all. The track info entry needs a non-null
     * item. The ringtone entry also needs a cellular radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(MENU_GET_TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasCellularRadio()) {
            contextMenu.add(RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundMenuEnabled) {
            contextMenu.add(NOTIFICATION_SOUND_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundMenuEnabled) {
            contextMenu.add(ALARM_SOUND_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Radio13942_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Radio";
        return activityType;
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and the playback state each time the activity leaves the foreground,
     * and clears the retain flag that onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A playlist shell with the same asset path, modes and id as in onCreate is passed
     * through the manager's static setter, and the resource ids and file name go in as extras. The
     * result arrives as PLAYLIST_EXPANDED, and the spinner runs until then or until an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio13942_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = "Radio13942/radio_playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio13942_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio13942_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio13942_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio13942_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio13942_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13942_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * back to the saved position. Auto-play uses the same rule as onServiceConnected: play only if
     * the service is stopped, or paused on another playlist. Example: autoPlayTrackIndex 3 with
     * the service stopped plays track 3 and resets the index to -1. If the service is not
     * connected yet, nothing is consumed and onServiceConnected does it later.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio13942));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A preference file shared under a fixed name, holding the shuffle and repeat modes that
     * setPlaylistMode and setRepeatMode write.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode in this order: the saved "PLAYLIST_MODE" preference, then the
     * activity's playlist, then the service, then SEQUENTIAL. Enum.valueOf throws
     * IllegalArgumentException if the saved name matches no constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedShuffleMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedShuffleMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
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

    /**
     * Scrolls to the "listIndex" saved by saveListState in the activity's own preferences, or to 0
     * if none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's playback state name and current index. commit() writes synchronously before
     * onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * The time view is made visible after the timer stops, so blinking never leaves it hidden.
     * Nothing happens before the view has been looked up.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * The seek bar is looked up lazily, like the other controls, and the time text is reset even
     * when no seek bar exists.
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

    /**
     * True whenever the service's playlist has the same identity as this activity's according to
     * isSamePlaylist, whatever the playback state. A stopped service on this playlist still
     * counts.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    /**
     * A missing TelephonyManager counts as having a radio, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the cache service for the file's path and checks that it exists on disk. CacheSyncTask
     * calls this from its background thread. It returns false when the service is not bound or the
     * name is null or empty.
     */
    private boolean isCachedFile(String filename) {
        boolean cached = false;
        if (audioCacheService != null && filename != null && filename.length() > 0) {
            String filePath = audioCacheService.getFilePath(filename);
            File file = new File(filePath);
            cached = file.exists();
        }
        return cached;
    }

    /**
     * A null URL counts as not new, so an item without a URI is never looked up again through this
     * check.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int timeInSeconds) {
        return TimeFormatter.format(timeInSeconds);
    }

    /**
     * If the menu item exists, its action view is expanded now. Otherwise the request is stored in
     * startProgressPending for onCreateOptionsMenu to replay.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressPending = pending;
    }

    /**
     * Also clears startProgressPending, so a spinner requested before the menu existed will not
     * start later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Acts only when the service holds this activity's playlist. The title is refreshed from the
     * service only when trackTitleView is null, which is the case after onStop or playTrack has
     * cleared it. While the service is playing, the one-second progress loop is started. The play
     * and pause buttons follow the service's playing state.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE request is
     * started, so the manager has it when the intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.action.SAVE", null, this,
                Radio13942_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13942_playlist.json");
        Radio13942_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs on every start. It reads the player type preference, binds the audio service unless it
     * is bound or a bind is in progress, and always binds the cache service. Each broadcast
     * receiver is registered only if its field is null. LocalBroadcastManager delivers only
     * broadcasts sent inside this process.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Get the player service.
        if (!audioServiceBound && !bindInProgress) {
            bindInProgress = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Listen for state changed broadcasts.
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

        // Listen for ringtone set broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Listen for load/saved broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // On the first start audioService is still null, so this does nothing until the connection
        // arrives. After a restart it refreshes at once from the reference onStop left in place.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services and unregisters the receivers. Clearing
     * trackTitleView and seekBar makes the next updateNowPlaying look them up again and rewrite
     * the title.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && playlist != null && !Radio13942_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindInProgress = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * The keys written here are the ones onCreate reads back. The dialog's scroll offset is stored
     * only while the track info dialog is showing; otherwise the key is left out and onCreate uses
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object retainInstance = super.onRetainCustomNonConfigurationInstance();
        return retainInstance;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Before API 23 there is no separate write-settings permission, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * The request codes are the three WRITE_EXTERNAL_STORAGE_ constants that
     * setRingtoneWithPermission sends. On a grant, the item index saved in pendingRingtoneType is
     * used with the matching sound type. Denials and other codes set nothing. The pending pair is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = pendingRingtoneType;     // Saved by setRingtoneWithPermission
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = pendingRingtoneType;     // Saved by setRingtoneWithPermission
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = pendingRingtoneType;     // Saved by setRingtoneWithPermission
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * The checks run in order, and the first failure shows a toast and stops: external storage
     * mounted, playlist present, index valid and item present, not a live stream, and, for
     * ringtones only, a cellular radio. On success SetRingtoneService gets the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(int ringtoneType, int soundType) {
        if (!isExternalStorageMounted()) {
            String rtnName = getSoundTypeName(soundType);
            String msg = getString(R.string.unable_to_set_no_external_storage, rtnName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(ringtoneType)) {
                item = playlist.getItem(ringtoneType);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String rtnName = getSoundTypeName(soundType);
                    String msg = getString(R.string.unable_to_set_live_stream, rtnName);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A menu item id of -1 goes to the superclass, and otherwise the group decides the action.
     * Groups 1 to 4 and 6 come from onCreateItemContextMenu; groups 11 to 19 are handled here as
     * well. Sound groups need the write-settings permission first, then storage permission. Every
     * group handled here returns true; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int item_index = menuItem.getItemId();
        if (item_index != -1) {
            switch (menuItem.getGroupId()) {
                case RINGTONE_GROUP_ID:
                    if (ringtoneMenuEnabled) {
                        // If settings cannot be written, the system screen is opened first, and
                        // onActivityResult continues with the storage step afterwards.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(WRITE_EXTERNAL_STORAGE_RINGTONE, item_index);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_RINGTONE, item_index);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_GROUP_ID:
                    if (notificationSoundMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, item_index);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, item_index);
                        }
                    }
                    break;
                case ALARM_SOUND_GROUP_ID:
                    if (alarmSoundMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(WRITE_EXTERNAL_STORAGE_ALARM_SOUND, item_index);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_ALARM_SOUND, item_index);
                        }
                    }
                    break;
                case MENU_GET_TRACK_INFO_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(item_index);
                        if (item != null) {
                            // Only the pending item is set here; onPrepareDialog for the progress
                            // dialog starts the actual lookup.
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                case SHARE_GROUP_ID: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(item_index);
                            if (item != null) {
                                // Share text comes from buildNowPlayingText. The station name from
                                // accentColor is used if that text is empty.
                                String nowPlayingText = buildNowPlayingText(item);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            StationNames.getName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                }
                // Downloads the item into the cache and plays it afterwards. Each PendingIntent
                // gets its own request code from RequestCodes, so a new one does not match and
                // reuse an earlier PendingIntent that differs only in extras.
                case 11: {
                    // Download the item into the cache and play it afterwards.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(item_index);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Two request codes are taken: requestCode for the play intent and
                            // reqCode for the embedded load intent, so neither PendingIntent
                            // matches an existing one. If the cache service is bound, it downloads
                            // directly with the play intent; otherwise a DOWNLOAD intent with
                            // AUTOPLAY and the play intent is sent.
                            int requestCode = RequestCodes.next();
                            Playlist current_playlist = playlist;
                            String title = item.title;
                            Intent openIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY",
                                    null, this, AudioService.class);
                            openIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", item_index);
                            openIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                            if (current_playlist != null) {
                                openIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID",
                                        current_playlist.id);
                            }
                            openIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio13942_PlaylistManager.getPrefsName());
                            if (title != null && !title.isEmpty()) {
                                openIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio13942_PlaylistManager.createLoadIntent(this,
                                    "Radio13942_playlist.json");
                            int reqCode = RequestCodes.next();
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, reqCode, loadIntent, 0);
                            openIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingOpenIntent = PendingIntent.getService(
                                    this, requestCode, openIntent, 0);
                            if (pendingOpenIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, pendingOpenIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingOpenIntent);
                                    startService(intent);
                                }
                                // Usage Analytics
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Download the item into the cache.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(item_index);
                        // Only cacheable items that are not live streams are downloaded. Without a
                        // bound cache service, the request goes out as an intent with AUTOPLAY
                        // false.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling a download needs a bound cache service; otherwise nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(item_index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrack(item_index);
                    // Usage Analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: {
                    // Pause the item if it is the current one.
                    if (audioService != null && playlist != null) {
                        Playlist this_playlist = playlist;
                        Playlist service_playlist = audioService.getPlaylist();
                        boolean isPlaying = false;
                        // Pause and stop are sent only when the service holds this playlist and
                        // the selected index is its current track, so acting on another row has no
                        // effect.
                        if (this_playlist.isSamePlaylist(service_playlist) && this_playlist.isCurrentIndex(item_index)) {
                            isPlaying = true;
                        }
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop the item if it is the current one.
                    if (audioService != null && playlist != null) {
                        Playlist this_playlist = playlist;
                        Playlist service_playlist = audioService.getPlaylist();
                        boolean isPlaying = false;
                        if (this_playlist.isSamePlaylist(service_playlist) && this_playlist.isCurrentIndex(item_index)) {
                            isPlaying = true;
                        }
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Resets the stored progress of the item's URL to 0, rewinding playback first if
                // the item is current. If the cache service is missing, a non-current item is left
                // untouched and the list is not redrawn.
                case 18: {
                    if (audioService != null && playlist != null) {
                        Playlist this_playlist = playlist;
                        Playlist service_playlist = audioService.getPlaylist();
                        boolean changed = false;
                        if (this_playlist.isSamePlaylist(service_playlist) && this_playlist.isCurrentIndex(item_index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(item_index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(item_index), 0);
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
                case 19: {
                    // Delete the cached file of the item.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(item_index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException; setAsSound only passes the three types.
     */
    private String getSoundTypeName(int soundType) {
        int rtlId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                rtlId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rtlId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                rtlId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        String rtnName = getString(rtlId);
        return rtnName;
    }

    /**
     * Managed dialogs are built once per id until removeDialog is called; onPrepareDialog then
     * fills them on each show. The progress dialog is indeterminate, and backing out of it cancels
     * the running lookup. The info dialog's inflated view is kept in trackInfoView so that
     * onPrepareDialog and onSaveInstanceState can reach its children. OK or cancel clears
     * showingTrackInfo, so the dialog is not brought back after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog mGetTrackInfoProgress = new ProgressDialog(this);
                mGetTrackInfoProgress.setMessage(getString(R.string.getting_track_info));
                mGetTrackInfoProgress.setIndeterminate(true);
                mGetTrackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the task and clears the pending
                        // item. Together with the identity check in the StreamInfoTask callback, this
                        // drops a late result.
                        if (trackInfoTask != null) {
                            // Cancel only runs while a task exists. After showTrackInfo has
                            // cleared the task, backing out does nothing here.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = mGetTrackInfoProgress;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog, each section (artist, album,
     * year, listener statistics, description) shows its heading, divider and text together when
     * its string is non-empty, and hides all three otherwise. For the progress dialog, it starts
     * the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the dialog has been laid out. The restore happens only when a
                            // description is present.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // There are three lookup paths. Live streams fetch stream metadata through
            // StreamInfoTask. Assets are read from their file descriptor. Any other item is read from
            // its URL. The last two callbacks always pass TrackInfo2.empty(), so their dialog
            // never has a Shoutcast section.
            case DIALOG_GET_TRACK_INFO:
                // The pending item is copied into a final local so the callbacks can compare
                // against it and use it after the field has changed.
                final AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewHtml(pendingItem.uri)) {
                            pendingTrackInfoItem = pendingItem;
                            StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(TrackInfo2 result) {
                                    // A result is shown only if no cancel or newer request has
                                    // replaced the pending item since the lookup started.
                                    if (pendingTrackInfoItem == pendingItem) {
                                        showTrackInfo(pendingItem, result);
                                    }
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Recording the failing URL makes isNewHtml false for it, so
                                    // the next request for the same stream goes straight to the
                                    // title-only dialog.
                                    lastBadHtml = url;
                                }
                            };
                            StreamInfoTask trackLoader = new StreamInfoTask(callback);
                            trackInfoTask = trackLoader;
                            trackLoader.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = pendingItem;
                        // The asset and remote lookups ignore the info they get back and show
                        // title-only info, and they do not check the pending item's identity as
                        // the stream path does.
                        TrackInfoCallback infoCallback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(pendingItem, TrackInfo2.empty());
                            }
                        };
                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                // A playlist folder is put in front of the asset name. Example:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3". A null or
                                // empty folder uses the uri as it is.
                                String path = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the title-only dialog is posted, so the user still gets a
                                // result.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    final Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            showTrackInfo(pendingItem, TrackInfo2.empty());
                                        }
                                    };
                                    handler.post(runnable);
                                }
                            }
                        } else {
                            RemoteInfoTask streamInfoTask = new RemoteInfoTask(infoCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after recreation without one, the progress
                    // dialog is removed in a posted runnable instead of waiting forever.
                    if (handler != null) {
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        };
                        handler.post(runnable);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the current index on this playlist first, then takes the item from the adapter. Nothing
     * is sent unless both the item and the service exist. The service gets this playlist and a
     * play action with the index. trackTitleView is cleared so that updateNowPlaying writes the
     * new title. If the service is not bound, the play intent itself is used to bind.
     */
    private void playTrack(int item_index) {
        if (playlist != null) {
            playlist.setCurrentIndex(item_index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(item_index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", item_index);
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                bindInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Play, pause and stop send service actions when the service is present. Previous and next go
     * through the service when it holds this playlist, and otherwise only move the local cursor
     * and redraw the list. The shuffle and repeat indicators cycle modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Play starts at the playlist's current index, or at 0 when there is no
                    // playlist.
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    // Usage Analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist is true only when audioService is non-null, so the service
                // calls in this branch are covered.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, SHUFFLE included, switches to SEQUENTIAL; only
                // SEQUENTIAL switches to SHUFFLE.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF. The cycle is OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Cancels any running lookup, drops the service reference and stops the blink timer. It also
     * unregisters the playlist receiver if onStop left it registered because the playlist never
     * arrived.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        titleBlinker.stop();
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item, when kept, is always shown as an action with the share icon. The refresh
     * item is kept only if needRefreshAction is set; a spinner requested earlier is started here.
     * Without the item, refreshMenuItem becomes null, so spinner calls only change the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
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
            if (startProgressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            // The shuffle items apply the mode without a toast and are still passed on to the
            // superclass, because handled is false.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items count as handled only when a playlist exists; otherwise the superclass
            // gets them.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // The service's now-playing text is used unless it is empty or equals the no_track
                // text, and the URI of a remote current item is added after it. This branch does
                // not check which playlist the service holds.
                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, s);
                    }
                    AudioItem item2 =  audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item2.uri;
                    }
                } else {
                    // Without a service track, the text comes from the local current item, if the
                    // playlist has one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem current_item = playlist.getCurrentItem();
                        String s = buildNowPlayingText(current_item);
                        nowPlayingText = s;
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            StationNames.getName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The list position is saved before expanding, so updateTrackList scrolls back to it
            // when the new list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                // Usage Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The mode is set on both the local and the service playlist, which may be the same object,
     * and saved under "PLAYLIST_MODE", which getShuffleMode reads first. The options menu passes
     * null text, so it shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service, the local playlist and the "REPEAT_MODE" preference are all updated; a toast
     * appears only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A single Toast is reused, so a quick series of mode changes replaces the text instead of
     * queuing several toasts.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * With -1, primaryColor becomes the text colour of the toolbar theme, and it keeps its
     * previous value if the theme attribute does not resolve. Otherwise the given colour is used.
     * secondaryColor starts as primaryColor and is replaced by the theme's accent colour when the
     * theme resolves. The play, pause and stop icons are tinted with SRC_IN, and both text views
     * are coloured with primaryColor.
     */
    private void applyThemeColors(int playButtonColor) {
        if (playButtonColor == -1) {
            int swatchedThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (swatchedThemeId != 0) {
                Context swatchedThemeSwatch = ThemeUtils.getThemedContext(this, swatchedThemeId);
                primaryColor = ThemeUtils.getTextColor(swatchedThemeSwatch);
            }
        } else {
            primaryColor = playButtonColor;
        }

        secondaryColor = primaryColor;

        int swatchedThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (swatchedThemeId != 0) {
            Context swatchedThemeSwatch = ThemeUtils.getThemedContext(this, swatchedThemeId);
            secondaryColor = ThemeUtils.getAccentColor(swatchedThemeSwatch, primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Brings cache entries into line with the files on disk and, when the audio service is
     * connected, with its playback state. doInBackground reads the activity's fields directly from
     * a worker thread and returns whether any entry changed. onPostExecute redraws the list only
     * if something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio13942 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changesMade = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean playEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying;
                    if (isCurrentPlaylist) {
                        nowPlaying = activity.audioService.getCurrentItem();
                    } else {
                        nowPlaying = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every item, so the cancel in onStop stops it
                    // between items.
                    for (int ii = 0; ii < count && !isCancelled(); ++ii) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String url = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cache_item = activity.audioCacheService.getCacheItem(url);
                                // An entry marked complete loses that mark if caching is off or
                                // its file is missing. Example: item A complete with caching
                                // disabled calls setComplete(false) and marks a change.
                                if (cache_item.complete) {
                                    boolean isAvailable = playEnabled && activity.isCachedFile(cache_item.fileName);
                                    if (!isAvailable) {
                                        activity.audioCacheService.setComplete(url, false);
                                        changesMade = true;
                                    }
                                } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry that is not yet complete becomes complete
                                    // if caching is on and its file exists; otherwise it goes back
                                    // to NONE.
                                    boolean isAvailable = playEnabled && activity.isCachedFile(cache_item.fileName);
                                    if (isAvailable) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                                CacheItem.CacheState state = cache_item.state;
                                // Queued entries are downloaded only when auto-download is on and
                                // the item is cacheable and not live. An entry shown as playing or
                                // streaming that is not the current item of this playlist is set
                                // to STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isNowPlaying)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the entry is
                            // left as it is and no change is recorded.
                            if (isCurrentPlaylist && isNowPlaying) {
                                CacheItem.CacheState stateToSet;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        stateToSet = CacheItem.CacheState.STREAMING;
                                    } else {
                                        stateToSet = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    stateToSet = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setState(url, stateToSet);
                                changesMade = true;
                            }
                        }
                    }
                } else {        // Not connected to the audio service.
                    // Without the audio service, only the file checks run. The continue statements
                    // skip entries that are already correct, so they are not counted as changes.
                    int count = activity.playlist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ++ii) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cache_item = activity.audioCacheService.getCacheItem(url);
                                if (cache_item.complete) {
                                    if (playEnabled && activity.isCachedFile(cache_item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(url, false);
                                } else {
                                    if (cache_item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (playEnabled && activity.isCachedFile(cache_item.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changesMade = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(changesMade);
        }

        /**
         * The cast assumes doInBackground's Boolean result. The list is redrawn only for a real
         * change while the activity still has a recycler view.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changesMade = (Boolean) result;
            if (!isCancelled() && changesMade && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the audio service's broadcasts, but only while the service holds this activity's
     * playlist; all others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                // Enum.valueOf throws if the state extra names no PlaybackState constant.
                switch (state) {
                    // Preparing shows the new title, shows the pause button and resets the
                    // progress to 0 before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            String titleText = audioService.getNowPlayingText();
                            setTrackTitle(titleText);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the time; Playing stops the
                    // blinking and restarts the progress loop through updateNowPlaying.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped resets the progress and blanks the title, unless the title is
                    // already the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        String noTitle = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTitle)) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra is read as 0, so the display shows the start.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    String timeText = formatTime(newPosition);
                    setTimeText(timeText);
                } else {
                    int newPosition = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    String timeText = formatTime(newPosition);
                    setTimeText(timeText);
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // While the service is stopped, a non-empty title is replaced by "",
                        // unless the status already shows the no_track text. An empty or missing
                        // title always shows no_track.
                        String noTitle = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTitle)) {
                            titleText = "";
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                // An error message takes the place of the title, and statusText keeps it across
                // recreation.
                String message = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * statusText is saved in onSaveInstanceState and shown again in onCreate, and the Stopped
     * checks compare against it.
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

    /**
     * The time view is looked up lazily, so a call made before it exists, or after it is gone,
     * changes nothing.
     */
    private void setTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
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
     * Handles the playlist manager's results. A loaded or expanded playlist replaces this
     * activity's, with repeat reset to OFF and shuffle taken from getShuffleMode. getShuffleMode
     * runs before the field is replaced, so its fallback is the old playlist's mode. A failed load
     * starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist field is replaced, because isSamePlaylist must
                // compare against the old list. It is true when the service has no playlist at all
                // or holds one with the same id.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The load path is synced with the service, redrawn and saved again. The service
                // is handed the new playlist only if it had none or was on the old one. The title
                // and the paused blink are then refreshed.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio13942_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateTrackList();
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expand path is the same as the load path except that it does not save,
                // because the manager was told to save after expanding. It stops the spinner even
                // when no playlist came back.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio13942_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateTrackList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.Radio13942.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the spinner. Enum.valueOf throws if
                // the status name is not a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Copies the service's current track and playback state onto the new playlist, then
         * installs it in the service. If the service holds a different object with the same id,
         * the service playlist's index is used when it still points at the service's current item.
         * Otherwise the item is searched for by indexOf, then by URI. If the ids differ, it
         * returns without installing.
         */
        private void syncPlaylistWithService(Playlist playlist) {
            if (audioService == null || playlist == null) {
                return;
            }
            // Sync with the audio service.
            Playlist audio_playlist = audioService.getPlaylist();
            if (audio_playlist != null) {
                Playlist.prepare();
                if (audio_playlist != playlist) {
                    if (!audio_playlist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // If the playlist has the same ID, then restore the current track.
                    int currentTrackIndex = audio_playlist.getCurrentIndex();
                    // Example: the old index 4 no longer matches the service's current item X, and
                    // X is at position 2 in the new list, so the new current index becomes 2. If X
                    // is not found, the index stays -1 and the playlist's own index is kept.
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(audio_playlist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                        // Find the new index based on the current track.
                        AudioItem currentTrack = audioService.getCurrentItem();
                        currentTrackIndex = -1;
                        if (currentTrack != null) {
                            currentTrackIndex = playlist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(currentTrack.uri);
                            }
                        }
                    }
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Dialog ids used with showDialog and removeDialog. TrackInfoErrorTask removes dialog 3, which
     * is DIALOG_GET_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Permission request ids. They are sent as Android permission request codes and used as the
     * switch keys in setRingtoneWithPermission and onRequestPermissionsResult.
     */
    static final int WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    static final int WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    static final int WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

    /**
     * Context menu group ids. They share values with the permission ids above, but they are
     * checked in a different switch, so they do not clash.
     */
    static final int RINGTONE_GROUP_ID = 1;
    static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    static final int ALARM_SOUND_GROUP_ID = 3;
    static final int SHARE_GROUP_ID = 4;
    static final int MENU_GET_TRACK_INFO_GROUP_ID = 6;

/**
 * Removes the track info progress dialog and shows a toast saying the info could not be fetched.
 * It holds a direct reference to the activity, so it has to run on the main thread while that
 * activity is alive.
 */
static final class TrackInfoErrorTask implements Runnable {
    private final Radio13942 radio;

    TrackInfoErrorTask(Radio13942 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(
                radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
        ).show();
    }
}
}
