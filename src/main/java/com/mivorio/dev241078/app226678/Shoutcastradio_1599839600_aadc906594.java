/*
 * Runs a radio-station screen that lists stations in a RecyclerView, drives an AudioService
 * through start-service intents and mirrors that service's state back from local broadcasts.
 * onStart binds the player and cache services and registers three local receivers. onStop may save
 * the playlist, then cancels the cache sync task, unbinds and unregisters. The playlist is either
 * built in place from resource arrays or comes from the PlaylistManager service, whose LOADED and
 * EXPANDED broadcasts replace the playlist field and pass it to the audio service through
 * syncServicePlaylist. Once the cache service connects, CacheSyncTask reconciles each track's
 * cache record with the files on disk and with the player's state. The track-info lookup and the
 * two-permission ringtone flow each keep pending fields, which are reset to null or -1 when their
 * flow ends.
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
 * The activity passes itself to PlaylistAdapter as the row-click and row-context-menu listener,
 * and to its three transport buttons as their click listener, so one onClick serves play, pause,
 * stop, previous, next, shuffle and repeat.
 */
public class Shoutcastradio_1599839600_aadc906594 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent called
     * "material" can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker activityBridge = new MivorioActivity.ParentChecker();

    /**
     * These three values serve both as ActivityCompat permission request codes and as the
     * sound-type selector in setAsSound, and onRequestPermissionsResult maps each back to a
     * RingtoneManager type (ringtone, notification, alarm).
     */
    private static final int AUDIO_PERMISSION_RESULT = 1;
    private static final int NOTIFICATION_PERMISSION_RESULT = 2;
    private static final int ALARM_PERMISSION_RESULT = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when it comes back with access granted.
     */
    private static final int WRITE_SETTINGS_RESULT = 50;
    /**
     * Ids for the managed showDialog dialogs; the value 2 is also NOTIFICATION_PERMISSION_RESULT,
     * but the two go to different APIs and never meet in one switch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Name handed to the PlaylistManager for load, save and expand requests, and used for the load
     * intent attached to download-then-play requests.
     */
    private static final String PLAYLIST_FILE = "Shoutcastradio_1599839600_aadc906594_playlist.json";

    /**
     * Set from the palette swatch in onToolbarSwatchReady and painted onto the control bar
     * background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved as "StatusText", re-shown in onCreate before
     * the service connects, and compared with R.string.no_track to decide whether a stop or a new
     * text blanks the title.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers one only when
     * its field is null, and onStop or onDestroy unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True only between onServiceConnected of the cache connection and onStop's unbind or a
     * disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running reconciliation task; onStop cancels it so its loop stops and its redraw is
     * skipped.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track-info dialog contents, filled by showTrackInfo and saved and restored with the
     * instance state so the dialog can be rebuilt with the same text and scroll position after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while the progress dialog stands. It is saved
     * as "GettingTrackInfo", and onCreate then treats the activity as restoring a dialog.
     */
    AudioItem pendingAudioItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose metadata lookup returned null or TrackInfo2.empty(). It
     * is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources call for the PlaylistManager path; it decides whether onStop
     * saves and whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when refresh is removed;
     * updateRefreshAction defers through progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress should be shown once the menu is built; onCreateOptionsMenu
     * applies it and updateRefreshAction clears it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action is kept in the menu; saved as "NeedRefreshAction" so a recreated
     * activity keeps the same menu.
     */
    private boolean refreshActionNeeded;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; saved so onCreate knows the dialog
     * was up.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. When it matches the service's playlist, the service's instance may
     * replace it, so both fields can point at one object.
     */
    private Playlist playlist;
    private CacheConnection loadRequest;
    /**
     * These views are looked up lazily by the update helpers; onStop nulls trackTitleView and
     * seekBar so the next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index handed to StationNames; -1 until onCreate picks the default. Its name is the share
     * text fallback when no track text is available.
     */
    int stationIndex = -1;
    /**
     * Sound type and track index waiting for a permission, -1 for none. setAsSound and
     * requestWriteSettingsPermission set them, and each dialog outcome, permission result or
     * finished call clears them.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is made on first use and reused by showToast, which replaces its text on each
     * status message.
     */
    private Toast toast = null;
    /**
     * Colors set by applyToolbarTheme for the control icons and texts; the initial value stays
     * only when no theme overlay is found and no color is passed in.
     */
    private int accentColor = -536870913;
    private int controlsColor = -536870913;
    /**
     * serviceBinding is set when a bind is requested and serviceBound when the connection arrives;
     * onStart checks both so the player is not bound twice, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the ringtone, notification and alarm entries in the row context menu and their handlers
     * in onContextItemSelected; all three start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the share entry of the row context menu; shareActionVisible decides
     * whether the toolbar share action is kept.
     */
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    /**
     * Flipped by the blink runnable on each tick, so the time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Made during construction on the activity's thread, so lookup results posted here run
     * showTrackInfo and dialog removal on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 for none. It is consumed once, by whichever
     * of the service connection and refreshList first has both the playlist and the service.
     */
    int autoPlayTrack = -1;

    /**
     * Receives the AudioService once bound and reconciles playlists: an empty service takes this
     * playlist, a matching service playlist replaces this one, and a pending auto-play track then
     * starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The null checks on audioService below allow for serviceReference.get() yielding null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and play/pause buttons now that the service is known.
            updateNowPlaying();
            // A session of this playlist that is already paused restarts the time blink, which a
            // fresh activity would not otherwise show until the next Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks gets this playlist, with player type 3 and auto-play
                // off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a session of this playlist is not restarted; the request is
                // consumed either way. The check runs against the possibly adopted playlist from
                // the step above.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, calls switchToFile and then loadAndMerge with the shared and the per-screen
     * cache file names, in that order, and starts a CacheSyncTask owned by this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599839600_aadc906594_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Shoutcastradio_1599839600_aadc906594.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // loadRequest is dropped with the binding.
            cacheBound = false;
            loadRequest = null;
        }
    };

    /**
     * Each tick flips the time view's visibility, so while running the time blinks. It is started
     * on Paused and stopped on Preparing, Playing, Stopped and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position and reposts itself every 1000 ms while the service plays; it
     * stops reposting once isPlaying is false, and updateNowPlaying or the next Playing state
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    // A position of -1 means none is known, so the label shows "0:00" instead of a
                    // formatted time.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes on the seek bar when one is present; the branch below
                        // posts on the time view instead.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text: the title, then the non-empty artist, album and channel text in
     * parentheses separated by commas, then the uri for remote tracks, wrapped in
     * R.string.listening_to. Example: title "Jazz", no artist, album "Live", channels "2" gives
     * "Jazz (Live, 2)". A track with no title falls back to its uri, and a null track leaves the
     * wrapped text empty.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlayingText = "";
        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String channels = track.channelText;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasChannels = channels != null && channels.length() > 0;
                // The parenthesis opens only when at least one of the three parts is non-empty, so
                // a bare title gets no "()".
                if (hasArtist || hasAlbum || hasChannels) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasChannels) {
                            title += ", " + channels;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasChannels) {
                            title += ", " + channels;
                        }
                    } else if (hasChannels) {
                        title += channels;
                    }
                    title += ")";
                }
                // Remote tracks append the uri after a space, for example "Jazz (Live) " followed
                // by the uri.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                nowPlayingText = title;
            } else if (track.uri != null && track.uri.length() > 0) {
                nowPlayingText = track.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService
     * broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies PlaylistManager results: a loaded or expanded playlist replaces this one with repeat
     * off and the saved shuffle order, a failed load triggers an expand, and an expand error
     * collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Sampled before the swap: the service counts as on this playlist when it has none
                // or its playlist matches the old one, and only then is it handed the new instance
                // below.
                boolean servicePlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistOrder();
                // The manager hands its playlist over through a static slot rather than the
                // intent, so the broadcast carries no playlist itself.
                Playlist loadedPlaylist = Shoutcastradio_1599839600_aadc906594_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the service's current track into the new playlist
                    // before the list is redrawn, so the right row is marked.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved straight back through the manager; the expanded
                    // branch does not save here, since expandPlaylist already asks the manager to
                    // save after expanding.
                    savePlaylist();
                    if (servicePlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Same as on connect: a paused session of this playlist resumes the time
                    // blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean servicePlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistOrder();
                Playlist expandedPlaylist = Shoutcastradio_1599839600_aadc906594_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (servicePlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Collapses the refresh progress whether or not a playlist came back.
                clearRefreshAction();
            } else if (!"com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for a name that is not one.
                String statusString = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            clearRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a playlist. When the service holds a playlist that
        // isSamePlaylist rejects, the method returns early and the service keeps its own playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very playlist object, the index
                // needs no transfer. Only the playback state is copied.
                if (currentPlaylist != newPlaylist) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only while it still points at the
                    // item the service is playing. Otherwise the item is searched in the new
                    // playlist, first as an item, then by uri. Example: index 2 but the service
                    // plays the item at 3, so indexOf finds 3 in the new list.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A search that finds nothing (-1) or an out-of-range index leaves the new
                    // playlist's own current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist even when it is the
                // same object.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, so an empty service is given this one
            // with player type 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns the lowercase type name with "_event" appended, that is "radio_event".
     */
    private static String analyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599839600_aadc906594_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityBridge.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Builds the screen: inflates the control bar stub, wires the buttons, sets up the list,
     * restores dialog and refresh state from the bundle, then either requests a PlaylistManager
     * load or builds the playlist from resources.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1599839600_aadc906594_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub is filled with radio_controls; an inflated id of NO_ID keeps the inflated
            // layout's own id rather than assigning the stub's.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The button fields start null, so these lookups run on every create; the null checks
        // match the lazy pattern of updatePlayPauseButtons.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationIndex is still -1 on a new instance, so the default station is chosen here.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // restoringDialog is true when a track-info dialog or its lookup was on screen before
        // recreation; together with showingTrackInfo it chooses the maximum age of the playlist
        // load below.
        boolean restoringDialog;
        if (bundle != null) {
            restoringDialog = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringDialog;
            // Restores the uri of the last stream lookup that returned nothing, so hasNewHtml
            // keeps skipping that stream after recreation.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A lookup that was in flight counts as a dialog being restored; onPrepareDialog will
            // start it again.
            if (pendingAudioItem != null) {
                restoringDialog = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            // Defaults to 0 when no scroll offset was saved, for example when the dialog had no
            // scroll view.
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Re-shows the last status line before the service connects and sends fresh text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh state from before recreation, so the menu and progress come back as they
            // were.
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringDialog = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start once the service and playlist are both ready;
            // -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is not already loading or expanding, this decides the source; otherwise
        // the manager's pending broadcast will supply the playlist.
        if (!Shoutcastradio_1599839600_aadc906594_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1599839600_aadc906594_track_types,
                    R.array.Shoutcastradio_1599839600_aadc906594_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Expandable playlists are loaded through the manager with a maximum age of
                // 86400000 ms, one day, on a normal start, and 0 when a dialog is being restored.
                startPlaylistLoad(!showingTrackInfo && !restoringDialog ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built at once from the four resource arrays
                // under the asset path, with automatic expand mode, repeat off, the saved shuffle
                // order and this class's name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Shoutcastradio_1599839600_aadc906594/radio_playlist_27";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Shoutcastradio_1599839600_aadc906594_track_files,
                        R.array.Shoutcastradio_1599839600_aadc906594_track_titles,
                        R.array.Shoutcastradio_1599839600_aadc906594_track_descriptions,
                        R.array.Shoutcastradio_1599839600_aadc906594_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = currentPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The manager is busy. On a fresh start expandability is recomputed, since a restored
            // bundle already carried it. While expanding, refresh progress is requested, which
            // waits in progressWhenReady until the menu exists.
            if (bundle == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1599839600_aadc906594_track_types,
                        R.array.Shoutcastradio_1599839600_aadc906594_track_files);
            }
            if (Shoutcastradio_1599839600_aadc906594_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme take the accent from the toolbar theme overlay.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Share becomes an always-visible action with its icon, or is removed. Refresh is kept only
     * when refreshActionNeeded, and a deferred progress request is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // With refresh removed, refreshMenuItem is nulled so later progress calls defer instead of
        // touching a removed item.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int themeColorId) {
        // A swatch of -1 leaves the control bar color alone; the theme id is passed on to
        // applyToolbarTheme either way.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(themeColorId);
    }

    /**
     * handled stays true for actions finished here. The shuffle entries, and repeat entries
     * without a playlist, set handled to false so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is stored before the expand replaces the list, so
                // refreshList can scroll back to it.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text plus the remote uri, then the
                // playlist's current track, then the station name.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // R.string.no_track is the placeholder shown with nothing playing, so it is
                    // not used as a title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    // A remote track adds its uri after a space, or alone when no title text was
                    // found.
                    if (track != null && track.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(track);
                }
                // Station name fallback, for example "listening to" plus the default station's
                // name.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                // Stop goes to the service as a start-service intent with its stop action; nothing
                // happens before the service is known.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Shuffle changes persist the order and set handled to false, so the superclass still
            // receives the item.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistOrder(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistOrder(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                // Repeat modes need a playlist; without one the item goes to the superclass
                // unchanged.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int trackId) {
        int position = trackId;
        if (position < 0) {
            return;
        }
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id carries the row position, which
     * onContextItemSelected reads back. Group 6 is track info, 1 to 3 set a sound, and 4 shares.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackId) {
        int position = trackId;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(trackId);
            // A row whose item cannot be read gets the generic title and no track-info entry.
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // A ringtone entry appears only on devices with a phone radio.
                if (hasCellRadio()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True when no TelephonyManager is available or its phone type is not PHONE_TYPE_NONE, so a
     * missing manager counts as having a radio.
     */
    private boolean hasCellRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasCellRadio = tm == null
                || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasCellRadio;
    }

    /**
     * Dispatches on the entry's group id, with the item id as the row position set in
     * onCreateItemContextMenu. Unknown groups and NO_POSITION go to the superclass, and every
     * handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // lookup for it.
                case 6: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            pendingAudioItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Each sound type needs write-settings access first, on API 23 and later, and then
                // setAsSound checks storage permission. Without access the system settings page is
                // offered and onActivityResult resumes.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(AUDIO_PERMISSION_RESULT, position);
                        } else {
                            requestWriteSettingsPermission(AUDIO_PERMISSION_RESULT, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(NOTIFICATION_PERMISSION_RESULT, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_RESULT, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(ALARM_PERMISSION_RESULT, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_RESULT, position);
                        }
                    }
                    break;
                }
                // Shares the selected row's text, falling back to the station name; errors with no
                // playlist or no readable item show a toast instead.
                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String nowPlayingText = buildNowPlayingText(item1);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            StationNames.getName(this, stationIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                int errorMessageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int errorMessageId = R.string.error_no_playlist;
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity((shareIntent));
                        }
                    }
                    break;
                }
                // Download then play: a PLAY intent for the AudioService with this row's index,
                // player type 3, playlist id, manager prefix and title is wrapped in a
                // PendingIntent and given to the download as its autoplay intent. Live streams and
                // non-cacheable items are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps
                            // PendingIntent.getService from reusing an earlier one with different
                            // extras, since intents differing only in extras compare equal.
                            int requestId = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = track.title;
                            Intent play = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY",
                                    null, this, AudioService.class);
                            play.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
                            play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", playlist.id);
                            }
                            play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1599839600_aadc906594_PlaylistManager.getExtraPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                play.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", trackTitle);
                            }
                            // A PendingIntent that loads PLAYLIST_FILE through the manager travels
                            // inside the play intent under the PLAYLIST_LOAD_INTENT extra.
                            Intent loadIntent = Shoutcastradio_1599839600_aadc906594_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILE);
                            play.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestId,
                                    play, 0);
                            if (playIntent != null) {
                                // With the cache service bound it is called directly; otherwise
                                // the same request is sent as a DOWNLOAD intent with autoplay on
                                // and the play intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri,
                                            false, true, playIntent);
                                } else {
                                    Intent download = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", track.uri);
                                    download.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(download);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only: the same path as above without a play intent, and with autoplay
                // off when sent as an intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri);
                            } else {
                                Intent cache = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", track.uri);
                                cache.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                                startService(cache);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; with it unbound the entry does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                // Both groups play the row.
                case 14:
                case 15: {
                    playTrack(position);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause applies only when the service holds a matching playlist and the row is its
                // current track; otherwise nothing is sent.
                case 16: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pause = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stop = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;
                }
                // Resets the row's saved progress to 0. When the row is the service's current
                // track the player position is reset too. The list is redrawn only when something
                // changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean repaintNeeded = false;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(position), 0);
                            }
                            repaintNeeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(position), 0);
                            repaintNeeded = true;
                        }
                        if (repaintNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached copy, directly through the bound cache service or else
                // with a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(track.uri);
                            } else {
                                Intent delete = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", track.uri);
                                startService(delete);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. With it, setAsRingtone
     * runs at once and the pending fields are cleared. Without it, the permission is requested,
     * after an explanation dialog when the system says one should be shown.
     */
    private void setAsSound(int permissionResult, int trackIndex)
    {
        // The pending fields carry the type and track to onRequestPermissionsResult, which runs
        // after the system permission prompt.
        pendingPermissionType = permissionResult;
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why we need the permission for the benefit of the user.
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is the request code, so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Shoutcastradio_1599839600_aadc906594.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining the explanation drops the whole request.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(explanation, listener, cancelListener);
            } else {
                // No explanation needed, we can simply request the permission.
                ActivityCompat.requestPermissions(Shoutcastradio_1599839600_aadc906594.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionResult);
            }
        } else {
            // Permission already held: the request code maps straight to its RingtoneManager type.
            switch (permissionResult) {
                case AUDIO_PERMISSION_RESULT: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_PERMISSION_RESULT: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_PERMISSION_RESULT: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // permission is granted, clean up
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load PLAYLIST_FILE with the given maximum age in
     * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent load = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1599839600_aadc906594_PlaylistManager.class);
        load.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        load.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * Moves the playlist's current index, then, when the adapter has the row and the service is
     * known, hands the playlist to the service and starts PLAY with that index. Before the service
     * is known the index still moves but nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent service = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
            startService(service);
            // Clearing the cached title view makes updateNowPlaying take the title from the
            // service again, since it only sets it while that field is null.
            trackTitleView = null;
            // An unbound service is bound again with the play intent; onServiceConnected then runs
            // updateNowPlaying, so it is called here only when already bound.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Receives a lookup result, clears the task and pending item, and posts the dialog work to the
     * handler so it runs on the activity's thread: the progress dialog is removed, the dialog
     * fields are filled and DIALOG_TRACK_INFO is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        metadataTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackInfo2.empty() is compared by identity. Either it or null leads
                    // to the title-only dialog.
                    if (result != null && result != TrackInfo2.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // A non-empty song title follows the item title after a blank line, for
                        // example "Station", separator, separator, "Song".
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + crlf + crlf + result.getSongTitle() : item.title;
                        // Status, listeners (current and unique), peak, maximum and bitrate each
                        // take one line through their format strings; a status of 0 reads offline
                        // and any other value online.
                        trackInfoShoutcast = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + crlf
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + crlf
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared on every result, so onPrepareDialog hides
                    // those rows for stations.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top; only a recreated dialog
                    // restores an offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; each service command is
     * a start-service intent built from the service's action getters.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and plays its current index, or index 0
                // without a playlist. Nothing is sent before the service is known.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent service = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    service.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
                    service.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(service);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist; otherwise
                // they just move this playlist's index and redraw, or toast when there is no
                // playlist.
                if (isPlayingThisPlaylist()) {
                    Intent service = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(service);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent service = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(service);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE, based on the saved order,
                // with a toast naming the new state.
                Playlist.ShuffleMode mode = currentPlaylistOrder();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String shuffleIsOn = getString(R.string.audio_shuffle_is_on);
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, shuffleIsOn);
                } else {
                    String shuffleIsOff = getString(R.string.audio_shuffle_is_off);
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, shuffleIsOff);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast; without a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF:
                        String repeatingThisSong = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatingThisSong);
                        break;
                    case ONE_TRACK:
                        String repeatingAllSongs = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatingAllSongs);
                        break;
                    case ALL_TRACKS:
                        String repeatIsOff = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, repeatIsOff);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates each managed dialog once per id; its contents are filled in onPrepareDialog, which
     * runs before every show, and removeDialog forces a new instance next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, drops the pending item and
                // removes the dialog, so its result never reaches showTrackInfo as a running task.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingAudioItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // line and text only when its string is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the "track has no title" string instead.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling at once could land short of the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the lookup suited to the item: stream info for live streams, asset info for
            // asset files, remote info otherwise. Each path ends in showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingAudioItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose last lookup returned null is not queried again. Its
                        // info is shown from TrackInfo2.empty() straight away.
                        if (hasNewHtml(item.uri)) {
                            pendingAudioItem = item;
                            StreamInfoTask.ResultListener resultCallback = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(TrackInfo2 result) {
                                    // A null or empty result records this uri in lastBadHtml, which
                                    // hasNewHtml then checks. The value is saved with the instance
                                    // state, so it survives recreation.
                                    if (result == null || result == TrackInfo2.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(resultCallback);
                            metadataTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingAudioItem = item;
                        TrackInfoCallback resultCallback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                // The TrackInfo result is passed to
                                // Shoutcastradio_1599839600_aadc906594$ShowTrackInfoCallback
                                // together with this activity and the item.
                                new Shoutcastradio_1599839600_aadc906594$ShowTrackInfoCallback(Shoutcastradio_1599839600_aadc906594.this, item).onTrackInfo(result);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(resultCallback);
                            metadataTask = task;
                            try {
                                String trackUri = item.uri;
                                // The asset path is folder/uri when the playlist has a non-empty
                                // folder, else the uri alone; for example folder "radio" and uri
                                // "a.mp3" give "radio/a.mp3".
                                String trackFolder = playlist != null ? playlist.folder : null;
                                String assetPath = trackFolder != null && !"".equals(trackFolder)
                                        ? trackFolder + "/" + trackUri : trackUri;
                                task.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(resultCallback);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state that onCreate reads back under the same keys; the scroll
     * offset is read live from the dialog's scroll view when the dialog is up.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        // Stored even when null, so a restored activity starts with no skipped stream.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds with the START action, and registers the three local receivers. onStop undoes both,
     * the playlist receiver once there is a playlist.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        // Skipped while a bind is pending or done, so repeated starts do not stack bindings.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service = new Intent("com.mivorio.dev241078.app226678.audio.action.START",
                    null, this, AudioService.class);
            service.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start; its connection callback starts the cache sync
        // task.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts from the player.
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            // The playlist receiver may already exist when onStop kept it registered during a
            // load, in which case it is not registered again.
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the title, time and buttons from a service that is still known from an earlier
        // binding.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && playlist != null
                && !Shoutcastradio_1599839600_aadc906594_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling stops the sync loop at its next track check and makes onPostExecute skip the
        // redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only what actually connected; both player flags are reset so onStart binds
        // again.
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
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Kept registered while the playlist is still loading, so its result is not missed.
        if (playlistReceiver != null && playlist != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses refresh progress; an expand still running shows again through
        // updateRefreshAction on the next create or receiver path.
        clearRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Expandable playlists are re-read from the manager on return: re-expanded when the stored
        // status is EXPANDED, reloaded with a one-day maximum age when it is SAVED.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1599839600_aadc906594_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Back from the write-settings screen: with access granted, the pending sound request resumes
     * at the storage-permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_RESULT:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setAsSound(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the request code back to a ringtone type and sets the pending track when the first
     * result is granted; the pending fields are cleared whatever the outcome, including an empty
     * grant array from a cancelled prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case AUDIO_PERMISSION_RESULT: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_RESULT: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_RESULT: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // permission has either been granted or denied, clean up
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 (M) there is no runtime write-settings check, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    @Override
    public void onPause() {
        super.onPause();

        // save activity-related state here
        saveListPosition();
        configurationChanging = false;
    }

    /**
     * Puts the current playlist in the manager's static slot before starting SAVE with
     * PLAYLIST_FILE, so the slot is set by the time the request is sent.
     */
    private void savePlaylist()
    {
        Intent save = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1599839600_aadc906594_PlaylistManager.class);
        save.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Shoutcastradio_1599839600_aadc906594_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's state name and
     * current index, in this activity's private preferences; commit writes synchronously.
     * restoreListPosition reads only listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Scrolls to the saved first row, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter on first call or swaps the playlist into it, restores the scroll
     * position, then consumes a pending auto-play when the service is known, under the same
     * stopped-or-paused-elsewhere rule as the service connection.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1599839600_aadc906594));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, the method returns before the flag reset below.
                return;
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Places a newly built playlist with this screen's asset path, automatic expand mode, saved
     * order, repeat off and class-name id in the manager's slot, then asks the manager to expand
     * from the four resource arrays and save to PLAYLIST_FILE. Refresh progress shows until
     * EXPANDED or an error arrives.
     */
    private void expandPlaylist()
    {
        // kick off the playlist manager expander
        Intent expand = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599839600_aadc906594.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1599839600_aadc906594_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Shoutcastradio_1599839600_aadc906594/radio_playlist_27";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Shoutcastradio_1599839600_aadc906594_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1599839600_aadc906594_track_files);
        expand.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1599839600_aadc906594_track_titles);
        expand.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1599839600_aadc906594_track_descriptions);
        expand.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1599839600_aadc906594_track_types);
        expand.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expand.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        updateRefreshAction();
    }

    /**
     * True when the service is known and its playlist matches this one; most UI updates from the
     * service are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * True for a non-null uri other than lastBadHtml; while lastBadHtml is null every non-null uri
     * counts as new.
     */
    private boolean hasNewHtml(String currentUrl) {
        return currentUrl != null && !currentUrl.equals(lastBadHtml);
    }

    /**
     * True when the cache service is bound, the name is non-empty and the file at the path it
     * reports exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Shows an explanation, then opens the system write-settings page for this package with
     * WRITE_SETTINGS_RESULT; onActivityResult continues from there. Cancel or the negative button
     * clear the pending fields.
     */
    private void requestWriteSettingsPermission(final int permissionResult, final int trackIndex) {
        pendingPermissionType = permissionResult;
        pendingTrackIndex = trackIndex;
        String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                        startActivityForResult(intent, WRITE_SETTINGS_RESULT);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(explanation, listener, cancelListener);
    }

    /**
     * Cancels any lookup, drops the service reference, stops the blink, and unregisters the
     * playlist receiver that onStop may have left registered while a load was running.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        blinkTimer.stop();
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Preferences file shared under a fixed name, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE wins; otherwise the playlist's order, then the service's, then
     * SEQUENTIAL. valueOf throws if the saved name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode currentPlaylistOrder()
    {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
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
     * Sets the order on this playlist and on the service's, which may be the same object, persists
     * it as PLAYLIST_MODE, and toasts the status text when one is given.
     */
    private void setPlaylistOrder(final Playlist.ShuffleMode shuffleMode, final String statusText)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Applies the mode to the service and this playlist, persists it as REPEAT_MODE, and toasts
     * the status text when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
    {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; back or
     * outside touches go to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Final step of setting a sound. It refuses live streams, and ringtones on devices without a
     * phone radio; otherwise, with external storage mounted, it sends the item, folder and type to
     * SetRingtoneService. Each refusal or missing item shows a toast.
     */
    private void setAsRingtone(final int audioItemIndex, final int ringtoneType) {
        boolean isMounted = isExternalStorageMounted();
        if (isMounted) {
            Playlist pl = playlist;
            if (pl != null) {
                // An invalid index yields no item rather than an exception, which leads to the
                // "could not get selected item" toast.
                AudioItem selectedAudioItem = pl.isValidIndex(audioItemIndex) ?
                        pl.getItem(audioItemIndex) : null;
                if (selectedAudioItem != null) {
                    if (selectedAudioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasCellRadio()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtone = new Intent(this, SetRingtoneService.class);
                        ringtone.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                        ringtone.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", pl.folder);
                        ringtone.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for messages; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int msgId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(msgId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A value of -1 takes the accent from the text color of the toolbar_theme overlay; any other
     * value is used directly as the color. controlsColor then takes the overlay's accent, with
     * accentColor as the fallback.
     */
    private void applyToolbarTheme(int themeResId)
    {
        if (themeResId == -1) {
            int overlayResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (overlayResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, overlayResId));
            }
        } else {
            accentColor = themeResId;
        }
        controlsColor = accentColor;

        int overlayResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (overlayResId != 0) {
            controlsColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, overlayResId), accentColor);
        }

        // Play, pause, stop, the title and the time all take accentColor.
        ImageView playDrawable = (ImageView) findViewById(R.id.play);
        if (playDrawable != null) {
            playDrawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseDrawable = (ImageView) findViewById(R.id.pause);
        if (pauseDrawable != null) {
            pauseDrawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView stopDrawable = (ImageView) findViewById(R.id.stop);
        if (stopDrawable != null) {
            stopDrawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ignores null or empty text; otherwise updates and shows the one reused Toast.
     */
    private void showToast(String statusText) {
        if (statusText != null && statusText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Pause shows while playing this playlist and play otherwise, so a service playing another
     * playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE
                    : View.GONE);
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so it is still
     * saved and restored.
     */
    private void setTrackTitle(String description) {
        statusText = description;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(description);
        }
    }

    /**
     * Looks up the time view on first use and caches it; the blink runnable and updater reuse the
     * cached field.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Acts only for this playlist's session. It sets the title only while the title view is not
     * yet cached, shows the position or "0:00", starts the one-second updater while playing, and
     * toggles the buttons.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                setCurrentTime(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Expands the refresh item's action view to show progress, or records the request in
     * progressWhenReady until onCreateOptionsMenu builds the item.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses progress when the item exists and clears any deferred request either way.
     */
    private void clearRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Runs off the main thread, walking every playlist track and correcting its cache record.
     * Complete records without a file become incomplete, DOWNLOADED ones become complete or NONE,
     * queued ones start downloading when allowed, stale PLAYING or STREAMING ones become STOPPED,
     * and the service's current item gets its live state. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set before execute by the cache connection; the task reads the owner's playlist and both
         * services through it.
         */
        Shoutcastradio_1599839600_aadc906594 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean downloadsAllowed = CachePrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands for the
                    // playing item in the isSameAs checks below.
                    boolean servicePlayingThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem servicePlayingItem = servicePlayingThisPlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    // The loop also stops as soon as the task is cancelled.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceCurrentItem = item.isSameAs(servicePlayingItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    // A complete record whose file is missing, or with caching
                                    // disabled, is marked incomplete; for example cache enabled
                                    // but no file on disk gives setComplete(uri, false).
                                    if (!(cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        // marked as complete but does not exist
                                        owner.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setComplete(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // state was read before the updates above, so a record just reset
                                // to NONE still uses its earlier state here.
                                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!servicePlayingThisPlaylist || !isServiceCurrentItem))
                                {
                                    owner.audioCacheService.setState(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item of this playlist gets STREAMING or
                            // PLAYING while playing, and PAUSED while paused; a stopped service
                            // leaves it as reconciled above.
                            if (servicePlayingThisPlaylist
                                    && isServiceCurrentItem)
                            {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only file presence is reconciled; playback states are left
                    // untouched.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // marked as complete but does not exist
                                    owner.audioCacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setComplete(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws only when not cancelled, something changed and the list still exists.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is on this playlist. STATE_CHANGED updates the
     * title, buttons, seek bar and blink for each state, then redraws the list; POSITION_CHANGED
     * updates the time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // Preparing shows the new title, shows pause, stops the blink with the
                        // time visible, and resets progress to "0:00".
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
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up here when missing, so a stop resets it even if
                        // nothing else found it.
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
                        // On stop a real title is cleared, while the no_track placeholder is left
                        // showing.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blink so the frozen time flashes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; it updates the seek bar when one exists and
                // the time label in both cases.
                int currentTime;
                if (seekBar != null) {
                    currentTime = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    currentTime = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(currentTime));
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped with a real title on
                // screen, new text blanks the title instead of showing it.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                // An error broadcast without a message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
