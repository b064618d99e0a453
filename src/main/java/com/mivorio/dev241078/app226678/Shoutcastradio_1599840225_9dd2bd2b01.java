/*
 * Runs a radio-station list screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService with intents to play, pause, stop and step between tracks. The
 * playlist comes either straight from resource arrays or, when expandable, from a playlist manager
 * service that loads, expands and saves a JSON file and answers with local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver copies service state into the title, the time and
 * the play/pause buttons, but only while the service holds this activity's playlist. A bound
 * AudioCacheService is checked against disk by CacheSyncTask, and row context commands either set
 * ringtones after a permission chain or fetch track info shown in managed dialogs 3 (progress) and
 * 2 (details).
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
 * Implements View.OnClickListener for the transport buttons, plus the adapter's row-click and
 * context-menu callbacks, so one instance receives every button and row event on the screen.
 */
public class Shoutcastradio_1599840225_9dd2bd2b01
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean startupFlag = true;
    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    /**
     * Last toolbar colour other than -1 received in onToolbarSwatchReady, used as the background
     * of the control panel.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop buttons and colour for the title and time text;
     * applyColors overwrites it and keeps this starting value only when no toolbar theme attribute
     * resolves.
     */
    private int primaryColor = -536870913;
    /**
     * Set by applyColors from the toolbar theme's accent colour, with primaryColor as the fallback
     * when the theme attribute is missing.
     */
    private int accentColor = -536870913;
    
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and compared with the no_track
     * string to decide whether to blank the title when playback stops.
     */
    private String statusText;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; onStop unbinds the audio
     * service only while it is true.
     */
    private boolean serviceBound = false;
    /**
     * Stops onStart from issuing a second bindService while a bind is already outstanding; cleared
     * together with serviceBound in onStop.
     */
    private boolean serviceBindRequested = false;
    
    /**
     * Blinks the elapsed-time view. It is started on the Preparing, Stopped and Playing states,
     * and stopped on Paused, on a paused connect and in onDestroy.
     */
    private BlinkTimer blinkTimer;
    /**
     * Visibility to apply on the next blink tick; each tick flips it, so consecutive ticks
     * alternate between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it from
     * task callbacks change dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Self-reposting refresh of the playback position, built in onCreate and first posted by
     * updatePlaybackUi.
     */
    private Runnable progressUpdater;
    
    /**
     * Taken from the binder in onServiceConnected and nulled only in onDestroy; playback paths
     * check it for null first because binding completes asynchronously.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection;
    /**
     * Non-null while registered with the local broadcast manager; onStart creates and registers it
     * only when null, and onStop unregisters and nulls it, so registrations stay paired.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Besides onStop, onDestroy also unregisters it, because onStop leaves it registered while no
     * playlist has arrived yet.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * Row index from the AutoPlayTrack intent extra, or -1 for none. It is used once both the
     * playlist and the service are ready, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation read in onCreate; stays -1 when the window manager returns no display.
     */
    private int displayRotation = -1;
    
    /**
     * Looked up lazily by setCurrentTime. When there is no seek bar it is also the view through
     * which progressUpdater reposts itself.
     */
    private TextView currentTimeView;
    
    /**
     * When true the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item from the last onCreateOptionsMenu, or null once that item was removed;
     * expanding its action view is how refresh progress is shown.
     */
    private MenuItem refreshMenuItem;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * True after onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resource
     * arrays; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayTrack is waiting, the first track is played as soon as both the
     * playlist and the service are ready.
     */
    private boolean autoExpandPending;
    /**
     * True when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. Saved in the bundle as StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * The activity's playlist. PLAYLIST_LOADED or PLAYLIST_EXPANDED replace it with the manager's
     * playlist, and on connect it is swapped for the service's own instance when both are the same
     * playlist.
     */
    private Playlist playlist;
    private CacheConnection cacheConnection;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Single Toast created on first use by showToast and reused after that, with only its text
     * changed.
     */
    private Toast toast = null;
    
    /**
     * Cached title view. Nulling it makes updatePlaybackUi write the service's now-playing text
     * again.
     */
    private TextView trackTitleView;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and nulled in onStop; while it
     * is null, position updates go to the time text alone.
     */
    private SeekBar seekBar;
    
    private ImageButton playButton, pauseButton, stopButton;
    
    /**
     * These five flags gate the ringtone, notification, alarm and row-share context entries and
     * the toolbar share item, together with their handlers; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean contextShareAllowed = false;
    private boolean shareAllowed = false;
    
    /**
     * Context command 1 (ringtone), 2 (notification) or 3 (alarm) waiting for a permission, or -1.
     * It is also the request code passed to requestPermissions, so the result can be mapped back.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist row index chosen for the pending command, or -1; both pending fields are
     * always set and cleared together.
     */
    private int pendingRingtoneType = -1;
    
    /**
     * Station index from StationNames.getDefaultIndex, -1 until onCreate fills it;
     * StationNames.getName uses it to build the fallback share text.
     */
    int defaultColor = -1;
    
    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names come from the activity_000_classes string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with this activity and the "material" key.
        return Shoutcastradio_1599840225_9dd2bd2b01.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        // Reports this screen as a list screen, not a detail screen, to the base class.
        return false;
    }
    
    @Override
    protected void setContentView()
    {
        // The base class calls this to set the audio_main layout; every findViewById in onCreate
        // depends on it.
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate runs first, so the layout from setContentView exists before the views
        // are looked up below.
        super.onCreate(savedInstanceState);
        
        // All receivers of this activity are registered with this local manager, so they only see
        // broadcasts sent inside the app.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Shoutcastradio_1599840225_9dd2bd2b01_activity_title);
        
        // Reads the service position on each run, and a position of -1 shows 0:00. It reposts
        // itself one second later only while the service reports playing, so pausing or stopping
        // ends the loop without any explicit removal.
        this.progressUpdater = new Runnable()
        {
            public void run()
            {
                if (audioService != null)
                {
                    int pos = 0;
                    
                    // With a seek bar the repost goes through it; otherwise it goes through
                    // currentTimeView, which is non-null here because updatePlaybackUi posts this
                    // runnable only through a non-null time view.
                    if (seekBar != null)
                    {
                        pos = audioService.getPosition();
                        
                        if (pos != -1)
                        {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.format(pos));
                        }
                        else
                        {
                            seekBar.setProgress(pos);
                            setCurrentTime("0:00");
                        }
                        
                        if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                    }
                    else
                    {
                        pos = audioService.getPosition();
                        
                        if (pos != -1) setCurrentTime(TimeFormatter.format(pos));
                        else           setCurrentTime("0:00");
                        
                        if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
        
        // Each tick shows or hides the time view according to blinkVisible and then flips the
        // flag. A missing time view skips the tick without flipping.
        this.blinkTimer = new BlinkTimer(new Runnable()
        {
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ?
                                                  View.VISIBLE :
                                                  View.INVISIBLE);
                    
                    blinkVisible = !blinkVisible;
                }
            }
        });
        
        // On connect it takes the service from the binder, refreshes the controls and reconciles
        // playlists. An empty service playlist receives this one; a matching one replaces the
        // activity's copy, so both share one instance and the adapter shows the service's state.
        this.audioServiceConnection = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                ServiceBinder binder = (ServiceBinder)service;
                
                // The null checks below allow the binder's reference to yield no service.
                audioService = (AudioService)binder.serviceReference.get();
                serviceBound = true;
                
                updatePlaybackUi();
                
                if (audioService != null)
                {
                    // A service paused on this playlist means the blinking, if it was started, is
                    // stopped.
                    if (isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) blinkTimer.stop();
                    }
                }
                
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        // Player type 3 is the value sent with every play request from this
                        // activity, and autoplay is turned off on the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                    
                    // A waiting auto-play runs only if the service is stopped or paused on another
                    // playlist, and is cleared either way. This check also runs in
                    // updatePlaylistView, so whichever of the two finds both playlist and service
                    // ready handles it.
                    if (autoPlayTrack >= 0)
                    {
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoExpandPending = false;
                    }
                    else if (autoExpandPending)
                    {
                        playTrack(0);
                        autoExpandPending = false;
                    }
                }
            }
            
            // Only clears the flag; audioService keeps its last reference until onDestroy.
            public void onServiceDisconnected(ComponentName className)
            {
                serviceBound = false;
            }
        };
        
        // The control panel is a ViewStub replaced by radio_controls. NO_ID as the inflated id
        // makes the inflated root keep the id from its own layout.
        ViewStub V_CONTROL_PANEL = (ViewStub)findViewById(R.id.music_controls);
        if (V_CONTROL_PANEL != null)
        {
            V_CONTROL_PANEL.setLayoutResource(R.layout.radio_controls);
            V_CONTROL_PANEL.setInflatedId(View.NO_ID);
            
            if (V_CONTROL_PANEL.inflate() == null) V_CONTROL_PANEL.setVisibility(View.GONE);
        }
        
        // Each button is looked up only if not cached already, and each one found routes its
        // clicks to onClick.
        if (this.playButton == null) this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        
        if (this.pauseButton == null) this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
        
        if (this.stopButton == null) this.stopButton = (ImageButton)findViewById(R.id.stop);
        if (this.stopButton != null) this.stopButton.setOnClickListener(this);
        
        this.playlistView = (RecyclerView)findViewById(R.id.recycler);
        
        // Tells the RecyclerView that changes to its items never change its own size, so it can
        // skip remeasuring itself.
        this.playlistView.setHasFixedSize(true);
        
        this.layoutManager = new LinearLayoutManager(this);
        
        this.playlistView.setLayoutManager(this.layoutManager);
        
        // Filled only once, while the field still holds its -1 sentinel.
        if (this.defaultColor == -1) this.defaultColor = StationNames.getDefaultIndex(this);
        
        boolean restoringTrackInfo;
        
        // Restores the track-info dialog data and the menu flags written by onSaveInstanceState;
        // the keys must match that method exactly, including LastBad7Html.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still waiting at save time also counts as restoring track info, which later
            // sets the playlist cache age to zero.
            if (this.pendingTrackItem != null) restoringTrackInfo = true;
            
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the last title text back before the service reconnects and sends its own.
            if (this.statusText != null) setTrackTitle(this.statusText);
            
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        
        Intent intent = getIntent();
        
        if (intent != null)
        {
            // -1 when the extra is missing, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        this.autoExpandPending = false;
        
        // If the playlist manager is not already loading, Playlist.isExpandable decides whether the
        // playlist is expandable. An expandable playlist is loaded from the manager's file.
        // Otherwise it is built at once from the resource arrays.
        if (!Shoutcastradio_1599840225_9dd2bd2b01_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Shoutcastradio_1599840225_9dd2bd2b01_track_types,
                                                       R.array.Shoutcastradio_1599840225_9dd2bd2b01_track_files);
            
            if (this.playlistExpandable)
            {
                // Expandable playlists keep the refresh menu item so the playlist can be expanded
                // again on demand.
                this.needRefreshAction = true;
                
                // Use the 24 hour cache unless track info is being shown or restored
                
                long cacheMillis = 1L * 24 * 60 * 60 * 1000;
                // Example: a normal start loads with a maximum age of 86,400,000 ms (1 × 24 × 60 ×
                // 60 × 1000); with track info shown or restored, the age becomes 0.
                if (this.showingTrackInfo || restoringTrackInfo) cacheMillis = 0;
                
                // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
                // PlaylistManagerReceiver, and the latter starts expandPlaylist.
                requestPlaylistLoad(cacheMillis);
            }
            else
            {
                // Built synchronously from the resource arrays, so the list shows at once and no
                // manager broadcast is awaited.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This asset path must stay the same as in expandPlaylist so that both paths build
                // the same playlist.
                expander.assetPath = "Shoutcastradio_1599840225_9dd2bd2b01/radio_playlist_32";
                expander = expander.fromResources(this,
                                                  R.array.Shoutcastradio_1599840225_9dd2bd2b01_track_files,
                                                  R.array.Shoutcastradio_1599840225_9dd2bd2b01_track_titles,
                                                  R.array.Shoutcastradio_1599840225_9dd2bd2b01_track_descriptions,
                                                  R.array.Shoutcastradio_1599840225_9dd2bd2b01_track_types);
                
                // Shuffle comes from the saved preference when there is one; repeat always starts
                // off.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getDefaultShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                
                // Attaches the adapter, restores the scroll and handles any waiting auto-play.
                updatePlaylistView();
            }
        }
        else
        {
            // The manager is already loading; its broadcast will deliver the playlist. Only a
            // fresh start recomputes the flags, because a saved bundle already restored them.
            if (savedInstanceState == null)
            {
                // The chained assignment gives needRefreshAction and playlistExpandable the same
                // result.
                this.needRefreshAction =
                this.playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Shoutcastradio_1599840225_9dd2bd2b01_track_types,
                                                           R.array.Shoutcastradio_1599840225_9dd2bd2b01_track_files);
            }
            
            if (Shoutcastradio_1599840225_9dd2bd2b01_PlaylistManager.isExpanding(this))
            {
                // With no menu yet this only sets progressRunning, so onCreateOptionsMenu starts
                // the progress later.
                showRefreshProgress();
            }
        }
        
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) this.displayRotation = display.getRotation();
        
        // Passing -1 makes applyColors take the primary colour from the toolbar theme.
        applyColors(-1);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Shoutcastradio_1599840225_9dd2bd2b01_activity_title); }
    
    /**
     * Always returns "radio_event": "Radio" lower-cased plus "_event".
     */
    private static String getAnalyticsEventName()
    {
        String name = "Radio";
        
        return name.toLowerCase() + "_event";
    }
    
    /**
     * Dispatches on the view id. Play, pause and stop need a connected service and do nothing
     * without one, while previous and next fall back to moving the local cursor.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            Intent intent;
            
            int id = v.getId();
            
            if (id == R.id.play)
            {
                // The service receives this playlist before the PLAY intent, and the intent
                // carries the playlist's current index, or 0 when there is no playlist.
                if (this.audioService != null)
                {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 3;
                    
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist, the service moves the track. Otherwise
                // only the local cursor moves, and the list redraws to show the new current row.
                if (isPlayingCurrent())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same fallback as previous: the service advances only when it holds this
                // playlist, otherwise the local cursor advances in MANUAL mode.
                if (isPlayingCurrent())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Flips the value from getDefaultShuffleMode, which prefers the saved preference
                // over the playlist's own field, and toasts the new state.
                Playlist.ShuffleMode shuffleMode = this.getDefaultShuffleMode();
                
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist or a
                // null mode it starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                
                switch (repeatMode)
                {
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
    protected boolean getHandleCustomWindowColor() { return false; }
    
    @Override
    protected boolean isToolbarEnabled() { return true; }
    
    /**
     * A toolbarColor of -1 means there is no toolbar colour, and the control panel keeps its
     * background; the title colour is still applied through applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(this.toolbarColor);
        }
        
        applyColors(titleColor);
    }
    
    /**
     * A primary of -1 takes the colour from the toolbar theme. The accent is then the toolbar
     * theme's accent, with the primary as fallback.
     */
    private void applyColors(int primary)
    {
        if (primary == -1)
        {
            int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            
            if (id != 0)
            {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        }
        else
        {
            this.primaryColor = primary;
        }
        
        // The accent starts as the primary so it has a value when the toolbar theme attribute is
        // missing.
        this.accentColor = this.primaryColor;
        
        int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        
        if (id != 0)
        {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), this.primaryColor);
        }
        
        ImageView b;
        TextView t;
        
        // Only play, pause, stop and the two text views are coloured; SRC_IN keeps each icon's
        // shape and replaces its colour.
        b = (ImageView)findViewById(R.id.play);
        if (b != null) b.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        
        b = (ImageView)findViewById(R.id.pause);
        if (b != null) b.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        
        t = (TextView)findViewById(R.id.track_title);
        if (t != null) t.setTextColor(this.primaryColor);
        
        t = (TextView)findViewById(R.id.time_current);
        if (t != null) t.setTextColor(this.primaryColor);
        
        b = (ImageView)findViewById(R.id.stop);
        if (b != null) b.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Removes the share item unless shareAllowed is set, and the refresh item unless
     * needRefreshAction is set. refreshMenuItem is captured or cleared to match, which
     * showRefreshProgress and hideRefreshProgress rely on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (this.shareAllowed)
        {
            MenuItem mi = menu.findItem(R.id.share);
            
            if (mi != null)
            {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (mi != null)
                {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            // Starts refresh progress that was requested before this menu existed.
            if (this.progressRunning)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Returns true for items it handles fully. Shuffle items report false so the base class also
     * sees them, and repeat items report false only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        
        switch (item.getItemId())
        {
            // Share text is the service's now-playing text when it has a track (ignored when it
            // equals no_track), followed by the item URI for remote items; otherwise the local
            // current item's text; otherwise the default station name.
            case R.id.share:
                String text = "";
                
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        // Example: now-playing "Song" on a remote item gives the listening_to text
                        // for "Song", then a space, then the item's uri.
                        if (text.length() > 0) text += " ";
                        
                        text += item2.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    text = getNowPlayingText(this.playlist.getCurrentItem());
                }
                
                if (text.length() == 0) text = getString(R.string.listening_to, StationNames.getName(this, this.defaultColor));
                
                {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(sendIntent);
                }
                break;
                
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
                
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
                
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
                
            case R.id.refresh:
                // Saves the scroll and current track first; updatePlaylistView restores that
                // scroll when the expanded playlist arrives.
                this.savePlaybackState();

                expandPlaylist();
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
                
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
                
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
                
            default:
                handled = false;
                break;
        }
        
        return (handled || super.onOptionsItemSelected(item));
    }
    
    /**
     * Codes 1, 2 and 3 are the context commands passed through checkStoragePermission. A grant
     * runs setRingtone on the saved row with the matching RingtoneManager type, and a denial does
     * nothing. The pending values are cleared in every case, including codes handed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty grantResults array, as for a cancelled request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }
    
    @Override
    public final void onItemClick(int itemPosition)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (itemPosition < 0) return;
        playTrack(itemPosition);
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * The group id carries the command and the item id carries the row, which
     * onContextItemSelected decodes. Entries appear only for valid rows, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem audioItem = this.playlist.getItem(position);
            
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Track info, group 6, is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (contextShareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index in the list,
        // the group id is the command to execute
        
        int rowIndex = item.getItemId();
        int oid = item.getGroupId();
        
        Intent intent;
        
        // A row id of -1 skips every command and goes straight to the base class.
        if (rowIndex != -1)
        {
            switch (oid)
            {
                // Ringtone, notification and alarm share one chain. If system settings cannot be
                // written, the user is first sent to grant that, and onActivityResult continues
                // with the storage check; otherwise the storage check runs now.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (this.canWriteSettings())
                        {
                            checkStoragePermission(1, rowIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, rowIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed)
                    {
                        if (this.canWriteSettings())
                        {
                            checkStoragePermission(2, rowIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, rowIndex);
                        }
                    }
                    break;
                
                case 3:
                    if (alarmAllowed)
                    {
                        if (this.canWriteSettings())
                        {
                            checkStoragePermission(3, rowIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, rowIndex);
                        }
                    }
                    break;
                    
                case 4:
                    // Shares the text of the pressed row's item, not of the playing one, and falls
                    // back to the default station name.
                    if (contextShareAllowed)
                    {
                        intent = null;
                        
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(rowIndex);
                            
                            if (audioItem != null)
                            {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) text = getString(R.string.listening_to, StationNames.getName(this, this.defaultColor));
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        if (intent != null) startActivity(intent);
                    }
                    break;
                    
                case 6:
                    // Stores the row's item and shows progress dialog 3; onPrepareDialog for that
                    // dialog then starts the fetch that ends in dialog 2.
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(rowIndex);
                        
                        if (audioItem != null)
                        {
                            this.pendingTrackItem = audioItem;
                            
                            showDialog(3);
                        }
                    }
                    break;
                    
                case 11: // Download and play once cached
                    if (this.playlist != null)
                    {
                        AudioItem item2 = this.playlist.getItem(rowIndex);
                        
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream())
                        {
                            // requestId is kept for the PendingIntent that starts playback once
                            // the download finishes; the playlist-load PendingIntent gets its own
                            // code.
                            int requestId = RequestCodes.next();
                            
                            Playlist playlist = this.playlist;
                            String title = item2.title;
                            
                            // Builds the intent fired after the download completes: it plays this
                            // row with player type 3 and carries the playlist id, the manager
                            // prefix, the title when non-empty, and a PendingIntent that loads the
                            // saved playlist JSON through the manager.
                            Intent service = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
                            service.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", rowIndex);
                            service.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                            
                            if (playlist != null) service.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", playlist.id);
                            
                            service.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840225_9dd2bd2b01_PlaylistManager.getPrefix());
                            
                            if (title != null && !title.isEmpty()) service.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                            
                            Intent playlistLoadIntent = Shoutcastradio_1599840225_9dd2bd2b01_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599840225_9dd2bd2b01_playlist.json");
                            service.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            
                            PendingIntent onRemoteDownloaded = PendingIntent.getService(this, requestId, service, 0);
                            
                            // If getService yields null, a toast reports that the audio service
                            // could not be started.
                            if (onRemoteDownloaded != null)
                            {
                                // A bound cache service downloads directly. Otherwise the cache
                                // service is started with a DOWNLOAD intent carrying the same
                                // autoplay PendingIntent.
                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.download(item2.uri, false, true, onRemoteDownloaded);
                                }
                                else
                                {
                                    Intent service2 = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                                                 null, getApplicationContext(), AudioCacheService.class);
                                    
                                    service2.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item2.uri);
                                    service2.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                    service2.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", onRemoteDownloaded);
                                    
                                    startService(service2);
                                }
                                
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                    
                case 12: // Download complete file (cache item)
                    if (this.playlist != null)
                    {
                        AudioItem item2 = this.playlist.getItem(rowIndex);
                        
                        // Live streams and items that are not cacheable are skipped without a
                        // message.
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream())
                        {
                            // Like the download-and-play case, it uses the bound service when
                            // available and otherwise starts the cache service with autoplay off.
                            if (this.audioCacheService != null)
                            {
                                audioCacheService.startDownload(item2.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                                
                                startService(intent);
                            }
                        }
                    }
                    break;
                    
                case 13: // Cancel download (cache item)
                    // Cancelling needs a bound cache service; without one the command does
                    // nothing.
                    if (this.playlist != null && this.audioCacheService != null)
                    {
                        AudioItem item2 = this.playlist.getItem(rowIndex);
                        
                        if (item2 != null)
                        {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                    
                case 14: // Play track
                case 15:
                    playTrack(rowIndex);
                    
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                    
                case 16: // Pause, only if this is the current track
                    if (this.audioService != null && this.playlist != null)
                    {
                        // Pause and stop act only when the service is on this playlist and the row
                        // is the current track.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(rowIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                    
                case 17: // Stop, only if this is the current track
                    if (this.audioService != null && this.playlist != null)
                    {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(rowIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                    
                case 18: // Set progress to zero (cache item)
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean dirty = false;
                        
                        // On the current row of this playlist the player position is reset as well
                        // as the stored cache progress; on other rows only the cache progress is
                        // reset, and only with a bound cache service. The list redraws only if
                        // something changed.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(rowIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            
                            audioService.resetPosition();
                            
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress(this.playlist.getUri(rowIndex), 0);
                            }
                            
                            dirty = true;
                        }
                        else
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress(this.playlist.getUri(rowIndex), 0);
                                dirty = true;
                            }
                        }
                        
                        if (dirty)
                        {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                    
                case 19: // Delete from cache (cache item)
                    if (this.playlist != null)
                    {
                        AudioItem item2 = this.playlist.getItem(rowIndex);
                        
                        if (item2 != null)
                        {
                            // Uses the bound service when present, otherwise starts the cache
                            // service with a DELETE intent for the row's URI.
                            if (this.audioCacheService != null)
                            {
                                audioCacheService.deleteCache(item2.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item2.uri);
                                
                                startService(intent);
                            }
                        }
                    }
                    break;
                    
                default:
                    // Unknown group ids go to the base class and do not claim the event.
                    return (super.onContextItemSelected(item));
            }
            
            return (true);
        }
        
        return (super.onContextItemSelected(item));
    }
    
    /**
     * Saves the track-info dialog state, the refresh flags and the status text; onCreate reads
     * back the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // The pending item is stored only while a fetch waits, and its presence makes onCreate
        // treat the start as restoring track info.
        if (this.pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        
        outState.putString("LastBad7Html", this.lastBadHtml);
        
        boolean wasShowing = this.showingTrackInfo;
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        
        // The description's scroll offset is captured only while the details dialog shows, so
        // onPrepareDialog can return the reopened dialog to the same place.
        if (wasShowing && this.trackInfoView != null)
        {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            
            if (sv != null)
            {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        
        outState.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle iBundle)
    {
        super.onRestoreInstanceState(iBundle);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        // Saves the scroll position and the playlist cursor to preferences every time the activity
        // leaves the foreground.
        this.savePlaybackState();
        
        this.retainingInstance = false;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // For manager-backed playlists, ads are refreshed and the manager's stored status is
        // checked: EXPANDED re-runs expansion, and SAVED reloads the file with the 24 hour age.
        // Any other status does nothing.
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            
            PlaylistStatus status = Shoutcastradio_1599840225_9dd2bd2b01_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(1L * 24 * 60 * 60 * 1000);
            }
        }
    }
    
    @Override
    public void onStart()
    {
        // Reads the player type, binds both services, registers the receivers, then refreshes the
        // controls from any service already at hand.
        super.onStart();
        
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        
        // The audio service is bound once per start cycle; the bind intent carries the START
        // action and player type 3.
        if (!serviceBound && !serviceBindRequested)
        {
            this.serviceBindRequested = true;
            
            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START",
                                       null, this,
                                       AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection loads the cache files and launches CacheSyncTask once it connects.
        this.bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        
        // Each receiver is registered once, when its field is null. onStop unregisters it and
        // nulls the field (the playlist one once there is a playlist), which keeps registrations
        // paired.
        if (this.audioReceiver == null)
        {
            // Listen to the AudioService
            
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();

            if (this.audioReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        
        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        
        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        
        // On a first start audioService is still null here, so this does nothing until
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        
        // A manager-backed playlist is handed back to the manager for saving, unless the manager
        // is already saving or expanding.
        if (this.playlistExpandable && this.playlist != null && !Shoutcastradio_1599840225_9dd2bd2b01_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
        if (this.cacheSyncTask != null)
        {
            // Cancels with interruption; doInBackground also checks isCancelled for each item, and
            // onPostExecute skips the refresh after a cancel.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        
        if (this.serviceBound)
        {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound)
        {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        
        if (this.audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        
        if (this.ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        
        // Kept registered while the playlist is still loading, so its result is not missed.
        if (this.playlistReceiver != null && this.playlist != null)
        {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        
        // Dropping the cached views makes the next updatePlaybackUi and setTrackTitle look them up
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        
        // Collapses any refresh progress and clears progressRunning, so a later menu does not
        // restart it.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        // Cancels an unfinished track-info fetch, so its callback does not act on a destroyed
        // activity.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        
        this.pendingTrackItem = null;
        
        this.audioService = null;
        
        this.blinkTimer.stop();
        // Unregisters the playlist receiver if onStop left it registered because no playlist had
        // arrived.
        if (this.playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that a configuration-change instance is being kept; onPause clears it.
        this.retainingInstance = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }   
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        // Loads the content ad again into the same layout when the base class signals a delayed
        // load.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Does nothing unless the service exists and holds this playlist. With a track it writes the
     * title (only when the title view is not cached), then the elapsed time, and starts the
     * one-second updater if playing; it finishes by showing play or pause.
     */
    private void updatePlaybackUi()
    {
        if (this.audioService != null && isPlayingCurrent())
        {
            if (audioService.hasTrack())
            {
                if (this.trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                
                int current = this.audioService.getPosition();
                
                // A position of -1 from the service shows 0:00.
                if (current != -1) setCurrentTime(TimeFormatter.format(current));
                else               setCurrentTime("0:00");
                
                if (audioService.isPlaying() && this.currentTimeView != null)
                {
                    this.currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }
            
            this.updatePlayControls(audioService.isPlaying());
        }
    }
    
    /**
     * Play and pause swap visibility. Pause shows only when playing is true and the service holds
     * this playlist, so playback of another playlist leaves play visible.
     */
    private void updatePlayControls(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrent();
        
        if (this.playButton == null) this.playButton = (ImageButton)findViewById(R.id.play);
        
        if (this.playButton != null)
        {
            if (showPause) this.playButton.setVisibility(View.GONE);
            else           this.playButton.setVisibility(View.VISIBLE);
        }
        
        if (this.pauseButton == null) this.pauseButton = (ImageButton)findViewById(R.id.pause);
        
        if (this.pauseButton != null)
        {
            if (showPause) this.pauseButton.setVisibility(View.VISIBLE);
            else           this.pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Expanding the refresh item's action view shows progress. Without the item, progressRunning
     * records the request for onCreateOptionsMenu and for the saved bundle.
     */
    private void showRefreshProgress()
    {
        boolean pending;
        
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        else
        {
            // Start it once the refresh action exists
            pending = true;
        }
        
        this.progressRunning = pending;
    }
    
    private void hideRefreshProgress()
    {
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        
        this.progressRunning = false;
    }
    
    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Writes listIndex, playerState and currentTrack to the activity's private preferences with a
     * synchronous commit; nothing is saved without a layout manager. Example: if no row is
     * completely visible, NO_POSITION is stored as 0.
     */
    private void savePlaybackState()
    {
        int visibleIndex = 0;
        
        if (this.layoutManager != null)
        {
            visibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == RecyclerView.NO_POSITION) visibleIndex = 0;
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                
                if (editor != null)
                {
                    editor.putInt("listIndex", visibleIndex);
                    
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same as this one by isSamePlaylist. It gates the service receiver, the controls and
     * delegation of previous and next.
     */
    private boolean isPlayingCurrent()
    {
        boolean yes = false;
        
        if (this.audioService != null && this.playlist != null)
        {
            yes = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }
        
        return yes;
    }
    
    /**
     * Finds the time view on first use and ignores the call if the layout has none.
     */
    private void setCurrentTime(String time)
    {
        if (this.currentTimeView == null) this.currentTimeView = (TextView)findViewById(R.id.time_current);
        if (this.currentTimeView != null) this.currentTimeView.setText(time);
    }
    
    /**
     * Maps the three RingtoneManager types to label strings. Any other type throws
     * IllegalArgumentException; the callers here pass only those three.
     */
    private String getTypeLabel(int type)
    {
        int id = 0;
        
        switch (type)
        {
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
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for the ringtone type; each failure toasts a reason. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtone(int selectedIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (this.playlist != null)
            {
                AudioItem item = this.playlist.isValidIndex(selectedIndex) ? this.playlist.getItem(selectedIndex) : null;
                
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * statusText is updated even when no title view exists, so the text still reaches the saved
     * bundle.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        
        if (this.trackTitleView == null) this.trackTitleView = (TextView)findViewById(R.id.track_title);
        if (this.trackTitleView != null) this.trackTitleView.setText(this.statusText);
    }
    
    /**
     * Moves the playlist cursor first, then reads the item from the adapter. Without an adapter,
     * item or service nothing plays, but the cursor has still moved.
     */
    private void playTrack(int selectedIndex)
    {
        if (this.playlist != null) this.playlist.setCurrentIndex(selectedIndex);
        
        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(selectedIndex) : null;
        
        if (item != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            
            // The PLAY intent carries only the index; the service already has the playlist from
            // setPlaylist just before.
            Intent service = new Intent(this.audioService.getPlayAction(),
                                        null, this, this.audioService.getClass());
            
            service.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", selectedIndex);
            
            startService(service);
            
            // Nulling the cached title view makes updatePlaybackUi write the new now-playing text.
            this.trackTitleView = null;
            
            // When not yet bound, binding with the same play intent lets onServiceConnected
            // refresh the UI later; when bound, the UI refreshes now.
            if (!serviceBound)
            {
                this.serviceBindRequested = true;
                
                bindService(service, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }
    
    /**
     * Gives the manager a playlist built with the same asset path and modes as onCreate, passes
     * the resource array ids and the JSON file name, and asks it to save after expanding.
     * PLAYLIST_EXPANDED or ERROR returns to PlaylistManagerReceiver, which hides the progress
     * shown here.
     */
    private void expandPlaylist()
    {
        Intent service = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Shoutcastradio_1599840225_9dd2bd2b01_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Shoutcastradio_1599840225_9dd2bd2b01/radio_playlist_32";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getDefaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        
        Shoutcastradio_1599840225_9dd2bd2b01_PlaylistManager.setCurrentPlaylist(expander.build());
        
        service.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840225_9dd2bd2b01_track_files);
        service.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840225_9dd2bd2b01_track_titles);
        service.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840225_9dd2bd2b01_track_descriptions);
        service.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840225_9dd2bd2b01_track_types);
        
        service.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840225_9dd2bd2b01_playlist.json");
        service.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(service);
        
        showRefreshProgress();
    }
    
    /**
     * The adapter is created on the first call and afterwards only given the new playlist, so the
     * RecyclerView keeps one adapter; the saved scroll is restored each time.
     */
    private void updatePlaylistView()
    {
        if (this.playlistView == null) return;
        
        if (this.playlistView.getAdapter() == null)
        {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                                                             R.layout.audio_list_row_shoutcastradio_1599840225_9dd2bd2b01));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
            
            if (adapter != null) adapter.setPlaylist(this.playlist);
        }
        
        restoreScroll();
        
        // Resolve play requests that waited for the playlist
        
        if (this.playlist != null && this.audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                
                // A waiting play request is honoured only if the service is stopped, or paused on
                // another playlist. It is dropped otherwise, so playback elsewhere is not
                // interrupted.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent))
                {
                    playTrack(autoPlayTrack);
                }
                
                autoPlayTrack = -1;
            }
            else if (this.autoExpandPending)
            {
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent))
                {
                    playTrack(0);
                }
            }
            
            // autoExpandPending is cleared whenever playlist and service are both ready, even if
            // nothing played.
            this.autoExpandPending = false;
        }
    }
    
    /**
     * maxAgeMillis is passed to the manager as the maximum age of the saved JSON file; onCreate
     * sends 0 when track info is shown or restored.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent service = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.action.LOAD",
            null, this, Shoutcastradio_1599840225_9dd2bd2b01_PlaylistManager.class);
        
        service.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840225_9dd2bd2b01_playlist.json");
        service.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        
        startService(service);
    }
    
    /**
     * The playlist reaches the manager through its static setter before the SAVE intent, which
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent service = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.action.SAVE",
            null, this, Shoutcastradio_1599840225_9dd2bd2b01_PlaylistManager.class);
            
        service.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840225_9dd2bd2b01_playlist.json");
            
        Shoutcastradio_1599840225_9dd2bd2b01_PlaylistManager.setCurrentPlaylist(this.playlist);
            
        startService(service);
    }
    
    /**
     * Gives newPlaylist to the service while keeping its track. If the service holds another
     * instance of the same playlist, the index is copied, or searched by item and then by URI when
     * the old index does not point at the playing item. A different playlist in the service is
     * left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist current = this.audioService.getPlaylist();
            
            if (current != null)
            {
                Playlist.prepare();
                
                // The index is carried over unless the service already holds newPlaylist itself,
                // which already has the right index.
                if (current != newPlaylist)
                {
                    if (!current.isSamePlaylist(newPlaylist)) return;
                    
                    int index = current.getCurrentIndex();
                    
                    // Example: the old index is -1 and the playing item X sits at position 6 in
                    // the new list, so indexOf gives 6 and 6 becomes current; if indexOf fails,
                    // indexOfUri is tried, and -1 leaves the index unchanged.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem()))
                    {
                        // Find the service's current item in the new playlist
                        
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        
                        if (serviceItem != null)
                        {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) index = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                
                // The new playlist takes the service's playback state, so the list shows the same
                // playing or paused status.
                newPlaylist.playbackState = this.audioService.getState();
            }
            
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }
    
    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity
     * preferences used for scroll and track.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * A saved PLAYLIST_MODE wins, and valueOf throws IllegalArgumentException on a name that is
     * not a ShuffleMode. Without it the order is the playlist's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode()
    {
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode defaultMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (defaultMode == null)
        {
            if (this.playlist != null)
            {
                defaultMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                defaultMode = this.audioService.getShuffleMode();
            }
            else
            {
                defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return defaultMode;
    }
    
    /**
     * Scrolls to the listIndex saved by savePlaybackState, or to row 0 when none was saved.
     */
    private void restoreScroll()
    {
        int index = 0;
        
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) this.layoutManager.scrollToPosition(index);
        }
    }
    
    /**
     * Applies the mode to both the local and the service playlist objects, since they can be
     * different instances, then saves its name so getDefaultShuffleMode returns it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (this.playlist != null) this.playlist.shuffleMode = shuffleMode;
        
        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;
        
        SharedPreferences prefs = this.getPrefs();
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * The mode goes to the service through setRepeatMode and to the local playlist field, then is
     * saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (this.audioService != null) this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null) this.playlist.repeatMode = repeatMode;
        
        SharedPreferences prefs = this.getPrefs();
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * Before API 23 writing system settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSettings()
    {
        boolean can = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            can = Settings.System.canWrite(this);
        }
        
        return can;
    }
    
    /**
     * A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE does not.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager mgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Records the command and row, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50; Cancel, back or any other button clears the
     * pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int rowIndex)
    {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = rowIndex;
        
        String message = getString(R.string.write_settings_permission_request);
        
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                        
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                        startActivityForResult(intent, 50);
                        break;
                        
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        });
    }
    
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // If the write settings permission was granted check the storage permission
        
        if (requestCode == 50)
        {
            // Continues only if the grant is now present and both pending values survived; a
            // denial clears them.
            boolean hasPermission = this.canWriteSettings();
            
            if (hasPermission)
            {
                if (this.pendingPermissionRequest != -1 && this.pendingRingtoneType != -1)
                {
                    checkStoragePermission(this.pendingPermissionRequest, this.pendingRingtoneType);
                }
            }
            else
            {
                this.pendingPermissionRequest = -1;
                this.pendingRingtoneType = -1;
            }
        }
    
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Records the command as both the pending value and the permission request code. Without
     * WRITE_EXTERNAL_STORAGE it asks, first explaining when the system suggests a rationale, and
     * the answer arrives in onRequestPermissionsResult. With the permission it runs setRingtone at
     * once for command 1, 2 or 3.
     */
    private void checkStoragePermission(int requestCode, int rowIndex)
    {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = rowIndex;
        
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before requesting it
                String message = getString(R.string.file_save_permission_request);
                
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                                
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingPermissionRequest, which still holds the command
                                // recorded above because only the negative, default and cancel
                                // paths clear it.
                                ActivityCompat.requestPermissions(Shoutcastradio_1599840225_9dd2bd2b01.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                break;
                                
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setRingtone(rowIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case 2:
                    setRingtone(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case 3:
                    setRingtone(rowIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            
            this.pendingPermissionRequest = -1;
            this.pendingRingtoneType = -1;
        }
    }
    
    /**
     * The same listener serves OK and Cancel and tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE; back or a touch outside goes to canceled.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmClicked,
                                   DialogInterface.OnCancelListener canceled)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, confirmClicked)
            .setNegativeButton(android.R.string.cancel, confirmClicked)
            .setOnCancelListener(canceled)
            .create().show();
    }
    
    /**
     * Builds the share text for one item: the title with album, artist and year in brackets, plus
     * the URI for remote items, or just the URI when there is no title.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String text = "";
        
        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song", album "Live", no artist, year "1999" gives "Song (Live,
                // 1999)"; with only artist "Band" it gives "Song (Band)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                text = title;

                if (audioItem.isRemote())
                {
                    if (text.length() > 0) text += " ";
                    text += audioItem.uri;
                }
            }
            else
            {
                String item = audioItem.uri;
                if (item != null && item.length() > 0) text = audioItem.uri;
            }
        }
        
        // The result is always wrapped in the listening_to format, so even a null item yields that
        // string with an empty argument.
        text = getString(R.string.listening_to, text);
        
        return text;
    }
    
    /* -------- Track Info --------
    */
    
    AudioItem pendingTrackItem;
    
    /**
     * Running fetch task; the progress dialog's cancel and onDestroy cancel it, and the result
     * callbacks null it.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * URI (or, from TrackLoadListener, HTML) of the last failed stream query. It is volatile, so a
     * write from any thread becomes visible to others, and a live stream whose URI equals it is
     * shown without a new query.
     */
    volatile String lastBadHtml;
    
    /**
     * True while the details dialog is open; OK and cancel clear it, and it is saved in the
     * bundle.
     */
    boolean showingTrackInfo;
    
    /**
     * Vertical scroll of the details dialog, saved with the bundle and applied after the
     * description is set.
     */
    int trackInfoScrollY;
    
    /**
     * Text for the sections of the details dialog; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    
    /**
     * False for null, so a null value is never treated as new.
     */
    private boolean differsFromLastBad(String html)
    {
        return (html != null && !html.equals(this.lastBadHtml));
    }
    
    /**
     * Posts to the handler, so the dialogs change on the UI thread whichever thread calls it.
     * Dialog 3 is removed, the fields are filled, then dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        
        if (handler != null) handler.post(new Runnable()
        {
            public void run()
            {
                removeDialog(3);
                
                String shoutcast = "";
                
                // Compared by reference with the shared empty instance. Example title: "Station"
                // plus two line separators plus the song title. An empty song title gives just
                // "Station".
                if (trackInfo != null && trackInfo != TrackInfo2.empty())
                {
                    String nl = System.getProperty("line.separator");
                    
                    trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + nl + nl + trackInfo.getSongTitle() : item.title;
                    
                    // The stats text holds the online or offline line, current and unique
                    // listeners, peak, maximum and bitrate, each on its own line; a status of 0
                    // means offline.
                    shoutcast = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                         getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
                         getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
                         getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
                         getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                }
                
                trackInfoShoutcast = shoutcast;
                // Stream info has no artist, album or year, so those sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                
                showingTrackInfo = true;
                showDialog(2);
                
                differsFromLastBad(item.uri);
            }
        });
    }
    
    /**
     * Dialog 2 is the details dialog, built once around trackInfoView, and dialog 3 is an
     * indeterminate progress dialog whose cancel stops the task. Managed dialogs are reused until
     * removeDialog, so their content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch (id)
        {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
                
            case 3:
                ProgressDialog prog = new ProgressDialog(this);
                
                dialog = prog;
                
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                
                prog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel acts only while a task exists, and also drops pendingTrackItem so
                        // the saved bundle no longer holds it.
                        if (trackInfoTask != null)
                        {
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
                break;
        }
        
        return dialog;
    }
    
    /**
     * Runs before each showing: for dialog 2 it copies the saved fields into the sections, and for
     * dialog 3 it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                View t = this.trackInfoView.findViewById(R.id.title_text);
                // An empty or null title falls back to the track_has_no_title string.
                if (t != null) ((TextView)t).setText((this.trackInfoTitle != null && trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                
                // A section's heading, divider and text share one visibility: all shown when there
                // is text, all GONE when there is not.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                
                if (this.trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null)    line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null)    line.setVisibility(View.GONE);
                    if (text != null)    text.setVisibility(View.GONE);
                }
                
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                
                if (this.trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null)    line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null)    line.setVisibility(View.GONE);
                    if (text != null)    text.setVisibility(View.GONE);
                }
                
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                
                if (this.trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null)    line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null)    line.setVisibility(View.GONE);
                    if (text != null)    text.setVisibility(View.GONE);
                }
                
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                
                if (this.trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null)    line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null)    line.setVisibility(View.GONE);
                    if (text != null)    text.setVisibility(View.GONE);
                }
                
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                
                if (this.trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null)    line.setVisibility(View.VISIBLE);
                    
                    if (text != null)
                    {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        
                        final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        
                        if (sv != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out, when the scroll range includes it.
                            sv.post(new Runnable()
                            {
                                public void run()
                                {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null)    line.setVisibility(View.GONE);
                    if (text != null)    text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = this.pendingTrackItem;
            
            if (item != null)
            {
                // Live streams query stream info unless this URI failed last time; then the dialog
                // opens straight away with the empty TrackInfo2, showing only the station title
                // and description.
                if (item.type.isLiveStream())
                {
                    if (differsFromLastBad(item.uri))
                    {
                        this.pendingTrackItem = item;
                        
                        StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener()
                        {
                            public void onResult(TrackInfo2 trackInfo)
                            {
                                showTrackInfo(item, trackInfo);
                            }
                            
                            public void onError(String html, int type)
                            {
                                // Remembers the failing URI, so the next request for it skips the
                                // query.
                                lastBadHtml = item.uri;
                            }
                        };
                        
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.trackInfoTask = task;
                        
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    // Files read their metadata instead: assets through a file descriptor,
                    // anything else by URI.
                    this.pendingTrackItem = item;

                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        public void onTrackInfo(TrackInfo metadata)
                        {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            
                            removeDialog(3);
                            
                            // A non-empty metadata title wins over the item title; with null
                            // metadata, album, artist and year become empty, so their sections
                            // hide.
                            trackInfoTitle = (metadata != null && metadata.title != null && metadata.title.length() > 0) ? metadata.title : item.title;
                            trackInfoAlbum = (metadata != null) ? metadata.album : "";
                            trackInfoArtist = (metadata != null) ? metadata.artist : "";
                            trackInfoYear = (metadata != null) ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;
                        
                        try
                        {
                            String filename = item.uri;
                            // Example: folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3"; an empty or null folder uses the uri alone.
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }
                            
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        }
                        catch (IOException e)
                        {
                            // A failed openFd clears the task state, then on the UI thread removes
                            // the progress dialog and toasts the failure.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            
                            if (handler != null) handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    removeDialog(3);
                                    
                                    Toast.makeText(Shoutcastradio_1599840225_9dd2bd2b01.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.trackInfoTask = task;
                        
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch, so the progress dialog is only
                // removed.
                if (handler != null) handler.post(new Runnable()
                {
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }
    
    /* -------- Services --------
    */
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Takes the cache service from the binder, switches it to audio_cache.dat, merges this
        // activity's cache file, then starts CacheSyncTask to check the cache records for this
        // playlist.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599840225_9dd2bd2b01_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1599840225_9dd2bd2b01.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Clears the bound flag, so onStop does not unbind a connection that is already gone.
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Recognises both ringtone result actions but takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * Handles manager results: a loaded or expanded playlist replaces the activity's, a failed
     * load starts expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it tells whether the service held the
                // old playlist or none; only in that case does the service receive the new one
                // below.
                boolean matchService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                
                // Replacing the playlist resets repeat to OFF and takes shuffle from the saved
                // preference.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getDefaultShuffleMode();
                
                // Check for new playlist
                
                Playlist pl = Shoutcastradio_1599840225_9dd2bd2b01_PlaylistManager.getCurrentPlaylist();
                
                if (pl != null)
                {
                    playlist = pl;
                    
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    
                    syncServicePlaylist(playlist);
                    
                    // Set up the view
                    
                    updatePlaylistView();
                    // A loaded playlist is saved again at once; the expanded branch does not save,
                    // since expansion was started with save-after-expanding.
                    savePlaylist();
                    
                    // Sync with the AudioService
                    
                    if (matchService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    updatePlaybackUi();
                    
                    if (audioService != null)
                    {
                        // A service paused on this playlist stops the blinking, as on connect.
                        if (isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null) blinkTimer.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to building the playlist with expandPlaylist.
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean matchService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getDefaultShuffleMode();
                
                // Check for new playlist
                
                Playlist pl = Shoutcastradio_1599840225_9dd2bd2b01_PlaylistManager.getCurrentPlaylist();
                
                if (pl != null)
                {
                    playlist = pl;
                    
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    
                    syncServicePlaylist(playlist);
                    
                    // Set up the view
                    
                    updatePlaylistView();
                    
                    // Sync with the AudioService
                    
                    if (matchService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                
                // Progress is hidden even if the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840225_9dd2bd2b01.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException on a status that is not a
                    // PlaylistStatus; only ERROR_EXPANDING has an effect.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    
                    switch (state)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Drops every broadcast while the service holds another playlist, so playback of another list
     * never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            boolean current = isPlayingCurrent();
            if (!current) return;
            
            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                
                // valueOf throws IllegalArgumentException on a state name that is not a
                // PlaybackState.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows pause, starts the blink and resets the position to 0:00;
                    // Stopped does the same with play showing and blanks the title unless it
                    // already reads no_track; Playing refreshes from the service; Paused shows
                    // play and stops the blink.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayControls(true);
                        
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                        
                    case Stopped:
                        // Only this branch looks up the seek bar when it is not cached.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        
                        setCurrentTime("0:00");
                        
                        updatePlayControls(false);
                        
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                        
                    case Playing:
                        updatePlaybackUi();
                        updatePlayControls(true);
                        
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                        
                    case Paused:
                        updatePlayControls(false);
                        
                        if (blinkTimer != null)
                        {
                            blinkTimer.stop();
                        }
                        break;
                }
                
                // The list redraws after every state change, so its rows follow the new playback
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action))
            {
                // SEEK_POSITION defaults to 0; it drives the seek bar when present and the time
                // text in both branches.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                
                // Empty text becomes the no_track string; real text is blanked while the service
                // is stopped, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // Clear the text while stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action))
            {
                // An error message, when present, replaces the title text.
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }
    
    /**
     * True while bound to AudioCacheService; onStop unbinds only then.
     */
    private boolean cacheBound;
    
    /**
     * Taken from the binder in cacheServiceConnection; the context commands fall back to starting
     * the cache service with intents while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Sync task launched on cache connect; onStop cancels it and nulls the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Walks the playlist in the background and checks AudioCacheService records against the files
     * on disk and against what the audio service is playing. It returns whether anything changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute; the task reads the activity's playlist and
         * services through it.
         */
        Shoutcastradio_1599840225_9dd2bd2b01 activity;

        protected Object doInBackground(Object[] params)
        {
            boolean dirty = false;
            
            boolean queueEnabled;
            boolean cacheEnabled;
            
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // The cache and auto-download settings are read once per run.
                cacheEnabled = CachePrefs.isCacheEnabled();
                queueEnabled = CachePrefs.isAutoDownloadEnabled();
                
                if (activity.audioService != null)
                {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Off this playlist the current item is AudioItem.empty(), and the later
                    // checks also need currentPlaylist, so no row is treated as current.
                    AudioItem current = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int count = activity.playlist.size();
                    
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            
                            boolean playlistItemIsCurrent = playlistItem.isSameAs(current);
                            
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                
                                // A record marked complete loses the mark when the cache is
                                // disabled, when it has no file name, or when the file is missing.
                                if (cacheItem.complete)
                                {
                                    boolean diskFilename = cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    
                                    if (!diskFilename)
                                    {
                                        activity.audioCacheService.setComplete(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean diskFilename = cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    
                                    if (diskFilename)
                                    {
                                        activity.audioCacheService.setComplete(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    
                                    dirty = true;
                                }
                                
                                CacheItem.CacheState state = cacheItem.state;
                                
                                // With auto-download on, queued items that are cacheable and not
                                // live start downloading. Rows marked PLAYING or STREAMING that
                                // are not the service's current item become STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(playlistItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!currentPlaylist || !playlistItemIsCurrent))
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            
                            // The current row takes STREAMING or PLAYING from the service while it
                            // plays, or PAUSED; a stopped service leaves the record as it is.
                            if (currentPlaylist && playlistItemIsCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the disk check runs, and no playback states
                    // are touched.
                    int count = activity.playlist.size();
                    
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                
                                if (cacheItem.complete)
                                {
                                    boolean diskFilename = cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    
                                    if (!diskFilename)
                                    {
                                        activity.audioCacheService.setComplete(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean diskFilename = cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    
                                    if (diskFilename)
                                    {
                                        activity.audioCacheService.setComplete(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            
            return dirty;
        }

        /**
         * Redraws only when the task was not cancelled and the background pass changed something.
         */
        protected void onPostExecute(Object result)
        {
            Boolean refresh = (Boolean)result;
            
            if (!isCancelled() && refresh)
            {
                if (activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        protected void onCancelled()
        {
        }
    }

    /**
     * Removes the progress dialog and reports that track info could not be fetched; as a static
     * nested class it holds the activity explicitly.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Shoutcastradio_1599840225_9dd2bd2b01 outer;

        TrackInfoErrorRunnable(Shoutcastradio_1599840225_9dd2bd2b01 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static counterpart of the anonymous callback in onPrepareDialog, except that the title is
     * always the item's own and never the metadata title.
     */
    static final class TrackInfoLoadCallback implements TrackInfoCallback {
        final Shoutcastradio_1599840225_9dd2bd2b01 outer;
        final AudioItem item;

        TrackInfoLoadCallback(Shoutcastradio_1599840225_9dd2bd2b01 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * A null trackInfo leaves artist, album and year blank. Dialog 3 is removed first, and all
         * fields are set before dialog 2 is shown.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(3);
            outer.trackInfoTask = null;
            outer.trackInfoTitle = item.title;
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.pendingTrackItem = null;
            outer.showDialog(2);
        }
    }

    /**
     * Passes results to showTrackInfo. An error of type -3 or -1 stores the HTML as lastBadHtml,
     * which differsFromLastBad compares with stream URIs.
     */
    static final class TrackLoadListener implements StreamInfoTask.ResultListener {
        final Shoutcastradio_1599840225_9dd2bd2b01 outer;
        final AudioItem item;

        TrackLoadListener(Shoutcastradio_1599840225_9dd2bd2b01 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo2 trackInfo) {
            outer.showTrackInfo(item, trackInfo);
        }

        @Override
        public final void onError(String html, int type) {
            if (type == -3 || type == -1) {
                outer.lastBadHtml = html;
            }
        }
    }
}
