/*
 * Runs a radio playlist screen that shows a track list, playback controls and per-track actions,
 * and drives playback through a bound AudioService. The playlist is either built right away from
 * resource arrays or, when it is expandable, loaded or expanded by the playlist manager service,
 * which reports back through local broadcasts handled by PlaylistManagerReceiver.
 * AudioServiceReceiver mirrors playback state, position and now-playing text into the controls,
 * while CacheSyncTask reconciles the AudioCacheService records with files on disk. Binding and
 * receiver registration happen in onStart and are undone in onStop. The playlist, audioService and
 * cacheService fields are shared by the receivers, menus, dialogs and background task.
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
 * Registered as click listener for the play, pause and stop buttons in onCreate; onClick also
 * handles prev, next and the shuffle and repeat indicators. PlaylistAdapter calls back into
 * onItemClick and onCreateItemContextMenu for list rows.
 */
public class Shoutcastradio_1599840250_d1c017339c extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the legacy showDialog, onCreateDialog and onPrepareDialog flow: one shows the
     * collected track details, the other is the spinner shown while they are fetched.
     */
    private static final int SHOWING_TRACK_INFO_DIALOG_ID = 2;
    /**
     * TrackInfoErrorRunnable removes dialog 3 by its literal value, which matches this id, so the
     * two must stay equal.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    private static boolean sEnabled = true;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up lazily by setTimeText and also the view the blink timer toggles; onStop does not
     * clear it, unlike trackTitleView and seekBar.
     */
    private TextView timeCurrentView;
    /**
     * Set to null in onStop and looked up again on demand, so every use is guarded by a null
     * check.
     */
    private SeekBar seekBar;
    /**
     * Cleared in onStop and playTrack; updatePlaybackUi uses a null value here as the cue to
     * rewrite the title from the service.
     */
    private TextView trackTitleView;
    private View trackInfoView;

    private int toolbarSwatchColor; // 0 if not set
    /**
     * Replaced in applyThemeColor with the toolbar theme's text color or an explicit title color;
     * this initial value stays only when no toolbar theme attribute resolves.
     */
    private int toolbarColor = -536870913;
    /**
     * Recomputed by applyThemeColor from the toolbar theme's accent, falling back to toolbarColor
     * when the theme attribute is missing.
     */
    private int toolbarAccentColor = -536870913;

    /**
     * Last text given to setTrackTitle, even when the title view is missing. It is saved and
     * restored with the instance state, and the Stopped and now-playing handlers compare it with
     * the no_track string before blanking the title.
     */
    private String statusText;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * The receivers are created and registered in onStart only while null, and set back to null
     * when unregistered, so a null field means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Local broadcasts only; every receiver here is registered through this manager, never with
     * the system.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Taken from the service binder on connection and used without further binding checks;
     * onDestroy clears it. Most service commands are still sent as startService intents built from
     * its action getters.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects. Context actions that need it fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * -1 means unset; onCreate fills it from StationNames.getDefaultIndex. It is passed to
     * StationNames.getName to build the fallback share text.
     */
    int defaultColor = -1;

    /**
     * The list shown in the RecyclerView. It is replaced when the playlist manager reports a load
     * or expansion, and by the service's own instance when both share an id, so the activity and
     * the service can hold one object.
     */
    private Playlist playlist;

    private CacheConnection cacheConnector;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Ringtone type waiting for a permission (1 ringtone, 2 notification, 3 alarm) and, in the
     * next field, the track position it applies to. -1 in either means nothing pending; every
     * permission outcome resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each flag gates both the matching context menu entry in onCreateItemContextMenu and the
     * matching action in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    /**
     * When true the share item is forced onto the action bar with its icon; when false it is
     * removed from the menu.
     */
    private boolean shareIconVisible = false;

    /**
     * Created once on first use by showToast and reused with setText, so successive messages share
     * one Toast instance.
     */
    private Toast toast = null;

    /**
     * serviceBound turns true only in onServiceConnected. bindRequested stops onStart from issuing
     * a second bind while a connection is still pending, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Result of Playlist.isExpandable over the track types and files arrays. When true the
     * playlist comes from the playlist manager and is saved again in onStop; the value survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * True while the track info dialog should be visible; cleared by the dialog's OK and cancel
     * handlers and restored from saved state.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are the dialog's contents. onPrepareDialog hides any section whose
     * string is null or empty, and all of them round-trip through onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Vertical scroll of the description, captured in onSaveInstanceState while the dialog shows
     * and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * URL of the last live stream whose info lookup reported an error; a later request for that
     * same URL skips the lookup. Written from the stream task's error callback and saved under the
     * key LastBad7Html.
     */
    volatile String lastBadHtml;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * Track whose info is being fetched; non-null means a lookup is pending. It is parcelled into
     * the saved state so a recreated activity still knows about the request.
     */
    AudioItem pendingItem;

    /**
     * The running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;

    /**
     * When set and no autoplay is pending, a service connection or a playlist refresh starts track
     * 0; onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    /**
     * Whether the refresh spinner should show once the refresh menu item exists; saved as
     * StartProgressWhenActionReady and honoured in onCreateOptionsMenu.
     */
    private boolean progressRunning;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist can be
     * expanded.
     */
    private boolean needRefreshAction;

    /**
     * No-argument Handler, bound to the looper of the thread constructing the activity; used to
     * post dialog work from info callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Null until onCreateOptionsMenu keeps the refresh item; startRefreshProgress and
     * stopRefreshProgress expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Current display rotation read in onCreate, -1 if no display was available.
     */
    private int displayRotation = -1;

    /**
     * Track position from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, either on service connection or in refreshPlaylistView, whether or not it actually
     * starts playback.
     */
    private int autoPlayTrack = -1;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the time text between visible and invisible. Starting from blinkVisible
     * false, the first tick hides the text and sets the flag, the next shows it, and so on; it
     * runs only while playback of this playlist is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view may not be looked up yet, so a tick before the first setTimeText does
            // nothing.
            if (timeCurrentView == null) return;
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Connection to AudioService. Its connect callback shares or adopts the playlist and handles
     * any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; its serviceReference may yield null, which the
            // checks below tolerate.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes controls right away; updatePlaybackUi does nothing unless this playlist is
            // the one the service holds.
            updatePlaybackUi();
            // Reconnecting to a service paused on this playlist resumes the blinking time text.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // The service is ready; share the playlist with it.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service gets our playlist outright. If the service already holds a
                // playlist with the same id, that instance is adopted here and in the adapter, so both
                // sides share one current index and player state. A service playing some other
                // playlist is left untouched.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // Example: AutoPlayTrack 2 with the service stopped plays track 2. If the service
                // is paused on this same playlist nothing starts, so the paused track is not
                // replaced, but the request is still consumed.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; playTrack and onStart check it and bind again.
            serviceBound = false;
        }
    };

    /**
     * Gives "radio_event": the lowercase type name plus a fixed suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Mirrors service broadcasts into the controls and list. It is registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Broadcasts about some other playlist, including errors, are ignored;
            // isPlaylistPlaying compares by playlist id.
            if (!isPlaylistPlaying()) return;

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                int playerKind = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws on null or unknown names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updatePlaybackUi();
                        // Playing stops the blink and forces the time text visible, so it is never
                        // left hidden mid-blink.
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // onStop nulls the seek bar, so it is looked up again before being reset
                        // to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it already shows the no_track
                        // string, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button at once,
                    // and resets progress to 0:00 before any position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rebinds every row after each state change so per-track play state in the list
                // follows the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and feeds both the seek bar and the
                    // formatted time text; without a seek bar only the text is updated.
                    int secs = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(secs);
                    setTimeText(TimeFormatter.format(secs));
                } else {
                    int secs = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(secs));
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // Empty or missing text falls back to no_track. Non-empty text received while the
                // service is stopped becomes blank, unless the title currently shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(intentAction)) {
                // A null message is ignored; otherwise the error replaces the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Returns the localized activity title.
        return getString(R.string.Shoutcastradio_1599840250_d1c017339c_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Returns the fixed type name "Radio".
        return "Radio";
    }

    /**
     * Registered in onStart for the ringtone service's set and error actions, and unregistered in
     * onStop.
     */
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
     * Handles results from the playlist manager service. Unlike the other receivers it may stay
     * registered past onStop until the playlist arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service is bound
                // and holds either no playlist or one with the same id as the current field.
                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist always starts with repeat off, and its shuffle mode comes from
                // getPlaylistMode, so the saved preference wins over the value stored in the file.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Shoutcastradio_1599840250_d1c017339c_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service gets the new instance with its index carried
                    // over, then the list is rebound, then the playlist is written back to
                    // storage.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playlistIsPlaying) {
                        // Forces the handover when the service had no playlist or the same one,
                        // even if syncServicePlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The blink restart mirrors onServiceConnected, so a paused session still
                    // blinks after the list reloads.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist: it is rebuilt from the resource arrays and saved, and the
                // expanded result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Same handover as PLAYLIST_LOADED, except the result is not saved here because
                // the expand request already asks for saving.
                Playlist currentPlaylist = Shoutcastradio_1599840250_d1c017339c_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is stopped even when no playlist came back.
                stopRefreshProgress();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do yet.
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws; only
                // ERROR_EXPANDING changes the UI.
                String statusName = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Connection to AudioCacheService. On connect it selects and merges cache files, then starts a
     * background sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The service is switched to the shared cache file first, and this screen's own cache
            // file is merged into it afterwards.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Shoutcastradio_1599840250_d1c017339c_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1599840250_d1c017339c.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Also drops cacheConnector; cacheService itself keeps its last reference.
            cacheBound = false;
            cacheConnector = null;
        }
    };

    /**
     * True while cacheConnection is bound; onStop unbinds only when it is set.
     */
    private boolean cacheBound;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a top-level list rather than a detail screen.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Tells the base activity not to apply its own window color handling.
        return false;
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before the SAVE intent starts; the
     * intent carries only the target file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599840250_d1c017339c_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840250_d1c017339c_playlist.json");
        Shoutcastradio_1599840250_d1c017339c_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxTimeMS is sent as the MAX_AGE_MILLISECS extra. Callers pass 86400000 (one day) or 0, and
     * 0 is used when a track info dialog is showing or pending.
     */
    private void startPlaylistLoad(long maxTimeMS) {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599840250_d1c017339c_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840250_d1c017339c_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeMS);
        startService(intent);
    }

    /**
     * Uses the application context for the intent and registers a skeleton playlist, carrying the
     * asset path, modes and an id equal to this class name, as the current playlist. The intent
     * passes the four resource array ids and asks for a save afterwards; the spinner starts
     * immediately.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1599840250_d1c017339c_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = "Shoutcastradio_1599840250_d1c017339c/radio_playlist_33";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, so isSamePlaylist matches every playlist built by this screen.
        builder.id = getClass().getName();
        Shoutcastradio_1599840250_d1c017339c_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840250_d1c017339c_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840250_d1c017339c_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840250_d1c017339c_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840250_d1c017339c_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840250_d1c017339c_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object. It persists the mode under PLAYLIST_MODE with a synchronous commit and
     * shows the message only when it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes through the service's setter rather than its playlist field, then onto the local
     * playlist and into REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs() {
        // Private preferences file shared by the shuffle and repeat settings above.
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of sources: the saved PLAYLIST_MODE, then the current playlist, then the service, then
     * SEQUENTIAL. Example: no saved value, no playlist yet, service bound gives the service's
     * shuffle mode. A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // From Playlist, ... or Service.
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

    // Hands the playlist to the service, carrying over the current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound; with no playlist in the service it simply hands
        // newPlaylist over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // This branch runs unless the service already holds newPlaylist itself. If it is
                // not the same playlist (by id) as
                // newPlaylist, the method returns without handing anything over, and the service
                // keeps its own playlist.
                if (audioPlaylist != newPlaylist) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Start from the service playlist's index. If that is -1 or its item is not
                    // the service's current item, the current item is searched in newPlaylist by
                    // equality and then by uri. Example: service on index 4 while actually playing
                    // a track that sits at 7 in newPlaylist gives 7.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Indexes the new playlist does not accept, such as a missing item, leave its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service even when it already holds this
                // same instance.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached both after the index carry-over and when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate is expected to set the content view, since the views below are looked
        // up right after it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599840250_d1c017339c_activity_title);

        // The controls are inflated from radio_controls into the music_controls stub. With NO_ID
        // the inflated root keeps its own layout id instead of the stub's.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already held and gets this activity as click
        // listener; missing buttons are skipped.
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

        // audio_main must contain the recycler; playlistView is used without null checks here and
        // in several handlers.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Filled only while still -1, so a value set before onCreate survives.
        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoShowing;
        // A pending info request counts as showing, so the playlist load further down uses a max
        // age of 0 rather than a day.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status text into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoShowing = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // When the manager is idle: an expandable playlist is loaded, with a one-day max age
        // unless a track info dialog is showing or pending. A plain playlist is built
        // synchronously from the four resource arrays and shown at once.
        if (!Shoutcastradio_1599840250_d1c017339c_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1599840250_d1c017339c_track_types,
                    R.array.Shoutcastradio_1599840250_d1c017339c_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !trackInfoShowing ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.assetPath = "Shoutcastradio_1599840250_d1c017339c/radio_playlist_33";
                Playlist.PlaylistExpander tracksExpander = playlistExpander
                        .fromResources(this, R.array.Shoutcastradio_1599840250_d1c017339c_track_files,
                                R.array.Shoutcastradio_1599840250_d1c017339c_track_titles,
                                R.array.Shoutcastradio_1599840250_d1c017339c_track_descriptions,
                                R.array.Shoutcastradio_1599840250_d1c017339c_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start recomputes expandability; a recreated
            // activity keeps the restored values. If it is expanding, the spinner comes back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1599840250_d1c017339c_track_types,
                        R.array.Shoutcastradio_1599840250_d1c017339c_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1599840250_d1c017339c_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fills the content ad container; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the tint from the toolbar theme's text color.
        applyThemeColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Preferences may have changed while stopped, so the player type is read again on each
        // start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start; the START intent carries a PLAYER_TYPE extra of 3, the same
        // value the rest of the screen writes into the service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev241078.app226678.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in onStop when connected.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The receivers are registered on the local broadcast manager and each filter also adds
        // the default category.
        if (audioReceiver == null) {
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

        // Skipped when the receiver survived the last onStop because the playlist had not arrived
        // yet.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840250_d1c017339c.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date at once; after a fresh bind the connect callback calls it
        // again.
        updatePlaybackUi();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOWING_TRACK_INFO_DIALOG_ID:
                LayoutInflater li = LayoutInflater.from(this);
                // A new view is inflated each time the dialog is created and kept in
                // trackInfoView, so onPrepareDialog and onSaveInstanceState reach the current one.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both dismissal paths clear the flag, so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return trackInfoDialog;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the lookup and removes, not just hides, the
                // dialog, so the next showDialog builds it anew.
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return gettingTrackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each field gets a heading, a divider line and a text view, all shown or hidden together
        // depending on whether the string is non-empty. An empty title shows track_has_no_title
        // instead.
        if (id == SHOWING_TRACK_INFO_DIALOG_ID) {
            if (!showingTrackInfo || trackInfoView == null) return;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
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

            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);

                    final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        // Posted so the scroll runs after the text is laid out; scrolling before
                        // that would clamp to zero.
                        scrollview.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // With no pending item the dialog is removed in a posted runnable, after this callback
            // returns.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
                return;
            }
            // Live streams are queried through StreamInfoTask. Example: after a failed lookup of
            // URL X sets lastBadHtml to X, the next request for X skips the network and shows the
            // dialog with empty info.
            if (item.type.isLiveStream()) {
                if (differsFromLastBadHtml(item.uri)) {
                    pendingItem = item;
                    StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                        @Override
                        public void onResult(TrackInfo2 info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onError(String url, int errorCode) {
                            // The error callback only records the URL; nothing here dismisses the
                            // progress dialog.
                            lastBadHtml = url;
                        }
                    };
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    infoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, TrackInfo2.empty());
                return;
            }
            // Non-stream items go through AudioInfoCallback with this activity and the item.
            pendingItem = item;
            TrackInfoCallback callback = new TrackInfoCallback() {
                @Override
                public void onTrackInfo(TrackInfo info) {
                    new AudioInfoCallback(Shoutcastradio_1599840250_d1c017339c.this, item).onTrackInfo(info);
                }
            };
            // Asset items open a file descriptor on the asset; an IOException clears the request
            // and still shows the dialog with empty info.
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(callback);
                infoTask = assetTask;
                try {
                    String uri = item.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    // Assets are opened relative to the playlist's folder when it is set.
                    // Example: folder "music" with uri "a.mp3" opens "music/a.mp3". This path
                    // requires playlist to be non-null.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    infoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        });
                    }
                    return;
                }
            }
            // Everything else is fetched remotely by uri.
            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
            infoTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
        }
    }

    @Override
    protected void setContentView() {
        // The whole screen uses the shared audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only refreshes when this playlist is the service's. The title is rewritten only when
     * trackTitleView was cleared, and a position of -1 shows as 0:00. While playing, the progress
     * updater is scheduled one second later.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String posText;
                posText = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setTimeText(posText);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Example: isPlaying true with this playlist in the service shows pause and hides play;
        // any other case shows play.
        boolean showPlay = !isPlaying || !isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPlay) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPlay) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept even when the view is missing, so it can be saved and restored later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * -1 means derive the color from the toolbar theme's text color; if the theme attribute does
     * not resolve, toolbarColor keeps its earlier value. The play, pause and stop buttons are
     * tinted as ImageViews, which ImageButton extends, and the two text views get the same color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        toolbarAccentColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(toolbarColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(toolbarColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch: the background stays as is, but the title color is still applied.
        // music_controls must be a LinearLayout for the cast.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(titleColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playback state are persisted on every pause so
        // restoreScrollPosition can use them.
        saveScrollState();

        configChanging = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && playlist != null &&
                !Shoutcastradio_1599840250_d1c017339c_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The background sync is cancelled before the cache service is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is reset too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (playlistReceiver != null && playlist != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again and updatePlaybackUi
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The keys written here must match the ones onCreate reads back.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise the earlier
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist checks the manager's stored status: EXPANDED
        // triggers a fresh expansion, SAVED a load with a one-day max age, anything else nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Shoutcastradio_1599840250_d1c017339c_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The info lookup is cancelled and the blink timer stopped so neither touches the activity
        // after destroy.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        // Catches a playlist receiver that onStop left registered while the playlist was still
        // loading.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With the share icon on, the item is pinned to the action bar; otherwise the share item
        // is removed.
        if (shareIconVisible) {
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
        // The refresh item is kept only when needed, and a spinner flagged before the menu existed
        // starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshProgress();
            }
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled ids fall through to super, which also happens for the shuffle cases since they
        // leave handled false.
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item is passed to super.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Saves the scroll position before expanding so the rebuilt list can return there.
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                handled = true;
                String name = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // Always answers with a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text plus the uri of a remote
                // item. Failing that, it uses the current playlist item, and last the default
                // station name. Example: now playing "Song" from a remote item gives
                // listening_to("Song"), a space, then the uri.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        // True when a case handled the item; otherwise the base activity decides.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Clears the pending lookup, then on the handler builds the dialog text and opens it. Example:
     * item "Station" with song title "Live" gives "Station", two platform line separators, then
     * "Live". A non-zero status selects the online text, followed by listener counts and bitrate.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    // TrackInfo2.empty() is compared by identity, so only that exact instance
                    // counts as no info.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                item.title + lineSep + lineSep + info.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOWING_TRACK_INFO_DIALOG_ID);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null url, which makes a live item without a uri skip the lookup and show empty
     * info.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * With the refresh item present its action view is expanded and progressRunning becomes false.
     * Without it, progressRunning is set so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshProgress() {
        boolean laterRetrySucceeded = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            laterRetrySucceeded = false;
        }
        progressRunning = laterRetrySucceeded;
    }

    private void stopRefreshProgress() {
        // The action view is collapsed if the menu exists; progressRunning is always cleared.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; dismissing
        // the dialog goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * The menu item id carries the track position and the group id carries the action, as set in
     * onCreateItemContextMenu. An id of -1 is passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids other than -1 are treated as track positions.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1, 2 and 3 set a ringtone, notification or alarm sound. Without write
            // settings permission the system settings screen is offered first, and the type and
            // position wait in the pending fields.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Shares the selected item's text; the toasts cover a missing item or playlist.
            case 4: // Share
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and opens the progress dialog; onPrepareDialog starts the matching
            // lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            // Download, then play: cacheable non-stream items only. The PLAY intent for the
            // service is wrapped in a PendingIntent and handed to the cache service to fire once
            // the download allows playback.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        // Separate RequestCodes.next values are taken for the play and reload
                        // PendingIntents.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        final Intent serviceIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1599840250_d1c017339c_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", trackTitle);
                        }
                        // A LOAD intent for the saved playlist file travels with the play request
                        // under PLAYLIST_LOAD_INTENT.
                        final Intent reloadIntent = Shoutcastradio_1599840250_d1c017339c_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1599840250_d1c017339c_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, playRequestCode,
                                serviceIntent, 0);
                        if (playIntent != null) {
                            // The bound cache service is used directly; otherwise the download is
                            // requested with a DOWNLOAD intent and AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with autoplay off, under the same cacheable, non-stream rule.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download requires the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop apply only when the service holds this playlist and that track is
                // its current one.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    // For the current track of the playing playlist, playback goes back to its
                    // start and cached progress is reset. Otherwise only the progress is reset,
                    // which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Rewinds the playing track, clears its cached progress when possible, and
                        // marks the list for a rebind.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting the cached file uses the bound service when available, otherwise a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true even when its guard skipped the action.
        return true;
    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package with request code 50, while Cancel or dismissal clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingItemIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // The result code is ignored; permission is checked again directly, and the pending action
        // runs only if both fields are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Write-settings permission is checked only from API 23 on; older versions count as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Also needs storage permission. A code other than 0 (PERMISSION_GRANTED) means not granted,
     * and the ringtone type doubles as the request code so onRequestPermissionsResult can map it
     * back. With permission already held the sound is set at once and the pending fields cleared.
     */
    private void setRingtoneWithPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingItemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The stored type is used as the request code here,
                                        // matching the direct request below.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1599840250_d1c017339c.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Permission has already been granted.
            switch (type) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks run in order: mounted external storage, playlist, valid index, item present, not a
     * live stream, then telephony for the ringtone type. Example: a device without phone service
     * can still set a notification sound, but gets the Wi-Fi toast for a ringtone. The work is
     * done by SetRingtoneService.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, describeRingtoneType(type)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(type)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String describeRingtoneType(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(stringId);
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only media fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE says otherwise.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        String name = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The item position becomes the menu item id and the action becomes the group id, which
        // onContextItemSelected reads back. This menu adds groups 6, 1, 2, 3 and 4; the ringtone
        // entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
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
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and starts its current index; with no
            // playlist the index is 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackId = playlist != null
                            ? playlist.getCurrentIndex()
                            : 0;
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackId);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String name = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, prev and next go to it; otherwise only the
                // local index moves and the list is rebound. isPlaylistPlaying already guarantees
                // audioService is set.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
                // SEQUENTIAL.
                shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Compares with isSamePlaylist, so a playlist with the same id counts as playing, not only the
     * same instance.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showToast(String message) {
        // Empty or null messages are skipped.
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
     * Example: title "Song" with album "A", artist "B" and year "Y" gives "Song (A, B, Y)". Artist
     * only gives "Song (B)", and year only gives "Song (Y)". The uri follows after a space when
     * the item is remote. With no title the text is just the uri. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote item gets its uri after a space. Example: "Song (B)" from a remote item
                // becomes "Song (B) " plus the uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The index is set before the adapter check, so it changes even when nothing plays. Playback
     * starts only if the adapter has an item there and the service reference exists; without a
     * live binding, the play intent is also used to bind and the UI refresh waits for the
     * connection.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next updatePlaybackUi writes the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void refreshPlaylistView() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context and both listeners;
            // later calls swap the playlist into the existing adapter.
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599840250_d1c017339c);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the position saved by saveScrollState, or 0.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or if it is paused on a different
                // playlist. autoPlayTrack is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh there is nothing to start, and refreshPending is left
                // as is.
                if (!refreshPending) {
                    return;
                }
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending refresh plays track 0 when the service has a track or is paused on
                // another playlist.
                if (audioService.hasTrack() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    private void restoreScrollPosition() {
        // Activity-private preferences, separate from the shuffle and repeat settings file.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollState() {
        int listIndex;

        if (layoutManager != null) {
            // -1 (no fully visible row) is stored as 0. The playlist's playback state and current
            // index are saved beside it.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Updates position once and reschedules itself every second while the service is playing; it
     * stops rescheduling as soon as playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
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
     * Runs in the background and reconciles cache records with files on disk and with what the
     * service is playing. It returns a Boolean saying whether the list needs rebinding, which
     * onPostExecute applies unless cancelled. The loops check isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1599840250_d1c017339c activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshPlaylistView = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // With caching disabled no cached file counts as valid, so every complete record
                // is marked incomplete.
                boolean keepPlayed = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist isn't the service's, AudioItem.empty() is compared
                    // instead; the playback block below also requires playlistIsPlaying.
                    AudioItem audioItem = playlistIsPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int max = activity.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        boolean isPlaying = item.isSameAs(audioItem);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A complete record whose file is gone or unnamed is marked
                            // incomplete.
                            if (cacheItem.complete) {
                                boolean valid = keepPlayed &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!valid) {
                                    activity.cacheService.setComplete(uri, false);
                                    refreshPlaylistView = true;
                                }
                            } else {
                                // A DOWNLOADED record not yet marked complete becomes complete if
                                // its file exists, otherwise its state resets to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // File not deleted -- check if it's valid.
                                    boolean valid = keepPlayed &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (valid) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshPlaylistView = true;
                                }
                            }

                            // With auto-download on, a QUEUED cacheable non-stream item starts
                            // downloading. A record left PLAYING or STREAMING for an item that is
                            // not the current one becomes STOPPED.
                            CacheItem.CacheState oldState = cacheItem.state;
                            if (autoDownload && oldState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else if (oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) {
                                if (!playlistIsPlaying || !isPlaying) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    refreshPlaylistView = true;
                                }
                            }
                        }
                        // The current track of the playing playlist gets STREAMING or PLAYING by
                        // how the service plays it, or PAUSED when paused.
                        if (playlistIsPlaying && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    refreshPlaylistView = true;
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    refreshPlaylistView = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                refreshPlaylistView = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback states are left
                    // untouched.
                    int max = activity.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.complete) {
                                boolean valid = keepPlayed &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!valid) {
                                    activity.cacheService.setComplete(uri, false);
                                    refreshPlaylistView = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // File not deleted -- check if it's valid.
                                    boolean valid = keepPlayed &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (valid) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshPlaylistView = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return refreshPlaylistView;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is always a Boolean, so the unboxing below does not fail.
            Boolean resultBoolean = (Boolean) result;
            if (!isCancelled()) {
                if (resultBoolean) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Closes the track info progress dialog and shows an error toast; it keeps a direct reference
     * to the activity.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Shoutcastradio_1599840250_d1c017339c activity;

        TrackInfoErrorRunnable(Shoutcastradio_1599840250_d1c017339c activity)
        {
            super();
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
