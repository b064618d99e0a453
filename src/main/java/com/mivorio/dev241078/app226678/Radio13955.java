/*
 * Shows one radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track download and play records. onStart
 * binds both services and registers local broadcast receivers, and onStop saves the playlist,
 * cancels the cache sync, unbinds and unregisters, so the two must stay paired. The shared
 * playlist field is either built at once from resource arrays or, when the resources say it can be
 * expanded, loaded or expanded by Radio13955_PlaylistManager, whose results arrive through
 * PlaylistManagerReceiver. Service state returns through AudioServiceReceiver broadcasts and a
 * one-second progressUpdater poll that update the title, time, seek bar and play or pause buttons.
 * Row context menus encode an action in the group id and the track index in the item id, leading
 * to sound setting behind permission checks, sharing, downloads and a track-info dialog filled by
 * background tasks.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the play, pause, stop, previous, next, shuffle and repeat
 * controls, and as the row click and row context menu listener that PlaylistAdapter calls back
 * with a track position.
 */
public class Radio13955 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Shared by every instance of the activity; isParentReachable asks it about the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     * STATE_GETTING_TRACK_INFO holds the parcelable AudioItem whose info was being fetched, not a
     * flag.
     */
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATE_STATUS_TEXT = "StatusText";

    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * One file name serves the playlist manager's load, save and expand requests and the reload
     * intent built for download-and-play, so changing it moves all of them together.
     */
    private static final String PLAYLIST_FILENAME = "Radio13955_playlist.json";

    /**
     * Launch intent extra read in onCreate into autoPlayTrack; a missing extra gives -1, which
     * means no track is started automatically.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys in the "AudioActivity" preferences file. Each holds an enum name(), so getShuffleMode
     * can turn the stored text back with valueOf.
     */
    private static final String SHARED_PREFS_DEFAULT_REPEAT_MODE = "REPEAT_MODE";
    private static final String SHARED_PREFS_DEFAULT_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog trio. TrackInfoLoadCallback uses
     * the plain numbers 3 and 2 for the same dialogs, so these values must not change on their
     * own.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound setting.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Record the RecyclerView current position
    private static final String LIST_INDEX = "listIndex";
    /**
     * Keys in the activity's own getPreferences file. saveListPosition writes all three, and
     * restoreListPosition reads back LIST_INDEX with 0 as the default.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    private int swatchColor;
    /**
     * Text last placed in the track title, kept so it survives recreation through the bundle and
     * so the Stopped and now-playing handlers can compare it with the no_track string.
     */
    private String statusText;
    /**
     * Null until audioServiceConnection connects and again after onDestroy, so code that reads it
     * first checks for null or goes through isCurrentPlaylistActive, which does.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache connection arrives and read by onStop to decide whether to unbind it.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection arrives. The download and delete actions fall back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Sync task started on each cache connection; onStop cancels it, and its loop checks
     * isCancelled so the scan ends early.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled on each
     * onPrepareDialog; onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;
    // These keep the current displayed values of the track info dialog.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value saved in the bundle makes onCreate reload
     * the playlist with a max age of 0, and showTrackInfo or a cancelled progress dialog clears
     * it.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose info request failed. hasChanged compares against it, so a live
     * stream at the same address shows empty info at once instead of being queried again; it is
     * kept across recreation in the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that needs expanding; the playlist then
     * comes through the playlist manager, and onStop saves it back.
     */
    private boolean playlistExpandable;
    /**
     * When true, the service connection handler or updatePlaylistView starts track 0 and then
     * clears it; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set true when the framework asks to retain an instance and false again on each onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose action view is expanded and collapsed as the loading animation. It is
     * null before the options menu exists or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the animation was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it later; it is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is showing; the OK button and cancel both clear it. It
     * drives the prepare step and the saved scroll position.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnection cacheConnection;
    /**
     * Seek bar found lazily in the Stopped case and dropped in onStop; progressUpdater and the
     * position handler take a different branch when it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station index, -1 until onCreate reads the default. The share actions use its name as the
     * fallback text.
     */
    int stationIndex = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm, the same numbers as the context menu
     * groups) and track waiting for a permission; -1 means none. The type also serves as the
     * runtime permission request code, so onRequestPermissionsResult cases 1 to 3 match it.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, which sets new text on it and shows it again.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColor, which onCreate calls; secondaryColor follows primaryColor
     * unless the toolbar theme gives an accent.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;
    /**
     * serviceBindPending stops onStart from binding again while a bind is under way; both flags
     * are cleared in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * With these flags off, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries and onContextItemSelected ignores those groups; sharing is on by default.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is forced onto the toolbar with an icon; when false it is removed
     * from the menu.
     */
    private boolean shareAsAction = true;
    private boolean timeBlinkOn = false;
    /**
     * Created with the constructing thread's Looper, so runnables posted to it run on the
     * activity's main thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track to start once both the service and the playlist are ready; -1 means none, and it is
     * reset to -1 once handled.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object; get() can still yield null,
            // which is why the checks below test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Brings the title, time and buttons up to date now that the service's state can be
            // read.
            updatePlaybackState();

            // A service paused on this playlist makes the elapsed time blink at once, as the
            // Paused broadcast would.
            if ((audioService != null) && isCurrentPlaylistActive()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // Make time blinker blink
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // Reconciles the two playlists: if the service already holds a non-empty list of the
            // same station, the activity adopts the service's object so both share one current
            // index; if the service has none, ours is handed over. A non-empty unrelated service
            // playlist is left as it is.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service hasn't got a playlist yet, so set ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An auto-play request starts its track only when the service is stopped, or
                // paused on another playlist; a service already playing is not interrupted.
                // Example: launched with extra 2 while the service is stopped, so playTrack(2)
                // runs. The request is consumed in either case.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                    // Returns early because the auto-play branch has already cleared
                    // pendingRefresh, so the track-0 refresh must not also run.
                    return;
                }
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache is pointed at the shared "audio_cache.dat" file and this station's
     * records are merged in, and only after both calls return is a fresh CacheSyncTask started.
     * Its activity field is set before execute because doInBackground reads it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio13955_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio13955.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound stops onStop from unbinding a connection that is already gone.
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. The Paused state starts
     * it; Preparing, Stopped and Playing stop it and leave the view visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service's position and reposts itself every 1000 ms for as long as isPlaying stays
     * true, so it stops on its own when playback ends. A position of -1 shows "0:00". When there
     * is a seek bar the repost goes through it; otherwise it goes through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reschedule if we are still playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    setCurrentTime("0:00");
                }
                // Reschedule if we are still playing.
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the action as its group id and the row's position as its item id;
        // onContextItemSelected decodes both. Invalid positions get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, since setAsSound refuses ringtones on
            // devices with no phone type.
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 carries no track position, so the base class handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // Groups 1 to 3 first need permission to write system settings on API 23 and later;
        // setSoundWithPermission then checks the storage permission. Example: group 2 with id 5
        // and no write access calls requestWriteSettingsAndSet(2, 5), and onActivityResult resumes
        // it.
        case 1: //Ringtone
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, id);
                }
                else {
                    requestWriteSettingsAndSet(1, id);
                }
            }
            break;
        case 2: //Notification Sound
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, id);
                }
                else {
                    requestWriteSettingsAndSet(2, id);
                }
            }
            break;
        case 3: //Alarm Sound
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, id);
                }
                else {
                    requestWriteSettingsAndSet(3, id);
                }
            }
            break;
        case 4: //Share
            if (shareMenuEnabled) {
                Intent gShareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // The share text comes from the row's title, album, artist, year and
                        // remote link, with the station name as fallback if it is empty.
                        String desc = buildListeningText(audioItem);
                        if (desc.length() == 0) {
                            desc = getString(
                                    R.string.listening_to,
                                    StationNames.getName(this, stationIndex));
                        }

                        gShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        gShareIntent.setType("text/plain");
                        gShareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (gShareIntent != null) {
                    startActivity(gShareIntent);
                }
            }
            break;
        case 6: //Track Info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    // Only the item is recorded here; showing the progress dialog runs
                    // onPrepareDialog, which starts the actual fetch for trackInfoItem.
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case 11: //Download and play when finished
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);

                // Only downloadable items that are not live streams are downloaded.
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Two request codes are drawn so the play PendingIntent and the playlist-load
                    // PendingIntent are distinct; PendingIntents with flags 0 and the same request
                    // code and matching intents would be shared.
                    int startId = RequestCodes.next();
                    Playlist playlist2 = playlist;
                    String title = audioItem.title;
                    // The play intent names the track index and playlist id, plus a nested
                    // PendingIntent that reloads PLAYLIST_FILENAME, so the service can be given
                    // this playlist when the intent fires later.
                    Intent audioServiceIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
                    audioServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", id);
                    audioServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);

                    if (playlist2 != null) {
                        audioServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", playlist2.id);
                    }

                    audioServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Radio13955_PlaylistManager.getActionPrefix());
                    if ((title != null) && (!title.isEmpty())) {
                        audioServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                    }

                    Intent playlistLoadIntent = Radio13955_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    PendingIntent pendingIntent = PendingIntent.getService(
                            this,
                            RequestCodes.next(),
                            playlistLoadIntent,
                            0);

                    audioServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                    PendingIntent audioServiceActionIntent = PendingIntent.getService(
                            this,
                            startId,
                            audioServiceIntent,
                            0);

                    if (audioServiceActionIntent != null) {
                        // A bound cache service takes the play intent directly; otherwise the
                        // download is started by intent with AUTOPLAY true and the same intent as
                        // the AUTOPLAY_INTENT extra.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, audioServiceActionIntent);
                        }
                        else {
                            //start download with autoplay after download.
                            Intent audioCacheServiceIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                            audioCacheServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                            audioCacheServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", audioServiceActionIntent);
                            startService(audioCacheServiceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12: //Download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);

                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Same download without auto-play: by intent while the cache service is
                    // unbound, or by a direct call when it is bound.
                    if (audioCacheService == null) {
                        Intent audioCacheServiceIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        audioCacheServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                        audioCacheServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                        startService(audioCacheServiceIntent);
                    } else {
                        audioCacheService.startDownload(audioItem.uri);
                    }
                }
            }
            break;
        case 13: //Cancel download
            // Cancelling needs the bound cache service; without it nothing happens.
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
        case 15: //Play
            playTrack(id);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 16: //Pause
            // Pause and stop act only when the service is on this playlist and the clicked row is
            // its current track, so another row's menu cannot pause the playing track.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
        case 17: //Stop
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        case 18: //Reset
            if ((audioService != null) && (playlist != null)) {
                boolean changed = false;
                // For the playing track both the service position and the cached progress go back
                // to 0; for other rows only the cached progress is reset, which needs the bound
                // cache service. The list is redrawn only when something changed.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(id), 0);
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
        case 19: //Delete download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);

                if (audioItem != null) {
                    // Deletion also falls back to an intent when the cache service is not bound.
                    if (audioCacheService == null) {
                        Intent audioCacheServiceIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        audioCacheServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                        startService(audioCacheServiceIntent);
                    }
                    else {
                        audioCacheService.deleteCache(audioItem.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every group listed above reports the item as handled, including when a guard skipped the
        // action.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title, the same string resource as the toolbar title.
        return getString(R.string.Radio13955_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();

        // Parent activity class names come from a string array resource.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                // Returning from the system screen: if write access is now on and a request is
                // waiting, it continues to the storage permission step; if not, the pending
                // request is dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else {
                    // Didn't turn it on, so don't set the ringtone
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and starts at the playlist's current
                // index, or 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent audioServIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startingIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                audioServIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", startingIndex);
                audioServIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                startService(audioServIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent audioServIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioServIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioServIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioServIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is on this playlist it moves to the previous track itself;
            // otherwise only the local current index moves and the list is redrawn, with nothing
            // played.
            if (isCurrentPlaylistActive()) {
                Intent iprev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(iprev);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                Intent inext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(inext);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any value other than SEQUENTIAL switches to
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist or
            // mode as OFF.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio13955_activity_title);

        // The player controls are inflated from radio_controls into the stub before the play,
        // pause and stop lookups below, since those buttons live in that layout. With NO_ID the
        // inflated root keeps the id from its own layout file.
        ViewStub student = (ViewStub) findViewById(R.id.music_controls);
        if (student != null) {
            student.setLayoutResource(R.layout.radio_controls);
            student.setInflatedId(View.NO_ID);
            View inflatedView = student.inflate();
            if (inflatedView == null) {
                student.setVisibility(View.GONE);
            }
        }

        // The fields start null, so each button is looked up once and gets this activity as its
        // click listener.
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

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById((R.id.recycler));
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean checkForChanges = false;

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // A restored trackInfoItem means a fetch was in progress, which later forces a fresh
        // playlist load with a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                checkForChanges = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored status text is put back in the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        pendingRefresh = false;
        // A new load or build starts only when the playlist manager is not already loading or
        // expanding, so recreation does not start a second request.
        if (!Radio13955_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio13955_track_types, R.array.Radio13955_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Reuse a saved expanded playlist for up to one day
                long maxAgeMilliseconds = showingTrackInfo || checkForChanges ? 0L : 86400000L;
                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // A playlist that needs no expansion is built here from the four resource arrays,
                // with shuffle from preferences, repeat OFF and the class name as its id, and
                // shown at once.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.assetPath = "Radio13955/radio_playlist_1";
                playlistBuilder = playlistBuilder.fromResources(
                        this,
                        R.array.Radio13955_track_files,
                        R.array.Radio13955_track_titles,
                        R.array.Radio13955_track_descriptions,
                        R.array.Radio13955_track_types);

                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();

                updatePlaylistView();
            }
        }
        else {
            // On a fresh start while the manager is busy the flags are recomputed; after
            // recreation the restored values are kept. The animation resumes only while an
            // expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio13955_track_types, R.array.Radio13955_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio13955_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create an ad.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to read the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info dialog wraps the inflated audio_track_info view; both OK and cancel
                // clear showingTrackInfo so a later save does not reopen it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate progress dialog. Cancelling it aborts the running fetch and
                // removes the dialog, so the next showDialog creates it again and onPrepareDialog
                // starts a new fetch. With no task running, cancel does nothing more.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onToolbarSwatchReady(int titleBarColor, int toolbarColor) {
        // -1 means no title bar colour; any other value also colours the music controls
        // background.
        if (titleBarColor != -1) {
            swatchColor = titleBarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(toolbarColor);
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which holds the recycler, the music_controls stub and the content
        // ad layout used by onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad again into the same layout once the delayed load fires.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any info fetch and drops the service reference and blinker. The playlist
        // receiver is unregistered here because onStop leaves it registered while the playlist is
        // still null.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        timeBlinker.stop();
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Either pins share to the toolbar with its icon or removes it.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed; an animation requested before the menu
        // existed starts now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always just shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding so updatePlaylistView can restore it
                // when the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now-playing text, ignoring the no_track string,
                // and appends the current item's URI if it is remote. Example: "Song A" with
                // remote URI u gives listening_to("Song A") plus " u". With no service track it
                // uses the local current item, and with nothing at all the station name.
                String desc = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        desc = getString(
                                R.string.listening_to,
                                nowPlaying);
                    }

                    AudioItem gaudioItem = audioService.getCurrentItem();
                    if ((gaudioItem != null) && gaudioItem.isRemote()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += gaudioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    desc = buildListeningText(playlist.getCurrentItem());
                }

                if (desc.length() == 0) {
                    desc = getString(
                            R.string.listening_to,
                            StationNames.getName(this, stationIndex));
                }

                Intent gShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                gShareIntent.setType("text/plain");
                gShareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(gShareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // The shuffle cases leave handled false, so the base class also sees the item.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent audioServIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioServIntent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        // The base class is asked only when the switch did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Each pause records the scroll position and playback details for restoreListPosition.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog of an already created dialog, so it refills the view from the
        // trackInfo fields each time. A title is always shown, using a placeholder for an empty
        // one, while artist, album, year, the trackInfoShoutcast text and description each hide
        // their heading, line and text when empty.
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                }
                else {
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                }
                else {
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                }
                else {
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                }
                else {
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling at once could be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch for trackInfoItem, so it runs once
            // each time the dialog is shown.
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream at an address that has not failed before is queried with
                    // StreamInfoTask; at the last failed address the dialog opens with empty info
                    // straight away.
                    if (hasChanged(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo2) {
                                showTrackInfo(audioItem, trackInfo2);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Remember the address that failed so it isn't queried again.
                                // onResult follows with the empty info.
                                lastBadHtml = url;
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }

                trackInfoItem = audioItem;

                // For files the callback ignores the fetched tags and shows the item's own title
                // and description.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        // The file's tags are not shown: the dialog gets the item's title and
                        // description only, as fillTrackInfo does for an empty result.
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                };

                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String url = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // Example: folder "f" and uri "a.mp3" open "f/a.mp3".
                        String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened the fetch is abandoned and the dialog
                        // opens with empty info, posted to the handler like a normal result.
                        e.printStackTrace();
                        trackInfoTask = null;

                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other non-stream item is read from its URI by RemoteInfoTask.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }

            // With no item there is nothing to fetch, so the progress dialog is removed in a post
            // that runs after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes are the sound types set in setSoundWithPermission; the pending track waits
        // in pendingPermissionTrack.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // The pending request is cleared for any result, whether granted, denied or another
        // request code.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: a status of EXPANDED expands again from resources,
        // SAVED reloads the file with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio13955_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is written only when a fetch is pending, so onCreate sees null otherwise.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }

        // Kept so a recreated activity still skips the stream address that failed.
        savedInstanceState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            // Only record scroll position if it's showing
            View child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                trackInfoScrollY = child.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start, since it is read from preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to Service
        if ((!serviceBound) && (!serviceBindPending)) {
            serviceBindPending = true;
            Intent audioIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding the cache service triggers cacheServiceConnection, which starts a fresh cache
        // sync.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered once and unregistered and cleared in onStop (the playlist one
        // once there is a playlist), so start and stop stay paired.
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
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev241078.app226678.Radio13955.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev241078.app226678.Radio13955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev241078.app226678.Radio13955.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev241078.app226678.Radio13955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev241078.app226678.Radio13955.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Refreshes the UI at once for a service that is still bound.
        updatePlaybackState();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, so
        // the requests do not overlap.
        if (playlistExpandable && playlist != null) {
            if (!Radio13955_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound)
        {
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
        // Dropping the cached views makes setTrackTitle and the Stopped handler look them up again
        // after restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears startProgressWhenReady.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226678.Radio13955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is swapped: the service counts as current when it
                // has no playlist or one of the same station. A null service gives false.
                boolean isCurrentPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio13955_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A loaded playlist always starts with repeat OFF and the shuffle mode from
                    // preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's play position and state are copied into the new list first,
                    // then it is shown and saved back to the file.
                    syncPlaylistFromService(playlist);
                    updatePlaylistView();

                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackState();

                    if ((audioService != null) && (isCurrentPlaylistActive())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // Make time blinker blink
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app226678.Radio13955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app226678.Radio13955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio13955_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistFromService(playlist);
                    updatePlaylistView();

                    // Expansion follows the same steps as a load, without saving here;
                    // expandPlaylist already asked the manager to save after expanding.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev241078.app226678.Radio13955.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws for an unknown name. Only
                // ERROR_EXPANDING needs handling, to stop the animation.
                String statusString = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this station's playlist, so
            // another station's playback does not change this screen.
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and pause button and resets the time to 0:00;
                // Stopped resets time and seek bar, shows play and blanks a real title; Playing
                // does a full refresh; Paused makes the time blink.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);

                    if ((timeBlinker != null) && (currentTimeView != null)) {
                        timeBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);

                    if ((timeBlinker != null) && (currentTimeView != null)) {
                        timeBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlaybackState();
                    updatePlayPauseButtons(true);

                    if ((timeBlinker != null) && (currentTimeView != null)) {
                        timeBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);

                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                    break;
                default:
                    break;
                }

                // Each state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts update the time, and the seek bar too when present; a
                    // missing extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a real title is
                // shown, new text is blanked instead.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");

                // Service error messages replace the track title; a null message is ignored.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Records the request, then either asks for the storage permission, with the type as request
     * code so onRequestPermissionsResult continues, or sets the sound at once when already
     * granted. The rationale dialog's OK asks again and any other choice or cancel drops the
     * request.
     */
    private void setSoundWithPermission(int type, int trackNumber) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackNumber;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio13955.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Permission has already been granted
        switch (pendingPermissionType) {
            case 1:
                setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path it resolves to
     * exists on disk. Static so CacheSyncTask can call it with its activity.
     */
    private static boolean isCachedFile(Radio13955 activity, String url) {
        return (activity.audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(activity.audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void setCurrentTime(String timeText)
    {
        // The time view is found on first use; with no such view the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * -1 derives the colour from the toolbar theme's text colour; if the theme has no
     * toolbar_theme attribute, primaryColor keeps its earlier value. The accent, or primaryColor
     * when there is none, goes to secondaryColor. Play, pause and stop are tinted with SRC_IN, and
     * the title and time text take primaryColor.
     */
    private void applyToolbarColor(int primary) {
        if (primary == -1) {
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                primaryColor = primary;
            }
        }
        else {
            primaryColor = primary;
        }

        secondaryColor = primaryColor;

        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView headerView = (TextView)findViewById(R.id.track_title);
        if (headerView != null) {
            headerView.setTextColor(primaryColor);
        }
        TextView footerView = (TextView)findViewById(R.id.time_current);
        if (footerView != null) {
            footerView.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid item, not a live stream,
     * and a phone for ringtones. Any failure shows a toast naming the sound type; otherwise
     * SetRingtoneService gets the item, folder and type.
     */
    private void setAsSound(int trackNumber, int type) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                // No playlist
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;
            if (item == null) {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (item.type.isLiveStream()) {
                String typeName = getSoundTypeName(type);
                String alert = getString(R.string.unable_to_set_live_stream, typeName);
                Toast.makeText(this, alert, Toast.LENGTH_LONG).show();
                return;
            }

            if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);
        }
        else {
            String typeName = getSoundTypeName(type);
            String alert = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, alert, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Compares with the "mounted" state string, which is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME, passing the age limit in milliseconds; the
     * outcome comes back through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent("com.mivorio.dev241078.app226678.Radio13955.PlaylistManager.action.LOAD", null, this, Radio13955_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * The manager's loaded playlist is first set to a bare builder with this station's settings
     * and id, while the four resource array ids travel as extras. The expanded list is to be saved
     * to PLAYLIST_FILENAME, and the refresh animation runs until EXPANDED or an expanding error
     * arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev241078.app226678.Radio13955.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio13955_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.assetPath = "Radio13955/radio_playlist_1";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;

        playlistBuilder.id = getClass().getName();

        Radio13955_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        serviceIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Radio13955_track_files);
        serviceIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio13955_track_titles);
        serviceIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio13955_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio13955_track_types);
        serviceIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev241078.app226678.Radio13955.PlaylistManager.action.SAVE", null, this, Radio13955_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The playlist is placed in the manager's static slot before the service starts, so the
        // SAVE request writes this object.
        Radio13955_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only give it the new playlist, and then the
        // saved scroll position is restored.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this,
                    this, // item click listener
                    this, // context menu listener
                    playlist,
                    R.layout.audio_list_row_radio13955);
            recyclerView.setAdapter(playlistAdapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // Same rule as on service connection: auto-play or the pending track-0 refresh starts
            // only if the service is stopped or paused on another playlist. Example: autoPlayTrack
            // 3 with a service paused on this same playlist does not play, but the request is
            // still consumed.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingRefresh = false;
            }
            else if (pendingRefresh) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Brings cache records in line with files on disk and with the service's playback, off the
     * main thread. It returns whether any record changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio13955 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // true if the adapter content changed
            boolean changed = false;

            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }

                return changed;
            }

            // With caching disabled, isCachedFile is never consulted and every checked record
            // counts as missing.
            boolean useCache = CachePrefs.isCacheEnabled();
            boolean useQueue = CachePrefs.isAutoDownloadEnabled();

            if (activity.audioService == null)
            {
                // Without a service only file presence is checked. Example: a complete record
                // whose file was deleted loses its complete flag; a DOWNLOADED record becomes
                // complete if its file exists, or NONE if not.
                for (int i = 0; (i < activity.playlist.size()) && (!isCancelled()); ++i) {
                    AudioItem audioItem = activity.playlist.getItem(i);

                    if (audioItem != null) {
                        String url = audioItem.uri;

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            // A complete record keeps its complete flag only while caching is
                            // allowed and its file still exists.
                            if (cacheItem.complete) {
                                // Complete records only need their file checked
                                boolean usedCache = useCache ? isCachedFile(activity, cacheItem.fileName) : false;
                                if (usedCache) {
                                    continue;
                                }
                                activity.audioCacheService.setComplete(url, false);
                            }
                            else {
                                // For other records, only DOWNLOADED ones are checked. A
                                // missing file, or caching not allowed, drops the record to NONE.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean usedCache = useCache ? isCachedFile(activity, cacheItem.fileName) : false;
                                if (usedCache) {
                                    activity.audioCacheService.setComplete(url, true);
                                }
                                else {
                                    // Reset so we won't save it
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else
            {
                // The service's current item is used only when it plays this playlist; otherwise
                // AudioItem.empty() is compared instead.
                boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                for (int i = 0; (i < activity.playlist.size()) && (!isCancelled()); ++i) {
                    AudioItem audioItem = activity.playlist.getItem(i);

                    if (audioItem != null) {
                        String url = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.complete) {
                                // Complete records only need their file checked
                                boolean usedCache = useCache ? isCachedFile(activity, cacheItem.fileName) : false;
                                if (!usedCache) {
                                    // Not there any more, so reset play state
                                    activity.audioCacheService.setComplete(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean usedCache = useCache ? isCachedFile(activity, cacheItem.fileName) : false;
                                if (usedCache) {
                                    activity.audioCacheService.setComplete(url, true);
                                }
                                else {
                                    // Reset so we won't save it
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, a queued downloadable non-stream item starts
                            // downloading.
                            if (CacheItem.CacheState.QUEUED == state && useQueue) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Start the queued item
                                    activity.audioCacheService.startDownload(audioItem.uri);
                                }
                            }
                            else if ((CacheItem.CacheState.PLAYING == state) ||
                                    (CacheItem.CacheState.STREAMING == state)) {
                                // A row recorded as PLAYING or STREAMING that is not the service's
                                // current item is set to STOPPED.
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    // Nothing is playing this item, so mark it stopped.
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged when stopped.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only for an uncancelled run that changed something, while the
            // recycler still exists.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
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
     * Expanding the refresh item's action view serves as the progress animation. Example: called
     * from onCreate before any menu exists, so refreshMenuItem is null, startProgressWhenReady
     * becomes true, and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean refreshActionAdded = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionAdded = true;
        }
        // Start later, once the refresh menu item exists
        startProgressWhenReady = !refreshActionAdded;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing state counts only for this station's playlist; otherwise the play button stays
        // shown. Exactly one of play and pause is visible.
        if ((playing) && (!isCurrentPlaylistActive())) {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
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

    private void setTrackTitle(String nowPlayingText)
    {
        // The text is also stored in statusText so the bundle and the Stopped handler see what is
        // shown.
        statusText = nowPlayingText;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(nowPlayingText);
        }
    }

    private boolean isCurrentPlaylistActive() {
        // True only when the service is bound and holds a playlist of the same station as ours.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updatePlaybackState() {
        if ((audioService != null) && (isCurrentPlaylistActive())) {
            if (audioService.hasTrack()) {
                // A title is pulled from the service only while trackTitleView is null, which
                // holds after onStop or playTrack, so broadcast titles are not overwritten on
                // every call.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int time = audioService.getPosition();
                if (time != -1) {
                    setCurrentTime(TimeFormatter.format(time));
                }
                else {
                    setCurrentTime("0:00");
                }

                // Starts the one-second poll when playing; progressUpdater then reposts itself.
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            // The index is set locally even when no item can be played, so the list selection
            // still moves.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or item, nothing is sent to the
        // service.
        AudioItem item = adapter != null ?
                (AudioItem)adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioServiceIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
            startService(audioServiceIntent);
            // Clearing the view makes the next updatePlaybackState refresh the title for the new
            // track.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same intent and the connection
            // callback refreshes the UI instead.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackState();
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // A private preferences file holding the shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on both the local and the service playlist, stores its name for
     * getShuffleMode, and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_DEFAULT_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode while the local playlist field is set
     * directly; the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_DEFAULT_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void syncPlaylistFromService(Playlist tempPlaylist) {
        if ((audioService != null) && (tempPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Unless the service holds the new playlist object itself, a new list of the same
                // station gets the service's play position. If the service is on an unrelated
                // playlist, nothing is changed and the service keeps its own playlist.
                if (servicePlaylist != tempPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(tempPlaylist)) {
                        return;
                    }

                    // Keeps the service playlist's index when it still points at the service's
                    // current item; otherwise looks up that item in the new list, first as an item
                    // and then by URI. Example: service index -1 and current item X found at 6 in
                    // the new list gives 6. An index not valid in the new list is not applied.
                    int playIndex = servicePlaylist.getCurrentIndex();
                    if ((playIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playIndex = tempPlaylist.indexOf(audioItem);
                            if (playIndex == -1) {
                                playIndex = tempPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            playIndex = -1;
                        }
                    }

                    if (tempPlaylist.isValidIndex(playIndex)) {
                        tempPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // The service's state is copied into the new list, which then becomes the
                // service's playlist even when the service had none before.
                tempPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(tempPlaylist);
            audioService.playerType = 3;
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // A saved name wins, and valueOf throws if it names no mode. Without one it falls back to
        // the local playlist, then the service, then SEQUENTIAL.
        String savedShuffleMode = getAudioPreferences().getString(SHARED_PREFS_DEFAULT_SHUFFLE_MODE, null);
        Playlist.ShuffleMode result = savedShuffleMode != null ? Playlist.ShuffleMode.valueOf(savedShuffleMode) : null;
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // A missing saved index scrolls to the top.
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, such as an empty list, and is stored as 0. The
            // playlist's state and current index are saved alongside.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX, firstVisiblePosition);
                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons call okListener, which tells them apart by the which value; back or
        // touching outside calls cancelListener.
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);

        AlertDialog confirmDialog = b.create();
        confirmDialog.show();
    }

    private boolean canWriteSettings() {
        // Only API 23 and later need Settings.System.canWrite; on earlier releases writing is
        // always allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager is treated as phone capable; PHONE_TYPE_NONE means
        // no phone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The OK choice opens the system write-settings screen for this package with request code 50,
     * and onActivityResult continues from there; any other choice or cancel drops the pending
     * request.
     */
    private void requestWriteSettingsAndSet(int type, int trackNumber) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackNumber;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent writePermissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                writePermissionIntent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                                startActivityForResult(writePermissionIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private boolean hasChanged(String uri) {
        // False for a null URI or the address that last failed.
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    @SuppressWarnings("deprecation")
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
        // The task and item are cleared at once; the dialog work is posted to the handler so it
        // runs on the activity's thread. The progress dialog is removed before the info dialog is
        // shown, and the scroll starts at the top.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(Radio13955.this, audioItem, trackInfo2);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasChanged(audioItem.uri);
                }
            });
        }
    }

    private static void fillTrackInfo(Radio13955 activity, AudioItem audioItem, TrackInfo2 trackInfo2) {
        String shoutcastInfo;
        // Only a real result, not the shared TrackInfo2.empty() object, adds stream details.
        // Example: item "Station" with song "Tune" gives a title of "Station", two line breaks and
        // "Tune".
        if ((trackInfo2 != null) && (trackInfo2 != TrackInfo2.empty())) {
            String newLine = System.getProperty("line.separator");
            activity.trackInfoTitle = (trackInfo2.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + trackInfo2.getSongTitle() : audioItem.title);

            // A non-zero stream status means online. The five lines are status, listeners as
            // current and unique, peak, maximum and bitrate.
            String status = activity.getString(trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = activity.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo2.currentListeners), Integer.valueOf(trackInfo2.uniqueListeners));
            String peakListeners = activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo2.peakListeners));
            String maxListeners = activity.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo2.maxListeners));
            String bitrate = activity.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo2.bitrate));
            shoutcastInfo = status + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitrate;
        }
        else {
            activity.trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }

        activity.trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are left empty, so onPrepareDialog hides those sections; the
        // description comes from the item.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = audioItem.description;
    }

    /**
     * Example: title "T", album "A", no artist, year "1999" and a remote URI u give "T (A, 1999)
     * u". With no title the URI alone is used. The result is always wrapped in the listening_to
     * string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title == null) || (title.length() == 0)) {
                title = audioItem.uri;
                if ((title != null) && (title.length() > 0)) {
                    result = audioItem.uri;
                }
            }
            else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                result = title;
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }

                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                }

                if (audioItem.isRemote()) {
                    String link = audioItem.uri;

                    // If there was more info, add separator before the link
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += link;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Fills the dialog from file tags: removes the progress dialog (3), copies artist, album and
     * year when present or empties them, and shows the info dialog (2) with the scroll at the top.
     */
    static final class TrackInfoLoadCallback implements TrackInfoCallback {
        final Radio13955 radio;
        private final AudioItem item;

        TrackInfoLoadCallback(final Radio13955 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;   
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            radio.removeDialog(3);
            radio.trackInfoTask = null;
            radio.trackInfoTitle = item.title;
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.trackInfoItem = null;
            radio.showDialog(2);
        }
    }

    /**
     * Passes stream results to showTrackInfo. On error it records the address as failed only for
     * response codes -3 and -1.
     */
    static final class TrackLoadListener implements StreamInfoTask.ResultListener {
        final Radio13955 radio;
        private final AudioItem item;

        TrackLoadListener(final Radio13955 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;   
        }

        @Override
        public final void onResult(final TrackInfo2 info) {
            radio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(final String html, final int responseCode) {
            if (responseCode == -3 || responseCode == -1) {
                radio.lastBadHtml = html;
            }
        }
    }
}
